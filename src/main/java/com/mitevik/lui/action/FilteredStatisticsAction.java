package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Performing an action of this class simply tries to forward to the forward whose name is specified in the <code>fw</code> parameter.
 *
 */
public class FilteredStatisticsAction extends ExceptionAwareAction {

	public static final String FORWARD = "fw";

	/** {@inheritDoc} */
	@Override
	public ActionForward performAction (ActionMapping inMapping, ActionForm inForm,
			HttpServletRequest inRequest, HttpServletResponse inResponse)

	throws IOException, ServletException, ActionException, InternalServerException, InvalidUsageException {
		// The fw parameter is passed on unchecked; unlike FilteredByOwnerAction, a missing
		// parameter is not rejected here.
		return inMapping.findForward (inRequest.getParameter (FORWARD));
	}
}
