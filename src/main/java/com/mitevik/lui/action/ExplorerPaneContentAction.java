/*
 * Forwards the request to the explorer pane JSP named in the request, after checking its path
 * against a fixed pattern, and returns no Struts forward. The whole forward runs while holding the
 * monitor of the session's tree view object, so pane renders for one session that lock the same
 * object run one after another. Any failure during the forward is rethrown as an
 * InternalServerException naming the page.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;
import com.mitevik.lui.model.ExplorerTreeUtil;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ExplorerPaneContentAction extends ExceptionAwareAction
{
	/**
	 * Request parameter that carries the pane page path.
	 */
	public static final String PARAM_PANE_JSP = "paneJSP";

	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
							   HttpServletResponse response)
					throws InternalServerException, IOException, ServletException,
							ActionUserInputException, ActionException, InvalidUsageException, SelectedObjectNotFoundException {
		// serialize pane rendering on the session's tree view
		Object treeView = ExplorerTreeUtil.getTreeViewFromSession(request.getSession());

		synchronized (treeView) {
        	String paneJSP = request.getParameter(PARAM_PANE_JSP);
        	// only a pane page kept inside the explorer's folder (ExplorerPaneContents.getJSPFileName): letters,
        	// digits, '_' and '/' after it, so no "..", ';', '%' or '\' leads out of it
        	if (paneJSP == null || !paneJSP.matches("/JSP/explorer/[\\w/]+\\.jsp")) {
        		// matches() tests the whole string, so "/JSP/explorer/tree/list.jsp" passes while
        		// "/JSP/explorer/../a.jsp" fails because '.' is outside [\w/].
        		throw new InvalidUsageException("Explorer pane JSP outside /JSP/explorer/: " + paneJSP);
        	}
        	RequestDispatcher requestDispatcher = request.getRequestDispatcher(paneJSP);

        	try {
        		requestDispatcher.forward(request, response);
        	}
			catch (Throwable e) {
        		// Catching Throwable also wraps Errors and IOExceptions raised by the JSP.
        		throw new InternalServerException("Error executing explorer pane JSP '" + paneJSP + "':", e);
        	}
		}

		// A null forward tells Struts the response is already written.
		return null;
	}
}
