/*
 * Builds a tabbed action-bar screen whose tabs depend on the integer extra "custType". Each tab
 * gets a TabListener with a tag string and a fragment class, plus a custom TabLayout view added
 * through addTab. The selected tab index is saved and restored when the activity is recreated. The
 * Up button finishes the activity. Two menu actions either reset menu visibility or swap a lazily
 * created profile fragment into the container.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Views.TabLayout;
import com.dravavex.android.ZxswElf.Views.TabListener;

public class MgrInfoActivity extends ActionBarActivity {

	/**
	 * Full class name, used as the log tag.
	 */
	public static final String Tag = MgrInfoActivity.class.getName();
	// 用来显示账单
	private MenuItem menuShowBill;
	// 用来显示个人档案
	private MenuItem menuShowProfile;
	// 个人档案的Fragment
	private MgrProfileFragment mgrProfileFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(Tag, "create");

		setContentView(R.layout.activity_mgrinfo);
		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		// These enable the home button, which onOptionsItemSelected handles as android.R.id.home
		// by finishing.
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		this.InitialComponents();
	}

	private void InitialComponents() {
		ActionBar actionBar = getSupportActionBar();
		// Switches to tab navigation before any tab below is added.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		Bundle bundle = getIntent().getExtras();

		// getInt returns 0 when the key is absent, so a missing custType takes the
		// ordinary-customer branch.
		int custType = bundle.getInt("custType");

		// Any value other than 0 or 1 adds no type-specific tabs, leaving only the settings tab.
		switch (custType) {
		// 如果是普通用户
		case 0:
			initCust();
			break;
		// 如果是车主
		case 1:
			initOwner();
			break;
		}

		// 设置
		ActionBar.Tab profileTab = actionBar.newTab().setTabListener(new TabListener<MgrProfileFragment>(this, "0", MgrProfileFragment.class));
		// Added last, so custType 0 gives bonus, acc, settings at indices 0 to 2, and custType 1
		// gives acc, settings at 0 and 1.
		addTab(profileTab, "设置");

	}

	private void initCust() {
		ActionBar actionBar = getSupportActionBar();

		// 对话 (Tab 创建但不添加)
		actionBar.newTab().setTabListener(new TabListener<MessageFragment>(this, "1", MessageFragment.class));
		// 积分
		ActionBar.Tab bonusTab = actionBar.newTab().setTabListener(new TabListener<CustQueryBonusFragment>(this, "2", CustQueryBonusFragment.class));
		addTab(bonusTab, "积分");
		// 往来
		ActionBar.Tab accTab = actionBar.newTab().setTabListener(new TabListener<CustQueryAccFragment>(this, "3", CustQueryAccFragment.class));
		// Uses tag "3", the same tag initOwner gives its own acc tab.
		addTab(accTab, "往来");
		// 工具 (Tab 创建但不添加)
		actionBar.newTab().setTabListener(new TabListener<ToolsFragment>(this, "4", ToolsFragment.class));
	}

	/**
	 * 针对车主
	 */
	private void initOwner() {
		ActionBar actionBar = getSupportActionBar();
		// 往来
		ActionBar.Tab accTab = actionBar.newTab().setTabListener(new TabListener<OwnerQueryAccFragment>(this, "3", OwnerQueryAccFragment.class));
		addTab(accTab, "往来");

	}

	/**
	 * 自定义Tab
	 */
	private void addTab(ActionBar.Tab tab, String tabText) {
		ActionBar actionBar = getSupportActionBar();
		// A new TabLayout per tab; its text is set after it becomes the tab's custom view.
		final TabLayout tabView = new TabLayout(this);
		tab.setCustomView(tabView);
		tabView.SetText(tabText);
		// Appends, so the call order fixes the tab order.
		actionBar.addTab(tab);
	}

	/**
	 * 保存当前选中的Tab
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(Tag, "saveState");
		outState.putInt("selectedIndex", getSupportActionBar().getSelectedNavigationIndex());
	}

	/**
	 * 恢复之前选中的Tab
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(Tag, "restoreState");
		int selectedIndex = savedInstanceState.getInt("selectedIndex");
		// Tabs are rebuilt in onCreate before this runs, so the index matches as long as custType
		// is unchanged.
		getSupportActionBar().setSelectedNavigationItem(selectedIndex);
	}

	/**
	 * 设置当前是查看账单
	 */
	protected void setUpMainFragment() {
		// 控制菜单的显示
		setMenuVisibility(0);
	}

	/**
	 * 设置当前的Fragment是查看profile
	 */
	private void setUpProfileFragment() {
		if (mgrProfileFragment == null) {
			mgrProfileFragment = new MgrProfileFragment();
			// Created once and reused; it gets the activity's extras, including custType.
			mgrProfileFragment.setArguments(getIntent().getExtras());
		}

		// 动态设置Fragment
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// 替换为个人档案的Fragment
		ft.replace(R.id.container, mgrProfileFragment, "1");
		// Replaces whatever is in R.id.container with the profile fragment, tagged "1".
		ft.commit();

		// 控制菜单的显示
		setMenuVisibility(1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Closes the activity instead of navigating to a parent.
			finish();
			return true;
		case R.id.action_showbill:
			this.setUpMainFragment();
			return true;
		case R.id.action_showprofile:
			this.setUpProfileFragment();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 设置visibility
	 * 
	 * @param menuState 0 隐藏账单菜单, 1 隐藏个人档案菜单
	 */
	private void setMenuVisibility(int menuState) {
		// Both items are shown first, then one is hidden; for example, menuState 1 leaves bill
		// visible and profile hidden.
		if (menuShowBill != null)
			menuShowBill.setVisible(true);
		if (menuShowProfile != null)
			menuShowProfile.setVisible(true);

		// Other values leave both items visible.
		switch (menuState) {
		case 0:
			if (menuShowBill != null)
				menuShowBill.setVisible(false);
			break;
		case 1:
			if (menuShowProfile != null)
				menuShowProfile.setVisible(false);
			break;
		}

	}

}
