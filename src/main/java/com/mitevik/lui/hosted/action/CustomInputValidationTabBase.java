/*
 * Backs the custom input validation tab of a hosted object wizard, working on the form's single
 * user columns and their validators. The tab is shown only when at least one column allows custom
 * validation. It counts as complete when every validator present is complete. Moving right first
 * collects settings errors, then, on edit-restricted forms, adds one error per incomplete
 * validator, and moves on only when no error was found.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidator;
import com.mitevik.lui.hosted.model.it019.UserColumns;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Action base for hosted object wizard tabs with optional custom input validations.
 */
public abstract class CustomInputValidationTabBase extends TabPageOnTabbedWizardPage {

	/**
	 * Constructor.
	 */
	protected CustomInputValidationTabBase(TabbedWizardPage page) {
		super(page);
	}
	
	/**
	 * CustomInputValidations tabs are only visible if columns allowing custom validations
	 * are present.
	 */
	@Override
	public boolean isTabPageVisible(TabStateProvider form) {
		return ((HostedObjectBaseForm) form).getCountOfColumnsAllowingCustomValidation() > 0;
	}
	
	/**
	 * The custom input validation tab is complete only if all validators present are complete.
	 */
	@Override
	public boolean isTabPageComplete(TabStateProvider form) {
		UserColumns columns = ((HostedObjectBaseForm) form).getmUserColumns();
		
		// Only single columns are checked, and a column without a validator never makes the tab
		// incomplete, so a form with no validators counts as complete.
		for (int i = 0; i < columns.sizeOfSingle(); i++) {
			UserColumnInputValidator validator = columns.getFromSingle(i).getmInputValidator();
			if (validator != null && !validator.isComplete()) {
				return false;				
			}
		}
		return true;
	}

	/**
	 * Perform input validation settings validations when leaving to the right.
	 */
	@Override
	public void leaveToRight(WizardForm form, ActionMapping mapping, HttpSession session) 
	throws ActionUserInputException, InternalServerException, InvalidUsageException {
		
		HostedObjectBaseForm mappingForm = (HostedObjectBaseForm) form;
		// A null result means the settings raised no errors; the collection is then created only
		// when the first incomplete validator is found below.
		ActionErrors errors = mappingForm.validateInputValidationSettings();
		
		// Incomplete validators block leaving only on edit-restricted forms; otherwise only the
		// settings errors apply.
		if (mappingForm.isEditRestricted()) {
			
			UserColumns columns = mappingForm.getmUserColumns();
			
			for (int i = 0; i < columns.sizeOfSingle(); i++) {
				UserColumnDefinition column = columns.getFromSingle(i);
				
				UserColumnInputValidator validator = column.getmInputValidator();
				if (validator != null && !validator.isComplete()) {
					if (errors == null) {
						errors = new ActionErrors();
					}
					
					// The column name is HTML-encoded because it is placed into the rendered error
					// message.
					errors.add(
						"errors", 
						new ActionError("hosted.err.validatorIncompleteForField", Util.encodeHTMLString(column.getmName())));
				}
			}
		}
		
		if (errors != null) {
			// Throwing here keeps the user on the tab, so the parent's leaveToRight runs only when
			// no error was found.
			throw new ActionUserInputException("hosted.err", errors);
		}
		
		super.leaveToRight(form, mapping, session);
	}
}
