package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base abstract class for creating or editing a target group via the targetGroups wizard action.
 */
public abstract class TargetGroupWizardActionBase extends WizardAction {
	
	
	/**
	 * A single static page instance shared by every subclass.
	 */
	public static final WizardPage GENERAL_PAGE = new GeneralPageBase();
	
	//
	// abstract, public interface
	//
	
	@Override
	public void verifyValidWizardUsage(HttpSession session) throws ActionException {
		// verify admin
		User user = (User) session.getAttribute(User.SESSION_KEY);
		// Expects a User in the session. Without the target group admin right the whole wizard is
		// refused.
		if (!user.hasUserRight(UserRightType.ADMIN_TARGETGROUPS)) {
			throw new ActionException(new ActionError("app.err.insufficientRights"));
		}
	}
	
	//
	// runtime
	//
	
	/**
	 * Registers the general page as a navigation page of the wizard.
	 */
	protected TargetGroupWizardActionBase() {
		
		addNavigationPage(GENERAL_PAGE);
	}
	
	/**
	 * When a container is in the session, the finish navigation runs under both locks. Without a
	 * container it runs unlocked.
	 */
	@Override
	protected ActionForward finishWizard(WizardPage aFromPage, ActionMapping mapping, WizardForm form, HttpServletRequest req, 
	HttpServletResponse eres)
	throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException {
		HttpSession s = req.getSession();
		
		TargetGroupContainer c = (TargetGroupContainer) s.getAttribute(TargetGroupContainer.SESSION_KEY);
		if (c == null) {
			// no container in the session, so there is nothing to lock
			return normalNavigation(aFromPage, getmFinishPage(), mapping, form, 
			s, req.getServletPath(), null);
		}

		// hold the multi target group lock and the container's write lock while finishing
		try (
		@SuppressWarnings("unused")
		Sync.Lock mtgLock = Sync.getLock(TargetGroupCache.MULTI_TARGET_GROUP_LOCK,(CacheScope)LUIMain.getFromSessionSafely(s,User.SESSION_KEY));
		@SuppressWarnings("unused")
		Sync.Lock lock = Sync.getWriteLock(c)
		) {

			// The user-scoped multi target group lock is taken first, then the container's write
			// lock. Try-with-resources releases them in reverse order, whether navigation returns
			// or throws.
			return normalNavigation(aFromPage, getmFinishPage(), mapping, form, 
			s, req.getServletPath(), null);

		}
	}

}
