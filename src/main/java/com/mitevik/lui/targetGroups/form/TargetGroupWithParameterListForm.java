/*
 * Base form for target groups whose parameters are always edited through a single
 * ParameterListForm. Assigning a target group primes that sub-form from the group's parameter
 * settings: an expression parameter list gets its first parameter preselected, and
 * subscriber-filter settings make the sub-form prepare for the group's hosted-object source.
 */
package com.mitevik.lui.targetGroups.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterList;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;
import com.mitevik.lui.targetGroups.model.it019.UserParameter;

import java.util.Iterator;

public abstract class TargetGroupWithParameterListForm
	extends TargetGroupWithParameterSettingsForm
	implements ParameterSettingsProvider {

	private ParameterListForm mParameterListForm;

	protected TargetGroupWithParameterListForm(User aCurrentUser) {
		super(aCurrentUser);
		// Created in the constructor so setmTargetGroup can use it once the form exists.
		mParameterListForm = new ParameterListForm(this);
	}

	public ParameterListForm getmParameterListForm() {
		return mParameterListForm;
	}

	public ParameterSettingsForm getmParameterSettingsForm() {
		return getmParameterListForm();
	}

	public void setmTargetGroup(TargetGroup aTargetGroup) throws InternalServerException {
		super.setmTargetGroup(aTargetGroup);
		// Any non-null group is cast to TargetGroupWithParameters; a null group only goes to the
		// superclass.
		if (aTargetGroup != null) {
			TargetGroupParameterSettings ps =
				((TargetGroupWithParameters) aTargetGroup).getmParameterSettings();
			if (ps instanceof ExpressionParameterList) {
				ExpressionParameterList epl = (ExpressionParameterList) ps;
				if (epl != null) {
					Iterator<UserParameter> itUserParameters = (Iterator<UserParameter>) epl.getParameters();
					// An empty or null parameter iterator leaves the previous selection in place.
					if (itUserParameters != null && itUserParameters.hasNext()) {
						UserParameter up = itUserParameters.next();
						getmParameterListForm().setmSelectedParameter(up);
					}
				}
			} else if (ps instanceof SubscribersFilterParameterSettings) {
				// A group with subscriber-filter settings is expected to have a
				// HostedObjectRecipientsSource; another source type fails the cast.
				HostedObjectRecipientsSource source =
					(HostedObjectRecipientsSource) aTargetGroup.getSource();
				getmParameterListForm().prepareForSubscribersFilter(source);

			}

		}
	}

}
