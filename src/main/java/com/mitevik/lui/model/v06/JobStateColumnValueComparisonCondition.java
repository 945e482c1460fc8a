/*
 * Filters the job list by a set of job states, held as StateType values and exchanged with callers
 * as their string names. getSQLClause matches the column against each selected state, and
 * getDescription lists the selected states as localized HTML lines. isEmpty and isStateSelected
 * let callers query the selection. The copy constructor copies the array, so clones do not share
 * it.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.StateType;

import java.util.ResourceBundle;

public class JobStateColumnValueComparisonCondition extends JobListColumnValueComparisonCondition
{
	private static final long serialVersionUID = 5884114917109878950L;

	/**
	 * Jobs in any of these states are matched; the clauses are joined with "or".
	 */
	private StateType[] mShownStates;

	public JobStateColumnValueComparisonCondition()
	{
		super(ColumnValueComparisonConditionBase.Type.STRING);
	}

	protected JobStateColumnValueComparisonCondition(JobStateColumnValueComparisonCondition condition)
	{
		super(condition);
		if (condition.mShownStates != null)
		{
			mShownStates = new StateType[condition.mShownStates.length];
			System.arraycopy(condition.mShownStates, 0, mShownStates, 0, condition.mShownStates.length);
		}
	}

	@Override
	public JobStateColumnValueComparisonCondition clone()
	{
		return new JobStateColumnValueComparisonCondition(this);
	}

	@Override
	protected String getSQLClause(boolean caseInsensitive, String databaseColumnName, char databaseQuoteCharacter, String databaseEncoding, SystemDatabasePlugin databasePlugin, String databaseSchema, boolean useEntityPrefix)
	{
		// Example: two states A and B on column summaries.state with quote ' give (summaries.state
		// = 'A' or summaries.state = 'B'); each state is written through its toString.
		StringBuilder sb = new StringBuilder("(");

		for (StateType state : mShownStates)
		{
			if(sb.length() > 1)
			{
				sb.append(" or ");
			}

			sb.append(databaseColumnName).append(" = ").append(databaseQuoteCharacter);
			sb.append(state);
			sb.append(databaseQuoteCharacter);
		}

		sb.append(')');

		return sb.toString();
	}

	@Override
	public String getDescription(String resourcePrefix, ResourceBundle bundle, CacheScope volumeObject, SubscribersFilterCreateType createType, SubscribersFilterConditionGroup.DescriptionType descriptionType, HostedObjectBase hostedObject, boolean returnAllCurrentLanguagesIfEmpty, String hostedObjectValue)
	{
		// Returns null, not an empty string, when nothing was ever selected or the description
		// type asks for SHORT detail.
		if (mShownStates == null || descriptionType.mDetailLevel == SubscribersFilterConditionGroup.DetailLevel.SHORT)
		{
			return null;
		}

		StringBuilder sb = new StringBuilder("");

		sb.append("<div style=\"padding-bottom:3px\">");
		sb.append(bundle.getString("explorer/jobList.label.selectedJobStates"));
		sb.append("</div>");

		for(StateType state : mShownStates)
		{
			// Each state's text comes from a resource key ending in its mResourceKeySuffix and is
			// HTML-encoded, unlike the heading above.
			sb.append("<div>").append(Util.encodeHTMLString(bundle.getString("explorer/jobList.msg.jobState." + state.mResourceKeySuffix))).append("</div>");
		}

		return sb.toString();
	}

	public String[] getShownStates_String()
	{
		if (mShownStates == null)
		{
			// A null selection yields one placeholder entry rather than an empty array.
			return new String[] { "dummyValue" };
		}

		String[] stringStates = new String[mShownStates.length];

		for (int i = 0; i < mShownStates.length; ++i)
		{
			stringStates[i] = mShownStates[i].toString();
		}

		return stringStates;
	}

	/**
	 * Replaces the whole selection, resolving each name through StateType.getTypeByName; a null
	 * array throws NullPointerException when its length is read.
	 */
	public void setShownStates_String(String[] shownStates)
	{
		mShownStates = new StateType[shownStates.length];

		for (int i = 0; i < mShownStates.length; ++i)
		{
			mShownStates[i] = StateType.getTypeByName(shownStates[i]);
		}
	}

	/**
	 * True both when no selection was ever set and when it was set to an empty array.
	 */
	public boolean isEmpty()
	{
		return mShownStates == null || mShownStates.length == 0;
	}

	/**
	 * Compares with ==, by reference; a null selection matches no state.
	 */
	public boolean isStateSelected(StateType stateType)
	{
		if (mShownStates != null)
		{
			for (StateType currentStateType : mShownStates)
			{
				if (currentStateType == stateType)
				{
					return true;
				}
			}
		}

		return false;
	}
}
