package com.mitevik.lui.model.transformations;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Converts text for a mail charset with ContentTransformationUtil.
 */
class ContentTransformationUtilTest {

	@Test
	void emojiOutsideTheCharsetBecomesOneNumericReference() {
		StringBuilder html = new StringBuilder("<p>Gr\u00fc\u00dfe \uD83D\uDE00</p>");
		ContentTransformationUtil.convertInvalidCharsToNumericEntities(html, "ISO-8859-1");
		assertEquals("<p>Gr\u00fc\u00dfe &#128512;</p>", html.toString());
	}
}
