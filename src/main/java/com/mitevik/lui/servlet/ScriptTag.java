/*
 * Wraps a block of page script together with the script files registered by nested ScriptFileTags.
 * In the default mode the body is emitted inside an inline script element and each file follows as
 * an external script element. In inline mode each file's text is copied straight into the page,
 * and no script element is written here.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.ExternalResourceTagBase;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.struts.util.RequestUtils;

public class ScriptTag extends LUITagBase
    {
	private boolean mInline;

	private Vector<String> mScriptFiles;

	@Override
	public int doStartTag() throws JspException
		{
		// Loads the bundle that nested ScriptTextTags read from this tag.
		initBundle();
		// A fresh list on each start, so files from an earlier use of a reused tag instance do not
		// carry over; child tags must add files after this.
		mScriptFiles=new Vector<String>();
		if(!mInline)
			{
			try
				{
				pageContext.getOut().println("<script type='text/javascript'>");
				}
			catch(IOException e)
				{
				throw new JspException(e);
				}
			}
		return EVAL_BODY_INCLUDE;
		}

	public int doEndTag() throws JspException
		{
		try
			{
			JspWriter writer=pageContext.getOut();
			if(mInline)
				{
				for(String scriptFile:mScriptFiles)
					{
					// File contents are printed one after another with no separator.
					writer.print(NetUtil.getTextFromResourcePath(scriptFile));
					}
				}
			else
				{
				// Closes the element opened in doStartTag before the external file elements are
				// written.
				writer.println("</script>");
				for(String scriptFile:mScriptFiles)
					{
					writer.print("<script type='text/javascript' src='");
					// The URL is built through Struts RequestUtils with the shared parameter map
					// from ExternalResourceTagBase.
					writer.print(RequestUtils.computeURL(pageContext,null,null,scriptFile,ExternalResourceTagBase.UNIQUE_VERSION_PARAM_MAP,null,true));
					writer.println("'></script>");
					}
				}
			return EVAL_PAGE;
			}
		catch(IOException e)
			{
			throw new JspException(e);
			}
		}

	public void addScriptFile(String scriptFile)
		{
		mScriptFiles.add(scriptFile);
		}

	public void setInline(boolean inline)
		{
		mInline=inline;
		}
    }
