/*
 * Holds a start and end date for a bonus view in static fields, so they are shared across the
 * process, kept only in memory, and null until set.
 */
package com.dravavex.android.ZxswElf;

import java.util.Date;

public class ViewState {
	public static final String PRE_NAME = "ViewState";
	private static Date bonusDtStart;
	private static Date bonusDtEnd;

	public static Date getBonusDtStart() {
		return bonusDtStart;
	}
	public static Date getBonusDtEnd() {
		return bonusDtEnd;
	}
	public static void setBonusDtStart(Date value) {
		bonusDtStart = value;
	}
	public static void setBonusDtEnd(Date value) {
		bonusDtEnd = value;
	}
}
