/*
 * Abstract base for preference forms that read their values from the session and write them back
 * under locks. Subclasses provide the read, the store and a label for logging. The public store
 * entry point locks the session's PreferencesScope and then its PreferencesUser, and enters the
 * global gatekeeper. It then calls the subclass store and persists both objects.
 */
package com.mitevik.lui.preferences.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

public abstract class PreferencesForm extends ActionForm
{

    public abstract void readFromRegistry(HttpSession pSession) throws InternalServerException;

    protected abstract void storeInRegistry(PreferencesUser p, PreferencesScope scope, HttpSession pSession) throws InternalServerException;

	public abstract String getPreferenceTypeForLog();
	

	/**
	 * By default a user needs the CREATE right; subclasses may override this.
	 */
	public boolean hasSufficientUserRights(User pUser)
	{
		return pUser.hasUserRight(UserRightType.CREATE);
	}

	
	/**
	 * Allows for synchronized access to the user registry, such that multiple preferences can be edited simultaneously without them overwriting each other.
	 * 
	 * @param pSession
	 * @throws InternalServerException
	 */
	public void synchronizedStoreInRegistry(HttpSession pSession)
			throws InternalServerException
	{
		PreferencesScope scope = PreferencesScope.getFromSession(pSession);
		// The scope is locked before the user; any other code that holds both locks needs this
		// same order.
		synchronized (scope)
		{
			PreferencesUser user = PreferencesUser.getFromSession(pSession);
			synchronized (user)
			{
				// Try-with-resources leaves the gatekeeper even when storing throws.
				try (Gatekeeper gate = LUIMain.GATEKEEPER.enter())
				{
					storeInRegistry(user, scope, pSession);
					// The user is persisted before the scope, after the subclass has changed both.
					user.storeIfOwnerIsAlive();
					scope.storeIfOwnerIsAlive();
				}
			}
		}
	}
	
	
}
