/*
 * Tree node content for a system template in the click-and-fill category. It holds the system
 * template ID used to look the template up in TemplateCache. When viewed, it fills an edit form
 * from that template and stores the form in the session. Two instances are equal when their IDs
 * are equal.
 */
package com.mitevik.lui.templates.model;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.form.ViewMode;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.SystemTemplate;
import com.mitevik.lui.templates.model.it028.Template;
import com.mitevik.lui.templates.model.it028.TemplateContentType;

import javax.servlet.http.HttpSession;

public class SystemExpertTemplateNodeContent extends SystemTemplateNodeContent
{
	private ZSystemTemplateID mTemplateID;
	/**
	 * Kept only so that clone can pass it on.
	 */
	private TemplateContentType mTemplateContentType;

	public SystemExpertTemplateNodeContent(ZSystemTemplateID templateID, String templateName,
										   TemplateContentType contentType, String templateKey, boolean enabled)
	{
		super(templateName, templateKey, enabled);
		mTemplateID = templateID;
		mTemplateContentType = contentType;
	}

	public ZSystemTemplateID getSystemTemplateID()
	{
		return mTemplateID;
	}

	@Override
	protected String getTemplateSessionKey()
	{
		return Template.SESSION_KEY;
	}

	@Override
	protected LoggingAwareObject prepareTemplateForView(User user, HttpSession session)
		throws InternalServerException
	{
		// Any stationery left in the session is removed first, so the session holds only the
		// template being viewed.
		session.removeAttribute(DesignStationery.SESSION_KEY);
		SystemTemplate template = TemplateCache.getSystemTemplate(mTemplateID);
		// When the template is not found, no form is stored, although the stationery attribute has
		// already been removed.
		if (template == null)
			return null;
		EditTemplateForm form = new EditTemplateForm(ViewMode.VIEW_SYSTEM_TEMPLATE, user);
		template.modelToBean(form);
		// The form is created in VIEW_SYSTEM_TEMPLATE mode and filled from the template's model.
		session.setAttribute("templateForm", form);
		return template;
	}

	@Override
	public Object clone()
	{
		// The copy carries the inherited name, key and enabled flag along with the ID and content
		// type.
		return new SystemExpertTemplateNodeContent(mTemplateID,
			mTemplateName, mTemplateContentType, mTemplateKey, mEnabled);
	}

	@Override
	public boolean equals(Object otherObject)
	{
		if (!(otherObject instanceof SystemExpertTemplateNodeContent))
			return false;

		SystemExpertTemplateNodeContent other = (SystemExpertTemplateNodeContent)otherObject;
		// Only the IDs are compared; name, key, enabled flag and content type play no part.
		return other.mTemplateID.equals(mTemplateID);
	}

}
