package com.mitevik.lui.hosted.model.it030;

import java.util.regex.Pattern;

/**
 * The two parts of an outer template around its body marker: the header before it and the footer
 * after it.
 */
public enum TemplatePart {
	HEADER(Pattern.compile("<p(\\s[^>]*)?>\\s*$", Pattern.CASE_INSENSITIVE)),
	FOOTER(Pattern.compile("^\\s*</p\\s*>", Pattern.CASE_INSENSITIVE));

	// the paragraph tag that encloses the body marker, at the end of the header or the start of the footer
	private final Pattern mEnclosingParagraphTag;

	private TemplatePart(Pattern enclosingParagraphTag) {
		mEnclosingParagraphTag = enclosingParagraphTag;
	}

	/**
	 * Strips the paragraph tag that an editor put around the body marker: a trailing <p> from the
	 * header, a leading </p> from the footer. null stays null.
	 */
	public String stripEnclosingParagraphTag(String part) {
		if (part == null) {
			return null;
		}
		return mEnclosingParagraphTag.matcher(part).replaceFirst("");
	}
}
