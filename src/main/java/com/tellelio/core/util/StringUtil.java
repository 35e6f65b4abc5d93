/*
 * hasText is false for null, empty or whitespace-only strings. The random strings use ASCII
 * letters and digits.
 */
package com.tellelio.core.util;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具类.
 */
public class StringUtil {

	public static boolean hasText(String str) {
		return StringUtils.isNotBlank(str);
	}

	public static String generateRandomString(int length) {
		return RandomStringUtils.randomAlphanumeric(length);
	}
}
