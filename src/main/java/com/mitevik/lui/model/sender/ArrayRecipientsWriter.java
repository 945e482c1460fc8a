/*
 * Writes a fixed array of addresses as one distribution part, then a To: header part, and returns
 * the matching DISTRIBUTE command.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;

import java.io.IOException;

public class ArrayRecipientsWriter
        extends RecipientsWriterBase
{

    private String[] mRecipients;
    
    
    public ArrayRecipientsWriter(MailJobSender mySender, SendableMailData sendable, String[] recipients, User sendAuthorizer, boolean forDKIM)
    {
        super(mySender, sendable, sendAuthorizer, forDKIM, false);
        mRecipients = recipients;
    }

    @Override
    protected RecipientsBase getRecipientsForDKIMValidate()
    {
        // DKIM validation over recipients is not offered for a plain address array.
        throw new UnsupportedOperationException();
    }

    @Override
    public String writeRecipientsDD(Integer forListID) throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, IOException
    {
        startNewDDPart(null);
        // Each address becomes one line ending in PROBE; an empty array still yields a finished,
        // registered part.
        for (String recipient : mRecipients)
        {
            writeToDDAsISO1(recipient, false);
            writeToDDAsISO1(" PROBE", true);
        }
        mDDIdentifiersTO.add(finishDDPart());
        startNewDDPart(null);
        writeToDDAsISO1("To: &*TO;", true);
        
        // The command is always MAIL-MERGE in the foreground, with no DKIM flag; POOL and AV are
        // appended only when set.
        return "DISTRIBUTE MAIL-MERGE MAESTRO=YES BACKGROUND=NO FROM=" + getDefaultBounceAddress()
            + (mUserHubSettings.getmPoolLetter() != null ? " POOL=" + mUserHubSettings.getmPoolLetter() : "")
            + (mDoAntiVirusCheck ? " AV=YES" : "");
    }

}
