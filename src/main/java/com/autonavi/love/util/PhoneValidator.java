/*
 * Checks a phone string with matches(), which must cover the whole string, so any extra character
 * such as a +86 prefix fails; null is rejected first.
 */
package com.autonavi.love.util;

import java.util.regex.Pattern;

public class PhoneValidator {

	/** An 11-digit mobile number: 1 followed by ten digits. */
	private static final Pattern MOBILE = Pattern.compile("1\\d{10}");

	/**
	 * Callers strip a +86 prefix, dashes and spaces first.
	 */
	public static boolean isValidPhone(String phone) {
		return phone != null && MOBILE.matcher(phone).matches();
	}
}
