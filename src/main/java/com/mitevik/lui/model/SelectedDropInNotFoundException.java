package com.mitevik.lui.model;

import com.mitevik.lib.struts.SelectedObjectNotFoundException;

import org.apache.struts.action.ActionMapping;

/**
 * This class is thrown when a selected drop-in is
 * not found on server.
 */
public class SelectedDropInNotFoundException extends SelectedObjectNotFoundException
{
	/**
	 * Constructor.
	 *
	 * @param	mapping			Mapping used to find the "dropIns" forward.
	 */
	public SelectedDropInNotFoundException(ActionMapping mapping)
	{
		// The mapping must define a "dropIns" forward. Otherwise findForward returns null, and
		// that null is passed on.
		super("dropIns/dropInList.err",
			  "dropIns/dropInList.err.dropInNotFound",
			  mapping.findForward("dropIns"));
	}
}
