/*
 * Checks the main screen after login: four tabs with their titles, each showing its fragment under
 * the tag of its index, the message tab's badge for the one unread message going away once that
 * row is clicked, and each tab switch detaching the fragment shown before. Fragments are looked up
 * in the support fragment manager by tag.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import com.dravavex.android.ZxswElf.AppHost;
import com.dravavex.android.ZxswElf.HostTest;
import com.dravavex.android.ZxswElf.R;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends HostTest {
    /**
     * Tabs register their fragments with the tab index as tag, so "0" is the message tab.
     */
    static Fragment tab(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void fourTabsShowTheirFragmentsAndTheMessageTabBadgesTheUnread() {
        MainActivity main = host.login(host.launch(), "demo", "123456");
        ActionBar bar = main.getSupportActionBar();
        String[] names = {"消息", "商家", "工具", "我"};
        Class<?>[] types = {MessageFragment.class, MgrListFragment.class, ToolsFragment.class, StatusFragment.class};
        assertEquals(4, bar.getTabCount());
        for (int i = 0; i < 4; i++)
            assertEquals(names[i], AppHost.text(bar.getTabAt(i).getCustomView(), R.id.textView1));

        // message 2 is the one unread: its count shows on the 消息 tab until its row is read
        MessageFragment messages = (MessageFragment) tab(main, "0");
        BadgeView badge = AppHost.badge(bar.getTabAt(0).getCustomView());
        ListView lv = messages.listView1.getRefreshableView();
        // Waits for the loaded list to make the badge visible with the count 1.
        host.idleUntil("badge 1", () -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        View[] row = new View[1];
        // Child indexes count from the top of the screen, so the first visible position is added
        // to match each child with its adapter item id.
        host.idleUntil("row of message 2", () -> {
            for (int i = 0; i < lv.getChildCount(); i++)
                if (lv.getItemIdAtPosition(lv.getFirstVisiblePosition() + i) == 2)
                    row[0] = lv.getChildAt(i);
            return row[0] != null;
        });
        row[0].performClick();
        // Clicking the unread row reads it, and the badge hides at once.
        assertEquals(View.GONE, badge.getVisibility());

        Fragment shown = messages;
        // Visits the other tabs and returns to messages: each new fragment must be visible and of
        // its tab's type while the previous one is detached, and the message fragment comes back
        // as the same object.
        for (int i : new int[]{1, 2, 3, 0}) {
            bar.selectTab(bar.getTabAt(i));
            String tag = Integer.toString(i);
            host.idleUntil(names[i] + " shown", () -> tab(main, tag) != null && tab(main, tag).isVisible());
            Fragment f = tab(main, tag);
            assertTrue(types[i].isInstance(f));
            assertTrue(shown.isDetached());
            shown = f;
        }
        assertSame(messages, shown);
    }
}
