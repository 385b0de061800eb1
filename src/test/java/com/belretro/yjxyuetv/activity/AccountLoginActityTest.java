/*
 * Drives the account login through AppHost as presses on a remote, starting from the app's start.
 * A correct login reaches the main screen and leaves a face file for each family member at the
 * path FilePathUtils gives. An empty form or a half-filled form shows the fill-in toast, and a
 * wrong password shows the error toast while the form stays on top.
 */
package com.belretro.yjxyuetv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 4: the account login, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginActityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void accountLoginDownloadsTheFacesAndOpensTheMainScreen() {
        AppHost host = AppHost.launch(new File("target/screens/AccountLoginActityTest"));
        // login returns the main screen activity. Afterwards the three members' face files must
        // exist as regular files.
        assertNotNull(host.login("laowang", "wang2015"));
        for (String member : new String[] {"20003", "20004", "20005"}) {
            assertTrue(member, new File(FilePathUtils.getChildFacePath(member, app)).isFile());
        }
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreTold() {
        AppHost host = AppHost.launch(new File("target/screens/AccountLoginActityTest"));
        // On the login menu, RIGHT moves to the account entry and OK opens the form. The 500 ms
        // pump lets the move finish first, so OK is not lost.
        host.toLoginMenu();
        host.key("RIGHT");
        host.pump(500);
        host.key("OK");
        Activity form = host.waitFor(AccountLoginActity.class, 5000);
        String fill = app.getString(R.string.activity_login_input_account_please);
        // Three DOWNs go from the first field to the login button; pressing it with both fields
        // empty shows the fill-in toast.
        host.key("DOWN");
        host.key("DOWN");
        host.key("DOWN");
        host.key("OK");
        assertTrue(ShadowToast.showedToast(fill));
        host.key("UP");
        host.key("UP");
        host.text("laowang");
        host.key("DOWN");
        host.key("DOWN");
        // Toasts are reset so that the second check sees only the new toast, shown with the
        // account filled and the password empty.
        ShadowToast.reset();
        host.key("OK");
        assertTrue(ShadowToast.showedToast(fill));
        host.key("UP");
        host.text("wang2016");
        host.key("DOWN");
        host.key("OK");
        // A wrong password is checked by the server, so the error toast may take up to 10 s. The
        // form must still be the top activity afterwards.
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.activity_login_error)), 10000));
        assertEquals(form, host.top());
    }
}
