/*
 * Rewrites a subscribe placeholder URL, by sublist or by container, into subscription page URLs,
 * and flags the optional result info that one was found. processLink tries the list pattern first
 * and falls back to the container pattern. The tracking base URL gets an mContainer and mOwner
 * query, plus mListId for the list form. The recipient URL also carries a d parameter of
 * conversion data built from the job ID, content variant, recipient ID merge field and body type,
 * with email as the application. applyQueryParameters passes the same conversion data as a d entry
 * inside a passMap JSON parameter.
 */
package com.mitevik.lui.model.sender;

import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.model.sysdropin.SysDropInSubscribeURL;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.trk.TrackingReferenceIDs;

import java.util.regex.Matcher;

/**
 * Converts subscribe placeholder URLs (by list or by container) to subscription page URLs
 * carrying the conversion data.
 */
public class URLProcessorSubscribeURL extends URLProcessorRecipientIDAware
{
  private final TrackingReferenceIDs.BodyType mBodyType;
  private final ContentTransformerResultInfo mResultInfo;
  private final Integer mContentVariantRef;

  public URLProcessorSubscribeURL(@Nullable String recipientIDMergeField, @NotNull MailJobPropertiesForURLProcessors job, Integer contentVariantRef,
                                  TrackingReferenceIDs.BodyType bodyType, ContentTransformerResultInfo resultInfo)
  {
    super(recipientIDMergeField, job);

    mResultInfo = resultInfo;
    mBodyType = bodyType;
    mContentVariantRef = contentVariantRef;
  }

  @Override
  public URLProcessingInfo processLink(URLProcessingInfo urlInfo)
  {
    Matcher m = SysDropInSubscribeURL.PLACEHOLDER_LIST_URL_PATTERN.matcher(urlInfo.mSourceURL);
    // Records which pattern matched, since only the list pattern's match is read for a list group.
    boolean usesSublistID = m.find();
    if (!usesSublistID)
    {
      // m is replaced, so the owner and container groups read below come from whichever pattern
      // matched.
      m = SysDropInSubscribeURL.PLACEHOLDER_CONTAINER_URL_PATTERN.matcher(urlInfo.mSourceURL);
      if (!m.find())
        return urlInfo;
    }

    if (mResultInfo != null)
      mResultInfo.setSubscribeURLFound(true);

    urlInfo = new URLProcessingInfo(urlInfo);

    CacheScope owner = CacheScope.decodeCacheScope(m.group("owner"));
    String container  = m.group("container");
    String query;

    if (usesSublistID)
    {
      String list = m.group("list");

      query = "?mContainer=" + container
            + "&mOwner=" + CacheScope.encodeCacheScope(owner)
            + "&mListId=" + list;
    }
    else
    {
      query = "?mContainer=" + container
            + "&mOwner=" + CacheScope.encodeCacheScope(owner);
    }

    // getSubscribeBaseURL gets false for the tracking URL and true for the recipient URL; the
    // tracking URL has no d parameter.
    urlInfo.setURLToRegisterForTracking(SysDropInSubscribeURL.getSubscribeBaseURL(owner, false) + query);

    // The conversion data object becomes text by string concatenation, built with the same fixed
    // arguments as in applyQueryParameters.
    String zQuery = query + "&d=" + new SysDropInSubscribeURL.ZSocialSharingConversionDataValues(mJob.getmID(), mContentVariantRef,
        mRecipientIDMergeField, 0, SocialMediaApplicationType.EMAIL.mRef, mBodyType);

    String URLForRecipients = SysDropInSubscribeURL.getSubscribeBaseURL(owner, true) + zQuery;

    return urlInfo.setURLForRecipients(URLForRecipients);
  }

  /**
   * Passes the conversion data through as a passMap parameter.
   */
  @Override
  public void applyQueryParameters(URLProcessingInfo urlInfo) throws InternalServerException
  {
    JSONObject mergeReplacementValues = new JSONObject();
    try
    {
      SysDropInSubscribeURL.ZSocialSharingConversionDataValues jd = new SysDropInSubscribeURL.ZSocialSharingConversionDataValues(mJob.getmID(),
        mContentVariantRef, mRecipientIDMergeField, 0, SocialMediaApplicationType.EMAIL.mRef, mBodyType);
      // org.json's put declares JSONException; it is rethrown below as an InternalServerException.
      mergeReplacementValues.put("d", jd);
    }
    catch (JSONException e)
    {
      throw new InternalServerException(e);
    }

    // The JSON object is encoded by encodeJSONForURL and set as the pass-through suffix after
    // &passMap=.
    urlInfo.setPassThroughParametersSuffix("&passMap=" + ContentTransformationUtil.encodeJSONForURL(mergeReplacementValues));
  }
}
