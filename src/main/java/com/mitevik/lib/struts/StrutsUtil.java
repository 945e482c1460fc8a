package com.mitevik.lib.struts;

import com.mitevik.lui.actions2.SelectCSVFileViewData;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.jsp.PageContext;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Util class. There is a collection of static utility methods. Some of these
 * facilitate work with Struts objects, some with input streams.
 */
public class StrutsUtil
{

	/**
	 * Classname of the resource bundle
	 */
	private static final String BUNDLE_CLASS_CONTEXT_PARAMETER = "resourceBundleClass";

	private StrutsUtil()
	{
	}

	/**
	 * Returns bundle for the application
	 */
	public static ResourceBundle getBundle(final PageContext pPageContext)
	{
		final String lBundleClass = pPageContext.getServletContext().getInitParameter(
			BUNDLE_CLASS_CONTEXT_PARAMETER);

		// Each bundle is loaded once per class name and reused on later calls.
		synchronized (sCachedBundles)
		{
			ResourceBundle lBundle = sCachedBundles.get(lBundleClass);
			if (lBundle == null)
			{
				lBundle = ResourceBundle.getBundle(lBundleClass);
				sCachedBundles.put(lBundleClass, lBundle);
			}
			return lBundle;
		}
	}

	private static final HashMap<String, ResourceBundle> sCachedBundles = new HashMap<String, ResourceBundle>();

	public static ActionForward dispatchToForward(final String pDispatchTo, final ActionMapping pMapping)
	{
		// The configured forward's path is copied into a new forward, so setting redirect to false
		// does not alter the shared mapping. The name must exist in the mapping.
		final ActionForward lForward =
			new ActionForward(pMapping.findForward(pDispatchTo).getPath());
		lForward.setRedirect(false);
		return lForward;
	}

	public static ActionErrors joinErrors(final ActionErrors pJoinTo, final ActionErrors pJoinFrom)
	{
		// If pJoinTo is null, pJoinFrom is returned as is (and may be null). Otherwise pJoinFrom's
		// errors are added into pJoinTo, which is both modified and returned.
		ActionErrors lResult = null;
		if (pJoinTo != null)
		{
			if (pJoinFrom != null)
			{
				for (final Iterator<String> lIter = pJoinFrom.properties(); lIter.hasNext();)
				{
					final String lProperty = lIter.next();
					for (@SuppressWarnings("rawtypes") Iterator lIteratorErrors = pJoinFrom.get(lProperty); lIteratorErrors
						.hasNext();)
					{
						pJoinTo.add(lProperty, (ActionError) lIteratorErrors.next());
					}
				}
			}
			lResult = pJoinTo;
		}
		else
		{
			lResult = pJoinFrom;
		}
		return lResult;
	}

	/**
	 * Returns the fixed up input-stream -- this method ensures that the BOM
	 * (byte order mark) possibly written for UTF encodings will not interfere
	 * with the further work with the given stream.
	 * However, this method only has effect if the given encoding is UTF-8,
	 * otherwise it does nothing.
	 * 
	 * If the argument object is <code>org.apache.struts.upload.FormFile</code>
	 * then method simply delegates to its <code>getInputStream</code> method
	 * If it is <code>java.net.URLConnection</code> then method simply
	 * delegates to its <code>getInputStream()</code> method If it
	 * is<code>java.lang.String</code> then tries to open the file with the
	 * input stream
	 * 
	 * In other cases exception is thrown
	 */
	public static InputStream getInputStreamUTF8BOMAware(
		final Object pFileDescriptor,
		final String pEncoding) throws IOException
	{
		final InputStream lRawIS = getInputStream(pFileDescriptor);

		// The comparison is exact and case-sensitive, so "utf-8" gets no BOM handling.
		if (!"UTF-8".equals(pEncoding))
		{
			// non-UTF-8
			return lRawIS;
		}

		return new UTFBOMDetectingInputStream(lRawIS);
	}

	public static UTFBOMDetectingInputStream getInputStreamDetectUTFViaBOM(
		final Object pFileDescriptor) throws IOException
	{
		return new UTFBOMDetectingInputStream(getInputStream(pFileDescriptor));
	}

	/**
	 * The UTFBOMDetectingInputStream class tries to detect the presence of BOM
	 * mark
	 * in the stream.
	 * 
	 * @see com.mitevik.lui.actions2.SelectCSVFileViewData
	 */
	public static class UTFBOMDetectingInputStream extends PushbackInputStream
	{
		private SelectCSVFileViewData.Encoding mDetectedEncoding;

		public UTFBOMDetectingInputStream(final InputStream pIS) throws IOException
		{
			// The pushback buffer holds three bytes, the most this constructor ever unreads.
			super(
				pIS,
				3);

			int lByte = read();
			if (lByte == 0xEF)
			{
				// UTF-8
				lByte = read();
				if (lByte == 0xBB)
				{
					lByte = read();
					// A complete EF BB BF mark stays consumed, so readers never see it.
					if (lByte == 0xBF)
					{
						mDetectedEncoding = SelectCSVFileViewData.Encoding.ENC_UTF_8;
					}
					else
					{
						// the file is maybe UTF-8 but without BOM-mark
						// so the third (read()ed) byte is value, keep it
						if (lByte != -1)
						{
							unread(lByte);
						}
						unread(0xBB);
						unread(0xEF);
					}
				}
				else
				{
					// the file is maybe UTF-8 but without BOM-mark
					// so the second (read()ed) byte is value, keep it
					if (lByte != -1)
					{
						unread(lByte);
					}
					unread(0xEF);
				}
			}
			else if (lByte == 0xFF || lByte == 0xFE)
			{
				// UTF-16
				// the first (already read()ed) byte is still value, keep it
				final int lByte2 = read();
				if (lByte2 != -1)
				{
					// The second byte is unread first so that the first byte comes out first.
					unread(lByte2);
				}
				unread(lByte);
				if (lByte == 0xFE)
				{
					if (lByte2 == 0xFF)
					{
						mDetectedEncoding = SelectCSVFileViewData.Encoding.ENC_UTF_16;
					}
				}
				else
				{
					if (lByte2 == 0xFE)
					{
						mDetectedEncoding = SelectCSVFileViewData.Encoding.ENC_UTF_16;
					}
				}
			}
			else
			{
				// single byte
				if (lByte != -1)
				{
					unread(lByte);
				}
			}
		}

		/**
		 * null when no mark was recognised.
		 */
		public SelectCSVFileViewData.Encoding getDetectedEncoding()
		{
			return mDetectedEncoding;
		}
	}

	/**
	 * @see #getInputStreamUTF8BOMAware
	 */
	private static InputStream getInputStream(Object pFileDescriptor) throws IOException
	{
		InputStream lIS = null;
		if (pFileDescriptor instanceof FormFile)
		{
			lIS = ((FormFile) pFileDescriptor).getInputStream();
		}
		else if (pFileDescriptor instanceof URLConnection)
		{
			lIS = ((URLConnection) pFileDescriptor).getInputStream();
		}
		else if (pFileDescriptor instanceof String)
		{
			// A String is taken as a file system path.
			lIS = new FileInputStream((String) pFileDescriptor);
		}
		else
		{
			// An unsupported descriptor type raises an Error rather than an IOException.
			throw new Error("Illegal file descriptor");
		}

		return lIS;
	}
}
