package com.mitevik.lui.recipients.model;

import com.mitevik.lib.util.ExceptionAwareIterator;

/**
 * It is a contract for when a recipients filter is utilized as a pure
 * interceptor on the way from a recipients iterator to a consumer (mailer)
 * which does not do any processing of its own.
 * 
 */
public interface RejectedRecipientsAwareFilter<E> {
    /*
     * Returns true if the element passed should pass through the filter
     * and be added to a count of not-rejected recipients. Otherwise,
     * returns false.
     */
    public boolean isAllowed(E theElement) throws ExceptionAwareIterator.IteratorException;
    /**
     * This count is not split by reason; the overload below gives the count for theReason alone.
     */
    public int getRejectedRecipientsCount();
    public int getRejectedRecipientsCount(RejectionReason theReason);
}
