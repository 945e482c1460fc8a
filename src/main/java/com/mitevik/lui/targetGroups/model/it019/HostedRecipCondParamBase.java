/*
 * Serves as the base for recipient condition parameters and records which condition-tree parameter
 * list each parameter belongs to.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.ChangeAware;

/**
 * HostedRecipCondParamBase is the base class for all recipient condition parameter classes.
 */
public abstract class HostedRecipCondParamBase extends UserParameter implements ChangeAware
{
   static final long serialVersionUID = -2920942517449812840L;

   private HostedRecipientConditionTreeParameterList mParameterList;


   /**
    * Returns the HostedRecipientConditionTreeParameterList object the parameter belongs to.
    */
   public HostedRecipientConditionTreeParameterList getmParameterList()
   {
      return mParameterList;
   }



   /**
    * Protected constructor.
    */
   protected HostedRecipCondParamBase(HostedRecipientConditionTreeParameterList aParameterList, String aName, String aLabel, String aDescription, UserParameterValueType aValueType)
   {
      super(aName, aLabel, aDescription, aValueType);
      // When the given list reports a clone under construction, the parameter is attached to that
      // clone rather than to the list passed in, so parameters created during cloning point at the
      // new list.
      if (aParameterList.getmCloneUnderConstruction() == null)
      {
         mParameterList = aParameterList;
      }
      else
      {
         mParameterList = (HostedRecipientConditionTreeParameterList) aParameterList.getmCloneUnderConstruction();
      }
   }

}
