package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

/**
 * Class HostedRecipCondParamBoolean represents the usual parameters offered by HostedRecipientCondition rules, which are simple boolean.
 */
public class HostedRecipCondParamBoolean extends HostedRecipCondParamBase implements UIElementCheckbox
{
  static final long serialVersionUID = 4031895628478265627L;

  /** The boolean value represented by this parameter. */
  private boolean mBooleanValue;
  
  
  
  /** Converts a HostedRecipCondParamBooleanSelectionList to a HostedRecipCondParamBoolean. */
  public HostedRecipCondParamBoolean(HostedRecipCondParamBooleanSelectionList clonedHrcpbsl)
  {
     // Only the currently selected boolean is carried over. The display texts of the choices are
     // dropped.
     this(clonedHrcpbsl.getmParameterList(), clonedHrcpbsl.getmName(), clonedHrcpbsl.getmLabel(), clonedHrcpbsl.getmDescription(),
           clonedHrcpbsl.getBooleanValue());
  }
  
  
  
  /** Constructor that creates a deep copy of the parameter that it receives. */
  public HostedRecipCondParamBoolean(HostedRecipCondParamBoolean clonedHrcpb)
  {
     this(clonedHrcpb.getmParameterList(), clonedHrcpb.getmName(), clonedHrcpb.getmLabel(), clonedHrcpb.getmDescription(), clonedHrcpb.mBooleanValue);
  }
  
  
  
  /**
   * Creates a parameter with the given name, without a label or description and with the value false.
   */
  public HostedRecipCondParamBoolean(HostedRecipientConditionTreeParameterList parameterList, String name)
  {
     this(parameterList, name, null, null, false);
  }
  
  
  
  /** Constructor. */
  public HostedRecipCondParamBoolean(HostedRecipientConditionTreeParameterList parameterList, String name, String label, String description, boolean booleanValue)
  {
     super(parameterList, name, label, description, UserParameterValueType.SINGLE_BOOLEAN);
     mBooleanValue = booleanValue;
  }


  public boolean equals(Object obj)
  {
     // Only the class is checked here. Whether mBooleanValue takes part depends on super.equals.
     return (obj instanceof HostedRecipCondParamBoolean)  &&  super.equals(obj);
  }


  @Override
  public UserParameterType getType()
  {
     return UserParameterType.BOOLEAN;
  }



  public ActionErrors validateInput(ActionErrors currentGlobalErrors)
  {
     return currentGlobalErrors;
  }



  public void resetValue()
  {
     setmBooleanValue(false);
  }



  public boolean isValueRequired()
  {
     // A boolean always has a value, so none is required and isValueSupplied is always true.
     return false;
  }



  public boolean isValueSupplied()
  {
     return true;
  }



  public String getmDisplayTextForValue(ResourceBundle resources)
  {
     // Yields "true" or "false", and ignores the bundle.
     return String.valueOf(mBooleanValue);
  }



  public String getmValueForReplacement()
  {
     throw new UnsupportedOperationException();
  }



  public boolean getmBooleanValue()
  {
     return mBooleanValue;
  }



  public void setmBooleanValue(boolean aBooleanValue)
  {
     if (ismPetrified())
     {
        throw new PetrificationException();
     }
     
     // Marks a change only when the value really differs, and only after the petrification check.
     if (mBooleanValue != aBooleanValue)
     {
        mBooleanValue = aBooleanValue;
        setChanged(true);
     }
  }
  
}
