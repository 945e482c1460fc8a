/*
 * Marker condition for the FOLDER column: JobListFilterSettings.isRecursive is true whenever a
 * FOLDER filter is present, whatever it holds. getSQLClause throws UnsupportedOperationException,
 * which is why JobListFilterSettings.getSQL skips FOLDER, and the description is the label of the
 * recursive tool.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.ResourceBundle;

/**
 * Placeholder condition marking the job list as recursive; it produces no SQL.
 */
public class JobListRecursiveDummyCondition extends JobListColumnValueComparisonCondition
{
	private static final long serialVersionUID = -2296576096137185744L;

	public JobListRecursiveDummyCondition()
	{
		super(ColumnValueComparisonConditionBase.Type.STRING);
	}

	protected JobListRecursiveDummyCondition(JobListRecursiveDummyCondition condition)
	{
		super(condition);
	}

	@Override
	public JobListRecursiveDummyCondition clone()
	{
		return new JobListRecursiveDummyCondition(this);
	}

	@Override
	protected String getSQLClause(boolean caseInsensitive, String databaseColumnName, char databaseQuoteCharacter, String databaseEncoding, SystemDatabasePlugin databasePlugin, String databaseSchema, boolean useEntityPrefix)
	{
		// Any caller building SQL has to leave this condition out; JobListFilterSettings.getSQL
		// does so by checking the column.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDescription(String resourcePrefix, ResourceBundle bundle, CacheScope volumeObject, SubscribersFilterCreateType createType, SubscribersFilterConditionGroup.DescriptionType descriptionType, HostedObjectBase hostedObject, boolean returnAllCurrentLanguagesIfEmpty, String hostedObjectValue)
	{
		return bundle.getString("explorer/jobList.tool.jobListRecursive");
	}
}
