package com.mitevik.lui.model.it019;

import java.util.TreeMap;

/**
 * Provides read-only access to the mail job properties needed by URL processors.
 */
public interface MailJobPropertiesForURLProcessors extends MailJobPropertiesForDropInValidation
{
   public Integer getMostRecentContentVariantRef();
   
   /**
    * Returning a TreeMap keeps the attachments ordered by key.
    */
   public TreeMap<String, HostedAttachment> getContentHostedAttachments();
   
   public boolean isContentDropInsEnabled();
   
   // These two are for the "view in browser" feature.
   public String getViewInBrowserURL();
   /**
    * Unlike the URL, the path depends on a drop-in variant reference.
    */
   public String getViewInBrowserPath(Integer dropInVariantRef);
   
   String getActionTrackingCookieInfo();
}
