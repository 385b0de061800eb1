/*
 * Checks remote keys on text and picture cards for an account whose settings use lunar send times
 * and the big font. Before login, two messages are sent through the server's family side: a
 * forty-line letter and a picture with a long description. The test then checks the notebook-lined
 * layout of the text card. It also checks that OK toggles each card's description, that DOWN first
 * focuses and then scrolls the letter, and that DOWN starts and then stops the marquee of the
 * picture description.
 */
package com.belretro.yjxyuetv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.view.MarqueeText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLEncoder;

/** Job 9: OK on a text or picture card shows or hides its description, DOWN scrolls a long text or runs the marquee. */
@RunWith(RobolectricTestRunner.class)
public class ShareCardKeysTest {
    /**
     * Posts a family-side message from a fixed member to the account used below and returns the id
     * the server assigned; the form argument adds the type and content fields.
     */
    private static String send(String form) throws Exception {
        return new JSONObject(AppHost.server("/family/send", "account=laowang&childId=20004&" + form)).getString("id");
    }

    /**
     * Records the description's current visibility, then expects one OK to change it and a second
     * OK to restore it, each within two seconds; the card in front must already be the one meant.
     */
    private static void toggles(AppHost host, int descriId) {
        View descri = Cards.page(host).findViewById(descriId);
        int shown = descri.getVisibility();
        host.key("OK");
        assertTrue(host.waitFor(() -> descri.getVisibility() != shown, 2000));
        host.key("OK");
        assertTrue(host.waitFor(() -> descri.getVisibility() == shown, 2000));
    }

    @Test
    public void okTogglesTheDescriptionAndDownScrollsTheTextOrRunsTheMarquee() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/ShareCardKeysTest"));
        StringBuilder letter = new StringBuilder();
        // Forty lines, more than the text card shows, so the letter has room to scroll.
        for (int i = 1; i <= 40; i++) {
            letter.append("第").append(i).append("行：家里一切都好。\n");
        }
        String text = send("type=1&text=" + URLEncoder.encode(letter.toString(), "UTF-8"));
        String picture = send("type=2&descri=" + URLEncoder.encode("今天带孩子去了公园，看了很多的花，还在湖边喂了鸭子，孩子玩得很开心", "UTF-8")
                + "&file=" + new File("stubs/data/disk/10002/apps/yjx_chuan/10002/20004/pic/m2005.png").getAbsolutePath());
        assertNotNull(host.login("laowang", "wang2015"));
        // Eight downloaded messages, the two sent above included.
        assertTrue(Cards.downloaded(host, 8));

        // the account's settings: lunar send times and the big font, on the notebook lines
        Cards.moveTo(host, "m2006");
        assertTrue(((TextView) Cards.page(host).findViewById(R.id.chat_page_text_sendTime)).getText().toString().startsWith("乙未年七月"));
        TextView note = Cards.page(host).findViewById(R.id.chat_page_text_notetext);
        assertEquals(Cards.stored(host, "m2006").getText(), note.getText().toString());
        host.screenshot("m2006");
        // The pump lets layout finish before the height of the note is read.
        host.pump(200);
        float density = note.getResources().getDisplayMetrics().density;
        // Nine notebook lines, each the big font size plus 16 and 8 dp of spacing, with a
        // tolerance of 9 px (a pixel per line). For example, at density 1 with a 30 px font a line
        // is 54 px, which gives 486.
        assertEquals((int) ((16 + 8) * density + note.getResources().getDimension(R.dimen.fontsize_big)) * 9, note.getHeight(), 9);

        Cards.moveTo(host, text);
        toggles(host, R.id.chat_page_text_descriRl);
        host.screenshot("letter");
        ScrollView scroll = Cards.page(host).findViewById(R.id.chat_page_text_scrollview);
        // The first DOWN only moves the focus into the scroll view; the second one scrolls it, and
        // the pump lets the scroll run.
        host.key("DOWN");
        assertTrue(scroll.isFocused());
        host.key("DOWN");
        host.pump(400);
        host.screenshot("scrolled");
        assertTrue(scroll.getScrollY() > 0);

        Cards.moveTo(host, picture);
        toggles(host, R.id.chat_page_image_descriRl);
        MarqueeText marquee = Cards.page(host).findViewById(R.id.chat_page_image_descri);
        // DOWN alternates the marquee: the first press starts it and the second stops it.
        host.key("DOWN");
        assertTrue(marquee.isContinue());
        host.key("DOWN");
        assertFalse(marquee.isContinue());
    }
}
