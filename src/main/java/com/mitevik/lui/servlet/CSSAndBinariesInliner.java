/*
 * Turns a prepared HTML document into an HTMLPage whose images are carried as binaries keyed by
 * "cid:" identifiers instead of URLs. The constructor gets a jsoup Document from prepareDocument,
 * then extractImageURLs rewrites img and input src, background attributes and url() values in
 * style attributes. Each URL goes through getCIDForImageURL, which loads and checks the bytes via
 * getImageFromURL. One binaries map and one reference vector are shared by every call of a run, so
 * identical images share a single CID.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.io.IOUtil;
import org.json.JSONException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.model.ZHTMLBinaryReference;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.report.PieChartImageCreator;
import com.steadystate.css.parser.CSSOMParser;
import com.steadystate.css.parser.SACParserCSS3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.IIOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Extends CSSInliner and stores its result in mHTMLPage after the document has been rewritten.
 */
public class CSSAndBinariesInliner extends CSSInliner
{
	//
	// Constructor
	//
	public CSSAndBinariesInliner(String httpSessionURL,
			String filterId,
			DecimalFormat fpf,
			NumberFormat pf,
			CacheScope cacheScope) throws InternalServerException, InvalidImageException
	{
		try
		{
			CSSOMParser parser = new CSSOMParser(new SACParserCSS3());
			// Parse errors in style attributes are reported to this instance's handler instead of
			// aborting the parse.
			parser.setErrorHandler(this);
			
			// The same parser is reused below for every inline style attribute.
			Document document = prepareDocument(filterId, parser, cacheScope);
			
			//extract images (separate from HTML body)
			Hashtable<String, HTMLBinary> binaries = new Hashtable<String, HTMLBinary>();
			// The reference vector lives only for this call and serves the duplicate-CID lookup.
			extractImageURLs(document, parser, binaries, new Vector<ZHTMLBinaryReference>(), httpSessionURL, fpf, pf);
			// Serialized only after all rewriting, so the HTML holds cid: references matching the
			// keys in binaries.
			mHTMLPage = new HTMLPage(document.html(), binaries);
		}
		catch (HTMLBinaryUtil.HTMLBinaryException | ServletUtil.UnableToReadBufferedImageException | IOException | NetUtil.HttpURLConnectionException | JSONException e)
		{
			// InvalidImageException is not caught here and reaches the caller unwrapped.
			throw new InternalServerException("Unable to inline css and binaries", e);
		}
	}

	//
	// private methods
	//
	private static void extractImageURLs(Document doc,
			CSSOMParser parser,
			Hashtable<String, HTMLBinary> binaries,
			Vector<ZHTMLBinaryReference> htmlBinaryReferences, String httpSessionURL, DecimalFormat fpf, NumberFormat pf)
					throws IOException,
					ServletUtil.UnableToReadBufferedImageException,
					InvalidImageException,
					HTMLBinaryUtil.HTMLBinaryException,
					JSONException
	{


		//find 'img' tags
		Iterator<Element> iter = doc.getElementsByTag("img").iterator();
		// An element matched by several passes is handled once per attribute, and already
		// rewritten values are skipped.
		while (iter.hasNext())
		{
			Element imageElement = iter.next();

			//inline 'src'
			findBinaryAndModifyElementWithInlineURL(imageElement, "src", binaries, htmlBinaryReferences, httpSessionURL, fpf, pf);
		}

		//find elements with a 'background' attribute
		iter = doc.getElementsByAttribute("background").iterator();
		while (iter.hasNext())
		{
			Element backgroundElement = iter.next();

			//inline 'background'
			findBinaryAndModifyElementWithInlineURL(backgroundElement, "background", binaries, htmlBinaryReferences, httpSessionURL, fpf, pf);
		}

		//find 'input' tags
		iter = doc.getElementsByTag("input").iterator();
		while (iter.hasNext())
		{
			Element inputElement = iter.next();

			//inline 'src'
			findBinaryAndModifyElementWithInlineURL(inputElement, "src", binaries, htmlBinaryReferences, httpSessionURL, fpf, pf);
		}

		//examine inline styles for background images
		iter = doc.getElementsByAttribute("style").iterator();
		while (iter.hasNext())
		{
			Element styleElement = iter.next();

			//parse style
			String styleCode = styleElement.attr("style");
			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(styleCode));
			// Only the attribute text is parsed, so a value like "background:url(/lui/a.png)
			// no-repeat" becomes one declaration.
			CSSStyleDeclaration declaration = parser.parseStyleDeclaration(source);

			//extract 'background-image' or 'background'
			String imageCID = getBackgroundURLFromStyle(declaration, binaries, htmlBinaryReferences, httpSessionURL, fpf, pf);
			// The attribute is rewritten only when an image was replaced, because getCssText
			// re-serializes the whole declaration and may change its formatting.
			if (imageCID != null)
			{
				//there is a background image in there
				styleCode = declaration.getCssText();
				styleElement.attr("style", styleCode);
			}
		}


	}

	private static String getBackgroundURLFromStyle (CSSStyleDeclaration decelration,
			Hashtable<String, HTMLBinary> binaries,
			Vector<ZHTMLBinaryReference> htmlBinaryReferences, String httpSessionURL, DecimalFormat fpf, NumberFormat pf) throws HTMLBinaryUtil.HTMLBinaryException, IOException, InvalidImageException, ServletUtil.UnableToReadBufferedImageException, JSONException{

		// The longhand is preferred; a style with only the shorthand, such as "background:
		// url(x.png) no-repeat", falls through to "background".
		String styleToFind = "background-image";
		String styleValue = decelration.getPropertyValue(styleToFind);
		if (styleValue == null || styleValue.isEmpty())
		{
			styleToFind = "background";
			styleValue = decelration.getPropertyValue(styleToFind);
		}
		String imageCID;

		if (styleValue != null && !styleValue.isEmpty())
		{
			//found a pair
			String priority = decelration.getPropertyPriority(styleToFind);
			// The mStart and mEnd offsets of the result mark the span that is replaced by the CID
			// below, keeping any text around it.
			HTMLBinaryUtil.ZURLInHTMLInfo ri = HTMLBinaryUtil.extractURL(styleValue, "url", 0, true);
			if (ri != null)
			{
				//get the CID
				String URL = ri.mURL;
				imageCID = "cid:" + getCIDForImageURL(binaries, htmlBinaryReferences, httpSessionURL, URL, fpf, pf);

				//now construct new style value
				styleValue = styleValue.substring(0, ri.mStart) + imageCID + styleValue.substring(ri.mEnd);

				//set it
				decelration.setProperty(styleToFind, styleValue, priority);

				//we are done
				return imageCID;
			}
		}
		return null;
	}

	/*
	 * Replaces the URL in the given attribute of an HTML element with an inline CID reference
	 */
	private static void findBinaryAndModifyElementWithInlineURL (Element element,
			String attributeTag,
			Hashtable<String, HTMLBinary> binaries,
			Vector<ZHTMLBinaryReference> htmlBinaryReferences, String httpSessionURL, DecimalFormat fpf, NumberFormat pf) throws IOException, InvalidImageException, ServletUtil.UnableToReadBufferedImageException, JSONException{

		//get the URL in the given attribute
		String URL = element.attr(attributeTag);

		// jsoup returns an empty string for a missing attribute, so input elements without src are
		// skipped, as are data: and already rewritten cid: values.
		if (URL != null && !URL.isEmpty()
				&& (!URL.startsWith("data:"))
				&& (!URL.startsWith("cid:")))
		{
			String imageCID = "cid:" + getCIDForImageURL(binaries, htmlBinaryReferences, httpSessionURL, URL, fpf, pf);

			//set modified cid
			element.attr(attributeTag, imageCID);
		}
	}

	/*
	 * Returns CID for a HTML URL
	 */
	private static String getCIDForImageURL (Hashtable<String, HTMLBinary> binaries,
			Vector<ZHTMLBinaryReference> htmlBinaryReferences,
			String httpSessionURL, String URL, DecimalFormat fpf, NumberFormat pf) throws IOException, InvalidImageException, ServletUtil.UnableToReadBufferedImageException, JSONException{

		String imageCID;

		//lets decode and reference the image, so we can work on it
		HTMLBinary binary = getImageFromURL(URL, httpSessionURL, fpf, pf);
		// Duplicate detection relies on HTMLBinary equality, so two URLs yielding equal binaries
		// get the same CID.
		if (!binaries.containsValue(binary))
		{
			//generate CID
			imageCID= HTMLBinaryUtil.generateCID();
			// The map and the reference vector are updated together so getCIDForExistingBinary can
			// find the CID later.
			binaries.put(imageCID, binary);

			//save for reference
			htmlBinaryReferences.addElement(new ZHTMLBinaryReference(binary.getmFilename(), imageCID, binary.getSize(), ZHTMLBinaryReference.State.VALID));
		}
		else
		{
			//get the CID
			imageCID = HTMLBinaryUtil.getCIDForExistingBinary(binary, binaries, htmlBinaryReferences);
		}
		return imageCID;
	}

	/*
	 * Returns the image binary for an URL
	 */
	private static HTMLBinary getImageFromURL (String URL, String httpSessionURL, DecimalFormat fpf, NumberFormat pf) throws IOException, InvalidImageException, ServletUtil.UnableToReadBufferedImageException, JSONException{
		byte[] imageData;
		boolean externalImage = false;
		String urlToSave;

		// Local PNGs are read from the servlet context with the "/lui" prefix removed, e.g.
		// "/lui/images/logo.png" reads "/images/logo.png"; a pie chart URL ends in its query, not
		// ".png", so it reaches the next branch.
		if (URL.startsWith("/lui") && URL.endsWith(".png"))
		{
			urlToSave = httpSessionURL + URL;
			try (InputStream is = LUIMain.getContext().getResourceAsStream(URL.substring("/lui".length())))
			{
				imageData = IOUtil.readByteData(is);
			}
		}
		else if (URL.startsWith("/lui/images/pieChart/pie.png?imageParams="))
		{
			urlToSave = httpSessionURL + URL;
			// The imageParams query value is URL-decoded as UTF-8 and rendered into image bytes
			// with the given number formats.
			imageData = PieChartImageCreator.getImageData(
					URLDecoder.decode(
							URL.substring("/lui/images/pieChart/pie.png?imageParams=".length()), 
							StandardCharsets.UTF_8),
					fpf,
					pf);
		}
		else
		{
			externalImage = true;
			// Any other URL must be absolute; a relative one makes the URL constructor throw an
			// IOException.
			URL remoteImage = new URL(URL);
			String protocol = remoteImage.getProtocol();
			// Only http and https sources are fetched; other protocols are rejected with the URL
			// attached.
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
				throw new InvalidImageException(false, URL);
			urlToSave = URL;
			URLConnection urlConnection = remoteImage.openConnection();
			try (InputStream inputStream = urlConnection.getInputStream())
			{
				imageData = IOUtil.readByteData(inputStream);
			}
			catch(IIOException e)
			{
				//unable to read image
				throw new InvalidImageException(false);
			}
		}

		//we need to check if the data is a readable image
		if (ServletUtil.readBufferedImage(new ByteArrayInputStream(imageData)) == null)
		{
			// Only external failures report the URL, since internal URLs carry the session
			// address.
			if (externalImage)
			{
				throw new InvalidImageException(false, URL);
			}

			throw new InvalidImageException(false);
		}

		//read the filename of the URL (lower case it for comparison)
		URL theURL = new URL(urlToSave);
		String filename = theURL.getFile().toLowerCase();

		//clean the filename
		int queryStart =  filename.lastIndexOf('?');
		// Continuing the example, the query is dropped, giving "/img/logo.png".
		if (queryStart > 0)
			//cut the query - we dont need to see that
			filename = filename.substring(0, queryStart);

		int separatorColon = filename.indexOf(';');
		// A path parameter is cut the same way, so "/a/pic.jpg;x=1" becomes "/a/pic.jpg".
		if (separatorColon > -1)
			//semicolon - cut the rest, we dont need it
			filename = filename.substring(0, separatorColon);

		//determine the correct type of image
		String mimeType;
		// The MIME type comes from the extension alone, and the pie chart's
		// "/lui/images/piechart/pie.png" maps to image/png.
		if (filename.endsWith(".gif"))
		{
			mimeType = "image/gif";
		}
		else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".jpe"))
		{
			mimeType = "image/jpeg";
		}
		else if (filename.endsWith(".png"))
		{
			mimeType = "image/png";
		}
		else
		{
			// Bytes that decoded as an image are still rejected when the extension is not gif,
			// jpeg or png.
			throw new InvalidImageException(false, filename);
		}

		//we got image
		return new HTMLBinary(filename, mimeType, imageData);
	}
}
