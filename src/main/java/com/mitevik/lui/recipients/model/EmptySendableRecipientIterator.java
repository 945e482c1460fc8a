/*
 * Stands for a recipient source with nothing in it, so callers can iterate, count and close it
 * like any other sendable-recipient iterator while every query reports empty.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Counter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;

/**
 * Empty iterator.
 *
 */
public class EmptySendableRecipientIterator implements SendableRecipientIterator, Counter {

    @Override
    public long getCount() {
        return 0;
    }

    @Override
    public boolean hasNext() throws ExceptionAwareIterator.IteratorException {
        return false;
    }

    @Override
    public SendableHostedRecipient next() throws ExceptionAwareIterator.IteratorException {
        // Returns null rather than throwing NoSuchElementException, so a caller that skips hasNext
        // gets null.
        return null;
    }

    @Override
    public void close() throws InternalServerException {
        // do nothing
    }
}
