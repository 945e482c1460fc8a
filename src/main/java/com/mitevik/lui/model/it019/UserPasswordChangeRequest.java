package com.mitevik.lui.model.it019;

import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.HUBRegistryProxy;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * Data class implementing the <code>ConfirmableExpiringAction</code> for a request to change
 * a user's password. The reference to the user account is passed upon construction.
 */
public class UserPasswordChangeRequest 
implements 
	Serializable, 
	ConfirmableExpiringAction 
{
	private static final long	serialVersionUID = -6940620748180972050L;

	/** Random generator used for the confirmation token */
	private static final SecureRandom	sTokenRandom = new SecureRandom();

	/** The account reference of the user who is to change his password */
	private final int		mAccountRef;
	/** The new password digest used for setting it in the confirmation step */
	private final String	mNewPasswordDigest;
	/** The random base-36 confirmation token for this request */
	private final String	mConfirmToken;
	/** Timestamp denoting the time this request was created */
	private final long		mDeliveryTimestamp;
	/** Timestamp denoting the absolute time this password change request expires, 0 if marked for delivery retry */
	private long			mExpireTimestamp;

	
	/**
	 * Object construction.
	 * 
	 * @param accountRef
	 * 		a reference to the user's account that requested the password change
	 * @param newPasswordDigest
	 * 		a digest of the users new password
	 */
	public UserPasswordChangeRequest(int accountRef, String newPasswordDigest)
	{
		// Requests expire after the configured window. The token is drawn from 36^7
		// (78,364,164,096, "10000000" in base 36) up to below 36^8 - 1 (2,821,109,907,455), so it
		// always has exactly 8 digits and never a leading zero.
		this.mAccountRef =  accountRef;
		this.mNewPasswordDigest = newPasswordDigest;
		this.mDeliveryTimestamp = System.currentTimeMillis();
		this.mExpireTimestamp = this.getNewExpireTimestamp();
		
		// Create confirmation token with 8 base-36 digits
		this.mConfirmToken = Long.toString((long)(sTokenRandom.nextDouble() * (Math.pow(36.0, 8.0) - 1.0 - Math.pow(36.0, 7.0))
				+ Math.pow(36.0, 7.0)), 36);
	}
    
	/**
	 * Computes the timestamp at which the object will expire based on the current system time and the
	 * ini value	{@link com.mitevik.lui.LUIIni.Entry#CONFIRM_EXPIRATION} (in hours).
	 * 
	 * @return
	 * 		the new timestamp
	 */
	private long getNewExpireTimestamp()
	{
	    // The ini value is in hours. The default 48 h adds 48 * 3,600,000 = 172,800,000 ms to the
	    // current time.
	    return System.currentTimeMillis() + LUIMain.sIniValues.getIniLong(LUIIni.Entry.CONFIRM_EXPIRATION, 48L) * 3600000L;
	}

	
	@Override
	public long getDeliveryTimestamp()
	{
	    return this.mDeliveryTimestamp;
	}

	
	/**
	 * Stores this object into the password change request registry.
	 * 
	 * @throws InternalServerException 
	 * 		if the registry could not be accessed
	 */
	public void store() throws InternalServerException
	{
		try
		{
		    // Entries are keyed by account reference. Any change to this object only persists once
		    // store is called again.
		    LUIMain.getRegistry().put(LUIReg.Key.PASSWORD_CHANGE_REQUEST, LUIReg.Entry.make(Integer.valueOf(this.mAccountRef)), this);
		}
		catch (ZXObjectStoreException e)
		{
		    throw new InternalServerException(e);
		}
	}
	
	
	/**
	 * Confirms this password change request by setting the account password to the new password
	 * and, upon successful completion, deleting this password change request from the registry.
	 * 
	 * @throws InternalServerException
	 * 		if the registry or the remote account could not be accessed
	 * @throws UserDataActionException 
	 * 		if setting the password failed
	 */
	public void confirmAndDelete()
	throws InternalServerException, UserDataActionException
	{

	    try
		{
			// The password is set before the entry is deleted. If setting fails, the request stays
			// in the registry and can be confirmed again.
			LUIMain.getAccountValidator().setPasswordDigestForUser(this.mAccountRef, this.mNewPasswordDigest, HUBRegistryProxy.createDisposablePassword(this.mAccountRef));
			this.delete();
		}
	    catch (ZXObjectStoreException e)
	    {
	        throw new InternalServerException(e);
		}
		catch (ZXRemoteException e)
		{
			throw new InternalServerException(e);
		}
	}

	
	/**
	 * Removes the data associated with this password change request from the registry.
	 * 
	 * @throws InternalServerException
	 * 		if the registry could not be accessed
	 */
	public void delete()
	throws InternalServerException
	{
	    try
	    {
			LUIMain.getRegistry().delete(LUIReg.Key.PASSWORD_CHANGE_REQUEST, LUIReg.Entry.make(Integer.valueOf(this.mAccountRef)));
	    }
	    catch (ZXObjectStoreException e)
	    {
	        throw new InternalServerException(e);
	    }
	    
	}
	
	
	/**
	 * Tries to find a matching entry of this class in the
	 * registry using the supplied parameters.
	 * 
	 * @param accountRef
	 * 		the account reference required to find the request
	 * 
	 * @return
	 * 		the request if it was found, otherwise null
	 * 
	 * @throws InternalServerException
	 * 		if the registry could not be accessed
	 */
	public static UserPasswordChangeRequest getFromRegistry(int accountRef) throws InternalServerException
	{
		UserPasswordChangeRequest    result;
		
		try
		{
			// Entries under this key are written by store, so they are instances of this class.
			result = (UserPasswordChangeRequest)LUIMain.getRegistry().get(LUIReg.Key.PASSWORD_CHANGE_REQUEST, LUIReg.Entry.make(Integer.valueOf(accountRef)));
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException(e);
		}    
		
		return result;
	}


	/**
	 * Retrieves all sequence numbers of the persistent entries within the password change request
	 * registry thread.
	 * 
	 * @return a list of all password change request sequence numbers, <b>may be null</b>
	 */
	public static Vector<Integer> getSeqNosOfPendingEntries()
	throws ZXObjectStoreException
	{
		// Returns null, not an empty vector, when the registry has no entries for this key.
		Vector<Integer> seqNos = null;

		// Access registry
		Vector<LUIReg.Entry> refs = LUIMain.getRegistry().getEntries(LUIReg.Key.PASSWORD_CHANGE_REQUEST);
		if (refs != null)
		{
			seqNos = new Vector<Integer>();
			for (LUIReg.Entry ref : refs)
			{
				// Entry names are the account references used as keys in store.
				seqNos.add(ref.nameAsInt());
			}
		}
		
		return seqNos;
	}
	
	
	/**
	 * @see ConfirmableExpiringAction#isMarkedForDeliveryRetry()
	 */
    @Override
    public boolean isMarkedForDeliveryRetry()
    {
        // An expire timestamp of 0 is the retry marker, not a real expiry time.
        return this.mExpireTimestamp == 0;
    }
    
    
    /**
	 * Marks this request for a delivery retry and stores it.
	 */
    public void markForDeliveryRetry() throws InternalServerException
    {
        // Storing right away makes the retry marker persist in the registry.
        this.mExpireTimestamp = 0;
        this.store();
    }
    
    
    /**
     * Resets the expiration timestamp after a successful delivery retry and stores this request.
     */
    public void markDeliveryRetriedSuccessfully() throws InternalServerException
    {
        // A successful retry starts a full new expiry window from now, not from the original
        // request time.
        this.mExpireTimestamp = this.getNewExpireTimestamp();
        this.store();
    }

    
    /** 
     * @return
     * 		the account reference associated with this request
     */
    public int getAccountRef()
    {
        return this.mAccountRef;
    }

    
    /**
     * @see com.mitevik.lui.model.it019.ConfirmableExpiringAction#getExpireTimestamp() 
     */
    @Override
    public long getExpireTimestamp()
    {
    	return this.mExpireTimestamp;
    }

    
    /**
     * @see com.mitevik.lui.model.it019.ConfirmableExpiringAction#getConfirmToken()
     */
	@Override
	public String getConfirmToken()
	{
		return this.mConfirmToken;
	}


	/**
	 * This request has no notification address, therefore null is returned.
	 * 
	 * @see ConfirmableExpiringAction#getNotificationAddress()
	 */
    @Override
    public String getNotificationAddress()
    {
        return null;
    }

    
}
