/*
 * Decides whether the dataset wizard's input layout page is enabled. Asking about itself always
 * yields true. Otherwise the parameters page must be complete, and a subscribers filter must offer
 * at least one changeable condition.
 */
package com.mitevik.lui.targetGroups.action.dataset;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.InputLayoutPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;

import javax.servlet.http.HttpSession;

public class   InputLayoutPage extends InputLayoutPageBase
    {
    @Override
	public  boolean checkIfPageIsEnabled(
        final   HttpSession session,
        final   WizardForm   form,
        final   WizardPage     page
        )   throws  InternalServerException
    	{
		if( page  == this )
            return  true;
        final   boolean source   =
            TargetGroupDatasetMembersWizardAction.PARAMETERS_PAGE.isPageComplete(
                session, form, page
                )  ;
        if  ( !source )    return  false   ;
	//
	// If a subscribers filter has no changeable conditions then disable
	//
        final   TargetGroupHostedObjectForm hof =   (TargetGroupHostedObjectForm)   form;
		// Assumes a SUBSCRIBERS_FILTER condition type always comes with
		// SubscribersFilterParameterSettings; any other settings object makes the cast throw.
		if	(	hof.getConditionType(	)	==
				TargetGroupHostedObjectForm.ConditionType.SUBSCRIBERS_FILTER
				&&	! ((SubscribersFilterParameterSettings)
						hof.getmParameterSettings(	)
					).hasChangeableConditions( 	)	)
			return	false;
        // Reached only when source is true, so this always returns true.
        return  source  ;
    	}
    }
