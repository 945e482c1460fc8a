/*
 * Moves the content templates and design stationeries an administrator selected in the admin list
 * into the cache scope of the user chosen in the form. After a cancel check and an admin check, it
 * walks the session's selected set and parses each entry into a type and sequence number. It looks
 * up the entry's current scope in the cache matching that type, then asks the template or
 * stationery cache to move it. The whole loop runs inside one gatekeeper entry, and a disabled
 * scope aborts the request with a group or account message.
 */
package com.mitevik.lui.templates.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.form.CachedElementAdminBaseForm;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.templates.model.AdminTemplateList;
import com.mitevik.lui.templates.model.DesignStationeryCache;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.UserContentTemplate;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserTemplate;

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

public class ChangeTemplateOwnerAction extends ExceptionAwareAction
{
	public ChangeTemplateOwnerAction()
	{
		super();
	}

	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
	{
		//------------------------------------------------------------------------------------
		// check if user cancelled
		//------------------------------------------------------------------------------------
		if (isCancelled(request))
		{
			return mapping.findForward("success");
		}


		//------------------------------------------------------------------------------------
		// only admins may change templates owners
		//------------------------------------------------------------------------------------
		HttpSession session = request.getSession();

		// Only users flagged as admin continue; others get an insufficient-rights error before the
		// form, the list or any cache is touched.
		if (!((User)session.getAttribute(User.SESSION_KEY)).isAdmin())
		{
			throw new ActionException(new ActionError("app.err.insufficientRights"));
		}


		CachedElementAdminBaseForm f = (CachedElementAdminBaseForm)form;
		AdminTemplateList l = (AdminTemplateList)LUIMain.getFromSessionSafely(session,AdminTemplateList.SESSION_KEY);

		// The target scope is resolved once from the user ID in the form and reused for every
		// selected object.
		CacheScope newScope = CacheBase.getCacheScopeByID(f.getmUserID());

		//------------------------------------------------------------------------------------
		// move selected objects
		//------------------------------------------------------------------------------------
		TreeSet ts = l.getSelectedObjects();

		DesignStationeryCache dsc = DesignStationeryCache.getInstance();
		TemplateCache tc = TemplateCache.getInstance();

		// The gatekeeper is held for the whole loop and released by try-with-resources even when a
		// scope exception escapes, so all moves of one request run under a single entry.
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
		{
			for (Iterator ii = ts.iterator();ii.hasNext();)
			{
				String ztsn = (String)ii.next();

				//------------------------------------------------------------------------------------
				// get object
				//------------------------------------------------------------------------------------
				TemplateCacheUtil.ZTypeAndSeqNo ztsnParsed = new TemplateCacheUtil.ZTypeAndSeqNo(ztsn);

				CacheBase cc = ztsnParsed.mType.getMatchingCache();


				CacheScope oldScope = cc.getScopeForSeqNo(ztsnParsed.mSeqNo);

				// Entries no longer present in their cache are skipped, so a stale selection does
				// not stop the remaining moves.
				if (oldScope == null)//object not found
				{
					continue;
				}

				//------------------------------------------------------------------------------------
				// change scope
				//------------------------------------------------------------------------------------
				UserContentTemplate cacheData = (UserContentTemplate)cc.getEntry(oldScope,ztsnParsed.mSeqNo);

				// A null entry is skipped as well, and nothing is logged for it.
				if (cacheData != null)
				{
					// Only the two template types are handled; any other type throws an Error,
					// which this method does not catch.
					switch (ztsnParsed.mType)
					{
						case EXPERT_TEMPLATE:

							tc.doChangeEntryScope((UserTemplate)cacheData,oldScope,newScope);
							break;

						case DESIGN_STATIONERY:

							dsc.doChangeEntryScope((UserDesignStationery)cacheData,oldScope,newScope);
							break;

						default: 

							throw new Error();
					}

					// The log line is written only after the cache call returned, so a move that
					// threw is not logged.
					LUIMain.sLogger.logSessionActivity(session,"Admin: User template \"" + cacheData.getmName() + "\" moved from " + oldScope + " to " + newScope);
				}
			}
		}
		catch (CacheBase.ScopeDisabledException sde)
		{
			// A disabled scope ends the whole request; entries moved earlier in the loop are not
			// moved back here. The flag picks the group or the account message, and both carry the
			// scope name.
			if (sde.mGroupScope)
			{
				throw new ActionException(new ActionError("app.err.groupIsDisabled",sde.mScopeName));
			}
			else
			{
				throw new ActionException(new ActionError("app.err.accountIsDisabled",sde.mScopeName));
			}
		}

		return mapping.findForward("success");
	}
}
