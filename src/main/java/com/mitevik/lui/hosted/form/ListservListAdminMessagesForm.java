/*
 * Backs the admin-messages section of a list's settings form, mainly the choice between the
 * default language template and a custom one. The constructor registers the form as a
 * header-change listener, so each settings change recomputes the default-template flag from the
 * header. populateAndValidate then either clears the header's template or checks the custom name.
 */
package com.mitevik.lui.hosted.form;

import javax.servlet.http.HttpServletRequest;

import com.mitevik.lib.util.Util;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ListservListAdminMessagesForm extends ListservListNestedSettingsFormBase implements ListservListHeaderChangeListener {


	/**
	 * The default-template choice is kept here rather than on the header, which only stores the
	 * template name.
	 */
	private boolean mDefaultTemplateUsed = true;


	protected ListservListAdminMessagesForm(final ListservListSettingsProvider aListservListProvider) {
		super(aListservListProvider);
		aListservListProvider.registerListHeaderChangeListener(this);
	}



	@Override
	public void listSettingsChanged() {
		// A null template name means the default is in use.
		mDefaultTemplateUsed = getmListservListHeader().getmCustomLanguageTemplate() == null;
	}



	public void reset(HttpServletRequest aRequest) {
		// Browsers omit unchecked checkboxes, so the flag is cleared unless the parameter was
		// sent.
		if (aRequest.getParameter("mListservListHeader.mAdminMessagesUseHTML") == null) {
			getmListservListHeader().setmAdminMessagesUseHTML(false);
		}
	}



	//used to validate this form and populate corresponding header settings (if no errors happen)
	@Override
	public ActionErrors populateAndValidate() {
		// Stays null when validation passes, signalling no errors.
		ActionErrors lErrors = null;

		if (mDefaultTemplateUsed) {
			getmListservListHeader().setmCustomLanguageTemplate(null);
		} else {
			String lCustomLanguageTemplate = getmListservListHeader().getmCustomLanguageTemplate();
			if (lCustomLanguageTemplate == null || lCustomLanguageTemplate.length() == 0) {
				lErrors = new ActionErrors();
				lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidEmptyCustomLanguageTemplate"));
				lErrors.add("mCustomLanguageTemplate", new ActionError("app.err.fieldMarker"));
			} else if (lCustomLanguageTemplate.contains(" ") || lCustomLanguageTemplate.contains(",")) {
				lErrors = new ActionErrors();
				// The name is HTML-encoded because it is echoed into the error text.
				lErrors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidCustomLanguageTemplateName", Util.encodeHTMLString(lCustomLanguageTemplate)));
				lErrors.add("mCustomLanguageTemplate", new ActionError("app.err.fieldMarker"));
			}
		}

		return lErrors;
	}



	public boolean ismDefaultTemplateUsed() {
		return mDefaultTemplateUsed;
	}

	public void setmDefaultTemplateUsed(boolean mDefaultTemplateUsed) {
		this.mDefaultTemplateUsed = mDefaultTemplateUsed;
	}

}
