/*
 * Logs in with an account whose slides are off. It waits for its picture to be fetched, then moves
 * the clock past the idle time and checks that the main screen stays. The instrumented package
 * makes MainService read Robolectric's clock, so advancing ShadowSystemClock moves its idle timer.
 * BACK opens the exit dialog: cancelling keeps the app, and confirming ends it.
 */
package com.belretro.yjxyuetv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belretro.yjxyuecore.view.AlertDialog;
import com.belretro.yjxyuetv.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** As in SlidesActivityTest, MainService's clock is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belretro.yjxyuetv.service")
public class ExitDialogTest {
    @Test
    public void backAsksBeforeTheAppEnds() {
        AppHost host = AppHost.launch(new File("target/screens/ExitDialogTest"));
        MainActivity main = (MainActivity) host.login("laowang", "wang2015");
        // this account has the slides off: no slideshow of its picture after three idle minutes
        assertTrue(host.waitFor(() -> AppHost.server("/admin/calls", "").contains("m2002.png"), 20000));
        host.pump(1000);
        // Four minutes is past the three-minute idle mark, yet the main screen stays on top.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        host.pump(1500);
        assertSame(main, host.top());

        host.key("BACK");
        assertTrue(host.dialog() instanceof AlertDialog);
        assertEquals(Arrays.asList("确定要退出吗？", "确定", "取消"), AppHost.texts(host.dialog().getWindow().getDecorView()));
        // RIGHT selects cancel, so OK closes only the dialog.
        host.key("RIGHT");
        host.key("OK");
        host.pump(500);
        assertNull(host.dialog());
        assertSame(main, host.top());

        // OK with the dialog's default button confirms. The app ends: no activity is on top and
        // the main screen is destroyed.
        host.key("BACK");
        host.key("OK");
        assertTrue(host.waitFor(() -> host.top() == null, 5000));
        assertTrue(main.isDestroyed());
    }
}
