/*
 * Checks the share cards of the main screen for the demo account. Walking right from the newest
 * card goes through each downloaded message once and then shows the end notice, and the send times
 * follow the account's setting. At the old end, the service must ask the server for older history.
 * Text and picture cards that were shown must be marked read both in the app's store and on the
 * server, while voice and video cards stay unread. A fresh login afterwards must open on the
 * oldest unread card.
 */
package com.belretro.yjxyuetv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.host.AppHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** Jobs 8 and 12: the share cards of the main screen, and the ones read marked read. */
@RunWith(RobolectricTestRunner.class)
public class MainSharesTest {
    @Test
    public void cardsGoNewestToOldestOnceEachAndShownTextsAndPicturesAreRead() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/MainSharesTest"));
        assertNotNull(host.loginDemo());
        assertTrue(Cards.downloaded(host, 7));

        // LEFT first carries the cards to the newest end, so the RIGHT walk that follows starts
        // from there.
        Cards.walk(host, "LEFT");
        assertEquals(Arrays.asList("m1006", "m1005", "m1004", "m1003", "m1002", "m1001", "已经是最后一条了"),
                Cards.walk(host, "RIGHT"));
        // Going back left meets the six older cards again before the notice, so the notice sits at
        // index 6.
        assertEquals("已经是第一条了", Cards.walk(host, "LEFT").get(6));
        // the demo account's setting: Gregorian send times
        String sendTime = ((TextView) Cards.page(host).findViewById(R.id.chat_page_audio_sendtime)).getText().toString();
        // The pattern takes any day from the tenth to the nineteenth and any hour, but only whole
        // hours.
        assertTrue(sendTime, sendTime.matches("2015-09-1\\d \\d\\d:00"));
        // at the old end the service asks for older history, before the oldest one it has
        assertTrue(host.waitFor(() -> AppHost.server("/admin/calls", "").matches(
                "(?s).*eldermsgListRead[^}]*sendTime[^}]*1441872000000.*"), 5000));

        // texts and pictures shown are read, here and on the server; voice and video wait for OK
        host.waitFor(() -> AppHost.server("/admin/calls", "").contains("m1005"), 5000);
        JSONArray messages = new org.json.JSONObject(AppHost.server("/admin/state", "")).getJSONArray("elders")
                .getJSONObject(0).getJSONArray("messages");
        // The first elder on the server has seven messages; all but m1006 and m1007 must be read,
        // and each server flag must match the stored isRead value (1 or 0).
        for (int i = 0; i < 7; i++) {
            String id = messages.getJSONObject(i).getString("id");
            boolean read = !id.equals("m1006") && !id.equals("m1007");
            assertEquals(id, read, messages.getJSONObject(i).getBoolean("read"));
            assertEquals(id, read ? 1 : 0, Cards.stored(host, id).getIsRead());
        }

        // a new start shows the oldest unread first
        host.key("BACK");
        host.waitFor(LoginActivity.class, 5000);
        // Two RIGHTs and OK on the login menu pick the demo login again, as AppHost.loginDemo
        // does.
        host.key("RIGHT");
        host.pump(500);
        host.key("RIGHT");
        host.pump(500);
        host.key("OK");
        host.waitFor(MainActivity.class, 20000);
        assertTrue(host.waitFor(() -> Cards.current(host) != null, 5000));
        // m1006 is the oldest message still unread, so the new start opens on it.
        assertEquals("m1006", Cards.current(host).getMsgId());
    }
}
