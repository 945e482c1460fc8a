/*
 * Turns a source URL that fully matches the cid: pattern into a hosted image URL built from the
 * job ID and the image ID. The image ID is the cid group with a fixed-length prefix cut off. Its
 * t, j and i query is appended both to a relative #/img/pic path registered for tracking and to
 * the owner's hosted image base URL given to recipients. Links on img elements are marked
 * untracked.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.util.regex.Matcher;

/**
 * Converts cid: image URLs to hosted image URLs.
 */
public class URLProcessorHostedImageUrl extends URLProcessorJobAware
{
  public URLProcessorHostedImageUrl(@NotNull MailJobPropertiesForURLProcessors job)
  {
    super(job);
  }

  @Override
  public URLProcessingInfo processLink(URLProcessingInfo inputURLInfo)
  {
    Matcher m = HostedImageServlet.CID_URL_PATTERN.matcher(inputURLInfo.mSourceURL);

    // matches() requires the whole source URL to fit the pattern, unlike the find() used by the
    // forward-to-friend and attachment processors.
    if (m.matches())
    {
      URLProcessingInfo resultURLInfo = new URLProcessingInfo(inputURLInfo);

      // Images in 'img' elements are not tracked
      if (resultURLInfo.mNode != null && "img".equals(resultURLInfo.mNode.nodeName()))
        resultURLInfo.setTracked(false);

      String imageID = m.group("cid");
      // The prefix is removed by length only: the compact prefix length is used for IDs starting
      // with CompactL-Soft, and the cid prefix length for all others.
      if (imageID.startsWith("CompactL-Soft"))
        imageID = imageID.substring(HTMLBinaryUtil.COMPACT_PREFIX_LENGTH);
      else
        imageID = imageID.substring(HTMLBinaryUtil.CID_PREFIX_LENGTH);

      // The job ID and image ID are URL-encoded; the image type is inserted as Util.format renders
      // it.
      String query = Util.format("{0}={1}&{2}={3}&{4}={5}", new Object[]{
          "t", HostedImageServlet.ImageType.HTML_IMAGE,
          "j", Util.encodeURLString(mJob.getmID()),
          "i", Util.encodeURLString(imageID)});
      
      String URLToRegisterForTracking = "#/img/pic?" + query;
      String URLForRecipients         = HostedImageServlet.getBaseUrl(mJob.getmOwner()) + query;

      return resultURLInfo.setURLToRegisterForTracking(URLToRegisterForTracking).setURLForRecipients(URLForRecipients);
    }
    return inputURLInfo;
  }

  /**
   * No query parameters are added to these URLs.
   */
  @Override
  public void applyQueryParameters(URLProcessingInfo urlInfo) throws InternalServerException 
  {
  }
}
