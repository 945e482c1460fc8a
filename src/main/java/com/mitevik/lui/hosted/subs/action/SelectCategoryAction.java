/*
 * Handles a category selection by taking the list container from the request and passing it, with
 * the mapping, to a static handler in AreaAction, so the selection logic sits in one place.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SelectCategoryAction
    extends SubscriberBaseAction
{
    public ActionForward doPerform(ActionMapping mapping,
                                   ContainerAwareForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response)
        throws SubscriberActionException,
               InvalidUsageException,
               InternalServerException
    {
        // The form and response are ignored, and the container comes from the request rather than
        // the form.
        return AreaAction.handleSelectCategory(
            mapping,
            request,
            getContainerFromRequest(request));
    }
}
