package com.mitevik.lui.report.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.form.ActionTagForm;
import com.mitevik.lui.report.model.QuickReport;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.lui.report.model.it012.ActionTrackingTag;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ActionTrackingSettingsAction extends ExceptionAwareAction
{
	public static final String TOGGLE_ACTIVATE_PARAM = "toggle";
	public static final String COOKIE_LIFETIME_PARAM = "lifetime";
	public static final String DELETE_PARAM = "delete";
	public static final String RESURRECT_TAG_INDEX_PARAM = "resurrectIndex";
	public static final String RESURRECT_RETURN_FORWARD_PARAM = "resurrectReturnForward";
	
	/**
	 * Class.toString() yields "class " plus the fully qualified name, so the key is that text
	 * followed by "#deletedTag".
	 */
	public static final String DELETED_TAG_SESSION_KEY = ActionTrackingSettingsAction.class + "#deletedTag";
	
	@Override
	public ActionForward performAction(
			ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws InternalServerException, IOException, ServletException,
			ActionUserInputException, ActionException, InvalidUsageException,
			SelectedObjectNotFoundException, ZXObjectStoreException
	{
		// Only tag resurrection replaces this forward.
		ActionForward forward = mapping.findForward("actionTracking");	// where we return normally
		
		// On cancel nothing is changed or saved.
		if (isCancelled(request) == false)
		{
			HttpSession session = request.getSession();
			User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
			
			// Settings are read, changed and saved inside one gatekeeper scope. Only the first of
			// the parameters checked below, in this order, is applied.
			try (Gatekeeper gk = LUIMain.GATEKEEPER.enter();)
			{
				// fetch settings
				
				ActionTrackingSettings settings = ActionTrackingSettings.get(user);
				
				// apply actions
				
				if (request.getParameter(TOGGLE_ACTIVATE_PARAM) != null)
				{
					settings.setmActionTrackingActivated(!settings.ismActionTrackingActivated());	// flip value
				}
				else if (request.getParameter(COOKIE_LIFETIME_PARAM) != null)
				{
					int newLifetime = 0;
					
					try
					{
						// The value is clamped to 0..30. For example, "45" becomes 30 and "-3"
						// becomes 0. Non-numeric input also ends up as 0 and is saved.
						newLifetime = Math.max(0, Math.min(30, Integer.parseInt(request.getParameter(COOKIE_LIFETIME_PARAM))));
					}
					catch (NumberFormatException e)
					{
						// ignore
					}
					
					settings.setmCookieLifetime(newLifetime);
				}
				else if (request.getParameter(DELETE_PARAM) != null)
				{
					try
					{
						// The session keeps only the most recently deleted tag. An earlier one is
						// overwritten.
						ActionTrackingTag deletedTag = settings.deleteActionTag(request.getParameter(DELETE_PARAM));
						
						// remember deleted tag for potential resurrection
						
						session.setAttribute(DELETED_TAG_SESSION_KEY, deletedTag);
					}
					catch (ActionTrackingSettings.TagNotFoundException e)
					{
						// this certainly shouldn't happen (because we got the delete parameter from clicking
						// on a link with a tag ID, so the tag should definitely exist) ...
					}
				}
				else if (request.getParameter(RESURRECT_TAG_INDEX_PARAM) != null)
				{
					// tag resurrection action - "renewing" dead tags in any tag selection (scope) screen
					
					// prepare forward where we return after this action
					
					forward = mapping.findForward("viewJobReportResult");
					
					// fetch list of action tags from session
					
					Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTagInfo =
						(Vector<ActionTrackingSettings.ZActionTrackingTagInfo>)session.getAttribute(QuickReport.ACTION_TAGS_SESSION_KEY);
					
					// determine indexed tag info and set back to standard
					
					try
					{
						// An index outside the vector makes get() throw
						// ArrayIndexOutOfBoundsException, which is caught below.
						final int index = Integer.parseInt(request.getParameter(RESURRECT_TAG_INDEX_PARAM));
						final ActionTrackingSettings.ZActionTrackingTagInfo tagInfo = actionTagInfo.get(index);
						
						// The session entry is switched to STANDARD before the tag is re-added.
						actionTagInfo.set(index, new ActionTrackingSettings.ZActionTrackingTagInfo(tagInfo.mTag,
								ActionTrackingSettings.TagType.STANDARD));
						
						// resurrect tag, trying to preserve its original name (with increasing suffixes until
						// we find one that doesn't create a naming conflict)
						
						int suffix = 1;
						String tagName = tagInfo.mTag.getmName();
						
						while (true)
						{
							try
							{
								// The tag's original ID is kept. Only its name may change.
								settings.addNewActionTag(tagName, tagInfo.mTag.getmID());
								break;
							}
							catch (ActionTrackingSettings.NameAlreadyInUseException e)
							{
								// The suffix is pre-incremented, so retries try "Name 2", then
								// "Name 3", and so on. The loop ends only on success or on an
								// IdAlreadyInUseException.
								tagName = tagInfo.mTag.getmName() + " " + ++suffix;
							}
						}
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						// this won't happen as long as the given index is valid - but if it does,
						// we just ignore the action
					}
					catch (NumberFormatException e)
					{
						// this won't happen unless someone messes with the request parameters - if it does,
						// we just ignore the action
					}
					catch (ActionTrackingSettings.IdAlreadyInUseException e)
					{
						// this should not happen...
					}
				}
				else if (form instanceof ActionTagForm)
				{
					// action tag addition or renaming
					
					ActionTagForm tagForm = (ActionTagForm)form;
					
					tagForm.validateForm(settings);
					
					try
					{
						// An empty old name means a new tag. Otherwise the tag with that old name
						// is renamed.
						if (tagForm.getmOldName().isEmpty())
							settings.addNewActionTag(tagForm.getmName());
						else
							settings.renameActionTag(tagForm.getmOldName(), tagForm.getmName());
					}
					catch (ActionTrackingSettings.NameAlreadyInUseException e)
					{
						// Throwing here skips settings.save, so nothing from this request is
						// stored.
						throw new ActionUserInputException("reports/actionTracking/settings.err",
								new ActionError("reports/actionTracking/settings.err.nameAlreadyInUse"));
					}
					catch (ActionTrackingSettings.TagNotFoundException e)
					{
						// this certainly shouldn't happen (because fetching tag by name from the form) ...
					}
				}
				
				// commit changes to settings/tags we may have made above
				
				settings.save(user);
			}
		}
		
		return forward;
	}
}
