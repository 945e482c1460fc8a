/*
 * Redirects a subscriber to the URL in the "url" request parameter, filling its #ADDRESS# and
 * #TICKET# placeholders with the logged-in subscriber's URL-encoded address and a LISTSERV ticket.
 * doPerform checks the parameter, the container and the target host first. Then, under the
 * container's read lock, it gets a ticket from getListservTicketAndSyncPasswordForSubscriber and
 * sends the redirect. isAllowedHostUrl limits targets to http or https on this server's host or on
 * the host of the owner's WA access URL.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ScopeLevelListservConnector;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RedirectToWAAction extends ListContainerBaseAction {
	public static final String TARGET_URL_PARAM = "url";

	@Override
	public ActionForward doPerform(ActionMapping mapping, ContainerAwareForm form, HttpServletRequest request, HttpServletResponse response)
		throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException {

		// A missing parameter is reported as page not found, like every other rejection here.
		String targetUrl = request.getParameter(TARGET_URL_PARAM);
		if (targetUrl == null)
			throw new SubscriberActionException(MessageDetails.PAGE_NOT_FOUND_DETAILS);

		ListContainer cont = getContainerFromRequest(request);
		if (cont == DEFAULT_CONTAINER)
			throw new SubscriberActionException(MessageDetails.PAGE_NOT_FOUND_DETAILS);
		// only to this server or to the WA of the container's LISTSERV host
		if (!isAllowedHostUrl(targetUrl.replace("#ADDRESS#", "").replace("#TICKET#", ""), request,
				new CacheScopeHubSettings(cont.getmOwner()).getmWAAccessURL()))
			throw new SubscriberActionException(MessageDetails.PAGE_NOT_FOUND_DETAILS);

		// The placeholders were stripped only for the host check; the original template is filled
		// in below.
		try (Sync.Lock c_lock = Sync.getReadLock(cont)) {
			try {
				HttpSession sess = request.getSession();

				String subscriber = LoginAction.getSubscriberAddressForContainer(sess, cont);
				// With no subscriber logged in for this container, both placeholders become empty
				// strings.
				if (subscriber != null) {
					String gui_pass = getListservTicketAndSyncPasswordForSubscriber(sess, cont, subscriber, mapping, request);
					String guiprefx = (String)sess.getAttribute(LoginAction.WA_X_PARAM_SESSION_KEY);
					// The session's WA prefix value, if any, is appended to the ticket before
					// encoding.
					if (guiprefx != null) gui_pass += guiprefx;
					final String gui_pass2 = gui_pass;
					targetUrl = targetUrl.replace("#ADDRESS#", Util.encodeURLString(subscriber)).replace("#TICKET#", Util.encodeURLString(gui_pass2));
				}
				else
					targetUrl = targetUrl.replace("#ADDRESS#", "").replace("#TICKET#", "");

				response.sendRedirect(targetUrl);
				// Returning null tells Struts the response is already complete, so no forward is
				// rendered.
				return null;
			}
			catch (IOException ioe) {
				throw new InternalServerException("Unable to determine ticket for address and redirect to WA", ioe);
			}
			catch (ListservConnection.LISTSERVCommunicationFailedException lcfe) {
				throw new InternalServerException("Unable to determine ticket for address and redirect to WA", lcfe);
			}
		}
	}

	private static boolean isAllowedHostUrl(String url, HttpServletRequest req, String waAccessUrl) {
		// A URL containing a backslash is refused before it is parsed.
		if (url.indexOf('\\') >= 0) return false;
		try {
			// A relative target is resolved against the current request URL, so "/page" takes this
			// server's host and passes the check.
			URL u = new URL(new URL(req.getRequestURL().toString()), url);
			String proto = u.getProtocol();
			// When waAccessUrl is null, only this server's host is accepted; a malformed
			// waAccessUrl also ends in the catch and returns false.
			return ("http".equalsIgnoreCase(proto) || "https".equalsIgnoreCase(proto))
				&& (req.getServerName().equalsIgnoreCase(u.getHost())
					|| waAccessUrl != null && new URL(waAccessUrl).getHost().equalsIgnoreCase(u.getHost()));
		}
		catch (MalformedURLException e) {
			return false;
		}
	}

	private String getListservTicketAndSyncPasswordForSubscriber(HttpSession sess, ListContainer cont, String subscriberAddress, ActionMapping mapping, HttpServletRequest req)
		throws SubscriberActionException, ListservConnection.LISTSERVCommunicationFailedException {

		String password = LoginAction.getSubscriberPasswordForContainer(sess, cont);
		if (null != password) {
			ListservConnection lc;
			ScopeLevelListservConnector sc = ScopeLevelListservConnector.getConnector(cont.getmOwner());
			// The loop ends only by returning a ticket or by throwing; each pass after a missing
			// password retries the login.
			while (true) {
				try {
					lc = new ListservConnection(sc.getmListAdminConnection(), subscriberAddress, password);
					return lc.getTCPGUITicket(0);
				}
				catch (ListservConnection.MissingListservPasswordException lpe) {
					// set the password at LISTSERV, then retry
					switch (sc.getmListAdminConnection().setListservPasswordForAddress(subscriberAddress, password, false)) {
					// Any result other than ERROR or PASSWORD_TOO_SHORT counts as set, so the
					// login is tried again.
					default:
						continue;
					case ERROR:
						throw new ListservConnection.LISTSERVCommunicationFailedException("Unable to set password at LISTSERV");
					case PASSWORD_TOO_SHORT:
						 // A password LISTSERV rejects as too short yields the placeholder string
						 // instead of a ticket.
						 return "notATicket";
					}
				}
				catch (ListservConnection.BadListservPasswordException bpe) {
					// A wrong password shows a message with the HTML-encoded address and a link to
					// the area page, tab 0.
					throw new SubscriberActionException(new MessageDetails(
						MessageDetails.LISTSERV_PASSWORD_CHANGED,
						new String[] { Util.encodeHTMLString(subscriberAddress) },
						AreaAction.addTabIndexToURL(addContainerToURL(mapping.findForward("area").getPath(), cont, req).toString(), "0")
					));
				}
			}
		}
		// Without a session password, the WA ticket stored for the container is used, or
		// "notATicket" if there is none.
		String ticket = LoginAction.getWATicketForContainer(sess, cont);
		if (ticket == null) ticket = "notATicket";
		return ticket;
	}
}
