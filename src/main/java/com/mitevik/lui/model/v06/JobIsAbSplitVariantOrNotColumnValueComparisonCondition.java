/*
 * Filter condition for an A/B split column that keeps either only rows whose value contains a '#'
 * or only rows without one. A flag fixed at construction picks the mode and drives both the SQL
 * clause and the localized description. The copy constructor carries the flag over, so clone keeps
 * the same mode.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.ResourceBundle;

public class JobIsAbSplitVariantOrNotColumnValueComparisonCondition extends JobListColumnValueComparisonCondition
{
	private static final long serialVersionUID = 749746201578827870L;

	/**
	 * True keeps only A/B split variants and false only standard jobs; the AB_OR_NOT column's
	 * default empty filter in JobListColumn uses false.
	 */
	private boolean mShowAbSplitVariants;

	public JobIsAbSplitVariantOrNotColumnValueComparisonCondition(boolean showAbSplitVariants)
	{
		super(ColumnValueComparisonConditionBase.Type.STRING);
		mShowAbSplitVariants = showAbSplitVariants;
	}

	public JobIsAbSplitVariantOrNotColumnValueComparisonCondition(JobIsAbSplitVariantOrNotColumnValueComparisonCondition condition)
	{
		super(condition);
		mShowAbSplitVariants = condition.mShowAbSplitVariants;
	}

	@Override
	public JobIsAbSplitVariantOrNotColumnValueComparisonCondition clone()
	{
		return new JobIsAbSplitVariantOrNotColumnValueComparisonCondition(this);
	}

	@Override
	protected String getSQLClause(boolean caseInsensitive, String databaseColumnName, char databaseQuoteCharacter, String databaseEncoding, SystemDatabasePlugin databasePlugin, String databaseSchema, boolean useEntityPrefix)
	{
		// A/B split variants are recognized by a '#' anywhere in the column value.
		if (mShowAbSplitVariants)
		{
			// Example: with column summaries.full_job_id and quote character ' this yields
			// summaries.full_job_id LIKE '%#%'; case sensitivity, encoding, plugin and schema are
			// not used.
			return databaseColumnName + " LIKE " + databaseQuoteCharacter
				+ "%#%" + databaseQuoteCharacter;
		}
		
		return databaseColumnName + " NOT LIKE " + databaseQuoteCharacter
			+ "%#%" + databaseQuoteCharacter;
	}

	@Override
	public String getDescription(String resourcePrefix, ResourceBundle bundle, CacheScope volumeObject, SubscribersFilterCreateType createType, SubscribersFilterConditionGroup.DescriptionType descriptionType, HostedObjectBase hostedObject, boolean returnAllCurrentLanguagesIfEmpty, String hostedObjectValue)
	{
		if (mShowAbSplitVariants)
		{
			// Both branches read fixed resource keys, so the result depends only on the bundle and
			// the flag, never on the other parameters.
			return bundle.getString("explorer/jobList.msg.abSplitVariantsOnly");
		}
		
		return bundle.getString("explorer/jobList.msg.standardJobsOnly");
	}

	public boolean isShowAbSplitVariants()
	{
		return mShowAbSplitVariants;
	}
}
