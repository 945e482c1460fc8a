/*
 * Holds the recipients of an A/B split job whose addresses come from a database source instead of
 * another mail job. Writes to the source and to the last-used connection values assert that the
 * caller holds this object's write lock. createFinalRecipients builds recipients just in time in
 * three phases: it copies state under read locks, runs the query and duplicate elimination with no
 * locks held, then takes write locks to install and store the result. convertToV42 turns the
 * legacy SQL and LDAP members into the current source and connection values.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.function.RunnableXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.dataConversion.ToV42Converter;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;

import java.util.Collection;
import java.util.Date;

public class ABSplitDBListRecipients extends ABSplitListRecipients
{
    private static final long serialVersionUID = -4350026765765130928L;

    /**
     * A new instance starts with a JDBC source, so getmSource and getmExecuteTimestamp have a
     * source to work with before anything else is set.
     */
    private volatile DatabaseSource mDatabaseSource = new DatabaseSourceJDBC();
    
    /**
     * Refreshed from the settings cache, using the source's connection sequence number, after each
     * just-in-time recipient build. convertToV42 also sets it.
     */
    private volatile DatabaseConnectionSettings.Values mMostRecentlyUsedConnectionValues;

    //####################################################################################
    //# legacy members, only read by convertToV42
    //#

    @Deprecated()
    private volatile SQLSourceDBList mSQLSourceDBList;
    
    /**
     * convertToV42 sets this and mSQLSourceDBList to null once their contents are converted.
     */
    @Deprecated()
    private volatile LDAPSource mLDAPSource;

    //#
    //#
    //####################################################################################
    
    
    public ABSplitDBListRecipients(ABSplitJob aiABJob)
    {
        super(aiABJob);
    }


    /**
     * In db/recipient scenario there is no sourceJob, hence nothing to replace
     */
    @Override
    public void replaceSourceJob(String sourceJobId, MailJob aiSourceJob, 
            CacheScope cacheScope)
    {
    }
    
    /**
     * In db/recipient scenario there is no sourceJob, hence null is returned
     */
    @Override
    @Nullable
    public Collection<String> getSourceJobIDs(@Nullable CacheScope scope) throws InternalServerException
    {
        return null;
    }

    @Override
    public RecipientsSource getmSource()
    {
        // Returns the same object as getmDatabaseSource, typed as the general recipients source.
        return mDatabaseSource;
    }


    public DatabaseSource getmDatabaseSource()
    {
        return mDatabaseSource;
    }

    private void setmDatabaseSource(DatabaseSource aiSource)
    {
        // The assertion only runs when assertions are enabled, but callers are expected to hold
        // this object's write lock either way.
        assert Sync.hasWriteLock(this);

        if (aiSource != null)
        {
            // The source is petrified before it is published through the volatile field. A null
            // source is stored without this step.
            aiSource.petrify();
        }

        mDatabaseSource = aiSource;
    }

    public DatabaseConnectionSettings.Values getmMostRecentlyUsedConnectionValues()
    {
        return mMostRecentlyUsedConnectionValues;
    }

    private void setmMostRecentlyUsedConnectionValues(DatabaseConnectionSettings.Values mmostRecentlyUsedConnectionValues)
    {
        assert Sync.hasWriteLock(this);

        mMostRecentlyUsedConnectionValues = mmostRecentlyUsedConnectionValues;
    }

    public Date getmExecuteTimestamp()
    {
        // The execution timestamp is kept by the source, not by this object.
        return mDatabaseSource.getExecuteTimestamp();
    }

    /**
     * The db/filter settings cannot be changed here, hence the resource is always
     * reported as unchanged.
     */
    @Override
    public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateBeforeSending(User user, boolean execute)
    {
        return new Pair<ExternalResourceVerificationResult, ZErrorInfo>(ExternalResourceVerificationResult.OK_UNCHANGED, null);
    }


    public void convertToV42(
            @Nullable CacheScope cacheScope,
            @Nullable RunnableXA callback
            ) throws InternalServerException
    {
        // The connection values are computed first because convertDatabaseConnection takes them as
        // its last argument.
        mMostRecentlyUsedConnectionValues = ToV42Converter.convertDatabaseConnectionValues(
                mSQLSourceDBList,
                mLDAPSource);

        // Passes null as the cache listener. Unlike the private setters, this assignment does not
        // assert a write lock.
        mDatabaseSource = ToV42Converter.convertDatabaseConnection(
                cacheScope,
                null, //cacheListener
                mSQLSourceDBList,
                mLDAPSource,
                mMostRecentlyUsedConnectionValues);

        // The legacy objects are not locked here; the references are simply dropped.
        mSQLSourceDBList = null;
        mLDAPSource = null;

        // The callback runs only after both new fields are set and the legacy references are
        // cleared.
        if (callback != null)
        {
            callback.run();
        }
    }


    @Override
    public void createFinalRecipients(@NotNull User user, boolean isFullDelivery) throws InternalServerException, MessageForUserException, ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException
    {
        ListRecipientsPLOContainer plo;
        String jobName;
        DuplicateEliminationDetails dups;
        DatabaseSource dbSource;
        ListHeaders aiListHeaders;
        try (
                Sync.Lock ABLock = Sync.getReadLock(mMyJob);
                Sync.Lock ABRecipLock = Sync.getReadLock(this);
                )
        {
            final PersistentLargeObject previousPlo = super.getmFinalRecipients();

            dbSource = mDatabaseSource;
            // Exits early if final recipients already exist or the source is not just-in-time. The
            // return still closes both read locks.
            if(   previousPlo != null
               || !dbSource.isJustInTime()
               )
            {
                return;
            }

            // The container holds a transient reference. It is released in the catch below if the
            // build fails, or right after being installed if it succeeds.
            plo = new ListRecipientsPLOContainer(getmRecipients());

            jobName = EMailNotifyLogger.getMessage(this, "");
            dups = getmDuplicateEliminationDetails();
            aiListHeaders = getmListHeaders();
        }

        // The extended-delivery flag is true only when a main job exists and its repeat type is
        // EXTENDED.
        final MailJob ABJob = mMyJob.getmMainJob();

        try
        {
            // The slow work runs with no locks held, using only the values copied under the read
            // locks above.
            DBListRecipients.createFinalRecipientsJustInTime(
                    user,
                    plo,
                    dbSource,
                    aiListHeaders,
                    jobName,
                    ABJob != null
                        && ABJob.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.EXTENDED
                    );

            LoginStatusProcessor.ZStandardServerStatus standardServerStatus = user.getStandardServerStatus();
            assert standardServerStatus != null;
            // Duplicates are removed only when the user's standard server reports support for
            // background distribution.
            if (standardServerStatus.mBackgroundDistributeSupported)
            {
                DBListRecipients.eliminateDuplicatesJustInTime(
                        plo,
                        dups,
                        aiListHeaders);
            }
        }
        catch (Throwable t)
        {
            // Drops the container's transient reference before rethrowing. The rethrow keeps the
            // method's declared exceptions because the try block throws only those.
            plo.releaseTransientRef();
            throw t;
        }
        
        // Write locks are taken in the order job, job recipients, this. The job is locked before
        // this, as in the read-lock block, and try-with-resources closes the locks in reverse
        // order.
        try (
                Sync.Lock ABLock = Sync.getWriteLock(mMyJob);
                Sync.Lock ABRecipLock = Sync.getWriteLock(mMyJob.getmRecipients());
                Sync.Lock thisLock = Sync.getWriteLock(this);
                )
        {
            setmRecipients(plo);
            plo.releaseTransientRef();

            // Uses mDatabaseSource as it is now under the write lock, not the copy taken for the
            // build.
            setmMostRecentlyUsedConnectionValues(LUIMain.getDatabaseConnectionSettingsCache().getConnectionValues(
                    user,
                    mDatabaseSource.getDatabaseConnectionSeqNo()));

            try
            {
                setModified();

                ABSplitRecipientsBase recipients = mMyJob.getmRecipients();
                // If the job's recipients object is a different object, it is marked modified and
                // stored for the user. Otherwise this object is stored under the job's ID.
                if (this != recipients)
                {
                    recipients.setModified();
                    recipients.store(user, true);
                }
                else
                {
                    store(mMyJob.getmID());
                }
            }
            catch (ZXObjectStoreException exc)
            {
                // A store failure is wrapped after the new recipients and connection values are
                // already set in memory.
                throw new InternalServerException("Error storing CSV recipients after determining just-in-time recipients", exc);
            }
        }
    }
}
