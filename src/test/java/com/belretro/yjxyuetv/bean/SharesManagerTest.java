/*
 * Checks the order in which SharesManager walks through the stored shares, with messages saved
 * straight through PutyFileDAOImpl for one elder at a time. loadShares picks the start share, and
 * after(s, 2) and before(s, 2) give the older and newer neighbours of s. walk follows the first
 * neighbour each time until none is left. The cases covered are downloads that finish after the
 * list was loaded, more messages than a page and than the manager's list, and unread messages from
 * a sender who is not a known child.
 */
package com.belretro.yjxyuetv.bean;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belretro.yjxyuecore.bean.Child;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.dao.PutyFileDAOImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The order the main screen moves through the shares in: newer to the left (before), older to the right (after). */
@RunWith(RobolectricTestRunner.class)
public class SharesManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(context);

    /**
     * Saves a text share from child 20001 to that elder with the given send time, read flag and
     * download status, and keeps the row id the DAO returns on the object, so the object can be
     * saved again as the same row.
     */
    private PutyFile save(String elderId, long sendTime, boolean read, boolean downloaded) {
        PutyFile f = new PutyFile();
        f.setToId(elderId);
        f.setFromId("20001");
        f.setType(PutyFile.TYPE_TEXT);
        f.setText("t" + sendTime);
        f.setSendTime(sendTime);
        f.setIsRead(read ? 1 : 0);
        f.setStatus(downloaded ? PutyFile.STATUS_DOWNLOAD_SUCCESS : PutyFile.STATUS_DOWNLOAD_INIT);
        f.setId(dao.save(f));
        return f;
    }

    /** The send times met moving from start, a step at a time, until there is no further share. */
    private static List<Long> walk(SharesManager m, IShare start, boolean older) {
        List<Long> seen = new ArrayList<>();
        for (IShare s = start; ; ) {
            // Asks for two neighbours but follows only the first, so each step moves by exactly
            // one share.
            List<IShare> next = older ? m.after(s, 2) : m.before(s, 2);
            if (next.isEmpty()) {
                return seen;
            }
            s = next.get(0);
            seen.add(s.getSendTime());
        }
    }

    private static List<Long> times(long from, long to) {
        List<Long> out = new ArrayList<>();
        // Counts by one from from to to, both included, upwards or downwards: times(3, 1) gives 3,
        // 2, 1.
        for (long t = from; from <= to ? t <= to : t >= to; t += from <= to ? 1 : -1) {
            out.add(t);
        }
        return out;
    }

    @Test
    public void movingThroughTheSharesShowsEachOnceInOrder() {
        Child son = new Child();
        son.setId("20001");
        ArrayList<Child> children = new ArrayList<>();
        children.add(son);
        // SharesManager is given the known children; only 20001 here.
        AppContext.setChildren(children);

        // downloads that finish after the list was loaded: the late ones go in by send time
        AppContext.setElderId("10001");
        for (long t = 1; t <= 6; t++) {
            // Send times are the base plus 1 to 6; times 1 to 3 are read and 4 to 6 unread, and 2
            // and 5 are not downloaded yet.
            save("10001", 1_400_000_000L + t, t <= 3, t != 2 && t != 5);
        }
        SharesManager m = new SharesManager(context, null);
        IShare start = m.loadShares(0);
        // The oldest unread share is time 4, as 5 is not downloaded yet when the list loads.
        assertEquals("the oldest unread first", 1_400_000_004L, start.getSendTime());
        // Every share is marked downloaded after loading, so the walks must take in 2 and 5 by
        // send time: older from 4 gives 3, 2, 1, and newer gives 5, 6.
        for (PutyFile f : dao.getPutyFiles("10001")) {
            f.setStatus(PutyFile.STATUS_DOWNLOAD_SUCCESS);
            dao.save(f);
        }
        assertEquals(times(1_400_000_003L, 1_400_000_001L), walk(m, start, true));
        assertEquals(times(1_400_000_005L, 1_400_000_006L), walk(m, start, false));

        // more messages than a page of the manager (500) and than its list (1000), read and unread
        AppContext.setElderId("10002");
        for (long t = 1; t <= 1010; t++) {
            // 1010 downloaded shares with the first 505 read: the start is 506, and the walks must
            // cross the page and list sizes down to 1 and up to 1010.
            save("10002", 1_400_000_000L + t, t <= 505, true);
        }
        m = new SharesManager(context, null);
        start = m.loadShares(0);
        assertEquals(1_400_000_506L, start.getSendTime());
        assertEquals(times(1_400_000_505L, 1_400_000_001L), walk(m, start, true));
        assertEquals(times(1_400_000_507L, 1_400_001_010L), walk(m, start, false));
    }

    @Test
    public void unreadMessagesOfNoKnownMemberAreLeftOutOfTheStart() {
        Child son = new Child();
        son.setId("20001");
        ArrayList<Child> children = new ArrayList<>();
        children.add(son);
        AppContext.setChildren(children);
        AppContext.setElderId("10003");
        save("10003", 1_400_000_001L, true, true);
        save("10003", 1_400_000_002L, false, true);
        for (long t = 3; t <= 4; t++) {
            PutyFile f = save("10003", 1_400_000_000L + t, false, true);
            f.setFromId("20099"); // a member who has left the family: no card
            // Saved again with the new sender, under the id kept by save.
            dao.save(f);
        }
        // Time 1 is read, 2 is unread from the known child, and 3 and 4 are unread from 20099; the
        // start skips 3 and 4 and lands on 2.
        assertEquals(1_400_000_002L, new SharesManager(context, null).loadShares(0).getSendTime());
    }
}
