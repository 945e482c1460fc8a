package com.mitevik.lui.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.util.Util;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;

/**
 * explorer shortcut instance pointing to a list of job details for the metric indicated by params 
 */
public class ExplorerShortCutTrackingMetricDetailsList extends ExplorerShortCut
{
	/** json param holding the metric action method */
	private static final String ACTION_METHOD_PARAM = "actionMethod";
	/** json param holding the desired job id */
	private static final String JOB_ID_PARAM = "jobID";
	
	private final String mActionMethod;
	private final String mJobID;

	/** create with JSON instance (see {@link ExplorerShortCut#getFromGroupLoginForm(GroupLoginForm)}) */
	public ExplorerShortCutTrackingMetricDetailsList(JSONObject shortCut) throws JSONException
	{
		// Both keys are read with getString, unlike the casts from get in the other shortcuts.
		this.mActionMethod = shortCut.getString(ACTION_METHOD_PARAM);
		this.mJobID = shortCut.getString(JOB_ID_PARAM);
	}

	/** create with job id and action method name */
	public ExplorerShortCutTrackingMetricDetailsList(String jobID, String actionMethod)
	{
		this.mActionMethod = actionMethod;
		this.mJobID = jobID;
	}

	@Override
	public void toJSON(JSONObject object) throws JSONException
	{
		object.put(ExplorerShortCut.Type.JSON_PROPERTY_NAME, ExplorerShortCut.Type.TRACKING_METRIC_DETAILS_LIST.toString());
		object.put(ACTION_METHOD_PARAM, mActionMethod);
		object.put(JOB_ID_PARAM, mJobID);
	}

	@Override
	public ApplicationArea getApplicationArea()
	{
		// Grouped under the general settings area, like the notifications shortcut.
		return ApplicationArea.GENERAL_SETTINGS;
	}

	@Override
	public ActionForward createActionForward(HttpSession session)
	{
		// The action method becomes part of the path: method "opens" with job "42" gives
		// "/jobOverviewReport_opens.action?jobID=42", sent as a redirect.
		return new ActionForward("/jobOverviewReport_" + Util.encodeURLString(mActionMethod)
			+ ".action?jobID=" + Util.encodeURLString(mJobID), true);
	}
}
