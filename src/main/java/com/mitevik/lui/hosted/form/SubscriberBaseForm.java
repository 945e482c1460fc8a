package com.mitevik.lui.hosted.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrifiableHashtable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.DependentSelectionLists;
import com.mitevik.lui.hosted.model.ExternalProfileValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberValues;
import com.mitevik.lui.hosted.model.SubscriberValuesBase;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidator;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.form.SubscriberProfileForm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Base form for master profile and subscriber profile forms.
 * Provides functionality common to both master profile view and subscriber profile view.
 */

public abstract class SubscriberBaseForm extends ActionForm {

    //
    //
    // Attributes

    /**
     * <code>true</code> if session was invalid -> may return weird values.
     */
    private final boolean mSessionWasInvalid;

    protected final boolean mFormUsedBySubscriber;

    protected final boolean mNewSubscription;

    protected SubscriberValuesBase mSubscriberValues;

    /**
     * object to deal with dependant selection lists at struts level
     */
    private DependentSelectionLists mDependantSelectionLists = new DependentSelectionLists();

    private boolean mOverrideBouncedAddressProtection;

    private boolean mBouncedAddress;

    /**
     * Columns which had input validation error for decoration at form submission
     */
    private TreeSet<UserColumnDefinition> mColumnsWithInputValidationErrors;


    //
    //
    // Constructors

    /**
     * Constructor used for session invalid scenario.
     * this sets up a form without values.
     */
    protected SubscriberBaseForm() {
        // The no-argument form never gets subscriber values, so mSubscriberValues stays null. That
        // is why every setter below returns early when the session was invalid.
        mSessionWasInvalid = true;
        mFormUsedBySubscriber = false;
        mNewSubscription = false;
    }

    /**
     * Constructor for external profile form.
     * @param pSubscriberValues subscriber values for external profile form
     */
    protected SubscriberBaseForm(ExternalProfileValues pSubscriberValues) {
        // This external profile form is always treated as used by a subscriber and never as a new
        // subscription. Unlike the main constructor, it builds no dependent selection list tree.
        mSessionWasInvalid = false;
        mFormUsedBySubscriber = true;
        mNewSubscription = false;

        //initialize profile values
        //
        mSubscriberValues = pSubscriberValues;
    }

    /**
     * Shorthand for a new subscription edited outside the subscriber profile view: pNew is true
     * and pFormUsedBySubscriber is false.
     */
    protected SubscriberBaseForm(SubscriberValues pSubscriberValues) {
        this(pSubscriberValues, true, false);
    }

    /**
     * Constructor for master profile form and subscriber profile form.
     * @param pSubscriberValues user values object with column definitions ...
     * @param pNew <code>true</code> for new subscription
     * @param pFormUsedBySubscriber <code>true</code> if the form is used by subscribers in subscribers profile form.
     */
    protected SubscriberBaseForm(SubscriberValues pSubscriberValues, boolean pNew, boolean pFormUsedBySubscriber) {
        mSessionWasInvalid = false;
        mFormUsedBySubscriber = pFormUsedBySubscriber;
        mNewSubscription = pNew;

        //initialize profile values
        //
        mSubscriberValues = pSubscriberValues;

        //initialize dependant select lists tree structures
        buildDependantSelectionListsTree(pNew);
    }


    //
    //
    // ActionForm implementation

    /**
     * Called by Struts framework to validate the form and bring back relevant error message(s).
     *
     * @param pMapping
     * @param pRequest http servlet request
     * @return collection of errors for form fields validation or <code>null</code> if form passed validation - always returns <code>null</code>
     */
    public ActionErrors validate(ActionMapping pMapping, HttpServletRequest pRequest) {

        // Skipped for an invalid session because there are no subscriber values or user columns to
        // post-process.
        if (!ismSessionWasInvalid()) {

            //post process dependent selection lists data - populate subset choices if reload/refresh ...
            //
            mDependantSelectionLists.postProcessDependentSelectionLists(pRequest, getmUserColumns(), mSubscriberValues);

        }

        // Struts never rejects the form here. Field validation needs database lookups, so it is
        // done separately by validateUserColumnValues.
        return null;
    }

    //
    //
    // Class implementation

    /**
     * Indicates whether session invalid scenario applies and thus the function of this class may be impaired.
     *
     * @return <code>true</code> - session was invalid when attempting to constrain the form by the user definition.
     */
    public boolean ismSessionWasInvalid() {
        return mSessionWasInvalid;
    }

    public long getmSubscriberSeqNo() {
        return mSubscriberValues.getmSubscriberSeqNo();
    }

    public void setmSubscriberSeqNo(long pSubscriberSeqNo) {
        mSubscriberValues.setmSubscriberSeqNo(pSubscriberSeqNo);
    }

    /**
     * Calculate structure changed flag.
     *
     * @param pRootObject root object to calculate structure changed flag up to
     * @param pSortObjectsValuesAscending not used here
     * @return structure changed flag
     */
    public boolean isStructureChanged(HostedObjectBase pRootObject, boolean pSortObjectsValuesAscending) throws ListContainer.RequiredListForSingleListModeNotFoundException, InternalServerException {
        // pSortObjectsValuesAscending is ignored; only the root object is passed on.
        return mSubscriberValues.isStructureChanged(pRootObject);
    }

    /**
     * Calculates values of all objects for the reload of the form.
     *
     * @return calculated subscriber values
     * @throws InternalServerException internal server exception
     */
    public abstract Object[] getCalculatedSubscriberValues() throws InternalServerException;

    /**
     * Get number of subscriber values
     *
     * @return number of subscriber values
     */
    public int getSubscriberValuesCount() {
        return mSubscriberValues.getSizeOfAll();
    }

    /**
     * Used by generic field "get / set" accessors
     *
     * @return Object which is to be cast to specific class
     * @param pFieldIdx column index
     */
    public Object getmUserColumnValue(int pFieldIdx) {
        return mSubscriberValues.getValue(pFieldIdx);
    }

    /**
     * Used by generic field "get / set" accessors
     *
     * @param pFieldIdx   column index
     * @param pFieldValue field value
     */
    public void setmUserColumnValue(int pFieldIdx, Object pFieldValue) {
        if (ismSessionWasInvalid()) {
            return;
        }
        mSubscriberValues.setValue(pFieldIdx, pFieldValue);
    }

    /**
     * Used by generic field "get / set" accessors
     *
     * To be used for text, number or selection fields
     *
     * @param pFieldIdx column index
     * @return current field value
     */
    public String getmUserColumnValue_String(int pFieldIdx) {

        // A null value is mapped to a display string for two column kinds only. Any other column
        // type returns null from the cast below.
        if (mSubscriberValues.getValue(pFieldIdx) == null) {
            final UserColumnDefinition column = mSubscriberValues.getUserColumn(pFieldIdx);

            //
            // null has special meaning for the status field: unavailable
            //
            if (column.isDerivedColumn()) {
                // Derived columns show "---" when unavailable, so no blank is rendered.
                return "---";
            }

            //
            // We have carefully chosen the value -1 to stand for the 'choose an entry' choice.
            // But there may still be cases where the value is null, and we have to show this entry then.
            //
            if (column.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                // A null single-value suggestion list shows the "-1" choose-an-entry option.
                // Callers that parse this result as a long therefore get -1, not a
                // NumberFormatException.
                return String.valueOf(-1L);
            }
        }

        // The stored value must be a String or null, otherwise this cast throws
        // ClassCastException.
        return (String) mSubscriberValues.getValue(pFieldIdx);
    }

    /**
     * Used by generic field "get / set" accessors
     *
     * To be used for text, number or selection fields
     *
     * @param pFieldIdx   column index
     * @param pFieldValue new field value
     */
    public void setmUserColumnValue_String(int pFieldIdx, String pFieldValue) {
        if (ismSessionWasInvalid()) {
            return;
        }

        // Boolean columns are stored as "T", "F" or null, never as the submitted text.
        if (mSubscriberValues.getUserColumn(pFieldIdx).getmType().isBoolean()) {

            //
            // We have carefully chosen the value -1 to stand for the 'choose an entry' choice.
            // For Boolean flags it is stored as null.
            //
            if (String.valueOf(-1L).equals(pFieldValue)) {
                mSubscriberValues.setValue(pFieldIdx, null);
            } else {
                // Boolean.parseBoolean accepts only "true", ignoring case. Any other text,
                // including null, is stored as "F".
                mSubscriberValues.setValue(pFieldIdx, Boolean.parseBoolean(pFieldValue) ? "T" : "F");
            }

        } else {
            mSubscriberValues.setValue(pFieldIdx, pFieldValue);
        }
    }

    /**
     * Used by generic field "get / set" accessors
     *
     * To be used for Boolean or "I agree to the terms" flag fields
     *
     * @param pFieldIdx column index
     * @return current field value
     */
    public boolean getmUserColumnValue_Boolean(int pFieldIdx) {
        // Only "T" reads as checked; null, "F" or anything else reads as unchecked.
        return "T".equals(mSubscriberValues.getValue(pFieldIdx));
    }

    /**
     * Used by generic field "get / set" accessors
     *
     * To be used for Boolean or "I agree to the terms" flag fields
     *
     * @param pFieldIdx   column index
     * @param pFieldValue new field value
     */
    public void setmUserColumnValue_Boolean(int pFieldIdx, boolean pFieldValue) {
        if (ismSessionWasInvalid()) {
            return;
        }
        mSubscriberValues.setValue(pFieldIdx, pFieldValue ? "T" : "F");
    }

    /**
     * Used by generic field "get / set" accessors
     *
     * To be used for Boolean flags which are choice aware.
     * Flag values keep the following meaning:
     *
     * a) if not set (<code>null</code>) - -1 is returned as string representation of java <code>Long</code>
     * b) if set and true - "true" is returned as string representation
     * c) if set and false - "false" is returned as string representation
     *
     * @param pFieldIdx column index
     * @return a)
     */
    public String getmUserColumnValue_BooleanNoChoiceAware(int pFieldIdx) {
        // Maps "T" to "true", "F" to "false", and everything else (null included) to "-1".
        if ("T".equals(mSubscriberValues.getValue(pFieldIdx))) {
            return Boolean.TRUE.toString();
        }
        if ("F".equals(mSubscriberValues.getValue(pFieldIdx))) {
            return Boolean.FALSE.toString();
        }
        return String.valueOf(-1L);
    }

    /**
     * Used by generic field "get / set" accessors
     *
     * To be used for Boolean flags with choice.
     * Flag values keep the following meaning:
     *
     * a) if not set (<code>null</code>) - -1 is given as string representation of java <code>Long</code>
     * b) if set and true - "true" is given as string representation
     * c) if set and false - "false" is given as string representation
     *
     * @param pFieldIdx   column index
     * @param pFieldValue a)
     */
    public void setmUserColumnValue_BooleanNoChoiceAware(int pFieldIdx, String pFieldValue) {
        if (ismSessionWasInvalid()) {
            return;
        }
        // Anything other than "true" or "false" is stored as the string "-1", not null. The getter
        // above maps that back to "-1", because it is neither "T" nor "F".
        if (Boolean.TRUE.toString().equals(pFieldValue)) {
            mSubscriberValues.setValue(pFieldIdx, "T");
        }
        else if (Boolean.FALSE.toString().equals(pFieldValue)) {
            mSubscriberValues.setValue(pFieldIdx, "F");
        }
        else {
            mSubscriberValues.setValue(pFieldIdx, String.valueOf(-1L));
        }
    }

    /**
     * Used by generic field "get / set" accessors.
     *
     * To be used for multiple selection list fields
     * @param pFieldIdx column index
     * @return current field value
     */
    public long[] getmUserColumnValue_Multi(final int pFieldIdx) {
        // The stored value must be a long[] or null.
        return (long[]) mSubscriberValues.getValue(pFieldIdx);
    }

    /**
     * Used by generic field "get / set" accessors.
     *
     * To be used for multiple selection list fields
     * @param pFieldIdx  column index
     * @param pFieldValue field value
     */
    public void setmUserColumnValue_Multi(final int pFieldIdx, final long[] pFieldValue) {
        if (ismSessionWasInvalid()) {
            return;
        }
        mSubscriberValues.setValue(pFieldIdx, pFieldValue);
    }

    /**
     * Get user columns.
     *
     * @return user columns
     */
    public UserColumns getmUserColumns() {
        return mSubscriberValues.getmUserColumns();
    }

    /**
     * Compare current profile values with profile values stored in database to check if they have changed.
     * Compare only subscribers specific profile values.
     *
     * @param pList list to get subscribers specific profile values from
     * @param pConn database connection
     * @param pMustLoadUserColumns <code>true</code> if form values are compared starting after all list user columns
     * @return <code>true</code> if current profile values are different than profile values stored in the database
     */
    public boolean areProfileValuesChanged(HostedListBase pList, Connection pConn, boolean pMustLoadUserColumns)
            throws SQLException, InternalServerException, ZXObjectStoreException {
        ListContainer listContainer = pList.getListContainer();
        UserColumns userColumns = listContainer.getmUserColumns();

        //get subscribers specific profile values from database
        //
        Object[] subscriberSpecificProfileValues = pList.getSubscriberValues(getmSubscriberSeqNo(), SubscriberValuesType.USER_ALL, userColumns, listContainer.getmCharset(), listContainer.getmOwner(), pConn);

        // With pMustLoadUserColumns, the database array holds only the values after the list user
        // columns. For example, with 5 list columns, database value 0 is compared with form column
        // 5.
        int offset = (pMustLoadUserColumns ? userColumns.sizeOfAll() : 0);

        return areValuesChangedInDatabase(subscriberSpecificProfileValues, offset);
    }

    /**
     * Compare current profile values with profile values stored in database to check if they have changed.
     * Compare only subscribers specific profile values.
     *
     * @param pListContainer list container to get subscribers specific profile values from
     * @param pConn database connection
     * @return <code>true</code> if current profile values are different than profile values stored in the database
     */
    public boolean areProfileValuesChanged(ListContainer pListContainer, Connection pConn) throws SQLException, InternalServerException {

        //get subscribers specific profile values from database
        //
        Object[] subscriberSpecificProfileValues = pListContainer.getSubscriberValues(getmSubscriberSeqNo(), SubscriberValuesType.USER_ALL, pConn);

        return areValuesChangedInDatabase(subscriberSpecificProfileValues, 0);
    }


    public boolean adjustUserValuesNotEditableForSubscribers(final HostedListBase pList, final Connection pConn) throws SQLException, InternalServerException {
        // Only meaningful for subscriber forms, and the assert is checked only when assertions are
        // enabled.
        assert mFormUsedBySubscriber;

        final Object[] columnValues;
        final ListContainer listContainer = pList.getListContainer();
        final DefaultLayoutVersion lVersion = listContainer.getDefaultLayoutVersion(CustomizationVersion.PRODUCTION);
        // V1 layouts compare subscriber-specific values only. Other layouts put the list values
        // first and the subscriber-specific values after them, so array index i lines up with form
        // column i.
        if (lVersion == DefaultLayoutVersion.V1) {
            //get subscribers specific profile values from database
            columnValues = pList.getSubscriberValues(getmSubscriberSeqNo(), SubscriberValuesType.USER_ALL, listContainer.getmUserColumns(), listContainer.getmCharset(), listContainer.getmOwner(), pConn);
            if (null == columnValues) {
                // No stored values means nothing can be adjusted, so the result is reported as
                // unchanged.
                return false;
            }
        } else {
            //get list and subscribers specific profile values from database
            final Object[] subscriberSpecificProfileValues = pList.getSubscriberValues(getmSubscriberSeqNo(), SubscriberValuesType.USER_ALL, listContainer.getmUserColumns(), listContainer.getmCharset(), listContainer.getmOwner(), pConn);
            if (null == subscriberSpecificProfileValues) {
                return false;
            }
            final Object[] listProfileValues = listContainer.getSubscriberValues(getmSubscriberSeqNo(), SubscriberValuesType.USER_ALL, pConn);
            if (null == listProfileValues) {
                return false;
            }
        
            //combine them
            columnValues = new Object[listProfileValues.length + subscriberSpecificProfileValues.length];
            System.arraycopy(listProfileValues, 0, columnValues, 0, listProfileValues.length);
            System.arraycopy(subscriberSpecificProfileValues, 0, columnValues, listProfileValues.length, subscriberSpecificProfileValues.length);
        }

        return adjustUserValuesNotEditableForSubscribers(columnValues);
    }

    public void adjustValuesNotEditableForSubscribers(final ListContainer pList, final Connection pConn) throws SQLException, InternalServerException {
        assert mFormUsedBySubscriber;
        
        //get subscribers specific profile values from database
        //
        final Object[] columnValues = pList.getSubscriberValues(getmSubscriberSeqNo(), SubscriberValuesType.USER_ALL, pConn);

        // Nothing is stored yet, so the form values are left as submitted.
        if (null == columnValues) {
            return;
        }

        // The changed flag is not needed by this caller and is dropped.
        adjustUserValuesNotEditableForSubscribers(columnValues);
    }

    /**
     * Change not-subscriber-editable values to the provided ones.
     *
     * @param pCurValues  provided values to be used
     * @return <code>true</code> if at least one value was changed
     */
    private boolean adjustUserValuesNotEditableForSubscribers(@NotNull Object[] pCurValues) {
        assert mFormUsedBySubscriber;

        boolean changed = false;
        // Array index i is taken as form column i, so pCurValues must start at form column 0 and
        // must not be longer than the form's column list.
        for (int i = 0; i < pCurValues.length; i++) {
            final UserColumnDefinition uc = mSubscriberValues.getUserColumn(i);
            // Derived columns and subscriber-editable columns keep their form values; every other
            // column is replaced by its stored value.
            if (uc.isDerivedColumn() || uc.isEditableForSubscriber()) {
                continue;
            }

            final Object oldVal = mSubscriberValues.getValue(i);
            final boolean differs = (uc.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
                    ? !Arrays.equals((long[]) oldVal, (long[]) pCurValues[i])
                    : !Util.areObjectsEqual(oldVal, pCurValues[i]);
            mSubscriberValues.setValue(i, pCurValues[i]);
            // This becomes true only when an overwritten column's new value differs from the old one.
            if (differs) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Determine if provided values are changed from values set in the form.
     *
     * @param pCurValues provided values to compare against
     * @param pValuesStartIdx start index of value compare
     * @return <code>true</code> if provided values are changed from values set in the form
     */
    private boolean areValuesChangedInDatabase(Object[] pCurValues, int pValuesStartIdx) {

        // A null result from the database counts as changed, so a save is never skipped for lack
        // of stored values.
        if (pCurValues == null) {
            return true;
        }

        assert pValuesStartIdx > -1;

        //determine if changed
        //
        for (int i = pCurValues.length, j = 0; j < i; j++) {
            int k = j + pValuesStartIdx;

            final UserColumnDefinition userColumn = mSubscriberValues.getUserColumn(k);

            //note that if form is used by subscribers we only compare fields that they can edit
            //
            if (mFormUsedBySubscriber && !userColumn.isEditableForSubscriber()) {
                continue;
            }

            final UserColumnDataType type = userColumn.getmType();
            final Object fieldVal = mSubscriberValues.getValue(k);
            final Object dbVal = pCurValues[j];

            if (type == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                // long[] needs Arrays.equals because equals on arrays compares identity. Two nulls
                // count as equal, while null and an empty array do not.
                if (!Arrays.equals((long[]) fieldVal, (long[]) dbVal)) {
                    return true;
                }
            } else {
                if (!Util.areObjectsEqual(fieldVal, dbVal)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Validate subscriber values to check if they are valid and, if valid, transform them to more appropriate cached values.
     *
     * This validation is not done by the <code>validate</code> method because subscriber values validation performs database lookup.
     *
     * @param pAllCols all user columns
     * @param pLC list container
     * @param pConn connection
     * @param useValue how the email address field is to be handled
     * @return subscriber input errors (maybe empty)
     */
    public SubscriberInputErrors validateUserColumnValues(final UserColumns pAllCols, final ListContainer pLC, final Connection pConn, AddressFieldValidation useValue) throws SQLException, InternalServerException, InvalidUsageException {
        // The error markers are rebuilt on every validation run. The set is ordered by column
        // name, so two definitions with the same name count as one marked column.
        mColumnsWithInputValidationErrors = new TreeSet<UserColumnDefinition>(Comparator.comparing(UserColumnDefinition::getmName));
        SubscriberInputErrors abErrors = new SubscriberInputErrors();
        // Column index pFieldIdx is used for both pAllCols and mSubscriberValues, so both must
        // list the columns in the same order.
        for (int pFieldIdx = 0; pFieldIdx < pAllCols.sizeOfAll(); pFieldIdx++) {
            UserColumnDefinition def = pAllCols.getFromAll(pFieldIdx);

            //note that form values that we can not edit as a subscriber are not validated here
            //
            if (mFormUsedBySubscriber && !def.isEditableForSubscriber()) {
                continue;
            }
            if (def.isDerivedColumn()) {
                // Derived columns are not validated
                //
                continue;
            }

            UserColumnDataType finalColumnValue = def.getmType();
            try {
                // Column 0 is the email address whenever the mode says it is present. With
                // EMAIL_PRESENT_NO_VALIDATE it is left untouched, and it also skips the type-based
                // checks below. With EMAIL_NOT_PRESENT, column 0 is validated by its type like any
                // other column.
                if ((pFieldIdx == 0) && useValue.mEmailPresent) {
                    if (useValue.mValidateEmail) {
                        String userEmail = ((String) mSubscriberValues.getValue(pFieldIdx)).trim();

                        // The trimmed input is replaced by what verifyEMailAddress returns. The
                        // property name ties any error to the string accessor of column 0.
                        mSubscriberValues.setValue(pFieldIdx, abErrors.verifyEMailAddress(userEmail, "mUserColumnValue_String[" + pFieldIdx + "]", def.getmDisplayName()));
                        // Only column 0 reaches this point, so any email error in the collection
                        // belongs to this column.
                        if (abErrors.containsEMailAddressError()) {
                            registerInputValidationErrorForColumn(def);
                        }
                    }
                } else if (finalColumnValue == UserColumnDataType.LONG) {
                    // Each branch replaces the raw form value with the transformed one. When
                    // validation throws, setValue is not reached and the raw input stays in the
                    // form.
                    mSubscriberValues.setValue(pFieldIdx, UserColumnInputValidator.transformAndValidateLongValue(def, (String) mSubscriberValues.getValue(pFieldIdx), true));
                } else if (finalColumnValue == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                    mSubscriberValues.setValue(pFieldIdx, UserColumnInputValidator.transformAndValidateMultiSelectionValue(def, (long[]) mSubscriberValues.getValue(pFieldIdx), pLC.getmOwner(), pConn, true, true));

                } else if (finalColumnValue == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                    mSubscriberValues.setValue(pFieldIdx, UserColumnInputValidator.transformAndValidateSingleSelectionValue(def, (String) mSubscriberValues.getValue(pFieldIdx), pLC.getmOwner(), pConn, true, true));

                } else if (finalColumnValue == UserColumnDataType.STRING) {
                    
                    String formatKey;
                    ResourceBundle bundle;
                    
                    // The date format key depends on the form kind. Both subscriber cases use the
                    // subscriber page bundle and differ only in the key prefix; master admin forms
                    // use the default bundle.
                    if (this instanceof SubscriberProfileForm) {
                        // settings for detail view list 
                        if (pLC.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE) {
                            formatKey = "hosted/subs/list.msg.dateFormat.";
                            bundle = HostedUtil.getSubscriberPageBundle(pLC);
                        } else {
                            // settings for detail view SL
                            formatKey = "hosted/subs/sl/list.msg.dateFormat.";
                            bundle = HostedUtil.getSubscriberPageBundle(pLC);
                        }
                    } else {
                        // default settings for master admin
                        formatKey = "hosted.msg.dateFormat.";
                        bundle = LUIMain.getDefaultBundle();
                    }
                    
                    mSubscriberValues.setValue(pFieldIdx, UserColumnInputValidator.transformAndValidateStringValue(def, (String) mSubscriberValues.getValue(pFieldIdx), pLC.getmCharset(), 100, true, formatKey, bundle));

                } else if (finalColumnValue.isBoolean()) {

                    // Only Consent fields are handles here in a special way
                    //
                    if ((finalColumnValue == UserColumnDataType.CONSENT_TO_TERMS) && mFormUsedBySubscriber) {

                        // Consent fields used by subscribers are validated with regard to new subscription
                        //
                        mSubscriberValues.setValue(pFieldIdx, UserColumnInputValidator.transformAndValidateConsentValue(def, (String) mSubscriberValues.getValue(pFieldIdx), true, mNewSubscription));
                    }
                    else {
                        mSubscriberValues.setValue(pFieldIdx, UserColumnInputValidator.transformAndValidateBooleanValue(def, (String) mSubscriberValues.getValue(pFieldIdx), true));
                    }

                }
            } catch (ZXUserColumnInputValidationException ex) {

                // Each marker property name matches the accessor that renders the field, so the
                // error attaches to the right input.
                if (finalColumnValue == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                    ex.mError.setmPropertyNamesForFieldMarkers("mUserColumnValue_Multi[" + pFieldIdx + "]");

                } else if (finalColumnValue == UserColumnDataType.CONSENT_TO_TERMS) {
                    ex.mError.setmPropertyNamesForFieldMarkers("mUserColumnValue_Boolean[" + pFieldIdx + "]");

                } else if (finalColumnValue.isBoolean()) {
                    ex.mError.setmPropertyNamesForFieldMarkers("mUserColumnValue_BooleanNoChoiceAware[" + pFieldIdx + "]");

                } else {
                    ex.mError.setmPropertyNamesForFieldMarkers("mUserColumnValue_String[" + pFieldIdx + "]");
                }
                registerInputValidationErrorForColumn(def);

                abErrors.add(ex.mError);
            }
        }
        return abErrors;
    }

    public void resetColumnErrorMarkers() {
        // After this call, isColumnMarkedForInputError is false for every column.
        // registerInputValidationErrorForColumn must not be called again until
        // validateUserColumnValues has created a new set.
        mColumnsWithInputValidationErrors = null;
    }

    /**
     * Register that a particular column has input validation errors
     *
     * @param pDef user column definition
     */
    protected void registerInputValidationErrorForColumn(UserColumnDefinition pDef) {
        // Requires the set created by validateUserColumnValues; it is null before the first run
        // and after resetColumnErrorMarkers.
        mColumnsWithInputValidationErrors.add(pDef);
    }

    /**
     * Check if a particular column has input validation errors
     *
     * @param pDef user column definition
     * @return <code>true</code> if column has input validation errors
     */
    public boolean isColumnMarkedForInputError(UserColumnDefinition pDef) {
        // Before any validation, or after a reset, no column is marked.
        return ((mColumnsWithInputValidationErrors != null) && mColumnsWithInputValidationErrors.contains(pDef));
    }

    //
    //
    // Dependant selection lists management

    /**
     * @param pRequest http servlet request
     * @return true if request contains expected submit parameter for update of the set of dependant selection lists choices
     */
    public boolean isSubmitForSubsetUpdateParamHandled(HttpServletRequest pRequest) {
        return mDependantSelectionLists.isSubmitForSubsetUpdateParamHandled(pRequest);
    }

    /**
     * @param pFieldIdx field index
     * @return <code>true</code> if field corresponds to list which is referenced by subsets dependant from all-list
     */
    public boolean isSourceFieldForDependantFields(int pFieldIdx) {
        return mDependantSelectionLists.isSourceFieldForDependantFields(pFieldIdx);
    }

    /**
     * @param pFieldIdx field index
     * @return <code>true</code> if field corresponds to dependant selection list which is currently disabled
     */
    public boolean isDependantFieldDisabled(int pFieldIdx) {
        return mDependantSelectionLists.isDependantFieldDisabled(pFieldIdx);
    }

    /**
     * @param pFieldIdx field index
     * @return <code>true</code> if field corresponds to disabled dependant selection list, but that list is the last one and has the source field enabled
     */
    public boolean isDependingOnEnabledField(int pFieldIdx) {
        return mDependantSelectionLists.isDependingOnEnabledField(pFieldIdx);
    }

    /**
     * @return <code>true</code> if any last level input box is disabled
     */
    public boolean isAnyLastLevelFieldDisabled() {
        return mDependantSelectionLists.isAnyLastLevelFieldDisabled();
    }

    /**
     * @param pSourceFieldIdx source field index
     * @param pDependantFieldIdx dependant field index
     * @return <code>true</code> if field corresponds to dependant selection list which is attached to source
     */
    public boolean areSourceAndDependantFields(int pSourceFieldIdx, int pDependantFieldIdx) {
        return mDependantSelectionLists.areSourceAndDependantFields(pSourceFieldIdx, pDependantFieldIdx);
    }

    /**
     * Creates dependent selection lists tree structures.
     *
     * Basically this method calls <code>buildDependantSelectionListsTree</code> method of utility object.
     *
     * @param pNew true for new subscription
     * @see DependentSelectionLists#buildDependantSelectionListsTree(boolean, UserColumns)
     */
    protected void buildDependantSelectionListsTree(boolean pNew) {
        mDependantSelectionLists.buildDependantSelectionListsTree(pNew, mSubscriberValues.getmUserColumns());
    }

    //
    //
    // Multiple selection lists support

    /**
     * Value to be used for input size of multiple selection select box - to limit number of lines to be shown
     * to avoid enormous page size with long list of choices
     *
     * @param pSelectionListSize selection list size
     * @return size of single input box for multiple selection list
     */
    public static String getMultiSelectInputSize(int pSelectionListSize) {

        // This caps the visible rows at 6. For example, 20 entries give "6" and 3 entries give
        // "3".
        return String.valueOf(Math.min(pSelectionListSize, 6));
    }

    /**
     * @param pFieldIdx column index - must exist in user columns ...
     * @param pColumnType column type - must be type of user column pFieldIdx
     * @param pSelectionList selection list to calculate available entries from
     * @param pSubset subset object
     * @param pRequest request
     * @return available selection list entries
     * @throws InternalServerException internal server exception
     */
    public Vector<DBSelectionList.SelectionListEntryForUpdate> getAvailableSelectionListEntries(int pFieldIdx, UserColumnDataType pColumnType, DBSelectionList pSelectionList, DBSelectionList.Subset pSubset, HttpServletRequest pRequest) throws InternalServerException {
        Vector<DBSelectionList.SelectionListEntryForUpdate> pAllEntries = pSelectionList.getmValues();

        // With no subset, or no entries at all, the full entry vector itself is returned
        // unfiltered.
        if ((pSubset == null) || pAllEntries.isEmpty()) {
            return pAllEntries;
        }

        //
        // Subsets are in use. We now need to find out which entries to use
        //

        // Get the current selection choices
        //
        long[] currentSelections;
        if (pColumnType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
            // A null single-value choice reads as "-1" here, so the parse yields -1. A non-numeric
            // value throws NumberFormatException.
            currentSelections = new long[] { Long.parseLong(getmUserColumnValue_String(pFieldIdx)) };
        } else if (pColumnType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
            currentSelections = getmUserColumnValue_Multi(pFieldIdx);
        } else {
            // Only suggestion list columns have selection entries; any other type is a programming
            // error.
            throw new Error("Invalid column type");
        }

        // Check if we can get additional information from the source field of this field
        //
        boolean sourceIsDependant = areSourceAndDependantFields(pFieldIdx, DependentSelectionLists.getSourceIndexFromSubsetUpdateParam(pRequest));

        Vector<DBSelectionList.SelectionListEntryForUpdate> pResult = new Vector<DBSelectionList.SelectionListEntryForUpdate>();

        // The empty first field is always added
        pResult.add(pAllEntries.elementAt(0));

        // Starts at 1 because entry 0 is kept unconditionally above, even when the subset does not
        // contain it.
        for (int i = 1; i < pAllEntries.size(); i++) {
            DBSelectionList.SelectionListEntryForUpdate eLM = pAllEntries.elementAt(i);
            // The base isEntryAvailable ignores the source flag and the current choices. Only an
            // override can make use of them.
            if (isEntryAvailable(eLM.getmSeqNo(), pSubset, sourceIsDependant, currentSelections)) {
                pResult.add(eLM);
            }
        }

        return pResult;
    }

    /**
     * Get the set of entries allowed in the given subset after a user update.
     *
     * @param pSources selection list source
     * @param pList list to calculate subset for
     * @return sub list for dependent list ...
     */
    public DBSelectionList.Subset getSubset(SelectionListSource pSources, DBSelectionList pList) {

        // We first check if the subset was given explicitly
        //
        int subsetId = pSources.getmSubsetSeqNo();
        // A subset number of -1 means no explicit subset is configured.
        if (subsetId != -1) {
            return pList.getSubset(subsetId);
        }

        // Otherwise, we try and see if this is a dependent list
        //
        PetrifiableHashtable mapping = pSources.getmSubsetSourceMapping();
        if (mapping != null) {
            int sourceFieldIdx = mSubscriberValues.getmUserColumns().indexOfAll(pSources.getmSubsetSourceFieldName());
            // If no column has the source field's name, no subset applies and the full list is
            // used.
            if (sourceFieldIdx > -1) {
                String parentSelChoice = getmUserColumnValue_String(sourceFieldIdx);
                // The parent's current choice selects the subset. An unset single-value parent
                // reads as "-1", and that -1 is passed on as the key.
                return DBSelectionList.getDependantSubset(Long.valueOf(Long.parseLong(parentSelChoice)), mapping, pList);
            }
        }

        // Null means unrestricted: getAvailableSelectionListEntries then returns every entry.
        return null;
    }

    /**
     * Tell if the given selected value should be available in the selection list for the current user.
     *
     * @param pEntrySeqNo we just check this entry
     * @param pSubset we may use to limit the list of available entries
     * @param pSourceAndDependantFields information from the server-side field update
     * @param pCurrentChoices values currently selected
     * @return true if the entry should be available
     */
    protected boolean isEntryAvailable(final long pEntrySeqNo, final DBSelectionList.Subset pSubset, final boolean pSourceAndDependantFields, final long... pCurrentChoices) {

        // An entry is available only in a non-empty subset which contains it
        //
        return (pSubset != DBSelectionList.EMPTY_SUBSET) && pSubset.containsEntry(pEntrySeqNo);
    }

    public boolean ismOverrideBouncedAddressProtection() {
        return mOverrideBouncedAddressProtection;
    }

    public void setmOverrideBouncedAddressProtection(boolean pOverrideBouncedAddressProtection) {
        mOverrideBouncedAddressProtection = pOverrideBouncedAddressProtection;
    }

    public boolean ismBouncedAddress() {
        return mBouncedAddress;
    }

    public void setmBouncedAddress(boolean pBouncedAddress) {
        mBouncedAddress = pBouncedAddress;
    }

    /**
     * Fields may be either missing, or present with or without validation:
     * <ul>
     * <li> EMAIL_NOT_PRESENT - field format version 1.0 does not contain email field
     * <li> EMAIL_PRESENT_NO_VALIDATE - field is not validated but value is present and should be reinserted unchanged
     * <li> EMAIL_PRESENT_YES_VALIDATE -  field is validated and value is present and should be inserted validated
     *
     */
    public enum AddressFieldValidation {
        /**
         * The first flag says column 0 holds the email address; the second says it must be
         * validated. A column that is not present is never validated.
         */
        EMAIL_NOT_PRESENT (false, false),
        EMAIL_PRESENT_YES_VALIDATE (true, true),
        EMAIL_PRESENT_NO_VALIDATE (true, false);

        public final boolean mEmailPresent;
        public final boolean mValidateEmail;


        AddressFieldValidation (boolean pEmailPresent, boolean pValidateEmail)
        {
            mEmailPresent = pEmailPresent;
            mValidateEmail = pValidateEmail;
        }
    };

}
