/*
 * Makes the inherited CodeMirrorTag behaviour use the TagStyle.HTML_ONLY style.
 */
package com.mitevik.lui.servlet;

public class CodeMirrorHTMLTag
extends CodeMirrorTag {

	@Override
	protected TagStyle getTagStyle() {
		return TagStyle.HTML_ONLY;
	}

}
