/*
 * Compiles a Hello class into a folder that only a class-path file names, and starts
 * MiteVikJavaStarter in a child JVM with that file. Hello proves it ran by writing "started" to
 * the path given as its first argument.
 */
package com.mitevik.lib.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs "MiteVikJavaStarter StartClass args" with -Dmitevik.starter.cpfile naming a folder
 * ("dir=...") that holds the start class, which is on no other class path.
 */
class MiteVikJavaStarterTest {

	@Test
	void startsAClassFromTheClassPathFile(@TempDir Path dir) throws Exception {
		Path source = Files.writeString(dir.resolve("Hello.java"),
				"public class Hello { public static void main(String[] a) throws Exception {"
				+ " java.nio.file.Files.writeString(java.nio.file.Path.of(a[0]), \"started\"); } }");
		Path classes = Files.createDirectory(dir.resolve("classes"));
		// getSystemJavaCompiler needs a JDK. The null streams mean standard in, out and err, and
		// run returns 0 when compilation succeeds.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString()));
		// The file holds the single line "dir=" plus the folder; the child's -cp does not include
		// that folder.
		Path cpFile = Files.writeString(dir.resolve("starter.cp"), "dir=" + classes + "\n");

		// The child gets the test's class path for the starter itself, and --add-opens lets
		// class-path code reflect into jdk.internal.loader.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED",
				"-Dmitevik.starter.cpfile=" + cpFile, "-cp", System.getProperty("java.class.path"),
				MiteVikJavaStarter.class.getName(), "Hello", dir.resolve("out.txt").toString())
				.redirectErrorStream(true).start();
		// Read before waitFor so that the child cannot stall on a full pipe; the text is the
		// failure message.
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), output);

		assertEquals("started", Files.readString(dir.resolve("out.txt")), output);
	}
}
