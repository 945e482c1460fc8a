/*
 * Forwards every MailJobPropertiesForDropInValidation call unchanged to one delegate fixed at
 * construction, returning its result and passing its declared exceptions through. A subclass that
 * overrides some getters keeps the rest delegated to the same object.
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

/**
 * Delegates all calls to the wrapped properties.
 */
public class MailJobPropertiesForDropInValidationWrapper
implements MailJobPropertiesForDropInValidation
{
   /**
    * Set once and never null-checked; a null delegate makes the first forwarded call throw
    * NullPointerException.
    */
   private final MailJobPropertiesForDropInValidation mDelegate; 
   
   public MailJobPropertiesForDropInValidationWrapper(MailJobPropertiesForDropInValidation delegate)
   {
      mDelegate = delegate;
   }

   /**
    * Keeps the delegate's nullable contract, so a null owner is passed through as is.
    */
   public @Nullable CacheScope getmOwner()
   {
      return mDelegate.getmOwner();
   }

   public String getmID()
   {
      return mDelegate.getmID();
   }

   public StateType getJobState()
   {
      return mDelegate.getJobState();
   }

   public String getContentDropInOpeningTag()
   {
      return mDelegate.getContentDropInOpeningTag();
   }

   public String getContentDropInClosingTag()
   {
      return mDelegate.getContentDropInClosingTag();
   }


   public Integer getContentUnsubscribeLinkRef()
   {
      return mDelegate.getContentUnsubscribeLinkRef();
   }

   public boolean isContentHTML()
   {
      return mDelegate.isContentHTML();
   }

   public String getContentHTMLCode()
   {
      return mDelegate.getContentHTMLCode();
   }

   /**
    * The cid goes to the delegate unchanged, so lookups behave exactly as the delegate defines
    * them.
    */
   public HTMLBinary getContentHTMLBinary(String cid)
   {
      return mDelegate.getContentHTMLBinary(cid);
   }

   public Collection<String> getContentBinaryCIDs()
   {
      return mDelegate.getContentBinaryCIDs();
   }

   public String getContentAltText()
   {
      return mDelegate.getContentAltText();
   }

   public String getContentPlainText()
   {
      return mDelegate.getContentPlainText();
   }

   public Hashtable<String, HTMLBinary> getContentHTMLBinariesForReplacedDropIns()
   {
      return mDelegate.getContentHTMLBinariesForReplacedDropIns();
   }

   public LandingPages getContentLandingPages()
   {
      return mDelegate.getContentLandingPages();
   }

   public Headers getRecipientsHeaders()
   {
      return mDelegate.getRecipientsHeaders();
   }

   /**
    * Checked exceptions from the delegate propagate without wrapping.
    */
   public ListContainer getRecipientsDataset() 
   throws InternalServerException, ListContainer.DatasetNotFoundException, ZXObjectStoreException
   {
      return mDelegate.getRecipientsDataset();
   }

   /**
    * Forwards explicitly instead of inheriting the interface default, so a delegate that supplies
    * a provider is honoured rather than the wrapper returning null.
    */
   public CustomizationInfoProvider getListInfoProvider()
   {
      return mDelegate.getListInfoProvider();
   }

   /**
    * As with the dataset getter, errors from the delegate's list lookup reach the caller
    * unchanged.
    */
   public HostedListBase getRecipientsHostedList() 
   throws ZXObjectStoreException, HostedListBase.ListNotFoundException, InternalServerException
   {
      return mDelegate.getRecipientsHostedList();
   }

   public String getRecipientsListservListName()
   {
      return mDelegate.getRecipientsListservListName();
   }

   public String getSenderAddress()
   {
      return mDelegate.getSenderAddress();
   }

   public String getSenderReplyToAddress()
   {
      return mDelegate.getSenderReplyToAddress();
   }
}
