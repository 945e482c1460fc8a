/*
 * Wraps a native library, loaded once when the class initializes, that performs Windows shell and
 * system tasks: creating .lnk and .url shortcuts, identifying the OS release, shortening paths,
 * managing users, granting file rights and starting processes. Public overloads check their
 * arguments and turn File objects into absolute path strings before calling private native
 * methods. If the library fails to load, the error is swallowed and class initialization still
 * succeeds; each native method then fails with UnsatisfiedLinkError when called. The class keeps
 * no state besides the loaded library.
 */
package com.mitevik.lib.win;

import java.io.File;
import java.io.IOException;

public class ShellUtil {
	
	static {
		try {
			System.loadLibrary("lsoftlib");
		} catch (Throwable e) {
		}
	}
	
	/**
	 * The constant order is not release order, because the server editions come after WINDOWS_7,
	 * so ordinal comparisons do not tell which release is newer.
	 */
	public static enum WindowsVersion {
		WINDOWS_OLD,
		WINDOWS_2000_WORKSTATION,
		WINDOWS_XP,
		WINDOWS_VISTA,
		WINDOWS_7,
		WINDOWS_2000_SERVER,
		WINDOWS_HOME_SERVER,
		WINDOWS_SERVER_2003,
		WINDOWS_SERVER_2003_R2,
		WINDOWS_SERVER_2008,
		WINDOWS_SERVER_2008_R2,
		WINDOWS_NEW
	}

	/**
	 * Bit masks passed unchanged as the rights argument of addFileRight; values whose top bit is
	 * set are negative as Java ints.
	 */
	public static final int FILE_RIGHT_READ = 0x80000000;
	public static final int FILE_RIGHT_READ_AND_WRITE = 0xC0000000;
	public static final int FILE_RIGHT_READ_AND_EXECUTE = 0xA0000000;
	public static final int FILE_RIGHT_MODIFY = 0xE0010000;
	public static final int FILE_RIGHT_FULL_CONTROL = 0x10000000;
	public static final String USER_PRIVILEGE_SERVICE_LOGON = "SeServiceLogonRight";
	/**
	 * Each value is a distinct bit, so several can be ORed into the creationFlags of
	 * createWindowsProcess.
	 */
	public static final long PROCESS_CREATE_DEFAULT_ERROR_MODE = 0x04000000;
	public static final long PROCESS_CREATE_NEW_CONSOLE = 0x00000010;
	public static final long PROCESS_CREATE_NEW_PROCESS_GROUP = 0x00000200;
	public static final long PROCESS_CREATE_NO_WINDOW = 0x08000000;
	public static final long PROCESS_CREATE_SUSPENDED = 0x00000004;
	public static final long PROCESS_CREATE_UNICODE_ENVIRONMENT = 0x00000400;
	public static final long PROCESS_CREATE_DETACHED_PROCESS = 0x00000008;
	/**
	 * getWindowsVersion compares product types only against NT_WORKSTATION, so both NT_SERVER and
	 * NT_DOMAIN_CONTROLLER take its server branches.
	 */
	public static final int NT_DOMAIN_CONTROLLER  = 2;
	public static final int NT_SERVER = 3;
	public static final int NT_WORKSTATION = 1;
	/**
	 * getWindowsVersion tests this with equality against the whole suite mask, so it matches only
	 * when no other suite bit is set.
	 */
	public static final int SUITE_MASK_HOME_SERVER = 0x00008000; 
	
	private ShellUtil() {
		// This should never be called.
	}
	
	/**
	 * The first argument is the directory that will hold the shortcut, not the shortcut file
	 * itself.
	 */
	public static void createInternetShellLink(String linkPath, String displayName, String url, String iconFile, int iconIndex) throws ShellException {
		createInternetShellLink(new File(linkPath), displayName, url, iconFile != null ? new File(iconFile) : null, iconIndex);
	}

	/**
	 * Writes "<displayName>.url" inside linkDirectory; the checks run in order, so a bad directory
	 * is reported before a bad icon.
	 */
	public static void createInternetShellLink(File linkDirectory, String displayName, String url, File iconFile, int iconIndex) throws ShellException {
		if (!linkDirectory.isDirectory()) {
			throw new IllegalArgumentException("location " + linkDirectory.getAbsolutePath() + " must be a directory");
		} else if (iconFile != null && !iconFile.isFile()) {
			throw new IllegalArgumentException("iconFile " + iconFile.getAbsolutePath() + " must be a file or null");
		} else if (iconFile != null && iconIndex < 0) {
			throw new IllegalArgumentException("iconIndex must be >= 0 if iconFile is not null");
		}
		
		// The URL travels in the native targetPath slot, with no command line or working
		// directory.
		createShellLink(
				new File(linkDirectory, displayName + ".url").getAbsolutePath(),
				url,
				null,
				null,
				iconFile != null ? iconFile.getAbsolutePath() : null, 
				iconIndex);
	}

	/**
	 * targetPath must not be null, because new File(null) throws NullPointerException; null
	 * working directory and icon strings stay null.
	 */
	public static void createShellLink(String linkPath, String displayName, String targetPath, String commandLine, String workingDirPath, String iconFile, int iconIndex) throws ShellException {
		createShellLink(
				new File(linkPath),
				displayName,
				new File(targetPath),
				commandLine,
				workingDirPath != null ? new File(workingDirPath) : null,
				iconFile != null ? new File(iconFile) : null,
				iconIndex);
	}
	
	public static void createShellLink(File linkDirectory, String name, File linkedPath, String arguments, File workingDir, File iconFile, int iconIndex) throws ShellException {
		if (!linkDirectory.isDirectory()) {
			throw new IllegalArgumentException("location " + linkDirectory.getAbsolutePath() + " must be a directory");
		} else if (workingDir != null && !workingDir.isDirectory()) {
			throw new IllegalArgumentException("workingDir " + workingDir.getAbsolutePath() + " must be a directory or null");
		} else if (iconFile != null && !iconFile.isFile()) {
			throw new IllegalArgumentException("iconFile " + iconFile.getAbsolutePath() + " must be a file or null");
		} else if (iconFile != null && iconIndex < 0) {
			throw new IllegalArgumentException("iconIndex must be >= 0 if iconFile is not null");
		}
		
		String workingDirPath = null;
		
		// A working directory is accepted only when linkedPath is an existing file; a directory or
		// missing target with a workingDir is rejected.
		if (workingDir != null) {
			if (linkedPath.isFile()) {
				workingDirPath = workingDir.getAbsolutePath();
			} else {
				throw new IllegalArgumentException("workingDir " + workingDir.getAbsolutePath() + " must be null if linkedPath specifies a directory (" + linkedPath.getAbsolutePath() + ")");
			}
		} else {
			// The working dir is not specified, so we use the directory containing linkedPath as working dir, but only if linkedPath is a file.
			if (linkedPath.isFile()) workingDirPath = linkedPath.getParentFile().getAbsolutePath();
		}
		
		// The shortcut file is "<name>.lnk" in linkDirectory, and every path reaches the native
		// call in absolute form.
		createShellLink(
				new File(linkDirectory, name + ".lnk").getAbsolutePath(),
				linkedPath.getAbsolutePath(),
				arguments,
				workingDirPath,
				iconFile != null ? iconFile.getAbsolutePath() : null, 
				iconIndex);
	}

	private static native void createShellLink(String linkPath, String targetPath, String commandLine, String workingDirPath, String iconFile, int iconIndex) throws ShellException;

	public static native boolean userIsAdmin();
	
	/**
	 * Example: platform id 2, version 5.2, product type 3, suite mask without the home-server
	 * value and SM_SERVERR2 nonzero gives WINDOWS_SERVER_2003_R2.
	 */
	public static WindowsVersion getWindowsVersion() throws ShellException {
		// A platform id of 1 short-circuits before any version query.
		if (getPlatformID() == 1) {
			// 95 und 98 (und andere?)...
			return WindowsVersion.WINDOWS_OLD;
		}
		
		int majorVersion = getPlatformMajorVersion();
		if (majorVersion < 5) {
			return WindowsVersion.WINDOWS_OLD;
		}

		int minorVersion = getPlatformMinorVersion();
		int operatingSystem = getPlatformProductType();

		if (majorVersion == 5) {
			if (minorVersion == 0) {
				return operatingSystem == NT_WORKSTATION ? WindowsVersion.WINDOWS_2000_WORKSTATION : WindowsVersion.WINDOWS_2000_SERVER;
			} else if (minorVersion == 1 || operatingSystem == NT_WORKSTATION) {
				return WindowsVersion.WINDOWS_XP;
			} else if (getPlatformSuiteMask() == SUITE_MASK_HOME_SERVER) {
				return WindowsVersion.WINDOWS_HOME_SERVER;
			} else if (getSystemMetrics(89 /* SM_SERVERR2 */) == 0) {
				return WindowsVersion.WINDOWS_SERVER_2003;
			}
			return WindowsVersion.WINDOWS_SERVER_2003_R2;
		} else if (majorVersion == 6) {
			if (minorVersion == 0) {
				return operatingSystem == NT_WORKSTATION ? WindowsVersion.WINDOWS_VISTA : WindowsVersion.WINDOWS_SERVER_2008;
			} else if (minorVersion == 1) {
				return operatingSystem == NT_WORKSTATION ? WindowsVersion.WINDOWS_7 : WindowsVersion.WINDOWS_SERVER_2008_R2;
			}
		}

		// Any version not matched above, such as 6.2 or 10.0, is reported as WINDOWS_NEW.
		return WindowsVersion.WINDOWS_NEW;
	}
	
	public static native int getPlatformID() throws ShellException;
	
	public static native int getPlatformMajorVersion() throws ShellException;
	
	public static native int getPlatformMinorVersion() throws ShellException;
	
	public static native int getPlatformProductType() throws ShellException;

	public static native int getPlatformSuiteMask() throws ShellException;

	/**
	 * Only components containing a space are swapped for their short forms, so other names keep
	 * their original spelling and case.
	 */
	public static String getSpaceFreePath(String path) throws IOException {
		if (!path.contains(" ")) {
			return path;
		}
		String newPath = getShortPath(path);
		
		// A short form that still contains a space means short names were not available, so the
		// original path is returned.
		if (newPath.contains(" ")) {
			// The system has been configured to not generate short filenames...
			return path;
		}
		
		File f = new File(path);
		File fNew = new File(newPath);
		String filename = "";
		// Walks the long and short paths upward in step, which relies on both having the same
		// number of components. Example: "C:\Program Files\My App\bin" with short form
		// "C:\PROGRA~1\MYAPP~1\bin" gives "PROGRA~1\MYAPP~1\bin".
		do {
			String dirName = f.getName();
			String shortDirName = fNew.getName();
			if (dirName.contains(" ")) {
				dirName = shortDirName;
			}
			filename = filename.isEmpty() ? dirName : dirName + "\\" + filename;
			f = f.getParentFile();
			fNew = fNew.getParentFile();
		} while (f != null && f.getName().length() > 0);

		return new File(f, filename).getAbsolutePath();
	}

	public static native String getShortPath(String longFileName) throws IOException;

	public static native boolean windowsUserExists(String name) throws ShellException;
	
	public static native void createWindowsUser(String username, String password, String fullname) throws ShellException;
	
	public static native void deleteWindowsUser(String username) throws ShellException;
	
	public static native boolean volumeIsNTFS(String driveName) throws IOException;
	
	public static void addFileAccessRight(String filename, String domainAndUser, int rights) throws IOException, ShellException {
		addFileAccessRight(new File(filename), domainAndUser, rights);
	}
	
	/**
	 * A missing file is skipped silently. The right is always set on the given path, and only when
	 * the major version is 4 does it also descend into a directory, recursing into subdirectories
	 * and setting files directly.
	 */
	public static void addFileAccessRight(File file, String domainAndUser, int rights) throws IOException, ShellException {
		if (!file.exists()) return;
		addFileRight(file.getAbsolutePath(), domainAndUser, rights);
		
		if (file.isDirectory() && getPlatformMajorVersion() == 4) {
			// listFiles returns null when a directory cannot be read, and the loop would then
			// throw NullPointerException.
			for (File child : file.listFiles()) {
				if (child.isDirectory()) {
					addFileAccessRight(child, domainAndUser, rights);
				} else {
					addFileRight(child.getAbsolutePath(), domainAndUser, rights);
				}
			}
		}
	}
	
	public static void addFileAccessRightForAll(String filename, int rights) throws IOException, ShellException {
		addFileAccessRightForAll(new File(filename), rights);
	}
	
	/**
	 * Follows the same rules as addFileAccessRight, using a native call that takes no user name.
	 */
	public static void addFileAccessRightForAll(File file, int rights) throws IOException, ShellException {
		if (!file.exists()) return;
		addFileRightForAll(file.getAbsolutePath(), rights);
		
		if (file.isDirectory() && getPlatformMajorVersion() == 4) {
			for (File child : file.listFiles()) {
				if (child.isDirectory()) {
					addFileAccessRightForAll(child, rights);
				} else {
					addFileRightForAll(child.getAbsolutePath(), rights);
				}
			}
		}
	}
	
	private static native void addFileRight(String filename, String domainAndUser, int rights) throws IOException;
	
	private static native void addFileRightForAll(String filename, int rights) throws IOException;

	public static native void setUserPrivilege(String username, String privilege, boolean enable) throws ShellException;

	/**
	 * creationFlags is built by ORing the PROCESS_CREATE constants.
	 */
	public static native void createWindowsProcess(String commandLine, String workingDirPath, long creationFlags, boolean shutdown) throws ShellException;

	/**
	 * getWindowsVersion calls this with index 89 to tell Server 2003 from its R2 release.
	 */
	public static native int getSystemMetrics(int nIndex) throws ShellException;
	
	public static native long getSystemMemory() throws ShellException;
}
