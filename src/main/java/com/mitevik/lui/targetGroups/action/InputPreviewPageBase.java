/*
 * Base for wizard pages that preview the parameter input elements. Before form population,
 * resetForm clears the value of every checkbox and multiple-selection element that is missing from
 * the request. This is needed because HTML forms send no value for an unchecked checkbox or an
 * empty selection. For completeness, this page always counts as complete, and any other page
 * counts as complete when it is enabled.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.form.TargetGroupWithParameterSettingsForm;
import com.mitevik.lui.targetGroups.model.it019.UIElement;
import com.mitevik.lui.targetGroups.model.it019.UIElementCheckbox;
import com.mitevik.lui.targetGroups.model.it019.UIElementMultipleSelectionList;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

/**
 * A base class for wizard pages that preview the parameter input elements.
 */
public abstract class InputPreviewPageBase
	extends WizardPage
{
	public static final String	LOCAL_FORWARD_NAME = "inputPreview";

	// ------------------------------------------------

	protected InputPreviewPageBase()
	{
		super( LOCAL_FORWARD_NAME );
	}

	@Override
	public void resetForm(
		HttpServletRequest request, 
		WizardForm form, 
		ActionMapping actionMapping
		) 
		throws ActionUserInputException
	{
		TargetGroupWithParameterSettingsForm targetGroupForm = (TargetGroupWithParameterSettingsForm)form;
		Iterator uiElements = targetGroupForm.getmParameterSettings().getUIElements();
		// Counts positions in the whole element list so the request parameter names match. For
		// example, the third element is looked up as mParameterSettings.mUIElement[2].
		int indexInList = 0;
		while( uiElements.hasNext() )
		{
			UIElement scan = (UIElement)uiElements.next();
			// A missing parameter means the box was left unchecked, so the stored value is set to
			// false.
			if( scan instanceof UIElementCheckbox
				&& request.getParameter( "mParameterSettings.mUIElement["+indexInList+"].mBooleanValue") == null
				)
			{	// checkboxes not submitted = unchecked
				((UIElementCheckbox)scan).setmBooleanValue( false );
			}
			if( scan instanceof UIElementMultipleSelectionList
				&& request.getParameter( "mParameterSettings.mUIElement["+indexInList+"].mSelectedEntryIndexes") == null
				)
			{	// multiple select (checkbox lists) not submitted = null
				((UIElementMultipleSelectionList)scan).setmSelectedEntryIndexes( null );
			}
			// The index advances for every element, not only checkboxes and lists, so it always
			// equals the element's position in the list.
			indexInList++;
		}
	};

	@Override
	public boolean checkIfPageIsComplete(
			HttpSession session,
			WizardForm form,
			WizardPage page
			)
		throws
			InternalServerException
	{
		// this page itself is always complete; other pages are complete when enabled
		return page == this
			||
			checkIfPageIsEnabled(
				session,
				form,
				page
			);
	}
	
	
}
