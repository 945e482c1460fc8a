/*
 * Builds and saves the final recipients of an A/B split job from a hosted recipient list or from
 * dataset members. Each overload first resolves its source and opens a filtered recipient iterator
 * under this object's read lock. It then sets merge info on this object and prepares lookup
 * statements. Next it turns the iterator, or a list importer's output, into a
 * PersistentLargeObject. Last, under write locks on the job and on this object, it sets the final
 * recipients and the rejection counts and calls store(). RecipientsIterator turns each filtered
 * recipient into a parsed row using the merge info and the shared lookup statements.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.HostedDataImportSettingsProvider;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.ABSplitHostedRecipientMergeInfo;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Extends Sync.ReadWriteTarget so an implementing object can itself be passed to Sync.getReadLock
 * and Sync.getWriteLock, as both default methods do.
 */
public interface ABSplitHostedObjectAwareRecipients extends Sync.ReadWriteTarget {

    public boolean hasRecipientNames(CacheScope contextEntity) ;
    public String getFullName(SendableRecipient recipient) ;

    public ABSplitJob getmMyJob();

    public HostedObjectRecipientsSource getSource();

    public void setMergeInfo(ABSplitHostedRecipientMergeInfo hostedMergeInfo);
    public ABSplitHostedRecipientMergeInfo getMergeInfo();

    public void setFinalRecipients(PersistentLargeObject plo) throws InternalServerException;

    public void store() throws InternalServerException;

    public void setRejectedRecipientsCount(RejectionReason rejectionReason, int rejectedRecipientsCount, User mUser);

    default public void createFinalHostedObjectRecipients(
        User user,
        final HostedRecipientListSource source,
        final StreamingConnectionWrapper conn,
        final boolean explicitTransaction
    )
        throws InternalServerException,
        ListRecipients.InvalidZeroRecipientsException,
        SourceOfFollowUpJobYetUndeliveredException,
        SourceOfFollowUpJobWasDeletedException,
        UrlRefNotFoundInSourceOfFollowUpJobException,
        TrackedLinkNotFoundInSourceOfFollowUpJobException,
        SourceOfFollowUpJobNotPersonallyTrackedException,
        SourceOfFollowUpJobNotSentToSameDatasetException
    {
        // Statements prepared from the merge info's lookup SQL are gathered here so the finally
        // block can close every one whether or not a later step throws. They are also handed to
        // RecipientsIterator, so they must stay open until the recipients object has been built.
        final Vector<PreparedStatement> lookupTablesStmts = new Vector<>();
        // Stays null on the importer path, so the finally block only closes an iterator that was
        // actually created.
        HostedRecipientsIterator hostedRecipients = null;
        try {
            HostedDataImportSettingsProvider importer = null;
            RecipientsIterator recipients = null;
            HostedListBase hostedList;
            // Only source resolution and iterator construction run under this object's read lock;
            // the lock is released before any recipient is read.
            try (final Sync.Lock lock = Sync.getReadLock(this)) {
                hostedList = source.getmHostedList(user);
                if (source.isListImporter()) {
                    // A reusable importer is looked up by its sequence number on the resolved
                    // hosted list and wins over the settings carried by the source itself. A null
                    // from either lookup ends in the "deleted unexpectedly" error below.
                    if(source.getReusableListImporterSettings() != null) {
                        importer = hostedList.getImporter(source.getReusableListImporterSettings().getImporterSeqNo());
                    }else{
                        importer = source.getListImportSettings();
                    }

                    if (importer == null) {
                        throw new ListRecipients.InvalidZeroRecipientsException("app.err.listImporterDeletedUnexpectedly");
                    }else if(!importer.isUsableForDelivery()){
                        throw new ListRecipients.InvalidZeroRecipientsException("app.err.listImporterNotAllowedForSending");
                    }
                } else {
                    Vector<SubscribersFilterCondition.CleanupAfterProcessingCallback> cleanupCallbacks = new Vector<SubscribersFilterCondition.CleanupAfterProcessingCallback>();
                    // The source iterator and the subscriber filter are given the same
                    // cleanupCallbacks vector, so callbacks registered by either end up in one
                    // collection.
                    hostedRecipients = new HostedRecipientsIterator(
                        new HostedObjectSourceRecipientsIterator(conn, source, null, user, null, null, -1, true, cleanupCallbacks, null),
                        HostedRecipientListSubscribersFilter.create(user, source, null, conn.asNonStreaming(), null, cleanupCallbacks, null, false)
                    );
                }
            } catch (ListContainer.DatasetNotFoundException | HostedListBase.ListNotFoundException | HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException ex) {
                // A missing dataset, list or source table all surface as the same zero-recipients
                // error for the user rather than as an internal failure.
                throw new ListRecipients.InvalidZeroRecipientsException("app.err.sendExceptionHostedRecipientListNotFound");
            } catch (SubscriberListSegment.SegmentNoLongerAvailableException ex) {
                throw new ListRecipients.InvalidZeroRecipientsException("app.err.sendExceptionSegmentNotFound");
            } catch(JobResponseRecipients.OriginalJobDeletedException e){
                // A deleted original job is not expected for this source and escalates to an Error
                // instead of a checked exception.
                throw new Error("Not supposed to happen");
            }

            // now prepare the missing information
            final ABSplitHostedRecipientMergeInfo hostedMergeInfo = new ABSplitHostedRecipientMergeInfo(hostedList, user, null);
            // Merge info is set on this object before any row is produced, because
            // RecipientsIterator builds every row from this same instance.
            this.setMergeInfo(hostedMergeInfo);
            Vector<String> lookupTableSqls = hostedMergeInfo.getmLookupTableSqls();
            // A null list means no lookup tables are needed and lookupTablesStmts stays empty.
            if (lookupTableSqls != null) {
                for (String lookupSql: lookupTableSqls) {
                    lookupTablesStmts.add(conn.prepareNonStreamingStatement(lookupSql));
                }
            }
            PersistentLargeObject recips;
            // On the importer path the importer supplies the recipients object directly, so
            // recipients stays null and no rejection counts are recorded later.
            if (importer != null) {
                try {
                    recips = importer.getImportedRecipientsForSending(hostedList, user, source);
                } catch (TriggerableAction.ActionNotExecutableException ane) {
                    // Both action failures and user-message failures become zero-recipients errors
                    // that keep their own message key and merge values.
                    throw new ListRecipients.InvalidZeroRecipientsException(ane.mErrorKey, ane.mErrorMergeValue);
                } catch (MessageForUserException mfue) {
                    throw new ListRecipients.InvalidZeroRecipientsException(mfue.getMessageKey(), mfue.getMergeValues());
                }
            } else {
                recipients = new RecipientsIterator(
                    hostedRecipients,
                    hostedMergeInfo,
                    lookupTablesStmts
                );
                try{
                    // Building the large object consumes the whole iterator here. With
                    // explicitTransaction the job creates it as a mixed final object; otherwise a
                    // standalone PersistentLargeObject is made from the iterator.
                    if(explicitTransaction) {
                        recips = this.getmMyJob().createMixedFinalPLO(recipients);
                    }else{
                        recips = new PersistentLargeObject(recipients, false);
                    }
                } catch (ExceptionAwareIterator.IteratorException | IOException | ZXObjectStoreException ex) {
                    throw new InternalServerException("Unable to prepare hosted list recipients", ex);
                }



            }
            // The job's write lock is taken before this object's, the same order as in the dataset
            // overload. Setting the final recipients, the rejection counts and calling store() all
            // happen under both locks.
            try(Sync.Lock lock= Sync.getWriteLock(getmMyJob()); Sync.Lock lock2 = Sync.getWriteLock(this);){
                this.setFinalRecipients(recips);
                if (recipients != null) {
                    // Counts are read only after recips has been built from the iterator, so they
                    // reflect the completed pass. Looping over RejectionReason.values() gives
                    // every reason a value.
                    for (RejectionReason rejectionReason: RejectionReason.values()) {
                        this.setRejectedRecipientsCount(rejectionReason, recipients.getRejectedRecipientsCount(rejectionReason), user);
                    }
                }
                this.store();
            }
        } catch (SQLException ex) {
            // SQL failures from preparing lookup statements or from constructing the iterators
            // become InternalServerException.
            throw new InternalServerException("Unable to prepare hosted list recipients", ex);
        } finally {
            // Cleanup runs on success and on every exception path. Close failures are swallowed so
            // they cannot replace the original exception or stop the remaining closes.
            for (PreparedStatement ps : lookupTablesStmts) {
                try {
                    ps.close();
                } catch (Exception ex) {
                    // close quietly
                }
            }
            if (hostedRecipients != null) {
                try {
                    hostedRecipients.close();
                } catch (Exception ex) {
                    //ignore
                }
            }
        }
    }

    /**
     * Turns each recipient from HostedRecipientsIterator into a ParsedRecipientRow through the
     * merge info, reusing the lookup statements for every row. An SQLException is rethrown as
     * IteratorException to fit the iterator interface.
     */
    class RecipientsIterator implements ExceptionAwareIterator<ParsedRecipientRow> {

        private final ABSplitHostedRecipientMergeInfo mSysColumnsInfo;
        private final HostedRecipientsIterator mRecipients;
        private final Vector<PreparedStatement> mStatements;

        public RecipientsIterator(
            HostedRecipientsIterator recipients,
            ABSplitHostedRecipientMergeInfo sysColumnsInfo,
            Vector<PreparedStatement> lookupTablesStmts
        ) {
            mRecipients= recipients;
            mSysColumnsInfo = sysColumnsInfo;
            mStatements = lookupTablesStmts;
        }

        @Override
        public boolean hasNext() throws IteratorException {
            return mRecipients.hasNext();
        }
        @Override
        public ParsedRecipientRow next() throws IteratorException {
            try {
                return mSysColumnsInfo.createRecipientRow(
                    mRecipients.next(),
                    mStatements
                );
            } catch (SQLException ex) {
                throw new IteratorException(ex);
            }
        }

        /**
         * Delegates to the wrapped iterator; both callers read it only after the iterator has been
         * consumed.
         */
        public int getRejectedRecipientsCount(RejectionReason rejectionReason) {
            return mRecipients.getRejectedRecipientsCount(rejectionReason);
        }

    }

    /**
     * Dataset variant of the list overload. It has no importer branch, so recipients always come
     * from a filtered iterator and rejection counts are always recorded.
     */
    default public void createFinalHostedObjectRecipients(
        User user,
        final DatasetMembersSource source,
        final StreamingConnectionWrapper conn,
        final boolean explicitTransaction
    )
        throws InternalServerException,
        ListRecipients.InvalidZeroRecipientsException,
        SourceOfFollowUpJobYetUndeliveredException,
        SourceOfFollowUpJobWasDeletedException,
        UrlRefNotFoundInSourceOfFollowUpJobException,
        TrackedLinkNotFoundInSourceOfFollowUpJobException,
        SourceOfFollowUpJobNotPersonallyTrackedException,
        SourceOfFollowUpJobNotSentToSameDatasetException
    {
        final Vector<PreparedStatement> lookupTablesStmts = new Vector<>();

        HostedRecipientsIterator hostedRecipients = null;
        try {
            ListContainer list;
            try (final Sync.Lock lock = Sync.getReadLock(this)) {
                list = source.getmListContainer(user);
                Vector<SubscribersFilterCondition.CleanupAfterProcessingCallback> cleanupCallbacks = new Vector<SubscribersFilterCondition.CleanupAfterProcessingCallback>();
                // Passing false for ignoreRecipientsSubscribedToAnyList, which is not
                // Boolean.TRUE, makes DatasetMembersFilter.create add the mail limit filter
                // whenever the dataset has it enabled. Send time, mail job and time zone settings
                // are passed as null.
                hostedRecipients = new HostedRecipientsIterator(
                    new HostedObjectSourceRecipientsIterator(conn, source, null, user, null, null, -1, true, cleanupCallbacks, null),
                    DatasetMembersFilter.create(user, source, null, conn.asNonStreaming(), false, cleanupCallbacks, null, null));
            }catch(JobResponseRecipients.OriginalJobDeletedException | HostedListBase.ListNotFoundException e){
                // Unlike the list overload, a missing list here escalates to Error just like a
                // deleted original job.
                throw new Error("Not supposed to happen");
            } catch (SQLException ex) {
                // SQL errors raised while opening the iterator are mapped here, inside the
                // read-locked block.
                throw new InternalServerException("Unable to prepare hosted list recipients", ex);
            }catch(SubscriberListSegment.SegmentNoLongerAvailableException e) {
                throw new ListRecipients.InvalidZeroRecipientsException("app.err.sendExceptionSegmentNotFound");
            }catch(HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException | ListContainer.DatasetNotFoundException datasetNotFoundException){
                // means dataset does not exist
                throw new ListRecipients.InvalidZeroRecipientsException("app.err.sendExceptionDatasetNotFound");
            }
            // now prepare the missing information
            final ABSplitHostedRecipientMergeInfo hostedMergeInfo = new ABSplitHostedRecipientMergeInfo(list, user, source);
            // Unlike the list overload, which passes null, this merge info is built with the
            // source.
            this.setMergeInfo(hostedMergeInfo);
            Vector<String> lookupTableSqls = hostedMergeInfo.getmLookupTableSqls();
            if (lookupTableSqls != null) {
                for (String lookupSql: lookupTableSqls) {
                    lookupTablesStmts.add(conn.prepareNonStreamingStatement(lookupSql));
                }
            }
            RecipientsIterator recipients = null;
            PersistentLargeObject recips;
            recipients = new RecipientsIterator(
                hostedRecipients,
                hostedMergeInfo,
                lookupTablesStmts
            );

            // Same choice as in the list overload: the job builds the object inside an explicit
            // transaction, otherwise a standalone PersistentLargeObject is built.
            try{
                if(explicitTransaction) {
                    recips = this.getmMyJob().createMixedFinalPLO(recipients);
                }else{
                    recips = new PersistentLargeObject(recipients, false);
                }
            } catch (ExceptionAwareIterator.IteratorException | IOException | ZXObjectStoreException ex) {
                throw new InternalServerException("Unable to prepare hosted list recipients", ex);
            }

            try(Sync.Lock lock= Sync.getWriteLock(getmMyJob()); Sync.Lock lock2 = Sync.getWriteLock(this);){
                this.setFinalRecipients(recips);
                // recipients is never null on this path, so the counts are set without the null
                // check used in the list overload.
                for (RejectionReason rejectionReason: RejectionReason.values()) {
                    this.setRejectedRecipientsCount(rejectionReason, recipients.getRejectedRecipientsCount(rejectionReason), user);
                }
                this.store();
            }
        } catch (SQLException ex) {
            throw new InternalServerException("Unable to prepare hosted list recipients", ex);
        } finally {
            // Same quiet cleanup as the list overload, so statements and the iterator are released
            // on every path.
            for (PreparedStatement ps : lookupTablesStmts) {
                try {
                    ps.close();
                } catch (Exception ex) {
                    // close quietly
                }
            }
            if (hostedRecipients != null) {
                try {
                    hostedRecipients.close();
                } catch (Exception ex) {
                    //ignore
                }
            }
        }
    }
}
