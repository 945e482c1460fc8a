package com.mitevik.lui;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.db.tables.CustomerSystemsInfoTable.CustomerSystemProperties;
import com.mitevik.lui.db.tables.SystemInfoTable;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.servlet.LUIActionServlet;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * LUIMain.main against an in-process HUB and TRK registrar and MariaDB (see LUITestStarter), and
 * the job rules LUIMain adds; the upload limit it takes from the HUB's registry at start.
 */
class LUIMainTest {

    @BeforeAll
    static void startLUI() throws Exception {
        LUITestStarter.start();
    }

    @Test
    void mainOpensStoreAndDatabaseAndCreatesTables() throws Exception {
        assertTrue(LUIMain.isRunning());
        assertEquals(DataConverter.CURRENT_STORE_VERSION, LUIMain.getStore().get(DataConverter.STORE_KEY_STORE_VERSION));
        try (Connection c = LUIMain.getMainDBConnection();
                PreparedStatement st = c.prepareStatement("select count(*) from " + SystemInfoTable.name() + " where "
                        + SystemInfoTable.Col.INSTANCE_ID + "=?")) {
            st.setString(1, LUIMain.getInstanceID());
            try (ResultSet rs = st.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
        }
    }

    @Test
    void startSetsTheUploadLimitWithoutTheHubsEntryTo50M() {
        assertEquals("50M", LUIActionServlet.getThis().getMaxFileSize());
    }

    @Test
    void startLogIsReadByTheSystemsInfoTool() throws Exception {
        File[] logs = new File(System.getProperty("mitevik.lui.home"), "logs").listFiles((d, n) -> n.startsWith("LUI-"));
        CustomerSystemProperties info = new CustomerSystemProperties(Files.readString(logs[0].toPath()));
        assertEquals(LUIMain.getInstanceID(), info.mInstanceID);
        assertEquals(LUIMain.VERSION, info.mLmaVersion.toString());
        assertEquals(LUIMain.getComponentDistribution(), info.mComponentDistribution);
    }

    @Test
    void jobRightsAndStatesAreEnforced() throws Exception {
        User owner = LUIMain.getUserCache().getUser(LUITestStarter.addHubUser("Owner"));
        User other = LUIMain.getUserCache().getUser(LUITestStarter.addHubUser("Other"));
        MailJob job;
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
            // as the new-job page creates a job
            job = LUIMain.getJobCache().createStandardMailJob(MailJobUtil.getNewJobID(), null, "Rules", null, null, 0, owner, owner);
            owner.setRightsForJob(job.getmID(), UserRightType.ROLE_CREATOR);
        }

        assertDoesNotThrow(() -> LUIMain.verifyUserJobRight(owner, job, UserRightType.CONTENT));
        assertThrows(ActionException.class, () -> LUIMain.verifyUserJobRight(other, job, UserRightType.CONTENT));

        // a new job: the recipients step is open, later steps wait for it, a handled-job check fails
        assertDoesNotThrow(() -> LUIMain.verifyNewJobState(job, WorkflowStepType.RECIPIENTS));
        assertThrows(ActionException.class, () -> LUIMain.verifyNewJobState(job, WorkflowStepType.AUTHORIZE));
        assertThrows(ActionException.class, () -> LUIMain.verifyJobState(job, StateType.HANDLED_OK));

        job.setmState(StateType.DELETED);
        assertThrows(ActionException.class, () -> LUIMain.verifyJobNotDeleted(job));
        assertThrows(ActionException.class, () -> LUIMain.verifyNewJobState(job, WorkflowStepType.RECIPIENTS));
    }
}
