/*
 * Renders one stored part of a list container's subscriber page template when the tag ends.
 * doEndTag finds the list container named by the page tag and fetches this part's template text.
 * It then lets the container's block content resolver replace placeholders and passes the result
 * to writeContent. writeContent copies the boilerplate and expands the <<#request:...>>,
 * <<#page:...>> and <<#errors:...>> markers left in the text. Subclasses choose the template part
 * and the tag name through the constructor.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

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

public abstract class TemplatePartTag extends PlaceholderContainerTag
{
	private final TemplatePart mTemplatePartKey;

	protected TemplatePartTag(TemplatePart templatePart, String name)
	{
		mTemplatePartKey = templatePart;
		setName(name);
	}

	@Override
	public int doEndTag()
	throws JspException
	{
		try {
			ListContainer listContainer = getListContainer();
			// When no container is found, nothing is written and the page still continues.
			if (listContainer != null) {
				HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
				String content =
					listContainer.getSubscriberPagesTemplate(
						mTemplatePartKey,
						mPageTag.getList(),
						request);

				PageBlockContentResolverBase contentResolver =
					listContainer.getPageBlockContentResolver(mPageTag.isDraftBlockContentResolverNeeded());
				// Placeholders are resolved in live mode, with previewMode false, for the page
				// tag's list and page globals.
				BlockContentBase blockContent =
					contentResolver.doReplacements(
						content,
						listContainer,
						false, /* previewMode */
						null,
						null,
						mPageTag.getList(),
						mPageTag.getmPageGlobals(),
						request,
						true,
						false);
				content = blockContent.getmContent();
				writeContent(content, pageContext, listContainer);
			}
		}
		catch (
			IOException
			| PageBlockContentResolverBase.PlaceholderReplacementException
			| PageBlockContentResolverBase.InvalidPlaceholderException
			| InternalServerException
			| DropInElementCache.DropInReplacementException
			| InvalidRecursiveReplacementException
			| AttributeValidationException e) {
			// Each checked failure becomes a JspException whose message carries the full stack
			// trace text.
			throw new JspException("Exception in " + getClass().getSimpleName() + ": " + Util.getStackTrace(e), e);
		}
		return EVAL_PAGE;
	}

	protected ListContainer getListContainer()
	throws InternalServerException
	{
		ListContainer listContainer = null;

		String pageTagContainer = mPageTag.getContainer();
		// A failed parse leaves containerId at -1.
		int containerId = -1;
		try {
			containerId = Integer.parseInt(pageTagContainer);
		}
		catch (NumberFormatException e) {
		}

		// A numeric id is looked up in the list container cache under the owner's cache scope,
		// using the original string. A non-numeric value, or the literal "-1", selects the default
		// container. If the cache returns null, doEndTag writes nothing.
		if (-1 != containerId) {
			CacheScope owner = CacheScope.decodeCacheScope(mPageTag.getOwner());
			listContainer =
				LUIMain.getListContainerCache().getEntry(owner, pageTagContainer);
		}
		else {
			listContainer = ListContainerBaseAction.DEFAULT_CONTAINER;
		}
		return listContainer;
	}

	private static void writeContent(String content, PageContext pageContext, ListContainer listContainer)
		throws IOException
	{
		JspWriter out = pageContext.getOut();
		int startIndex = 0;	// the index in content from which to copy boilerplate HTML to the output
		int searchIndex = 0;	// the index in content from which to look for the next "<<"
		ServletRequest req = pageContext.getRequest();
		// The CST request parameter is passed as the nonce to every boilerplate write.
		String nonce = req.getParameter("CST");
		int p1;
		while ( (p1 = content.indexOf("<<", searchIndex)) > -1) {
			// A "<<" with no later ">>" is not a marker. For "a << b", p2 is -1, so the else
			// branch skips it and it is later written out as boilerplate.
			int p2 = content.indexOf(">>", p1);
			if (p2 > p1) {
				// Boilerplate is written from startIndex up to p1, which includes any skipped "<<"
				// text.
				if (p1 > 0) {
					BlockTagBase.writeBoilerplateContentHostedImageAware(
						out, content, startIndex, p1 - startIndex, listContainer, pageContext, nonce);
				}
				// A marker name without one of the three prefixes produces no output, and the
				// marker text itself is still dropped.
				String name = content.substring(p1 + 2, p2);
				if (name.startsWith("#request:")) {
					// Request values are HTML escaped: <<#request:q>> with q=a<b writes a&lt;b,
					// and a missing parameter writes nothing.
					String value = req.getParameter(name.substring(9));
					if (value != null) {
						out.write(escapeHtml(value));
					}
				}
				else if (name.startsWith("#page:")) {
					// The page attribute is written through toString as it is, and a missing
					// attribute writes nothing.
					Object value = pageContext.getAttribute(name.substring(6));
					if (value != null) {
						out.write(value.toString());
					}
				}
				else if (name.startsWith("#errors:")) {
					ErrorsPlaceholder.writeErrorsContent(out, name.substring(8), pageContext);
				}
				// Both copying and searching resume just after ">>".
				startIndex = p2 + 2;
				searchIndex = startIndex;
			}
			else {
				// startIndex stays the same and we will skip over the extraneous "<<"
				searchIndex = p1 + 2;
			}
		}

		// Text after the last marker is written here, or the whole content when there are no
		// markers.
		int finalLength = content.length();
		if (startIndex < finalLength) {
			// Append remaining Boilerplate content.
			BlockTagBase.writeBoilerplateContentHostedImageAware(
				out, content, startIndex, finalLength - startIndex, listContainer, pageContext, nonce);
		}
	}

	/** Escapes HTML special characters so that request values can be written to the page safely. */
	private static String escapeHtml(String value)
	{
		// For example, a<"b" becomes a&lt;&quot;b&quot;. All other characters are copied
		// unchanged.
		StringBuilder buffer = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				case '&':
					buffer.append("&amp;");
					break;
				case '"':
					buffer.append("&quot;");
					break;
				case '\'':
					buffer.append("&#39;");
					break;
				default:
					buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
