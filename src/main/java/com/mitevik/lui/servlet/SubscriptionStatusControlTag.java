package com.mitevik.lui.servlet;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.form.EditSubscriberForm;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

/**
 * A tag to output subscription status control for a given list.
 */
public class SubscriptionStatusControlTag
	extends SubscriptionStatusControlTagBase
{
	/**
	 * Passed as given to getHostedList to pick the list this control belongs to.
	 */
	private String mListSeqNo;
	
	/**
	 * Reads the mail-receipt disabled flag from the page's form
	 * stored in the session.
	 *
	 * @return mail-receipt control's disabled flag
	 */
	protected boolean 
	isMailReceiptDisabled()
	{
		// The form must already be in the session under getBeanSessionKey() and be an
		// EditSubscriberForm. Otherwise this fails with an unchecked exception.
		EditSubscriberForm form = (EditSubscriberForm) this.pageContext.getSession().getAttribute(getBeanSessionKey());
		return	form.ismMailReceiptDisabled();
	}

	protected String 
	getBeanSessionKey()
	{
		// Used both for the form lookup above and by the placeholder, so one key serves both.
		return "editSubscriberListValuesForm";
	}

	protected HostedListBase 
	getList(ListContainer listContainer) 
		throws InternalServerException
	{
		// An InternalServerException from the lookup is logged and rethrown as a JspException by
		// the base class.
		return listContainer.getHostedList(this.mListSeqNo);
	}


	/**
	 * 
	 * @param listSeqNo The seq_no of list for which this control is.
	 */
	public void
	setListSeqNo(
		String listSeqNo
		)
	{
		this.mListSeqNo = listSeqNo;
	}
}
