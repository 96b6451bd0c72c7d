/*
 * Placeholder row that only inflates lvi_accinfo_empty into itself and keeps no references to its
 * children.
 */
package com.dravavex.android.ZxswElf.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.dravavex.android.ZxswElf.R;

public class LviAccInfoEmpty extends RelativeLayout {
	
	public LviAccInfoEmpty(Context context) {
		this(context, null);
	}

	public LviAccInfoEmpty(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the inflated layout directly as this view's content.
		inflater.inflate(R.layout.lvi_accinfo_empty, this);
		InitialComponents();
	}

	private void InitialComponents() {
		
	}
}
