/*
 * Loads the access rights of each user that the inherited filter lets through, exposes them as
 * per-right bean properties for a Struts view, and writes back only what changed. The rights come
 * from a bit mask in the main hub registry and are split into one boolean per Rights constant.
 * Each UserRights keeps a current and an original copy of both the flags and the designated job
 * owner, which lets store skip untouched users. initUsers must run before reset, store or the
 * indexed getters, because it creates both vectors. Reads go to the main registry, while writes go
 * through a registry proxy for the LUI domain.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserListFilterForm;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBReg.Key;
import com.mitevik.lui.model.it019.UserRightType;

import static com.mitevik.lui.HUBReg.Key.USER;
import static com.mitevik.lui.HUBReg.Entry.USER_RIGHTS;
import static com.mitevik.lui.HUBReg.Entry.USER_OWNS_CREATED_JOBS;
import static com.mitevik.lui.HUBReg.Entry.DESIGNATED_JOB_OWNER_REF_NO;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class UserRightsManagementForm
	extends UserListFilterForm
{
	public static final String NAME = "userRightsManagementForm";

	/**
	 * Parallel to mUserRights: entry i of each belongs to the same user. Both are null until
	 * initUsers runs.
	 */
	private Vector<User> mUsers;
	private Vector<UserRights> mUserRights;
	
	/**
	 * Domain passed to getRegistryProxy when storing.
	 */
	private static final String DOMAIN = "LUI";

	/**
	 * Ordinals index the boolean arrays in UserRights, so the arrays grow with the enum. A new
	 * constant also needs a mapping in the constructor and in store, or its flag starts false and
	 * is never written.
	 */
	public enum Rights
	{
		CREATE_JOBS,
		CREATE_REPORTS,
		ADMIN_PROFILES,
		ADMIN_TEMPLATES,
		ADMIN_DROP_INS,
		ADMIN_TARGET_GROUPS,
		ADMIN_DATASETS,
		LINK_DATASETS,
		EDIT_SUPPRESSION_LIST_DATA,
		VIEW_ALL_IN_SCOPE,
		GROUP_ADMIN,
		EDIT_SCOPE_WIDE_SETTINGS,
		DATA_PROTECTION_OFFICER;
	}
	
	public static class UserRights
	{
		private final int mUserSeqNo;
		/**
		 * Edited through the setters; mOriginalRights is the snapshot taken at construction and is
		 * used only for change detection.
		 */
		private final boolean[] mCurrentRights;
		private final boolean[] mOriginalRights;
		/**
		 * Sequence number of the user who owns jobs this user creates; equals mUserSeqNo when the
		 * user owns them.
		 */
		private int mJobOwnerSeqNo;
		private final int mOriginalJobOwnerSeqNo;
		
		/**
		 * A flag is true only when every bit of its UserRightType mask is set in the stored value.
		 * For a two-bit mask with only one of those bits present, the masked value differs from
		 * the mask and the flag is false.
		 */
		public UserRights(
			final int aUserSeqNo
			) throws ZXObjectStoreException, ZXRemoteException
		{
			mUserSeqNo = aUserSeqNo;
			mCurrentRights = new boolean[Rights.values().length];
			mOriginalRights = new boolean[Rights.values().length];

			HUBReg userRights = new HUBReg(RegistryHub.getMainRegistry());
			Key userKey = USER.subkey(mUserSeqNo);
			UserRightType rt = (UserRightType)userRights.get(userKey, USER_RIGHTS);
			// With no stored entry the defaults become the original snapshot. store later compares
			// against the registry again, so an untouched default is not written.
			if(rt == null)
			{
				rt = Defaults.STANDARD_USER_RIGHTS;
			}
			mOriginalRights[Rights.CREATE_JOBS.ordinal()] = mCurrentRights[Rights.CREATE_JOBS.ordinal()] = ((rt.mValue & UserRightType.CREATE.mValue) == UserRightType.CREATE.mValue);
			mOriginalRights[Rights.VIEW_ALL_IN_SCOPE.ordinal()] = mCurrentRights[Rights.VIEW_ALL_IN_SCOPE.ordinal()] = ((rt.mValue & UserRightType.VIEW_ALL_IN_SCOPE.mValue) == UserRightType.VIEW_ALL_IN_SCOPE.mValue);
			mOriginalRights[Rights.CREATE_REPORTS.ordinal()] = mCurrentRights[Rights.CREATE_REPORTS.ordinal()] = ((rt.mValue & UserRightType.CREATE_REPORT.mValue) == UserRightType.CREATE_REPORT.mValue);

			mOriginalRights[Rights.ADMIN_PROFILES.ordinal()] = mCurrentRights[Rights.ADMIN_PROFILES.ordinal()] = ((rt.mValue & UserRightType.PROFILES.mValue) == UserRightType.PROFILES.mValue);
			mOriginalRights[Rights.ADMIN_DROP_INS.ordinal()] = mCurrentRights[Rights.ADMIN_DROP_INS.ordinal()] = ((rt.mValue & UserRightType.DROP_INS.mValue) == UserRightType.DROP_INS.mValue);
			mOriginalRights[Rights.ADMIN_TEMPLATES.ordinal()] = mCurrentRights[Rights.ADMIN_TEMPLATES.ordinal()] = ((rt.mValue & UserRightType.CONTENT_TEMPLATES.mValue) == UserRightType.CONTENT_TEMPLATES.mValue);
			mOriginalRights[Rights.ADMIN_TARGET_GROUPS.ordinal()] = mCurrentRights[Rights.ADMIN_TARGET_GROUPS.ordinal()] = ((rt.mValue & UserRightType.ADMIN_TARGETGROUPS.mValue) == UserRightType.ADMIN_TARGETGROUPS.mValue);
			mOriginalRights[Rights.ADMIN_DATASETS.ordinal()] = mCurrentRights[Rights.ADMIN_DATASETS.ordinal()] = ((rt.mValue & UserRightType.ADMIN_DATASETS.mValue) == UserRightType.ADMIN_DATASETS.mValue);
			mOriginalRights[Rights.LINK_DATASETS.ordinal()] = mCurrentRights[Rights.LINK_DATASETS.ordinal()] = ((rt.mValue & UserRightType.ADMIN_WA_INTERFACE_LINKS.mValue) == UserRightType.ADMIN_WA_INTERFACE_LINKS.mValue);
			mOriginalRights[Rights.EDIT_SUPPRESSION_LIST_DATA.ordinal()] = mCurrentRights[Rights.EDIT_SUPPRESSION_LIST_DATA.ordinal()] = ((rt.mValue & UserRightType.EDIT_SUPPRESSION_LIST_DATA.mValue) == UserRightType.EDIT_SUPPRESSION_LIST_DATA.mValue);

			mOriginalRights[Rights.GROUP_ADMIN.ordinal()] = mCurrentRights[Rights.GROUP_ADMIN.ordinal()] = ((rt.mValue & UserRightType.GROUP_ADMIN.mValue) == UserRightType.GROUP_ADMIN.mValue);
			mOriginalRights[Rights.EDIT_SCOPE_WIDE_SETTINGS.ordinal()] = mCurrentRights[Rights.EDIT_SCOPE_WIDE_SETTINGS.ordinal()] = ((rt.mValue & UserRightType.EDIT_SCOPE_WIDE_SETTINGS.mValue) == UserRightType.EDIT_SCOPE_WIDE_SETTINGS.mValue);
			mOriginalRights[Rights.DATA_PROTECTION_OFFICER.ordinal()] = mCurrentRights[Rights.DATA_PROTECTION_OFFICER.ordinal()] = ((rt.mValue & UserRightType.DATA_PROTECTION_OFFICER.mValue) == UserRightType.DATA_PROTECTION_OFFICER.mValue);

			final Boolean ownerFlag = (Boolean)userRights.get(userKey, USER_OWNS_CREATED_JOBS);
			// A missing flag counts as true, meaning the user owns their own jobs.
			if(ownerFlag == null
				|| ownerFlag.booleanValue()
				)
			{
				mOriginalJobOwnerSeqNo = mJobOwnerSeqNo = mUserSeqNo;
			}
			else
			{
				Integer owner = (Integer)userRights.get(userKey, DESIGNATED_JOB_OWNER_REF_NO);
				// Flag is false but no owner was recorded, so fall back to the user themself.
				if(owner == null)
				{
					owner = mUserSeqNo;
				}
				mOriginalJobOwnerSeqNo = mJobOwnerSeqNo = owner.intValue();
			}
		}
		
		/**
		 * Puts only changed entries into the given registry; the caller decides which registry
		 * that is.
		 */
		public void store(
			final HUBReg aUserRights
			) throws ZXObjectStoreException, ZXRemoteException
		{
			final Key userKey = USER.subkey(mUserSeqNo);

			// Skips rebuilding the mask when every current flag equals its original.
			if(isAnyRightChanged())
			{
				// Builds the mask from NONE by OR-ing in one UserRightType value per set flag, the
				// reverse of the decoding in the constructor.
				int newRights = UserRightType.NONE.mValue;
				if(mCurrentRights[Rights.CREATE_JOBS.ordinal()])
				{
					newRights |= UserRightType.CREATE.mValue;
				}
				if(mCurrentRights[Rights.VIEW_ALL_IN_SCOPE.ordinal()])
				{
					newRights |= UserRightType.VIEW_ALL_IN_SCOPE.mValue;
				}
				if(mCurrentRights[Rights.CREATE_REPORTS.ordinal()])
				{
					newRights |= UserRightType.CREATE_REPORT.mValue;
				}
				if(mCurrentRights[Rights.ADMIN_PROFILES.ordinal()])
				{
					newRights |= UserRightType.PROFILES.mValue;
				}
				if(mCurrentRights[Rights.ADMIN_TEMPLATES.ordinal()])
				{
					newRights |= UserRightType.CONTENT_TEMPLATES.mValue;
				}
				if(mCurrentRights[Rights.ADMIN_DROP_INS.ordinal()])
				{
					newRights |= UserRightType.DROP_INS.mValue;
				}
				if(mCurrentRights[Rights.ADMIN_TARGET_GROUPS.ordinal()])
				{
					newRights |= UserRightType.ADMIN_TARGETGROUPS.mValue;
				}
				if(mCurrentRights[Rights.ADMIN_DATASETS.ordinal()])
				{
					newRights |= UserRightType.ADMIN_DATASETS.mValue;
				}
				if(mCurrentRights[Rights.LINK_DATASETS.ordinal()])
				{
					newRights |= UserRightType.ADMIN_WA_INTERFACE_LINKS.mValue;
				}
				if(mCurrentRights[Rights.EDIT_SUPPRESSION_LIST_DATA.ordinal()])
				{
					newRights |= UserRightType.EDIT_SUPPRESSION_LIST_DATA.mValue;
				}

				if(mCurrentRights[Rights.GROUP_ADMIN.ordinal()])
				{
					newRights |= UserRightType.GROUP_ADMIN.mValue;
				}
				if(mCurrentRights[Rights.EDIT_SCOPE_WIDE_SETTINGS.ordinal()])
				{
					newRights |= UserRightType.
							EDIT_SCOPE_WIDE_SETTINGS.mValue;
				}
				if(mCurrentRights[Rights.DATA_PROTECTION_OFFICER.ordinal()])
				{
					newRights |= UserRightType.
							DATA_PROTECTION_OFFICER.mValue;
				}

				// Re-reads the stored value so an unchanged mask is not rewritten. A missing entry
				// always causes a write once any flag has changed, even if the result matches the
				// defaults.
				UserRightType oldRights = (UserRightType)(new HUBReg(RegistryHub.getMainRegistry())).get(userKey, USER_RIGHTS);
				if(oldRights == null
					|| oldRights.mValue != newRights
					)
				{
					aUserRights.put(userKey, USER_RIGHTS, new UserRightType(newRights));
				}
			}
			
			if(isDesignatedOwnerChanged())
			{
				// True when the chosen owner is the user themself.
				final Boolean ownerFlag = mJobOwnerSeqNo == mUserSeqNo;
				
				aUserRights.put(userKey, USER_OWNS_CREATED_JOBS, ownerFlag);
				// The reference number is written only for another owner. Switching back to self
				// leaves any earlier reference in place, but the constructor ignores it while the
				// flag is true.
				if(!ownerFlag)
				{
					aUserRights.put(userKey, DESIGNATED_JOB_OWNER_REF_NO, mJobOwnerSeqNo);
				}
			}
		}
		
		/**
		 * Scans index by index and stops at the first difference or at the end of the array.
		 */
		private boolean isAnyRightChanged()
		{
			boolean result = false;
			
			for(int i = 0; ; i++)
			{
				if(result
					|| i >= mCurrentRights.length
					)
				{
					break;
				}
				
				result = mCurrentRights[i] != mOriginalRights[i];
			}
			
			return result;
		}

		private boolean isDesignatedOwnerChanged()
		{
			return mOriginalJobOwnerSeqNo != mJobOwnerSeqNo;
		}
		
		/**
		 * True when either the rights or the designated owner differ from what was loaded.
		 */
		public boolean hasChanges()
		{
			return
				isAnyRightChanged()
				|| isDesignatedOwnerChanged()
				;
		}
		
		/**
		 * Clears every current flag to false rather than restoring the originals, and leaves the
		 * owner as it is. Struts calls reset before filling the form from the request, and
		 * unchecked checkboxes are not submitted, so only the boxes that were sent end up true.
		 */
		public void reset()
		{
			Arrays.fill(mCurrentRights, false);
		}

		public int getUserSeqNo()
		{
			return mUserSeqNo;
		}

		/**
		 * A null argument fails on ordinal().
		 */
		public boolean hasRight(
			final @NotNull Rights aRight
			)
		{
			return mCurrentRights[aRight.ordinal()];
		}
		
		/**
		 * Bean accessors named after the Rights constants so request parameters can bind to them.
		 * Each reads or writes only the current array.
		 */
		public boolean isCREATE_JOBS()
		{
			return mCurrentRights[Rights.CREATE_JOBS.ordinal()];
		}

		public void setCREATE_JOBS(
			boolean aValue
			)
		{
			mCurrentRights[Rights.CREATE_JOBS.ordinal()] = aValue;
		}

		public boolean isVIEW_ALL_IN_SCOPE()
		{
			return mCurrentRights[Rights.VIEW_ALL_IN_SCOPE.ordinal()];
		}

		public void setVIEW_ALL_IN_SCOPE(
			boolean aValue
			)
		{
			mCurrentRights[Rights.VIEW_ALL_IN_SCOPE.ordinal()] = aValue;
		}

		public boolean isCREATE_REPORTS()
		{
			return mCurrentRights[Rights.CREATE_REPORTS.ordinal()];
		}

		public void setCREATE_REPORTS(
			boolean aValue
			)
		{
			mCurrentRights[Rights.CREATE_REPORTS.ordinal()] = aValue;
		}

		public boolean isADMIN_PROFILES()
		{
			return mCurrentRights[Rights.ADMIN_PROFILES.ordinal()];
		}

		public void setADMIN_PROFILES(
			boolean aValue
			)
		{
			mCurrentRights[Rights.ADMIN_PROFILES.ordinal()] = aValue;
		}
		
		public boolean isADMIN_TEMPLATES()
		{
			return mCurrentRights[Rights.ADMIN_TEMPLATES.ordinal()];
		}

		public void setADMIN_TEMPLATES(
			boolean aValue
			)
		{
			mCurrentRights[Rights.ADMIN_TEMPLATES.ordinal()] = aValue;
		}
		
		public boolean isADMIN_DROP_INS()
		{
			return mCurrentRights[Rights.ADMIN_DROP_INS.ordinal()];
		}

		public void setADMIN_DROP_INS(
			boolean aValue
			)
		{
			mCurrentRights[Rights.ADMIN_DROP_INS.ordinal()] = aValue;
		}
		
		public boolean isADMIN_TARGET_GROUPS()
		{
			return mCurrentRights[Rights.ADMIN_TARGET_GROUPS.ordinal()];
		}

		public void setADMIN_TARGET_GROUPS(
			boolean aValue
			)
		{
			mCurrentRights[Rights.ADMIN_TARGET_GROUPS.ordinal()] = aValue;
		}
		
		public boolean isADMIN_DATASETS()
		{
			return mCurrentRights[Rights.ADMIN_DATASETS.ordinal()];
		}

		public void setADMIN_DATASETS(
			boolean aValue
			)
		{
			mCurrentRights[Rights.ADMIN_DATASETS.ordinal()] = aValue;
		}

		public boolean isLINK_DATASETS()
		{
			return mCurrentRights[Rights.LINK_DATASETS.ordinal()];
		}

		public void setLINK_DATASETS(
			boolean aValue
			)
		{
			mCurrentRights[Rights.LINK_DATASETS.ordinal()] = aValue;
		}

		public boolean isEDIT_SUPPRESSION_LIST_DATA()
		{
			return mCurrentRights[Rights.EDIT_SUPPRESSION_LIST_DATA.ordinal()];
		}

		public void setEDIT_SUPPRESSION_LIST_DATA(
			boolean aValue
			)
		{
			mCurrentRights[Rights.EDIT_SUPPRESSION_LIST_DATA.ordinal()] = aValue;
		}

		public boolean isEDIT_SCOPE_WIDE_SETTINGS()
		{
			return mCurrentRights[Rights.EDIT_SCOPE_WIDE_SETTINGS.ordinal()];
		}

		public void setEDIT_SCOPE_WIDE_SETTINGS(
			boolean aValue
			)
		{
			mCurrentRights[Rights.EDIT_SCOPE_WIDE_SETTINGS.ordinal()] = aValue;
		}

		public boolean isDATA_PROTECTION_OFFICER()
		{
			return mCurrentRights[Rights.DATA_PROTECTION_OFFICER.ordinal()];
		}

		public void setDATA_PROTECTION_OFFICER(
			boolean aValue
			)
		{
			mCurrentRights[Rights.DATA_PROTECTION_OFFICER.ordinal()] = aValue;
		}

		public boolean isGROUP_ADMIN()
		{
			return mCurrentRights[Rights.GROUP_ADMIN.ordinal()];
		}

		public void setGROUP_ADMIN(
			boolean aValue
			)
		{
			mCurrentRights[Rights.GROUP_ADMIN.ordinal()] = aValue;
		}

		public int getmJobOwnerSeqNo()
		{
			return mJobOwnerSeqNo;
		}

		/**
		 * Compared with the loaded owner in store, so setting the original value back counts as no
		 * change.
		 */
		public void setmJobOwnerSeqNo(
			int aJobOwnerSeqNo
			)
		{
			mJobOwnerSeqNo = aJobOwnerSeqNo;
		}
	}

	/**
	 * Replaces both vectors and keeps only users for which the inherited isUserDisplayed returns
	 * true. Each UserRights reads the registry as it is built; an exception stops the loop and
	 * leaves the vectors partly filled.
	 */
	public void initUsers(
		Iterator<User> aUsers
		) throws ZXObjectStoreException, ZXRemoteException
	{
		mUsers = new Vector<User>();
		mUserRights = new Vector<UserRights>();
		
		while(aUsers.hasNext())
		{
			final User u = aUsers.next();
			
			if(isUserDisplayed(u))
			{
				mUsers.add(u);
				mUserRights.add(new UserRights(u.getmSeqNo()));
			}
		}
	}

	/**
	 * Setzt die aktuellen Rechte aller angezeigten Benutzer zurueck.
	 */
	@Override
	public void reset(
		ActionMapping mapping,
		HttpServletRequest request
		)
	{
		// Needs initUsers to have run first, because mUserRights is null before that.
		for(UserRights r : mUserRights)
		{
			r.reset();
		}
	}

	public void store(
	    ) throws ZXObjectStoreException, ZXRemoteException
	{
		// One proxy instance is shared by every user's store call, while each UserRights still
		// reads old values from the main registry.
		final HUBReg userRegistry = new HUBReg(RegistryHub.getRegistryProxy(DOMAIN, "application", "HubRegProxy"));
		
		for(UserRights r : mUserRights)
		{
			r.store(userRegistry);
		}
	}

	/**
	 * Index into the filtered list, matching getmUserRights at the same index.
	 */
	public User getmUser(
		int aIndex
		)
	{
		return mUsers.get(aIndex);
	}

	public UserRights getmUserRights(
		int aIndex
		)
	{
		return mUserRights.get(aIndex);
	}

	/**
	 * Counts only the displayed users, which bounds the indexes for both indexed getters.
	 */
	public int getUserCount()
	{
		return mUsers.size();
	}
}
