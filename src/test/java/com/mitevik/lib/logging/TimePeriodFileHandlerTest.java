package com.mitevik.lib.logging;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A handler made without folder, prefix or suffix writes to the file named by the date alone.
 */
class TimePeriodFileHandlerTest {

	@Test
	void handlerWithoutPrefixOrSuffixNamesItsFileByTheDate() throws Exception {
		File file = new File(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		File named = new File("null" + file.getName() + "null");
		try {
			TimePeriodFileHandler handler = new TimePeriodFileHandler(TimePeriodFileHandler.TimePeriod.DAILY, DailyFileHandler.LOG_TIMESTAMP_FORMAT);
			handler.publish(new LogRecord(TimePeriodFileHandler.ALWAYS, "written"));
			handler.close();
			assertTrue(file.isFile());
		} finally {
			file.delete();
			named.delete();
		}
	}
}
