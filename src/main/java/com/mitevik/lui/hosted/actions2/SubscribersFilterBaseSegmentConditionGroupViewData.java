/*
 * Holds the editable state for a condition group that stands for membership in one base segment of
 * the hosted list. The group sits inside the selected segment's condition. The constructor reads
 * the filter view data from the session and resolves the base segment by sequence number. It then
 * loads the existing group at pConditionIndex, or nothing for a new one, refreshes the intro and
 * runs the parent's initFilter. Conditions are created as base-segment condition views, and adding
 * or deleting conditions is switched off. applyToFilterViewData appends or replaces the group in
 * the selected segment condition, rebuilds the leaf list, and copies the sequence number and
 * time-zone settings.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;

import java.text.NumberFormat;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class SubscribersFilterBaseSegmentConditionGroupViewData extends TrackedSourceJobsAndEventsAwareConditionGroupViewData {
   
   protected final ZUserColumnsInfo mInfoAboutUserColumns;
   protected ZonedDateTime mEarliest;
   protected ZonedDateTime mLatest;

   private final long mBaseSegmentSeqNo;
   private final SubscriberListSegment mBaseSegment;
   /**
    * Java runs this initializer after the parent constructor returns, so it reads the mSession
    * value that exists by then.
    */
   private final Locale mLocale = LoginAction.getLocale(mSession);

   /**
    * @param pConditionIndex      the index of the base segment condition in the list of conditions of the segment we are editing. -1 for a new base segment condition
    */
   public SubscribersFilterBaseSegmentConditionGroupViewData(ResourceBundle pBundle, HttpSession pSession, User pCurrentUser, SubscribersFilterCreateType pCreateType, ZUserColumnsInfo pInfoAboutUserColumns, ZonedDateTime pEarliest, ZonedDateTime pLatest, int pConditionIndex, long pBaseSegmentSeqNo, String pMailJobId) throws InternalServerException {
      // The session must hold the filter view data under the create type's key, because the
      // base-segment lookup below dereferences it.
      super(pBundle, pCurrentUser, (SubscribersFilterViewData) pSession.getAttribute(pCreateType.getFilterViewDataSessionKey()), pCreateType, pMailJobId, pSession);
      
      mInfoAboutUserColumns = pInfoAboutUserColumns;
      mEarliest = pEarliest;
      mLatest = pLatest;
      mBaseSegmentSeqNo = pBaseSegmentSeqNo;
      // The result can be null when no segment has this sequence number.
      // SubscribersFilterBaseSegmentConditionViewData checks for that case and resets itself.
      mBaseSegment = ((HostedListBase) mSubscribersFilterViewData.getmHostedObject()).getSubscriberListSegment(mBaseSegmentSeqNo);
      
      SubscribersFilterConditionGroup tCondition;
      SubscribersFilterConditionGroup tSelectedSegmentCondition = mSubscribersFilterViewData.getSelectedSegmentCondition();
      // An index of 0 or more means an edit, and the cast requires a group at that slot. Any lower
      // index starts init from null, which means a new group.
      if (pConditionIndex > -1) {
         // its an edit action
         tCondition = (SubscribersFilterConditionGroup) tSelectedSegmentCondition.getCondition(pConditionIndex);
      }
      else {
         // a new base segment condition
         tCondition = null;
      }
      // Passes the inherited mMaxConditionSeqNo as it already stands. The activity class instead
      // reads this value from the parent group.
      init(tCondition, mMaxConditionSeqNo);
      // Points one past the last condition init built. For example, two loaded conditions give an
      // index of 2.
      mConditionIndex = mConditions.size();
      
      refreshIntroMessage();
      
      // Here the parent's initFilter runs last, after init and refreshIntroMessage. In the
      // activity class it runs before init.
      super.initFilter();
   }

   public long getBaseSegmentSeqNo() {
      return mBaseSegmentSeqNo;
   }

   public SubscriberListSegment getBaseSegment() {
      return mBaseSegment;
   }

   @Override
   public boolean isFullConditionEditingAllowed() {
      return true;
   }

   /**
    * Together with isDeleteConditionAllowed, this keeps the group to the conditions that init
    * produced.
    */
   @Override
   public boolean isAddConditionAllowed() {
      return false;
   }

   @Override
   public boolean isDeleteConditionAllowed() {
      return false;
   }

   public String getConditionIntro() {
      return mBundle.getString("hosted/subscribersList.title.baseSegments") + ":";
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
      return null;
   }

   @Override
   public String getDayInputFormat() {
      return null;
   }

   @Override
   public User getCurrentUser() {
      return mCurrentUser;
   }

   @Override
   public HttpSession getSession() {
      return mSession;
   }

   @Override
   public String getSubscribersFilterTimeZoneId() {
      // The time zone comes from the selected segment condition, not from the user's session
      // preference.
      return mSubscribersFilterViewData.getSelectedSegmentCondition().getTimeZoneId();
   }

   @Override
   public Locale getLocale() {
      return mLocale;
   }

   @Override
   public ZonedDateTime getLatest() {
      return mLatest;
   }

   @Override
   public ZonedDateTime getEarliest() {
      return mEarliest;
   }

   @Override
   public boolean isForMailJobDelivery() {
      return true;
   }

   @Override
   public boolean isBaseSegmentConditionGroup() {
      return true;
   }

   @Override
   public SubscribersFilterConditionViewData createViewDataForCondition(SubscribersFilterCondition pCondition) throws InternalServerException {
      
      return new SubscribersFilterBaseSegmentConditionViewData(this, pCondition);
   }

   /**
    * Uses the condition index held by the filter view data, not the pConditionIndex given to the
    * constructor. Exactly -1 appends the group, and any other value replaces that slot through
    * setCondition. The leaf list is then recomputed from the parent group, with null as the second
    * argument. After that, the sequence number and the time-zone settings taken from pNewFilter
    * are stored.
    */
   @Override
   void applyToFilterViewData(@NotNull SubscribersFilterConditionGroup pNewFilter, long pMaxConditionSeqNo) {
      SubscribersFilterConditionGroup tParentFilterGroup = mSubscribersFilterViewData.getSelectedSegmentCondition();
      
      if (mSubscribersFilterViewData.getConditionIndex() == -1) {
         // a new base segment condition is added to the selected segment
         tParentFilterGroup.add(pNewFilter);
      }
      else {
         // we edit an existing condition
         tParentFilterGroup.setCondition(mSubscribersFilterViewData.getConditionIndex(), pNewFilter);
      }
      
      mSubscribersFilterViewData.applyEditedConditionToLeafList(tParentFilterGroup, null);
      
      tParentFilterGroup.setMaxConditionSeqNo(pMaxConditionSeqNo);
      tParentFilterGroup.setTimeZoneSettings(new ZTimeZoneSettings(pNewFilter.getTimeZoneId(), pNewFilter.isSundayFirstDayOfWeek()));
   }

   @NotNull
   @Override
   public SubscribersFilterConditionGroup createConditionGroup(@NotNull ZTimeZoneSettings pDefaultSettings) {
      // Uses the user-column info passed to the constructor together with the currently selected
      // operator.
      return new SubscribersFilterConditionGroup(mOperator, mInfoAboutUserColumns, pDefaultSettings);
   }
}
