/*
 * Lets an admin move the drop-ins selected in the session's admin list to the cache scope of the
 * user chosen in the form. Unless the request was cancelled, the session user is checked for admin
 * rights, then the target scope is resolved from the form's user ID. Inside the gatekeeper, each
 * selected sequence number is looked up, moved and logged. A disabled scope becomes an error
 * naming the group or account.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.CachedElementAdminBaseForm;
import com.mitevik.lui.model.AdminDropInList;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DropInElementBase;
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

public class ChangeDropInOwnerAction extends ExceptionAwareAction 
{
  public ActionForward performAction(
    ActionMapping              mapping
  , ActionForm                 form
  , HttpServletRequest         request
  , HttpServletResponse        response
  ) throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
  {
    // change the owner only if the request was not cancelled
    if (!isCancelled(request))
    {
      try
      {
        HttpSession session = request.getSession();
        
        // check for admin rights
        if (!((User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY)).isAdmin())
        {
          // Thrown before any cache lookup, so a non-admin request changes nothing.
          throw new ActionException(new ActionError("app.err.insufficientRights"));
        }
        
        AdminDropInList dropInList = (AdminDropInList) LUIMain.getFromSessionSafely(session, AdminDropInList.SESSION_KEY);
  
        // Resolved once, before the gatekeeper is entered; every selected drop-in goes to this
        // same scope.
        CacheScope targetCache = CacheBase.getCacheScopeByID(((CachedElementAdminBaseForm) form).getmUserID());

        // move drop ins
        
        try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
        {
          // The selection holds sequence numbers as strings, which the raw iterator yields as
          // Objects and the loop casts back; TreeSet visits them in sorted order.
          TreeSet selectedSeqNos = dropInList.getSelectedObjects();
          DropInElementCache dropInCache = LUIMain.getDropInCache();
          Iterator iter = selectedSeqNos.iterator();
          while (iter.hasNext())
          {
            String seqNo = (String) iter.next();
            
            // determine scope of seq no
            CacheScope sourceScope = dropInCache.getScopeForSeqNo(seqNo);
            
            // A sequence number with no current scope is skipped without an error or a log entry.
            if (sourceScope != null)
            {
              // load element and change the owner
              DropInElementBase dropIn = dropInCache.getEntry(sourceScope, seqNo);
              if (dropIn != null)
              {
                // the element may be NULL if it was already deleted
                dropInCache.doChangeEntryScope(dropIn, sourceScope, targetCache);
                
                // log
                LUIMain.sLogger.logSessionActivity(
                  session
                , "Admin: Drop-In \"" + dropIn.getmName() + "\" moved from " + sourceScope + " to " + targetCache
                );
              }

            }
          }
        }
      } catch (CacheBase.ScopeDisabledException e)
      {
        // The flag picks the message key. A disabled group gives "app.err.groupIsDisabled" and a
        // disabled account gives "app.err.accountIsDisabled", each with the scope name.
        if (e.mGroupScope)
        {
          throw new ActionException(new ActionError("app.err.groupIsDisabled", e.mScopeName));
        } else
        {
          throw new ActionException(new ActionError("app.err.accountIsDisabled", e.mScopeName));
        }
      }
    }
    
    // A cancelled request also reaches this line, so cancel and a completed move return the same
    // forward.
    return mapping.findForward("success");
  }
}
