package com.mitevik.lui.model;

import com.mitevik.lib.struts.SelectedObjectNotFoundException;

import org.apache.struts.action.ActionMapping;

/**
 * This class is thrown when a selected content template is
 * not found on server.
 */
public class SelectedContentTemplateNotFoundException extends SelectedObjectNotFoundException
{
	/**
	 * Constructor.
	 *
	 * @param	mapping			Mapping used to find the "templates" forward.
	 */
	public SelectedContentTemplateNotFoundException(ActionMapping mapping)
	{
		// The user is sent back to the mapping's "templates" forward. findForward returns null
		// when no such forward is configured.
		super("templates/templateList.err", "", mapping.findForward("templates"));
	}
}
