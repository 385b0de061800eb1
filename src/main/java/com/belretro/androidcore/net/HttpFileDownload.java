/*
 * Downloads text or files over HTTP or HTTPS through one shared instance. download reads a whole
 * response into a single string. downFile, downFileHTTPs and downFileHttp each first check whether
 * the target file exists and look at the force flag, then either skip the download or delete the
 * file. They then open a GET stream through getInputStreamFromURL or getInputStreamFromHTTPSURL
 * and pass it to FileUtils.writeInputStream2SDCard. Failures are printed and returned as
 * DOWNLOAD_ERROR or as an empty string rather than thrown, so callers must check the returned
 * value.
 */
package com.belretro.androidcore.net;

import com.belretro.androidcore.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP文件下载（单例模式）
 */
public class HttpFileDownload {
    /**
     * Created lazily on the first getInstance call; the class holds no other state, so all callers
     * share one object.
     */
    private static HttpFileDownload instance = null;

    /**
     * Returned when any step fails; it is also the starting result in each download method.
     */
    public static final int DOWNLOAD_ERROR = -1;
    /**
     * Returned after a successful write, and also when an existing file is kept because no forced
     * update was asked for.
     */
    public static final int DOWNLOAD_FINISH = 0;

    /**
     * Private, so instances come only from getInstance.
     */
    private HttpFileDownload() {
    }

    public static HttpFileDownload getInstance() {
        if (instance == null) {
            instance = new HttpFileDownload();
        }
        return instance;
    }

    /**
     * 从网络下载一个字符串。
     *
     * @param urlStr
     * @return
     */
    public String download(String urlStr) {
        // Lines are joined without their line breaks, so a body of "a\nb" comes back as "ab"; on
        // failure the text read so far, possibly empty, is returned, never null.
        StringBuffer sb = new StringBuffer();
        String line = null;
        BufferedReader buffer = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            // No charset is given, so the platform default charset decodes the bytes.
            buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            while ((line = buffer.readLine()) != null) {
                sb.append(line);
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (buffer != null) {
                    buffer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();

    }

    /**
     * 使用HTTPS从网络下载一个文件
     *
     * @param urlStr
     * @param filePath            要下载到SD卡上的完整路径
     * @param forceUpdateIfExists 是否强制更新文件，如果该值为true，则强制删除文件并下载
     * @return 返回错误码
     */
    public int downFile(String urlStr, String filePath, boolean forceUpdateIfExists) {
        // Stays at DOWNLOAD_ERROR unless the write reports success, so both an exception and a
        // false result give -1.
        int ret = HttpFileDownload.DOWNLOAD_ERROR;
        InputStream input = null;

        try {

            File file = new File(filePath);
            // With the flag set, an existing file is removed before downloading; without it, an
            // existing file counts as done and nothing is fetched; a missing file is downloaded in
            // both cases.
            if (forceUpdateIfExists && file.exists()) {
                file.delete();
            } else if (!forceUpdateIfExists && file.exists()) {
                return HttpFileDownload.DOWNLOAD_FINISH;
            }

            input = getInputStreamFromHTTPSURL(urlStr);
            boolean bSuc = FileUtils.writeInputStream2SDCard(filePath, input);

            if (bSuc) {
                ret = HttpFileDownload.DOWNLOAD_FINISH;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closed in finally so the stream is released whether the write succeeded or
                // threw.
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 使用HTTPS从网络下载一个文件
     *
     * @param urlStr
     * @param filePath            要下载到SD卡上的完整路径
     * @param forceUpdateIfExists 是否强制更新文件，如果该值为true，则强制删除文件并下载
     * @return 返回错误码
     */
    public int downFileHTTPs(String urlStr, String filePath, boolean forceUpdateIfExists) {
        int ret = HttpFileDownload.DOWNLOAD_ERROR;

        try {

            File file = new File(filePath);
            if (forceUpdateIfExists && file.exists()) {
                file.delete();
            } else if (!forceUpdateIfExists && file.exists()) {
                return HttpFileDownload.DOWNLOAD_FINISH;
            }

            InputStream input = getInputStreamFromHTTPSURL(urlStr);
            // A null stream, which the helper returns after a connection or I/O failure, skips the
            // write and leaves the result at DOWNLOAD_ERROR.
            if (input != null) {
                boolean bSuc = FileUtils.writeInputStream2SDCard(filePath, input);
                if (input != null) {
                    input.close();
                }

                if (bSuc) {
                    ret = HttpFileDownload.DOWNLOAD_FINISH;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 使用HTTP从网络下载一个文件
     *
     * @param urlStr
     * @param filePath           要下载到SD卡上的完整路径
     * @param deleteFileIfExists 是否强制更新文件，如果该值为true，则强制删除文件并下载
     * @return 返回错误码
     */
    public int downFileHttp(String urlStr, String filePath, boolean deleteFileIfExists) {
        int ret = HttpFileDownload.DOWNLOAD_ERROR;
        InputStream input = null;

        try {

            File file = new File(filePath);
            // Logs the resolved absolute path and whether the file exists, before the
            // keep-or-delete decision below.
            System.out.println("file: " + file.getAbsolutePath() + ", isExist = " + file.exists());
            if (deleteFileIfExists && file.exists()) {
                //强制删除文件并下载
                file.delete();
            } else if (!deleteFileIfExists && file.exists()) {
                //不强制删除文件，且文件存在
                return HttpFileDownload.DOWNLOAD_FINISH;
            }

            input = getInputStreamFromURL(urlStr); //获取InputStream；
            boolean bSuc = FileUtils.writeInputStream2SDCard(filePath, input); //将InputStream写入SD卡

            if (bSuc == true) {       //如果写入成功，则返回写入成功消息；
                ret = HttpFileDownload.DOWNLOAD_FINISH;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
                //关闭失败时视为下载出错
                ret = HttpFileDownload.DOWNLOAD_ERROR;
            }
        }

        return ret;
    }

    /**
     * 根据URL获取InputStream
     *
     * @param urlStr
     * @return
     */
    public InputStream getInputStreamFromURL(String urlStr) {
        HttpURLConnection urlConn = null;

        InputStream input = null;
        try {
            URL url = new URL(urlStr);
            urlConn = (HttpURLConnection) url.openConnection();
            // GET is set before connect; getInputStream throws IOException for error statuses such
            // as 404, so those also come back as null.
            urlConn.setRequestMethod("GET");
            urlConn.connect();

            input = urlConn.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null after a malformed URL or any I/O failure, so callers must handle a null stream.
        return input;
    }

    /**
     * 根据https URL获取InputStream
     *
     * @param urlStr
     * @return
     */
    public InputStream getInputStreamFromHTTPSURL(String urlStr) {
        HttpsURLConnection urlConn = null;

        InputStream input = null;
        try {
            URL url = new URL(urlStr);
            // The cast needs an https URL; other schemes throw ClassCastException, which this
            // method does not catch, so it reaches the caller.
            urlConn = (HttpsURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.connect();

            input = urlConn.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return input;
    }
}
