/*
 * Serves as the abstract final step of a hosted-object wizard, which Struts forwards to "explorer"
 * unless a subclass passes another forward name. On external page changes it validates the form's
 * input-validation settings and derivation rules, and refuses to continue while any error remains.
 * Subclasses get helpers that set up predefined profile fields and initialize missing mapping
 * tables. A further helper decides whether a subscriber-facing field set has become incompatible
 * with the original. The attribute arrays are ignore lists for comparing column definitions; the
 * first two differ only in NAME, so under the second a rename counts as a structural change.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.StrutsUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.MappedUserColumnInfo;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.DerivationRuleFormulaBased;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;

import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public abstract class FinishPageBase extends WizardPage implements WizardPage.WizardFinishPage {

	//Forward name
	public static final String LOCAL_FORWARD_NAME = "explorer";

    public static final UserColumnDefinition.Attribute[] COLUMN_STRUCTURE_AND_NAME_CHANGE_IGNORE_ATTRIBUTES = {
        UserColumnDefinition.Attribute.NAME,

        UserColumnDefinition.Attribute.DISPLAY_NAME,
        UserColumnDefinition.Attribute.DESCRIPTION,
        UserColumnDefinition.Attribute.SELECTION_LIST_SUBSET,
        UserColumnDefinition.Attribute.DEFAULT_STYLE_ATTRIBUTES,
        UserColumnDefinition.Attribute.DERIVATION_RULE
    };

    /**
     * Used by isNeedToMarkAsIncompatible: a visible mapped column that differs from its original
     * in any attribute not listed here, such as NAME or DEFAULT_VALUE, makes the field set
     * incompatible.
     */
    public static final UserColumnDefinition.Attribute[] COLUMN_STRUCTURE_CHANGE_IGNORE_ATTRIBUTES = {
        UserColumnDefinition.Attribute.DISPLAY_NAME,
        UserColumnDefinition.Attribute.DESCRIPTION,
        UserColumnDefinition.Attribute.SELECTION_LIST_SUBSET,
        UserColumnDefinition.Attribute.DEFAULT_STYLE_ATTRIBUTES,
        UserColumnDefinition.Attribute.DERIVATION_RULE
    };

    //attributes filtered out when deciding whether the page buffer must be reset
    protected static final UserColumnDefinition.Attribute[] PAGE_BUFFER_RESET_IGNORE_ATTRIBUTES = {
        UserColumnDefinition.Attribute.DISPLAY_NAME,
        UserColumnDefinition.Attribute.DESCRIPTION,
        UserColumnDefinition.Attribute.DEFAULT_VALUE,
        UserColumnDefinition.Attribute.DERIVATION_RULE
    };

    public static final UserColumnDefinition.Attribute[] DERIVED_FIELD_RECALC_IGNORE_ATTRIBUTES = {
        UserColumnDefinition.Attribute.DISPLAY_NAME,
        UserColumnDefinition.Attribute.DESCRIPTION,
        UserColumnDefinition.Attribute.DEFAULT_VALUE,
        UserColumnDefinition.Attribute.SELECTION_LIST_SUBSET
    };

    //list of attributes to be ignored/skipped during deciding wether we need to log a change in profile field
    protected static final UserColumnDefinition.Attribute[] LOG_COLUMN_CHANGE_IGNORE_ATTRIBUTES = {
        UserColumnDefinition.Attribute.SELECTION_LIST,
        UserColumnDefinition.Attribute.SELECTION_LIST_SUBSET,
        UserColumnDefinition.Attribute.DERIVATION_RULE,
        UserColumnDefinition.Attribute.DEFAULT_STYLE_ATTRIBUTES,
        UserColumnDefinition.Attribute.DEFAULT_VALUE,
        UserColumnDefinition.Attribute.INPUT_VALIDATION
    };

    public static final UserColumnDefinition.Attribute[] SUBSCRIBER_BULK_IMPORT_IGNORE_ATTRIBUTES = {
        UserColumnDefinition.Attribute.DISPLAY_NAME,
        UserColumnDefinition.Attribute.DESCRIPTION,
        UserColumnDefinition.Attribute.SELECTION_LIST_SUBSET,
        UserColumnDefinition.Attribute.DEFAULT_STYLE_ATTRIBUTES,
        UserColumnDefinition.Attribute.DEFAULT_VALUE,
        UserColumnDefinition.Attribute.INPUT_VALIDATION
    };

	/**
	 * Uses the "explorer" forward; the other constructor lets subclasses choose their own forward.
	 */
	protected FinishPageBase() {
		super(LOCAL_FORWARD_NAME);
	}

    protected FinishPageBase(String forwardName) {
        super(forwardName);
    }

	/**
	 * Each concrete finish page supplies the key of its model in the session.
	 */
	public abstract String getModelSessionKey();

	@Override
	public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException {
		// The finish page is reachable from every state of the wizard.
		return true;
	}

	@Override
	public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage currentPage) {
		// Returning false keeps this page from ever being reported as complete.
		return false;
	}

	@Override
	public void handleExternalChanges(WizardPage oldCurrentPage, WizardPage newCurrentPage, WizardForm form, ActionMapping mapping,
            HttpSession session) throws ActionUserInputException, ActionException, InternalServerException, ZXObjectStoreException, InvalidUsageException {
        // The cast requires the wizard form to be a HostedObjectBaseForm, otherwise a
        // ClassCastException is thrown; the user comes from the session under User.SESSION_KEY.
        HostedObjectBaseForm objectForm = (HostedObjectBaseForm) form;
        User user = (User) session.getAttribute(User.SESSION_KEY);
        // Input-validation errors form the base list that derivation-rule errors are merged into.
        ActionErrors errors = objectForm.validateInputValidationSettings(user);

        // Selection lists are refreshed after input validation is checked and before derivation
        // rules are validated.
        objectForm.refreshAvailableSelectionLists(user);

        ActionErrors derivationRuleErrors = objectForm.validateDerivationRules(user);
        // Derivation-rule validation may return null, which is treated as no errors.
        if (derivationRuleErrors != null) {
            errors = StrutsUtil.joinErrors(errors, derivationRuleErrors);
        }

        // Any error throws before the superclass runs, so the page change does not happen and the
        // user is sent to the "profileFieldsDetails" forward.
        if (!errors.empty()) {
            throw new ActionUserInputException("hosted.err", errors, mapping.findForward("profileFieldsDetails"));
        }

		super.handleExternalChanges(oldCurrentPage, newCurrentPage, form, mapping, session);
	}

    protected void preparePredefinedFields(HttpSession session, UserColumns userColumns, String dbConnStr) throws InternalServerException {
        // The whole preparation runs inside the gatekeeper; try-with-resources releases it even
        // when an exception is thrown.
        try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {

            User user = (User) session.getAttribute(User.SESSION_KEY);
            LUIResources r = LUIMain.getBundle(session);
            PreferencesUser userPrefs = PreferencesUser.getFromSession(session);
            // The subscriber language preference chooses the locale for lookup-table content;
            // without it the default customization locale is used.
            Locale subscriberLocale = (Locale) userPrefs.getDefaultEntry(PreferencesUser.Key.HOSTED__SUBSCRIBER_LANGUAGE);
            if (subscriberLocale == null) {
                subscriberLocale = HostedUtil.getDefaultCustomizationLocale();
            }

            for (int i = 0; i < userColumns.sizeOfAll(); i++) {
                UserColumnDefinition column = userColumns.getFromAll(i);
                PredefinedProfileFieldType columnPredefinedType = column.getmPredefinedType();

                // Columns without a predefined type are left unchanged.
                if (columnPredefinedType == null) {
                    continue;
                }

                // The suggestion-list check comes first, so a predefined column of that data type
                // always gets a lookup table, whatever its predefined type is.
                if (column.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {

                    //create and populate the lookup table for this predefined type
                    PredefinedProfileFieldType.NewLookupTableInfo newLookupTableInfo = new PredefinedProfileFieldType.NewLookupTableInfo(
                        r.getString(columnPredefinedType.mDisplayNameKey), column.getmName(), true, columnPredefinedType);

                    // The table info is pre-populated for the subscriber locale before the table
                    // is created in the database given by dbConnStr.
                    newLookupTableInfo.prePopulateLookupTable(subscriberLocale, user);
                    DBSelectionList newList = PredefinedProfileFieldType.createAndPopulateLookupTable(user, dbConnStr, newLookupTableInfo, HostedUtil.getSubscriberPageBundle(subscriberLocale));

                    // Links the column to the new table through the list's sequence number.
                    column.getmSelectionListSource().setmSelectionListSeqNo(newList.getmSeqNo());

                } else if (columnPredefinedType == PredefinedProfileFieldType.TEXT_ONLY) {

                    //make sure this column is boolean type only
                    column.setmType(UserColumnDataType.BOOLEAN);
                } else if (columnPredefinedType == PredefinedProfileFieldType.EMAIL_DOMAIN) {

                    //create derivation rule
                    DerivationRuleFormulaBased newRule = new DerivationRuleFormulaBased();
                    // The formula refers to the EMAIL field by name and is bound to the full
                    // column set on the next line.
                    newRule.setmFormulaText("ToUpper(Substring(&EMAIL;, IndexOf(&EMAIL;,\"@\") + 1))");
                    newRule.setUserColumns(userColumns);

                    //make column "technical only"
                    column.setmInputType(UserColumnInputType.HIDDEN);

                    // The column is hidden before the rule is attached, so the field is derived
                    // rather than entered by users.
                    column.setmDerivationRule(newRule);

                }
            }
        }
    }

    /**
     * Only multi-value sources with no mapping table are initialized, so existing tables are kept
     * and repeated calls change nothing more.
     */
    public static void prepareMappingTables(HostedObjectBaseForm objectForm) throws InternalServerException {
        for (int i = 0; i < objectForm.getMultiColumnCount(); i++) {
            MultiValueSelectionListSource listSource = objectForm.getMultiColumnSource(i);
            if (listSource.getmMappingTable() == null) {
                listSource.initMappingTableDefinition();
            }
        }
    }

    /**
     * Determines whether incompatibilities should be flagged based upon profile field changes
     * @param origColumns The original set of profile fields.
     * @param newColumns The new set of profile fields.
     * @param columnMappings Mapping of the new columns to the original ones.
     * @param forSubscribers Whether the check applies at all.
     * @return true if the profile field changes cause an incompatibility.
     */
    protected boolean isNeedToMarkAsIncompatible(UserColumns origColumns, UserColumns newColumns, PetrifiableVector<MappedUserColumnInfo> columnMappings, boolean forSubscribers)
    {
        // When forSubscribers is false the result is always false.
        boolean markIncompatibleOnProfileChange = false;

        if (forSubscribers) {
            //For subscribers, verify that columns selected as subscriber visible are either the same column or new column.

            int rightIdx = 0; //index into right side

            // leftIdx indexes both columnMappings and newColumns, so the mappings must list new
            // columns in the same order and be no longer than newColumns.
            for (int leftIdx = 0; leftIdx < columnMappings.size(); leftIdx++) {
                //check to see if the column mapped is the same and that the types are the same

                UserColumnDefinition newColumn = newColumns.getFromAll(leftIdx);

                //hidden columns are skipped
                if (newColumn.getmInputType() == UserColumnInputType.HIDDEN) {
                    // Hidden new columns are skipped without counting toward rightIdx.
                    continue;
                }
                MappedUserColumnInfo mappingInfo = columnMappings.get(leftIdx);
                int origColumnNo = mappingInfo.getmOriginalIndex();
                // A visible new column with no original (index -1) or an out-of-range index makes
                // the set incompatible at once.
                if (origColumnNo == -1 || origColumnNo >= origColumns.sizeOfAll()) {
                    markIncompatibleOnProfileChange = true;
                    break;
                }

                UserColumnDefinition origColumn = origColumns.getFromAll(origColumnNo);

                //check that column is the same except for the ignored attributes
                if (!origColumn.equalsIgnoreAttributes(newColumn, COLUMN_STRUCTURE_CHANGE_IGNORE_ATTRIBUTES)) {
                    // Any difference outside COLUMN_STRUCTURE_CHANGE_IGNORE_ATTRIBUTES ends the
                    // scan with incompatibility.
                    markIncompatibleOnProfileChange = true;
                    break;
                }
                // rightIdx counts visible new columns that matched their original.
                rightIdx++;
            }

            //check if you have now left over right side columns without mapped column
            if (!markIncompatibleOnProfileChange) {
                // Reached only when every visible new column matched, so what remains is whether
                // any visible original column was left out.
                int nVisibleOrgColumnCount = 0; //visible org column count

                for (int i=0; i < origColumns.sizeOfAll(); i++) {
                    UserColumnDefinition origColumn = origColumns.getFromAll(i);
                    //hidden columns are not counted
                    if (origColumn.getmInputType() == UserColumnInputType.HIDDEN) {
                        continue;
                    }

                    nVisibleOrgColumnCount++;
                }

                // Example: 3 visible original columns and 2 matched visible new columns give 3 !=
                // 2, so true; 2 and 2 give false. Hidden original columns are not counted.
                markIncompatibleOnProfileChange = nVisibleOrgColumnCount != rightIdx;
            }
        }

        return markIncompatibleOnProfileChange;
    }
}
