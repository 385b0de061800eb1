/*
 * Checks that pushes addressed to another elder ('to' 10002, while the demo login's files sit
 * under 10001) are dropped. They must add no message, delete nothing and add no family member.
 * Four pushes go out through the server's admin endpoint. The last one is addressed to this elder
 * and acts as a marker: once its delete has taken effect, the three before it are taken as
 * handled.
 */
package com.belretro.yjxyuetv.push;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belretro.yjxyuecore.bean.Child;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.dao.PutyFileDAOImpl;
import com.belretro.yjxyuetv.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job 20: a push meant for another elder (as after a change of account) changes nothing here. */
@RunWith(RobolectricTestRunner.class)
public class PushOtherElderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messagesForAnotherElderAreIgnored() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/PushOtherElderTest"));
        assertNotNull(host.loginDemo());
        PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(app);
        // m1007 present means the start's sync is done, so it cannot later restore or remove what
        // the pushes touch.
        assertTrue("start sync done", host.waitFor(() -> dao.isPutyFileExistByMsgId("m1007") != null, 20000));
        push("{'t':2,'to':'10002','id':'m9001','f':'20003','s':1441900000000,'t1':1,'c':'/apps/yjx_chuan/10002/20003/msg/m9001.msg','d':'x'}");
        push("{'t':8,'to':'10002','id':'20008','c':'外孙'}");
        push("{'t':13,'to':'10002','id':'m1006'}");
        // a message for this elder after them shows they have all been handled
        push("{'t':13,'to':'10001','id':'m1007'}");
        // Waits for the marker delete of m1007; the pushes sent before it are expected to have
        // been handled by then.
        assertTrue(host.waitFor(() -> dao.isPutyFileExistByMsgId("m1007") == null, 10000));
        assertNull(dao.isPutyFileExistByMsgId("m9001"));
        // m1006 is still stored, so the delete meant for 10002 was not applied to this elder's
        // copy of m1006.
        assertNotNull(dao.isPutyFileExistByMsgId("m1006"));
        assertTrue(!hasChild("20008"));
    }

    private static void push(String message) throws Exception {
        // JSONObject parses the single-quoted text and toString writes it back as standard
        // double-quoted JSON, which is then URL-encoded as the message parameter.
        AppHost.server("/admin/push", "message=" + java.net.URLEncoder.encode(new JSONObject(message).toString(), "UTF-8"));
    }

    /**
     * Linear scan of the current children; false when the list is empty.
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
