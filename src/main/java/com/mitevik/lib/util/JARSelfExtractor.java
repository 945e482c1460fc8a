/*
 * Self-extracting patch installer: main finds the JAR this class was loaded from, and extract
 * unpacks every entry except its own class file and the manifest into a new temporary directory,
 * then runs the whole update from there. Before copying, it checks that the installed build is one
 * the patch accepts, optionally asks for confirmation and takes the target folder from a dialog or
 * the argument. The Windows check asks RegMan.exe about the registry; on other systems the check
 * reads version files in the target folder. Files are then copied from per-OS, per-build
 * subfolders whose condition.txt matches the target, build markers are updated only when every
 * file was replaced, and the temporary directory is removed on every exit path. Messages go to
 * Swing dialogs when no target argument is given; otherwise they go to the console, where each one
 * waits for ENTER.
 */
package com.mitevik.lib.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class JARSelfExtractor
{
	/**
	 * An argument selects console mode with that folder as target, and no argument selects GUI
	 * mode; getJarFileName must run before extract because it also sets mMyClassName.
	 */
	public static void main(String[] args)
	{
		final JARSelfExtractor e = new JARSelfExtractor();
		final String jarName = e.getJarFileName();
		e.extract(jarName, args.length > 0 ? args[0] : null);
		System.exit(0);
	}

	/**
	 * Entry path of this class inside the JAR, such as
	 * com/mitevik/lib/util/JARSelfExtractor.class; extract skips exactly this entry.
	 */
	private String mMyClassName;
	/**
	 * One copy buffer shared by unpacking and copyFile, so one instance must not run two copies at
	 * once.
	 */
	private byte[] mBuffer = new byte[4096];
	/**
	 * Set by copyFile when an existing target file cannot be deleted; it is never cleared, and
	 * once set it blocks the build marker update and the end message.
	 */
	private boolean mSomeNotReplaced;
	/**
	 * True when no target location was given; showMessage and executeShowConfirmation read it to
	 * choose dialogs or the console.
	 */
	private boolean mUseGUI;

	private static final String MANIFEST = "META-INF/MANIFEST.MF";
	/**
	 * Control files in the unpacked temp directory: condition.txt sits in each build folder, and
	 * the other three sit at the top level.
	 */
	private static final String CONDITION_FILE_NAME = "condition.txt";
	private static final String START_MESSAGE_FILE_NAME = "start.txt";
	private static final String END_MESSAGE_FILE_NAME = "end.txt";
	private static final String UPDATEABLE_BUILD_LIST_FILE_NAME = "builds.txt";

	private static final String LINEBREAK = "\n";
	private static final int ERROR_MESSAGE = 0;
	private static final int INFO_MESSAGE = 1;

	/**
	 * Registry control files live in the registry subfolder and are read only when running on
	 * Windows.
	 */
	private static final String REGISTRY_FOLDER_NAME = "registry";
	private static final String REGISTRY_SET_KEYS_FILE_NAME = "setKeys.txt";
	private static final String REGISTRY_APP_BUILD_KEY_FILE_NAME = "appBuildKey.txt";
	private static final String REGWRITE_FILE_NAME = "RegMan.exe";

	/**
	 * Version control files live in versionFiles and are read on other systems; the file names
	 * they list are resolved against the target folder.
	 */
	private static final String VERSION_FILES_FOLDER_NAME = "versionFiles";
	private static final String VERSION_FILES_SET_KEYS_FILE_NAME = "setVersions.txt";
	private static final String APP_BUILD_VERSION_FILE_NAME = "appBuildVersionFile.txt";

	private final String mOsName = System.getProperty("os.name");
	/**
	 * Chooses between the registry and folder build checks and updates, and makes getJarFileName
	 * drop the slash before the drive letter.
	 */
	private final boolean mRunOnWindows = mOsName.contains("Windows");

	private String getJarFileName()
	{
		mMyClassName = getClass().getName().replace('.', '/') + ".class";
		String clName = ClassLoader.getSystemResource(mMyClassName).toString().replaceAll("%20", " ");
		// Example: on Windows "jar:file:/C:/apps/patch%201.jar!/com/..." becomes "C:/apps/patch
		// 1.jar", and elsewhere "jar:file:/opt/p.jar!/..." becomes "/opt/p.jar"; only %20 is
		// decoded, and without a "!/" the substring call throws.
		return clName.substring("jar:file:".length() + (mRunOnWindows ? 1 : 0), clName.indexOf("!/"));
	}

	/**
	 * Extract JAR file to target location. If targetLocation is null, a GUI is shown
	 * to ask for the rest of information. Otherwise, everything is presumed to be correct as specified
	 * and progress is printed to standard out.
	 * @param jarName
	 * @param targetLocation
	 */
	public void extract(String jarName, String targetLocation)
	{
		mUseGUI = targetLocation == null;
		final File f = new File(jarName);
		File td = null;
		try
		{
			// createTempFile reserves a unique name, and deleting that file and making a directory
			// under the same name gives a private work folder.
			td = File.createTempFile("JARSelfExtractor", null);
			td.delete();
			td.mkdir();
			ZipFile zf = null;
			try
			{
				zf = new ZipFile(f);
				for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();)
				{
					final ZipEntry ze = (ZipEntry)e.nextElement();
					if (ze.isDirectory()) continue;
					final String name = ze.getName();
					// The manifest is skipped whatever its letter case, the own class only on an
					// exact match; all control files are unpacked with the payload.
					if (!mMyClassName.equals(name) && !MANIFEST.equals(name.toUpperCase()))
					{
						InputStream in = null;
						FileOutputStream out = null;
						try
						{
							in = zf.getInputStream(ze);
							final File file = new File(td, name);
							final Date lastmod = new Date(ze.getTime());
							final File dirTree = new File(file.getParent());
							if (dirTree != null && !dirTree.exists()) dirTree.mkdirs();
							out = new FileOutputStream(file);
							// read returns -1 at the end of the entry, which ends the loop; the
							// entry's timestamp is applied afterwards.
							for (int n; 0 < (n = in.read(mBuffer, 0, mBuffer.length));) out.write(mBuffer, 0, n);
							file.setLastModified(lastmod.getTime());
						}
						finally
						{
							try { in.close(); }
							catch (Exception ign) {}
							try { out.close(); }
							catch (Exception ign) {}
						}
					}
				}
			}
			finally
			{
				try { zf.close(); }
				catch (Exception ign) {}
			}

			// On Windows the build check comes before any prompt, since it needs no target; this
			// return, like the later ones, still passes through the finally that deletes the temp
			// directory.
			if (mRunOnWindows && !checkCurrentBuildInWindowsRegistry(td))
			{
				showMessage("Incorrect Patch Version", "This patch can not be used to update the currently installed version." + LINEBREAK + LINEBREAK + "No files will be copied.", INFO_MESSAGE);
				return;
			}

			// The first line of start.txt is the title and the remaining lines are the message; an
			// empty file shows nothing and the run continues.
			final File confirmation = new File(td, START_MESSAGE_FILE_NAME);
			if (confirmation.exists())
			{
				final BufferedReader reader = new BufferedReader(new FileReader(confirmation));
				final String title;
				final String message;
				try
				{
					title = reader.readLine();
					message = title != null ? readTextFromStream(reader) : null;
				}
				finally
				{
					reader.close();
				}
				if (title != null)
				{
					if (!executeShowConfirmation(title, message))
					{
						return;
					}
				}
			}

			File target;
			if (mUseGUI)
			{
				final JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File("."));
				chooser.setDialogType(JFileChooser.OPEN_DIALOG);
				chooser.setDialogTitle("Select destination directory");
				chooser.setMultiSelectionEnabled(false);
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

				// Cancelling the chooser ends the run without copying.
				if (chooser.showDialog(null, "Select") != JFileChooser.APPROVE_OPTION)
					return;
				target = chooser.getSelectedFile();
			} else {
				target = new File(targetLocation);
			}

			// On other systems the check needs the chosen target, because the installed build is
			// read from a file inside it.
			if (!mRunOnWindows && !checkCurrentBuildInFolder(td, target))
			{
				showMessage("Incorrect Patch Version", "This patch can not be used to update the version in folder '" + target.getAbsolutePath() + "'." + LINEBREAK + LINEBREAK + "No files will be copied.", INFO_MESSAGE);
				return;
			}

			boolean anyDone = false;

			// Iterate OS type directories...
			for (File typeDir : td.listFiles())
			{
				if (!typeDir.isFile())
				{
					// Top-level files are skipped and each directory is a platform folder: "all"
					// always applies, others when the lower-cased os.name contains the folder
					// name, so "linux" matches "Linux" but "Linux" never matches.
					if ("all".equals(typeDir.getName()) || mOsName.toLowerCase().contains(typeDir.getName()))
					{
						// Iterate build sub-directory...
						for (File buildDir : typeDir.listFiles())
						{
							// Each subfolder is a build folder, used only when it holds
							// condition.txt; several build folders can be copied in one run, in
							// listFiles order.
							if (!buildDir.isFile())
							{
								final File cond = new File(buildDir, CONDITION_FILE_NAME);
								if (cond.exists())
								{
									final BufferedReader reader = new BufferedReader(new FileReader(cond));
									String line;
									String fileToCheck;
									boolean prematch = true;
									// Non-blank lines are paths relative to target, grouped by "|"
									// lines; a group passes when all its paths exist, and reading
									// stops at the first passing group. Example: "bin/app.jar",
									// "|", "lib/app.jar" with only lib/app.jar present fails group
									// one, resets, and ends true. An empty group passes.
									while ((line = reader.readLine()) != null)
									{
										fileToCheck = line.trim();
										if ("|".equals(fileToCheck))
										{
											if (prematch)
											{
												// First match was positive, so we're done reading the condition...
												break;
											}
											// Some file check failed, so re-init things...
											prematch = true;
											continue;
										}

										if (!fileToCheck.isEmpty())
										{
											prematch &= (new File(target, fileToCheck)).exists();
										}
									}
									reader.close();
									if (prematch)
									{
										// Check passed. Let's copy all files except
										// condition check file...
										copyAll(target, buildDir, buildDir.getAbsolutePath().length());
										anyDone = true;
									}
								}
							}
						}
					}
				}
			}

			if (anyDone)
			{
				if (mSomeNotReplaced)
				{
					showMessage("Operation not completed", "Not all files have been copied." + LINEBREAK
							+ "You need to remove the reasons that prevented the copying of" + LINEBREAK
							+ "the files in question and re-run this tool." + LINEBREAK
							+ "(Note, that some files might already have been copied.)",
							INFO_MESSAGE);
				} else {
					showMessage("Operation completed", "All files have been copied.", INFO_MESSAGE);

					// Build markers change only after a full copy, so after a partial run the old
					// build stays recorded and the same patch still passes its build check on a
					// rerun.
					updateCurrentBuild(td, target);
					// All files replaced. Show ending message if any...
					final File endMessage = new File(td, END_MESSAGE_FILE_NAME);
					if (endMessage.exists())
					{
						final BufferedReader reader = new BufferedReader(new FileReader(endMessage));
						final String title;
						final String message;
						try
						{
							title = reader.readLine();
							message = title != null ? readTextFromStream(reader) : null;
						}
						finally
						{
							reader.close();
						}
						if (title != null)
						{
							showMessage(title, message, INFO_MESSAGE);
						}
					}
				}
			} else {
				showMessage("Operation completed", "No files have been copied. Did you select the correct target folder?", ERROR_MESSAGE);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// In GUI mode there is no console to show the stack trace, so the user is told in a
			// dialog, as for the other errors.
			if (mUseGUI)
			{
				try { showMessage("Operation failed", "The operation failed:" + LINEBREAK + ex + LINEBREAK
						+ "(Note, that some files might already have been copied.)", ERROR_MESSAGE); }
				catch (Exception e) {}
			}
		}
		finally
		{
			// We're done. Remove all files that we have written earlier.
			if (!removeDir(td))
			{
				// Cleanup failure is only reported, and any IOException from console input here is
				// dropped.
				try { showMessage("Cleanup error", "Unable to delete temporary directory " + td.getAbsolutePath(), ERROR_MESSAGE); }
				catch (Exception e) {}
			}
		}
	}

	/**
	 * Without builds.txt any installed build is accepted.
	 */
	private boolean checkCurrentBuildInWindowsRegistry(final File tempDir) throws IOException
	{
		final File currentVersionKeysFile = new File(tempDir, UPDATEABLE_BUILD_LIST_FILE_NAME);
		if (!currentVersionKeysFile.exists())
		{
			return true;
		}

		final TreeSet<String> currentBuildSet = parseBuildsFile(currentVersionKeysFile);

		return checkCurrentBuildInWindowsRegistry(tempDir, currentBuildSet);
	}

	private boolean checkCurrentBuildInFolder(final File tempDir, final File targetDir) throws IOException
	{
		final File currentVersionKeysFile = new File(tempDir, UPDATEABLE_BUILD_LIST_FILE_NAME);
		if (!currentVersionKeysFile.exists())
		{
			return true;
		}

		final TreeSet<String> currentBuildSet = parseBuildsFile(currentVersionKeysFile);

		return checkCurrentBuildInFolder(tempDir, currentBuildSet, targetDir);
	}

	/**
	 * Trimmed non-blank lines go into a sorted set, so duplicates collapse and builds are later
	 * tried in string order, not file order.
	 */
	private TreeSet<String> parseBuildsFile(File currentVersionKeysFile) throws IOException
	{
		final BufferedReader reader = new BufferedReader(new FileReader(currentVersionKeysFile));
		String line;
		final TreeSet<String> currentBuildSet = new TreeSet<String>();
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (!line.isEmpty())
			{
				currentBuildSet.add(line);
			}
		}
		reader.close();
		return currentBuildSet;
	}

	/**
	 * Needs RegMan.exe and an appBuildKey.txt with at least one non-blank line, since get(0)
	 * throws otherwise. For each accepted build, "compare" runs with the current key: exit 1
	 * returns true, -1 moves to the next key and retries the same build, and any other value moves
	 * to the next build. The key index is never reset between builds.
	 */
	private boolean checkCurrentBuildInWindowsRegistry(final File tempDir, final TreeSet<String> currentBuildSet) throws IOException
	{
		final File registryFolder = new File(tempDir, REGISTRY_FOLDER_NAME);

		final File appBuildKeyFile = new File(registryFolder, REGISTRY_APP_BUILD_KEY_FILE_NAME);
		if (!appBuildKeyFile.exists())
		{
			showMessage("Error reading from Registry", "Could not find key file for application build key.", ERROR_MESSAGE);
			return false;
		}

		final File writeExecutable = new File(registryFolder, REGWRITE_FILE_NAME);
		if (!writeExecutable.exists())
		{
			showMessage("Error reading from  Registry", "Could not find registry utility.", ERROR_MESSAGE);
			return false;
		}

		final LinkedList<String> appBuildKeys = getLinesInFile(appBuildKeyFile);

		int selectedAppBuildKeyIndex = 0;
		String selectedAppBuildKey;
		selectedAppBuildKey = appBuildKeys.get(selectedAppBuildKeyIndex);

		for (String currentBuild : currentBuildSet)
		{
			while (true)
			{
				Process p2;
				int exitValue;
				try
				{
					// Runtime.exec splits this single string on whitespace, so keys and builds
					// must not contain spaces.
					p2 = Runtime.getRuntime().exec(
							writeExecutable.getAbsolutePath()
							+ " compare "
							+ selectedAppBuildKey + " " + currentBuild + " REG_SZ");
					p2.waitFor();
					exitValue = p2.exitValue();
					if (exitValue == 1)
					{
						return true;
					}
					if (exitValue == -1)
					{
						if (++selectedAppBuildKeyIndex >= appBuildKeys.size())
						{
							// Running out of keys is reported, then thrown, which aborts extract
							// through its catch block.
							showMessage("No Installation Found", "No installation has been found." + LINEBREAK + "No files will be copied", ERROR_MESSAGE);
							throw new IOException("Interrupted during read from Registry");
						}
						selectedAppBuildKey = appBuildKeys.get(selectedAppBuildKeyIndex);
					}
				}
				catch (InterruptedException e)
				{
					showMessage("Error reading from Registry", "Interrupted during read", ERROR_MESSAGE);
					throw new IOException("Interrupted during read from Registry");
				}

				// The inner loop repeats only after a -1 exit; every other non-matching result
				// moves on to the next build.
				if (exitValue != -1)
				{
					break;
				}
			}
		}
		return false;
	}

	private boolean checkCurrentBuildInFolder(final File tempDir, final TreeSet<String> currentBuildSet, final File targetDir) throws IOException
	{
		final File versionFilesFolder = new File(tempDir, VERSION_FILES_FOLDER_NAME);

		final File appBuildKeyFile = new File(versionFilesFolder, APP_BUILD_VERSION_FILE_NAME);
		if (!appBuildKeyFile.exists())
		{
			showMessage("Error reading version information", "Could not find version file for application build version.", ERROR_MESSAGE);
			return false;
		}

		final LinkedList<String> appBuildKeys = getLinesInFile(appBuildKeyFile);

		int selectedAppBuildKeyIndex = 0;
		File candidateFile = null;
		while (selectedAppBuildKeyIndex < appBuildKeys.size() && !(candidateFile = new File(targetDir, appBuildKeys.get(selectedAppBuildKeyIndex++))).exists());
		if (candidateFile == null || !candidateFile.exists())
		{
			return false;
		}
		// The first line is not trimmed, so it must equal a trimmed builds.txt entry exactly; an
		// empty file gives null, which matches nothing.
		final String selectedAppBuildKey = getFirstLineFromFile(candidateFile);

		for (String currentBuild : currentBuildSet)
		{
			if (currentBuild.equals(selectedAppBuildKey))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Trimmed non-blank lines in file order, with duplicates kept.
	 */
	private static LinkedList<String> getLinesInFile(File file) throws IOException
	{
		final BufferedReader reader = new BufferedReader(new FileReader(file));
		String line;
		final LinkedList<String> linesInFile = new LinkedList<String>();
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (!line.isEmpty())
			{
				linesInFile.add(line);
			}
		}
		reader.close();
		return linesInFile;
	}

	private static String getFirstLineFromFile(File file) throws IOException
	{
		final BufferedReader reader = new BufferedReader(new FileReader(file));
		try
		{
			String readLine = reader.readLine();
			if (readLine == null)
			{
				return null;
			}
			return readLine;
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * Uses the same platform split as the build check, so markers are written where the next patch
	 * will read them.
	 */
	private void updateCurrentBuild(final File tempDir, final File targetDir) throws IOException
	{
		if (mRunOnWindows)
		{
			updateCurrentBuildInWindowsRegistry(tempDir);
		} else {
			updateCurrentBuildInFolder(tempDir, targetDir);
		}
	}

	private void updateCurrentBuildInFolder(final File tempDir, final File targetDir) throws IOException
	{
		final File versionFilesFolder = new File(tempDir, VERSION_FILES_FOLDER_NAME);

		final File appVersionKeyFile = new File(versionFilesFolder, VERSION_FILES_SET_KEYS_FILE_NAME);

		if (!appVersionKeyFile.exists())
		{
			return;
		}

		// Read setVersions.txt file...
		final BufferedReader reader = new BufferedReader(new FileReader(appVersionKeyFile));
		String line;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (!line.isEmpty())
			{
				final int wsIdex = line.indexOf(' ');
				final String targetFileName = line.substring(0, wsIdex);
				final String build = line.substring(wsIdex + 1);

				final BufferedWriter writer = new BufferedWriter(new FileWriter(new File(targetDir, targetFileName)));
				writer.write(build);
				writer.newLine();
				writer.close();
			}
		}
		reader.close();
	}

	/**
	 * A missing setKeys.txt means nothing to update and passes silently, while a missing
	 * RegMan.exe is reported.
	 */
	private void updateCurrentBuildInWindowsRegistry(final File tempDir) throws IOException
	{
		final File registryFolder = new File(tempDir, REGISTRY_FOLDER_NAME);

		final File appVersionKeyFile = new File(registryFolder, REGISTRY_SET_KEYS_FILE_NAME);

		if (!appVersionKeyFile.exists())
		{
			return;
		}

		final File writeExecutable = new File(registryFolder, REGWRITE_FILE_NAME);

		if (!writeExecutable.exists())
		{
			showMessage("Error writing to Registry", "Could not find registry utility." + LINEBREAK + "The registry keys could not be updated.", ERROR_MESSAGE);
			return;
		}

		// Read setKeys.txt file...
		final BufferedReader reader = new BufferedReader(new FileReader(appVersionKeyFile));
		String line;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (!line.isEmpty())
			{
				Process p;
				try
				{
					// Each line is passed as the arguments to "set"; a non-zero exit or an
					// interruption is reported, and the remaining lines are still processed.
					p = Runtime.getRuntime().exec(writeExecutable.getAbsolutePath() + " set " + line);
					p.waitFor();
					if (p.exitValue() != 0)
					{
						showMessage("Error writing to Registry", "Error during write of key:" + LINEBREAK + line, ERROR_MESSAGE);
					}
				}
				catch (InterruptedException e)
				{
					showMessage("Error writing to Registry", "Interrupted during write of key:" + LINEBREAK + line, ERROR_MESSAGE);
				}
			}
		}
		reader.close();
	}

	/**
	 * trim is the build folder's path length, and the substring keeps its leading separator: build
	 * folder /t/all/b1 with file /t/all/b1/lib/a.jar gives "/lib/a.jar", that is target/lib/a.jar.
	 * Only the top-level condition.txt is skipped, since only there does src match trim.
	 */
	private void copyAll(final File target, final File src, final int trim) throws IOException
	{
		for (File f : src.listFiles())
		{
			if (f.isDirectory())
			{
				copyAll(target, f, trim);
			} else {
				if (src.getAbsolutePath().length() != trim || !f.getName().equals(CONDITION_FILE_NAME))
				{
					copyFile(f, new File(target, f.getAbsolutePath().substring(trim)));
				}
			}
		}
	}

	/**
	 * The existing target is deleted first; if that fails, the file is reported, flagged and
	 * skipped, and other files still get copied. Only the contents are copied, and the
	 * modification time is not set, unlike during unpacking.
	 */
	private void copyFile(File src, File target) throws IOException
	{
		FileInputStream in = null;
		FileOutputStream out = null;
		final File targetFolder = target.getParentFile();
		if (!targetFolder.exists())
		{
			targetFolder.mkdirs();
		}

		if (target.exists() && !target.delete())
		{
			showMessage("File write error",
					"The file " + target + " could not be replaced." + LINEBREAK
					+ "It is probably read-only or you do not have the right to overwrite it." + LINEBREAK
					+ "Please remove the reason that protects the file agains replacement and" + LINEBREAK
					+ "re-run this tool.",
					ERROR_MESSAGE);
			mSomeNotReplaced = true;
			return;
		}
		try
		{
			in = new FileInputStream(src);
			out = new FileOutputStream(target);
			int read;
			while ((read = in.read(mBuffer, 0, mBuffer.length)) > 0)
			{
				out.write(mBuffer, 0, read);
			}
		}
		finally
		{
			try { out.close(); }
			catch (Exception e) {}
			try { in.close(); }
			catch (Exception e) {}
		}
	}

	/**
	 * Deletes depth-first and stops at the first failure, returning false and leaving the rest;
	 * for a plain file listFiles is null, so only f is deleted.
	 */
	private boolean removeDir(File f)
	{
		boolean ok;
		File[] files = f.listFiles();
		if (files != null)
		{
			for (File t : files)
			{
				if (t.isDirectory())
				{
					ok = removeDir(t);
				} else {
					ok = t.delete();
				}
				if (!ok)
				{
					return false;
				}
			}
		}
		return f.delete();
	}

	/**
	 * Joins the remaining lines with "\n" and no trailing newline; a file with only a title line
	 * gives an empty message.
	 */
	private String readTextFromStream(final BufferedReader reader) throws IOException
	{
		final StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (sb.length() > 0)
			{
				sb.append(LINEBREAK);
			}
			sb.append(line);
		}
		return sb.toString();
	}

	private void showMessage(final String title, final String message, final int mode) throws IOException
	{
		if (mUseGUI)
		{
			int jMode = mode;
			switch (mode)
			{
			case ERROR_MESSAGE: jMode = JOptionPane.ERROR_MESSAGE; break;
			case INFO_MESSAGE: jMode = JOptionPane.INFORMATION_MESSAGE; break;
			}
			JOptionPane.showMessageDialog(null, message, title, jMode);
		} else {
			System.out.println(title);
			System.out.println(message);
			System.out.println("[Press ENTER]");
			// Discarding the input already available keeps earlier keystrokes from confirming this
			// message; read then blocks for one byte.
			System.in.skip(System.in.available());
			System.in.read();
		}
	}

	private boolean executeShowConfirmation(String title, String message) throws IOException
	{
		if (mUseGUI)
		{
			// Any answer but No confirms, including closing the dialog.
			return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION) != JOptionPane.NO_OPTION;
		}

		System.out.println(title);
		System.out.println(message);
		System.out.println("[Press 'y' or 'n' and ENTER]");
		System.in.skip(System.in.available());
		int c = System.in.read();
		// Only the first character read counts; anything typed after it stays buffered until the
		// next prompt discards it.
		return c == 'y' || c == 'Y';
	}
}
