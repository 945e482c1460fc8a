package com.mitevik.lui.model.it019;

import java.io.Serializable;

/** class for sending authorize send data */
public class ZAuthorizeSendData implements Serializable
{
	final static long serialVersionUID = 488592065273553381L;

	/** either {@code -1} for {@code AuthorizeAllNew(Send/Test)} operation, or timestamp to send job at */
	public final long mSendTime;
	/** backtracking to authorize sender, may be {@code null} */
	public final Integer mSendAuthorizerUserRef;
	
	/** time relative to job start for which auto select should be enabled, may be {@code null} */
	public final Long mAutoSelectTime;
	
	// cstrs ---------------------------------------------------------------
	
	/** cstr */
	public ZAuthorizeSendData(final long sendTime, final Integer sendAuthorizerUserRef)
	{
		mSendTime = sendTime;
		mSendAuthorizerUserRef = sendAuthorizerUserRef;
		// An auto-select time is set only through the other cstr.
		mAutoSelectTime = null;
	}
	
	/** cstr */
	public ZAuthorizeSendData(final Long autoSelectTime)
	{
		// This form always marks the AuthorizeAllNew operation: a send time of -1 and no
		// authorizer.
		mSendTime = -1l;
		mSendAuthorizerUserRef = null;
		mAutoSelectTime = autoSelectTime;
	}

}
