/*
 * Covers the first-run guide and the login menu by pressing keys from the app's start. In the
 * guide, LEFT and OK on the first page do not move, RIGHT and LEFT turn pages, and BACK opens an
 * exit dialog that can be cancelled. OK on the last page opens the login menu and stores
 * guideTime. On the menu, LEFT and RIGHT switch between code, account and demo, and OK on the demo
 * entry logs in with the demo account, as ServerCalls records.
 */
package com.belretro.yjxyuetv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.service.ServerCalls;
import com.belretro.yjxyuetv.view.CustomViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Jobs 2 and 3: the first-run guide and the login menu, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void guidePagesGoLeftAndRightBackAsksToExitOkOnTheLastOpensTheLoginMenu() {
        AppHost host = AppHost.launch(new File("target/screens/LoginActivityTest"));
        // The guide shows only on the first run, after the splash, so the wait is long.
        GuideActivity guide = host.waitFor(GuideActivity.class, 15000);
        CustomViewPager pager = guide.findViewById(R.id.custom_view_pager);
        // LEFT and OK on the first page must leave the page unchanged, or the next RIGHT would not
        // land on page 1.
        host.key("LEFT");
        host.key("OK");
        host.key("RIGHT");
        assertTrue(host.waitFor(() -> pager.getCurrentItem() == 1, 2000));
        host.key("LEFT");
        assertTrue(host.waitFor(() -> pager.getCurrentItem() == 0, 2000));
        host.key("BACK");
        // BACK opens the exit dialog with its notice text. RIGHT and OK cancel it, and the guide
        // stays on top.
        assertTrue(host.waitFor(() -> host.dialog() != null, 2000));
        assertTrue(AppHost.texts(host.dialog().getWindow().getDecorView()).contains(app.getString(R.string.exitapp_notice_message)));
        host.key("RIGHT");
        host.key("OK");
        assertTrue(host.waitFor(() -> host.dialog() == null, 2000));
        assertEquals(guide, host.top());
        host.key("RIGHT");
        // The pump lets the first page turn finish, so the second RIGHT is not lost.
        host.pump(300);
        host.key("RIGHT");
        assertTrue(host.waitFor(() -> pager.getCurrentItem() == 2, 2000));
        host.key("OK");
        assertNotNull(host.waitFor(LoginActivity.class, 3000));
        // Reaching the login menu from the last page stores guideTime as 1 in the app preferences.
        assertEquals(1, AppConfig.getPreferences(app).getInt("guideTime", 0));
    }

    /**
     * True when the menu's description text equals the given string resource.
     */
    private boolean shows(Activity menu, int text) {
        return ((TextView) menu.findViewById(R.id.descri)).getText().toString().equals(app.getString(text));
    }

    @Test
    public void loginMenuMovesBetweenCodeAccountAndDemoAndTheDemoLogsIn() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/LoginActivityTest"));
        Activity menu = host.toLoginMenu();
        host.key("RIGHT");
        assertTrue(host.waitFor(() -> shows(menu, R.string.login_another_text), 2000));
        host.key("LEFT");
        assertTrue(host.waitFor(() -> shows(menu, R.string.login_text), 2000));
        host.key("RIGHT");
        // Two RIGHTs reach the demo entry, with a pause between them for the same reason as in the
        // guide. OK logs in, and the last elderLogin call must carry the demo account.
        host.pump(700);
        host.key("RIGHT");
        assertTrue(host.waitFor(() -> shows(menu, R.string.login_direct_text), 2000));
        host.key("OK");
        assertNotNull(host.waitFor(MainActivity.class, 30000));
        List<JSONObject> logins = ServerCalls.of("elderLogin");
        assertEquals("yjxdemo", logins.get(logins.size() - 1).getString("account"));
    }
}
