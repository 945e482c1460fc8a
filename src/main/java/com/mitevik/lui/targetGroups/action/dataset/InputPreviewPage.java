/*
 * Enables the dataset wizard's input preview page when asked about itself or when the input layout
 * page is complete, so the preview opens only after the layout step.
 */
package com.mitevik.lui.targetGroups.action.dataset;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.InputPreviewPageForHostedObjectBase;

import javax.servlet.http.HttpSession;

public class InputPreviewPage extends InputPreviewPageForHostedObjectBase
    {
	@Override
	public boolean checkIfPageIsEnabled(
        HttpSession session,
        WizardForm   form,
        WizardPage     _page
        )   throws InternalServerException
    	{
		return  _page   == this
		    ||  TargetGroupDatasetMembersWizardAction.INPUT_LAYOUT_PAGE.isPageComplete(
		            session, form, _page
		        )   ;
    	}
    }
