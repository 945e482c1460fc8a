/*
 * Sets up each Struts 2 action from its servlet request and serves message text from a resource
 * bundle. When the request is injected, it decodes parameters as UTF-8 and opens the session. It
 * then copies into this action any action and field errors stored in the session by an earlier
 * request, and records the servlet path plus query string as the action URL. Every getText
 * overload resolves through mBundle, converting arguments to strings and ignoring default values.
 * A static helper turns Struts 1 ActionErrors into Struts 2 action and field errors.
 */
package com.mitevik.lib.struts2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.AjaxSettingsValidator;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.TextProvider;
import com.opensymphony.xwork2.interceptor.ValidationAware;
import com.opensymphony.xwork2.util.ValueStack;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;

public class Struts2ActionBase extends ActionSupport implements
		ServletRequestAware,
		ServletResponseAware,
		AjaxSettingsValidator.TextProvider {

	protected HttpSession mSession;
	protected HttpServletRequest mRequest;
	protected HttpServletResponse mResponse;
	/**
	 * Backs every getText overload but is not assigned here, so it must be set before any text
	 * lookup or the lookup fails with a NullPointerException.
	 */
	protected ResourceBundle mBundle;

	private String mActionURL;

	public String getmActionURL() {
		return mActionURL;
	}

	public HttpSession getmSession() {
		return mSession;
	}

	public HttpServletRequest getmRequest() {
		return mRequest;
	}

	public HttpServletResponse getmResponse() {
		return mResponse;
	}

	/**
	 * The session attribute under which an ActionSupport carrying pending errors is kept until the
	 * next request reads it.
	 */
	public static final String ACTION_ERRORS_PROXY_KEY =
			Struts2ActionBase.class.getSimpleName() + ".actionErrorsProxy";


	public void setServletRequest(HttpServletRequest httpServletRequest) {
		mRequest = httpServletRequest;

		try {
			// Must run before any parameter is read, since the container fixes the decoding at the
			// first read.
			mRequest.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Error("Not supposed to happen", e);
		}

		// getSession() creates a session if none exists, so mSession is never null after this.
		mSession = mRequest.getSession();

		ActionSupport proxy =
				(ActionSupport)mSession.getAttribute(ACTION_ERRORS_PROXY_KEY);

		if(proxy != null) {

			Collection errors = proxy.getActionErrors();
			if(errors != null) {
				for(String e : (Collection<String>)errors) {
					this.addActionError(e);
				}
			}

			Map mapErrors = proxy.getFieldErrors();
			if(mapErrors != null) {
				for(String fld : (Set<String>)mapErrors.keySet()) {
					for(String err : (List<String>)mapErrors.get(fld)) {
						this.addFieldError(fld, err);
					}
				}
			}

			// Removing the proxy after copying means the stored errors reach only one later
			// request.
			mSession.removeAttribute(ACTION_ERRORS_PROXY_KEY);
		}

		StringBuilder sb = new StringBuilder(mRequest.getServletPath());

		String querryStr = mRequest.getQueryString();
		if (querryStr != null) {
			// The servlet path normally holds no '?', so '?' is used, for example "/list.action"
			// with "page=2" gives "/list.action?page=2".
			sb.append(
					sb.indexOf("?") > -1
							? '&'
							: '?');
			sb.append(querryStr);
		}
		mActionURL = sb.toString();
	}

	public void setServletResponse(HttpServletResponse httpServletResponse) {
		mResponse = httpServletResponse;
	}

	@Override
	public String getText(String aTextName, String[] args) {
		return Util.format(mBundle, aTextName, args);
	}

	@Override
	public String getText(String aTextName) {
		return mBundle.getString(aTextName);
	}

	@Override
	public String getText(String aTextName, String obj) {
		return Util.format(mBundle, aTextName, obj);
	}

	@Override
	public String getText(String arg0, String firstObj, String secondObj) {
		return Util.format(mBundle, arg0, firstObj, secondObj);
	}

	@Override
	public String getText(String aTextName, List<?> args) {

		if (args == null) {
			// A null list means plain lookup, with no formatting applied.
			return getText(aTextName);
		} else {
			String[] strings = new String[args.size()];
			for (int i = 0; i < strings.length; i++) {
				Object o = args.get(i);
				strings[i] = o != null
						? o.toString()
						: null;
			}

			return getText(aTextName, strings);
		}
	}

	@Override
	public String getText(String aTextName, String defaultValue, List<?> args) {
		// The default value is dropped, so a missing key behaves as in the plain lookup rather
		// than falling back.
		return getText(aTextName, args);
	}

	@Override
	public String getText(String aTextName, String defaultValue, String[] args) {
		return getText(aTextName, args);
	}

	@Override
	public String getText(String key, String defaultValue, List<?> args, ValueStack stack) {
		// Only a null default is accepted, and the value stack is ignored.
		if (defaultValue != null) {
			throw new Error();
		}
		return getText(key, args);
	}

	@Override
	public String getText(String key, String defaultValue, String[] args, ValueStack stack) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Resolves each Struts 1 error's key and values through aProvider, then routes it. Errors
	 * under the property "errors" become action errors, and all others become field errors under
	 * their property name.
	 */
	public static void applyActionErrors(ActionErrors errors, ValidationAware aVA, TextProvider aProvider) {

		Iterator iter = errors.properties();
		while(iter.hasNext()) {
			String propName = (String)iter.next();
			Iterator iterErr = errors.get(propName);

			while(iterErr.hasNext()) {
				ActionError err = (ActionError)iterErr.next();

				Object[] values = err.getValues();
				String t;

				if(values != null && values.length>0) {
					String[] strings = new String[values.length];
					// Each value is turned into its string form; null values stay null.
					for (int i = 0; i < strings.length; i++) {
						strings[i] = values[i] != null ? values[i].toString() : null;
					}
					// With values {3}, for example, the key is formatted with "3".
					t = aProvider.getText(err.getKey(), strings);
				} else {
					t = aProvider.getText(err.getKey());
				}

				if("errors".equals(propName)) {
					aVA.addActionError(t);
				} else {
					aVA.addFieldError(propName, t);
				}
			}
		}
	}
}
