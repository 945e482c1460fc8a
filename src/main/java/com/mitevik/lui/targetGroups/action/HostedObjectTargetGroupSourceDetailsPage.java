package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.actions2.AdvancedSegmentsSelectionViewData;
import com.mitevik.lui.actions2.HostedObjectSubsetSelectionViewData;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action-level support for handling of subscriber filter/selection widgets on selective pages
 */
public interface HostedObjectTargetGroupSourceDetailsPage
{
	/**
	 * Request parameter names. Only their presence in the request is tested, never their value.
	 */
	String		EDIT_SUBSCRIBER_SUBSET = "editSubscriberSubset";
	String		TOGGLE_USE_SUBSCRIBERS_FILTER = "toggleUseSubscribersFilter";
	String		PREPARE_SEGMENTS_SELECTION = "prepareAdvancedSegmentsSelection";

	/**
	 * @return 	the kind of subscribers filter created for this target group source
	 */
	SubscribersFilterCreateType getCreateType();
	/**
	 * @return name of the forward that redisplays this page
	 */
	String getmName();

	/**
	 * Handles requests to toggle the subscribers filter or to edit the subscriber subset
	 * of the selected hosted object.
	 * @return the forward to follow, or null if the page should be redisplayed as usual
	 * @throws ListContainer.DatasetNotFoundException
	 * @throws InternalServerException
	 * @throws HostedListBase.ListNotFoundException
	 */
	default ActionForward forwardToSubscribersListPage(
			HttpServletRequest request,
			ActionMapping actionMapping,
			TargetGroupHostedObjectForm form)
		throws InternalServerException, ZXObjectStoreException, ListContainer.DatasetNotFoundException, HostedListBase.ListNotFoundException
	{
		// detect that the user toggled the use of the subscribers filter
		if( null != request.getParameter(TOGGLE_USE_SUBSCRIBERS_FILTER) )
		{	// we're toggling between two modes, distinguishing "no filtering" from "do filtering"
			// The toggle is checked first, so a request that carries both the toggle and the edit
			// parameter is handled as a toggle.
			initializeAfterToggleConditionType( form, request.getSession() );
			return actionMapping.findForward( getmName() );	// return to "enter details" page
		}
		// detect that the user wants to modify existing filter
		else if( null != request.getParameter(EDIT_SUBSCRIBER_SUBSET) )
		{
			HttpSession session = request.getSession();
			User user = (User)session.getAttribute( User.SESSION_KEY );
			HostedObjectSubsetSelectionViewData subsetSelection = form.getSubsetSelection();
			// before entering Advanced Segment Selection, complete the set up of the view
			// first so that it appears properly in session
			if( null != request.getParameter((PREPARE_SEGMENTS_SELECTION)) )
			{
				AdvancedSegmentsSelectionViewData advancedSegmentsSelectionViewData = subsetSelection.getAdvancedSegmentsSelectionViewData();
				try
				{
					// The hosted object is cast to HostedListBase, so any other kind of hosted
					// object throws ClassCastException here.
					advancedSegmentsSelectionViewData.toView(
							(HostedListBase)form.getHostedObjectRecipientsSource().getHostedObject( user ),
							form.getSubsetSelection().getSelectedSegmentsFilteringCondition(),
							form.getFormName()
					);
				}
				catch( HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException | JobResponseRecipients.OriginalJobDeletedException e)
				{
					// Even the not-found exceptions that this method declares are wrapped here as
					// an internal error.
					throw new InternalServerException( "Unable to prepare advanced segment selection", e);
				}
				// The view data is stored under the one shared segment-selection key, so it
				// replaces whatever an earlier selection left there.
				session.setAttribute( AdvancedSegmentsSelectionViewData.SESSION_KEY, advancedSegmentsSelectionViewData );
				return actionMapping.findForward( "editSegmentsSelection" );
			}
			SubscribersFilterCreateType createType = getCreateType();
			// The session key comes from the create type, so each kind of filter keeps its own
			// view data in the session.
			String filterViewDataSessionKey = createType.getFilterViewDataSessionKey();
			SubscribersFilterConditionGroup customSubscribersSearchCondition = subsetSelection.getCustomSubscribersSearchCondition();
			SubscribersFilterConditionGroup savedSegmentsSelectionCondition = subsetSelection.getSelectedSegmentsFilteringCondition(); 

			if( null == customSubscribersSearchCondition && null == savedSegmentsSelectionCondition )
			{	// if condition group is null, and segments selection condition is null, then there is nothing to view/edit,
				// so wipe the filter view data from session
				session.removeAttribute( filterViewDataSessionKey );
			}
			else
			{
				SubscribersFilterViewData filterViewData = (SubscribersFilterViewData)session.getAttribute(
						filterViewDataSessionKey );
				// Existing view data is reused only if it belongs to the object now selected.
				// Otherwise the edited conditions would be applied to another object's filter.
				if( null==filterViewData
					|| subsetSelection.isViewedObjectDifferentFromSelectedObject(filterViewData.getmHostedObject()) )
				{	// if the session has no filter for this target group source, or the filter in session corresponds
					// to an object other than the object selected for target group source, then reset the filter view
					try
					{
						filterViewData = new SubscribersFilterViewData(
								session,
								form.getHostedObjectRecipientsSource().getHostedObject(user),
								createType,
								-1L );
					} 
					catch (JobResponseRecipients.OriginalJobDeletedException e)
					{
						// An Error is not a checked exception, so it passes the declared throws
						// clause and is not caught by handlers for Exception.
						throw new Error( "not supposed to happen" );
					}
					session.setAttribute(
							filterViewDataSessionKey,
							filterViewData );
				}
				// This runs whether the view data was reused or just created. At most one of the
				// two conditions can be null here.
				filterViewData.applyEditedConditionToLeafList(
						savedSegmentsSelectionCondition,
						customSubscribersSearchCondition );
			}
			
			// Both branches reach this forward, so the filter page opens even after the view data
			// was removed from the session.
			return actionMapping.findForward( "editSubscribersListFilterCondition" );
			
		}
		// no need to return any particular action; enter details page should be redisplayed as usual
		return null;	
	}
	/**
	 * Update the object state that depends of choice of condition type, and initialize or remove the condition/segment widget
	 * data from session as necessary.
	 * @throws InternalServerException
	 * @throws ZXObjectStoreException 
	 * @throws HostedListBase.ListNotFoundException 
	 * @throws ListContainer.DatasetNotFoundException 
	 */
	void initializeAfterToggleConditionType(TargetGroupHostedObjectForm form, HttpSession session)
			throws ZXObjectStoreException, InternalServerException, ListContainer.DatasetNotFoundException, HostedListBase.ListNotFoundException;

}
