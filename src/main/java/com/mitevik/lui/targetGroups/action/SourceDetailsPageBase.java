/*
 * Abstract wizard page base that registers its subclasses under the local forward name
 * "sourceDetails".
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lui.action.WizardPage;

public abstract class SourceDetailsPageBase extends WizardPage
{
	public static final String LOCAL_FORWARD_NAME = "sourceDetails";
	
    protected SourceDetailsPageBase()
    {
    	super(LOCAL_FORWARD_NAME);
    }
}
