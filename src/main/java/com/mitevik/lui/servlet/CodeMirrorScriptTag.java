/*
 * Makes the inherited CodeMirrorTag behaviour use the TagStyle.SCRIPT_ONLY style.
 */
package com.mitevik.lui.servlet;

public class CodeMirrorScriptTag
extends CodeMirrorTag {

	@Override
	protected TagStyle getTagStyle() {
		return TagStyle.SCRIPT_ONLY;
	}

}
