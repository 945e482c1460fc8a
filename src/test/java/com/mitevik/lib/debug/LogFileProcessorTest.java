/*
 * Runs LogFileProcessor.main on a four-line log and checks that both lines holding
 * TrackingEventManager are dropped, whether the name is mid-line or at the start, and that the
 * other lines keep their order.
 */
package com.mitevik.lib.debug;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs the command-line tool on a log: "LogFileProcessor infile outfile".
 */
class LogFileProcessorTest {

	@Test
	void dropsTrackingEventManagerLines(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("lui.log");
		Path out = dir.resolve("clean.log");
		Files.writeString(in, "start\n12:00 [main]: TrackingEventManager sent 3 events\n"
				+ "TrackingEventManager going to sleep\nend\n");

		// The tool gets both paths as plain strings and creates the output file itself; the test
		// writes only the input.
		LogFileProcessor.main(new String[] {in.toString(), out.toString()});

		assertEquals(List.of("start", "end"), Files.readAllLines(out));
	}
}
