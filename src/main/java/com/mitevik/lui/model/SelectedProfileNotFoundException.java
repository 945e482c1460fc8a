package com.mitevik.lui.model;

import com.mitevik.lib.struts.SelectedObjectNotFoundException;

import org.apache.struts.action.ActionMapping;

/**
 * This class is thrown when a selected profile is
 * not found on server.
 */
public class SelectedProfileNotFoundException extends SelectedObjectNotFoundException
{
	/**
	 * Constructor.
	 *
	 * @param	mapping			Mapping used to find the "senderProfiles" forward.
	 */
	public SelectedProfileNotFoundException(ActionMapping mapping)
	{
		// The mapping must define a "senderProfiles" forward. Otherwise findForward returns null,
		// and that null is passed on.
		super("senderProfiles/profileList.err",
			  "senderProfiles/profileList.err.profileNotFound",
			  mapping.findForward("senderProfiles"));
	}
}
