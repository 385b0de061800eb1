/*
 * Resets the server to a copy of the sample data in which the first elder has no messages, then
 * logs in with the demo account. Only the demo card shows, with the app's description text. Both
 * RIGHT and LEFT end in the last-item and first-item toasts, and the demo card stays in front.
 */
package com.belretro.yjxyuetv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 8 with nothing to show: the demo card, alone between the first and the last page. */
@RunWith(RobolectricTestRunner.class)
public class DemoCardTest {
    @Test
    public void withoutMessagesTheDemoCardShows() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/DemoCardTest"));
        // The edited copy goes to its own file with an empty disk folder beside it. The server is
        // reset to that file before login, so the main screen loads no messages.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/sample.json").toPath()), StandardCharsets.UTF_8));
        data.getJSONArray("elders").getJSONObject(0).put("messages", new JSONArray());
        File file = new File("target/DemoCardTest/data.json");
        new File(file.getParentFile(), "disk").mkdirs();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        AppHost.server("/admin/reset", "file=" + file.getAbsolutePath());

        assertNotNull(host.loginDemo());
        assertTrue(host.waitFor(() -> Cards.current(host) != null, 3000));
        assertTrue(Cards.current(host).isDemo());
        assertEquals("这是一款基于亲情、家信理念，晚辈把生活点滴分享给长辈的移动应用。",
                ((TextView) Cards.page(host).findViewById(R.id.chat_page_text_notetext)).getText().toString());
        // With a single card, RIGHT gives the last-item toast and LEFT the first-item toast, and
        // neither changes the card.
        assertEquals("已经是最后一条了", Cards.move(host, "RIGHT"));
        assertEquals("已经是第一条了", Cards.move(host, "LEFT"));
        assertTrue(Cards.current(host).isDemo());
    }
}
