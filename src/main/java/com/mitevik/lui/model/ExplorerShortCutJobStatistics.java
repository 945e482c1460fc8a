/*
 * Points a login jump target at the statistics page of one mail job, carrying only the job id,
 * which toJSON writes and the JSON constructor reads under the key job.
 */
package com.mitevik.lui.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.util.Util;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;

/**
 * explorer shortcut instance pointing to the statistics page of a mail job
 */
public class ExplorerShortCutJobStatistics extends ExplorerShortCut
{
	private String mJobId;

	public ExplorerShortCutJobStatistics(JSONObject shortCut) throws JSONException
	{
		this.mJobId = (String) shortCut.get("job");
	}

	public ExplorerShortCutJobStatistics(String jobId)
	{
		this.mJobId = jobId;
	}

	
	@Override
	public ApplicationArea getApplicationArea()
	{
		return ApplicationArea.JOB;
	}


	@Override
	public void toJSON(JSONObject object) throws JSONException
	{
		object.put(ExplorerShortCut.Type.JSON_PROPERTY_NAME, ExplorerShortCut.Type.JOB_STATISTICS.toString());
		object.put("job", mJobId);
	}

	@Override
	public ActionForward createActionForward(HttpSession session)
	{
		// The job id is URL encoded because it becomes the job request parameter of the statistics
		// action.
		return new ActionForward("/explorerNavigation_viewStatisticsForJob.action?job=" + Util.encodeURLString(mJobId));
	}
}
