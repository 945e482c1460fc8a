/*
 * Describes a page's back button through chained setters that each return the same instance. page
 * and forward store a target together with its URL type, while onClick and the form helpers store
 * client script in a separate field. apply publishes the instance in the page context, where
 * PageUtil.getBackButton reads it back.
 */
package com.mitevik.lib.gui;

import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;

import javax.servlet.jsp.PageContext;

public abstract class PageBackButton {
	protected String mOnClick;
	private String mAction;
	private PulldownMenuItemBase.URLType mActionType;

	public PageBackButton page(
		@NotNull final String pAction) {
		mAction = pAction;
		mActionType = PulldownMenuItemBase.URLType.PAGE;
		return this;
	}

	public PageBackButton forward(
		@NotNull final String pAction) {
		mAction = pAction;
		mActionType = PulldownMenuItemBase.URLType.FORWARD;
		return this;
	}

	public PageBackButton onClick(
		@NotNull final String pOnClick) {
		mOnClick = pOnClick;
		return this;
	}

	public PageBackButton form(
		@NotNull String pFormID,
		@Nullable String pActionName) {
		// Builds the script from the escaped IDs, e.g. form("edit", "save") gives
		// submitForm(document.getElementById('edit'),'save'); a null action name leaves out the
		// second argument.
		StringBuilder js = new StringBuilder("submitForm(");
		js.
			append("document.getElementById('").
			append(Util.encodeStringForJavaScript(pFormID)).
			append("')");
		if (pActionName != null) {
			js.
				append(",'").
				append(Util.encodeStringForJavaScript(pActionName)).
				append('\'');
		}
		js.append(')');
		return onClick(js.toString());
	}



	public PageBackButton formStrutsCancel(
		@NotNull String pFormID) {
		return form(pFormID, "org.apache.struts.taglib.html.CANCEL");
	}



	public PageBackButton formStruts2Method(
		@NotNull String pFormID,
		@NotNull String pMethod) {
		// A method "save" becomes the action name "method:save".
		return form(pFormID, "method:" + pMethod);
	}

	public String getAction() {
		return mAction;
	}

	public PulldownMenuItemBase.URLType getActionType() {
		return mActionType;
	}

	public String getOnClick() {
		return mOnClick;
	}

	public void apply(
		@NotNull final PageContext pContext) {
		// The key is fixed, so a later apply on the same context replaces the earlier button.
		pContext.setAttribute(PageUtil.BACK_BUTTON_KEY, this);
	}
}
