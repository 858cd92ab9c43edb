/*
 * The constructor does all the work: it counts days from the table's first day to the given local
 * date, walks lunar years and then months (each leap month following the ordinary month of the
 * same number) to find the lunar month and day, and then picks a lunar festival or, failing that,
 * a solar one. The getters only read the stored result.
 */
package com.syvovan.iWeather.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Chinese lunar date and festival of a day, for the widgets.
 * Uses the usual lunar year table (1900-2100, 1900-01-31 being 正月初一 of 1900);
 * days outside 1900-01-31..2100-12-31 have an empty lunar date and no festival.
 */
public class DateInfo {

	/**
	 * One int per lunar year 1900-2100: bits 15..4 = months 1..12 have 30 days,
	 * low 4 bits = leap month (0 = none), bit 16 = leap month has 30 days.
	 */
	private static final int[] LUNAR_INFO = {
		0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
		0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
		0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
		0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
		0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
		0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
		0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
		0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
		0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
		0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
		0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
		0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
		0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
		0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
		0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
		0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
		0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
		0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
		0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
		0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
		0x0d520 // 2100
	};

	/**
	 * Index 0 is the first month; 腊 names the twelfth.
	 */
	private static final String[] MONTHS = {
		"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "腊"
	};
	private static final String[] DIGITS = {
		"", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"
	};

	private int lunarMonth; // 1..12, 0 when out of range
	private int lunarDay;
	/**
	 * True when the day falls in the year's leap month.
	 */
	private boolean leap;
	/**
	 * null when the day has no festival.
	 */
	private String festival;

	public DateInfo(Date date) {
		// The solar date is read in the device's time zone.
		Calendar local = Calendar.getInstance();
		local.setTime(date);
		int y = local.get(Calendar.YEAR);
		int m = local.get(Calendar.MONTH) + 1;
		int d = local.get(Calendar.DAY_OF_MONTH);
		// Days after 2100 keep lunarMonth 0 and a null festival, and solar festivals are not
		// looked up either.
		if (y > 2100) {
			return;
		}
		int offset = dayNumber(y, m, d) - dayNumber(1900, 1, 31);
		if (offset < 0) {
			return;
		}

		int year = 1900;
		// Each full lunar year is subtracted; what remains is the day index inside the found year.
		while (offset >= yearDays(year)) {
			offset -= yearDays(year);
			year++;
		}
		int info = LUNAR_INFO[year - 1900];
		int leapMonth = info & 0xf;
		int month = 1;
		while (true) {
			int days = monthDays(info, month);
			if (offset < days) {
				break;
			}
			offset -= days;
			// Example: leap month 4, with 35 days left after month 3: if month 4 has 29 days, 6
			// remain, which is under the leap month's 30, so the date is 闰四月初七.
			if (month == leapMonth) {
				days = leapDays(info);
				if (offset < days) {
					leap = true;
					break;
				}
				offset -= days;
			}
			month++;
		}
		lunarMonth = month;
		lunarDay = offset + 1;

		// Leap-month days get no lunar festival, so 闰五月初五 is not 端午.
		if (!leap) {
			// 除夕 is the last day of the twelfth month, 29 or 30, and only when the twelfth month
			// is not also the leap month.
			festival = lunarFestival(month, lunarDay,
					month == 12 && leapMonth != 12 && lunarDay == monthDays(info, 12));
		}
		// A lunar festival wins over a solar one on the same day.
		if (festival == null) {
			festival = solarFestival(m, d);
		}
	}

	public boolean hasFestival() {
		return festival != null;
	}

	/** The festival of the day, or null. */
	public String festivalName() {
		return festival;
	}

	/** The lunar month and day, like 七月十三 or 闰四月初八; "" when out of range. */
	public String lunarDate() {
		if (lunarMonth == 0) {
			return "";
		}
		String day;
		// Examples: 10 gives 初十, 15 gives 十五, 20 gives 二十, 23 gives 廿三 and 30 gives 三十.
		if (lunarDay <= 10) {
			day = "初" + DIGITS[lunarDay];
		} else if (lunarDay < 20) {
			day = "十" + DIGITS[lunarDay - 10];
		} else if (lunarDay == 20) {
			day = "二十";
		} else if (lunarDay < 30) {
			day = "廿" + DIGITS[lunarDay - 20];
		} else {
			day = "三十";
		}
		return (leap ? "闰" : "") + MONTHS[lunarMonth - 1] + "月" + day;
	}

	private static String lunarFestival(int month, int day, boolean lastDayOfYear) {
		if (lastDayOfYear) return "除夕";
		if (month == 1 && day == 1) return "春节";
		if (month == 1 && day == 15) return "元宵";
		if (month == 5 && day == 5) return "端午";
		if (month == 7 && day == 7) return "七夕";
		if (month == 8 && day == 15) return "中秋";
		if (month == 9 && day == 9) return "重阳";
		if (month == 12 && day == 8) return "腊八";
		return null;
	}

	private static String solarFestival(int month, int day) {
		// month * 100 + day packs the date into one key; October 1 becomes 1001.
		switch (month * 100 + day) {
			case 101: return "元旦";
			case 214: return "情人节";
			case 308: return "妇女节";
			case 312: return "植树节";
			case 501: return "劳动节";
			case 504: return "青年节";
			case 601: return "儿童节";
			case 701: return "建党节";
			case 801: return "建军节";
			case 910: return "教师节";
			case 1001: return "国庆节";
			case 1225: return "圣诞节";
			default: return null;
		}
	}

	/** Whole days since 1970-01-01, counted on a UTC calendar (no DST shifts). */
	private static int dayNumber(int year, int month, int day) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear drops the time of day, so the value is an exact multiple of a day and the division
		// is exact, even before 1970.
		utc.clear();
		utc.set(year, month - 1, day);
		return (int) (utc.getTimeInMillis() / 86400000L);
	}

	private static int monthDays(int info, int month) {
		// 0x10000 >> month picks the month's bit: month 1 shifts to 0x8000 and month 12 to 0x10.
		return (info & (0x10000 >> month)) != 0 ? 30 : 29;
	}

	private static int leapDays(int info) {
		// Zero for a year with no leap month, whatever bit 16 holds.
		if ((info & 0xf) == 0) return 0;
		return (info & 0x10000) != 0 ? 30 : 29;
	}

	private static int yearDays(int year) {
		int info = LUNAR_INFO[year - 1900];
		// 348 is twelve 29-day months; each 30-day month adds one, so seven of them and no leap
		// month give 355.
		int sum = 348;
		// Visits the twelve month bits from 0x8000 down to 0x10.
		for (int bit = 0x8000; bit > 0x8; bit >>= 1) {
			if ((info & bit) != 0) sum++;
		}
		return sum + leapDays(info);
	}
}
