/*
 * Serialises a tracking event as a binary row and can pad it to MAX_ROW_LENGTH. That width is the
 * largest of the open-up, click and action row limits, so every padded row occupies the same
 * number of bytes.
 */
package com.mitevik.trk.store;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.report.model.TrackingEventBase;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class TrackingEvent extends TrackingEventBase {
	
	public static final int MAX_ROW_LENGTH = Math.max(OpenUpEvent.MAX_OPEN_UP_ROW_LENGTH, Math.max(ClickEvent.MAX_CLICK_ROW_LENGTH, ActionEvent.MAX_ACTION_ROW_LENGTH));
	
	private static final byte[] FIXED_LENGTH_EMPTY_CONTENT = new byte[MAX_ROW_LENGTH];
	
	protected TrackingEvent(EventType eventType, int jobRef, int contentVariantRef, String userID, long time, byte[] clientIPAddress, @NotNull EventDeviceType deviceType) {
		super(eventType, jobRef, contentVariantRef, userID, time, clientIPAddress, deviceType);
	}
	
	public void writeWithFixedLength(DataOutputStream dos) throws IOException {
		int actualRowLength = write(dos);
		
		if (actualRowLength < MAX_ROW_LENGTH) {
			// Pads with as many zero bytes as MAX_ROW_LENGTH exceeds the length that write
			// returns.
			dos.write(FIXED_LENGTH_EMPTY_CONTENT, 0, MAX_ROW_LENGTH - actualRowLength);
		}
	}
	
	/**
	 * Takes a datafile output stream and writes the event to it.
	 * 
	 * @param dos
	 *            The datafile output stream to write to.
	 * @return Number of bytes written.
	 * @throws IOException
	 *             If one or more errors occurs.
	 */
	public int write(DataOutputStream dos) throws IOException {
		dos.writeLong(getTime());
		dos.writeInt(getJobRef());
		dos.writeInt(getContentVariantRef());

		String encodedUserID = getUserID();
		// The length is counted in chars, and UTF-16LE spends exactly 2 bytes per char, matching
		// userIdLength*2 in getBaseRowLength.
		dos.writeShort(encodedUserID.length());
		dos.write(encodedUserID.getBytes("UTF-16LE"));
		
		byte[] encodedIP = getClientIPAddress();
		dos.writeByte(encodedIP.length);
		dos.write(encodedIP);
		
		dos.writeByte(getDeviceType().mByteCode);
		
		return getBaseRowLength(encodedUserID.length(), encodedIP.length);
	}
	
	public static int getBaseRowLength(int userIdLength, int clientIPLength) {
		// Sums 8 for time, 4 for job ref, 4 for content variant ref, 2 for the ID length, 2 per ID
		// char, 1 for IP length, the IP bytes and 1 for device code; for example, a 5-char ID and
		// a 4-byte IP give 34.
		return 8 + 4 + 4 + 2 + userIdLength*2 + 1 + clientIPLength + 1;
	}
	
}
