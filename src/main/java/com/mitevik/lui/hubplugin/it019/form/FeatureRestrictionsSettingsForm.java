package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * The action form for the feature restrictions.
 */
public class FeatureRestrictionsSettingsForm extends SettingsSectionBaseForm {

	/**
	 * Public name of this form; anything that looks the form up by this constant follows a change
	 * to it.
	 */
	public static final String NAME = "lui19FeatureRestrictionsSettingsForm";

	/**
	 * Sets up the section forms with the appropriate namespace and sequence numbers.
	 * See SettingsForm's documentation for details on namespaces and sequence
	 * numbers and their significance.
	 * 
	 * @param namespace The namespace of the plugin instance that this form is working with.
	 */
	public FeatureRestrictionsSettingsForm(String namespace) {
		mJobTypeRestrictions = new SectionJobRestrictionsForm();
		mJobTypeRestrictions.initialize(namespace);
		mTemplateRestrictions = new SectionTemplateRestrictionsForm();
		mTemplateRestrictions.initialize(namespace);
		mTargetGroupRestrictions = new SectionTargetGroupRestrictionsForm();
		mTargetGroupRestrictions.initialize(namespace);
		mReportRestrictions = new SectionReportRestrictionsForm();
		mReportRestrictions.initialize(namespace);
		mDropInRestrictions = new SectionDropInRestrictionsForm();
		mDropInRestrictions.initialize(namespace);
		mScheduleRestrictions = new SectionScheduleRestrictionsForm();
		mScheduleRestrictions.initialize(namespace);
	}

	/**
	 * Sets up the section forms with the appropriate namespace and sequence numbers.
	 * See SettingsForm's documentation for details on namespaces and sequence
	 * numbers and their significance.
	 * 
	 * @param namespace The namespace of the plugin instance that this form is working with.
	 * @param user The user instance that these settings are for.
	 */
	public FeatureRestrictionsSettingsForm(String namespace, String user) {
		mJobTypeRestrictions = new SectionJobRestrictionsForm();
		mJobTypeRestrictions.initialize(namespace, user);
		mTemplateRestrictions = new SectionTemplateRestrictionsForm();
		mTemplateRestrictions.initialize(namespace, user);
		mTargetGroupRestrictions = new SectionTargetGroupRestrictionsForm();
		mTargetGroupRestrictions.initialize(namespace, user);
		mReportRestrictions = new SectionReportRestrictionsForm();
		mReportRestrictions.initialize(namespace, user);
		mDropInRestrictions = new SectionDropInRestrictionsForm();
		mDropInRestrictions.initialize(namespace, user);
		mScheduleRestrictions = new SectionScheduleRestrictionsForm();
		mScheduleRestrictions.initialize(namespace, user);
	}

	/**
	 * Sets up the section forms with the appropriate namespace and sequence numbers.
	 * See SettingsForm's documenation for details on namespaces and sequence
	 * numbers and their significance.
	 * 
	 * @param namespace The namespace of the plugin instance that this form is working with.
	 * @param seqNo The seqNo of the user that these settings are for.
	 */
	public FeatureRestrictionsSettingsForm(String namespace, int seqNo) {
		mJobTypeRestrictions = new SectionJobRestrictionsForm();
		mJobTypeRestrictions.initialize(namespace, seqNo);
		mTemplateRestrictions = new SectionTemplateRestrictionsForm();
		mTemplateRestrictions.initialize(namespace, seqNo);
		mTargetGroupRestrictions = new SectionTargetGroupRestrictionsForm();
		mTargetGroupRestrictions.initialize(namespace, seqNo);
		mReportRestrictions = new SectionReportRestrictionsForm();
		mReportRestrictions.initialize(namespace, seqNo);
		mDropInRestrictions = new SectionDropInRestrictionsForm();
		mDropInRestrictions.initialize(namespace, seqNo);
		mScheduleRestrictions = new SectionScheduleRestrictionsForm();
		mScheduleRestrictions.initialize(namespace, seqNo);
	}

	/**
	 * Issues the readFromRegistry() calls for each of the child section forms.
	 */
	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
		mJobTypeRestrictions.readFromRegistry();
		mTemplateRestrictions.readFromRegistry();
		mTargetGroupRestrictions.readFromRegistry();
		mReportRestrictions.readFromRegistry();
		mDropInRestrictions.readFromRegistry();
		mScheduleRestrictions.readFromRegistry();
	}

	/**
	 * Issues the storeInRegistry() calls for each of the child section forms.
	 */
	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
		mJobTypeRestrictions.storeInRegistry();
		mTemplateRestrictions.storeInRegistry();
		mTargetGroupRestrictions.storeInRegistry();
		mReportRestrictions.storeInRegistry();
		mDropInRestrictions.storeInRegistry();
		mScheduleRestrictions.storeInRegistry();
	}

	/**
	 * Aggregates validation calls for the child section forms.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		// All six sections add to one shared error collection, in the same order as they are read
		// and stored. A section that throws stops validation of the sections after it. The handler
		// receives the exception, and the errors gathered up to that point are still returned.
		try {
			mJobTypeRestrictions.validate(errors, mapping, request);
			mTemplateRestrictions.validate(errors, mapping, request);
			mTargetGroupRestrictions.validate(errors, mapping, request);
			mReportRestrictions.validate(errors, mapping, request);
			mDropInRestrictions.validate(errors, mapping, request);
			mScheduleRestrictions.validate(errors, mapping, request);
		} catch (InternalServerException e) {
			ExceptionAwareAction.handleInternalServerException(request, e);			
		} catch (ActionException e) {
			ExceptionAwareAction.handleActionException(mapping, request, e);
		}
		// Header and footer are added only when at least one section reported an error, and only
		// once, however many sections failed.
		if (! errors.empty()) {
			errors.add("header", new ActionError("plugin/LUI19/featureRestrictions.err.header"));
			errors.add("footer", new ActionError("plugin/LUI19/featureRestrictions.err.footer"));
		}

		return errors;
	}

	/**
	 * Get the job type restriction section form.
	 */
	public SectionJobRestrictionsForm getmJobRestrictions() {
		return mJobTypeRestrictions;
	}

	/**
	 * Get the template restriction section form.
	 */
	public SectionTemplateRestrictionsForm getmTemplateRestrictions() {
		return mTemplateRestrictions;
	}

	/**
	 * Get the target group restriction section form.
	 */
	public SectionTargetGroupRestrictionsForm getmTargetGroupRestrictions() {
		return mTargetGroupRestrictions;
	}

	/**
	 * Get the report restriction section form.
	 */
	public SectionReportRestrictionsForm getmReportRestrictions() {
		return mReportRestrictions;
	}

	/**
	 * Get the drop-in restriction section form.
	 */
	public SectionDropInRestrictionsForm getmDropInRestrictions() {
		return mDropInRestrictions;
	}

	/**
	 * Get the schedule restriction section form.
	 */
	public SectionScheduleRestrictionsForm getmScheduleRestrictions() {
		return mScheduleRestrictions;
	}

	/**
	 * The job type restrictions.
	 */
	private final SectionJobRestrictionsForm mJobTypeRestrictions;
    
	/**
	 * The template restrictions.
	 */
	private final SectionTemplateRestrictionsForm mTemplateRestrictions;

	/**
	 * The target group restrictions.
	 */
	private final SectionTargetGroupRestrictionsForm mTargetGroupRestrictions;

	/**
	 * The report restrictions.
	 */
	private final SectionReportRestrictionsForm mReportRestrictions;

	/**
	 * The drop-in restrictions
	 */
	private final SectionDropInRestrictionsForm mDropInRestrictions;

	/**
	 * The schedule restrictions.
	 */
	private final SectionScheduleRestrictionsForm mScheduleRestrictions;
}
