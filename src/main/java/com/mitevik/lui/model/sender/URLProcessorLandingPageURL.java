/*
 * Rewrites a landing-page placeholder URL into the page's URL for recipients, plus a parameterless
 * URL registered for tracking. The recipient URL's parameters come from the page ID, the job, the
 * recipient ID merge field and the content variant. processLink parses the page ID from the
 * whole-URL match, stores it in mLandingPageId and looks the page up in the job's landing pages.
 * applyQueryParameters reuses that stored ID, so it relies on processLink having run first for the
 * same link.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.servlet.LandingPageServlet;

import java.util.regex.Matcher;

/**
 * Converts landing page placeholder URLs to links to the landing page on the pages server,
 * including the recipient ID merge field in the URL parameters.
 */
public class URLProcessorLandingPageURL extends URLProcessorRecipientIDAware
{
  /**
   * Set by each processLink that parses a page ID and read by applyQueryParameters; it stays 0
   * until then.
   */
  private int mLandingPageId;
  private final Integer mContentVariantRef;
  /**
   * Chooses between a user-facing error and leaving the link untouched when the page is unknown.
   */
  private final boolean mLandingPageMustExist;

  public URLProcessorLandingPageURL(@Nullable String recipientIDMergeField, @NotNull MailJobPropertiesForURLProcessors job, Integer contentVariantRef,
                                    boolean landingPageMustExist)
  {
    super(recipientIDMergeField, job);
    mContentVariantRef = contentVariantRef;
    mLandingPageMustExist = landingPageMustExist;
  }
 
  @Override
  public void applyQueryParameters(URLProcessingInfo urlInfo)
  {
    // These are the same parameters processLink appends after ?, here prefixed with & so they
    // extend an existing query.
    String queryParametersSuffix = "&" + LandingPageServlet.getLandingPageParameters(mLandingPageId, mJob, mRecipientIDMergeField, mContentVariantRef);

    urlInfo.setQueryParametersSuffix(queryParametersSuffix);
  }

  @Override
  public URLProcessingInfo processLink(URLProcessingInfo urlInfo) throws MessageForUserException, ContentTransformerBase.DoNotProcessLinkException
  {
    Matcher m = LandingPageServlet.PLACEHOLDER_URL_PATTERN.matcher(urlInfo.mSourceURL);
    if (!m.matches())
      return urlInfo;

    try
    {
      // A pageid that is not a number or is outside int range ends as the unknown-landing-page
      // error.
      mLandingPageId = Integer.parseInt(m.group("pageid"));
    }
    catch (NumberFormatException nfex)
    {
      throw new MessageForUserException("app.err.unknownLandingPage");
    }

    LandingPages lps = mJob.getContentLandingPages(); // may be null
    LandingPages.Page page = lps == null ? null : lps.getPage(mLandingPageId);
    // A null landing page collection is handled the same way as a page missing from it.
    if (page == null)
    {
      if (mLandingPageMustExist)
      {
        throw new MessageForUserException("app.err.unknownLandingPage");
      }
      else
      {
        // Missing landing pages are tolerated: leave the link unchanged.
        throw new ContentTransformerBase.DoNotProcessLinkException();
      }
    }

    urlInfo = new URLProcessingInfo(urlInfo);

    // The page's pdfFormat flag goes to both URL builders; the recipient URL is the base, then ?,
    // then the landing page parameters.
    String landingPageURLForRecipients      = LandingPageServlet.getLandingPageUrlWithoutParametersForRecipients(mLandingPageId, page.pdfFormat(), mJob) + "?";
    landingPageURLForRecipients += LandingPageServlet.getLandingPageParameters(mLandingPageId, mJob, mRecipientIDMergeField, mContentVariantRef);

    String landingPageURLToRegisterForTracking  = LandingPageServlet.getLandingPageUrlWithoutParametersForTracking(mLandingPageId, page.pdfFormat(), mJob.getmID());

    urlInfo.setURLForRecipients(landingPageURLForRecipients);

    return urlInfo.setURLToRegisterForTracking(landingPageURLToRegisterForTracking);
  }
}
