/*
 * Adapts the standard-submit writer to a classic listserv list by passing the list recipients up
 * and building the list address.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;

public class ClassicListservListStandardSubmitRecipientsWriter
        extends ListservStandardSubmitRecipientsWriter
{

    public ClassicListservListStandardSubmitRecipientsWriter(MailJobSender mySender, SendableMailData sendable, ListservListRecipients recipients, User sendAuthorizer, boolean atLeastOneListExpandIncludesWarmedList)
    {
        super(mySender, sendable, sendAuthorizer, atLeastOneListExpandIncludesWarmedList, false, recipients);
    }

    @Override
    protected String getListAddress(CacheScope scope)
    {
        // Yields list name, @ and the external host of the user's send connection as converted by
        // getHostNameForEMailAddress, such as news@host.
        return ((ListservListRecipients)mRecipients).getmListservList().getmListservListName() + "@" + getHostNameForEMailAddress(mUserHubSettings.getSendConnection().mExternalHost);
    }
    
}
