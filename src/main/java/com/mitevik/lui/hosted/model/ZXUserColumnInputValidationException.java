package com.mitevik.lui.hosted.model;

/**
 * Exception generated if the data posted for subscriptions contains a semantic error.
 */
public class ZXUserColumnInputValidationException extends Exception
{
    public final SubscriberInputError mError;

    /**
     * No message or cause reaches Exception; the detail is carried only by mError.
     */
    public ZXUserColumnInputValidationException(SubscriberInputError pError)
    {
        mError = pError;
    }

}
