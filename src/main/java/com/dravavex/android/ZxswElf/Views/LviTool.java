/*
 * List item for a tool entry. It inflates a layout into this LinearLayout and exposes the icon and
 * title views as public fields, which callers fill in after construction.
 */
package com.dravavex.android.ZxswElf.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavex.android.ZxswElf.R;

public class LviTool extends LinearLayout {
    public ImageView imgIcon;
    public TextView lblTitle;

    public LviTool(Context context) {
        this(context, null);
    }

    public LviTool(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lvi_tool, this);

        InitialComponents();
    }

    // ********************************
    // *********** Initials ***********
    // ********************************
    private void InitialComponents() {
        // Both fields are looked up during construction, so they are usable as soon as the
        // constructor returns.
        imgIcon = (ImageView) findViewById(R.id.img_icon);
        lblTitle = (TextView) findViewById(R.id.lbl_title);
    }
}
