/*
 * Starts the tracker, writes a LUI ini naming its RMI port, and registers a job and two URLs
 * through the wrapper. It then reads the tracker's own tables to check what arrived.
 */
package com.mitevik.trk;

import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * LUI registers jobs and URLs with the tracker over RMI through RecoveringTrackingRegistrarWrapper,
 * as LUI's JobsTable and URLTable do; the tracker's tables hold them.
 */
class TrackingRegistrarImplTest {

	@Test
	void luiRegistersJobAndURLOverRMI() throws Exception {
		TRKTestStarter.start();
		Path luiIni = Files.writeString(TRKTestStarter.home().resolve("lui.ini"), "TrackerRMIPort=" + TRKTestStarter.rmiPort() + "\r\n");
		// Only TrackerRMIPort is set, the one port TRKTestStarter gives both HUB and tracker.
		LUIMain.sIniValues = new LUIIni(luiIni.toFile());
		RecoveringTrackingRegistrarWrapper registrar = new RecoveringTrackingRegistrarWrapper("localhost", null, Tracker.sLogger);

		registrar.registerJob(12, true);
		registrar.registerURL(3, " http://www.example.org/page?a=1 ");
		// The same URL ref 3 again: the table must hold this later URL, not the first.
		registrar.registerURL(3, "http://www.example.org/other");

		assertEquals(Tracker.getInstanceID(), registrar.getInstanceID());
		// The true passed with job 12 is expected back as mTrackIPAddress.
		assertTrue(Tracker.sJobsTable.readRow(12).mTrackIPAddress);
		assertEquals("http://www.example.org/other", Tracker.sURLsTable.readRow(3).mURL);
	}
}
