package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form for subscribing from the outside with an address and a *LISTSERV* password.
 */
public class OutsideSubscribeWithListservPasswordForm extends ListBaseForm implements CustomizableListAwareForm {

   /** Form ID */
   public static final String NAME = "subscribeWithListservPasswordForm";

   private String mAddress;
   private String mPassword;
   /**
    * -1 means no subscriber is known.
    */
   private long mSubscriberSeqNo = -1;

   /** Indicates, if two step subscription is required. */
   private boolean mTwoStepSubscription;

   /** Indicates, that the session was invalid. */
   private boolean mSessionWasInvalid;


   public OutsideSubscribeWithListservPasswordForm() {
      super(null);
      // Struts builds the form through this constructor, and only this one sets the flag. The
      // other constructor leaves it false.
      mSessionWasInvalid = true;
   }

   public OutsideSubscribeWithListservPasswordForm(final ListContainer theContainer, final HostedListBase mList) {
      super(mList);

      // The two-step requirement is fixed at construction, from the list if one is given, else
      // from the container.
      if (mList != null) {
         mTwoStepSubscription = HostedUtil.checkIfListRequiresTwoSteps(mList, theContainer);
      } else {
         mTwoStepSubscription = HostedUtil.checkIfContainerRequiresTwoSteps(theContainer);
      }
   }

   @Override
   public void setmListId(final String theListId) {
      // an empty list id means no list customization
      if (theListId.isEmpty()) {
         // An empty id clears the customization instead of being passed to the base form.
         initListCustomizationId(null);
      } else {
         super.setmListId(theListId);
      }
   }

   public boolean ismTwoStepSubscription() {
      return mTwoStepSubscription;
   }

   public boolean ismSessionWasInvalid() {
      return mSessionWasInvalid;
   }

   /**
    * Just resets this form.
    *
    * @param mapping The actions mapping.
    * @param request The request.
    */
   @Override
   public void reset(final ActionMapping mapping, final HttpServletRequest request) {
      super.reset(mapping, request);

      // Only the password is cleared; the address and the sequence number survive a reset.
      mPassword = null;
   }

   /**
    * Sets the address
    *
    * @param address the address
    */
   public void setmAddress(final String address) {
      mAddress = address;
   }

   /**
    * Gets the address.
    *
    * @return the address
    */
   public String getmAddress() {
      return mAddress;
   }

   /**
    * Sets the password
    *
    * @param password the password
    */
   public void setmPassword(final String password) {
      mPassword = password;
   }

   /**
    * Gets the password.
    *
    * @return the password
    */
   public String getmPassword() {
      return mPassword;
   }

   /**
    * Gets the subscriber seq no
    *
    * @return the subscriber seq no
    */
   public long getmSubscriberSeqNo() {
      return mSubscriberSeqNo;
   }

   /**
    * Sets the subscriber seq no
    *
    * @param pSubscriberSeqNo the subscriber seq no
    */
   public void setmSubscriberSeqNo(final long pSubscriberSeqNo) {
      mSubscriberSeqNo = pSubscriberSeqNo;
   }
}
