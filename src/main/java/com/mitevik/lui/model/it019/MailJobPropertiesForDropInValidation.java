/*
 * Declares the read-only view of a mail job that drop-in validation reads: owner, ID and state,
 * content text and HTML with binaries keyed by content ID, drop-in tags, unsubscribe link and
 * landing pages, recipient headers and sources, and sender addresses. An implementation must
 * supply every getter except getListInfoProvider, which has a default.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.recipients.model.it019.Headers;

import java.util.Collection;
import java.util.Hashtable;

public interface MailJobPropertiesForDropInValidation
{  
   /**
    * May return null, as the annotation marks, so callers must check before use.
    */
   public @Nullable CacheScope getmOwner();
   
   public String getmID();

   public StateType getJobState();
   
   // Opening and closing tags
   public String getContentDropInOpeningTag();
   public String getContentDropInClosingTag();
   
   public boolean isContentHTML();
   
   public String getContentHTMLCode();
   /**
    * Looks up one binary by content ID; getContentBinaryCIDs lists the IDs available.
    */
   public HTMLBinary getContentHTMLBinary(String cid);
   public Collection<String> getContentBinaryCIDs();
   
   public String getContentAltText();
   public String getContentPlainText();
   
   public Hashtable<String, HTMLBinary> getContentHTMLBinariesForReplacedDropIns();
   
   public Integer getContentUnsubscribeLinkRef();
   public LandingPages getContentLandingPages();
   
   public Headers getRecipientsHeaders();
   
   public ListContainer getRecipientsDataset()
   throws InternalServerException, ListContainer.DatasetNotFoundException, ZXObjectStoreException;   
   
   /**
    * Defaults to null, so an implementation that does not override it offers no list info
    * provider.
    */
   public default CustomizationInfoProvider getListInfoProvider(){ return null; }
   
   public HostedListBase getRecipientsHostedList()
   throws ZXObjectStoreException, HostedListBase.ListNotFoundException, InternalServerException;
   
   public String getRecipientsListservListName();
   
   public String getSenderAddress();
   public String getSenderReplyToAddress();
}
