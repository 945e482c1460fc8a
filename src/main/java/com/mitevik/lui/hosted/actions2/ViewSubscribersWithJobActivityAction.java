/*
 * A concrete subscriber-list action for the job-activity view, with its own URL path and its own
 * session key for the filter view data.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;

public class ViewSubscribersWithJobActivityAction extends ViewSubscribersAction
{
	@Override
	public String getBaseActionURLPath()
	{
		return "/viewSubscribersWithJobActivity";
	}

	protected String getModelSessionKey()
	{
		return SubscribersFilterCreateType.VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY.getFilterViewDataSessionKey();
	}
}
