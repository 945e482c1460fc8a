/*
 * Adds parameter settings to a target group form. The settings are read from the group, which must
 * be a TargetGroupWithParameters, and the subform chosen by the subclass is folded into change
 * tracking.
 */
package com.mitevik.lui.targetGroups.form;

import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

public abstract class TargetGroupWithParameterSettingsForm
	extends TargetGroupForm {

	protected TargetGroupWithParameterSettingsForm(User aCurrentUser) {
		super(aCurrentUser);
	}

	/**
	 * 
	 * @return - true if the parameter definition is complete and the parameter values are supplied
	 */
	public boolean ismParameterSettingsComplete() {
		// Both checks go to the same settings object: the definition must be complete and the
		// values supplied.
		return ((TargetGroupWithParameters) getmTargetGroup())
			.getmParameterSettings()
			.isParameterDefinitionComplete()
			&& ((TargetGroupWithParameters) getmTargetGroup())
				.getmParameterSettings()
				.areParameterValuesSupplied();
	}

	public TargetGroupParameterSettings getmParameterSettings() {
		return ((TargetGroupWithParameters) getmTargetGroup()).getmParameterSettings();
	}

	public abstract ParameterSettingsForm getmParameterSettingsForm();

	public boolean isChanged() {
		// The form counts as changed if either it or its current parameter subform is.
		return super.isChanged() || getmParameterSettingsForm().isChanged();
	}

	public void setChanged(boolean aChanged) {
		super.setChanged(aChanged);
		// Only clearing reaches the subform. Setting true marks just this form, which isChanged
		// already reports.
		if (!aChanged) {
			getmParameterSettingsForm().setChanged(aChanged);
		}
	}

}
