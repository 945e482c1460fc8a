package com.mitevik.lui.model;

import com.mitevik.lib.struts.SelectedObjectNotFoundException;

import org.apache.struts.action.ActionForward;

/**
 * This class is thrown when a selected mail job is
 * not found on server.
 */
public class SelectedMailJobNotFoundException extends SelectedObjectNotFoundException
{
	/**
	 * Takes the forward itself rather than a mapping, and only the deleted-job message key.
	 */
	public SelectedMailJobNotFoundException(ActionForward forwards)
	{
		super("app.err.jobHasBeenDeleted", forwards);
	}
}
