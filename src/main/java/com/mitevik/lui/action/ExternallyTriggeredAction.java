package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.form.ExternallyTriggeredActionForm;
import com.mitevik.lui.model.TriggeredActionResult;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.v06.ExternalOnDemandDeliveryAction;

import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Triggers an action of type {@link TriggerableAction}, provided that the action is
 * defined in the registry.
 *
 */
public class ExternallyTriggeredAction extends Action {

	/**
	 * Number of "random" characters at the beginning of action identifiers.
	 */
	public static final int ID_PREFIX_LENGTH = 20;

	/**
	 * Separates the token path part from its (optional) suffix part.
	 */
	public static final String TOKEN_SUFFIX_SEPARATOR = "-";

	/**
	 * Executes the triggered action.
	 */
	@Override
	public ActionForward perform (ActionMapping inMapping, ActionForm inForm, HttpServletRequest inRequest, HttpServletResponse inResponse)

	throws IOException {
		// While the application is not running, every request gets 503 before the form or the
		// registry is touched.
		if (!LUIMain.isRunning()) {
			inResponse.sendError (HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return null;
		}

		try {
			String remoteIP;
			try {
				// The address is built from the reported host name and the parsed address bytes,
				// and getCanonicalHostName may resolve it to a name. The result is used in log
				// lines and is passed to the action.
				remoteIP = InetAddress.getByAddress(inRequest.getRemoteHost(),
						NetUtil.textIpAddressToBytes(inRequest.getRemoteAddr())).getCanonicalHostName();
			}
			catch (ParseException e) {
				LUIMain.sLogger.logAndNotify("Invalid remote address supplied for externally triggered action: " +
						Util.getStackTrace(e));
				inResponse.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return null;
			}

			// The following cast must succeed if the web client sends valid requests
			ExternallyTriggeredActionForm actionForm = (ExternallyTriggeredActionForm) inForm;
			String strApplicationID = actionForm.getToken();
			// A missing token is logged with the full request path and query. It gets 404, the
			// same status as an unknown token.
			if (strApplicationID == null) {
				LUIMain.sLogger.log(
						"Invalid URL parameters supplied by client host " + remoteIP +
						" for externally triggered action: " +
						inRequest.getServletPath() + "?" + inRequest.getQueryString());
				inResponse.sendError (HttpServletResponse.SC_NOT_FOUND);
				return null;
			}

			// Try to retrieve action for the specified token
			TriggerableAction nextAction = null;
			try {
				nextAction = getAction (strApplicationID);
			} catch (ZXObjectStoreException e) {
				LUIMain.sLogger.logAndNotify("Could not read requested external action with token " +
						strApplicationID);
				inResponse.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return null;
			}
			// An unknown token and an owner with no known user both get 404.
			if (nextAction == null) {
				inResponse.sendError (HttpServletResponse.SC_NOT_FOUND);
				return null;
			}

			// The owner of the action must refer to a known user
			if (LUIMain.getUserCache().getUserForScope (nextAction.getmOwner()) == null) {
				inResponse.sendError (HttpServletResponse.SC_NOT_FOUND);
				return null;
			}

			// The additional data is attached inside the gatekeeper. exit runs in finally, so the
			// gatekeeper is left even when setDataFile throws.
			if (nextAction instanceof TriggerableAction.ActionWithAdditionalData) {
				try {
					LUIMain.GATEKEEPER.enter();
					((TriggerableAction.ActionWithAdditionalData) nextAction).setDataFile(actionForm.getData(), actionForm.getEncoding());
				}
				finally {
					LUIMain.GATEKEEPER.exit();
				}
			}

			LUIMain.sLogger.log(nextAction.getLogMessage() + ": Triggered externally from: " + remoteIP);

			TriggeredActionResult result;
			try {
				// Actions that need the response write it themselves. The others get only the
				// request; their ActionException becomes ActionNotExecutableException, so the
				// catch below writes FAILED to the client, while InternalServerException gives
				// 500.
				if (nextAction.isResponseNeededToPerformAction()) {
					result = nextAction.perform(inRequest, inResponse, remoteIP);
				}
				else {
					try {
						result = nextAction.perform(inRequest, remoteIP);
					}
					catch (InternalServerException e) {
						e.logException (LUIMain.sLogger, "Internal error when trying to trigger action externally");
						inResponse.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return null;
					}
					catch (ActionException e) {
						throw new TriggerableAction.ActionNotExecutableException(ExceptionAwareAction.getLogMessage(e, LUIMain.getDefaultBundle(), "errors", false));
					}
				}

				// A one-shot action is unregistered after any result except FAILED, so a failed
				// trigger can be sent again with the same token. Try-with-resources releases the
				// gatekeeper after unregistering.
				if ((result != TriggeredActionResult.FAILED) &&
						!nextAction.isReTriggerableAfterPerform()) {
					try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
						unRegisterAction (strApplicationID);
					}
				}

				// The body is written here only when the action did not write its own response, or
				// when it reported WAS_RUNNING.
				if ((result == TriggeredActionResult.WAS_RUNNING) || !nextAction.isResponseNeededToPerformAction()) {
					ServletOutputStream responseOutputStream = inResponse.getOutputStream();

					if (nextAction instanceof ExternalOnDemandDeliveryAction) {
						ExternalOnDemandDeliveryAction extendedAction = (ExternalOnDemandDeliveryAction) nextAction;
						LUIMain.sLogger.log(nextAction.getLogMessage() + ": " + extendedAction.getResultForLogging());
						responseOutputStream.write (extendedAction.getResultForResponse().getBytes());
					}
					else {
						// The body is the result's toString in the platform default charset.
						responseOutputStream.write ((result.toString()).getBytes());
					}

					responseOutputStream.flush();
				}
				return null;
			} catch (TriggerableAction.InvalidActionStateException e) {
				LUIMain.sLogger.logAndNotify (nextAction.getLogMessage() + ": Invalid state to trigger action: " +
						Util.getStackTrace(e));
				inResponse.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return null;
			} catch (TriggerableAction.ActionNotExecutableException e) {
				// The body is FAILED followed by "<br>" and, if there is one, the additional
				// message in parentheses.
				ServletOutputStream responseOutputStream = inResponse.getOutputStream();
				responseOutputStream.write((TriggeredActionResult.FAILED +
						"<br>").getBytes());
				if (e.mAdditionalLogMessage != null) {
					LUIMain.sLogger.log (nextAction.getLogMessage() +
							": Action not executable (" + e.mAdditionalLogMessage + ")" );
					responseOutputStream.write((" (" + e.mAdditionalLogMessage + ")").getBytes());
				}
				else {
					LUIMain.sLogger.log (nextAction.getLogMessage() +
							": Action not executable");
				}
				responseOutputStream.flush();
				return null;
			}
		} catch (RuntimeException | Error | ZXObjectStoreException e) {
			LUIMain.sLogger.logAndNotify("Internal error when trying to trigger action externally: " +
					Util.getStackTrace(e));
			// sendError is skipped once the response is committed, because the action may already
			// have written output.
			if (!inResponse.isCommitted()) {
				inResponse.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			return null;
		}
	}

	/**
	 * @param inActionId
	 * @return the action associated with the supplied ID, or <code>null</code> if there is no
	 * such action.
	 * @throws ZXObjectStoreException
	 */
	public static synchronized TriggerableAction getAction (String inActionId)

	throws ZXObjectStoreException {
		// Returns null when there is no entry for the id. The cast expects only TriggerableAction
		// values under EXTERNAL_ACTION.
		return (TriggerableAction)
				LUIMain.getRegistry().get (LUIReg.Key.EXTERNAL_ACTION, LUIReg.Entry.make (inActionId));
	}

	/**
	 * Un-registers the action with the specified identifier.
	 *
	 * @param inActionId
	 * @throws ZXObjectStoreException
	 */
	public static synchronized void unRegisterAction (String inActionId)

	throws ZXObjectStoreException {
		// A null id, or an id with no entry, is ignored, so unregistering twice does nothing the
		// second time.
		if (inActionId != null) {
			TriggerableAction action = getAction (inActionId);
			if (action != null) {
				LUIMain.getRegistry().delete (LUIReg.Key.EXTERNAL_ACTION, LUIReg.Entry.make (inActionId));
				LUIMain.sLogger.log(action.getLogMessage() + ": Unregistered successfully");
			}
		}
	}

	/**
	 * Generates a token for the supplied action and registers the action under it.
	 *
	 * @param inAction
	 * @param inTokenSuffix a meaningful suffix for the token, which may or may not be <code>null</code>.
	 * @return the generated token representing the action.
	 * @throws ZXObjectStoreException
	 */
	public static synchronized String registerAction (TriggerableAction inAction, String inTokenSuffix)

	throws ZXObjectStoreException {
		// Creating the token and storing the action happen within one synchronized call.
		String strToken = getActionToken(inTokenSuffix);
		updateRegisteredAction(strToken, inAction);
		return strToken;
	}

	/**
	 * Calculates a new action token, with the optional suffix appended.
	 *
	 * @param inTokenSuffix
	 */
	public static String getActionToken(String inTokenSuffix)

	throws ZXObjectStoreException {
		LUIReg registry = LUIMain.getRegistry();
		// The sequence number is incremented and written back before the token is built, so the
		// first token uses 1. Example: stored 35 gives 36, which is written as "10" in base 36.
		Integer nextID = (Integer) registry.get (LUIReg.Key.EXTERNAL_ACTION_BASE, LUIReg.Entry.NEXT_ACTION_ID_SEQ_NO);
		if (nextID == null) nextID = 0;
		Integer newNextID = Integer.valueOf (nextID + 1);
		registry.put (LUIReg.Key.EXTERNAL_ACTION_BASE, LUIReg.Entry.NEXT_ACTION_ID_SEQ_NO, newNextID);
		// Token = 20 random characters + instance id + sequence number in base 36, then "-" and
		// the suffix if one is given.
		String strApplicationID = Util.createRandomPassword (ID_PREFIX_LENGTH) +
		LUIMain.getInstanceID() + Integer.toString (newNextID, Character.MAX_RADIX);
		if (inTokenSuffix != null) {
			strApplicationID += TOKEN_SUFFIX_SEPARATOR + inTokenSuffix;
		}
		return strApplicationID;
	}

	/**
	 * Strips the supplied token from an optional suffix.
	 *
	 * @param inActionToken
	 */
	public static String getActionTokenWithoutSuffix(String inActionToken) {
		// Everything from the first "-" onward is removed. Null, and a token without "-", are
		// returned unchanged.
		int nSuffixPos = inActionToken == null ? -1 : inActionToken.indexOf(TOKEN_SUFFIX_SEPARATOR);
		return nSuffixPos > -1 ? inActionToken.substring (0, nSuffixPos) : inActionToken;
	}

	/**
	 * Replaces the registered action with the supplied one. Calling this
	 * method directly is useful if the action pointed to by the supplied
	 * token has already been registered and needs to be updated.
	 *
	 * @param inActionToken
	 * @param inAction
	 * @throws ZXObjectStoreException
	 */
	public static synchronized void updateRegisteredAction (String inActionToken, TriggerableAction inAction)

	throws ZXObjectStoreException {
		// put replaces any action already stored under this token.
		LUIMain.getRegistry().put (LUIReg.Key.EXTERNAL_ACTION, LUIReg.Entry.make (inActionToken), inAction);
		LUIMain.sLogger.log(inAction.getLogMessage() + ": Registered successfully");
	}
}
