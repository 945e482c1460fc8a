package com.mitevik.lui.model;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;

/**
 * Periodically re-registers the user cache at the account validator.
 */
public class AccountValidatorRegistrationThread extends Thread
{
    private final RecoveringRemoteAccountValidatorWrapper mValidator;

    private final String mMyHostAndRMIPort;

    /**
     * 60 * 1000 ms, i.e. one registration per minute.
     */
    private static final long ACCOUNT_CHANGE_LISTENER_REGISTRATION_INTERVAL = 60 * 1000;

    private static AccountValidatorRegistrationThread sInstance;

    /**
     * This method starts the registration thread singleton instance,
     * if needed, or simply does nothing in case it is already running.
     */
    public static void startSingleton()
    {
    	if (sInstance == null)
    	{
    		sInstance = new AccountValidatorRegistrationThread();
    		sInstance.start();
    	}
    }

    /**
     * The constructor already registers once, so the first registration is done before the thread
     * starts.
     */
    private AccountValidatorRegistrationThread()
    {
        super("AccountValidatorRegistrationThread");

        // assemble some constants
        mValidator = LUIMain.getAccountValidator();
        mMyHostAndRMIPort = LUIMain.getHostName() + ":" + LUIMain.getUserCache().getmRMIPort();

        // register
        registerAtAccountValidator();
    }

    public void run()
    {
        while (true)
        {
            try
            {
                // Sleeping comes first because the constructor has already registered.
                Thread.sleep(ACCOUNT_CHANGE_LISTENER_REGISTRATION_INTERVAL);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the thread.
                return;
            }

            registerAtAccountValidator();
        }
    }

    private void registerAtAccountValidator()
    {
        // No failure propagates: store exceptions are dropped silently and all others are logged,
        // so the loop keeps running.
        try
        {
            // re-register for updates from AccountValidator
            boolean tAlreadyRegistered = mValidator.checkIfRegisteredAndRegisterLUIUserCacheRMIExportName(
                                                    mMyHostAndRMIPort,
                                                    "UserCache.ExportName");
            
            // See if the account data has become more current while being
            // unregistered.
            if (!tAlreadyRegistered)
            	try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
	            {
                	// This runs only on a fresh registration, under the gatekeeper, to pull
                	// account changes missed while unregistered.
                	LUIMain.getUserCache().updateUserdataFromRegistry();
	            }
        }
        catch (ZXObjectStoreException e)
        {
        	// ignored, not logged
        }
        catch (InternalServerException e)
        {
            e.logException(LUIMain.sLogger, null, "Error while updating account data");
        }
        catch (Throwable t)
        {
            new InternalServerException("Error while updating account data", t).logException(LUIMain.sLogger, null, "Error while updating account data");
        }
    }
}
