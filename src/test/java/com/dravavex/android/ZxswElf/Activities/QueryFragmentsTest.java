/*
 * Runs the three query tabs of the manager screen against the server's demo records: customer
 * bonus, customer account, and owner account with a choice of upstream distributor. Tests open a
 * screen by clicking a bound ID in the manager list, set dates through the date pickers the
 * buttons open, press query and wait for the progress dialog to close. Results are compared as the
 * list flattened to text plus the balance label. Refusals, empty ranges and stopped-server errors
 * follow the normal cases.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravavex.android.ZxswElf.AppHost;
import com.dravavex.android.ZxswElf.HostTest;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.ViewState;
import com.dravavex.android.ZxswElf.Views.LviMgrItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static com.dravavex.android.ZxswElf.AppHost.text;
import static org.junit.Assert.assertEquals;

/** The bonus, account and distributor account queries of the manager screen. */
public class QueryFragmentsTest extends HostTest {
    MainActivity main;

    @Before
    public void setUp() {
        // a fresh process holds no chosen dates (ViewState is static)
        ViewState.setBonusDtStart(null);
        ViewState.setBonusDtEnd(null);
    }

    @Test
    public void bonusTabShowsRowsAndBalanceOfChosenRange() {
        // Tab 0 of a customer screen is the bonus fragment under tag "2".
        View bonus = host.showTab(openFromList("张三"), 0, "2").getView();
        assertEquals("星辰超市(M001) 客户:张三", text(bonus, R.id.lbl_mgr));
        pickJanuary(bonus);
        assertEquals("2024-01-01", text(bonus, R.id.btn_dtstart));
        query(bonus);
        // Columns read number and date, detail, then the running balance: redeeming 10.0 takes it
        // from 36.00 to 26.00, which the balance label repeats.
        assertEquals("EX20240105001 2024-01-05/日用品积分| 牛奶  5.5*3.0|36.00\n"
                + "BE20240115001 2024-01-15/积分兑换| 兑换购物袋  10.0|26.00\n", rows(bonus));
        assertEquals("26.0", text(bonus, R.id.lbl_balamo));
    }

    @Test
    public void accountTabShowsRunningBalancesAndEmptyRow() {
        View acc = host.showTab(openFromList("张三"), 1, "3").getView();
        pickJanuary(acc);
        query(acc);
        // opening 20 (2023-12-20) is in the first running balance; the return row is red
        assertEquals("EX20240105001 2024-01-05/[日用品] 数量:3 金额:16.5| 牛奶  5.5*3|36.50\n"
                + "RS20240108001 2024-01-08/[还款] 30.0||6.50\n"
                + "EX20240112001 2024-01-12/[退货] 数量:-1 金额:-5.5| 牛奶  5.5*-1|1.00 red\n"
                + "RS20240120001 2024-01-20/[卡消费] 卡:8.0 积分额:2.0||9.00\n", rows(acc));
        // The label shows the last running balance: 20 + 16.5 = 36.50, − 30.0 = 6.50, − 5.5 =
        // 1.00, + 8.0 = 9.00.
        assertEquals("9.0", text(acc, R.id.lbl_balamo));
        // February 2024 has no account rows, so the list shows one text row rather than none.
        pick(acc, R.id.btn_dtstart, 2, 1);
        pick(acc, R.id.btn_dtend, 2, 28);
        query(acc);
        assertEquals("这段时间没有往来记录\n", rows(acc));
    }

    @Test
    public void ownerTabQueriesEachUpstreamDistributor() {
        // On an owner screen, tab 0 is the owner account fragment under tag "3".
        View acc = host.showTab(openFromList("城南分销"), 0, "3").getView();
        assertEquals("远航汽配(D001) 分销商:城南分销", text(acc, R.id.lbl_mgr));
        Spinner from = owners(acc);
        assertEquals("远航总部", text(from.getAdapter().getView(0, null, from), R.id.lbl_custname));
        assertEquals("华东总代", text(from.getAdapter().getView(1, null, from), R.id.lbl_custname));
        pickJanuary(acc);
        query(acc);
        assertEquals("SM20240102001 2024-01-02/[调拨] 总部仓 -> 城南店| 机油  50.0*4|200.00\n"
                + "SR20240110001 2024-01-10/[付款] 金额:150.0||50.00\n"
                + "SM20240125001 2024-01-25/[调拨] 总部仓 -> 城南店| 滤芯  30.0*3|140.00\n", rows(acc));
        // The owner balance runs 50×4 = 200.00, less 150.0 paid = 50.00, plus 30×3 = 140.00.
        assertEquals("140.0", text(acc, R.id.lbl_balamo));
        // Choosing the second upstream distributor and querying again replaces the rows with that
        // distributor's own.
        from.setSelection(1);
        host.idleUntil("O002 selected", () -> from.getSelectedItemPosition() == 1);
        query(acc);
        assertEquals("SM20240115002 2024-01-15/[调拨] 华东仓 -> 城南店| 雨刷  30.0*2|60.00\n", rows(acc));
        assertEquals("60.0", text(acc, R.id.lbl_balamo));
    }

    @Test
    public void bonusQueryShowsRefusalEmptyRowAndNetworkError() {
        View bonus = host.showTab(openFromList("张三"), 0, "2").getView();
        // A start later than the end is refused in a dialog, and the list stays empty.
        pick(bonus, R.id.btn_dtstart, 1, 31);
        pick(bonus, R.id.btn_dtend, 1, 1);
        query(bonus);
        host.dialogSaying("起始日期不能晚于结束日期。").dismiss();
        assertEquals("", rows(bonus));
        pick(bonus, R.id.btn_dtstart, 2, 1);
        pick(bonus, R.id.btn_dtend, 2, 28);
        query(bonus);
        assertEquals("这段时间没有积分记录\n", rows(bonus));
        host.server.stop();
        query(bonus);
        host.dialogSaying("网络错误");
    }

    @Test
    public void accountQueryOfUnboundCustomerIsRefusedAndNetworkErrorShown() {
        // No list row leads to C002, so the screen is built straight from an intent with bindState
        // 1, and the server refuses its account query.
        host.login(host.launch(), "demo", "123456");
        Intent intent = new Intent(host.app, MgrInfoActivity.class).putExtra("mgrID", "M001")
                .putExtra("mgrName", "星辰超市").putExtra("custType", 0).putExtra("custID", "C002").putExtra("bindState", 1);
        View acc = host.showTab(Robolectric.buildActivity(MgrInfoActivity.class, intent).setup().get(), 1, "3").getView();
        assertEquals("星辰超市(M001) 客户:C002", text(acc, R.id.lbl_mgr));
        query(acc);
        host.dialogSaying("没有关联客户 C002。").dismiss();
        assertEquals("", rows(acc));
        host.server.stop();
        query(acc);
        host.dialogSaying("网络错误");
    }

    @Test
    public void ownerQueryShowsRefusalEmptyRowNetworkErrorAndMissingUpstream() {
        View acc = host.showTab(openFromList("城南分销"), 0, "3").getView();
        // Called only to wait until the upstream list has loaded.
        owners(acc);
        pick(acc, R.id.btn_dtstart, 2, 1);
        pick(acc, R.id.btn_dtend, 2, 28);
        query(acc);
        assertEquals("这段时间没有往来记录\n", rows(acc));
        // Moving the start to March while the end stays on February 28 makes the range invalid.
        pick(acc, R.id.btn_dtstart, 3, 1);
        query(acc);
        host.dialogSaying("起始日期不能晚于结束日期。").dismiss();
        host.server.stop();
        query(acc);
        host.dialogSaying("网络错误").dismiss();
        // with the server gone the upstream list stays empty, and the query asks for a choice
        acc = host.showTab(openFromList("城南分销"), 0, "3").getView();
        // The latest dialog right after the tab shows is the progress dialog of the upstream list
        // request.
        Dialog progress = ShadowDialog.getLatestDialog();
        host.idleUntil("the upstream list's answer", () -> !progress.isShowing());
        assertEquals(0, ((Spinner) acc.findViewById(R.id.cmb_fromOwner)).getCount());
        acc.findViewById(R.id.btn_query).performClick();
        host.dialogSaying("没有选择上级分销商。");
    }

    /** Logs demo in (first time), shows 商家 and clicks the bound ID's line under that manager, as the user does. */
    private MgrInfoActivity openFromList(String custText) {
        // main is created on first use, and later calls reuse the same logged-in screen.
        if (main == null) {
            main = host.login(host.launch(), "demo", "123456");
            host.showTab(main, 1, "1");
        }
        host.idleUntil("the manager list", () -> list(main, "1").getAdapter().getItem(0) != null);
        ListView list = list(main, "1");
        // Every ID line whose label equals custText is clicked; follow then takes up the activity
        // started from main.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup ids = ((LviMgrItem) list.getAdapter().getView(i, null, list)).layoutCustInfo;
            for (int j = 0; j < ids.getChildCount(); j++)
                if (text(ids.getChildAt(j), R.id.lbl_cust).equals(custText))
                    ids.getChildAt(j).performClick();
        }
        return host.follow(main, MgrInfoActivity.class);
    }

    private static ListView list(android.support.v4.app.FragmentActivity activity, String tag) {
        return (ListView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.listView);
    }

    private Spinner owners(View acc) {
        Spinner from = (Spinner) acc.findViewById(R.id.cmb_fromOwner);
        // Two entries and a selected item mean the upstream list has loaded and a choice is made.
        host.idleUntil("upstream distributors", () -> from.getCount() == 2 && from.getSelectedItem() != null);
        return from;
    }

    private static void pickJanuary(View root) {
        pick(root, R.id.btn_dtstart, 1, 1);
        pick(root, R.id.btn_dtend, 1, 31);
    }

    /** Taps a date button and sets that day of 2024 in the date picker it opens. */
    private static void pick(View root, int button, int month, int day) {
        root.findViewById(button).performClick();
        // The month is made 0-based for the picker, so pick(root, id, 1, 31) sets January 31.
        AppHost.pickDate(2024, month - 1, day);
    }

    /** Taps 查询 and waits until the progress dialog closes with the answer. */
    private void query(View root) {
        root.findViewById(R.id.btn_query).performClick();
        // The dialog is taken right after the click so the wait follows this query's progress
        // dialog and not an older one.
        Dialog progress = ShadowDialog.getLatestDialog();
        host.idleUntil("the query's answer", () -> !progress.isShowing());
    }

    /** The list's rows as the user reads them: columns joined by "|", line breaks as "/". */
    private static String rows(View root) {
        ListView list = (ListView) root.findViewById(R.id.listView);
        Adapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView col2 = (TextView) row.findViewById(R.id.lbl_col2);
            // Rows without lbl_col2 are single-text rows, such as the no-records row, read from
            // their first child; a red col2 appends " red".
            if (col2 == null)
                sb.append(((TextView) ((ViewGroup) row).getChildAt(0)).getText());
            else
                sb.append(text(row, R.id.lbl_col1).replace("\r\n", "/")).append('|')
                        .append(text(row, R.id.lbl_col1_1).replace("\r\n", "/")).append('|').append(col2.getText())
                        .append(col2.getCurrentTextColor() == Color.RED ? " red" : "");
            // Every row ends with a newline, so an empty list gives "".
            sb.append('\n');
        }
        return sb.toString();
    }
}
