package com.mitevik.lib.debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs "SystemDebugger memory LOG socket 0 1" against a child JVM that listens for JDWP on
 * localhost:8000 and runs a MemoryDebugger: after its minute's sleep the debugger reads the
 * target's total memory at the MemoryDebugger breakpoint and, being over the threshold of 0 MB,
 * appends the target's thread stacks to LOG. It loops until interrupted.
 */
class SystemDebuggerTest {

	/** The debugged program: a MemoryDebugger, woken every 200 ms instead of once a minute. */
	public static class Target {
		public static void main(String[] args) throws Exception {
			MemoryDebugger debugger = new MemoryDebugger();
			debugger.initialize(null);
			System.out.println("ready");
			while (true) {
				Thread.sleep(200);
				synchronized (debugger) {
					debugger.notifyAll();
				}
			}
		}
	}

	@Test
	@Timeout(180)
	void logsTheTargetsMemoryAndThreads(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("memory.log");
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Process target = startTarget(Target.class, dir);
		try {
			System.setOut(new PrintStream(out, true));
			Thread debugger = new Thread(() -> SystemDebugger.main(new String[] {"memory", log.toString(), "socket", "0", "1"}));
			debugger.start();
			while (debugger.isAlive() && !(Files.exists(log) && Files.readString(log).contains("VM resumed"))) {
				Thread.sleep(500);
			}
			debugger.interrupt();
			debugger.join();
		} finally {
			System.setOut(stdout);
			target.destroyForcibly().waitFor();
		}

		assertTrue(out.toString().matches("(?s).*Memory: [1-9][0-9]* \\(threshold: 0\\).*Disconnected.*"), out.toString());
		assertTrue(Files.readString(log).contains(MemoryDebugger.class.getName() + ".run():57"), Files.readString(log));
	}

	/** Starts mainClass in a JVM with JDWP on localhost:8000 and waits until it prints "ready". */
	static Process startTarget(Class<?> mainClass, Path dir) throws Exception {
		Path output = dir.resolve("target.out");
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=localhost:8000",
				"-cp", System.getProperty("java.class.path"), mainClass.getName())
				.redirectErrorStream(true).redirectOutput(output.toFile()).start();
		while (!Files.readString(output).contains("ready")) {
			if (!p.isAlive()) {
				throw new IllegalStateException("debug target ended: " + Files.readString(output));
			}
			Thread.sleep(100);
		}
		return p;
	}
}
