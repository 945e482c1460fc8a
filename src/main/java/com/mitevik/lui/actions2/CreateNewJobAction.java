/*
 * Base Struts2 action behind the new-job dialog, driven by a model-driven view data object that is
 * kept in the session under getModelSessionKey(). prepareBeforeExecute rejects users without the
 * CREATE right before any command runs. One of the prepareForNew* commands then sets the initial
 * recipients type on the view data. createJob validates the dialog input through
 * JobInfoValidationResult and, if it is valid, calls the subclass's
 * createNewJob(InitialRecipientsType) inside the LUIMain gatekeeper. The session view data is
 * discarded after a successful creation, a cancel, a failed creation or a progress hand-off, so
 * the next dialog starts from fresh state.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.CreateNewJobViewData.InitialRecipientsType;
import com.mitevik.lui.model.ExplorerSection;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.AbstractJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionError;

/**
 * Subclasses pass in the property keys, implement createNewJob(InitialRecipientsType) and can
 * build the job through the protected createNewJob(JobCache) helper.
 */
public abstract class CreateNewJobAction
    extends LUIStruts2ModelDrivenAction<CreateNewJobViewData> {

    public static final String
        SHOWS_PROGRESS = "showsProgress";
    
    /**
     * Keys under which writeErrorsToAjaxResult stores the error HTML, the number of invalid
     * fields, and one field name per index ("fieldErrorMarker:0", "fieldErrorMarker:1", ...).
     */
    public static final String
        VALIDATION_ERROR_MESSAGES = "validationErrorMessages",
        FIELD_ERROR_MARKER_COUNT = "fieldErrorMarkerCount",
        FIELD_ERROR_MARKER_PREFIX = "fieldErrorMarker:";
    
    /**
     * Derived from the base property key in the constructor; for example, a base key "newJob"
     * gives "newJob_applyJobInfo" and "newJob_cancelJobInfo".
     */
    public final String
        mApplyAction,
        mCancelAction;
    
    public final String
        mDefaultJobTitleKey;
    
    /**
     * Resolves who owns a job that currentUser creates. A null designated-owner ref throws
     * NoDesignatedOwnerException, and a ref equal to the user's own ref returns currentUser. Any
     * other owner must share the user's scope (otherwise NoDesignatedOwnerException) and must list
     * the creator in its JOB__COLLABORATION preference with a rights mask above zero. For example,
     * mask 3 accepts the owner; mask 0, a missing entry or a missing preference throws
     * NoRightsAssignedDesignatedOwnerException.
     */
    public static User determineNewJobOwner(User currentUser)
        throws NoDesignatedOwnerException, NoRightsAssignedDesignatedOwnerException {
        Integer designatedJobOwnerRef = currentUser.getDesignatedJobOwnerRef();
        if (designatedJobOwnerRef == null) {
            throw new NoDesignatedOwnerException();
        } else if (designatedJobOwnerRef.equals(currentUser.getmRef())) {
            return currentUser;
        } else {
            User designatedJobOwner = LUIMain.getUserCache().getUser(designatedJobOwnerRef);
            if (currentUser.isSameScope(designatedJobOwner)) {
                boolean creatorHasRightsInDesignatedJobOwnerPrefs = false;
                // Keys are Integer user refs and values are Integer rights masks; a null table
                // leaves the flag false.
                Hashtable designatedJobOwnerJobCollaboration = 
                    (Hashtable)PreferencesUser.getPreferences(designatedJobOwner).getDefaultEntry(PreferencesUser.Key.JOB__COLLABORATION);
                if (designatedJobOwnerJobCollaboration != null) {
                    for (Enumeration authorizedUserRefEnumerator = designatedJobOwnerJobCollaboration.keys(); 
                        authorizedUserRefEnumerator.hasMoreElements(); ) {
                        Integer authorizedUserRef = (Integer)authorizedUserRefEnumerator.nextElement();
                        User authorizedUser = LUIMain.getUserCache().getUser(authorizedUserRef);
                        // The match compares the User object from the cache with currentUser, not
                        // their refs.
                        if (authorizedUser == currentUser) {
                            int authorizedUserRightsMask = 
                                ((Integer)designatedJobOwnerJobCollaboration.get(authorizedUser.getmRef())).intValue();
                            if (authorizedUserRightsMask > 0) {
                                creatorHasRightsInDesignatedJobOwnerPrefs = true;
                            }
                            // Stops at the first matching entry, whether or not its mask granted
                            // rights.
                            break;
                        }
                    }
                }
                if (creatorHasRightsInDesignatedJobOwnerPrefs) {
                    return designatedJobOwner;
                } else {
                    throw new NoRightsAssignedDesignatedOwnerException();
                }
            } else {
                throw new NoDesignatedOwnerException();
            }
        }
    }

    /**
     * Same key the view data declares; removing this attribute drops the whole dialog state.
     */
    protected String getModelSessionKey() {
        return CreateNewJobViewData.SESSION_KEY;
    }
    
    protected CreateNewJobAction(final String basePropertyKey, final String defaultJobTitleKey) {
        mApplyAction = basePropertyKey + "_applyJobInfo";
        mCancelAction = basePropertyKey + "_cancelJobInfo";
        mDefaultJobTitleKey = defaultJobTitleKey;
    }
    
    /**
     * The rights check runs after the superclass preparation, so it covers every command of this
     * action.
     */
    @Override
    public void prepareBeforeExecute(
        final Enum<?> command)
        throws ActionException, InvalidUsageException, InternalServerException {
        super.prepareBeforeExecute(command);
        if (!mCurrentUser.hasUserRight(UserRightType.CREATE)) {
            throw new ActionException("createJob.err", new ActionError("app.err.insufficientRights"));
        }
    }

    public String prepareForNewJobWithDefaultRecipients() {
        return prepareForNewJob(InitialRecipientsType.NONE);
    }
    
    public String prepareForNewJobFromSubscriberDemographicsReport() {
        return prepareForNewJob(InitialRecipientsType.TARGET_GROUP);
    }
    
    public String prepareForNewFollowUpJob() {
        return prepareForNewJob(InitialRecipientsType.FOLLOW_UP_RECIPIENTS);
    }
    
    /**
     * Shared by the three public entry points, which differ only in the recipients type they pass
     * (NONE, TARGET_GROUP or FOLLOW_UP_RECIPIENTS).
     */
    private String prepareForNewJob(final InitialRecipientsType initialRecipientsType) {
        return execute(() -> {
            mViewData.prepareForNewJob(initialRecipientsType);
            return SUCCESS;
        });
    }
    
    public String showCreateJobDialog() {
        
        // Only selects the dialog result; the view data prepared earlier is left unchanged.
        return execute(() -> "createJobDialog");
    }
    
    public String cancelCreateJobDialogForStandardScope() {
        return execute(() -> {
            mSession.removeAttribute(getModelSessionKey());
            // Returns to the dashboard when the explorer is at its ROOT section, and to the
            // explorer otherwise.
            return (ExplorerSection.get(mSession) == ExplorerSection.ROOT)
                ? "dashboard"
                : "explorer";
        });
    }

    public String createJob() {
        return executeAjax(ajaxResult -> {
            // The constructor already runs the view data's validation, so errors are known right
            // away.
            JobInfoValidationResult jobInfoValidationResult = new JobInfoValidationResult();
            if (jobInfoValidationResult.hasErrors()) {
                jobInfoValidationResult.writeErrorsToAjaxResult(ajaxResult);
            } else {
                try {
                    // exit() sits in the finally block so the gatekeeper is released even when
                    // creation throws.
                    LUIMain.GATEKEEPER.enter();
                    
                    InitialRecipientsType initialRecipientsType = mViewData.getInitialRecipientsType();
                    // A null type means no prepareForNew* command ran; nothing is created and no
                    // error is written.
                    if (initialRecipientsType != null) {
                        createNewJob(initialRecipientsType);
                        // Reached only if createNewJob returned normally; the view data stays in
                        // the session if it threw.
                        mSession.removeAttribute(getModelSessionKey());
                    }
                } finally {
                    LUIMain.GATEKEEPER.exit();
                }
            }
        });
    }
    
    protected abstract void createNewJob(final InitialRecipientsType initialRecipientsType) 
        throws InternalServerException, InvalidUsageException, ActionException;
    
    /**
     * Gets a new job ID and the owner from determineNewJobOwner, lets the view data build the job,
     * and returns it. Owner and recipients-type failures become ActionExceptions with dialog
     * message keys; SQL failures become an InternalServerException.
     */
    protected AbstractJob createNewJob(final JobCache jobCache)
        throws InternalServerException, InvalidUsageException, ActionException {
        AbstractJob newJob = null;
        try {
            mViewData.createNewJob(jobCache, MailJobUtil.getNewJobID(), determineNewJobOwner(mCurrentUser));
            newJob = mViewData.getNewJob();
            return newJob;
        } catch (NoDesignatedOwnerException e) {
            throw new ActionException("createJob.err", new ActionError("createJob.err.noDesignatedJobOwnerFound"));
        } catch (NoRightsAssignedDesignatedOwnerException e) {
            throw new ActionException("createJob.err", new ActionError("createJob.err.noRightsForCreatorInPreferencesOfDesignatedOwner"));
        } catch (RecipientsType.RecipientsTypeRestrictionException e) {
            throw new ActionException("createJob.err", new ActionError("createJob.err.noRecipientsTypeAllowed"));
        } catch (SQLException sqle) {
            throw new InternalServerException("Error updating job in database", "createJob.err.header", sqle);
        } finally {
            // newJob stays null on any exception, including unchecked ones, or when getNewJob
            // returns null; in each of those cases the dialog state is discarded.
            if (newJob == null) {
                mSession.removeAttribute(getModelSessionKey());
            }
        }            
    }

    public String showProgressForRecipientsBasedOnDetailsReport() {
        return execute(() -> {
            ProgressReporterContainer progressReporterContainer = 
                (ProgressReporterContainer)mSession.getAttribute(ProgressReporter.SESSION_KEY);
            // Reaching this command without a progress reporter in the session counts as invalid
            // usage.
            if (progressReporterContainer == null) {
                throw new InvalidUsageException();
            } else {
                mSession.removeAttribute(getModelSessionKey());
                // SUCCESS and "progress" are handed to the container as the two possible result
                // names.
                return progressReporterContainer.getCompletionResult(SUCCESS, "progress");
            }
        });
    }
    
    /**
     * Inner (non-static) class with a private constructor, so only this action creates it, and it
     * validates against this action's mViewData.
     */
    public class JobInfoValidationResult {
        
        /**
         * Messages keep insertion order and may repeat for one field; invalid field names are
         * deduplicated and sorted.
         */
        private Vector<String> mErrorMessages = new Vector<String>();    
        private TreeSet<String> mInvalidFields = new TreeSet<String>();
        
        private JobInfoValidationResult() {
            mViewData.validateJobInfo(this);
        }
        
        public void addError(final String javaBeanProperty, final String messageKey, final String..._substitutionStrings) {
            mInvalidFields.add(javaBeanProperty);
            mErrorMessages.add(getText(messageKey, _substitutionStrings));
        }

        /**
         * Every addError call also adds a field, so an empty field set means no messages either.
         */
        public boolean hasErrors() {
            return !mInvalidFields.isEmpty();
        }
        
        /**
         * Example: errors on "title" and "idPrefix" write count 2, then
         * "fieldErrorMarker:0"="idPrefix" and "fieldErrorMarker:1"="title", because the TreeSet
         * iterates alphabetically.
         */
        public void writeErrorsToAjaxResult(final DataAjaxResult ajaxResult) {
            StringBuilder errorMessageHtml = new StringBuilder();
            errorMessageHtml.append("<span class='error'>")
                .append(getText("createJobDialog.err.header"))
                .append("<ul>");
            for (String errorMessage : mErrorMessages) {
                errorMessageHtml.append("<li>").append(errorMessage);
            }
            errorMessageHtml.append("</ul></span>");
            ajaxResult.writeString(VALIDATION_ERROR_MESSAGES, errorMessageHtml.toString());
            
            ajaxResult.writeInt(FIELD_ERROR_MARKER_COUNT, mInvalidFields.size());
            int i = 0;
            for (String javaBeanProperty : mInvalidFields) {
                ajaxResult.writeString(FIELD_ERROR_MARKER_PREFIX + i++, javaBeanProperty);
            }
        }
        
    }

    /**
     * Thrown by determineNewJobOwner when there is no usable owner in the creator's scope.
     */
    public static class NoDesignatedOwnerException
        extends Exception {
    }
    
    /**
     * Thrown by determineNewJobOwner when the designated owner gives the creator no positive
     * rights mask.
     */
    public static class NoRightsAssignedDesignatedOwnerException
        extends Exception {
    }
    
    public static class JobCannotBeCopiedException
        extends Exception {
    }
    
}
