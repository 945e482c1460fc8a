/*
 * Emits a JavaScript call that registers one localized string under its key, using the bundle of
 * the enclosing ScriptTag.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class ScriptTextTag extends LUITagBase
    {
	private String mKey;

	@Override
	public int doStartTag() throws JspException
		{
		// The parent must be a ScriptTag, whose doStartTag loaded mBundle.
		writeString(pageContext.getOut(),mKey,((ScriptTag) getParent()).mBundle);
		return SKIP_BODY;
		}

	public static void writeString(JspWriter writer,String key,ResourceBundle bundle) throws JspException
		{
		try
			{
			writer.print("addBundleString('");
			// Slashes in the key become dollar signs, so a key a/b is registered as a$b; key and
			// value are both escaped for the single-quoted literals.
			writer.print(Util.encodeStringForJavaScript(key.replace('/','$')));
			writer.print("','");
			writer.print(Util.encodeStringForJavaScript(bundle.getString(key)));
			writer.println("');");
			}
		catch(IOException e)
			{
			throw new JspException(e);
			}
		}

	public void setKey(String key)
		{
		mKey=key;
		}
    }
