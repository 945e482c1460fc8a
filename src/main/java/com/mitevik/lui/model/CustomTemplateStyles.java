package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.transformations.ParsedHTMLTag;
import com.mitevik.lui.model.v06.FontDefinition;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.ZFontInfo;

import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Holds the template's base font. Subclasses supply the colour handling.
 */
public abstract class CustomTemplateStyles {

	/**
	 * Markers around the document's CSS font definition. The content between them is replaced with the base font.
	 * When parsing, fonts from tags with {@link #FONT_ATTRIBUTE} take precedence over these markers.
	 */
	protected static final String CUSTOM_FONT_MARKER_BEGIN = "/*font-definition-start*/";
	protected static final String CUSTOM_FONT_MARKER_END = "/*font-definition-end*/";

	public static final String FONT_ATTRIBUTE = "data-template-font";
	public static final String FONT_SIZE_MULTIPLIER_ATTRIBUTE = "data-template-font-size-multiplier";

	public static final int DEFAULT_FONT_SIZE = 12;

	/**
	 * The base font of the template. Accessible via {@link #getBaseFont()} or {@link #getBaseFontFamily()} or
	 * {@link #getBaseFontSize()}.
	 */
	@NotNull
	private ZFontInfo mBaseFont;
	@NotNull
	private FontList mFontList;

	/**
	 * Constructs new {@link CustomTemplateStyles} and parses styles from the given HTML.
	 *
	 * @param html
	 *            HTML code to parse styles from.
	 * @param masterFontList
	 *            we need it to get font families for our font choice
	 */
	protected CustomTemplateStyles(@NotNull CharSequence html, @NotNull FontList masterFontList)
	{
		// Parsing uses the argument directly, so it does not depend on mFontList being assigned
		// first.
		mBaseFont = parseFontInfoFromHtml(html, masterFontList);
		mFontList = masterFontList;
	}

	/* *************** */
	/* Basic operation */

	@NotNull
	public ZFontInfo getBaseFont()
	{
		return mBaseFont;
	}

	@NotNull
	public String getBaseFontFamily()
	{
		return mBaseFont.mFamily;
	}

	public void setBaseFontFamily(@NotNull String family)
	{
		// ZFontInfo is replaced rather than changed, so a font returned earlier by getBaseFont()
		// keeps its old values.
		mBaseFont = new ZFontInfo(family, mBaseFont.mSize);
	}

	public int getBaseFontSize()
	{
		return mBaseFont.mSize;
	}

	public void setBaseFontSize(int size)
	{
		mBaseFont = new ZFontInfo(mBaseFont.mFamily, size);
	}

	@NotNull
	public FontList getFontList()
	{
		return mFontList;
	}

	public abstract boolean hasAnyCustomizableColors();

	public abstract TreeSet<String> getCurrentlyUsedColors();

	/* *************** */

	/**
	 * Replaces default font family and sizes in the given {@code html} according to the base font parsed in the
	 * constructor or set via the setters.
	 *
	 * <p>
	 * Supports following mechanisms for modifying font in {@code html}:
	 * <ul>
	 * <li>Replace inside of {@value #CUSTOM_FONT_MARKER_BEGIN} and {@value #CUSTOM_FONT_MARKER_END} markers:
	 * {@code font-family} and {@code font-size} is replaced with corresponding base/default font.
	 * <li>Replace font information of any tags that use font family and size described in {@value #FONT_ATTRIBUTE} and
	 * {@value #FONT_SIZE_MULTIPLIER_ATTRIBUTE} attributes.
	 * </ul>
	 * </p>
	 *
	 * @param htmlStringBuilder
	 *            HTML to apply changes to.
	 */
	public void applyStylesToHtml(@NotNull StringBuilder htmlStringBuilder)
	{
		// The {0} placeholder is filled with a size for each tag below. The family is inserted as
		// it is.
		String fontStylePattern = "font-family:" + mBaseFont.mFamily + ";" + "font-size:{0}pt;";

		/*
		 * Replace content tags
		 */
		for (int f = -1; (f = htmlStringBuilder.indexOf(FONT_ATTRIBUTE, f + 1)) != -1;) {
			ParsedHTMLTag foundTag = ParsedHTMLTag.getTagAtPosition(htmlStringBuilder, f);
			// When no tag is found here, the search resumes one character later.
			if (foundTag == null)
				continue;

			int lenghtDifference = 0;

			ParsedHTMLTag.ZTagAttributeValue fontValue = foundTag.getAttributeValue(FONT_ATTRIBUTE);
			// Only tags whose attribute value is exactly "default" are changed.
			if (fontValue == null || !"default".equals(fontValue.mValue)) {
				// this tag does not use default font
				// we don't modify anything
			} else {
				// this tag uses default font

				/*
				 * Find proper new size.
				 */
				String newFontSize = null;
				int oldFontSize = -1;

				// For example, base size 12 with multiplier 1.5 gives 18 rounded to two places. If
				// the multiplier does not parse, newFontSize stays null and the base size is used.
				if (foundTag.hasAttribute(FONT_SIZE_MULTIPLIER_ATTRIBUTE)) {
					try {
						// this one does not use font size specified by style
						// instead relies on multiplying default font size
						double fontSizeMultiplier = Double.parseDouble(foundTag
							.getAttributeValue(FONT_SIZE_MULTIPLIER_ATTRIBUTE).mValue);

						// note: this one has some decent chance to give borderline fractional numbers
						newFontSize = String.valueOf(Util.round(mBaseFont.mSize * fontSizeMultiplier, 2));

					} catch (NumberFormatException e) {
						// NOOP
					}
				}

				if (newFontSize == null)
					newFontSize = String.valueOf(mBaseFont.mSize);

				/*
				 * Replace style
				 */
				ParsedHTMLTag.ZTagAttributeValue styleValue = foundTag.getAttributeValue("style");
				// Only quoted style values are edited. The +1 and -1 keep the surrounding quotes.
				// The first family and size pair is replaced only when font-size directly follows
				// font-family. Otherwise the value is unchanged, apart from &quot; being turned
				// into plain quotes of the kind that does not enclose the value.
				if (styleValue != null && styleValue.wasQuoted()) {

					// replace the quoted value of the existing style attribute in place
					oldFontSize = htmlStringBuilder.length();
					htmlStringBuilder.replace(
						styleValue.mIndexOfValueBegin + 1,
						styleValue.mIndexAfterValueEnd - 1,
						styleValue
							.mValue
							.replace("&quot;", htmlStringBuilder.charAt(styleValue.mIndexOfValueBegin) == '\'' ? "\"" : "'")
							.replaceFirst(
								"\\s*font-family:[^;]+;\\s*"
									+ "font-size:\\s*([0-9.]+pt|inherit);\\s*",
								fontStylePattern.replace("{0}", newFontSize)));
					lenghtDifference = htmlStringBuilder.length() - oldFontSize;
				}
			}

			// Moves past the edited tag, corrected by how much the edit grew or shrank the buffer.
			// The loop then searches from one character after this point.
			f = foundTag.mTagEndIndex + lenghtDifference;
		}

		/*
		 * Replace document CSS definitions
		 */
		fontStylePattern = fontStylePattern.replace("{0}", String.valueOf(mBaseFont.mSize));

		// Starts the first search at index 0. Each later search skips past the begin marker just
		// found.
		int f = -CUSTOM_FONT_MARKER_BEGIN.length();
		while ((f = htmlStringBuilder.indexOf(CUSTOM_FONT_MARKER_BEGIN, f + CUSTOM_FONT_MARKER_BEGIN.length())) > -1) {
			int end = htmlStringBuilder.indexOf(CUSTOM_FONT_MARKER_END, f);
			// If the end marker is missing, or occurs only before the begin marker, nothing is
			// replaced. Otherwise everything between the markers is overwritten.
			if (end > f) {
				htmlStringBuilder.replace(f + CUSTOM_FONT_MARKER_BEGIN.length(), end, fontStylePattern);
			}
		}
	}

	/* ************************/
	/* Parsing static methods */

	@NotNull
	public static ZFontInfo parseFontInfoFromHtml(@NotNull CharSequence html, @NotNull FontList masterFontList)
	{
		/*
		 * Try to get font info from tags with font information
		 */
		for (int f = Util.indexIn(html, FONT_ATTRIBUTE + "="); f > -1; f =
			Util.indexIn(html, FONT_ATTRIBUTE + "=", f + FONT_ATTRIBUTE.length())) {
			// The search text must have "=" right after the attribute name. The tag lookup is done
			// at the position of that "=".
			ParsedHTMLTag foundTag = ParsedHTMLTag.getTagAtPosition(html, f + FONT_ATTRIBUTE.length());
			if (foundTag == null)
				continue;

			ParsedHTMLTag.ZTagAttributeValue fontValue = foundTag.getAttributeValue(FONT_ATTRIBUTE);
			// The first tag with the default font whose style yields a known family wins.
			if (fontValue == null || !"default".equals(fontValue.mValue)) {
				// this is some other font
				continue;
			}

			/*
			 * Found default font. Try to get font size multiplier from tag attributes.
			 */
			double fontSizeMultiplier = 1.0;

			// Defaults to 1.0 when the attribute is missing or not a number.
			if (foundTag.hasAttribute(FONT_SIZE_MULTIPLIER_ATTRIBUTE)) {
				try {
					fontSizeMultiplier =
						Double.parseDouble(foundTag.getAttributeValue(FONT_SIZE_MULTIPLIER_ATTRIBUTE).mValue);
				} catch (NumberFormatException e) {
					// NOOP
				}
			}

			/*
			 * Parse style to get font-info. Ignore parsing errors.
			 */
			ParsedHTMLTag.ZTagAttributeValue styleValue = foundTag.getAttributeValue("style");
			if (styleValue != null) {
				// Divides the style size by the multiplier to get back the base size, e.g. 18pt
				// with a multiplier of 1.5 gives 12.
				ZFontInfo fontInfo = parseFontInfoFromStyle(styleValue.mValue, masterFontList, fontSizeMultiplier);
				if (fontInfo != null)
					return fontInfo;
			}

			// were unable to parse styles from this tag. keep looking
		}

		/*
		 * Try to get font info from CUSTOM_FONT_MARKER multiline comment definition
		 */
		int startDef = Util.indexIn(html, CUSTOM_FONT_MARKER_BEGIN);
		// Uses the first begin marker and the first end marker. A begin marker at index 0 is not
		// considered.
		if (startDef > 0) {
			int stopDef = Util.indexIn(html, CUSTOM_FONT_MARKER_END);
			if (stopDef > startDef) {
				ZFontInfo fontInfo =
					parseFontInfoFromStyle(html.subSequence(startDef + CUSTOM_FONT_MARKER_BEGIN.length(), stopDef)
						.toString(), masterFontList, 1.0);
				if (fontInfo != null)
					return fontInfo;
			}
		}

		/*
		 * Both methods failed. Return the default font and size.
		 */

		FontDefinition defaultFont = masterFontList.getDefaultFont();
		// Used when neither tags nor markers give a known family.
		return new ZFontInfo(defaultFont.getCssFontFamily(), DEFAULT_FONT_SIZE);
	}

	/**
	 * Just parse font family, and size.
	 *
	 * @param divideFontSize
	 *            {@literal <1.0} for bigger font size and {@literal >1.0} for smaller font size.
	 * @return null if no font is found/parsed. Otherwise, font info with correct size
	 */
	@Nullable
	private static ZFontInfo parseFontInfoFromStyle(
		@NotNull String style,
		@NotNull FontList masterFontList,
		double divideFontSize)
	{
		// Splits on ';'. A later font-family or font-size overwrites an earlier one. Returns null
		// when no family is recognised, even if a size was given.
		FontDefinition family = null;
		int size = -1;

		StringTokenizer st = new StringTokenizer(Util.replaceStringIgnoreCase(style, "&quot;", "'"), ";");
		while (st.hasMoreTokens()) {
			String next = st.nextToken().trim();

			if (next.startsWith("font-family:")) {
				family = masterFontList.getByFontNameFromFamilyString(next.substring("font-family:".length()));

			} else if (next.startsWith("font-size:")) {
				String sizeString =
					next.substring("font-size:".length()).trim().replaceAll("[^0-9]+$", "");
				try {
					size = (int) Math.round(Double.parseDouble(sizeString) / divideFontSize);
				} catch (NumberFormatException e) {
					// keep unset
				}
			}
		}

		if (family != null)
			return new ZFontInfo(family.getCssFontFamily(), size > 0 ? size : DEFAULT_FONT_SIZE);

		return null;
	}
}
