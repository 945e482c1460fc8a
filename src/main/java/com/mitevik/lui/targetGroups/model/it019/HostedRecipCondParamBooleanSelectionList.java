/*
 * A boolean parameter of a recipient condition rule, offered as a single-choice list of two
 * entries. Each entry pairs a fixed boolean with an editable display text, and the parameter
 * stores the index of the chosen entry. getBooleanValue reads the boolean of whichever entry sits
 * at that index, so swapping the entries changes what each index means. Change tracking combines
 * the base flag with each entry's own flag, and the mutators here throw PetrificationException
 * once the parameter is petrified. A definition counts as complete only after both entries have
 * non-empty display texts.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.ListEntry;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

/**
 * Class HostedRecipCondParamBooleanSelectionList represents the usual parameters offered by HostedRecipientCondition rules, which are simple boolean.
 * They offer only a single-choice interface.
 */
public class HostedRecipCondParamBooleanSelectionList extends HostedRecipCondParamBase implements UIElementSelectionList
{
  static final long serialVersionUID = -3799038925180920648L;

  /**
   * The true and false values with their display texts that are offered as boolean choices.
   */
  private PetrifiableVector<BooleanWithDisplayText> mSelectableBooleanValues;
  
  /** Index of entry in {@link #mSelectableBooleanValues} whose value has been chosen by user. */
  private int mSelectedEntryIndex;
  
  
  
  /** Converts a HostedRecipCondParamBoolean to a selection list offering true and false without display texts. */
  public HostedRecipCondParamBooleanSelectionList(HostedRecipCondParamBoolean clonedParam)
  {
     // A null vector makes the main constructor build the default true/false pair with empty
     // texts, and index 0 selects true.
     this(clonedParam.getmParameterList(), clonedParam.getmName(), clonedParam.getmLabel(), clonedParam.getmDescription(), null, 0);
  }
  
  
  
  /** Constructor that creates a deep copy of the parameter that it receives. */
  public HostedRecipCondParamBooleanSelectionList(HostedRecipCondParamBooleanSelectionList cloneParam)
  {
     // The source's vector goes through the main constructor, which stores a clone rather than the
     // source's own vector.
     this(cloneParam.getmParameterList(), cloneParam.getmName(), cloneParam.getmLabel(), cloneParam.getmDescription(),
           cloneParam.mSelectableBooleanValues, cloneParam.mSelectedEntryIndex);
  }
  
  
  
  /**
   * Constructor. The given selectable boolean values, if not null, must contain 2 elements.
   */
  public HostedRecipCondParamBooleanSelectionList(HostedRecipientConditionTreeParameterList parameterList, String name, String label, String description,
                                                  PetrifiableVector<BooleanWithDisplayText> selectableBooleanValues, int selectedEntryIndex)
  {
     super(parameterList, name, label, description, UserParameterValueType.SINGLE_BOOLEAN);
     
     if (selectableBooleanValues == null)
     {
        // The default order is true at index 0 and false at index 1. The empty texts keep
        // isDefinitionComplete false until both texts are set.
        mSelectableBooleanValues = new PetrifiableVector<BooleanWithDisplayText>(BooleanWithDisplayText.class);
        mSelectableBooleanValues.addElement(new BooleanWithDisplayText(true, ""));
        mSelectableBooleanValues.addElement(new BooleanWithDisplayText(false, ""));
     }
     else
     {
        // Work on a copy of the given vector.
        mSelectableBooleanValues = (PetrifiableVector<BooleanWithDisplayText>) selectableBooleanValues.clone();
     }
     // getEntry indexes the vector directly with this value, so it must be a valid entry index,
     // which is 0 or 1 for the default pair.
     mSelectedEntryIndex = selectedEntryIndex;
  }


  public boolean equals(Object obj)
  {
     // Equality covers the base fields and the entry vectors, comparing display texts and booleans
     // in order.
     return (obj instanceof HostedRecipCondParamBooleanSelectionList)  &&  super.equals(obj)
            &&  (mSelectableBooleanValues.equals(((HostedRecipCondParamBooleanSelectionList) obj).mSelectableBooleanValues));
  }

  public boolean isChanged()
  {
     // A display text edit marks only its entry, so the loop below is what lets such an edit show
     // up as a change of the whole parameter.
     if (super.isChanged())
     {
        return true;
     }
     
     for(int i = 0;  i < mSelectableBooleanValues.size();  i++)
     {
        if (mSelectableBooleanValues.elementAt(i).isChanged())
        {
           return true;
        }
     }
     
     return false;
  }


  public void setChanged(boolean aChanged)
  {
     super.setChanged(aChanged);
     
     // The flag is pushed to every entry, so setChanged(false) also clears edits recorded on the
     // entries.
     for(int i = 0;  i < mSelectableBooleanValues.size();  i++)
     {
        mSelectableBooleanValues.elementAt(i).setChanged(aChanged);
     }
  }


  public void petrify()
  {
     super.petrify();
     // The vector is petrified together with the base.
     mSelectableBooleanValues.petrify();
  }




  @Override
  public UserParameterType getType()
  {
     return UserParameterType.SINGLE_CHOICE;
  }



  public ActionErrors validateInput(ActionErrors currentGlobalErrors)
  {
     return currentGlobalErrors;
  }



  public void resetValue()
  {
     // Index 0 is whichever entry is currently first; after an exchange on the default pair, that
     // is the false entry.
     setmSelectedEntryIndex(0);
  }



  public boolean isDefinitionComplete()
  {
     // Both texts must be non-empty before the base's own completeness check counts.
     return getEntry(0).getmDisplayText().length() > 0  &&  getEntry(1).getmDisplayText().length() > 0  &&  super.isDefinitionComplete();
  }



  public boolean isValueRequired()
  {
     return false;
  }



  public boolean isValueSupplied()
  {
     // An entry index is always held, from the constructor or a setter, so a value counts as
     // supplied and none is required.
     return true;
  }



  /** Returns the actual boolean value that the user selected. */
  public boolean getBooleanValue()
  {
     // With the default order, index 1 gives false; after exchangeOrderOfSelectableBooleanValues
     // the same index gives true.
     return ((BooleanWithDisplayText) getEntry(mSelectedEntryIndex)).mBooleanValue;
  }



  public String getmDisplayTextForValue(ResourceBundle resources)
  {
     return getEntry(mSelectedEntryIndex).getmDisplayText();
  }



  public String getmValueForReplacement()
  {
     // Any call throws, since this parameter offers no replacement value.
     throw new UnsupportedOperationException();
  }



  public void exchangeOrderOfSelectableBooleanValues()
  {
     if (ismPetrified())
     {
        throw new PetrificationException();
     }
     
     // The selected index is left unchanged by the swap, so the selection now points at the other
     // boolean. With index 0 chosen on the default pair, getBooleanValue turns from true to false.
     BooleanWithDisplayText temp = mSelectableBooleanValues.elementAt(1);
     mSelectableBooleanValues.set(1, mSelectableBooleanValues.elementAt(0));
     mSelectableBooleanValues.set(0, temp);
     
     // This flags the base and every entry as changed.
     setChanged(true);
  }



  public String getmDisplayTextOfBooleanChoice(int aIndex)
  {
     return getEntry(aIndex).getmDisplayText();
  }



  /**
   * The text is changed in place on the entry, which flags itself changed only if the new text
   * differs.
   */
  public void setmDisplayTextOfBooleanChoice(int aIndex, String aDisplayText)
  {
     if (ismPetrified())
     {
        throw new PetrificationException();
     }
     
     ((BooleanWithDisplayText) getEntry(aIndex)).setmDisplayText(aDisplayText);
  }



  public boolean getmInternalValueOfBooleanChoice(int aIndex)
  {
     return ((BooleanWithDisplayText) getEntry(aIndex)).mBooleanValue;
  }



  public PetrifiableVector<BooleanWithDisplayText> getmSelectableBooleanValues()
  {
     // This returns the stored vector itself, so callers see later swaps and text edits.
     return mSelectableBooleanValues;
  }


  @Override
  public boolean isAdditionalPleaseSelectEntryNeeded()
  {
    // No extra please-select row is offered, because one entry is always chosen.
    return false;
  }



  @Override
  public Iterator<BooleanWithDisplayText> getEntries()
  {
     return mSelectableBooleanValues.iterator();
  }



  @Override
  public ListEntry getEntry(long aEntryIndex)
  {
     // The long index is cast to int before the vector lookup.
     return mSelectableBooleanValues.elementAt((int) aEntryIndex);
  }



  public long getmSelectedEntryIndex()
  {
     return mSelectedEntryIndex;
  }



  public void setmSelectedEntryIndex(long aSelectedEntryIndex)
  {
     if (ismPetrified())
     {
        throw new PetrificationException();
     }
     
     // Only a different index flags a change, so selecting the current entry again leaves the
     // change state as it was.
     if (mSelectedEntryIndex != (int) aSelectedEntryIndex)
     {
        setChanged(true);
        mSelectedEntryIndex = (int) aSelectedEntryIndex;
     }
  }



  /** A boolean value with its display text, offered as an entry of the selection list. */
  private static class BooleanWithDisplayText extends PetrifiableModelBean implements ListEntry
  {
    static final long serialVersionUID = 2452874380572413398L;

    /**
     * The display text is the only mutable part of an entry, since mBooleanValue is final.
     */
    private String mDisplayText;

    /** The boolean value of this option. */
    public final boolean mBooleanValue;

    /** Whether this instance has changed. */
    private transient boolean mChanged;



    /** Constructor. */
    private BooleanWithDisplayText(boolean booleanValue, String displayText)
    {
       super();
       mDisplayText = "";
       mDisplayText = displayText;
       mBooleanValue = booleanValue;
    }
    
    
    
    /** Creates a copy of the given entry. */
    private BooleanWithDisplayText(BooleanWithDisplayText clonedBooleanWithDisplayText)
    {
       this(clonedBooleanWithDisplayText.mBooleanValue, clonedBooleanWithDisplayText.mDisplayText);
    }
    
    
    
    /** Creates an entry with the value false and no display text. */
    private BooleanWithDisplayText()
    {
       this(false, "");
    }



    @Override
    public boolean equals(Object obj)
    {
       // The texts are compared null-safely, so two null texts match; the booleans must also be
       // equal.
       return (obj instanceof BooleanWithDisplayText)
              &&  (((BooleanWithDisplayText) obj).mDisplayText == null ? mDisplayText == null :((BooleanWithDisplayText)
                    obj).getmDisplayText().equals(mDisplayText))
                 && (((BooleanWithDisplayText) obj).mBooleanValue == mBooleanValue);
    }



    public boolean isChanged()
    {
       // mChanged is transient, so an entry read back by deserialization starts unchanged.
       return mChanged;
    }



    public void setChanged(boolean aChanged)
    {
       mChanged = aChanged;
    }





    @Override
    public String getmDisplayText()
    {
       return mDisplayText;
    }


    public void setmDisplayText(String displayText)
    {
       if (ismPetrified())
       {
          throw new PetrificationException();
       }
       
       // The text is stored and flagged as changed only when it differs from the current one.
       if (!Util.areObjectsEqual(mDisplayText, displayText))
       {
          mDisplayText = displayText;
          setChanged(true);
       }
    }


    /** The internal value of this boolean is the boolean itself converted to string. */
    public String getmInternalValue()
    {
       // The result is the string true or false.
       return String.valueOf(mBooleanValue);
    }



    public Object clone()
    {
      // The copy gets the same boolean and text, and its change flag starts out false.
      return new BooleanWithDisplayText(this);
    }
  }

}
