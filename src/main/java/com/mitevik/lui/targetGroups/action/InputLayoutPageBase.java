/*
 * Wizard page that lets the user edit, reorder, delete and add entries in the form's list of input
 * elements and group headings. Entering it from the left selects the first entry and resets the
 * edit buffer. Each later request applies at most one list operation, chosen by which submit
 * parameter is present, and then forwards back to this same page. The list is handled only when
 * the form's parameter settings are a UIElementList; other settings skip the list logic and fall
 * through to the base WizardPage behaviour.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.form.TargetGroupWithParameterSettingsForm;
import com.mitevik.lui.targetGroups.model.it019.ParameterGroupHeading;
import com.mitevik.lui.targetGroups.model.it019.ParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.UIElement;
import com.mitevik.lui.targetGroups.model.it019.UIElementList;
import com.mitevik.lui.targetGroups.model.it019.UserParameter;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Wizard page for arranging the input elements and group headings
 * of the parameter list.
 */
public abstract class InputLayoutPageBase
	extends WizardPage
{
	/**
	 * Passed to the base constructor, and also the forward every handled list action returns, so
	 * the page redisplays itself after each edit.
	 */
	public static final String	LOCAL_FORWARD_NAME = "inputLayout";
	//
	public static final String	NEW_HEADING = "newHeading";
	/**
	 * Request parameter names for the submit buttons. processRequest checks them in the order
	 * save, move up, move down, delete, new heading, and only the first one present takes effect.
	 */
	public static final String	MOVE_UP = "moveUp";
	public static final String	MOVE_DOWN = "moveDown";
	public static final String	DELETE_LIST_ENTRY = "deleteEntry";
	public static final String	SAVE_LIST_ENTRY = "saveEntry";

	// ------------------------------------------------

	protected InputLayoutPageBase()
	{
		super( LOCAL_FORWARD_NAME );
	}

	@Override
	public WizardNavigationTarget enterFromLeft(
			WizardPage fromPage,
			WizardPage targetPage,
			WizardForm form,
			ActionMapping actionMapping,
			HttpSession session,
			String forwardName,
			MultiCompletionReporter completionReporter
			)
		throws
			ActionUserInputException,
			ActionException,
			InternalServerException,
			InvalidUsageException,
			ZXObjectStoreException
	{
		// start editing at the first entry
		TargetGroupParameterSettings parameterSettings = ((TargetGroupWithParameterSettingsForm)form).getmParameterSettings();
		// For settings of any other type no list exists, so entering the page goes straight to the
		// base handling.
		if( parameterSettings instanceof UIElementList )
		{
			ParameterList.UIElementsWithGroupHeadings list = ((UIElementList)parameterSettings).getmUIElements();
			// The index is set before resetEditBuffer is called, so the reset runs against the
			// first entry rather than whatever index was left from an earlier visit.
			list.setmListEditIndex( 0 );
			list.resetEditBuffer();
		}

		return super.enterFromLeft(
				fromPage,
				targetPage,
				form,
				actionMapping,
				session,
				forwardName,
				completionReporter
				);
	}

	@Override
	protected boolean checkIfPageIsComplete(
			HttpSession	session,
			WizardForm	form,
			WizardPage	targetPage )
		throws InternalServerException
	{
		// The page counts as complete whenever it is enabled; its list content is not checked
		// here.
		return isPageEnabled( session, form, targetPage );
	}

	/**
	 * Executes the list editing actions (save, move, delete, new heading) on the form.
	 * @throws ZXObjectStoreException 
	 * @throws ActionUserInputException
	 *             if a saved heading is empty
	 */
	@Override
	public ActionForward processRequest(
		HttpServletRequest request, 
		HttpServletResponse response,
		WizardForm form,
		ActionMapping mapping
		) 
		throws
			ActionException,
			ActionUserInputException,
			InvalidUsageException,
			InternalServerException,
			ZXObjectStoreException
	{
		TargetGroupParameterSettings parameterSettings = ((TargetGroupWithParameterSettingsForm)form).getmParameterSettings();
		if( parameterSettings instanceof UIElementList )
		{
			ParameterList.UIElementsWithGroupHeadings list = ((UIElementList)parameterSettings).getmUIElements();
			if( null != request.getParameter(SAVE_LIST_ENTRY) )
			{
				UIElement buffer = list.getmEditBuffer();
				// The label is trimmed, so a whitespace-only label is rejected just like an empty
				// one. The exception is thrown before applyEditBuffer, so the list stays
				// unchanged.
				if( buffer.getmLabel().trim().isEmpty() )
				{
					throw new ActionUserInputException( new ActionError(
							"targetGroups/parameterDetails.err.emptyHeading" ) );
				}
				list.applyEditBuffer();
				return mapping.findForward( LOCAL_FORWARD_NAME );
			}
			else if( null != request.getParameter(MOVE_UP) )
			{
				// Index 0 has nothing above it. An out-of-range move is reported as invalid usage
				// rather than being silently ignored.
				if( list.getmListEditIndex() < 1 )
				{
					throw new InvalidUsageException();
				}
				list.moveCurrentEntry( false );
				return mapping.findForward( LOCAL_FORWARD_NAME );
			}
			else if( null != request.getParameter(MOVE_DOWN) )
			{
				// The last index is size-1, so moving down needs index <= size-2. For example,
				// with 5 entries indexes 0 to 3 may move down, while index 4 is rejected.
				if( list.getmListEditIndex() > (list.size()-2) )
				{
					throw new InvalidUsageException();
				}
				list.moveCurrentEntry( true );
				return mapping.findForward( LOCAL_FORWARD_NAME );
			}
			else if( null != request.getParameter(DELETE_LIST_ENTRY) )
			{
				// Entries that are UserParameter instances cannot be deleted here; only other
				// elements, such as headings, can.
				if( (list.elementAt(list.getmListEditIndex()) instanceof UserParameter) )
				{
					throw new InvalidUsageException();
				}
				list.deleteCurrentEntry();
				return mapping.findForward( LOCAL_FORWARD_NAME );
			}
			else if( null != request.getParameter(NEW_HEADING) )
			{
				ParameterGroupHeading newGroupHeading = new ParameterGroupHeading();
				// The placeholder label for the new heading comes from the resource bundle for the
				// session's locale.
				ResourceBundle bundle = LUIMain.getBundle( LoginAction.getLocale(request.getSession()) );
				newGroupHeading.setmLabel( bundle.getString("targetGroups/parameterDetails.msg.newHeading") );
				list.addElementForEdit( newGroupHeading );
				return mapping.findForward( LOCAL_FORWARD_NAME );
			}
			else
			{	// default action 
				// When no known button was pressed, unsaved changes in the edit buffer are
				// discarded and null is returned instead of a forward.
				list.resetEditBuffer();
				return null;
			}
		}
		// Reached only when the settings are not a UIElementList.
		return super.processRequest(request, response, form, mapping);
	}
}
