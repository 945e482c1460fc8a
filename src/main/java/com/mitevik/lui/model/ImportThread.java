/*
 * Imports a batch of archived job files in a background thread, taking one name at a time from the
 * given iterator and reporting the outcome through a progress reporter. run() enters the
 * application gatekeeper, resolves each name inside the archive folder and hands existing files to
 * importJob(). It records three kinds of trouble as flags. Afterwards it reloads the job list,
 * then either resets the session's job list or fails the reporter with a set of error messages.
 * importJob() picks a mail-job or AB-split importer from the zip contents, refreshes delivery data
 * for the new job, and deletes the archive file only once all of this has succeeded.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.JobDeliveryTableUpdateThread;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AbstractJob;
import com.mitevik.lui.model.it019.Administrator;
import com.mitevik.lui.model.it019.MailJob;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Thread implementation for import of the selected archive files.
 */
public class ImportThread extends Thread {

    /**
     * Consumed once by run(). Names are relative to mArchiveFolder, and each name advances the
     * progress reporter by one step.
     */
    private final Iterator<String> mSelectedArchiveFileNames;
    private final Administrator mAdminUser;
    private final ProgressReporter mReporter;
    private final JobList mJobList;
    private final HttpSession mSession;
    private File mArchiveFolder;

    public ImportThread(Iterator<String> iSelectedArchiveFileNames, Administrator iAdmin, JobList iJobList, ProgressReporter iReporter, HttpSession iSession) {
        super("Import");
        mSession = iSession;
        mAdminUser = iAdmin;
        mReporter = iReporter;

        String      lArchiveFolderName;
        lArchiveFolderName = (String) LUIMain.getHubRegistry().get(HUBReg.Key.APPLICATION, HUBReg.Entry.JOB_ARCHIVE_FOLDER);
        if (lArchiveFolderName == null) {
            lArchiveFolderName = "archive";
        }
        mArchiveFolder = new File(lArchiveFolderName);
        // A relative registry value, or the default "archive", is resolved against
        // LUIMain.getHome(). This second assignment is why mArchiveFolder is not final.
        if (!mArchiveFolder.isAbsolute()) {
            mArchiveFolder = new File(LUIMain.getHome(), lArchiveFolderName);
        }

        mSelectedArchiveFileNames = iSelectedArchiveFileNames;
        mJobList = iJobList;
    }

    @Override
    public void run()
    {
        // The gatekeeper is held for the whole batch and released by try-with-resources, even when
        // an exception escapes.
        try (Gatekeeper gp = LUIMain.GATEKEEPER.enter()) {
            int                             lOK, lDupAutoRepeat, lFileNotFound;
            String                          lArchiveFileName;
            File                            lArchiveFile;

	        // Each counter is a flag rather than a count: it only records that at least one file
	        // hit that case. lOK becomes -1 on any internal error.
	        lOK            = 0;
	        lDupAutoRepeat = 0;
	        lFileNotFound  = 0;
	        while (mSelectedArchiveFileNames.hasNext()) {
		        lArchiveFileName = mSelectedArchiveFileNames.next();
		        lArchiveFile = new File(mArchiveFolder, lArchiveFileName);
		        // The canonical-path check keeps names such as "../x.zip" from reaching files
		        // outside the archive folder. Such names are logged and flagged as not found.
		        if (isInArchiveFolder(lArchiveFile) && lArchiveFile.exists()) {
			        try {
				        importJob(lArchiveFile);
			        } catch (JobDataRecreator.AutoRepeatJobAlreadyImportedException e) {
				        LUIMain.sLogger.log("Archived job from file " + lArchiveFileName + " is an auto-repeat job that has already been imported before - imported job was deleted again.");
                        // The importer's cleanup has already run in importJob() for this case, and
                        // the archive file was not deleted because deletion comes after a
                        // successful import.
                        lDupAutoRepeat = 1;
			        } catch (InternalServerException e) {
				        LUIMain.sLogger.log("Error during import of archived job from file " + lArchiveFileName + ":\r\n" + Util.getStackTrace(e));
				        lOK = -1;
			        }
		        } else {
			        LUIMain.sLogger.log("Archive file " + lArchiveFileName + " not found");
			        lFileNotFound = 1;
		        }

		        // Progress advances once per selected name, whatever the outcome. Cancellation is
		        // caught here and ends the loop, so remaining names are not imported.
		        try {
			        ((SimpleCompletionReporter) mReporter).nextStepCancelAware();
		        } catch (SimpleCompletionReporter.ProgressCancelledException e) {
			        break;
		        }
	        }

	        try {
		        // Runs even after cancellation, so jobs imported before the cancel appear in the
		        // list. Failures here are logged but do not change the outcome.
		        mJobList.loadJobListFromCacheAndUpdateCounts();
	        } catch (InternalServerException e) {
		        e.addLogMessage("Problem updating job list");
	        } catch (SQLException | InvalidUsageException e) {
		        LUIMain.sLogger.logAndNotify("Problem updating job list: " + Util.getStackTrace(e));
	        }

	        // Only a batch with no flag set resets the session job list. Otherwise the reporter
	        // fails with one message per kind of trouble, plus a header and a footer.
	        if (lOK == 0 && lFileNotFound == 0 && lDupAutoRepeat == 0) {
		        try {
			        ((JobList) LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY)).reset();
		        } catch (InvalidUsageException e) {
			        mReporter.fail(e);
		        }
	        } else {
		        ActionErrors lError = new ActionErrors();
                if (lOK != 0) {
                    lError.add("errors", new ActionError("explorer/jobList.err.multi.jobsWithErrorDuringImport"));
                }
                if (lDupAutoRepeat != 0) {
                    lError.add("errors", new ActionError("explorer/jobList.err.multi.jobsWereDuplicateAutoRepeatJobs"));
                }
                if (lFileNotFound != 0) {
                    lError.add("errors", new ActionError("explorer/jobList.err.multi.jobsDeletedDuringImport"));
                }
                lError.add("header", new ActionError("explorer/jobList.err.multi.header"));
                lError.add("footer", new ActionError("explorer/jobList.err.multi.footer"));
                mReporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error when trying to import archived jobs");
                mReporter.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, lError);
		        mReporter.fail();
	        }

	        // Both fail() calls leave the reporter failed, so completion is only signalled when
	        // the session list was reset.
	        if (!mReporter.isFailed()) {
		        mReporter.setInternalComplete();
	        }
        }
    }

    /**
     * Imports the job from the given archive file.
     */
    private void importJob(File iArchiveFile) throws InternalServerException, JobDataRecreator.AutoRepeatJobAlreadyImportedException {
        boolean                         lAbort;
        AbstractJob                     lJob;
        ZArchivedJobInfo                lJobInfo;
        ArchivedJobImporter             lImporter;
        String                          lContentFile;


        // lImporter stays null until an importer is built, so the finally block only calls
        // cleanupAfterError() once there is something to undo.
        lImporter = null;
        lAbort = false;
        try (Connection lConnection = LUIMain.getMainDBConnection()) {
            LUIMain.sLogger.log("Start importing job from archive from file " + iArchiveFile.getName());
            lJobInfo = JobArchiveContentList.getArchivedJobInfo(iArchiveFile);

	        try (ZipFile lJobZipFile = new ZipFile(iArchiveFile)) {
		        // note: either mail job or AB-split job
		        if (lJobZipFile.getEntry("job.dat") != null) {
			        lImporter    = new ArchivedMailJobImporter(lJobZipFile, iArchiveFile.getAbsolutePath(), lJobInfo, mAdminUser, mJobList);
			        lContentFile = "job.dat";
		        } else {
			        lImporter    = new ArchivedABSplitJobImporter(lJobZipFile, iArchiveFile.getAbsolutePath(), lJobInfo, mAdminUser, mJobList);
			        lContentFile = "ab-job.dat";
		        }

		        lJob    = lImporter.doImport(null, lContentFile, lConnection);
                JobDeliveryTableUpdateThread.ResultCounter lCounter = new JobDeliveryTableUpdateThread.ResultCounter();

                // After import, delivery table data is recomputed: a mail job directly, an
                // AB-split job variant by variant.
                if (lJob instanceof MailJob) {
                    JobDeliveryTableUpdateThread.processStandardJob(lJob.getmID(), lCounter, false);
                    ((MailJob) lJob).updateHostedObjectsForJobResponse();
                } else {
                    Iterator    lMailJobs;

                    lMailJobs = ((ABSplitJob) lJob).getJobs();
                    // A one-element array lets the lambda set the flag. The parent is reprocessed
                    // only when at least one variant's callback fired.
                    boolean[]   lUpdateABSplitParentUI = new boolean[1];
                    while (lMailJobs.hasNext()) {
                        MailJob lSplitVariant;

                        lSplitVariant = (MailJob) lMailJobs.next();
                        JobDeliveryTableUpdateThread.processABSplitVariant(lSplitVariant.getmID(), lCounter, aOldState -> lUpdateABSplitParentUI[0] = true, aState -> {});
                        lSplitVariant.updateHostedObjectsForJobResponse();
                    }
                    if (lUpdateABSplitParentUI[0]) {
                        JobDeliveryTableUpdateThread.processABSplitParent(lJob.getmID());
                    }
                }
                LUIMain.sLogger.log(lJob, mAdminUser, "Job imported from archive file " + iArchiveFile.getName() + " (new id: " + lJob.getmID() + ")");
	        }

            // Reached only when the import and delivery updates finished without an exception, so
            // a failed import keeps its archive file.
            iArchiveFile.delete();
        } catch (InternalServerException | JobDataRecreator.AutoRepeatJobAlreadyImportedException | Error | RuntimeException x) {
            lAbort = true;
            throw x;
        } catch (SQLException | IOException | ExceptionAwareIterator.IteratorException | ZXObjectStoreException x) {
            lAbort = true;
            throw new InternalServerException("Error during mail job import", x);
        } finally {
            if (lAbort && lImporter != null) {
                lImporter.cleanupAfterError();
            }
        }
    }

    /**
     * Whether the given file lies inside the archive folder.
     */
    private boolean isInArchiveFolder(File iFile) {
        // Appending the separator stops a sibling folder such as "archive2" from matching
        // "archive". Example: folder /app/archive and file /app/archive/../other.zip canonicalise
        // to /app/archive/ and /app/other.zip, which gives false. An IOException while
        // canonicalising also yields false.
        try {
            String lFolderPath = mArchiveFolder.getCanonicalPath();
            String lFilePath = iFile.getCanonicalPath();
            if (!lFolderPath.endsWith(File.separator)) {
                lFolderPath = lFolderPath + File.separator;
            }
            return lFilePath.startsWith(lFolderPath);
        } catch (IOException x) {
            return false;
        }
    }

}
