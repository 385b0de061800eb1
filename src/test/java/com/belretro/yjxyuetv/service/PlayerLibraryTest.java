/*
 * Checks the player library and video playback. After login the library's zip is downloaded into
 * FilePathUtils.getSO and unzipped there. The demo's video message is downloaded too. The test
 * then moves the focus to the video card with LEFT presses and presses OK. It checks that the
 * separate player activity starts.
 */
package com.belretro.yjxyuetv.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belretro.yjxyuetv.activity.MainActivity;
import com.belretro.yjxyuetv.activity.VideoViewPlayingActivity;
import com.belretro.yjxyuetv.bean.VideoShare;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job 23: the player library is fetched at the start, and videos then play in the separate player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerLibraryTest {
    @Test
    public void theLibraryIsDownloadedAndUnzippedAndTheVideoCardPlaysInTheSeparatePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = AppHost.launch(new File("target/screens/PlayerLibraryTest"));
        MainActivity main = (MainActivity) host.loginDemo();
        // Checks for the unzipped core library, with waits of up to 15 s each.
        assertTrue("the library unzipped into its folder",
                host.waitFor(() -> new File(FilePathUtils.getSO(app), "libcyberplayer-core.so").isFile(), 15000));
        // The zip is still in the folder next to what it unpacked to.
        assertTrue(new File(FilePathUtils.getSO(app), "libcyberplayer.zip").isFile());
        assertTrue("the video is downloaded", host.waitFor(() ->
                new File(FilePathUtils.ChangeToLocalPath(app, "/apps/yjx_chuan/10001/20002/video/m1006.mp4")).isFile(), 15000));
        // to the video card, among the newer ones
        for (int i = 0; i < 10 && !(main.getCurShare().getTag() instanceof VideoShare); i++) {
            host.key("LEFT");
            host.pump(500);
        }
        host.key("OK");
        // The player's activity must come up within 5 s of OK.
        assertNotNull(host.waitFor(VideoViewPlayingActivity.class, 5000));
    }
}
