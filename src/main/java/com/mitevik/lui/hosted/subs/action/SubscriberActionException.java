/*
 * Checked exception that carries the MessageDetails for the message page an action should show
 * instead of its normal result.
 */
package com.mitevik.lui.hosted.subs.action;

public class SubscriberActionException
    extends Exception
{
    private final MessageDetails mMessageDetails; 
    
    public SubscriberActionException(
        MessageDetails.MessagePageWithBackURL requiredMessagePage, 
        String returnToAfterBackURL)
    {
        // Null is passed where other callers supply the message's String[] arguments.
        mMessageDetails = 
            new MessageDetails(
                requiredMessagePage, 
                null, 
                returnToAfterBackURL);
    }

    public SubscriberActionException(
        MessageDetails messageDetails)
    {
        mMessageDetails = messageDetails;
    }
    
    public MessageDetails getmMessageDetails()
    {
        return mMessageDetails;
    }
}
