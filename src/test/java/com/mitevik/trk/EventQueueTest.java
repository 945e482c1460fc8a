package com.mitevik.trk;

import com.mitevik.trk.store.ActionEvent;
import com.mitevik.trk.store.ClickEvent;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.OpenUpEvent;
import com.mitevik.trk.store.dataConversion.v1.ClickEventV1;
import com.mitevik.trk.store.dataConversion.v2.TrackingEventV2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The tracker's start converts event files of the older formats (V0 append tables, V1 Events_, V2
 * EventsV2_) into the current event files and removes them.
 */
class EventQueueTest {

	@Test
	void oldEventFilesAreConvertedAtStart() throws Exception {
		Path data = Files.createDirectories(TRKTestStarter.home().resolve(Tracker.WORK_FOLDER));

		// V0: open-ups without type byte: time, job ref, browser ID, user ID (UTF), IPv4 address as int
		ByteArrayOutputStream v0 = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(v0);
		out.writeLong(1000L);
		out.writeInt(7);
		out.writeInt(0);
		out.writeUTF("old0");
		out.writeInt(0x0A000001);
		Files.write(data.resolve("AppendTable_TRK_OPEN_UPS.dat"), v0.toByteArray());

		// V1: type byte, time, job ref, user ID (UTF-16LE), IP address, URL ref, body type; fixed length
		ByteArrayOutputStream v1 = new ByteArrayOutputStream();
		out = new DataOutputStream(v1);
		out.writeByte(1);
		int start = out.size();
		out.writeLong(2000L);
		out.writeInt(8);
		writeUserAndIP(out, "old1");
		out.writeInt(0x33);
		out.writeByte(2);
		out.write(new byte[ClickEventV1.MAX_CLICK_ROW_LENGTH - (out.size() - start)]);
		Files.write(data.resolve("Events_3.dat"), v1.toByteArray());

		// V2: as V1 plus the device type; an action with its action ID
		ByteArrayOutputStream v2 = new ByteArrayOutputStream();
		out = new DataOutputStream(v2);
		out.writeByte(2);
		start = out.size();
		out.writeLong(3000L);
		out.writeInt(9);
		writeUserAndIP(out, "old2");
		out.writeByte(EventDeviceType.MOBILE.mByteCode);
		out.writeInt(77);
		out.write(new byte[TrackingEventV2.MAX_ROW_LENGTH - (out.size() - start)]);
		Files.write(data.resolve("EventsV2_4.dat"), v2.toByteArray());

		TRKTestStarter.start();

		OpenUpEvent openUp = (OpenUpEvent) TRKTestStarter.event(0);
		assertEquals(7, openUp.getJobRef());
		assertEquals("old0", openUp.getUserID());
		assertArrayEquals(new byte[] {10, 0, 0, 1}, openUp.getClientIPAddress());
		ClickEvent click = (ClickEvent) TRKTestStarter.event(1);
		assertEquals(2000L, click.getTime());
		assertEquals("old1", click.getUserID());
		assertEquals(0x33, click.mURLRef);
		assertEquals(2, click.mBodyType);
		ActionEvent action = (ActionEvent) TRKTestStarter.event(2);
		assertEquals(9, action.getJobRef());
		assertEquals(EventDeviceType.MOBILE, action.getDeviceType());
		assertEquals(77, action.mActionID);
		assertFalse(Files.exists(data.resolve("Events_3.dat")) || Files.exists(data.resolve("EventsV2_4.dat"))
				|| Files.exists(data.resolve("AppendTable_TRK_OPEN_UPS.dat")));
	}

	private static void writeUserAndIP(DataOutputStream pOut, String pUserID) throws Exception {
		pOut.writeShort(pUserID.length());
		pOut.write(pUserID.getBytes("UTF-16LE"));
		pOut.writeByte(4);
		pOut.write(new byte[] {(byte) 192, 0, 2, 1});
	}
}
