package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.BaseType;

/** workflow step state type */
public class WorkflowStateType extends BaseType
{
	/** step is not activated */
	public static final WorkflowStateType DISABLED = new WorkflowStateType("disabled");
	/** step is activated, but has at least one condition that is not fulfilled yet */
	public static final WorkflowStateType INCOMPLETE = new WorkflowStateType("incomplete");
	/** step is activated and all conditions fulfilled */
	public static final WorkflowStateType COMPLETE = new WorkflowStateType("complete");

	// cstr ----------------------------------------------------------------

	private WorkflowStateType(String name)
	{
		// The cstr is private, so these three constants are the only instances.
		super(name);
	}

}
