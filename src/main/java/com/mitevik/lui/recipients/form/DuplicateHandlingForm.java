/*
 * Form bean for a duplicate-handling step. It holds separator and quote settings, a recipients
 * container, duplicate elimination details and list headers. Final and duplicate recipients are
 * read through the container. When the form is unbound from the session outside a user switch, the
 * container's transient reference is released.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.DuplicateRecipientsCreatorForm;
import com.mitevik.lui.form.FormWithListHeaders;
import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListRecipientsPLOContainer;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionForm;

public class DuplicateHandlingForm extends ActionForm 
	implements HttpSessionBindingListener, DuplicateRecipientsCreatorForm, FormWithListHeaders
{
	public static final String NAME = "duplicateHandlingForm";
	
	private boolean mQuoted;
	private char mQuote;
	private char mSeparator;
	private boolean mGuessable;
	private ListRecipientsPLOContainer mRecipients = new ListRecipientsPLOContainer();
	private DuplicateEliminationDetails mDuplicateEliminationDetails = new DuplicateEliminationDetails();
	private ListHeaders mListHeaders = new ListHeaders();
	
	public char getmSeparator()
	{
		return mSeparator;
	}
	
	public void setmSeparator(char pSeparator)
	{
		mSeparator = pSeparator;
	}
	
	public boolean ismQuoted()
	{
		return mQuoted;
	}
	
	public void setmQuoted(boolean pQuoted)
	{
		mQuoted = pQuoted;
	}

	public boolean ismGuessable()
	{
		return mGuessable;
	}

	public void setmGuessable(boolean pGuessable)
	{
		mGuessable = pGuessable;
	}

	public char getmQuote()
	{
		return mQuote;
	}

	public void setmQuote(char pQuote)
	{
		mQuote = pQuote;
	}
	
	/**
	 * Releases on every unbind, whatever the attribute name; a failure is logged and not rethrown.
	 */
	public void valueUnbound(HttpSessionBindingEvent pEvent)
	{
		if (LoginAction.isUserSwitchActive(pEvent.getSession())) return;	// quit when user switch
		
		try
		{
			mRecipients.releaseTransientRef();
		}
		catch (InternalServerException ex)
		{
			ex.logException(LUIMain.sLogger,
				"Error while trying to release transient ref on mRecipients in DuplicateHandlingForm");
		}
	}

	/**
	 * Nothing to do when bound.
	 */
	public void valueBound(HttpSessionBindingEvent pEvent)
	{

	}

	public ListRecipientsPLOContainer getmRecipients()
	{
		return mRecipients;
	}

	public void setmRecipients(ListRecipientsPLOContainer pRecipients)
	{
		// Stores the container as given; valueUnbound releases through whichever container is
		// current at that time.
		mRecipients = pRecipients;
	}

	public PersistentLargeObject getmFinalRecipients()
	{
		return getmRecipients().getmFinalRecipients();
	}

	public PersistentLargeObject getmDuplicateRecipients()
	{
		return getmRecipients().getmDuplicateRecipients();
	}

	public DuplicateEliminationDetails getmDuplicateEliminationDetails()
	{
		return mDuplicateEliminationDetails;
	}

	public void setmDuplicateEliminationDetails(DuplicateEliminationDetails pDuplicateEliminationDetails)
	{
		// Stores a clone of the argument rather than the argument itself.
		mDuplicateEliminationDetails = (DuplicateEliminationDetails)pDuplicateEliminationDetails.clone();
	}

	public ListHeaders getmListHeaders()
	{
		return mListHeaders;
	}

	public void setmListHeaders(ListHeaders pListHeaders)
	{
		// Stored as given, without cloning.
		mListHeaders = pListHeaders;
	}
}
