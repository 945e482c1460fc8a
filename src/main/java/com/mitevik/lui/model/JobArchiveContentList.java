/*
 * Builds a sorted set of job summaries from the archive ZIP files in a folder, reading each file's
 * content.txt header through getArchivedJobInfo. The sort comes from the given JobListOrderBy,
 * which combines per-column comparators built here. A file that cannot be read is skipped and
 * logged, with less detail as failures pile up, so one bad archive does not stop the listing.
 * getArchivedJobInfo is also used on its own to read a single file's header.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.FilenameFilterStartsWith;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.v06.JobListOrderByEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Contains a list of archived jobs with the information that can easily be displayed in
 * a list.
 */
@SuppressWarnings("serial")
public class JobArchiveContentList extends TreeSet<ZArchivedJobInfo> {

    /**
     * Returns a new list with the jobs found in the given archive folder.
     */
    public JobArchiveContentList(String iArchiveFolderName, JobListOrderBy iSortOrder) {
        // As with any TreeSet, entries that the final comparator treats as equal collapse into
        // one.
        super(iSortOrder.getComparator(JobArchiveContentList::getComparator));

        File    lArchiveFolder;
        File[]  lArchiveFiles;

        int     lFailures;

        lArchiveFolder = new File(iArchiveFolderName);

        // A missing folder or a failed listing leaves the set empty.
        if (!lArchiveFolder.exists()) {
            return;
        }
        lArchiveFiles = lArchiveFolder.listFiles(new FilenameFilterStartsWith("archive-", "zip"));
        if (lArchiveFiles == null) {
            return;
        }
        lFailures = 0;
        for (File archiveFile: lArchiveFiles) {
            try {
                add(getArchivedJobInfo(archiveFile));
            } catch (Throwable x) {
                ++lFailures;
                if (lFailures < 10) {
	                LUIMain.sLogger.log( "Exception while trying to read archive inventory in file " + archiveFile + ": " + Util.getStackTrace(x));
                } else if (lFailures < 100) {
                    LUIMain.sLogger.log( "'" + x.getMessage() + "' error encountered while trying to read archive inventory in file " + archiveFile + " (stack trace omitted)");
                } else if (lFailures == 100) {
                    LUIMain.sLogger.log( "'" + x.getMessage() + "' error encountered while trying to read archive inventory in file " + archiveFile + " (stop logging message after 100 errors)");
                }
            }
        }
    }

    private static Comparator<ZArchivedJobInfo> getComparator(JobListOrderByEntry iEntry) {
        // Each comparator negates its result for descending order; any column not listed sorts by
        // job ID. Only the owner comparison tolerates null fields.
        switch (iEntry.mColumn) {
        case OWNER:
            return (o1, o2) -> {
                int lResult = compareOwner(o1, o2);
                return (iEntry.isAscending() ? lResult : -lResult);
            };
        case ARCHIVE_DATE:
            return (o1, o2) -> {
                int lResult = Long.compare(o1.mArchiveDate, o2.mArchiveDate);
                return (iEntry.isAscending() ? lResult : -lResult);
            };
        case FULL_ID:
            return (o1, o2) -> {
                int lResult = o1.mFullJobID.compareTo(o2.mFullJobID);
                return (iEntry.isAscending() ? lResult : -lResult);
            };
        case TITLE:
            return (o1, o2) -> {
                int lResult = o1.mTitle.compareTo(o2.mTitle);
                return (iEntry.isAscending() ? lResult : -lResult);
            };
        default:
            return (o1, o2) -> {
                int lResult = o1.mJobID.compareTo(o2.mJobID);
                return (iEntry.isAscending() ? lResult : -lResult);
            };
        }
    }

    private static int compareOwner(ZArchivedJobInfo iObj1, ZArchivedJobInfo iObj2) {
        // Compares by group first and uses the owner name only to break ties.
        int lResult = compareStrings(iObj1.mOwnerGroup, iObj2.mOwnerGroup);
        if (lResult == 0) {
            lResult = compareStrings(iObj1.mOwnerName, iObj2.mOwnerName);
        }
        return lResult;
    }

    private static int compareStrings(String iStr1, String iStr2) {
        // Null sorts before any non-null string.
        if (iStr1 == null && iStr2 == null) {
            return 0;
        } else if (iStr1 == null) {
            return -1;
        } else if (iStr2 == null) {
            return 1;
        } else {
            return iStr1.compareTo(iStr2);
        }
    }

    /**
     * Returns the job information for the given archive file.
     */
    public static ZArchivedJobInfo getArchivedJobInfo(File iArchiveFile) throws IOException {
        String              lJobID, lTitle;
        String              lOwnerName, lOwnerGroup;
        int                 lVersion;
        String              lLine, lOriInstanceID;
        ZipEntry            lZipEntry;

        try (ZipFile lJobZipFile = new ZipFile(iArchiveFile)) {
            // content.txt lists, one per line: the version, the instance ID (version 3 and up),
            // the job ID, the owner line or "<no owner>", the owner group line, and the title.
            lZipEntry = lJobZipFile.getEntry("content.txt");
            if (lZipEntry == null) {
                throw new IOException("ZIP-file not in archive format (content entry not found)");
            }

            try (BufferedReader lIS1 = new BufferedReader(new InputStreamReader(lJobZipFile.getInputStream(lZipEntry)))) {
                lVersion = Integer.parseInt(lIS1.readLine());
                // Only versions 0 to 8 and 51 to 52 are accepted; a non-numeric first line raises
                // NumberFormatException.
                if (lVersion < 0 || (lVersion >= 9 && lVersion <= 50)) {
                    throw new IOException("Invalid version value " + lVersion);
                } else if (lVersion > 52) {
                    throw new IOException("Invalid version value " + lVersion + ". The value is greater than the current version. If this job has been archived with a never version of LISTSERV Maestro, then it cannot be imported into this version.");
                }
                if (lVersion >= 3) {
                    lOriInstanceID = lIS1.readLine();
                } else {
                    lOriInstanceID = null;
                }
                lJobID = lIS1.readLine();
                lLine = lIS1.readLine();
                if (lLine.equals("<no owner>")) {
                    lOwnerName = null;
                    lOwnerGroup = "";
                } else {
                    lOwnerName = lLine;
                    lOwnerGroup = lIS1.readLine();
                }
                lTitle = lIS1.readLine();
            }
        }

        // The label and the character after it are cut off, so "owner account: admin1" gives
        // "admin1". A group line no longer than its label plus one character, such as the empty
        // one set for "<no owner>", gives null. The file's modification time serves as the archive
        // date.
        return new ZArchivedJobInfo(iArchiveFile.getName(), lVersion, lOriInstanceID, lJobID,
                (lOwnerName == null ? null : lOwnerName.substring("owner account:".length() + 1)),
                (lOwnerGroup.length() <= "owner group:".length() + 1 ? null : lOwnerGroup.substring("owner group:".length() + 1)),
                lTitle, iArchiveFile.lastModified());
    }

}
