package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

/**
 * Adds close(void) to exception-aware iteration so that database cursors can be released. No other
 * call is valid after close.
 */
public interface SendableHostedRecipientIterator
extends ExceptionAwareIterator<SendableHostedRecipient> {

	/**
	 * Closes the entire recipients source iterator, and closes all resources
	 * (such as database resources/cursors) that were acquired by the source.
	 * After close(void) has been invoked, any further calls to any of the
	 * iterator's methods (i.e. hasNext(void) or next(void)) are invalid.
	 * 
	 *  @throws InternalServerException if there is a problem with closing the
	 *  iterator
	 */
	public void close() throws InternalServerException;

}
