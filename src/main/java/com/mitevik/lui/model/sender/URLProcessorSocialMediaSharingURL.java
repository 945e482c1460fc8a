package com.mitevik.lui.model.sender;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.model.sysdropin.SysDropInSocialMedia;
import com.mitevik.lui.servlet.SocialMediaSharingServlet;
import com.mitevik.trk.TrackingReferenceIDs;

import java.util.regex.Matcher;

/**
 * Converts social media sharing placeholder URLs to untracked links to the sharing servlet
 * on the subscriber pages server.
 */
public class URLProcessorSocialMediaSharingURL extends URLProcessorRecipientIDAware
{
  private final TrackingReferenceIDs.BodyType mBodyType;
  private final MessageBase.ViewInBrowserURLs mViewInBrowserURLs;
  private final Integer mContentVariantRef;
  private final ContentTransformerResultInfoForDelivery mResultInfo;

  /**
   * These markers enclose the view-in-browser parameters. applyRecipientSpecificViewInBrowserURLs
   * later replaces the enclosed text per recipient.
   */
  private static final String URL_PARAMS_BEGIN_MARKER = ":::SMSPB:::";
  private static final String URL_PARAMS_END_MARKER = ":::SMSPE:::";

  public URLProcessorSocialMediaSharingURL(@Nullable String recipientIDMergeField, @NotNull MailJobPropertiesForURLProcessors job, Integer contentVariantRef,
      TrackingReferenceIDs.BodyType bodyType, MessageBase.ViewInBrowserURLs viewInBrowserURLs, ContentTransformerResultInfoForDelivery resultInfo)
  {
    super(recipientIDMergeField, job);

    mResultInfo = resultInfo;
    mBodyType = bodyType;
    mViewInBrowserURLs = viewInBrowserURLs;
    mContentVariantRef = contentVariantRef;
  }

  @Override
  public URLProcessingInfo processLink(URLProcessingInfo urlInfo) throws InternalServerException
  {
    Matcher m = SysDropInSocialMedia.PLACEHOLDER_URL_PATTERN.matcher(urlInfo.mSourceURL);
    // matches() requires the whole source URL to be the placeholder.
    if (m.matches())
    {
      urlInfo = new URLProcessingInfo(urlInfo);

      String appRef = m.group("mediaRef");
      String jobId = m.group("jobId");
      // mediaRef is parsed without a catch, so a value that is not numeric throws
      // NumberFormatException.
      int applicationRef = Integer.parseInt(appRef);
      // Links for sharing by email do not count as social sharing links
      if (mResultInfo != null && applicationRef != SocialMediaApplicationType.EMAIL.mRef)
        mResultInfo.setSocialSharingURLFound(true);
      urlInfo.setSocialMediaApplicationRef(applicationRef);
      
      StringBuilder urlForRecipients = new StringBuilder(SysDropInSocialMedia.getSharingURL(jobId, mContentVariantRef, applicationRef, mBodyType));
      // The path from viewInBrowserURLs is used when present. Otherwise the job's view-in-browser
      // path for this variant is used.
      String vibURL = mViewInBrowserURLs != null ? mViewInBrowserURLs.mVibIDPath : mJob.getViewInBrowserPath(mContentVariantRef);

      // Insert the content variant reference before the last path segment
      int lastSlashPos = vibURL.lastIndexOf('/');
      // vibURL must contain '/' or substring fails. For example, "/a/b" with variant 3 becomes
      // "/a_3/b".
      vibURL = vibURL.substring(0, lastSlashPos) +"_"+ mContentVariantRef + vibURL.substring(lastSlashPos);

      if (mViewInBrowserURLs != null)
      {
        // Leave a marker to apply recipient specific merging by URL parameters
        urlForRecipients.append(URL_PARAMS_BEGIN_MARKER)
                        .append(mViewInBrowserURLs.getUrlParameters(false, true))
                        .append(URL_PARAMS_END_MARKER);
        // In this branch the first character of the path is dropped before encoding, and no ".vib"
        // is appended.
        urlForRecipients.append('&').append(SocialMediaSharingServlet.ShareUrlParam.URL_REF.mName).append('=').append(Util.encodeURLString(vibURL.substring(1)));
      }
      else
      {
        // Without recipient-specific parameters, the encoded path gets ".vib" appended after
        // encoding.
        urlForRecipients.append('&').append(SocialMediaSharingServlet.ShareUrlParam.URL_REF.mName).append('=').append(Util.encodeURLString(vibURL)).append(".vib");
      }

      // The recipient ID is "0" followed by a URL-encoded merge of the recipient field. For
      // example, field "ID" gives "=0&*URLENCODE(&ID;);".
      urlForRecipients.append('&')
        .append(SocialMediaSharingServlet.ShareUrlParam.RECIPIENT_ID.mName)
        .append('=')
        .append("0")
        .append("&*URLENCODE(")
        .append(mRecipientIDMergeField)
        .append(");");

      // The result is prefixed with the owner's subscriber pages context and is never tracked.
      urlInfo = urlInfo.setURLForRecipients(HostedUtil.getSubscriberPagesServerContext(mJob.getmOwner()) + urlForRecipients)
                       .setTracked(false);
    }

    return urlInfo;
  }

  /**
   * The sharing URL built by processLink already carries all its parameters and is not tracked,
   * so no query parameters are added.
   */
  @Override
  public void applyQueryParameters(URLProcessingInfo urlInfo) throws InternalServerException
  {
  }

  /**
   * Applies the recipient-specific view-in-browser URL parameters enclosed between the sharing URL markers.
   *
   * @param urlForRecipients the URL to process
   * @param urlParametersForRecipients the URL parameters to process
   * @param genericViews the generic view-in-browser URLs
   * @param recipientViews the recipient-specific view-in-browser URLs
   */
  public static void applyRecipientSpecificViewInBrowserURLs(@Nullable StringBuilder urlForRecipients, @Nullable StringBuilder urlParametersForRecipients,
      @NotNull MessageBase.ViewInBrowserURLs genericViews, @NotNull MessageBase.ViewInBrowserURLs recipientViews)
  {
    // The final true is passed through together with this class's markers.
    applyRecipientSpecificViewInBrowserURLs(urlForRecipients, urlParametersForRecipients,
        genericViews, recipientViews, URL_PARAMS_BEGIN_MARKER, URL_PARAMS_END_MARKER, true);
  }
}
