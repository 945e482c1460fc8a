/*
 * Lets an administrator move the target groups currently selected in the session's admin list into
 * another cache scope chosen on the form. After an admin check, and unless the request was
 * cancelled, it walks the selected sequence numbers while holding LUIMain.GATEKEEPER. For each one
 * it looks up the group's current scope and entry in the target group cache, changes the entry's
 * scope and logs the move. A disabled-scope exception from the cache becomes a user-facing error,
 * worded for either a group or an account.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.form.CachedElementAdminBaseForm;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.targetGroups.model.AdminTargetGroupList;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;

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

public class ChangeTargetGroupOwnerAction extends ExceptionAwareAction {
   public static final String OK = "ok";

   @Override
   public ActionForward performAction(ActionMapping pMapping, ActionForm pForm,
      HttpServletRequest pRequest, HttpServletResponse pResponse)
      throws IOException, ServletException, ActionException,
      ActionUserInputException, InternalServerException, InvalidUsageException {
   
      HttpSession session = pRequest.getSession();
      // Non-admins are rejected here, before the session's selection list or the cache is touched.
      if (!((User) session.getAttribute(User.SESSION_KEY)).isAdmin()) {
         throw new ActionException(new ActionError("app.err.insufficientRights"));
      }

      try {
         final AdminTargetGroupList	adminTargetGroupList = (AdminTargetGroupList) LUIMain.getFromSessionSafely(session, AdminTargetGroupList.SESSION_KEY);

         // A cancelled request skips the move entirely but still forwards to "success".
         if (!isCancelled(pRequest)) {
            // The destination scope is resolved from the form's user ID, so the form must be a
            // CachedElementAdminBaseForm.
            final CacheScope	targetScope = CacheBase.getCacheScopeByID(((CachedElementAdminBaseForm) pForm).getmUserID());
            final TreeSet	selectedGroups = adminTargetGroupList.getSelectedObjects();
            final TargetGroupCache	targetGroupCache = LUIMain.getTargetGroupCache();

            try {
               // The gatekeeper is entered once for the whole batch, and the finally block
               // releases it even if a scope change throws midway.
               LUIMain.GATEKEEPER.enter();
            
               for (Iterator i = selectedGroups.iterator(); i.hasNext();) {
                  final String	groupSeqNo = (String) i.next();
               
                  final CacheScope scope = targetGroupCache.getScopeForSeqNo(groupSeqNo);
                  // A sequence number with no known scope or no cache entry is skipped without an
                  // error.
                  if (scope != null) {
                     final TargetGroupContainer	container = targetGroupCache.getEntry(scope, groupSeqNo);
                     if (container != null) {
                        targetGroupCache.doChangeEntryScope(container, scope, targetScope);
                        // The log entry is written only after doChangeEntryScope returns, so a
                        // failed move is not logged.
                        LUIMain.sLogger.logSessionActivity(session, "Admin: Target group \"" + container.getmTargetGroup().getmGeneralInfo().getmName() + "\" moved from "  + scope + " to " + targetScope);
                     }
                  }
               }
            } finally {
               LUIMain.GATEKEEPER.exit();
            }
         }

         return pMapping.findForward("success");

      } catch (CacheBase.ScopeDisabledException e) {
         // The exception's mGroupScope flag picks the group message; otherwise the account message
         // is used, both with the scope name.
         if (e.mGroupScope) {
            throw new ActionException(new ActionError("app.err.groupIsDisabled",
                  e.mScopeName));
         } else {
            throw new ActionException(new ActionError("app.err.accountIsDisabled", 
                  e.mScopeName));
         }
      }
   }

}
