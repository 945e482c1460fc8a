package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.hosted.model.VisibilityState;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.model.it019.User;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

/**
 * Read-only display form of the public website settings. Each *_Display getter turns a stored
 * setting into text from the resource bundle. The state is copied from the session when the object
 * is built.
 */
public class ReadOnlyPublicWebsiteSettingsViewData extends PublicWebsiteSettingsViewDataBase
	{
	/**
	 * Session key for general purpose public website settings view data object
	 */
	public final static String SESSION_KEY = ReadOnlyPublicWebsiteSettingsViewData.class.getSimpleName() + ".sessionKey";

	/**
	 * Constructs <code>ReadOnlyPublicWebsiteSettingsViewData</code> object and initializes it with the data obtained from the
	 * given session
	 * 
	 * @param aBundle
	 *            - pointer to the resources bundle
	 * @param aUser
	 *            - pointer to the user that is viewing this report (access to locale)
	 * @param session
	 *            - session holding the bean data
	 */
	public ReadOnlyPublicWebsiteSettingsViewData(ResourceBundle aBundle, User aUser, HttpSession session)
		{
		super(aBundle, aUser);

		// get the bean data from the session and copy it to this object
		initFromSession(session);
		}

	public String getVisibilityType_Display()
		{
		VisibilityState vt = getVisibilityType();
		if (vt == VisibilityState.VISIBLE_TO_ALL)
			{
			return mBundle.getString("hosted/publicWebsiteSettings.msg.visibleToAll");
			}
		if (vt == VisibilityState.VISIBLE_TO_SUBSCRIBED_USERS_ONLY)
			{
			return mBundle.getString("hosted/publicWebsiteSettings.msg.visibleToSubscribedUsersOnly");
			}
		if (vt == VisibilityState.HIDDEN_FROM_ALL)
			{
			return mBundle.getString("hosted/publicWebsiteSettings.msg.hiddenFromAll");
			}
		// Any other state, null included, is treated as a programming error.
		throw new Error("Unsupported visibility type" + vt);
		}

	/**
	 * Returns whether website is hidden from view (closed for maintenance)
	 * 
	 * @return website hidden state
	 */
	public String getClosedForMaintenance_Display()
		{
		String vl;
		if (mClosedForMaintenance)
			{
			vl = mBundle.getString("hosted/publicWebsiteSettings.msg.closedForMaintenance");
			}
		else
			{
			vl = mBundle.getString("hosted/publicWebsiteSettings.msg.notClosedForMaintenance");
			}
		return vl;
		}

	public String getMemberAreaLocale_Display()
		{
		String vl;
		// A null locale, or one with an empty language, shows the default label. English has its
		// own label.
		if (mMemberAreaLocale != null && (mMemberAreaLocale.getLanguage() == null || !mMemberAreaLocale.getLanguage().isEmpty()))
			{
			if ("en".equals(mMemberAreaLocale.getLanguage()))
				{
				vl = mBundle.getString("hosted/publicWebsiteSettings.label.customEnglish");
				}
			else
				{
				// The language name is written in mLocaleForLocaleDisplay, e.g. "de" becomes
				// "German" when that locale is English.
				vl = mMemberAreaLocale.getDisplayLanguage(mLocaleForLocaleDisplay);
				}
			}
		else
			{
			vl = mBundle.getString("hosted/publicWebsiteSettings.label.defaultLocale");
			}
		return vl;
		}

	/**
	 * @return the password defined by system
	 */
	public String getPasswordDefinedBySystem_Display()
		{
		return mPasswordDefinedBySystem ? mBundle.getString("hosted/publicWebsiteSettings.msg.optionSystemGenerated") : mBundle
				.getString("hosted/publicWebsiteSettings.msg.optionMemberDefined");
		}

	/**
	 * @return the quick login is allowed or not
	 */
	public String getQuickLoginAllowed_Display()
		{
		String vl;
		if (mQuickLoginAllowed)
			{
			vl = mBundle.getString("hosted/publicWebsiteSettings.msg.quickLoginYes");
			}
		else
			{
			vl = mBundle.getString("hosted/publicWebsiteSettings.msg.quickLoginNo");
			}
		return vl;
		}

	/**
	 * @return the administration mail from name
	 */
	public String getAdministrationMailFromName_Display()
		{
		String vl;
		if (mAdministrationMailFromName != null && !mAdministrationMailFromName.isEmpty())
			{
			vl = mAdministrationMailFromName;
			}
		else
			{
			vl = mBundle.getString("hosted/publicWebsiteSettings.msg.notSupplied");
			}
		return vl;
		}

	/**
	 * @return boolean (String display compatible) flag defining whether the members will be linked to WA when it is available or
	 *         not
	 */
	public String getLinkedToWA_Display()
		{
		return isLinkedToWA() ? mBundle.getString("hosted/publicWebsiteSettings.msg.waLinkYes") : mBundle
				.getString("hosted/publicWebsiteSettings.msg.waLinkNo");
		}

	/**
	 * @return true in case there are no custom placeholders given, false otherwise
	 */
	public boolean isCustomPlaceholdersListEmpty()
		{
		// Checks the key-to-value map, not the sorted set returned by getCustomPlaceholders.
		return mCustomPlaceholders.isEmpty();
		}

	/**
	 * Deletes the custom value placeholder from the current state and from the hosted object
	 * 
	 * @param aRowPtr
	 *            - 0-based record pointer to the custom value to delete
	 * @param aHostedObject
	 *            - pointer to the HO that holds all the connection data
	 * @throws InternalServerException
	 *             - general case
	 * @throws InvalidUsageException
	 *             - index past the end of the list
	 */
	public void deleteCustomValuePlaceholder(int aRowPtr, HostedObjectBase aHostedObject) throws InternalServerException, InvalidUsageException
		{
		// The entry is looked up before anything is removed, because a removal shifts the indexes
		// of the entries after it.
		ZPlaceholderValueInfo vli = getEntryAtIndex(aRowPtr);
		// The sorted set, the key-to-value map and the hosted object each hold the placeholder, so
		// all three must drop it to stay in step.
		mPlaceholders.remove(vli);
		mCustomPlaceholders.remove(vli.getKey());
		aHostedObject.removeCustomPlaceholder(vli.getKey());
		}

	/**
	 * Produces the view data object for the edit custom value placeholder dialog
	 * 
	 * @param aRowPtr
	 *            - 0-based index
	 * @return EditWebsitePlaceholderViewData object
	 */
	public EditWebsitePlaceholderViewData getCustomValueForEdit(int aRowPtr) throws InvalidUsageException
		{
		EditWebsitePlaceholderViewData rv;
		// A negative index asks for a blank dialog for adding a new placeholder.
		if (aRowPtr > -1)
			{
			ZPlaceholderValueInfo vfe = getEntryAtIndex(aRowPtr);
			rv = new EditWebsitePlaceholderViewData(mBundle, vfe, getPlaceholderValue(vfe.getKey()));
			}
		else
			{
			rv = new EditWebsitePlaceholderViewData(mBundle);
			}
		return rv;
		}

	/**
	 * Returns the info on the custom value placeholder at the given 0-based index
	 * 
	 * @param aRowPtr
	 *            - 0-based index of the placeholder value to obtain
	 * @return - ZPlaceholderValueInfo object pointed by aRowPtr
	 */
	private ZPlaceholderValueInfo getEntryAtIndex(int aRowPtr) throws InvalidUsageException
		{
		int i = 0;
		ZPlaceholderValueInfo vl = null;
		// Counts in the sorted order of mPlaceholders. An index past the end is rejected. A
		// negative index skips the loop and leaves null.
		for (final Iterator<ZPlaceholderValueInfo> it = mPlaceholders.iterator(); i <= aRowPtr && it.hasNext(); ++i)
			{
			vl = it.next();
			}
		if (i <= aRowPtr)
			{
			throw new InvalidUsageException("Placeholder index " + aRowPtr + " out of range, size " + mPlaceholders.size());
			}
		assert vl != null;
		return vl;
		}

	public TreeSet<ZPlaceholderValueInfo> getCustomPlaceholders()
		{
		// Returns the live set, so changes the caller makes show up here.
		return mPlaceholders;
		}

	public String getPlaceholderValue(String aPlaceholderKey)
		{
		String rv = mCustomPlaceholders.get(aPlaceholderKey);
		if (rv == null)
			{
			// A key with no stored value shows as an empty string, never null.
			rv = "";
			}
		return rv;
		}

	}
