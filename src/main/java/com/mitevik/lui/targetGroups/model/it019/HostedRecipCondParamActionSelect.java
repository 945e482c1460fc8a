/*
 * Models a condition parameter that lets the user pick several tracked actions from a list. The
 * offered actions sit in an ActionSelectionList, and the choice is stored as entry indexes into
 * that list. Display text and action IDs are resolved index by index through getEntry. Setters
 * throw PetrificationException once the parameter is petrified, and they raise the changed flag
 * only when the value actually differs. resetValue clears both the selection and the offered
 * actions through those setters.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.model.it019.ListEntry;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.model.it019.SelectionListEntry;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

/**
 * Class HostedRecipCondParamActionSelect represents parameters of HostedRecipientCondition rules that offer tracked actions to choose from.
 * Several actions may be selected.
 */
public class HostedRecipCondParamActionSelect extends HostedRecipCondParamBase implements UIElementMultipleSelectionList
{
  private static final long serialVersionUID = 9007767560977130637L;

  /** List of actions to select from. */
  private ActionSelectionList mActions;
  
  /** Index of every action chosen by user. I.e. the index of the corresponding entry in {@link #mActions}. */
  private long[] mSelectedEntryIndexes;
  
  
  
  /** Creates a parameter with an empty list of actions. */
  public HostedRecipCondParamActionSelect(HostedRecipientConditionTreeParameterList parameterList, String name)
  {
     super(parameterList, name, null, null, UserParameterValueType.TRACKED_ACTIONS);
     mActions = new ActionSelectionList();
  }
  
  
  
  public HostedRecipCondParamActionSelect(HostedRecipCondParamActionSelect paramToClone)
  {
     super(paramToClone.getmParameterList(), paramToClone.getmName(), paramToClone.getmLabel(),
           paramToClone.getmDescription(), paramToClone.getmValueType());
     mActions = (ActionSelectionList) paramToClone.mActions.clone();
     // The index array is copied element by element, so the copy and the source never share it; a
     // null selection stays null.
     if (paramToClone.mSelectedEntryIndexes != null)
     {
        mSelectedEntryIndexes = new long[paramToClone.mSelectedEntryIndexes.length];
        System.arraycopy(paramToClone.mSelectedEntryIndexes, 0, mSelectedEntryIndexes, 0, mSelectedEntryIndexes.length);
     }
  }



  public boolean equals(Object obj)
  {
     // Only the type and the base-class comparison decide equality; the offered actions and the
     // selected indexes are not compared here.
     return (obj instanceof HostedRecipCondParamActionSelect)  &&  super.equals(obj);
  }



  @Override
  public UserParameterType getType()
  {
     return UserParameterType.ACTION_CHOICE;
  }


  public ActionErrors validateInput(ActionErrors currentGlobalErrors)
  {
     return currentGlobalErrors;
  }



  public void resetValue()
  {
     // The selection is cleared before the entries are replaced, so no stored index refers into
     // the new, empty list. Both calls throw if the parameter is petrified.
     setmSelectedEntryIndexes(null);
     setmActions(new SelectionList.Entries());
  }



  public boolean isValueRequired()
  {
     return true;
  }



  public boolean isValueSupplied()
  {
     // A null array and a zero-length array both count as no value, and a value is required.
     return mSelectedEntryIndexes != null  &&  mSelectedEntryIndexes.length > 0;
  }



  public String getmDisplayTextForValue(ResourceBundle resources)
  {
     // No selection gives null, while an empty array gives an empty string. Otherwise the entries'
     // display texts are joined in array order with ", ", for example "Open, Click".
     if (mSelectedEntryIndexes == null)
     {
        return null;
     }
     
     StringBuilder displayText = new StringBuilder();
     boolean didFirst = false;
     for (long selectedEntryIndex : mSelectedEntryIndexes)
     {
        if (didFirst)
        {
           displayText.append(", ");
        }
        else
        {
           didFirst = true;
        }
        displayText.append(getEntry(selectedEntryIndex).getmDisplayText());
     }
     
     return displayText.toString();
  }



  public String getmValueForReplacement()
  {
     throw new UnsupportedOperationException();
  }



  public long[] getmSelectedEntryIndexes()
  {
     // Returns always a clone, if petrified.
     if ((mSelectedEntryIndexes != null)  &&  ismPetrified())
     {
        long[] clonedSelectedEntryIndexes = new long[mSelectedEntryIndexes.length];
        System.arraycopy(mSelectedEntryIndexes, 0, clonedSelectedEntryIndexes, 0, clonedSelectedEntryIndexes.length);
        return clonedSelectedEntryIndexes;
     }
     else
     {
        // When the parameter is not petrified, the internal array itself is returned, so changes
        // the caller makes alter the stored selection directly.
        return mSelectedEntryIndexes;
     }
  }
  
  public long[] getActionIDsOfSelectedEntries()
  {
     long[] actionIDs = null;
     if (mSelectedEntryIndexes != null)
     {
        actionIDs = new long[mSelectedEntryIndexes.length];
        // Indexes [2, 0] whose entries hold internal values "17" and "5" yield [17, 5]; a null
        // selection yields null.
        for (int i = 0; i < mSelectedEntryIndexes.length; i++)
        {
           // Long.parseLong throws NumberFormatException if an entry's internal value is not a
           // decimal long.
           actionIDs[i] = Long.parseLong(getEntry(mSelectedEntryIndexes[i]).getmInternalValue());
        }
     }
     return actionIDs;
  }
  


  public void setmSelectedEntryIndexes(long[] aSelectedEntryIndexes)
  {
     if (ismPetrified())
     {
        throw new PetrificationException();
     }
     
     // Arrays.equals compares contents and treats two nulls as equal, so setting an identical
     // selection leaves the changed flag alone. The caller's array is stored without copying.
     if (!Arrays.equals(mSelectedEntryIndexes, aSelectedEntryIndexes))
     {
        mSelectedEntryIndexes = aSelectedEntryIndexes;
        setChanged(true);
     }
  }



  public static class ActionSelectionList extends SelectionList
  {
     static final long serialVersionUID = 3667511247841984450L;

     public ActionSelectionList()
     {
        super();
     }
     
     
     public ActionSelectionList(ActionSelectionList paramToClone)
     {
        super(paramToClone);
     }
     
     
     public int getMaxSelectionListSize()
     {
        // Reports the largest int as the size cap for this list.
        return Integer.MAX_VALUE;
     }
  }



  
  @Override
  public Iterator<SelectionListEntry> getEntries()
  {
     // Both entry accessors delegate to the action list, so the indexes in mSelectedEntryIndexes
     // are always interpreted against its current entries.
     return mActions.getEntries();
  }



  @Override
  public ListEntry getEntry(long aEntryIndex)
  {
     return mActions.getEntry(aEntryIndex);
  }
  



  public void setmActions(SelectionList.Entries aEntries)
  {
     if (ismPetrified())
     {
        throw new PetrificationException();
     }
     
     // The entries are replaced, and the parameter marked changed, only when the new entries
     // differ from the current values.
     if (!mActions.getValues().equals(aEntries))
     {
        try
        {
           mActions.setValues(aEntries);            
        }
        catch (SelectionList.TooManySelectionListEntriesException e) {}
        setChanged(true);
     }
  }
  
  
}
