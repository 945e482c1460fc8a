/*
 * Makes the inherited CodeMirrorTag behaviour use the TagStyle.RUNMODE_ONLY style.
 */
package com.mitevik.lui.servlet;

public class CodeMirrorRunModeTag
extends CodeMirrorTag {

	@Override
	protected TagStyle getTagStyle() {
		return TagStyle.RUNMODE_ONLY;
	}

}
