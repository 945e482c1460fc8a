package com.mitevik.lui.servlet;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

/**
 * SVG utilities
 *
 */
public abstract class SvgUtil {

	/**
	 * Only the symbol, color and size are used. The inline-block div lets the SVG sit in a line of
	 * text.
	 */
	public static final IconTag.SVGWriter INLINE_SVG_WRITER = (Writer theWriter, String theSymbolId, String theColor, IconTag.Size theSize, String theAltText, String theExtraClasses, String theID, String theStyle, String theTitle, HttpServletRequest theRequest) -> {
		theWriter.write("<div style='display:inline-block'>");
		theWriter.write(getSvgDataFromIconsFile(theSymbolId, theColor, theSize));
		theWriter.write("</div>");
	};

	/**
	 * Renders the same SVG as an inline PNG data URI. No font-face style is added, unlike
	 * getSVGAsBase64PNGImageTag.
	 */
	public static final IconTag.SVGWriter SVG_AS_PNG_IMG_WRITER = (Writer theWriter, String theSymbolId, String theColor, IconTag.Size theSize, String theAltText, String theExtraClasses, String theID, String theStyle, String theTitle, HttpServletRequest theRequest) -> {
		String svg = getSvgDataFromIconsFile(theSymbolId, theColor, theSize);
		theWriter.write(transcodeSVGToBase64PNG(svg, true));
	};

	/**
	 * CSS determining which fonts to use when rendering text in SVG. The
	 * Montserrat fonts are referenced by their file paths in the web
	 * application.
	 *
	 * @return the font-face CSS used by SVG
	 */
	public static String getFontFaceCSS() {
		return ("@font-face {\n"
				+ "\tfont-family: \"Montserrat\";\n"
				+ "\tfont-style: normal;\n"
				+ "\tfont-weight: normal;\n"
				+ "\tsrc: url(\"file:///{0}\") format('truetype');\n"
				+ "}\n"
				+ "@font-face {\n"
				+ "\tfont-family: \"Montserrat\";\n"
				+ "\tfont-style: normal;\n"
				+ "\tfont-weight: bold;\n"
				+ "\tsrc: url(\"file:///{1}\") format('truetype');\n"
				+ "}")
				.replace("{0}", LUIMain.getContext().getRealPath("/fonts/Montserrat-Regular.ttf").replace('\\', '/').replace(" ", "%20"))
				.replace("{1}", LUIMain.getContext().getRealPath("/fonts/Montserrat-Bold.ttf").replace('\\', '/').replace(" ", "%20"));
	}

	/**
	 * Gets the SVG data as a base-64 PNG image tag. The font-face style is
	 * inserted right after the opening svg tag before transcoding.
	 *
	 * @param theSVG the SVG to render to an image
	 *
	 * @return an <img> tag which is a base-64 PNG
	 *
	 * @throws InternalServerException if transcode of SVG fails
	 */
	public static String getSVGAsBase64PNGImageTag(String theSVG) throws InternalServerException {
		String style = "<style type='text/css'>" + getFontFaceCSS() + " * { font-family: Montserrat }</style>";
		// The '>' search starts after "<svg", so the style goes in right after the root element's
		// opening tag, after its attributes, and becomes its first child.
		int i = theSVG.indexOf('>', theSVG.indexOf("<svg") + "<svg".length());
		return transcodeSVGToBase64PNG(theSVG.substring(0, i + 1) + style + theSVG.substring(i + 1), true);
	}

	/**
	 * Transcodes SVG data to a base-64 PNG.
	 *
	 * @param theSVG the data to transcode
	 * @param theIncludeImgTagFlag whether to include an image tag
	 *
	 * @return the transcoded data
	 *
	 * @throws InternalServerException if exception
	 */
	private static String transcodeSVGToBase64PNG(String theSVG, boolean theIncludeImgTagFlag) throws InternalServerException {
		TranscoderInput input = new TranscoderInput(new StringReader(theSVG));
		TranscoderOutput output = new TranscoderOutput(new ByteArrayOutputStream());
		try {
			PNGTranscoder transcoder = new PNGTranscoder();
			transcoder.transcode(input, output);
		} catch (TranscoderException e) {
			throw new InternalServerException("Error transcoding SVG to Base64-PNG", e);
		}
		// The cast holds because the output was built on a ByteArrayOutputStream above.
		String base64PNG = Base64.getEncoder().encodeToString(((ByteArrayOutputStream) output.getOutputStream()).toByteArray());
		if (theIncludeImgTagFlag) {
			base64PNG = "<img src='data:image/png;base64," + base64PNG + "' alt=''/>";
		}
		return base64PNG;
	}

	/**
	 * Loads SVG data from the icons file
	 *
	 * @param theSymbolID id of the symbol entry to extract
	 * @param theColor the color to make the symbol
	 * @param theSize the size of the symbol
	 *
	 * @return String with the SVG icon
	 *
	 * @throws IOException if file cannot be loaded for read
	 */
	@NotNull
	public static String getSvgDataFromIconsFile(@NotNull String theSymbolID, @NotNull String theColor, @NotNull IconTag.Size theSize) throws IOException {
		// The icons file is read again as ASCII on every call.
		String iconFile = IOUtil.readStringData(new File(LUIMain.getContext().getRealPath("/images/icons.svg")), "ASCII");
		// A symbol is found by the first occurrence of its id anywhere in the file, so ids must
		// not appear earlier as part of other text. Its body runs from the end of that tag to the
		// next closing symbol tag.
		int idx0 = iconFile.indexOf('>', iconFile.indexOf(theSymbolID));
		int idx1 = iconFile.indexOf("</symbol>", idx0);
		// The viewBox is fixed at 24 by 24 units, so symbols must be drawn on that grid. A
		// 48-pixel size scales them by two.
		return "<svg width='" + theSize.mWidthPixels + "px' height='" + theSize.mHeightPixels + "px' fill='" + theColor + "' viewBox='0 0 24 24' xmlns='http://www.w3.org/2000/svg'>" + iconFile.substring(idx0 + 1, idx1) + "</svg>";
	}

}
