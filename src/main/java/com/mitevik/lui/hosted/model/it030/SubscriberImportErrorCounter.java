/*
 * Deprecated counter labelled with a SubscriberImportErrorType. Its public constructor registers
 * it with the given parent. The protected copy constructor copies the count and error type but
 * uses the parent and children passed in, and unlike the sibling counters no clone override is
 * declared here.
 */
package com.mitevik.lui.hosted.model.it030;

import java.util.Vector;

@Deprecated
public class SubscriberImportErrorCounter
    extends SubscriberImportCounter {

    static final private long serialVersionUID=7335622914838907023L;

    final public SubscriberImportErrorType mErrorType;

    @Deprecated
    public SubscriberImportErrorCounter (
        SubscriberImportErrorType theErrorType,
        SubscriberImportCounter theParent
    ) {
        super ( theParent );

        mErrorType=theErrorType;
    }

    @Deprecated
    protected SubscriberImportErrorCounter (
        SubscriberImportErrorCounter theSource,
        SubscriberImportCounter theParent,
        Vector<SubscriberImportCounter> theChildren
    ) {
        super (
            theSource,
            theParent,
            theChildren
        );

        mErrorType=theSource.mErrorType;
    }
}
