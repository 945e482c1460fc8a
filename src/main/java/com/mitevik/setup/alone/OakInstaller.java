package com.mitevik.setup.alone;

import com.mitevik.lib.ant.setup.AntLauncher;
import com.mitevik.lib.io.ExFileOutputStream;
import com.mitevik.lib.io.FileObjectStore;
import com.mitevik.lib.io.FilenameFilterStartsWith;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.win.RegistryException;
import com.mitevik.lib.win.ShellException;
import com.mitevik.lib.win.ShellUtil;
import com.mitevik.setup.alone.UpgradeActivity.StartHere;
import com.mitevik.setup.alone.form.ComponentSelectionPage;
import com.mitevik.setup.alone.form.ExpressSelectionPage;
import com.mitevik.setup.alone.form.ListservCleanupItemsDialog;
import com.mitevik.setup.alone.form.SummaryPage;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.InstallerType;
import com.mitevik.setup.common.RegEntry;
import com.mitevik.setup.common.RegKey;
import com.mitevik.setup.common.form.FolderSelectionPage;
import com.mitevik.setup.common.form.InstallWizardFrame.ShowDirection;
import com.mitevik.setup.common.form.InstallWizardPageBase;
import com.mitevik.setup.common.form.InstallWizardPageBase.HeadlessPageExecuteResult;
import com.mitevik.setup.common.form.ProcessingInstallationPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.Date;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Besides the instance state below, this class keeps static state that every instance shares: the
 * upgrade table, the text bundle and the random source.
 */
public class OakInstaller extends InstallerBase 
{
	/**
	 * Names of the Start menu folder and of its shortcut files. createStartMenuShortcuts creates a
	 * shortcut only when a .lnk or .url file of that name is missing, and modify deletes the .url
	 * file by WIN_START_MENU_SHORTCUT_NAME. Renaming a constant therefore leaves shortcuts from
	 * earlier runs in place, except on full removal, which deletes the whole folder.
	 */
	private static final String WIN_START_MENU_FOLDER_NAME = "LISTSERV Maestro";
	private static final String WIN_START_MENU_SHORTCUT_NAME = "Access LISTSERV Maestro";
	private static final String WIN_START_MENU_SHORTCUT_NAME_START_AS_SERVICE = "Start LISTSERV Maestro as Service";
	private static final String WIN_START_MENU_SHORTCUT_NAME_START_IN_CONSOLE = "Start LISTSERV Maestro in Console";
	private static final String WIN_START_MENU_SHORTCUT_NAME_STOP_SERVER = "Stop LISTSERV Maestro";
	
	/**
	 * Set only by doSetupRemoveAll. installerFinished reads it to decide whether to spawn the
	 * script that deletes the install folder once setup is done.
	 */
	private boolean mRemoveTargetDirAfterCompletion;

	/**
	 * Stays null until doSetup opens setup.log, so log() silently drops text written before then
	 * or after a failed open. copyFiles and the last upgrade entry pass the same writer to
	 * CopyProgressLogger. installerFinished closes it.
	 */
	private PrintWriter mLogger;
	
	/**
	 * Ordered upgrade table filled by the static block below. doSetupUpgrade and
	 * isVersionBeforeThresholdVersion both depend on the position of each entry, not only on its
	 * version string.
	 */
	private static Vector<UpgradeActivity> sUpgradableVersions; 


	/**
	 * This object is notified on completion of the setup (when not running
	 * headless). Callers can wait for the completion of the setup by waiting
	 * for this object with <code>synchronized</code>.
	 */
	public final Object mCOMPLETION_SYNC = new Object();

	
	//
	//
	// Choices for the cleanup of data installed in LISTSERV's site.cfg file
	// (if data is installed into existing LISTSERV)
	//
	//
	/** Enabling of embedded mail merge was installed */
	public static final String LISTSERV_CLEANUP_CHOICE_EMBEDDED_MAIL_MERGE = "#1";

	/** Addition of user to DIST_ALLOWED_USERS was installed */
	public static final String LISTSERV_CLEANUP_CHOICE_CLIENT_ADDRESS = "#2";

	/** Addition of user to POSTMASTER was installed */
	public static final String LISTSERV_CLEANUP_CHOICE_POSTMASTER_ADDRESS = "#3";

	/** ODBC entries were installed */
	public static final String LISTSERV_CLEANUP_CHOICE_ODBC = "#4";

	/** Client password if it was scheduled for install */
	public static final String LISTSERV_CLEANUP_CHOICE_CLIENT_PASSWORD = "#5";

	/** Postmaster password if it was scheduled for install */
	public static final String LISTSERV_CLEANUP_CHOICE_POSTMASTER_PASSWORD = "#6";

	/**
	 * One shared source of randomness, used by createRandomPassword for account passwords that
	 * were not supplied.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Text resources for the wizard, handed to the InstallerBase constructor. They stay null if
	 * loading fails.
	 */
	private static PropertyResourceBundle sBundle;
	static {
		try {
			// An IOException is swallowed here because no log file exists yet. The bundle then
			// stays null and the failure shows up later, when texts are looked up.
			sBundle = loadBundle(OakInstaller.class, "/com/mitevik/setup/alone/form/forms.properties");
		} catch (IOException exx) {
			// Will occur later, as we cannot log to file here
		}
	}

	/**
	 * Written to the registry whenever the bundled database is newly installed. copyFiles compares
	 * it with the installed database version and, when they differ during an upgrade, passes
	 * -DoldDB=true to Ant.
	 */
	public static final String MY_SQL_VERSION_IN_INSTALLER = "8.0.25";

	static {
		// doSetupUpgrade finds the first entry whose isUpgradeChainStart accepts the installed
		// version, then executes that entry and every entry after it in list order. The list must
		// therefore stay oldest first, and new builds go at the end. An entry whose work is needed
		// for every later upgrade has to sit at or after the point where older installs join the
		// chain.
		sUpgradableVersions = new Vector<>();
		
		//
		//
		// MAESTRO 5.0 VERSIONS
		//
		//
		sUpgradableVersions.add(new UpgradeActivity("5.0-16", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-17", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-18", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-19", StartHere.FOR_THIS_VERSION_ONLY) {
			// Removes the stationery folder below the lui web application's WEB-INF when the
			// upgrade chain reaches this entry. removeDirErrorAware does nothing if the folder is
			// already gone.
			public void execute(InstallerBase pInstaller) throws IOException {
				removeDirErrorAware(
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "webapps" + File.separator + "lui" + File.separator +
						"WEB-INF" + File.separator + "stationery");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("5.0-20", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-21", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-22", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-23", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-24", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-25", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-26", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-27", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-28", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-29", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-30", StartHere.FOR_THIS_VERSION_ONLY) {
			// Deletes a superseded library jar. deleteFileErrorAware uses Files.deleteIfExists, so
			// a missing file is not an error, but any other I/O failure aborts the upgrade.
			public void execute(InstallerBase pInstaller) throws IOException {
				deleteFileErrorAware(
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator +
						"twitter4j-core-2.1.3.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("5.0-31", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("5.0-32", StartHere.FOR_THIS_VERSION_ONLY) {
			public void execute(InstallerBase pInstaller) throws IOException {
				// Both paths are built from the same target folder prefix, which already ends with
				// a separator.
				String base = pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator;
				deleteFileErrorAware(
						base +
						"lib" + File.separator +
						"twitter4j-core-3.0.3.jar");
				deleteFileErrorAware(
						base +
						"commands" + File.separator +
						"MiteVikJavaStarter.class");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("5.0-33", StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION) {
			// Removes the debug, nodebug and compile folders along with the matching command
			// scripts. Only the scripts for the running platform are deleted, .cmd on Windows and
			// .sh elsewhere, because only those were installed there.
			public void execute(InstallerBase pInstaller) throws IOException {
				String lMaestroTargetFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator;
				String lLibFolder =
						lMaestroTargetFolder +
						"lib" + File.separator;
				removeDirErrorAware(
						lLibFolder + "debug");
				removeDirErrorAware(
						lLibFolder + "nodebug");
				
				String lCommandsFolder =
						lMaestroTargetFolder +
						"commands" + File.separator;
				removeDirErrorAware(
						lCommandsFolder +
						"compile");
				if (Util.isOSWindows()) {
					deleteFileErrorAware(
							lCommandsFolder +
							"CompileAll.cmd");
					deleteFileErrorAware(
							lCommandsFolder +
							"DisableDebugInfos.cmd");
					deleteFileErrorAware(
							lCommandsFolder +
							"EnableDebugInfos.cmd");
				} else {
					deleteFileErrorAware(
							lCommandsFolder +
							"CompileAll.sh");
					deleteFileErrorAware(
							lCommandsFolder +
							"DisableDebugInfos.sh");
					deleteFileErrorAware(
							lCommandsFolder +
							"EnableDebugInfos.sh");
				}
			}
		});
		
		//
		//
		// MAESTRO 6.0 VERSIONS
		//
		//
		sUpgradableVersions.add(new UpgradeActivity("6.0-beta1", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("6.0-beta2", StartHere.FOR_THIS_VERSION_ONLY) {
			public void execute(InstallerBase pInstaller) throws IOException {
				deleteFileErrorAware(
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator +
						"ecj-3.7.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("6.0-beta3", StartHere.FOR_THIS_VERSION_ONLY) {
			// On Windows this clears a registry key, and on other systems the per-component .build
			// marker files.
			public void execute(InstallerBase pInstaller) throws RegistryException, IOException {
				if (Util.isOSWindows()) {
					// The three subkeys are deleted before the key itself is removed from its
					// parent, because a Windows registry key that still has subkeys cannot be
					// removed by a plain delete.
					RegKey.OLD_LMA.deleteSubkey("LUI");
					RegKey.OLD_LMA.deleteSubkey("HUB");
					RegKey.OLD_LMA.deleteSubkey("TRK");
					RegKey.OLD_LMA.deleteFromParent();
				} else {
					String lMaestroTargetFolder =
							pInstaller.getmData().getmMaestroTargetFolder() +
							File.separator;
					deleteFileErrorAware(
							lMaestroTargetFolder + "lui" + File.separator +
							".build.lui");
					deleteFileErrorAware(
							lMaestroTargetFolder + "hub" + File.separator +
							".build.hub");
					deleteFileErrorAware(
							lMaestroTargetFolder + "trk" + File.separator +
							".build.trk");
				}
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("6.0-1", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("6.0-2", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("6.0-3", StartHere.FOR_THIS_VERSION_ONLY) {
			public void execute(InstallerBase pInstaller) throws IOException {
				deleteFileErrorAware(
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator +
						"twitter4j-core-3.0.5.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("6.0-4", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("6.0-5", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("6.0-6", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("6.0-7", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("6.0-8", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("6.0-9", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("6.0-10", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("6.0-11", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("6.0-12", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("6.0-13", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("6.0-14", StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION) {
			// The library folder path ends with a separator, so each call only appends a jar name.
			public void execute(InstallerBase pInstaller) throws IOException {
				String lLibFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator;
				deleteFileErrorAware(
						lLibFolder + "MySQL-DBPlugin-1.jar");
				deleteFileErrorAware(
						lLibFolder + "mysql-connector-java-5.1.6-bin.jar");
			}
		});
		
		//
		//
		// MAESTRO 7.0 VERSIONS
		//
		//
		sUpgradableVersions.add(new UpgradeActivity("7.0-beta1", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("7.0-1", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("7.0-2", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("7.0-3", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("7.0-4", StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION) {
			// Removes a set of database plugin jars and one driver jar from the lib folder in one
			// pass. Each delete is independent, and any that are already missing are skipped
			// silently.
			public void execute(InstallerBase pInstaller) throws IOException {
				String lLibFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator;
				deleteFileErrorAware(
						lLibFolder + "lsoftmysql.jar");
				deleteFileErrorAware(
						lLibFolder + "DB2V72-DBPlugin-1.jar");
				deleteFileErrorAware(
						lLibFolder + "DB2V82Thin-DBPlugin-1.jar");
				deleteFileErrorAware(
						lLibFolder + "MS-SQLServer-DBPlugin-1.jar");
				deleteFileErrorAware(
						lLibFolder + "MySQL4-DBPlugin-1.jar");
				deleteFileErrorAware(
						lLibFolder + "ODBC-DBPlugin-1.jar");
				deleteFileErrorAware(
						lLibFolder + "Oracle8iThin-DBPlugin-1.jar");
				deleteFileErrorAware(
						lLibFolder + "OracleRACThin-DBPlugin-1.jar");
				deleteFileErrorAware(
						lLibFolder + "OracleThin-DBPlugin-1.jar");
				deleteFileErrorAware(
						lLibFolder + "SPRINTA-SQLServer-DBPlugin-1.jar");
				deleteFileErrorAware(
						lLibFolder + "jTDS-SQLServer-DBPlugin-1.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("7.1-1", StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION) {
			public void execute(InstallerBase pInstaller) throws IOException {
				deleteFileErrorAware(
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator +
						"cssparser-0.9.16.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("7.2-1", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("7.2-2", StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION));
		sUpgradableVersions.add(new UpgradeActivity("7.3-1", StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION) {
			public void execute(InstallerBase pInstaller) throws IOException {
				String lLibFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator;
				deleteFileErrorAware(
						lLibFolder + "jcert.jar");
				deleteFileErrorAware(
						lLibFolder + "jnet.jar");
				deleteFileErrorAware(
						lLibFolder + "jsse.jar");
			}
		});
		
		//
		//
		// MAESTRO 8.0 VERSIONS
		//
		//
		sUpgradableVersions.add(new UpgradeActivity("8.0-1", StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION) {
			public void execute(InstallerBase pInstaller) throws IOException {
				String lMaestroTargetFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator;
				deleteFileErrorAware(
						lMaestroTargetFolder + "lib" + File.separator +
						"mail.jar");
				deleteFileErrorAware(
						lMaestroTargetFolder + "licenses" + File.separator +
						"javamail-license.txt");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("8.1-1", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("8.1-2", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("8.1-3", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("8.1-4", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("8.1-5", StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION));
		sUpgradableVersions.add(new UpgradeActivity("8.2-1", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("8.2-2", StartHere.FOR_THIS_VERSION_ONLY) {
			public void execute(InstallerBase pInstaller) throws IOException {
				deleteFileErrorAware(
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator +
						"acme4j-0.7.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("8.2-3", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("8.2-4", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("8.2-5", StartHere.FOR_THIS_VERSION_ONLY) {
			public void execute(InstallerBase pInstaller) throws IOException {
				String lLibFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator;
				deleteFileErrorAware(
						lLibFolder + "commons-fileupload-1.2.1.jar");
				deleteFileErrorAware(
						lLibFolder + "commons-io-1.3.2.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("8.2-6", StartHere.FOR_THIS_VERSION_ONLY) {
			public void execute(InstallerBase pInstaller) throws IOException {
				String lLibFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator;
				deleteFileErrorAware(
						lLibFolder + "ecj-P20140317-1600.jar");
				deleteFileErrorAware(
						lLibFolder + "mysql-connector-java-5.1.38-bin.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("8.2-7", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("8.2-8", StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION));
		
		//
		//
		// MAESTRO 9.0 VERSIONS
		//
		//
		sUpgradableVersions.add(new UpgradeActivity("9.0-1", StartHere.FOR_THIS_VERSION_ONLY) {
			public void execute(InstallerBase pInstaller) throws IOException {
				String lMaestroTargetFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator;
				deleteFileErrorAware(
						lMaestroTargetFolder + "lib" + File.separator +
						"acme4j-client-0.12.jar");
				
				String lWebappsFolder =
						lMaestroTargetFolder + "webapps" + File.separator;
				deleteFileErrorAware(
						lWebappsFolder + "hub" + File.separator +
						"fonts" + File.separator +
						"montserrat-v14-latin_latin-ext-700.woff");
				deleteFileErrorAware(
						lWebappsFolder + "hub" + File.separator +
						"fonts" + File.separator +
						"montserrat-v14-latin_latin-ext-700.woff2");
				deleteFileErrorAware(
						lWebappsFolder + "hub" + File.separator +
						"fonts" + File.separator +
						"montserrat-v14-latin_latin-ext-700italic.woff");
				deleteFileErrorAware(
						lWebappsFolder + "hub" + File.separator +
						"fonts" + File.separator +
						"montserrat-v14-latin_latin-ext-700italic.woff2");
				deleteFileErrorAware(
						lWebappsFolder + "list" + File.separator +
						"fonts" + File.separator +
						"montserrat-v14-latin_latin-ext-700.woff");
				deleteFileErrorAware(
						lWebappsFolder + "list" + File.separator +
						"fonts" + File.separator +
						"montserrat-v14-latin_latin-ext-700.woff2");
				deleteFileErrorAware(
						lWebappsFolder + "list" + File.separator +
						"fonts" + File.separator +
						"montserrat-v14-latin_latin-ext-700italic.woff");
				deleteFileErrorAware(
						lWebappsFolder + "list" + File.separator +
						"fonts" + File.separator +
						"montserrat-v14-latin_latin-ext-700italic.woff2");
				deleteFileErrorAware(
						lWebappsFolder + "lui" + File.separator +
						"fonts" + File.separator +
						"montserrat-v14-latin_latin-ext-700.woff");
				deleteFileErrorAware(
						lWebappsFolder + "lui" + File.separator +
						"fonts" + File.separator +
						"montserrat-v14-latin_latin-ext-700.woff2");
				deleteFileErrorAware(
						lWebappsFolder + "lui" + File.separator +
						"fonts" + File.separator +
						"montserrat-v14-latin_latin-ext-700italic.woff");
				deleteFileErrorAware(
						lWebappsFolder + "lui" + File.separator +
						"fonts" + File.separator +
						"montserrat-v14-latin_latin-ext-700italic.woff2");
				deleteFileErrorAware(
						lMaestroTargetFolder + "lui" + File.separator +
						"database" + File.separator +
						"plugin.properties");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("9.0-2", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("9.0-3", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("9.0-4", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("9.0-5", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("9.0-6", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("9.0-7", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("9.0-8", StartHere.FOR_THIS_VERSION_ONLY) {
			public void execute(InstallerBase pInstaller) throws IOException {
				// Carries an upgrade timestamp forward under the newer name that a later build
				// expects.
				File lLuiDataFolder =
					new File(
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lui" + File.separator +
						"luidata");
				if (lLuiDataFolder.isDirectory()) {
					File lTimestamp47File =
						new File(lLuiDataFolder, "LUIMain.UpgradeTimestamp.47.s");
					File lTimestamp48File =
						new File(lLuiDataFolder, "LUIMain.UpgradeTimestamp.48.s");
					// Copies only when the 47 file exists as a regular file and the 48 file does
					// not, so an existing 48 file is never overwritten and a missing 47 file
					// leaves nothing to copy.
					if (lTimestamp47File.isFile() && !lTimestamp48File.exists()) {
						IOUtil.copyFile(lTimestamp47File, lTimestamp48File);
					}
				}
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("9.0-9", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("9.0-10", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("9.0-11", StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION) {
			public void execute(InstallerBase pInstaller) throws IOException {
				String lLibFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator;
				deleteFileErrorAware(
						lLibFolder + "commons-fileupload-1.3.3.jar");
				deleteFileErrorAware(
						lLibFolder + "commons-io-2.2.jar");
				deleteFileErrorAware(
						lLibFolder + "commons-logging-1.0.4.jar");
				deleteFileErrorAware(
						lLibFolder + "freemarker-2.3.15.jar");
				deleteFileErrorAware(
						lLibFolder + "mysql-connector-java-8.0.16.jar");
				deleteFileErrorAware(
						lLibFolder + "ognl-2.7.3.jar");
				deleteFileErrorAware(
						lLibFolder + "struts2-core-2.1.8.1.jar");
				deleteFileErrorAware(
						lLibFolder + "xwork-core-2.1.6.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("9.0-12", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("9.0-13", StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION));
		
		//
		//
		// MAESTRO 10.0 VERSIONS
		//
		//
		sUpgradableVersions.add(new UpgradeActivity("10.0-1", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("10.0-2", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("10.0-3", StartHere.FOR_THIS_VERSION_ONLY) {
			public void execute(InstallerBase pInstaller) throws IOException {
				String lLibFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator;
				deleteFileErrorAware(
						lLibFolder + "log4j-api-2.12.1.jar");
				deleteFileErrorAware(
						lLibFolder + "log4j-core-2.12.1.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("10.0-4", StartHere.FOR_THIS_VERSION_ONLY) {
			public void execute(InstallerBase pInstaller) throws IOException {
				String lLibFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator;
				deleteFileErrorAware(
						lLibFolder + "log4j-api-2.15.0.jar");
				deleteFileErrorAware(
						lLibFolder + "log4j-core-2.15.0.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("10.0-5", StartHere.FOR_THIS_VERSION_ONLY) {
			public void execute(InstallerBase pInstaller) throws IOException {
				String lLibFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator;
				deleteFileErrorAware(
						lLibFolder + "log4j-api-2.16.0.jar");
				deleteFileErrorAware(
						lLibFolder + "log4j-core-2.16.0.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("10.0-6", StartHere.FOR_THIS_VERSION_ONLY) {
			public void execute(InstallerBase pInstaller) throws IOException {
				String lLibFolder =
					pInstaller.getmData().getmMaestroTargetFolder() +
					File.separator + "lib" + File.separator;
				deleteFileErrorAware(
					lLibFolder + "log4j-api-2.17.0.jar");
				deleteFileErrorAware(
					lLibFolder + "log4j-core-2.17.0.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("10.0-7", StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION) {
			public void execute(InstallerBase pInstaller) throws IOException {
				String lLibFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator;
				deleteFileErrorAware(
					lLibFolder + "batik-anim-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-awt-util-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-bridge-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-codec-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-constants-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-css-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-dom-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-ext-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-gvt-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-i18n-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-parser-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-script-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-svg-dom-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-transcoder-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-util-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "batik-xml-1.13.jar");
				deleteFileErrorAware(
					lLibFolder + "core-renderer.jar");
				deleteFileErrorAware(
					lLibFolder + "itext-2.0.6.jar");
			}
		});
		
		//
		//
		// MAESTRO 10.1 VERSIONS
		//
		//
		sUpgradableVersions.add(new UpgradeActivity("10.1-1", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("10.1-2", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("10.1-3", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("10.1-4", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("10.1-5", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("10.1-6", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("10.1-7", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("10.1-8", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("10.1-9", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("10.1-10", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("10.1-11", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("10.1-12", StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION) {
			// Removes several library jars together with their license texts, then appends a
			// commented JAVA_HOME template to the user configuration script.
			public void execute(InstallerBase pInstaller) throws IOException {
				String lLibFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator;
				deleteFileErrorAware(
					lLibFolder + "jsoup-1.8.3.jar");
				deleteFileErrorAware(
					lLibFolder + "gson-2.8.0.jar");
				deleteFileErrorAware(
					lLibFolder + "netty-all-4.1.8.Final.jar");
				deleteFileErrorAware(
					lLibFolder + "pushy-0.9.2.jar");
				deleteFileErrorAware(
					lLibFolder + "zxing-core-3.2.1.jar");
				deleteFileErrorAware(
					lLibFolder + "twitter4j-core-4.0.2.jar");
				String lLicencesFolder = pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "licenses" + File.separator;
				deleteFileErrorAware(
					lLicencesFolder + "gson-license.txt");
				deleteFileErrorAware(
					lLicencesFolder + "netty-license.txt");
				deleteFileErrorAware(
					lLicencesFolder + "pushy-license.txt");
				deleteFileErrorAware(
					lLicencesFolder + "zxing-license.txt");
				deleteFileErrorAware(
					lLicencesFolder + "twitter4j-license.txt");
				deleteFileErrorAware(
					lLicencesFolder + "itext.txt");
				// The second constructor argument, true, opens the script in append mode, so the
				// template is added after the existing user settings instead of replacing them.
				// Both streams are closed by try-with-resources.
				try (FileOutputStream lFileOut = new FileOutputStream(pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "commands" + File.separator + "UserConfig." +
							(Util.isOSWindows() ? "cmd" : "sh"),
                    true);
                    	PrintWriter lOut = new PrintWriter(lFileOut)) {
                	// The Windows text uses REM comments and begins with two blank lines. The Unix
                	// text uses # comments and starts directly.
                	if (Util.isOSWindows()) {
                		String lText =
                			"\n\n"+
                			"REM -------------------------------------------------------------------------\n" +
                			"REM User-Defined Java Runtime:\n" +
                			"REM\n" +
                			"REM The following \"set JAVA_HOME\" line defines if an alternative Java Runtime\n" +
              				"REM is used or not:\n" +
                			"REM\n" +
                			"REM If the default Java Runtime was not installed together with LISTSERV\n" +
                			"REM Maestro, or if you want to use a different compatible Java Runtime for\n" +
                			"REM other reasons, then uncomment the following line to set JAVA_HOME and\n" +
                			"REM supply the name of the folder in which the Java Runtime is installed.\n" +
                			"REM This must be the root folder of the Java Runtime that for example contains\n" +
                			"REM the \"bin\" folder. See the installation manual for more details.\n" +
                			"\n" +
                			"REM set JAVA_HOME=Java_Runtime_Root_Folder_Here\n";
                		// The template is written with \n line ends, which are swapped for the
                		// platform separator. On Windows each line then ends in \r\n, matching the
                		// rest of the .cmd file.
                		lOut.print(lText.replace("\n", System.lineSeparator()));
                	} else {
                		String lText =
                			"# -------------------------------------------------------------------------\n" +
                			"# User-Defined Java Runtime:\n" +
                			"#\n" +
                			"# The following \"JAVA_HOME\" line defines if an alternative Java Runtime\n" +
                			"# is used or not:\n" +
                			"#\n" +
                			"# If the default Java Runtime was not installed together with LISTSERV\n" +
                			"# Maestro, or if you want to use a different compatible Java Runtime for\n" +
                			"# other reasons, then uncomment the following line to set JAVA_HOME and\n" +
                			"# supply the name of the folder in which the Java Runtime is installed.\n" +
                			"# This must be the root folder of the Java Runtime that for example contains\n" +
                			"# the \"bin\" folder. See the installation manual for more details.\n" +
                			"\n" +
                			"# JAVA_HOME=\"Java_Runtime_Root_Folder_Here\"\n";
                		lOut.print(lText.replace("\n", System.lineSeparator()));
                	}
                }
			}
		});
		
		//
		//
		// MAESTRO 11.0 VERSIONS
		//
		//
		sUpgradableVersions.add(new UpgradeActivity("11.0-1", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-2", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-3", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-4", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-5", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-6", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-7", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-8", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-9", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-10", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-11", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-12", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-13", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-14", StartHere.FOR_THIS_VERSION_ONLY) {
			public void execute(InstallerBase pInstaller) throws IOException {
				String lLibFolder =
						pInstaller.getmData().getmMaestroTargetFolder() +
						File.separator + "lib" + File.separator;
				deleteFileErrorAware(
					lLibFolder + "freemarker-2.3.30.jar");
				deleteFileErrorAware(
					lLibFolder + "ognl-3.1.28.jar");
				deleteFileErrorAware(
					lLibFolder + "struts2-core-2.5.25.jar");
			}
		});
		sUpgradableVersions.add(new UpgradeActivity("11.0-15", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-16", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-17",StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-18", StartHere.FOR_THIS_VERSION_ONLY));
		sUpgradableVersions.add(new UpgradeActivity("11.0-19", null) {
			// Instead of deleting files in Java, this entry runs the Ant target cleanupForUpgrade
			// from the setup build file, passing the target folder, the installed version and,
			// when applicable, the installer version as the cacerts version.
			public void execute(InstallerBase pInstaller) {
				AloneSetupData lAloneSetupData =
					(AloneSetupData)pInstaller.getmData();
				// Ant creates CopyProgressLogger by class name, so its configuration can only come
				// through static fields. These are set by hand because no processing page or copy
				// message exists at this point. The cast needs pInstaller to be an OakInstaller in
				// order to reach its private logger.
				CopyProgressLogger.sHeadless = InstallerBase.sHeadless;
				CopyProgressLogger.sLogger = ((OakInstaller)pInstaller).mLogger;
				CopyProgressLogger.sProcessingPage = null;
				CopyProgressLogger.sCopyingMessage = null;
				
				String lRootDir;
				// The build file is read from the root folder given with -root:, or from the
				// target folder when no root was given, the same fallback that copyFiles uses.
				if (lAloneSetupData.getmRootFolder() != null) {
					lRootDir = lAloneSetupData.getmRootFolder();
				} else {
					lRootDir = lAloneSetupData.getmMaestroTargetFolder();
				}
				
				Vector<String> lMEnvNew = new Vector<>();
				// -q keeps Ant quiet for this target, unlike the verbose -v run in copyFiles.
				lMEnvNew.add("-q");
		    	lMEnvNew.add("-f");
				lMEnvNew.add(lRootDir+File.separator + "setup-data" + File.separator +
						"data" + File.separator + "setup.xml");
				lMEnvNew.add("-logger");
				lMEnvNew.add("com.mitevik.setup.alone.CopyProgressLogger");
				lMEnvNew.add("cleanupForUpgrade");
				lMEnvNew.add("-Dtarget.dir="+lAloneSetupData.getmMaestroTargetFolder());
				lMEnvNew.add("-Dinstalled.version="+lAloneSetupData.getmInstalledVersion());
				// The cacerts version property is set only when a Java runtime is installed and
				// the data reports a version with new cacerts. Otherwise the target runs without
				// it.
				if (lAloneSetupData.isJavaInstalled() && lAloneSetupData.isVersionWithNewCacerts()) {
					lMEnvNew.add("-Dversion.with.new.cacerts="+pInstaller.getVersionInInstaller());
				}
		
				AntLauncher.start(lMEnvNew.toArray(new String[0]));
			}
		});
	}

	

	/**
	 * Keys of the Hashtable that prepareExistingLISTSERV serializes to installinfo.dat and
	 * cleanupExistingLISTSERV reads back during removal. Java serializes enum constants by name,
	 * so renaming or removing a constant stops older installinfo.dat files from deserializing. The
	 * ODBC_* keys are tested only with containsKey, so for them only the presence of the key
	 * counts.
	 */
	public enum SetupInfoDetail {
		INSTANCE_ID,
		LISTSERV_MAIN_FOLDER,

		EMBEDDED_MAIL_MERGE_WAS_OFF,
		
		/** Dist. allowed user address */
		DIST_ALLOWED_USER_ADDED,
		
		/** Postmaster address */
		POSTMASTER_ADDED,
		
		/** Client address */
		CLIENT_PASSWORD_REGISTERED,
		
		/** Postmaster address */
		POSTMASTER_PASSWORD_REGISTERED,
		
		ODBC_DSN_ADDED,		
		ODBC_UID_ADDED,
		ODBC_AUTH_ADDED,
		
		ODBC_DUMMY_DSN_ADDED,		
		ODBC_DUMMY_UID_ADDED,
		ODBC_DUMMY_AUTH_ADDED,
	}



	/**
	 * This method is normally called from the OS, it executes the interactive
	 * installation or uninstallation
	 */
	public static void main(String[] pArgs) {
		// Only non-Windows runs call System.exit at the end. On Windows main simply returns once
		// setup finishes.
		boolean lExitOnFinish = !Util.isOSWindows();
		try {
			// Route uncaught exceptions on AWT threads to the general exception handler
			final String lPROPERTY_SYS_AWT_EXCEPTION_HANDLER = "sun.awt.exception.handler";
			// AWT's event dispatch thread reads this system property to find a handler class for
			// uncaught exceptions, so GUI errors reach GeneralExceptionHandler as well.
			System.setProperty(lPROPERTY_SYS_AWT_EXCEPTION_HANDLER, GeneralExceptionHandler.class.getName());
			
			String lRootFolder = null;
			// Every argument is scanned, so a later -root: wins over an earlier one. For example,
			// -root:/tmp/setup gives the root folder /tmp/setup. Arguments that are not recognised
			// are ignored.
			for (String lENTRY: pArgs) {
				if ("-headless".equals(lENTRY)) {
					sHeadless = true;
				} else if (lENTRY.startsWith("-root:")) {
					lRootFolder = lENTRY.substring("-root:".length());
				}
			}
			
			if (!sHeadless) {
				System.out.println("Setup is running with a graphical user interface,");
				System.out.println("please wait for the setup wizard window to appear.");
				System.out.println("(If your system does not support a GUI, please try");
				System.out.println("again with the text-based interface by including the");
				System.out.println("\"-headless\" option when starting Setup.)");
			}
			
			// lRootFolder stays null when no -root: argument was given. The data object and
			// copyFiles then use the target folder as the root.
			AloneSetupData lData = new AloneSetupData(lRootFolder);
			// In headless mode the constructor runs the whole wizard and finishes before it
			// returns. In GUI mode it only shows the first page and returns straight away.
			OakInstaller lInstaller = new OakInstaller(lData);

			if (!sHeadless) {
        // Blocks the main thread until installerFinished calls notifyAll on the same monitor,
        // which it does only when not headless.
        synchronized (lInstaller.mCOMPLETION_SYNC) {
          lInstaller.mCOMPLETION_SYNC.wait();
        }
			}
		} catch (InputCancelledException ignore) {
		} catch (Throwable exx) {
			// The handler is cleared first, so the failure is handled without a reference to a
			// half-built installer.
			GeneralExceptionHandler.sInstaller = null;
			new GeneralExceptionHandler().handle(exx);
		} finally {
			System.out.println("Exiting setup.");

			if (lExitOnFinish) {
				System.exit(0);
			}
		}
	}


	
	/**
	 * Executes the setup with the given data and waits for its completion.
	 * 
	 * @return <code>true</code> if the execution succeeded, <code>false</code> otherwise.
	 */
	public static boolean executeMainSilent(AloneSetupData pData) throws IOException {
		// The constructor runs the wizard. Its result is read from the inherited
		// mExceptionHandlerCalledDuringExecution flag after completion has been signalled.
		OakInstaller lInstaller = new OakInstaller(pData);

		synchronized (lInstaller.mCOMPLETION_SYNC) {
			try {
        // The notification comes from installerFinished, which notifies only when not headless. An
        // interrupt also ends the wait, and the current flag value is then returned.
        lInstaller.mCOMPLETION_SYNC.wait();
      } catch (InterruptedException ignore) {
      }
		}
			
		return !lInstaller.mExceptionHandlerCalledDuringExecution;
	}
	
	

	public OakInstaller(AloneSetupData pData) throws IOException {
		// The bundle may be null if the static load failed. The version array is passed to
		// InstallerBase unchanged.
		super(sBundle, pData, new String[]{"11.0-19"});

		// Windows setup requires administrator rights. A non-admin user sees an information
		// dialog, and the thrown InputCancelledException is swallowed by main.
		if (Util.isOSWindows() && !ShellUtil.userIsAdmin()) {
			showOKMessage(
				null,
				getText("win.msg.userNoAdmin"),
				getText("win.title.userNoAdmin"),
				JOptionPane.INFORMATION_MESSAGE);
			throw new InputCancelledException();
		}
		
		// The wizard logic is created before the exception handler is registered and before any
		// page is shown, because both the headless loop and the GUI frame get their pages from it.
		mWizardLogic = new AloneWizardLogic(this);
		
		GeneralExceptionHandler.sInstaller = this;
		
		if (sHeadless) {
			// Headless driver: asks the wizard logic for the next page until it returns null or a
			// page reports QUIT, then finishes setup. A BACK_TO_PREVIOUS result is acted on only
			// for the summary page. On any other page the loop just asks for the next page again.
			ILOOP: while (true) {
				InstallWizardPageBase lNext = mWizardLogic.next();
				if (lNext == null) {
					break ILOOP;
				}
				
				HeadlessPageExecuteResult lResult = lNext.executeShowHeadless();
				if (lResult == HeadlessPageExecuteResult.QUIT) {
					break ILOOP;
				} else if (lResult == HeadlessPageExecuteResult.BACK_TO_PREVIOUS) {
					// Stepping back from the summary page returns to the selection page for the
					// current installation type. For a fresh install that is the folder page on
					// Windows and the express page elsewhere; for all other types it is the
					// component page.
					if (lNext == mWizardLogic.getPage(SummaryPage.class)) {
						InstallWizardPageBase lSelectionPage;
						if (getAloneSetupData().getmInstallationType() == InstallationType.FRESH_INSTALL) {
							if (Util.isOSWindows()) {
								lSelectionPage = mWizardLogic.getPage(FolderSelectionPage.class);
							} else {
								lSelectionPage = mWizardLogic.getPage(ExpressSelectionPage.class);
							}
						} else {
							lSelectionPage = mWizardLogic.getPage(ComponentSelectionPage.class);
						}
						
						// Calls back() until the selection page itself has been returned, which
						// leaves the wizard positioned on that page.
						while (mWizardLogic.back() != lSelectionPage) {
							// Go back to the selection page
						}
						
						// One more step back, so the next call to next() presents the selection
						// page again instead of moving past it.
						mWizardLogic.back(); // Enforce selection dialog
					}
				}
			}
			
			// In headless mode finishing happens here, synchronously. installerFinished does not
			// notify mCOMPLETION_SYNC in this mode.
			installerFinished();
		} else {
			// In GUI mode the frame takes over from the first page. The completion signal comes
			// later from installerFinished.
			mFrame.show(mWizardLogic.next(), ShowDirection.NEXT);
		}
	}



	@Override
	public void log(String pText) {
		// Each line is flushed at once, so setup.log keeps everything written before a crash or a
		// forced exit.
		if (mLogger != null) {
			mLogger.println(pText);
			mLogger.flush();
		}
	}



	/** {@inheritDoc} */
	@Override
	public String getFinishMessageKey() {
		AloneSetupData lData = (AloneSetupData)mData;
		// Keys share a base name and differ only by this prefix. For example, a headless upgrade
		// to the same version gives "headless.msg.repairInstall".
		String lHeadlessPrefix = sHeadless ? "headless." : "";
		String lKey;
		InstallationType lInstallationType = lData.getmInstallationType();
		switch (lInstallationType) {
		case FRESH_INSTALL: lKey = lHeadlessPrefix + "msg.freshInstall"; break;
		case UPGRADE:
			// Reinstalling the exact installed build counts as a repair. Any other installed
			// version counts as an upgrade.
			lKey =
				getVersionInInstaller().equals(lData.getmInstalledVersion()) ?
					lHeadlessPrefix + "msg.repairInstall" :
					lHeadlessPrefix + "msg.upgradeInstall";
			break;
		case MODIFY:
			// The nothing-changed message is chosen only when all four component flags match their
			// installed state. A change to the Java runtime alone is not compared here.
			if (lData.ismLUIInstalled() == lData.ismLUISelected() &&
					lData.isAnyMySQLInstalled() == lData.ismMySQLSelected() &&
					lData.ismHUBInstalled() == lData.ismHUBSelected() &&
					lData.ismTRKInstalled() == lData.ismTRKSelected()) {
				lKey = lHeadlessPrefix + "msg.modifyInstallNothingChanged"; 
			} else {	
				lKey = lHeadlessPrefix + "msg.modifyInstall";
			}
			break;
		case REMOVE_ALL:   lKey = lHeadlessPrefix + "msg.uninstall"; break;
		case FORCED_UNINSTALL:
			lKey = lHeadlessPrefix + "msg.forcedUninstall";
			break;
		// MODIFY_OR_REPAIR_OR_REMOVE_ALL and IMPOSSIBLE land in this default branch and get the
		// msg.impossible key.
		default: lKey = lHeadlessPrefix + "msg.impossible"; break; // This code should never be reached
		}
		return lKey;
	}



	public static boolean isUpgradePossible(String pVersion, String pMaestroTargetFolder) {
		// Returns true as soon as any table entry accepts the version and target folder as the
		// start of an upgrade chain, the same test doSetupUpgrade uses to find its first entry. An
		// empty table or no match gives false.
		for (UpgradeActivity iUA: sUpgradableVersions) {
			if (iUA.isUpgradeChainStart(pVersion, pMaestroTargetFolder)) {
				return true;
			}
		}

		return false;
	}


	
	/**
	 * Returns true only when pVersion appears in the table before the threshold. Example:
	 * version "8.2-8" with threshold "9.0-1" gives true. With version "9.0-1" the result is false,
	 * and it is also false when neither version is listed.
	 */
	public static boolean isVersionBeforeThresholdVersion(@NotNull String pVersion, @NotNull String pThresholdVersion) {
		// The scan stops at the first entry that equals either argument. If both are the same
		// version, the threshold check comes first and the result is false.
		for (UpgradeActivity iUA: sUpgradableVersions) {
			String lUAVersion = iUA.getmVersion();
			if (lUAVersion.equals(pThresholdVersion)) {
				return false;
			}
			if (lUAVersion.equals(pVersion)) {
				return true;
			}
		}

		return false;
	}



	/** {@inheritDoc} */
	@NotNull
	public InstallerType getInstallerType() {
		InstallationType lInstallationType =
				((AloneSetupData)mData).getmInstallationType();

		InstallerType lResult;
		// An installation type that has not been set yet reports UNKNOWN instead of failing.
		if (lInstallationType == null) {
			lResult = InstallerType.UNKNOWN;
		} else {
			switch (lInstallationType) {
			case FRESH_INSTALL:
				lResult = InstallerType.FRESH_INSTALL;
				break;
			case UPGRADE:
				// Compares only the major.minor part of both versions. When the two parts are
				// equal the result is UPDATE_SAME_VERSION; otherwise it is
				// UPGRADE_PREVIOUS_VERSION.
				lResult =
					getMajorMinorVersionInInstaller().equals(
						getMajorMinorVersion(((AloneSetupData)mData).getmInstalledVersion()) ) ?
							InstallerType.UPDATE_SAME_VERSION :
							InstallerType.UPGRADE_PREVIOUS_VERSION;
				break;
			case MODIFY:
			case MODIFY_OR_REPAIR_OR_REMOVE_ALL:
				lResult = InstallerType.MODIFY_SAME_VERSION_AND_BUILD;
				break;
			case REMOVE_ALL:
			case FORCED_UNINSTALL:
			case IMPOSSIBLE:
				lResult = InstallerType.UNKNOWN;
				break;
			default:
				// Every constant of the enum is handled above. This is reached only if the enum
				// gains a constant this code was not compiled against.
				throw new IncompatibleClassChangeError();
			}
		}
		
		return lResult;
	}



	public AloneSetupData getAloneSetupData() {
		return (AloneSetupData)mData;
	}



	/* (non-Javadoc)
	 * @see com.mitevik.setup.common.InstallerBase#installerFinished()
	 */
	public void installerFinished() {
		try {
			// The install folder cannot be deleted by code running from inside it, so a temporary
			// .cmd script is written and started as a separate Windows process. The script text
			// comes from the win.selfDeleteCMD resource, filled with the target folder and the
			// script's own path.
			if (mRemoveTargetDirAfterCompletion) {
				try {
					File lSelfDeleteScript = File.createTempFile("MaestroSetup", ".cmd");
					String lScript = getText("win.selfDeleteCMD", mData.getmMaestroTargetFolder(),
							lSelfDeleteScript.getAbsolutePath());
					IOUtil.writeStringData(lSelfDeleteScript, lScript);
					// Quoting the script path keeps cmd /c working when the temp folder path
					// contains spaces.
					String lCommand = "cmd /c \"" + lSelfDeleteScript.getAbsolutePath() + "\"";
					// Process creation flags: no window, new process group
					ShellUtil.createWindowsProcess(
							lCommand,
							lSelfDeleteScript.getParentFile().getAbsolutePath(),
							134218240L,
							false);
				} catch (Exception exx) {
					// A failure to start the delete script is only logged, including the folder to
					// remove by hand. Setup still completes normally.
					log("Error while trying to spawn target folder delete:");
					log(Util.getStackTrace(exx));
					log("The installation folder could not be deleted, it can be removed manually:");
					log(mData.getmMaestroTargetFolder());
				}
			}
			
			// This is the last line written to the log. The writer is closed right after it, and
			// later log() calls then go to a closed writer.
			log("*** Setup Completed ***");
			if (mLogger != null) {
				mLogger.close();
			}
		} finally {
			// The notify sits in finally so that waiters in main or executeMainSilent are woken
			// even if logging or the delete spawn throws.
			if (!sHeadless) {
        synchronized (mCOMPLETION_SYNC) {
          mCOMPLETION_SYNC.notifyAll();
        }
			}
		}
	}



	/**
	 * Carries resource keys for the dialog title and message. The catch block in
	 * doSetupFreshInstall can then show a localized dialog that includes the cause's message.
	 */
	private static class WindowsAccountCreationException extends Exception {
		public final String mDialogTitleKey;
		
		public final String mDialogMessageKey;

		private WindowsAccountCreationException(String pMessage,
				Throwable pCause, String pDialogTitleKey, String pDialogMessageKey) {
			super(pMessage, pCause);
			
			mDialogTitleKey = pDialogTitleKey;
			mDialogMessageKey = pDialogMessageKey;
		}
	}



	/** {@inheritDoc} */
	public void doSetup() {
		((AloneWizardLogic)mWizardLogic).getProcessingPage().setIndeterminate(true);
		
		// The log is opened before any setup step runs, so every later step can write to
		// setup.log.
		AloneSetupData lData = getAloneSetupData();
		try {
			File lSetupDataFolder =
					new File(
							lData.getmMaestroTargetFolder(),
							"setup-data" + File.separator + "data");
			// The folder is created on a fresh install because setup.log has to live there before
			// any files are copied.
			if (!lSetupDataFolder.exists() && !lSetupDataFolder.mkdirs()) {
				throw new IOException("Could not create folder for logfile: "+lSetupDataFolder);
			}
			// Opened in append mode with ISO8859_1, so repeated runs add to one log. The writer
			// stays open until installerFinished.
			mLogger =
				new PrintWriter(new OutputStreamWriter(new FileOutputStream(
					new File(lSetupDataFolder, "setup.log"), true), "ISO8859_1"));
			log("----------------------------------------------------------");
			log("Setup of " + getVersionInInstaller() + " started at " + new Date());
			log("");
			
			log(lData.toString());
		} catch (IOException exx) {
			showOKMessage(
					getmFrame(),
					"Could not create logger - continue without" + LINEBREAK + Util.getStackTrace(exx),
					"Error running the setup wizard",
					JOptionPane.ERROR_MESSAGE);
		}
		
		try {
			InstallationType lInstallationType = lData.getmInstallationType();
			// MODIFY_OR_REPAIR_OR_REMOVE_ALL and IMPOSSIBLE fall through to the empty default and
			// do nothing.
			switch (lInstallationType) {
			case FRESH_INSTALL: doSetupFreshInstall(lData); break;
			case MODIFY: doSetupModify(lData); break;
			case REMOVE_ALL:
			case FORCED_UNINSTALL: doSetupRemoveAll(lData); break;
			case UPGRADE:
				doSetupUpgrade(lData);
				break;
			default: // This code should never be reached
			}
		} catch (Error | RuntimeException exx) {
			log("Error during setup:");
			log(Util.getStackTrace(exx));
			throw exx;
		} catch (IOException | RegistryException | ShellException exx) {
			log("Error during setup:");
			log(Util.getStackTrace(exx));
			throw new RuntimeException(exx);
		}
	}



	private void doSetupFreshInstall(AloneSetupData pData) throws IOException, RegistryException, ShellException {
		String lTargetFolder = pData.getmMaestroTargetFolder();
		
		ProcessingInstallationPage lPage = ((AloneWizardLogic)mWizardLogic).getProcessingPage();
		
		// Files are copied first because every later step edits or runs files that only exist
		// after the copy.
		lPage.setProcessingMessage(getText(lPage, "msg.extractingFiles"));
		copyFiles(pData, getText(lPage, "msg.copyingFiles"));
		
		File lWorkTempFolder = new File(lTargetFolder + File.separator +
				"work" + File.separator + "temp");
		// File.mkdirs also returns false when the folder already exists, so this step requires
		// work/temp to be absent after the copy.
		if (!lWorkTempFolder.mkdirs()) {
			throw new IOException("Could not create temp-dir "+lWorkTempFolder);
		}

		// -1 means no port was chosen, and the file then keeps its built-in Port=80. Port 8080,
		// for example, turns the line Port=80 into Port=8080 in tomcat.ini.
		if (pData.getmHTTPPort() > -1) {
			replaceConfigFileText(
				lTargetFolder + File.separator + "conf" +
				File.separator + "tomcat.ini",
				"Port=80",
				"Port="+pData.getmHTTPPort());
		}
		
		// Each selected component gets this host's connection name. A component that is also
		// selected in this install is reached as localhost; otherwise the remote host from the
		// data is used.
		if (pData.ismLUISelected()) {
			MitevikProperties lProps = new MitevikProperties(lTargetFolder +
								File.separator + "lui" + File.separator + "lui.ini");
			lProps.setIniString(
				"HostName",
				pData.getmConnectionHostName());
			lProps.setIniString(
				"RegistryHubHost",
				pData.ismHUBSelected() ? "localhost" : pData.getmHubHost());
			lProps.setIniString(
				"TrackerHost",
				pData.ismTRKSelected() ? "localhost" : pData.getmTrkHost());
			lProps.store();
		}
		if (pData.ismHUBSelected()) {
			MitevikProperties lProps = new MitevikProperties(lTargetFolder +
								File.separator + "hub" + File.separator + "hub.ini");
			lProps.setIniString(
				"HostName",
				pData.getmConnectionHostName());
			lProps.store();
		}
		if (pData.ismTRKSelected()) {
			MitevikProperties lProps = new MitevikProperties(lTargetFolder +
								File.separator + "trk" + File.separator + "tracker.ini");
			lProps.setIniString(
				"HostName",
				pData.getmConnectionHostName());
			lProps.setIniString(
				"RegistryHubHost",
				pData.ismHUBSelected() ? "localhost" : pData.getmHubHost());
			lProps.store();
		}
		
		// setup.properties is written for every fresh install, whether or not lui was selected.
		// Optional values are written only when set, meaning non-null strings or ports above -1.
		MitevikProperties lProps = new MitevikProperties(lTargetFolder +
							File.separator + "lui" + File.separator + "setup.properties");
		
		String lLUIInstanceID = pData.getmLUIInstanceID();
		// A missing instance ID is generated as the current time in milliseconds written in base
		// 36 (1000 ms would give "rs"). It is stored back in the data so that
		// prepareExistingLISTSERV records the same ID.
		if (lLUIInstanceID == null) {
			lLUIInstanceID = Long.toString(System.currentTimeMillis(), 36);
			pData.setmLUIInstanceID(lLUIInstanceID);
		}
		lProps.setIniString("InstanceID", lLUIInstanceID);
		
		if (pData.getmHTTPPort() > -1) {
			lProps.setIniString("LUIExternalHTTPPort", String.valueOf(pData.getmHTTPPort()));
		}
		if (pData.getmTrackingURLHost() != null) {
			lProps.setIniString("TrackingHost", pData.getmTrackingURLHost());
		}
		if (pData.getmTrackingURLPort() > -1) {
			lProps.setIniString("TrackingHTTPPort", String.valueOf(pData.getmTrackingURLPort()));
		}
		if (pData.getmLISTSERVHost() != null) {
			lProps.setIniString("ListservHost", pData.getmLISTSERVHost());
		}
		if (pData.getmTCPGUIPort() > -1) {
			lProps.setIniString("TCPGUIPort", String.valueOf(pData.getmTCPGUIPort()));
		}
		if (pData.getmClientAddress() != null) {
			lProps.setIniString("ClientAddress", pData.getmClientAddress());
		}
		if (pData.getmClientPassword() != null) {
			lProps.setIniString("ClientPassword", pData.getmClientPassword());
		}
		if (pData.getmPostmasterAddress() != null) {
			lProps.setIniString("PostmasterAddress", pData.getmPostmasterAddress());
		}
		if (pData.getmPostmasterPassword() != null) {
			lProps.setIniString("PostmasterPassword", pData.getmPostmasterPassword());
		}
		if (pData.getmLISTSERVArchiveFolder() != null) {
			lProps.setIniString("LISTSERVArchiveFolder", pData.getmLISTSERVArchiveFolder());
		}
		if (pData.getmWAInterfaceLinkURL() != null) {
			lProps.setIniString("WAInterfaceLinkURL", pData.getmWAInterfaceLinkURL());
		}
		lProps.store();
		
		// Seeds the hub's file-based account registry. Each entry is one Java-serialized object in
		// a file whose name comes from FileObjectStore.encodeKeyToFilename(key) plus ".s".
		if (pData.ismHUBSelected()) {
			try (ObjectOutputStream lWriter =
					new ObjectOutputStream(
								new ExFileOutputStream(
									lTargetFolder + File.separator + "hub" + File.separator +
									"accountreg" + File.separator + 
									FileObjectStore.encodeKeyToFilename("account.admin\006password_digest") + ".s"
								)
							)
					 ) {
				// Only a digest of the admin password is stored, never the plain text.
				lWriter.writeObject(
						PasswordUtil.digestPassword(pData.getmAdminPassword()));
			}

			String lSamplePassword = pData.getmSamplePassword();
			// The sample account always gets a password. If none was supplied, a random one is
			// used that is neither logged nor shown.
			if (lSamplePassword == null) {
				lSamplePassword = createRandomPassword();
			}
			try (ObjectOutputStream lWriter =
					new ObjectOutputStream(
						new ExFileOutputStream(
							lTargetFolder + File.separator + "hub" + File.separator +
							"accountreg" + File.separator + 
							FileObjectStore.encodeKeyToFilename("account.single\0061\006password_digest") + ".s"
						)
					)
					 ) {
				lWriter.writeObject(
						PasswordUtil.digestPassword(lSamplePassword));
			}
			
			String lDefaultAccountName = pData.getmDefaultAccountName();
			// The second account is created only when a default account name was given. Its name
			// is stored as well, and the password is randomized if missing.
			if (lDefaultAccountName != null) {
				String lDefaultAccountPassword = pData.getmDefaultAccountPassword();
				if (lDefaultAccountPassword == null) {
					lDefaultAccountPassword = createRandomPassword();
				}
				try (ObjectOutputStream lWriter =
						new ObjectOutputStream(
							new ExFileOutputStream(
								lTargetFolder + File.separator + "hub" + File.separator +
								"accountreg" + File.separator + 
								FileObjectStore.encodeKeyToFilename("account.single\0062\006password_digest") + ".s"
							)
						)
						 ) {
					lWriter.writeObject(
							PasswordUtil.digestPassword(lDefaultAccountPassword));
				}

			
				try (ObjectOutputStream lWriter =
						new ObjectOutputStream(
							new ExFileOutputStream(
								lTargetFolder + File.separator + "hub" + File.separator +
								"accountreg" + File.separator + 
								FileObjectStore.encodeKeyToFilename("account.single\0062\006name") + ".s"
							)
						)
						 ) {
					lWriter.writeObject(lDefaultAccountName);
				}
			}

			// The accounts above are laid out as the HUB's account registry of version 3 (an
			// account under its seq no, with its "name" entry). The sample account (1) is named
			// "sample"; the version and the next free seq no go with that layout.
			Object[][] lEntries = {
				{"account.single\0061\006name", "sample"},
				{"AccountReg\006version", 3},
				{"account.admin\006next_seq_no", 3}};
			for (Object[] iEntry : lEntries) {
				try (ObjectOutputStream lWriter =
						new ObjectOutputStream(
							new ExFileOutputStream(
								lTargetFolder + File.separator + "hub" + File.separator +
								"accountreg" + File.separator +
								FileObjectStore.encodeKeyToFilename((String)iEntry[0]) + ".s"
							)
						)
						 ) {
					lWriter.writeObject(iEntry[1]);
				}
			}
		}
		
		// The management.properties placeholder gets the target path with forward slashes. For
		// example, C:\Apps\Target becomes C:/Apps/Target.
		replaceConfigFileText(
				lTargetFolder + File.separator + "conf" + File.separator + "management.properties",
				"#TODO:TOMCAT_HOME", lTargetFolder.replace('\\', '/'));
		
		// Windows-specifics
		if (Util.isOSWindows()) {
			// Every command file template is rewritten for the selected components. Modify and
			// upgrade run the same loop, so all three paths share one rule for these files.
			WindowsCommandFile[] lWindowsCommandFiles = WindowsCommandFile.values();
			for (WindowsCommandFile iCF: lWindowsCommandFiles) {
				iCF.replaceConfigFileText(
						lTargetFolder,
						pData.ismLUISelected(),
						pData.ismHUBSelected(),
						pData.ismTRKSelected());
			}
			
			// Replace memory configuration
			long lSystemMemory = ShellUtil.getSystemMemory();
			String lMemoryConfig;
			// With at most 1 GiB (1073741824 bytes) of RAM the heap is fixed at 512 MB.
			if (lSystemMemory <= 1073741824L) {
				lMemoryConfig = "-Xmx512m";
			} else {
				// Allow up to 0.5 GB memory per 1 GB system RAM
				// If JVM is not 64 bit, allow no more than 1024 MB memory
				int lMAX_MEM;
				if ("64".equals(System.getProperty("sun.arch.data.model"))) {
					lMAX_MEM = 4096;
				} else {
					lMAX_MEM = 1024;
				}
				// Half the RAM in MiB, capped by the JVM's data model. For example, 8 GiB on a
				// 64-bit JVM gives 4294967296 / 1048576 = 4096 and -Xmx4096m, while 3 GiB on a
				// 32-bit JVM gives min(1024, 1536) = -Xmx1024m.
				lMemoryConfig =
					"-Xmx" +
					Math.min(
						lMAX_MEM,
						(int)((lSystemMemory / 2) / 1048576L)) +
					"m";
			}
			replaceConfigFileText(
					lTargetFolder + "\\commands\\UserConfig.cmd",
					"-Xmx#TODO", lMemoryConfig);
			
			// Replace the #TODO in my.ini
			if (pData.ismMySQLSelected()) {
				replaceConfigFileText(
					lTargetFolder + "\\lui\\database\\my.ini",
					"#TODO:LMA_HOME", lTargetFolder.replace('\\', '/'));
			}
			
			// Set registry entries
			RegKey.LMA.set(RegEntry.VERSION, getVersionInInstaller());
			RegKey.LMA.set(RegEntry.HOME, lTargetFolder);
			if (pData.ismLUISelected()) {
				if (pData.ismMySQLSelected()) {
					RegKey.LMA.set(RegEntry.MYSQL_VERSION, MY_SQL_VERSION_IN_INSTALLER);
				}
			}
			
			File lStartMenuFolder = determineStartMenuShortcutsFolder(WIN_START_MENU_FOLDER_NAME);
			createStartMenuShortcuts(lStartMenuFolder, pData);
			createAddRemoveProgramsEntry(lTargetFolder);
			
			String lServiceAccountName = pData.getmServiceAccountName();
			String lServiceUser;
			String lServicePassword;
			// Without a service account, "-" is written for both user and password.
			if (lServiceAccountName == null) {
				lServicePassword = "-";
				lServiceUser = "-";
			} else {
				try {
					boolean lUserExists;
					// Each of the three steps (query, create, grant the right) wraps its
					// ShellException in a WindowsAccountCreationException carrying its own dialog
					// keys. One catch block then handles all three.
					try {
						lUserExists = ShellUtil.windowsUserExists(lServiceAccountName);
					} catch (ShellException lEx) {
						throw new WindowsAccountCreationException(
								"Unable to query if Windows service account \""+lServiceAccountName + "\" already exists",
								lEx,
								"win.title.couldNotQueryIfAccountExists",
								"win.msg.couldNotQueryIfAccountExists");
					}
					
					// An existing account is reused as it is. Only a missing account is created,
					// with the password from the data.
					if (!lUserExists) {
						try {
							ShellUtil.createWindowsUser(
									lServiceAccountName,
									pData.getmServiceAccountPassword(),
									"A special account for running the LISTSERV Maestro service (created by the LMA setup)");
							log("Windows account \"" + lServiceAccountName + "\" created successfully");
						} catch (ShellException lEx) {
							throw new WindowsAccountCreationException(
									"Unable to create special Windows service account \""+lServiceAccountName + "\"",
									lEx,
									"win.title.couldNotCreateAccount",
									"win.msg.couldNotCreateAccount");
						}
					}
					
					try {
						ShellUtil.setUserPrivilege(lServiceAccountName, "SeServiceLogonRight", true);
						log("Windows account \"" + lServiceAccountName +
								"\" was successfully assigned the right to \"Log on as service\"");
					} catch (ShellException lEx) {
						throw new WindowsAccountCreationException(
								"Unable to assign \"Log on as service\" privilege for service account \"" + lServiceAccountName + "\"",
								lEx,
								"win.title.couldNotAssignLogOnAsServiceRight",
								"win.msg.couldNotAssignLogOnAsServiceRight");
					}
					
					// The account is qualified as a local account with .\ and quoted when it
					// contains a space. For example, "svc user" becomes ".\svc user" in quotes.
					// The password is quoted by the same rule.
					lServiceUser = ".\\" + lServiceAccountName;
					if (lServiceUser.contains(" ")) {
						lServiceUser = "\"" + lServiceUser + "\"";
					}
					lServicePassword = pData.getmServiceAccountPassword();
					if (lServicePassword.contains(" ")) {
						lServicePassword = "\"" + lServicePassword + "\"";
					}
				} catch (WindowsAccountCreationException lEx) {
					lServiceUser = "-";
					lServicePassword = "-";
					
					log(lEx.getMessage());
					log("Cause: " + lEx.getCause().getMessage());
					log("IMPORTANT: Because of the above error, the special Windows service account" +
							" to run the LMA service will NOT be used, the service will run under" +
							" the default LocalSystem account!");
					
					showOKMessage(
							getmFrame(),
							getText(lEx.mDialogMessageKey, lEx.getCause().getMessage()),
							getText(lEx.mDialogTitleKey),
							JOptionPane.ERROR_MESSAGE);
				}
			}
			replaceConfigFileText(
				lTargetFolder + "\\commands\\UserConfig.cmd",
				"SERVICE_USER_NAME=TODO", "SERVICE_USER_NAME=" + lServiceUser);
			replaceConfigFileText(
				lTargetFolder + "\\commands\\UserConfig.cmd",
				"SERVICE_USER_PASSWORD=TODO", "SERVICE_USER_PASSWORD=" + lServicePassword);
			
			lPage.setProcessingMessage(getText(lPage, "msg.installingServices"));
			// A failed service install is only logged and does not stop the remaining steps.
			try {
				executeExternalCommandFile("InstallService.cmd", new File(lTargetFolder, "commands"), true, true);
			} catch (IOException exx) {
				log("Error during service install");
				log(Util.getStackTrace(exx));
			}
			
			// The ODBC driver and data source are registered only when the bundled database was
			// selected.
			if (pData.ismMySQLSelected()) {
				installODBC(pData.getmMaestroTargetFolder());
			}
			
			// This must run after setup.properties and the instance ID have been written, because
			// it updates ListservHost in that file and records the ID in installinfo.dat.
			if (pData.ismUseExistingListserv()) {
				prepareExistingLISTSERV(pData, lLUIInstanceID);
			}
			
			// Access rights are set last, after all files under the folder have been created.
			setWindowsFileRights(lTargetFolder);
		} else {
			// .build.maestro records the installed version on Unix, where no registry entry
			// exists.
			IOUtil.writeStringData(new File(lTargetFolder, ".build.maestro"), getVersionInInstaller());
			updateUnixStartupAndDaemonFiles(lTargetFolder);
			
			setUnixFileRights(lTargetFolder);
		}
	}
	
	
	
	private void doSetupModify(AloneSetupData pData) throws IOException, RegistryException, ShellException {
		String lTargetFolder = pData.getmMaestroTargetFolder();
		ProcessingInstallationPage lPage = ((AloneWizardLogic)mWizardLogic).getProcessingPage();
		
		// The server is stopped before files are changed. A failed stop is only logged. Windows
		// runs the .cmd script and other systems the .sh script, with the platform flag passed
		// along.
		lPage.setProcessingMessage(getText(lPage, "msg.stoppingServer"));
		lPage.setIndeterminate(true);
		try {
			executeExternalCommandFile(
					Util.isOSWindows() ? "StopServer.cmd" : "StopServer.sh",
					new File(lTargetFolder, "commands"),
					Util.isOSWindows(),
					true);
		} catch (IOException exx) {
			log("Error during StopServer");
			log(Util.getStackTrace(exx));
		}
		
		// When the bundled database is being deselected on Windows, its service and ODBC entries
		// are removed before its files are deleted by copyFiles.
		if (Util.isOSWindows() && pData.isAnyMySQLInstalled() && !pData.ismMySQLSelected()) {
			try {
				executeExternalCommandFile(
						"200-MySQLUnInstallService.cmd",
						new File(lTargetFolder, "commands\\uninstall"),
						true,
						true,
						"do");
				removeODBC(lTargetFolder);
			} catch (IOException exx) {
				log("Error during MySQL service uninstall");
				log(Util.getStackTrace(exx));
			}
		}
		
		// Tracks whether the platform scripts and command files were rewritten. The finally block
		// below retries that step if the main path failed before reaching it.
		boolean lOSSpecificFilesUpdated = false;
		try {
			lPage.setProcessingMessage(getText(lPage, "msg.extractingFiles"));
			copyFiles(pData, getText(lPage, "msg.applyingModifications"));
			
			// Only a newly added component gets its ini host settings. Components that were
			// already installed keep their existing configuration.
			if (!pData.ismLUIInstalled() && pData.ismLUISelected()) {
				MitevikProperties lProps = new MitevikProperties(
						lTargetFolder + File.separator + "lui" + File.separator + "lui.ini");
				lProps.setIniString(
					"HostName",
					pData.getmConnectionHostName());
				lProps.setIniString(
					"RegistryHubHost",
					pData.ismHUBSelected() ? "localhost" : pData.getmHubHost());
				lProps.setIniString(
					"TrackerHost",
					pData.ismTRKSelected() ? "localhost" : pData.getmTrkHost());
				lProps.store();
			}
			// When the database is newly added, the lui.ini driver plugin name is switched to the
			// one matching the bundled database.
			if (!pData.isAnyMySQLInstalled() && pData.ismMySQLSelected()) {
				replaceConfigFileText(
						lTargetFolder + File.separator + "lui" + File.separator + "lui.ini",
						"MySQLDriverPlugin", "MySQLConnectorJDriverPlugin");
			}
			if (!pData.ismHUBInstalled() && pData.ismHUBSelected()) {
				MitevikProperties lProps = new MitevikProperties(
						lTargetFolder + File.separator + "hub" + File.separator + "hub.ini");
				lProps.setIniString(
					"HostName",
					pData.getmConnectionHostName());
				lProps.store();
			}
			if (!pData.ismTRKInstalled() && pData.ismTRKSelected()) {
				MitevikProperties lProps = new MitevikProperties(
						lTargetFolder + File.separator + "trk" + File.separator + "tracker.ini");
				lProps.setIniString(
					"HostName",
					pData.getmConnectionHostName());
				lProps.setIniString(
					"RegistryHubHost",
					pData.ismHUBSelected() ? "localhost" : pData.getmHubHost());
				lProps.store();
			}
			
			// Windows-specifics
			if (Util.isOSWindows()) {
				WindowsCommandFile[] lWindowsCommandFiles = WindowsCommandFile.values();
				for (WindowsCommandFile iCF: lWindowsCommandFiles) {
					iCF.replaceConfigFileText(
							lTargetFolder,
							pData.ismLUISelected(),
							pData.ismHUBSelected(),
							pData.ismTRKSelected());
				}
				lOSSpecificFilesUpdated = true;
				
				if (!pData.isAnyMySQLInstalled() && pData.ismMySQLSelected()) {
					replaceConfigFileText(
							lTargetFolder + "\\lui\\database\\my.ini",
							"#TODO:LMA_HOME", lTargetFolder.replace('\\', '/'));
				}
				
				// Set registry entries
				if (!pData.isAnyMySQLInstalled() && pData.ismMySQLSelected()) {
					RegKey.LMA.set(RegEntry.MYSQL_VERSION, MY_SQL_VERSION_IN_INSTALLER);
				}
				// Deselecting the database removes its version entry from the registry.
				if (!pData.ismMySQLSelected()) {
					RegKey.LMA.delete(RegEntry.MYSQL_VERSION);
				}
				
				File lStartMenuFolder = determineStartMenuShortcutsFolder(WIN_START_MENU_FOLDER_NAME);
				createStartMenuShortcuts(lStartMenuFolder, pData);
				// When lui is removed, its web shortcut is deleted. The other shortcuts stay
				// because createStartMenuShortcuts only adds missing ones.
				if (pData.ismLUIInstalled() && !pData.ismLUISelected()) {
					deleteFileErrorAware(new File(lStartMenuFolder, WIN_START_MENU_SHORTCUT_NAME + ".url"));
				}
				
				setWindowsFileRights(lTargetFolder);
				
				// When the database is removed, a leftover older database registry key is cleared.
				// The old my.ini is deleted only if that key names a service.
				if (pData.isAnyMySQLInstalled() && !pData.ismMySQLSelected()) {
					String lOldMySQLServiceName =
						RegKey.OLD_MYSQL.get(RegEntry.OLD_MYSQL_SERVICE_NAME);
					if (lOldMySQLServiceName != null) {
						RegKey.OLD_MYSQL.deleteFromParent();
						deleteFileErrorAware(new File(lTargetFolder, "lui\\my.ini"));
					}
				}

				// The database service is installed last, after its files, my.ini and the registry
				// have been updated.
				if (!pData.isAnyMySQLInstalled() && pData.ismMySQLSelected()) {
					try {
						executeExternalCommandFile(
								"200-MySQLInstallService.cmd",
								new File(lTargetFolder, "commands\\install"),
								true,
								true,
								"do");
					} catch (IOException exx) {
						log("Error during MySQL service install");
						log(Util.getStackTrace(exx));
					}
				}
			} else {
				updateUnixStartupAndDaemonFiles(lTargetFolder);
				lOSSpecificFilesUpdated = true;
				
				setUnixFileRights(lTargetFolder);
			}
		} finally {
			// If an exception struck before the scripts were rewritten, they are still made to
			// match the new selection. Errors from this retry are only logged, and the original
			// exception keeps propagating.
			if (!lOSSpecificFilesUpdated) {
				try {
					if (Util.isOSWindows()) {
						WindowsCommandFile[] lWindowsCommandFiles = WindowsCommandFile.values();
						for (WindowsCommandFile iCF: lWindowsCommandFiles) {
							iCF.replaceConfigFileText(
									lTargetFolder,
									pData.ismLUISelected(),
									pData.ismHUBSelected(),
									pData.ismTRKSelected());
						}
					} else {
						updateUnixStartupAndDaemonFiles(lTargetFolder);
					}
				} catch (Throwable exx) {
					log("Error while trying to update config files after previous error:");
					log(Util.getStackTrace(exx));
				}
			}
		}
	}
	
	
	
	private void doSetupUpgrade(AloneSetupData pData) throws RegistryException, IOException {
		String lTargetFolder = pData.getmMaestroTargetFolder();
		ProcessingInstallationPage lPage = ((AloneWizardLogic)mWizardLogic).getProcessingPage();
		lPage.setIndeterminate(true);
		
		// The marker is created just before copying and deleted only after the post-copy steps. If
		// it still exists, an earlier upgrade was interrupted after its cleanup had run, so the
		// stop, uninstall and cleanup steps are skipped on this run.
		File lUpgradeMarkerFile =
				new File(lTargetFolder + File.separator + "commands" + File.separator +
				"upgradeMarker.dat");
		if (!lUpgradeMarkerFile.exists()) {
			if (Util.isOSWindows()) {
				lPage.setProcessingMessage(getText(lPage, "msg.uninstallingServices"));
				try {
					executeExternalCommandFile(
							"UninstallService.cmd",
							new File(lTargetFolder, "commands"),
							true,
							true);
				} catch (IOException exx) {
					log("Error during service uninstall");
					log(Util.getStackTrace(exx));
				}
			} else {
				lPage.setProcessingMessage(getText(lPage, "msg.stoppingServer"));
				try {
					// Installed builds 8.2-5 and 8.2-6 get an extra shutdown through
					// specialStopTomcat before the normal stop script runs.
					if ("8.2-5".equals(pData.getmInstalledVersion()) || "8.2-6".equals(pData.getmInstalledVersion())) {
						specialStopTomcat(pData);
					}
					executeExternalCommandFile(
							"StopServer.sh",
							new File(lTargetFolder, "commands"),
							false,
							true);
				} catch (IOException | InterruptedException exx) {
					log("Error during stop server");
					log(Util.getStackTrace(exx));
				}
			}
			
			//
			// Delay for a few seconds to give Windows time to really uninstall the service
			//
			try {Thread.sleep(5000);} catch (Exception lEX) {}
			// If Tomcat.exe cannot be deleted, the upgrade aborts with instructions to reboot and
			// then retry or roll back. The files have not been replaced at that point, so the old
			// version is still whole.
			if (Util.isOSWindows()) {
				File lTomcatExeFile =
					new File(lTargetFolder + File.separator + "commands" + File.separator + "Tomcat.exe");
				if (lTomcatExeFile.exists()) {
					if (!lTomcatExeFile.delete()) {
						throw new AbortWithMessageException(
								"Unable to delete Tomcat.exe - aborting upgrade. Reboot computer to complete uninstallation of services, then either restart the setup (to complete the upgrade)"
								+ " or roll back to the current version by executing \"InstallServices.cmd\".",
								"Setup was unable to delete the Tomcat.exe file from the commands folder. The reason for this is most likely an incomplete service uninstall."
								+ LINEBREAK
								+ "To make sure that the uninstalled service is removed from the system, please reboot the computer. After the reboot, check the Windows service panel to make sure that the \"Vendor Tomcat\" service is indeed no longer present. You then have two options:"
								+ LINEBREAK
								+ LINEBREAK
								+ "Retry the upgrade by running the setup again."
								+ LINEBREAK
								+ "Or roll back to the current (pre-upgrade) version by executing \"InstallServices.cmd\" from the commands folder.",
								"Error running the setup wizard");
					}
				}
			}
		
			//
			// Clean up old files
			//
			boolean lThisVersionReached = false;
			// Once the entry matching the installed version is found, it and every later table
			// entry are executed in order. If no entry matches, none run. For example, an install
			// at 9.0-8 runs the entries for 9.0-8, 9.0-11, 10.0-3 and so on through the last one.
			for (UpgradeActivity iUA: sUpgradableVersions) {
				if (!lThisVersionReached && iUA.isUpgradeChainStart(pData.getmInstalledVersion(), lTargetFolder)) {
					lThisVersionReached = true;
				}
				
				if (lThisVersionReached) {
					iUA.execute(OakInstaller.this);
				}
			}
		}
		// Written after cleanup and before the copy starts, so an interrupted copy can be rerun
		// without repeating the cleanup.
		lUpgradeMarkerFile.createNewFile();
		
		lPage.setProcessingMessage(getText(lPage, "msg.extractingFiles"));
		copyFiles(pData, getText(lPage, "msg.copyingFiles"));

		// Windows-specifics
		if (Util.isOSWindows()) {
			// Set registry entries
			RegKey.LMA.set(RegEntry.VERSION, getVersionInInstaller());
			// The database version is taken from the installed data and not from the installer
			// constant, because the upgrade may keep the existing database.
			RegKey.LMA.set(RegEntry.HOME, lTargetFolder);
			if (pData.isAnyMySQLInstalled()) {
				RegKey.LMA.set(RegEntry.MYSQL_VERSION, pData.getmMySQLInstalledVersion());
			}
			// The marker is removed once the registry shows the new version, which ends the
			// interrupted-upgrade state.
			deleteFileErrorAware(lUpgradeMarkerFile);
			
			WindowsCommandFile[] lWindowsCommandFiles = WindowsCommandFile.values();
			// An upgrade keeps the installed component set, so the command files use the installed
			// flags instead of the selected ones.
			for (WindowsCommandFile iCF: lWindowsCommandFiles) {
				iCF.replaceConfigFileText(
						lTargetFolder,
						pData.ismLUIInstalled(),
						pData.ismHUBInstalled(),
						pData.ismTRKInstalled());
			}
			
			// An existing Add/Remove Programs entry only gets its version updated. A missing one
			// is created in full.
			if (RegKey.UNINSTALL_LMA.get(RegEntry.DISPLAY_VERSION) != null) {
				RegKey.UNINSTALL_LMA.set(RegEntry.DISPLAY_VERSION, getVersionInInstaller());
			} else {
				createAddRemoveProgramsEntry(lTargetFolder);
			}
			
			setWindowsFileRights(lTargetFolder);
			
			lPage.setProcessingMessage(getText(lPage, "msg.installingServices"));
			try {
				executeExternalCommandFile("InstallService.cmd", new File(lTargetFolder, "commands"), true, true);
			} catch (IOException exx) {
				log("Error during service install");
				log(Util.getStackTrace(exx));
			}
		} else {
			// Same marker handling on Unix: write the build file, clear the upgrade marker, then
			// refresh the scripts and rights.
			IOUtil.writeStringData(new File(lTargetFolder, ".build.maestro"), getVersionInInstaller());
			deleteFileErrorAware(lUpgradeMarkerFile);
			updateUnixStartupAndDaemonFiles(lTargetFolder);
			setUnixFileRights(lTargetFolder);
		}
	}



  private void doSetupRemoveAll(AloneSetupData pData) throws RegistryException, IOException {
		String lTargetFolder = pData.getmMaestroTargetFolder();
		
		// Makes installerFinished spawn the script that deletes the install folder after this
		// method returns.
		mRemoveTargetDirAfterCompletion = true;
		
		// installinfo.dat lives inside the install folder, so the site.cfg cleanup has to run
		// before anything is removed. Its failures are only logged.
		try {
			cleanupExistingLISTSERV(pData);
		} catch (IOException | ClassNotFoundException exx) {
			log("Error during LISTSERV cleanup");
			log(Util.getStackTrace(exx));
		}
		ProcessingInstallationPage lPage = ((AloneWizardLogic)mWizardLogic).getProcessingPage();
		lPage.setProcessingMessage(getText(lPage, "msg.uninstallingServices"));
		lPage.setIndeterminate(true);
		try {
			executeExternalCommandFile("UninstallService.cmd", new File(lTargetFolder, "commands"), true, true);
		} catch (IOException exx) {
			log("Error during service install");
			log(Util.getStackTrace(exx));
		}
		
		// All three registry keys are removed ignoring failures, so a partial or forced uninstall
		// still goes on.
		RegKey.LMA.deleteFromParentIgnoringFailures();
		RegKey.MITEVIK_ROOT.deleteFromParentIgnoringFailures();
		RegKey.UNINSTALL_LMA.deleteFromParentIgnoringFailures();
		File lStartMenuFolder = determineStartMenuShortcutsFolder(WIN_START_MENU_FOLDER_NAME);
		// The Start menu folder is looked up through the registry and removed with all its
		// shortcuts.
		if (lStartMenuFolder.exists()) {
			IOUtil.removeDir(lStartMenuFolder);
		}
		
		if (pData.isAnyMySQLInstalled()) {
			removeODBC(lTargetFolder);
		}
	}



	private void copyFiles(AloneSetupData pData, String pCopyingMessage) throws IOException {
		// Ant creates CopyProgressLogger by class name, so progress output, the page and the
		// message have to be handed over through these static fields before each Ant run.
		CopyProgressLogger.sHeadless = sHeadless;
		CopyProgressLogger.sLogger = mLogger;
		CopyProgressLogger.sProcessingPage =
				((AloneWizardLogic)mWizardLogic).getProcessingPage();
		CopyProgressLogger.sCopyingMessage = pCopyingMessage;

		InstallationType lType = pData.getmInstallationType();
		// Only the upgrade flag is passed to checkIfComponentNeedsCopy, which copies every
		// selected component during an upgrade.
		boolean lUpgrade = lType == InstallationType.UPGRADE;
		
		String lRootDir;
		// Same root fallback as the last upgrade entry: the build file comes from the -root:
		// folder, or from the target folder when none was given.
		if (pData.getmRootFolder() != null) {
			lRootDir = pData.getmRootFolder();
		} else {
			lRootDir = pData.getmMaestroTargetFolder();
		}
		
		// These are Ant command-line options: -v for verbose output, -f for the build file,
		// -logger for the progress class, the copyFiles target, and -D properties for the folders
		// and install mode.
		Vector<String> lMEnv = new Vector<>();
		lMEnv.add("-v");
    lMEnv.add("-f");
		lMEnv.add(lRootDir + File.separator + "setup-data" + File.separator +
				"data" + File.separator + "setup.xml");
		lMEnv.add("-logger");
		lMEnv.add("com.mitevik.setup.alone.CopyProgressLogger");
		lMEnv.add("copyFiles");
		lMEnv.add("-Dtarget.dir="+pData.getmMaestroTargetFolder());
		lMEnv.add("-Droot.dir="+lRootDir);
		
		boolean lModifyJavaHasBeenAdded = false;
		if (lUpgrade) {
			lMEnv.add("-Dupgrade=true");
 			// The -DoldDB flag is added only when an installed database differs from the
 			// installer's bundled version.
 			if (pData.isAnyMySQLInstalled() && !pData.getmMySQLInstalledVersion().equals(MY_SQL_VERSION_IN_INSTALLER)) {
 				lMEnv.add("-DoldDB=true");
 			}
			if (pData.isJavaSelected()) {
				lMEnv.add("-Dcopy.java=true");
				if (pData.isVersionWithNewCacerts()) {
					lMEnv.add("-Dcopy.java.cacerts=true");
				}
			}
		} else if (lType == InstallationType.MODIFY) {
			lMEnv.add("-Dmodify=true");
			// During a modify, the Java runtime and its cacerts are copied only when Java is newly
			// selected. lModifyJavaHasBeenAdded makes this count as copy work, because Java is not
			// among the components checked below.
			if (!pData.isJavaInstalled() && pData.isJavaSelected()) {
				lMEnv.add("-Dcopy.java=true");
				lMEnv.add("-Dcopy.java.cacerts=true");
				lModifyJavaHasBeenAdded = true;
			}
		} else {
			// A fresh install copies the Java runtime and cacerts whenever Java is selected.
			lMEnv.add("-Dfresh=true");
			if (pData.isJavaSelected()) {
				lMEnv.add("-Dcopy.java=true");
				lMEnv.add("-Dcopy.java.cacerts=true");
			}
		}
		
		// The bitwise | evaluates every call, so each component adds its -Dcopy flag even after an
		// earlier one returned true. A short-circuit || would skip the later flags. For example, a
		// modify that adds only hub gives -Dcopy.hub=true and lNeedsCopy true.
		boolean lNeedsCopy =
			lModifyJavaHasBeenAdded |
			checkIfComponentNeedsCopy(
				"lui",
				pData.ismLUIInstalled(), pData.ismLUISelected(),
				lUpgrade,
				lMEnv) |
			checkIfComponentNeedsCopy(
				"hub",
				pData.ismHUBInstalled(), pData.ismHUBSelected(),
				lUpgrade,
				lMEnv) |
			checkIfComponentNeedsCopy(
				"trk",
				pData.ismTRKInstalled(), pData.ismTRKSelected(),								
				lUpgrade,
				lMEnv) |
			checkIfComponentNeedsCopy(
				"mysql",
				pData.isAnyMySQLInstalled(), pData.ismMySQLSelected(),								
				lUpgrade,
				lMEnv);
		
		Vector<String> lMEnvNew = new Vector<>();
		boolean lNeedsNew = false;
		// Only a modify builds the quiet deleteFiles run. The same non-short-circuit | makes every
		// component, Java included, add its -Ddel or -Dremain flag.
		if (lType == InstallationType.MODIFY) {
			lMEnvNew.add("-q");
    	lMEnvNew.add("-f");
			lMEnvNew.add(lRootDir + File.separator + "setup-data" + File.separator +
					"data" + File.separator + "setup.xml");
			lMEnvNew.add("-logger");
			lMEnvNew.add("com.mitevik.setup.alone.CopyProgressLogger");
			lMEnvNew.add("deleteFiles");
			lMEnvNew.add("-Dtarget.dir="+pData.getmMaestroTargetFolder());
			
			lNeedsNew =
				checkIfComponentNeedsRemove(
					"lui",
					pData.ismLUIInstalled(), pData.ismLUISelected(),
						lMEnvNew) |
				checkIfComponentNeedsRemove(
					"hub",
					pData.ismHUBInstalled(), pData.ismHUBSelected(),
						lMEnvNew) |
				checkIfComponentNeedsRemove(
					"trk",
					pData.ismTRKInstalled(), pData.ismTRKSelected(),								
						lMEnvNew) |
				checkIfComponentNeedsRemove(
					"java",
					pData.isJavaInstalled(), pData.isJavaSelected(),								
						lMEnvNew) |
				checkIfComponentNeedsRemove(
					"mysql",
					pData.isAnyMySQLInstalled(), pData.ismMySQLSelected(),								
						lMEnvNew);
		}

		try {
			// Deletion runs before copying, so files removed for deselected components cannot wipe
			// out freshly copied ones. After each Ant run, sComplete decides whether to abort with
			// an error.
			if (lNeedsNew && lNeedsCopy) {
				AntLauncher.start(lMEnvNew.toArray(new String[0]));
				if (!CopyProgressLogger.sComplete) {
					handleRemoveFilesError();
				}
				
				AntLauncher.start(lMEnv.toArray(new String[0]));
				if (!CopyProgressLogger.sComplete) {
					handleCopyFilesError();
				}
			} else if (lNeedsNew) {
				// With only deletions to do, the page shows the modification message because no
				// copy run will set its own.
				CopyProgressLogger.sProcessingPage.setProcessingMessage(getText(
						CopyProgressLogger.sProcessingPage, "msg.applyingModifications") );

				AntLauncher.start(lMEnvNew.toArray(new String[0]));
				if (!CopyProgressLogger.sComplete) {
					handleRemoveFilesError();
				}
			} else if (lNeedsCopy) {
				AntLauncher.start(lMEnv.toArray(new String[0]));
				if (!CopyProgressLogger.sComplete) {
					handleCopyFilesError();
				}
			}

			// Rename the Tomcat console start file with the placeholder version to the current version
			if (lNeedsCopy && Util.isOSWindows()) {
				// The placeholder console script is renamed to carry the installer version. For
				// example, with version 11.0-19 it becomes 200-TomcatStartV11.0-19.cmd.
				Path lTomcatStartup_V11_0_2 = Path.of(
					pData.getmMaestroTargetFolder(),
					"commands",
					"startConsole",
					"200-TomcatStartVX.Y-Z.cmd");
				if (Files.exists(lTomcatStartup_V11_0_2)) {
					Path lTomcatStartupCurrent = lTomcatStartup_V11_0_2.resolveSibling(
						"200-TomcatStartV"+getVersionInInstaller()+".cmd");
					// If a script for this version already exists, the placeholder is deleted
					// instead, so an existing versioned file is never overwritten.
					if (Files.exists(lTomcatStartupCurrent)) {
						Files.delete(lTomcatStartup_V11_0_2);
					} else {
						Files.move(lTomcatStartup_V11_0_2, lTomcatStartupCurrent);
					}
				}
			}
		} finally {
			// Delete directory setup-data/temp in the root folder
			File lTempDir = new File(lRootDir, "setup-data" + File.separator + "temp");
			// setup-data/temp under the root folder is removed even when copying failed. A failure
			// to remove it is ignored.
			if (lTempDir.exists()) {
				try {
					IOUtil.removeDir(lTempDir);
				} catch (IOException exx) {
					// Ignore
				}
			}
		}
	}



	/**
	 * Always throws, so the caller never continues after a failed deleteFiles run.
	 */
	private void handleRemoveFilesError() {
		throw new AbortWithMessageException(
				"deleteFiles target not completed successfully",
				"There was a problem when setup tried to remove the files of the previous version.",
				"Error running the setup wizard");
	}



	private void handleCopyFilesError() {
		// Reopening the last copied file in append mode reproduces the operating system's error,
		// such as the file being in use. That error becomes the cause of the abort.
		if (CopyProgressLogger.sLastFileCopied != null) {
      Throwable lInnerError = null;
			try {
        // The stream is closed at once. Nothing is written, because the open is used only as a
        // probe.
        new FileOutputStream(CopyProgressLogger.sLastFileCopied, true).close();
      } catch (Throwable lEx) {
        lInnerError = lEx;
      }
			throw new AbortWithMessageException(
					"copyFiles target not completed successfully. Last file: " +
							CopyProgressLogger.sLastFileCopied,
					"There was a problem when setup tried to copy the file " +
							LINEBREAK + CopyProgressLogger.sLastFileCopied + LINEBREAK +
							LINEBREAK +
							"A reason for the problem could be that the file is currently " +
							"in use by another process. " +
							"Please make sure that the file is no longer in use by any process " +
							"(if necessary by restarting the computer), then try running the setup again." +
							LINEBREAK + "(More details about the actual error can be found in " +
							"the setup.log logfile.)",
					"Error running the setup wizard",
					lInnerError);
		} else {
			// Without a last file name only a generic copy error can be reported.
			throw new AbortWithMessageException(
					"copyFiles target not completed successfully.",
					"There was a problem when setup tried to copy the application files.",
					"Error running the setup wizard");
		}
	}
	
	
	
	/**
	 * Adds -Dcopy.<component>=true and returns true when the component is selected and either this
	 * is an upgrade or the component is not yet installed. For example, an installed and selected
	 * hub is copied on upgrade but left alone on modify. An unselected component is never copied.
	 */
	private boolean checkIfComponentNeedsCopy(
			String pComponent,
			boolean pInstalled,
			boolean pSelected,
			boolean pUpgrade,
			Vector<String> pMEnv) {
		boolean lModifyAy = false;
		if (pUpgrade || !pInstalled) {
			if (pSelected) {
				pMEnv.add("-Dcopy." + pComponent + "=true");
				lModifyAy = true;
			}
		}
		return lModifyAy;
	}
	
	
	
	/**
	 * An installed component that is deselected gets -Ddel.<component>=true and counts as work
	 * (true). One that stays selected gets -Dremain.<component>=true but returns false. A
	 * component that is not installed adds nothing.
	 */
	private boolean checkIfComponentNeedsRemove(
			String pComponent,
			boolean pInstalled,
			boolean pSelected,
			Vector<String> pMEnv) {
		boolean lModifyAy = false;
		if (pInstalled) {
			if (!pSelected) {
				pMEnv.add("-Ddel." + pComponent + "=true");
				lModifyAy = true;
			} else {
				pMEnv.add("-Dremain." + pComponent + "=true");
			}
		}
		return lModifyAy;
	}


	
	/**
	 * Registers the bundled ODBC driver and then the system data source. The code treats exit code
	 * 1 from myodbc-installer as failure and any other code as success, and the data source step
	 * runs only when the driver is present or was just registered.
	 */
	private void installODBC(String pTargetFolder) throws IOException {
		String lODBCInstaller = pTargetFolder + "\\lui\\database\\odbc\\bin\\myodbc-installer.exe";
		String lODBCLib = pTargetFolder + "\\lui\\database\\odbc\\lib\\";
		
		// The first call only looks the driver up. Any result other than 1 is logged as "already
		// found", and only a 1 leads on to registration.
		boolean lOK = (executeExternalCommand(
			null,
			false,
			true,
			lODBCInstaller,
			"-d", "-l", "-n", "\"LISTSERV Maestro - MySQL ODBC Driver\""
		) != 1);
		
		if (lOK) {
			log("LISTSERV Maestro - MySQL ODBC Driver already found");
		} else {
			// The driver and setup DLL paths point into the installed odbc\lib folder. The value
			// is quoted so that paths with spaces stay one argument.
			lOK =
				(executeExternalCommand(
					null,
					false,
					true,
					lODBCInstaller,
					"-d", "-a", "-n", "\"LISTSERV Maestro - MySQL ODBC Driver\"",
					"-t", "\"DRIVER=" + lODBCLib + "myodbc8a.dll;SETUP=" +
						 lODBCLib + "myodbc8S.dll\""
				) != 1);
			if (lOK) {
				log("LISTSERV Maestro - MySQL ODBC Driver registered successfully");
			} else {
				log("Error while registering LISTSERV Maestro - MySQL ODBC Driver");
			}
		}

		// The data source step has the same look-up-then-add pattern as the driver step, and it is
		// skipped entirely when driver registration failed.
		if (lOK) {
			lOK = (executeExternalCommand(
				null,
				false,
				true,
				lODBCInstaller,
				"-s", "-l", "-c2", "-n", "\"LISTSERV Maestro System DB\""
			) != 1);
			
			if (lOK) {
				log("ODBC system-DSN LISTSERV Maestro System DB already found");
			} else {
				lOK =
					(executeExternalCommand(
						null,
						false,
						true,
						lODBCInstaller,
						"-s", "-a", "-c2", "-n", "\"LISTSERV Maestro System DB\"",
						"-t", "\"DRIVER=LISTSERV Maestro - MySQL ODBC Driver;SERVER=localhost;DATABASE=LUI\""
					) != 1);
				if (lOK) {
					log("ODBC system-DSN LISTSERV Maestro System DB created successfully");
				} else {
					log("Error while creating ODBC system-DSN LISTSERV Maestro System DB");
				}
			}
		}
	}

	/**
	 * Removes the data source before the driver that it refers to. Exit codes are not checked, and
	 * nothing runs when the installer exe is already gone.
	 */
	private void removeODBC(String pTargetFolder) throws IOException {
		String lODBCInstaller = pTargetFolder + "\\lui\\database\\odbc\\bin\\myodbc-installer.exe";
		if (new File(lODBCInstaller).exists()) {
			executeExternalCommand(
				null,
				false,
				true,
				lODBCInstaller,
				"-s", "-r", "-c2", "-n", "\"LISTSERV Maestro System DB\""
			);
			
			executeExternalCommand(
				null,
				false,
				true,
				lODBCInstaller,
				"-d", "-r", "-n", "\"LISTSERV Maestro - MySQL ODBC Driver\""
			);
		}
	}


  /**
   * Integrates with an existing list server: SiteCfgUpdater edits site.cfg and returns what it
   * changed. This method adds host, port and password registrations, and stores the result in
   * installinfo.dat for cleanupExistingLISTSERV.
   */
  private void prepareExistingLISTSERV(AloneSetupData pData, String pLUIInstanceID) throws IOException {
		log("Integration with existing LISTSERV (in "+pData.getmListservMainFolder().getCanonicalPath()+"):");
		
		SiteCfgUpdater lUpdater = new SiteCfgUpdater(pData);
		Hashtable<SetupInfoDetail, Object> lInstallInfo = lUpdater.invoke(this);
		
		// When the updater found no node name, the local canonical host name is used in upper
		// case. It is stored in lower case in setup.properties and used upper case in the
		// warmstrt.file commands.
		String lNode = lUpdater.getNode();
		if (lNode == null) {
			InetAddress lLocalhost = InetAddress.getLocalHost();
			lNode = lLocalhost.getCanonicalHostName();
			lNode = lNode.toUpperCase();
		}
		
		MitevikProperties lProps =
			new MitevikProperties(
			pData.getmMaestroTargetFolder() +
			File.separator + "lui" + File.separator +
			"setup.properties");
		
		lProps.setIniString("ListservHost", lNode.toLowerCase());
		// A TCPGUI port is written only when the updater found one, meaning a value above -1.
		if (lUpdater.getTcpguiPort() > -1) {
			lProps.setIniString("TCPGUIPort", String.valueOf(lUpdater.getTcpguiPort()));
		}
		lProps.store();
		
		boolean lListservRestartRequired = lUpdater.isListservRestartRequired();
		//
		//
		// Update warmstrt.file as necessary
		//
		//
		if (pData.ismClientPasswordMustBeRegistered() || pData.ismPostmasterPasswordMustBeRegistered()) {
			// The batch starts with a line break so the appended commands begin on a new line even
			// if warmstrt.file ends without one. Each command line looks like "1 LISTSERV@NODE
			// QUIET PWC ADD <address> <password>", ends in \r\n, and is appended with ISO8859_1.
			StringBuilder lBatch = new StringBuilder("\r\n");
			
			if (pData.ismClientPasswordMustBeRegistered()) {
				lBatch.
					append("1 LISTSERV@"+
						lNode+" QUIET PWC ADD "+
						pData.getmClientAddress() + " " +
						pData.getmClientPassword()).
					append("\r\n");
				log("Password for client address "+pData.getmClientAddress()+" scheduled for registration (via warmstrt.file), LISTSERV restart required.");
			}

			if (pData.ismPostmasterPasswordMustBeRegistered()) {
				lBatch.
					append("1 LISTSERV@"+
						lNode+" QUIET PWC ADD "+
						pData.getmPostmasterAddress() + " " +
						pData.getmPostmasterPassword()).
					append("\r\n");
				log("Password for postmaster address "+pData.getmPostmasterAddress()+" scheduled for registration (via warmstrt.file), LISTSERV restart required.");
			}
			
			IOUtil.writeStringData(
				new FileOutputStream(
					pData.getmListservMainFolder() +
					File.separator + "warmstrt.file",
					true
				),
				lBatch.toString(),
				"ISO8859_1");
			
			lListservRestartRequired = true;
		}

		// Instance ID and main folder are always recorded. The removal path reads the folder to
		// find site.cfg and the ID to spot list files and ODBC lines tied to this install.
		lInstallInfo.put(SetupInfoDetail.INSTANCE_ID, pLUIInstanceID);
		lInstallInfo.put(SetupInfoDetail.LISTSERV_MAIN_FOLDER, pData.getmListservMainFolder());

		if (pData.ismClientPasswordMustBeRegistered()) {
			lInstallInfo.put(SetupInfoDetail.CLIENT_PASSWORD_REGISTERED, pData.getmClientAddress());
		}
		if (pData.ismPostmasterPasswordMustBeRegistered()) {
			lInstallInfo.put(SetupInfoDetail.POSTMASTER_PASSWORD_REGISTERED, pData.getmPostmasterAddress());
		}
		//
		//
		// Write install information for later uninstall
		//
		//
		try (ObjectOutputStream lOut =
            new ObjectOutputStream(
                new FileOutputStream(
		pData.getmMaestroTargetFolder() +
		File.separator + "setup-data" + File.separator +
		"data" + File.separator + "installinfo.dat"))) {
			lOut.writeObject(lInstallInfo);
		}
		
		// Both site.cfg edits by the updater and queued password commands take effect only after a
		// restart, so the user is told.
		if (lListservRestartRequired) {
			//
			// alert with info message as necessary
			//
			showOKMessage(
					getmFrame(),
					getText("msg.LISTSERVRestartRequiredAfterInstall"),
					getText("title.LISTSERVRestartRequiredAfterInstall"),
					JOptionPane.INFORMATION_MESSAGE);
		}
	}


  /**
   * Undoes the list server changes recorded in installinfo.dat. It returns without doing anything
   * if the file, the recorded main folder or site.cfg is missing.
   */
  private void cleanupExistingLISTSERV(AloneSetupData pData) throws IOException, ClassNotFoundException {
		File lInstallInfoFile = new File(
		pData.getmMaestroTargetFolder() +
		File.separator + "setup-data" + File.separator +
		"data" + File.separator + "installinfo.dat");
		if (!lInstallInfoFile.exists()) {
			return;
		}
		
    Hashtable<SetupInfoDetail, Object> lInstallInfo;
		try (ObjectInputStream lIn =
            new ObjectInputStream(
                new FileInputStream(lInstallInfoFile))) {
          //noinspection unchecked
          lInstallInfo = (Hashtable<SetupInfoDetail, Object>)lIn.readObject();
    }

		// Values are read back with the same casts used when they were stored. A null means the
		// item was never changed and so is not offered.
		File lListservMainFolder =
			(File)lInstallInfo.get(SetupInfoDetail.LISTSERV_MAIN_FOLDER);
		if (lListservMainFolder == null) {
			return;
		}
		
		File lSiteCfgFile =
			new File(lListservMainFolder,  "site.cfg");
		if (!lSiteCfgFile.exists()) {
			return;
		}
	
		boolean lListservRestartRequired = false;
		
		Boolean lMailMergeOff =
			(Boolean)lInstallInfo.get(SetupInfoDetail.EMBEDDED_MAIL_MERGE_WAS_OFF);
		String lDistAllowedUser =
			(String)lInstallInfo.get(SetupInfoDetail.DIST_ALLOWED_USER_ADDED);
		String lPostmasterEntry =
			(String)lInstallInfo.get(SetupInfoDetail.POSTMASTER_ADDED);
		String lClientPasswordEntry =
			(String)lInstallInfo.get(SetupInfoDetail.CLIENT_PASSWORD_REGISTERED);
		String lPostmasterPasswordEntry =
			(String)lInstallInfo.get(SetupInfoDetail.POSTMASTER_PASSWORD_REGISTERED);
		
		// Any one recorded ODBC key makes the ODBC entries a single cleanup choice.
		boolean lODBCDSN = lInstallInfo.containsKey(SetupInfoDetail.ODBC_DSN_ADDED);
		boolean lODBCUID = lInstallInfo.containsKey(SetupInfoDetail.ODBC_UID_ADDED);
		boolean lODBCAuth =
			lInstallInfo.containsKey(SetupInfoDetail.ODBC_AUTH_ADDED);
		
		boolean lODBCDummyDSN = lInstallInfo.containsKey(SetupInfoDetail.ODBC_DUMMY_DSN_ADDED);
		boolean lODBCDummyUID = lInstallInfo.containsKey(SetupInfoDetail.ODBC_DUMMY_UID_ADDED);
		boolean lODBCDummyAuth =lInstallInfo.containsKey(SetupInfoDetail.ODBC_DUMMY_AUTH_ADDED);
		boolean lODBCEntries =
			lODBCDSN || lODBCUID || lODBCAuth ||
			lODBCDummyDSN || lODBCDummyUID || lODBCDummyAuth;
		
		// Choices whose keys start with '#' stand for site.cfg and password items. Any other key
		// is a list name. The final loop relies on that prefix to tell the two apart.
		ListservCleanupItemsDialog lDialog = new ListservCleanupItemsDialog();
		if (lMailMergeOff) {
			lDialog.addChoice(LISTSERV_CLEANUP_CHOICE_EMBEDDED_MAIL_MERGE, null);
		}
		if (lDistAllowedUser != null) {
			lDialog.addChoice(
				LISTSERV_CLEANUP_CHOICE_CLIENT_ADDRESS, lDistAllowedUser);
		}
		if (lPostmasterEntry != null) {
			lDialog.addChoice(
				LISTSERV_CLEANUP_CHOICE_POSTMASTER_ADDRESS, lPostmasterEntry);
		}
		if (lODBCEntries) {
			lDialog.addChoice(LISTSERV_CLEANUP_CHOICE_ODBC, null);
		}
		if (lClientPasswordEntry != null) {
			lDialog.addChoice(
				LISTSERV_CLEANUP_CHOICE_CLIENT_PASSWORD, lClientPasswordEntry);
		}
		if (lPostmasterPasswordEntry != null) {
			lDialog.addChoice(
				LISTSERV_CLEANUP_CHOICE_POSTMASTER_PASSWORD, lPostmasterPasswordEntry);
		}

		// A list counts as tied to this install when its .LIST file contains
		// DBMS=SERVER(MAESTRODB_<id>). Its name without the .LIST suffix becomes both the choice
		// key and its label.
		String lInstanceID = (String)lInstallInfo.get(SetupInfoDetail.INSTANCE_ID);
		String lDBMSEntryToDetect = "DBMS=SERVER(MAESTRODB_" + lInstanceID + ")";
		
		File[] lListFiles =
			lListservMainFolder.listFiles(
					new FilenameFilterStartsWith(null, ".LIST"));
		assert lListFiles != null;
    for (File lFILE: lListFiles) {
			String lContents = IOUtil.readStringData(lFILE, "ISO8859_1");
			if (lContents.contains(lDBMSEntryToDetect)) {
				String lListName = lFILE.getName();
				lListName = lListName.substring(0, lListName.length() - ".LIST".length());
				lDialog.addChoice(lListName, lListName);
			}
		}
		
		// The dialog is shown only when there is at least one choice. Afterwards every item the
		// user left unselected is cleared, so only confirmed items are undone below.
		if (lDialog.getChoicesCount() > 0) {
			if (sHeadless) {
				lDialog.showHeadless(this);
			} else {
				lDialog.showGUI(this, mFrame);
			}
			
			if (lMailMergeOff && !lDialog.isSelected(LISTSERV_CLEANUP_CHOICE_EMBEDDED_MAIL_MERGE)) {
				lMailMergeOff = false;
			}
			if (lDistAllowedUser != null && !lDialog.isSelected(LISTSERV_CLEANUP_CHOICE_CLIENT_ADDRESS)) {
				lDistAllowedUser = null;
			}
			if (lPostmasterEntry != null && !lDialog.isSelected(LISTSERV_CLEANUP_CHOICE_POSTMASTER_ADDRESS)) {
				lPostmasterEntry = null;
			}
			if (lODBCEntries && !lDialog.isSelected(LISTSERV_CLEANUP_CHOICE_ODBC)) {
				lODBCEntries = false;
			}
			if (lClientPasswordEntry != null && !lDialog.isSelected(LISTSERV_CLEANUP_CHOICE_CLIENT_PASSWORD)) {
				lClientPasswordEntry = null;
			}
			if (lPostmasterPasswordEntry != null && !lDialog.isSelected(LISTSERV_CLEANUP_CHOICE_POSTMASTER_PASSWORD)) {
				lPostmasterPasswordEntry = null;
			}
		}
		
		// site.cfg is rewritten only when at least one of its items is still to be undone.
		if (lDistAllowedUser != null || lPostmasterEntry != null || lMailMergeOff || lODBCEntries) {
			Vector<String> lLines = new Vector<>();
			
			String lSiteCFG = IOUtil.readStringData(lSiteCfgFile, "ISO8859_1");
			// StringTokenizer skips empty tokens, so blank lines in site.cfg are not written back.
			// Line ends are normalized to \r\n when the file is written out.
			StringTokenizer lST = new StringTokenizer(lSiteCFG, "\r\n");
			while (lST.hasMoreTokens()) {
				String lOriginalLine = lST.nextToken();
				String lLine = lOriginalLine.trim();
				String lLineUP = lLine.toUpperCase();
				
				// The installed address is removed from POSTMASTER without regard to case. The
				// line is kept if two or more entries remain, or one that is not the %POSTMASTER%
				// placeholder. For example, "POSTMASTER=%POSTMASTER% ADDR" with ADDR removed
				// leaves only the placeholder, and the line is dropped.
				if (lPostmasterEntry != null && lLineUP.startsWith("POSTMASTER=")) {
					Vector<String> lUsers =
							Util.tokensToVector(
									new StringTokenizer(
											lLine.substring("POSTMASTER=".length()),
											" "));
					Iterator<String> lI = lUsers.iterator();
					while (lI.hasNext()) {
						String lString = lI.next();
						if (lString.equalsIgnoreCase(lPostmasterEntry)) {
							lI.remove();
						}
					}
					
					// The test uses the entries left after removal. An empty line is dropped as
					// well, because neither condition holds.
					if (lUsers.size() > 1 || (lUsers.size() == 1 && !"%POSTMASTER%".equalsIgnoreCase(lUsers.firstElement()))) {
						lLines.add("POSTMASTER=" +
							Util.collectionToSeparatedList(lUsers, " "));
					}
				} else if (lDistAllowedUser != null && lLineUP.startsWith("DIST_ALLOWED_USERS=")) {
					Vector<String> lUsers =
							Util.tokensToVector(
									new StringTokenizer(
											lLine.substring("DIST_ALLOWED_USERS=".length()),
											" "));
					Iterator<String> lI = lUsers.iterator();
					while (lI.hasNext()) {
						String lString = lI.next();
						if (lString.equalsIgnoreCase(lDistAllowedUser)) {
							lI.remove();
						}
					}
					
					if (lUsers.size() > 1 || (lUsers.size() == 1 && !"%DIST_ALLOWED_USERS%".equalsIgnoreCase(lUsers.firstElement()))) {
						lLines.add("DIST_ALLOWED_USERS=" +
							Util.collectionToSeparatedList(lUsers, " "));
					}
				} else if (lMailMergeOff && lLineUP.startsWith("EMBEDDED_MAIL_MERGE=")) {
					// Embedded mail merge is switched back off by rewriting its line to 0,
					// whatever the current value is.
					lLines.add("EMBEDDED_MAIL_MERGE=0");
				} else if (lODBCEntries && (
						(lODBCDSN &&
								lLine.equalsIgnoreCase("ODBC_DSN_MAESTRODB_" + lInstanceID + "=LISTSERV Maestro System DB")) ||
						(lODBCUID &&
								lLine.equalsIgnoreCase("ODBC_UID_MAESTRODB_" + lInstanceID + "=luiuser")) ||
						(lODBCAuth &&
								lLine.equalsIgnoreCase("ODBC_AUTH_MAESTRODB_" + lInstanceID + "=lui")) ||
						(lODBCDummyDSN && "ODBC_DSN=DUMMY".equals(lLineUP)) ||
						(lODBCDummyUID && "ODBC_UID=DUMMY".equals(lLineUP)) ||
						(lODBCDummyAuth && "ODBC_AUTH=DUMMY".equals(lLineUP)))) {
					// Skip this line
				} else {
					// Write this line back unchanged
					lLines.add(lOriginalLine);
				}
			}
			
			// Clean up when only QUIET or HIDE is still in POSTMASTER list
			if (lPostmasterEntry != null) {
				// Scans from the end for the last POSTMASTER line and strips trailing QUIET: or
				// HIDE: tokens left behind by the removal. For example, "POSTMASTER=A QUIET:"
				// becomes "POSTMASTER=A". A line left empty or holding only the placeholder is
				// deleted, and the scan moves on to an earlier POSTMASTER line.
				for (int i = lLines.size() - 1; i >= 0; i--) {
					String lLine = lLines.get(i).trim();
					if (lLine.toUpperCase().startsWith("POSTMASTER=")) {
						Vector<String> lUsers =
							Util.tokensToVector(
								new StringTokenizer(
									lLine.substring("POSTMASTER=".length()),
									" "));
						while (!lUsers.isEmpty()) {
							String lString = lUsers.lastElement();
							if ("QUIET:".equalsIgnoreCase(lString) || "HIDE:".equalsIgnoreCase(lString)) {
								lUsers.remove(lUsers.size() - 1);
							} else {
								break;
							}
						}

						if (lUsers.isEmpty() ||
								(lUsers.size() == 1 && "%POSTMASTER%".equalsIgnoreCase(lUsers.firstElement()))) {
							lLines.remove(i);
						} else {
							lLines.set(i, "POSTMASTER=" +
								Util.collectionToSeparatedList(lUsers, " "));
							// The scan stops at the first POSTMASTER line that still has real
							// entries, so earlier lines are left alone.
							break;
						}
					}
				}
			}
			
			// The file gets \r\n between lines and a final \r\n, in ISO8859_1 like the read.
			IOUtil.writeStringData(lSiteCfgFile,
					Util.collectionToSeparatedList(lLines, "\r\n") + "\r\n",
					"ISO8859_1");
			
			lListservRestartRequired = true;
		}
		
		// Password removal is queued through warmstrt.file using the local canonical host name in
		// upper case, with the same leading line break as the registration batch.
		if (lClientPasswordEntry != null || lPostmasterPasswordEntry != null) {
			InetAddress lLocalhost = InetAddress.getLocalHost();
			String lNode = lLocalhost.getCanonicalHostName();
			lNode = lNode.toLowerCase();
			StringBuilder lBatch = new StringBuilder("\r\n");
			if (lClientPasswordEntry != null) {
				lBatch.
					append("1 LISTSERV@"+
						lNode.toUpperCase()+" QUIET PWC DEL "+
						lClientPasswordEntry).
					append("\r\n");
			}
			if (lPostmasterPasswordEntry != null) {
				lBatch.
					append("1 LISTSERV@"+
						lNode.toUpperCase()+" QUIET PWC DEL "+
						lPostmasterPasswordEntry).
					append("\r\n");
			}
			
			IOUtil.writeStringData(
				new FileOutputStream(
					lListservMainFolder + File.separator + "warmstrt.file",
					true
				),
				lBatch.toString(),
				"ISO8859_1");

			lListservRestartRequired = true;
		}
		
		// Only list-name choices delete files: .LIST, .OLDLIST and .WWWTPL for each selected list.
		// File.delete results are ignored, so missing files cause no error.
		Iterator<String> lI = lDialog.getSelectedChoices();
		while (lI.hasNext()) {
			String lChoice = lI.next();
			if (lChoice.charAt(0) != '#') {
				new File(lListservMainFolder, lChoice + ".LIST").delete();
				new File(lListservMainFolder, lChoice + ".OLDLIST").delete();
				new File(lListservMainFolder, lChoice + ".WWWTPL").delete();
				lListservRestartRequired = true;
			}
		}
		//
		//
		// alert with info message as necessary
		//
		//
		if (lListservRestartRequired) {
			showOKMessage(
					getmFrame(),
					getText("msg.LISTSERVRestartRequiredAfterUninstall"),
					getText("title.LISTSERVRestartRequiredAfterUninstall"),
					JOptionPane.INFORMATION_MESSAGE);
		}
	}



	private void setWindowsFileRights(String pTargetFolder) {
		// Failure to set rights does not abort setup. It is logged as important and shown in an
		// error dialog.
		try {
			log("Setting file access rights on Maestro install folder for group 'Authenticated Users'");
			// Access mask: generic read, write and execute plus delete
			ShellUtil.addFileAccessRightForAll(
					pTargetFolder,
					-536805376);
		} catch (IOException | ShellException exx) {
			log("Unable to set file permissions on Maestro folder");
			log("Cause: " + exx.getMessage());
			log("IMPORTANT: Because of the above error, Maestro may not work properly, as it" +
					" was not possible to correctly set the file permissions of the Maestro folder.");
			
			showOKMessage(
					getmFrame(),
					getText("msg.couldNotAssignFileRightsOnInstallFolder", exx.getMessage()),
					getText("title.couldNotAssignFileRightsOnInstallFolder"),
					JOptionPane.ERROR_MESSAGE);
		}
	}



	/**
	 * Sets owner read/write and group read on files, owner rwx and group r-x on folders, and
	 * nothing for others. A second pass then adds owner execute to executables.
	 */
	private void setUnixFileRights(String pTargetFolder) {
		try {
			File lInstallFolder = new File(pTargetFolder);
			
			EnumSet<PosixFilePermission> lFilePermissions =
		  EnumSet.of(
				PosixFilePermission.OWNER_READ,
				PosixFilePermission.OWNER_WRITE,
				PosixFilePermission.GROUP_READ);
			EnumSet<PosixFilePermission> lFolderPermissions =
				EnumSet.of(
				PosixFilePermission.OWNER_READ,
				PosixFilePermission.OWNER_WRITE,
				PosixFilePermission.OWNER_EXECUTE,
				PosixFilePermission.GROUP_READ,
				PosixFilePermission.GROUP_EXECUTE);
			// This first pass has to run before lFilePermissions is changed below, because the
			// same EnumSet is passed to both calls.
			IOUtil.setPosixFileAndFolderPermissionsRecursively(
				lInstallFolder,
				lFilePermissions,
				null,
				lFolderPermissions,
				null);
			
			// Paths are matched from the install folder's own name onward, so the rule does not
			// depend on the parent path. Example: with /opt/maestro, the pattern becomes
			// "/maestro/commands/mitevik-maestro".
			String lInstallFolderEndsWithThis =
				"/" + lInstallFolder.getName();
			
			// From here on the set means owner read, write and execute plus group read, applied
			// only to the files the filter picks.
			lFilePermissions.add(PosixFilePermission.OWNER_EXECUTE);
			
			IOUtil.setPosixFilePermissionsRecursively(lInstallFolder, lFilePermissions,
				(pFile) -> {
					String lAbsolutePath = pFile.getAbsolutePath();
					return
						lAbsolutePath.endsWith(".sh") ||
						lAbsolutePath.endsWith(".so") ||
						lAbsolutePath.endsWith(lInstallFolderEndsWithThis + "/commands/mitevik-maestro") ||
						lAbsolutePath.endsWith(lInstallFolderEndsWithThis + "/java/lib/jspawnhelper") ||
						lAbsolutePath.contains(lInstallFolderEndsWithThis + "/lui/database/bin/") ||
						lAbsolutePath.contains(lInstallFolderEndsWithThis + "/java/bin/");
				});
		} catch (IOException exx) {
			log("Unable to set file permissions on Maestro folder");
			log("Cause: " + exx.getMessage());
			log("IMPORTANT: Because of the above error, Maestro may not work properly, as it" +
					" was not possible to correctly set the file permissions of the Maestro folder.");
			
			showOKMessage(
					getmFrame(),
					getText("msg.couldNotAssignFileRightsOnInstallFolder", exx.getMessage()),
					getText("title.couldNotAssignFileRightsOnInstallFolder"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	
	
	/**
	 * Puts the real target folder in place of the TOMCAT_HOME placeholder in the three Unix start
	 * and daemon scripts. Fresh install, modify and upgrade all call this.
	 */
	private void updateUnixStartupAndDaemonFiles(String pTargetFolder) throws IOException {
		replaceConfigFileText(
				pTargetFolder + "/commands/SetConfig.sh",
				"#TODO:TOMCAT_HOME",
				pTargetFolder);

		replaceConfigFileText(
				pTargetFolder + "/commands/Server.sh",
				"#TODO:TOMCAT_HOME",
				pTargetFolder);
				
		replaceConfigFileText(
				pTargetFolder + "/commands/mitevik-maestro",
				"#TODO:TOMCAT_HOME",
				pTargetFolder);
	}



	/**
	 * The shared Start menu programs folder comes from the registry's Common Programs entry. If
	 * the entry is missing, a RegistryException is thrown instead of a path being guessed.
	 */
	private static File determineStartMenuShortcutsFolder(String pName) throws RegistryException {
		String lCommonPrograms = 
			RegKey.EXPLORER_SHELL_FOLDERS.get(RegEntry.COMMON_PROGRAMS);
		if (lCommonPrograms == null) {
			throw new RegistryException("'Common Programs' directory was null");
		}
		return new File(lCommonPrograms, pName);
	}



	/**
	 * Creates the service, console and stop shortcuts, plus the web shortcut when lui is selected.
	 * A shortcut whose file already exists is kept, so modify and repeated runs leave existing
	 * shortcuts untouched.
	 */
	private void createStartMenuShortcuts(File pFolder, AloneSetupData pData)
			throws ShellException, IOException {
		if (!pFolder.exists() && !pFolder.mkdirs()) {
			throw new IOException("Could not create shortcut folder");
		}
		
		File lCommandsFolder = new File(
				pData.getmMaestroTargetFolder(), "commands");
		File lIconFile = new File(lCommandsFolder, "AppIcons.dll");
		
		if (!new File(pFolder, WIN_START_MENU_SHORTCUT_NAME_START_AS_SERVICE + ".lnk").exists()) {
			ShellUtil.createShellLink(
					pFolder,
					WIN_START_MENU_SHORTCUT_NAME_START_AS_SERVICE,
					new File(lCommandsFolder, "StartServerAsService.cmd"),
					null,
					lCommandsFolder,
					lIconFile,
					5);
		}
		
		if (!new File(pFolder, WIN_START_MENU_SHORTCUT_NAME_START_IN_CONSOLE + ".lnk").exists()) {
			ShellUtil.createShellLink(
					pFolder,
					WIN_START_MENU_SHORTCUT_NAME_START_IN_CONSOLE,
					new File(lCommandsFolder, "StartServerAsConsole.cmd"),
					null,
					lCommandsFolder,
					lIconFile,
					6);
		}
		
		if (!new File(pFolder, WIN_START_MENU_SHORTCUT_NAME_STOP_SERVER + ".lnk").exists()) {
			ShellUtil.createShellLink(
					pFolder,
					WIN_START_MENU_SHORTCUT_NAME_STOP_SERVER,
					new File(lCommandsFolder, "StopServer.cmd"),
					null,
					lCommandsFolder,
					lIconFile,
					1);
		}
		
		// The port is appended only when one was chosen. For example, host srv with port 8080
		// gives srv:8080, followed by the /lui path.
		String lURLHost = pData.getmConnectionHostName();
		if (pData.getmHTTPPort() > -1) {
			lURLHost += ":" + pData.getmHTTPPort();
		}
		
		if (pData.ismLUISelected() &&
				!new File(pFolder, WIN_START_MENU_SHORTCUT_NAME + ".url").exists()) {
			ShellUtil.createInternetShellLink(
					pFolder,
					WIN_START_MENU_SHORTCUT_NAME,
					"http://" + lURLHost + "/lui",
					lIconFile,
					4);
		}
	}



	/**
	 * Writes the Windows Add/Remove Programs values. UninstallString starts Setup.exe from
	 * setup-data inside the install folder, so removal is launched from the installed copy of
	 * setup.
	 */
	private void createAddRemoveProgramsEntry(String pTargetFolder)
			throws RegistryException {
		RegKey.UNINSTALL_LMA.set(
				"Comments",
				"For product support, please contact the support address given above or go to http://www.vendor.example.");
		RegKey.UNINSTALL_LMA.set("Contact", "support@vendor.example");
		RegKey.UNINSTALL_LMA.set("DisplayName", "LISTSERV Maestro");
		RegKey.UNINSTALL_LMA.set("DisplayVersion", getVersionInInstaller());
		RegKey.UNINSTALL_LMA.set("InstallLocation", pTargetFolder);
		RegKey.UNINSTALL_LMA.set("Publisher", "Vendor");
		RegKey.UNINSTALL_LMA.set("UninstallString", pTargetFolder + "\\setup-data\\Setup.exe");
		RegKey.UNINSTALL_LMA.set("URLInfoAbout", "http://www.vendor.example");
		RegKey.UNINSTALL_LMA.set("URLUpdateInfo", "ftp://ftp.vendor.example");
	}


	
  /**
   * Resolves the path and delegates to the File overload.
   */
  private static void removeDirErrorAware(String pDirName)
      throws IOException {
  	removeDirErrorAware(new File(pDirName));
  }


	
  /**
   * Removes the folder and its contents only when it exists, so an entry whose folder is already
   * gone does nothing. Failures during removal are thrown.
   */
  private static void removeDirErrorAware(File pDir)
      throws IOException {
  	if (pDir.exists()) {
			IOUtil.removeDir(pDir);
  	}
  }


  
	private static void deleteFileErrorAware(String pFileName)
			throws IOException {
		deleteFileErrorAware(new File(pFileName));
	}


	
	/**
	 * Files.deleteIfExists ignores a missing file, but it throws for a folder that is not empty
	 * and for any other I/O failure.
	 */
	private static void deleteFileErrorAware(File pFile) throws IOException {
		Files.deleteIfExists(pFile.toPath());
	}



	/**
	 * Stops a running Tomcat through its shutdown port for two affected builds, then waits until a
	 * lock on conf/tomcat.lock can be taken twice in a row. The log lines treat a free lock as the
	 * server having stopped.
	 */
	private void specialStopTomcat(AloneSetupData pData) throws IOException, InterruptedException {
		log("Existing installation of version " + pData.getmInstalledVersion() + " is affected by BUG8808. Undergoing special shutdown procedure.");
		
		File confFolder = new File(pData.getmMaestroTargetFolder(), "conf");
		// The channel stays open through all attempts so that tryLock can be repeated on it.
		FileChannel fileChannel = new RandomAccessFile(new File(confFolder, "tomcat.lock"), "rw").getChannel();

		MitevikProperties properties = new MitevikProperties(new File(confFolder, "tomcat.ini"));
		// The shutdown port comes from tomcat.ini, with 8007 as the default when the key is
		// missing.
		int shutdownPort = properties.getIniInteger("ShutdownPort", 8007);

		boolean shutdownSuccessful = false;
		// The attempt limit is not bounded; the loop repeats until both lock checks succeed. A
		// refused connection is logged and the lock check runs anyway, because the server may
		// already be down.
		while (!shutdownSuccessful) {
			try (Socket socket = new Socket("localhost", shutdownPort);
							OutputStream outputStream = socket.getOutputStream()) {

				log("Sending SHUTDOWN command to Tomcat");
				outputStream.write("SHUTDOWN".getBytes(StandardCharsets.US_ASCII));
			} catch (ConnectException ignore) {
				log("Unable to connect to SHUTDOWN port (Tomcat may already be stopped)");
			}

			Thread.sleep(5000);

			log("Aquiring lock to check if Tomcat is running");

			// tryLock returns null while another process holds the lock. Each lock taken is
			// released at once, since it is only a probe.
			FileLock lock = fileChannel.tryLock();
			if (lock != null) {
				lock.release();

				log("Aquired lock step 1: Success");

				// The second check three seconds later guards against a moment when the lock is
				// free but the server is still running.
				Thread.sleep(3000);

				lock = fileChannel.tryLock();
				if (lock != null) {
					lock.release();

					log("Aquired lock step 2: Success - Tomcat is shut down");

					shutdownSuccessful = true;
				} else {
					log("Aquired lock step 2: Failed - Tomcat is still running");
				}
			} else {
				log("Aquired lock step 1: Failed - Tomcat is still running");
			}
		}
	}

	/**
	 * Produces a random number in [36^11, 36^12 - 1) and writes it in base 36, so the password
	 * always has exactly 12 characters. A nextDouble of 0 gives 36^11, which is "100000000000".
	 */
	private static String createRandomPassword() {
		return
			Long.toString(
				(long)(RANDOM.nextDouble() *
				(Math.pow(36, 12) - 1 - Math.pow(36, 11)) +
				Math.pow(36, 11)),
				36);
	}
}
