/*
 * Imports an archived mail job in three steps. The job cache creates the job from the archive, an
 * ArchivedMailJobDataRecreator rebuilds its data, and the job is stored. The tracker ref at
 * creation is kept so that cleanupAfterError can see whether recreation replaced it; if it did
 * not, the ref is set to -1 before the job is deleted. SQL, IO and object store failures are
 * wrapped as InternalServerException.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.Administrator;
import com.mitevik.lui.model.it019.MailJob;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.zip.ZipFile;

public class ArchivedMailJobImporter extends ArchivedJobImporter {

    private MailJob mJob;
    // Remember old job ref for mail job
    private int mOldJobRef = -1;
    private final Administrator mAdminUser;
    private final JobList mJobList;

    public ArchivedMailJobImporter(ZipFile zipFile, String archiveFilePath, ZArchivedJobInfo info, Administrator adminUser, JobList jobList) {
        super(zipFile, archiveFilePath, info);
        mAdminUser = adminUser;
        mJobList = jobList;
    }

    @Override
    public MailJob doImport(String jobID, String variantJobIDSuffix, Connection connection) throws InternalServerException, JobDataRecreator.AutoRepeatJobAlreadyImportedException {
        try {
            mJob = LUIMain.getJobCache().importArchivedJob(jobID, variantJobIDSuffix, mZipFile, mArchiveFilePath, mArchivedJobInfo, mAdminUser);
            mOldJobRef = mJob.getmTrackerJobRef();

            // The recreator gets an A/B split suffix derived from the variant suffix. A null
            // result gives an empty suffix, otherwise a hyphen is prefixed, so "x" becomes "-x".
            String variantABSplitJobID = ABSplitJob.getVariantABSplitJobIDSuffix(variantJobIDSuffix);
            String abSplitJobIDSuffix = (variantABSplitJobID == null) ? "" : "-" + variantABSplitJobID;

            new ArchivedMailJobDataRecreator(mArchivedJobInfo, mJob, mAdminUser, mZipFile, abSplitJobIDSuffix, mJobList).recreate(connection);
            mJob.store();

            return mJob;
        } catch (SQLException | IOException | ZXObjectStoreException e) {
            throw new InternalServerException("Error during mail job import", e);
        }
    }

    @Override
    public void cleanupAfterError() {
        if (mJob != null) {
            if (mOldJobRef == mJob.getmTrackerJobRef()) {
                // If we have not got a new job reference after error - revert to not defined
                mJob.setmTrackerJobRef(-1);
            }
            try {
                // Any exception from the delete is only logged and notified, so cleanup itself
                // never throws.
                LUIMain.getJobCache().deleteJob(mJob.getmID(), true, mAdminUser);
            } catch (Exception e) {
                LUIMain.sLogger.logAndNotify("Error during cleanup of partially imported job, after import failure: " + Util.getStackTrace(e));
            }
        }
    }
}
