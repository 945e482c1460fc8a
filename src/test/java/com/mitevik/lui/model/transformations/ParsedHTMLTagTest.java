package com.mitevik.lui.model.transformations;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Parses a tag with ParsedHTMLTag.
 */
class ParsedHTMLTagTest {

	@Test
	void attributeWithoutValueKeepsTheAttributeAfterIt() {
		ParsedHTMLTag tag = new ParsedHTMLTag("<td nowrap style=\"color:red\">");
		assertEquals("color:red", tag.getAttributeValue("style").mValue);
	}
}
