package com.mitevik.lui.hosted.form;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.SubscriberValues;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * A form for operating the 'add subscriber' page.
 *
 */
@SuppressWarnings("serial")
public class AddSubscriberForm extends EditSubscriberForm
{
	public static final String NAME = "addSubscriberForm";

	private String mNewUnconfirmedAddress;

	private boolean mPreviouslyUnsubscribedAddressInProtectedList;
	private boolean mOverrideUnsubscribedAddressProtection;
	
	/**
	 * Create an instance for the given list.
	 *
	 * @param hostedList	list of the newly added subscriber.
	 * @param userColumnValues	original field values for hostedList, or null.
	 */
	public AddSubscriberForm(HostedListBase hostedList, ExposedUserValues userColumnValues)
	{
		// Passes no container values, unlike the container constructor below.
		super(hostedList, -1, true, null, userColumnValues);
	}

	/**
	 * Create an instance for adding a member of the given list.
	 *
	 * @param listContainer	list of the newly added member.
	 * @param parmeterLists	container values passed on to the superclass.
	 * @param userColumnValues	original field values for listContainer, or null.
	 */
	public AddSubscriberForm(HostedListservList listContainer, Object[] parmeterLists, ExposedUserValues userColumnValues)
	{
		super(listContainer, -1, true, parmeterLists, userColumnValues);
	}

	/**
	 * Adds to the superclass errors depending on which action posted the form. realErrors may be
	 * null and is created only when an error is added.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
	{
		ActionErrors realErrors = super.validate(mapping, request);

		if(request.getServletPath().endsWith("addSubscriberInputEMail.do"))
		{
			// Do additional checks on first screen of 'add subscriber' in hosted lists.
			String mail = (String)mSubscriberValues.getValue(0);
			// Column 0 holds the e-mail address. An empty value and a malformed one each get their
			// own message.
			if(mail.isEmpty())
			{
				if(realErrors == null) realErrors = new ActionErrors();

				realErrors.add("header", new ActionError("hosted/addSubscriber.err.header"));
				// Message arguments are HTML-encoded because they are echoed into the page.
				realErrors.add("errors", new ActionError("hosted.err.emptySubscriberEMailAddress",
					Util.encodeHTMLString(getmUserColumns().getFromAll(0).getmDisplayName())));
				// This key marks the column 0 input field on the page.
				realErrors.add("mUserColumnValues_String[0]", new ActionError("app.err.fieldMarker"));
				realErrors.add("footer", new ActionError("hosted/addSubscriber.err.footer"));
			}
			else if(!MailUtil.isValidMailAddress(mail))
			{
				if(realErrors == null) realErrors = new ActionErrors();

				realErrors.add("header", new ActionError("hosted/addSubscriber.err.header"));
				realErrors.add("errors", new ActionError("hosted.err.invalidSubscriberEMailAddress",
					Util.encodeHTMLString(mail)));
				realErrors.add("mUserColumnValues_String[0]", new ActionError("app.err.fieldMarker"));
				realErrors.add("footer", new ActionError("hosted/addSubscriber.err.footer"));
			}
		}
		else if(request.getServletPath().endsWith("addSubscriberInputValues.do")
			|| request.getServletPath().endsWith("addMemberToList.do")
			|| request.getServletPath().endsWith("addMemberToListOneStep.do"))
		{
			// Do normal field value checks as well on 'add member'.
			// Nothing else must be done.
		}
		else
		{
			// Otherwise return a generic error.
			if(realErrors == null) realErrors = new ActionErrors();

			// Any other path is unexpected here and gets a generic error, so the form does not
			// pass validation there.
			realErrors.add("header", new ActionError("hosted/addSubscriber.err.header"));
			realErrors.add("errors", new ActionError("hosted.err.internalServerError"));
			realErrors.add("footer", new ActionError("hosted/addSubscriber.err.footer"));
		}

		// Null means the form passed validation.
		return realErrors;
	}

	public String getmNewUnconfirmedAddress()
	{
		return mNewUnconfirmedAddress;
	}

	public void setmNewUnconfirmedAddress(String mNewUnconfirmedAddress)
	{
		this.mNewUnconfirmedAddress = mNewUnconfirmedAddress;
	}

	public void resetContainerValues()
	{
		((SubscriberValues)mSubscriberValues).resetContainerValues();
	}

	public void reloadContainerValues(Object[] containerValues)
	{
		((SubscriberValues)mSubscriberValues).reloadContainerValues(containerValues);
	}

	public boolean ismPreviouslyUnsubscribedAddressInProtectedList()
	{
		return mPreviouslyUnsubscribedAddressInProtectedList;
	}

	public void setmPreviouslyUnsubscribedAddressInProtectedList(
		boolean mPreviouslyUnsubscribedAddressOnBlockList)
	{
		this.mPreviouslyUnsubscribedAddressInProtectedList = mPreviouslyUnsubscribedAddressOnBlockList;
	}

	public boolean ismOverrideUnsubscribedAddressProtection()
	{
		return mOverrideUnsubscribedAddressProtection;
	}

	public void setmOverrideUnsubscribedAddressProtection(
		boolean mOverrideUnsubscribedAddressProtection)
	{
		this.mOverrideUnsubscribedAddressProtection = mOverrideUnsubscribedAddressProtection;
	}
}
