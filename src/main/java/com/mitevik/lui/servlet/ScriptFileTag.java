/*
 * Registers its src with the enclosing ScriptTag and renders nothing itself.
 */
package com.mitevik.lui.servlet;

import javax.servlet.jsp.JspException;

public class ScriptFileTag extends LUITagBase
    {
	private String mSrc;

	@Override
	public int doStartTag() throws JspException
		{
		((ScriptTag) getParent()).addScriptFile(mSrc);
		return SKIP_BODY;
		}

	public void setSrc(String src)
		{
		mSrc=src;
		}
    }
