/*
 * Runs the README's example Ant build the way the ant command does and checks the build's outputs
 * in a temporary folder: counts and version values from result.properties, the joined and copied
 * files, and the generated JSP sources.
 */
package com.mitevik.lib.ant;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the example build file of the README, which uses the project's Ant tasks.
 */
class ExampleBuildTest {

	@Test
	void exampleBuildRunsTheProjectTasks(@TempDir Path dir) throws Exception {
		// The system property names a file in the temporary folder for the build's
		// win.registry.file.
		System.setProperty("win.registry.file", dir.resolve("registry.txt").toString());
		File buildFile = new File(getClass().getResource("example-build.xml").toURI());
		Project project = new Project();
		// ant.file and work.dir are set as user properties before init and parsing, as the command
		// line would set them, so the build file can use them.
		project.setUserProperty("ant.file", buildFile.getAbsolutePath());
		project.setUserProperty("work.dir", dir.toString());
		project.init();
		ProjectHelper.configureProject(project, buildFile);
		// Only the default target runs; the other targets run only if it depends on them.
		project.executeTarget(project.getDefaultTarget());

		Properties result = new Properties();
		try (InputStream in = Files.newInputStream(dir.resolve("result.properties"))) {
			result.load(in);
		}
		// The build writes result.properties; each value checked here comes from one of the
		// project's tasks.
		assertEquals("2", result.getProperty("copied.count"));
		assertEquals("firstsecond", Files.readString(dir.resolve("joined.txt")));
		assertTrue(Files.exists(dir.resolve("out/sub/b.txt.done")));
		assertEquals("11.0", result.getProperty("major.minor"));
		assertEquals("true", result.getProperty("is.newer"));
		assertEquals("11.5", result.getProperty("tk.build"));
		assertEquals("LMA11.0", result.getProperty("tk.folder"));
		assertEquals("11.0", result.getProperty("reg.version"));
		assertTrue(Files.exists(dir.resolve("jspc/org/apache/jsp/first_jsp.java")));
		assertTrue(Files.exists(dir.resolve("jspc/org/apache/jsp/second_jsp.java")));
	}
}
