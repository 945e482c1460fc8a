package com.mitevik.lib.win;

import java.io.File;

import com.sun.security.auth.module.UnixSystem;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs "IsWindowsAdminQueryTool" in its own JVM: the exit status is 1 for an administrator (the
 * lsoftlib stand-in: effective uid 0) and 0 otherwise, the way round its callers read it.
 */
class IsWindowsAdminQueryToolTest {

	@Test
	void exitStatusTellsWhetherTheUserIsAdmin() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
				IsWindowsAdminQueryTool.class.getName()).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());

		assertEquals(new UnixSystem().getUid() == 0 ? 1 : 0, p.waitFor(), output);
		assertEquals("", output); // an error (no native library) would also exit with 1
	}
}
