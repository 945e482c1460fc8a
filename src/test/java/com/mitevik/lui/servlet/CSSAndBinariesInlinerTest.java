package com.mitevik.lui.servlet;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HTML part of a notification mail, inlined with its images as the mail code does it.
 */
class CSSAndBinariesInlinerTest {

	@Test
	void aTextFieldWithoutSourceIsLeftAsItIs() throws Exception {
		CSSAndBinariesInliner inliner = new CSSAndBinariesInliner("http://localhost",
				"<html><body><p>Your name: <input type=\"text\" name=\"name\"></p></body></html>",
				new DecimalFormat(), NumberFormat.getInstance(), null);
		assertTrue(inliner.getHTMLPage().getmHTMLCode().contains("<input type=\"text\" name=\"name\">"));
	}
}
