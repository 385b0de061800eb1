/*
 * Checks what happens at the next start after a first session went wrong. In that session the
 * server's cloud disk has lost every file and m2005 is marked read. That first session runs
 * against a modified copy of the sample data. The app is then left, the default data comes back
 * with a cursor added, and a new launch logs in with the saved account. The test checks that the
 * cursor is kept, that the failed downloads now succeed and that m2005 is reported read.
 */
package com.belretro.yjxyuetv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.activity.MainActivity;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 19 at the next start: downloads that failed are tried again, and a message read here is reported read. */
@RunWith(RobolectricTestRunner.class)
public class NextStartTest {
    /**
     * Paths below elder 10002's app folder; the first start's downloads of these fail and the next
     * start must fetch them.
     */
    private static final String[] FILES = {"20003/pic/m2002.png", "20005/video/m2003.mp4", "20003/audio/m2004.wav", "20004/pic/m2005.png"};

    @Test
    public void failedDownloadsAreRetriedAndALocalReadIsReportedAtTheNextStart() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/NextStartTest"));
        // first start: the server has m2005 as read and its cloud disk has lost every file
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("stubs.dir"), "data/sample.json").toPath()), StandardCharsets.UTF_8));
        // The second elder in the sample, whose messages include m2005.
        JSONArray messages = data.getJSONArray("elders").getJSONObject(1).getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("id").equals("m2005")) {
                messages.getJSONObject(i).put("read", true);
            }
        }
        // The modified data is written under target and loaded into the server with /admin/reset;
        // its parent folders are created first.
        File copy = new File("target/NextStartTest/sample.json");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        AppHost.server("/admin/reset", "file=" + copy.getAbsolutePath());
        assertNotNull(host.login("laowang", "wang2015"));
        // Every file was asked for at least once; with the files missing, these requests fail.
        assertTrue("every file was asked for", host.waitFor(() -> ServerCalls.downloads().containsAll(paths()), 20000));
        // No read is reported during the first start, although the server already has m2005 as
        // read.
        assertTrue(ServerCalls.of("eldermsgRead").isEmpty());
        // BACK then OK leaves the app; no activity on top means it has ended.
        host.key("BACK");
        host.key("OK");
        host.waitFor(() -> host.top() == null, 5000);

        // next start (the server as it was: the files are there, m2005 unread; and a cloud-disk cursor): the saved login
        AppHost.data("cursor", sample -> sample.getJSONArray("elders").getJSONObject(1).put("cursor", "c-7"));
        AppHost next = AppHost.launch(new File("target/screens/NextStartTest"));
        assertNotNull(next.waitFor(MainActivity.class, 20000));
        // The cursor comes from the server's answer at the saved login and is kept in AppContext.
        assertEquals("the saved login keeps the server's cursor", "c-7", AppContext.getCursor());
        assertTrue("the failed downloads are done now", next.waitFor(() -> {
            for (String f : FILES) {
                if (!new File(FilePathUtils.ChangeToLocalPath(RuntimeEnvironment.getApplication(), "/apps/yjx_chuan/10002/" + f)).isFile()) {
                    return false;
                }
            }
            return true;
        }, 20000));
        // The id is searched with its quotes, so a longer id holding m2005 does not match.
        assertTrue("m2005, read here, is reported read", next.waitFor(() -> ServerCalls.of("eldermsgRead").toString().contains("\"m2005\""), 15000));
    }

    @After
    public void sampleData() {
        // Clears the cursor override for later tests.
        AppHost.data(null, null);
    }

    /**
     * FILES mapped to full cloud-disk paths, for comparison with ServerCalls.downloads().
     */
    private static java.util.List<String> paths() {
        java.util.List<String> paths = new java.util.ArrayList<>();
        for (String f : FILES) {
            paths.add("/apps/yjx_chuan/10002/" + f);
        }
        return paths;
    }
}
