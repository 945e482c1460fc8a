package com.mitevik.lui.action;

import com.mitevik.lib.struts.WriteToLogFileAjaxAction;

/**
 * LUI-specific subclass of {@link WriteToLogFileAjaxAction}.
 *
 */
public class LUIWriteToLogFileAjaxAction extends WriteToLogFileAjaxAction {

	/**
	 * Creates a new instance.
	 */
	public LUIWriteToLogFileAjaxAction() {
		// Uses the shared LUI InfoProvider, so logging and error keys match the other LUI Ajax
		// actions.
		super(new LUIAjaxActionBase.InfoProvider());
	}
}
