/*
 * Backs the form for a list's bounce-handling options. It copies the auto-delete maximum,
 * auto-delete delay and probe interval from the shared list header (reached through
 * getmListservListHeader) into editable strings, and turns the automation level into two flags.
 * listSettingsChanged, reached through the listener registered in the constructor, loads these
 * fields. The setters record edits and raise mChanged. populateAndValidate parses the fields,
 * checks them, writes them back to the header and returns null when nothing failed. A nested
 * access-level subform edits the errors-to recipients; mErrorsToRecipientsEditIndex points it at
 * an existing entry or at a pending new one.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.ListservListBounceAutomation;
import com.mitevik.lui.hosted.model.it019.ListservListBounceHandlingType;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListProbing;
import com.mitevik.lui.hosted.model.it019.ListservUserGroup;
import com.mitevik.lui.hosted.model.it019.ListservUserGroupList;
import com.mitevik.lui.hosted.model.it019.ListservUserRole;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ListservListBounceSettingsForm
    extends ListservListNestedSettingsFormBase
    implements ListservListHeaderChangeListener
{
	/**
	 * Text shown for the auto-delete maximum. An empty string stands for a header value of 0, and
	 * populateAndValidate maps empty back to 0.
	 */
	private String mAutoDeleteMax_String="";
	private String mAutoDeleteDelay_String="";
	private String mProbeInterval_String="";
	/**
	 * These two flags encode the automation level. Manual takes precedence over semi-auto, and
	 * both false means full auto.
	 */
	private boolean mManualMode;
	private boolean mSemiAuto;
	
	public ListservListBounceSettingsForm(ListservListSettingsProvider listservListSettingsProvider)
	{
		super(listservListSettingsProvider);
		
		// Registering lets the provider call listSettingsChanged, which refreshes the string and
		// flag fields from the header.
		listservListSettingsProvider.registerListHeaderChangeListener(this);
	}
	
	@Override
	public void listSettingsChanged()
	{
		ListservListHeaderWrapper hw=getmListservListHeader();
		// Zero is shown as an empty field: a maximum of 0 gives "", and 5 gives "5".
		if(hw.getmAutoDeleteMax()==0) mAutoDeleteMax_String="";
		else mAutoDeleteMax_String=String.valueOf(hw.getmAutoDeleteMax());
		if(hw.getmAutoDeleteDelay()==0) mAutoDeleteDelay_String="";
		else mAutoDeleteDelay_String=String.valueOf(hw.getmAutoDeleteDelay());
		if(hw.getmProbeInterval()==0) mProbeInterval_String="";
		else mProbeInterval_String=String.valueOf(hw.getmProbeInterval());
		ListservListBounceAutomation bounceAutomation=hw.getmBounceAutomation();
		// A value that matches none of the cases leaves both flags unchanged.
		switch(bounceAutomation)
		{
		case MANUAL: mManualMode=true; mSemiAuto=false; break;
		case SEMI_AUTO: mManualMode=false; mSemiAuto=true; break;
		case FULL_AUTO: mManualMode=false; mSemiAuto=false; break;
		}
	}
	
	/* Form control data. */
	private boolean mErrorsToRecipientsFormPopupOpen;
	/**
	 * When this equals the size of the errors-to recipient list, the subform works on the pending
	 * mErrorsToRecipientToAdd. From 0 to size-1 it edits that entry. Its default of 0 with an
	 * empty list therefore means adding a new recipient.
	 */
	private int mErrorsToRecipientsEditIndex;
	private ListservUserGroup mErrorsToRecipientToAdd;
	/**
	 * The subform gets its user group and its duplicate check through this anonymous provider,
	 * which reads this form's edit index and header.
	 */
	private ListservListAccessLevelForm mErrorsToRecipientsForm=new ListservListAccessLevelForm(new ListservListAccessLevelForm.ListservUserGroupProvider()
	{
		@Override
		public ListservUserGroup getUserGroup()
		{
			// With 3 recipients, index 3 selects the pending new group and index 1 selects the
			// second existing entry; a negative index reaches the assert and yields null.
			if(mErrorsToRecipientsEditIndex==getmListservListHeader().getmErrorsToRecipients().size()) //Creating a new recipient
				return mErrorsToRecipientToAdd;
			else if(mErrorsToRecipientsEditIndex>-1) //Editing existing recipient
				return getmListservListHeader().getmErrorsToRecipients().elementAt(mErrorsToRecipientsEditIndex);
			assert(false);
			return null;
		}
		
		@Override
		public ActionErrors validateUserGroupBeforePopulate(ListservUserGroup userGroupToValidate)
		{
			ActionErrors errors=null;
			// A candidate is rejected when contains, given the edit index, finds a match in the
			// existing errors-to recipient list.
			ListservUserGroupList forbiddenUserGroupList=getmListservListHeader().getmErrorsToRecipients();
			switch(userGroupToValidate.getmUserRole())
			{
			case THIS_ADDRESS:
				// An address gets only the direct duplicate check. The message HTML-encodes the
				// typed address, and the field marker flags that input.
				if(forbiddenUserGroupList.contains(userGroupToValidate, mErrorsToRecipientsEditIndex))
				{
					errors=new ActionErrors();
					errors.add("errors", new ActionError("hosted/listservList/listOptions.err.thisAddressIsAlreadyRecipient", Util.encodeHTMLString(mErrorsToRecipientsForm.getmAddressOfUser_Page())));
					errors.add("mAddressOfUser_Page",new ActionError("app.err.fieldMarker"));
				}
				break;
			case OWNERS_OF_LIST:
				if(forbiddenUserGroupList.contains(userGroupToValidate, mErrorsToRecipientsEditIndex))
				{
					errors=new ActionErrors();
					errors.add("errors", new ActionError("hosted/listservList/listOptions.err.ownersOfListAreAlreadyRecipients", Util.encodeHTMLString(mErrorsToRecipientsForm.getmNameOfListWithOwners_Page())));
					errors.add("mNameOfListWithOwners_Page",new ActionError("app.err.fieldMarker"));
				}
				else
				{
					// The role is swapped to the singular owner form, so owners of a list are
					// refused when that list's owner is already a recipient. The group keeps the
					// swapped role after this method returns.
					userGroupToValidate.setmUserRole(ListservUserRole.OWNER_OF_LIST);
					if(forbiddenUserGroupList.contains(userGroupToValidate, mErrorsToRecipientsEditIndex))
					{
						errors=new ActionErrors();
						errors.add("errors", new ActionError("hosted/listservList/listOptions.err.ownerOfListIsAlreadyRecipients", Util.encodeHTMLString(mErrorsToRecipientsForm.getmNameOfListWithOwners_Page())));
						errors.add("mNameOfListWithOwners_Page",new ActionError("app.err.fieldMarker"));
					}
				}
				break;
			case OWNER_OF_LIST:
				if(forbiddenUserGroupList.contains(userGroupToValidate, mErrorsToRecipientsEditIndex))
				{
					errors=new ActionErrors();
					errors.add("errors", new ActionError("hosted/listservList/listOptions.err.ownerOfListIsAlreadyRecipient", Util.encodeHTMLString(mErrorsToRecipientsForm.getmNameOfListWithOwner_Page())));
					errors.add("mNameOfListWithOwner_Page",new ActionError("app.err.fieldMarker"));
				}
				else
				{
					// Mirror of the case above: a single owner is refused when the owners of the
					// same list are already recipients. The role also stays swapped here.
					userGroupToValidate.setmUserRole(ListservUserRole.OWNERS_OF_LIST);
					if(forbiddenUserGroupList.contains(userGroupToValidate, mErrorsToRecipientsEditIndex))
					{
						errors=new ActionErrors();
						errors.add("errors", new ActionError("hosted/listservList/listOptions.err.ownersOfListAreAlreadyRecipients", Util.encodeHTMLString(mErrorsToRecipientsForm.getmNameOfListWithOwner_Page())));
						errors.add("mNameOfListWithOwner_Page",new ActionError("app.err.fieldMarker"));
					}
				}
				break;
			}
			// Null when no duplicate was found, including for any role not handled by the switch.
			return errors;
		}
	});
	
	
	/* Boolean indicating validation error found in form in popup */
	public boolean ismValidationErrorsFoundInPopup()
	{
		// The popup's error flag lives in the subform, so these accessors only forward to it.
		return mErrorsToRecipientsForm.ismValidationErrorsFound();
	}
	
	public void setmValidationErrorsFoundInPopup(boolean validationErrorsFound)
	{
		mErrorsToRecipientsForm.setmValidationErrorsFound(validationErrorsFound);
	}
	
	
	
	/* Changed */
	private boolean mChanged;
	/* The changed flag is set by the setters. */
	public boolean ismChanged() {	return mChanged;	}
	/**
	 * Only the setters raise this flag, and only when a value really differs. It is lowered only
	 * through this method.
	 */
	public void setmChanged(boolean mChanged) {	this.mChanged=mChanged;	}
	
	/* Auto Delete Max */
	public String getmAutoDeleteMax_String(){	return mAutoDeleteMax_String;	}
	public void setmAutoDeleteMax_String(String mAutoDeleteMax_String)
	{
		// Resubmitting the same text leaves mChanged as it was; only a real difference marks the
		// form changed.
		if(!Util.areObjectsEqual(this.mAutoDeleteMax_String, mAutoDeleteMax_String))
		{
			this.mAutoDeleteMax_String=mAutoDeleteMax_String;
			setmChanged(true);
		}
	}
	
	/* Auto Delete Delay */
	public String getmAutoDeleteDelay_String(){	return mAutoDeleteDelay_String;	}
	public void setmAutoDeleteDelay_String(String mAutoDeleteDelay_String)
	{
		if(!Util.areObjectsEqual(this.mAutoDeleteDelay_String, mAutoDeleteDelay_String))
		{
			this.mAutoDeleteDelay_String=mAutoDeleteDelay_String;
			setmChanged(true);
		}
	}
	
	/* Bounce handling type */
	public String getmBounceHandlingType_String(){	return getmListservListHeader().getmBounceHandlingType().toString();	}
	/**
	 * Written straight into the header and not tracked by mChanged, unlike the numeric fields.
	 */
	public void setmBounceHandlingType_String(String mBounceHandlingType_String){	getmListservListHeader().setmBounceHandlingType(ListservListBounceHandlingType.getTypeByName(mBounceHandlingType_String));	}
	
	/* Manual mode */
	public boolean ismManualMode(){	return mManualMode;	}
	public void setmManualMode(boolean mManualMode)	
	{
		if(this.mManualMode!=mManualMode)
		{
			this.mManualMode=mManualMode; 
			setmChanged(true);
		}
	}
	
	/* Semi-Auto */
	public boolean ismSemiAuto(){	return mSemiAuto;	}
	public void setmSemiAuto(boolean mSemiAuto)
	{
		if(this.mSemiAuto!=mSemiAuto)
		{
			this.mSemiAuto=mSemiAuto; 	
			setmChanged(true);
		}
	}
	
	/* Probing */
	public String getmProbing_String()
	{
		ListservListProbing p=getmListservListHeader().getmProbing();
		// Null when the header has no probing value, instead of calling toString on null.
		if(p==null) return null;
		return p.toString();	
	}
	/**
	 * Enum valueOf throws IllegalArgumentException for an unknown name and NullPointerException
	 * for null.
	 */
	public void setmProbing_String(String mProbing_String){	getmListservListHeader().setmProbing(ListservListProbing.valueOf(mProbing_String));	}
	
	/* Probe interval */
	public String getmProbeInterval_String(){	return mProbeInterval_String;	}
	public void setmProbeInterval_String(String mProbeInterval_String)
	{
		if(!Util.areObjectsEqual(this.mProbeInterval_String, mProbeInterval_String))
		{
			this.mProbeInterval_String=mProbeInterval_String; 
			setmChanged(true);
		}
	}
	
	
	/**
	 * Writes into the header each value that passes its check. It collects every error into one
	 * ActionErrors, so several bad fields are all reported.
	 */
	@Override
	public ActionErrors populateAndValidate()
	{
		ListservListBounceHandlingType bounceHandlingType=getmListservListHeader().getmBounceHandlingType();
		ActionErrors errors=null;
		// The auto-delete fields are parsed only for DELAYED_BOUNCE_DELETE; other types leave the
		// header's values untouched.
		if(bounceHandlingType==ListservListBounceHandlingType.DELAYED_BOUNCE_DELETE)
		{
			try
			{
				if(!mAutoDeleteMax_String.isEmpty())
				{
					// "10" stores 10, "0" or "-3" gives the not-positive error, and "abc" throws
					// into the catch below. In each failing case the header keeps its previous
					// value.
					int autoDeleteMaxInt=Integer.parseInt(mAutoDeleteMax_String);
					if(autoDeleteMaxInt>0) getmListservListHeader().setmAutoDeleteMax(autoDeleteMaxInt); else
					{
						errors=new ActionErrors();
						errors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidNotPositiveAutoDeleteMax"));
						errors.add("mAutoDeleteMax_String",new ActionError("hosted/listservList.err.fieldMarker"));
					}
				}
				else getmListservListHeader().setmAutoDeleteMax(0);
			}
			catch(NumberFormatException e)
			{
				if(errors==null) errors=new ActionErrors();
				errors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidNonIntegerAutoDeleteMax"));
				errors.add("mAutoDeleteMax_String",new ActionError("hosted/listservList.err.fieldMarker"));
			}
			
			try
			{
				if(!mAutoDeleteDelay_String.isEmpty())
				{
					int autoDeleteDelayInt=Integer.parseInt(mAutoDeleteDelay_String);
					if(autoDeleteDelayInt>0)	getmListservListHeader().setmAutoDeleteDelay(autoDeleteDelayInt); else
					{
						if(errors==null) errors=new ActionErrors();
						errors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidNotPositiveAutoDeleteDelay"));
						errors.add("mAutoDeleteDelay_String",new ActionError("hosted/listservList.err.fieldMarker"));
					}
				}
				else getmListservListHeader().setmAutoDeleteDelay(0);
			}
			catch(NumberFormatException e)
			{
				if(errors==null) errors=new ActionErrors();
				errors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidNonIntegerAutoDeleteDelay"));
				errors.add("mAutoDeleteDelay_String",new ActionError("hosted/listservList.err.fieldMarker"));
			}
		}
		// COLLECT_BOUNCES skips the probing checks and always forces FULL_AUTO.
		if(bounceHandlingType!=ListservListBounceHandlingType.COLLECT_BOUNCES)
		{
			// When probing is not YES, the interval is cleared in both the header and the text
			// field.
			if(getmListservListHeader().getmProbing()!=ListservListProbing.YES)
			{
				getmListservListHeader().setmProbeInterval(0);
				mProbeInterval_String="";
			}
			else
			{
				try
				{
					// With probing on, an empty interval is an error, unlike the auto-delete
					// fields, where empty means 0.
					if(!mProbeInterval_String.isEmpty())
					{
						int probeIntervalInt=Integer.parseInt(mProbeInterval_String);
						if(probeIntervalInt>0)	getmListservListHeader().setmProbeInterval(probeIntervalInt); else
						{
							if(errors==null) errors=new ActionErrors();
							errors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidNotPositiveProbeInterval"));
							errors.add("mProbeInterval_String",new ActionError("hosted/listservList.err.fieldMarker"));
						}
					}
					else
					{
						if(errors==null) errors=new ActionErrors();
						errors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidMissingProbeInterval"));
						errors.add("mProbeInterval_String",new ActionError("hosted/listservList.err.fieldMarker"));
					}
				}
				catch(NumberFormatException e)
				{
					if(errors==null) errors=new ActionErrors();
					errors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidNonIntegerProbeInterval"));
					errors.add("mProbeInterval_String",new ActionError("hosted/listservList.err.fieldMarker"));
				}
			}
			
			// Manual is tested before semi-auto, so both flags true give MANUAL. Automation is
			// written even when earlier fields failed.
			if(mManualMode) getmListservListHeader().setmBounceAutomation(ListservListBounceAutomation.MANUAL);
			else if(mSemiAuto) getmListservListHeader().setmBounceAutomation(ListservListBounceAutomation.SEMI_AUTO);
			else getmListservListHeader().setmBounceAutomation(ListservListBounceAutomation.FULL_AUTO);
		}
		else getmListservListHeader().setmBounceAutomation(ListservListBounceAutomation.FULL_AUTO);
		// Null means every checked field was valid.
		return errors;
	}

	  /* ERROR TO RECIPIENTS SUBFORM */
	//Popup variable
	public boolean ismErrorsToRecipientsFormPopupOpen() {
		return mErrorsToRecipientsFormPopupOpen;
	}
	public void setmErrorsToRecipientsFormPopupOpen(
			boolean errorsToRecipientsEditFormPopupOpen) {
		this.mErrorsToRecipientsFormPopupOpen = errorsToRecipientsEditFormPopupOpen;
	}
	
	//Error to recipients index
	public int getmErrorsToRecipientsEditIndex() {
		return mErrorsToRecipientsEditIndex;
	}
	public void setmErrorsToRecipientsEditIndex(int errorsToRecipientsEditIndex) {
		this.mErrorsToRecipientsEditIndex = errorsToRecipientsEditIndex;
	}
	
	//Error to actual sub-form
	public ListservListAccessLevelForm getmErrorsToRecipientsForm() {
		return mErrorsToRecipientsForm;
	}
	

	//Create new errors to recipient
	public ListservUserGroup prepareNewErrorsToRecipient() {
		// A new recipient starts with the OWNERS role and is kept aside until it is applied or
		// cancelled.
		mErrorsToRecipientToAdd=new ListservUserGroup(ListservUserRole.OWNERS);
		return mErrorsToRecipientToAdd;
	}
	public ListservUserGroup getmErrorsToRecipientToAdd() {
		return mErrorsToRecipientToAdd;
	}
	public void cancelNewErrorsToRecipient() {
		mErrorsToRecipientToAdd=null;
	}
	public void applyNewErrorsToRecipient() {
		// Appended at the end, which is the position that an edit index equal to the old size
		// referred to.
		getmListservListHeader().getmErrorsToRecipients().add(mErrorsToRecipientToAdd);
		mErrorsToRecipientToAdd=null;
	}
	
}
