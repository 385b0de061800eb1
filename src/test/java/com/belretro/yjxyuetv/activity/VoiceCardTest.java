/*
 * Checks the voice card with a three-second WAV message sent before the demo login. It covers the
 * total-time label; play, pause and resume by OK through the shared MediaPlayerUtils state; a
 * progress bar that holds still while paused; and the reset of time and bar at the end. It also
 * checks the read report, and that moving to the next card stops a playing voice. The file's
 * header is what AppHost.playTime reads to give the player its play time.
 */
package com.belretro.yjxyuetv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belretro.yjxyuecore.media.MediaPlayerUtils;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Job 10: OK on a voice card plays it with progress and times, pauses, resumes; leaving the card stops it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCardTest {
    /** A WAV file of three seconds (8 kHz, 8 bit, mono). */
    private static File wav() throws Exception {
        File f = new File("target/voice-3s.wav");
        // 44 header bytes plus 24000 data bytes: 8000 bytes a second (8 kHz, 8 bit, mono) for
        // three seconds.
        ByteBuffer b = ByteBuffer.allocate(44 + 24000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8 (36 plus the data). The fmt chunk holds 16
        // bytes: PCM format 1, one channel, 8000 Hz, byte rate 8000, block align 1, 8 bits. The
        // byte rate sits at offset 28, where playTime reads it: (24044 - 44) * 1000 / 8000 = 3000
        // ms.
        b.put("RIFF".getBytes()).putInt(36 + 24000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(24000);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    /**
     * The state of the app's single shared player, read after each key.
     */
    private static MediaPlayerUtils.STATE state() {
        return MediaPlayerUtils.getInstance().getState();
    }

    @Test
    public void okPlaysPausesAndResumesTheVoiceWithProgressAndLeavingStopsIt() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/VoiceCardTest"));
        String id = new JSONObject(AppHost.server("/family/send", "account=yjxdemo&childId=20002&type=3&descri=sing&file="
                + wav().getAbsolutePath())).getString("id");
        assertNotNull(host.loginDemo());
        assertTrue(Cards.downloaded(host, 8));
        Cards.moveTo(host, id);
        View card = Cards.page(host);
        TextView time = card.findViewById(R.id.chat_page_audio_currenttime);
        ProgressBar progress = card.findViewById(R.id.chat_page_audio_progressBar);
        // 00:03 comes from the 3000 ms play time the host computes from the header.
        assertEquals("00:03", ((TextView) card.findViewById(R.id.chat_page_audio_totaltime_label)).getText().toString());

        host.key("OK");
        assertEquals(MediaPlayerUtils.STATE.PLAYING, state());
        // After one second of play, the current time turns to 00:01.
        assertTrue(host.waitFor(() -> time.getText().toString().equals("00:01"), 3000));
        host.key("OK");
        assertEquals(MediaPlayerUtils.STATE.PAUSE, state());
        // The short pump lets the last progress update land before the value is kept; the longer
        // one then shows the bar does not move while paused.
        host.pump(100);
        int paused = progress.getProgress();
        assertTrue(paused > 0);
        host.pump(800);
        assertEquals(paused, progress.getProgress());
        host.key("OK");
        assertEquals(MediaPlayerUtils.STATE.PLAYING, state());
        // to the end: the time and the bar go back to the start
        assertTrue(host.waitFor(() -> state() == MediaPlayerUtils.STATE.INIT, 4000));
        assertTrue(host.waitFor(() -> progress.getProgress() == 0 && time.getText().toString().equals("00:00"), 2000));

        // the voice heard is read, here and on the server
        assertTrue(host.waitFor(() -> AppHost.server("/admin/calls", "").matches("(?s).*eldermsgRead[^}]*" + id + ".*"), 5000));
        assertEquals(1, Cards.stored(host, id).getIsRead());

        host.key("OK");
        assertEquals(MediaPlayerUtils.STATE.PLAYING, state());
        // Leaving the card while the voice plays must bring the player back to INIT.
        Cards.move(host, "RIGHT");
        assertTrue(host.waitFor(() -> state() == MediaPlayerUtils.STATE.INIT, 2000));
    }
}
