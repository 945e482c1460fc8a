/*
 * Base for importers that turn one archived job inside a ZIP file into a live job. The ZIP, its
 * path and the archive info are shared with subclasses. doImport creates the job, and
 * cleanupAfterError undoes a partial import after doImport has failed.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.model.it019.AbstractJob;

import java.sql.Connection;
import java.util.zip.ZipFile;

public abstract class ArchivedJobImporter {

    protected ZipFile mZipFile;
    protected String mArchiveFilePath;
    protected ZArchivedJobInfo mArchivedJobInfo;

    protected ArchivedJobImporter(ZipFile zipFile, String archiveFilePath, ZArchivedJobInfo info) {
        mZipFile = zipFile;
        mArchiveFilePath = archiveFilePath;
        mArchivedJobInfo = info;
    }

    public abstract AbstractJob doImport(String newJobID, String newVariantJobIDSuffix, Connection connection) throws InternalServerException, JobDataRecreator.AutoRepeatJobAlreadyImportedException;

    public abstract void cleanupAfterError();
}
