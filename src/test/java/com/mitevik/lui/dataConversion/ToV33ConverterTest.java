package com.mitevik.lui.dataConversion;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.SumReportResultBuffer;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.MailJobVariant;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The conversion of version 32 data to 33 (LUITestStarter's database, with the bounce table as
 * version 32 defines it).
 */
class ToV33ConverterTest {

    @BeforeAll
    static void startLUI() throws Exception {
        LUITestStarter.start();
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter(); Connection c = LUIMain.getMainDBConnection()) {
            LUIMain.getMainDBPlugin().dropTable(TableList.getTable(TableID.BOUNCE_STATISTICS_TABLE, 33), c);
            TableList.getTable(TableID.BOUNCE_STATISTICS_TABLE, 32).checkIfTableExistsAndInitIfNecessary(c, true);
        }
    }

    /** A handled job's sum report buffer is dropped, also in the job as read anew after the conversion. */
    @Test
    @SuppressWarnings("unchecked")
    void handledJobsReportBufferIsDroppedAndStored() throws Exception {
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
            User owner = LUIMain.getUserCache().getUser(LUITestStarter.addHubUser("Sender"));
            MailJob job = LUIMain.getJobCache().createStandardMailJob(MailJobUtil.getNewJobID(), null, "Sent", null, null, 0, owner, owner);
            String id = job.getmID();
            // a delivered variant whose sum report result is buffered
            MailJobVariant.ContentData text = new MailJobVariant.ContentData("Hello", null);
            MailJobVariant variant = new MailJobVariant(null, "Sent", text, text, null, null, false, false, false, false, null, 0);
            variant.setSumReportResultBuffer(new SumReportResultBuffer(null, new Vector<>(), false, new HashMap<>(), new HashMap<>(), new HashMap<>(), 0, 0, 0));
            Field variants = job.getContentVariants().getClass().getDeclaredField("mContentVariants");
            variants.setAccessible(true);
            ((Map<Integer, MailJobVariant>) variants.get(job.getContentVariants())).put(1, variant);
            job.setmState(StateType.HANDLED_OK);
            job.setmSendDate(new Date());
            job.store();
            LUIMain.getJobCache().updateJobSummary(job, DummyConnection.GET_INTERNAL_CONNECTION);
            LUIMain.getJobCache().reset();
            assertNotNull(LUIMain.getJobCache().getJob(id).getSumReportResultBuffer(1));

            new ToV33Converter().convert(32);
            LUIMain.getJobCache().reset();
            assertNull(LUIMain.getJobCache().getJob(id).getSumReportResultBuffer(1));
        }
    }
}
