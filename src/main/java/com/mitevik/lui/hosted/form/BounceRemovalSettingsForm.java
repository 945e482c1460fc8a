/*
 * A Struts form for bounce-removal settings. initBounceSettings loads the stored settings for a
 * scope and copies them into the page fields. validate parses the threshold text, requires an
 * integer of at least 1, and only then builds a new settings object from the page values. Failed
 * validation adds header and footer messages around the field errors.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.BouncedAddressRemover;
import com.mitevik.lui.model.it019.CacheScope;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

@SuppressWarnings("serial")
public class BounceRemovalSettingsForm extends ActionForm
{
	public static final String NAME = "bounceRemovalSettingsForm";

	private boolean mRemoveBounces;
	/**
	 * Kept as text so that unparsable input can be shown again and reported rather than lost.
	 */
	private String mBouncesBeforeAction;

	/**
	 * Set by initBounceSettings and replaced by validate only when there are no errors, so a
	 * failed submit keeps the earlier settings.
	 */
	private BouncedAddressRemover.ZBounceProcessingSettings mBounceSettings;

	public boolean ismRemoveBounces()
	{
		return mRemoveBounces;
	}

	public void setmRemoveBounces(boolean mRemoveBounces)
	{
		this.mRemoveBounces = mRemoveBounces;
	}

	public String getmBouncesBeforeAction_Page()
	{
		return mBouncesBeforeAction;
	}

	public void setmBouncesBeforeAction_Page(String mBouncesBeforeAction)
	{
		this.mBouncesBeforeAction = mBouncesBeforeAction;
	}

	public BouncedAddressRemover.ZBounceProcessingSettings getmBounceSettings()
	{
		return mBounceSettings;
	}

	public void initBounceSettings(CacheScope scope) throws InternalServerException
	{
		try
		{
			mBounceSettings = BouncedAddressRemover.readBounceSettingsFromRegistry(scope);
			mRemoveBounces = mBounceSettings.mRemoveBounces;
			// The stored count is turned into text for the page field.
			mBouncesBeforeAction = String.valueOf(mBounceSettings.mBouncesBeforeAction);
		}
		catch (ZXObjectStoreException eZxos)
		{
			throw new InternalServerException("Unable to read bounce settings for scope", eZxos);
		}
	}

	/**
	 * Creates the error list on first use, adds the message under "errors" and a field marker for
	 * each named property; callers must reassign the returned list because it may be new.
	 */
	private ActionErrors addErrorTo(ActionErrors errors, ActionError error, String... params)
	{
		if(errors == null) errors = new ActionErrors();
		errors.add("errors", error);
		for(String param : params)
		{
			errors.add(param, new ActionError("app.err.fieldMarker"));
		}
		return errors;
	}


	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
	{
		ActionErrors errors = null;

		int bouncesBeforeAction = 0;
		// Null or empty text gives the IllegallyEmpty error.
		if(mBouncesBeforeAction != null && !mBouncesBeforeAction.isEmpty())
		{
			try
			{
				bouncesBeforeAction = Integer.parseInt(mBouncesBeforeAction);
				// "3" gives 3; "0" or "-2" gives TooSmall; "abc" or "2.5" fails parseInt and gives
				// NotANumber with the raw text.
				if(bouncesBeforeAction < 1)
				{
					errors = addErrorTo(errors, new ActionError("hosted/editBounceRemovalSettings.err.bouncesBeforeActionTooSmall"),
							"mBouncesBeforeAction_Page");
				}
			}
			catch (NumberFormatException eNfe)
			{
				errors = addErrorTo(errors, new ActionError("hosted/editBounceRemovalSettings.err.bouncesBeforeActionNotANumber",
					mBouncesBeforeAction), "mBouncesBeforeAction_Page");
			}
		}
		else
		{
			errors = addErrorTo(errors, new ActionError("hosted/editBounceRemovalSettings.err.bouncesBeforeActionIllegallyEmpty"),
				"mBouncesBeforeAction_Page");
		}

		if(errors == null)
		{
			// The stored object changes only after every check passed.
			mBounceSettings = new BouncedAddressRemover.ZBounceProcessingSettings(mRemoveBounces, bouncesBeforeAction);
		}
		else
		{
			// Header and footer are added once, only when at least one error exists.
			errors.add("header", new ActionError("hosted/editBounceRemovalSettings.err.header"));
			errors.add("footer", new ActionError("hosted/editBounceRemovalSettings.err.footer"));
		}

		return errors;
	}
}
