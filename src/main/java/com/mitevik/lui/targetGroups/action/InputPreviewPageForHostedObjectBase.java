package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.actions2.SubscribersFilterConditionGroupViewData;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.model.it019.SelectionListEntry;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamActionSelect;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamDBSelectionListBaseV2;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamLinkSelect;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamSocialMediaSelect;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.UIElement;
import com.mitevik.lui.targetGroups.model.it019.UserParameter;

import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class
	InputPreviewPageForHostedObjectBase
extends
	InputPreviewPageBase
{
	/**
	 * Request parameter whose presence means the source job ID changed.
	 */
	public static final String	SOURCE_JOB_ID = "sourceJobID";

	// ------------------------------------------------

	public InputPreviewPageForHostedObjectBase()
	{
		super();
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
		TargetGroupHostedObjectForm targetGroupForm = (TargetGroupHostedObjectForm)form;
		TargetGroupParameterSettings parameterSettings = targetGroupForm.getmParameterSettings();
		// fetch any lists from the DB to ensure parameter descriptor is up-to-date
		for(
				Iterator parameters=parameterSettings.getParameters();
				parameters.hasNext();
			)
		{
			UIElement element = (UIElement)parameters.next();
			if( !(element instanceof UserParameter) )
			{
				continue;
			}
			// Every UserParameter here is cast to HostedRecipCondParamBase. Any other
			// implementation would throw ClassCastException.
			HostedRecipCondParamBase userParameter = (HostedRecipCondParamBase)element;
			if( userParameter instanceof HostedRecipCondParamDBSelectionListBaseV2 )
			{	// this kind of parameter has options from the database
				((HostedRecipCondParamDBSelectionListBaseV2)userParameter).populateSelectionListFromDB();
			}
		}
		// Both fill methods cast the settings to HostedRecipientConditionTreeParameterList, so
		// here they run only after this check.
		if( parameterSettings instanceof HostedRecipientConditionTreeParameterList )
		{	// This kind of parameter list has widgets such as action and link lists;
			// fill them with sample entries.
			fillActionSelectionListsWithDummyEntries( targetGroupForm, session );
			fillLinkSelectionListsWithDummyEntries( targetGroupForm, session );
		}
		// dummy subscriber filter condition is no longer needed
		session.removeAttribute(SubscribersFilterConditionGroupViewData.SESSION_KEY);

		// The superclass is entered only after the selection lists are filled.
		WizardNavigationTarget result = super.enterFromLeft(
				fromPage,
				targetPage,
				form,
				actionMapping,
				session,
				forwardName,
				completionReporter
				);
		return result;
	}
	//
	@Override
	public ActionForward processRequest(
		HttpServletRequest request, 
		HttpServletResponse response,
		WizardForm form,
		ActionMapping mapping) 
		throws
			ActionException,
			ActionUserInputException,
			InvalidUsageException,
			InternalServerException,
			ZXObjectStoreException
	{
		if( null != request.getParameter(SOURCE_JOB_ID) )
		{	// user changed the source job ID; must reflect proposed links properly on UI
			// Refilling resets the value of every link and social media parameter, so earlier
			// selections are dropped on each such request.
			fillLinkSelectionListsWithDummyEntries(
					(TargetGroupHostedObjectForm)form,
					request.getSession() );
		}
		return super.processRequest( request, response, form, mapping );
	}
	//
	/**
	 * Fills the link and social media selection lists with sample entries
	 * for the selected source job.  The lists stay empty if no source job
	 * ID is set.
	 */
	private void fillLinkSelectionListsWithDummyEntries(
			TargetGroupHostedObjectForm form,
			HttpSession session
			)
		throws InvalidUsageException, ZXObjectStoreException
	{
		HostedRecipientConditionTreeParameterList paramList =
				(HostedRecipientConditionTreeParameterList)
					form.getmParameterSettings();
		
		// Either flag is enough to build the lists. Action lists are governed separately by
		// mRequiresAction.
		boolean hasClick = paramList.getmSourceJobRequirements().mRequiresClick;
		boolean hasSocial = paramList.getmSourceJobRequirements().mRequiresSocialSharing;
		if( !hasClick && !hasSocial )
		{	// no link or social media lists are required
			return;
		}
		//
		SelectionList.Entries links = new SelectionList.Entries();
		//
		SelectionList.Entries socialMedia = new SelectionList.Entries(); 
		//
		String sourceJobID = paramList.getmSourceJobInfo().getmSourceJobID();
		//
		User user = (User)LUIMain.getFromSessionSafely( session, User.SESSION_KEY );
		//
		if( null != sourceJobID
			&& !sourceJobID.isEmpty()
			)
		{	// generate a number of options instead of really fetching the list of links
			// from the finished source job
			
			// load localized resource strings for the sample messages
			ResourceBundle bundle = LUIMain.getBundle( session );
		
			// Sample link labels are looked up with the source job ID as key suffix. An ID without
			// a matching key makes getString throw MissingResourceException. Entry values are the
			// positions "0", "1" and "2".
			links.add( new SelectionListEntry(
					bundle.getString( "targetGroups/hostedRecipientList/inputPreview.msg.sampleLink1."+sourceJobID),
					"0" ));
			links.add( new SelectionListEntry(
					bundle.getString( "targetGroups/hostedRecipientList/inputPreview.msg.sampleLink2."+sourceJobID),
					"1" ));
			links.add( new SelectionListEntry(
					bundle.getString( "targetGroups/hostedRecipientList/inputPreview.msg.sampleLink3."+sourceJobID),
					"2" ));
			
			// Social media entries come from the user's cached application settings, with the ref
			// as entry value. Forward-to-friend applications are left out. Without a source job ID
			// both lists stay empty.
			for( SocialMediaSharingApplicationSettings settings : 
				LUIMain.getSocialMediaSettingsCache().getEntry(user).getApplicationSettings() )
				{
					if (settings.isForwardToFriend())
						continue;
						
					socialMedia.add(
						new SelectionListEntry(
							settings.getDisplayName(),
							String.valueOf(settings.getRef())
						)
					);
				}
		}
		// for each link selection parameter, bind it to this link selection list:
		for(
				Iterator scan = paramList.getUIElements();
				scan.hasNext();
				)
		{
			// All link parameters share one Entries instance, and likewise all social media
			// parameters. Each value is reset before the new list is bound.
			Object current = scan.next();
			
			if(current instanceof HostedRecipCondParamLinkSelect)
			{
				((HostedRecipCondParamLinkSelect)current).resetValue();
				((HostedRecipCondParamLinkSelect)current).setmLinks( links );
			}
			
			if(current instanceof HostedRecipCondParamSocialMediaSelect)
			{
				((HostedRecipCondParamSocialMediaSelect)current).resetValue();
				((HostedRecipCondParamSocialMediaSelect)current).setmLinks( socialMedia );
			}
		}
	}
	/**
	 * Fills the action selection lists with sample entries.
	 */
	private void fillActionSelectionListsWithDummyEntries(
			TargetGroupHostedObjectForm form,
			HttpSession session
			)
	{
		HostedRecipientConditionTreeParameterList paramList =
				(HostedRecipientConditionTreeParameterList)
					form.getmParameterSettings();
		
		// Without the action requirement, the action parameters keep whatever lists they already
		// had.
		boolean hasAction = paramList.getmSourceJobRequirements().mRequiresAction;
		if( !hasAction )
		{	// no action lists are required
			return;
		}
		//
		SelectionList.Entries actions = new SelectionList.Entries();
		
		// load localized resource strings for the sample messages
		ResourceBundle bundle = LUIMain.getBundle( session );

		// Entry values are the positions "0", "1" and "2". The labels come from the session's
		// resource bundle.
		actions.add( new SelectionListEntry( 
				bundle.getString( "targetGroups/hostedRecipientList/inputPreview.msg.sampleAction1"),
				"0" ));
		actions.add( new SelectionListEntry( 
				bundle.getString( "targetGroups/hostedRecipientList/inputPreview.msg.sampleAction2"),
				"1" ));
		actions.add( new SelectionListEntry( 
				bundle.getString( "targetGroups/hostedRecipientList/inputPreview.msg.sampleAction3"),
				"2" ));

		// for each action selection parameter, bind it to this action selection list:
		for(
				Iterator scan = paramList.getUIElements();
				scan.hasNext();
				)
		{
			Object current = scan.next();
			// Every action parameter gets the same Entries instance, and its value is reset before
			// binding.
			if(current instanceof HostedRecipCondParamActionSelect)
			{
				((HostedRecipCondParamActionSelect)current).resetValue();
				((HostedRecipCondParamActionSelect)current).setmActions(actions);
			}
		}
	}
}
