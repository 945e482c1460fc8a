/*
 * Moves the sender profiles an admin selected into the scope picked on the form, logging each move
 * as session activity. After the admin check it reads the selected sequence numbers from the
 * session's AdminSenderProfileList and, holding the GATEKEEPER, finds each profile's current scope
 * in the ProfileCache and hands the profile to doChangeEntryScope. A disabled scope reported by
 * the cache becomes an ActionException naming the group or account. A cancelled request skips all
 * of this, and both paths return "success".
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.CachedElementAdminBaseForm;
import com.mitevik.lui.model.AdminSenderProfileList;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ProfileCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeProfileOwnerAction extends ExceptionAwareAction {
    public ActionForward performAction(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException, ActionException, ActionUserInputException,
            InternalServerException, InvalidUsageException
    {
        // Check if request has been cancelled
        if (!isCancelled( request ))
        {
            try
            {
                // some shorthands first
                HttpSession session = request.getSession();

                // Check if current user is an admin. If not, deny
                // access to this procedure.

                if (!((User)session.getAttribute(User.SESSION_KEY)).isAdmin()) {
                    // Thrown before the form is read, so non-admins can't move anything.
                    throw new ActionException(new ActionError( "app.err.insufficientRights" ) );
                }

                // Fetch the selected profiles from the session and
                // the target scope from the form data.
                AdminSenderProfileList profileList =
                    (AdminSenderProfileList)LUIMain.getFromSessionSafely(session,
                                    AdminSenderProfileList.SESSION_KEY);

                CachedElementAdminBaseForm moveForm = (CachedElementAdminBaseForm)actionForm;
                // The target scope is looked up from the form's user ID field.
                CacheScope targetScope = CacheBase.getCacheScopeByID( moveForm.getmUserID()
                        );

                // hold the gatekeeper while the profiles are moved

                try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                    // Fetch list of elements that are to be moved

                    final TreeSet selectedIDs = profileList.getSelectedObjects();
                    final ProfileCache profileCache = LUIMain.getProfileCache();
                    for( final Iterator selectedIDIt = selectedIDs.iterator(); selectedIDIt.hasNext(); )
                    {
                        final String id = (String)selectedIDIt.next();
                        final CacheScope sourceScope =
                            profileCache.getScopeForSeqNo( id );
                        if( sourceScope == null )
                        {
                            // Sequence numbers the cache can't map to a scope are skipped silently
                            // rather than failing the whole move.
                            continue; // ignore the object
                        }

                        final SenderProfile profile =
                            profileCache.getEntry(
                                sourceScope,
                                id );
                        // A scope without this entry is skipped the same way.
                        if( profile != null )
                        {
                            profileCache.doChangeEntryScope(
                                    profile,
                                    sourceScope,
                                    targetScope );
                            // Logged only after doChangeEntryScope returns, so a move that throws
                            // leaves no log line.
                            LUIMain.sLogger.logSessionActivity(
                                    session,
                                    "Admin: Sender profile \"" +
                                    profile.getmTitle() + "\" moved from " +
                                    sourceScope + " to " +
                                    targetScope );
                        }
                    }
                }
            }
            catch( CacheBase.ScopeDisabledException e )
            {
                // A disabled scope stops the loop: profiles moved before it stay moved, the rest
                // are left where they were, and the flag picks the group or account message.
                if( e.mGroupScope )
                {
                    throw new ActionException( new ActionError( "app.err.groupIsDisabled", e.mScopeName ) );
                }
                else
                {
                    throw new ActionException( new ActionError( "app.err.accountIsDisabled", e.mScopeName ) );
                }
            }
        }

        // Cancelled and completed requests both land on the same forward.
        return actionMapping.findForward( "success" );
    }
}
