/*
 * Placeholder tag bound to a form property; it holds the tag attributes set by the JSP container
 * and, at start, insists on a form and a property unless the tag is disabled.
 */
package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;

import javax.servlet.jsp.JspException;

public abstract class PropertyPlaceholderBaseTag extends PlaceholderBaseTag {


	// properties

	protected String mForm;
	protected String mProperty;
	protected boolean mDisabled;
	protected boolean mVariableDisabledState;
	protected UserColumnInputType mInputType;
	protected String mDefaultAttributes;
	protected String mForceValueAttr;



	// operations

	/**
	 * Validates the parameters. 
	 * 
	 * @throws JspException Thrown when if 'disabled' is false, and either a 'property' or 'form' attribute is missing
	 */
	@Override
	public int doStartTag() throws JspException {
		// validate params
		if(!mDisabled) {
			// Attribute setters run before doStartTag, so these fields already hold the page's
			// values here; a disabled tag may omit both.
			if(mForm == null ||  mProperty == null) {
				throw new JspException("Missing attributes: If 'disabled' is false, then both 'form' and 'property' must be given");
			}
		}
				
		// Only after the check does the tag register with its parent container and find its page
		// tag.
		return super.doStartTag();
	}


	public void setForm(String form) {
		mForm = form;
	}


	public void setProperty(String property) {
		mProperty = property;
	}


	public void setForceValueAttr(String forceValueAttr) {
		mForceValueAttr = forceValueAttr;
	}


	public void setDisabled(boolean disabled) {
		mDisabled = disabled;
	}


	public void setInputType(String inputType) {
		// valueOf needs the exact constant name: an unknown value throws IllegalArgumentException
		// and null throws NullPointerException, which fails tag setup.
		mInputType = UserColumnInputType.valueOf(inputType);
	}


	public void setVariableDisabledState(boolean variableDisabledState) {
		mVariableDisabledState = variableDisabledState;
	}


	public void setDefaultAttributes(String defaultAttributes) {
		this.mDefaultAttributes = defaultAttributes;
	}
}
