package com.belretro.yjxyuetv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.activity.LoginActivity;
import com.belretro.yjxyuetv.activity.MainActivity;
import com.belretro.yjxyuetv.bean.IShare;
import com.belretro.yjxyuetv.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreDialogTest {
    @Test
    public void menuOpensMoreThatFiltersByMemberKindAndFavourites() {
        AppHost host = AppHost.launch(new File("target/screens/MoreDialogTest"));
        MainActivity main = (MainActivity) host.loginDemo();
        // the daughter's picture is on the TV
        assertTrue(host.waitFor(() -> AppHost.server("/admin/calls", "").contains("m1002.png"), 20000));
        host.pump(1000);
        host.key("MENU");
        assertEquals(Arrays.asList("更多", "设置", "退出"), AppHost.texts(host.dialog().getWindow().getDecorView()));
        // the focus passes over settings: its icon is normal again once it has gone on
        host.key("RIGHT");
        host.key("RIGHT");
        ImageView setting = (ImageView) host.dialog().findViewById(R.id.setting_image);
        assertEquals(R.drawable.setting_normal, shadowOf(setting.getDrawable()).getCreatedFromResId());
        host.key("LEFT");
        host.key("LEFT");
        host.key("OK");
        Dialog more = host.dialog();
        assertTrue(more instanceof MoreDialog);
        assertTrue(AppHost.texts(more.getWindow().getDecorView()).containsAll(
                Arrays.asList("全部", "儿子", "女儿", "文字", "图片", "语音", "视频", "收藏")));
        host.screenshot("more");

        // the daughter, then her pictures
        host.key("RIGHT");
        host.key("RIGHT");
        host.key("OK");
        host.key("RIGHT");
        host.key("RIGHT");
        host.key("OK");
        assertTrue(host.waitFor(() -> kinds(main).equals(Arrays.asList("2 20002")), 5000));

        // no favourites: told, then all of hers
        host.key("MENU");
        host.key("OK");
        host.key("DOWN");
        for (int i = 0; i < 5; i++) {
            host.key("RIGHT");
        }
        host.key("OK");
        assertTrue(host.waitFor(() -> host.dialog() instanceof com.belretro.yjxyuecore.view.AlertDialog, 5000));
        assertTrue(AppHost.texts(host.dialog().getWindow().getDecorView()).contains("您目前还没有收藏亲友的分享"));
        host.key("OK");
        assertTrue(host.waitFor(() -> kinds(main).size() > 1 && kinds(main).stream().allMatch(k -> k.endsWith(" 20002")), 5000));

        // BACK takes the demo account back to the login menu
        host.key("BACK");
        assertNotNull(host.waitFor(LoginActivity.class, 3000));
    }

    /** The kind and the sender of each card held on the main screen. */
    static List<String> kinds(MainActivity main) {
        ViewGroup pages = (ViewGroup) main.findViewById(R.id.chat_page_shares_scroll);
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < pages.getChildCount(); i++) {
            IShare share = (IShare) pages.getChildAt(i).getTag();
            if (share != null) {
                kinds.add(share.getType() + " " + (share.isDemo() ? "demo" : share.getChild().getId()));
            }
        }
        return kinds;
    }
}
