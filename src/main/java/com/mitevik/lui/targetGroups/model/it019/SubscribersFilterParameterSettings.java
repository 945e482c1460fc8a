/*
 * Collects the subscribers-filter parameter settings of a target group, together with the ordered
 * list of UI elements shown to the user. Two structures share the change-info objects: mParameters
 * maps each condition sequence number to its SubscribersFilterConditionChangeInfo, while
 * mDisplayListOfParameters holds the displayed elements, of which only the change-info ones relate
 * to that map. setDefaultIfNotPresent and setDefaultDisplayListOfParameters fill in defaults, and
 * removeObsoleteParameters drops entries whose condition has left the filter. The completeness
 * checks look only at entries flagged as changeable in the recipients wizard. Entered values live
 * in a separate view object set through prepareForUser, which checkIfParameterValuesOkAndApply
 * needs first.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.hosted.actions2.SubscribersFilterConditionViewData;
import com.mitevik.lui.hosted.actions2.SubscribersFilterParameterValuesViewData;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.struts.action.ActionErrors;

public class SubscribersFilterParameterSettings 
	extends TargetGroupParameterSettings
	implements UIElementList
{
    private static final long serialVersionUID = 765085009334731848L;

    /**
     * The TreeMap keeps entries ordered by sequence number, so iterating its values follows
     * condition order.
     */
    private TreeMap<Long, SubscribersFilterConditionChangeInfo> mParameters = new TreeMap<>();
    private ParameterList.UIElementsWithGroupHeadings mDisplayListOfParameters = new ParameterList.UIElementsWithGroupHeadings();
	
    /**
     * Transient, so it is not serialized and is null after deserialization until prepareForUser is
     * called again; areParameterValuesSupplied treats null as supplied.
     */
    private transient SubscribersFilterParameterValuesViewData mParameterValues;
    
	public SubscribersFilterParameterSettings()
	{
		super();
	} // default constructor
	
	public SubscribersFilterParameterSettings(SubscribersFilterParameterSettings pSubscribersFilterParameterSettings)
	{
		this();
		
		// Each displayed element is cloned, and change-info clones are also entered into the map,
		// so the list and the map refer to the same copy and an edit through either is seen by
		// both.
		for (UIElement tUIElement : (Iterable<UIElement>) pSubscribersFilterParameterSettings.mDisplayListOfParameters)
		{
			UIElement tCopyUIElement = (UIElement)tUIElement.clone();
			mDisplayListOfParameters.add(tCopyUIElement);
			if (tCopyUIElement instanceof SubscribersFilterConditionChangeInfo)
			{
				SubscribersFilterConditionChangeInfo tSubscribersFilterConditionChangeInfo = (SubscribersFilterConditionChangeInfo)tCopyUIElement;
				mParameters.put(((SubscribersFilterConditionChangeInfo)tCopyUIElement).getConditionSeqNo(), tSubscribersFilterConditionChangeInfo);
			}
		}

		// Map entries that were not in the display list get their own clones here; keys already
		// filled from the list are skipped so the shared instance is kept.
		for (Long tConditionSeqNo : pSubscribersFilterParameterSettings.mParameters.keySet())
		{
			SubscribersFilterConditionChangeInfo tSubscribersFilterConditionChangeInfo = 
				(SubscribersFilterConditionChangeInfo)pSubscribersFilterParameterSettings.mParameters.get(tConditionSeqNo).clone();
			if (!mParameters.containsKey(tConditionSeqNo))
			{
				mParameters.put(tConditionSeqNo, tSubscribersFilterConditionChangeInfo);
			}
		}
		// The value view data is shared with the source, not copied.
		mParameterValues = pSubscribersFilterParameterSettings.mParameterValues;
	}
	
	public boolean isChanged() 
	{ 
		// Reports changed if the settings themselves, the display list, or any single map entry
		// has changed.
		if (super.isChanged() || mDisplayListOfParameters.isChanged()) 
		{
			return true;
		}
		else
		{
			for (SubscribersFilterConditionChangeInfo tSubscribersFilterConditionChangeInfo : mParameters.values()) 
			{
				if (tSubscribersFilterConditionChangeInfo.isChanged()) 
				{
					return true;
				}
			}
			return false;
		}
	} // isChanged
	
	public void prepareForUser(SubscribersFilterParameterValuesViewData pTopLevelParameterValues)
	{
		mParameterValues = pTopLevelParameterValues;
	}// prepareForUser

	public SubscribersFilterParameterValuesViewData getParameterValues()
	{
		return mParameterValues;
	}

	public ParameterList.UIElementsWithGroupHeadings getmUIElements() 
	{
		return mDisplayListOfParameters;
	} // getmUIElements

	public Iterator<? extends UIElement> getUIElements() 
	{
		return mDisplayListOfParameters.iterator();
	} // getUIElements
	
	public UIElement getmUIElement(int pIndex) 
	{
		return mDisplayListOfParameters.get(pIndex);
	} // getmUIElement
	
	public SubscribersFilterConditionChangeInfo getParameter(long pConditionSeqNo)
	{
		return  mParameters.get(pConditionSeqNo);
	}
	
	public int getUIElementCount() 
	{
		return mDisplayListOfParameters.size();
	} 
	
	public int getParameterCount() 
	{
		return mParameters.size();
	} 

	public void resetParameterInput() 
	{
		// Nothing is reset before prepareForUser has supplied value data.
		if ( mParameterValues != null ) { mParameterValues.getConditions().forEach( SubscribersFilterConditionViewData::resetValue ); }
	} // resetParameterInput
	
	public ActionErrors validateParameterInput(ActionErrors pErrors) throws ActionException, InternalServerException
	{
		throw new UnsupportedOperationException();
	}
	
	public boolean checkIfParameterValuesOkAndApply(SubscribersFilterConditionGroup pSubscribersFilterConditionsGroup) 
	throws ActionException, InternalServerException, InvalidUsageException
	{
		// Requires prepareForUser to have set the value data; both the check and the writing into
		// the filter group are delegated to it.
		return mParameterValues.checkIfAllIsValidAndApplyToFilter(pSubscribersFilterConditionsGroup);
	}
	
	public void setDefaultIfNotPresent(long pConditionSeqNo, 
						UserColumnDefinition pUserColumnDefinition, int pUserColumnIndex, LeafThroughListSystemColumn pLeafThroughListSystemColumn)
	{
		// An existing entry is kept, so settings already made for that condition are not
		// overwritten by defaults. Example: with key 5 present, a call for 5 changes nothing,
		// while a call for 8 adds a new entry whose wizard flag is false.
		if (!mParameters.containsKey(pConditionSeqNo)) 
		{
			SubscribersFilterConditionChangeInfo tSubscribersFilterConditionChangeInfo = 
				new SubscribersFilterConditionChangeInfo(pConditionSeqNo, pUserColumnDefinition, pUserColumnIndex, pLeafThroughListSystemColumn);
			mParameters.put(pConditionSeqNo, tSubscribersFilterConditionChangeInfo);
		}
	} // setDefaultIfNotPresent

	public void setDefaultDisplayListOfParameters(Vector<SubscribersFilterConditionChangeInfo> pVector) 
	{
		// Only the display list is extended; these elements are not entered into mParameters here.
		for (SubscribersFilterConditionChangeInfo tNewSubscribersFilterConditionChangeInfo : pVector) 
		{
			// The check also sees elements added earlier in this loop, so a sequence number
			// repeated in pVector is added only once.
			if (!existsWithSameSeqNo(tNewSubscribersFilterConditionChangeInfo)) 
			{
				mDisplayListOfParameters.add(tNewSubscribersFilterConditionChangeInfo);
			}
		}
	} // setDefaultDisplayListOfParameters

	protected boolean existsWithSameSeqNo(SubscribersFilterConditionChangeInfo pNewSubscribersFilterConditionChangeInfo) 
	{
		boolean tFound = false;
		// Linear scan; elements that are not change-info entries are ignored.
		for (UIElement tUIElement : (Iterable<UIElement>) mDisplayListOfParameters) 
		{
			if (tUIElement instanceof SubscribersFilterConditionChangeInfo) 
			{
				SubscribersFilterConditionChangeInfo tOldSubscribersFilterConditionChangeInfo = (SubscribersFilterConditionChangeInfo)tUIElement;
				if (tOldSubscribersFilterConditionChangeInfo.getConditionSeqNo() == pNewSubscribersFilterConditionChangeInfo.getConditionSeqNo()) 
				{
					tFound = true;
					break;
				}
			}
		}
		return tFound;
	} // existsWithSameSeqNo

	public boolean hasChangeableConditions() 
	{
		boolean tHasChangeableConditions = false;
		for (SubscribersFilterConditionChangeInfo tSubscribersFilterConditionChangeInfo : mParameters.values()) 
		{
			if (tSubscribersFilterConditionChangeInfo.isValueChangeableInRecipientsWizard()) 
			{
				tHasChangeableConditions = true;
				break;
			}
		}
		return tHasChangeableConditions;
	} // hasChangeableConditions

	/**
	 * Check all parameters except pExcludeUIElement
	 */
	public boolean areParameterDefinitionsComplete(UIElement pExcludeUIElement)
	{
		boolean tParameterDefinitionsComplete = true;
		for (SubscribersFilterConditionChangeInfo tParameter: mParameters.values()) 
		{
			// Identity comparison, so only the very instance passed in is skipped; null skips
			// nothing.
			if (tParameter != pExcludeUIElement) 
			{
				// Entries not changeable in the wizard count as complete whatever their definition
				// state.
				if (tParameter.isValueChangeableInRecipientsWizard() && !tParameter.isDefinitionComplete()) 
				{
					tParameterDefinitionsComplete = false;
					break;
				}
			}
		}
		return tParameterDefinitionsComplete;
	} // areParameterDefinitionsComplete

	public boolean isParameterDefinitionComplete() 
	{
		return areParameterDefinitionsComplete(null);
	}
	
	public boolean areParameterValuesSupplied() 
	{
		boolean tAreParameterValuesSupplied = true;
		
		if (mParameterValues == null) 
		{
			tAreParameterValuesSupplied = true;
		}
		else
		{
			for (SubscribersFilterConditionViewData tSubscribersFilterConditionViewData : mParameterValues.getConditions()) 
			{
				// Each condition in the value data is looked up by sequence number, so every one
				// of them is expected to have an entry in mParameters.
				boolean tValueChangeableInRecipientsWizard = mParameters.get(tSubscribersFilterConditionViewData.getConditionSeqNo()).isValueChangeableInRecipientsWizard();
				if (tValueChangeableInRecipientsWizard && !tSubscribersFilterConditionViewData.isValueSupplied()) 
				{
					tAreParameterValuesSupplied = false;
					break;
				}
			}
		}
			
		return tAreParameterValuesSupplied;
	} // areParameterValuesSupplied

	public boolean equals(Object pObject) 
	{
		// Map equality relies on the change-info equals, which ignores the columns; the value view
		// data is not compared.
		return (pObject instanceof SubscribersFilterParameterSettings) &&
			   mParameters.equals(((SubscribersFilterParameterSettings)pObject).mParameters) &&
			   mDisplayListOfParameters.equals(((SubscribersFilterParameterSettings)pObject).mDisplayListOfParameters);
	} // equals

	/**
	 * Keeps only entries whose condition still exists in the source's custom search condition and
	 * supports parameters. Example: with keys 3 and 7, where condition 7 is gone or no longer
	 * supports parameters, 7 is removed from both the map and the display list and 3 stays.
	 */
	public void removeObsoleteParameters(HostedObjectRecipientsSource pHostedObjectRecipientsSource) 
	{
		// Remove old
		
		SubscribersFilterConditionGroup tCustomSearchCondition = pHostedObjectRecipientsSource.getCustomSearchCondition();
		
		Vector<Long> tSubscribersFilterConditionSeqNumberV = new Vector<>(); 

		// first collect the SeqNo to enable removal from TreeMap<>
		for (Long tConditionSeqNo : mParameters.keySet()) 
		{
			SubscribersFilterCondition tSubscribersFilterCondition = tCustomSearchCondition.getCondition(tConditionSeqNo);
			if (!(tSubscribersFilterCondition != null && tSubscribersFilterCondition.isParameterSupported())) 
			{
				tSubscribersFilterConditionSeqNumberV.add(tConditionSeqNo);
			}
		}
		for (Long tConditionSeqNo : tSubscribersFilterConditionSeqNumberV) 
		{
			mParameters.remove(tConditionSeqNo);
			
			// Walks backwards so that removing an element does not shift the indices still to be
			// visited; every element with that number is removed, not just the first.
			for (int i = mDisplayListOfParameters.size()-1; i >=0; i--) 
			{
				UIElement tUIElement = mDisplayListOfParameters.elementAt(i);
				if (tUIElement instanceof SubscribersFilterConditionChangeInfo) 
				{
					SubscribersFilterConditionChangeInfo tSubscribersFilterConditionChangeInfo = (SubscribersFilterConditionChangeInfo)tUIElement;
					// The Long key is unboxed here, so the comparison is numeric rather than by
					// reference.
					if (tSubscribersFilterConditionChangeInfo.getConditionSeqNo() == tConditionSeqNo) 
					{
						mDisplayListOfParameters.removeElementAt(i);
					}
				}
			}
		}
	}
}
