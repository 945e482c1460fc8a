package com.mitevik.lib.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;

/**
 * A class for conveniently reading from multipart POST data, such as file uploaded by browsers.
 */
public class MultipartReader
{
	private ServletInputStream mIn;
	private String mBoundary;
	private int mBoundaryLength;
	private String mName;
	private String mFilename;
	private String mType;

	/**
	 * Creates a new reader. This constructor immediately reads the Boundary line so
	 * that {@link #name()} can be checked directly.
	 * @param in
	 * @throws IOException
	 */
	public MultipartReader(ServletInputStream in)
		throws IOException
	{
		mIn = in;
		mBoundary = readLine(true);
		mBoundaryLength = mBoundary.length();
	}

	/**
	 * Reads name, filename and content-type from the part headers.
	 */
	private void partInfo()
		throws IOException
	{
		if (mName == null)
		{
			String buf;
			while ((buf = readLine(true)) != null)
			{
				if (buf.isEmpty())
				{
					break;
				}
				else if (buf.startsWith("Content-Disposition:"))
				{
					// Read name and file name (if any)
					int pos = buf.indexOf(';');
					StringTokenizer st = new StringTokenizer(pos == -1 ? buf : buf.substring(pos+1), "\"");
					while (st.hasMoreTokens())
					{
						String s = st.nextToken();
						if (s.contains("filename"))
						{
							mFilename = st.hasMoreTokens() ? st.nextToken() : null;
						}
						else if (s.contains("name"))
						{
							mName = st.hasMoreTokens() ? st.nextToken() : null;
						}
					}
				}
				else if (buf.startsWith("Content-Type:"))
				{
					mType = buf.substring(buf.indexOf(':')+1).trim();
				}
			}
		}
	}

	/**
	 * @return Whether there is more data for another part available. This implies a successful call to {@link #name()}.
	 * @throws IOException
	 */
	public boolean hasMoreParts()
		throws IOException
	{
		return name() != null;
	}

	/**
	 * Reads name and filename,
	 * @return the current part's name, or null if there is no more data or there has been a connection error.
	 * @throws IOException
	 */
	public String name()
		throws IOException
	{
		if (mName == null)
		{
			partInfo();
		}
		return mName;
	}

	/**
	 * @return the current file's name, or null if the current part doesn't denote a physical file or there has been a connection error.
	 * @throws IOException
	 */
	public String filename()
		throws IOException
	{
		if (mName == null)
		{
			partInfo();
		}
		return mFilename;
	}

	/**
	 * @return the current part's content-type, or null if there is no more data or there has been a connection error.
	 * @throws IOException
	 */
	public String contentType()
		throws IOException
	{
		if (mName == null)
		{
			partInfo();
		}
		return mType;
	}

	/**
	 * Reads the current part's value.
	 * @return the current part's value as a String, decoded with the platform's default charset.
	 * @throws IOException
	 */
	public String readPart()
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		readPartToStream(baos);
		return baos.toString();
	}

	/**
	 * Reads the current part's value.
	 * @param encoding see {@link ByteArrayOutputStream#toString(String)}
	 * @return the current part's value as a String.
	 * @throws IOException
	 */
	public String readPart(String encoding)
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		readPartToStream(baos);
		return baos.toString(encoding);
	}

	/**
	 * Reads the current part's value into an output stream. If the part's headers have not been read yet,
	 * they are read first.
	 * @param out A stream the content shall be written to. May be null, which is equivalent to {@link #skipPart()}.
	 * @return the number of bytes written
	 * @throws IOException
	 */
	public int readPartToStream(OutputStream out)
		throws IOException
	{
		if (mName == null)
		{
			partInfo();
		}

		int len = 0;
		int bufLen = 1024;
		byte[] buf = new byte[bufLen];
		byte[] lastBuf = null;
		int lastLen = 0;

		int newLen;
		while ((newLen = mIn.readLine(buf, 0, bufLen)) != -1 && !startsWithBoundary(buf))
		{
			if (lastBuf != null && out != null)
			{
				out.write(lastBuf, 0, lastLen);
				len += lastLen;
			}

			if (lastBuf == null)
			{
				lastBuf = new byte[bufLen];
			}
			System.arraycopy(buf, 0, lastBuf, 0, newLen);
			lastLen = newLen;
		}

		// Flush any remaining data, remove trailing \r\n
		if (lastBuf != null && out != null)
		{
			if (endsWithCRLF(lastBuf, lastLen))
			{
				lastLen -= 2;
			}
			out.write(lastBuf, 0, lastLen);
			len += lastLen;
		}
		if (out != null)
		{
			out.flush();
		}

		// Clear name, filename and content type
		mName = null;
		mFilename = null;
		mType = null;
		return len;
	}

	/**
	 * Skips to the end of the current part.
	 * @throws IOException
	 */
	public void skipPart()
		throws IOException
	{
		readPartToStream(null);
	}

	/**
	 * Reads a single line from the input stream
	 * @param stripCRLF
	 * @return the read line, or null, if the end of the stream has already been reached.
	 * @throws IOException
	 */
	private String readLine(boolean stripCRLF)
		throws IOException
	{
		int bufLen = 1024;
		StringBuilder buf = new StringBuilder();
		byte[] b = new byte[bufLen];
		int n = bufLen;
		while (n == bufLen && (n = mIn.readLine(b, 0, bufLen)) > 0)
		{
			buf.append(new String(b, 0, n));
			if (n == bufLen)
			{
				// A full buffer ending with \r\n completes the line, so stop reading
				if (endsWithCRLF(b, n))
				{
					n -= 2;
				}
			}
		}
		if (n == -1 && buf.length() == 0)
		{
			return null;
		}
		if (stripCRLF)
		{
			if (endsWithCRLF(b, n))
			{
				buf.setLength(buf.length() - 2);
			}
		}
		return buf.toString();
	}

	/**
	 * @param buf
	 * @param len
	 * @return true if the first <code>min(len, buf.length)</code> bytes of the given buffer end with CRLF
	 */
	private boolean endsWithCRLF(byte[] buf, int len)
	{
		len = Math.min(len, buf.length);
		return len >= 2 && buf[len-2] == '\r' && buf[len-1] == '\n';
	}

	/**
	 * @param buf
	 * @return true if the given buffer starts with the known Boundary string
	 */
	private boolean startsWithBoundary(byte[] buf)
	{
		if (buf.length >= mBoundaryLength)
		{
			for (int i=0;i<mBoundaryLength;i++)
			{
				if (buf[i] != (byte) mBoundary.charAt(i))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
