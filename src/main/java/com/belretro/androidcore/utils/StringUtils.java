/*
 * String checks, unique ids, and send times formatted in the Gregorian or the Chinese lunar
 * calendar.
 */
package com.belretro.androidcore.utils;

import android.icu.util.ChineseCalendar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 字符串工具类
 */
public class StringUtils
{
	private static final String GAN = "甲乙丙丁戊己庚辛壬癸";
	private static final String ZHI = "子丑寅卯辰巳午未申酉戌亥";
	private static final String[] LUNAR_MONTHS = { "正", "二", "三", "四", "五",
			"六", "七", "八", "九", "十", "冬", "腊" };
	private static final String[] LUNAR_DAYS = { "初", "十", "廿", "三" };
	private static final String NUMBERS = "一二三四五六七八九十";

	/**
	 * 判断字符串是否为null或去掉首尾空白后为空
	 */
	public static boolean isTrimedEmpty(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	/**
	 * 判断字符串能否转换为int，即Integer.valueOf(s)不会抛出异常
	 */
	public static boolean isNumber(String s)
	{
		try
		{
			// Accepts an optional sign; null, empty, spaced or out-of-range input such as
			// "2147483648" makes valueOf throw NumberFormatException and yields false.
			Integer.valueOf(s);
			return true;
		} catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * 生成一个新的唯一标识
	 */
	public static String getCommondId()
	{
		// A random UUID in its 36-character hyphenated form.
		return UUID.randomUUID().toString();
	}

	/**
	 * 发送时间的显示文字（秒）
	 */
	public static String friendlyTimeSeconds(boolean lunar, long seconds)
	{
		return friendlyTimeMilli(lunar, seconds * 1000);
	}

	/**
	 * 发送时间的显示文字（毫秒）：公历如 "2013-09-09 09:09"，农历如 "癸巳年八月初五 09:09"
	 */
	public static String friendlyTimeMilli(boolean lunar, long millis)
	{
		Date date = new Date(millis);
		// Both patterns use the default time zone and locale.
		String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		if (!lunar)
		{
			return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date) + " " + time;
		}
		// The Chinese calendar counts years in a 60-year cycle starting at 1 (甲子), so the
		// stem and branch come straight from that number.
		ChineseCalendar cc = new ChineseCalendar(date);
		int year = cc.get(ChineseCalendar.YEAR) - 1;
		int day = cc.get(ChineseCalendar.DAY_OF_MONTH);
		StringBuilder sb = new StringBuilder();
		// Example: cycle year 30 becomes 29, so 29 % 10 = 9 gives 癸 and 29 % 12 = 5 gives 巳, i.e.
		// 癸巳.
		sb.append(GAN.charAt(year % 10)).append(ZHI.charAt(year % 12)).append("年");
		if (cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1)
		{
			sb.append("闰");
		}
		// MONTH is 0-based, so 0 maps to 正.
		sb.append(LUNAR_MONTHS[cc.get(ChineseCalendar.MONTH)]).append("月");
		// 初十、二十、三十 are written whole; other days are a tens prefix plus a digit.
		if (day == 10)
		{
			sb.append("初十");
		} else if (day % 10 == 0)
		{
			// Day 20 gives 二十 and day 30 gives 三十.
			sb.append(NUMBERS.charAt(day / 10 - 1)).append("十");
		} else
		{
			// Examples: day 5 gives 初五, 15 gives 十五, 21 gives 廿一.
			sb.append(LUNAR_DAYS[day / 10]).append(NUMBERS.charAt(day % 10 - 1));
		}
		return sb.append(" ").append(time).toString();
	}
}
