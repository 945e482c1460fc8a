package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.SelectedObjectNotFoundException;

import org.apache.struts.action.ActionMapping;

/**
 * Stellt die Ausnahme dar, die auftritt, wenn die erwartete und für die Weiterarbeit erforderliche
 * ausgewählte Selektionsliste jetzt nicht gefunden wird.
 */
public class SelectedSelectionListNotFoundException
	extends SelectedObjectNotFoundException
	{
	public SelectedSelectionListNotFoundException(ActionMapping _mapping)
		{
		// The mapping must define an "explorer" forward; otherwise findForward returns null as the
		// target.
		super(
			"hosted/selectionLists.err",
			"hosted/selectionLists.err.selectedListWasDeleted",
			_mapping.findForward("explorer"));
		}
	} //SelectedSelectionListNotFoundException
