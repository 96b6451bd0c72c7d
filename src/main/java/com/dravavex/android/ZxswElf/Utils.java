/*
 * Date helpers for parsing and formatting strings and for day arithmetic. Parsing failures never
 * throw: parseDate falls back to the current time and parseTime returns null. getToday builds
 * midnight of the current day by formatting now as a date-only string and parsing it back with
 * parseDate.
 */
package com.dravavex.android.ZxswElf;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {

	/**
	 * 解析日期
	 * 
	 * @param dateStr
	 *            符合格式yyyy-mm-dd的日期部分字符串
	 * @return
	 */
	public static Date parseDate(String dateStr) {
		try {
			// Any of '/', '.' or '-' separates the parts. The month part is 1-based in the text
			// while Calendar months are 0-based, hence the -1. A wrong part count or a non-numeric
			// part gives the current time instead.
			String[] arr = dateStr.split("[/.-]");
			if (arr.length != 3)
				return new Date();
			Calendar cal = Calendar.getInstance();
			cal.set(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]) - 1,
					Integer.parseInt(arr[2]), 0, 0, 0);
			// Calendar.set leaves the milliseconds of the current time, so they are zeroed to get
			// an exact midnight.
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();

		} catch (Exception ex) {
			return new Date();
		}
	}

	/**
	 * 获得日期的“yyyy-MM-dd HH:mm:ss”字符串
	 * 
	 * @param date
	 * @return
	 */
	public static String formatDate(Date date) {
		return formatDate(date, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 获得日期的字符串
	 * 
	 * @param date
	 * @param pattern表示日期的字符串格式
	 * @return
	 */
	public static String formatDate(Date date, String pattern) {
		if (date == null)
			return null;
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.format(date);
	}

	/**
	 * 解析日期和时间
	 * 
	 * @param dateTimeStr
	 * @return
	 */
	public static Date parseTime(String dateTimeStr) {
		return parseTime(dateTimeStr, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 解析日期和时间
	 * 
	 * @param dateTimeStr
	 * @param pattern
	 *            日期和时间字符串的格式表示
	 * @return
	 */
	public static Date parseTime(String dateTimeStr, String pattern) {
		Date date = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			date = format.parse(dateTimeStr);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return date;
	}
	
	/**
	 * 获得当前日期。
	 * @return
	 */
	public static Date getToday() {
		String dateStr = formatDate(new Date(), "yyyy-MM-dd");
		return parseDate(dateStr);
	}
	
	/**
	 * 基于参数中的 date对象,增加指定的天数
	 * @return
	 */
	public static Date addDays(Date date, int addCount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// A negative count moves back; crossing a month or year end is handled by Calendar.
		cal.add(Calendar.DAY_OF_MONTH, addCount);
		return cal.getTime();
	}
}
