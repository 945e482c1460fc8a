/*
 * Extends DataOutputStream with writers for AWT colours, points, dimensions and rectangles,
 * optional presence flags before colours and strings, and arrays written as a one-byte type tag,
 * an int count and then the elements. Static helpers predict how many bytes those writers produce,
 * so callers can size records before writing them. writeUTFLong produces the same modified UTF-8
 * bytes as writeUTF but behind a four-byte length, so it is not bound to writeUTF's 65535-byte
 * limit.
 */
package com.mitevik.lib.io;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ExDataOutputStream
	extends DataOutputStream
{
	/**
	 * Bytes each value occupies as written here; COLOR_LEN is three because only red, green and
	 * blue are written, never alpha.
	 */
	public final static int	BYTE_LEN		= 1;
	public final static int	SHORT_LEN		= 2;
	public final static int	INT_LEN			= 4;
	public final static int	LONG_LEN		= 8;
	public final static int	BOOL_LEN		= 1;
	public final static int	CHAR_LEN		= 2;
	public final static int	FLOAT_LEN		= 4;
	public final static int	DOUBLE_LEN		= 8;
	public final static int	COLOR_LEN		= 3;
	public final static int	POINT_LEN		= 8;
	public final static int	DIMENSION_LEN	= 8;
	public final static int	RECT_LEN		= 16;

	/**
	 * Tag byte written before each array's count; changing a value changes the stream format for
	 * data already written.
	 */
	protected final static int ARRAY_TYPE_BYTE = 0;
	protected final static int ARRAY_TYPE_SHORT = 1;
	protected final static int ARRAY_TYPE_INT = 2;
	protected final static int ARRAY_TYPE_LONG = 3;
	protected final static int ARRAY_TYPE_FLOAT = 4;
	protected final static int ARRAY_TYPE_DOUBLE = 5;
	protected final static int ARRAY_TYPE_BOOL = 6;
	protected final static int ARRAY_TYPE_UTF = 7;
	protected final static int ARRAY_TYPE_COLOR = 8;
	protected final static int ARRAY_TYPE_POINT = 9;
	protected final static int ARRAY_TYPE_DIMENSION = 10;
	protected final static int ARRAY_TYPE_RECT = 11;

	public ExDataOutputStream(OutputStream out)
	{
		super(out);
	}

	/**
	 * With nullHandling, a boolean presence flag comes first and a null colour writes only that
	 * flag; without it, no flag is written and the colour must be non-null, giving exactly
	 * COLOR_LEN bytes.
	 */
	public void writeColor(Color color, boolean nullHandling)
		throws IOException
	{
		if (nullHandling)
			writeBoolean(color != null);
		if (!nullHandling || color != null)
		{	
			writeByte(color.getRed());
			writeByte(color.getGreen());
			writeByte(color.getBlue());
		}
	}

	public void writePoint(Point point)
		throws IOException
	{
		writeInt(point.x);
		writeInt(point.y);
	}

	public void writeDimension(Dimension dim)
		throws IOException
	{
		writeInt(dim.width);
		writeInt(dim.height);
	}

	public void writeRect(Rectangle rect)
		throws IOException
	{
		writeInt(rect.x);
		writeInt(rect.y);
		writeInt(rect.width);
		writeInt(rect.height);
	}

	public void writeUTF(String string, boolean nullHandling)
		throws IOException
	{
		if (nullHandling)
			writeBoolean(string != null);
		if (!nullHandling || string != null)
		{	
			writeUTF(string);
		}
	}

	/**
	 * Each writeArray overload emits its type tag, the element count as an int, then every element
	 * in index order through the matching single-value writer; this byte form copies the whole
	 * array in one write.
	 */
	public void writeArray(byte[] array)
		throws IOException
	{
		writeByte(ARRAY_TYPE_BYTE);
		writeInt(array.length);
		write(array);
	}

	public void writeArray(short[] array)
		throws IOException
	{
		writeByte(ARRAY_TYPE_SHORT);
		writeInt(array.length);
		for (int i = 0; i < array.length; )
			writeShort(array[i++]);
	}

	public void writeArray(int[] array)
		throws IOException
	{
		writeByte(ARRAY_TYPE_INT);
		writeInt(array.length);
		for (int i = 0; i < array.length; )
			writeInt(array[i++]);
	}

	public void writeArray(long[] array)
		throws IOException
	{
		writeByte(ARRAY_TYPE_LONG);
		writeInt(array.length);
		for (int i = 0; i < array.length; )
			writeLong(array[i++]);
	}

	public void writeArray(float[] array)
		throws IOException
	{
		writeByte(ARRAY_TYPE_FLOAT);
		writeInt(array.length);
		for (int i = 0; i < array.length; )
			writeFloat(array[i++]);
	}

	public void writeArray(double[] array)
		throws IOException
	{
		writeByte(ARRAY_TYPE_DOUBLE);
		writeInt(array.length);
		for (int i = 0; i < array.length; )
			writeDouble(array[i++]);
	}

	public void writeArray(boolean[] array)
		throws IOException
	{
		writeByte(ARRAY_TYPE_BOOL);
		writeInt(array.length);
		for (int i = 0; i < array.length; )
			writeBoolean(array[i++]);
	}

	public void writeArray(String[] array)
		throws IOException
	{
		writeByte(ARRAY_TYPE_UTF);
		writeInt(array.length);
		for (int i = 0; i < array.length; )
			writeUTF(array[i++]);
	}

	public void writeArray(Color[] array)
		throws IOException
	{
		writeByte(ARRAY_TYPE_COLOR);
		writeInt(array.length);
		for (int i = 0; i < array.length; )
			writeColor(array[i++], false);
	}

	public void writeArray(Point[] array)
		throws IOException
	{
		writeByte(ARRAY_TYPE_POINT);
		writeInt(array.length);
		for (int i = 0; i < array.length; )
			writePoint(array[i++]);
	}

	public void writeArray(Dimension[] array)
		throws IOException
	{
		writeByte(ARRAY_TYPE_DIMENSION);
		writeInt(array.length);
		for (int i = 0; i < array.length; )
			writeDimension(array[i++]);
	}

	public void writeArray(Rectangle[] array)
		throws IOException
	{
		writeByte(ARRAY_TYPE_RECT);
		writeInt(array.length);
		for (int i = 0; i < array.length; )
			writeRect(array[i++]);
	}

	/**
	 * Size of an array of fixed-width elements: five ints give 4 + 1 + 5 * 4 = 25 bytes.
	 */
	public static int getArrayLen(int len, int itemLen)
	{
		return INT_LEN + BYTE_LEN + len * itemLen;
	}

	/**
	 * Dispatches on the runtime array type and adds the element bytes to the five-byte header;
	 * strings are summed one by one because their encoded width varies, and any other type throws
	 * IllegalArgumentException.
	 */
	public static int getArrayLen(Object array)
	{
		int len = INT_LEN + BYTE_LEN;

		if (array instanceof byte[])
			len += ((byte[])array).length * BYTE_LEN;
		else if (array instanceof int[])
			len += ((int[])array).length * INT_LEN;
		else if (array instanceof double[])
			len += ((double[])array).length * DOUBLE_LEN;
		else if (array instanceof boolean[])
			len += ((boolean[])array).length * BOOL_LEN;
		else if (array instanceof String[])
		{
			for (int i = 0; i < ((String[])array).length; )
				len += getUTFLen(((String[])array)[i++]);
		}
		else if (array instanceof short[])
			len += ((short[])array).length * SHORT_LEN;
		else if (array instanceof long[])
			len += ((long[])array).length * LONG_LEN;
		else if (array instanceof float[])
			len += ((float[])array).length * FLOAT_LEN;
		else if (array instanceof Color[])
			len += ((Color[])array).length * COLOR_LEN;
		else if (array instanceof Point[])
			len += ((Point[])array).length * POINT_LEN;
		else if (array instanceof Dimension[])
			len += ((Dimension[])array).length * DIMENSION_LEN;
		else if (array instanceof Rectangle[])
			len += ((Rectangle[])array).length * RECT_LEN;
		else
			throw new IllegalArgumentException();

		return len;
	}

	/**
	 * Matches writeColor with nullHandling enabled: one flag byte for null, or the flag plus three
	 * component bytes.
	 */
	public static int getColorLen(Color color)
	{
		if (color == null)
			return BOOL_LEN;
		else
			return COLOR_LEN + BOOL_LEN;
	}

	/**
	 * Predicts writeUTF's output size: characters 1 to 0x7F take one byte, the character 0 and
	 * 0x80 to 0x7FF take two, and anything higher takes three, so "aé" gives 2 + 1 + 2 = 5.
	 */
	public static int getUTFLen(String string)
	{
		// writeUTF prefixes the encoded bytes with a 2-byte length
		int len = SHORT_LEN;
		for (int i = 0; i < string.length(); i++)
		{
			char ch = string.charAt(i);

			if ((ch >= 0x0001) && (ch <= 0x007F))
			{
				len++;
			}
			else if (ch > 0x07FF)
			{
				len += 3;
			}
			else
			{
				len += 2;
			}
		}
		return len;
	}

	/**
	 * Counts the encoded length first so the length can be written ahead of the bytes and the
	 * buffer sized exactly; the second loop must classify characters by the same ranges or count
	 * would not end at utflen.
	 */
	public void writeUTFLong(String str)
		throws IOException
	{
		int strlen = str.length();
		int utflen = 0;
		int c, count = 0;

		char[]arr = new char[strlen];
		str.getChars(0, strlen, arr, 0);

		for (int i = 0; i < strlen; i++) {
			c = arr[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}

		writeInt(utflen);
		byte[]bytearr = new byte[utflen];

		for (int i = 0; i < strlen; i++) {
			c = arr[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				bytearr[count++] = (byte) c;
			} else if (c > 0x07FF) {
				// Three-byte form: 1110 plus the top four bits, then two 10-prefixed bytes of six
				// bits each; each UTF-16 unit is encoded alone, so a surrogate pair becomes six
				// bytes.
				bytearr[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				bytearr[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				bytearr[count++] = (byte) (0x80 | ((c) & 0x3F));
			} else {
				// Two-byte form, also used for the character 0 so no zero byte is emitted: for
				// 0xE9 this gives 0xC0 | 0x03 = 0xC3, then 0x80 | 0x29 = 0xA9.
				bytearr[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				bytearr[count++] = (byte) (0x80 | ((c) & 0x3F));
			}
		}
		write(bytearr);
	}

}
