/*
 * Drives androidcore views, adapters and helpers under Robolectric against a real activity. It
 * checks what a user would see: texts, icon resource ids, pixels of drawn bitmaps, and dialog
 * state. Animations and posted work are advanced by idling the main looper instead of waiting. The
 * one exception is the network task, whose background thread needs real time. The last test runs
 * end to end through AppHost and a server on localhost, and ties an upload to the cloud-disk
 * layout that FilePathUtils builds.
 */
package com.belretro.androidcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belretro.androidcore.adapter.FileListAdapter;
import com.belretro.androidcore.adapter.RadioDialogAdapter;
import com.belretro.androidcore.media.MediaFile;
import com.belretro.androidcore.semaphore.SemaphoreAbandon;
import com.belretro.androidcore.thread.SimpleNetAsyncTask;
import com.belretro.androidcore.view.CopyOfPathButtonLayout;
import com.belretro.androidcore.view.ImageShowDialog;
import com.belretro.androidcore.view.NoteTextView;
import com.belretro.androidcore.view.entity.RadioDialogItem;
import com.belretro.open.pcs.PcsApiFactory;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** The androidcore parts that no screen uses, called from an activity as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class CorePartsTest {
    /**
     * A fresh activity is built for every test method, because JUnit makes a new instance of the
     * class per test.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    static int resId(ImageView v) {
        // Robolectric records which resource id a drawable was loaded from, so icons are compared
        // as ids rather than as pixels.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static File png(File f, int color) throws Exception {
        // A small 8-by-6 solid-colour picture is enough, since the tests only read it back or
        // compare its bytes.
        Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void imageShowDialogShowsTitleAndPictureAndCloses() {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ImageShowDialog dialog = new ImageShowDialog(activity, "全家福", picture);
        dialog.show();
        assertEquals("全家福", ((TextView) dialog.findViewById(R.id.image_show_dialog_title)).getText().toString());
        assertSame(picture, ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.image_show_dialog_imageview)).getDrawable()).getBitmap());
        ((Button) dialog.findViewById(R.id.image_show_dialog_close_btn)).performClick();
        assertFalse(dialog.isShowing());
        // Closing the dialog recycles the bitmap it was given, so a caller must not reuse that
        // bitmap afterwards.
        assertTrue(picture.isRecycled());

        dialog = new ImageShowDialog(activity, null, null);
        dialog.show();
        // With a null title and a null picture the dialog still shows, using its default title.
        assertEquals("查看图片", ((TextView) dialog.findViewById(R.id.image_show_dialog_title)).getText().toString());
    }

    @Test
    public void listAdaptersShowTheirRows() throws Exception {
        // The default zone is fixed so the expected time string does not depend on the machine's
        // zone. The setting stays in force for the rest of the JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        FileListAdapter files = new FileListAdapter(activity, Arrays.asList(
                new MediaFile(7, "/sdcard/v/生日.mp4", "生日.mp4", null, 3 * 1024 * 1024, 1441872000L),
                new MediaFile(8, "/sdcard/a/m.amr", "m.amr", null, 1536, 1441872000L),
                new MediaFile(9, "/sdcard/x/notes.txt", "notes.txt", null, 500, 1441872000L)));
        ViewGroup parent = new RelativeLayout(activity);
        // Sizes are scaled by 1024 with one decimal above bytes: 3 * 1024 * 1024 shows "3.0MB",
        // 1536 shows "1.5KB", and 500 stays "500B". The icon follows the extension, and .txt falls
        // through to the unknown-file icon.
        View row = files.getView(0, null, parent);
        assertEquals(7, files.getItemId(0));
        assertEquals(R.drawable.icon_video, resId((ImageView) row.findViewById(R.id.file_list_item_image)));
        assertEquals(Arrays.asList("生日.mp4", "2015-09-10 16:00", "3.0MB"), AppHost.texts(row));
        row = files.getView(1, null, parent);
        assertEquals(R.drawable.icon_music, resId((ImageView) row.findViewById(R.id.file_list_item_image)));
        assertEquals("1.5KB", ((TextView) row.findViewById(R.id.file_list_item_size)).getText().toString());
        row = files.getView(2, null, parent);
        assertEquals(R.drawable.icon_unknown_file, resId((ImageView) row.findViewById(R.id.file_list_item_image)));
        assertEquals("500B", ((TextView) row.findViewById(R.id.file_list_item_size)).getText().toString());

        // a row's picture from its file, else the item's default picture
        File face = png(new File(activity.getCacheDir(), "face.png"), Color.BLUE);
        RadioDialogAdapter radio = new RadioDialogAdapter(activity, Arrays.asList(
                new RadioDialogItem(face.getPath(), R.drawable.icon_unknown_file, "儿子"),
                new RadioDialogItem(null, R.drawable.icon_music, "女儿")), -1);
        row = radio.getView(0, null, parent);
        assertEquals(Collections.singletonList("儿子"), AppHost.texts(row));
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.core_radiodialog_item_imageview)).getDrawable()).getBitmap();
        // The blue corner pixel proves that the row decoded the file rather than falling back to
        // its default icon.
        assertEquals(Color.BLUE, shown.getPixel(0, 0));
        row = radio.getView(1, null, parent);
        assertEquals(Collections.singletonList("女儿"), AppHost.texts(row));
        assertEquals(R.drawable.icon_music, resId((ImageView) row.findViewById(R.id.core_radiodialog_item_imageview)));
    }

    @Test
    public void pathButtonsFanOutAndBack() {
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        CopyOfPathButtonLayout menu = new CopyOfPathButtonLayout(activity);
        root.addView(menu, new RelativeLayout.LayoutParams(100, 100));
        // Ids 101 and 102 are what findViewById and the click listener see below.
        menu.init(new int[] {R.drawable.icon_video, R.drawable.icon_music}, new int[] {101, 102},
                R.drawable.icon_unknown_file, R.drawable.icon_unknown_file, CopyOfPathButtonLayout.RIGHTBOTTOM, 150, 60, 300);
        // grown to hold the fan: icon width + 1.2 radius
        assertTrue(menu.getLayoutParams().width >= 180);
        View[] buttons = {menu.findViewById(101), menu.findViewById(102)};
        final int[] clicked = {0};
        menu.setButtonsOnClickListener(v -> clicked[0] = v.getId());

        ((ViewGroup) menu.getChildAt(1)).performClick(); // the toggle
        // Idling 500 ms of looper time lets the fan-out animation finish, so the translations read
        // their end values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(menu.isShow());
        // from the bottom right corner: up and to the left on a quarter circle of radius 150
        assertEquals(View.VISIBLE, buttons[0].getVisibility());
        assertEquals(0f, buttons[0].getTranslationX(), 0.5f);
        assertEquals(-150f, buttons[0].getTranslationY(), 0.5f);
        assertEquals(-150f, buttons[1].getTranslationX(), 0.5f);
        assertEquals(0f, buttons[1].getTranslationY(), 0.5f);

        buttons[1].performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A button click both reports the button's id and folds the menu back: the button is
        // hidden again at zero translation.
        assertEquals(102, clicked[0]);
        assertFalse(menu.isShow());
        assertEquals(View.INVISIBLE, buttons[1].getVisibility());
        assertEquals(0f, buttons[1].getTranslationX(), 0.5f);
    }

    @Test
    public void noteTextViewDrawsTextOnRuledLines() {
        // An empty attribute set means every row measurement comes from the view's defaults.
        NoteTextView note = new NoteTextView(activity, Robolectric.buildAttributeSet().build());
        note.setText("晚上回家吃饭\n带上孩子");
        note.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        note.layout(0, 0, 400, 300);
        Bitmap page = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        note.draw(new Canvas(page));
        // defaults: rows of 15 + 25 + 5 px, a rule under each row, text on the row just above its rule
        assertTrue(isRule(page.getPixel(200, 45)) && isRule(page.getPixel(200, 90)));
        assertFalse(isRule(page.getPixel(200, 135)));
        assertTrue(hasInk(page, 1, 44) && hasInk(page, 46, 89));
        assertFalse(hasInk(page, 91, 134));
        // it keeps room for one row more than its two lines
        note.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // 135 is 3 rows of 45: the two text lines plus one spare row.
        assertEquals(135, note.getMeasuredHeight());
    }

    /** A pixel of a grey rule (drawn anti-aliased: it may be half covered). */
    static boolean isRule(int pixel) {
        // The 0x88 ± 8 range allows for anti-aliasing, and requiring red to equal blue keeps out
        // coloured pixels.
        return Color.alpha(pixel) > 0 && Math.abs(Color.red(pixel) - 0x88) < 8 && Color.red(pixel) == Color.blue(pixel);
    }

    /** Whether text (black) is drawn between these rows. */
    static boolean hasInk(Bitmap b, int fromY, int toY) {
        for (int y = fromY; y <= toY; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Ink is any mostly opaque pixel with a low red channel; the grey rules, with red
                // near 0x88, never qualify.
                if (Color.alpha(b.getPixel(x, y)) > 128 && Color.red(b.getPixel(x, y)) < 0x40) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void semaphoreNeverGivesMoreThanItStartedWith() {
        SemaphoreAbandon s = new SemaphoreAbandon(2);
        // Two permits are taken from the starting 2; the third get fails, and hasSemaphore then
        // reports none left.
        assertTrue(s.get() && s.get());
        assertFalse(s.get() || s.hasSemaphore());
        // Three releases return only two permits: the count is capped at the starting number,
        // which the gets below confirm.
        s.release();
        s.release();
        s.release();
        assertTrue(s.get() && s.get());
        assertFalse(s.get());
    }

    @Test
    public void appManagerWithNoActivityLeftFinishesNothing() {
        BaseAppManager manager = BaseAppManager.getInstance();
        // With no tracked activity, these calls must return without throwing.
        manager.finishAllActivity();
        manager.finishActivity();
        manager.finishActivity(Activity.class);
        assertNull(manager.currentActivity());
    }

    @Test
    public void aCancelledNetTaskClosesItsDialog() throws Exception {
        // The background work sleeps far longer than the test runs, and cancel(true) interrupts
        // it.
        SimpleNetAsyncTask<Void, Void, Void> task = new SimpleNetAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // cancelled
                }
                return null;
            }

            @Override
            protected void onError() {
            }

            @Override
            protected void onNetError() {
            }
        };
        task.init(activity, "加载中", true).execute();
        // Once the task has started, its progress dialog is the latest dialog Robolectric knows
        // of.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        task.cancel(true);
        // Polls up to 100 × 20 ms (2 s), idling the main looper each time so the task's cancel
        // callback can run there and dismiss the dialog.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void appIdStaysAndFilesArePosted() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens/CorePartsTest"));
        String id = BaseAppContext.getAppId(host.top());
        // The id is 36 characters long and unchanged on a second call, so it is kept rather than
        // made anew.
        assertEquals(36, id.length());
        assertEquals(id, BaseAppContext.getAppId(host.top()));

        // a family member's phone sends a picture: the family side of the server takes the upload
        File picture = png(new File(host.top().getCacheDir(), "garden.png"), Color.GREEN);
        Bundle form = new Bundle();
        form.putString("account", "yjxdemo");
        form.putString("childId", "20001");
        form.putString("type", "2");
        form.putString("descri", "花园");
        Map<String, File> files = new HashMap<>();
        files.put("file", picture);
        // An errorCode of 0 means the server took the upload, and content holds the cloud-disk
        // path of the stored file.
        JSONObject answer = new JSONObject(AppContext.getAppInstance(host.top()).postDataToUrl("http://localhost/family/send", form, files));
        assertEquals(0, answer.getInt("errorCode"));

        // the picture is on the elder's cloud disk
        File back = new File(host.top().getCacheDir(), "back.png");
        Map<String, Object> params = new HashMap<>();
        params.put("source", answer.getString("content"));
        params.put("target", back.getPath());
        // Downloading that path back must give an err_code of 0 and the same bytes as the upload.
        assertEquals(0, PcsApiFactory.getPcsApi(4, "tok10001demo").downloadFile(params).get("err_code"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(back.toPath()));
        // The prefix is FilePathUtils.getChildDirNet("10001", "20001") followed by the "pic" entry
        // of DIR_NAMES.
        assertTrue(answer.getString("content").startsWith("/apps/yjx_chuan/10001/20001/pic/"));
    }
}
