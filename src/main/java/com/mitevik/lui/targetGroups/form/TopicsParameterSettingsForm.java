/*
 * Edits the settings of a topics parameter, the only parameter that TargetGroupListservListForm
 * offers for standard-contribution lists. The settings come from the provider passed in. The topic
 * choices live in a SelectionList that is edited through this form's own SelectionListForm.
 */
package com.mitevik.lui.targetGroups.form;

import com.mitevik.lui.form.SelectionListForm;
import com.mitevik.lui.form.SelectionListProvider;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.targetGroups.model.UserParameterType;
import com.mitevik.lui.targetGroups.model.it019.TopicsParameter;
import com.mitevik.lui.targetGroups.model.it019.TopicsParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.UserParameter;

public class TopicsParameterSettingsForm
	extends ParameterSettingsForm
	implements SelectionListProvider {

	/**
	 * The chosen type is held by this form only. It is null until set, and the string getter then
	 * also returns null.
	 */
	private UserParameterType mParameterType;
	private SelectionListForm mSelectionListForm;

	public TopicsParameterSettingsForm(ParameterSettingsProvider aParameterSettingsProvider) {
		super(aParameterSettingsProvider);
		mSelectionListForm = new SelectionListForm(this);
	}

	public String getmParameterType_String() {
		if (mParameterType != null) {
			return mParameterType.toString();
		}
		return null;
	}

	public void setmParameterType_String(String aTypeName) {
		setmParameterType(UserParameterType.getTypeByName(aTypeName));
	}

	public UserParameterType getmParameterType() {
		return mParameterType;
	}

	public void setmParameterType(UserParameterType aParameterType) {
		// The types are compared by reference, so setting the current value again leaves the
		// changed flag alone.
		if (aParameterType != mParameterType) {
			mParameterType = aParameterType;
			setChanged(true);
		}
	}

	public TopicsParameter getmTopicsParameter() {
		return getmTopicsParameterSettings().getmTopicsParameter();
	}

	/**
	 * @return the TopicsParameterSettings supplied by TargetGroupListservListForm, in this case
	 */
	public TopicsParameterSettings getmTopicsParameterSettings() {
		// The cast requires the provider to return TopicsParameterSettings;
		// TargetGroupListservListForm hands out this form only for STANDARD contribution.
		return (TopicsParameterSettings) mParameterSettingsProvider.getmParameterSettings();
	}

	public SelectionListForm getmSelectionListForm() {
		return mSelectionListForm;
	}

	public SelectionList getmSelectionList() {
		return getmTopicsParameter().getmSelectionList();
	}

	/**
	 * The topics parameter is the only parameter here, so it is returned as the selected parameter.
	 */
	public UserParameter getmSelectedParameter() {
		return getmTopicsParameter();
	}

}
