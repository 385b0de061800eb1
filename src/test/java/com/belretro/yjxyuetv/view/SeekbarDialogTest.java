package com.belretro.yjxyuetv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.activity.LoginActivity;
import com.belretro.yjxyuetv.activity.MainActivity;
import com.belretro.yjxyuetv.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SeekbarDialogTest {
    @Test
    public void volumeDownToMuteIsKeptAcrossStarts() {
        AppHost host = AppHost.launch(new File("target/screens/SeekbarDialogTest"));
        MainActivity main = (MainActivity) host.loginDemo();
        Dialog volume = openVolume(host);
        assertEquals(7, seekBar(volume).getProgress());
        assertEquals(R.drawable.sound_ico, icon(volume));
        for (int i = 0; i < 7; i++) {
            host.key("LEFT");
        }
        host.pump(200);
        assertEquals(0, seekBar(volume).getProgress());
        assertEquals(R.drawable.no_sound_ico, icon(volume));
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.screenshot("mute");

        // OK closes it, BACK the settings and the menu; MENU, exit, ensure ends the app
        host.key("OK");
        host.key("BACK");
        host.key("BACK");
        host.key("MENU");
        host.key("RIGHT");
        host.key("RIGHT");
        host.key("OK");
        host.key("OK");
        assertTrue(host.waitFor(() -> host.top() == null, 5000));

        AppHost again = AppHost.launch(new File("target/screens/SeekbarDialogTest"));
        assertNotNull(again.waitFor(LoginActivity.class, 15000));
        again.key("RIGHT");
        again.pump(500);
        again.key("RIGHT");
        again.pump(500);
        again.key("OK");
        main = again.waitFor(MainActivity.class, 30000);
        assertEquals(0, ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        volume = openVolume(again);
        assertEquals(0, seekBar(volume).getProgress());
        assertEquals(R.drawable.no_sound_ico, icon(volume));
    }

    /** MENU, settings, volume. */
    private static Dialog openVolume(AppHost host) {
        host.key("MENU");
        host.key("RIGHT");
        host.key("OK");
        assertEquals(Arrays.asList("音量", "退出登录"), AppHost.texts(host.dialog().getWindow().getDecorView()));
        host.key("OK");
        host.pump(200);
        assertTrue(host.dialog() instanceof SeekbarDialog);
        return host.dialog();
    }

    private static SeekBar seekBar(Dialog volume) {
        return (SeekBar) volume.findViewById(R.id.setting_toastsoundsize_layout_seekBar);
    }

    private static int icon(Dialog volume) {
        return shadowOf(((ImageView) volume.findViewById(R.id.sound_ico)).getDrawable()).getCreatedFromResId();
    }
}
