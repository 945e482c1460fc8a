/*
 * Opens an Inserter for one job, inserts three recipients and compares the profile ids it returns.
 * It then opens an Inserter for a second job with the same fields and checks that it reuses the
 * same table index and id. Finally it counts, straight from the database, the catalog rows that
 * name that index for both jobs and the rows of the profile table LUI_ plus the index.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.HeaderFieldsCollection;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Recipient profiles of tracked jobs in the system database: recipients with the same profile
 * values share one profile, and jobs with the same profile fields share one profile table, which
 * the job catalog names for each job.
 */
class RecipientProfileSynchronizerTest {

    /**
     * The order matches the recipient values: the first is the address, the second the city.
     */
    private static final String[] FIELDS = {"EMAIL", "CITY"};

    @BeforeAll
    static void startLUI() throws Exception {
        LUITestStarter.start();
    }

    @Test
    void equalProfilesShareAnIdAndJobsWithEqualFieldsShareTheTable() throws Exception {
        // Runs inside the gate, as actions and LUI threads do.
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
            HeaderFieldsCollection headers = new HeaderFieldsCollection(new Vector<>(Arrays.asList(
                    new Headers.HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, FIELDS[0], FIELDS[0]),
                    new Headers.HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, FIELDS[1], FIELDS[1]))));
            // Taking the nanosecond time modulo 100000 makes job ids that are unlikely to match
            // rows left from earlier runs.
            String jobA = "PRTA" + System.nanoTime() % 100000;
            String jobB = "PRTB" + System.nanoTime() % 100000;

            int tableIndex;
            String first, again, other;
            // Try-with-resources closes the first Inserter before the second job opens its own.
            try (RecipientProfileSynchronizer.Inserter inserter = RecipientProfileSynchronizer.getInserter(jobA, FIELDS, headers, false)) {
                tableIndex = inserter.getTableIndex();
                first = inserter.insert(recipient("a@example.org", "Oslo"), headers, Arrays.asList(FIELDS), null);
                again = inserter.insert(recipient("a@example.org", "Oslo"), headers, Arrays.asList(FIELDS), null);
                other = inserter.insert(recipient("a@example.org", "Bergen"), headers, Arrays.asList(FIELDS), null);
            }
            // The same values give the same profile id, and a different city gives a new one.
            assertEquals(first, again);
            assertNotEquals(first, other);

            try (RecipientProfileSynchronizer.Inserter inserter = RecipientProfileSynchronizer.getInserter(jobB, FIELDS, headers, false)) {
                // The same field list leads the second job to the first job's table and its
                // existing profile.
                assertEquals(tableIndex, inserter.getTableIndex());
                assertEquals(first, inserter.insert(recipient("a@example.org", "Oslo"), headers, Arrays.asList(FIELDS), null));
            }

            try (Connection c = LUIMain.getMainDBConnection();
                    PreparedStatement st = c.prepareStatement("select count(*) from " + JobCatalogTable.name() + " where "
                            + JobCatalogTable.Col.JOB_ID + " in (?,?) and " + JobCatalogTable.Col.TABLE_INDEX + "=?");
                    PreparedStatement profiles = c.prepareStatement("select count(*) from LUI_" + tableIndex)) {
                st.setString(1, jobA);
                st.setString(2, jobB);
                st.setInt(3, tableIndex);
                try (ResultSet rs = st.executeQuery()) {
                    assertTrue(rs.next());
                    // This must be 2: one catalog row for each job, both naming the shared index.
                    assertEquals(2, rs.getInt(1));
                }
                try (ResultSet rs = profiles.executeQuery()) {
                    assertTrue(rs.next());
                    // This must be 2, for the Oslo and Bergen profiles; the repeated insert and
                    // the second job's insert added no rows.
                    assertEquals(2, rs.getInt(1));
                }
            }
        }
    }

    /**
     * Each recipient's address is its first value, and its merge values follow the FIELDS order.
     */
    private static SendableRecipient recipient(String... pValues) {
        return new SendableRecipient() {
            @Override
            public String getAddress() {
                return pValues[0];
            }

            @Override
            public Iterator<?> getMergeValues() {
                return Arrays.asList(pValues).iterator();
            }

            @Override
            public Object getMergeValue(int pIndex) {
                return pValues[pIndex];
            }
        };
    }
}
