/*
 * Shared save step for the settings actions. It writes a `SettingsSection` form to the registry
 * under the hub gatekeeper, then runs its post-store hook. Afterwards it forwards to a
 * caller-supplied return path or to the "home" forward.
 */
package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.hubplugin.it019.form.SettingsSection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetSettingsBaseAction extends ExceptionAwareAction {
    
    public static final String RETURN_PAGE = "return";

    public ActionForward performAction(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            ActionException, InternalServerException {

        // A cancel skips storing entirely and only navigates back.
        if( this.isCancelled( request ) ) {
            return returnToParent(mapping, request);
        }

        // The gatekeeper is held across both calls and closed by try-with-resources even if either
        // throws. The post-store hook runs only after a successful store.
        try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
            ((SettingsSection)form).storeInRegistry();
            ((SettingsSection)form).doAfterStoreInRegistry( mapping );
        }
        catch( ZXObjectStoreException | ZXRemoteException e ) {
            throw new InternalServerException(
                    "Unable to store settings in registry", e );
        } catch( UserDataActionException e ) {
            // User data errors become an `ActionException` whose error is keyed "user" and whose
            // forward is "userlist", rather than an internal server error.
            throw new ActionException( e.getActionError("user"), mapping.findForward("userlist") );
        }

        return returnToParent(mapping, request);

    }
    
    
   protected ActionForward returnToParent(ActionMapping mapping,
            HttpServletRequest request) {
        
        String returnPage = request.getParameter( RETURN_PAGE );
        
        // A missing or rejected "return" parameter falls back to the mapping's "home" forward. An
        // accepted one is used unchanged, untrimmed, as a redirect.
        if( returnPage == null || !isLocalPath( returnPage ) ) {
            return mapping.findForward( "home" );
        }
        else {
            return new ActionForward( returnPage, true );
        }
    }          

    private static boolean isLocalPath( String path ) {
        for( int i = 0; i < path.length(); i++ ) {
            char c = path.charAt( i );
            // Rejects any character below space, which includes tab and newline, and any
            // backslash. A plain space passes this loop.
            if( c < ' ' || c == '\\' ) {
                return false;
            }
        }
        String p = path.trim();
        // After trimming, a leading "//" is rejected, so " //host/x" fails.
        if( p.startsWith( "//" ) ) {
            return false;
        }
        // Rejects a leading scheme such as "http:" or "mailto:x". `(?s)` lets `.` span line
        // breaks, and `matches` anchors the whole string. Example: "/lui/settings.do" has no
        // scheme match and is accepted.
        return !p.matches( "(?s)[A-Za-z][A-Za-z0-9+.\\-]*:.*" );
    }

}
