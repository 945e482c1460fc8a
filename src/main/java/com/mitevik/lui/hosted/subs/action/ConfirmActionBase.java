/*
 * Struts action base for confirmation links. perform reads the "id" parameter and enters the
 * gatekeeper with a main database connection. It then loads the pending entry through the
 * subclass's getConfirmInfo and passes it to handleConfirmForContainer. The resulting
 * ZConfirmMessage, whether success, missing entry or an error caught here, is stored in the
 * session under MessageDetails.SESSION_KEY, and the request goes to the "message" mapping,
 * targeting the list if there is one and the container otherwise. When no entry was loaded,
 * getContainerForMessage falls back to the "c" parameter.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.ZFullPendingConfirmationInfo;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ExternalProfileEditForm;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class ConfirmActionBase extends Action
{    
	/**
	 * Request parameter names: the confirmation ID, and the container UUID used only to give
	 * messages a container.
	 */
	public static final String ID_PARAM = "id";
	public static final String CONTAINER_PARAM = "c";

    /**
     * A non-null list makes perform redirect to that list's URL; otherwise it forwards with the
     * container, which may be null.
     */
    protected static class ZConfirmMessage
    {
        public final ListContainer mContainer;
        public final HostedListBase mList;
        public final MessageDetails mMessage;

        protected ZConfirmMessage(ListContainer pContainer, HostedListBase pList, MessageDetails pMessage)
        {
            mContainer = pContainer;
            mList = pList;
            mMessage = pMessage;
        }
    }

    /**
     * Returning null makes perform show the entry-missing message instead of calling
     * handleConfirmForContainer.
     */
    protected abstract ZFullPendingConfirmationInfo getConfirmInfo(
    		String pID, 
    		Connection pConnection
    		) 
    throws 
    SQLException, 
    InternalServerException;
    
    /**
     * perform sends the two profile-form exceptions to the external profile edit error pages, and
     * turns the required-list exception into the data-not-found message.
     */
    protected abstract ZConfirmMessage handleConfirmForContainer(
    		String pID,
            ZFullPendingConfirmationInfo pInfo,
            String pRemoteAddress,
            HttpServletRequest pRequest,
            ActionMapping pMapping
            ) 
    throws 
    InternalServerException, 
    ListContainer.RequiredListForSingleListModeNotFoundException, 
    ExternalProfileEditForm.UnableToDecodeUserColumnsException, 
    ExternalProfileEditForm.NotAllUserColumnsFoundException;
    
    public ActionForward perform(
    		ActionMapping pMapping,
            ActionForm pForm,
            HttpServletRequest pRequest,
            HttpServletResponse pResponse
    ) throws IOException, ServletException
    {
    	// get ID from request
        String lID = pRequest.getParameter(ID_PARAM);
        
        if (lID == null)
        {
        	// no ID on request -> send 404
            pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            // A null forward tells Struts the response is already complete.
            return null;
        }

        ZConfirmMessage lMessage;

        HttpSession session = pRequest.getSession();
        
        if (LUIMain.getListContainerCache() == null)
        {
        	// server not yet started or shutting down
        	session.setAttribute(MessageDetails.SESSION_KEY,MessageDetails.SERVER_NOT_AVAILABLE_DETAILS);
            return ListContainerBaseAction.addContainerToForward(pMapping.findForward("message"),null,pRequest);
        }
        
        ZFullPendingConfirmationInfo lPendingInfo = null;
        try
        {
            // The gatekeeper and connection are held through the whole confirmation, including any
            // connections the subclass opens itself, and are closed before the message is stored.
            try (Gatekeeper gk = LUIMain.GATEKEEPER.enter();
            		Connection lConnection = LUIMain.getMainDBConnection())
            {
                // Declared outside the try so the catch blocks can use its container; it stays
                // null if getConfirmInfo throws.
                lPendingInfo = this.getConfirmInfo(lID,lConnection);
                    
                if (lPendingInfo != null)
                {
                    try
                    {
                        lMessage = this.handleConfirmForContainer(
                        		lID,
                                lPendingInfo,
                                pRequest.getRemoteAddr(),
                                pRequest,
                                pMapping
                                );
                    }
                    catch (ExternalProfileEditForm.UnableToDecodeUserColumnsException e)
                    {
                        // Returns straight away, so no message is put in the session for these two
                        // cases.
                        return EditProfileExternallyAction.handleInvalidRequestData(pRequest,lPendingInfo.mContainer,pMapping);
                    }
                    catch (ExternalProfileEditForm.NotAllUserColumnsFoundException e)
                    {
                        return EditProfileExternallyAction.handleNotAllUserColumnsFoundException(pRequest,lPendingInfo.mContainer,null,pMapping);
                    }
                }
                else
                {
                    lMessage = this.createMessageForMissingConfirmationEntry(pRequest);
                }
            }
        }
        catch (SQLException e) {
            // The full stack trace is logged along with the session's activity backlog, if it has
            // one.
            LUIMain.sLogger.logAndNotify("Error during confirm of subscriber: " + Util.getStackTrace(e),(ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
            lMessage = new ZConfirmMessage(this.getContainerForMessage(lPendingInfo, pRequest),null,MessageDetails.CONFIRMATION_INTERNAL_SERVER_ERROR_DETAILS);
        }
        catch (InternalServerException e) {
            e.logException(LUIMain.sLogger,(ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY),"Error during confirm of subscriber");
            lMessage = new ZConfirmMessage(this.getContainerForMessage(lPendingInfo, pRequest),null,MessageDetails.CONFIRMATION_INTERNAL_SERVER_ERROR_DETAILS);
        }
        catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
            // Not logged: the case is treated as missing data, not as a server error.
            lMessage = new ZConfirmMessage(this.getContainerForMessage(lPendingInfo, pRequest),null,MessageDetails.CONFIRMATION_DATA_NOT_FOUND_DETAILS);
        }

        // Every branch that reaches this line has assigned lMessage; an earlier message left in
        // the session is overwritten.
        session.setAttribute(MessageDetails.SESSION_KEY,lMessage.mMessage);
        
        if (lMessage.mList == null)
        {
            return ListContainerBaseAction.addContainerToForward(pMapping.findForward("message"),lMessage.mContainer,pRequest);
        }        
        else
        {
        	// The second argument requests a redirect, using the message path with the list added.
        	return new ActionForward(ListContainerBaseAction.addListToURL(pMapping.findForward("message").getPath(),lMessage.mList,pRequest),true);
        }        
    }
    
    /**
     * Can be overridden; by default the container comes only from the "c" parameter, because no
     * entry exists.
     */
    protected ZConfirmMessage createMessageForMissingConfirmationEntry(HttpServletRequest pRequest)
    {
        return new ZConfirmMessage(
        		this.getContainerForMessage(null,pRequest),
        		null,
        		MessageDetails.CONFIRMATION_ENTRY_MISSING_DETAILS
        		);
    }
    
    /**
     * Uses the entry's container when one is available; otherwise it looks up "c" in the cache
     * with a null scope. A missing parameter or a failed lookup gives null, and the message is
     * then shown without a container.
     */
    protected ListContainer getContainerForMessage(ZFullPendingConfirmationInfo pPendingInfo, HttpServletRequest pRequest)
    {
        if (pPendingInfo != null)
        {
            return pPendingInfo.mContainer;
        }

        String lUUID = pRequest.getParameter(CONTAINER_PARAM);

        try
        {
            if (lUUID == null)
            {
                return null;
            }
            else
            {
                return LUIMain.getListContainerCache().getEntry(null,lUUID);
            }
        }
        catch (InternalServerException ex)
        {
            return null;
        }
    }
}
