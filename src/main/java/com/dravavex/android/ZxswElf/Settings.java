/*
 * Reads and writes login settings in a private SharedPreferences file named by PRE_NAME, fetched
 * lazily from MainApplication on first use. Writes either commit one at a time or are batched. In
 * a batch, beginEdit opens a shared editor, each setter writes into it, and endEdit commits once
 * and clears it. A setter called with no open editor opens and commits its own.
 */
package com.dravavex.android.ZxswElf;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

	public static final String PRE_NAME = "Setting";
	private static final String KEY_LASTUSERNAME = "lastUserName";
	private static final String KEY_AUTOLOGIN = "autoLogin";
	private static final String KEY_LASTPASSWORD = "lastPassword";

	private static SharedPreferences sp;
	private static SharedPreferences.Editor editor;

	public static SharedPreferences getSp() {
		if (sp == null)
			sp = MainApplication.getInstance().getSharedPreferences(PRE_NAME,
					Context.MODE_PRIVATE);
		return sp;
	}

	public static void beginEdit() {
		editor = getSp().edit();
	}

	public static String getLastUserName() {
		return getStringValue(KEY_LASTUSERNAME, null);
	}

	public static void setLastUserName(String value) {
		setValue(KEY_LASTUSERNAME, value);
	}

	public static boolean isAutoLogin() {
		return getBooleanValue(KEY_AUTOLOGIN, false);
	}

	public static void setIsAutoLogin(boolean value) {
		setValue(KEY_AUTOLOGIN, value);
	}

	public static String getLastPassword() {
		return getStringValue(KEY_LASTPASSWORD, null);
	}

	public static void setLastPassword(String value) {
		setValue(KEY_LASTPASSWORD, value);
	}

	public static void endEdit() {
		// Requires a prior beginEdit, since editor is null otherwise; clearing it afterwards
		// returns the setters to commit-per-call mode.
		editor.commit();
		editor = null;
	}

	private static String getStringValue(String key, String defValue) {
		return getSp().getString(key, defValue);
	}

	private static boolean getBooleanValue(String key, boolean defValue) {
		return getSp().getBoolean(key, defValue);
	}

	private static void setValue(String key, String value) {
		// Example: with no open batch, setLastUserName begins, puts and commits at once; between
		// beginEdit and endEdit it only puts, and endEdit commits.
		boolean isAutoEdit = editor == null;
		if (isAutoEdit) {
			beginEdit();
		}
		editor.putString(key, value);
		if (isAutoEdit) {
			endEdit();
		}
	}

	private static void setValue(String key, boolean value) {
		boolean isAutoEdit = editor == null;
		if (isAutoEdit) {
			beginEdit();
		}
		editor.putBoolean(key, value);
		if (isAutoEdit) {
			endEdit();
		}
	}
}
