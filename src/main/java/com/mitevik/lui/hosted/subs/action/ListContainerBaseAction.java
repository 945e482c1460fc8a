/*
 * Base Struts action for subscriber pages that belong to a list container. perform wraps the
 * subclass hook doPerform and turns each exception it throws into a forward: either back to the
 * input page with errors in a request attribute, or to the message page with MessageDetails stored
 * in the session. Static helpers find the container, either from the form or from the
 * mContainer/mOwner request parameters, through the global container cache. Other helpers write
 * that identity (plus mListId and the customization ticket) into URLs, forwards and JSP parameters
 * so the next request can find the container again. Access helpers decide whether a container
 * allows an action, logging the subscriber out and sending them to a message page when it does
 * not.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.CustomizableListAwareForm;
import com.mitevik.lui.hosted.subs.form.ListBaseForm;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep2Form;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class ListContainerBaseAction extends Action
{
	/**
	 * Session key stored with a bare new Object as its value whenever a RuntimeException reaches a
	 * handler, so only the attribute's presence can carry meaning.
	 */
	public static final String PREPARE_FOR_ERROR_REDIRECT = ListContainerBaseAction.class.getSimpleName() + ".prepareForErrorRedirect";

	public static final String BREAK_INFINITE_ERROR_REDIRECT = ListContainerBaseAction.class.getSimpleName() + ".breakInfiniteErrorRedirect";

	public static final String OK_NAME = "ok";

	/**
	 * Sequence number written for a null or default container; validateListContainer turns it back
	 * into DEFAULT_CONTAINER only on the message page.
	 */
	public static final int DEFAULT_CONTAINER_SEQ_NO = -1;
	/**
	 * Sentinel that the helpers compare by reference; it never gets an mOwner parameter in URLs or
	 * parameters.
	 */
	public static final ListContainer DEFAULT_CONTAINER = ListContainer.createListContainer();

	public static boolean isRequestCancelled(HttpServletRequest pRequest)
	{
		// Struts puts this parameter on cancel submits; the ".x" form is what an image input
		// sends, as name.x/name.y click coordinates.
		return pRequest.getParameter("org.apache.struts.taglib.html.CANCEL") != null || pRequest.getParameter("org.apache.struts.taglib.html.CANCEL.x") != null;
	}
	
	/**
	 * Subclass hook. Throw SubscriberInputException to redisplay the input page with errors,
	 * SubscriberActionException to show its own message, InvalidUsageException for an
	 * invalid-usage message with a back link, or InternalServerException for the generic error
	 * page.
	 */
	public abstract ActionForward doPerform(ActionMapping pMapping, ContainerAwareForm pForm, HttpServletRequest pRequest, HttpServletResponse pResponse) throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException;

	@Override
	public ActionForward perform(ActionMapping pMapping, ActionForm pForm, HttpServletRequest pRequest, HttpServletResponse pResponse)
	{
		// The outer catch covers anything thrown by the inner handlers themselves, or by the form
		// cast that runs before the inner try.
		try
		{
			return performWithExceptionHandling(pMapping, pForm, pRequest, pResponse);
		}
		catch(RuntimeException e)
		{
			HttpSession session = pRequest.getSession();
			session.setAttribute(PREPARE_FOR_ERROR_REDIRECT, new Object());
			LUIMain.sLogger.logAndNotify("Severe internal error occurred. Please contact L-Soft support and supply this log file.\r\nError was:\r\n" + Util.getStackTrace(e), 
					(ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
			session.setAttribute(MessageDetails.SESSION_KEY, MessageDetails.INTERNAL_SERVER_ERROR_DETAILS);
			// A null container yields "...?mContainer=-1", which validateListContainer accepts on
			// message.html as the default container, so the error page still resolves.
			return addContainerToForward(pMapping.findForward("message"), null, pRequest);
		}
		catch(Error e)
		{
			HttpSession session = pRequest.getSession();
			LUIMain.sLogger.logAndNotify("Severe internal error occurred. Please contact L-Soft support and supply this log file.\r\nError was:\r\n" + Util.getStackTrace(e), 
					(ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
			session.setAttribute(MessageDetails.SESSION_KEY, MessageDetails.INTERNAL_SERVER_ERROR_DETAILS);
			return addContainerToForward(pMapping.findForward("message"), null, pRequest);
		}
	}

	private ActionForward performWithExceptionHandling(ActionMapping pMapping, ActionForm pForm, HttpServletRequest pRequest, HttpServletResponse pResponse)
	{
		HttpSession session = pRequest.getSession();
		// A form that is not a ContainerAwareForm throws ClassCastException here, outside the
		// inner try, so only perform's outer catch handles it; a null form is left to
		// getContainerFromFormOrRequest, which then reads the request.
		ContainerAwareForm theForm = (ContainerAwareForm)pForm;
		try
		{
			return doPerform(pMapping, theForm, pRequest, pResponse);
		}
		catch(SubscriberInputException e)
		{
			// The container can be null when lookup fails; the errors are then neither prepared
			// nor stored, and the input URL carries mContainer=-1.
			ListContainer container = getContainerFromFormOrRequest(theForm, pRequest);
			if(container != null)
			{
				SubscriberInputErrors inputErrors = e.getmInputErrors();
				try
				{
					// Error texts are resolved against the production customization version for
					// both version arguments.
					inputErrors.prepareForDisplay(container, CustomizationVersion.PRODUCTION, CustomizationVersion.PRODUCTION, false, null, pRequest);
				}
				catch(PageBlockContentResolverBase.InvalidPlaceholderException | PageBlockContentResolverBase.UnknownPlaceholderException | com.mitevik.lib.struts.InternalServerException e1)
				{
					// A broken placeholder in an error text makes the input page unusable, so the
					// internal-error message page is shown instead.
					return handleSevereException(e1, pMapping, theForm, pRequest);
				}
				// Request attribute, so the input page is reached below by forward (redirect flag
				// false) rather than redirect, which would drop it.
				pRequest.setAttribute(SUBSCRIBER_INPUT_ERRORS_KEY, inputErrors);
			}

			if(pForm instanceof CustomizableListAwareForm && ((CustomizableListAwareForm)pForm).getmListCustomizationId() != null)
			{
				// Customizable forms return to their input page with mListId as well, so the page
				// shows the same list again.
				String inputPath = addListIdToURL(pMapping.getInput(), container, ((CustomizableListAwareForm)pForm).getmListCustomizationId(), pRequest);
				return new ActionForward(inputPath, false);
			}
			else
				return addContainerToPath(pMapping.getInput(), false, container, pRequest);
		}
		catch(SubscriberActionException e)
		{
			MessageDetails details = e.getmMessageDetails();
			// Stored in the session for the message page; the forward keeps the mapping's own
			// redirect flag.
			session.setAttribute(MessageDetails.SESSION_KEY, details);
			ListContainer container = getContainerFromFormOrRequest(theForm, pRequest);
			return addContainerToForward(pMapping.findForward("message"), container, pRequest);
		}
		catch(InvalidUsageException e)
		{
			ListContainer container = getContainerFromFormOrRequest(theForm, pRequest);

			String inputPath = pMapping.getInput();
			String backURL;
			// "<NO_BACK>" marks a message without a back link.
			if(inputPath == null || container == null)
				backURL = "<NO_BACK>";
			else
			{
				// For example, "/subscribe.html" with a ListBaseForm becomes
				// "/subscribe.html?mContainer=<seq>&mOwner=<scope>&mListId=<id>"; mListId is left
				// out when the form's id is null.
				if(pForm instanceof ListBaseForm && (inputPath.contains("subscribe.html") || inputPath.contains("subscribeLinkedList.html")))
					backURL = addListIdToURL(inputPath, container, ((ListBaseForm)pForm).getmListCustomizationId(), pRequest);
				else if(pForm instanceof OutsideSubscribeStep2Form && ((OutsideSubscribeStep2Form)pForm).getmListCustomizationId() != null)
					backURL = addListIdToURL(inputPath, container, ((OutsideSubscribeStep2Form)pForm).getmListCustomizationId(), pRequest);
				else
					backURL = addContainerToURL(inputPath, container, pRequest).toString();
			}

			session.setAttribute(MessageDetails.SESSION_KEY, new MessageDetails(MessageDetails.INVALID_USAGE, null, backURL));
			return addContainerToForward(pMapping.findForward("message"), container, pRequest);
		}
		catch(com.mitevik.lib.struts.InternalServerException | Error e)
		{
			return handleSevereException(e, pMapping, theForm, pRequest);
		}
		catch(RuntimeException e)
		{
			session.setAttribute(PREPARE_FOR_ERROR_REDIRECT, new Object());
			return handleSevereException(e, pMapping, theForm, pRequest);
		}
	}

	/**
	 * Logs the stack trace into the session's activity backlog, stores the generic internal-error
	 * details and forwards to the message page with the container when it can still be resolved.
	 */
	private ActionForward handleSevereException(Throwable e, ActionMapping pMapping, ContainerAwareForm pForm, HttpServletRequest pRequest)
	{
		HttpSession session = pRequest.getSession();
		LUIMain.sLogger.logAndNotify("Severe internal exception occurred. Please contact L-Soft support and supply this log file. Exception details: " + Util.getStackTrace(e), (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
		session.setAttribute(MessageDetails.SESSION_KEY, MessageDetails.INTERNAL_SERVER_ERROR_DETAILS);
		return addContainerToForward(pMapping.findForward("message"), getContainerFromFormOrRequest(pForm, pRequest), pRequest);
	}

	/**
	 * Lookup failures become null so that error handling cannot fail a second time. A non-null
	 * form is the only source tried, even when it holds no container.
	 */
	private ListContainer getContainerFromFormOrRequest(ContainerAwareForm pForm, HttpServletRequest pRequest)
	{
		try
		{
			if(pForm != null)
				return getContainerFromForm(pForm);
			else
				return getContainerFromRequest(pRequest);
		}
		catch(SubscriberActionException | com.mitevik.lib.struts.InternalServerException e)
		{
			return null;
		}
	}

	protected static void verifyContainerStillExists(ListContainer pContainer) throws SubscriberActionException
	{
		// A container the cache marks as deleted is reported to the subscriber as page not found.
		if(LUIMain.getListContainerCache().isEntryDeleted(pContainer.getmOwner(), pContainer))
			throw new SubscriberActionException(MessageDetails.PAGE_NOT_FOUND_DETAILS);
	}

	/**
	 * Request attribute under which SubscriberInputErrors reach the redisplayed input page.
	 */
	public static final String SUBSCRIBER_INPUT_ERRORS_KEY = ListContainerBaseAction.class.getSimpleName() + ".subscriberInputErrors";

	public static ActionForward addContainerToPath(String pPath, boolean pRedirect, ListContainer pContainer, HttpServletRequest pRequest)
	{
		StringBuilder path = new StringBuilder(pPath);
		addContainerToURL(path, pContainer, pRequest);
		return new ActionForward(path.toString(), pRedirect);
	}

	/**
	 * Returns the builder so callers can append more, as getLoginPageLink does with &mAddress.
	 */
	public static StringBuilder addContainerToURL(String pURLPatt, ListContainer pContainer, HttpServletRequest pRequest)
	{
		StringBuilder urlBuilder = new StringBuilder(pURLPatt);
		addContainerToURL(urlBuilder, pContainer, pRequest);
		return urlBuilder;
	}

	public static String getBackURL(HttpServletRequest pRequest, ListContainer pContainer)
	{
		// The session id goes into the path as a ;jsessionid= parameter, so the session carries on
		// even without cookies.
		String session = ";jsessionid=" + pRequest.getSession().getId();
		// For example, a logged-in subscriber gets
		// "/area.html;jsessionid=<id>?mContainer=<seq>&mOwner=<scope>". Anyone else gets the
		// referer stored by DisplayPageAction, or "<NO_BACK>".
		if(LoginAction.isLoggedInForContainer(pRequest, pContainer))
			return addContainerToURL("/area.html" + session, pContainer, pRequest).toString();
		else
		{
			String urlFromSession = (String)pRequest.getSession().getAttribute(DisplayPageAction.REFERER_URL_SESSION_KEY);
			return urlFromSession == null ? "<NO_BACK>" : urlFromSession;
		}
	}

	public static String getSubscriberAreaBackURL(HttpServletRequest pRequest, ListContainer pContainer, CustomizationId pListId)
	{
		String session = ";jsessionid=" + pRequest.getSession().getId();
		// With a list id this takes the addListIdToURL path, which skips the single-list-mode
		// logic of addContainerToURL; both paths prefix the subscriber-pages server context.
		if(pListId != null)
			return addListIdToURL(HostedUtil.getSubscriberPagesServerContext(pContainer)+ "/area.html" + session, pContainer, pListId, pRequest);
		else
			return addContainerToURL(HostedUtil.getSubscriberPagesServerContext(pContainer) + "/area.html" + session, pContainer, pRequest).toString();
	}

	public static ListContainer getContainerFromForm(ContainerAwareForm pForm) throws SubscriberActionException, com.mitevik.lib.struts.InternalServerException
	{
		// Both the owner scope and the container id must be in the form; if either is missing,
		// container stays null and the result is page not found.
		CacheScope ownerScope = pForm == null ? null : pForm.getmOwnerScope();
		ListContainer container = null;
		if(ownerScope != null && pForm.getmContainer() != null)
		{
			ListContainerCache containerCache = LUIMain.getListContainerCache();
			if(containerCache != null)
				container = containerCache.getEntry(ownerScope, pForm.getmContainer());
			else
				throw new SubscriberActionException(MessageDetails.SERVER_NOT_AVAILABLE_DETAILS);
		}
		// Also reached when the cache has no entry for the given scope and id.
		if(container == null)
			throw new SubscriberActionException(MessageDetails.PAGE_NOT_FOUND_DETAILS);
		return container;
	}

	/**
	 * Turns the private lookup exceptions into message details: bad or unknown parameters become
	 * page not found, and a missing cache becomes server not available.
	 */
	public static ListContainer getContainerFromRequest(HttpServletRequest pRequest) throws SubscriberActionException, com.mitevik.lib.struts.InternalServerException
	{
		try
		{
			return validateListContainer(pRequest);
		}
		catch(InvalidRequestParameterException | ContainerNotFoundException ex)
		{
			throw new SubscriberActionException(MessageDetails.PAGE_NOT_FOUND_DETAILS);
		}
		catch(ServerNotAvailableException ex)
		{
			throw new SubscriberActionException(MessageDetails.SERVER_NOT_AVAILABLE_DETAILS);
		}
	}

	@NotNull
	protected static ListContainer validateListContainer(HttpServletRequest pRequest) throws com.mitevik.lib.struts.InternalServerException, InvalidRequestParameterException, ServerNotAvailableException, ContainerNotFoundException
	{
		// A missing or non-numeric mContainer makes parseInt throw NumberFormatException, so it is
		// reported as an invalid parameter before any cache lookup.
		String containerSeqNoParam = pRequest.getParameter("mContainer");
		try
		{
			if(Integer.parseInt(containerSeqNoParam) == DEFAULT_CONTAINER_SEQ_NO)
			{
				// The default container is only accepted on the message page
				if(pRequest.getServletPath().contains("message.html"))
					return DEFAULT_CONTAINER;
				else
					throw new ContainerNotFoundException();
			}
		}
		catch(NumberFormatException nfe)
		{
			throw new InvalidRequestParameterException();
		}
		ListContainer container = null;
		// A missing mOwner, or one that decodes to null, leaves container null and ends in
		// ContainerNotFoundException.
		String scopeId = pRequest.getParameter("mOwner");
		if(scopeId != null)
		{
			CacheScope ownerScope = CacheScope.decodeCacheScope(scopeId);
			if(ownerScope != null)
			{
				ListContainerCache containerCache = LUIMain.getListContainerCache();
				if(containerCache != null)
					container = containerCache.getEntry(ownerScope, containerSeqNoParam);
				else	
					throw new ServerNotAvailableException();
			}
		}
		if(container == null)
			throw new ContainerNotFoundException();
		return container; 
	}

	/**
	 * Signals used only inside validateListContainer's contract; getContainerFromRequest maps each
	 * one to a MessageDetails.
	 */
	protected static class InvalidRequestParameterException extends Exception
	{
	}

	protected static class ServerNotAvailableException extends Exception
	{
	}

	protected static class ContainerNotFoundException extends Exception
	{
	}

	/**
	 * Keeps the original forward's redirect flag and only rewrites its path.
	 */
	public static ActionForward addContainerToForward(ActionForward pOldForward, ListContainer pContainer, HttpServletRequest pRequest)
	{
		StringBuilder updatedForwardPathBuilder = new StringBuilder(pOldForward.getPath());
		addContainerToURL(updatedForwardPathBuilder, pContainer, pRequest);

		return new ActionForward(updatedForwardPathBuilder.toString(), pOldForward.getRedirect());
	}

	/**
	 * Parameter counterpart of addContainerToURL. It adds mListId in SINGLE mode whatever the
	 * target page, and uses the full list id rather than the URL-encoded one.
	 */
	public static void addContainerToParameters(InternalJSPRequest.Parameters pParams, ListContainer pContainer, HttpServletRequest pRequest)
	{
		boolean singleListModeUsed = pContainer != null && pContainer != DEFAULT_CONTAINER
				&& (pContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE 
					|| pContainer.getMembershipAreaMode() == MembershipAreaMode.LEGACY_SINGLE);

		addContainerToParametersInternal(pParams, pContainer, pRequest);

		// If the single list cannot be found, mListId is silently left out.
		if(singleListModeUsed)
			try
			{
				pParams.put("mListId", pContainer.getListForSingleListMode().getCustomizationId().getFullListId());
			}
			catch(com.mitevik.lib.struts.InternalServerException | ListContainer.RequiredListForSingleListModeNotFoundException e)
			{
			}
	}

	public static void addContainerToURL(StringBuilder pURLBuilder, ListContainer pContainer, HttpServletRequest pRequest)
	{
		// Reads as non-null && not default && ((SINGLE && not /area.html) || LEGACY_SINGLE). The
		// suffix test must run before addContainerToURLInternal appends the query string, or
		// "/area.html" would never match.
		boolean singleListModeUsed = pContainer != null && pContainer != DEFAULT_CONTAINER
				&& (pContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE // In single mode the list id is not added to /area.html
					&& !Util.endsWithIgnoreCase(pURLBuilder, "/area.html")
					|| pContainer.getMembershipAreaMode() == MembershipAreaMode.LEGACY_SINGLE);

		addContainerToURLInternal(pURLBuilder, pContainer, pRequest);

		// For example, "/edit.html" in SINGLE mode becomes
		// "/edit.html?mContainer=<seq>&mOwner=<scope>&mListId=<id>", while "/area.html" gets no
		// mListId; LEGACY_SINGLE adds it in both cases.
		if(singleListModeUsed)
			try
			{
				HostedListBase listForSingleList = pContainer.getListForSingleListMode();
				pURLBuilder.append('&').append("mListId").append('=').append(listForSingleList.getCustomizationId().getURLEncodedListId());
			}
			catch(com.mitevik.lib.struts.InternalServerException | ListContainer.RequiredListForSingleListModeNotFoundException e)
			{
			}
	}

	private static void addContainerToParametersInternal(InternalJSPRequest.Parameters pParams, ListContainer pContainer, HttpServletRequest pRequest)
	{
		// Null and DEFAULT_CONTAINER both write only mContainer=-1, with no mOwner.
		if(pContainer != null && pContainer != DEFAULT_CONTAINER)
		{
			pParams.put("mContainer", pContainer.getmSeqNo());
			pParams.put("mOwner", CacheScope.encodeCacheScope(pContainer.getmOwner()));
		}
		else
			pParams.put("mContainer", String.valueOf(DEFAULT_CONTAINER_SEQ_NO));
		if(pRequest != null)
			CustomizationActionBase.forwardCustomizationTicketToParameters(pRequest, pParams);
	}

	private static void addContainerToURLInternal(StringBuilder pURLBuilder, ListContainer pContainer, HttpServletRequest pRequest)
	{
		// '?' starts the query string unless one exists, so "/message.html" becomes
		// "/message.html?mContainer=-1" and "/x.html?a=1" becomes "/x.html?a=1&mContainer=-1".
		if(pURLBuilder.indexOf("?") > - 1)
			pURLBuilder.append('&');
		else
			pURLBuilder.append('?');

		pURLBuilder.append("mContainer").append('=');
		if(pContainer != null && pContainer != DEFAULT_CONTAINER)
		{
			pURLBuilder.append(pContainer.getmSeqNo());
			pURLBuilder.append('&').append("mOwner").append('=').append(CacheScope.encodeCacheScope(pContainer.getmOwner()));
		}
		else
			pURLBuilder.append(DEFAULT_CONTAINER_SEQ_NO);

		// Without a request there is no customization ticket to pass on.
		if(pRequest != null)
			CustomizationActionBase.forwardCustomizationTicketToPath(pRequest, pURLBuilder);
	}

	/**
	 * Bypasses the single-list-mode logic; mListId is appended exactly when pListId is non-null.
	 */
	public static void addListIdToURL(StringBuilder pURLBuilder, ListContainer pContainer, CustomizationId pListId, HttpServletRequest pRequest)
	{
		addContainerToURLInternal(pURLBuilder, pContainer, pRequest);

		if(pListId != null)
			pURLBuilder.append('&').append("mListId").append('=').append(pListId.getURLEncodedListId());
	}

	public static void addListIdToParameters(InternalJSPRequest.Parameters pParams, ListContainer pContainer, CustomizationId pListId, HttpServletRequest pRequest)
	{
		addContainerToParametersInternal(pParams, pContainer, pRequest);

		if(pListId != null)
			pParams.put("mListId", pListId.getFullListId());
	}

	public static void addListToURL(StringBuilder pURLBuilder, HostedListBase pList, HttpServletRequest pRequest)
	{
		// Takes both the container and the id from the list itself.
		addListIdToURL(pURLBuilder, pList.getListContainer(), pList.getCustomizationId(), pRequest);
	}

	public static String addListIdToURL(String pURLPatt, ListContainer pContainer, CustomizationId pListId, HttpServletRequest pRequest)
	{
		StringBuilder urlBuilder = new StringBuilder(pURLPatt);
		addListIdToURL(urlBuilder, pContainer, pListId, pRequest);
		return urlBuilder.toString();
	}

	public static String addListToURL(String pURLPatt, HostedListBase pList, HttpServletRequest pRequest)
	{
		StringBuilder urlBuilder = new StringBuilder(pURLPatt);
		addListToURL(urlBuilder, pList, pRequest);
		return urlBuilder.toString();
	}

	/**
	 * Returns null while the subscriber is still in the container. Otherwise it logs them out,
	 * stores a NO_LONGER_SUBSCRIBED message with the HTML-escaped address and name, and returns a
	 * forward to the message page. Database errors become InternalServerException.
	 */
	public static ActionForward verifyContainerMembership(long pSubscriberSeqNo, @NotNull String pAddress, @NotNull ListContainer pContainer, @NotNull HttpServletRequest pRequest, @NotNull ActionMapping pMapping) throws InternalServerException
	{
		boolean subscribed;
		try
		{
			subscribed = pContainer.isSubscribed(pSubscriberSeqNo, DummyConnection.GET_INTERNAL_CONNECTION);
		}
		catch(SQLException e)
		{
			throw new InternalServerException("Error verifying membership in container", e);
		}
		if(!subscribed)
		{
			LogoutAction.logOutSubscriberForContainer(pContainer, pRequest.getSession());
			pRequest.getSession().setAttribute(MessageDetails.SESSION_KEY, 
					new MessageDetails(MessageDetails.NO_LONGER_SUBSCRIBED, new String[]{Util.encodeHTMLString(pAddress), Util.encodeHTMLString(pContainer.getListOrGroupNameForDisplay())}, getBackURL(pRequest, pContainer)));
			return addContainerToForward(pMapping.findForward("message"), pContainer, pRequest);
		}
		else
			return null;
	}

	public static String getLoginPageLink(ActionMapping pMapping, HttpServletRequest pRequest, ListContainer pContainer, String pAddress)
	{
		// Builds only the opening anchor tag. The context path is prepended because forward paths
		// are context-relative, and the "&" is correct because addContainerToURL has always added
		// a '?' by then.
		return "<a href=\"" +
				pRequest.getContextPath() + 
				addContainerToURL(pMapping.findForward("login").getPath(), pContainer, pRequest) + 
				"&mAddress=" + Util.encodeURLString(pAddress) +
				"\">";
	}

	// Returns null when no redirect is needed, otherwise a forward to the login page or a message page
	public static ActionForward getRedirectForwardForAreaPage(ListContainer pContainer, HttpServletRequest pRequest, String pAddress, boolean pIfMemberCustomization) throws com.mitevik.lib.struts.InternalServerException
	{
		// During a member customization no check runs and null is returned. Otherwise a known
		// address gets the internal member-area check. An anonymous visitor with a customization
		// flag, or to a closed or restricted container, is sent to /login.html if EXT_LOGIN is
		// allowed, or else gets the EXT_ACCESS_SUBSCRIBER_AREA result.
		ActionForward errorForward = null;
		if(DisplayPageAction.getCustomizationStatus(pRequest) == null)
		{
			if(pAddress != null)
				errorForward = verifyContainerAllowsMemberAction(pContainer, pRequest, SubscriberActionType.INT_ACCESS_MEMBER_AREA);
			else if(pIfMemberCustomization || !pContainer.ismOpenForSubscribers() || pContainer.ismRestrictedToSubscribedUsers())
			{
				boolean redirectToAreaAllowed = verifyContainerAllowsMemberAction(pContainer, pRequest, SubscriberActionType.EXT_LOGIN) == null;
				if(redirectToAreaAllowed)
					errorForward = addContainerToPath("/login.html", true, pContainer, pRequest);
				else
					errorForward = verifyContainerAllowsMemberAction(pContainer, pRequest, SubscriberActionType.EXT_ACCESS_SUBSCRIBER_AREA);
			}
			else
				errorForward = verifyContainerAllowsMemberAction(pContainer, pRequest, SubscriberActionType.EXT_ACCESS_SUBSCRIBER_AREA);
		}
		return errorForward;
	}

	public static ActionForward verifyContainerAllowsMemberAction(ListContainer pContainer, HttpServletRequest pRequest, SubscriberActionType pActionType) throws com.mitevik.lib.struts.InternalServerException
	{
		// The caller must hold the container's lock; the assert only runs with assertions enabled.
		assert(Sync.hasLock(pContainer));
		boolean memberCustomization = DisplayPageAction.getCustomizationStatus(pRequest) != null;
		// Customizations overlook negative container status
		if(!memberCustomization)
		{
			// Checked in order: an undefined container or a forbidden action gives page not found,
			// then maintenance gives the closed page; both log out a logged-in subscriber first.
			if(!pContainer.isCompletelyDefined()
						|| pActionType.mForbiddenForNonPublicContainer && !pContainer.ismOpenForSubscribers()
						|| pActionType.mForbiddenForRestrictedContainer && pContainer.ismRestrictedToSubscribedUsers()
						|| pActionType == SubscriberActionType.EXT_JOIN_CONTAINER && pContainer.hasListWithConsentField())
			{
				if(LoginAction.isLoggedInForContainer(pRequest, pContainer))
					LogoutAction.logOutSubscriberForContainer(pContainer, pRequest.getSession());
				return messagePageForPageNotFound(pRequest, pContainer);
			}
			else if(pContainer.noAccessBecauseOfMaintenance())
			{
				if(LoginAction.isLoggedInForContainer(pRequest, pContainer))
					LogoutAction.logOutSubscriberForContainer(pContainer, pRequest.getSession());
				return messagePageForDisabledContainer(pRequest, pContainer);
			}
			else if((pActionType == SubscriberActionType.EXT_ACCESS_SUBSCRIBER_AREA)
						&& !LoginAction.isLoggedInForContainer(pRequest, pContainer))
				return null;
			else if((pActionType == SubscriberActionType.EXT_ACCESS_SUBSCRIBER_AREA || pActionType == SubscriberActionType.INT_ACCESS_MEMBER_AREA || pActionType == SubscriberActionType.INT_EDIT_LIST_PROFILE)
					&& (pContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE))
			{
				// In single list mode, verify the member is still subscribed to the list
				long seqNo = LoginAction.getSubscriberSeqNoForContainer(pRequest.getSession(), pContainer);
				// Try-with-resources closes the connection on every return and exception path.
				try(Connection conn = LUIMain.getMainDBConnection())
				{
					HostedListBase list = pContainer.getListForSingleListMode();
					if(!list.isSubscribed(seqNo, conn))
					{
						HttpSession session = pRequest.getSession();
						final String address = LoginAction.getSubscriberAddressForContainer(session, pContainer);
						// Member is removed from the container asynchronously
						new Thread(() -> 
						{
							try(Gatekeeper dummy = LUIMain.GATEKEEPER.enter(); Sync.Lock dummy2 = Sync.getWriteLock(pContainer))
							{
								pContainer.deleteSingleMember(seqNo, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);
							}
							catch(SQLException e1)
							{
								// SQL failures are wrapped only so they can be logged the same way
								// as the other failure.
								new InternalServerException("", e1).logException(LUIMain.sLogger, "Unable to delete member.");
							}
							catch(InternalServerException e1)
							{
								e1.logException(LUIMain.sLogger, "Unable to delete member");
							}
						}).start();
						if(LoginAction.isLoggedInForContainer(pRequest, pContainer))
							LogoutAction.logOutSubscriberForContainer(pContainer, pRequest.getSession());
						session.setAttribute(MessageDetails.SESSION_KEY, 
								new MessageDetails(MessageDetails.NO_LONGER_SUBSCRIBED, new String[]{Util.encodeHTMLString(address), Util.encodeHTMLString(pContainer.getListOrGroupNameForDisplay())}, getBackURL(pRequest, pContainer)));
						// Plain forward to the message page carrying the single list's id, with
						// the message details already in the session.
						return new ActionForward(addListIdToURL("/message.html", pContainer, list.getCustomizationId(), pRequest));
					}
					else
						return null;
				}
				catch(ListContainer.RequiredListForSingleListModeNotFoundException e)
				{
					// A container in single mode whose required list is missing is treated as
					// closed for maintenance.
					LogoutAction.logOutSubscriberForContainer(pContainer, pRequest.getSession());
					return messagePageForDisabledContainer(pRequest, pContainer);
				}
				catch(SQLException e)
				{
					throw new InternalServerException("Unable to check if member is subscribed", e);
				}
			}
			else
				return null;
		}
		else
			return null;
	}

	/**
	 * Redirects (true) after putting the message in the session, so the details survive into the
	 * new request.
	 */
	public static ActionForward messagePageForDisabledContainer(HttpServletRequest pRequest, ListContainer pContainer) throws InternalServerException
	{
		pRequest.getSession().setAttribute(MessageDetails.SESSION_KEY, 
				new MessageDetails(MessageDetails.CLOSED_FOR_MAINTENANCE, new String[]{Util.encodeHTMLString(pContainer.getListOrGroupNameForDisplay())}, getBackURL(pRequest, pContainer)));
		return addContainerToPath("/message.html", true, pContainer, pRequest);
	}

	public static ActionForward messagePageForPageNotFound(HttpServletRequest pRequest, ListContainer pContainer)
	{
		// Like the maintenance page, this redirects, with the shared page-not-found details placed
		// in the session.
		pRequest.getSession().setAttribute(MessageDetails.SESSION_KEY, MessageDetails.PAGE_NOT_FOUND_DETAILS);
		return addContainerToPath("/message.html", true, pContainer, pRequest);
	}
}
