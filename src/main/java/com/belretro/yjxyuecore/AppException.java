/*
 * Serves two roles. It is a checked exception tagged with a byte type and an int code, built by
 * static factories that sort a caught exception into a type, and makeToast shows a matching short
 * message. It is also an uncaught-exception handler, obtained through getAppExceptionHandler,
 * which remembers the previous default handler. On a crash it writes a temporary report file with
 * version, device and stack trace, logs its paths and deletes it, then calls handleAppException
 * and the remembered handler. saveErrorLog separately appends stack traces to a per-app log file
 * on external storage.
 */
package com.belretro.yjxyuecore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.belretro.androidcore.BaseAppManager;
import com.belretro.androidcore.net.BaseHttpClient;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * 应用程序异常类：应用捕获的异常能做的处理.
 */
public class AppException extends Exception implements
        java.lang.Thread.UncaughtExceptionHandler {

    /**
     * Tag passed to every LogUtil call in this class.
     */
    private static final String TAG = "AppException";
    /**
     * 网络异常.
     */
    public final static byte TYPE_NETWORK = 0x01;

    /**
     * Socket异常.
     */
    public final static byte TYPE_SOCKET = 0x02;

    /**
     * HTTP状态码异常.
     */
    public final static byte TYPE_HTTP_CODE = 0x03;

    /**
     * HTTP异常.
     */
    public final static byte TYPE_HTTP_ERROR = 0x04;

    /**
     * XML操作异常.
     */
    public final static byte TYPE_XML = 0x05;

    /**
     * JSON操作异常.
     */
    public final static byte TYPE_JSON = 0x06;

    /**
     * 文件读写异常.
     */
    public final static byte TYPE_IO = 0x07;

    /**
     * 预知错误异常.
     */
    public final static byte TYPE_RUN = 0x08;

    /**
     * 异常类型.
     */
    private byte type;

    /**
     * 异常码.
     */
    private int code;

    private static final long serialVersionUID = 709028023521846836L;

    /**
     * Set only by the public no-arg constructor; instances built by the factories leave it null,
     * so uncaughtException on them would not chain to any handler.
     */
    protected Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Picks the message by type. XML and JSON share one message. A type outside the eight
     * constants shows nothing, e.g. type 0 on an instance built by the no-arg constructor.
     */
    public void makeToast(Context ctx) {
        switch (getType()) {
            case TYPE_HTTP_CODE:
                // The code is appended as is, so http(404) ends the message with "404".
                ToastUtils.showToast(ctx, "网络异常，错误码：" + getCode(),
                        Toast.LENGTH_SHORT);
                break;
            case TYPE_HTTP_ERROR:
                ToastUtils.showToast(ctx, "网络异常，请求超时", Toast.LENGTH_SHORT);
                break;
            case TYPE_SOCKET:
                ToastUtils
                        .showToast(ctx, "网络异常，读取数据超时", Toast.LENGTH_SHORT);
                break;
            case TYPE_NETWORK:
                ToastUtils.showToast(ctx, "网络连接失败，请检查网络设置",
                        Toast.LENGTH_SHORT);
                break;
            case TYPE_IO:
                ToastUtils.showToast(ctx, "文件流异常", Toast.LENGTH_SHORT);
                break;
            case TYPE_XML:
            case TYPE_JSON:
                ToastUtils.showToast(ctx, "数据解析异常", Toast.LENGTH_SHORT);
                break;
            case TYPE_RUN:
                ToastUtils.showToast(ctx, "应用程序运行时异常", Toast.LENGTH_SHORT);
                break;
        }
    }

    /**
     * Type, code and cause stay at their defaults; only the handler that is default at this moment
     * is captured.
     */
    public AppException() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * 构造.
     *
     * @param pType 异常类型
     * @param pCode 异常码
     * @param excp  异常
     */
    private AppException(byte pType, int pCode, Exception excp) {
        // The cause is kept as this exception's cause. Code is 0 for every factory except
        // http(int).
        super(excp);
        type = pType;
        code = pCode;
    }

    /**
     * The only factory that sets a nonzero code; there is no cause.
     */
    public static AppException http(int code) {
        return new AppException(TYPE_HTTP_CODE, code, null);
    }

    public static AppException http(Exception excp) {
        return new AppException(TYPE_HTTP_ERROR, 0, excp);
    }

    public static AppException socket(Exception excp) {
        return new AppException(TYPE_SOCKET, 0, excp);
    }

    /**
     * ConnectException is itself a SocketException, so it must be tested before the
     * SocketException branch or it would become TYPE_SOCKET. Anything else, including null,
     * becomes TYPE_HTTP_ERROR.
     */
    public static AppException network(Exception excp) {
        if (excp instanceof UnknownHostException
                || excp instanceof ConnectException) {
            return new AppException(TYPE_NETWORK, 0, excp);
        } else if (excp instanceof SocketException) {
            return socket(excp);
        }
        return http(excp);
    }

    /**
     * UnknownHostException and ConnectException are IOExceptions, so they are checked first to
     * keep them as TYPE_NETWORK. A FileNotFoundException gives TYPE_IO, and a non-IO exception
     * gives TYPE_RUN.
     */
    public static AppException io(Exception excp) {
        if (excp instanceof UnknownHostException
                || excp instanceof ConnectException) {
            return new AppException(TYPE_NETWORK, 0, excp);
        } else if (excp instanceof IOException) {
            return new AppException(TYPE_IO, 0, excp);
        }
        return run(excp);
    }

    public static AppException xml(Exception excp) {
        return new AppException(TYPE_XML, 0, excp);
    }

    public static AppException json(Exception excp) {
        return new AppException(TYPE_JSON, 0, excp);
    }

    public static AppException run(Exception excp) {
        return new AppException(TYPE_RUN, 0, excp);
    }

    /**
     * 获取APP异常崩溃处理对象.
     *
     * @return 异常处理对象
     */
    public static AppException getAppExceptionHandler() {
        // Each call returns a new instance, which captures the default handler current at that
        // call.
        return new AppException();
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable ex) {
        // The report runs on its own thread. The crashing thread waits a fixed 500 ms and then
        // continues without joining it, so the report may still be running when handleAppException
        // is called. The default handler installed before this one then ends the process.
        new Thread() {
            @Override
            public void run() {
                // 发送异常报告
                sendCrashReport(ex);
            }

        }.start();

        // 等待500毫秒
        try {
            // An interrupt during the wait is only printed; handling still continues.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The boolean result is ignored here.
        handleAppException(ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 发送错误报告
     *
     * @param ex
     */
    private void sendCrashReport(Throwable ex) {
        // With no current activity, nothing is written or logged.
        Context context = BaseAppManager.getInstance().currentActivity();
        if (null != context) {
            LogUtil.i(TAG, "sendCrashReport", "sendCrashReport");
            // Null when storage is not mounted or writing fails.
            File reportFile = getCrashReportFile(context, ex);
            if (null != reportFile) {
                LogUtil.i(TAG, "sendCrashReport", "异常报告文件的路径为: "
                        + reportFile.getAbsolutePath());
                // Computed only to be logged.
                String filePath = getReportFilePath(ex);
                LogUtil.i(TAG, "sendCrashReport", "异常报告文件在云存储中的路径为: "
                        + filePath);
                try {
                    LogUtil.i(TAG, "sendCrashReport", "没有执行到这？");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Deleting in finally means the temporary report never stays on storage after
                    // this method.
                    if (null != reportFile && reportFile.exists()) {
                        reportFile.delete();
                    }
                }
            } else {
                LogUtil.i(TAG, "sendCrashReport", "null == reportFile");
            }
        }

    }

    /**
     * 获取异常报告保存在云存储中的路径
     *
     * @param ex
     * @return
     */
    @SuppressLint("DefaultLocale")
    private String getReportFilePath(Throwable ex) {
        // Result is "/", the yyyy-MM-dd date, "/", epoch millis, then the class name with no
        // separator. For java.lang.NullPointerException the tail is the millis directly followed
        // by "java-lang-nullpointerexception".
        StringBuilder builder = new StringBuilder();
        Date date = new Date();
        builder.append("/")
                .append(DateFormat.format("yyyy-MM-dd", date))
                .append("/")
                .append(date.getTime())
                .append(ex.getClass().getName().toLowerCase()
                        .replaceAll("\\.", "-"));
        return builder.toString();
    }

    /**
     * 处理APP崩溃异常.
     *
     * @param ex 异常信息
     * @return boolean
     */
    public boolean handleAppException(Throwable ex) {
        // Hook for subclasses; this version does nothing and reports true.
        return true;
    }

    /**
     * 生成APP崩溃异常报告文件.
     *
     * @param ex 异常信息
     * @return 异常报告文件
     */
    private File getCrashReportFile(Context ctx, Throwable ex) {
        // Returns the written file, or null when external storage is not mounted or an IOException
        // occurs.
        File tmpFile = null;
        Writer writer = null;
        try {
            // When storage is not mounted, tmpFile stays null and the method returns null below.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                StringBuilder sBuilder = new StringBuilder(Environment
                        .getExternalStorageDirectory().getAbsolutePath());
                sBuilder.append(File.separator).append("belretro")
                        .append(File.separator).append("tmp")
                        .append(File.separator).append("putyE")
                        .append(File.separator);
                File outPutFile = new File(sBuilder.toString());
                if (!outPutFile.exists()) {
                    // If the directories cannot be made, createNewFile later throws an
                    // IOException, which leads to a null return.
                    outPutFile.mkdirs();
                }
                // The file name is the current epoch millis plus ".tmp", so two reports within the
                // same millisecond share one file.
                sBuilder.append(new Date().getTime()).append(".tmp");
                tmpFile = sBuilder.toString() == null ? null : new File(
                        sBuilder.toString());
            }
            if (tmpFile == null) {
                return null;
            }
            if (!tmpFile.exists()) {
                tmpFile.createNewFile();
            }
            // A plain FileOutputStream truncates the file and uses the platform default charset.
            writer = new OutputStreamWriter(new FileOutputStream(tmpFile));
            PackageInfo pi = BaseHttpClient.getPackageInfo(ctx);
            writer.write("Version: ");
            writer.write(pi.versionName);
            writer.write("(");
            writer.write(String.valueOf(pi.versionCode));
            writer.write(")\n");

            writer.write("Android: ");
            writer.write(android.os.Build.VERSION.RELEASE);
            writer.write("(");
            writer.write(android.os.Build.MODEL);
            writer.write(")\n");

            writer.write("Exception: ");
            // String.valueOf writes "null" for an exception without a message.
            writer.write(String.valueOf(ex.getMessage()));
            StackTraceElement[] elements = ex.getStackTrace();
            // Only this throwable's own frames are written, one per line; causes are not included.
            for (StackTraceElement element : elements) {
                writer.write(element.toString());
                writer.write("\n");
            }
        } catch (IOException e) {
            LogUtil.i(TAG, "", "tmp file create failed.");
            e.printStackTrace();
            return null;
        } finally {
            if (null != writer) {
                try {
                    // A failed close is ignored, and the file is still returned.
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
        return tmpFile;
    }

    /**
     * 保存异常日志.
     *
     * @param excp 异常对象
     */
    public void saveErrorLog(Exception excp, String appName) {
        // This appends to <external storage>/belretro/log/<appName>/error.log. Each entry is
        // headed by a dashed line with the local time. Every exception is caught and printed, so
        // the method never throws, and it returns silently when storage is not mounted.
        String sdcardPath = null;
        String filePath = null;
        String path = "error.log";
        PrintWriter pWriter = null;
        FileWriter writer = null;
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                StringBuilder sBuilder = new StringBuilder(Environment
                        .getExternalStorageDirectory().getAbsolutePath());
                sBuilder.append(File.separator).append("belretro")
                        .append(File.separator).append("log")
                        .append(File.separator).append(appName)
                        .append(File.separator);
                File tmpFile = new File(sBuilder.toString());
                if (!tmpFile.exists()) {
                    tmpFile.mkdirs();
                }
                sdcardPath = sBuilder.toString();
                // Stays null when storage is not mounted, which ends the method below.
                filePath = sdcardPath + path;
            }
            if (filePath == null) {
                return;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Append mode keeps earlier entries; without true each call would erase the log.
            writer = new FileWriter(file, true);
            pWriter = new PrintWriter(writer);
            pWriter.append("--------------------")
                    .append(new Date().toLocaleString())
                    .append("--------------------\n");
            // printStackTrace also writes the cause chain.
            excp.printStackTrace(pWriter);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pWriter != null) {
                // Closing the PrintWriter also closes the FileWriter, so the second close below
                // has no further effect.
                pWriter.close();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns 0 for an instance made by the no-arg constructor, since no factory set it.
     */
    public byte getType() {
        return type;
    }

    /**
     * Nonzero only for instances from http(int).
     */
    public int getCode() {
        return code;
    }

}
