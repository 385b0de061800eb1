/*
 * Follows the start across four launches that share the app's saved data. The first launch fetches
 * the remote configuration and start picture, shows the guide, and then logs in with an account.
 * The second launch logs in by itself with the saved account. The third runs without network and
 * reaches the main screen from the saved session without asking for the configuration. The fourth
 * meets a changed password in the server data, so the login fails and the account form opens with
 * the account filled in and the password empty. After the test, the server goes back to its sample
 * data.
 */
package com.belretro.yjxyuetv.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.service.ServerCalls;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Job 1: the start, its remote configuration and where it leads, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Ends the app as the elder does: BACK on the main screen, OK in the exit dialog. */
    private static void exit(AppHost host) {
        host.key("BACK");
        // Waiting for the exit dialog keeps the OK from reaching the main screen instead.
        host.waitFor(() -> host.dialog() != null, 3000);
        host.key("OK");
        // top() becomes null once the host has no activity left, which means the app has ended.
        assertTrue(host.waitFor(() -> host.top() == null, 3000));
    }

    @Test
    public void startTakesTheConfigurationThenGoesByTheSavedLoginOnlineOrOffline() throws Exception {
        // first start: configuration, then the guide
        AppHost host = AppHost.launch(new File("target/screens/StartActivityTest"));
        assertNotNull(host.waitFor(GuideActivity.class, 15000));
        SharedPreferences config = AppConfig.getPreferences(app);
        // Both local versions reach 1 once the start picture and the stable configuration are
        // stored; the defaults of 0 cover keys not yet written.
        assertTrue(host.waitFor(() -> config.getInt("startPic_localversion", 0) == 1
                && config.getInt("stableConfig_localversion", 0) == 1, 5000));
        // The public key kept must be the one the server's configuration call hands out.
        assertEquals(new JSONObject(AppHost.server("/puty/eAppConfig", "")).getString("publicKey"),
                config.getString("publicKey", null));
        // The saved start picture must equal the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stubs.dir"), "data/start.png").toPath()),
                Files.readAllBytes(new File(FilePathUtils.getStartPicPath(app)).toPath()));
        assertEquals("http://api.tvapp.example/puty/", config.getString("baseUrl", null));
        assertNotNull(host.login("laowang", "wang2015"));
        exit(host);

        // the next start logs in with the saved account
        host = AppHost.launch(new File("target/screens/StartActivityTest"));
        assertNotNull(host.waitFor(MainActivity.class, 15000));
        // The first recorded elderLogin call of this automatic start must carry loginType 3.
        assertEquals("3", ServerCalls.of("elderLogin").get(0).getString("loginType"));
        exit(host);

        // without network, from the saved session
        AppHost.network(false);
        host = AppHost.launch(new File("target/screens/StartActivityTest"));
        assertNotNull(host.waitFor(MainActivity.class, 5000));
        // Offline, the start makes no configuration request at all and runs on what was saved.
        assertEquals(0, ServerCalls.of("eAppConfig").size());
        exit(host);

        // the password was changed elsewhere: the saved one no longer holds (108), the form asks for it
        AppHost.network(true);
        // The second elder of the sample data gets a new password, which the server loads at the
        // next launch's reset.
        AppHost.data("newpassword", sample -> sample.getJSONArray("elders").getJSONObject(1).put("password", "wang2016"));
        host = AppHost.launch(new File("target/screens/StartActivityTest"));
        assertNotNull(host.waitFor(LoginActivity.class, 15000));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.activity_login_error)));
        // RIGHT and then OK on the login menu open the account form, as AppHost.login does.
        host.key("RIGHT");
        host.pump(500);
        host.key("OK");
        Activity form = host.waitFor(AccountLoginActity.class, 5000);
        assertEquals("laowang", ((EditText) form.findViewById(R.id.edit_account)).getText().toString());
        // The form keeps the saved account but drops the password that no longer works.
        assertEquals("", ((EditText) form.findViewById(R.id.edit_password)).getText().toString());
    }

    @After
    public void sampleData() {
        // A null change sends later launches back to the sample data, so other tests do not
        // inherit the changed password.
        AppHost.data(null, null);
    }
}
