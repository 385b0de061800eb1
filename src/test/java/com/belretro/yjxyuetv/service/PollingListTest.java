/*
 * Checks polling on a cloud disk that offers only folder listings. With pushes off and the four
 * push tests failed, every family member's folders are listed. These are the msg, pic, audio and
 * video folders, 100 entries at a time. The test also checks that the listings find both the
 * existing unread video and a text message sent meanwhile, which are then downloaded.
 */
package com.belretro.yjxyuetv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belretro.yjxyuetv.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 21 on the big cloud disk (platform 4): when no push arrives, each member's folders are listed. */
@RunWith(RobolectricTestRunner.class)
public class PollingListTest {
    @Test
    public void failedPushTestsStartListingEveryFolderOfEveryMember() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/PollingListTest"));
        AppHost.server("/admin/push", "enabled=false");
        assertNotNull(host.loginDemo());
        JSONObject sent = new JSONObject(AppHost.server("/family/send", "account=yjxdemo&childId=20002&type=1&text=记得吃药"));
        // Two members with four folders each make at least eight list calls.
        assertTrue("all folders listed", host.waitFor(() -> ServerCalls.of("list").size() >= 8, 40000));
        assertEquals(4, ServerCalls.of("pushTest").size());
        List<String> listed = new ArrayList<>();
        for (JSONObject p : ServerCalls.of("list")) {
            // Each listing asks for entries 0 to 100.
            assertEquals("0-100", p.optString("limit"));
            listed.add(p.optString("path"));
        }
        for (String member : new String[] {"20001", "20002"}) {
            for (String folder : new String[] {"msg", "pic", "audio", "video"}) {
                // Each member's four folders must each have been listed at least once.
                assertTrue(listed.contains("/apps/yjx_chuan/10001/" + member + "/" + folder));
            }
        }
        // the unread messages and the one sent meanwhile come from the lists
        assertTrue(host.waitFor(() -> ServerCalls.downloads().containsAll(java.util.Arrays.asList(
                sent.optString("content"), "/apps/yjx_chuan/10001/20002/video/m1006.mp4")), 10000));
    }
}
