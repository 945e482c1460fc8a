/*
 * Session-held state of the new-job dialog, shared between the action and the form.
 * prepareForNewJob must run first: it records the initial recipients type, works out follow-up
 * options from the source job, and sets defaults for the title and ID prefix. validateJobInfo
 * reports title and prefix errors and also normalizes the prefix. The three-argument createNewJob
 * picks the parent folder, delegates to the subclass's four-argument createNewJob, and then stores
 * the chosen prefix in the user's preferences. The action calls validation before creation.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ChangeJobForm;
import com.mitevik.lui.form.JobResponseConditionsSourceJobEventsViewData;
import com.mitevik.lui.form.JobResponseConditionsSourceJobEventsViewData.ActivityOnMessage;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.TreeOfTrees;
import com.mitevik.lui.model.it019.AbstractJob;
import com.mitevik.lui.model.it019.JobFolderNodeContent;
import com.mitevik.lui.model.it019.JobIDPrefixType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.sql.SQLException;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Subclasses supply the actual job construction (createNewJob with a parent folder) and expose the
 * result through getNewJob.
 */
public abstract class CreateNewJobViewData
    extends Struts2ViewData {
    
    /**
     * Always "CreateNewJobViewData.sessionKey", because it is built from this base class, so every
     * subclass shares one session slot.
     */
    public static final String
        SESSION_KEY = CreateNewJobViewData.class.getSimpleName() + ".sessionKey";
    
    public static final String
        RECIPIENTS_TARGET_GROUP_SESSION_KEY = 
            CreateNewJobViewData.class.getSimpleName() + ".targetGroupSessionKey";

    protected final User
        mCurrentUser;
    
    protected final HttpSession
        mSession;
    
    protected String
        mTitle;
    
    /**
     * The "" start value is overwritten, since prepareForNewJob sets the prefix to null before
     * resolving it.
     */
    protected String
        mIdPrefix= "";
    
    /**
     * Null until prepareForNewJob or validateJobInfo has run; the prefix getters below treat null
     * as "no prefix settings".
     */
    private ChangeJobForm.ZPrefixInfo
        mPrefixInfo;
    
    public enum InitialRecipientsType {
        NONE,
        TARGET_GROUP,
        FOLLOW_UP_RECIPIENTS,
    };
    
    /**
     * Stays null until prepareForNewJob runs; the action then skips creation.
     */
    private InitialRecipientsType
        mInitialRecipientsType;
    
    private boolean
        mFollowUpJobWithFilteringOnSourceRecipientActivity;
        
    private boolean
        mSourceJobSupportsFurtherActivityIrrelevant;
        
    private final String
        mDialogTitleKey;
    
    private final String
        mDefaultJobTitleKey;
    
    /**
     * Starts as IRRELEVANT, can become null through the string setter, and is forced to VIEW for
     * follow-ups whose source job cannot ignore further activity.
     */
    private JobResponseConditionsSourceJobEventsViewData.ActivityOnMessage
        mActivityOnMessage = JobResponseConditionsSourceJobEventsViewData.ActivityOnMessage.IRRELEVANT;
    
    public String getDialogTitleKey() {
        return mDialogTitleKey;
    }
    
    protected CreateNewJobViewData(final User currentUser, final HttpSession session, final ResourceBundle bundle, 
        final String dialogTitleKey, final String defaultJobTitleKey) {
        super(bundle);
        mCurrentUser = currentUser;
        mSession = session;
        mDialogTitleKey = dialogTitleKey;
        mDefaultJobTitleKey = defaultJobTitleKey;
    }
    
    public abstract void createNewJob(
        JobCache jobCache, String newJobID, User newJobOwner, String parentFolderSequenceNumber)
            throws InternalServerException, SQLException, RecipientsType.RecipientsTypeRestrictionException, InvalidUsageException;
    
    public String getActivityOnMessage_String() {
        return (mActivityOnMessage == null) ? "" : mActivityOnMessage.toString();
    }
    
    /**
     * A null or empty string clears the value to null; any other string goes to Util.safeValueOf
     * with IRRELEVANT as the fallback.
     */
    public void setActivityOnMessage_String(final String value) {
        ActivityOnMessage newValue = 
            ((value == null) || value.isEmpty()) 
            ? null
            : Util.safeValueOf(ActivityOnMessage.class, value, ActivityOnMessage.IRRELEVANT);
        if (mActivityOnMessage != newValue) {
            mActivityOnMessage = newValue;
        }
    }

    public ActivityOnMessage getActivityOnMessage() {
        return mActivityOnMessage;
    }
    
    /**
     * For follow-up jobs, the source job is read from the session. Filtering on recipient activity
     * is allowed if the source is still NEW, or if it has tracking on with PERSONAL tracking.
     * "Activity irrelevant" is supported if the source is NEW or has hosted recipients. For other
     * types, the follow-up flags are not recomputed here.
     */
    public void prepareForNewJob(final @NotNull InitialRecipientsType initialRecipientsType)
        throws InvalidUsageException, InternalServerException {
        mInitialRecipientsType = initialRecipientsType;
        mFollowUpJobWithFilteringOnSourceRecipientActivity = false;
        if (mInitialRecipientsType == InitialRecipientsType.FOLLOW_UP_RECIPIENTS) {
            MailJob sourceJob = 
                (MailJob)LUIMain.getFromSessionSafely(mSession, MailJob.FOLLOW_UP_SOURCE_JOB_SESSION_KEY);
            TrackingInfo sourceJobTrackingInfo = sourceJob.getmTrackingInfo();
            mFollowUpJobWithFilteringOnSourceRecipientActivity = 
                (sourceJob.getmState() == StateType.NEW)
                || (sourceJobTrackingInfo.isTrackingOn() && (sourceJobTrackingInfo.getmType() == TrackingType.PERSONAL));
            mSourceJobSupportsFurtherActivityIrrelevant = 
                (sourceJob.getmState() == StateType.NEW)
                || sourceJob.hasHostedRecipients();
            if (!mSourceJobSupportsFurtherActivityIrrelevant) {
                mActivityOnMessage = ActivityOnMessage.VIEW;
            }
        }
        
        // Switches the UI to the job area and clears any job selection in the session job list.
        ApplicationArea.set(mSession, ApplicationArea.JOB);
        ((JobList)LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY)).unSelectAllCurrentlySelectedJobs();
        // A title already present, for example from an earlier prepare on the same object, is
        // kept.
        if (mTitle == null) {
            mTitle = mBundle.getString(mDefaultJobTitleKey);
        }
        
        PreferencesUser preferencesUser = PreferencesUser.getFromSession(mSession);
        mPrefixInfo = ChangeJobForm.getPrefixSettingsForUser(mCurrentUser);
        // Resolution order: LIST and FREE take the stored preference default; SINGLE and LIST then
        // fall back to the first allowed prefix if still null. Example: LIST with no stored
        // default gets the first allowed prefix, FREE with none stays null, and NONE always ends
        // up null.
        mIdPrefix = null;
        if ((mPrefixInfo.mPrefixType == JobIDPrefixType.LIST) 
            || (mPrefixInfo.mPrefixType == JobIDPrefixType.FREE)) {
            mIdPrefix = (String)preferencesUser.getDefaultEntry(PreferencesUser.Key.JOB__ID_PREFIX);
        }
        if ((mIdPrefix == null) 
            && ((mPrefixInfo.mPrefixType == JobIDPrefixType.SINGLE)
                || (mPrefixInfo.mPrefixType == JobIDPrefixType.LIST))) {
            mIdPrefix = mPrefixInfo.mAllowedPrefixes.first();
        }
    }
    
    /**
     * The new job goes into the selected explorer node if that node is a job folder, otherwise
     * into the root of the owner's shared JOBS tree. The prefix preference is written only after
     * the subclass's createNewJob returns without throwing.
     */
    public void createNewJob(final JobCache jobCache, final String newJobID, final User newJobOwner)
        throws InvalidUsageException, InternalServerException, SQLException, RecipientsType.RecipientsTypeRestrictionException {
        PreferencesUser preferencesUser = PreferencesUser.getFromSession(mSession);
        
        ExplorerTreeViewState explorerTreeViewState = ExplorerTreeUtil.getTreeViewFromSession(mSession);
        TreeViewState.SelectedNode selectedNode = explorerTreeViewState.getmSelectedNode();
        // No selected node leads to the else branch, which places the job at the owner's root.
        String parentFolderSequenceNumber = (selectedNode == null) ? null : selectedNode.getmNodeSeqNo();
        ExplorerTree jobFoldersExplorerTree = (ExplorerTree)explorerTreeViewState.getmTree();
        try {
            if ((parentFolderSequenceNumber != null)
                && (jobFoldersExplorerTree.getNodeContent(parentFolderSequenceNumber) instanceof JobFolderNodeContent)) {
                // Do not use the sub tree, but the master tree
                parentFolderSequenceNumber = TreeOfTrees.extractSubtreeNodeSeqNo(parentFolderSequenceNumber);
            } else {
                parentFolderSequenceNumber = ScopeSharedTreeType.JOBS.get(newJobOwner).getmRootSeqNo();
            }
        } catch (TreeViewTree.NodeNotFoundException nnfe) {
            throw new InternalServerException("Error getting job folder seq-no", nnfe);
        }
        createNewJob(jobCache, newJobID, newJobOwner, parentFolderSequenceNumber);
        
        // Passes AUTO_UPDATE_DEFAULT with Boolean.TRUE together with the DEFAULT entry; a null
        // prefix is stored as "".
        preferencesUser.conditionalPut(PreferencesUser.Key.JOB__ID_PREFIX, PreferencesUser.Entry.AUTO_UPDATE_DEFAULT,
            Boolean.TRUE, PreferencesUser.Entry.DEFAULT, (mIdPrefix != null) ? mIdPrefix : ""
        );
    }
    
    /**
     * The title must be non-empty and at most 255 characters. Prefix settings are re-read, so a
     * change in the user's settings since prepareForNewJob is taken into account. Only FREE and
     * LIST can add prefix errors. SINGLE and NONE silently correct mIdPrefix instead, which is why
     * this method changes state.
     */
    public void validateJobInfo(final CreateNewJobAction.JobInfoValidationResult jobInfoValidationResult) {
        if (mTitle == null || mTitle.isEmpty()) {
            jobInfoValidationResult.addError("title", "createJobDialog.err.illegalEmptyTitle");
        } else if (mTitle.length() > 255) {
            jobInfoValidationResult.addError("title", "createJobDialog.err.illegalTooLongTitle", String.valueOf(255));
        }

        mPrefixInfo = ChangeJobForm.getPrefixSettingsForUser(mCurrentUser);
        if (mPrefixInfo.mPrefixType == JobIDPrefixType.FREE) {
            // A FREE prefix may be left null; only a given prefix is checked.
            if (mIdPrefix != null) {
                if (ChangeJobForm.isTestPrefix(mIdPrefix)) {
                    jobInfoValidationResult.addError("idPrefix", "createJobDialog.err.freePrefixEqualsTestPrefix", 
                        "TEST");
                } else {
                    int invalidCharacter = ChangeJobForm.validateIDPrefix(mIdPrefix);
                    // A non-negative result is the offending character's code; it is HTML-encoded
                    // before being inserted into the message.
                    if (invalidCharacter >= 0) {
                        jobInfoValidationResult.addError("idPrefix", "createJobDialog.err.invalidIDPrefix", 
                            Util.encodeHTMLString(String.valueOf((char)invalidCharacter)));
                    }
                }
            }
        } else if (mPrefixInfo.mPrefixType == JobIDPrefixType.LIST) {
            if ((mIdPrefix == null) || !mPrefixInfo.mAllowedPrefixes.contains(mIdPrefix)) {
                jobInfoValidationResult.addError("idPrefix", "createJobDialog.err.noListEntrySelected");
            }
        } else if (mPrefixInfo.mPrefixType == JobIDPrefixType.SINGLE) {
            if ((mIdPrefix == null) || !mPrefixInfo.mAllowedPrefixes.contains(mIdPrefix)) {
                // A prefix outside the single allowed set is replaced by its first element rather
                // than reported.
                mIdPrefix = mPrefixInfo.mAllowedPrefixes.iterator().next();
            }
        } else if ((mPrefixInfo.mPrefixType == JobIDPrefixType.NONE) && (mIdPrefix != null)) {
            mIdPrefix = null;
        }
    }
    
    public HttpSession getSession() {
        return mSession;
    }
    
    public User getCurrentUser() {
        return mCurrentUser;
    }
    
    public abstract AbstractJob getNewJob()
        throws InvalidUsageException;
    
    public String getTitle() {
        return mTitle;
    }
    public void setTitle(final String title) {
        mTitle = title;
    }
    public String getIdPrefix() {
        return mIdPrefix;
    }
    public void setIdPrefix(final String idPrefix) {
        mIdPrefix = idPrefix;
    }
    public boolean isFreePrefix() {
        return (mPrefixInfo != null) && (mPrefixInfo.mPrefixType == JobIDPrefixType.FREE);
    }
    public boolean isPrefixFromList() {
        return ((mPrefixInfo != null) && (mPrefixInfo.mPrefixType == JobIDPrefixType.LIST));
    }
    /**
     * Returns the live allowed-prefix collection from the prefix settings, or a new empty Vector
     * before they are loaded.
     */
    public Collection<String> getAllowedPrefixes() {
        return (mPrefixInfo == null)
            ? new Vector<String>()
            : mPrefixInfo.mAllowedPrefixes;
    }
    public InitialRecipientsType getInitialRecipientsType() {
        return mInitialRecipientsType;
    }
    public boolean isFollowUpJobWithFilteringOnSourceRecipientActivity() {
        return mFollowUpJobWithFilteringOnSourceRecipientActivity;
    }
    public boolean isSourceJobSupportsFurtherActivityIrrelevant() {
        return mSourceJobSupportsFurtherActivityIrrelevant;
    }

}
