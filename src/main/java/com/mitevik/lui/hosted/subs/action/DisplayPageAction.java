/*
 * Handles a subscriber page request that ends in ".html" and forwards it to the matching page JSP
 * or to the leave action. It first guards against error-redirect loops, then resolves the list
 * container. Plain page requests, as opposed to customization previews, may be redirected to the
 * container's own server or to a URL that carries the session id. The container and a time-based
 * ticket are stored in the session before forwarding. A static token registry maps tokens from
 * registerMemberAreaState to CustomizationStatus objects, and getCustomizationStatus looks them up
 * through the "CST" request parameter to mark a request as a preview.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PageTag;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Validates an incoming subscriber page request and forwards it to the page JSP,
 * redirecting to the official URL where needed.
 */
public class DisplayPageAction extends ListContainerBaseAction {

	public static final String CONTAINER_SESSION_KEY;
	static {
		// Class.toString() yields "class " plus the full class name, so each session key is
		// prefixed with this class's name before its own suffix.
		CONTAINER_SESSION_KEY = DisplayPageAction.class + "container";
	}
	public static final String TICKET_SESSION_KEY;
	static {
		TICKET_SESSION_KEY = DisplayPageAction.class + "ticket";
	}
	public static final String REFERER_URL_SESSION_KEY;
	static {
		REFERER_URL_SESSION_KEY = DisplayPageAction.class + "refererURL";
	}
	public static final String TICKET_PARAM = "ticket";

	public static final String LIST_SEQ_NO_PARAM = "mListSeqNo";
	public static final String LIST_FULL_ID_PARAM = "mListId";
	
	public static final String SESSION_ID_PARAM = "sessionId";

	/**
	 * Created lazily and shared by all sessions, mapping preview tokens to their status; an entry
	 * stays until removeMemberAreaState is called with its token.
	 */
	private static Hashtable<String, CustomizationStatus> s_memberAreaStates;

	@Override
	public ActionForward doPerform(
		ActionMapping mapping,
		ContainerAwareForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws SubscriberActionException, InternalServerException
	{
		HttpSession session = request.getSession();
		// Two-step flag: a request that finds the prepare flag swaps it for the break flag, and
		// the next request that finds the break flag clears it and gets a 500 instead of being
		// processed again.
		if (session.getAttribute(PREPARE_FOR_ERROR_REDIRECT) != null) {
			session.removeAttribute(PREPARE_FOR_ERROR_REDIRECT);
			session.setAttribute(BREAK_INFINITE_ERROR_REDIRECT, new Object());
		} else if (session.getAttribute(BREAK_INFINITE_ERROR_REDIRECT) != null) {
			session.removeAttribute(BREAK_INFINITE_ERROR_REDIRECT);
			try {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return null;
			} catch (IOException e) {
				throw new InternalServerException("Error when sending 500", e);
			}
		}

		String servletPath = request.getServletPath();
		// Only servlet paths ending in ".html" are served, because the page name is later taken by
		// cutting off exactly those five characters.
		if (!servletPath.endsWith(".html") || request.getRequestURI().lastIndexOf('/') == -1) {
			sendError404(response);
			return null;
		}

	    ListContainer container;
		try {
			container = validateListContainer(request);
	    } catch (InvalidRequestParameterException e) {
	    	throw new SubscriberActionException(MessageDetails.PAGE_NOT_FOUND_DETAILS);
	    } catch (ServerNotAvailableException e) {
	    	throw new SubscriberActionException(MessageDetails.SERVER_NOT_AVAILABLE_DETAILS);
	    } catch (ContainerNotFoundException e) {
	    	// An unknown container may still be reachable through a redirect with normalized
	    	// parameters; a null forward means mContainer or the list id could not be parsed.
	    	ActionForward redirectForward = getRedirectForward(request);
	    	if (redirectForward == null) {
	    		throw new SubscriberActionException(MessageDetails.PAGE_NOT_FOUND_DETAILS);
	    	}
	    	return redirectForward;
	    }

		CustomizationStatus customizationStatus = getCustomizationStatus(request);

	    if (customizationStatus == null) {
	    	// Regular subscriber page request, not a customization preview
			String containerServer = LUIMain.getHostAndPort(HostedUtil.getSubscriberPagesServerProtocolAndHost(container));
			String loginServer = LUIMain.getLoginHostAndPortBehindProxy();
			String currentServer = request.getServerName() + ':' + request.getServerPort();

    		// We need to redirect to the regular subscriber pages server
			if (!containerServer.equalsIgnoreCase(currentServer) && (loginServer == null || !loginServer.equalsIgnoreCase(currentServer))) {
				String url = HostedUtil.getSubscriberPagesServerProtocolAndHost(container) + request.getContextPath() + request.getServletPath();
				String queryString = request.getQueryString();
	            if (queryString != null && !queryString.isEmpty()) {
	            	url += '?' + queryString;
	            }
				try {
					response.sendRedirect(url);
	            	return null;
				} catch (IOException e) {
					throw new InternalServerException("Error when redirecting subscriber request to official URL " + url, e);
				}
			}

			// When the client sent no valid session id, for example without cookies, the page is
			// reloaded with ";jsessionid=" in the path; the session created at the start of the
			// method supplies the id.
			if(!request.isRequestedSessionIdValid()){
	    		String url = HostedUtil.getSubscriberPagesServerProtocolAndHost(container) + request.getContextPath() + request.getServletPath() + ';' + "jsessionid" + '=' + request.getSession().getId();
				String queryString = request.getQueryString();
	            if (queryString != null && !queryString.isEmpty()) {
		        	url += '?' + queryString;
	            }
	    		try {
		    		response.sendRedirect(url);
	                return null;
	    		} catch (IOException e) {
					throw new InternalServerException("Error when redirecting subscriber request to URL with session ID " + url, e);
	    		}
			}
	    }

	    // Put the container and the ticket to the session
	    long ticket = System.currentTimeMillis();
	    // The same ticket value is added to the forward path below as the ticket parameter,
	    // pairing the forwarded request with the container stored here.
	    session.setAttribute(TICKET_SESSION_KEY, ticket);
	    session.setAttribute(CONTAINER_SESSION_KEY, container);

	    if (customizationStatus == null) {
	    	// The Referer is saved only when it points to another host, or to a quickAccess.jsp or
	    	// ".vib" path on this host; otherwise any earlier stored value is left unchanged, and
	    	// malformed URLs are ignored.
	    	String refererURL = request.getHeader("Referer");
	    	if (refererURL != null && !refererURL.isEmpty()) {
	    		try {
	    			URL url = new URL(refererURL);
	    			if (!url.getHost().equals(request.getServerName()) || url.getPath().contains("quickAccess.jsp") || url.getPath().endsWith(".vib")) {
	    				session.setAttribute(REFERER_URL_SESSION_KEY, refererURL);
	    			}
	    		} catch (MalformedURLException e) {
	    			// Ignore
	    		}
	    	}
	    }

		// Removes ".html", e.g. "/subscribe.html" becomes "/subscribe".
		String pagePath = servletPath.substring(0, servletPath.length() - 5);
	    StringBuilder path;
	    if ("/leave".equals(pagePath)) {
	        path = new StringBuilder("/action/leave.do");
	    } else {
	    	// Append JSP forward path
	        DefaultLayoutVersion defaultLayoutVersion = container.getDefaultLayoutVersion(PageTag.isDraftDefaultLayoutRequested(request));
	    	// For a V1 layout, a non-default container and a membership mode other than MULTIPLE,
	    	// "/subscribe.html" maps to the layout's prefix plus "/JSP/sl/subscribe.jsp";
	    	// otherwise the "/sl" segment is omitted.
	    	path = new StringBuilder(defaultLayoutVersion.mPathPrefix).append("/JSP");
	    	if (container != ListContainerBaseAction.DEFAULT_CONTAINER &&
					defaultLayoutVersion == DefaultLayoutVersion.V1 &&
					container.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE) {
	    	    path.append("/sl");
	    	}
	    	path.append(pagePath).append(".jsp");
	    }
		// The ticket opens the query string with '?', so every preview parameter added next can
		// begin with '&'.
		path.append('?').append(TICKET_PARAM).append('=').append(ticket);
		addCustomizationPreviewParametersToPath(request, path);

		RequestDispatcher requestDispatcher = request.getRequestDispatcher(path.toString());
		try {
			// Every Throwable from the forward is wrapped, with both the requested path and the
			// JSP path in the message.
			requestDispatcher.forward(request, response);
		} catch (Throwable e) {
			throw new InternalServerException(
				"Error when forwarding '" + servletPath + "'\r\n" +
				"    to subscriber page JSP '" + path + "':", e);
		}
	    return null;
	}

	/**
	 * A non-empty mListId takes precedence, and an empty one counts as absent. Otherwise
	 * mListSeqNo becomes a hosted-list id. Returns null when neither parameter is given, and a
	 * malformed full id propagates as InvalidFullListIdException.
	 */
	public static CustomizationId getListCustomizationId(
		HttpServletRequest request) throws CustomizationId.InvalidFullListIdException 
	{
		CustomizationId listCustomizationId = null;
		String listId = request.getParameter(LIST_FULL_ID_PARAM);
		if (listId != null && listId.isEmpty()) {
			listId = null;
		}
		if (listId == null) {
			String listSeqNo = request.getParameter(LIST_SEQ_NO_PARAM);
			if (listSeqNo != null) {
				listCustomizationId = new CustomizationId(CustomizationId.ObjectType.HOSTED_LIST, listSeqNo);
			}
		} else {
			listCustomizationId = new CustomizationId(listId);
		}
		return listCustomizationId;
	}
	
	private void sendError404(HttpServletResponse response) throws InternalServerException {
		try {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException e) {
			throw new InternalServerException("Error when sending 404", e);
		}
	}

	/**
	 * Builds a redirect to the request URL with the container, list, owner and
	 * forward-to-friend parameters normalized and all other parameters kept.
	 */
	private ActionForward getRedirectForward(HttpServletRequest request) {
		ZSubscriberPagesAccessInfo parameters;
		try {
			parameters = getValuesFromRequest(request);
		} catch (InvalidRequestParameterException e) {
			return null;
		}
		// getRequestURL excludes the query string, so the whole query is rebuilt below, starting
		// with the parsed container number.
		StringBuffer url = request.getRequestURL();
		url.append('?').append("mContainer").append('=').append(parameters.mContainerSeqNo);
		if (parameters.mListCustomizationId != null) {
			url.append('&').append(LIST_FULL_ID_PARAM).append('=').append(parameters.mListCustomizationId.getURLEncodedListId());
		}
		// getValuesFromRequest always passes a null owner, so this branch is skipped and any
		// incoming mOwner parameter is copied unchanged by the loop below.
		if (parameters.mOwner != null) {
			url.append('&').append("mOwner").append('=').append(CacheScope.encodeCacheScope(parameters.mOwner));
		}
		if (parameters.mEncryptedForwardToFriendData != null) {
			url.append('&').append("d").append('=').append(parameters.mEncryptedForwardToFriendData);
		}
        @SuppressWarnings("unchecked")
		Enumeration<String> parameterNamesEnum = request.getParameterNames();
        while (parameterNamesEnum.hasMoreElements()) {
        	String parameterName = parameterNamesEnum.nextElement();
        	// Parameters already written above are skipped, and mListSeqNo is dropped because it
        	// is carried as mListId.
        	if (!"mContainer".equals(parameterName) &&
        			!LIST_FULL_ID_PARAM.equals(parameterName) &&
        			!LIST_SEQ_NO_PARAM.equals(parameterName) &&
        			!("mOwner".equals(parameterName) && parameters.mOwner != null) &&
        			!"d".equals(parameterName))
        	{
        		url.append('&').append(parameterName);
        		String value = request.getParameter(parameterName);
        		// getParameter returns only the first value, so a repeated parameter keeps one
        		// value, and an empty value is written as a bare name.
        		if (!value.isEmpty()) {
        			url.append('=').append(Util.encodeURLString(value));
        		}
			}
		}
		// true makes Struts send a client redirect instead of a server-side forward.
		return new ActionForward(url.toString(), true);
	}

	private ZSubscriberPagesAccessInfo getValuesFromRequest(HttpServletRequest request)
		throws InvalidRequestParameterException
	{
		try {
			// A missing mContainer makes parseInt throw NumberFormatException, which is reported
			// as an invalid parameter, so no redirect is built.
			int containerSeqNo = Integer.parseInt(request.getParameter("mContainer"));
			CustomizationId listCustomizationId = null;
			String listId = request.getParameter(LIST_FULL_ID_PARAM);
			if (listId != null && !listId.isEmpty()) {
				try {
					listCustomizationId = new CustomizationId(listId);
				} catch (CustomizationId.InvalidFullListIdException e) {
					throw new InvalidRequestParameterException();
				}
			} else {
				String listSeqNo = request.getParameter(LIST_SEQ_NO_PARAM);
				if (listSeqNo != null) {
					listCustomizationId = new CustomizationId(CustomizationId.ObjectType.HOSTED_LIST, listSeqNo);
				}
			}
			String encryptedForwardToFriendData = request.getParameter("d");
			// An empty "d" is treated as absent so that no empty "d=" is added to the redirect.
			if (encryptedForwardToFriendData != null && encryptedForwardToFriendData.isEmpty()) {
				encryptedForwardToFriendData = null;
			}
			return new ZSubscriberPagesAccessInfo(containerSeqNo, listCustomizationId, null, encryptedForwardToFriendData);
		} catch (NumberFormatException e) {
			throw new InvalidRequestParameterException();
		}
	}
	
	/**
	 * Immutable holder for the normalized parameters that getRedirectForward writes back into the
	 * URL.
	 */
	private static class ZSubscriberPagesAccessInfo {
		private final int mContainerSeqNo;
		
		private final CustomizationId mListCustomizationId;
		
		private final CacheScope mOwner;

		private final String mEncryptedForwardToFriendData;
		
		private ZSubscriberPagesAccessInfo(
			int containerSeqNo, 
			CustomizationId listCustomizationId, 
			CacheScope owner, 
			String encryptedForwardToFriendData)
		{
			super();
			mContainerSeqNo = containerSeqNo;
			mListCustomizationId = listCustomizationId;
			mOwner = owner;
			mEncryptedForwardToFriendData = encryptedForwardToFriendData;
		}
	}

	public static String registerMemberAreaState(HttpSession session, CustomizationStatus customizationStatus) {
		// The token is the session id plus the current millisecond, so two registrations in one
		// session within the same millisecond share a token and the later one replaces the
		// earlier.
		String result = session.getId() + "_" + System.currentTimeMillis();
		// The lock covers only the lazy creation; put and get rely on Hashtable's own
		// synchronization.
		synchronized (DisplayPageAction.class) {
			if (s_memberAreaStates == null) {
				s_memberAreaStates = new Hashtable<String, CustomizationStatus>();
			}
		}
		s_memberAreaStates.put(result, customizationStatus);
		return result;		
	}

	public static void removeMemberAreaState(String customizationToken) {
		s_memberAreaStates.remove(customizationToken);
	}

	public static CustomizationStatus getCustomizationStatus(ServletRequest request) {
		// Returns null when the request has no CST token, when nothing has been registered yet, or
		// when the token is unknown or already removed.
		String token = request.getParameter("CST");
		if (token != null && s_memberAreaStates != null) {
			return s_memberAreaStates.get(token);
		}
		return null;
	}

	public static void addCustomizationPreviewParametersToPath(
			HttpServletRequest request,
			StringBuilder path)
	{
		// The customization ticket is forwarded first, then each preview flag that is present is
		// copied with '&'.
		CustomizationActionBase.forwardCustomizationTicketToPath(request, path);
		// Any value, even empty, turns skipping on, whereas the ignore flag below is copied only
		// when its value parses as true, ignoring case.
		if (request.getParameter(PageBlockContentResolverBase.SKIP_PLACEHOLDER_REPLACEMENT) != null) {
			path.append('&').append(PageBlockContentResolverBase.SKIP_PLACEHOLDER_REPLACEMENT).append("=true");
		}
		if (Boolean.parseBoolean(request.getParameter(PageBlockContentResolverBase.IGNORE_CUSTOMIZATION))) {
			path.append('&').append(PageBlockContentResolverBase.IGNORE_CUSTOMIZATION).append("=true");
		}
		if (request.getParameter(LIST_FULL_ID_PARAM) != null) {
			// Values are URL-encoded again, since getParameter returns them decoded.
			path.append('&').append(LIST_FULL_ID_PARAM).append('=').append(Util.encodeURLString(request.getParameter(LIST_FULL_ID_PARAM)));
		}
		if (request.getParameter("pBCV") != null) {
			path.append('&').append("pBCV").append('=').append(Util.encodeURLString(request.getParameter("pBCV")));
		}
		if (request.getParameter("oTCV") != null) {
			path.append('&').append("oTCV").append('=').append(Util.encodeURLString(request.getParameter("oTCV")));
		}
		if (request.getParameter("lPTCV") != null) {
			path.append('&').append("lPTCV").append('=').append(Util.encodeURLString(request.getParameter("lPTCV")));
		}
		if (request.getParameter("mPCV") != null) {
			path.append('&').append("mPCV").append('=').append(Util.encodeURLString(request.getParameter("mPCV")));
		}
		if (request.getParameter("showEditPreview") != null) {
			path.append('&').append("showEditPreview").append('=').append(Util.encodeURLString(request.getParameter("showEditPreview")));
		}
	}

}
