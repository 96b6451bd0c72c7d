/*
 * Drives the message list on the main screen's first tab against the stub server: pages of ten,
 * pulled down for newer and up for older, edit-mode mark, hide and delete, the marked and hidden
 * views, links in message text, and toasts on refusals and network errors. Helpers log in, wait on
 * the list's item ids, find a row by scrolling, simulate a pull gesture, and read or seed the
 * server's messages under its lock. Every wait runs through host.idleUntil so the main looper and
 * background work keep moving.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dravavex.android.ZxswElf.AppHost;
import com.dravavex.android.EventHandler;
import com.dravavex.android.ZxswElf.HostTest;
import com.dravavex.android.ZxswElf.MyServiceManager;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Views.LviMessageItem;
import com.dravavex.android.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageFragmentTest extends HostTest {
    MainActivity main;
    MessageFragment frag;

    private void open(Long... expected) {
        main = host.login(host.launch(), "demo", "123456");
        // The message fragment is tag "0", the first tab.
        frag = (MessageFragment) main.getSupportFragmentManager().findFragmentByTag("0");
        expect(expected);
    }

    private void expect(Long... ids) {
        host.idleUntil("rows " + Arrays.toString(ids), () -> ids().equals(Arrays.asList(ids)));
    }

    /**
     * Collects the list's item ids in order, keeping only positive ones so rows without a message
     * id are left out.
     */
    private List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        ListView lv = frag.listView1.getRefreshableView();
        for (int i = 0; i < lv.getCount(); i++)
            if (lv.getItemIdAtPosition(i) > 0)
                ids.add(lv.getItemIdAtPosition(i));
        return ids;
    }

    private LviMessageItem row(long id) {
        ListView lv = frag.listView1.getRefreshableView();
        host.idleUntil("row " + id, () -> {
            for (int i = 0; i < lv.getChildCount(); i++)
                if (lv.getItemIdAtPosition(lv.getFirstVisiblePosition() + i) == id)
                    return true;
            // While the row is not among the children, the list is scrolled toward its end and the
            // wait tries again.
            lv.setSelection(lv.getCount() - 2);
            return false;
        });
        // Child index i maps to adapter position first visible plus i; the wait above ensures the
        // loop reaches the row.
        for (int i = 0; ; i++)
            if (lv.getItemIdAtPosition(lv.getFirstVisiblePosition() + i) == id)
                return (LviMessageItem) lv.getChildAt(i);
    }

    /** The user's finger: down from the top or up from the bottom of the list. */
    private void pull(boolean down) {
        ListView lv = frag.listView1.getRefreshableView();
        // The list is moved to its top or end first, since the pull only takes effect at an edge.
        lv.setSelection(down ? 0 : lv.getCount() - 2);
        host.idleUntil("list at its " + (down ? "top" : "end"),
                () -> down ? lv.getFirstVisiblePosition() <= 1 : lv.getLastVisiblePosition() >= lv.getCount() - 2);
        View v = frag.listView1;
        long t = SystemClock.uptimeMillis();
        // A down pull drags from y 50 to 550 and an up pull from 350 to -150, 500 px either way,
        // sent as ten moves 20 ms apart and a release at 220 ms.
        int from = down ? 50 : 350, to = down ? 550 : -150;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, to, 0));
    }

    /** Edit mode, check the rows, then the action mode's button. */
    private void edit(int action, long... ids) {
        // Edit mode shows check boxes on the rows; each is clicked once visible, then the action
        // button is looked up through the decor view, where the action mode's bar lives.
        shadowOf(main).clickMenuItem(R.id.action_Edit);
        for (long id : ids) {
            host.idleUntil("check box", () -> row(id).chkSelected.getVisibility() == View.VISIBLE);
            row(id).chkSelected.performClick();
        }
        main.getWindow().getDecorView().findViewById(action).performClick();
    }

    private <T> T srv(Supplier<T> read) {
        synchronized (host.server) {
            return read.get();
        }
    }

    /**
     * Finds a server message by id; get throws when it is absent.
     */
    private StubServer.Message msg(int id) {
        return srv(() -> host.server.messages.stream().filter(m -> m.msgID == id).findFirst().get());
    }

    /**
     * Adds messages from..to inclusive for user 10001, titled 消息 plus the id, under the server's
     * lock.
     */
    private void add(int from, int to) {
        synchronized (host.server) {
            for (int id = from; id <= to; id++) {
                StubServer.Message m = new StubServer.Message();
                m.msgID = id;
                m.userID = 10001;
                m.title = "消息" + id;
                m.content = "内容" + id;
                m.time = System.currentTimeMillis();
                host.server.messages.add(m);
            }
        }
    }

    /**
     * Lists ids from from down to to, leaving out 4 and 5, which are not in demo's default list.
     */
    private static Long[] range(int from, int to) {
        List<Long> r = new ArrayList<>();
        for (int id = from; id >= to; id--)
            if (id != 4 && id != 5)
                r.add((long) id);
        return r.toArray(new Long[0]);
    }

    @Test
    public void listPagesOfTenPullDownForNewerUpForOlderAndMergeWithoutDuplicates() {
        // With 6..17 added, the first page holds the ten newest, 17 down to 8.
        add(6, 17);
        open(range(17, 8));
        assertEquals("消息17", AppHost.text(row(17), R.id.textView1));
        pull(false);                      // the older page is appended
        // The older page brings 7 down to 1, without 4 and 5.
        expect(range(17, 1));
        // Message 2 is one the server already had, titled 还款已入账.
        assertEquals("还款已入账", AppHost.text(row(2), R.id.textView1));
        add(18, 18);
        pull(true);                       // page 18..9 touches the list: 18 goes on top, no duplicates
        expect(range(18, 1));
        add(19, 29);
        pull(true);                       // page 29..20 leaves a gap above 18: the list is replaced
        expect(range(29, 20));
    }

    @Test
    public void viewAllMarkedHiddenAndEditModeMarkHideDelete() {
        // Messages 3, 2 and 1 are demo's default list at login.
        open(3L, 2L, 1L);
        edit(R.id.lvi_mark, 2);
        host.idleUntil("2 marked on the server", () -> srv(() -> msg(2).marked));
        // The marked icon shows on the row once the server has it.
        assertEquals(View.VISIBLE, row(2).imgMarked.getVisibility());
        edit(R.id.lvi_hide, 1);
        expect(3L, 2L);
        host.idleUntil("1 hidden on the server", () -> srv(() -> msg(1).hidden));
        // Deleting asks for confirmation with the count of selected messages.
        edit(R.id.lvi_delete, 3);
        host.confirm("是否要删除所选1条消息");
        expect(2L);
        host.idleUntil("3 deleted on the server", () -> srv(() -> msg(3).deleted));

        // The marked view lists only 2; the hidden view lists 4 and the just-hidden 1.
        shadowOf(main).clickMenuItem(R.id.action_view_marked);
        expect(2L);
        shadowOf(main).clickMenuItem(R.id.action_view_hidden);
        expect(4L, 1L);
        edit(R.id.lvi_hide, 4);           // in the hidden view the button un-hides
        expect(1L);
        host.idleUntil("4 shown again on the server", () -> srv(() -> !msg(4).hidden));
        // Back in the all view 4 is listed again while 1 stays hidden and 3 stays deleted.
        shadowOf(main).clickMenuItem(R.id.action_view_all);
        expect(4L, 2L);
        // Marking and hiding touched no other flag: 2 is not hidden and 4 not marked.
        assertFalse(srv(() -> msg(2).hidden || msg(4).marked));
    }

    @Test
    public void sheetLinkShowsTheSheetIdOtherLinksOpen() {
        open(3L, 2L, 1L);
        // Message 2's link toasts its sheet id, while message 1's link starts a view intent on its
        // address.
        link(2).onClick(row(2).lblContent);
        assertEquals("RS20240108001", ShadowToast.getTextOfLatestToast());
        link(1).onClick(row(1).lblContent);
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://example.com/m001/promo"), view.getData());
    }

    private ClickableSpan link(long id) {
        Spanned text = (Spanned) row(id).lblContent.getText();
        // Takes the first clickable span in the row's content text.
        return text.getSpans(0, text.length(), ClickableSpan.class)[0];
    }

    @Test
    public void refusalsAndNetworkErrorsAreToastedAndKeepTheList() throws Exception {
        open(3L, 2L, 1L);
        synchronized (host.server) {
            // Message 2 is flagged deleted straight in the server state, so the client's mark
            // request is refused.
            msg(2).deleted = true;        // gone on the server meanwhile
        }
        edit(R.id.lvi_mark, 2);
        host.idleUntil("refusal toast", () -> "消息 2 不存在。".equals(ShadowToast.getTextOfLatestToast()));
        host.server.stop();
        pull(true);
        host.idleUntil("network error toast", () -> "网络错误，请稍后再试。".equals(ShadowToast.getTextOfLatestToast()));
        // The failed refresh left the rows as they were.
        assertEquals(Arrays.asList(3L, 2L, 1L), ids());

        // a query that fails after the user left the screen is still only a toast, and the
        // screen no longer listens for new messages
        int shown = ShadowToast.shownToastCount();
        shadowOf(main).clickMenuItem(R.id.action_view_marked);
        host.leave(main);
        host.idleUntil("toast after leaving", () -> ShadowToast.shownToastCount() > shown);
        // The delegates field is private, so reflection reads the handler list of the manager's
        // NewMessageReceived event, which must now be empty.
        Field delegates = EventHandler.class.getDeclaredField("delegates");
        delegates.setAccessible(true);
        assertTrue(((List<?>) delegates.get(MyServiceManager.getInstance().NewMessageReceived)).isEmpty());
    }
}
