package com.dravavex.android.ZxswElf.Views;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.dravavex.android.ZxswElf.R;

/**
 * Shows one tab's fragment in R.id.container: added under its tag on the first select, then
 * attached on select and detached on unselect.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {
    private final Activity activity;
    private final String tag;
    private final Class<T> clz;
    private Fragment fragment;

    public TabListener(Activity activity, String tag, Class<T> clz) {
        this.activity = activity;
        this.tag = tag;
        this.clz = clz;
        // After a re-creation the fragment manager has already restored the fragment under this
        // tag; it is reused and detached so that only the selected tab's fragment is shown.
        fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null && !fragment.isDetached()) {
            FragmentTransaction ft = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
            ft.detach(fragment);
            ft.commit();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment == null) {
            fragment = Fragment.instantiate(activity, clz.getName());
            ft.add(R.id.container, fragment, tag);
        } else {
            ft.attach(fragment);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment != null) {
            ft.detach(fragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
