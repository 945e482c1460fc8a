package com.mitevik.lui.recipients.model.it019;

/**
 * Interface for a recipient provider that can handle staggered (delayed) sending.
 *
 */
public interface StaggerableRecipients
{
    /**
     * @return Returns mStaggeredSendingSettings.
     */
    public ZStaggeredSendingSettings getmStaggeredSendingSettings();
    
}
