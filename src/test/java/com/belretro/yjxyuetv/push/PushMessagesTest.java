/*
 * Checks that what family members do on the server reaches the logged-in TV as pushes and changes
 * its local state. Kinds checked: a picture, a voice message fetched by id, a new member with a
 * face, a read and a delete. The test first waits for the start's sync, then drives each change
 * through AppHost.server. It watches the result through the file store, the downloaded files,
 * AppContext and the recorded server calls. Last, it checks that a pushed login password never
 * appears in the receiver's log lines.
 */
package com.belretro.yjxyuetv.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belretro.androidcore.utils.LogUtil;
import com.belretro.yjxyuecore.bean.Child;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.dao.PutyFileDAOImpl;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.service.ServerCalls;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URLEncoder;

/** Job 20: what the family does on their phones reaches the TV as push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    /**
     * The one Robolectric application; the DAO and the file path helpers need it as their context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newMessagesMembersReadsAndDeletesArriveByPush() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/PushMessagesTest"));
        assertNotNull(host.loginDemo());
        PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(app);
        // m1007 is stored by the start's sync, so once it is found that sync is over and the
        // pushes below cannot be mixed up with it.
        assertTrue("start sync done", host.waitFor(() -> dao.isPutyFileExistByMsgId("m1007") != null, 20000));
        // the binding's channel is the device the server pushes to
        assertEquals(Utils.getChannelId(app), ServerCalls.of("elderLogin").get(0).optString("deviceToken"));

        // t=2: the whole message in the push; its file is downloaded
        JSONObject picture = new JSONObject(AppHost.server("/family/send", "account=yjxdemo&childId=20002&type=2"
                + "&file=disk/10001/apps/yjx_chuan/10001/20002/pic/m1002.png&descri=新衣服"));
        // The server's reply gives the new message's id and its cloud-disk path in content;
        // ChangeToLocalPath maps that path to where the TV keeps the downloaded file.
        assertTrue(host.waitFor(() -> new File(FilePathUtils.ChangeToLocalPath(app, picture.optString("content"))).isFile(), 10000));
        assertEquals("新衣服", dao.isPutyFileExistByMsgId(picture.getString("id")).getDescri());
        // t=1: only the id; the message is fetched (eldermsgGet) and its file downloaded
        JSONObject voice = new JSONObject(AppHost.server("/family/send", "account=yjxdemo&childId=20001&type=3"
                + "&file=disk/10001/apps/yjx_chuan/10001/20001/audio/m1003.wav&push=1"));
        assertTrue(host.waitFor(() -> new File(FilePathUtils.ChangeToLocalPath(app, voice.optString("content"))).isFile(), 10000));
        // The first eldermsgGet call must carry the id of the message just sent, which shows the
        // id-only push made the TV fetch that message.
        assertEquals(voice.getString("id"), ServerCalls.of("eldermsgGet").get(0).optString("msgId"));
        // t=8: a new family member, with the face
        AppHost.server("/family/addMember", "account=yjxdemo&childId=20009&nickname=孙女&file=disk/10001/apps/yjx_chuan/10001/20001/face.png");
        assertTrue(host.waitFor(() -> new File(FilePathUtils.getChildFacePath("20009", app)).isFile(), 10000));
        assertTrue(hasChild("20009"));
        // t=11: read on a phone; t=13: deleted on a phone
        AppHost.server("/family/read", "msgId=m1004");
        AppHost.server("/family/delete", "msgId=m1005");
        // The read is sent before the delete, so once m1005 is gone the earlier read of m1004 is
        // taken to have been handled too.
        assertTrue(host.waitFor(() -> dao.isPutyFileExistByMsgId("m1005") == null, 10000));
        // getIsRead is 1 for a message marked read.
        assertEquals(1, dao.isPutyFileExistByMsgId("m1004").getIsRead());
        // t=7 (a scanned code login) carries the account and its password: the password is not logged
        LogUtil.setDebug(true); // as a debug build logs
        // The count of the receiver's log lines before the push; the wait below ends only when a
        // new line has been logged, so the t=7 push has surely been received.
        int logged = ShadowLog.getLogsForTag(MyPushMessageReceiver.TAG).size();
        AppHost.server("/admin/push", "message=" + URLEncoder.encode("{\"t\":7,\"r\":0,\"a\":\"yjxdemo\",\"p\":\"DEMO_PASSWORD_PLACEHOLDER\"}", "UTF-8"));
        assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag(MyPushMessageReceiver.TAG).size() > logged, 10000));
        LogUtil.setDebug(false);
        // Every line under the receiver's tag is checked, not only the new ones, and the failing
        // line is shown as the assertion message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MyPushMessageReceiver.TAG)) {
            assertFalse(item.msg, item.msg.contains("DEMO_PASSWORD_PLACEHOLDER"));
        }
    }

    /**
     * Scans the current children of AppContext and returns false on an empty list; id must not be
     * null.
     */
    private static boolean hasChild(String id) {
        for (Child c : AppContext.getChildren()) {
            if (id.equals(c.getId())) {
                return true;
            }
        }
        return false;
    }
}
