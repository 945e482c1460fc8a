/*
 * JSP tag that stands for one placeholder: it builds that placeholder once, on demand, from its
 * parent container, and records whether the tag had a body processed.
 */
package com.mitevik.lui.hosted.subs.model;

import javax.servlet.jsp.JspException;

public abstract class PlaceholderBaseTag extends PlaceholderContainerTag {
	
	// properties

	protected PlaceholderBase mPlaceholder;
	protected boolean mPlaceholderHasClosingCounterpart;



	// operations
	
	@Override
	public int doAfterBody() throws JspException {
		// The JSP container calls doAfterBody only after evaluating a body, so a self-closing tag
		// leaves this flag false.
		mPlaceholderHasClosingCounterpart = true;
		return super.doAfterBody();
	}

	@Override
	public PlaceholderBase getPlaceholder() {
		if(mPlaceholder == null) {
			// Built once and cached; mParent comes from doStartTag, so a call before doStartTag
			// passes null.
			mPlaceholder = createPlaceholder(mParent);
		}
		return mPlaceholder;
	}
	
	public abstract PlaceholderBase createPlaceholder(PlaceholderContainerTag parent);

	public boolean isPlaceholderHasClosingCounterpart() {
		return mPlaceholderHasClosingCounterpart;
	}

	public void setPlaceholderHasClosingCounterpart(boolean placeholderHasClosingCounterpart) {
		this.mPlaceholderHasClosingCounterpart = placeholderHasClosingCounterpart;
	}
}
