/*
 * Sets a checkbox's state without firing a change listener: the listener is detached, the state is
 * set, and then the given listener is attached.
 */
package com.dravavex.android.ZxswElf;

import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class UIHelper {
	public static void setChecked(CheckBox cb, boolean isChecked, CompoundButton.OnCheckedChangeListener listener)
	{
		Log.d("UIHelper", "setCheckedCall-begin");
		cb.setOnCheckedChangeListener(null);
		cb.setChecked(isChecked);
		cb.setOnCheckedChangeListener(listener);
		Log.d("UIHelper", "setCheckedCall-end");
	}
}
