package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.BaseType;
import com.mitevik.lib.util.NotNull;

/** workflow step type */
public class WorkflowStepType extends BaseType implements Comparable<WorkflowStepType>
{
	/** name chosen as inline dialog label */
	public static final WorkflowStepType RECIPIENTS = new WorkflowStepType("recipients");
	/** name chosen as inline dialog label */
	public static final WorkflowStepType CONTENT = new WorkflowStepType("content");
	/** name chosen as inline dialog label */
	public static final WorkflowStepType TRACKING = new WorkflowStepType("tracking");
	/** name chosen as inline dialog label */
	public static final WorkflowStepType SENDER = new WorkflowStepType("sender");
	/** name chosen as inline dialog label */
	public static final WorkflowStepType TEST_SEND = new WorkflowStepType("test send");
	/** name chosen as inline dialog label */
	public static final WorkflowStepType SCHEDULE = new WorkflowStepType("schedule");
	/** name chosen as inline dialog label */
	public static final WorkflowStepType AUTHORIZE = new WorkflowStepType("authorize");

	// cstr ----------------------------------------------------------------

	private WorkflowStepType(String name)
	{
		// The cstr is private, so these seven constants are the only instances.
		super(name);
	}

	/**
	 * This orders by name, not by workflow position: authorize, content, recipients, schedule,
	 * sender, test send, tracking. String comparison is case-sensitive.
	 */
	@Override
	public int compareTo(@NotNull WorkflowStepType type)
	{
		return mName.compareTo(type.mName);
	}

}
