package com.mitevik.lui.form;

import com.mitevik.lui.recipients.model.it019.ListHeaders;

/**
 * Interface to be implemented by Forms that carry list headers.
 */
public interface FormWithListHeaders
{
    /**
     * Lets shared code read the headers from any form that carries them, without knowing the
     * concrete form class.
     */
    public ListHeaders getmListHeaders();
}
