/*
 * Checks the tools tab of a logged-in main screen through its one tool, the bill number input, and
 * what that input leaves in the stub server's message list. setUp logs in as demo, opens tab index
 * 2 and takes the grid's only item view. enter taps that view and answers the input dialog.
 * messageCount reads the server's list under its lock. Tests compare against a count taken first,
 * so messages from earlier tests do not matter.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.widget.GridView;

import com.dravavex.android.ZxswElf.AppHost;
import com.dravavex.android.ZxswElf.HostTest;
import com.dravavex.android.ZxswElf.Views.LviTool;
import com.dravavex.android.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;

public class ToolsFragmentTest extends HostTest {
    LviTool tool;

    @Before
    public void setUp() {
        MainActivity main = host.login(host.launch(), "demo", "123456");
        GridView grid = ((ToolsFragment) host.showTab(main, 2, "2")).gridView;
        assertEquals(1, grid.getAdapter().getCount());
        // A null convertView gives the adapter no view to reuse; the clicks go to the view it
        // returns here.
        tool = (LviTool) grid.getAdapter().getView(0, null, grid);
        assertEquals("输入单号", tool.lblTitle.getText().toString());
    }

    /** Taps the bill number tool, types the number and confirms. */
    void enter(String billNO) {
        tool.performClick();
        AppHost.input(billNO);
    }

    int messageCount() {
        synchronized (host.server) {
            return host.server.messages.size();
        }
    }

    @Test
    public void billNumberAddsMessageForUser() {
        int before = messageCount();
        enter("RS20240108001");
        // idleUntil keeps running the main looper so the app's reply callbacks run; the wait ends
        // on exactly one new message.
        host.idleUntil("message added", () -> messageCount() == before + 1);
        StubServer.Message m;
        synchronized (host.server) {
            // Only one message was added since the count was taken, so it sits at index before.
            m = host.server.messages.get(before);
        }
        assertEquals(10001, m.userID);
        assertEquals("单据 RS20240108001", m.title);
        // The test ends only once the latest alert dialog, the request's progress dialog, has
        // closed.
        host.idleUntil("progress closed", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void unknownOrEmptyBillAndNetworkErrorAreShown() {
        int before = messageCount();
        enter("XX0000");
        // dialogSaying looks only at the latest alert dialog, so each answer must show before the
        // next entry is typed.
        host.dialogSaying("单号 XX0000 不存在。");
        enter("");
        host.dialogSaying("单号不能为空。");
        // Neither the unknown nor the empty number added a message.
        assertEquals(before, messageCount());
        // With the server stopped, the request fails at the network level, and the screen shows
        // its network error.
        host.server.stop();
        enter("RS20240108001");
        host.dialogSaying("网络错误，请稍后重试");
    }
}
