package com.mitevik.lui.action;

import com.mitevik.lib.struts.LinkTagAjaxAction;

/**
 * LUI-specific subclass of {@link LinkTagAjaxAction}.
 *
 */
public class LUILinkTagAjaxAction extends LinkTagAjaxAction {

	/**
	 * Creates a new instance.
	 */
	public LUILinkTagAjaxAction() {
		// Uses the shared LUI InfoProvider, so logging and error keys match the other LUI Ajax
		// actions.
		super(new LUIAjaxActionBase.InfoProvider());
	}
}
