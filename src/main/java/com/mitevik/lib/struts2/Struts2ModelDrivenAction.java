/*
 * Model-driven action whose view data lives in the HTTP session under a key built from the
 * action's simple class name, so later requests to the same action class reuse it. A model is
 * produced only for requests whose counter passes the TreeViewActionBase check; otherwise it is
 * null, which the base class treats as invalid.
 */
package com.mitevik.lib.struts2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.TreeViewActionBase;

import javax.servlet.http.HttpSession;

import org.apache.struts2.interceptor.validation.SkipValidation;

public abstract class Struts2ModelDrivenAction<T> extends Struts2ModelDrivenActionBase<T> {

	protected T mViewData;

	protected String getModelSessionKey() {
		return getModelSessionKey(getClass());
	}

	protected abstract T createNewViewData()
		throws	InternalServerException,
				Struts2ModelDrivenActionBase.GetModelAbortedException,
				InvalidUsageException,
				ZXObjectStoreException;

	/**
	 * Decides whether a stored session object can be reused; the default accepts anything
	 * non-null.
	 */
	protected boolean isValidViewDataInstance(Object o, HttpSession session)
		throws	InternalServerException,
				InvalidUsageException {

		return o != null;
	}


	@Override
	protected T getModelExceptionAware()
		throws	InternalServerException,
				Struts2ModelDrivenActionBase.GetModelAbortedException,
				InvalidUsageException,
				ZXObjectStoreException {

		// no model unless the request counter is valid
		if (!TreeViewActionBase.isCounterInRequestValid(mRequest)) {
			return null;
		}

		// Cached per action instance, so repeated getModel calls skip the session lookup.
		if (mViewData == null) {

			String key = getModelSessionKey();
			Object objViewData = mSession.getAttribute(key);

			if (!isValidViewDataInstance(objViewData, mSession)) {
				objViewData = createNewViewData();
				mSession.setAttribute(key, objViewData);
			}
			mViewData = (T)objViewData;
		}
		return mViewData;
	}

	public T getViewData() {
		return mViewData;
	}



	/**
	 * Example: an action class named EditAction uses "EditAction.viewDataSessionKey".
	 */
	public static String getModelSessionKey(Class actionClass) {
		return actionClass.getSimpleName() + ".viewDataSessionKey";
	}


	@SkipValidation
	public String showInput() {
		// Goes through execute, so an invalid model yields ERROR instead of INPUT.
		return this.execute(() -> INPUT);
	}
}
