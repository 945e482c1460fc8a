/*
 * Points a login jump target at the received notifications page; it holds no data, so its JSON is
 * only the type property.
 */
package com.mitevik.lui.model;

import org.json.JSONException;
import org.json.JSONObject;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;

/**
 * explorer shortcut instance pointing to the list of received notifications
 */
public class ExplorerShortCutNotificationsReceived extends ExplorerShortCut
{
	/** created by {@link ExplorerShortCut#getFromGroupLoginForm(GroupLoginForm)} */
	public ExplorerShortCutNotificationsReceived()
	{
	}

	@Override
	public void toJSON(JSONObject object) throws JSONException
	{
		object.put(ExplorerShortCut.Type.JSON_PROPERTY_NAME, ExplorerShortCut.Type.NOTIFICATIONS_RECEIVED.toString());
	}

	@Override
	public ApplicationArea getApplicationArea()
	{
		return ApplicationArea.GENERAL_SETTINGS;
	}

	@Override
	public ActionForward createActionForward(HttpSession session)
	{
		// The second argument asks Struts for a browser redirect to the JSP instead of a
		// server-side forward.
		return new ActionForward("/JSP/userSettings/pushService/notificationsReceived.jsp", true);
	}
}
