/*
 * Checks logging out through the remote-control keys, starting from the demo login. The first
 * time, the logout dialog is cancelled, so the main screen and the saved login must stay. The
 * second time, the logout is confirmed, and the app must reach the login menu with the saved login
 * cleared, the server's logout call recorded and the main service gone.
 */
package com.belretro.yjxyuetv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belretro.yjxyuecore.view.LogoutDialog;
import com.belretro.yjxyuetv.LoginUserInfo;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Test
    public void logoutTellsTheServerClearsTheLoginAndShowsTheLoginMenu() {
        AppHost host = AppHost.launch(new File("target/screens/LogoutTest"));
        MainActivity main = (MainActivity) host.loginDemo();
        // MENU, settings, logout: cancel stays
        host.key("MENU");
        host.key("RIGHT");
        host.key("OK");
        host.key("DOWN");
        host.key("OK");
        assertTrue(host.dialog() instanceof LogoutDialog);
        assertEquals(Arrays.asList("退出登录", "取消"), AppHost.texts(host.dialog().getWindow().getDecorView()));
        // The dialog texts come back in view-tree order, so focus starts on the first button;
        // RIGHT moves it to the second, and OK takes the cancel choice.
        host.key("RIGHT");
        host.key("OK");
        host.pump(500);
        assertSame(main, host.top());
        // A non-empty preferences map shows that the saved login survived the cancel.
        assertFalse(LoginUserInfo.getPreferences(main).getAll().isEmpty());

        // the menu is still up at settings: logout again, and ensure
        host.key("OK");
        host.key("DOWN");
        host.key("OK");
        // Focus starts on the first button of the reopened dialog, so this OK confirms the logout.
        host.key("OK");
        assertNotNull(host.waitFor(LoginActivity.class, 6000));
        assertTrue(LoginUserInfo.getPreferences(main).getAll().isEmpty());
        // The server's call log is JSON, where slashes come escaped, hence the backslashes in the
        // path matched.
        assertTrue(AppHost.server("/admin/calls", "").contains("\"path\":\"\\/puty\\/logout\""));
        // The host keeps no controller for the main service any more, because the app stopped it
        // and the host destroyed it.
        assertNull(host.service(MainService.class));
    }
}
