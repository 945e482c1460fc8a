/*
 * Rewrites a link whose source URL contains the forward-to-friend placeholder into an untracked
 * link to forwardToFriend.html on the owner's subscriber pages server, and flags the optional
 * result info that such a link occurred. processLink takes the container and owner groups from the
 * placeholder match and adds a test flag when the job is a test-send wrapper. It then appends a d
 * parameter holding the forward-to-friend data drop-in. applyQueryParameters adds nothing.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.form.TestSendWrapperBase;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInForwardToFriendURL;

import java.util.regex.Matcher;

/**
 * Converts Forward-To-Friend placeholder URLs to links targeting a service page on the
 * subscriber pages server. These links are not tracked.
 */
public class URLProcessorForwardToFriendURL extends URLProcessorJobAware
{
  /**
   * Optional sink for flags about what the content contained; when null, nothing is recorded.
   */
  private final ContentTransformerResultInfoForDelivery mResultInfo ;

  public URLProcessorForwardToFriendURL(@NotNull MailJobPropertiesForURLProcessors job
                                       , ContentTransformerResultInfoForDelivery resultInfo)
  {
    super(job);
    mResultInfo = resultInfo;
  }

  @Override
  public URLProcessingInfo processLink(URLProcessingInfo urlInfo) throws MessageForUserException
  {
    Matcher m = SysDropInForwardToFriendURL.PLACEHOLDER_URL_PATTERN.matcher(urlInfo.mSourceURL);

    if (m.find())
    {
      if (mResultInfo != null)
        mResultInfo.setForwardToFriendURLFound(true);

      // urlInfo is replaced by a new instance built from it before any setter runs, so the changes
      // below go to that instance.
      urlInfo = new URLProcessingInfo(urlInfo);

      // The owner is decoded and then encoded again, so the mOwner value is whatever
      // encodeCacheScope produces rather than the raw matched text.
      CacheScope owner = CacheScope.decodeCacheScope(m.group("owner"));

      // Only when mJob is a TestSendWrapperBase does the query end with a bare &test flag.
      String query = "?mContainer=" + m.group("container")
                   + "&mOwner=" + CacheScope.encodeCacheScope(owner)
                   + (mJob instanceof TestSendWrapperBase ? "&test" : "");

      String urlBase = HostedUtil.getSubscriberPagesServerProtocolAndHost(owner) + "/list/forwardToFriend.html";

      // The d parameter is the forward-to-friend data drop-in name, written between the job's own
      // opening and closing drop-in tags.
      String URLForRecipients = urlBase + query + "&d=" + mJob.getContentDropInOpeningTag() + SysDropIn.FORWARD_TO_FRIEND_DATA.mName + mJob.getContentDropInClosingTag();

      urlInfo = urlInfo.setURLForRecipients(URLForRecipients).setTracked(false);
    }

    return urlInfo;
  }

  /**
   * No query parameters are added to these URLs.
   */
  @Override
  public void applyQueryParameters(URLProcessingInfo urlInfo) throws InternalServerException
  {
  }
}
