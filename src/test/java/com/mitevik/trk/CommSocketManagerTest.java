package com.mitevik.trk;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.report.TrackingDataImporter;
import com.mitevik.trk.servlet.OpenUpServlet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Events the tracker counts reach LUI's database: LUI (LUITestStarter, with MariaDB) registers a
 * sent job's tracking ref, the tracker counts an open-up of it, and LUI's TrackingDataImporter takes
 * the event over the tracker's event port (CommSocketManager) into its events table.
 */
class CommSocketManagerTest {

	@Test
	void countedEventReachesLUIDatabase() throws Exception {
		LUITestStarter.start();
		TRKTestStarter.startBesideHub(LUIMain.determineTrackerRMIPort(), RegistryHub.getMainRegistry());
		// as SendQueue registers a job at its delivery
		int ref;
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			ref = JobsTable.get().registerOrUpdateTrackingInfoForJob(-1, "Sent", "Sent#1", System.currentTimeMillis(), TrackingType.PERSONAL);
		}

		OpenUpServlet openUp = new OpenUpServlet();
		openUp.init(TRKTestStarter.config());
		openUp.doGet(TRKTestStarter.request("ref=z" + Tracker.getInstanceID() + "-" + Integer.toHexString(ref) + "_0x0reader1"),
				new TRKTestStarter.Response().proxy());

		// as TrackingEventManager starts it (every minute); it keeps the connection for further events
		Thread importer = new Thread(() -> new TrackingDataImporter(-1, (short) -1).importEvents());
		importer.setDaemon(true);
		importer.start();

		try (Connection c = LUIMain.getMainDBConnection();
				PreparedStatement st = c.prepareStatement("select count(*) from " + EventsTable.name() + " where job_ref=? and recipient_id=?")) {
			st.setInt(1, ref);
			st.setString(2, "reader1");
			int count = 0;
			for (int i = 0; i < 100 && count == 0; i++) {
				Thread.sleep(200);
				c.commit();
				try (ResultSet rs = st.executeQuery()) {
					rs.next();
					count = rs.getInt(1);
				}
			}
			assertEquals(1, count);
		}
	}
}
