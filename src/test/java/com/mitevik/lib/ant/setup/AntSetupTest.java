package com.mitevik.lib.ant.setup;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs a self-extracting setup JAR as its users do, headless, from the folder to install into:
 * "java -cp setup.jar:... AntSetup -ant install.xml -res patch.properties -headless". The Ant file
 * in the JAR copies its payload to target.home and writes through SetupLogger.
 */
class AntSetupTest {

	@Test
	void extractsTheJarAndRunsItsAntFileOnTheCurrentFolder(@TempDir Path dir) throws Exception {
		Path jar = dir.resolve("setup.jar");
		try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
			for (String cls : new String[] {"AntSetup", "SetupLogger", "SetupShowMessageTask"}) {
				put(zip, "com/mitevik/lib/ant/setup/" + cls + ".class",
						AntSetup.class.getResourceAsStream(cls + ".class").readAllBytes());
			}
			put(zip, "patch.properties", "patch.msg.extractingFiles=Extracting files...\n".getBytes());
			put(zip, "payload/readme.txt", "installed".getBytes());
			put(zip, "install.xml", ("<project default='install'>"
					+ "<taskdef name='msg' classname='com.mitevik.lib.ant.setup.SetupShowMessageTask'/>"
					+ "<target name='install'><copy todir='${target.home}'><fileset dir='${temp.home}/payload'/></copy>"
					+ "<msg message='Patch installed' idproperty='done'/></target></project>").getBytes());
		}
		Path target = Files.createDirectory(dir.resolve("install"));

		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", jar + File.pathSeparator + System.getProperty("java.class.path"),
				AntSetup.class.getName(), "-ant", "install.xml", "-res", "patch.properties", "-headless")
				.directory(target.toFile()).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), output);

		assertEquals("installed", Files.readString(target.resolve("readme.txt")));
		assertTrue(output.contains("Extracting files...") && output.contains("Patch installed"), output);
	}

	@Test
	void takesTheDocumentedResourceNameAndRemovesItsTemporaryFolder(@TempDir Path dir) throws Exception {
		Path jar = dir.resolve("setup.jar");
		try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
			for (String cls : new String[] {"AntSetup", "SetupLogger", "SetupShowMessageTask"}) {
				put(zip, "com/mitevik/lib/ant/setup/" + cls + ".class",
						AntSetup.class.getResourceAsStream(cls + ".class").readAllBytes());
			}
			put(zip, "patch.properties", "patch.msg.extractingFiles=Extracting files...\n".getBytes());
			put(zip, "install.xml", "<project default='install'><target name='install'/></project>".getBytes());
		}
		Path tmp = Files.createDirectory(dir.resolve("tmp"));

		// "-res /patch.properties" as the usage of AntSetup shows it
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Djava.io.tmpdir=" + tmp, "-cp", jar + File.pathSeparator + System.getProperty("java.class.path"),
				AntSetup.class.getName(), "-ant", "install.xml", "-res", "/patch.properties", "-headless")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), output);

		assertTrue(output.contains("Extracting files..."), output);
		try (Stream<Path> left = Files.list(tmp)) {
			assertEquals(List.of(), left.filter(f -> f.getFileName().toString().startsWith("AntSetup")).toList(), output);
		}
	}

	private static void put(ZipOutputStream zip, String name, byte[] content) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
	}
}
