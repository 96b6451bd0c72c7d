/*
 * List row inflated from lvi_accinfo that exposes three labels as public fields; it sets no text
 * itself.
 */
package com.dravavex.android.ZxswElf.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavex.android.ZxswElf.R;

public class LviAccInfo extends LinearLayout{

	public TextView lblCol1, lblCol1_1, lblCol2;
	
	public LviAccInfo(Context context) {
		this(context, null);
	}
	
	public LviAccInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.lvi_accinfo, this);
		// Runs after inflation because findViewById searches the children just added to this view.
		InitialComponents();
	}

	private void InitialComponents() {
		lblCol1 = (TextView) findViewById(R.id.lbl_col1);
		lblCol1_1 = (TextView) findViewById(R.id.lbl_col1_1);
		lblCol2 = (TextView) findViewById(R.id.lbl_col2);
	}
}
