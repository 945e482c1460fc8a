package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;

/**
 * Being AutoCloseable allows try-with-resources. Because close() is narrowed to
 * InternalServerException, that is the only checked exception such a block must handle on close.
 */
public interface SendableRecipientIterator<T
	extends SendableRecipient> extends AutoCloseable {

	/**
	 * Returns true, if there is at least one more element.<br/>
	 * <br/>
	 *
	 * This means that this method will for example retrieve data from files /
	 * databases to see if there are more field-value vectors to return.
	 *
	 * @throws ExceptionAwareIterator.IteratorException if there is any problem with iterating.
	 */
	public boolean hasNext() throws ExceptionAwareIterator.IteratorException;

	/**
	 * Returns the next element, if there is one.
	 *
	 * @throws ExceptionAwareIterator.IteratorException if there is a problem with iterating the next
	 * element.
	 */
	public T next() throws ExceptionAwareIterator.IteratorException;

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
