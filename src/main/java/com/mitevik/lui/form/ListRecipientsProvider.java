/*
 * Exposes a form's parsed list recipients and duplicate-elimination details, on top of the
 * list-header access it gets from FormWithListHeaders.
 */
package com.mitevik.lui.form;

import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;
import com.mitevik.lui.recipients.model.it019.ListRecipientsPLOContainer;

public interface ListRecipientsProvider extends FormWithListHeaders
{
	/**
	 * The parsed recipients information.
	 */
	ListRecipientsPLOContainer getmRecipients();
	
	DuplicateEliminationDetails getmDuplicateEliminationDetails();
}
