package com.mitevik.lui.model;

import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.FileUploadForm;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.transformations.ParsedHTMLTag;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.upload.FormFile;

/**
 * Turns an uploaded HTML file and its uploaded images into an HTMLPage, and detects the charset
 * the HTML declares.
 */
public class HTMLUploadUtil {
	
	public interface HTMLBean {
		void setmHTMLPage(HTMLPage page);
		void setmCharset(String charset);
	}
	
	public static class HTMLUploadResult {
		private HTMLPage mHTMLPage;
		private String mCharset;

		public HTMLUploadResult(HTMLPage htmlPage, String charset) {
			mHTMLPage = htmlPage;
			mCharset = charset;
		}
		
		/**
		 * A null charset means none was detected, so the bean keeps the charset it already had.
		 */
		public void apply(HTMLBean bean) {
			bean.setmHTMLPage(mHTMLPage);
			if (mCharset != null) {
				bean.setmCharset(mCharset);
			}
		}
	}
	
	/**
	 * Resolves image references in the uploaded HTML to the uploaded image files, matching them by
	 * file name.
	 */
	private static class InlineHTMLBinaryFromUploadProvider extends InlineHTMLBinaryProvider {
		private HashMap<String, FormFile> mImageFiles;

		private InlineHTMLBinaryFromUploadProvider(HashMap<String, FormFile> imageFiles, String baseURL) {
			super(baseURL);
			mImageFiles = imageFiles;
		}
		
		@Override
		public HTMLBinary getBinary(URL url) throws HTMLBinaryUtil.HTMLBinaryException {
			// The key is built the same way doUpload builds it: the last path segment,
			// lower-cased, decoded and then re-encoded. Decoding first means an already escaped
			// name is not escaped twice. For example, "img/Logo%20A.PNG" becomes "logo%20a.png",
			// which matches an upload named "Logo A.PNG".
			String filename = url.getFile();
			filename = filename.toLowerCase();
			int lastSlashIndex = filename.lastIndexOf('/');
			if (lastSlashIndex > -1) {
				filename = filename.substring(lastSlashIndex + 1);
			}
			// keep a literal '+' from being decoded as a space
			filename = filename.replace("+", "%2b");
			filename = encodeURI(Util.decodeURLString(filename).toLowerCase());
			
			// Returns null when no uploaded image has this name. Only the name is compared, so the
			// folder in the href is ignored.
			FormFile file = mImageFiles.get(filename);
			if (file == null) {
				return null;
			}
			
			try {
				return new HTMLBinary(filename, file.getContentType(), file.getFileData());
			} catch (IOException e) {
				throw new HTMLBinaryUtil.HTMLBinaryException(ZHTMLBinaryReference.State.GENERAL_ERROR, url.toString());
			}
		}
		
		@Override
		protected URL doResolveURL(String href) throws MalformedURLException {
			// The "file:" scheme gives getBinary a URL whose getFile() is the href path.
			return new URL("file:" + href);
		}
	}

	/**
	 * These are canonical Java names, because they are compared with Charset.name().
	 */
	private static final TreeSet<String> ISO_8859_CHARSETS;

	static {
		ISO_8859_CHARSETS = new TreeSet<String>();
		ISO_8859_CHARSETS.add("ISO-8859-1");
		ISO_8859_CHARSETS.add("ISO-8859-2");
		ISO_8859_CHARSETS.add("ISO-8859-3");
		ISO_8859_CHARSETS.add("ISO-8859-4");
		ISO_8859_CHARSETS.add("ISO-8859-5");
		ISO_8859_CHARSETS.add("ISO-8859-6");
		ISO_8859_CHARSETS.add("ISO-8859-7");
		ISO_8859_CHARSETS.add("ISO-8859-8");
		ISO_8859_CHARSETS.add("ISO-8859-9");
		ISO_8859_CHARSETS.add("ISO-8859-15");
	}
	
	/**
	 * encodeURI leaves these characters, ASCII letters and digits as they are.
	 */
	private static final String URI_SAFE_CHARS = ";,/?:@&=+$-_.!~*'()#";
	
	public static final String UPLOAD_URL_PARAM = "uploadurl";
	public static final String SUCCESS_URL_PARAM = "successurl";
	public static final String CANCEL_URL_PARAM = "cancelurl";
	
	
	private HTMLUploadUtil() {
		
	}
	
	/**
	 * The uploaded files are always destroyed, even on failure. Unexpected errors are logged and
	 * reported to the user only as an internal server error.
	 */
	public static HTMLUploadResult doUpload(FileUploadForm formFile, HttpServletRequest request) throws MessageForUserException {
		try {
			FormFile htmlSource = null;
			HashMap<String, FormFile> imageFiles = new HashMap<String, FormFile>();
			for (Iterator<Integer> i = formFile.getUploadedFileIndexes(); i.hasNext(); ) {
				FormFile file = formFile.getmMultiFile(i.next());
				String contentType = file.getContentType();
				if ((htmlSource == null && contentType.startsWith("text/")) || (htmlSource != null && !"text/html".equals(htmlSource.getContentType()) && "text/html".equals(contentType))) {
					// either html was not uploaded yet and we got something from type text/*,
					// or we got a text/html whereas a text/* was uploaded previously
					// so either way we replace htmlSource with the current file
					htmlSource = file;
				}
				// image file names are stored URI-encoded so they can be matched against the hrefs in the HTML code
				if ("image/gif".equals(contentType) || "image/jpeg".equals(contentType) || "image/png".equals(contentType)) {
					// Note that we're using lower case file names
					imageFiles.put(encodeURI(file.getFileName().toLowerCase()), file);
				}
			}
			
			if (htmlSource == null) {
				throw new MessageForUserException("uploadHTMLFile.err.noValidHTMLFile");
			}
			
			Pair<String, String> codeAndCharset = createHTMLCodeAccordingToCharset(htmlSource.getFileData());
			String htmlCode = codeAndCharset.mFirst;
			String baseURL = null;
			// A <base href> becomes the base URL for resolving image references. If the base tag
			// can't be parsed, it is ignored.
			int baseTagIndex = Util.indexIn(htmlCode, "<base", 0, true);
			if (baseTagIndex > -1) {
				try {
					HTMLBinaryUtil.ZURLInHTMLInfo urlInfo = HTMLBinaryUtil.extractURL(htmlCode, "href", baseTagIndex);
					if (urlInfo != null) {
						baseURL = urlInfo.mURL;
					}
				} catch (HTMLBinaryUtil.HTMLBinaryException e) {
					// err... we're not strict about the base element
				}
			}
			
			Hashtable<String, HTMLBinary> binaryRefs = new Hashtable<String, HTMLBinary>();
			htmlCode = HTMLBinaryUtil.findHTMLBinaries(htmlCode, new InlineHTMLBinaryFromUploadProvider(imageFiles, baseURL), binaryRefs);
			
			HTMLPage htmlPage = new HTMLPage(htmlCode, binaryRefs);
			
			return new HTMLUploadResult(htmlPage, codeAndCharset.mSecond);
		} catch (RuntimeException | Error | IOException e) {
			LUIMain.sLogger.logSessionActivity(request.getSession(), "Error in HTML upload: " + Util.getStackTrace(e));
			throw new MessageForUserException("app.err.internalServerError");
		} finally {
			formFile.destroyAllUploadedFiles();
		}
	}

	/**
	 * Decodes the bytes and returns the text plus the charset to report. A byte order mark takes
	 * precedence: it is stripped, the charset meta tag is removed and "UTF-8" is reported. Without
	 * a mark, the first meta tag that names a charset decides. If no charset is declared, or the
	 * declared one is unsupported, the charset returned is null.
	 */
	public static Pair<String, String> createHTMLCodeAccordingToCharset(byte fileData[]) {

		String htmlCode;

		try
		{
			// First we check if the uploaded file happens to be a UTF-16-encoded
			// file.
			if (fileData.length >= 2 && fileData[0] == (byte) 0xff && fileData[1] == (byte) 0xfe)
			{
				// The byte-order-marker (BOM) tells us that the file is little-endian
				// UTF-16

				String ret = new String(fileData, 2, fileData.length - 2, StandardCharsets.UTF_16LE);

				// Whatever the <META> tag says, we force the charset to be UTF-8.
				// Strictly speaking we should find the meta tag and edit it.
				return new Pair<String, String>(HTMLPage.removeCharsetMetaTag(ret),
						"UTF-8");
			}

			// UTF-16 BigEndian
			if (fileData.length >= 2 && fileData[0] == (byte) 0xfe && fileData[1] == (byte) 0xff)
			{
				// The byte-order-marker (BOM) tells us that the file is big-endian
				// UTF-16
				String ret = new String(fileData, 2, fileData.length - 2, StandardCharsets.UTF_16BE);
				return new Pair<String, String>(HTMLPage.removeCharsetMetaTag(ret),
						"UTF-8");
			}

			// UTF-8
			if (fileData.length >= 3 && fileData[0] == (byte) 0xef
					&& fileData[1] == (byte) 0xbb && fileData[2] == (byte) 0xbf)
			{
				// The byte order marker tells us that there is a UTF-8 BOM at fileData[0-2]
				String ret = new String(fileData, 3, fileData.length - 3, StandardCharsets.UTF_8);
				return new Pair<String, String>(HTMLPage.removeCharsetMetaTag(ret),
						"UTF-8");
			}

			// Otherwise, parse the file for a "<META HTTP-EQUIV= .. charset=...">
			// Browsers generate simple text, and we're looking for plain ANSI characters,
			// so use the most compatible encoding
			htmlCode = new String(fileData, "ISO8859_1");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new Error(); // ISO8859_1 or UTF-8 should not fail
		}

		// The search starts at -1 so the first lookup begins at 0. Each later lookup starts just
		// past the previous "<meta".
		for (int nextMetaIndex = -1;;)
		{
			nextMetaIndex = Util.indexIn(htmlCode, "<meta", nextMetaIndex + 1, true);
			if (nextMetaIndex == -1)
			{
				break;
			}
			int nextTagCloseIndex = htmlCode.indexOf('>', nextMetaIndex);
			if (nextTagCloseIndex == -1)
			{
				// A "<meta" with no closing '>' is skipped.
				continue;
			}
			ParsedHTMLTag metaTag = new ParsedHTMLTag(htmlCode, nextMetaIndex, nextTagCloseIndex + 1);
			String charsetName = null;

			if (metaTag.hasAttribute("charset")) {
				charsetName = metaTag.getAttributeValue("charset").mValue;
			}
			else if (metaTag.hasAttribute("http-equiv") && metaTag.hasAttribute("content")) {
				String contentAttribute = metaTag.getAttributeValue("content").mValue;
				int charsetIndex = Util.indexIn(contentAttribute, "charset=", 0, true);
				if (charsetIndex > -1)
				{
					// For example, content "text/html; charset=windows-1252" gives "windows-1252".
					// The 8 is the length of "charset=".
					charsetName = contentAttribute.substring(charsetIndex + 8).trim();
				}
			}

			if (charsetName != null)
			{
				try
				{
					// The original bytes are decoded again, not the ISO-8859-1 text. Later meta
					// tags are never looked at.
					htmlCode = new String(fileData, charsetName);
				}
				catch (Exception e)
				{
					// The ISO-8859-1 text is returned with its meta tag still in place.
					return new Pair<String, String>(htmlCode, null); // charset not supported by servlet container
				}

				// JDK forces canonical form for us
				String javaCharsetName = Charset.forName(charsetName).name();
				// Any charset other than the ISO-8859 ones is reported as UTF-8.
				if (!ISO_8859_CHARSETS.contains(javaCharsetName)) {
					// For example, windows-1252 content is reported as UTF-8.
					javaCharsetName = "UTF-8";
				}
				
				// Remove the "<META HTTP-EQUIV= .. charset=...">.
				htmlCode = HTMLPage.removeCharsetMetaTag(htmlCode);
				
				return new Pair<String, String>(htmlCode, javaCharsetName);
			}
		}

		// The text stays decoded as ISO-8859-1, and its meta tags are kept.
		return new Pair<String, String>(htmlCode, null); // no charset found...
	}

	/**
	 * Registers the binary under a file name that is unique within targetBinaryRefs, then puts
	 * that name in place of every hrefWithCID. Colons become '_', and a leading slash or backslash
	 * gets the prefix "ROOT". The binary's file name must not be empty. For example, if "logo.png"
	 * is taken, the name becomes "logo-1.png", then "logo-2.png". A name without a dot becomes
	 * "logo-1".
	 */
	public static void replaceCIDHrefWithRelativeFilenameOfBinary(
			String hrefWithCID, StringBuilder htmlCodeStringBuilder, HTMLBinary binary, Hashtable<String, HTMLBinary> targetBinaryRefs) {
		String filename = binary.getmFilename().replace(':', '_');
		if (filename.charAt(0) == '\\' || filename.charAt(0) == '/') {
			filename = "ROOT" + filename;
		}
		int j = 1;
		String finalFilename = filename;
		while (targetBinaryRefs.containsKey(finalFilename)) {
			// ensure uniqueness
			int i = filename.lastIndexOf('.');
			if (i == -1) {
				i = filename.length();
			}
			finalFilename = filename.substring(0, i) + "-" + j + filename.substring(i);
			++j;
		}
		
		targetBinaryRefs.put(finalFilename, binary);
		
		int hrefWithCIDLength = hrefWithCID.length();
		// The search resumes past the inserted name, so the replacement is not scanned again.
		for (int startIndex = -1; (startIndex = Util.indexIn(htmlCodeStringBuilder, hrefWithCID, startIndex + 1)) > -1; ) {
			htmlCodeStringBuilder.replace(startIndex, startIndex + hrefWithCIDLength, finalFilename);
			startIndex += finalFilename.length();
		}
	}
	
	/**
	 * Sends the success URL as an Ajax result. It gets the "/lui" prefix and is encoded for
	 * redirect. Returning null tells Struts that the response is already written.
	 */
	public static ActionForward prepareUploadResult(String successURL, HttpServletResponse response) throws InternalServerException {
		DataAjaxResult result = new DataAjaxResult();
		result.writeString(HTMLUploadUtil.SUCCESS_URL_PARAM, response.encodeRedirectURL("/lui" + successURL));
		AjaxActionBase.writeResultToResponse(response, result);
		
		// don't forward anywhere, just hang on!
		return null;
	}

	/**
	 * Every character outside the letters, digits and URI_SAFE_CHARS is written as its UTF-8 bytes
	 * in lower-case %hex. For example, "a b" becomes "a%20b" and "Ä" becomes "%c3%84". '%' is
	 * escaped too, so input must not be encoded already.
	 */
	private static String encodeURI(String uri) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < uri.length(); ++i) {
			char c = uri.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || URI_SAFE_CHARS.indexOf(c) != -1) {
				sb.append(c);
			}
			else {
				byte[] utf8 = uri.substring(i, i + 1).getBytes(StandardCharsets.UTF_8);
				for (byte b : utf8) {
					int ib = ((int) b) & 0xff;
					sb.append('%');
					if (ib < 16) {
						sb.append('0');
					}
					sb.append(Integer.toHexString(ib));
				}
			}
		}
		return sb.toString();
	}
}
