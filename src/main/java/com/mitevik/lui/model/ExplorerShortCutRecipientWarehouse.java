/*
 * Points a login jump target at the datasets overview of the warehouse. It carries no data, so its
 * JSON holds just the type, and getFromGroupLoginForm builds it without reading anything else.
 */
package com.mitevik.lui.model;

import org.json.JSONException;
import org.json.JSONObject;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;

/**
 * explorer shortcut instance pointing to the warehouse view
 */
public class ExplorerShortCutRecipientWarehouse extends ExplorerShortCut
{
	/** created by {@link ExplorerShortCut#getFromGroupLoginForm(GroupLoginForm)} */
	public ExplorerShortCutRecipientWarehouse()
	{
	}

	@Override
	public void toJSON(JSONObject object) throws JSONException
	{
		object.put(ExplorerShortCut.Type.JSON_PROPERTY_NAME, ExplorerShortCut.Type.RECIPIENT_WAREHOUSE.toString());
	}

	@Override
	public ApplicationArea getApplicationArea()
	{
		return ApplicationArea.DATASET;
	}

	@Override
	public ActionForward createActionForward(HttpSession session)
	{
		// The one-argument ActionForward is a plain forward, unlike the redirect used for received
		// notifications.
		return new ActionForward("/explorerNavigation_showDatasets.action");
	}
}
