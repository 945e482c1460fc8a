/*
 * Extends DataInputStream with readers for nullable strings and colours, AWT geometry types, typed
 * arrays, and strings whose byte length is a full int. Each nullable value is preceded by a
 * boolean that is false for null. readArray reads a one-byte type code and an int length, then
 * grows its array in steps instead of allocating the declared length at once. A stream that ends
 * early therefore fails with an exception before a large array is built.
 */
package com.mitevik.lib.io;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.lang.reflect.Array;
import java.util.Arrays;

public class ExDataInputStream extends DataInputStream
{
	public ExDataInputStream(InputStream aIn)
	{
		super(aIn);
	}

	public Color readColor(boolean aIsNullable) throws IOException{
		if(aIsNullable){
			// A false flag means null, and no colour bytes follow it.
			boolean isNotNull = readBoolean();
			if(!isNotNull)
				return null;
		}

		// Red, green and blue are read in that order as unsigned bytes 0..255; Java evaluates
		// constructor arguments left to right.
		return new Color(
			readUnsignedByte(),
			readUnsignedByte(),
			readUnsignedByte()
		);
	}

	public Point readPoint() throws IOException{
		return new Point(readInt(), readInt());
	}

	public Dimension readDimension() throws IOException{
		return new Dimension(readInt(), readInt());
	}

	public Rectangle readRect() throws IOException{
		// Fields arrive in the order x, y, width, height.
		return new Rectangle(readInt(), readInt(), readInt(), readInt());
	}

	public String readUTF(boolean aIsNullable) throws IOException{
		if(aIsNullable){
			boolean isNotNull = readBoolean();
			if(!isNotNull)
				return null;
		}

		return readUTF();
	}

	public Object readArray() throws IOException{
		int			lType	= readUnsignedByte(),
					lLen	= readInt(),
					i;

		// A negative length is rejected here. A length of 0 yields an empty array of the requested
		// type, because no loop body runs.
		checkLength(lLen);

		// lType - код типа элементов массива
		switch(lType){
			case 0:{ // byte
				return readBytes(lLen);
			}
			case 1:{ // short
				// Example for lLen 3000: the array starts at 1024 slots, grows to 2048 at index
				// 1024 and to 3000 at index 2048, and ends exactly lLen long.
				short[] lData = new short[initialCapacity(lLen)];
				for(i=0; i<lLen; i++){
					lData = (short[]) ensureCapacity(lData, i, lLen);
					lData[i] = readShort();
				}
				return lData;
			}
			case 2:{ // int
				int[] lData = new int[initialCapacity(lLen)];
				for(i=0; i<lLen; i++){
					lData = (int[]) ensureCapacity(lData, i, lLen);
					lData[i] = readInt();
				}
				return lData;
			}
			case 3:{ // long
				long[] lData = new long[initialCapacity(lLen)];
				for(i=0; i<lLen; i++){
					lData = (long[]) ensureCapacity(lData, i, lLen);
					lData[i] = readLong();
				}
				return lData;
			}
			case 4:{ // float
				float[] lData = new float[initialCapacity(lLen)];
				for(i=0; i<lLen; i++){
					lData = (float[]) ensureCapacity(lData, i, lLen);
					lData[i] = readFloat();
				}
				return lData;
			}
			case 5:{ // double
				double[] lData = new double[initialCapacity(lLen)];
				for(i=0; i<lLen; i++){
					lData = (double[]) ensureCapacity(lData, i, lLen);
					lData[i] = readDouble();
				}
				return lData;
			}
			case 6:{ // boolean
				boolean[] lData = new boolean[initialCapacity(lLen)];
				for(i=0; i<lLen; i++){
					lData = (boolean[]) ensureCapacity(lData, i, lLen);
					lData[i] = readBoolean();
				}
				return lData;
			}
			case 7:{ // String
				String[] lData = new String[initialCapacity(lLen)];
				for(i=0; i<lLen; i++){
					lData = (String[]) ensureCapacity(lData, i, lLen);
					lData[i] = readUTF();
				}
				return lData;
			}
			case 8:{ // Color
				Color[] lData = new Color[initialCapacity(lLen)];
				for(i=0; i<lLen; i++){
					lData = (Color[]) ensureCapacity(lData, i, lLen);
					lData[i] = readColor(false);
				}
				return lData;
			}
			case 9:{ // Point
				Point[] lData = new Point[initialCapacity(lLen)];
				for(i=0; i<lLen; i++){
					lData = (Point[]) ensureCapacity(lData, i, lLen);
					lData[i] = readPoint();
				}
				return lData;
			}
			case 10:{ // Dimension
				Dimension[] lData = new Dimension[initialCapacity(lLen)];
				for(i=0; i<lLen; i++){
					lData = (Dimension[]) ensureCapacity(lData, i, lLen);
					lData[i] = readDimension();
				}
				return lData;
			}
			case 11:{ // Rectangle
				Rectangle[] lData = new Rectangle[initialCapacity(lLen)];
				for(i=0; i<lLen; i++){
					lData = (Rectangle[]) ensureCapacity(lData, i, lLen);
					lData[i] = readRect();
				}
				return lData;
			}
			default:
				// Codes above 11 are rejected after the length has already been consumed.
				throw new IOException("Unknown Array-Type");
		}
	}

	private static void checkLength(int aLen) throws IOException{
		if(aLen < 0)
			throw new IOException("Negative length: " + aLen);
	}

	private static int initialCapacity(int aLen){
		return Math.min(aLen, 1024);
	}

	private static Object ensureCapacity(Object aArray, int aIndex, int aLen){
		int cap = Array.getLength(aArray);
		if(aIndex < cap)
			return aArray;
		// Doubles the capacity but never past aLen, so the final array is exactly aLen long. The
		// long arithmetic keeps 2 * cap from overflowing, and the floor of 1 lets a zero-length
		// array grow.
		int newCap = (int) Math.min((long) aLen, Math.max(2L * cap, 1L));
		Object grown = Array.newInstance(aArray.getClass().getComponentType(), newCap);
		System.arraycopy(aArray, 0, grown, 0, cap);
		return grown;
	}

	private byte[] readBytes(int aLen) throws IOException{
		checkLength(aLen);
		// Starts with at most 8192 bytes and doubles up to aLen. readFully throws EOFException if
		// the stream ends first. Example: aLen 20000 fills 8192, then 16384, then 20000 bytes.
		byte[] data = new byte[Math.min(aLen, 8192)];
		int filled = 0;
		while(filled < aLen){
			if(filled == data.length)
				data = Arrays.copyOf(data, (int) Math.min((long) aLen, 2L * data.length));
			readFully(data, filled, data.length - filled);
			filled = data.length;
		}
		return data;
	}

	public void jump(int aN) throws IOException{
		while(aN > 0){
			// Unlike skip, this reads byte by byte and throws at end of stream instead of
			// returning a shorter count.
			if(read()==-1)
				throw new IOException();
			aN--;
		}
	}

	public String readUTFLong() throws IOException {
		// read array
		int	lLen = readInt();
		byte[] data = readBytes(lLen);
		StringBuffer content = new StringBuffer(lLen);

		// parse
		int offset = 0;
		while (offset < lLen) {
			int current = data[offset] & 0xff;
			// The high four bits of the lead byte pick the form: 0-7 means one byte, 12-13 two
			// bytes, 14 three bytes. Values 8-11 and 15 are rejected.
			switch (current >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// 1 byte, 7 bits:
					// 0xxxxxxx
					offset++;
					content.append((char) current);
					break;

				case 12:
				case 13:
					// 2 bytes, 11 bits:
					// 110x xxxx 10xx xxxx
					offset += 2;
					// Fails when a multi-byte sequence would run past the declared length.
					if (offset > lLen) {
						throw new UTFDataFormatException();
					}
					int inner = data[offset - 1];
					if ((inner & 0xC0) != 0x80) {
						throw new UTFDataFormatException();
					} else {
						// Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
						content.append((char) ((current & 0x1F) << 6 | inner & 0x3F));
					}
					break;
				case 14:
					// 3 bytes, 16 bits:
					// 1110 xxxx 10xx xxxx 10xx xxxx
					offset += 3;
					if (offset > lLen) {
						throw new UTFDataFormatException();
					}
					int inner1 = data[offset - 2];
					int inner2 = data[offset - 1];
					if (((inner1 & 0xC0) != 0x80)
							|| ((inner2 & 0xC0) != 0x80)) {
						throw new UTFDataFormatException();
					} else {
						// The lead byte supplies the top 4 bits and each continuation byte 6 more,
						// giving one 16-bit char.
						content.append((char) ((current & 0x0F) << 12 | (inner1 & 0x3F) << 6 | (inner2 & 0x3F)));
					}
					break;
				default:
					throw new UTFDataFormatException();
			}
		}

		return new String(content);
	}

}
