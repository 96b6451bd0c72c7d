/*
 * Placeholder row that only inflates lvi_bonusinfo_empty and keeps no references to its child
 * views.
 */
package com.dravavex.android.ZxswElf.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.dravavex.android.ZxswElf.R;

public class LviBonusInfoEmpty extends RelativeLayout {
	
	public LviBonusInfoEmpty(Context context) {
		this(context, null);
	}

	public LviBonusInfoEmpty(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as root, the inflated views become this layout's children.
		inflater.inflate(R.layout.lvi_bonusinfo_empty, this);
		InitialComponents();
	}

	private void InitialComponents() {
		
	}
}
