package com.mitevik.lui.form;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ScheduleInfo;

import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean pre scheduling AB SPLIT jobov.
 *
 */
public class ABSplitJobScheduleInfoForm extends ScheduleInfoBaseForm {

    /** Nazov v kontexte */
    public static final String NAME = "abSplitJobScheduleInfoForm";

    // -- SPRAVANIE SA PRI ASYNC RIESENI --
    //
    // asynchronne riesenie sa koordinuje takto:
    // - povodny joby si pamata vo vlastnosti mMainJobID resp. mVariantJobID
    //   id mainMail resp. variantMail kt. bol editovany
    // - ak je v jobe editovany mainMail, tak mVariantJobsModificationTimestamps
    //   je null
    // - ak je v jobe editovany variantMail, tak mMainJobID je null
    // - ak je v jobe editovany cely job, tak oba tito atributy su null a hashtabulka
    //   mVariantJobsModificationTimestamps obsahuje info o vsetkych mailoch
    /** Hashtable obsahuje pre varintJobs : ID mailingu:timestam modelu */
    private Hashtable<String, Long> mVariantJobsModificationTimestamps;
    /** Main ID jobu - vyplnene metodou <code>modelToBeanForMainJob</code>*/
    private String mMainJobID;
    /** Variant ID jobu - vyplnene metodou <code>modelToBeanForOneVariantJob</code>*/
    private String mVariantJobID;

    public ABSplitJobScheduleInfoForm(HttpSession aSession) {
        super(aSession);
    }

    /**
     * Clears the variant state so isMainJobBeingHandled and validateJob treat the form as editing
     * the main job.
     */
    public void modelToBeanForMainJob(MailJob aMailJob) throws InternalServerException {

        mVariantJobID = null;
        mVariantJobsModificationTimestamps = null;
        try (Sync.Lock lLock = Sync.getReadLock(aMailJob)) {
            mMainJobID = aMailJob.getmID();
            ScheduleInfo lScheduleInfo = aMailJob.getmScheduleInfo();
            lScheduleInfo.modelToBean(this);
            // Content counts as static only when it holds no user drop-ins.
            setStaticContent(!aMailJob.getmContent().isUserDropInsPresent(true));
        }
    }

    /**
     * The bean is filled from the first variant only, but the timestamp of every variant is
     * recorded. Content is static only if no variant has user drop-ins. With no variants the bean
     * stays unfilled and the map stays empty.
     */
    public void modelToBeanForAllVariantJobs(ABSplitJob aABSplitJob) throws InternalServerException {

        ScheduleInfo lScheduleInfo;
        mMainJobID = null;
        mVariantJobID = null;
        mVariantJobsModificationTimestamps = new Hashtable<String, Long>();
        boolean dataInitialized = false;
        boolean staticContent = true;
        Iterator<MailJob> lVariantJobs = aABSplitJob.getVariantJobs();
        while (lVariantJobs.hasNext()) {
            MailJob lMailing = lVariantJobs.next();
            // Each variant is locked on its own, not the whole job at once.
            try (Sync.Lock lLock = Sync.getReadLock(lMailing)) {
                lScheduleInfo = lMailing.getmScheduleInfo();
                if (!dataInitialized) {
                    lScheduleInfo.modelToBean(this);
                    dataInitialized = true;
                }
                mVariantJobsModificationTimestamps.put(lMailing.getmID(), lScheduleInfo.getmModificationTimestamp());
                staticContent &= !lMailing.getmContent().isUserDropInsPresent(true);
            }
        }

        setStaticContent(staticContent);
    }

    /**
     * Inicializacia bean.
     * @param aMailJob job co ma mat bean naplneny
     */
    public void modelToBeanForOneVariantJob(MailJob aMailJob) throws InternalServerException {
        mMainJobID = null;
        mVariantJobsModificationTimestamps = null;
        try (Sync.Lock lLock = Sync.getReadLock(aMailJob)) {
            mVariantJobID = aMailJob.getmID();
            ScheduleInfo lScheduleInfo = aMailJob.getmScheduleInfo();
            lScheduleInfo.modelToBean(this);
            setStaticContent(!aMailJob.getmContent().isUserDropInsPresent(true));
        }
    }

    public void beanToModelForMainJob(MailJob aMailJob, User aUser, ActionMapping aMapping) throws InternalServerException,
            ActionFormModelBase.ModelExternallyModifiedException,
            ActionException {


        try (Sync.Lock lLock = Sync.getWriteLock(aMailJob)) {

            // Requires modelToBeanForMainJob to have run first. A different id means the form was
            // loaded for another mail, so the user is sent back to the summary.
            if (!mMainJobID.equals(aMailJob.getmID())) {
                throw new ActionException(
                    new ActionError("abSplitJobs/scheduleSending.err.abSplitJobExternallyModified"),
                    aMapping.findForward("abSplitJobSummary"));
            }

            aMailJob.getmScheduleInfo().beanToModel(this, aUser, true);
        }
    }

    /**
     * Runs in two passes. The first compares every variant with the stored timestamps and writes
     * nothing; the second writes each variant under its own write lock.
     */
    public void beanToModelForAllVariantJobs(ABSplitJob aABSplitJob, User aUser, ActionMapping aMapping) throws InternalServerException,
        ActionFormModelBase.ModelExternallyModifiedException,
        ActionException {

        Iterator<MailJob> lVariantJobs = aABSplitJob.getVariantJobs();
        ScheduleInfo lScheduleInfo;

        // ci sa niektory mail medzicasom zmenil
        boolean lThrowModelExternallyModifiedException = false;

        // zistenie modifikacnych casov vsetkych mailov
        Hashtable<String, Long> lVariantModificationTimestamps = new Hashtable<String, Long>();
        // Cloned so that removing matched ids leaves the stored map intact. Requires
        // modelToBeanForAllVariantJobs to have filled it.
        Hashtable<String, Long> lVariantStoredModificationTimestamps = (Hashtable<String, Long>) mVariantJobsModificationTimestamps.clone();

        Long lStoredTimestamp;
        long lCurrentTimestamp;
        while (lVariantJobs.hasNext()) {
            MailJob lMailing = lVariantJobs.next();
            lScheduleInfo = lMailing.getmScheduleInfo();
            lCurrentTimestamp = lScheduleInfo.getmModificationTimestamp();
            lVariantModificationTimestamps.put(lMailing.getmID(), lCurrentTimestamp);
            // Each match is removed, so any entries left after the loop belong to variants that no
            // longer exist.
            lStoredTimestamp = lVariantStoredModificationTimestamps.remove(lMailing.getmID());
            if (lStoredTimestamp == null) {
                // mail, ktory formular nepozna
                throw new ActionException(
                    new ActionError("abSplitJobs/scheduleSending.err.abSplitJobExternallyModified"),
                    aMapping.findForward("abSplitJobSummary"));
            }
            if (!lThrowModelExternallyModifiedException) {
                // Once true it stays true. For example, stored 1000 and current 1005 mean the
                // variant changed after the form was loaded.
                lThrowModelExternallyModifiedException = lStoredTimestamp.longValue() < lCurrentTimestamp;
            }
        }

        if (!lVariantStoredModificationTimestamps.isEmpty()) {
            // nejake ine maily sa necakane zmenili
            throw new ActionException(
                new ActionError("abSplitJobs/scheduleSending.err.abSplitJobExternallyModified"),
                aMapping.findForward("abSplitJobSummary"));
        }

        if (lThrowModelExternallyModifiedException) {
            // aspon jeden mail sa zmenil, updatneme FORM
            mVariantJobsModificationTimestamps = lVariantModificationTimestamps;
            // oznac, ze sa menili VSETKY maily
            mChanged = true;

            throw new ActionFormModelBase.ModelExternallyModifiedException("abSplitJobs/scheduleSending.err.scheduleInfoExternallyModified");
        }

        // inac vsetky OK
        lVariantJobs = aABSplitJob.getVariantJobs();
        while (lVariantJobs.hasNext()) {
            MailJob lMailing = lVariantJobs.next();

            try (Sync.Lock lLock = Sync.getWriteLock(lMailing)) {
                // timestamp zapamatany pri nacitani formulara pre dany mail
                setmModificationTimestamp(mVariantJobsModificationTimestamps.get(lMailing.getmID()).longValue());
                lScheduleInfo = lMailing.getmScheduleInfo();
                lScheduleInfo.beanToModel(this, aUser, true);
                // The job cache summary is updated while the write lock is still held.
                LUIMain.getJobCache().updateJobSummary(lMailing, DummyConnection.GET_INTERNAL_CONNECTION);
            }
        }

    }

    public void beanToModelForOneVariantJob(MailJob aMailJob, User aUser, ActionMapping aMapping) throws InternalServerException,
        ActionFormModelBase.ModelExternallyModifiedException,
        ActionException {

        try (Sync.Lock lLock = Sync.getWriteLock(aMailJob)) {

            // Requires modelToBeanForOneVariantJob to have run first. A different id sends the
            // user back to the summary.
            if (!mVariantJobID.equals(aMailJob.getmID())) {
                throw new ActionException(
                    new ActionError("abSplitJobs/scheduleSending.err.abSplitJobExternallyModified"),
                    aMapping.findForward("abSplitJobSummary"));
            }

            aMailJob.getmScheduleInfo().beanToModel(this, aUser, true);
        }
    }

    public boolean isMainJobBeingHandled() {
        return mMainJobID != null;
    }
    public boolean isVariantJobBeingHandled() {
        return mVariantJobID != null;
    }

    /**
     * Vrati ID editovaneho variant jobu.
     */
    public String getmVariantJobID() {
        return mVariantJobID;
    }

    public void validateJob(ABSplitJob aABSplitJob, User aUser) throws InvalidUsageException {

        MailJob lMailJob;
        // The mail to check follows from which id is set.
        if (mMainJobID != null) {
            // je vybraty hlavny mailing
            lMailJob = aABSplitJob.getmMainJob();
        } else if (mVariantJobID != null) {
            // je vybraty konkretny variant
            lMailJob = aABSplitJob.getVariantJob(mVariantJobID);
        } else {
            // edituje sa cely job, overuje sa prvy novy variant
            lMailJob = aABSplitJob.getFirstVariantJobWithState(StateType.NEW);
        }
        // Covers a missing variant, or a whole-job edit with no NEW variant.
        if (lMailJob == null) {
            throw new InvalidUsageException();
        }

        // overenie prava na planovanie jobu
        if (!aUser.hasRightForJob(lMailJob.getmID(), UserRightType.SCHEDULE)) {
            throw new InvalidUsageException();
        }
    }

}
