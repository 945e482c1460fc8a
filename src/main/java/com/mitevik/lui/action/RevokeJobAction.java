/*
 * Revokes send authorization on mail jobs and A/B-split jobs for users holding the AUTHORIZE
 * right, and unregisters any external delivery trigger tied to them. The constructor hands the
 * base class one executor for plain mail jobs and one for A/B-split jobs. Both executors send each
 * mail job through executeActionOnJob. For an A/B split, the executor picks which variants to act
 * on, skips variants that are not authorized, and unregisters the parent's own trigger token. The
 * same forward is returned whether or not execution succeeded.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.MailJobUtil.IncorrectJobStateException;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RevokeJobAction extends UnhandledJobBaseAction
{
    public RevokeJobAction()
    {
        // Both executors come from the public static factories below, so each action instance gets
        // its own anonymous executor objects.
        super(getMailJobExecutor(), getABSplitJobExecutor());
    }

    @Override
    protected String getExecutionSuccessMessage()
    {
        return "Send authorization revoked";
    }

    @Override
    protected ActionForward getForward(
        boolean anExecutionSuccess,
        ActionMapping anActionMapping,
        HttpServletRequest anHttpServletRequest,
        User anUser)
    {
        return anActionMapping.findForward("explorerFrameReselectSessionJob");
    }

    private static void executeActionOnJob(
        @NotNull MailJob aJob,
        @NotNull User anUser) throws IncorrectJobStateException, InternalServerException
    {
        try
        {
            // Revocation runs before the trigger is unregistered, so if revoking throws, the token
            // stays registered. A ZXObjectStoreException from either call is rethrown as an
            // InternalServerException with the cause attached.
            aJob.revokeSendAuthorization(anUser);
            // A null token means there is nothing to unregister, and the call is skipped.
            if (aJob.getmDeliveryTriggerToken() != null)
            {
                ExternallyTriggeredAction.unRegisterAction(aJob.getmDeliveryTriggerToken());
            }
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException("Unable to revoke job", e);
        }
    }

    public static UnhandledMailJobActionExecutor getMailJobExecutor()
    {
        return new UnhandledMailJobActionExecutor(UserRightType.AUTHORIZE)
        {
            @Override
            public boolean executeOnMailJob(
                @NotNull MailJob aJob,
                @NotNull User anUser,
                @NotNull HttpServletRequest anHttpServletRequest) throws IncorrectJobStateException, InternalServerException
            {
                executeActionOnJob(
                    aJob,
                    anUser);
                // Reports success whenever executeActionOnJob returns normally; failures surface
                // as exceptions, never as false.
                return true;
            }
        };
    }

    public static UnhandledABSplitJobActionExecutor getABSplitJobExecutor()
    {
        return new UnhandledABSplitJobActionExecutor(UserRightType.AUTHORIZE)
        {
            @Override
            public @NotNull VariantType getExecuteOnVariantType(@NotNull ABSplitJob anABSplitJob)
            {
                MailJob rootJob = anABSplitJob.getmMainJob();
                // Example: main job present and AUTHORIZED gives MAIN; a null main job or any
                // other state gives SAMPLINGS.
                if (rootJob != null && rootJob.getmState() == StateType.AUTHORIZED)
                {
                    return VariantType.MAIN;
                }
                else
                {
                    return VariantType.SAMPLINGS;
                }
            }

            @Override
            public boolean isExecutableOnVariantJob(
                @NotNull ABSplitJob anABSplitJob,
                @NotNull MailJob aJob,
                boolean isMainJob)
            {
                // Only AUTHORIZED variants are acted on, whether or not they are the main job, so
                // variants with no authorization are skipped.
                return aJob.getmState() == StateType.AUTHORIZED;
            }

            @Override
            public void executeOnParentJob(
                @NotNull ABSplitJob anABSplitJob,
                @Nullable User anUser,
                @NotNull HttpServletRequest anHttpServletRequest) throws InternalServerException
            {
                // The parent split job carries its own trigger token, separate from its variants'
                // tokens; anUser may be null here and is not used.
                if (anABSplitJob.getmDeliveryTriggerToken() != null)
                {
                    try
                    {
                        ExternallyTriggeredAction.unRegisterAction(anABSplitJob.getmDeliveryTriggerToken());
                    }
                    catch (ZXObjectStoreException e)
                    {
                        throw new InternalServerException("Error revoking a/b-split job", e);
                    }
                }
            }

            @Override
            public void executeOnVariantJob(
                @NotNull ABSplitJob anABSplitJob,
                @NotNull MailJob aJob,
                @NotNull User anUser,
                @NotNull HttpServletRequest anHttpServletRequest) throws IncorrectJobStateException, InternalServerException
            {
                // Each selected variant gets the same revoke-and-unregister treatment as a
                // standalone mail job.
                executeActionOnJob(
                    aJob,
                    anUser);
            }
        };
    }
}
