/*
 * Parameters page of the dataset wizard: passes "parameters" to its base constructor and names
 * SOURCE_DETAILS_PAGE as its source details page.
 */
package com.mitevik.lui.targetGroups.action.dataset;

import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.targetGroups.action.ParametersPageForHostedObject;

public class ParametersPage extends ParametersPageForHostedObject
	{
	public ParametersPage( )
		{
		super(  "parameters"  ) ;
		}
	//
	@Override
	protected WizardPage    getSourceDetailsPage( )
		{
		return	TargetGroupDatasetMembersWizardAction.SOURCE_DETAILS_PAGE 	;
		}

	}
