/*
 * Points a login jump target at one tab of a mail job. The job id and tab type are kept under the
 * JSON keys job and jobTab, and createActionForward turns them into a selectJob request.
 */
package com.mitevik.lui.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.v06.ViewJobPageType;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;

/**
 * explorer shortcut instance pointing to a mail job in the `Mail jobs` folder overview
 */
public class ExplorerShortCutJob extends ExplorerShortCut
{
	/** job id */
	private String mJobId;
	/** shortcut pointing to an individual job tab page */
	private ViewJobPageType mViewJobPageType;

	public ExplorerShortCutJob(JSONObject shortCut) throws JSONException
	{
		this.mJobId = (String) shortCut.get("job");
		// The tab is read from the same jobTab key that toJSON fills with the type's toString
		// value.
		this.mViewJobPageType = ViewJobPageType.getTypeByName((String) shortCut.get("jobTab"));
	}

	public ExplorerShortCutJob(String jobId, ViewJobPageType viewJobPageType)
	{
		this.mJobId = jobId;
		this.mViewJobPageType = viewJobPageType;
	}

	
	@Override
	public ApplicationArea getApplicationArea()
	{
		return ApplicationArea.JOB;
	}


	@Override
	public void toJSON(JSONObject object) throws JSONException
	{
		object.put(ExplorerShortCut.Type.JSON_PROPERTY_NAME, ExplorerShortCut.Type.JOB.toString());
		object.put("job", mJobId);
		object.put("jobTab", mViewJobPageType.toString());
	}

	@Override
	public ActionForward createActionForward(HttpSession session)
	{
		// Only the job id is URL encoded; the tab type is appended through its string form.
		return new ActionForward("/explorerNavigation_selectJob.action?job=" + Util.encodeURLString(mJobId) + "&jobTab=" + mViewJobPageType);
	}
}
