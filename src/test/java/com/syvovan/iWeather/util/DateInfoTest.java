/*
 * Checks that DateInfo turns a date into a lunar date string and an optional festival name: fixed
 * and lunar festivals, a plain day, leap months, a short last month and a date outside the
 * supported range.
 */
package com.syvovan.iWeather.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateInfoTest {

	/**
	 * Month is one-based here and shifted for Calendar; clear() zeroes the other fields, so every
	 * date is exactly noon in the default time zone.
	 */
	private static DateInfo on(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, 12, 0);
		return new DateInfo(cal.getTime());
	}

	@Test
	public void festivals() {
		DateInfo springFestival = on(2024, 2, 10);
		assertTrue(springFestival.hasFestival());
		assertEquals("春节", springFestival.festivalName());
		assertEquals("正月初一", springFestival.lunarDate());

		DateInfo nationalDay = on(2024, 10, 1);
		assertTrue(nationalDay.hasFestival());
		assertEquals("国庆节", nationalDay.festivalName());
	}

	@Test
	public void plainDayHasLunarDateOnly() {
		DateInfo info = on(2024, 8, 16);
		assertFalse(info.hasFestival());
		assertNull(info.festivalName());
		assertEquals("七月十三", info.lunarDate());
	}

	@Test
	public void leapMonthDayIsNoFestival() {
		assertEquals("闰二月初一", on(2023, 3, 22).lunarDate());
		DateInfo info = on(2009, 6, 27);
		assertEquals("闰五月初五", info.lunarDate());
		assertFalse(info.hasFestival());
		// The same day of the ordinary fifth month does give the festival, so only the leap month
		// is excluded.
		assertEquals("端午", on(2009, 5, 28).festivalName());
	}

	@Test
	public void newYearsEveInShortLastMonth() {
		DateInfo info = on(2025, 1, 28);
		// That lunar year's last month has 29 days, so its 29th, not a 30th, is the eve.
		assertEquals("腊月廿九", info.lunarDate());
		assertEquals("除夕", info.festivalName());
		assertEquals("春节", on(2025, 1, 29).festivalName());
	}

	@Test
	public void outOfRange() {
		DateInfo info = new DateInfo(new Date(-3000000000000L)); // 1874
		assertEquals("", info.lunarDate());
		assertFalse(info.hasFestival());
	}
}
