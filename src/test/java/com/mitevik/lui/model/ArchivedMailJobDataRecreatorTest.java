package com.mitevik.lui.model;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.trk.TRKTestStarter;
import com.mitevik.trk.Tracker;

import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * The recreation of an archived mail job's data on its import (/importArchivedJob.do).
 */
class ArchivedMailJobDataRecreatorTest {

    @BeforeAll
    static void startLUI() throws Exception {
        LUITestStarter.start();
        // the tracker beside the HUB, where the new refs are registered
        if (!Tracker.sIsRunning)
            TRKTestStarter.startBesideHub(LUIMain.determineTrackerRMIPort(), RegistryHub.getMainRegistry());
    }

    /** A job that was test sent but never sent gets a new tracker ref for its test sends only; its own stays unset */
    @Test
    void testSendRefIsRecreatedForTheTestSendOnly() throws Exception {
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter(); Connection c = LUIMain.getMainDBConnection()) {
            User owner = LUIMain.getUserCache().getUser(LUITestStarter.addHubUser("Tester"));
            MailJob job = LUIMain.getJobCache().createStandardMailJob(MailJobUtil.getNewJobID(), null, "Test sent", null, null, 0, owner, owner);
            job.getmTestSendInfo().setmTrackerJobRef(999999); // the ref on the system that archived it
            ZArchivedJobInfo info = new ZArchivedJobInfo("a.zip", 9, LUIMain.getInstanceID(), job.getmFullID(), null, null, "Test sent", 0);

            new ArchivedMailJobDataRecreator(info, job, owner, null, "", null).recreateTrackerJobRef(false, c);

            assertNotEquals(999999, job.getmTestSendInfo().getmTrackerJobRef());
            assertEquals(-1, job.getmTrackerJobRef());
        }
    }
}
