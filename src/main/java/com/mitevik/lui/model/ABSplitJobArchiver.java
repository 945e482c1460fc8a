/*
 * Writes an A/B split job into a zip archive: the split job's own data goes through a
 * MailJobArchiveOutputStream into one zip entry, then each sub job is journaled as archived and
 * handed to its own MailJobArchiver. All of them share the same zip stream, connection, temp table
 * info and set of image hrefs already archived, so the sub jobs write into the same archive as the
 * split job.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.zip.ZipOutputStream;

public class ABSplitJobArchiver extends JobArchiver
{
	private final ABSplitJob mJobToArchive;

	public ABSplitJobArchiver(ABSplitJob pJobToArchive)
	{
		mJobToArchive = pJobToArchive;
	}

	public void doArchive(ZipOutputStream pZipOut, Connection pConn, String pArchiveFilesUnderFolder, TreeSet<String> pImageHrefsArchived, String pVariantJobIDSuffix, boolean pArchiveImages, ZTempTableInfo pTempTableInfo, boolean pIsExport)
	throws JobDeletedException, InternalServerException, JobBeingMigratedException
	{
		verifyJobIsStillPresent(mJobToArchive, false);

		// write a/b split job data to the archive
		try (MailJobArchiveOutputStream tMailJobArchiveOutputStream = new MailJobArchiveOutputStream(pZipOut, mJobToArchive, "", pArchiveFilesUnderFolder, true, pImageHrefsArchived))
		{
			mJobToArchive.writeToArchive(tMailJobArchiveOutputStream);
			// Closes the split job's entry before the sub jobs start writing their own entries to
			// the same stream.
			pZipOut.closeEntry();
		}
		catch (IOException|ZXObjectStoreException tException)
		{
			throw new InternalServerException("Unable to archive a/b split job", tException);
		}

		// add component life cycle event 'archived' and archive all sub jobs
		Iterator tSubJobsIter = mJobToArchive.getJobs();
		while (tSubJobsIter.hasNext())
		{
			MailJob tMailJob = (MailJob) tSubJobsIter.next();
			tMailJob.addEntryToJournal(tMailJob.getmOwner(), MailJobComponentLifeCycleEvent.JOB_ARCHIVED, null, null);
			MailJobArchiver tJobArchiver = new MailJobArchiver(tMailJob);
			// Images are archived only for a sub job whose variant suffix is null; a variant with
			// a suffix skips them, and each sub job's files go under a folder named by its own job
			// ID.
			String tThisVariantJobIDSuffix = ABSplitJob.getVariantABSplitJobIDSuffix(tMailJob.getmID());
			tJobArchiver.doArchive(pZipOut, pConn, tMailJob.getmID(), pImageHrefsArchived, tThisVariantJobIDSuffix, tThisVariantJobIDSuffix == null, pTempTableInfo, pIsExport);
		}
	}
}
