/*
 * View data for the group of filter conditions on one column, either a user-defined profile column
 * or a list system column, used when editing a list segment or a custom search. The constructor
 * reads the shared filter view data from the session under the create type's key, finds the
 * existing group for the column, initialises from it, and captures locale, number, date and
 * time-zone settings. createViewDataForCondition picks a per-type view data class for each
 * condition, and those children call back here for the column definition, formatting and date
 * bounds. applyToFilterViewData writes the edited group back into the segment or custom search and
 * aborts any leaf-through retrieval.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorDate;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.text.NumberFormat;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

public class HostedListColumnConditionGroupViewData
    extends SubscribersFilterConditionGroupViewData
{

    /**
     * Column metadata given to each new condition group. In custom search, its latest time stamp
     * also takes part in finding the original condition.
     */
    protected final ZUserColumnsInfo mInfoAboutUserColumns;
    /**
     * Null for a system column group. Otherwise it holds the result of clone() rather than the
     * caller's object.
     */
    protected final UserColumnDefinition mUserColumnDefinition;
    /**
     * Set to -1 by the system column constructor.
     */
    protected final int mUserColumnIndex;
    /**
     * Each public constructor sets either this or the column definition and passes null for the
     * other.
     */
    protected final LeafThroughListSystemColumn mLeafThroughListSystemColumn;
    protected HttpSession mSession;
    protected NumberFormat mNumberFormatter;
    protected Locale mLocale;
    protected TimeZone mSessionTimeZone;
    /**
     * Bounds handed to child condition view data through getEarliest and getLatest.
     */
    protected ZonedDateTime mEarliest;
    protected ZonedDateTime mLatest;
    private final String mDayInputFormat;

    public HostedListColumnConditionGroupViewData(ResourceBundle bundle,
                                                  HttpSession session,
                                                  UserColumnDefinition userColumnDefinition,
                                                  int userColumnIndex,
                                                  ZonedDateTime earliest,
                                                  ZonedDateTime latest,
                                                  User currentUser,
                                                  SubscribersFilterCreateType createType,
                                                  ZUserColumnsInfo infoAboutUserColumns,
                                                  int conditionNumber)
            throws InternalServerException
    {
        // Entry point for a user column: delegates with no system column.
        this(bundle,
             session,
             null,
             userColumnDefinition,
             userColumnIndex,
             earliest,
             latest,
             currentUser,
             createType,
             infoAboutUserColumns,
             conditionNumber);
    }

    public HostedListColumnConditionGroupViewData(ResourceBundle bundle,
                                                  HttpSession session,
                                                  LeafThroughListSystemColumn leafThroughListSystemColumn,
                                                  ZonedDateTime earliest,
                                                  ZonedDateTime latest,
                                                  User currentUser,
                                                  SubscribersFilterCreateType createType,
                                                  ZUserColumnsInfo infoAboutUserColumns,
                                                  int conditionNumber)
            throws InternalServerException
    {
        // Entry point for a list system column: no column definition, and index -1.
        this(bundle,
             session,
             leafThroughListSystemColumn,
             null,
             -1,
             earliest,
             latest,
             currentUser,
             createType,
             infoAboutUserColumns,
             conditionNumber);
    }

    private HostedListColumnConditionGroupViewData(ResourceBundle bundle,
                                                   HttpSession session,
                                                   LeafThroughListSystemColumn leafThroughListSystemColumn,
                                                   UserColumnDefinition userColumnDefinition,
                                                   int userColumnIndex,
                                                   ZonedDateTime earliest,
                                                   ZonedDateTime latest,
                                                   User currentUser,
                                                   SubscribersFilterCreateType createType,
                                                   ZUserColumnsInfo infoAboutUserColumns,
                                                   int conditionNumber)
            throws InternalServerException
    {
        // The filter view data must already be in the session under the create type's key before
        // this group is built.
        super(bundle,
              currentUser,
              (SubscribersFilterViewData) session.getAttribute(createType.getFilterViewDataSessionKey()),
              createType);
        mSession = session;
        mInfoAboutUserColumns = infoAboutUserColumns;
        // Only a non-null definition is cloned.
        mUserColumnDefinition = userColumnDefinition == null ? null : (UserColumnDefinition) userColumnDefinition.clone();
        mLeafThroughListSystemColumn = leafThroughListSystemColumn;
        mUserColumnIndex = userColumnIndex;
        // These session settings are read once here, so later changes to the session are not seen
        // by this instance.
        mNumberFormatter = LUIMain.getNumberFormatter(mSession);
        mLocale = LoginAction.getLocale(mSession);
        mSessionTimeZone = TimeZoneUtil.getPreferredTimeZone(mSession);
        mDayInputFormat = LUIMain.getDateInputFormat(mSession, false);
        mEarliest = earliest;
        mLatest = latest;
        // Segment editing finds the original condition by its position in the selected segment.
        // Custom search finds it by column instead.
        if (mCreateType == SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT) {
            SubscribersFilterConditionGroup orginalGroup =
                    mSubscribersFilterViewData.getSelectedSegmentCondition();
            SubscribersFilterConditionGroup originalCondition;
            // A conditionNumber of -1 or less means a condition is being added and there is no
            // original. For example, 0 edits the first condition of the segment.
            if (conditionNumber > -1) {
                originalCondition = (SubscribersFilterConditionGroup) orginalGroup.getCondition(
                    conditionNumber);
            } else {
                // add new condition
                originalCondition = null;
            }
            // init receives the original group together with the whole segment's current maximum
            // condition sequence number.
            init(originalCondition,
                 mSubscribersFilterViewData.getSelectedSegmentCondition().getMaxConditionSeqNo());
        } else {
            SubscribersFilterConditionGroup orginalGroup =
                    mSubscribersFilterViewData.getCustomSearchCondition();
            // For a user column the lookup uses the definition and the columns' latest time stamp.
            // Otherwise the system column is the key.
            SubscribersFilterConditionGroup originalCondition = (SubscribersFilterConditionGroup) (mUserColumnDefinition != null
                    ? orginalGroup.getCondition(mUserColumnDefinition,
                                                mInfoAboutUserColumns.mLatestTimeStamp)
                    : orginalGroup.getConditionForLeafThroughListSystemColumn(mLeafThroughListSystemColumn));
            init(originalCondition,
                 orginalGroup.getMaxConditionSeqNo());
        }
        // Set after init, so it equals the number of loaded conditions. With two conditions in
        // mConditions, it is 2.
        mConditionIndex = mConditions.size();
        // body intro contains information about the conditon being edited
        refreshIntroMessage();
    }

    @Override
    public String getDayInputFormat() {
        return mDayInputFormat;
    }

    @Override
    public boolean isFullConditionEditingAllowed() {
        return true;
    }

    @Override
    public boolean isForMailJobDelivery() {
        // Only the simple hosted recipients create type counts as mail job delivery.
        return mCreateType==SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS;
    }

    @Override
    public NumberFormat getNumberFormatter() {
        return mNumberFormatter;
    }

    @Override
    public UserColumnDefinition getUserColumnDefinition(int userColumnIndex) {
        // The group covers a single column, so the index argument is ignored. The same definition
        // is returned, which is null for a system column.
        return mUserColumnDefinition;
    }

    @Override
    public LeafThroughListSystemColumn getLeafThroughListSystemColumn(long conditionSeqNo) {
        // The sequence number is ignored for the same reason: one system column per group, or
        // null.
        return mLeafThroughListSystemColumn;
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
        // The custom search condition takes precedence, and the selected segment is the fallback
        // when it is null. If both are null, this throws NullPointerException.
        SubscribersFilterConditionGroup condition = this.mSubscribersFilterViewData.getCustomSearchCondition();
        if (condition == null) {
            condition = this.mSubscribersFilterViewData.getSelectedSegmentCondition();
        }
        return condition.getTimeZoneId();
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
    public SubscribersFilterConditionViewData createViewDataForCondition(SubscribersFilterCondition condition)
            throws InternalServerException
    {
        // Every condition in this group gets the same column information, so all of them get the
        // same view data class.
        return createSubscribersFilterConditionViewData(condition,
                                                        mLeafThroughListSystemColumn,
                                                        mUserColumnDefinition,
                                                        this,
                                                        mUserColumnIndex);
    }
    
    private SubscribersFilterConditionViewData createSubscribersFilterConditionViewData(SubscribersFilterCondition condition,
                                                                                        LeafThroughListSystemColumn itemBeingEdited,
                                                                                        UserColumnDefinition udef,
                                                                                        SubscribersFilterConditionGroupViewData parent,
                                                                                        int userColumnIndex)
            throws InternalServerException
    {
        SubscribersFilterConditionViewData result;
        // System columns are checked first, by identity. udef is consulted only when none of the
        // three matches.
        if (itemBeingEdited == LeafThroughListSystemColumn.SEQ_NO) {
            result = new SubscribersActivityConditionViewData(parent, condition);
        } else if (itemBeingEdited == LeafThroughListSystemColumn.SUBSCRIBE_TIME) {
            result = new HostedListSubscribeDayConditionViewData(parent, condition);
        } else if (itemBeingEdited == LeafThroughListSystemColumn.LISTSERV_LIST_TOPICS) {
            result = new HostedListservListTopicsConditionViewData(parent, condition);
        } else if (udef.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
            result = new HostedListMultiSelectConditionViewData(parent, condition, userColumnIndex);
        } else if (udef.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
            result = new HostedListSingleSelectConditionViewData(parent, condition, userColumnIndex);
        } else if (udef.getmType() == UserColumnDataType.LONG) {
            result = new HostedListNumberValueConditionViewData(parent, condition, userColumnIndex);
        } else if (udef.getmPredefinedType() == PredefinedProfileFieldType.BIRTHDAY) {
            result = new HostedListUserInputBirthdayConditionViewData(parent, condition, userColumnIndex);
        } else if (udef.getmType() == UserColumnDataType.STRING) {
            if (udef.getmInputValidator() instanceof UserColumnInputValidatorDate) {
                result = new HostedListUserInputDayConditionViewData(parent, condition, userColumnIndex);
            } else {
                result = new HostedListStringValueConditionViewData(parent, condition, userColumnIndex);
            }
        } else if (udef.getmType().isBoolean()) {
            result = new HostedListBooleanConditionViewData(parent, condition, userColumnIndex);
        } else {
            // Any column type not matched above is rejected with an Error, not a checked
            // exception.
            throw new Error("Unsupported column type: " + udef.getmType());
        }
        return result;
    }
    
    @Override
    public String getConditionIntro(int index) {
        return getConditionIntro();  // ignore index
    }

    public String getConditionIntro() {
        String intro;
        // System columns use a bundle key built from the column's string form. The prefix differs
        // between hosted lists and datasets.
        if (mLeafThroughListSystemColumn != null) {
            String baseKey =
                    isHostedList()
                        ? "hosted/subscribersList.label.filterOnColumn.hostedList."
                        : "hosted/subscribersList.label.filterOnColumn.dataset.";
            intro = mBundle.getString(baseKey + mLeafThroughListSystemColumn) + ":";
        } else {
            String key = "hosted/subscribersList.label.conditionIntro";
            // User columns put the column name into the conditionIntro message pattern.
            intro
                = Util.format(mBundle,
                              key,
                              new Object[]{mUserColumnDefinition.getmName()});
        }
        return intro;
    }

    @Override
    @NotNull
    public SubscribersFilterConditionGroup createConditionGroup(@NotNull ZTimeZoneSettings settings)
    {
        // The new group takes the current operator, the column metadata and the given time-zone
        // settings.
        return new SubscribersFilterConditionGroup(mOperator, mInfoAboutUserColumns, settings);
    }

    @Override
    void applyToFilterViewData(@NotNull SubscribersFilterConditionGroup cgroup,
                               long maxConditionSeqNo)
    {
        SubscribersFilterConditionGroup group;
        // Segment edits use the condition index held on the filter view data, not the one passed
        // to the constructor. An empty edited group removes the existing condition rather than
        // storing an empty one.
        if (mCreateType == SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT) {
            group = mSubscribersFilterViewData.getSelectedSegmentCondition();
            int conditionNumber = mSubscribersFilterViewData.getConditionIndex();
            if (conditionNumber > -1) {
                // edit existing condition
                if (cgroup.isEmpty()) {
                    group.removeCondition(conditionNumber);
                } else {
                    group.setCondition(conditionNumber, cgroup);
                }
            } else {
                // add new condition
                group.add(cgroup);
            }
        } else {
            // Custom search
            group = mSubscribersFilterViewData.getCustomSearchCondition();
            // Custom search removes by column index and system column, while setCondition takes
            // only the group itself.
            if (cgroup.isEmpty()) {
                group.removeCondition(mUserColumnIndex,
                                      mLeafThroughListSystemColumn);
            } else {
                group.setCondition(cgroup);
            }
        }
        // Runs on every path, removal included, so the stored maximum sequence number and the
        // time-zone settings always follow the latest edit.
        group.setMaxConditionSeqNo(maxConditionSeqNo);
        group.setTimeZoneSettings(new ZTimeZoneSettings(cgroup.getTimeZoneId(), cgroup.isSundayFirstDayOfWeek()));
        SubscribersLeafThroughList lmdel = mSubscribersFilterViewData.getmLeafList();
        // The leaf-through list may be absent. When present, its retrieval is aborted because the
        // filter it was built from has just changed.
        if (lmdel != null) {
            lmdel.abortRetrieval(false);
        }
    }

}
