/*
 * Hosts OwnerQueryAccFragment as the main content of a MgrInfoActivity, placing it in the
 * container view before the base class runs its own setup.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.dravavex.android.ZxswElf.R;

public class OwnerQueryAccActivity extends MgrInfoActivity {


    private OwnerQueryAccFragment ownerQueryAccFragment ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpMainFragment() {

        // Created once per activity instance and handed the activity's intent extras as its
        // arguments.
        if (ownerQueryAccFragment == null) {
            ownerQueryAccFragment = new OwnerQueryAccFragment() ;
            ownerQueryAccFragment.setArguments(getIntent().getExtras()) ;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction() ;
        ft.replace(R.id.container, ownerQueryAccFragment, "0") ;
        ft.commit() ;

        super.setUpMainFragment();
    }
}
