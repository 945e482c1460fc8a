package com.mitevik.lib.debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import com.mitevik.lui.hosted.model.it030.ListContainer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs "ThreadMonitorDebugger" against a child JVM with JDWP on localhost:8000 that calls a
 * ListContainer: the debugger picks up the first instance entered and prints the method entries
 * on it. It ends when the target JVM goes away.
 */
class ThreadMonitorDebuggerTest {

	/** The debugged program: calls a method of one ListContainer every 200 ms. */
	public static class Target {
		public static void main(String[] args) throws Exception {
			ListContainer container = ListContainer.createListContainer();
			System.out.println("ready");
			while (true) {
				Thread.sleep(200);
				container.ismQuickLoginAllowed();
			}
		}
	}

	@Test
	@Timeout(60)
	void printsTheMethodEntriesOfAListContainer(@TempDir Path dir) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Process target = SystemDebuggerTest.startTarget(Target.class, dir);
		try {
			System.setOut(new PrintStream(out, true));
			Thread debugger = new Thread(() -> ThreadMonitorDebugger.main(new String[0]));
			debugger.start();
			while (debugger.isAlive() && !out.toString().contains("method entry: " + ListContainer.class.getName() + ".ismQuickLoginAllowed")) {
				Thread.sleep(200);
			}
			target.destroyForcibly().waitFor();
			debugger.join();
		} finally {
			System.setOut(stdout);
			target.destroyForcibly().waitFor();
		}

		assertTrue(out.toString().matches("(?s)Connected to VM.*added instance of " + ListContainer.class.getName() + ".*method entry: .*ListContainer.ismQuickLoginAllowed.*"), out.toString());
	}
}
