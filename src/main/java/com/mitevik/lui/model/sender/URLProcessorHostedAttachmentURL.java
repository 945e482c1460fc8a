/*
 * Replaces a hosted-attachment placeholder URL with the download URL of the named attachment from
 * the job's content. The name group of the placeholder match is looked up in the job's attachment
 * map. A missing map or a missing name stops processing with a user-facing unknown-attachment
 * error. Unless the processor was built for a job handled before V11, the tracking variant of the
 * download URL is registered as well.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.servlet.HostedAttachmentServlet;

import java.util.TreeMap;
import java.util.regex.Matcher;

/**
 * Generates attachment download links for hosted attachment placeholder URLs.
 */
public class URLProcessorHostedAttachmentURL extends URLProcessorJobAware
{
  /**
   * When true, only the recipient download URL is set and no tracking URL is registered.
   */
  private boolean mHandledJobFromBeforeV11;

  public URLProcessorHostedAttachmentURL(@NotNull MailJobPropertiesForURLProcessors job, boolean handledJobFromBeforeV11)
  {
    super(job);
    mHandledJobFromBeforeV11 = handledJobFromBeforeV11;
  }

  @Override
  public URLProcessingInfo processLink(URLProcessingInfo urlInfo) throws MessageForUserException
  {
    Matcher m = HostedAttachment.PLACEHOLDER_URL_PATTERN.matcher(urlInfo.mSourceURL);

    if (m.find())
    {
      String name = m.group("name");
      TreeMap<String, HostedAttachment> hostedAttachments = mJob.getContentHostedAttachments();
      // A null map and a name missing from the map report the same message key.
      if (hostedAttachments == null)
        throw new MessageForUserException("app.err.unknownHostedAttachment");
      HostedAttachment hostedAttachment = hostedAttachments.get(name);
      if (hostedAttachment == null)
        throw new MessageForUserException("app.err.unknownHostedAttachment");

      urlInfo = new URLProcessingInfo(urlInfo);
      // false selects the download URL given to recipients; true, used below, selects the variant
      // registered for tracking.
      urlInfo.setURLForRecipients(HostedAttachmentServlet.getDownloadUrl(hostedAttachment, mJob, false));

      if (!mHandledJobFromBeforeV11)
      {
        // Register the tracking variant of the download URL as well.
        urlInfo.setURLToRegisterForTracking(HostedAttachmentServlet.getDownloadUrl(hostedAttachment, mJob, true));
      }
    }

    return urlInfo;
  }

  /**
   * No query parameters are added to these URLs.
   */
  @Override
  public void applyQueryParameters(URLProcessingInfo urlInfo)
  {
  }
}
