/*
 * Prepares an e-mail body for delivery and for preview after delivery. The constructor builds a
 * chain of URL processors and adds the recipient tracking processor only when the job has tracking
 * on. It then keeps the content either as a parsed jsoup document (HTML) or as a plain-text
 * wrapper, and only one of the two is set. getContentForRecipients and
 * getContentForPreviewAfterDelivery each work on a clone of the parsed document, so either can be
 * called repeatedly without changing it. Angle brackets inside CALCULATE drop-ins are swapped for
 * replacement strings before parsing and swapped back in getUnescapedHtml.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.sender.ContentTransformerResultInfoForDelivery;
import com.mitevik.lui.model.sender.MessageBase;
import com.mitevik.lui.model.sender.PlainTextWithTrackedLinks;
import com.mitevik.lui.model.sender.URLProcessorEditProfileExternallyURL;
import com.mitevik.lui.model.sender.URLProcessorForwardToFriendURL;
import com.mitevik.lui.model.sender.URLProcessorHostedAttachmentURL;
import com.mitevik.lui.model.sender.URLProcessorHostedImageUrl;
import com.mitevik.lui.model.sender.URLProcessorLandingPageURL;
import com.mitevik.lui.model.sender.URLProcessorSocialMediaSharingURL;
import com.mitevik.lui.model.sender.URLProcessorSubscribeURL;
import com.mitevik.lui.model.sender.URLProcessorSubscriberWebsiteURL;
import com.mitevik.lui.model.sender.URLProcessorTrackingURLForRecipients;
import com.mitevik.lui.model.sender.URLProcessorUnsubscribeURL;
import com.mitevik.lui.model.sender.URLProcessorViewInBrowserURL;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.trk.TrackingReferenceIDs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class ContentTransformerForDelivery extends ContentTransformer<ContentTransformerResultInfoForDelivery>
{

    /**
     * Tracking values kept only to build the open-tracking image URL in getContentForRecipients;
     * the processors get their own copies through the constructor.
     */
    private final int mTrackingJobRef;
	private final SendableMailData mJob;
	private final String mTrackingBaseURL;
	private final String mTrackerInstanceID;
	private final String mRecipientIdMergeField;
	/**
	 * Passed to several processors and reused later in the open-tracking image URL.
	 */
	private final int mContentVariantRef; 
	
	/**
	 * One of these two prefixes is handed to the URL processor, depending on whether the
	 * transformations are for HTML or for text.
	 */
	public static final String ALIAS_PREFIX_HTML="html";
	public static final String ALIAS_PREFIX_TEXT="text";
		
	public ContentTransformerForDelivery(
		final String pContent,
		@NotNull final String pTrackingBaseURL, 
		@NotNull final String pTrackerInstanceID,
		final int pTrackingJobRef,
		final int pContentVariantRef,
		@NotNull final SendableMailData pJob,
		@NotNull final TrackedLinkLocationType pTransformationsFor,
		@NotNull final TrackingReferenceIDs.BodyType pBodyType, 
		@NotNull final String pRecipientIdMergeField,
		final Connection pLUIDBConnection,
		final boolean pFromViewInBrowser, 
		MessageBase.ViewInBrowserURLs pViewInBrowserURLs,
		final Supplier<Collection<String>> pIllegallyEncodedMergeFieldsSupplier) throws SQLException
	{
		super(pTransformationsFor, pBodyType, pIllegallyEncodedMergeFieldsSupplier);
		mContentVariantRef = pContentVariantRef;
		// The processors are appended in the order below; several of them share mResultInfo, so
		// the information they collect ends up in the one result object.
		mURLProcessor = new URLProcessorPrepareInContent(
				(pTransformationsFor == TrackedLinkLocationType.HTML ? ALIAS_PREFIX_HTML : ALIAS_PREFIX_TEXT), 
				true,
				pJob);
		
		mURLProcessor.appendProcessor(new URLProcessorSubscribeURL(pRecipientIdMergeField, pJob, pContentVariantRef, pBodyType, mResultInfo));
		mURLProcessor.appendProcessor(new URLProcessorUnsubscribeURL(pRecipientIdMergeField, pJob, pBodyType, mResultInfo, null));
		mURLProcessor.appendProcessor(new URLProcessorSubscriberWebsiteURL(pJob));
		
		mURLProcessor.appendProcessor(new URLProcessorForwardToFriendURL(pJob, mResultInfo));
	
		mURLProcessor.appendProcessor(new URLProcessorHostedAttachmentURL(pJob, false));

		mURLProcessor.appendProcessor(new URLProcessorLandingPageURL(pRecipientIdMergeField, pJob, pContentVariantRef, true));
		
		mURLProcessor.appendProcessor(new URLProcessorHostedImageUrl(pJob));		
		
		mURLProcessor.appendProcessor(new URLProcessorViewInBrowserURL(pJob, pContentVariantRef, pViewInBrowserURLs, pFromViewInBrowser));
		
		mURLProcessor.appendProcessor(new URLProcessorSocialMediaSharingURL(pRecipientIdMergeField, pJob, pContentVariantRef, pBodyType, pViewInBrowserURLs, mResultInfo));

		mURLProcessor.appendProcessor(new URLProcessorEditProfileExternallyURL(pJob));
		
        
		// Without tracking, no tracking processor is added, and getContentForRecipients adds no
		// open-tracking image either.
		if (pJob.isTrackingOn())
		{
			mURLProcessor.appendProcessor(new URLProcessorTrackingURLForRecipients(
				pTransformationsFor, pJob, pTrackingJobRef, pContentVariantRef,
				pTrackingBaseURL, pTrackerInstanceID, pBodyType, pRecipientIdMergeField,
				pLUIDBConnection));
		}
		
        mTrackingJobRef = pTrackingJobRef;
        mJob = pJob;
        mTrackingBaseURL = pTrackingBaseURL;
        mTrackerInstanceID = pTrackerInstanceID;
        mRecipientIdMergeField = pRecipientIdMergeField;
        
		// Exactly one of mPlainSource and mJSoupDocument is non-null; both output methods branch
		// on mJSoupDocument being non-null.
		if (pTransformationsFor == TrackedLinkLocationType.HTML)
		{
			mPlainSource = null;
			mJSoupDocument = createJSoupDocument(pContent, pJob);
		}
		else
		{
			// the links of a plain text are tracked as the job's tracking of all links says (an alternative text marks
			// its tracked links itself)
			mPlainSource = new PlainTextWithTrackedLinks(pContent, pBodyType == TrackingReferenceIDs.BodyType.PLAIN && pJob.isTrackingOn());
			mJSoupDocument = null;
		}
	}


	@Override
	@NotNull
	protected ContentTransformerResultInfoForDelivery createResultInfo()
	{
		return new ContentTransformerResultInfoForDelivery();
	}
	
	
	/**
	 * Generate the final content (HTML or plain text) to be sent to the recipients
	 */
	public String getContentForRecipients()
	{
		// An AtomicBoolean is used because the lambdas below need a mutable flag that is
		// effectively final; it ensures only the first body element visited receives the image.
		final AtomicBoolean mustAddOpenUpWebBug = new AtomicBoolean(true);
		if (mJSoupDocument != null)
		{
			// A clone is used so the stored document keeps its attributes for later calls and for
			// the preview method.
			final Document toWorkWith = mJSoupDocument.clone();
			
			// Changes that add nodes are queued and run after the traversal, so the tree is not
			// altered while it is being walked.
			final Vector<Runnable> documentStructureModifications = new Vector<>();
			
			NodeTraversor.traverse(new NodeVisitor() 
			{   
				@Override
				public void head(@NotNull Node node, int depth) 
				{
					// The aliasing attribute is internal markup and is stripped from what
					// recipients receive.
					if (node.hasAttr("data-mitevik-aliased-original-url"))
					{
						node.removeAttr("data-mitevik-aliased-original-url");
					}

					if (mJob.isTrackingOn())
					{
						// A task is queued for every node while tracking is on; each task checks
						// for itself whether its node is the body element.
						documentStructureModifications.add(
								() ->
								{
									final String nodeName = node.nodeName();
									if (mustAddOpenUpWebBug.get() && node instanceof Element && "body".equalsIgnoreCase(nodeName))
								    {
								        final Element element = (Element)node;
								        /*
								         * Append the open-tracking web bug image to the body
								         */
								        element.appendChild(new Comment("["));

								        // The image is created from the cloned document so it
								        // belongs to the same document it is appended to.
								        final Element webBugImage = toWorkWith.createElement("img");
								        webBugImage.attr("src", MessageBase.createTrackingURL(
								        		mTrackingBaseURL, 
								        		mTrackerInstanceID, 
								        		mTrackingJobRef, 
								        		mContentVariantRef,
								        		null, null, 
								        		mJob.getActionTrackingCookieInfo(), 
								        		mRecipientIdMergeField, 
								        		false));
								        // The image is 1 by 1 pixel, so it does not disturb the
								        // layout.
								        webBugImage.attr("width", "1");
								        webBugImage.attr("height", "1");

								        element.appendChild(webBugImage);
								        element.appendChild(new Comment("]"));
								        
								        // Clearing the flag stops any later body element from
								        // getting a second tracking image.
								        mustAddOpenUpWebBug.set(false);
								    }
				
								
								}
								);
					}
					
				}
				
				@Override
				public void tail(@NotNull Node node, int depth) 
				{
				}
			}, toWorkWith);
			
			documentStructureModifications.forEach(Runnable::run);			
			
			// The overridden getUnescapedHtml also turns the CALCULATE placeholders back into
			// angle brackets.
			return this.getUnescapedHtml(toWorkWith.outerHtml());
		}
		else
		{
			return mPlainSource.toFinalResult(false);
		}
	}


	/**
	 * Builds a preview in which aliased links show their original URLs instead of the ones used
	 * for delivery.
	 */
	public String getContentForPreviewAfterDelivery()
	{
		if (mJSoupDocument != null)
		{
			final Document toWorkWith = mJSoupDocument.clone();
			
			NodeTraversor.traverse(new NodeVisitor() 
			{   
				@Override
				public void head(@NotNull Node node, int depth) 
				{
					if (node.hasAttr("data-mitevik-aliased-original-url"))
					{
						// The original URL saved in the attribute replaces the href, and the
						// attribute is then removed so it does not appear in the output.
						final String originalHref = node.attr("data-mitevik-aliased-original-url");
						//apply the modification:
						node.attr("href", originalHref);
						
						node.removeAttr("data-mitevik-aliased-original-url");
					}
				}
				
				@Override
				public void tail(@NotNull Node node, int depth) 
				{
				}
			}, toWorkWith);

			return this.getUnescapedHtml(toWorkWith.outerHtml());
		}
		else
		{
			// For plain text, the wrapper supplies the modified original instead of the final
			// result.
			return mPlainSource.toModifiedOriginal();
		}
	}

	
	@NotNull
	private static Document createJSoupDocument(@NotNull final String pString, @NotNull final SendableMailData pJob)
	{
		final StringBuilder stringBuilder = new StringBuilder();
		
		/*
		 * Search and escape the '<' and '>' chars inside a CALCULATE drop-in: 
		 */
		final String regex = Pattern.quote(pJob.getContentDropInOpeningTag()) + "\\s*" + Pattern.quote(SysDropIn.CALCULATE.mName) + "\\s+.+?" + Pattern.quote(pJob.getContentDropInClosingTag());
		final Matcher matcher = Pattern.compile(regex).matcher(pString);
		
		while (matcher.find())
		{
		    String group = matcher.group();
			group = group.replace(ContentTransformationUtil.LT.oriChar(), ContentTransformationUtil.LT.unicodeReplacement())
					     .replace(ContentTransformationUtil.GT.oriChar(), ContentTransformationUtil.GT.unicodeReplacement());
		
			// quoteReplacement keeps any $ or backslash in the drop-in from being read as a group
			// reference.
			matcher.appendReplacement(stringBuilder, Matcher.quoteReplacement(group));	
		}
		// Copies the text after the last match; with no match at all, the whole input is copied
		// unchanged.
		matcher.appendTail(stringBuilder);
		
		final String toProcess = stringBuilder.toString();
		final Document doc = ContentTransformationUtil.parseHtmlAsJSoup(toProcess);
		// Pretty printing is turned off so outerHtml keeps the original whitespace instead of
		// reformatting the mail.
		doc.outputSettings().prettyPrint(false);
		return doc;
	}
	

	/**
	 * Un-Escape unicode escaped chars on the given content as well
	 *  
	 */
	@NotNull
	@Override
    protected String getUnescapedHtml(@NotNull final String pString)
	{
		// The base class unescapes first; then the replacement strings set in createJSoupDocument
		// are turned back into the original characters.
		final String r = super.getUnescapedHtml(pString);
		
		return r
				.replace(ContentTransformationUtil.LT.unicodeReplacement(), ContentTransformationUtil.LT.oriChar())
				.replace(ContentTransformationUtil.GT.unicodeReplacement(), ContentTransformationUtil.GT.oriChar());
	}
}
