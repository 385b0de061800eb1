/*
 * Checks the re-login when the server answers a session it no longer knows (errorCode 110). After
 * the demo login the server's sessions are expired. A push for a new message then makes the app
 * call the server. The call log from that point on must show a call, then a login with the saved
 * account (loginType 3), then the same call again.
 */
package com.belretro.yjxyuetv.thread;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belretro.yjxyuetv.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 7: the re-login when the server no longer knows the session (errorCode 110). */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTaskTest {
    /** The server's calls since that index, a line each: path, then loginType or the other parameters. */
    private static String callsSince(int from) {
        // One line for each call from index from on: the path and the loginType, or all the
        // parameters if there is no loginType.
        try {
            JSONArray all = new JSONArray(AppHost.server("/admin/calls", ""));
            StringBuilder out = new StringBuilder();
            for (int i = from; i < all.length(); i++) {
                JSONObject params = all.getJSONObject(i).getJSONObject("params");
                out.append(all.getJSONObject(i).getString("path")).append(' ')
                        .append(params.has("loginType") ? params.getString("loginType") : params.toString()).append('\n');
            }
            return out.toString();
        } catch (Exception e) {
            // Any parse or request failure fails the test.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void callAnsweredSessionUnknownLogsInAgainAndRunsAgain() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/AutoLoginTaskTest"));
        assertNotNull(host.loginDemo());
        // The sessions are expired after the login, so the first call after this is answered 110.
        AppHost.server("/admin/expireSessions", "");
        // The log's length before the new message; only the calls after it are matched.
        int from = new JSONArray(AppHost.server("/admin/calls", "")).length();
        // a new message: the TV asks the server for it
        AppHost.server("/family/send", "account=yjxdemo&childId=20001&type=1&text=晚上回家吃饭&push=1");
        // a call of the app's server answered 110, the saved account logs in again (loginType 3), the same call again
        String expected = "(?s)(?:.*\n)?(/puty/[^\n]*)\n(?:.*\n)?/puty/elderLogin 3\n(?:.*\n)?\\1\n.*";
        // The calls seen at the time are the failure message; the log is read again on each poll,
        // for up to 15 s.
        assertTrue(callsSince(from), host.waitFor(() -> callsSince(from).matches(expected), 15000));
    }
}
