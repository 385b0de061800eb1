package com.belretro.yjxyuetv.view;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.activity.MainActivity;
import com.belretro.yjxyuetv.bean.IShare;
import com.belretro.yjxyuetv.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MoreDialogBadgesTest {
    @Test
    public void aNewMessageRaisesTheSendersBadgeAndReadingItLowersIt() {
        AppHost host = AppHost.launch(new File("target/screens/MoreDialogBadgesTest"));
        MainActivity main = (MainActivity) host.loginDemo();
        // the unread messages are on the TV
        assertTrue(host.waitFor(() -> AppHost.server("/admin/calls", "").contains("m1007.wav"), 20000));
        host.pump(2000);
        host.key("MENU");
        host.key("OK");
        Dialog more = host.dialog();
        int son = badge(more, "儿子");
        int all = badge(more, "全部");

        AppHost.server("/family/send", "account=yjxdemo&childId=20001&type=1&text=晚上回家吃饭");
        assertTrue(host.waitFor(() -> badge(more, "儿子") == son + 1 && badge(more, "全部") == all + 1, 15000));
        host.screenshot("new");

        // the son's texts start with it, unread; shown, it is read while More is open again
        host.key("RIGHT");
        host.key("OK");
        host.key("RIGHT");
        host.key("OK");
        assertTrue(host.waitFor(() -> {
            IShare shown = (IShare) main.getCurShare().getTag();
            return shown != null && "晚上回家吃饭".equals(shown.getText()) && shown.isRead();
        }, 5000));
        host.key("MENU");
        host.key("OK");
        Dialog again = host.dialog();
        assertTrue(host.waitFor(() -> badge(again, "儿子") == son && badge(again, "全部") == all, 5000));
    }

    /** The unread count a member shows in More (0 when none shows). */
    static int badge(Dialog more, String member) {
        ViewGroup members = (ViewGroup) more.findViewById(R.id.child_list);
        for (int i = 0; i < members.getChildCount(); i++) {
            View m = members.getChildAt(i);
            if (member.equals(((TextView) m.findViewById(R.id.child_face_layout_textview)).getText().toString())) {
                TextView badge = (TextView) m.findViewById(R.id.child_face_layout_newMsg);
                return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
            }
        }
        throw new AssertionError("no " + member);
    }
}
