package com.mitevik.lui.report;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.ZRecipientID;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.trk.store.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A social event of a job's content variant (TrackingDataImporter.insertEvent, as a share or unsubscribe click sends
 * it) is stored and counted in that variant's row of the jobs table only.
 */
class TrackingDataImporterTest {

	@Test
	void socialEventCountsForItsVariantOnly() throws Exception {
		LUITestStarter.start();
		int ref = 1999999901;
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			for (int variant = 0; variant < 2; variant++)
				JobsTable.get().addContentVariantTrackingInfoForJob(ref, "SHARED", "SHARED", variant, System.currentTimeMillis(),
					TrackingType.UNIQUE, DummyConnection.GET_INTERNAL_CONNECTION);
		}
		TrackingDataImporter.insertEvent(EventType.SOCIAL_SHARE, 1, ref, 1, new ZRecipientID("7", 0), System.currentTimeMillis(),
			"127.0.0.1", SocialMediaApplicationType.EMAIL.mRef, null, "Mozilla/5.0");
		// the insert runs on the importer's own thread
		for (int i = 0; i < 100 && count("select count(*) from " + EventsTable.name() + " where job_ref = ?", ref) == 0; i++)
			Thread.sleep(100);
		assertEquals(1, count("select count(*) from " + EventsTable.name() + " where job_ref = ? and content_variant_ref = 1", ref));
		assertEquals(0, count("select event_count from " + JobsTable.name() + " where ref = ? and content_variant_ref = 0", ref));
		assertEquals(1, count("select event_count from " + JobsTable.name() + " where ref = ? and content_variant_ref = 1", ref));
	}

	private static int count(String pSQL, int pRef) throws Exception {
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter(); Connection c = LUIMain.getMainDBConnection();
			 PreparedStatement stmt = c.prepareStatement(pSQL)) {
			stmt.setInt(1, pRef);
			try (ResultSet rs = stmt.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
