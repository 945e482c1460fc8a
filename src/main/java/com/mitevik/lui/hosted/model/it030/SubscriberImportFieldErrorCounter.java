/*
 * Counter labelled with a field name and its UserColumnDataType; both are set once, and the copy
 * constructor carries them over unchanged.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lui.hosted.model.it019.UserColumnDataType;

import java.util.Vector;

public class SubscriberImportFieldErrorCounter
    extends SubscriberImportCounter {

    static final private long serialVersionUID=7743121057047062472L;

    final public String mFieldName;

    final public UserColumnDataType mFieldType;

    public SubscriberImportFieldErrorCounter (
        String theFieldName,
        UserColumnDataType theFieldType,
        SubscriberImportCounter theParent
    ) {
        super ( theParent );

        mFieldName=theFieldName;
        mFieldType=theFieldType;
    }

    protected SubscriberImportFieldErrorCounter (
        SubscriberImportFieldErrorCounter theSource,
        SubscriberImportCounter theParent,
        Vector<SubscriberImportCounter> theChildren
    ) {
        super (
            theSource,
            theParent,
            theChildren
        );

        mFieldName=theSource.mFieldName;
        mFieldType=theSource.mFieldType;
    }

    @Override
    public SubscriberImportFieldErrorCounter clone () {
        // The copy keeps this counter's count, its parent and its child objects in a new vector,
        // but it is not added to the parent's children. Its increases therefore reach the parent,
        // while the parent's getChildren does not return it.
        return new SubscriberImportFieldErrorCounter (
            this,
            mParent,
            mChildren
        );
    }
}
