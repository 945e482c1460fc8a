package com.mitevik.lui.servlet;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The first login's guess of the time zone from the browser's offset (minutes behind GMT).
 */
class TimeZoneUtilTest {

	@Test
	void sixHoursAheadOfGmtFindsAZoneOfThatOffset() {
		String id = TimeZoneUtil.getIdOfFirstTimeZoneWithOffset(-360);
		assertEquals(6 * 60 * 60 * 1000, TimeZone.getTimeZone(id).getRawOffset());
	}
}
