/*
 * Exists only for deserialization: readResolve replaces every deserialized instance with a fresh
 * CSVListRecipients bound to the same job, so no CopyRecipients object outlives reading. The
 * remaining overrides report it incomplete, ignore source-job replacement and name no source jobs.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;

import java.io.ObjectStreamException;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Deprecated helper class for deserializing objects written before.
 * It deserializes into CSVListRecipients.
 */
@Deprecated
public class CopyRecipients
    extends RecipientsBase {

    static final long serialVersionUID = 517650624141917628L;

    public CopyRecipients(MailJob aJob) {
        super(aJob);
    }

    /**
     * Deserializes existing objects as CSV recipients.
     */
    private
    Object
    readResolve()
        throws ObjectStreamException {

        // Only the job carries over; the replacement starts with an empty CSV file and fresh
        // headers.
        return new CSVListRecipients(mMyJob);
    }

    @Override
    public boolean ismComplete() {
        return false;
    }

    @Override
    public void replaceSourceJob(String aOldID, MailJob aNewJob, CacheScope aScope) {
        // Does nothing
    }

    @Override
    public @Nullable
    Collection<String> getSourceJobIDs(@Nullable CacheScope aScope)
        throws SQLException, InternalServerException
    {
        return null;
    }
}
