package com.mitevik.lui.recipients.model;

import com.mitevik.lib.io.PLOCreator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.recipients.form.DuplicateHandlingForm;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;
import com.mitevik.lui.recipients.model.it019.Headers.HeaderField;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Duplicate elimination by e-mail address copies the recipients into a temporary table; a user who cancels it while
 * the rows are copied ends it without a failure, and the temporary table is dropped.
 */
class DuplicateRecipientsSplitterTest {

    @BeforeAll
    static void startLUI() throws Exception {
        LUITestStarter.start();
    }

    @Test
    void cancelledCopyEndsWithoutFailureAndDropsTheTemporaryTable() throws Exception {
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
            Vector<HeaderField> fields = new Vector<>();
            fields.add(new HeaderField(HeaderFieldType.EMAIL, "EMAIL", "EMAIL"));
            fields.add(new HeaderField(HeaderFieldType.NAME, "NAME", "NAME"));
            DuplicateHandlingForm form = new DuplicateHandlingForm();
            form.setmSeparator(',');
            form.setmListHeaders(new ListHeaders(fields, null));
            form.getmDuplicateEliminationDetails().setmDuplicateHandling(DuplicateHandlingType.EMAIL);
            try (PLOCreator rows = new PLOCreator(false)) {
                for (String row : new String[] { "ann@example.org,Ann", "ANN@example.org,Anna" })
                    rows.write(new ParsedRecipientRow(row, Util.splitSimple(row, ','), true));
                form.getmRecipients().setmFinalRecipients(rows.getPLO());
            }
            int tables = countTemporaryTables();

            DuplicateRecipientsSplitter splitter = new DuplicateRecipientsSplitter(form);
            splitter.getProgressReporter().cancelWork();
            splitter.split();

            assertFalse(splitter.getProgressReporter().isFailed());
            assertEquals(tables, countTemporaryTables());
        }
    }

    private static int countTemporaryTables() throws Exception {
        Connection conn = LUIMain.getMainDBConnection();
        try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, "LUI_TEMP_%", null)) {
            int count = 0;
            while (rs.next())
                count++;
            return count;
        } finally {
            LUIMain.releaseMainDBConnection(conn);
        }
    }
}
