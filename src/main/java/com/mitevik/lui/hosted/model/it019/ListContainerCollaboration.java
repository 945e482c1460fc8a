package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.Petrifiable;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.model.it019.User;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Rights per user ref, each kept as a bit mask of Right values. After petrify() the setters throw
 * PetrificationException.
 */
public class ListContainerCollaboration implements Serializable, Petrifiable
{
	public enum Right 
	{
		/**
		 * One bit per right, so rights combine with OR: BROWSE | ADD_REMOVE = 1 | 4 = 5.
		 */
		BROWSE(		1<<0),
		MODIFY(		1<<1),
		ADD_REMOVE(	1<<2),
		CUSTOMIZE(	1<<3);

		public final int mValue;

		private Right(final int fValue)
		{
			mValue = fValue;
		}

		/**
		 * Only single-bit values match. A combined value such as 5 returns null, or fails the
		 * assertion when assertions are enabled.
		 */
		public static Right byInt(final int fValue)
		{
			for(final Right fRight : values())
			{
				if(fRight.mValue == fValue)
				{
					return fRight;
				}
			}
			assert false: "should never happen";
			return null;
		}

		public boolean isContainedIn(final int fRights)
		{
			// True only if every bit of this right is set: MODIFY (2) in 5 is false, ADD_REMOVE
			// (4) in 5 is true.
			return ((mValue & fRights) == mValue);
		}
	}

	private static final long serialVersionUID = 641083866220108333L;

	/**
	 * Map of user refs to combined rights intended for interpretation using the Right-enum.
	 */
	private Hashtable<Integer, Integer> mUserRights;
	private long mModificationTimestamp;
	private boolean mPetrified;

	public ListContainerCollaboration()
	{
		mUserRights = new Hashtable<Integer, Integer>();
	}

	private ListContainerCollaboration(final ListContainerCollaboration fSource)
	{
		// Keys and values are immutable Integers, so a shallow table copy is enough. mPetrified is
		// not copied, so a clone can be changed again.
		mUserRights = (Hashtable<Integer, Integer>) fSource.mUserRights.clone();
		mModificationTimestamp = fSource.mModificationTimestamp;
	}

	public Iterator<Integer> getRefsOfUsersWithRights()
	{
		return mUserRights.keySet().iterator();
	}

	/**
	 * Returns the right for the given user, if any.
	 * @param fUser user to look up
	 * @return combined rights of user.
	 */
	public int getCombinedRights(final User fUser)
	{
		final Integer fRights = mUserRights.get(fUser.getmRef());
		return (fRights==null) ? 0 : fRights;
	}

	public void setCombinedRights(final User fUser, final int fRights)
	{
		setCombinedRights(fUser.getmRef(), fRights);
	}

	public void setCombinedRights(final int fUserRef, final int fRights)
	{
		if(ismPetrified())
		{
			throw new PetrificationException();
		}
		// Zero removes the entry, so no user is stored with an empty mask; hasAnyRight depends on
		// this.
		if(fRights == 0)
		{
			mUserRights.remove(fUserRef);
		}
		else
		{
			mUserRights.put(fUserRef, fRights);
		}
	}

	/**
	 * Return true if fUser has the right fRight, false otherwise.
	 * @param fUser None-null user.
	 * @param fRight The right to test for this user.
	 * @return true if fUser has the right fRight, false otherwise
	 */
	public boolean hasRight(final User fUser, final Right fRight)
	{
		final Integer fRights = mUserRights.get(fUser.getmRef());
		if((fRights == null) || (!fRight.isContainedIn(fRights)))
		{
			return false;
		}
		return true;
	}

	/**
	 * Return true if fUser has any rights for this list container.
	 * @param fUser One user to test for having any right.
	 * @return true if the user has any rights for this list container.
	 */
	public boolean hasAnyRight(final User fUser)
	{
		return mUserRights.get(fUser.getmRef()) != null;
	}

	public long getmModificationTimestamp()
	{
		return mModificationTimestamp;
	}

	public void setmModificationTimestamp(final long fmModificationTimestamp)
	{
		if(ismPetrified())
		{
			throw new PetrificationException();
		}
		mModificationTimestamp = fmModificationTimestamp;
	}

	public boolean ismPetrified()
	{
		return mPetrified;
	}

	public void petrify()
	{
		mPetrified = true;
	}

	public boolean isEmpty()
	{
		return mUserRights.isEmpty();
	}

	@Override
	public Object clone()
	{
		return new ListContainerCollaboration(this);
	}
}
