/*
 * Implements the wizard page where a target group's user parameters are edited; concrete pages
 * extend it. processRequest looks at which action name the submitted request carries and hands the
 * shared ParameterListForm to one handler. Each handler changes the selected parameter or its
 * selection list form, and the page is then shown again. When the page is left to the right, the
 * selected boolean parameter is checked and parameter labels must be unique. Input errors are
 * raised as ActionUserInputException, most of them with a forward back to this page.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.SelectionListForm;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.model.it019.SelectionListEntry;
import com.mitevik.lui.targetGroups.form.ParameterListForm;
import com.mitevik.lui.targetGroups.form.ParameterSettingsForm;
import com.mitevik.lui.targetGroups.form.TargetGroupWithParameterSettingsForm;
import com.mitevik.lui.targetGroups.model.UserParameterType;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameter;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterBoolean;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterDate;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterList;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterMultipleEditField;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterMultipleSelect;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSelectFromList;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleEditField;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleSelect;
import com.mitevik.lui.targetGroups.model.it019.LDAPQueryParameterSingleEditField;
import com.mitevik.lui.targetGroups.model.it019.ParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.UserParameter;
import com.mitevik.lui.targetGroups.model.it019.UserParameterValueType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class ParametersPageBase
extends WizardPage {

	/**
	 * Forward name passed to the superclass and used by every handler branch to show this page
	 * again.
	 */
	public static final String LOCAL_FORWARD_NAME = "parameters";
	
	/**
	 * Request parameter names that select a handler in processRequest; only whether each one is
	 * present is tested, except for SELECT_ATTRIBUTE, whose value is the name of the parameter to
	 * select.
	 */
	public static final String SELECT_ATTRIBUTE = "selectedAttribute";
	public static final String SELECT_ATTRIBUTE_TYPE = "selectAttributeType";
	public static final String TOGGLE_MANUAL_LIST = "toggleManualList";
	public static final String SAVE_LIST_ENTRY = "saveListEntry";
	public static final String MOVE_LIST_ENTRY_UP = "moveListEntryUp";
	public static final String MOVE_LIST_ENTRY_DOWN = "moveListEntryDown";
	public static final String DELETE_LIST_ENTRY = "deleteListEntry";

	protected ParametersPageBase() {
		super(LOCAL_FORWARD_NAME);
	}

	/**
	 * The page counts as complete when it is itself the source; otherwise the parameter
	 * definitions must be complete, and only then is checkIfPageIsEnabled consulted, because the
	 * && short-circuits.
	 */
	public boolean checkIfPageIsComplete(
		HttpSession session,
		WizardForm pForm,
		WizardPage pSource)
	throws InternalServerException {

		TargetGroupParameterSettings	lSettings = ((TargetGroupWithParameterSettingsForm) pForm).getmParameterSettings();

		return (pSource == this) || (lSettings.isParameterDefinitionComplete() && checkIfPageIsEnabled(session, pForm, pSource));
	}

	@Override
	public void handleChange(WizardForm pForm) {

		// Any change on the form throws away the parameter input gathered so far.
		if (pForm.isChanged()) {
			((TargetGroupWithParameterSettingsForm) pForm).getmParameterSettings().resetParameterInput();
		}
	}

	@Override
	public ActionForward processRequest(
			HttpServletRequest request,
			HttpServletResponse response,
			WizardForm pForm,
			ActionMapping pMapping)
		throws ActionUserInputException {

		// Assumes the settings form is a ParameterListForm; any other form type fails this cast.
		ParameterListForm lForm =
			(ParameterListForm) ((TargetGroupWithParameterSettingsForm) pForm).getmParameterSettingsForm();

		//
		// User has clicked on one of the other ui parameters?
		//
		if (request.getParameter(SELECT_ATTRIBUTE) != null) {

			// Switch the currently displayed ui parameter
			handleSelectAttribute(lForm, request, pMapping);

			return pMapping.findForward(LOCAL_FORWARD_NAME);
		}
		//
		// User has changed the type of a user input?
		//
		else if (request.getParameter(SELECT_ATTRIBUTE_TYPE) != null) {

			// Switch the user parameter type
			handleSelectAttributeType(lForm);

			return pMapping.findForward(LOCAL_FORWARD_NAME);
		}
		//
		// User either wants to switch between a manual or automatic list supply
		//
		else if (request.getParameter(TOGGLE_MANUAL_LIST) != null) {

			// Toggle between a manual and automatic list supply
			handleToggleManualList(lForm);

			return pMapping.findForward(LOCAL_FORWARD_NAME);
		}
		//
		// User either wants to save the current ui selection list entry
		//
		else if (request.getParameter(SAVE_LIST_ENTRY) != null) {

			// Save the current entry
			handleSaveListEntry(pMapping, lForm);

			return pMapping.findForward(LOCAL_FORWARD_NAME);
		}
		//
		// User either wants to move the current ui selection list entry up or down
		//
		else if (request.getParameter(MOVE_LIST_ENTRY_UP) != null) {

			// Move the current entry up
			handleMoveListEntry(lForm, true);

			return pMapping.findForward(LOCAL_FORWARD_NAME);
		}
		else if (request.getParameter(MOVE_LIST_ENTRY_DOWN) != null) {

			// Move the current entry down
			handleMoveListEntry(lForm, false);

			return pMapping.findForward(LOCAL_FORWARD_NAME);
		}
		//
		// User either wants to delete the current ui selection list entry
		//
		else if (request.getParameter(DELETE_LIST_ENTRY) != null) {

			// Delete the current entry
			handleDeleteListEntry(lForm);

			return pMapping.findForward(LOCAL_FORWARD_NAME);
		}
		//
		// Nothing interesting has happened...
		//
		else {

				//
				// If the attribute is a select from list entry, then always keep the
				// currently active ui entry synchronized with the selection list
				//
				SelectionListForm		listForm = lForm.getmSelectionListForm();

				// Syncing happens only when the selected parameter is a select-from-list and its
				// list is entered by hand; automatically supplied lists are left alone.
				if ((lForm.getmSelectedParameter() instanceof ExpressionParameterSelectFromList) && listForm.getmSelectionList().ismSuppliedManually()) {
					listForm.initCurrentEntryFromList();
				}

				// Just cancel processing
				return null;
			}
	}

	/**
	 * Swaps the selected parameter for an instance of the newly chosen type, built from the old
	 * one, only when the chosen type differs from the current one; picking the same type again
	 * does nothing.
	 */
	public void handleSelectAttributeType(
		ParameterListForm pForm) {

		UserParameterType	type = pForm.getmSelectedParameterType();

		if (type != pForm.getmSelectedParameter().getType()) {

			ExpressionParameter					lOldParameter = (ExpressionParameter) pForm.getmSelectedParameter();
			ExpressionParameter					lNewParameter = null;
			// The new parameter is registered in this list under the old parameter's name.
			ExpressionParameterList		lParameterList = (ExpressionParameterList) pForm.getmParameterSettings();
	
			if (type ==  UserParameterType.BOOLEAN) {
				lNewParameter = new ExpressionParameterBoolean(lParameterList, lOldParameter);
			}
			else if (type == UserParameterType.DATE_TIME) {
				lNewParameter = new ExpressionParameterDate(lParameterList, lOldParameter);
			}
			else if (type == UserParameterType.SINGLE_INPUT) {
				// For a single input, the form's LDAP flag decides between the LDAP query variant
				// and the plain expression edit field.
				lNewParameter = pForm.ismLDAPUsed() ?
					new LDAPQueryParameterSingleEditField(lParameterList, lOldParameter) :
					new ExpressionParameterSingleEditField(lParameterList, lOldParameter);
			}
			else if (type == UserParameterType.MULTI_INPUT) {
				lNewParameter = new ExpressionParameterMultipleEditField(lParameterList, lOldParameter);
			}
			else if (type == UserParameterType.SINGLE_CHOICE) {
				lNewParameter = new ExpressionParameterSingleSelect(lParameterList, lOldParameter);
			}
			else if (type == UserParameterType.MULTI_CHOICE) {
				lNewParameter = new ExpressionParameterMultipleSelect(lParameterList, lOldParameter);
			}
			else {
				assert false;
			}
	
			// Replacing the entry under the same name keeps the parameter's place in the list, and
			// selecting the new object keeps the form pointing at the live instance.
			lParameterList.setmParameter(lOldParameter.getmName(), lNewParameter);
			pForm.setmSelectedParameter(lNewParameter);
		}
	}

	/**
	 * Consistency checks run only for parameter list forms; other settings forms go straight to
	 * the superclass navigation.
	 */
	@Override
	public WizardNavigationTarget leaveToRight(
		WizardPage pSource,
		WizardForm pForm,
		ActionMapping pMapping,
		HttpSession pSession,
		String pNavigationName)
	throws
		ActionException,
		ActionUserInputException,
		InternalServerException,
		InvalidUsageException {

		TargetGroupWithParameterSettingsForm	targetGroupForm = (TargetGroupWithParameterSettingsForm) pForm;
		ParameterSettingsForm							settingsForm = targetGroupForm.getmParameterSettingsForm();

		//
		// If we deal with a ui parameter list, then check this parameter list for consistency
		// before leaving the page
		//
		if (settingsForm instanceof ParameterListForm) {

			ParameterListForm	parameterListForm = (ParameterListForm) settingsForm;

			// Check for selected boolean attribute
			validateSelectedBooleanAttribute(parameterListForm, pMapping);

			// Look for non-unique parameter labels
			String		duplicateLabel = parameterListForm.findFirstNonUniqueLabel();

			if (duplicateLabel != null) {
				// Unlike the other errors, this one is built without a forward.
				throw new ActionUserInputException(
					"targetGroups.err",
					new ActionError(
						"targetGroups.err.duplicateParameterLabelFound",
						(Object) duplicateLabel));
			}
		}

		return super.leaveToRight(
			pSource,
			pForm,
			pMapping,
			pSession,
			pNavigationName);
	}

	/**
	 * The current selection is validated before switching, so an invalid boolean parameter keeps
	 * the user on it. The request value names the new parameter, and the type selector is then set
	 * to match that parameter's type.
	 */
	private void handleSelectAttribute(
		ParameterListForm	pForm,
		HttpServletRequest pRequest,
		ActionMapping			pMapping)
	throws ActionUserInputException {

		// Check for selected boolean attribute
		validateSelectedBooleanAttribute(pForm, pMapping);

		pForm.setmSelectedParameter(
			((ParameterList) pForm.getmParameterSettings()).getmParameter(
				pRequest.getParameter(SELECT_ATTRIBUTE)));
		pForm.setmSelectedParameterType(pForm.getmSelectedParameter().getType());
	}

	/**
	 * Collects every problem with the selected boolean parameter into one ActionErrors and throws
	 * once at the end. Field markers flag the true and false inputs, and messages go under
	 * "errors". For a parameter of any other kind nothing is checked.
	 */
	private void validateSelectedBooleanAttribute(
		ParameterListForm pForm,
		ActionMapping pMapping)
	throws ActionUserInputException {

		UserParameter	lParameter = pForm.getmSelectedParameter();
		ActionErrors		errors = new ActionErrors();

		// Check consistency for boolean input
		if (lParameter instanceof ExpressionParameterBoolean) {

			String	lTrueValue = ((ExpressionParameterBoolean) lParameter).getmTrueValue();
			String	lFalseValue = ((ExpressionParameterBoolean) lParameter).getmFalseValue();

			// Equal true and false values would make the two outcomes impossible to tell apart, so
			// both fields are marked.
			if (lTrueValue.equals(lFalseValue)) {

				errors.add(
					"mParameterListForm.mSelectedParameter.mTrueValue",
					new ActionError("app.err.fieldMarker"));
				errors.add(
					"mParameterListForm.mSelectedParameter.mFalseValue",
					new ActionError("app.err.fieldMarker"));
				errors.add(
					"errors",
					new ActionError(
						"targetGroups/parameters.err.invalidEqualTrueAndFalseValue",
						Util.encodeHTMLString(lParameter.getmName()),
						(Object) Util.encodeHTMLString(lTrueValue)));
			}

			// Check if true and false values are numbers, if output is required to be numeric.
			//
			if (lParameter.getmValueType() == UserParameterValueType.SINGLE_NUMBER) {

				// A numeric value type requires both values to parse as long, for example "1" and
				// "0". With true "yes" and false "yes", the equality check already marked both
				// fields, so the marker checks add no duplicates, and the result is two markers
				// plus three messages.
				try {
					Long.parseLong(lTrueValue);
				}
				catch (NumberFormatException e) {

					// A field marker is added only if the equality check has not already added one
					// for this field.
					if (!errors.get("mParameterListForm.mSelectedParameter.mTrueValue").hasNext())
						errors.add(
							"mParameterListForm.mSelectedParameter.mTrueValue",
							new ActionError("app.err.fieldMarker"));

					errors.add(
						"errors",
						new ActionError(
							"targetGroups/parameters.err.invalidNonNumberInBooleanTrueValue",
							Util.encodeHTMLString(lParameter.getmName()),
							(Object) Util.encodeHTMLString(lTrueValue)));
				}

				try {
					Long.parseLong(lFalseValue);
				}
				catch (NumberFormatException e) {

					if (!errors.get("mParameterListForm.mSelectedParameter.mFalseValue").hasNext())
						errors.add(
							"mParameterListForm.mSelectedParameter.mFalseValue",
							new ActionError("app.err.fieldMarker"));

					errors.add(
						"errors",
						new ActionError(
							"targetGroups/parameters.err.invalidNonNumberInBooleanFalseValue",
							Util.encodeHTMLString(lParameter.getmName()),
							(Object) Util.encodeHTMLString(lFalseValue)));
				}
			}
		}

		// The error forward is looked up by the page's own name.
		if (!errors.empty()) {
			throw new ActionUserInputException(
				"targetGroups.err",
				errors,
				pMapping.findForward(getmName()));
		}
	}

	/**
	 * Clears the parameter's current value, because the source of its choices is changing. The
	 * selection list form is reset only when the list is now marked as supplied manually.
	 */
	private void handleToggleManualList(
		ParameterListForm	pForm) {

		ExpressionParameterSelectFromList	param = (ExpressionParameterSelectFromList) pForm.getmSelectedParameter();

		param.resetValue();

		if (param.getmSelectionList().ismSuppliedManually()) {
			pForm.getmSelectionListForm().reset();
		}
	}

	/**
	 * Validates the entry being edited and stores it in the selection list. The parameter value is
	 * reset even when nothing ends up being saved.
	 */
	private void handleSaveListEntry(
		ActionMapping pMapping,
		ParameterListForm pForm)
	throws ActionUserInputException {

		ExpressionParameterSelectFromList	lListParameter = (ExpressionParameterSelectFromList) pForm.getmSelectedParameter();

		lListParameter.resetValue();

		SelectionListForm	lForm = pForm.getmSelectionListForm();
		SelectionListEntry			entry = lForm.getmCurrentEntry();

		// Check non-empty displayed text
		//
		String		displayText = entry.getmDisplayText();

		// An entry with empty display text is silently ignored rather than rejected.
		if (!displayText.isEmpty()) {

			// Process the internal value of the entry if required
			//
			String		internalValue = entry.getmInternalValue();

			// A missing internal value defaults to the display text, so display "42" with an empty
			// internal value saves internal value "42".
			if (internalValue.isEmpty()) {

				internalValue = displayText;
				entry.setmInternalValue(displayText);
			}

			// Only numeric internal values are acceptable in numeric ui lists,
			// hence check that any values that are entered are really numbers
			//
			if ((lListParameter.getmValueType() == UserParameterValueType.MULTIPLE_NUMBERS) ||
				 (lListParameter.getmValueType() == UserParameterValueType.SINGLE_NUMBER)) {

				// For numeric lists the internal value must parse as a long: "-7" passes, while
				// "Berlin" or a number beyond the long range is rejected.
				try {
					Long.parseLong(internalValue);
				}
				catch (NumberFormatException e) {

					throw new ActionUserInputException(
						"targetGroups.err",
						new ActionError(
							"targetGroups/parameters.err.invalidNumberInSelectionEntry",
							Util.encodeHTMLString(internalValue)),
						pMapping.findForward(LOCAL_FORWARD_NAME));
				}
			}

			// Saving can fail because the list is full or because the entry clashes with an
			// existing one; each failure becomes a user error shown on this page.
			try {
				lForm.saveCurrentEntryInList();
			}
			catch (SelectionList.TooManySelectionListEntriesException e) {

				// The message gives the parameter label and the list's maximum size.
				throw new ActionUserInputException(
					"targetGroups.err",
					new ActionError(
						"targetGroups/parameters.err.tooManySelectionListEntries",
						Util.encodeHTMLString(lListParameter.getmLabel()),
						String.valueOf(lForm.getmSelectionList().getMaxSelectionListSize())),
					pMapping.findForward(LOCAL_FORWARD_NAME));
			}
			catch (SelectionList.AmbiguousSelectionListEntryException e) {

				// An ambiguous entry reports the clashing display text and internal value, and
				// marks the "ambiguousEntry" field.
				ActionErrors	errors = new ActionErrors();

				errors.add(
					"errors",
					new ActionError(
						"targetGroups/parameters.err.ambiguousSelectionListEntry",
						Util.encodeHTMLString(e.mDisplayText),
						(Object) Util.encodeHTMLString(e.mInternalValue)));
				errors.add(
					"ambiguousEntry",
					new ActionError("app.err.fieldMarker"));

				throw new ActionUserInputException(
					"targetGroups/parameters.err",
					errors,
					pMapping.findForward(LOCAL_FORWARD_NAME));
			}
		}
	}

	/**
	 * Resets the selected parameter's value before reordering the list, so no stale choice refers
	 * to the old order.
	 */
	public void handleMoveListEntry(
		ParameterSettingsForm	pForm,
		boolean moveUp) {
		pForm.getmSelectedParameter().resetValue();
		pForm.getmSelectionListForm().moveCurrentEntry(moveUp);
	}

	/**
	 * Resets the selected parameter's value before the current entry is removed, so the value does
	 * not keep pointing at a deleted entry.
	 */
	public void handleDeleteListEntry(
		ParameterSettingsForm	pForm) {
		
		pForm.getmSelectedParameter().resetValue();
		pForm.getmSelectionListForm().deleteCurrentEntry();
	}
}
