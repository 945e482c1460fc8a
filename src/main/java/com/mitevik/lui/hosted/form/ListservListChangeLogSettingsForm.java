/*
 * Backs the form for a list's change-log file rotation. The getter and setter convert the header's
 * rotation enum to and from its name. There is nothing to parse, so populateAndValidate always
 * returns null.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lui.hosted.model.it019.ListservListFileRotation;

import org.apache.struts.action.ActionErrors;

public class ListservListChangeLogSettingsForm extends ListservListNestedSettingsFormBase {

	protected ListservListChangeLogSettingsForm(
	    	ListservListSettingsProvider listservListSettingsProvider) {
	    	super(listservListSettingsProvider);
    }
	
	@Override
	public ActionErrors populateAndValidate() {
		return null;
	}
	
	/* Change log rotation */
	public String getmChangeLogRotation_String(){	return getmListservListHeader().getmChangeLogRotation().toString();	}
	/**
	 * Enum valueOf throws for an unknown name. This setter does not mark the form as changed.
	 */
	public void setmChangeLogRotation_String(String mChangeLogRotation_String){	getmListservListHeader().setmChangeLogRotation(ListservListFileRotation.valueOf(mChangeLogRotation_String));	}


}
