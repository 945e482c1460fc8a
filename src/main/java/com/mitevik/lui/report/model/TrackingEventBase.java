/*
 * Holds one tracking event's fields and gives static readers for the length-prefixed strings and
 * IP byte arrays that such events are read from. The constructor cuts the user ID down to
 * MAX_USER_ID_LENGTH characters. The device type is the only field that can change after
 * construction. Each reader comes as a RandomAccessFile and DataInputStream pair with the same
 * logic.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.trk.Tracker;
import com.mitevik.trk.servlet.EventServletBase;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TrackingEventBase {
  public static final String STRING_ENCODING = "UTF-16LE";
  public static final int MAX_USER_ID_LENGTH = 100;
  public static final int MAX_IP_ADDRESS_LENGTH = 16;
  private final EventType mType;
  private final long mTime;
  private final int mJobRef;
  private final int mContentVariantRef;
  private final String mUserID;
  private final byte[] mClientIPAddress;
  /**
   * Not final, because parseRawUserAgentString replaces it after construction.
   */
  private EventDeviceType mDeviceType;

  public TrackingEventBase(EventType type, int jobRef, int contentVariantRef, String userID, long time, byte[] clientIPAddress, EventDeviceType deviceType) {
    this.mType = type;
    this.mJobRef = jobRef;
    this.mContentVariantRef = contentVariantRef;
    // Keeps only the first 100 UTF-16 chars, so a 130-char ID becomes its first 100.
    if (userID.length() > MAX_USER_ID_LENGTH) {
      userID = userID.substring(0, MAX_USER_ID_LENGTH);
    }

    this.mUserID = userID;
    this.mTime = time;
    this.mClientIPAddress = clientIPAddress;
    this.mDeviceType = deviceType;
  }

  public static String readString(RandomAccessFile raf) throws IOException {
    // The prefix counts UTF-16 code units, each two bytes, so a length of 5 reads 10 bytes.
    int length = raf.readShort();
    byte[] buffer = IOUtil.readByteArray(raf, length * 2);
    return new String(buffer, "UTF-16LE");
  }

  public static String readString(DataInputStream dis) throws IOException {
    int length = dis.readShort();
    byte[] buffer = IOUtil.readByteArray(dis, length * 2);
    return new String(buffer, "UTF-16LE");
  }

  public static byte[] readIPAddressArray(RandomAccessFile raf) throws IOException {
    // A single byte gives the address length, and that many raw bytes follow.
    int length = raf.readByte();
    return IOUtil.readByteArray(raf, length);
  }

  public static byte[] readIPAddressArray(DataInputStream dis) throws IOException {
    int length = dis.readByte();
    return IOUtil.readByteArray(dis, length);
  }

  public int getJobRef() {
    return this.mJobRef;
  }

  public int getContentVariantRef() {
    return this.mContentVariantRef;
  }

  public EventType getType() {
    return this.mType;
  }

  public long getTime() {
    return this.mTime;
  }

  public String getUserID() {
    return this.mUserID;
  }

  /**
   * Returns the stored array itself, so a caller's writes to it change this event.
   */
  public byte[] getClientIPAddress() {
    return this.mClientIPAddress;
  }

  public EventDeviceType getDeviceType() {
    return this.mDeviceType;
  }

  /**
   * Overwrites any device type given to the constructor.
   */
  public void parseRawUserAgentString(String rawUserAgentString) {
    this.mDeviceType = EventServletBase.USER_AGENT_PARSER.parseDeviceTypeFromUserAgent(rawUserAgentString, Tracker.sLogger);
  }
}
