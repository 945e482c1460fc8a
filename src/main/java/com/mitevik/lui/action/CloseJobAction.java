/*
 * Supplies UnhandledJobBaseAction with two executors that close jobs as failed, both built with
 * UserRightType.AUTHORIZE: one for plain mail jobs and one for a/b split jobs. For an a/b split
 * job the parent step revokes the main job's send authorization and restarts auto selection only
 * when auto selection is configured, and only variants already in FAILED state are closed.
 * Whatever the outcome, the user is sent to "explorer".
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Close jobs as failed.
 *
 */
public class CloseJobAction extends UnhandledJobBaseAction {
    public CloseJobAction() {
        // The base class receives both executors at construction and picks one per selected job.
        super( getMailJobExecutor(),
                getABSplitJobExecutor() );
    }

    /**
     * Each call returns a new executor; closing passes no error info.
     */
    public static UnhandledMailJobActionExecutor getMailJobExecutor() {
        return new UnhandledMailJobActionExecutor( UserRightType.AUTHORIZE ) {
            public boolean executeOnMailJob(   @NotNull final MailJob job,
                                               @NotNull final User user,
                                               @NotNull final HttpServletRequest request )
                throws InternalServerException {
                    job.closeAsFailed( user, null );
                    return true;
            }
        };
    }

    public static UnhandledABSplitJobActionExecutor getABSplitJobExecutor() {
        return new UnhandledABSplitJobActionExecutor( UserRightType.AUTHORIZE ) {
                public void executeOnParentJob(   @NotNull final ABSplitJob parentJob,
                                                  @Nullable final User user,
                                                  @NotNull final HttpServletRequest request )
                    throws MailJobUtil.IncorrectJobStateException,
                           InternalServerException {
                    // Object store failures during the revoke or the auto select reset are wrapped
                    // as server errors.
                    try {
                        // Also stop automatic selection of winner if it is configured.
                        if (parentJob.getmAutoSelectSettings() != null) {
                            // Without auto select settings the parent step does nothing; with
                            // them, send authorization is revoked before auto selection is set up
                            // again with null.
                            parentJob.getmMainJob().revokeSendAuthorization( user );
                            parentJob.initAutoSelect(null, user);
                        }
                    } catch( final ZXObjectStoreException e ) {
                        throw new InternalServerException( "Unable to close a/b-split variants", e );
                    }
                }

                public boolean isExecutableOnVariantJob(
                        @NotNull final ABSplitJob parentJob,
                        @NotNull final MailJob variantJob,
                        final boolean parentWillExecute ) {
                    // The parentWillExecute flag is ignored; a variant qualifies only when its
                    // state is exactly FAILED.
                    return variantJob.getmState() == StateType.FAILED;
                }

                public void executeOnVariantJob( @NotNull final ABSplitJob parentJob,
                                                 @NotNull final MailJob variantJob,
                                                 @Nullable final User user,
                                                 @NotNull final HttpServletRequest request )
                    throws InternalServerException {

                    variantJob.closeAsFailed( user, null );
                }
        };
    }

    @Override
    protected String getExecutionSuccessMessage() {
        // Message text the base class uses for a successful run.
        return "Job closed as failed";
    }

    protected ActionForward getForward(
            final boolean success,
            final ActionMapping mapping,
            final HttpServletRequest request,
            final User user ) {
        // The explorer is returned whether or not the execution succeeded, for any user.
        return mapping.findForward( "explorer" );
    }
}
