/*
 * Calls yjxyuecore helpers directly under Robolectric, using a bare activity and no screens. It
 * covers the message toast for each kind of AppException, the app's uncaught-exception handler and
 * error log on emulated external storage, and the bitmap helpers that build a captioned face card
 * and stamp an icon onto a video frame. Each test reads its results from Robolectric's shadows,
 * from files, or from pixels.
 */
package com.belretro.yjxyuecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.belretro.androidcore.BaseAppManager;
import com.belretro.androidcore.R;
import com.belretro.yjxyuecore.utils.MyBitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;

/** The yjxyuecore parts that no screen uses, called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class YueCorePartsTest {
    /**
     * A plain Activity taken through its lifecycle, new for each test, is all the context that
     * toasts and resources need.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * makeToast posts to the main looper, so the looper must be idled before the latest toast text
     * can be read.
     */
    String toastOf(AppException e) {
        e.makeToast(activity);
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void appExceptionsAreToldByKind() {
        // An unknown host and a refused connection map to the same message. io() given a non-IO
        // exception falls back to the runtime message, and http() puts the code 503 into the text.
        assertEquals("网络连接失败，请检查网络设置", toastOf(AppException.network(new UnknownHostException("api.example"))));
        assertEquals("网络连接失败，请检查网络设置", toastOf(AppException.io(new ConnectException())));
        assertEquals("网络异常，读取数据超时", toastOf(AppException.network(new SocketException())));
        assertEquals("网络异常，请求超时", toastOf(AppException.network(new SocketTimeoutException())));
        assertEquals("网络异常，错误码：503", toastOf(AppException.http(503)));
        assertEquals("文件流异常", toastOf(AppException.io(new FileNotFoundException())));
        assertEquals("应用程序运行时异常", toastOf(AppException.io(new IllegalStateException())));
        assertEquals("数据解析异常", toastOf(AppException.json(new org.json.JSONException("x"))));
    }

    @Test
    public void crashHandlerReportsAndErrorLogAppends() throws Exception {
        // Marking external storage as mounted lets the handler and the error log write under the
        // Environment directory that the checks read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        BaseAppManager.getInstance().addActivity(activity);

        // installed on a thread that then fails: the report is written and removed, the thread ends,
        // and the crash goes on to the handler installed before (the system's, which ends the process)
        Throwable[] passedOn = new Throwable[1];
        // The default handler is swapped for a recorder only while the app handler is fetched, and
        // the system one is restored before the thread starts. The crash still reaching the
        // recorder shows the app handler passes crashes to the default that was present when it
        // was fetched.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.setUncaughtExceptionHandler(AppException.getAppExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(system);
        worker.start();
        // The 5 s limit keeps a hung worker from blocking the test; it fails the isAlive check
        // instead.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals("boom", passedOn[0].getMessage());
        // The reports folder exists but is empty, which shows a report was written and then
        // removed.
        File reports = new File(storage, "belretro/tmp/putyE");
        assertTrue(reports.isDirectory());
        assertEquals(0, reports.list().length);

        // Both saves append to one error.log per app name, in call order. Two entries are expected
        // to give four separator markers.
        AppException.getAppExceptionHandler().saveErrorLog(new IOException("disk full"), "yjxyuetv");
        AppException.getAppExceptionHandler().saveErrorLog(new IOException("disk gone"), "yjxyuetv");
        String log = new String(Files.readAllBytes(new File(storage, "belretro/log/yjxyuetv/error.log").toPath()), "UTF-8");
        assertTrue(log, log.indexOf("java.io.IOException: disk full") < log.indexOf("java.io.IOException: disk gone"));
        assertEquals(4, log.split("--------------------").length - 1);
    }

    @Test
    public void facesAndVideoFramesAreDrawnOn() {
        // The card keeps the 120 px width of the 120x100 face but grows taller for the reflection.
        // The point (60,10) lies in the face and stays red.
        Bitmap face = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.RED);
        Bitmap card = MyBitmapUtils.getPersonFace(face, "北京", "王大爷");
        // the face, its reflection below, and the caption drawn in black on the reflection
        assertEquals(120, card.getWidth());
        assertTrue(card.getHeight() > 100);
        assertEquals(Color.RED, card.getPixel(60, 10));
        boolean caption = false;
        // The scan starts a few rows below the face's bottom edge at 100. Any black pixel in that
        // area counts as the caption.
        for (int y = 104; y < card.getHeight(); y++) {
            for (int x = 0; x < card.getWidth(); x++) {
                caption |= card.getPixel(x, y) == Color.BLACK;
            }
        }
        assertTrue(caption);

        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        // The icon is drawn onto the given frame in place. The centre (160,120) changes while the
        // corner (2,2) stays white, so the icon sits in the middle and is smaller than the frame.
        MyBitmapUtils.getVideoImage(activity, frame, R.drawable.icon_video);
        assertTrue(frame.getPixel(160, 120) != Color.WHITE);
        assertEquals(Color.WHITE, frame.getPixel(2, 2));
    }
}
