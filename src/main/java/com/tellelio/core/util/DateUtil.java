/*
 * Date formatting and parsing helpers built on SimpleDateFormat.
 */
package com.tellelio.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类.
 */
public class DateUtil {

	public static final String LONG_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static String formatDate(Date date, String pattern) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String dateToStrLong(Date date) {
		return formatDate(date, LONG_PATTERN);
	}

	/**
	 * 将yyyy-MM-dd HH:mm:ss格式的字符串转为日期，格式不符时返回null.
	 */
	public static Date strToDateLong(String str) {
		try {
			// Parsing is lenient, so a part out of range such as month 13 rolls over instead of
			// failing. Text after a valid prefix is ignored, and a null string throws.
			return new SimpleDateFormat(LONG_PATTERN).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 以指定格式取得当前时间.
	 */
	public static String getUserDate(String pattern) {
		return formatDate(new Date(), pattern);
	}
}
