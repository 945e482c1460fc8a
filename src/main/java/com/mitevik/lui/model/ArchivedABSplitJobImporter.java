/*
 * Imports an archived A/B split job by handing the whole import to the job cache, and deletes the
 * resulting job if the import fails later. The given job ID is ignored and only the variant suffix
 * is passed on. cleanupAfterError can only remove something after doImport has stored a job in
 * mJob.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AbstractJob;
import com.mitevik.lui.model.it019.Administrator;

import java.sql.Connection;
import java.util.zip.ZipFile;

public class ArchivedABSplitJobImporter extends ArchivedJobImporter {

    private ABSplitJob mJob;
    private Administrator mAdminUser;
    private JobList mJobList;

    public ArchivedABSplitJobImporter(ZipFile zipFile, String archiveFilePath, ZArchivedJobInfo info, Administrator adminUser, JobList jobList) {
        super(zipFile, archiveFilePath, info);
        mAdminUser = adminUser;
        mJobList = jobList;
    }

    @Override
    public AbstractJob doImport(String ignoredJobID, String variantJobIDSuffix, Connection connection) throws InternalServerException {
        // The job is stored in mJob before returning, so cleanupAfterError can find it even when a
        // later step of the import fails.
        mJob = LUIMain.getJobCache().importArchivedABSplitJob(variantJobIDSuffix, mZipFile, mArchiveFilePath, mArchivedJobInfo, mAdminUser, mJobList);
        return mJob;
    }

    @Override
    public void cleanupAfterError() {
        if (mJob != null) {
            try {
                // Any exception from the delete is caught, logged and notified, so a failed
                // cleanup never makes this method throw.
                LUIMain.getJobCache().deleteABSplitJob(mJob.getmID(), true, mAdminUser);
            } catch (Exception e) {
                LUIMain.sLogger.logAndNotify("Error during cleanup of partially imported job, after import failure: " + Util.getStackTrace(e));
            }
        }
    }
}
