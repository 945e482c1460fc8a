/*
 * Base state for one row of a filter condition group: the parent group, the row's position in the
 * parent's list, its sequence number, a changed flag, an optional description, and whether the
 * loaded condition depends on the time zone. Subclasses convert between model and view through
 * modelToView and viewToModel. They report validation problems by throwing
 * ValidationErrorsException with the collected errors, which validateAndApply gathers.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;

import java.util.Vector;

public abstract class SubscribersFilterConditionViewData extends Struts2ViewData
{
	protected static class ViewToModelException extends Exception
	{
	}

	public static class ValidationErrorsException extends Exception
	{
		public final Vector<ZErrorInfo> mErrors;

		public ValidationErrorsException(Vector<ZErrorInfo> errors)
		{
			mErrors = errors;
		}
	}

	protected final SubscribersFilterConditionGroupViewData mParentViewData;

	private int mConditionListIndex;

	private long mConditionSeqNo;

	private boolean mChanged;

	private String mDescription;

	private boolean mTimeZoneRelevant;

	protected SubscribersFilterConditionViewData(SubscribersFilterConditionGroupViewData parentViewData)
	{
		super(parentViewData.getmBundle());
		mParentViewData = parentViewData;
		// The parent's condition count before this row is added becomes the row's index, so the
		// parent's list must already exist and the row is expected to go at the end;
		// deleteCondition renumbers later.
		mConditionListIndex = mParentViewData.getConditionCount();
	}

	public int getConditionListIndex()
	{
		return mConditionListIndex;
	}

	public void setConditionListIndex(int conditionListIndex)
	{
		mConditionListIndex = conditionListIndex;
	}

	public boolean isTrackingActivityFilter()
	{
		return false;
	}

	public boolean isBaseSegmentFilter()
	{
		return false;
	}

	public boolean isParameterGroupHeading()
	{
		return false;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}

	public boolean isDescriptionSupplied()
	{
		// Both null and the empty string count as no description.
		return mDescription != null && !mDescription.isEmpty();
	}

	public abstract void doAfterSubmitForDialogReload() throws InternalServerException, InvalidUsageException;

	public String getConditionIntro()
	{
		return mParentViewData.getConditionIntro(mConditionListIndex);
	}

	public abstract boolean isValueSupplied();

	public abstract void resetValue();

	public boolean isChanged()
	{
		return mChanged;
	}

	public void setChanged(boolean changed)
	{
		mChanged = changed;
	}

	public void modelToView(SubscribersFilterCondition condition) throws InternalServerException
	{
		// A null model marks a new row with sequence number -1 and leaves time-zone relevance
		// unchanged, which is false for a fresh row.
		if (condition == null)
			mConditionSeqNo = -1;
		else
		{
			mConditionSeqNo = condition.getConditionSeqNo();
			mTimeZoneRelevant = condition.isTimeZoneRelevant();
		}
	}

	public boolean isTimeZoneRelevant()
	{
		return mTimeZoneRelevant;
	}

	protected void assignNewConditionSeqNo()
	{
		// Only a row still at -1 draws the parent's next number, so repeated calls keep the first
		// number issued.
		if (mConditionSeqNo == -1)
			mConditionSeqNo = mParentViewData.getAndIncrementConditionSeqNo();
	}

	public abstract SubscribersFilterCondition viewToModel(int conditionIndex) throws ValidationErrorsException, InternalServerException, ActionException, SubscriberListSegment.SegmentNoLongerAvailableException, InvalidUsageException;

	public long getConditionSeqNo()
	{
		return mConditionSeqNo;
	}
}
