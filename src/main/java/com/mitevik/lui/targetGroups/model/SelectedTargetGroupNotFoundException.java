package com.mitevik.lui.targetGroups.model;

import com.mitevik.lib.struts.SelectedObjectNotFoundException;

import org.apache.struts.action.ActionMapping;

/**
 * Thrown when the selected target group could not be found.
 */
public class SelectedTargetGroupNotFoundException extends SelectedObjectNotFoundException
{
	public SelectedTargetGroupNotFoundException(ActionMapping mapping)
	{
		// Reports the error from the hosted explorer bundle and sends the user back to the
		// "explorer" forward.
		super("explorer/hosted.err", "explorer/hosted.err.targetGroupNotFound", mapping.findForward("explorer"));
	}
}
