/*
 * Counter labelled with a SubscriberImportRowErrorType; the public constructor registers it with
 * its parent, and the copy constructor does not.
 */
package com.mitevik.lui.hosted.model.it030;

import java.util.Vector;

public class SubscriberImportRowErrorCounter
    extends SubscriberImportCounter {

    static final private long serialVersionUID = 6545496420219207061L;

    final public SubscriberImportRowErrorType mErrorType;

    public SubscriberImportRowErrorCounter(
        SubscriberImportRowErrorType theErrorType,
        SubscriberImportCounter theParent
    ) {
        super(theParent);

        mErrorType=theErrorType;
    }

    protected SubscriberImportRowErrorCounter(
        SubscriberImportRowErrorCounter theSource,
        SubscriberImportCounter theParent,
        Vector<SubscriberImportCounter> theChildren
    ) {
        super(
            theSource,
            theParent,
            theChildren
        );

        mErrorType=theSource.mErrorType;
    }

    @Override
    public SubscriberImportRowErrorCounter clone() {
        // The copy shares this counter's parent and child objects but is never registered, so the
        // parent's getChildren does not include it.
        return new SubscriberImportRowErrorCounter(
            this,
            mParent,
            mChildren
        );
    }
}
