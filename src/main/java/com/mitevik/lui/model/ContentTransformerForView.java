/*
 * Renders email content, either a plain-text string or a Jsoup HTML document, into a preview for
 * the browser. The private constructor builds a chain of URL processors. It runs only when the
 * config carries a content form, and it always puts URLProcessorTrackedLinkInContentView last.
 * getResult calls the superclass's processSource, which drives the overridden hooks and that
 * chain. During the walk, edits that change the HTML tree are only queued in
 * mDocumentStructureModifications. They are applied after the walk and before the document is
 * serialised. For plain text, the result comes from the PlainTextWithTrackedLinks held in
 * mPlainSource.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sender.ContentTransformerResultInfo;
import com.mitevik.lui.model.sender.PlainTextWithTrackedLinks;
import com.mitevik.lui.model.sender.URLProcessor;
import com.mitevik.lui.model.sender.URLProcessorEditProfileExternallyURL;
import com.mitevik.lui.model.sender.URLProcessorForwardToFriendURL;
import com.mitevik.lui.model.sender.URLProcessorHostedAttachmentURL;
import com.mitevik.lui.model.sender.URLProcessorLandingPageURL;
import com.mitevik.lui.model.sender.URLProcessorSocialMediaSharingURL;
import com.mitevik.lui.model.sender.URLProcessorSubscribeURL;
import com.mitevik.lui.model.sender.URLProcessorSubscriberWebsiteURL;
import com.mitevik.lui.model.sender.URLProcessorUnsubscribeURL;
import com.mitevik.lui.model.sender.URLProcessorViewInBrowserURL;
import com.mitevik.lui.model.transformations.ContentViewHTMLReplacementConfig;
import com.mitevik.lui.model.transformations.ContentViewReplacementConfig;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.report.model.ClickRates;
import com.mitevik.lui.report.model.SpecialUrlDetails;
import com.mitevik.lui.report.model.SpecialUrlType;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.servlet.HostedImageServlet;
import com.mitevik.trk.TrackingReferenceIDs;

import java.text.NumberFormat;
import java.util.Base64;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * A "specialisation" of ContentTransformer for viewing the content. Handles (browser based) image cid: URLs, adds click-rate & appearance indicator,
 * makes links open in new tabs.
 */
public class ContentTransformerForView extends ContentTransformer<ContentTransformerResultInfo>
{
	/**
	 * Session-bound prefix handed to CIDConverter for viewable image URLs; for session id ABC it
	 * is "/lui/html;jsessionid=ABC?".
	 */
	private final String mBaseURL;
	@NotNull
	private final ContentViewReplacementConfig mReplacementConfig;
	/**
	 * Set only by the HTML constructor and cleared after the first head element, so the web-font
	 * links are added at most once.
	 */
	private boolean mMustAddWebFontLinks;
	/**
	 * Tree edits queued by processLink and run in insertion order by getResult once the walk is
	 * over.
	 */
	private final Vector<Runnable> mDocumentStructureModifications = new Vector<>();
	/**
	 * Used instead of an anchor for plain-text tracked links when template placeholder
	 * highlighting is on.
	 */
	private static final String PLAIN_TEXT_LINK_SPAN_OPEN = "<span style=\"text-decoration: underline; color: " + UIColors.Main.Text.SECONDARY.mHTMLColor + ";\">";
	private static final String PLAIN_TEXT_LINK_SPAN_CLOSE = "</span>";

	/**
	 * Construct from an input plain-text string. The String is the real source for the transformation (just as in the super-class).
	 * @param theSource A plain-text String from which to build the final result.
	 * @param theReplacementConfig The replacement configuration that determines various aspects of the transformation.
	 */
	public ContentTransformerForView(@NotNull String theSource, @NotNull ContentViewReplacementConfig theReplacementConfig)
	{
		// Alt-text content is tracked under the TEXT_ALT body type; other plain text is tracked as
		// PLAIN.
		this(theReplacementConfig, TrackedLinkLocationType.PLAIN, theReplacementConfig.ismAltText() ? TrackingReferenceIDs.BodyType.TEXT_ALT : TrackingReferenceIDs.BodyType.PLAIN);
		mPlainSource = new PlainTextWithTrackedLinks(theSource);
		theReplacementConfig.getmContentForm();
		// A null document marks plain-text mode; getResult and processLink both branch on this.
		mJSoupDocument = null;
	}

	/**
	 * Construct from an HTML Jsoup document. The Document is the real source for the transformation (just as in the super-class).
	 * @param theSource An HTML Jsoup document from which to build the final result.
	 * @param theReplacementConfig The replacement configuration that determines various aspects of the transformation.
	 */
	public ContentTransformerForView(@NotNull Document theSource, @NotNull ContentViewReplacementConfig theReplacementConfig)
	{
		this(theReplacementConfig, TrackedLinkLocationType.HTML, TrackingReferenceIDs.BodyType.HTML);
		mPlainSource = null;
		mJSoupDocument = theSource;
		// Pretty printing is off so the content's whitespace is kept, and xhtml escaping is used
		// when the result is serialised.
		Document.OutputSettings theSettings = mJSoupDocument.outputSettings();
		theSettings.prettyPrint(false);
		theSettings.escapeMode(Entities.EscapeMode.xhtml);
		mMustAddWebFontLinks = true;
	}

	private ContentTransformerForView(@NotNull ContentViewReplacementConfig theReplacementConfig, @NotNull TrackedLinkLocationType theLocationType, @NotNull TrackingReferenceIDs.BodyType theBodyType)
	{
		// The location type and body type passed here also feed the subscribe, unsubscribe and
		// sharing processors built below.
		super(theLocationType, theBodyType, null);

		// Carries the session id in the path, so image URLs built from it belong to the viewer's
		// current session.
		mBaseURL = "/lui/html;jsessionid=" + theReplacementConfig.getmRequest().getSession().getId() + "?";

		mReplacementConfig = theReplacementConfig;

		ContentBaseForm theForm = mReplacementConfig.getmContentForm();
		// Without a content form this constructor assigns no chain, so mURLProcessor stays as the
		// superclass left it.
		if (theForm != null)
		{
			Integer theLastestRef = theForm.getMostRecentContentVariantRef();

			// Landing-page previews name the processor after the page and pass false; any other
			// source passes "html" or "text" with true.
			if (mReplacementConfig instanceof ContentViewHTMLReplacementConfig && ((ContentViewHTMLReplacementConfig) mReplacementConfig).getmBinarySource() == HTMLPageServlet.BinarySource.LANDING_PAGE)
			{
				LandingPages thePages = ((ContentViewHTMLReplacementConfig) theReplacementConfig).getmLandingPagesSupplier().get();
				mURLProcessor = new URLProcessorPrepareInContent(thePages.getPageName(), false, theForm);
			}
			else
			{
				mURLProcessor = new URLProcessorPrepareInContent(theLocationType == TrackedLinkLocationType.HTML ? "html" : "text", true, theForm);
			}

			mURLProcessor.appendProcessor(new URLProcessorSubscribeURL(null, theForm, theLastestRef, theBodyType, null));
			mURLProcessor.appendProcessor(new URLProcessorUnsubscribeURL(null, theForm, theBodyType, null, null));
			mURLProcessor.appendProcessor(new URLProcessorSubscriberWebsiteURL(theForm));
			mURLProcessor.appendProcessor(new URLProcessorForwardToFriendURL(theForm, null));
			mURLProcessor.appendProcessor(new URLProcessorHostedAttachmentURL(theForm, mReplacementConfig.isHandledJobFromBeforeV11()));
			mURLProcessor.appendProcessor(new URLProcessorLandingPageURL(null, theForm, theLastestRef, false));
			mURLProcessor.appendProcessor(new URLProcessorViewInBrowserURL(theForm, theLastestRef, null, false));
			mURLProcessor.appendProcessor(new URLProcessorSocialMediaSharingURL(null, theForm, theLastestRef, theBodyType, null, null));
			mURLProcessor.appendProcessor(new URLProcessorEditProfileExternallyURL(theForm));

			// The tracked-link markup for the view comes last in the chain.
			mURLProcessor.appendProcessor(new URLProcessorTrackedLinkInContentView());
		}
    }

	@NotNull
	@Override
	protected ContentTransformerResultInfo createResultInfo()
	{
		// A fresh, empty result info object for each transformer.
		return new ContentTransformerResultInfo();
	}

	/** Add the web-font links to the head element, once. */
	@Override
	protected void addAdditionalChildren(Element theElement, String theNodeName)
	{
		// The cast to the HTML config is reached only when the flag is true, which the HTML
		// constructor alone sets. The tag name is matched case-insensitively.
		if (mMustAddWebFontLinks && "head".equalsIgnoreCase(theNodeName))
		{
			FontList.addWebFontTagsToElement(mJSoupDocument, theElement, ((ContentViewHTMLReplacementConfig) mReplacementConfig).getmWebFonts(), false);
			mMustAddWebFontLinks = false;
		}
	}

	@Override
	protected void processImageSrc(Node theNode)
	{
		String theSourceURL;
		String theTargetURL;

		// Only img nodes are touched, and among them only cid: sources; http and other sources are
		// left as they are.
		if ("img".equalsIgnoreCase(theNode.nodeName()))
		{
			theSourceURL = theNode.attr("src");
			if (theSourceURL.startsWith("cid:"))
			{
				String theCID = theSourceURL.substring("cid:".length());
				ContentViewHTMLReplacementConfig theConfig = (ContentViewHTMLReplacementConfig) mReplacementConfig;
				theTargetURL = null;
				// Landing pages in PDF format get the image bytes inlined, e.g. content type
				// image/png gives "data:image/png;base64,…". A cid with no matching binary gets a
				// fixed embedded PNG instead.
				if (theConfig.getmBinarySource() == HTMLPageServlet.BinarySource.LANDING_PAGE)
				{
					LandingPages thePages = theConfig.getmLandingPagesSupplier().get();
					if (thePages.isPagePdfFormat())
					{
						HTMLBinary theBinary = thePages.getBinary(theCID);
						if (theBinary != null)
						{
							theTargetURL = "data:" + theBinary.getmContentType() + ";base64," + Base64.getEncoder().encodeToString(theBinary.getmData());
						}
						else
						{
							theTargetURL = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAAB3RJTUUH4wUYDRIcZWSMQwAAAAlwSFlzAAALEgAACxIB0t1+/AAAAARnQU1BAACxjwv8YQUAAAEwSURBVHja1VQ7boQwFAQayqRLgHZzD86Q7AGgZldCWjqo4R6bSEnOwfcCiIpDIA7w4olsBJHBS6pkpCfZnnmDH8+2pv133LNwWZx4uHxtNx5ZvLOglfjkmpvw5DgOmaZJQRBQ3/ckgDHWwEEDrcrMsm2bEG3b0hrACR1ytgzfDMOgPM9JhaIoCFqW87pmdqfrOnmeNyWlaUpRFE1zjLMsm+a+7xNykCszfMYPr+t6Sojj+LsJSZIsxgLQ8ia9yAwvIIdhWJSGXYnuhmG44KDl3EVmGIEcx3HVcF4+AC3nIpnhcW/JTdMIw+NNTUED5mX+bAq0W00BrhCUZak8NlVVCbOr8mBblkVd162agZsd7AfVbTnsuHoHlZkAvvqhbT8Oyp3JIJ6vMw9X++Xz9XfwBVdpzBMnibTbAAAAAElFTkSuQmCC";
						}
					}
				}
				// Still null for every source that is not a PDF landing page. Such images point to
				// a CIDConverter URL under mBaseURL, which is URL-decoded before being set.
				if (theTargetURL == null)
					theTargetURL = Util.decodeURLString(new HTMLPageServlet.CIDConverter(theConfig.getHTMLPage()).convertCIDToViewableURL(mBaseURL, theConfig.getmBinarySource(), theCID, false));
				theNode.attr("src", theTargetURL);
			}
		}
	}

	/**
	 * Runs the whole transformation and returns HTML or plain-text output. A
	 * MessageForUserException is rethrown wrapped in an InternalServerException.
	 */
	public String getResult() throws InternalServerException
	{
		try
		{
			processSource();
			if (mJSoupDocument != null)
			{
				// Apply all structural modifications queued to this list now. Tree walker must be agnostic of the actual node hierarchy till the end.
				for (Runnable theMod : mDocumentStructureModifications)
				{
					// Each queued edit first wraps its link in a span and then inserts the pie
					// after that span. The tree changes only here, after processSource has
					// finished walking it.
					theMod.run();
				}

				return mJSoupDocument.outerHtml();
			}
			else
			{
				// The flag passed is the inverse of placeholder highlighting, matching the
				// anchor-versus-span choice in processLink.
				return mPlainSource.toFinalResult(!mReplacementConfig.ismWithTemplatePlaceholderHighlighting());
			}
		}
		catch (MessageForUserException ex)
		{
			throw new InternalServerException(ex);
		}
	}

	/**
	 * Last processor in the chain. It adds no query parameters; it only rewrites the link markup
	 * for the preview.
	 */
	private class URLProcessorTrackedLinkInContentView extends URLProcessor
	{
		@Override
		public void applyQueryParameters(URLProcessingInfo theInfo) throws InternalServerException
		{
		}

		/**
		 * Marks up tracked links for viewing: makes them open in a new tab and, where configured, adds link highlighting and
		 * click-rate indicators.
		 */
		@Override
		protected URLProcessingInfo processLink(URLProcessingInfo theInfo)
		{
			HttpSession theSession = mReplacementConfig.getmRequest().getSession();
			NumberFormat theNF = LUIMain.getNumberFormatter(theSession);
			LUIResources theResources = LUIMain.getBundle(theSession);
			String theURLToRegisterForTracking = theInfo.getURLToRegisterForTracking();
			if (mJSoupDocument != null)
			{
				// With tracking off, every link is handled as untracked. The lookup key is the
				// tracking URL, the alias and the HTML location, with -1 as the position.
				ZLinkInfo theLinkInfo = (!mReplacementConfig.isTrackingOn()) ? null : mReplacementConfig.findLinkInfo(new ZLinkInfo(theURLToRegisterForTracking, theInfo.getAlias(), null, TrackedLinkLocationType.HTML, -1));

				if (theLinkInfo == null)
				{
					// An untracked link gets target="_blank" only when the config asks for
					// untracked links to be marked up; otherwise it is returned unchanged.
					if (((ContentViewHTMLReplacementConfig) mReplacementConfig).ismUntrackedLinksMarkedUp())
					{
						// Just make the link open in a new tab.
						theInfo.mNode.attr("target", "_blank");
					}
					return theInfo;
				}

				// It's a tracked link. Need to do 2 things;
				// 1) Add attributes that identify the fact that this is a tracked link and make it open in a new tab
				// 2) Add pie-chart if click-rate data is available.
				Node theNode = theInfo.mNode;
				// Record whether the link holds any non-image content and whether it holds any
				// image. Together they decide whether the link itself gets the highlight class.
				boolean theAnyNonImageContent = false;
				boolean thePreviousAnyImageContent = false;
				// Children are scanned only for highlighted HTML links; otherwise both flags stay
				// false.
				if (mReplacementConfig.ismWithLinkHighlighting() && mTrackedLinkLocationType == TrackedLinkLocationType.HTML)
				{
					for (Node theChild : theNode.childNodes())
					{
						if ("img".equals(theChild.nodeName()))	// Add class for checking for status of images in link.
						{
							theChild.attr("class", "L-SoftImageHighlight");
							thePreviousAnyImageContent = true;
						}
						else
						{
							// Whitespace-only text is skipped, so a link holding just an image and
							// spaces still counts as image-only.
							if (theChild instanceof TextNode && ((TextNode) theChild).text().isBlank())
								continue;
							theAnyNonImageContent = true;
						}
					}
				}

				theNode.attr("target", "_blank");	// Link opens in a new tab.
				// For example, <a><img> </a> gives the image L-SoftImageHighlight and the link no
				// class, while <a>Buy</a> or an empty link gets L-SoftLinkHighlight. Area elements
				// never get the class.
				if (!"area".equals(theNode.nodeName()) && (theAnyNonImageContent || !thePreviousAnyImageContent))
					if (mReplacementConfig.ismWithLinkHighlighting())
						theNode.attr("class", "L-SoftLinkHighlight");

				// The alias is stripped from the href. A leading '#' is replaced by the
				// subscriber-pages context, so "#/img/pic?x" becomes that context followed by
				// "/img/pic?x".
				String theHRef = Content.getURLWithoutAlias(theNode.attr("href"));
				User theUser = (User) theSession.getAttribute(User.SESSION_KEY);
				if (!theHRef.isEmpty() && theHRef.charAt(0) == '#')
					theHRef = HostedUtil.getSubscriberPagesServerContext(theUser) + theHRef.substring(1);
				theNode.attr("href", theHRef);

				ClickRates theRates = mReplacementConfig.getmClickRates();
				// Pies are queued only for anchor elements with an element parent, and only when
				// click-rate data exists.
				if ("a".equals(theNode.nodeName()) && theRates != null && theNode.parent() instanceof Element)
				{
					// The pie is inserted directly after the span that the deferred wrap puts
					// around the link.
					mDocumentStructureModifications.add(() -> {
						// Link span, pie id, pie class and top.linkAppearanceCounts[...] all use
						// mListPositionInLocation, so the page script can pair a link with its
						// pie. For position 3 this gives "MiteVikLinkID3", "MiteVikPinDivID3" and
						// "L-SoftClickRatePie3".
						theInfo.mNode.wrap("<span id='MiteVikLinkID" + theLinkInfo.mListPositionInLocation + "'></span>");
						Element thePinElement = mJSoupDocument.createElement("span");
						thePinElement.attr("id", "MiteVikPinDivID" + theLinkInfo.mListPositionInLocation);
						thePinElement.attr("class", "L-SoftClickRatePie" + theLinkInfo.mListPositionInLocation);
						thePinElement.attr("style", "cursor:pointer");

						// Special URLs such as hosted pages are shown by their display text rather
						// than the raw URL. This lookup happens only when a user is in the
						// session.
						String theURLForDisplay = theLinkInfo.mUrl;
						SpecialUrlDetails theDetails = (theUser == null) ? null : SpecialUrlDetails.fromURL(theURLForDisplay, HostedUtil.getSubscriberPagesServerContext(theUser));
						if (theDetails != null)
							theURLForDisplay = theDetails.getLinkDisplayText(theResources);

						// The script arguments are, in order: display URL, alias, formatted rate,
						// total recipients, click count, unique clicks and the appearance count. A
						// trailing true is added for special URLs.
						thePinElement.attr("data-mitevik-click-replacement", "top.showClickRateDetails('" + Util.encodeStringForJavaScript(theURLForDisplay) + "', '" +
								Util.encodeStringForJavaScript(theLinkInfo.mAlias) + "', " + theRates.getFormattedClickRateForLink(theLinkInfo) + ", '" + theNF.format(theRates.getTotalRecipientsCount()) + "', '" +
								theNF.format((long) theRates.getClickRateForLink(theLinkInfo)) + "', '" + theNF.format(theRates.getUniqueClicksForLink(theLinkInfo)) + "', top.linkAppearanceCounts[" +
								theLinkInfo.mListPositionInLocation + "]" + (theDetails != null ? ", true" : "") + "); return false;");
						// When this runs, the link's parent is the span just added by wrap, so the
						// pie lands right after the wrapped link.
						theInfo.mNode.parent().after(thePinElement);
					});
				}
				return theInfo;
			}

			else	// PLAIN text
			{
				// Plain-text image links are looked up by their image-servlet form. A cid is
				// rebuilt as "#/img/pic?t=…&j=…&i=…" from the HTML image type, the encoded job id
				// and the encoded image name.
				if (theURLToRegisterForTracking.startsWith("cid:"))	// HTML images are tracked under their equivalent image-servlet URL.
				{
					String theCID = theURLToRegisterForTracking.substring("cid:".length());
					// The prefix length to drop depends on whether the cid begins with
					// "CompactL-Soft".
					String theImageName = theCID.startsWith("CompactL-Soft") ? theCID.substring(HTMLBinaryUtil.COMPACT_PREFIX_LENGTH) : theCID.substring(HTMLBinaryUtil.CID_PREFIX_LENGTH);
					String theURL = "#/img/pic?" + Util.format("{0}={1}&{2}={3}&{4}={5}", new Object[] {"t", HostedImageServlet.ImageType.HTML_IMAGE, "j", Util.encodeURLString(mReplacementConfig.getJobId()), "i", Util.encodeURLString(theImageName)});
					theURLToRegisterForTracking = theURL;
				}
				// Only tracked plain links are rewritten; untracked ones fall through to the final
				// return unchanged.
				ZLinkInfo theLinkInfo = (!mReplacementConfig.isTrackingOn()) ? null : mReplacementConfig.findLinkInfo(new ZLinkInfo(theURLToRegisterForTracking, theInfo.getAlias(), null, TrackedLinkLocationType.PLAIN, -1));
				if (theLinkInfo != null)
				{
					// A real anchor is written only when placeholder highlighting is off;
					// otherwise the link is shown as a styled span.
					boolean theMustAddHTMLAnchorTag = !mReplacementConfig.ismWithTemplatePlaceholderHighlighting();
					boolean theLinkHighlight = mReplacementConfig.ismWithLinkHighlighting();
					ClickRates theRates = mReplacementConfig.getmClickRates();
					StringBuilder theBuilder = new StringBuilder();
					String theURL = theLinkInfo.mUrl;
					User theUser = (User) theSession.getAttribute(User.SESSION_KEY);
					SpecialUrlDetails theDetails = (theUser == null) ? null : SpecialUrlDetails.fromURL(theURL, HostedUtil.getSubscriberPagesServerContext(theUser));
					if (theDetails != null)
					{
						if (theDetails.type() == SpecialUrlType.HTML_IMAGE_DOWNLOAD)	// See comment above about related tracking
						{
							// This reads the info's original cid value, since only the local copy
							// above was rewritten to the servlet form.
							String theCID = theInfo.getURLToRegisterForTracking().substring("cid:".length());
							String theImageName = theCID.startsWith("CompactL-Soft") ? theCID.substring(HTMLBinaryUtil.COMPACT_PREFIX_LENGTH) : theCID.substring(HTMLBinaryUtil.CID_PREFIX_LENGTH);
							// Image downloads are shown with their delivery URL on the
							// subscriber-pages server. Other special URLs use the URL sent to
							// recipients.
							theURL = HostedImageServlet.getDeliveryUrl(HostedUtil.getSubscriberPagesServerContext(theUser) + "/img/pic?", mReplacementConfig.getJobId(), theImageName);
						}
						else
						{
							theURL = theInfo.getURLForRecipients();
						}
					}
					if (theMustAddHTMLAnchorTag)
					{
						// Let the link open in a new tab.
						String theEncodedURL = Util.encodeHTMLString(theURL);
						theBuilder.append("<a href=\"").append(theEncodedURL).append("\" target=\"_blank\"").append(theLinkHighlight ? " class=\"L-SoftLinkHighlight\"" : "").append((theRates != null) ? (" id=\"MiteVikLinkID" + theLinkInfo.mListPositionInLocation + "\"") : "").append('>').append(theEncodedURL).append("</a>");
						if (theRates != null)
						{
							String theAliasForDisplay = theLinkInfo.mAlias;
							if (theAliasForDisplay == null)
								theAliasForDisplay = "";
							// The pie is a div with an inline onclick. Its string arguments are
							// escaped for JavaScript and then for HTML, because they sit inside an
							// attribute. A null alias is shown as empty.
							theBuilder.append("<div id=\"").append("MiteVikPinDivID").append(theLinkInfo.mListPositionInLocation).append("\" class=\"").append("L-SoftClickRatePie").append(theLinkInfo.mListPositionInLocation).append("\" style=\"cursor:pointer\" onclick=\"top.showClickRateDetails('").append(Util.encodeHTMLString(Util.encodeStringForJavaScript(theURL))).append("', '").append(Util.encodeHTMLString(Util.encodeStringForJavaScript(theAliasForDisplay))).append("', ").append(theRates.getFormattedClickRateForLink(theLinkInfo)).append(", ").append('\'').append(theNF.format(theRates.getTotalRecipientsCount())).append("', ").append('\'').append(theNF.format((long) theRates.getClickRateForLink(theLinkInfo))).append("', ").append('\'').append(theNF.format(theRates.getUniqueClicksForLink(theLinkInfo))).append("', ").append("top.linkAppearanceCounts[").append(theLinkInfo.mListPositionInLocation).append(']').append(theDetails != null ? ", true" : "").append(")\"></div>");
						}
					}
					else
					{
						// The span shows the source URL as written in the content, not the tracked
						// URL.
						theBuilder.append(PLAIN_TEXT_LINK_SPAN_OPEN).append(Util.encodeHTMLString(theInfo.mSourceURL)).append(PLAIN_TEXT_LINK_SPAN_CLOSE);
					}
					// A copy is returned carrying the new markup as its recipient URL, so the
					// incoming info object is not changed.
					URLProcessingInfo theNewInfo = new URLProcessingInfo(theInfo);
					theNewInfo.setURLForRecipients(theBuilder.toString());
					return theNewInfo;
				}
			}
			return theInfo;
		}

		@Override
		public void appendProcessor(URLProcessor theProcessor)
		{
			// Nothing may follow this processor, so it refuses to take a successor.
			throw new UnsupportedOperationException();
		}
	}
}
