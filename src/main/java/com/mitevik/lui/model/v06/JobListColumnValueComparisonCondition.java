/*
 * Adds to the SQL comparison condition only a typed constructor, a copy constructor and a clone
 * that returns this type. The job list subclasses share this one base, and their clones keep this
 * static type.
 */
package com.mitevik.lui.model.v06;

/**
 * Filter condition for a column of the job list.
 */
public class JobListColumnValueComparisonCondition extends SQLColumnValueComparisonCondition
{
	private static final long serialVersionUID = -2304239573504099440L;

	public JobListColumnValueComparisonCondition(ColumnValueComparisonConditionBase.Type operandClass)
	{
		super(operandClass);
	}

	protected JobListColumnValueComparisonCondition(JobListColumnValueComparisonCondition condition)
	{
		super(condition);
	}

	@Override
	public JobListColumnValueComparisonCondition clone()
	{
		return new JobListColumnValueComparisonCondition(this);
	}
}
