package com.mitevik.lib.struts;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The second pane of a side-by-side split starts after the first pane and the separator.
 */
class TiledPaneTagTest {

	@Test
	void secondPaneIsPlacedAfterAFirstPaneGivenInPixels() throws Exception {
		TiledPaneTag split = new TiledPaneTag();
		split.setSideBySide(true);
		split.setFirstPaneStyleSize("200px");
		split.setSeparatorSize(5);
		TiledPaneTagBase second = new TiledPaneTagBase();
		split.registerAsChild(new TiledPaneTagBase());
		split.registerAsChild(second);

		String style = second.getStyle(true);
		assertTrue(style.contains("left:205px;"), style);
	}
}
