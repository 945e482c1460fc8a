/*
 * Keeps the recipients of a mail job that are defined by a target group: the target group
 * definition, its sequence number and timestamp, plus an inner Recipients object whose concrete
 * type matches the kind of target group. Reads such as headers, source and tracking support come
 * from the target group, while completeness, validation and source-job lookups are passed to the
 * inner recipients. beanToModel is the single path that installs a new target group: it rejects
 * stale forms, swaps the inner recipients when the form's type changes, and moves persistent
 * references from the old group to the new one. Mutators take this object's Sync write lock, and
 * modelToBean takes its read lock. The inner recipients are transient: serialization writes them
 * inline into job archive streams and otherwise keeps them in the ZX store under the job's key
 * plus the "-TG" suffix.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.JobArchiveInputStream;
import com.mitevik.lui.model.MailJobArchiveOutputStream;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.v06.ExternalOnDemandDeliveryAction;
import com.mitevik.lui.model.v06.ZOnDemandDeliverySettings;
import com.mitevik.lui.recipients.form.RecipientsForm;
import com.mitevik.lui.recipients.form.TargetGroupCSVRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDBListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDatasetMembersRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupHostedRecipientListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupListservListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupListservSelectRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSourceJobInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupCSV;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDBList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservSelect;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

/**
 * TargetGroupRecipients
 *
 * Recipients based on a target group
 */
public class TargetGroupRecipients extends Recipients {
    /** Suffix added to mail job ID to compute datastore ID for target group */
    public static final String TARGET_GROUP_SUFFIX = "-TG";

    /**
     * Fixed so that instances already serialized into the ZX store or into archives still
     * deserialize; changing it makes those old streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = -7809196147554201896L;

    //// The lock protecting all members is the lock of the Recipients object

    /** Sequential number of the target group */
    private volatile String mTargetGroupSeqNo;

    /** The target group definition */
    private volatile TargetGroup mTargetGroup;

    /** Timestamp of last modification of the target group */
    private volatile long mTargetGroupTimestamp;


    /** Inner recipients matching the type of the target group */
    private transient volatile Recipients mRecipients;

    /**
     * Constructor
     *
     * @param pMyJob    Job to which the recipients belong
     */
    public TargetGroupRecipients(MailJob pMyJob) {
        super(pMyJob);
    }

    /**
     * Constructor to create target group recipients based on dataset members
     *
     * @param pMyJob    Job to which the recipients belong
     * @param pDataset  Dataset members to be used as recipients
     */
    public TargetGroupRecipients(MailJob pMyJob, ListContainer pDataset, @Nullable CacheScope pCacheScope, ResourceBundle pBundle) throws InternalServerException {
        // Builds the recipients for a job that sends to dataset members by filling in a
        // TargetGroupRecipientsForm and feeding it to beanToModel, just as a submitted form would
        // be.
        this(pMyJob);

        try {
            // The details form gets a null session because no HTTP request is involved here.
            TargetGroupDetailsForm details = new TargetGroupDatasetMembersRecipientsDetailsForm(null);

            // find my last version if it exists
            RecipientsBase prevRecipients = pMyJob.getmOuterRecipients();
            // The job's current outer recipients count as a previous version only if they are
            // target-group recipients; any other type leaves all three previous values null.
            TargetGroupRecipients prevTargetGroupRecipients =
                    prevRecipients instanceof TargetGroupRecipients ?
                    (TargetGroupRecipients)prevRecipients :
                    null;
            TargetGroup prevTargetGroup =
                    prevTargetGroupRecipients != null ?
                    prevTargetGroupRecipients.getmTargetGroup() :
                    null;
            String prevSeqNo =
                    prevTargetGroupRecipients != null ?
                    prevTargetGroupRecipients.getmTargetGroupSeqNo() :
                    null;

            TargetGroup targetGroup;
            // instanceof is false for null, so a first-time job and a previous group of another
            // kind both take the first branch, and a freshly drawn sequence number replaces
            // prevSeqNo.
            if (!(prevTargetGroup instanceof TargetGroupDatasetMembers)) {
                // no valid previous target group found, create new
                targetGroup = pDataset.prepareSimpleSendTargetGroup();
                prevSeqNo = LUIMain.getTargetGroupCache().mSeqNoSynchronizer.getNextSeqNo();
            } else {
                // previous target group found, update its definition
                targetGroup = (TargetGroup)prevTargetGroup.clone();
                pDataset.updateSimpleSendTargetGroup((TargetGroupDatasetMembers)targetGroup);
            }

            // set name and description
            GeneralInfo ginf = targetGroup.getmGeneralInfo();
            // The name comes from the resource bundle, and the description is a bundle pattern
            // formatted with the dataset's name as its only argument.
            ginf.setmName(
                    pBundle.getString("hosted/customization/customizationOverview.msg.welcomeMailJobTargetGroupName"));
            ginf.setmDescription(
                    Util.format(
                            pBundle,
                            "hosted/customization/customizationOverview.msg.welcomeMailJobTargetGroupDescription",
                            new Object[] { pDataset.getmName() }
                    )
            );

            details.setmTargetGroup(targetGroup);

            // prepare the instance and call its beanToModel
            TargetGroupRecipientsForm tgForm = new TargetGroupRecipientsForm(null);
            // When an existing group is updated, its old sequence number is kept, so the group
            // keeps its identity across rebuilds.
            tgForm.setmTargetGroupSeqNo(prevSeqNo);
            tgForm.setmTargetGroupDetails(details);
            tgForm.setmTargetGroupTimestamp(System.currentTimeMillis());

            // The details are a dataset-members form, so beanToModel installs a
            // DatasetMembersRecipients as inner recipients unless one is already present, and it
            // adopts a clone of targetGroup as mTargetGroup.
            this.beanToModel(tgForm, pCacheScope, false);

            // copy on-demand settings from previous recipients or create new ones
            Recipients goodRecipients = getmInnerRecipients();
            // The previous inner recipients' on-demand settings are reused when present, so the
            // action registered earlier stays in effect; a new ExternalOnDemandDeliveryAction for
            // this job is registered only when there are none.
            ZOnDemandDeliverySettings onDemand = prevTargetGroupRecipients == null ? null :
                prevTargetGroupRecipients.getmInnerRecipients().getmOnDemandDeliverySettings();
            if (onDemand == null) {
                onDemand = new ZOnDemandDeliverySettings(
                    ExternallyTriggeredAction.registerAction(new ExternalOnDemandDeliveryAction(pMyJob), null),
                    true
                );
            }
            // On-demand delivery is switched on in both the details' source and the inner
            // recipients' source; both casts expect a SimpleHostedRecipientsSource.
            goodRecipients.setmOnDemandDeliverySettings(onDemand);
            ((SimpleHostedRecipientsSource)details.getSource()).setOnDemandDeliveryEnabled(true);
            ((SimpleHostedRecipientsSource)goodRecipients.getmSource()).setOnDemandDeliveryEnabled(true);
        }
        catch (ActionFormModelBase.ModelExternallyModifiedException e) {
            // Both checked failures are reported as an InternalServerException with the same
            // message and keep the cause.
            throw new InternalServerException("Unable to prepare welcome email job's recipients", e);
        }
        catch (ZXObjectStoreException e) {
            throw new InternalServerException("Unable to prepare welcome email job's recipients", e);
        }
    }

    /**
     * Callers must already hold the write lock. DBListRecipients serves as the empty default type,
     * the same one resetAfterValidationError installs.
     */
    private void initEmptyInnerRecipients() {
        assert(Sync.hasWriteLock(this));
        // create empty inner recipients
        mRecipients = new DBListRecipients(mMyJob);
    }

    /**
     * Append the part of the log message describing these recipients.
     *
     * @return the passed-in StringBuilder, useful for call chaining
     */
    @Override
    public StringBuilder appendLogMessagePart(StringBuilder pSB) {
        // Example: name "News" with description "Weekly" appends ` (target group: News,
        // "Weekly")`; an empty description, or one equal to the name, appends only ` (target
        // group: News)`. Nothing is appended when there is no target group or no general info.
        super.appendLogMessagePart(pSB);
        TargetGroup tg = getmTargetGroup();
        if (tg!=null && tg.getmGeneralInfo()!=null) {
            pSB.append(" (target group: ");
            String name = tg.getmGeneralInfo().getmName();
            pSB.append(name);
            String desc = tg.getmGeneralInfo().getmDescription();
            if (desc!=null && !desc.isEmpty() && !name.equals(desc)) {
                pSB.append(", \"");
                pSB.append(desc);
                pSB.append("\")");
            } else {
                pSB.append(')');
            }
        }
        return pSB;
    }

    // Serialization methods to store inner recipients as ZX-object
    /**
     * Store the mRecipients object
     */
    private void writeObject(ObjectOutputStream pOut) throws IOException {
        // write JavaBean parts
        pOut.defaultWriteObject();
        // store recipients
        try {
            // Inner recipients are transient and saved separately. Archive streams get them
            // inline; any other stream stores them in the ZX store under the store ID plus "-TG".
            // With no inner recipients, a normal store deletes any stale stored copy, while an
            // archive records a null entry in their place.
            if (mRecipients!=null) {
                if (pOut instanceof MailJobArchiveOutputStream)
                    mRecipients.writeToArchive((MailJobArchiveOutputStream)pOut);
                else
                    mRecipients.store(mStoreID, mStoreID+TARGET_GROUP_SUFFIX);
            } else if (pOut instanceof MailJobArchiveOutputStream) {
                // no recipients -> null entry, as readObject always reads one object
                pOut.writeObject(null);
            } else {
                // no recipients to store -> remove old stored version if any
                LUIMain.getStore().delete("it.Recipients."+mStoreID+TARGET_GROUP_SUFFIX);
            }
        }
        catch (ZXObjectStoreException e) {
            // writeObject may only throw IOException, so store failures are wrapped and keep their
            // cause.
            throw new IOException(e);
        }
    }


    @Override
    public void cleanupForDataProtection() throws InternalServerException {
        // A CSV group always has its data cleaned. A hosted-list group is marked incomplete only
        // when its source reports that cleanup was needed. A CSV source that is just-in-time stays
        // complete.
        if (mTargetGroup instanceof TargetGroupCSV) {
            ((TargetGroupCSV)mTargetGroup).cleanupForDataProtection(true);
            // only sources that are not just-in-time become incomplete
            if (!mTargetGroup.getSource().isJustInTime())
                setmComplete(false);
        } else if ((mTargetGroup instanceof TargetGroupHostedRecipientList) &&
                   ((HostedRecipientListSource)mTargetGroup.getSource()).checkIfDataProtectionCleanupNeededAndCleanupIfNecessary()) {
            setmComplete(false);
        }
        // After the target group, the inner recipients clean up their own data. setModified then
        // flags the object so the reduced state gets stored.
        mRecipients.cleanupForDataProtection();
        setModified();
    }


    @Override
    public void cleanupAfterCopy() throws ZXObjectStoreException, InternalServerException {
        // A copied job takes its own persistent reference on the CSV or hosted-list data, so the
        // copy and the original each hold one; release drops it again.
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            if (mTargetGroup instanceof TargetGroupCSV) {
                ((TargetGroupCSV)mTargetGroup).lockPersistentRef();
            } else if (mTargetGroup instanceof TargetGroupHostedRecipientList) {
                ((HostedRecipientListSource)mTargetGroup.getSource()).lockPersistentRef();
            }
            mRecipients.cleanupAfterCopy();
        }
    }


    @Override
    public void release(Vector<ReleaseDemander> pDemanders, String pReason) throws InternalServerException {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            // The persistent reference is released first, then the stored inner recipients under
            // the job ID plus suffix are deleted, and only then does the superclass release run.
            if (mTargetGroup instanceof TargetGroupCSV) {
                ((TargetGroupCSV)mTargetGroup).releasePersistentRef();
            } else if (mTargetGroup instanceof TargetGroupHostedRecipientList) {
                ((HostedRecipientListSource)mTargetGroup.getSource()).releasePersistentRef();
            }

            // delete stored 'mRecipients' of target group
            String theID = mMyJob.getmID() + TARGET_GROUP_SUFFIX;

            try {
                LUIMain.getStore().delete("it.Recipients."+theID);
            } catch (Exception exc) {
                // Delete failures surface only as an assertion error when assertions are enabled;
                // otherwise they are ignored and release goes on to the superclass.
                assert false : "This should never happen!: " + exc;
            }
            super.release(pDemanders, pReason);
        }
    }

    /**
     * Read the mRecipients object
     */
    private void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException {
        // read JavaBean parts
        pIn.defaultReadObject();
        // restore recipients
        try {
            // Mirrors writeObject: an archive stream holds exactly one inline object, possibly
            // null, and any other stream loads the inner recipients from the store by the job ID
            // plus suffix.
            if (pIn instanceof JobArchiveInputStream)
                mRecipients = (Recipients)pIn.readObject();
            else
                mRecipients = (Recipients)LUIMain.getStore().get("it.Recipients."+mMyJob.getmID()+TARGET_GROUP_SUFFIX);
        }
        catch(ZXObjectStoreException e) {
            // Store failures are wrapped in IOException, the only checked type readObject may
            // throw besides ClassNotFoundException.
            throw new IOException(e);
        }
    }


    @Override
    public boolean ismComplete() {
        // Completeness is taken entirely from the inner recipients.
        return mRecipients.ismComplete();
    }


    @Override
    public boolean isTrackingTypeSupported(TrackingType pType) {
        // Whether a tracking type can be used depends only on the target group definition.
        return mTargetGroup.isTrackingTypeSupported(pType);
    }


    @Override
    public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateAndPrepareForSending(User pRequester,
                                                                                             boolean pOfflineInvocation)
            throws InternalServerException, ValidateBeforeSendingException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException {
        // The whole delegated validation runs under this object's write lock, so it cannot overlap
        // beanToModel, a reset or a source-job replacement.
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            return mRecipients.validateAndPrepareForSending(pRequester, pOfflineInvocation);
        }
    }


    /**
     * Reset after validation error
     */
    public void resetAfterValidationError() throws InternalServerException {
        // Returns the object to an empty state after failed validation: the persistent reference
        // is dropped, all target-group fields are cleared, and a fresh empty DBListRecipients
        // replaces the inner recipients.
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            // reset target group
            if (mTargetGroup instanceof TargetGroupCSV) {
                ((TargetGroupCSV)mTargetGroup).releasePersistentRef();
            } else if (mTargetGroup instanceof TargetGroupHostedRecipientList) {
                ((HostedRecipientListSource)mTargetGroup.getSource()).releasePersistentRef();
            }
            mTargetGroupSeqNo = null;
            mTargetGroup = null;
            mTargetGroupTimestamp = 0;
            mRecipients = new DBListRecipients(mMyJob);
            mIsModified = true;

            // store reset data
            try {
                // Storing at once makes the persisted copy match the reset state, including the
                // new empty inner recipients written under the suffixed key.
                store();
            } catch (ZXObjectStoreException e) {
                throw new InternalServerException("Unable to store target group recipients after reset", e);
            }
        }
    }


    @Override
    public void modelToBean(ActionForm pForm) throws InternalServerException {
        // Fills the form under the read lock. A details form is created only when a target group
        // exists; otherwise only the superclass fields are filled.
        try (Sync.Lock l = Sync.getReadLock(this)) {
            // delegate to my target group
            TargetGroupRecipientsForm tgForm = (TargetGroupRecipientsForm)pForm;
            TargetGroupDetailsForm details = null;
            HttpSession session = tgForm.getmSession();

            if (mTargetGroup != null) {
                // Each target group subtype maps to its own details form. The hosted-list and
                // dataset-members forms are the only ones that get the HTTP session.
                if (mTargetGroup instanceof TargetGroupDBList)
                    details = new TargetGroupDBListRecipientsDetailsForm();
                else if (mTargetGroup instanceof TargetGroupCSV)
                    details = new TargetGroupCSVRecipientsDetailsForm();
                else if (mTargetGroup instanceof TargetGroupListservList)
                    details = new TargetGroupListservListRecipientsDetailsForm();
                else if (mTargetGroup instanceof TargetGroupListservSelect)
                    details = new TargetGroupListservSelectRecipientsDetailsForm();
                else if (mTargetGroup instanceof TargetGroupHostedRecipientList)
                    details = new TargetGroupHostedRecipientListRecipientsDetailsForm(session);
                else if (mTargetGroup instanceof TargetGroupDatasetMembers) {
                    details = new TargetGroupDatasetMembersRecipientsDetailsForm(session);
                }
                // A target group of any type not listed leaves details null, which this check
                // catches only when assertions are enabled.
                assert(details!=null);

                // set the target group, recipients info will be derived from mRecipients->details
                details.setmTargetGroup(mTargetGroup);

                // insert into form
                tgForm.setmTargetGroupDetails(details);

                // call modelToBean for inner recipients
                if (mRecipients != null)
                    mRecipients.modelToBean(details);
            }

            // call super modelToBean
            super.modelToBean(pForm);
        }
    }

    @Override
    public Headers getmHeaders() {
        // The volatile field is read once, so the null check and the call use the same object even
        // without the lock.
        TargetGroup targetGroup = mTargetGroup;
        if (targetGroup != null) {
            return targetGroup.getmHeaders();
        }
        return null;
    }

    /**
     * Headers can only change through the target group installed by beanToModel.
     */
    @Override
    public void setmHeaders(Headers pHeaders) {
        // empty - target group has its own Headers, forbid change here
    }

    @Override
    public void replaceSourceJob(String pOldSourceID, MailJob pNewSource, CacheScope pCacheScope) throws InternalServerException {
        // Source-job references can live in two places, and both are updated under the write lock:
        // the source-job info inside a condition-tree parameter list, and the inner recipients.
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            // check for source job information retained within target group
            TargetGroupWithParameters tgp =
                    mTargetGroup instanceof TargetGroupWithParameters ?
                    (TargetGroupWithParameters)mTargetGroup :
                    null;
            // Any target group without parameters, or with parameter settings of another type,
            // skips the first replacement.
            TargetGroupParameterSettings pSettings = tgp != null ? tgp.getmParameterSettings() : null;
            if(pSettings instanceof HostedRecipientConditionTreeParameterList) {
                HostedRecipientConditionSourceJobInfo sjInfo =
                        ((HostedRecipientConditionTreeParameterList)pSettings).getmSourceJobInfo();
                if (sjInfo!=null)
                    sjInfo.replaceSourceJob(pOldSourceID, pNewSource);
            }
            // check for sending job ID remembered by inner Recipients
            if (mRecipients != null)
                mRecipients.replaceSourceJob(pOldSourceID, pNewSource, pCacheScope);
        }
    }

    @Override
    public Collection<String> getSourceJobIDs(@Nullable CacheScope pCacheScope) throws SQLException, InternalServerException {
        // Without inner recipients the result is null, not an empty collection.
        Recipients recipients = mRecipients;
        return recipients == null ? null : recipients.getSourceJobIDs(pCacheScope);
    }

    @Override
    public RecipientsSource getmSource() {
        // Reads the volatile field once. The source is null when no target group is set, for
        // example after a reset.
        TargetGroup targetGroup = mTargetGroup;
        if (targetGroup != null) {
            return targetGroup.getSource();
        }
        return null;
    }

    @Override
    public void beanToModel(ActionForm pForm, @Nullable CacheScope pCacheScope, boolean pCreateOnly) throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            // Optimistic check: a form read at timestamp 1000 against a model changed at 1500 is
            // rejected, and the form is given 1500, so a resubmission after reloading passes this
            // check.
            if (((RecipientsForm)pForm).getmModificationTimestamp() < getmModificationTimestamp()) {
                // object changed externally, do not overwrite the changes
                ((RecipientsForm)pForm).setmModificationTimestamp(getmModificationTimestamp());
                throw new ActionFormModelBase.ModelExternallyModifiedException("recipients.err.externallyModified");
            }

            // check whether we should translate this form into this model
            if (!isFormOfModelRecipientsType(pForm, pCacheScope)) {
                // Returns without changing anything when the form describes another recipients
                // type.
                return;
            }

            // delegate to my target group
            TargetGroupDetailsForm details = ((TargetGroupRecipientsForm)pForm).getmTargetGroupDetails();

            // if the recipients type has changed, we need to replace the recipients
            Recipients newRecipients = null;
            // Each details form type expects one inner recipients class. When the current inner
            // recipients already have that class, newRecipients stays null and the existing
            // object, with its state, is updated in place.
            if (details instanceof TargetGroupDBListRecipientsDetailsForm
                    && !(mRecipients instanceof DBListRecipients)) {
                // expect DBListRecipients
                newRecipients = new DBListRecipients(mMyJob);
            } else if (details instanceof TargetGroupListservSelectRecipientsDetailsForm
                    && !(mRecipients instanceof ListservSelectRecipients)) {
                // expect ListservSelectRecipients
                newRecipients = new ListservSelectRecipients(mMyJob);
            } else if (details instanceof TargetGroupCSVRecipientsDetailsForm
                    && !(mRecipients instanceof CSVListRecipients)) {
                // expect CSVListRecipients
                newRecipients = new CSVListRecipients(mMyJob);
            } else if (details instanceof TargetGroupListservListRecipientsDetailsForm
                    && !(mRecipients instanceof ListservListRecipients)) {
                // expect ListservListRecipients
                newRecipients = new ListservListRecipients(mMyJob);
            } else if (details instanceof TargetGroupHostedRecipientListRecipientsDetailsForm
                    && !(mRecipients instanceof HostedRecipientListRecipients)) {
                // expect HostedRecipientListRecipients
                newRecipients = new HostedRecipientListRecipients(mMyJob);
            } else if (details instanceof TargetGroupDatasetMembersRecipientsDetailsForm
                    && !(mRecipients instanceof DatasetMembersRecipients)) {
                // expect DatasetMembersRecipients
                newRecipients = new DatasetMembersRecipients(mMyJob);
            }

            if (newRecipients != null) {
                // release previous before it gets overwritten in ZX-store
                if (mRecipients != null) {
                    // The old inner recipients are released with this job as demander and the
                    // store key as reason, before the new ones later write to that same store
                    // entry.
                    Vector<ReleaseDemander> demanders = new Vector<ReleaseDemander>();
                    demanders.add(mMyJob);
                    mRecipients.release(demanders, "it.Recipients."+mMyJob.getmID()+TARGET_GROUP_SUFFIX);
                }
                // insert new instead
                mRecipients = newRecipients;
            }

            // lock the new target group's persistent reference before releasing the old one
            TargetGroup pLastTargetGroup = details.getmTargetGroup();
            // If the old and new groups share the same stored data, taking the new reference first
            // means the data is never left without a reference in between.
            if (pLastTargetGroup instanceof TargetGroupCSV) {
                ((TargetGroupCSV)pLastTargetGroup).lockPersistentRef();
            } else if (pLastTargetGroup instanceof TargetGroupHostedRecipientList) {
                ((HostedRecipientListSource)pLastTargetGroup.getSource()).lockPersistentRef();
            }

            if (mTargetGroup instanceof TargetGroupCSV) {
                ((TargetGroupCSV)mTargetGroup).releasePersistentRef();
            } else if (mTargetGroup instanceof TargetGroupHostedRecipientList) {
                ((HostedRecipientListSource)mTargetGroup.getSource()).releasePersistentRef();
            }
            // The model keeps the object returned by clone, not the form's own target group
            // object. A null form group clears mTargetGroup.
            mTargetGroup = pLastTargetGroup == null ? null : (TargetGroup)pLastTargetGroup.clone();
            
            // refresh modification timestamp in target group details:
            details.setmModificationTimestamp(getmModificationTimestamp());

            // transfer the details into the inner recipients
            mRecipients.beanToModel(details, pCacheScope, false);

            // mark inner recipients and this object as modified
            mRecipients.setModified();
            // The modified flag is set after the inner recipients have taken the details, so the
            // next store persists both objects together.
            mIsModified = true;

            // update the properties of this object from the form
            super.beanToModel(pForm, pCacheScope, true);
        }
    }

    //--------------------------------------------------------------------------
    //  PROPERTIES
    //--------------------------------------------------------------------------

    /**
     * Accessor for inner object recipients
     */
    public Recipients getmInnerRecipients() {
        // Null on an instance made with the single-argument constructor until beanToModel installs
        // inner recipients.
        return mRecipients;
    }


    public String getmTargetGroupSeqNo() {
        return mTargetGroupSeqNo;
    }
    private void setmTargetGroupSeqNo(String mTargetGroupSeqNo) {
        // Callers must hold the write lock; this is checked only when assertions are enabled.
        assert(Sync.hasWriteLock(this));
        this.mTargetGroupSeqNo = mTargetGroupSeqNo;
    }

    public long getmTargetGroupTimestamp() {
        // Zero after resetAfterValidationError.
        return mTargetGroupTimestamp;
    }
    private void setmTargetGroupTimestamp(long mTargetGroupTimestamp) {
        // Same write-lock precondition as the sequence-number setter.
        assert(Sync.hasWriteLock(this));
        this.mTargetGroupTimestamp = mTargetGroupTimestamp;
    }

    public TargetGroup getmTargetGroup() {
        // Read without the lock. It is null before the first beanToModel and after a reset, so
        // callers must handle null.
        return mTargetGroup;
    }
}
