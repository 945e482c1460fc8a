/*
 * Shows the attachment-handling section of the posting-restriction settings, backed by the
 * attachments nested form for every section. After the base class processes a request, the tab
 * handles the apply and cancel buttons for the custom MIME type edit. It is complete unless
 * attachments are limited to certain types while no allowed MIME type is set.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.ListservListAttachmentsSettingsForm;
import com.mitevik.lui.hosted.form.ListservListNestedSettingsFormBase;
import com.mitevik.lui.hosted.form.ListservListSettingsSection;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PostingRestrictionsPageAttachmentsTab extends
		ListservListPageNestedSettingsTabBase {
	/**
	 * Equals this tab's index in PostingRestrictionsPage's mTabs.
	 */
	public static final int TAB_ID = 1;
	public static final String APPLY_CUSTOM_MIME_TYPES_EDIT = "applyCustomMimeTypesChange";
	public static final String CANCEL_CUSTOM_MIME_TYPES_EDIT = "cancelCustomMimeTypesChange";
	/**
	 * A single static section list is shared by all instances. Each call to getSectionsOnPage
	 * returns a fresh iterator over it.
	 */
	private static Vector<ListservListSettingsSection> sSections = new Vector<ListservListSettingsSection>();

	static {
		sSections.add(ListservListSettingsSection.ATTACHMENT_HANDLING);
	}

	public PostingRestrictionsPageAttachmentsTab(TabbedWizardPage page) {
		super(page);
	}

	@Override
	public int getTabID() {
		return TAB_ID;
	}

	@Override
	public String getTabLabelResourceKey(TabAwareWizardForm form) {
		return "hosted/listservList/postingRestrictions.label.attachmentsTab";
	}

	@Override
	public ListservListNestedSettingsFormBase getNestedForm(
			HostedListservListForm form, ListservListSettingsSection section) {
		// The section argument is ignored, since this tab has only one section.
		return form.getmAttachmentsSettingsForm();
	}

	@Override
	public Iterator<ListservListSettingsSection> getSectionsOnPage() {
		return sSections.iterator();
	}

	@Override
	public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm form,
			ActionMapping mapping) throws ActionUserInputException, InternalServerException, ActionException,
			InvalidUsageException {
		ListservListAttachmentsSettingsForm attachmentsForm = ((HostedListservListForm)form).getmAttachmentsSettingsForm();
		// The base processing runs first. Any forward it yields is returned at once, and the MIME
		// type buttons are then not looked at.
		ActionForward forward = super.processRequest(request, response, form, mapping);

		if (forward != null) {
			return forward;
		}
		// When both parameters are present, apply wins and cancel is ignored.
		if (request.getParameter(APPLY_CUSTOM_MIME_TYPES_EDIT) != null) {
			attachmentsForm.applyMimeTypes();
		} else if (request.getParameter(CANCEL_CUSTOM_MIME_TYPES_EDIT) != null) {
			attachmentsForm.resetMimeTypes();
		}
		return null;
	}

	/**
	 * A reset touches only the attachments nested form and leaves the other nested forms
	 * unchanged.
	 */
	@Override
	public void handleResetForm(HttpServletRequest request, WizardForm form, ActionMapping mapping)
			throws ActionUserInputException {
		((HostedListservListForm)form).getmAttachmentsSettingsForm().reset(request);
	}

	@Override
	public boolean isTabPageComplete(TabStateProvider form) {
		HostedListservListForm listForm = (HostedListservListForm)form;
		boolean result = false;

		// Example: ACCEPT_CERTAIN_TYPES with a null or empty allowed list gives false. The same
		// type with one allowed type gives true, and any other attachments type gives true
		// whatever the list holds.
		if (listForm.getmAttachmentsSettingsForm().getmAttachmentsType() != ListservListAttachmentsSettingsForm.AttachmentsType.ACCEPT_CERTAIN_TYPES) {
			result = true;
		} else if (listForm.getmListservListHeader().getmAllowedMimeTypes() != null
				&& !listForm.getmListservListHeader().getmAllowedMimeTypes()
				.isEmpty()) {
			result = true;
		}

		return result;
	}
}
