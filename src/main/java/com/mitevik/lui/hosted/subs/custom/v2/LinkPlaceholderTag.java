/*
 * JSP tag that publishes its href in the page context and creates a LinkPlaceholder. doStartTag
 * stores the href under CONTEXT_KEY plus the name and records whether the request is a
 * customization preview, both before calling the superclass. createPlaceholder ANDs that preview
 * flag with disabledInPreview, so it depends on doStartTag having run first in the same tag
 * instance.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

import javax.servlet.jsp.JspException;

public class LinkPlaceholderTag 
	extends PlaceholderBaseTag 
{

	private String mHref;
	private boolean mDisabledInPreview;

	/**
	 * Class.toString() gives "class " plus the qualified name. For a name "next" the key is "class
	 * com.mitevik.lui.hosted.subs.custom.v2.LinkPlaceholder#next".
	 */
	public static final String CONTEXT_KEY = LinkPlaceholder.class + "#";

	/**
	 * Remains false until doStartTag runs, so without it links are never treated as disabled in
	 * preview.
	 */
	private boolean mRequestForCustomizationPreview;

	@Override
	public int doStartTag()
	throws JspException
	{

		// Page scope, under the key that LinkPlaceholder uses to build its #page: reference; it is
		// set before super.doStartTag so the href is already present when the superclass runs.
		pageContext.setAttribute(CONTEXT_KEY + mName, mHref);

		mRequestForCustomizationPreview =
			CustomizationActionBase.isRequestForCustomizationPreview(pageContext.getRequest())
			;

		int rv =
			super.doStartTag()
			;

		return rv;
	}

	@Override
	public PlaceholderBase createPlaceholder(
		PlaceholderContainerTag placeholderContainerTag
	)
	{

		PlaceholderBase rv =
			new LinkPlaceholder(
				mName, 
				mDisabledInPreview && mRequestForCustomizationPreview,
				mPlaceholderRequired,
				mDescriptionKey, 
				mPageTag.isDraftBlockContentResolverNeeded(), 
				mPageTag.getBlockTag()
			)
			;
	
		return rv;
	
	}

	public void setHref(String href) {
	
		mHref = href;
	
	}

	public boolean isDisabledInPreview() {
	
		return mDisabledInPreview;
	
	}

	public void setDisabledInPreview(boolean disabledInPreview) {
	
		mDisabledInPreview = disabledInPreview;
	
	}

}
