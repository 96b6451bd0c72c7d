/*
 * Drives the manager detail screen end to end. Each test logs the demo user in, shows the manager
 * list tab and waits for its two rows, then opens a manager by clicking a bound ID as a user
 * would. Helpers read the action bar tab labels and restart the same extras on the query
 * subclasses, so tab sets can be compared between entry points. Settings tests change the server's
 * records under its lock, then check both the checkboxes and what the server stored after each
 * click, and finally the refusal and network-error dialogs.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import com.dravavex.android.ZxswElf.AppHost;
import com.dravavex.android.ZxswElf.HostTest;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Views.LviMgrItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MgrInfoActivityTest extends HostTest {
    MainActivity main;

    @Before
    public void setUp() {
        // Every test starts logged in as demo with the list on tab index 1 under fragment tag "1";
        // open() later finds the fragment by that tag.
        main = host.login(host.launch(), "demo", "123456");
        MgrListFragment list = (MgrListFragment) host.showTab(main, 1, "1");
        // Waiting on both the count and a non-null first item keeps open() from clicking a row
        // before the adapter holds data.
        host.idleUntil("manager list", () -> list.listView.getAdapter().getCount() == 2
                && list.listView.getAdapter().getItem(0) != null);
    }

    /** Clicks the first bound ID of manager row i, as the user opens a manager. */
    MgrInfoActivity open(int i) {
        ListView lv = ((MgrListFragment) main.getSupportFragmentManager().findFragmentByTag("1")).listView;
        ((LviMgrItem) lv.getAdapter().getView(i, null, lv)).layoutCustInfo.getChildAt(0).performClick();
        return host.follow(main, MgrInfoActivity.class);
    }

    /**
     * Gathers each tab's label in order from its custom view, so a whole tab set compares as one
     * string such as "[往来, 设置]".
     */
    static List<String> tabs(MgrInfoActivity a) {
        List<String> list = new ArrayList<>();
        ActionBar bar = a.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++)
            list.add(AppHost.text(bar.getTabAt(i).getCustomView(), R.id.textView1));
        return list;
    }

    /** The same extras started by intent on another manager screen. */
    static <T extends MgrInfoActivity> T same(Class<T> clz, MgrInfoActivity from) {
        // Copying every extra from the opened screen gives the subclass identical manager and
        // customer data; setup() takes it through create, start and resume.
        Intent intent = new Intent(from, clz).putExtras(from.getIntent().getExtras());
        return Robolectric.buildActivity(clz, intent).setup().get();
    }

    @Test
    public void customerAndDistributorTabs() {
        // Row 0 is M001 with a customer ID, so its screen has three tabs and opens on the bonus
        // fragment under tag "2".
        MgrInfoActivity cust = open(0);
        assertEquals("[积分, 往来, 设置]", tabs(cust).toString());
        assertTrue(cust.getSupportFragmentManager().findFragmentByTag("2") instanceof CustQueryBonusFragment);
        // The account fragment appears under tag "3" only after the looper runs the tab change,
        // hence the wait.
        cust.getSupportActionBar().selectTab(cust.getSupportActionBar().getTabAt(1));
        host.idleUntil("往来 tab", () -> cust.getSupportFragmentManager().findFragmentByTag("3") instanceof CustQueryAccFragment);
        assertEquals("[积分, 往来, 设置]", tabs(same(CustQueryAccActivity.class, cust)).toString());
        assertEquals("[积分, 往来, 设置]", tabs(same(CustQueryBonusActivity.class, cust)).toString());

        // Row 1 is D001, bound by an owner ID; it has no bonus tab and opens on the owner account
        // fragment.
        MgrInfoActivity owner = open(1);
        assertEquals("[往来, 设置]", tabs(owner).toString());
        assertTrue(owner.getSupportFragmentManager().findFragmentByTag("3") instanceof OwnerQueryAccFragment);
        assertEquals("[往来, 设置]", tabs(same(OwnerQueryAccActivity.class, owner)).toString());
    }

    /**
     * On a customer screen the settings are tab index 2, under fragment tag "0".
     */
    MgrProfileFragment settings(MgrInfoActivity a) {
        return (MgrProfileFragment) host.showTab(a, 2, "0");
    }

    @Test
    public void messageSettingsAreShownAndStored() {
        // Locking the server keeps this write from racing with a request it is serving.
        synchronized (host.server) {
            host.demoFollow("M001").receivePrivateMsg = false;
        }
        MgrProfileFragment p = settings(open(0));
        // The wait proves the tab loaded the server's values: public checked, private unchecked as
        // set above.
        host.idleUntil("settings shown", () -> p.chkReceivePublicMsg.isChecked());
        assertFalse(p.chkReceivePrivateMsg.isChecked());

        // Each click stores only its own setting, so public stays off after private is turned on.
        p.chkReceivePublicMsg.performClick();
        host.idleUntil("public off stored", () -> !host.demoFollow("M001").receivePublicMsg);
        p.chkReceivePrivateMsg.performClick();
        host.idleUntil("private on stored", () -> host.demoFollow("M001").receivePrivateMsg);
        assertFalse(p.chkReceivePublicMsg.isChecked());
    }

    @Test
    public void settingsRefusalsAndNetworkErrorsAreShown() {
        // The screen opens first and the follow is removed afterwards, so the settings tab loads
        // for a manager the server no longer counts as followed.
        MgrInfoActivity a = open(0);
        synchronized (host.server) {
            host.server.users.get("demo").follows.remove("M001");
        }
        MgrProfileFragment p = settings(a);
        host.idleUntil("refusal toast", () -> "尚未关注商家 星辰超市(M001)。".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal toast on load, a change is refused in a dialog with the same text.
        p.chkReceivePublicMsg.performClick();
        host.dialogSaying("尚未关注商家 星辰超市(M001)。");

        // With the server stopped, the next click fails as a network error.
        host.server.stop();
        p.chkReceivePrivateMsg.performClick();
        host.dialogSaying("网路错误");
    }
}
