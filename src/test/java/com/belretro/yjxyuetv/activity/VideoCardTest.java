/*
 * Plays the video message m1006 in three ways. While the downloaded player library is present, OK
 * opens the library's player, and OK pauses it. BACK then returns to the main screen, and the
 * video counts as read both locally and on the server. A media info scheduled to fail makes that
 * player show an error dialog, which OK closes. After the library is deleted, the VideoView screen
 * plays the video, pauses it with an icon and resumes it. A last play runs to the end of the
 * host's play time and closes by itself.
 */
package com.belretro.yjxyuetv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.baidu.cyberplayer.core.BVideoView;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Job 11: OK on a video card plays it; OK pauses and plays on, BACK closes, the end or an error closes it. */
@RunWith(RobolectricTestRunner.class)
public class VideoCardTest {
    @Test
    public void okPlaysTheVideoInTheVideoViewOrThePlayerLibraryWhenItIsThere() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/VideoCardTest"));
        assertNotNull(host.loginDemo());
        assertTrue(Cards.downloaded(host, 7));
        Cards.moveTo(host, "m1006");

        // the service has fetched the player library: its player
        File library = new File(FilePathUtils.getSO(host.top()), "libcyberplayer-core.so");
        // The service fetches the library in the background, so its file may take up to ten
        // seconds to appear.
        assertTrue(host.waitFor(library::exists, 10000));
        host.key("OK");
        VideoViewPlayingActivity player = host.waitFor(VideoViewPlayingActivity.class, 3000);
        assertNotNull(player);
        // The library's view is the first child of the player screen's holder.
        BVideoView bvideo = (BVideoView) ((ViewGroup) player.findViewById(R.id.view_holder)).getChildAt(0);
        assertTrue(host.waitFor(bvideo::isPlaying, 3000));
        host.key("OK");
        // No wait is needed here, since key() runs the main looper before it returns.
        assertFalse(bvideo.isPlaying());
        host.key("BACK");
        assertNotNull(host.waitFor(MainActivity.class, 2000));
        // the video seen is read, here and on the server
        assertTrue(host.waitFor(() -> AppHost.server("/admin/calls", "").matches("(?s).*eldermsgRead[^}]*m1006.*"), 5000));
        assertEquals(1, Cards.stored(host, "m1006").getIsRead());
        // the player tells an error: the screen says so, and OK on it closes the player
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 0);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Cards.current(host).getFilePath()), broken);
        host.key("OK");
        assertNotNull(host.waitFor(VideoViewPlayingActivity.class, 3000));
        assertTrue(host.waitFor(() -> host.dialog() != null
                && AppHost.texts(host.dialog().getWindow().getDecorView()).contains("抱歉，暂不能播放该视频"), 5000));
        host.key("OK");
        assertNotNull(host.waitFor(MainActivity.class, 2000));

        // without it, the VideoView
        assertTrue(library.delete());
        host.key("OK");
        VideoShowActivity show = host.waitFor(VideoShowActivity.class, 3000);
        assertNotNull(show);
        VideoView video = show.findViewById(R.id.activity_video_show_main);
        ViewGroup layout = show.findViewById(R.id.activity_video_show_relative_layout);
        // The pause icon is taken to be the layout's last child.
        View pauseIcon = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(host.waitFor(video::isPlaying, 2000));
        host.key("OK");
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, pauseIcon.getVisibility());
        host.key("OK");
        assertTrue(video.isPlaying());
        assertEquals(View.INVISIBLE, pauseIcon.getVisibility());
        host.key("BACK");
        assertNotNull(host.waitFor(MainActivity.class, 2000));

        // played to its end (ten seconds here), the player closes
        host.key("OK");
        assertNotNull(host.waitFor(VideoShowActivity.class, 3000));
        // The host stops a VideoView after its play time, ten seconds for a file that is not WAV,
        // so 13 seconds leave room for the start.
        assertNotNull(host.waitFor(MainActivity.class, 13000));
    }
}
