package com.mitevik.lui.model;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Auto archiving after a backup: a handled job whose auto archive age has passed since it was
 * sent is written to an archive file that the archive import lists, and is deleted; a job that
 * is not due stays.
 */
class ArchivationThreadTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @BeforeAll
    static void startLUI() throws Exception {
        LUITestStarter.start();
    }

    @Test
    void dueHandledJobsAreArchivedAndDeleted() throws Exception {
        // Runs inside the gate, as actions and LUI threads do.
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
            User owner = LUIMain.getUserCache().getUser(LUITestStarter.addHubUser("Archiver"));
            MailJob due = handledJob(owner, "Due", 3);
            MailJob notDue = handledJob(owner, "Not due", 30);

            new ArchivationThread().run();

            File[] archives = new File(LUIMain.getHome(), "archive").listFiles((dir, name) -> name.endsWith("---" + due.getmID() + ".zip"));
            assertNotNull(archives);
            assertEquals(1, archives.length);
            ZArchivedJobInfo info = JobArchiveContentList.getArchivedJobInfo(archives[0]);
            assertEquals(due.getmFullID(), info.mFullJobID);
            assertEquals("Due", info.mTitle);
            assertFalse(LUIMain.getJobCache().existsJob(due.getmID()));
            assertTrue(LUIMain.getJobCache().existsJob(notDue.getmID()));
        }
    }

    @Test
    void dueJobWhoseAttachmentCannotBeReadStaysWithoutArchive() throws Exception {
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
            User owner = LUIMain.getUserCache().getUser(LUITestStarter.addHubUser("Unreadable"));
            MailJob job = handledJob(owner, "Lost attachment", 3);
            Vector<MailAttachment> attachments = new Vector<>();
            attachments.add(new MailAttachment("times.txt", "text/plain", new ByteArrayInputStream("Timetable".getBytes())));
            try (Sync.Lock l = Sync.getWriteLock(job)) {
                job.getmContent().setmAttachments(attachments);
                job.getmContent().setModified();
                job.store();
            }
            // the attachment's content (the newest large object) is gone from the store
            LUIMain.getStore().delete(PersistentLargeObject.BINARY_KEY_PREFIX + LUIMain.getStore().get(PersistentLargeObject.CURRENT_KEY_PREFIX));

            new ArchivationThread().run();

            assertTrue(LUIMain.getJobCache().existsJob(job.getmID()));
            assertEquals(0, new File(LUIMain.getHome(), "archive").listFiles((dir, name) -> name.endsWith("---" + job.getmID() + ".zip")).length);
        }
    }

    /** A job sent ten days ago, to be archived after the given number of days */
    private static MailJob handledJob(User pOwner, String pTitle, int pAutoArchiveDays) throws Exception {
        MailJob job = LUIMain.getJobCache().createStandardMailJob(MailJobUtil.getNewJobID(), null, pTitle, null, null, 0, pOwner, pOwner);
        job.setmState(StateType.HANDLED_OK);
        job.setmSendDate(new Date(System.currentTimeMillis() - 10 * DAY));
        job.setmAutoArchiveThreshold(pAutoArchiveDays);
        job.store();
        LUIMain.getJobCache().updateJobSummary(job, DummyConnection.GET_INTERNAL_CONNECTION);
        return job;
    }
}
