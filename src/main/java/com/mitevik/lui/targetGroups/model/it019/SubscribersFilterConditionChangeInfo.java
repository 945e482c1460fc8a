/*
 * Holds the parameter settings for one subscribers-filter condition: the condition's sequence
 * number, the user column or system column it tests, and whether its value may be changed in the
 * recipients wizard. The condition number, column index and column references are final and fixed
 * at construction. After that, only the wizard flag and the inherited label and description can
 * change. A non-null user column definition is held as a petrified clone in both constructors.
 * Switching the wizard flag marks the object changed, and the owning settings' isChanged checks
 * each entry for this.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;

public class SubscribersFilterConditionChangeInfo extends UIElement 
{
	private static final long serialVersionUID = -4217554905526774666L;
	
	/**
	 * Key under which SubscribersFilterParameterSettings stores and looks up this entry.
	 */
	private final long mConditionSeqNo;
	private final UserColumnDefinition mUserColumnDefinition;
	private final LeafThroughListSystemColumn mLeafThroughListSystemColumn;
	private final int mUserColumnIndex;
	/**
	 * Not final and not set by the main constructor, so a new entry starts as false.
	 */
	private boolean mValueChangeableInRecipientsWizard;
	
	public SubscribersFilterConditionChangeInfo(long pConditionSeqNo, 
							UserColumnDefinition pUserColumnDefinition,int pUserColumnIndex, LeafThroughListSystemColumn pLeafThroughListSystemColumn) 
	{
		super(null, null);
		mConditionSeqNo = pConditionSeqNo;
		if (pUserColumnDefinition == null)
		{
			mUserColumnDefinition       = null;
			mLeafThroughListSystemColumn = pLeafThroughListSystemColumn;
			mUserColumnIndex            = pUserColumnIndex;
		}
		else
		{
			// The caller's definition is cloned and the clone is petrified, so this entry never
			// holds the caller's instance.
			mUserColumnDefinition = (UserColumnDefinition)pUserColumnDefinition.clone();
			mUserColumnDefinition.petrify();
			mUserColumnIndex = pUserColumnIndex;
			mLeafThroughListSystemColumn = pLeafThroughListSystemColumn; 
		}
	} // constructor
	
	public SubscribersFilterConditionChangeInfo(SubscribersFilterConditionChangeInfo pSubscribersFilterConditionChangeInfo) 
	{
		super(pSubscribersFilterConditionChangeInfo);
		mConditionSeqNo      = pSubscribersFilterConditionChangeInfo.mConditionSeqNo;
		// The copy gets its own petrified clone of the user column, while the system column
		// reference is shared with the source.
		mUserColumnDefinition = pSubscribersFilterConditionChangeInfo.mUserColumnDefinition == null ? 
																		null :
																		(UserColumnDefinition) pSubscribersFilterConditionChangeInfo.mUserColumnDefinition.clone();
		if (mUserColumnDefinition != null)
		{
			mUserColumnDefinition.petrify();
		}
		mUserColumnIndex              = pSubscribersFilterConditionChangeInfo.mUserColumnIndex;
		mLeafThroughListSystemColumn  = pSubscribersFilterConditionChangeInfo.mLeafThroughListSystemColumn;
		mValueChangeableInRecipientsWizard  = pSubscribersFilterConditionChangeInfo.mValueChangeableInRecipientsWizard;
	}
	
	public boolean isValueChangeableInRecipientsWizard() 
	{
		return mValueChangeableInRecipientsWizard;
	}

	/**
	 * Does nothing when the flag already has the requested value, so the changed state is raised
	 * only on a real switch. Example: an entry at true set to false clears its label and
	 * description and becomes changed; setting false again leaves it untouched.
	 */
	public void setValueChangeableInRecipientsWizard(boolean pValueChangeableInRecipientsWizard) 
	{
		if (pValueChangeableInRecipientsWizard != mValueChangeableInRecipientsWizard) 
		{
			mValueChangeableInRecipientsWizard = pValueChangeableInRecipientsWizard;
			if (!mValueChangeableInRecipientsWizard) 
			{
				setmLabel(null);
				setmDescription(null);
			}
			setChanged(true);
		}
	}

	public long getConditionSeqNo() 
	{
		return mConditionSeqNo;
	}

	public UserColumnDefinition getUserColumnDefinition() 
	{
		return mUserColumnDefinition;
	}

	public com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn getLeafThroughListSystemColumn() 
	{
		return mLeafThroughListSystemColumn;
	}

	public int getUserColumnIndex() 
	{
		return mUserColumnIndex;
	}

	@Override
	public boolean equals(Object pObject) 
	{
		if (!(pObject instanceof SubscribersFilterConditionChangeInfo))
		{
			return false;
		}
			
		SubscribersFilterConditionChangeInfo tInfo = (SubscribersFilterConditionChangeInfo)pObject;
		
		// Equality looks at sequence number, wizard flag, label and description. Columns are
		// ignored.
		return mConditionSeqNo == tInfo.mConditionSeqNo &&
			   mValueChangeableInRecipientsWizard == tInfo.mValueChangeableInRecipientsWizard &&
			   com.mitevik.lib.util.Util.areObjectsEqual(mLabel, tInfo.mLabel) &&
			   com.mitevik.lib.util.Util.areObjectsEqual(mDescription, tInfo.mDescription);
	}

	public String getParameterDescription() 
	{
		// Uses the user column's name when one is set, and otherwise the system column's text
		// form.
		return mUserColumnDefinition != null ? mUserColumnDefinition.getmName() : mLeafThroughListSystemColumn.toString();
	}
}
