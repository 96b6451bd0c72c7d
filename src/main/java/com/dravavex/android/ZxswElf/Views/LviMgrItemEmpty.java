/*
 * Placeholder list item with no data: the constructors only inflate a fixed layout into this
 * RelativeLayout, and the initialisation hook does nothing.
 */
package com.dravavex.android.ZxswElf.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.dravavex.android.ZxswElf.R;

public class LviMgrItemEmpty extends RelativeLayout {
    public LviMgrItemEmpty(Context context)
    {
        this(context, null);
    }

    public LviMgrItemEmpty(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views directly as children of this
        // layout.
        inflater.inflate(R.layout.lvi_mgritem_empty, this);

        InitialComponents();
    }

    // ********************************
    // *********** Initials ***********
    // ********************************
    private void InitialComponents()
    {
    }
}
