/*
 * Checks polling of the cloud disk's changes when pushes never reach the TV. Pushes are turned off
 * before login, so the push self-tests fail and no unread list is fetched. The disk's diff is then
 * read page by page, starting with no cursor, and the newest cursor is uploaded with
 * updatepscoauth. A message sent during this must still be downloaded.
 */
package com.belretro.yjxyuetv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Job 21 on the Baidu cloud disk (platform 3): when no push arrives, the disk's changes are polled. */
@RunWith(RobolectricTestRunner.class)
public class PollingDiffTest {
    @Test
    public void failedPushTestsStartDiffPollingThatUploadsTheNewCursor() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/PollingDiffTest"));
        // Turned off before login so that every push self-test of this session fails.
        AppHost.server("/admin/push", "enabled=false");
        assertNotNull(host.login("laowang", "wang2015"));
        // sent while no push reaches the TV
        JSONObject sent = new JSONObject(AppHost.server("/family/send", "account=laowang&childId=20004&type=2"
                + "&file=disk/10002/apps/yjx_chuan/10002/20004/pic/m2005.png&descri=新年快乐"));
        // Up to 40 s: the polling starts only after the failed push tests.
        assertTrue("the new cursor is uploaded", host.waitFor(() -> !ServerCalls.of("updatepscoauth").isEmpty(), 40000));
        assertEquals("four push tests", 4, ServerCalls.of("pushTest").size());
        assertTrue("no unread list without push", ServerCalls.of("eldermsgListUnRead").isEmpty());
        List<JSONObject> diffs = ServerCalls.of("diff");
        // optString gives "null" for a cursor that is a JSON null, so the first diff is sent
        // without a cursor.
        assertEquals("the first diff has no cursor", "null", diffs.get(0).optString("cursor"));
        // More than one diff call shows that paging went on while the disk reported more changes.
        assertTrue("paged while has_more", diffs.size() > 1);
        String cursor = ServerCalls.of("updatepscoauth").get(0).optString("cursor");
        // The uploaded cursor is not empty and is not the one the last diff call sent, so it is
        // the one that call returned.
        assertTrue(cursor.length() > 0 && !cursor.equals(diffs.get(diffs.size() - 1).optString("cursor")));
        assertTrue("the new message is downloaded", host.waitFor(() ->
                new File(FilePathUtils.ChangeToLocalPath(RuntimeEnvironment.getApplication(), sent.optString("content"))).isFile(), 10000));
    }
}
