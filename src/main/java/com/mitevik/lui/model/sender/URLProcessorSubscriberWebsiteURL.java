/*
 * Rewrites a subscriber-website placeholder URL into a link to area.html on the owner's subscriber
 * pages server. The container and owner from the match form the query. The tracking URL is the
 * relative #/area.html with that query. The recipient URL also gets an mAddress parameter holding
 * the &*URLENCODE(&*TO;); expression. applyQueryParameters passes the same expression as mAddress
 * inside a passMap JSON parameter.
 */
package com.mitevik.lui.model.sender;

import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.model.sysdropin.SysDropInSubscriberWebsiteURL;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;

import java.util.regex.Matcher;

/**
 * Converts subscriber website placeholder URLs to links to the area page
 * on the subscriber pages server.
 */
public class URLProcessorSubscriberWebsiteURL extends URLProcessorJobAware
{
  public URLProcessorSubscriberWebsiteURL(@NotNull MailJobPropertiesForURLProcessors job)
  {
    super(job);
  }

  @Override
  public URLProcessingInfo processLink(URLProcessingInfo urlInfo) throws MessageForUserException
  {
    Matcher m = SysDropInSubscriberWebsiteURL.PLACEHOLDER_URL_PATTERN.matcher(urlInfo.mSourceURL);

    if (m.find())
    {
      urlInfo = new URLProcessingInfo(urlInfo);

      CacheScope owner = CacheScope.decodeCacheScope(m.group("owner"));
      String query = "?mContainer=" + m.group("container")
                   + "&mOwner=" + CacheScope.encodeCacheScope(owner);

      // Registered before mAddress is appended, so the tracking URL carries only mContainer and
      // mOwner.
      urlInfo.setURLToRegisterForTracking("#/area.html" + query);

      // For example, ?mContainer=C&mOwner=O becomes
      // ?mContainer=C&mOwner=O&mAddress=&*URLENCODE(&*TO;);.
      query += "&mAddress=&*URLENCODE(&*TO;);";
      String queryForRecipients = HostedUtil.getSubscriberPagesServerContext(owner) + "/area.html" + query;

      urlInfo = urlInfo.setURLForRecipients(queryForRecipients);
    }

    return urlInfo;
  }

  /**
   * Passes the recipient's address through as a passMap parameter.
   */
  @Override
  public void applyQueryParameters(URLProcessingInfo urlInfo) throws InternalServerException
  {
    JSONObject mergeReplacementValues = new JSONObject();

    try
    {
      // The expression is stored as literal text, the same string processLink appends to the
      // recipient URL.
      mergeReplacementValues.put("mAddress", "&*URLENCODE(&*TO;);");
    }
    catch (JSONException e)
    {
      throw new InternalServerException(e);
    }

    urlInfo.setPassThroughParametersSuffix("&passMap=" + ContentTransformationUtil.encodeJSONForURL(mergeReplacementValues));
  }
}
