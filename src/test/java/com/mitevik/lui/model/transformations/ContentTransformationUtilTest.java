package com.mitevik.lui.model.transformations;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Converts text for a mail charset, and disables script in viewed HTML, with ContentTransformationUtil.
 */
class ContentTransformationUtilTest {

	@Test
	void emojiOutsideTheCharsetBecomesOneNumericReference() {
		StringBuilder html = new StringBuilder("<p>Gr\u00fc\u00dfe \uD83D\uDE00</p>");
		ContentTransformationUtil.convertInvalidCharsToNumericEntities(html, "ISO-8859-1");
		assertEquals("<p>Gr\u00fc\u00dfe &#128512;</p>", html.toString());
	}

	@Test
	void pointerHandlerAndReferenceWrittenSchemeAreDisabled() {
		assertEquals("<button on-disableddown=\"add()\">+</button> <a href=\"disabled-javascript-print()\">Print</a>",
			ContentTransformationUtil.disableJavascript("<button onpointerdown=\"add()\">+</button> <a href=\"java&#115;cript:print()\">Print</a>"));
	}
}
