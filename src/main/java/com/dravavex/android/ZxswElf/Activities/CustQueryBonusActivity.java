/*
 * Hosts CustQueryBonusFragment inside the MgrInfoActivity frame.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.dravavex.android.ZxswElf.R;

public class CustQueryBonusActivity extends MgrInfoActivity {

    private CustQueryBonusFragment custQueryBonusFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpMainFragment() {
        // The fragment is built only once and reused. It receives the launching intent's extras as
        // arguments and replaces R.id.container under tag "0" before the base class's setup
        // continues.
        if (custQueryBonusFragment == null) {
            custQueryBonusFragment = new CustQueryBonusFragment();
            custQueryBonusFragment.setArguments(getIntent().getExtras());
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, custQueryBonusFragment,"0");
        ft.commit();

        super.setUpMainFragment();
    }
}
