/*
 * Prepares an HTML page's source for a source-code view. The page is parsed with outline output
 * and an indent of 4 spaces. Its only link processor strips aliases from hrefs, and images with
 * "cid:" sources are rewritten to viewable URLs under a session-bound base URL. getResult runs the
 * base processing and returns the serialized document.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.sender.ContentTransformerResultInfo;
import com.mitevik.lui.model.sender.URLProcessor;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.trk.TrackingReferenceIDs;

import org.jsoup.nodes.Node;

public  class ContentTransformerForHTMLSourceCodeView extends ContentTransformer<ContentTransformerResultInfo>
{
	private final String mBaseURL;
	private final HTMLPage mHTMLPage;
	private final HTMLPageServlet.BinarySource mBinarySource;

	public ContentTransformerForHTMLSourceCodeView(
			@NotNull final String pHtmlSource,
			@NotNull final HTMLPage pHTMLPage,
			@NotNull final String pSessionId,
			@NotNull final HTMLPageServlet.BinarySource pBinarySource)
	{
		super(TrackedLinkLocationType.HTML, TrackingReferenceIDs.BodyType.HTML, null /* no illegally encoded merge fields */);
		
		mHTMLPage = pHTMLPage;

		mJSoupDocument = ContentTransformationUtil.parseHtmlAsJSoup(pHtmlSource);
		mJSoupDocument.outputSettings().outline(true);
		mJSoupDocument.outputSettings().indentAmount(4);
		
		mPlainSource = null;
		
		// For a session id "abc" this gives "/lui/html;jsessionid=abc?", ending in '?' so the CID
		// converter can add the query part.
		mBaseURL = "/lui/html;jsessionid=" + pSessionId + "?";
		
		mURLProcessor = new URLProcessorTrackedLinkInSourceCode();		
		
		mBinarySource = pBinarySource;
	}


	@Override
	@NotNull
	protected ContentTransformerResultInfo createResultInfo()
	{
		return new ContentTransformerResultInfo();
	}


	
	/**
	 * Strips the alias from the href of tracked links
	 */
	private static class URLProcessorTrackedLinkInSourceCode extends URLProcessor
	{
		
		@Override 
		public void applyQueryParameters(URLProcessingInfo pInfo)	throws InternalServerException 
		{
			//Nothing here!
		}

		@Override
		protected URLProcessingInfo processLink(URLProcessingInfo pInfo) 
		{
			// Replaces each processed link's href with the value Content.getURLWithoutAlias
			// returns for it.
			pInfo.mNode.attr("href", Content.getURLWithoutAlias(pInfo.mNode.attr("href")));
			
			return pInfo;
		}
		
		
		/**
		 * Refuses chaining, so this processor is always the only one in the chain.
		 */
		@Override
		public void appendProcessor(@NotNull URLProcessor pProcessor)
		{
			throw new UnsupportedOperationException();
		}

		
	}

	@Override
	protected void processImageSrc(Node pNode)
	{
		// Only img elements whose src starts with "cid:" are rewritten. For example, "cid:logo"
		// yields the index "logo"; every other src is left unchanged.
		if ( !"img".equalsIgnoreCase(pNode.nodeName()))
			return;
		
		String index = pNode.attr("src");
		
		if ( index.startsWith("cid:"))
		{
			index = index.substring("cid:".length());
		}
		else
		{
			return;
		}
		
		final String viewableURL = new HTMLPageServlet.CIDConverter(mHTMLPage).convertCIDToViewableURL(mBaseURL, mBinarySource, index, false);		
		pNode.attr("src", viewableURL);
	}
	
	public String getResult() throws InternalServerException
	{
		try
		{
			// processSource must run before serializing, since it applies the link and image
			// rewrites. A MessageForUserException is rethrown as an internal server error.
			processSource();
			
			return mJSoupDocument.outerHtml();
		}
		catch (MessageForUserException exc)
		{
			throw new InternalServerException(exc);
		}
		
	}	
}
