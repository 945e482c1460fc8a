package com.mitevik.lui.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.form.GroupLoginForm;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;

/**
 * encapsulate serialized data to make a jumpURL into the explorer to a dedicated page (like job tab page in job results)
 */
public abstract class ExplorerShortCut
{
	/** possible explorer shortcut set types */
	public enum Type
	{
		/** job indicated by job id */
		JOB,
		/** statistics page for job indicated by jobId */
		JOB_STATISTICS,
		/** warehouse view */
		RECIPIENT_WAREHOUSE,
		/** hosted list indicated by list container and list seqno */
		HOSTED_LIST,
		/** general settings with list of received notifications */
		NOTIFICATIONS_RECEIVED,
		/** tracking statistics report with selected source jobs */
		TRACKING_STATISTICS_REPORT,
		/** list of job metric data for the job and metric indicated by params */
		TRACKING_METRIC_DETAILS_LIST
		;

		/** JSON property name for exact type of the `shortcut` */
		public static final String JSON_PROPERTY_NAME = "type";
	}

	/** @return shortcut style object or null */
	public static ExplorerShortCut getFromGroupLoginForm(GroupLoginForm form)
	{
		// No login target means no shortcut.
		if (form.getTargetAfterLogin() != null)
		{
			try
			{
				JSONObject shortCut = new JSONObject(form.getTargetAfterLogin());
				// The "type" key selects the subclass; every toJSON writes it with the constant
				// name.
				String shortCutTypeString = (String) shortCut.get(ExplorerShortCut.Type.JSON_PROPERTY_NAME);
				Type type =Util.safeValueOf(Type.class, shortCutTypeString);
				if (type == Type.JOB)
				{
					return new ExplorerShortCutJob(shortCut); 
				}
				if (type == Type.JOB_STATISTICS)
				{
					return new ExplorerShortCutJobStatistics(shortCut); 
				}
				if (type == Type.TRACKING_STATISTICS_REPORT)
				{
					return new ExplorerShortCutTrackingStatisticsReport(shortCut); 
				}
				if (type == Type.RECIPIENT_WAREHOUSE)
				{
					// Warehouse and notification shortcuts carry no data beyond the type.
					return new ExplorerShortCutRecipientWarehouse(); 
				}
				if (type == Type.HOSTED_LIST)
				{
					return new ExplorerShortCutHostedList(shortCut); 
				}
				if (type == Type.NOTIFICATIONS_RECEIVED)
				{
					return new ExplorerShortCutNotificationsReceived(); 
				}
				if (type == Type.TRACKING_METRIC_DETAILS_LIST)
				{
					return new ExplorerShortCutTrackingMetricDetailsList(shortCut); 
				}
			}
			catch (JSONException e)
			{
				// not a valid shortcut
			}
		}
		// Reached for a missing target, invalid JSON, or a type not matched above.
		return null;
	}

	/** @return application area that contains the target tab page for this shortcut */
	public abstract ApplicationArea getApplicationArea();
	
	/** serialize data in JSON format */
	public abstract void toJSON(JSONObject object) throws JSONException;

	/** @return URL encoded json string */
	public final String toURLString() throws JSONException
	{
		// Round trip: the JSON written by toJSON, URL-encoded, is what getFromGroupLoginForm later
		// parses.
		JSONObject object = new JSONObject();
		toJSON(object);
		return Util.encodeURLString(object.toString());
	}
	
	/** @return action forward pointing to the page this shortcut refers to */
	public abstract ActionForward createActionForward(HttpSession session) throws InvalidUsageException, InternalServerException;

}
