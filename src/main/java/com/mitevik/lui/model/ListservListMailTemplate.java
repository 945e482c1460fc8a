/*
 * Immutable holder pairing a mail subject and body with a charset name, all set once by the
 * constructor as public final fields.
 */
package com.mitevik.lui.model;

public class ListservListMailTemplate
{
    public final String mSubject;
    public final String mCharset;
    public final String mBody;

    public ListservListMailTemplate(String mSubject, String mCharset, String mBody)
    {
        this.mSubject = mSubject;
        this.mCharset = mCharset;
        this.mBody = mBody;
    }
}
