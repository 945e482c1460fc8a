/*
 * Declares a recipients model that can be a Sync.ReadWriteTarget, copy its state into a Struts
 * ActionForm, and report whether it is complete and its recipients type.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import org.apache.struts.action.ActionForm;

public interface RecipientsFormModel extends Sync.ReadWriteTarget {
	public void modelToBean (ActionForm theForm) throws InternalServerException;

	//Whether the form represents the corresponding field.
	public boolean ismComplete();
	public RecipientsType getmRecipientsType();
}
