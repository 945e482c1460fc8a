package com.mitevik.lib.ant.setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JWindow;

import org.apache.tools.ant.Main;

/**
 * Standalone Java application for installing or uninstalling something with Ant.
 * The JAR this class is started from is extracted to a temporary directory and
 * the given Ant file from it is run.<br>
 * Call this class with arg "-ant ANT_FILE -res RESOURCE_FILE [-headless]".<br>
 * Example:<br>
 * - For setting up an installation:<br>
 * <code>AntSetup.exe -ant install.xml -res /patch.properties</code><br>
 * - For removing an installation:<br>
 * <code>AntSetup.exe -ant uninstall.xml -res /patch.properties -headless</code><br>
 * The install/uninstall process is run on the directory from where the
 * program was called.
 */
public class AntSetup {

  /**
   * If we run on Windows and should load the lsoftlib.dll library.
   */
  private static final boolean RUN_ON_WINDOWS = System.getProperty("os.name").contains("Windows");

  /**
   * Main entry point.
   * 
   * @param args
   *          arg "-ant ANT_FILE -res RESOURCE_FILE [-headless]".<br>
   *          Examples:<br>
   *          Install: <code>AntSetup.jar -ant install.xml -res /patch.properties</code><br>
   *          Uninstall: <code>AntSetup.jar -ant uninstall.xml -res /patch.properties</code>
   */
  public static void main(String[] args) {
    AntSetup setup = new AntSetup();

    Properties resourcesProps = null;
    String antFile = null;
    boolean headless = false;
    for (int i = 0; i < args.length; i++) {
      // A flag needs a following value, so a trailing "-ant" is ignored. A repeated flag overrides
      // the earlier one.
      if ("-ant".equalsIgnoreCase(args[i]) && i < (args.length - 1)) {
        // Next arg is ant file
        antFile = args[++i];
      } else if ("-res".equalsIgnoreCase(args[i]) && i < (args.length - 1)) {
        // Next arg is resources properties file, load its values
        resourcesProps = setup.getProperties(args[++i]);
      } else if ("-headless".equalsIgnoreCase(args[i])) {
        headless = true;
      }
    }

    // Only the Ant file is checked; without it nothing is extracted or run.
    if (antFile == null) {
      System.out.println("Usage: AntSetup -ant ANT_FILE -res RESOURCE_FILE [-headless]");
      return;
    }
    setup.doSetup(setup.getJarFileName(), antFile, resourcesProps, headless);
  }

  /**
   * Returns the file name for the JAR from where this class was loaded.
   */
  private String getJarFileName() {
    String mainClassName = getClass().getName();
    mainClassName = mainClassName.replace('.', '/');
    String url = ClassLoader.getSystemResource(mainClassName + ".class").toString();
    // Only encoded spaces are turned back into spaces; other URL escapes stay in the path.
    if (url.contains("%20")) {
      // Turn "%20" into space
      url = url.replaceAll("%20", " ");
    }
    // Cuts the "jar:file:" prefix and everything from "!/" on. On Windows one more character, the
    // slash before the drive letter, goes too: "jar:file:/C:/a/x.jar!/p/A.class" gives
    // "C:/a/x.jar".
    url = url.substring("jar:file:".length() + (RUN_ON_WINDOWS ? 1 : 0), url.indexOf("!/"));
    return url;
  }

  /**
   * Fetches properties from a file in the JAR.
   * 
   * @param propertiesFile File version: /package/package/file.properties. JAR version: /file.properties
   */
  private Properties getProperties(String propertiesFile) {
    // The slash makes the name resolve from the classpath root, not from this class's package.
    InputStream in = this.getClass().getResourceAsStream(propertiesFile.startsWith("/") ? propertiesFile : "/" + propertiesFile);
    Properties props = new Properties();
    try {
      props.load(in);
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return props;
  }

  /**
   * Runs the setup from the given JAR file.
   * 
   * @param jarFile
   *          The JAR file for the installation/uninstallation.
   * @param antFile
   *          The ant file for performing the install or uninstall actions. It is
   *          located inside 'jarFile'.
   * @param resourcesProperties
   *          Loaded resources properties in 'jarFile'.
   * @param headless
   *          If headless VM or not.
   */
  public void doSetup(String jarFile, String antFile, Properties resourcesProperties, boolean headless) {
    File extractedFolder = null;
    final int[] antExitCode = {0};
    try {
      extractedFolder = extractJar(jarFile, resourcesProperties, headless);
      if (extractedFolder == null) {
        // The extraction error was printed; the setup ends as failed.
        System.exit(1);
      }

      // System.load needs an absolute path on disk, so the library is loaded from the extracted
      // copy.
      if (RUN_ON_WINDOWS) {
        // Load the native library shipped in the JAR.
        System.load(new File(extractedFolder, "lsoftlib.dll").getAbsolutePath());
      }

      // Execute on the directory we were called from
      String currentDir = new File(".").getAbsoluteFile().getParent();

      // Set up Ant main().
      String[] args = {
        // quiet
        "-q",
        // build.xml full name
        "-f", new File(extractedFolder, antFile).getAbsolutePath(),
        // logger
        "-logger", "com.mitevik.lib.ant.setup.SetupLogger",
        // headless
        "-Dheadless=" + headless,
        // where to find the extracted files, including the ant file
        "-Dtemp.home=" + extractedFolder.getAbsolutePath(),
        // where to make the changes
        "-Dtarget.home=" + currentDir
      };
      
      // Start it. Ant's exit is held back until the temporary directory is removed.
      new Main() {
        @Override
        protected void exit(int exitCode) {
          antExitCode[0] = exitCode;
        }
      }.startAnt(args, null, null);

    } finally {
      // The temporary directory is removed whether Ant finished normally or threw.
      if (extractedFolder != null && !removeDir(extractedFolder)) {
        System.out.println("Could not remove temporary directory " + extractedFolder);
      }
    }
    System.exit(antExitCode[0]);
  }

  /**
   * Extracts the JAR to a temporary directory. That directory will be used as
   * base-dir for Ant.
   * 
   * @param jarFile The JAR file for the installation/uninstallation.
   * @param resProps Resources with the message to show while extracting.
   * @param headless If headless VM or not.
   * @return The directory where the JAR was extracted, or null if extraction failed.
   */
  private File extractJar(String jarFile, Properties resProps, boolean headless) {
    JWindow msgWindow = null;

    // In headless mode no Swing window is created; the message goes to standard output.
    if (headless) {
      System.out.println(resProps.getProperty("patch.msg.extractingFiles"));
    } else {
      // Show a message window while extracting
      msgWindow = SetupShowMessageTask.createMessageWindow(resProps.getProperty("patch.msg.extractingFiles"));
      msgWindow.setVisible(true);
    }

    File tempDir = null;
    ZipFile jar = null;
    try {
      // createTempFile reserves a unique name; the file is then deleted and recreated as a
      // directory of that name.
      tempDir = File.createTempFile("AntSetup", null);
      Files.delete(tempDir.toPath());
      Files.createDirectory(tempDir.toPath());

      // One buffer serves every entry.
      byte[] buffer = new byte[4096];
      jar = new ZipFile(jarFile);
      for (Enumeration<? extends ZipEntry> en = jar.entries(); en.hasMoreElements();) {
        ZipEntry entry = en.nextElement();
        // Folders are created from the paths of file entries below, so directory entries need no
        // handling.
        if (entry.isDirectory()) {
          // Skip directory entries
          continue;
        }
        String name = entry.getName();

        InputStream in = null;
        FileOutputStream out = null;
        try {
          in = jar.getInputStream(entry);

          // Use ZipEntries name as relative path
          File outFile = new File(tempDir, name);
          // Keep the entry's modification time for the extracted file
          Date date = new Date(entry.getTime());

          // Create necessary directories first
          File parent = new File(outFile.getParent());
          if ((parent != null) && !parent.exists()) {
            Files.createDirectories(parent.toPath());
          }

          out = new FileOutputStream(outFile);
          // Copies in 4096 byte chunks until read returns end of stream.
          while (true) {
            int read = in.read(buffer, 0, buffer.length);
            if (read <= 0) {
              break;
            }
            out.write(buffer, 0, read);
          }
          Files.setLastModifiedTime(outFile.toPath(), FileTime.from(date.toInstant()));
        } finally {
          try {
            in.close();
          } catch (Exception e) {
            // IGNORE
          }
          try {
            out.close();
          } catch (Exception e) {
            // IGNORE
          }
        }
      }
    } catch (IOException ioe) {
      System.out.println("Error extracting JAR file: " + ioe);
      if (tempDir != null) {
        removeDir(tempDir);
        tempDir = null;
      }
    } finally {
      try {
        jar.close();
      } catch (Exception e) {
        // IGNORE
      }
    }

    // The window also goes away after an extraction error, since IOException is caught above.
    if (msgWindow != null) {
      // Remove the message
      msgWindow.setVisible(false);
      msgWindow.dispose();
    }

    // After an extraction error this is null; the partly filled directory was removed.
    return tempDir;
  }

  /**
   * Deletes depth first. Stops at the first entry that cannot be removed and returns false,
   * leaving the rest.
   */
  private boolean removeDir(File path) {
    File[] list = path.listFiles();
    if (list != null) {
      for (File f : list) {
        boolean remove = f.isDirectory() ? removeDir(f) : f.delete();
        if (!remove) {
          return false;
        }
      }
    }
    return path.delete();
  }
}
