/*
 * Swaps in a buffer for System.out while main runs and restores it in finally, even if main
 * throws; 1970-01-02 is one day after the epoch, 24 × 60 × 60 × 1000 = 86400000 ms.
 */
package com.mitevik.lui.model;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs "LoginStatusProcessor yyyy-MM-dd", which prints the date's epoch milliseconds in GMT.
 */
class LoginStatusProcessorTest {

	@Test
	void printsEpochMillisOfTheGmtDate() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			LoginStatusProcessor.main(new String[] {"1970-01-02"});
		} finally {
			System.setOut(stdout);
		}
		assertEquals("86400000", printed.toString().trim());
	}
}
