/*
 * Helpers shared by the main-screen tests. The card in front is the ScrollLayout child at its
 * current screen, and its IShare is stored as that view's tag. move presses a key and waits for
 * either a different card or a new toast; walk and moveTo are built on move. downloaded polls the
 * database directly until the service has finished its downloads.
 */
package com.belretro.yjxyuetv.activity;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.belretro.androidcore.view.ScrollLayout;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.bean.IShare;
import com.belretro.yjxyuetv.bean.PutyFile;
import com.belretro.yjxyuetv.dao.PutyFileDAOImpl;
import com.belretro.yjxyuetv.host.AppHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The cards of the main screen, as the tests of its jobs look at them. */
final class Cards {
    private Cards() {
    }

    /** The card in front. */
    static View page(AppHost host) {
        ScrollLayout scroll = host.top().findViewById(R.id.chat_page_shares_scroll);
        // The child at getCurScreen is the card being shown.
        return scroll.getChildAt(scroll.getCurScreen());
    }

    static IShare current(AppHost host) {
        // Returns null when the main screen is not on top, so callers can keep polling through
        // screen changes.
        View page = host.top() instanceof MainActivity ? page(host) : null;
        return page == null ? null : (IShare) page.getTag();
    }

    static PutyFile stored(AppHost host, String msgId) {
        // Returns the stored PutyFile for the message id; callers use its send time.
        return PutyFileDAOImpl.getInstance(host.top()).isPutyFileExistByMsgId(msgId);
    }

    /**
     * Waits until the service has stored and downloaded n messages. The table is read here, not
     * through the DAO, whose reading queues a download for each file still missing.
     */
    static boolean downloaded(AppHost host, int n) {
        return host.waitFor(() -> {
            // The database is opened read-only afresh on every poll. Any RuntimeException, such as
            // a database or table not created yet, counts as not yet. The count must equal n
            // exactly.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(host.top().getDatabasePath("belretro_yue_TV.db").getPath(),
                    null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("select count(*) from files where status = 5", null)) {
                return c.moveToFirst() && c.getInt(0) == n;
            } catch (RuntimeException e) {
                return false;
            }
        }, 30000);
    }

    /** Presses a key (LEFT or RIGHT) and waits until another card shows, or a toast tells it can't: that toast, or null. */
    static String move(AppHost host, String key) {
        IShare before = current(host);
        // Counting toasts before the key press tells a new toast apart from one already shown,
        // even when the text repeats.
        int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
        host.key(key);
        host.waitFor(() -> current(host) != before
                || shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() > toasts, 3000);
        // Cards are compared by reference. The extra pump lets the move settle before the result
        // is read.
        host.pump(300);
        return current(host) != before ? null : ShadowToast.getTextOfLatestToast();
    }

    /** Moves with the key until a toast tells the end: the messages shown on the way, and that toast last. */
    static List<String> walk(AppHost host, String key) {
        List<String> seen = new ArrayList<>();
        // The walk is capped at 20 moves so a missing end toast cannot loop forever. The result is
        // the message ids seen, with the end toast last.
        for (int i = 0; i < 20; i++) {
            String toast = move(host, key);
            if (toast != null) {
                seen.add(toast);
                break;
            }
            seen.add(current(host).getMsgId());
        }
        return seen;
    }

    /** Moves to the card of that message: newer ones are to the left (the other way after an end). */
    static IShare moveTo(AppHost host, String msgId) {
        // Example: the current card was sent at 100 and the target at 200, so the target is newer
        // and LEFT is pressed. An end toast flips the direction. After 20 moves the current card
        // is returned even if it is not the target.
        String key = current(host).getSendTime() < stored(host, msgId).toShare().getSendTime() ? "LEFT" : "RIGHT";
        for (int i = 0; i < 20 && !msgId.equals(current(host).getMsgId()); i++) {
            if (move(host, key) != null) {
                key = key.equals("LEFT") ? "RIGHT" : "LEFT";
            }
        }
        return current(host);
    }
}
