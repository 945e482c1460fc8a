/*
 * Lets a target-group wizard page replace the form for one recipient source type with a new form
 * for another type while keeping the general details already entered. performSwitchIfNeeded reads
 * the original type from the request and takes the GeneralInfo from that type's form in the
 * session. It then builds a form for the requested type, checks with
 * verifyTargetGroupTypeAvailability that the user may use that type, stores the form in the
 * session, runs any preparation the type needs and returns that type's forward. The session
 * attribute names used to find the old form are the same ones used to store the new forms.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.form.TargetGroupCSVForm;
import com.mitevik.lui.targetGroups.form.TargetGroupDBListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupDatasetMembersForm;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupListservListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupListservSelectForm;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public interface TargetGroupTypeSwitchPage {

	/**
	 * Request parameter naming the type to switch to; its value is resolved through
	 * RecipientsType.getTypeByName.
	 */
	public static final String SWITCH_TO_TARGET_GROUP_TYPE = "switchToTargetGroupType";
	/**
	 * Request parameter naming the type being left, used only to find the old form and carry its
	 * general info over.
	 */
	public static final String ORI_TARGET_GROUP_TYPE = "oriTargetGroupType";

	/**
	 * Returns null when no switch parameter is present or it matches none of the six handled
	 * types, so the caller can go on with its own handling; the form argument is only checked in
	 * the assertions.
	 */
	default ActionForward performSwitchIfNeeded(HttpServletRequest request,
			WizardForm form, ActionMapping mapping) throws ActionException,
			InvalidUsageException, InternalServerException,
			ActionUserInputException {
		
		String oriTypeName = request.getParameter(ORI_TARGET_GROUP_TYPE);
		GeneralInfo generalInfo = null;
		HttpSession session = request.getSession();
		
		// When the original type parameter is absent, the carry-over lookup is skipped and
		// generalInfo stays null, so the new form receives a null general info.
		RecipientsType oriType = oriTypeName == null ? null : RecipientsType.getTypeByName(oriTypeName);
		if (oriType != null) {
			// Maps the old type to the session attribute name under which the branches below store
			// that type's form; a type outside these six leaves the name null and skips the
			// lookup.
			String formAttributeName = null;
			if (oriType == RecipientsType.CSV) {
				formAttributeName = "targetGroupCSVForm";
			}
			else if (oriType == RecipientsType.LISTSERV_LIST) {
				formAttributeName = "targetGroupListservListForm";
			}
			else if (oriType == RecipientsType.DATASET) {
				formAttributeName = "targetGroupDatasetMembersForm";
			}
			else if (oriType == RecipientsType.HOSTED_RECIPIENT_LIST) {
				formAttributeName = "targetGroupHostedRecipientListForm";
			}
			else if (oriType == RecipientsType.LUI_DB) {
				formAttributeName = "targetGroupDBListForm";
			}
			else if (oriType == RecipientsType.LISTSERV_SELECT) {
				formAttributeName = "targetGroupListservSelectForm";
			}
	
			// No form in the session under that name also leaves generalInfo null.
			TargetGroupForm formOri = formAttributeName == null ? null : (TargetGroupForm) session.getAttribute(formAttributeName);
			if (formOri != null) {
				generalInfo = formOri.getmGeneralInfo();
			}
		}
		
		String switchTypeName = request.getParameter(SWITCH_TO_TARGET_GROUP_TYPE);
		RecipientsType newType = switchTypeName == null ? null : RecipientsType.getTypeByName(switchTypeName);
		// The same user object is given to each new form's constructor and to the availability
		// check.
		User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		if (newType == RecipientsType.CSV) {
			// Assertions only run when the JVM enables them; they catch a switch request to the
			// type the current form already has.
			assert !(form instanceof TargetGroupCSVForm) : 
				"Invalid call to action, make sure that the recipients type is actually being changed!";
	
			TargetGroupCSVForm csvForm = new TargetGroupCSVForm(user);
			// The check runs before the form is put in the session, so a disallowed type throws
			// and leaves the session attributes unchanged.
			verifyTargetGroupTypeAvailability(csvForm, user, mapping);
			csvForm.getmTargetGroup().setmGeneralInfo(generalInfo);
			csvForm.setChanged(true);
			// Stored under the same name the lookup above uses for CSV, so a later switch away
			// from CSV can find this form and its general info.
			session.setAttribute("targetGroupCSVForm", csvForm);
	
			return mapping.findForward("sourceCSV");
		}
		else if (newType == RecipientsType.LISTSERV_LIST) {
			assert !(form instanceof ListservListRecipientsForm) : 
				"Invalid call to action, make sure that the recipients type is actually being changed!";
	
			TargetGroupListservListForm listservListForm = new TargetGroupListservListForm(user);
			verifyTargetGroupTypeAvailability(listservListForm, user, mapping);
			listservListForm.getmTargetGroup().setmGeneralInfo(generalInfo);
			listservListForm.setChanged(true);
			session.setAttribute("targetGroupListservListForm", listservListForm);
	
			// The refresh runs after the form is already in the session, so on failure the new
			// form stays stored while the error goes back to the user.
			try {
				listservListForm.refreshAvailableListservLists(session);
			} catch (ListservConnection.ListservIOException e) {
				// Connection and command failures are logged with their stack trace and notified
				// against the session's activity backlog before a generic refresh error is shown.
				LUIMain.sLogger.logAndNotify(user, 
						"Error when refreshing available listserv lists: " + Util.getStackTrace(e),
						(ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionUserInputException(new ActionError("targetGroups/listservList.err.unableToRefreshAvailableListservLists"));
			}
			catch (ListservConnection.BadListservCommandException e) {
				LUIMain.sLogger.logAndNotify(user, 
						"Error when refreshing available listserv lists: " + Util.getStackTrace(e),
						(ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionUserInputException(new ActionError("targetGroups/listservList.err.unableToRefreshAvailableListservLists"));
			} catch (ListservConnection.NoListservDefinedException e) {
				// The missing-listserv case reuses the error carried by the exception; the
				// password cases map to their own messages without logging.
				throw new ActionUserInputException(e.getError());
			} catch (ListservConnection.MissingListservPasswordException e) {
				throw new ActionUserInputException(
						new ActionError("targetGroups/listservList.err.unableToRefreshAvailableListservListsBecauseOfMissingPassword"));
			} catch (ListservConnection.BadListservPasswordException e) {
				throw new ActionUserInputException(
						new ActionError("targetGroups/listservList.err.unableToRefreshAvailableListservListsBecauseOfBadPassword"));
			}
			
			return mapping.findForward("sourceListservList");
		}
		else if (newType == RecipientsType.DATASET) {
			assert !(form instanceof TargetGroupDatasetMembersForm) : 
				"Invalid call to action, make sure that the recipients type is actually being changed!";
	
			TargetGroupDatasetMembersForm datasetMembersForm = new TargetGroupDatasetMembersForm(user, LUIMain.getBundle(session));
			verifyTargetGroupTypeAvailability(datasetMembersForm, user, mapping);
			datasetMembersForm.getmTargetGroup().setmGeneralInfo(generalInfo);
			datasetMembersForm.setChanged(true);
			session.setAttribute("targetGroupDatasetMembersForm", datasetMembersForm);
	
			try {
				// Preparation also runs after the form is stored; a missing dataset is treated as
				// a server fault, not a user input problem.
				datasetMembersForm.prepareForUser(session);
			} catch (ListContainer.DatasetNotFoundException e) {
				throw new InternalServerException("Error trying to create new dataset target group", e);
			}
			
			// When the dataset source has a custom search condition, it is adjusted to the user's
			// time zone preferences from the session before the page is shown.
			SubscribersFilterConditionGroup customCondition = datasetMembersForm.getDatasetSource().getCustomSearchCondition();
			if (customCondition != null) {
				customCondition.applyTimeZoneUserPreferences(session);
			}
			return mapping.findForward("sourceDataset");
		}
		else if (newType == RecipientsType.HOSTED_RECIPIENT_LIST) {
			assert !(form instanceof SimpleHostedRecipientsForm) : 
				"Invalid call to action, make sure that the recipients type is actually being changed!";
	
			// The try covers construction through the condition adjustment, and both the dataset
			// and list not-found exceptions become the same InternalServerException.
			try {
				TargetGroupHostedRecipientListForm hostedObjectRecipientListForm = 
						new TargetGroupHostedRecipientListForm(session, LUIMain.getBundle(session));
				
				verifyTargetGroupTypeAvailability(hostedObjectRecipientListForm, user, mapping);
	
				hostedObjectRecipientListForm.getmTargetGroup().setmGeneralInfo(generalInfo);
				hostedObjectRecipientListForm.setChanged(true);
				session.setAttribute("targetGroupHostedRecipientListForm", hostedObjectRecipientListForm);
	
				hostedObjectRecipientListForm.prepareForUser(session);
				
				SubscribersFilterConditionGroup customCondition = hostedObjectRecipientListForm.getHostedObjectRecipientsSource().getCustomSearchCondition();
				if (customCondition != null) {
					customCondition.applyTimeZoneUserPreferences(session);
				}
			} catch (ListContainer.DatasetNotFoundException | HostedListBase.ListNotFoundException e) {
				throw new InternalServerException("Error trying to create new hosted list target group", e);
			}
			return mapping.findForward("sourceHostedRecipientList");
		} else if (newType == RecipientsType.LUI_DB) {
			assert !(form instanceof TargetGroupDBListForm) : 
				"Invalid call to action, make sure that the recipients type is actually being changed!";
	
			// The database list form needs no preparation step: it is checked, given the general
			// info, flagged changed and stored.
			TargetGroupDBListForm dbRecipientsForm = new TargetGroupDBListForm(user);
			
			verifyTargetGroupTypeAvailability(dbRecipientsForm, user, mapping);

			dbRecipientsForm.getmTargetGroup().setmGeneralInfo(generalInfo);
			dbRecipientsForm.setChanged(true);
			session.setAttribute("targetGroupDBListForm", dbRecipientsForm);
			return mapping.findForward("sourceDBList");
		
		} else if (newType == RecipientsType.LISTSERV_SELECT) {
			assert !(form instanceof TargetGroupListservSelectForm) : 
				"Invalid call to action, make sure that the recipients type is actually being changed!";
	
			// Like the database case, the listserv select form is only checked, stored and
			// forwarded, with no refresh of available lists.
			TargetGroupListservSelectForm listservListForm = new TargetGroupListservSelectForm(user);

			verifyTargetGroupTypeAvailability(listservListForm, user, mapping);

			listservListForm.getmTargetGroup().setmGeneralInfo(generalInfo);
			listservListForm.setChanged(true);
			session.setAttribute("targetGroupListservSelectForm", listservListForm);

			return mapping.findForward("sourceListservSelect");
		}
		// Reached when newType is null or any type not handled above.
		return null;
	}

	/**
	 * Reads the recipients type from the form's own target group and asks that type for its
	 * restriction for this user; when mAllowedForTargetGroup is false it throws an ActionException
	 * with the unsupported-type error and a forward to "targetGroups".
	 */
	default void verifyTargetGroupTypeAvailability(TargetGroupForm form, User user, ActionMapping mapping) 
	throws ActionException {
		if (!form.getmTargetGroup().getRecipientsType().getRestrictionForTargetGroup(user).mAllowedForTargetGroup) {
			throw new ActionException(
					"targetGroups.err",
					new ActionError("targetGroups.err.unsupportedTargetGroupType"),
					mapping.findForward("targetGroups"));
		}
	}


}
