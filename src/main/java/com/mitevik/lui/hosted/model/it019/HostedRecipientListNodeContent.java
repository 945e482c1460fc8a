/*
 * Tree view node content for a recipient list, built from the it030 HostedRecipientList passed
 * unchanged to HostedListNodeContent.
 */
package com.mitevik.lui.hosted.model.it019;

/**
 * Tree view node content for HostedRecipientList
 */
@Deprecated
public class HostedRecipientListNodeContent extends HostedListNodeContent
{
	static final long serialVersionUID = -6078168454521177682L;

    public HostedRecipientListNodeContent(com.mitevik.lui.hosted.model.it030.HostedRecipientList aList)
    {
        super(aList);
    }
    
}
