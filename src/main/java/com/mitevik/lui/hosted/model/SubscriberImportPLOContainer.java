/*
 * Holds the row-error and field-error PLO containers of one subscriber import in the HTTP session
 * under SESSION_KEY, together with the time the import started. When the object is unbound from
 * the session, for example when the session ends, it releases the transient reference on both
 * containers inside the gatekeeper. It does not release them while a user switch is active.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.recipients.model.it019.PLOContainer;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class SubscriberImportPLOContainer
	implements HttpSessionBindingListener
{
    private long mImportStartTimestamp;
	private PLOContainer mRowErrorPLOs;
	private PLOContainer mFieldErrorPLOs;

	/**
	 * Built from the class name so that the session key is unique to this type.
	 */
	public final static String SESSION_KEY =
		SubscriberImportPLOContainer.class.getName() + ".sessionKey";
	
	public SubscriberImportPLOContainer()
	{
		mRowErrorPLOs = new PLOContainer();
		mFieldErrorPLOs = new PLOContainer();
        // Taken at construction, so it marks when this container was created for the import.
        mImportStartTimestamp = System.currentTimeMillis();
	}
	
	@Override
	public void valueBound(HttpSessionBindingEvent event)
	{
	}

	/**
	 * Releasing is skipped during a user switch because the session is being reused. Otherwise
	 * both releases run between GATEKEEPER.enter and exit, with exit in finally. A failure is
	 * logged rather than thrown, and if the first release fails, the second container is not
	 * released.
	 */
	@Override
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		if(LoginAction.isUserSwitchActive(event.getSession()))
		{
			return;
		}

		try
		{
			LUIMain.GATEKEEPER.enter();
			mRowErrorPLOs.releaseTransientRef();
			mFieldErrorPLOs.releaseTransientRef();
		}
		catch (InternalServerException ise)
		{
			ise.logException(LUIMain.sLogger,"Error while trying to release transient ref on subscriber import PLOs");
			return;
		}
		finally
		{
			LUIMain.GATEKEEPER.exit();
		}
	}

    public long getmImportStartTimestamp()
    {
        return mImportStartTimestamp;
    }

    public PLOContainer getmRowErrorPLOs()
	{
		return mRowErrorPLOs;
	}

	public PLOContainer getmFieldErrorPLOs()
	{
		return mFieldErrorPLOs;
	}
}
