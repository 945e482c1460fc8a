/*
 * A JSP tag that writes one part of a list container's subscriber pages template when its end tag
 * is reached. doEndTag finds the container, gets the template part chosen by the subclass, and
 * runs placeholder replacement through the container's resolver. writeContent then streams the
 * result. It copies static text through and expands <<#request:…>>, <<#page:…>> and <<#errors:…>>
 * references from the current request, the page context or errors.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.TemplatePart;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Writes a part of the list container's subscriber pages template, with its
 * placeholders replaced.
 */
public abstract class TemplatePartTag extends PlaceholderContainerTag
{
	/**
	 * Selects which template part getSubscriberPagesTemplate returns; it is fixed once by the
	 * constructor.
	 */
	private TemplatePart mTemplatePartKey;

	protected TemplatePartTag(TemplatePart templatePartColumn, String owner)
	{
		mTemplatePartKey = templatePartColumn;
		setName(owner);
	}

	@Override
	public int doEndTag() throws JspException
	{
		try
		{
			ListContainer list;
			String container = mPageTag.getContainer();
			// -1 marks a container value that is not an integer, including null, since
			// Integer.parseInt throws NumberFormatException for null. A container of literally
			// "-1" also falls to the default container.
			int intContainer = -1;
			try
			{
				intContainer = Integer.parseInt(container);
			}
			catch(NumberFormatException e)
			{
			}
			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();

			if(intContainer != -1)
			{
				CacheScope owner = CacheScope.decodeCacheScope(mPageTag.getOwner());
				// The cache lookup may return null, in which case the tag writes nothing and the
				// page still continues.
				list = LUIMain.getListContainerCache().getEntry(owner, container);
			}
			else
				list = ListContainerBaseAction.DEFAULT_CONTAINER;
			if(list != null)
			{
				String content = list.getSubscriberPagesTemplate(mTemplatePartKey, getPageTag().getList(), request);
				PageBlockContentResolverBase contentResolver = list.getPageBlockContentResolver(
						mPageTag.isDraftBlockContentResolverNeeded());
				BlockContentBase replaced = contentResolver.doReplacements(content, list, false, null, null,
						mPageTag.getList(), mPageTag.getmPageGlobals(), request, true, false);
				writeContent(replaced.getmContent(), pageContext, list);
			}
		}
		catch(IOException e)
		{
			// Each checked failure is rethrown the same way, as a JspException that keeps the
			// original as its cause and puts its stack trace text in the message.
			throw new JspException("Exception in " + getClass().getSimpleName() + ": " + Util.getStackTrace(e), e);
		}
		catch(PageBlockContentResolverBase.PlaceholderReplacementException e)
		{
			throw new JspException("Exception in " + getClass().getSimpleName() + ": " + Util.getStackTrace(e), e);
		}
		catch(PageBlockContentResolverBase.InvalidPlaceholderException e)
		{
			throw new JspException("Exception in " + getClass().getSimpleName() + ": " + Util.getStackTrace(e), e);
		}
		catch(InternalServerException e)
		{
			throw new JspException("Exception in " + getClass().getSimpleName() + ": " + Util.getStackTrace(e), e);
		}
		catch(DropInElementCache.DropInReplacementException e)
		{
			throw new JspException("Exception in " + getClass().getSimpleName() + ": " + Util.getStackTrace(e), e);
		}
		catch(InvalidRecursiveReplacementException e)
		{
			throw new JspException("Exception in " + getClass().getSimpleName() + ": " + Util.getStackTrace(e), e);
		}
		catch(AttributeValidationException e)
		{
			throw new JspException("Exception in " + getClass().getSimpleName() + ": " + Util.getStackTrace(e), e);
		}

		// EVAL_PAGE lets the JSP go on rendering the rest of the page after this tag.
		return Tag.EVAL_PAGE;
	}

	/**
	 * Writes content to the page. References to predefined request, page and
	 * errors attributes are replaced with their values.
	 */
	private static void writeContent(String content, PageContext pageContext, ListContainer list) throws IOException
	{
		JspWriter writer = pageContext.getOut();
		// nextIndex is where the text not yet written begins, just past the last consumed ">>";
		// startIndex is the position of the next "<<".
		int nextIndex = 0, startIndex = 0;
		ServletRequest request = pageContext.getRequest();
		String cst = request.getParameter("CST");
		while((startIndex = content.indexOf("<<", nextIndex)) > -1)
		{
			// The search starts at the "<<" itself, so a found ">>" always lies beyond it;
			// endIndex is either -1 or greater than startIndex.
			int endIndex = content.indexOf(">>", startIndex);
			if(endIndex > startIndex)
			{
				if(startIndex > 0) // write out the static content between placeholders
					BlockTagBase.writeBoilerplateContentHostedImageAware(writer, content, nextIndex, startIndex - nextIndex, list, pageContext, cst);
				// A tag with none of the three prefixes writes nothing, so the placeholder is
				// dropped from the output.
				String tag = content.substring(startIndex + "<<".length(), endIndex);
				if(tag.startsWith("#request:"))
				{
					// A missing parameter writes nothing; a value that is present is HTML-escaped
					// before it is written.
					String value = request.getParameter(tag.substring("#request:".length()));
					if(value != null)
						writer.write(escapeHtml(value));
				}
				else if(tag.startsWith("#page:"))
				{
					Object value = pageContext.getAttribute(tag.substring("#page:".length()));
					if(value != null)
						writer.write(value.toString());
				}
				else if(tag.startsWith("#errors:"))
					ErrorsPlaceholder.writeErrorsContent(writer, tag.substring("#errors:".length()), pageContext);
				// Skips past the closing ">>" so the next search and the boilerplate write begin
				// after this placeholder.
				nextIndex = endIndex + ">>".length();
			}
			else
			{
				// << without a corresponding >>
				break;
			}
		}
		// Writes the trailing text: everything after the last placeholder, the whole content if
		// there were none, or the rest after an unmatched "<<".
		if(nextIndex < content.length())
			BlockTagBase.writeBoilerplateContentHostedImageAware(writer, content, nextIndex, content.length() - nextIndex, list, pageContext, cst);
	}

	// Escapes HTML special characters so request values can't inject markup
	private static String escapeHtml(String value)
	{
		// For example, a<"b"> becomes a&lt;&quot;b&quot;&gt;.
		StringBuilder sb = new StringBuilder(value.length());
		// Only the five listed characters change; all others are copied as they are, and an empty
		// value returns an empty string.
		for(char c : value.toCharArray())
		{
			switch(c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
