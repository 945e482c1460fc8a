package com.mitevik.lib.servlet;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;

import java.util.Hashtable;

/**
 * Manager keeping track of unsuccessful login attempts per account. The attempt history is stored
 * in an internal hash table; subclasses supply the allowed attempts and lock times per account.
 */
public abstract class LoginAttemptManager<K>
{
	public static final int UNSUCCESSFULL_LOGINS_UNLIMITED = -1;
	public static final int NO_LOCK_TIME = -1;

	/**
	 * Keeps track of unsuccessful login attempt history for an account.
	 */
	public static class LoginAttemptHistory
	{
		public int mAttemptsSoFar = 1;
		public long mTimestampOfLastAttempt = System.currentTimeMillis();
		public void registerFailedLogin()
		{
			mAttemptsSoFar++;
			mTimestampOfLastAttempt = System.currentTimeMillis();
		}
	}

	/**
	 * This exception type is thrown when an account is locked because of too many failed login attempts.
	 */
	public static class ZXLoginLockingException extends Exception
	{
		public final int mMinutesToWait;
		public ZXLoginLockingException(int minutesToWait)
		{
			mMinutesToWait = minutesToWait;
		}
	}

	private Hashtable<K,LoginAttemptHistory> mLoginAttempts;

	protected LoginAttemptManager()
	{
	}

	/**
	 * Forgets a failed login attempt's history, for example when a successful login has been recorded for that account.
	 * @param usernameKey
	 */
	public synchronized void forgetLoginAttemptHistory(K usernameKey)
	{
		mLoginAttempts.remove(usernameKey);
	}

	/**
	 * Records a failed login attempt for the account.
	 * {@link #forgetLoginAttemptHistory(Object)} must be called on successful logins to
	 * reset the failed login attempt history, otherwise the account may be
	 * locked despite the password and username are now correct.
	 * @param pUsernameKey
	 * @throws ZXLoginLockingException if the login lock limit has been reached and this must be conveyed to the user
	 * @throws ZXObjectStoreException if the limits for the account could not be obtained
	 * @throws ZXRemoteException if the limits for the account could not be obtained
	 */
	public synchronized void registerFailedLogin(K pUsernameKey)
		throws ZXLoginLockingException, ZXObjectStoreException, ZXRemoteException
	{
		int ucIntv = getAllowedLoginAttempts(pUsernameKey);
		if (ucIntv != UNSUCCESSFULL_LOGINS_UNLIMITED)
		{
			// Update or store new login attempt history info
			LoginAttemptHistory pfh = mLoginAttempts.get(pUsernameKey);
		    if (pfh == null)
			{
		    	pfh = new LoginAttemptHistory();
		        mLoginAttempts.put(pUsernameKey, pfh);
			}
		    else
		    {
		    	pfh.registerFailedLogin();
		    }

		    // Check if lock limit exceeded now. Do this in any case (not only when first registering), to support online-changes of limit lengths.
		    if (pfh.mAttemptsSoFar >= ucIntv)
		    {
				int lockout = getLoginLockTimeMinutes(pUsernameKey);
				throw new ZXLoginLockingException(lockout);
			}
		}
	}

	/**
	 * Discards all remembered login attempt histories.
	 */
	public synchronized void initLoginAttemptInfo()
	{
		mLoginAttempts = new Hashtable<K,LoginAttemptHistory>();
	}

	/**
	 * Checks whether a login attempt for an account is currently allowed. If the lock time
	 * for the account has passed, or there is no lock time, the stored failed login attempt
	 * history for the account is forgotten.
	 * @param pUsernameKey
	 * @throws ZXLoginLockingException if the failed login attempt count for the account has reached the configured maximum
	 * 		and the lock time has not yet passed.
	 * @throws ZXObjectStoreException if the limits for the account could not be obtained
	 * @throws ZXRemoteException if the limits for the account could not be obtained
	 */
	public synchronized void validate(K pUsernameKey)
		throws ZXLoginLockingException, ZXObjectStoreException, ZXRemoteException
	{
		LoginAttemptHistory pfh = mLoginAttempts.get(pUsernameKey);
		if (pfh != null)
		{
			long now = System.currentTimeMillis();
			long timeSinceLastAttempt = now - pfh.mTimestampOfLastAttempt;
			int ucIntv = getAllowedLoginAttempts(pUsernameKey);
			int lockout = getLoginLockTimeMinutes(pUsernameKey);
			if ((ucIntv != UNSUCCESSFULL_LOGINS_UNLIMITED) && (pfh.mAttemptsSoFar >= ucIntv))
			{
				if (lockout == NO_LOCK_TIME)
				{
					forgetLoginAttemptHistory(pUsernameKey);
				}
				else
				{
					long lockoutTimeMillis = (long)lockout * 1000L * 60L;
					long lockOutTimeLeft = lockoutTimeMillis - timeSinceLastAttempt;
					if (lockOutTimeLeft > 0)
					{
						throw new ZXLoginLockingException((int)(lockOutTimeLeft / 1000 / 60));
					}
					else
					{
						// Reset count
						forgetLoginAttemptHistory(pUsernameKey);
					}
				}
			}
		}
	}

	/**
	 * @param pUsernameKey
	 * @return the number of unsuccessful login attempts allowed for the account, or {@link #UNSUCCESSFULL_LOGINS_UNLIMITED}
	 * @throws ZXObjectStoreException
	 * @throws ZXRemoteException
	 */
	public abstract int getAllowedLoginAttempts(K pUsernameKey)
		throws ZXObjectStoreException, ZXRemoteException;

	/**
	 * @param pUsernameKey
	 * @return the minutes to lock the account after too many unsuccessful login attempts, or {@link #NO_LOCK_TIME}
	 * @throws ZXObjectStoreException
	 * @throws ZXRemoteException
	 */
	public abstract int getLoginLockTimeMinutes(K pUsernameKey)
		throws ZXObjectStoreException, ZXRemoteException;
}
