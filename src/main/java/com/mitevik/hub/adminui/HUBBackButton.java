/*
 * Supplies a back button for hub pages, created by handing this class to the shared page utility.
 */
package com.mitevik.hub.adminui;

import com.mitevik.lib.gui.PageBackButton;
import com.mitevik.lib.gui.PageUtil;

public class HUBBackButton extends PageBackButton {
	public static HUBBackButton createBack() {
		return PageUtil.createBack(HUBBackButton.class);
	}
}
