/*
 * Checks a set of LDAP login settings sent as JSON by the browser and answers with a JSON result.
 * The result carries an error text only when the check fails. Each test is written to the log,
 * whether it passes or fails.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.LDAPAuthenticationChecker;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.ZErrorInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;

/**
 * Tests LDAP authentication and returns a message in JSON format describing the
 * result of the test.
 *
 */
public class LDAPConnectionTestAjaxAction extends LUIAjaxActionBase {

	public static final String CONNECTION_SETTINGS = "connectionSettings";

	public static final String PASSWORD = "password";

	public static final String AUTHENTICATION_ERROR = "authenticationError";

	public static final String LDAP_HOST = "ldapHost";

	public static final String WINDOWS_DOMAIN = "windowsDomain";

	public static final String WINDOWS_AD_USER_PRINCIPAL = "windowsADUserPrincipal";

	public static final String LDAP_USER_DN = "ldapUserDN";

	@Override
	protected AjaxResult performAjaxRequest (HttpServletRequest inRequest, ActionForm inForm,
			HttpServletResponse inResponse)

	throws InternalServerException {
		DataAjaxResult result = new DataAjaxResult();
		String requestParameter = inRequest.getParameter(CONNECTION_SETTINGS);
		try {
			// A parameter that is not valid JSON, or one without a required key read by getString,
			// raises JSONException, which becomes an InternalServerException.
			JSONObject args = new JSONObject(requestParameter);
			String password = args.getString (PASSWORD);
			LDAPAuthenticationChecker checker;
			// When a Windows domain is present, the check uses that domain and the AD user
			// principal. Otherwise the domain is null and the plain user DN is used.
			if (args.has (WINDOWS_DOMAIN)) {
				checker = new LDAPAuthenticationChecker (args.getString (LDAP_HOST), args.getString (WINDOWS_DOMAIN),
						args.getString (WINDOWS_AD_USER_PRINCIPAL));
			}
			else {
				checker = new LDAPAuthenticationChecker (args.getString (LDAP_HOST), null, args.getString (LDAP_USER_DN));
			}
			// A null result means the credentials were accepted; a non-null result describes why
			// they were not.
			ZErrorInfo authenticationResult = checker.testAuthentication(password, LUIMain.sLogger);
			String authenticationError = null;
			if (authenticationResult != null) {
				// The following substring retrieval removes some unnecessary HTML in front of the error message text
				authenticationError = authenticationResult.getErrorText(LUIMain.getBundle(inRequest.getSession()));
				// For example, "<li>Invalid credentials" becomes "Invalid credentials".
				if (authenticationError.startsWith ("<li>")) {
					authenticationError = authenticationError.substring ("<li>".length());
				}
				result.writeString (AUTHENTICATION_ERROR, authenticationError);
			}
			StringBuilder logMessage = new StringBuilder ("Testing ");
			checker.appendLogMessagePart(logMessage);
			if (authenticationError == null) {
				logMessage.append (": Settings valid, access would be granted");
			}
			else {
				logMessage.append (": Settings invalid, error was: ").append (authenticationError);
			}
			LUIMain.sLogger.log (logMessage.toString());
			// writeOk is called on both outcomes: the request succeeded, and a failed login is
			// reported only through the authenticationError entry.
			result.writeOk();
		}
		catch (JSONException e) {
			throw new InternalServerException ("Unable to parse JSON", e);
		}
		return result;
	}
}
