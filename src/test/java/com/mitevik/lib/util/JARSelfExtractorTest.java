/*
 * Builds a patch JAR holding JARSelfExtractor and two build folders, each with a condition.txt. It
 * runs the JAR with java -jar against an install folder that holds only lib/app.jar. The check is
 * that only the build whose condition names that file is copied.
 */
package com.mitevik.lib.util;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Runs a patch JAR in console mode as its users do ("java -jar patch.jar TARGET_FOLDER"): a build
 * folder is copied only into a target that holds the files its condition.txt lists.
 */
class JARSelfExtractorTest {

	@Test
	void copiesTheBuildWhoseConditionTheTargetMeets(@TempDir Path dir) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Without Main-Class in the manifest, java -jar would not start the JAR.
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, JARSelfExtractor.class.getName());
		Path jar = dir.resolve("patch.jar");
		try (OutputStream out = Files.newOutputStream(jar); JarOutputStream zip = new JarOutputStream(out, manifest);
				InputStream cls = JARSelfExtractor.class.getResourceAsStream("JARSelfExtractor.class")) {
			put(zip, "com/mitevik/lib/util/JARSelfExtractor.class", cls.readAllBytes());
			// b1's condition lists lib/app.jar, which the target has. b2's lists lib/other.jar,
			// which it lacks, so wrong.txt must not appear.
			put(zip, "all/b1/condition.txt", "lib/app.jar\n".getBytes());
			put(zip, "all/b1/lib/fix.txt", "fixed".getBytes());
			put(zip, "all/b2/condition.txt", "lib/other.jar\n".getBytes());
			put(zip, "all/b2/lib/wrong.txt", "wrong".getBytes());
		}
		Path target = Files.createDirectories(dir.resolve("install/lib"));
		Files.writeString(target.resolve("app.jar"), "app");
		// Standard input gets one empty line for the console mode to read as its answer.
		Path answers = Files.writeString(dir.resolve("answers.txt"), "\n");

		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-jar", jar.toString(), dir.resolve("install").toString())
				.redirectInput(answers.toFile()).redirectErrorStream(true).start();
		// The output is read fully before waitFor so that a full pipe cannot stall the child. It
		// also serves as the failure message.
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), output);

		// Build files land relative to the target, so all/b1/lib/fix.txt ends up in install/lib.
		assertEquals("fixed", Files.readString(target.resolve("fix.txt")), output);
		assertFalse(Files.exists(target.resolve("wrong.txt")));
	}

	/**
	 * Each entry is left open; the next putNextEntry closes it, and closing the stream finishes
	 * the last one.
	 */
	private static void put(JarOutputStream zip, String name, byte[] content) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
	}
}
