package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.BaseType;
import com.mitevik.lui.model.v06.JobListType;

/**
 * Type that represents the state of a job (both at the global Job level and at the
 * JobRecipient level.
 *
 */
public class StateType  extends BaseType
{
	static final long serialVersionUID = -7631691394451195699L;

	/** Defines the state of a newly created job. */
	public static final StateType NEW = new StateType("new", 0,
			JobListType.NEW,
			"new");

	/** Defines the state of a job that has been authorized, but not handled yet. */
	public static final StateType AUTHORIZED = new StateType("authorized", 1,
			JobListType.UNHANDLED,
			"authorized");

	/**
	 * Defines the state of a job that had been authorized and in its way to being handled,
	 * but was interrupted somehow.
	 */
	public static final StateType BEING_PROCESSED = new StateType("being processed",
			2,
			JobListType.UNHANDLED,
			"beingProcessed");

	/**
	 * Defines the state of a job that had been authorized, was paused in its sending process
	 * and is suspended until the sending process is resumed.
	 */
	public static final StateType SENDING_PAUSED = new StateType("sending paused",
			3,
			JobListType.UNHANDLED,
			"sendingPaused");

	/**
	 * Defines the state of a job that has somehow failed to proceed from its existence in
	 * the LUI.
	 */
	public static final StateType FAILED = new StateType("failed",
			4,
			JobListType.UNHANDLED,
			"unhandledFailed");

	/**
	 * Defines the state of a job that has been handled properly (all jobrecipients are either
	 * sent or completed failed).
	 */
	public static final StateType HANDLED_OK = new StateType("handled ok",
			5,
			JobListType.HANDLED,
			"handledOk");

	/**
	 * Defines the state of a job that has been treated, but handled is incomplete due to
	 * one of a variety of errors.
	 */
	public static final StateType HANDLED_FAILED = new StateType("handled failed",
			6,
			JobListType.HANDLED,
			"handledFailed");

	/** Indicates that a newsletter job has been deleted, but is kept for history reasons. */
	public static final StateType DELETED = new StateType("deleted",
			7,
			null,
			"deleted");
	

	/**
	 * Used for sorting by {@link #compareTo(Object)}, value should increment
	 * to larger numbers for more significant objects.
	 */
	transient private int mOrderIndex;

	/** The type of job list that states of this type match to. */
	public final transient JobListType mMatchingJobList;

	/** Suffix of the resource key used for displaying this state. */
	public final transient String mResourceKeySuffix;


	/**
	 * Constructor, private so that particular states are predefined in this class
	 * and no new state types may be generated.
	 *
	 * @param entName		A string that represents the internal identifier of the constant.
	 * @param orderIndex		Used for sorting by {@link #compareTo(Object)}.
	 * @param matchingJobList The matching job list; null for the DELETED state.
	 * @param displayNameKeySuffix Suffix of the resource key used for displaying this state.
	 */
	private StateType(String entName, int orderIndex,
			JobListType matchingJobList,
			String displayNameKeySuffix)
		{
		// The entity name, e.g. "handled ok" with a space, differs from the resource key suffix
		// "handledOk"; the two are not interchangeable.
		super(entName);

		// Order indices run from 0 for NEW to 7 for DELETED in declaration order and are unique,
		// so compareTo returns 0 only for the same constant.
		mOrderIndex = orderIndex;
		// Null only for DELETED, which belongs to no job list.
		mMatchingJobList = matchingJobList;
		mResourceKeySuffix = displayNameKeySuffix;
		}

	/** See {@link com.mitevik.lib.util.BaseType#getTypeByName(String)}. */
	public static StateType getTypeByName(String ident)
		{
		return (StateType) getTypeByName(StateType.class, ident);
		}

	/**
	 * Returns true if and only if this state type is a sub-state of
	 * {@link JobListType#HANDLED}.
	 */
	@Deprecated
	public boolean isSubstateOfHandled()
		{
		// Mirrors the states whose mMatchingJobList is HANDLED; keep both in step when adding
		// states.
		boolean isSub =
			this == StateType.HANDLED_OK ||
			this == StateType.HANDLED_FAILED;

		return isSub;
		}

	/**
	 * Returns true if and only if this state type is a sub-state of
	 * {@link JobListType#UNHANDLED}.
	 */
	@Deprecated
	public boolean isSubstateOfUnhandled()
		{
		// Matches the four states whose mMatchingJobList is UNHANDLED; NEW and DELETED belong to
		// neither group.
		boolean isSub =
			this == StateType.AUTHORIZED ||
			this == StateType.BEING_PROCESSED ||
			this == StateType.SENDING_PAUSED ||
			this == StateType.FAILED;

		return isSub;
		}

	/**
	 * Compares by order index.
	 */
	public int compareTo(Object obj)
		{
		// A non-StateType argument throws ClassCastException and a null one throws
		// NullPointerException.
		if( mOrderIndex < ((StateType)obj).mOrderIndex )
			{
			return -1;
			}
		else if( mOrderIndex > ((StateType)obj).mOrderIndex )
			{
			return 1;
			}
		else
			{
			return 0;
			}
		}

}
