/*
 * Enumerates the job list columns, each with a default sort direction, a header resource key, an
 * optional header icon name, the qualified database column used in filter SQL, and an operand type
 * for generic value filters. getDefaultEmptyFilter maps a column to a fresh, unset condition of
 * the matching subclass, the kind JobListFilterSettings stores per column.
 * JobListFilterSettings.getSQL passes mDatabaseColumnName to each stored condition when it builds
 * the combined clause.
 */
package com.mitevik.lui.model.v06;

public enum JobListColumn
{
	/**
	 * The two sequence columns carry only a sort direction; every other attribute is null.
	 */
	SEQUENCE_PREDECESSOR(true,
			null,
			null,
			null,
			null),
	ID(false,
			"explorer/jobList.msg.tableHeaderJobID",
			null,
			"summaries.job_id",
			ColumnValueComparisonConditionBase.Type.STRING),
	/**
	 * ID and FULL_ID share one header key but map to different database columns; FULL_ID's column
	 * is also the one AB_OR_NOT matches with its '#' pattern.
	 */
	FULL_ID(false,
			"explorer/jobList.msg.tableHeaderJobID",
			null,
			"summaries.full_job_id",
			ColumnValueComparisonConditionBase.Type.STRING),
	TITLE(true,
			"explorer/jobList.msg.tableHeaderJobDescription",
			null,
			"summaries.title",
			ColumnValueComparisonConditionBase.Type.STRING),
	RECIPIENTS_COUNT(false,
			"explorer/jobList.msg.tableHeaderRecipientsCount",
			null,
			"summaries.recipients_count",
			ColumnValueComparisonConditionBase.Type.LONG),
	DELIVERY_DATE(false,
			"explorer/jobList.msg.tableHeaderDate",
			null,
			"summaries.send_date",
			ColumnValueComparisonConditionBase.Type.DAY_OR_TIME_IN_MINUTES),
	/**
	 * STATE, OWNER, AUTO_REPEAT and AB_OR_NOT have a null filter type and instead get a dedicated
	 * condition class from getDefaultEmptyFilter.
	 */
	STATE(true,
			"explorer/jobList.msg.tableHeaderState",
			"jobList.columnState",
			"summaries.state",
			null),
	OWNER(true,
			"explorer/jobList.msg.tableHeaderOwner",
			null,
			"summaries.owner_ref",
			null),
	ARCHIVE_DATE(false,
			"explorer/jobList.msg.tableHeaderArchiveDate",
			null,
			null,
			null),
	DUE_DATE(false,
			"explorer/jobList.msg.tableHeaderDueDate",
			null,
			"summaries.due_date",
			null),
	AUTO_REPEAT(false,
			"explorer/jobList.msg.tableHeaderAutoRepeat",
			"jobList.columnAutoRepeat",
			"autorpt.job_id",
			null),
	AB_OR_NOT(true,
			"explorer/jobList.msg.tableHeaderABSplitJob",
			"jobList.columnABSplitJob",
			"summaries.full_job_id",
			null),
	/**
	 * FOLDER has no database column; its condition only marks the list as recursive, and
	 * JobListFilterSettings.getSQL skips it.
	 */
	FOLDER(true,
			"explorer/jobList.msg.tableHeaderRecursive",
			"jobList.columnRecursive",
			null,
			null),
	SEQUENCE_SUCCESSOR(true,
			null,
			null,
			null,
			null);

	public final boolean mDefaultSortAscending;
	public final String mDatabaseColumnName;
	public final String mColumnHeaderKey;
	public final String mColumnHeaderIconName;
	public final ColumnValueComparisonConditionBase.Type mFilterType;

	private JobListColumn(boolean defaultSortAscending, String columnHeaderKey, String columnHeaderIconName, String databaseColumnName, ColumnValueComparisonConditionBase.Type filterType)
	{
		mDefaultSortAscending = defaultSortAscending;
		mColumnHeaderKey = columnHeaderKey;
		mColumnHeaderIconName = columnHeaderIconName;
		mDatabaseColumnName = databaseColumnName;
		mFilterType = filterType;
	}

	/**
	 * Builds a new condition on every call, so callers can modify it without touching other
	 * columns. DELIVERY_DATE starts with the unknown-future-delivery-date filter and AUTO_REPEAT
	 * with standard jobs only; ID, FULL_ID and TITLE get a string comparison and RECIPIENTS_COUNT
	 * a long one.
	 */
	public SQLColumnValueComparisonCondition getDefaultEmptyFilter()
	{
		switch (this)
		{
			case AUTO_REPEAT:
				return new JobAutoRepeatChainColumnValueComparisonCondition(JobAutoRepeatChainColumnValueComparisonCondition.FilterType.ONLY_STANDARD);

			case AB_OR_NOT:
				return new JobIsAbSplitVariantOrNotColumnValueComparisonCondition(false);

			case OWNER:
				return new JobOwnerColumnComparisonCondition();

			case FOLDER:
				return new JobListRecursiveDummyCondition();

			case STATE:
				return new JobStateColumnValueComparisonCondition();

			case DELIVERY_DATE:
				return new JobDeliveryDayOrTimeColumnValueComparisonCondition(JobDeliveryDayOrTimeColumnValueComparisonCondition.DeliveryDayFilterType.UNKNOWN_FUTURE_DELIVERY_DATE);

			case ID:
			case FULL_ID:
			case TITLE:
				return new JobListColumnValueComparisonCondition(ColumnValueComparisonConditionBase.Type.STRING);

			case RECIPIENTS_COUNT:
				return new JobListColumnValueComparisonCondition(ColumnValueComparisonConditionBase.Type.LONG);

			case ARCHIVE_DATE:
			case DUE_DATE:
			case SEQUENCE_PREDECESSOR:
			case SEQUENCE_SUCCESSOR:
			default:
				throw new Error("TODO!");
		}
	}
}
