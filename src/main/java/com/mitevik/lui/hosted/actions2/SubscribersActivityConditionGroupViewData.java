/*
 * Holds the editable state for the filter group stored under the SEQ_NO system column. That group
 * lives in either the selected segment's condition or the custom search condition, and the create
 * type decides which. The constructor hands the session's bundle to the parent and then calls
 * initFilter. initFilter fetches the stored group and the parent group's highest condition
 * sequence number, runs the parent's initFilter, passes both values to init and refreshes the
 * intro message. applyToFilterViewData later writes the edited group back into that same parent
 * group. Most context getters here return null, false or an empty string.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;

import java.text.NumberFormat;
import java.time.ZonedDateTime;
import java.util.Locale;

import javax.servlet.http.HttpSession;

public class SubscribersActivityConditionGroupViewData extends TrackedSourceJobsAndEventsAwareConditionGroupViewData {
   
   public SubscribersActivityConditionGroupViewData(HttpSession pSession, User pCurrentUser, SubscribersFilterViewData pSubscribersFilterViewData, SubscribersFilterCreateType pCreateType, String pMailJobId) throws InternalServerException {
      super(LUIMain.getBundle(pSession), pCurrentUser, pSubscribersFilterViewData, pCreateType, pMailJobId, pSession);
      
      // Called after the parent constructor has run because initFilter branches on mCreateType.
      initFilter(pSubscribersFilterViewData);
   }

   @Override
   public SubscribersFilterConditionViewData createViewDataForCondition(SubscribersFilterCondition pCondition) throws InternalServerException {

      return new SubscribersActivityConditionViewData(this, pCondition);
   }

   /**
    * The cast requires that whatever sits under SEQ_NO in the parent group is a
    * SubscribersFilterConditionGroup; a null lookup result passes through the cast as null. The
    * order is fixed: the parent's initFilter, then init with the found group, then
    * refreshIntroMessage.
    */
   public void initFilter(SubscribersFilterViewData pSubscribersFilterViewData) throws InternalServerException {
      
      // init this object
      SubscribersFilterConditionGroup tFilter;
      long tMaxConditionSeqNo;
      // Only the segment-editing create type reads from the selected segment condition; every
      // other create type reads from the custom search condition.
      if(mCreateType == SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT) {
         tFilter = (SubscribersFilterConditionGroup) pSubscribersFilterViewData.getSelectedSegmentCondition().getConditionForLeafThroughListSystemColumn(LeafThroughListSystemColumn.SEQ_NO);
         tMaxConditionSeqNo = pSubscribersFilterViewData.getSelectedSegmentCondition().getMaxConditionSeqNo();
      }
      else {
         tFilter = (SubscribersFilterConditionGroup) pSubscribersFilterViewData.getCustomSearchCondition().getConditionForLeafThroughListSystemColumn(LeafThroughListSystemColumn.SEQ_NO);
         tMaxConditionSeqNo = pSubscribersFilterViewData.getCustomSearchCondition().getMaxConditionSeqNo();
      }
      
	   super.initFilter();
      init(tFilter, tMaxConditionSeqNo);
      
      refreshIntroMessage();
   }

   /**
    * The text is the bundle's activity-filter title followed by a colon.
    */
   public String getConditionIntro() {
      return mBundle.getString("hosted/subscribersList.title.activityFilter") + ":";
   }

   @Override
   public boolean isFullConditionEditingAllowed() {
      return true;
   }

   @Override
   public boolean isForMailJobDelivery() {
      return false;
   }

   @Override
   public NumberFormat getNumberFormatter() {
      return null;
   }

   @Override
   public UserColumnDefinition getUserColumnDefinition(int pIndex) {
      return null;
   }

   @Override
   public LeafThroughListSystemColumn getLeafThroughListSystemColumn(long pSeqNo) {
      return LeafThroughListSystemColumn.SEQ_NO;   //dummy. not relevant
   }

   @Override
   public String getDayInputFormat() {
      return null;
   }

   @Override
   public User getCurrentUser() {
      return null;
   }

   @Override
   public HttpSession getSession() {
      return mSession;
   }

   @Override
   public String getSubscribersFilterTimeZoneId() {
      return null;
   }

   @Override
   public Locale getLocale() {
      return null;
   }

   @Override
   public ZonedDateTime getLatest() {
      return null;
   }

   @Override
   public ZonedDateTime getEarliest() {
      return null;
   }

   /**
    * Returns an empty string for every index, while the no-argument overload returns the titled
    * intro.
    */
   @Override
   public String getConditionIntro(int pIndex) {
      return "";
   }

   /**
    * Writes the edited group into the same parent group that initFilter read from. In
    * segment-editing mode the filter view data's condition index selects the action. An index of 0
    * or more replaces that slot, or removes it when the new group is empty. An index of -1 or
    * below appends the group. In the other modes the group is set or removed by its SEQ_NO column
    * instead of by position.
    */
   @Override
   void applyToFilterViewData(@NotNull SubscribersFilterConditionGroup pNewFilter, long pMaxConditionSeqNo) {
      SubscribersFilterConditionGroup tParentFilterGroup;
      
      if (mCreateType == SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT) {
         tParentFilterGroup = mSubscribersFilterViewData.getSelectedSegmentCondition();
         
         int tIndex = mSubscribersFilterViewData.getConditionIndex();
         if (tIndex > -1) {
            // we edit an existing condition
            if (pNewFilter.isEmpty()) {
               // remove the filter group which was previously there
               tParentFilterGroup.removeCondition(tIndex);
            }
            else {
               tParentFilterGroup.setCondition(tIndex, pNewFilter);
            }
         }
         else {
            // a new filter group is added to the selected segment
            tParentFilterGroup.add(pNewFilter);
         }
      }
      else {
         tParentFilterGroup = mSubscribersFilterViewData.getCustomSearchCondition();
         
         if (pNewFilter.isEmpty()) {
            // remove the filter group which was previously there
            tParentFilterGroup.removeCondition(-1, LeafThroughListSystemColumn.SEQ_NO);
         }
         else {
            tParentFilterGroup.setCondition(pNewFilter);
         }
      }
      
      // This runs on every path, including removal. The parent always takes pMaxConditionSeqNo and
      // the new group's time-zone id and week-start flag.
      tParentFilterGroup.setMaxConditionSeqNo(pMaxConditionSeqNo);
      tParentFilterGroup.setTimeZoneSettings(new ZTimeZoneSettings(pNewFilter.getTimeZoneId(), pNewFilter.isSundayFirstDayOfWeek()));
   }

   @NotNull
   @Override
   public SubscribersFilterConditionGroup createConditionGroup(@NotNull ZTimeZoneSettings pDefaultSettings) {
      // The new group combines the currently selected operator with the user-column info from the
      // filter view data, not with info passed to this object.
      return new SubscribersFilterConditionGroup(mOperator, mSubscribersFilterViewData.getInfoAboutUserColumns(), pDefaultSettings);
   }
}
