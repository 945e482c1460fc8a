/*
 * Copies every request parameter into a Hashtable and, unless the request was cancelled, stores it
 * in the session under DOWNLOAD_PARAMS. It then redirects to the "backURL" parameter, which must
 * be present and pass isLocalUrl; otherwise an InternalServerException is thrown.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.InternalServerException;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TriggerDownloadAction extends ExceptionAwareAction {

	public static final String DOWNLOAD_BUTTON = "download";
	public static final String BACK_URL_PARAM = "backURL";
	public static final String DOWNLOAD_URL_PARAM = "downloadURL";
	public static final String DOWNLOAD_PARAMS = "downloadParameters";

	public ActionForward performAction(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response) throws InternalServerException 
	{
		
		String backURL = null;

		// Copy all parameters of the request to a new hashtable
		Hashtable parameters = new Hashtable();
		Enumeration parameterNames = request.getParameterNames();
		while(parameterNames.hasMoreElements())
		{
			String name = (String) parameterNames.nextElement();
			// For a parameter with several values, getParameter yields only the first one.
			String value = request.getParameter(name);
			if(BACK_URL_PARAM.equals(name))
			{
				backURL = value;
			}
			// backURL itself is stored alongside the other parameters.
			parameters.put(name, value);
		}
		if(!isCancelled(request))
		{
			// Save the parameters in the session under a fixed name
			request.getSession().setAttribute(DOWNLOAD_PARAMS, parameters);
		}
		// A cancelled request skips only the session write; it still needs a valid back URL to
		// redirect.
		if(backURL != null)
		{
			if(!isLocalUrl(backURL))
			{
				throw new InternalServerException("Unable to perform download: "
					+ "\"Back\" URL invalid");
			}
			return new ActionForward(backURL, true);
		}
		else
		{
			throw new InternalServerException("Unable to perform download: "
				+ "\"Back\" URL missing");
		}
	}

	/** Returns true if the URL has neither a scheme nor a host of its own. */
	private static boolean isLocalUrl(String url)
	{
		// Rejects empty values, leading control or space characters, and "//" or backslash
		// prefixes that name another host.
		if(url.length() == 0 || url.charAt(0) <= ' ' || url.startsWith("//")
				|| url.startsWith("\\") || url.startsWith("/\\"))
		{
			return false;
		}
		for(int i = 0; i < url.length(); i++)
		{
			char c = url.charAt(i);
			if(c == '/' || c == '?' || c == '#')
			{
				break;
			}
			if(c == ':' || c == '\\')
			{
				return false;
			}
		}
		return true;
	}
}
