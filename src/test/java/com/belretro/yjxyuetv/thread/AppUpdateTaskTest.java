/*
 * Checks the app update offered at the start, when the sample data offers version 2 and the app is
 * version 1. launchOffering sets the offer, launches and waits for the dialog. The forced case
 * downloads the package and shows the progress, then starts the system installer and ends the app.
 * The optional case with a package signed otherwise deletes the package without installing it.
 * Once refused, it is not asked again. A failed download of a forced update still ends the app. A
 * manual check with nothing pending shows a toast. The sample data is reset after each test.
 */
package com.belretro.yjxyuetv.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.activity.LoginActivity;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.service.ServerCalls;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Job 6: the app update, from the app's start, when the server offers version 2 (the app is version 1). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where the app writes the downloaded package; each test prepares or breaks this place before
     * launching.
     */
    private final String apk = FilePathUtils.getApkPath(app);

    /**
     * forced goes into isForce and decides whether the dialog offers exit or next time.
     */
    private AppHost launchOffering(boolean forced) {
        AppHost.data("update", sample -> sample.getJSONObject("config").getJSONObject("appUpdate")
                .put("version", 2).put("isForce", forced));
        AppHost host = AppHost.launch(new File("target/screens/AppUpdateTaskTest"));
        host.toLoginMenu();
        // The offer's dialog must appear within 5 s of reaching the login menu.
        assertTrue(host.waitFor(() -> host.dialog() != null, 5000));
        return host;
    }

    private List<String> dialogTexts(AppHost host) {
        return AppHost.texts(host.dialog().getWindow().getDecorView());
    }

    /** The text of the download dialog's progress, once it has been shown. */
    private String progress() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView percent = d.findViewById(R.id.textView);
            if (percent != null) {
                return percent.getText().toString();
            }
        }
        return null;
    }

    @Test
    public void forcedUpdateDownloadsWithProgressStartsTheInstallerAndEnds() {
        // true here, false in the test of a package signed otherwise.
        AppHost.packageArchive(apk, true);
        AppHost host = launchOffering(true);
        List<String> texts = dialogTexts(host);
        assertTrue(texts.contains(app.getString(R.string.app_update_notice_title)));
        assertTrue(texts.contains("1. 修复已知问题\n2. 播放更流畅"));
        assertTrue(texts.contains(app.getString(R.string.app_exit)));
        // Two RIGHT presses and OK start the download.
        host.key("RIGHT");
        host.key("RIGHT");
        host.key("OK");
        // The installer intent is the first system intent, so the download has finished by then.
        assertTrue(host.waitFor(() -> !host.systemIntents().isEmpty(), 10000));
        assertEquals("100%", progress());
        Intent installer = host.systemIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.fromFile(new File(apk)), installer.getData());
        // No activity on top: the forced update ended the app after handing over to the installer.
        assertTrue(host.waitFor(() -> host.top() == null, 3000));
    }

    @Test
    public void optionalUpdateOfAPackageSignedOtherwiseIsNotInstalledAndLaterIsNotAskedAgain() throws Exception {
        AppHost.packageArchive(apk, false);
        AppHost host = launchOffering(false);
        assertTrue(dialogTexts(host).contains(app.getString(R.string.app_update_notice_nexttime)));
        host.key("RIGHT");
        host.key("RIGHT");
        host.key("OK");
        // The progress reached 100% and the dialog is gone, so the download finished and its check
        // is over.
        assertTrue(host.waitFor(() -> "100%".equals(progress()) && host.dialog() == null, 10000));
        host.pump(500);
        assertTrue(host.systemIntents().isEmpty());
        // The package signed otherwise is deleted and no installer is started.
        assertFalse(new File(apk).exists());
        assertTrue(host.top() instanceof LoginActivity);

        // The second launch still shows the offer once; RIGHT and OK close it without downloading.
        AppHost again = launchOffering(false);
        again.key("RIGHT");
        again.key("OK");
        assertTrue(again.waitFor(() -> again.dialog() == null, 2000));
        // asked once: the main screen after the login asks no more, nor does the next start
        assertNotNull(again.loginDemo());
        again.pump(1500);
        assertNull(again.dialog());
        AppHost next = AppHost.launch(new File("target/screens/AppUpdateTaskTest"));
        assertNotNull(next.toLoginMenu());
        next.pump(1500);
        assertNull(next.dialog());
        // The log holds no App_version call at all.
        assertEquals(0, ServerCalls.of("App_version").size());
    }

    @Test
    public void forcedUpdateWhoseDownloadFailsStillEnds() throws Exception {
        // the package cannot be written: where its folder should be, there is a file
        File folder = new File(apk).getParentFile();
        // delete returns false if the folder is missing or not empty, so the test needs it to
        // exist empty; the new file then takes its place.
        assertTrue(folder.delete() && folder.createNewFile());
        AppHost host = launchOffering(true);
        host.key("RIGHT");
        host.key("RIGHT");
        host.key("OK");
        // Even with the download failed, the forced update ends the app and no installer starts.
        assertTrue(host.waitFor(() -> host.top() == null, 10000));
        assertTrue(host.systemIntents().isEmpty());
    }

    @Test
    public void aCheckWithNoPendingUpdateTellsTheAppIsCurrent() {
        AppHost host = AppHost.launch(new File("target/screens/AppUpdateTaskTest"));
        Activity menu = host.toLoginMenu();
        // the start's check (version 1, the installed one) is answered quietly
        assertTrue(host.waitFor(() -> ServerCalls.of("App_version").size() == 1, 5000));
        host.pump(500);
        // The manual check, run on the login menu activity.
        AppContext.getAppInstance(menu).appUpdate(menu);
        assertTrue(host.waitFor(() -> "您用的是最新版本".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @After
    public void sampleData() {
        // Clears the update offer so later tests see the default data.
        AppHost.data(null, null);
    }
}
