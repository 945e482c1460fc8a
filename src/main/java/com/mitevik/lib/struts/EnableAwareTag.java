/*
 * Base for JSP tags that take a layer ID, a key, a text, an enabled flag defaulting to true and a
 * class for the disabled state through tag attribute setters; rendering is left to subclasses.
 */
package com.mitevik.lib.struts;

import javax.servlet.jsp.tagext.TagSupport;

public abstract class EnableAwareTag extends TagSupport {
	protected String mLayerID;

	protected String mKey;

	protected String mText;

	protected boolean mEnabled = true;

	protected String mDisabledClass;

	public static final String DEFAULT_DISABLED_CLASS = "disabledLink";

	public void setLayerID(String aLayerID) {
		mLayerID = aLayerID;
	}

	public void setKey(String aKey) {
		mKey = aKey;
    }

	public void setText(String aText) {
		mText = aText;
    }

	public void setEnabled(boolean aEnabled) {
		mEnabled = aEnabled;
    }

	public void setDisabledClass(String aDisabledClass) {
		mDisabledClass = aDisabledClass;
    }
}
