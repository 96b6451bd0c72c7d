/*
 * Builds the main screen as four action-bar tabs, each showing its fragment through a TabListener
 * with its own tag, and passes the badge callbacks of MessageFragment.ITabBadge to the message
 * tab's custom view.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Views.TabLayout;
import com.dravavex.android.ZxswElf.Views.TabListener;

/**
 * Main screen with the tabs 消息 / 商家 / 工具 / 我. LoginActivity stays under it, so finishing it
 * (back, or logging out in StatusFragment) returns to the login screen.
 */
public class MainActivity extends ActionBarActivity implements MessageFragment.ITabBadge {

	// 消息Tab，显示未读数
	private TabLayout tabMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.InitialComponents();
	}

	private void InitialComponents() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// 消息
		ActionBar.Tab messageTab = actionBar.newTab().setTabListener(new TabListener<MessageFragment>(this, "0", MessageFragment.class));
		// Only the message tab's view is kept, because both badge callbacks update it.
		tabMessage = addTab(messageTab, "消息");
		// 商家
		ActionBar.Tab mgrTab = actionBar.newTab().setTabListener(new TabListener<MgrListFragment>(this, "1", MgrListFragment.class));
		addTab(mgrTab, "商家");
		// 工具
		ActionBar.Tab toolsTab = actionBar.newTab().setTabListener(new TabListener<ToolsFragment>(this, "2", ToolsFragment.class));
		addTab(toolsTab, "工具");
		// 我
		ActionBar.Tab statusTab = actionBar.newTab().setTabListener(new TabListener<StatusFragment>(this, "3", StatusFragment.class));
		addTab(statusTab, "我");
	}

	/**
	 * 自定义Tab
	 */
	private TabLayout addTab(ActionBar.Tab tab, String tabText) {
		ActionBar actionBar = getSupportActionBar();
		final TabLayout tabView = new TabLayout(this);
		// The custom view is set before the tab is added so it shows from the start; tabs appear
		// in the order they are added.
		tab.setCustomView(tabView);
		tabView.SetText(tabText);
		actionBar.addTab(tab);
		return tabView;
	}

	@Override
	public void OnTabBadgeIncrease(int increaseNumber) {
		// tabMessage is assigned in onCreate, so these callbacks must not arrive before then.
		tabMessage.IncreaseBadge(increaseNumber);
	}

	@Override
	public void OnTabBadgeUpdate(String headMsg) {
		tabMessage.SetBadge(headMsg);
	}
}
