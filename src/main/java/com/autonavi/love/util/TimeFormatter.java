/*
 * Turns times and birthdays into display text: relative labels, the clock time for list headers,
 * day boundaries, days since a time in seconds, and the constellation and age of a yyyy-MM-dd
 * birthday. formatTime builds on getDayStart and getPreviousDayStart, and both birthday methods go
 * through parseBirthday, which maps a null or unreadable string to null.
 */
package com.autonavi.love.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

	/**
	 * Spans in milliseconds. DAY assumes 24-hour days, so getDaysSince counts elapsed spans, not
	 * calendar days.
	 */
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/** Birthdays are held as yyyy-MM-dd. */
	private static final String BIRTHDAY_PATTERN = "yyyy-MM-dd";

	/** Index 0 and 12 are both 摩羯座, so a month can look one sign ahead. */
	private static final String[] CONSTELLATIONS = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
			"巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座" };
	/** First day of the next sign in each month. */
	private static final int[] CONSTELLATION_START_DAYS = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };

	/**
	 * Label of a time in milliseconds relative to now: 刚刚, N分钟前, 今天 HH:mm, 昨天 HH:mm,
	 * MM月dd日 HH:mm within this year, else yyyy年MM月dd日.
	 */
	public static String formatTime(long ms) {
		long now = System.currentTimeMillis();
		long diff = now - ms;
		// A future time gives a negative diff and also reads 刚刚. Example: 30 minutes ago gives a
		// diff of 1,800,000 and the label 30分钟前.
		if (diff < MINUTE) {
			return "刚刚";
		}
		if (diff < HOUR) {
			return diff / MINUTE + "分钟前";
		}
		Date time = new Date(ms);
		// Past an hour the calendar decides. Example: at 01:30, a time at 23:50 the night before
		// is before today's midnight but not before yesterday's, so it reads 昨天 23:50.
		if (!time.before(getDayStart(now))) {
			return new SimpleDateFormat("今天 HH:mm", Locale.CHINA).format(time);
		}
		if (!time.before(getPreviousDayStart(now))) {
			return new SimpleDateFormat("昨天 HH:mm", Locale.CHINA).format(time);
		}
		// The new Calendar holds the current time, so this year is read before setTime moves it.
		Calendar calendar = Calendar.getInstance();
		int thisYear = calendar.get(Calendar.YEAR);
		calendar.setTime(time);
		if (calendar.get(Calendar.YEAR) == thisYear) {
			return new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(time);
		}
		return new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(time);
	}

	/**
	 * The refresh time shown in a list header.
	 */
	public static String getCurrentTime() {
		return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());
	}

	/**
	 * Local midnight of the day holding ms.
	 */
	public static Date getDayStart(long ms) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(ms);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Local midnight of the day before the day holding ms.
	 */
	public static Date getPreviousDayStart(long ms) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getDayStart(ms));
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar.getTime();
	}

	/**
	 * Whole days from a time in seconds until now.
	 */
	public static int getDaysSince(long seconds) {
		// The multiplication is done in long so large second values do not overflow int. The
		// division truncates, so 47 hours ago gives 1.
		return (int) ((System.currentTimeMillis() - seconds * 1000L) / DAY);
	}

	/**
	 * The constellation of a birthday, a name ending in "座"; "星座" when the birthday can't be
	 * read.
	 */
	public static String getConstellation(String birthday) {
		Calendar calendar = parseBirthday(birthday);
		if (calendar == null) {
			return "星座";
		}
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Months are 0-based. Example: day 20 of January (start 20) is not before 20, so index 1,
		// 水瓶座; day 25 of December (month 11, start 22) reaches index 12, the second 摩羯座.
		return day < CONSTELLATION_START_DAYS[month] ? CONSTELLATIONS[month] : CONSTELLATIONS[month + 1];
	}

	/**
	 * Age in full years on the day of the call; "" when the birthday can't be read.
	 */
	public static String getAge(String birthday) {
		Calendar birth = parseBirthday(birthday);
		if (birth == null) {
			return "";
		}
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		int todayMonth = today.get(Calendar.MONTH);
		int birthMonth = birth.get(Calendar.MONTH);
		// The year difference drops by one while this year's birthday is still ahead, e.g. same
		// month, today day 14 and birth day 15.
		if (todayMonth < birthMonth
				|| (todayMonth == birthMonth && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return String.valueOf(age);
	}

	private static Calendar parseBirthday(String birthday) {
		if (birthday == null) {
			return null;
		}
		try {
			Calendar calendar = Calendar.getInstance();
			// SimpleDateFormat is lenient by default, so out-of-range parts such as month 13 roll
			// over rather than fail; only text that doesn't fit the pattern throws ParseException.
			calendar.setTime(new SimpleDateFormat(BIRTHDAY_PATTERN, Locale.CHINA).parse(birthday));
			return calendar;
		} catch (ParseException e) {
			return null;
		}
	}
}
