/*
 * Checks how the notification ring works with a playing voice. A pause pressed while the ring
 * fades the voice out must leave the voice paused after the ring. When the default notification
 * sound cannot be opened, the voice must play on.
 */
package com.belretro.yjxyuetv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;

import com.belretro.yjxyuecore.media.MediaPlayerUtils;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.service.MainService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Job 10 with job 19's ring: a new message's ring fades the voice out and back in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRingTest {
    private static MediaPlayerUtils.STATE state() {
        return MediaPlayerUtils.getInstance().getState();
    }

    @Test
    public void aPauseDuringTheRingAndAMissingRingSoundLeaveTheVoiceAsTheUserHasIt() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/VoiceRingTest"));
        File voice = new File("target/voice-10s.amr");
        // 1000 zero bytes are not a WAV file, so AppHost.playTime gives this voice ten seconds,
        // longer than the checks below.
        Files.write(voice.toPath(), new byte[1000]);
        String id = new JSONObject(AppHost.server("/family/send", "account=yjxdemo&childId=20002&type=3&file="
                + voice.getAbsolutePath())).getString("id");
        assertNotNull(host.loginDemo());
        assertTrue(Cards.downloaded(host, 8));
        Cards.moveTo(host, id);
        host.key("OK");
        assertEquals(MediaPlayerUtils.STATE.PLAYING, state());
        // OK while the ring fades the voice out: it stays paused
        MainService.playNoticationSound(RuntimeEnvironment.getApplication());
        // 300 ms in, the fade-out is under way when OK pauses; the following 1200 ms cover the
        // rest of the ring.
        host.pump(300);
        host.key("OK");
        host.pump(1200);
        assertEquals(MediaPlayerUtils.STATE.PAUSE, state());
        // a device without a notification sound: the voice goes on
        host.key("OK");
        // The default notification URI now fails to open with an IOException, as on a device
        // without such a sound.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new IOException("no sound"));
        MainService.playNoticationSound(RuntimeEnvironment.getApplication());
        host.pump(1500);
        assertEquals(MediaPlayerUtils.STATE.PLAYING, state());
    }
}
