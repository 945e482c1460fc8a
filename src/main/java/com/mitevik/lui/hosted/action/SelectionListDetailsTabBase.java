/*
 * Backs the wizard tab where each hosted-object user column gets its suggestion list source,
 * subset dependency and rules, reading and writing the columns held by HostedObjectBaseForm.
 * Whether the tab is shown or complete is worked out from counts and flags on that form. Before
 * the tab is shown, populateForm clears secondary-value rules whose base column's source changed.
 * It then checks each non-predefined column's selection list in the shared cache, clears subset
 * and dependency fields that no longer apply, and clears default values of columns whose source
 * changed. When the user moves forward, leaveToRight checks the assignments only for
 * edit-restricted forms, and it collects every error before throwing once.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.DerivationRule;
import com.mitevik.lui.hosted.model.it030.DerivationRuleSecondaryValueBased;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Handles editing of each field's suggestion list settings - source (selection
 * list), dependency (mapping), rules (suggestions filters).
 */
public abstract class SelectionListDetailsTabBase extends TabPageOnTabbedWizardPage {

    protected SelectionListDetailsTabBase(TabbedWizardPage tabbedPage) {
        super(tabbedPage);
    }

    /**
     * The tab shows only when the selection list column count is larger than the predefined
     * single-select count, e.g. 3 and 3 gives 0 and hides the tab, while 4 and 3 gives 1 and shows
     * it.
     */
    public boolean isTabPageVisible(TabStateProvider form) {
        HostedObjectBaseForm ownForm = (HostedObjectBaseForm)form;
        return (ownForm.getSelectionListUserColumnCount() - ownForm.getPredefinedTypeSingleSelectUserColumnCount()) > 0;
    }

    public boolean isTabPageComplete(TabStateProvider form) {
        HostedObjectBaseForm ownForm = (HostedObjectBaseForm)form; 
        return ownForm.areSelectionListColumnsComplete();
    }

    public void populateForm(TabStateProvider form, HttpServletRequest request)
                                                  throws ActionUserInputException,
                                                         InternalServerException {

        HostedObjectBaseForm ownForm = (HostedObjectBaseForm)form;

        UserColumns columns = ownForm.getmUserColumns(); 
        // The session user is needed only for the cache lookups below.
        User user = (User)request.getSession().getAttribute(User.SESSION_KEY);

        // if a source selection list was changed or removed, the base
        // column of the dependency rules based on the column may be wrong.
        for (int i = 0; i < columns.sizeOfSingle(); i++) {
            UserColumnDefinition column = columns.getFromSingle(i);
            DerivationRule rule = column.getmDerivationRule();
            // Only complete secondary-value-based rules on single columns are checked, since
            // sizeOfSingle and getFromSingle walk that subset of the columns.
            if (rule instanceof DerivationRuleSecondaryValueBased && rule.isComplete()) {
                String baseColumnName = ((DerivationRuleSecondaryValueBased)rule).getmBaseColumnName();
                // A base column that no longer exists yields null here, and the rule is then left
                // untouched.
                UserColumnDefinition baseColumn = columns.getByName(baseColumnName);
                if (baseColumn != null) {
                	SelectionListSource baseColumnSource = baseColumn.getmSelectionListSource();
                	// Only a source flagged as changed clears the rule's secondary column name, so
                	// a missing or unchanged source keeps it.
                	if (baseColumnSource != null && baseColumnSource.isChanged()) {
                		((DerivationRuleSecondaryValueBased)rule).setmSecondaryColumnDatabaseName(null);
                	}
                }
            }
        }
        
        SelectionListCache selectionListCache = LUIMain.getSelectionListCache();
        for (int i = 0; i < columns.sizeOfAll(); i++) {
            UserColumnDefinition column = columns.getFromAll(i);
            SelectionListSource selectionListSource = column.getmSelectionListSource();
            // Predefined-type columns and columns without a source skip both the subset reset and
            // the default-value clearing below.
            if (column.getmPredefinedType() == null && selectionListSource != null) {
            	DBSelectionList selectionList = null;
            	// A failed cache lookup is logged and notified but not rethrown, so selectionList
            	// stays null and the else branch resets the subset settings as if the list had no
            	// subsets.
            	try {
            		selectionList = selectionListCache.getEntry(user, selectionListSource.getmSelectionListSeqNo());
            	} catch (InternalServerException isex) {
            		LUIMain.sLogger.logAndNotify("Error getting selection list from cache: " + Util.getStackTrace(isex));
            	}
                if (selectionList != null && selectionList.hasSubsets()) {
                	// A subset number of -1 means the subset follows another field, as
                	// leaveToRight then requires a source field and a mapping. Any other number is
                	// an explicit subset, so the dependency fields are dropped.
                	if (selectionListSource.getmSubsetSeqNo() != -1) {
                		// If a selection list subset is explicitly assigned, remove
                		// any dependencies.
                		selectionListSource.setmSubsetSourceFieldName(null);
                		selectionListSource.setmSubsetSourceFieldSelectionListSeqNo(null);
                		selectionListSource.setmSubsetSourceMapping(null);
                	} else if (selectionListSource.getmSubsetSourceFieldName() == null) {
                		// If there is no selection list subset and no dependent field
                		// is assigned, remove the field's dependency mapping.
                		selectionListSource.setmSubsetSourceFieldSelectionListSeqNo(null);
                		selectionListSource.setmSubsetSourceMapping(null);
                	}                	
                } else {
                	// If the selection list has no subsets, reset subset settings.
                	selectionListSource.setmSubsetSeqNo(0);
                	selectionListSource.setmSubsetSourceFieldName(null);
                	selectionListSource.setmSubsetSourceFieldSelectionListSeqNo(null);
                	selectionListSource.setmSubsetSourceMapping(null);
                }
                // The index i counts across all columns, and that same position is passed to the
                // default-value setters below.
                if (selectionListSource.isChanged()) {
                    if (column.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                        ownForm.setmDefaultValue_Multi(i, null);
                    }
                    else if (column.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                        ownForm.setmDefaultValue_Single(i, null);
                    }
                    else {
                        // A column that has a source but is neither suggestion list type ends here
                        // with an unchecked Error rather than a user-facing message.
                        throw new Error("Not a selection list type");
                    }
                }
            }
        }
    }

    public void leaveToRight(WizardForm form, ActionMapping mapping, HttpSession session)
                                                   throws ActionUserInputException,
                                                          InternalServerException {

        HostedObjectBaseForm ownForm = (HostedObjectBaseForm)form; 

        // Forms that are not edit-restricted pass to the next tab without any of these checks.
        if (ownForm.isEditRestricted()) {
            UserColumns columns = ownForm.getmUserColumns();
            ActionErrors errors = new ActionErrors();

            for (int i = 0; i < columns.sizeOfAll(); i++) {
                UserColumnDefinition column = columns.getFromAll(i);
                if (column.getmPredefinedType() == null && (column.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST || column.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)) {
                    SelectionListSource selectionListSource = column.getmSelectionListSource();
                    // The sequence number is a string, and "-1" counts as no list assigned, the
                    // same as a missing source or a null number.
                    if (selectionListSource == null || selectionListSource.getmSelectionListSeqNo() == null || "-1".equals(selectionListSource.getmSelectionListSeqNo())){
                        errors.add("errors", new ActionError("hosted.err.noSelectionListAssignedForField", Util.encodeHTMLString(column.getmName())));
                    } else {
                    	// Only follow-another-field subsets (-1) need a source field and a
                    	// mapping. The mapping is checked only once a source field exists, so each
                    	// column adds at most one subset error.
                    	if (selectionListSource.getmSubsetSeqNo() == -1) {
                    		if (selectionListSource.getmSubsetSourceFieldName() == null) {
                                errors.add("errors", new ActionError("hosted.err.noSelectionListSubsetSourceFieldAssignedForField", Util.encodeHTMLString(column.getmName())));
                            } else if (selectionListSource.getmSubsetSourceMapping() == null) {
                                errors.add("errors", new ActionError("hosted.err.noSelectionListSubsetDependencyMappingDefinedForField", Util.encodeHTMLString(column.getmName())));
                            }
                    	}
                    }
                }
            }

            // Errors for every column are gathered first, so the user sees all missing assignments
            // in one response.
            if (!errors.empty()) {
                throw new ActionUserInputException("hosted.err", errors);
            }
        }
    }
}
