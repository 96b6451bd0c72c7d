/*
 * Exercises the manager list tab. Each test logs demo in, shows tab index 1 under fragment tag "1"
 * and waits for the M001 and D001 rows. Helpers build row views straight from the adapter, fill
 * and confirm the bind dialog, and capture the intent a bound ID starts. Tests check what each row
 * shows and the extras and bind state handed to the manager screen, walk through unfollow,
 * refresh, follow and bind against the server's records, and end with the empty-input, refusal and
 * network-error dialogs.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dravavex.android.ZxswElf.HostTest;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Views.DlgBindCust;
import com.dravavex.android.ZxswElf.Views.LviMgrItem;
import com.dravavex.android.ZxswElf.Views.LviMgrItemEmpty;
import com.dravavex.android.ZxswElf.Views.LviMgrItem_CustInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.dravavex.android.ZxswElf.AppHost.input;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MgrListFragmentTest extends HostTest {
    MainActivity main;
    MgrListFragment frag;

    @Before
    public void setUp() {
        main = host.login(host.launch(), "demo", "123456");
        frag = (MgrListFragment) host.showTab(main, 1, "1");
        waitRows("M001", "D001");
    }

    /** Waits until the list shows rows for exactly these manager IDs (none: the placeholder row). */
    void waitRows(String... ids) {
        // The condition is polled until it holds, so it reads the adapter afresh on every pass.
        host.idleUntil("rows " + String.join(",", ids), () -> {
            ListView lv = frag.listView;
            // With no IDs the list is not empty but holds a single placeholder row.
            if (ids.length == 0)
                return lv.getAdapter().getCount() == 1 && lv.getAdapter().getView(0, null, lv) instanceof LviMgrItemEmpty;
            // A matching count while item 0 is still null is not yet a loaded list.
            if (lv.getAdapter().getCount() != ids.length || lv.getAdapter().getItem(0) == null)
                return false;
            // startsWith lets an ID match a label with a suffix, such as "D001(分销)" for D001.
            for (int i = 0; i < ids.length; i++)
                if (!row(i).lblMgrID.getText().toString().startsWith(ids[i]))
                    return false;
            return true;
        });
    }

    LviMgrItem row(int i) {
        // A null convertView makes the adapter build a new row on each call, so a row read after a
        // change shows the current data.
        return (LviMgrItem) frag.listView.getAdapter().getView(i, null, frag.listView);
    }

    static LviMgrItem_CustInfo cust(LviMgrItem row, int i) {
        // Child i of layoutCustInfo is the row's i-th bound ID line.
        return (LviMgrItem_CustInfo) row.layoutCustInfo.getChildAt(i);
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the bind dialog of row i, enters the ID as a customer or owner and confirms. */
    void bind(int i, String id, boolean owner) {
        // The dialog is the latest AlertDialog; its content view, read through the shadow, gives
        // access to the radio buttons and the ID field.
        row(i).btnBindCust.performClick();
        DlgBindCust dlg = (DlgBindCust) shadowOf(latest()).getView();
        (owner ? dlg.rdoOwner : dlg.rdoCust).setChecked(true);
        dlg.txtCustID.setText(id);
        // The positive button sends the bind with whichever radio is checked.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listShowsManagersAndTheirBoundIDs() {
        LviMgrItem m001 = row(0), d001 = row(1);
        assertEquals("星辰超市", m001.lblMgrName.getText().toString());
        // M001 has two bound customers; C999 has no customer record, so its name line falls back
        // to the ID and its bonus line shows the missing-record text.
        assertEquals("2个客户", m001.lblCustInfo.getText().toString());
        assertEquals(2, m001.layoutCustInfo.getChildCount());
        assertEquals("张三", cust(m001, 0).lblCustName.getText().toString());
        assertEquals("C999", cust(m001, 1).lblCustName.getText().toString());
        assertEquals("[客户]档案不存在", cust(m001, 1).lblBonus.getText().toString());
        // A distributor's ID label carries a suffix and its count names distributors instead of
        // customers.
        assertEquals("D001(分销)", d001.lblMgrID.getText().toString());
        assertEquals("远航汽配", d001.lblMgrName.getText().toString());
        assertEquals("1个分销商", d001.lblCustInfo.getText().toString());
        assertEquals("城南分销", cust(d001, 0).lblCustName.getText().toString());
    }

    /** Opening a bound ID starts MgrInfoActivity with the row's extras and fillBundle's bindState. */
    @Test
    public void openManagerPutsExtrasAndBindState() {
        Bundle c001 = open(row(0), 0);
        assertEquals("M001", c001.getString("mgrID"));
        assertEquals("星辰超市", c001.getString("mgrName"));
        assertEquals(0, c001.getInt("custType"));
        assertEquals("C001", c001.getString("custID"));
        assertEquals("张三", c001.getString("custName"));
        // bindState differs by record: C001, which has one, gives 3, while C999, which has none,
        // gives 2.
        assertEquals(3, c001.getInt("bindState"));
        Bundle c999 = open(row(0), 1);
        assertEquals("C999", c999.getString("custID"));
        assertEquals(2, c999.getInt("bindState"));
        Bundle o100 = open(row(1), 0);
        assertEquals("D001", o100.getString("mgrID"));
        // An owner ID under a distributor is passed with custType 1 instead of 0.
        assertEquals(1, o100.getInt("custType"));
        assertEquals("O100", o100.getString("custID"));
        assertEquals(3, o100.getInt("bindState"));
    }

    Bundle open(LviMgrItem row, int i) {
        cust(row, i).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only
        // the activity its own click started.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MgrInfoActivity.class.getName(), next.getComponent().getClassName());
        return next.getExtras();
    }

    @Test
    public void unfollowRefreshFollowAndBind() {
        // unfollow M001 through the long-press context menu
        View first = frag.listView.getChildAt(0);
        // The long-press is handled by showing the context menu as an AlertDialog titled with the
        // manager's name.
        assertTrue(first.performLongClick());
        host.idleUntil("context menu", () -> latest() != null && latest().isShowing());
        assertEquals("星辰超市", String.valueOf(shadowOf(latest()).getTitle()));
        // Item 0 of the menu is unfollow, and a confirm dialog naming the manager comes before the
        // server changes.
        shadowOf(latest()).clickOnItem(0);
        host.confirm("您要取消对商家星辰超市(M001)的关注吗？");
        waitRows("D001");
        assertEquals(null, host.demoFollow("M001"));

        // refresh shows what the server holds; a user following none gets the placeholder row
        synchronized (host.server) {
            // Clearing the follows on the server directly shows that refresh reloads instead of
            // reusing the rows on screen.
            host.server.users.get("demo").follows.clear();
        }
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitRows();
        // a long-press on the placeholder row opens no context menu
        host.idleUntil("placeholder shown", () -> frag.listView.getChildAt(0) instanceof LviMgrItemEmpty);
        // Keeping the latest dialog and then idling the main looper proves the long-press showed
        // no new dialog.
        AlertDialog before = latest();
        frag.listView.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, latest());

        // follow in two steps, from the placeholder row: enter M002, then confirm
        frag.listView.performItemClick(frag.listView.getAdapter().getView(0, null, frag.listView), 0, -1);
        input("M002");
        host.confirm("是否要添加关注 晨光百货(M002)?");
        waitRows("M002");

        // bind a customer ID, then follow D001 from the menu and bind an owner ID
        bind(0, "C101", false);
        host.idleUntil("C101 shown", () -> row(0).layoutCustInfo.getChildCount() == 1
                && cust(row(0), 0).lblCustName.getText().toString().equals("王五"));
        assertEquals("[C101]", host.demoFollow("M002").custIDs.toString());
        // The menu's follow item takes the same input-then-confirm path as the placeholder row.
        shadowOf(main).clickMenuItem(R.id.action_attention);
        input("D001");
        host.confirm("远航汽配(D001)");
        waitRows("M002", "D001");
        // true binds as owner, so the ID goes into ownerIDs while custIDs stays empty.
        bind(1, "O200", true);
        host.idleUntil("O200 shown", () -> row(1).layoutCustInfo.getChildCount() == 1);
        assertEquals("[O200]", host.demoFollow("D001").ownerIDs.toString());
        assertTrue(host.demoFollow("D001").custIDs.isEmpty());
    }

    @Test
    public void emptyInputRefusalsAndNetworkErrorsAreShown() {
        shadowOf(main).clickMenuItem(R.id.action_attention);
        // An empty ID, an unknown manager and one already followed are each refused in a dialog.
        input("");
        host.dialogSaying("管理者编号不能为空。");
        shadowOf(main).clickMenuItem(R.id.action_attention);
        input("M999");
        host.dialogSaying("商家 M999 不存在。");
        shadowOf(main).clickMenuItem(R.id.action_attention);
        input("M001");
        host.dialogSaying("已经关注了 星辰超市(M001)。");
        // Binding an empty ID or one already bound is refused as well, and the bound list stays as
        // it was.
        bind(0, "", false);
        host.dialogSaying("客户或分销商编号不能为空。");
        bind(0, "C001", false);
        host.dialogSaying("已经关联了 C001。");
        assertEquals("[C001, C999]", host.demoFollow("M001").custIDs.toString());

        // With the server stopped, refresh fails as a toast while follow and bind fail as dialogs.
        host.server.stop();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        host.idleUntil("network toast", () -> "网络错误，请稍后再试。".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(main).clickMenuItem(R.id.action_attention);
        input("M002");
        host.dialogSaying("网络错误");
        bind(1, "O200", true);
        host.dialogSaying("网络错误");
    }
}
