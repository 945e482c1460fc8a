/*
 * Holds the editable state for one condition of the form "subscriber is in / is not in segment X",
 * inside a base-segment group. modelToView takes the segment sequence number and the segment from
 * the parent group view. It builds the segment's full path name and two select options whose
 * values match the negation flag. It reads that flag from the model condition when the condition
 * has the matching type. viewToModel looks the segment up again in the hosted list. It returns a
 * new condition with a freshly assigned sequence number, or throws
 * SegmentNoLongerAvailableException if the segment is gone.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterBaseSegmentCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;

import java.util.Vector;

public class SubscribersFilterBaseSegmentConditionViewData extends SubscribersFilterConditionViewData {

   /**
    * Stays -1 until modelToView copies the parent's base-segment sequence number.
    */
   private long mSegmentSeqNo = -1;
   private boolean mNegated;
   private Vector<HTMLSelectOption> mAvailableBooleanOptions;
   private String mSegmentFullName;

   public SubscribersFilterBaseSegmentConditionViewData(SubscribersFilterConditionGroupViewData pParentViewData, SubscribersFilterCondition pCondition) throws InternalServerException {
      super(pParentViewData);
      
      // The parent view must be a SubscribersFilterBaseSegmentConditionGroupViewData, because
      // modelToView casts it.
      modelToView(pCondition);
   }

   @Override
   public boolean isValueSupplied() {
      return true;
   }

   @Override
   public void resetValue() {
      mNegated = false;
   }

   @Override
   public void modelToView(SubscribersFilterCondition pCondition) throws InternalServerException {
      super.modelToView(pCondition);
      
      SubscribersFilterBaseSegmentConditionGroupViewData tParentView = (SubscribersFilterBaseSegmentConditionGroupViewData) mParentViewData;
      
      mSegmentSeqNo = tParentView.getBaseSegmentSeqNo();
      SubscriberListSegment tBaseSegment = tParentView.getBaseSegment();
      
      // On this early return the full name and the options stay unset and the negation flag is
      // false. viewToModel will then throw with a null name.
      if (tBaseSegment == null) {
         // the segment was deleted in the meanwhile
         resetValue();
         return;
      }
      
      mSegmentFullName = tBaseSegment.getFullPathName((HostedListBase) mParentViewData.getHostedObject(), mSegmentSeqNo);
      
      mAvailableBooleanOptions = new Vector<>();
      // The option values equal mNegated. The value "false" (not negated) is labelled "is in
      // segment" and "true" is labelled "is not in segment".
      mAvailableBooleanOptions.add(new HTMLSelectOption("false", Util.format(mBundle, "hosted/subscribersList.msg.isInSegment", new Object[] { mSegmentFullName })));
      mAvailableBooleanOptions.add(new HTMLSelectOption("true", Util.format(mBundle, "hosted/subscribersList.msg.isNotInSegment", new Object[] { mSegmentFullName })));

      // A null condition also fails instanceof, so a new condition starts as not negated.
      if (!(pCondition instanceof SubscribersFilterBaseSegmentCondition)) {
         resetValue();
         return;
      }
      
      SubscribersFilterBaseSegmentCondition tBaseSegmentCondition = (SubscribersFilterBaseSegmentCondition) pCondition;
      mNegated = tBaseSegmentCondition.isNegated();
   }

   @Override
   public SubscribersFilterBaseSegmentCondition viewToModel(int pIndex) throws SubscriberListSegment.SegmentNoLongerAvailableException {
      
      // The new sequence number is assigned before the segment lookup, so this happens even when
      // the lookup throws.
      assignNewConditionSeqNo();
      
      HostedListBase tRoot = (HostedListBase) mParentViewData.getHostedObject();
      
      SubscriberListSegment tBaseSegment = tRoot.getSubscriberListSegment(mSegmentSeqNo);
      if (tBaseSegment == null) {
         throw new SubscriberListSegment.SegmentNoLongerAvailableException(mSegmentFullName);
      }
      
      // The path name is recomputed from the current hosted list rather than taken from the name
      // cached by modelToView.
      return new SubscribersFilterBaseSegmentCondition(
            getConditionSeqNo(), 
            mSegmentSeqNo, 
            tBaseSegment.getFullPathName(tRoot, mSegmentSeqNo),
            mNegated);
   }

   @Override
   public boolean isBaseSegmentFilter() {
      return true;
   }

   @Override
   public String getConditionIntro() {
      return mBundle.getString("hosted/subscribersList.msg.subscriber");
   }

   @Override
   public void doAfterSubmitForDialogReload() {
   }
   
//----------------------------------------------------------------------------------------------------------------------
// getter/setter

   public long getSegmentSeqNo() {
      return mSegmentSeqNo;
   }

   public Vector<HTMLSelectOption> getAvailableBooleanOptions() {
      return mAvailableBooleanOptions;
   }

   public boolean isNegated() {
      return mNegated;
   }

   public void setNegated(boolean pNegated) {
      mNegated = pNegated;
   }
}
