/*
 * Edits four size limits for the current registry level as strings: message size, upload size
 * (only at the APPLICATION key), attachment size and number of attachments. An empty string stands
 * for "no entry at this level": readFromRegistry turns a missing entry into "", and
 * storeInRegistry deletes an existing entry when the field is empty. validate rewrites each field
 * trimmed and upper-cased and reports malformed values as Struts errors, so values stored after
 * validation are in that normalised form. storeInRegistry compares each field with the main
 * registry and writes only through the proxy. getDefaultText builds the placeholder text that
 * describes which value applies when a field is left empty.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class SectionSizeLimitsForm extends SettingsSectionBaseForm
{
	/**
	 * Initialised to "" so isEmpty and trim can be called before any read or set.
	 */
	protected String mMaxMessageSize = "";
	/**
	 * Only read and written at the APPLICATION key; at group or user level it keeps whatever the
	 * form holds and is never stored.
	 */
	protected String mMaxUploadSize = "";
	protected String mMaxAttachmentSize = "";
	protected String mMaxNumberOfAttachments = "";

    @Override
    public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException
    {
        HUBReg reg = new HUBReg( RegistryHub.getMainRegistry() );

        HUBReg.Key key = getRegKeyForCurrentFormState();

        // A missing entry becomes "", which storeInRegistry treats as "leave unset" rather than as
        // a value to write.
        mMaxMessageSize = (String)reg.get(key, HUBReg.Entry.MAX_MESSAGE_SIZE);
        if (mMaxMessageSize == null)
        	mMaxMessageSize = "";
        
        // Upload size exists only at application level, so other levels neither read nor write
        // this entry.
        if (HUBReg.Key.APPLICATION.equals(key))
        {
	        mMaxUploadSize = (String)reg.get(key, HUBReg.Entry.MAX_UPLOAD_SIZE);
	        if (mMaxUploadSize == null)
	        	mMaxUploadSize = "";
        }
        
        mMaxAttachmentSize = (String)reg.get(key, HUBReg.Entry.MAX_ATTACHMENT_SIZE);
        if (mMaxAttachmentSize == null)
        	mMaxAttachmentSize = "";
        
        mMaxNumberOfAttachments = (String)reg.get(key, HUBReg.Entry.MAX_NUMBER_OF_ATTACHMENTS);
        if (mMaxNumberOfAttachments == null)
        	mMaxNumberOfAttachments = "";
    }

    @Override
    public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException
    {
		if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null)
		{
			// do not allow adding settings for non-existent groups
			return;
		}

		
		HUBReg readOnlyReg = new HUBReg( RegistryHub.getMainRegistry() );
		HUBReg regProxy = new HUBReg( RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy") );
		
		HUBReg.Key key = getRegKeyForCurrentFormState();
        
        // MaxMessageSize        
        String oldMaxMessageSize = (String)readOnlyReg.get(key, HUBReg.Entry.MAX_MESSAGE_SIZE);
        
        // Three outcomes: an empty field with a stored value deletes it; a non-empty field
        // different from the stored one puts it; otherwise nothing is written. Example: stored
        // "10M", field "10M" means no write, field "" means delete, field "20M" means put. An
        // empty field with nothing stored writes nothing.
        if (mMaxMessageSize.isEmpty() && oldMaxMessageSize != null)
        	regProxy.delete(key, HUBReg.Entry.MAX_MESSAGE_SIZE);
        else if (!mMaxMessageSize.isEmpty() && !mMaxMessageSize.equals(oldMaxMessageSize))
        	regProxy.put(key, HUBReg.Entry.MAX_MESSAGE_SIZE, mMaxMessageSize);

        // MaxUploadSize
		if (HUBReg.Key.APPLICATION.equals(key))
        {
			String oldMaxUploadSize = (String)readOnlyReg.get(key, HUBReg.Entry.MAX_UPLOAD_SIZE);
	        // Same delete/put/skip rule as message size, reached only for the APPLICATION key.
	        if (mMaxUploadSize.isEmpty() && oldMaxUploadSize != null)
	        	regProxy.delete(key, HUBReg.Entry.MAX_UPLOAD_SIZE);
	        else if (!mMaxUploadSize.isEmpty() && !mMaxUploadSize.equals(oldMaxUploadSize))
	        	regProxy.put(key, HUBReg.Entry.MAX_UPLOAD_SIZE, mMaxUploadSize);
        }

        // MaxAttachmentSize
        String oldMaxAttachmentSize = (String)readOnlyReg.get(key, HUBReg.Entry.MAX_ATTACHMENT_SIZE);
        // Same delete/put/skip rule as message size.
        if (mMaxAttachmentSize.isEmpty() && oldMaxAttachmentSize != null)
        	regProxy.delete(key, HUBReg.Entry.MAX_ATTACHMENT_SIZE);
        else if (!mMaxAttachmentSize.isEmpty() && !mMaxAttachmentSize.equals(oldMaxAttachmentSize))
        	regProxy.put(key, HUBReg.Entry.MAX_ATTACHMENT_SIZE, mMaxAttachmentSize);
        
        // MaxNumberOfAttachments
        String oldMaxNumberOfAttachments = (String)readOnlyReg.get(key, HUBReg.Entry.MAX_NUMBER_OF_ATTACHMENTS);
        
        // Same delete/put/skip rule as message size.
        if (mMaxNumberOfAttachments.isEmpty() && oldMaxNumberOfAttachments != null)
        	regProxy.delete(key, HUBReg.Entry.MAX_NUMBER_OF_ATTACHMENTS);
        else if (!mMaxNumberOfAttachments.isEmpty() && !mMaxNumberOfAttachments.equals(oldMaxNumberOfAttachments))
        	regProxy.put(key, HUBReg.Entry.MAX_NUMBER_OF_ATTACHMENTS, mMaxNumberOfAttachments);
    }

    /**
     * Empty fields are skipped, so clearing a limit is always accepted. Each failure adds a
     * general message under "errors" plus a field marker under the property path. Errors are added
     * independently, so several fields can be flagged at once.
     */
    @Override
    public void validate(ActionErrors aErrors, ActionMapping aMapping, HttpServletRequest aRequest)
    {
    	// MaxMessageSize
    	mMaxMessageSize = mMaxMessageSize.trim().toUpperCase();
    	if (!mMaxMessageSize.isEmpty())
    	{
			try
			{
				String numberPart;
				// Accepts digits with an optional trailing K or M. Example: " 10m" becomes "10M",
				// the number part is "10" and 10 passes. "10G" is rejected, and "M" alone leaves
				// "" for parseInt, which throws.
				char lastChar = mMaxMessageSize.charAt(mMaxMessageSize.length() - 1);
				if (Character.isDigit(lastChar))
					numberPart = mMaxMessageSize;
				else if (lastChar == 'M' || lastChar == 'K')
					numberPart = mMaxMessageSize.substring(0, mMaxMessageSize.length() - 1);
				else
					throw new NumberFormatException();

				// parseInt also throws for values beyond the int range, so oversized numbers end
				// in the same error.
				int val = Integer.parseInt(numberPart);
				// Zero is allowed for message size; only negatives such as "-5" are rejected.
				if (val < 0)
					throw new NumberFormatException();
			}
			catch (NumberFormatException e)
			{
				aErrors.add("errors", new ActionError("plugin/LUI19/sizeLimits.err.illegalMessageSize"));
				aErrors.add("mSizeLimits.mMaxMessageSize", new ActionError("plugin/LUI19/app.err.fieldMarker"));
			}
    	}

		// MaxUploadSize
    	mMaxUploadSize = mMaxUploadSize.trim().toUpperCase();
    	if (!mMaxUploadSize.isEmpty())
    	{
			try
			{
				String numberPart;
				char lastChar = mMaxUploadSize.charAt(mMaxUploadSize.length() - 1);
				if (Character.isDigit(lastChar))
					numberPart = mMaxUploadSize;
				else if (lastChar == 'M' || lastChar == 'K')
					numberPart = mMaxUploadSize.substring(0, mMaxUploadSize.length() - 1);
				else
					throw new NumberFormatException();

				int val = Integer.parseInt(numberPart);
				// Upload size must be at least 1, so "0" or "0K" is rejected here, although 0
				// passes for the other sizes.
				if (val < 1)
					throw new NumberFormatException();
			}
			catch (NumberFormatException e)
			{
	    		aErrors.add("errors", new ActionError("plugin/LUI19/sizeLimits.err.illegalUploadSize"));
	    		aErrors.add("mSizeLimits.mMaxUploadSize", new ActionError("plugin/LUI19/app.err.fieldMarker"));
			}
    	}

    	// MaxAttachmentSize
    	mMaxAttachmentSize = mMaxAttachmentSize.trim().toUpperCase();
    	if (!mMaxAttachmentSize.isEmpty())
    	{
			try
			{
				String numberPart;
				char lastChar = mMaxAttachmentSize.charAt(mMaxAttachmentSize.length() - 1);
				if (Character.isDigit(lastChar))
					numberPart = mMaxAttachmentSize;
				else if (lastChar == 'M' || lastChar == 'K')
					numberPart = mMaxAttachmentSize.substring(0, mMaxAttachmentSize.length() - 1);
				else
					throw new NumberFormatException();

				// Same suffix rule as message size; 0 is allowed.
				int val = Integer.parseInt(numberPart);
				if (val < 0)
					throw new NumberFormatException();
			}
			catch (NumberFormatException e)
			{
	    		aErrors.add("errors", new ActionError("plugin/LUI19/sizeLimits.err.illegalAttachmentSize"));
	    		aErrors.add("mSizeLimits.mMaxAttachmentSize", new ActionError("plugin/LUI19/app.err.fieldMarker"));
			}
    	}
    	
    	// MaxNumberOfAttachments
    	mMaxNumberOfAttachments = mMaxNumberOfAttachments.trim().toUpperCase();
    	if (!mMaxNumberOfAttachments.isEmpty())
    	{
			try
			{
				// No K or M suffix is accepted here: "5" passes but "5K" reaches the catch block.
				int val = Integer.parseInt(mMaxNumberOfAttachments);
				if (val < 0)
					throw new NumberFormatException();
			}
			catch (NumberFormatException e)
			{
	    		aErrors.add("errors", new ActionError("plugin/LUI19/sizeLimits.err.illegalNumberOfAttachments"));
	    		aErrors.add("mSizeLimits.mMaxNumberOfAttachments", new ActionError("plugin/LUI19/app.err.fieldMarker"));
			}
    	}
    }


    /**
     * For a group or user level, the inherited value is the APPLICATION entry if present, else
     * aDirectInheritDefaultValue, else "". Application level uses only aDirectInheritDefaultValue.
     * A non-empty result is wrapped in angle brackets, prefixed by the explanation when one is
     * given. Example: APPLICATION holds "10M" with explanation "app" gives "<app 10M>", and
     * without one gives "<10M>".
     */
    public String getDefaultText(HUBReg.Entry aInheritedEntry, String aDirectInheritDefaultValue, String aInheritDefaultValueExplained, String aNoInheritDefaultValue)
	throws ZXObjectStoreException, ZXRemoteException
	{
		String inheritDefaultValue;
    	if (mUserSeqNo != null || mGroup != null)
    	{
			// For group/user levels try to inherit appropriate setting from higher level.
			// If it is missing then fall back to the directly inherited default value.
	    	HUBReg hr = new HUBReg( RegistryHub.getMainRegistry() );
			// The lookup goes straight to the APPLICATION key; a user-level form does not consult
			// its group's entry here.
			Serializable inheritOrBlank = hr.get(HUBReg.Key.APPLICATION, aInheritedEntry);
			if (inheritOrBlank != null)
				inheritDefaultValue = inheritOrBlank.toString();
			else if (aDirectInheritDefaultValue != null)
				inheritDefaultValue = aDirectInheritDefaultValue;
			else
				inheritDefaultValue = "";
    	}
    	else
    	{
			// for the application level use the directly inherited default value
    		inheritDefaultValue = (aDirectInheritDefaultValue != null ? aDirectInheritDefaultValue : "");
    	}
    	
    	String defaultBaseValue;
    	// With nothing to inherit, aNoInheritDefaultValue is returned as given, including null.
    	if (inheritDefaultValue.isEmpty())
    		defaultBaseValue = aNoInheritDefaultValue;
    	else if (aInheritDefaultValueExplained != null && !aInheritDefaultValueExplained.isEmpty())
    		defaultBaseValue = "<" + aInheritDefaultValueExplained + " " + inheritDefaultValue + ">";
    	else
    		defaultBaseValue = "<" + inheritDefaultValue + ">";
    	
    	return defaultBaseValue;
	}


	public String getmMaxMessageSize()
	{
		return mMaxMessageSize;
	}

	/**
	 * validate and storeInRegistry call trim and isEmpty on these fields, so the setters are
	 * expected to receive non-null strings.
	 */
	public void setmMaxMessageSize(String aMaxMessageSize)
	{
		mMaxMessageSize = aMaxMessageSize;
	}

	public String getmMaxUploadSize()
	{
		return mMaxUploadSize;
	}

	public void setmMaxUploadSize(String aMaxUploadSize)
	{
		mMaxUploadSize = aMaxUploadSize;
	}

	public String getmMaxAttachmentSize()
	{
		return mMaxAttachmentSize;
	}

	public void setmMaxAttachmentSize(String aMaxAttachmentSize)
	{
		mMaxAttachmentSize = aMaxAttachmentSize;
	}

	public String getmMaxNumberOfAttachments()
	{
		return mMaxNumberOfAttachments;
	}

	public void setmMaxNumberOfAttachments(String aMaxNumberOfAttachments)
	{
		mMaxNumberOfAttachments = aMaxNumberOfAttachments;
	}
}
