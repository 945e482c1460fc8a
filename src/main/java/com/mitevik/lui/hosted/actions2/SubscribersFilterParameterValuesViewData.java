/*
 * Builds the view data for a recipients wizard page where only the parameter values of an existing
 * subscriber filter can be changed. The constructor walks the parameter settings' UI elements and
 * creates one condition view for each changeable condition or group heading. It records each
 * view's element index in a parallel vector, so labels can be looked up later. When target group
 * recipients are edited with a time-zone relevant filter whose zone settings differ from the
 * session's, it offers keep/apply choices, and one must be picked before validation passes.
 * checkIfAllIsValidAndApplyToFilter and validateAndApply turn each view back into a model
 * condition, while the hooks for creating conditions or groups throw
 * UnsupportedOperationException.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorDate;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionEventsActivity;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.targetGroups.model.it019.ParameterList;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterConditionChangeInfo;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.UIElement;

import java.text.NumberFormat;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class SubscribersFilterParameterValuesViewData extends TrackedSourceJobsAndEventsAwareConditionGroupViewData {
    /**
     * Choice between keeping the filter's stored time zone and first weekday (KEEP) and switching
     * to the session user's settings (APPLY); the constant names are also the option values posted
     * by the form.
     */
    public enum TimeZoneMaintenance {
        KEEP,
        APPLY;
    }
    private final SubscribersFilterConditionGroup mSubscribersFilter;
    private final SubscribersFilterParameterSettings mParameterSettings;
    /**
     * Field initializers run after the super constructor returns, so this reads the session that
     * the superclass stored in mSession.
     */
    private final Locale mLocale = LoginAction.getLocale(mSession);
    private final NumberFormat mNumberFormatter;
    private HostedObjectBase mHostedObject;
    private final ZonedDateTime mEarliest;
    private final ZonedDateTime mLatest;
    private final String mDayInputFormat = LUIMain.getDateInputFormat(mSession, false);
    /**
     * Stays null unless the constructor decides a time zone choice is needed;
     * isTimeZoneMaintenanceRequired tests exactly this.
     */
    private Vector<HTMLSelectOption> mAvailableTimeZoneMaintenanceOptions;
    /**
     * Set only when setTimeZoneMaintenance_String stores a value different from the current one,
     * and never reset here.
     */
    private boolean mTimeZoneMaintenanceChanged;
    protected final UserColumns mUserColumns;
    /**
     * Null until the user picks an option; checkIfAllIsValidAndApplyToFilter and validateAndApply
     * reject a null value when a choice is required.
     */
    private TimeZoneMaintenance mTimeZoneMaintenance;
    /**
     * Parallel to mConditions: entry i is the position in the grouped UI elements of condition
     * view i. Skipped elements make the two differ, e.g. elements [heading, unchangeable,
     * changeable] give two views with indexes [0, 2].
     */
    private final Vector<Integer> mConditionElementIndexes = new Vector<>();

    public SubscribersFilterParameterValuesViewData(final ResourceBundle bundle,
                                                    final HostedObjectRecipientsSource hostedObjectRecipientsSource,
                                                    final SubscribersFilterParameterSettings parameterSettings,
                                                    final HttpSession session,
                                                    final ZonedDateTime earliest,
                                                    final ZonedDateTime latest,
                                                    final SubscribersFilterCreateType subscribersFilterCreateType,
                                                    final String conditionGroupNamePrefix) throws InternalServerException, InvalidUsageException, HostedListBase.ListNotFoundException, JobResponseRecipients.OriginalJobDeletedException, ListContainer.DatasetNotFoundException
    {
        // The user and the filter view data come from the session, the latter under the session
        // key of the given create type.
        super(bundle,
                (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY),
                (SubscribersFilterViewData)session.getAttribute(subscribersFilterCreateType.getFilterViewDataSessionKey()),
                subscribersFilterCreateType,
                conditionGroupNamePrefix,
                session);
        mNumberFormatter = LUIMain.getNumberFormatter(session);
        mEarliest = earliest;
        mLatest = latest;
        mParameterSettings = parameterSettings;
        mSubscribersFilter = hostedObjectRecipientsSource.getCustomSearchCondition();
        // The choice is offered only when editing target group recipients with a filter that
        // depends on time zone and whose zone settings differ from the session's.
        if (subscribersFilterCreateType == SubscribersFilterCreateType.EDIT_TARGET_GROUP_RECIPIENTS && mSubscribersFilter.isTimeZoneRelevant() && !mSubscribersFilter.hasSameTimeZoneSettings(mSession)) {
            mAvailableTimeZoneMaintenanceOptions = new Vector<>();
            // The first option has an empty value and a "please select" label, so no real choice
            // is preselected.
            mAvailableTimeZoneMaintenanceOptions.add(new HTMLSelectOption("", mBundle.getString("filteredResultSetList.msg.pleaseSelect")));
            String id = mSubscribersFilter.getTimeZoneId();
            // A filter without a zone id is treated as GMT, matching getSubscribersFilterTimeZone.
            if (id == null) {
                id = "GMT";
            }
            TimeZone oldTimeZone = TimeZone.getTimeZone(id);
            // The bundle key date.day.1 names Sunday as first weekday and date.day.2 is used
            // otherwise; the same rule labels the APPLY option below.
            String firstDayOfWeek = mBundle.getString(mSubscribersFilter.isSundayFirstDayOfWeek() ? "date.day.1" : "date.day.2");
            mAvailableTimeZoneMaintenanceOptions.add(new HTMLSelectOption(TimeZoneMaintenance.KEEP.toString(), Util.format(mBundle, "filteredResultSetList.msg.keepTimeZoneSettings", new Object[] {mBundle.getString("date.zone." + oldTimeZone.getID()), firstDayOfWeek})));
            final ZTimeZoneSettings myTimeZoneSettings = new ZTimeZoneSettings(session);
            TimeZone newTimeZone = TimeZone.getTimeZone(myTimeZoneSettings.mTimeZoneId);
            firstDayOfWeek = mBundle.getString(myTimeZoneSettings.mSundayFirstDayOfWeek ? "date.day.1" : "date.day.2");
            mAvailableTimeZoneMaintenanceOptions.add(new HTMLSelectOption(TimeZoneMaintenance.APPLY.toString(), Util.format(mBundle, "filteredResultSetList.msg.applyMyTimeZoneSettings", new Object[] {mBundle.getString("date.zone." + newTimeZone.getID()), firstDayOfWeek})));
        }
        // Uses the hosted list when there is one, else falls back to the list container.
        mHostedObject = hostedObjectRecipientsSource.getHostedList(mCurrentUser);
        if (mHostedObject == null) {
            mHostedObject = hostedObjectRecipientsSource.getListContainer(mCurrentUser);
        }
        // Condition views below receive positions in this joined column set via indexOfAll.
        mUserColumns = HostedUtil.joinUserColumns(mHostedObject);
        final ParameterList.UIElementsWithGroupHeadings groupedUIElements = mParameterSettings.getmUIElements();
        initFilter();
        mConditions = new Vector<>();
        mMaxConditionSeqNo = mSubscribersFilter.getMaxConditionSeqNo();
        // Starts at -1 because the index is raised at the top of each pass, so the first element
        // gets 0 and skipped elements still advance it.
        int elementIndex = -1;
        for (final UIElement element : groupedUIElements) {
            ++elementIndex;
            SubscribersFilterConditionViewData condition;
            if (element instanceof SubscribersFilterConditionChangeInfo) {
                final SubscribersFilterConditionChangeInfo ci = (SubscribersFilterConditionChangeInfo)element;
                // Conditions whose value can't be changed get no view and no index entry.
                if (!ci.isValueChangeableInRecipientsWizard()) {
                    continue;
                }
                final UserColumnDefinition uColDef = ci.getUserColumnDefinition();
                final SubscribersFilterCondition conditionModel = mSubscribersFilter.getCondition(ci.getConditionSeqNo());
                final LeafThroughListSystemColumn spCol = ci.getLeafThroughListSystemColumn();
                // System columns are checked first, then the column's data type. The BIRTHDAY
                // predefined check comes before STRING, so a birthday field gets the birthday view
                // unless an earlier list or LONG type matched.
                if (spCol == LeafThroughListSystemColumn.SEQ_NO) {
                    final SubscribersActivityConditionViewData activityCondition = new SubscribersActivityConditionViewData(this, conditionModel);
                    activityCondition.setConditionParameterWithEnabledRefSelection(ci.isValueChangeableInRecipientsWizard());
                    boolean ignoreJobOptions = false;
                    // Job options are ignored only for an events activity model whose activity
                    // says to ignore the type; every other model uses false.
                    if (conditionModel instanceof SubscribersFilterConditionEventsActivity) {
                        final SubscribersFilterConditionEventsActivity sfceActivity = (SubscribersFilterConditionEventsActivity)conditionModel;
                        ignoreJobOptions = sfceActivity.mActivity.mIgnoreTypeActivity;
                    }
                    activityCondition.initJobOptionGroups(ignoreJobOptions);
                    condition = activityCondition;
                }
                else if (spCol == LeafThroughListSystemColumn.SUBSCRIBE_TIME) {
                    condition = new HostedListSubscribeDayConditionViewData(this, conditionModel);
                }
                else if (spCol == LeafThroughListSystemColumn.LISTSERV_LIST_TOPICS) {
                    condition = new HostedListservListTopicsConditionViewData(this, conditionModel);
                }
                else if (uColDef.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                    condition = new HostedListMultiSelectConditionViewData(this, conditionModel, mUserColumns.indexOfAll(uColDef));
                }
                else if (uColDef.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                    condition = new HostedListSingleSelectConditionViewData(this, conditionModel, mUserColumns.indexOfAll(uColDef));
                }
                else if (uColDef.getmType() == UserColumnDataType.LONG) {
                    condition = new HostedListNumberValueConditionViewData(this, conditionModel, mUserColumns.indexOfAll(uColDef));
                }
                else if (uColDef.getmPredefinedType() == PredefinedProfileFieldType.BIRTHDAY) {
                    condition = new HostedListUserInputBirthdayConditionViewData(this, conditionModel, mUserColumns.indexOfAll(uColDef));
                }
                else if (uColDef.getmType() == UserColumnDataType.STRING) {
                    // A STRING column with a date validator is edited as a day, any other STRING
                    // as free text.
                    if (uColDef.getmInputValidator() instanceof UserColumnInputValidatorDate) {
                        condition = new HostedListUserInputDayConditionViewData(this, conditionModel, mUserColumns.indexOfAll(uColDef));
                    }
                    else {
                        condition = new HostedListStringValueConditionViewData(this, conditionModel, mUserColumns.indexOfAll(uColDef));
                    }
                }
                else {
                    // Any remaining type must be boolean; anything else ends construction with an
                    // Error.
                    if (!uColDef.getmType().isBoolean()) {
                        throw new Error();
                    }
                    condition = new HostedListBooleanConditionViewData(this, conditionModel, mUserColumns.indexOfAll(uColDef));
                }
                condition.setDescription(ci.getmDescription());
                mConditions.add(condition);
                mConditionElementIndexes.add(elementIndex);
            }
            else {
                // Every element that isn't change info becomes a heading view, and it also gets an
                // index entry so getConditionIntro stays aligned.
                final SubscribersFilterConditionParameterGroupHeadingViewData h = new SubscribersFilterConditionParameterGroupHeadingViewData(this);
                h.modelToView(element);
                mConditions.add(h);
                mConditionElementIndexes.add(elementIndex);
            }
        }
    }

    /**
     * True only when the constructor built the keep/apply options.
     */
    public boolean isTimeZoneMaintenanceRequired() {
        return mAvailableTimeZoneMaintenanceOptions != null;
    }

    public Vector<HTMLSelectOption> getAvailableTimeZoneMaintenanceOptions() {
        return mAvailableTimeZoneMaintenanceOptions;
    }

    public TimeZoneMaintenance getTimeZoneMaintenance() {
        return mTimeZoneMaintenance;
    }

    public String getTimeZoneMaintenance_String() {
        return (mTimeZoneMaintenance == null) ? "" : mTimeZoneMaintenance.toString();
    }

    /**
     * Marks a change only when the parsed value differs from the stored one, so posting the same
     * choice again leaves the flag as it was.
     */
    public void setTimeZoneMaintenance_String(final String paramValue) {
        final TimeZoneMaintenance tzm = Util.safeValueOf(TimeZoneMaintenance.class, paramValue);
        if (tzm != mTimeZoneMaintenance) {
            mTimeZoneMaintenance = tzm;
            mTimeZoneMaintenanceChanged = true;
        }
    }

    @Override
    public boolean isChanged() {
        // Reports a change while no choice has been stored, even when no choice is offered,
        // because the field starts as null.
        return mTimeZoneMaintenance == null || mTimeZoneMaintenanceChanged || super.isChanged();
    }

    @Override
    public boolean isConditionListWithParameterGroupHeadings() {
        // True as soon as one group heading view exists among the conditions.
        for (final SubscribersFilterConditionViewData condition : mConditions) {
            if (condition instanceof SubscribersFilterConditionParameterGroupHeadingViewData) {
                return true;
            }
        }
        return false;
    }

    @Override
    public TimeZone getSubscribersFilterTimeZone() {
        // Falls back to GMT for a filter without a zone id.
        return TimeZone.getTimeZone(mSubscribersFilter.getTimeZoneId() == null ? "GMT" : mSubscribersFilter.getTimeZoneId());
    }

    @Override
    public SubscribersFilterConditionViewData createViewDataForCondition(final SubscribersFilterCondition conditionModel) {
        // All condition views are built in the constructor from the parameter settings, so none is
        // created per model here.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getConditionIntro(final int i) {
        // Maps view index i to its UI element through mConditionElementIndexes; with indexes [0,
        // 2], view 1 shows the label of element 2 followed by ':'.
        return mParameterSettings.getmUIElement(mConditionElementIndexes.get(i)).getmLabel() + ':';
    }

    @Override
    public boolean isFullConditionEditingAllowed() {
        // Only parameter values may be edited on this page, not the structure of the conditions.
        return false;
    }

    @Override
    public boolean isForMailJobDelivery() {
        return true;
    }

    @Override
    public NumberFormat getNumberFormatter() {
        return mNumberFormatter;
    }

    @Override
    public UserColumnDefinition getUserColumnDefinition(final int parameterId) {
        // The parameter id is used as a position in the joined user columns.
        return mUserColumns.getFromAll(parameterId);
    }

    @Override
    public LeafThroughListSystemColumn getLeafThroughListSystemColumn(final long parameterId) {
        // Looks the parameter up by id in the settings and returns its system column.
        return mParameterSettings.getParameter(parameterId).getLeafThroughListSystemColumn();
    }

    @Override
    public String getDayInputFormat() {
        return mDayInputFormat;
    }

    @Override
    public long getAndIncrementConditionSeqNo() {
        // No condition is added on this page, so no sequence numbers are handed out.
        throw new UnsupportedOperationException();
    }

    @Override
    public User getCurrentUser() {
        return mCurrentUser;
    }

    @Override
    public HostedObjectBase getHostedObject() {
        return mHostedObject;
    }

    @Override
    public HttpSession getSession() {
        return mSession;
    }

    @Override
    public String getSubscribersFilterTimeZoneId() {
        return mSubscribersFilter.getTimeZoneId();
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

    public boolean checkIfAllIsValidAndApplyToFilter(final SubscribersFilterConditionGroup filter) throws ActionException, InternalServerException, InvalidUsageException {
        // A required time zone choice that is still missing fails before the filter is touched.
        if (isTimeZoneMaintenanceRequired() && mTimeZoneMaintenance == null) {
            return false;
        }
        // Views are applied in order and the loop stops at the first failure, so conditions
        // replaced earlier stay replaced in the given filter.
        for (int i = 0; i < mConditions.size(); ++i) {
            try {
                final SubscribersFilterCondition condition = mConditions.get(i).viewToModel(i);
                // A null result from viewToModel means there is nothing to replace for this view.
                if (condition != null) {
                    filter.replaceConditionByConditionSeqNo(condition);
                }
            }
            catch (final SubscribersFilterConditionViewData.ValidationErrorsException e) {
                // Validation errors are not collected here; validateAndApply reports them.
                return false;
            }
            catch (final SubscriberListSegment.SegmentNoLongerAvailableException e2) {
                // A segment that disappeared counts as invalid input, just like a validation
                // error.
                return false;
            }
        }
        return true;
    }

    @Override
    void applyToFilterViewData(@NotNull final SubscribersFilterConditionGroup group, final long seqNo) {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public SubscribersFilterConditionGroup createConditionGroup(@NotNull final ZTimeZoneSettings zTimeZoneSettings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Vector<ZErrorInfo> validateAndApply(@NotNull final ZTimeZoneSettings zTimeZoneSettings) throws ActionException, InternalServerException, InvalidUsageException {
        final Vector<ZErrorInfo> errors = new Vector<>();
        // Unlike checkIfAllIsValidAndApplyToFilter, this keeps going after a problem and gathers
        // every error for display.
        if (isTimeZoneMaintenanceRequired() && mTimeZoneMaintenance == null) {
            errors.add(new ZErrorInfo("hosted/subscribersList.err.timeZoneMaintenanceNotSpecified", null, "timeZoneMaintenanceInputField"));
        }
        for (int i = 0; i < mConditions.size(); ++i) {
            try {
                // The resulting model is not put into any filter here; the call only checks the
                // view's input.
                mConditions.get(i).viewToModel(i);
            }
            catch (final SubscribersFilterConditionViewData.ValidationErrorsException e) {
                errors.addAll(e.mErrors);
            }
            catch (final SubscriberListSegment.SegmentNoLongerAvailableException e2) {
                // Added once for each condition whose segment is gone, so several such conditions
                // give repeated messages.
                errors.add(new ZErrorInfo("recipients/simpleHosted.err.segmentDeletedUnexpectedly"));
            }
        }
        // An empty vector means every condition and the time zone choice passed.
        return errors;
    }
}
