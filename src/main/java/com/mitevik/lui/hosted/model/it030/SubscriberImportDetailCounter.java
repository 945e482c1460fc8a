/*
 * Counter labelled with a SubscriberImportDetailType. Its clone passes itself, its parent and its
 * current children to the copy constructor. The copy therefore starts with the same count, reports
 * to the same parent and holds a new vector of the same child objects, but it is not listed among
 * the parent's children.
 */
package com.mitevik.lui.hosted.model.it030;

import java.util.Vector;

public class SubscriberImportDetailCounter
    extends SubscriberImportCounter {

    static final private long serialVersionUID=-3496133523008606139L;

    final public SubscriberImportDetailType mDetailType;

    public SubscriberImportDetailCounter (
        SubscriberImportDetailType theDetailType,
        SubscriberImportCounter theParent
    ) {
        super ( theParent );

        mDetailType=theDetailType;
    }

    protected SubscriberImportDetailCounter (
        SubscriberImportDetailCounter theSource,
        SubscriberImportCounter theParent,
        Vector<SubscriberImportCounter> theChildren
    ) {
        super (
            theSource,
            theParent,
            theChildren
        );

        mDetailType=theSource.mDetailType;
    }

    @Override
    public SubscriberImportDetailCounter clone () {
        return new SubscriberImportDetailCounter (
            this,
            mParent,
            mChildren
        );
    }
}
