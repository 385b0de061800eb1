/*
 * Checks the idle slideshow. After about three idle minutes on the main screen, the slides open
 * with the picture messages downloaded so far. Other background work, such as downloading a new
 * member's face, goes on while they show. OK then returns to the same main activity. The idle
 * minutes pass by moving Robolectric's shadow clock instead of waiting.
 */
package com.belretro.yjxyuetv.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * MainService measures the idle time with System.currentTimeMillis; with its package instrumented
 * that clock is Robolectric's, so three idle minutes pass without waiting for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belretro.yjxyuetv.service")
public class SlidesActivityTest {
    @Test
    public void picturesShowAfterThreeIdleMinutesUntilAKey() {
        AppHost host = AppHost.launch(new File("target/screens/SlidesActivityTest"));
        MainActivity main = (MainActivity) host.loginDemo();
        host.pump(3000);
        // 170 shadow seconds plus the short real pumps stay below three minutes, so the main
        // screen must still be in front.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(170));
        host.pump(1500);
        assertSame(main, host.top());

        // Fifteen more seconds take the idle time past three minutes, so the slides must open.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        SlidesActivity slides = host.waitFor(SlidesActivity.class, 3000);
        assertNotNull(slides);
        // the picture messages (m1002, m1005) downloaded so far
        List<String> pictures = (List<String>) slides.getIntent().getSerializableExtra("filePaths");
        assertFalse(pictures.isEmpty());
        for (String picture : pictures) {
            assertTrue(picture, picture.matches(".*/pic/m100[25]\\.png"));
        }
        host.screenshot("slides");
        // the app's other background tasks go on meanwhile: a new family member's face is downloaded
        AppHost.server("/family/addMember", "account=yjxdemo&childId=20009&nickname=孙女&file=disk/10001/apps/yjx_chuan/10001/20001/face.png");
        assertTrue(host.waitFor(() -> new File(FilePathUtils.getChildFacePath("20009", slides)).isFile(), 10000));
        assertSame(slides, host.top());

        // OK clicks the slides, which sends BACK
        host.key("OK");
        assertSame(main, host.waitFor(MainActivity.class, 2000));
        // The extra pump checks that the main screen stays in front after the return.
        host.pump(1500);
        assertSame(main, host.top());
    }
}
