package com.mitevik.lui.model;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Writes a time as an ISO string with DateUtil and reads it back.
 */
class DateUtilTest {

	@Test
	void isoStringOfAZoneWithAHalfHourOffsetReadsBackTheSameTime() throws Exception {
		ZonedDateTime time = ZonedDateTime.of(2012, 11, 26, 13, 50, 19, 0, ZoneId.of("Asia/Kolkata"));
		assertEquals(time.toInstant().toEpochMilli(), DateUtil.getMilliSecondsFromISOString(DateUtil.getISOString(time)));
	}
}
