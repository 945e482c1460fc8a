package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.SelectedObjectNotFoundException;

import org.apache.struts.action.ActionMapping;

/**
 *
 * Stellt die Ausnahme dar, die auftritt, wenn das erwartete und für die Weiterarbeit erforderliche
 * Listenpaket jetzt nicht gefunden wird.
 */
public class SelectedListContainerNotFoundException extends SelectedObjectNotFoundException
	{

	/**
	 * Konstruktor
	 * @param mapping Mapping für die forward-Weiterleitung.
	 */
	public SelectedListContainerNotFoundException(ActionMapping mapping)
		{
		// The mapping must define an "explorer" forward; Struts findForward returns null for an
		// unknown name.
		super(	"hosted.err",
				"hosted.err.containerHasBeenDeleted",
				mapping.findForward("explorer"));
		}

	} //SelectedListContainerNotFoundException
