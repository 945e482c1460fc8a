package com.mitevik.lib.backup;

import com.mitevik.lib.io.ExFileOutputStream;
import com.mitevik.lib.io.RMINamedClientSocketFactory;
import com.mitevik.lib.io.RMINamedServerSocketFactory;
import com.mitevik.lib.io.RegistryClient;
import com.mitevik.lib.io.RemoteRegistry;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Gatekeeper.GateNotEmptyException;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implementation of a backup master with scheduling, repeated attempts at backup
 * and integration with the logging/notification system.
 * <p>
 * The master binds itself in a local RMI registry, guards and triggers the
 * backup slaves registered in the remote registry and collects their results
 * in a backup report.
 * <p>
 * Only one instance may be created; further calls of
 * {@link #createBackupMaster(String, int, String, BackupSchedule, int, String, SSLFactoryProvider, EMailNotifyLogger, Gatekeeper)}
 * throw a {@link SingletonException}.
 */
public class BackupMasterImpl extends UnicastRemoteObject implements BackupMaster, Runnable {

	private final Gatekeeper mMainGatekeeper;
	private final String mRegistryName;
	private BackupSchedule mSchedule;
	private boolean mNewSchedule;
	private boolean mTriggerBackupNow;
	private BackupType mBackupType;
	private BackupType mTriggeredBackupType;
	private final String mLogFolder;
	private String mReportFilename;
	private final EMailNotifyLogger mLogger;
	private long mStartTime;
	/**
	 * Set to the duration of the latest regular backup if a regular backup
	 * completes, set to ERROR if the latest regular backup fails.
	 * Marked as volatile in order to be read without main lock
	 * (declared as volatile instead of using synchronized in order to
	 * make this possible).
	 */
	private volatile long mDurationOfLastRegularBackup = UNDEFINED;
	private final int mExpectedNumberOfSlaves;
	private BackupEventListener mBackupEventListener;
	private String mCurrentBackupID;
	private String mAfterSuccessCommand;
	private String mAfterErrorCommand;
	private String mAfterWorkFolder;
	private final Vector<String> mSlavesOfOngoingBackup = new Vector<String>();
	/**
	 * Set to false if any of the backup slaves reports a failed backup
	 * or if the backup could not be triggered at a slave.
	 */
	private boolean mOngoingBackupSuccessfulAtSlaves;
	private final HashMap<String, String> mBackupFilesAtSlaves = new HashMap<String, String>();
	private final SSLFactoryProvider mSSLFactoryProvider;
	
	private static final String BACKUP_REPORT_PREFIX = "backupReport_";
	private static final int MAX_UNGUARD_RETRY_COUNT = 3;
	public static final String AFTER_COMMAND_BACKUP_ID_PLACEHOLDER = "{{BackupID}}";
	public static final String AFTER_COMMAND_FILENAME_PLACEHOLDER = "{{XXXBackupFileName}}";
	private static final Object AFTER_COMMAND_SYNC = new Object();


	private static boolean sIsCreated;

	public static final long ERROR = -1L;
	public static final long UNDEFINED = -2L;
	

	/**
	 * Creates the backup master by instantiating it as an object.
	 * 
	 * @param name RMI name for this master.
	 * @param port Port to use for creating the RMI registry.
	 * @param registryName Name of registry used to look for backup slaves
	 *   and other services.
	 * @param schedule A default backup schedule to use when starting operation. 
	 * @param expectedNumberOfSlaves Number of Backup Slaves that the master expects for
	 *   each backup it initiates. If the number does not match, backup is
	 *   aborted and failure is reported.
	 * @param logFolder Folder used for storing backup logs.
	 * @param sslProvider Used to provide SSL sockets for the LISTSERVMaestro 
	 *   RMI connections when presented; if null then no SSL is used. 
	 * @param logger Instance of the logging and notification framework.
	 * @param mainGatekeeper A gatekeeper instance that guards the HUB main threads.
	 *   The backup master will synchronize itself with other main-treads using
	 *   this gatekeeper.
	 * @return A new, initialized BackupMaster instance.
	 * @throws SingletonException If a backup master has already been created.
	 * @throws InternalServerException If anything against expectations.
	 */
	public static BackupMasterImpl createBackupMaster(
			final String name, 
			final int port, 
			final String registryName, 
			final BackupSchedule schedule, 
			final int expectedNumberOfSlaves, 
			final String logFolder, 
			final SSLFactoryProvider sslProvider, 
			final EMailNotifyLogger logger, 
			final Gatekeeper mainGatekeeper) 
			throws SingletonException, InternalServerException {
		// Ensure there never can be more than one instance created:
		if (sIsCreated)
			throw new SingletonException(
					name + " may be instantiated only once");
		else
			sIsCreated = true;
		
		try {
			return new BackupMasterImpl(
					name, 
					port, 
					registryName, 
					schedule,
					expectedNumberOfSlaves, 
					logFolder, 
					logger, 
					sslProvider, 
					mainGatekeeper);
		} catch (RemoteException | AlreadyBoundException | ZXObjectStoreException e) {
			throw new InternalServerException(
					"Unable to create backup master", e);
		}
	}


	private BackupMasterImpl(
			final String name, 
			final int port, 
			final String registryName, 
			final BackupSchedule schedule, 
			final int expectedNumberOfSlaves, 
			final String logFolder, 
			final EMailNotifyLogger logger, 
			final SSLFactoryProvider sslProvider, 
			final Gatekeeper mainGatekeeper) 
			throws RemoteException, AlreadyBoundException, ZXObjectStoreException {
		// A port of zero or less falls back to the default registry port. The object is exported
		// on the same port as the registry created below.
		super(port > 0 ? port : Registry.REGISTRY_PORT,
			new RMINamedClientSocketFactory(
				name, sslProvider != null),
			new RMINamedServerSocketFactory(
				name, sslProvider != null));
		
		mMainGatekeeper = mainGatekeeper;
		mRegistryName = registryName;
		mSchedule = schedule;
		mLogFolder = logFolder;
		mLogger = logger;
		mSSLFactoryProvider = sslProvider;
		mExpectedNumberOfSlaves = expectedNumberOfSlaves;
		
		Registry registry = NetUtil.createLocalRMIRegistryWithNamedSockets(
				port > 0 ? port : Registry.REGISTRY_PORT,
				sslProvider);
		// Binding publishes this object to remote callers, so all fields are assigned before it.
		registry.bind(name, this);
		
		// Read initial value for mDurationOfLastRegularBackup from hub registry
		// (if it exists):
		try {
			RegistryClient registryClient = new RegistryClient(
				mRegistryName,
				null,
				mSSLFactoryProvider,
				mLogger);
			// A missing entry returns null and keeps UNDEFINED. A remote failure is ignored for
			// the same result.
			Long duration = (Long)registryClient.get(
				"HUBBackup", null, "DurationOfLastGoodBackup");
			if (duration != null)
				mDurationOfLastRegularBackup = duration;
		} catch (ZXRemoteException e) {
			// Ignore
		}
		
		// The thread starts last so run() sees every field set.
		Thread thread = new Thread(this, "BackupMaster");
		thread.start();
		
	}


	/**
	 * Updates the current schedule for this backup master.
	 * <p>
	 * <p>Synchronized.
	 * @param schedule New schedule to use.
	 */
	public synchronized void setBackupSchedule(
			final BackupSchedule schedule) {
		mSchedule = schedule;
		mNewSchedule = true;
		// This wakes run() from its wait so it re-reads the schedule.
		this.notifyAll();
	}


	/**
	 * Triggers a backup immediately regardless of the currently scheduled
	 * time for the next backup. This will not alter the current schedule.
	 * <p>
	 * <p>Synchronized.
	 * @param type The type of backup to run immediately.
	 */
	public synchronized void triggerBackup(
			final BackupType type) {
		mLogger.log("Trying to start manually triggered backup...");
		mTriggerBackupNow = true;
		mTriggeredBackupType = type;
		// This wakes run(). The type set here is used when run() starts the manual backup.
		this.notifyAll();
	}


	/**
	 * Main loop of BackupMaster. Must only be called by the Backup Master 
	 * Thread that is started from the constructor.
	 * <p>
	 * Executes backups according to the schedule.
	 * 
     * @see java.lang.Runnable#run()
	 */
	public synchronized void run() {
		while (true) {
			try {
				long waitTimeUntilNext = mSchedule.getWaitTimeUntilNext();
				long now = System.currentTimeMillis();
				long timeToStartBackup = now + waitTimeUntilNext;
				mLogger.log(
						"BackupMaster: Next backup will start at " 
						+ new Date(timeToStartBackup));
				
				if (mBackupEventListener != null)
					mBackupEventListener.onWaitForNextBackup(timeToStartBackup);
				
				// while (!(new schedule [synchronized] OR backup now [synchronized]
				// OR (now >= time to start backup))) wait (timeToStartBackup-now)
				while (now < timeToStartBackup 
						&& !mNewSchedule 
						&& !mTriggerBackupNow) {
					// The loop condition keeps the timeout above zero; wait(0) would block until
					// notified. The loop re-checks after spurious wakeups.
					this.wait(timeToStartBackup - now);
					mLogger.log(
							"BackupMaster: Backup thread woke up");
					now = System.currentTimeMillis();
				}
			} catch (InterruptedException e) {
				// An interrupt during the wait ends the backup thread for good.
				return;
			}
			
			// A new schedule wins over a pending manual trigger. The trigger flag stays set, so
			// the next loop skips the wait and starts the backup.
			if (mNewSchedule) {
				// Continue as if main loop just started
				mNewSchedule = false;
				continue;
			}
			
			BackupType nextBackupType;
			if (mTriggerBackupNow) {
				mTriggerBackupNow = false;
				nextBackupType = mTriggeredBackupType;
			}
			else {
				// Scheduled backup
				nextBackupType = BackupType.REGULAR;
			}
			
			// Slaves that have not reported yet block a new backup. The manual trigger flag is
			// already cleared at this point, so a skipped manual request is not repeated.
			if (!mSlavesOfOngoingBackup.isEmpty()) {
				mLogger.logAndNotify(
					"BackupMaster: Can not start backup at scheduled time, because a "
						+ "previous backup is still running");
				continue;
			}
			
			mBackupType = nextBackupType;
			mStartTime = System.currentTimeMillis();
			Vector<String> backupSlaves = null;
			mBackupFilesAtSlaves.clear();
			// The ID comes from the current time and also names the report file.
			mCurrentBackupID = Util.toLetterString(
					System.currentTimeMillis(), 26);
			
			boolean completedInitiationSuccessfully = false;
			try {
				mLogger.log(
						"BackupMaster: Starting " + this.getBackupType().toLowerCase() + 
						" (Backup ID: " + mCurrentBackupID + ")");
				// Example: log folder "logs" and ID "ABC" give "logs" + separator +
				// "backupReport_ABC.txt".
				mReportFilename =
						mLogFolder + File.separator + BACKUP_REPORT_PREFIX 
						+ mCurrentBackupID + ".txt";
				this.writeToBackupLog(
						this.getBackupType() + "-ID: " + mCurrentBackupID 
						+ "\r\n" + this.getBackupType() + " started at: " 
						+ new Date());
				
				// Attempt to guard the remote backup slaves
				int attempts = 0;
				// The loop ends with guarded slaves or by rethrowing on the last attempt. A
				// ZXBackupException from guardSlaves is not caught here and ends the attempt at
				// once.
				while (backupSlaves == null 
						&& attempts < mSchedule.getmMaxRepeatsUntilAbort()) {
					try {
						backupSlaves = guardSlaves(mCurrentBackupID, attempts+1);
					} catch (GateNotEmptyException e) {
						attempts++;
						// With a limit of 3, failures 1 and 2 pause and retry, and failure 3
						// aborts.
						if (attempts == mSchedule.getmMaxRepeatsUntilAbort()) {
							// The max number of GateNotEmptyExceptions have been reached:
							// Re-throw the exception an abort the backup attempt...
							throw e;
						}
						
						// Log and notify that the backup-attempt is being 
						// rescheduled, and note it in the backup log:
						String msg = "BackupMaster attempted to guard backup slave (attempt " 
								+ attempts + ") but slave was busy for more than " 
								+ mSchedule.getmMaxWaitTime() / 60000 + " minutes. "
								+ "Backup attempt is rescheduled and will be "
								+ "started again in " 
								+ mSchedule.getmWaitUntilNextRepeat() / 60000 
								+ " minutes.\r\n";
						mLogger.logAndNotify(msg + 
								"Busy-information at the backup slave follows:"
								+ "\r\n" + e.getMessage());
						this.writeToBackupLog(
								msg + "For busy-information see HUB log file.");
						
						// and sleep for a time (max repeats and sleep time set 
						// by BackupSchedule above)...
						long timeToWait = mSchedule.getmWaitUntilNextRepeat();
						try {
							// Thread.sleep keeps this object's monitor, so setBackupSchedule,
							// triggerBackup and endBackup block until the pause ends. An interrupt
							// only shortens the pause.
							Thread.sleep(timeToWait);
						} catch (InterruptedException e1) {
						}
					}
				}
	
				assert(backupSlaves != null);
				
				if (!backupSlaves.isEmpty()) {
					// Reset only when slaves exist; backupSlaves and endBackup can clear it.
					mOngoingBackupSuccessfulAtSlaves = true;
					StringBuilder buf = new StringBuilder(
							"The following nodes will be backed up:");
					for (int i = 0; i < backupSlaves.size(); i++) {
						buf.append("\r\n");
						buf.append(backupSlaves.elementAt(i));
					}
					this.writeToBackupLog(buf.toString());
					
					// Trigger backup at the guarded backup slaves
					backupSlaves(backupSlaves);
					
					// Release backup slaves from guard
					unguardSlaves(backupSlaves, (Vector<String>) backupSlaves.clone());
				}
				else {
					this.writeToBackupLog(
						"There are no nodes registered for backup.");
				}
				
				// This is also reached with no slaves. No endBackup then follows, so no duration
				// is stored and no after-command runs.
				completedInitiationSuccessfully = true;
				mLogger.log(
						"BackupMaster: Completed initiation of backup successfully");
			} 
			catch (GateNotEmptyException e) {
				// If BackupMaster is still trying to guard a slave, even after all available
				// attempts (max retries until abort), we abort this backup and wait to try again
				// during the next normally scheduled backup in the backup-cycle:
				String msg = "BACKUP ABORTED! The BackupMaster attempted to guard backup slave "
						+ "(attempt " 
						+ mSchedule.getmMaxRepeatsUntilAbort() 
						+ ")  but slave was busy for more than " 
						+ mSchedule.getmMaxWaitTime() / 60000 + " minutes. "
						+ "This was the final attempt! The backup will now be aborted and the "
						+ "next attempt will be made during the next normally scheduled backup "
						+ "in the backup-cycle!\r\n";
				mLogger.logAndNotify(msg + 
						"Busy-information at the backup slave follows:"
						+ "\r\n" + e.getMessage());
				this.writeToBackupLog(
						msg + "For busy-information see the HUB log file.");
			}
			catch (Throwable e) {
				mLogger.logAndNotify(
					"Error during backup: " + Util.getStackTrace(e));
				try (PrintWriter out = new PrintWriter(
							new OutputStreamWriter(new ExFileOutputStream(
								mReportFilename, true)))) {
					out.println("Error during backup:");
					out.println(e);
	
					// Non-null means guarding succeeded and the failure came later. Slaves already
					// in the ongoing list are unguarded as running, the rest as never started.
					if (backupSlaves != null) {
						try {
							unguardSlaves(
									backupSlaves, mSlavesOfOngoingBackup);
						} catch (ZXBackupException e2) {
							// Ignored
						}
					}
					// else should be covered by setting 
					// BackupMaster on hold (backupDuration = -1).
				} catch (IOException ioe) {
					// No handler available...
				}
			}
			finally {
				// Clearing the running list makes endBackup reject later reports from slaves that
				// were already triggered in this failed attempt.
				if (!completedInitiationSuccessfully) {
					// No error reported from unguard at this time
					mSlavesOfOngoingBackup.clear();
					// Only regular backups record ERROR, run the after-error command and store the
					// result.
					if (mBackupType == BackupType.REGULAR) {
						// Set duration of the last regular backup to error
						mDurationOfLastRegularBackup = 
							BackupMasterImpl.ERROR;
						
						PrintWriter out = null;
						try {
							// Execute the after command:
							try {
								out = new PrintWriter(
										new OutputStreamWriter(
											new ExFileOutputStream(
												mReportFilename, true)));
								// executeAfterCommand takes over "out" and closes it. The catch
								// closes it only if opening or the call failed.
								executeAfterCommand(false, out);
							} catch (Exception e) {
								// Close the report file, if it was opened
								if (out != null) {
									try {
										out.close();
									} catch (Exception e1) {
										// Ignored
									}
								}
							}
							
							// And update the registry:
							mLogger.log(
								"BackupMaster: Storing backup duration "
									+ "after failed to start backup");
							// exit() runs in the finally clause even when something before it
							// threw.
							mMainGatekeeper.enter();
							RegistryClient regClient = new RegistryClient(
								mRegistryName,
								null,
								mSSLFactoryProvider,
								mLogger);
							regClient.put(
								"HUBBackup", 
								null, 
								"DurationOfLastGoodBackup", 
								mDurationOfLastRegularBackup);
						} catch (Throwable t) {
							mLogger.log(
									"BackupMaster: Could not store backup "
											+ "duration after failed backup: " 
											+ Util.getStackTrace(t));
						}
						finally {
							mMainGatekeeper.exit();
						}
					}
				}
			}
		}
	}


	/**
	 * @see com.mitevik.lib.backup.BackupMaster#getDurationOfLastRegularBackup()
	 */
	public long getDurationOfLastRegularBackup() {
		// This reads without the monitor; the field is volatile for that reason.
		return mDurationOfLastRegularBackup;
	}

	
	/**
	 * Helper method that appends a line to the backup report file.
	 * @param msg The message to append.
	 */
	private void writeToBackupLog(final String msg) {
		// Each call opens, appends and closes the report. Write errors are ignored so logging
		// never stops a backup.
		try {
			PrintWriter out = new PrintWriter(
					new OutputStreamWriter(new ExFileOutputStream(
							mReportFilename, true)));
			out.println(msg);
			out.close();
		} catch (IOException e) {
			// Ignored
		}
	}


	/**
	 * Guards all backup slaves according to the current list in the registry.
	 * @param backupName The name of the backup to be performed.
	 * @param attempts The number of the current attempt, used for logging.
	 * @return A {@link Vector} of guarded backup slaves (RMI addresses)
	 *   that should be passed to backupSlaves() to start the actual backup.
	 * @throws ZXBackupException If any anticipated error occurs, includes a 
	 *   detailed error message.
	 * @throws GateNotEmptyException if the gate is not empty. 
	 *   This is required for proper logging of the GateNotEmptyException
	 *   and ensuring that this will not be logged as an ZXBackupException 
	 */
	private Vector<String> guardSlaves(
			final String backupName, 
			final int attempts) 
			throws ZXBackupException, GateNotEmptyException {
		Vector<String> backupSlaves = new Vector<String>();
		String slaveRMIAddress = null;
		try {
			RemoteRegistry regClient = new RegistryClient(
				mRegistryName, null, mSSLFactoryProvider, mLogger);
			Vector<String> slaveEntries = regClient.getEntryNames(
					"HUBBackup", "BackupSlaves");
			// The count must match exactly; both more and fewer slaves abort the attempt.
			if (slaveEntries.size() != mExpectedNumberOfSlaves)
			{
				throw new ZXBackupException(
					"Not all expected backup slaves found. Only the following were found: " +
					Util.collectionToSeparatedList(slaveEntries, ", "));
			}
			
			mLogger.log(
					"BackupMaster: Starting to guard backup slaves (attempt " 
					+ attempts + ")");
			for (int i = 0; i < slaveEntries.size(); i++) {
				String slaveEntryName = slaveEntries.elementAt(i);
				slaveRMIAddress = (String) 
					regClient.get("HUBBackup", "BackupSlaves", slaveEntryName);
				if (slaveRMIAddress == null) {
					throw new ZXBackupException("Empty registry value found: "
							+ slaveEntryName);
				}
				
				// Get remote reference for this slave
				BackupSlave slave =	(BackupSlave) 
					NetUtil.lookupRMIObjectWithNamedSockets(
						slaveRMIAddress, mSSLFactoryProvider);
				
				// Lock the slave for this backup
				mLogger.log("BackupMaster: Guarding " + slaveRMIAddress 
						+ " for backup");
				// The slave may throw GateNotEmptyException if it stays busy longer than the given
				// wait time.
				slave.guardForBackup(
					backupName, mBackupType, mSchedule.getmMaxWaitTime());
				// The slave is added only after guardForBackup returned, so error handling
				// unguards only slaves that are really guarded.
				backupSlaves.add(slaveRMIAddress);
			}

			mLogger.log("BackupMaster: All backup slaves guarded");
			return backupSlaves;
		}
		// A slave is busy: release the already guarded slaves and let the
		// caller decide whether to try again:
		catch (GateNotEmptyException e) {
			try {
				// Unguard the already guarded backup slaves
				unguardSlaves(backupSlaves, new Vector<String>());
			} catch (ZXBackupException e1) {
				// Ignored
			}
			// Re-throw this Exception...
			throw e;
		}		
		catch (Exception e) {
			// Something went wrong during guarding of slaves, but 
			// we do not know exactly where and with which...
			// Unguard all currently guarded slaves (there cannot be any
			// successfully running slaves at this moment):
			try {
				unguardSlaves(backupSlaves, new Vector<String>());
			} catch (ZXBackupException e1) {
				// Ignored
			}
			
			String msg =
					  "Error during preparation for backup";
			// A null address means the failure came before the first slave value was read. This
			// includes the count mismatch above, which is rewrapped here.
			if (slaveRMIAddress == null)
				throw new ZXBackupException(msg + ": " + Util.getStackTrace(e));
			else 
				throw new ZXBackupException(
					msg + " at node " + slaveRMIAddress + ": " + Util.getStackTrace(e));
		}
	}


	/**
	 * Starts the backups at the selected slaves.
	 * 
	 * @param backupSlaves A {@link Vector} of remote addresses for 
	 *   the backup slave instances that were returned by guardSlaves().
	 * @throws ZXBackupException If exception occurs.
	 */
	private void backupSlaves(
			final Vector<String> backupSlaves) 
			throws ZXBackupException {
		String slaveRMIAddress = null;
		try {
			mLogger.log(
					"BackupMaster: Starting to trigger backup at slaves");
			for (int i = 0; i < backupSlaves.size(); i++) {
				slaveRMIAddress = backupSlaves.elementAt(i);
				
				// Get remote reference for this slave
				BackupSlave slave =	(BackupSlave) 
					NetUtil.lookupRMIObjectWithNamedSockets(
						slaveRMIAddress, mSSLFactoryProvider);
				
				// Trigger backup
				mLogger.log("BackupMaster: Triggering backup at " 
						+ slaveRMIAddress);
				// The slave is listed as running only after doBackup returned. If doBackup fails,
				// the slave is unguarded as never started.
				slave.doBackup();
				
				// Add this selected slave to the list of currently 
				// running backups
				mSlavesOfOngoingBackup.add(slaveRMIAddress);
			}
			mLogger.log(
					"BackupMaster: All backup slaves triggered");
		} catch (Exception e) {
			// A slave that could not be triggered counts as a failed backup.
			mOngoingBackupSuccessfulAtSlaves = false;
			throw new ZXBackupException(
					"Error during start of backup of node " + slaveRMIAddress + 
					": " + Util.getStackTrace(e));
		}
	}


	/**
	 * Release all backup slaves specified from their guard.
	 * 
	 * @param backupSlaves the RMI addresses of all backup slaves that have
	 * 	 been used during the current backup. Successfully unguarded slaves
	 * 	 are removed from it.
	 * @param runningSlaves A {@link Vector} of remote addresses of all currently 
	 *   running backup slaves. Slaves not contained in it are unguarded as
	 *   never started.
	 * @throws ZXBackupException If exception occurs.
	 */
	private void unguardSlaves(
			final Vector<String> backupSlaves, 
			final Vector<String> runningSlaves) 
			throws ZXBackupException {
		StringBuilder failedSlaves = null;

		// Will try to unguard several times in case there is a temporary
		// problem
		for (int timesTried = 0; timesTried < MAX_UNGUARD_RETRY_COUNT; timesTried++) {
			mLogger.log(
					"BackupMaster: Starting to unguard backup slaves (attempt " 
					+ (timesTried+1) + ")");
		
			for (int i = 0; i < backupSlaves.size(); i++) {
				String slaveRMIAddress = backupSlaves.elementAt(i);
				
				// True if we are trying to unguard a slave that never
				// started its backup:
				boolean neverStarted = !runningSlaves.contains(slaveRMIAddress);
				
				BackupSlave slave = null;
				try {
					// Get remote reference for this slave
					slave =	(BackupSlave) 
				    	NetUtil.lookupRMIObjectWithNamedSockets(
				    		slaveRMIAddress, mSSLFactoryProvider);
				} catch (Exception e) {
					// Slave not reachable, try again in the next attempt...
					continue;
				}
				
				try {
					try {
						// Unlock slave for next backup run (or notify that the 
						// slave never started its backup)
						mLogger.log("BackupMaster: Unguarding " + slaveRMIAddress + " for backup");
						slave.unguardForBackup(neverStarted);
					} catch (RemoteException e1) {
						// A ZXBackupException from the slave arrives wrapped,
						// so unwrap:
						Object cause = e1.detail;
						if (cause instanceof ZXBackupException)
							throw (ZXBackupException) cause;

						// Any other problem when connecting to the slave...
						continue;
					}
				} catch (ZXBackupException e) {
					// Unguard errors from slaves that never started are not reported. Such slaves
					// stay in the list.
					if (neverStarted) {
						// No problem, we just move on.
						continue;
					}
					else {
						// We had trouble unguarding a slave that was part
						// of the current successful backup run:
						if (failedSlaves == null) {
							failedSlaves = new StringBuilder(
									"The followig nodes could not be unguarded: ");
						}
						else {
							failedSlaves.append(", ");
						}
						failedSlaves.append(slaveRMIAddress);
					}
				}
				// When we have retried, backupSlaves will only contain the still guarded slaves...
				backupSlaves.remove(slaveRMIAddress);
				i--;
			}
			
			// A running slave that refused unguarding aborts the retries at once.
			if (failedSlaves != null) {
				throw new ZXBackupException(failedSlaves.toString());
			}
			
			// Check if all slaves have been unguarded...
			boolean unguardSuccessful = true;
			// Only leftover slaves that were running force another round. Leftover never-started
			// slaves are ignored here, but they still appear in the final failure message.
			for (int i = 0; unguardSuccessful && (i < backupSlaves.size()); i++) {
				unguardSuccessful = !runningSlaves.contains(backupSlaves.elementAt(i));
			}
			if (unguardSuccessful) {
				mLogger.log(
					"BackupMaster: All backup slaves ungarded");
				return;
			}
			
			try {
				mLogger.log("BackupMaster: Unguard of " + backupSlaves.size() + " slaves not successful, trying again...");
				// Wait 1 minute, so if there is a problem it might have time to heal...
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				// ignore this problem 
			}
		}

		// Have retried unguard and failed...
		failedSlaves = new StringBuilder("The following nodes could not be unguarded: ");
		for (int i = 0; i < backupSlaves.size(); i++) {
			if (i > 0)
				failedSlaves.append(", ");
			failedSlaves.append(backupSlaves.elementAt(i));
		}
		throw new ZXBackupException(failedSlaves.toString());
	}


	/**
	 * @see com.mitevik.lib.backup.BackupMaster#endBackup(
	 * 		java.lang.String, java.lang.String, boolean, java.lang.String, java.lang.String)
	 */
	public synchronized void endBackup(
			final String backupName, 
			final String slaveRMIAddress, 
			final boolean success, 
			final String backupFileName, 
			final String backupResult) 
			throws RemoteException, ZXObjectStoreException {
		// This rejects unknown slaves, repeated reports from the same slave (it is removed below),
		// and reports arriving after a failed initiation cleared the list.
		if (!mSlavesOfOngoingBackup.contains(slaveRMIAddress)) {
			throw new ZXObjectStoreException(
				"No ongoing backup for slave " + slaveRMIAddress + " found");
		}

		mLogger.log(
				"BackupMaster: Backup slave " + slaveRMIAddress + 
				" reports end of " + getBackupType().toLowerCase() + " with success '" + 
				success + "':\r\n" + backupResult);
		
		// Remove this slave from the list of currently running backups
		mSlavesOfOngoingBackup.remove(slaveRMIAddress);
		
		if (success) {
			// The map is keyed by the backupName argument. It feeds the file-name placeholder,
			// e.g. key "DB" fills "{{DBBackupFileName}}".
			mBackupFilesAtSlaves.put(backupName, backupFileName);
		}

		// Once any slave reports failure, the flag stays false for the rest of this backup.
		mOngoingBackupSuccessfulAtSlaves &= success;
		try {
			PrintWriter out = new PrintWriter(
					new OutputStreamWriter(
						new ExFileOutputStream(mReportFilename, true)));
			out.println("--------------------------------------------------------------");

			if (success) {
				out.println(this.getBackupType() + " at node " + slaveRMIAddress 
						+ " completed with success:");
			}
			else {
				out.println(this.getBackupType() + " at node " + slaveRMIAddress 
						+" FAILED:");
			}

			out.println();
			out.println(backupResult);
			out.println();
			out.println("Completion date: " + new Date());

			// The last report finalises the backup: summary, after-command and stored duration.
			if (mSlavesOfOngoingBackup.isEmpty()) {
				mLogger.log(
						"BackupMaster: Last slave has reported completion of backup");
				StringBuilder buf = new StringBuilder(
						"==============================================================\r\n");
				buf.append("LISTSERV Maestro has completed the backup with the following results:\r\n");

				buf.append("Final completion date: " + new Date() + "\r\n");
				if (mOngoingBackupSuccessfulAtSlaves) {
					// The entire backup was successful!
					buf.append("The " + this.getBackupType().toLowerCase() + 
							" was completed successfully\r\n");
					buf.append("==============================================================");
					out.println(buf);
					// executeAfterCommand closes "out"; in the other branch it is closed directly.
					executeAfterCommand(true, out);
					if (mBackupType == BackupType.REGULAR) {
						// The duration counts from initiation, including guard retries and their
						// pauses.
						mDurationOfLastRegularBackup = System.currentTimeMillis() - mStartTime;
					}
				}
				else {
					// At least one slave reported a failure or could not be
					// triggered:
					buf.append("The " + this.getBackupType().toLowerCase() + 
							" was NOT completed successfully:\r\n");
					buf.append("There were backup errors in at least one of the "
							+ "backed up nodes.\r\n");
					buf.append("==============================================================");
					out.println(buf);
					executeAfterCommand(false, out);
					if (mBackupType == BackupType.REGULAR) {
						mDurationOfLastRegularBackup = ERROR;
					}
				}
				mLogger.logAndNotifyInformationMessage(
						buf.toString(), 
						mOngoingBackupSuccessfulAtSlaves 
							? "Successful Backup" : "FAILED Backup");
			}
			else {
				out.close();
			}
		} catch (Throwable e) {
			mLogger.logAndNotify(
					"BackupMaster: Error during endBackup: " + 
					Util.getStackTrace(e));
			if (mBackupType == BackupType.REGULAR) {
				mDurationOfLastRegularBackup = ERROR;
			}
		} finally {
			// The duration is stored only once the last slave has reported, and only for regular
			// backups.
			if (mBackupType == BackupType.REGULAR && 
					mSlavesOfOngoingBackup.isEmpty() ) {
				try {
					mLogger.log(
							"BackupMaster: Storing backup duration");
					mMainGatekeeper.enter();
					RegistryClient regClient = new RegistryClient(
							mRegistryName,
							null,
							mSSLFactoryProvider,
							mLogger);
					regClient.put(
							"HUBBackup", 
							null, 
							"DurationOfLastGoodBackup", 
							mDurationOfLastRegularBackup);
				} catch (Throwable t) {
					mLogger.log(
							"BackupMaster: Could not store backup duration: " + 
							Util.getStackTrace(t));
				}
				finally {
					mMainGatekeeper.exit();
				}
			}
		}
	}


	private String getBackupType() {
		return mBackupType.mBackupTypeText;
	}


	/**
	 * @param afterSuccessCommand Command to execute after a successful
	 *   regular backup, or null for none.
	 */
	public void setAfterSuccessCommand(final String afterSuccessCommand) {
		synchronized(AFTER_COMMAND_SYNC) {
			mAfterSuccessCommand = afterSuccessCommand;
		}
	}


	/**
	 * @param afterErrorCommand Command to execute after a failed
	 *   regular backup, or null for none.
	 */
	public void setAfterErrorCommand(final String afterErrorCommand) {
		synchronized(AFTER_COMMAND_SYNC) {
			mAfterErrorCommand = afterErrorCommand;
		}
	}


	/**
	 * @param afterWorkFolder Working folder for the after-backup commands,
	 *   or null for the current folder.
	 */
	public void setAfterWorkFolder(final String afterWorkFolder) {
		synchronized(AFTER_COMMAND_SYNC) {
			mAfterWorkFolder = afterWorkFolder;
		}
	}


	private void executeAfterCommand(
			final boolean success, 
			final PrintWriter out) {
		// The setters lock the same object, so command and folder are read as one consistent set.
		synchronized(AFTER_COMMAND_SYNC) {
			String after = null;
			
			if (mBackupType == BackupType.REGULAR) {
				after = success ? mAfterSuccessCommand : mAfterErrorCommand;
			}
			// else no after-command for non-regular backups
			
			if (after == null) {
				mLogger.log("BackupMaster: No after-backup command to execute");
				// The caller handed "out" over, so it is closed here when there is nothing to run.
				out.close();
				return;
			}
			
			// Split the command into its arguments first and replace the
			// place holders within each argument, so that a replaced value
			// always remains part of a single argument
			final List<String> args = new ArrayList<String>();
			
			// Add cmd /c for Windows environments
			if (Util.isOSWindows()) {
				args.add("cmd");
				args.add("/c");
			}
			// Tokens are split on whitespace only, and quotes are not honoured. Example: "copy
			// {{BackupID}} d:\x" with ID "ABC" gives the arguments copy, ABC, d:\x.
			StringTokenizer tokenizer = new StringTokenizer(after);
			while (tokenizer.hasMoreTokens()) {
				args.add(replacePlaceholders(tokenizer.nextToken(), success));
			}
			final String[] execArgs = args.toArray(new String[args.size()]);
			
			// This joined string is only for the log and report; the process is started from
			// execArgs.
			after = replacePlaceholders(after, success);
			if (Util.isOSWindows()) {
				after = "cmd /c " + after;
			}
			
			final String execCmd = after;
			mLogger.log("BackupMaster: Executing after-backup command: " + execCmd);
			final File workFolder = mAfterWorkFolder == null ? 
					null : new File(mAfterWorkFolder);
			
			// A separate thread keeps the caller, which may hold this object's monitor, from
			// waiting on the external process. This thread now owns "out" and closes it.
			Thread cmdThread = new Thread("BackupMasterAfterBackupCommand") {
				
				@Override
				public void run() {
					try {
						mLogger.log("BackupMaster: Running external process:\n" + execCmd + "\n" + 
							"In folder:\n" + (workFolder != null ? 
								workFolder.getAbsolutePath() : System.getProperty("user.dir")));
						out.println("Running external process:");
						out.println(execCmd);
						out.println("In folder:");
						out.println(workFolder != null ? 
							workFolder.getAbsolutePath() : System.getProperty("user.dir"));
						
						// Run the after command
						final Process cmdProcess;
						try {
							// The process inherits this JVM's environment and its error output is
							// merged into stdout. A null folder uses the current directory.
							cmdProcess = new ProcessBuilder(execArgs)
								.directory(workFolder).redirectErrorStream(true).start();
						} catch (IOException e) {
							mLogger.logAndNotify(
								"BackupMaster: Error when trying to run external process: " +
									Util.getStackTrace(e));
							out.println(
								"Error when trying to run external process: " + e);
							
							return;
						}
						
						// Capture stdout from command process
						Thread stdoutCaptureThread = new Thread(
							"BackupMasterAfterBackupCommandOutputReader") {
							
							public void run()
							{
								String line;
								try (BufferedReader processStdout = 
												new BufferedReader(
													new InputStreamReader(
														cmdProcess.getInputStream())))
								{
									while((line = processStdout.readLine()) != null)
									{
										out.println(line);
									}
								} catch (IOException e) {
									mLogger.logAndNotify(
										"BackupMaster: Error during capture of stdout of external process: " + 
										Util.getStackTrace(e));
									out.println("Error during capture of stdout of external process: " + e);
								}
							}
						};
						
						stdoutCaptureThread.start();
						
						// Wait for the process to finish
						try {
							int exitCode = cmdProcess.waitFor(); 
							stdoutCaptureThread.join();
							mLogger.log("BackupMaster: External process finished with exit code " + exitCode);
							out.println("External process finished with exit code " + exitCode);
						} catch (InterruptedException e) {
							mLogger.logAndNotify("BackupMaster: External process was interrupted");
							out.println("External process was interrupted");
						}
					}
					finally
					{
						out.close();
					}
				}
			};
			
			cmdThread.start();
		}
	}


	/**
	 * The backup ID is always replaced. File names are replaced only on success; unmatched
	 * placeholders stay as written.
	 */
	private String replacePlaceholders(final String text, final boolean success) {
		String result = text.replace(
			AFTER_COMMAND_BACKUP_ID_PLACEHOLDER, mCurrentBackupID);
		if (success) {
			for (String backupName : mBackupFilesAtSlaves.keySet()) {
				String ph = 
					AFTER_COMMAND_FILENAME_PLACEHOLDER.replace(
						"XXX", backupName);
				result = result.replace(
					ph, mBackupFilesAtSlaves.get(backupName));
			}
		}
		return result;
	}


	/**
     * Sets a {@link BackupEventListener} to receive status events from this
     * backup master. The event will only be set to point to one 
     * <tt>BackupEventListener</tt>. The listener should be removed by passing null if 
     * the interested party terminates.
     * 
     * @param backupEventListener the <tt>BackupEventListener</tt> to notify when a backup event occurs
     */
	public void setBackupEventListener(
			final BackupEventListener backupEventListener) {
		// Not synchronized; run() reads this field under the monitor.
		this.mBackupEventListener = backupEventListener;
	}


	/**
	 * Interface for listening to backup events triggered by a specific BackupMaster.
	 *
	 * @see BackupMaster
	 */
	public interface BackupEventListener {
		/**
		 * This method will be invoked each time the master has determined
		 * the start time of the next backup and starts waiting for it.
		 * @param timeToStart The time when the next backup will start.
		 */
		void onWaitForNextBackup(long timeToStart);
	}
}
