/*
 * Checks the message sync that follows a login. At the start, the read history and the unread
 * pages are fetched, every message file is downloaded from the cloud disk and a ring is noted.
 * Later a new message sent by a family member shows up as a card on the main screen. A second test
 * turns pushes off so the cloud disk is polled, logs out with the remote keys and checks that
 * polling stops. Both tests read their results from the server's call log, the local files and the
 * main screen. They depend on the name order fixed above, and the sample data is reset after each
 * one.
 */
package com.belretro.yjxyuetv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belretro.yjxyuetv.activity.LoginActivity;
import com.belretro.yjxyuetv.activity.MainActivity;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job 19: the messages of the server and the cloud disk reach the TV at the start, with a ring, and a new one becomes a card. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the push stand-in serves the process's first launch: that is the start's
public class MessageSyncTest {
    @Test
    public void startFetchesReadAndUnreadPagesDownloadsTheFilesRingsAndShowsANewMessage() {
        // Taken before launch, so any ring of this start has a notificationTime at or after it.
        long started = System.currentTimeMillis();
        AppHost host = AppHost.launch(new File("target/screens/MessageSyncTest"));
        MainActivity main = (MainActivity) host.loginDemo();
        // Paths under elder 10001's app folder, one file for each message the start must download.
        String[] files = {"20002/pic/m1002.png", "20001/audio/m1003.wav", "20001/pic/m1005.png", "20002/video/m1006.mp4", "20002/audio/m1007.wav"};
        assertTrue("every message file downloaded from the cloud disk", host.waitFor(() -> {
            for (String f : files) {
                if (!new File(FilePathUtils.ChangeToLocalPath(RuntimeEnvironment.getApplication(), "/apps/yjx_chuan/10001/" + f)).isFile()) {
                    return false;
                }
            }
            return true;
        }, 20000));
        // the push self-test passed (t=10 came back), so the unread list is fetched (every ten minutes)
        assertEquals(1, ServerCalls.of("pushTest").size());
        // an empty store starts with the read history (3 messages, one page); the unread list has
        // 4 messages in pages of 3: the second page starts after the newest sendTime of the first
        assertEquals(1, ServerCalls.of("eldermsgListRead").size());
        // Four unread messages in pages of three take two calls: the first returns 3, the second
        // the last 1.
        assertEquals(2, ServerCalls.of("eldermsgListUnRead").size());
        // The second page asks from the newest sendTime of the first page.
        assertEquals("1441965600000", ServerCalls.of("eldermsgListUnRead").get(1).optString("sendTime"));

        // notificationTime is static, so it can be read without a reference to the running
        // service.
        assertTrue("the new messages rang", MainService.notificationTime >= started);

        AppHost.server("/family/send", "account=yjxdemo&childId=20001&type=1&text=晚上回家吃饭");
        // Lets the push of the new message be handled and its card be added.
        host.pump(1500);
        boolean shown = false;
        // At most ten LEFT presses; shown is assigned inside the loop condition, so the loop ends
        // as soon as the focused card holds the text.
        for (int i = 0; i < 10 && !(shown = AppHost.texts(main.getCurShare()).contains("晚上回家吃饭")); i++) {
            host.key("LEFT");
            host.pump(500);
        }
        host.screenshot("new-message");
        assertTrue("the new message is a card on the main screen", shown);
    }

    @Test
    public void theServiceStoppedAtLogoutPollsNoMore() {
        // the cloud disk polled every 2 s, as when no push arrives
        AppHost.data("poll", sample -> sample.getJSONObject("config").getJSONObject("stableConfig").put("refreshRate", 2));
        AppHost host = AppHost.launch(new File("target/screens/MessageSyncTest"));
        // With pushes off the push self-test fails, which is what starts the polling.
        AppHost.server("/admin/push", "enabled=false");
        assertNotNull(host.loginDemo());
        // At least eight list calls show that polling has run.
        assertTrue("polled", host.waitFor(() -> ServerCalls.of("list").size() >= 8, 40000));
        // MENU, settings, logout and confirm, the same order OperationLogTest uses to log out.
        for (String key : new String[] {"MENU", "RIGHT", "OK", "DOWN", "OK", "OK"}) {
            host.key(key);
        }
        assertNotNull(host.waitFor(LoginActivity.class, 10000));
        // After a second of settling, a count is taken; five more seconds at the 2 s rate would
        // add list calls if polling were still running.
        host.pump(1000);
        int polled = ServerCalls.of("list").size();
        host.pump(5000);
        assertEquals(polled, ServerCalls.of("list").size());
    }

    @After
    public void sampleData() {
        // Clears the sample override so later tests get the default data.
        AppHost.data(null, null);
    }
}
