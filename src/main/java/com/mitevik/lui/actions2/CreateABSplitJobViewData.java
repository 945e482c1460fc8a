package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class CreateABSplitJobViewData extends CreateNewJobViewData {

    
    /**
     * mOptionKey is the resource bundle key for the label shown for each option in the create
     * dialog.
     */
    public static enum SplitType {
        STANDARD("createJobDialog.option.abSplitTypeStandard"),
        WITH_SAMPLING("createJobDialog.option.abSplitTypeSampling");
        
        public final String mOptionKey;
        
        SplitType(String iOptionKey) {
            mOptionKey = iOptionKey;
        }
        
        
    }
    
    
    /** 
     * The split type used for the newly created A/B-split job.
     */
    protected SplitType mSplitType = SplitType.WITH_SAMPLING;


    /**
     * @param iCurrentUser
     *                 The current user.
     * @param iSession
     *                 The session.
     * @param iBundle
     *                 The applications resource bundle.
     * @param iJobTypeKey
     *                 The key in the resource bundle which identifies the job
     *                 type.
     */
    public CreateABSplitJobViewData(
            User iCurrentUser,
            HttpSession iSession,
            ResourceBundle iBundle,
            String iJobTypeKey,
            String iDefaultJobTitleKey)
    {
        super(
            iCurrentUser,
            iSession,
            iBundle,
            iJobTypeKey,
            iDefaultJobTitleKey);
    }
    

    /** 
     * Adds a new A/B-split job to the target cache.
     *
     * The newly created job will be stored in a session attribute.
     *
     * @param iJobCache
     *        The cache to which the newly created A/B-split job should be added.
     * 
     * @param iID
     *        The job ID.
     * 
     * @param iCurrentUser
     *        The job's owner.
     * 
     * @param iFolderSeqNo
     *        Folder to place a new job into.
     */
    @Override public void createNewJob(
            JobCache iJobCache,
            String iID,
            User iCurrentUser,
            String iFolderSeqNo)
        throws InternalServerException, SQLException,
               RecipientsType.RecipientsTypeRestrictionException
    {
        // The sampling flag is true only for WITH_SAMPLING. The session's user (mCurrentUser) and
        // the owner passed in (iCurrentUser) are separate arguments and need not be the same user.
        final ABSplitJob newJob =
            iJobCache.createABSplitJob(
                iID,
                mIdPrefix,
                mTitle,
                iFolderSeqNo,
                mSplitType == SplitType.WITH_SAMPLING,
                mCurrentUser,
                iCurrentUser);
        LUIMain.sLogger.logSessionActivity(
            mSession,
            newJob,
            "New AB-Split job created (owner: "
                + iCurrentUser.toString() + ")");

        // getNewJob reads the job back from this key; a later creation in the same session
        // replaces it.
        mSession.setAttribute(ABSplitJob.SESSION_KEY, newJob);
    }

    
    /**
     * Returns the new A/B-split job in the session.
     * 
     * @return The new A/B-split job.
     */
    @Override public ABSplitJob getNewJob() throws InvalidUsageException {
        return (ABSplitJob)LUIMain.getFromSessionSafely(
            mSession,
            ABSplitJob.SESSION_KEY);
    }


    /**
     * The enum constant name is returned, which is the form setSplitType_String accepts back.
     */
    public String getSplitType_String() {
        return mSplitType.toString();
    }
    
    /**
     * STANDARD is passed as the fallback here, which differs from the field's initial value
     * WITH_SAMPLING.
     */
    public void setSplitType_String(String iSplitType) {
        mSplitType =
            Util.safeValueOf(SplitType.class, iSplitType, SplitType.STANDARD);
    }

    /**
     * The options come in declaration order, so STANDARD is listed first.
     */
    public SplitType[] getAvailableSplitTypes() {
        return SplitType.values();
    }
    
}
