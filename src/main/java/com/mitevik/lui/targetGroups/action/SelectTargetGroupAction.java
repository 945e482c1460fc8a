/*
 * Handles the request that starts work on a target group. It checks that the user may administer
 * target groups and clears any target group forms left in the session. It then either builds a
 * blank form for a new group or works on the group already selected in the session. For a new
 * group, the recipients type comes from the user's preferences, narrowed to one enabled for the
 * user, and a matching form is stored in the session before forwarding to its edit page. For an
 * existing group, the cached entry is found by the selected container's sequence number, its type
 * is taken from the class of its target group, and the servlet path decides whether to fill an
 * edit form, enable the group or disable it. The shared gatekeeper is held while the old forms are
 * removed, and again for the whole existing-group path, where a finally block releases it.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.JustInTimeDataUsage;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.form.TargetGroupCSVForm;
import com.mitevik.lui.targetGroups.form.TargetGroupDBListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupDatasetMembersForm;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupListservListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupListservSelectForm;
import com.mitevik.lui.targetGroups.model.SelectedTargetGroupNotFoundException;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupCSV;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDBList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservSelect;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action driven through performAction; the private helpers build the per-type forms and
 * register them in the session under the same keys that performAction clears first.
 */
public class SelectTargetGroupAction
    extends
        ExceptionAwareAction
{
    public static final String SEQ_NO = "no";

    /**
     * Request parameter whose mere presence selects the create-new path in performAction; its
     * value is not read here.
     */
    public static final String CREATE_NEW_BUTTON = "createNewTargetGroup";

    public static final String OWNER_SEQ_NO = "owner";

    /**
     * Prepares a form for a new target group, or selects the target group stored in the
     * session for editing, enabling or disabling, and goes to the matching forward
     */
    @Override
    public ActionForward performAction(
        ActionMapping mapping,
        ActionForm inForm,
        HttpServletRequest request,
        HttpServletResponse response)
        throws
            IOException,
            ServletException,
            ActionException,
            ActionUserInputException,
            InvalidUsageException,
            InternalServerException,
            SelectedTargetGroupNotFoundException
    {
        // getSession() returns the current session or creates one, so this is never null; only the
        // user attribute below must already be there.
        final HttpSession session = request.getSession();

        // The logged-in user is expected under User.SESSION_KEY; if that entry is missing, the
        // rights check below throws a NullPointerException.
        final User user = (User) session.getAttribute(User.SESSION_KEY);

        // Without the ADMIN_TARGETGROUPS right nothing in the session is touched, and the
        // exception carries the home forward as the place to return to.
        if (!user.hasUserRight(UserRightType.ADMIN_TARGETGROUPS))
        {
            throw new ActionException(
                "explorer/hosted.err",
                new ActionError("explorer/hosted.err.insufficientRights"),
                mapping.findForward("home"));
        }

        // The six keys removed below are the same keys the prepareNew helpers set, so after this
        // block the only target group form in the session is the one this request prepares, if
        // any.
        final TargetGroupCache targetGroupCache = LUIMain.getTargetGroupCache();

        // the gate is only held briefly while the old forms are removed
        try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
        {
	        // clear all target group forms
	        session.removeAttribute("targetGroupCSVForm");
	        session.removeAttribute("targetGroupDBListForm");
	        session.removeAttribute("targetGroupListservSelectForm");
	        session.removeAttribute("targetGroupListservListForm");
	        session.removeAttribute("targetGroupHostedRecipientListForm");
	        session.removeAttribute("targetGroupDatasetMembersForm");
        }

        // Only the presence of the button parameter matters; without it the request works on the
        // group already selected in the session.
        if (request.getParameter(CREATE_NEW_BUTTON) != null)
        {
            // Dropping the selected container means no previously chosen group stays attached
            // while a new one is being built.
            session.removeAttribute(TargetGroupContainer.SESSION_KEY);

            // The stored preference supplies the candidate type; when none is stored, the fallback
            // is the first element of the priority list, so with an empty preference and a list
            // starting with type T, T is the candidate passed on below.
            final RecipientsType defaultRecipientsType =
                PreferencesUser.getPreferences(user).getDefaultEntry(
                    PreferencesUser.Key.TARGET_GROUP__TYPE,
                    RecipientsType.PRIORITY_LIST_FOR_TARGET_GROUPS.iterator().next());

            final RecipientsType recipientsTypeForTargetGroup;
            try
            {
            	// The preferred type may not be usable by this user, so the call yields a type
            	// enabled for target groups or throws; the catch turns that into the
            	// noRecipientsTypeAllowed error.
            	recipientsTypeForTargetGroup = defaultRecipientsType.getFirstEnabledForTargetGroup(user);
            }
            catch (RecipientsType.RecipientsTypeRestrictionException ex)
            {
            	throw new ActionException(
            		"targetGroups/general.err",
        			new ActionError("targetGroups/general.err.noRecipientsTypeAllowed"));
            }

            final ActionForward actionForward;
            // Each branch creates the form for the chosen type (which also stores it in the
            // session), checks that the type is allowed, and picks the edit forward; any type not
            // matched by the first five tests falls to the hosted recipient list branch.
            if (recipientsTypeForTargetGroup == RecipientsType.LUI_DB)
            {
                // The form is already in the session when verification runs, so a rejected type
                // still leaves this fresh form stored.
                final TargetGroupDBListForm selectedForm = prepareNewDBListForm(session);

                // verify
                verifyTargetGroupTypeAvailability(selectedForm, user,
                	mapping);

                actionForward = mapping.findForward("editDBList");

            }
            else if (recipientsTypeForTargetGroup == RecipientsType.LISTSERV_SELECT)
            {
                final TargetGroupListservSelectForm selectedForm =
                    prepareNewListservSelectForm(session);

                // verify
                verifyTargetGroupTypeAvailability(selectedForm, user,
                	mapping);

                actionForward =
                    mapping.findForward("editListservSelect");
            }
            else if (recipientsTypeForTargetGroup == RecipientsType.LISTSERV_LIST)
            {
                final TargetGroupListservListForm selectedForm =
                    prepareNewListservListForm(session);

                // verify
                verifyTargetGroupTypeAvailability(selectedForm, user,
                	mapping);

                actionForward =
                    mapping.findForward("editListservList");
            }
            else if (recipientsTypeForTargetGroup == RecipientsType.CSV)
            {
                final TargetGroupCSVForm selectedForm =
                    prepareNewCSVForm(session);

                // verify
                verifyTargetGroupTypeAvailability(selectedForm, user,
                	mapping);

                // CSV groups also need just-in-time file access for recipients; this runs after
                // the type check, so a user with an allowed type but no such access gets the
                // server-file error instead of the unsupported-type one.
                if (!CSVFile.isJustInTimeAllowed(
                    user, JustInTimeDataUsage.RECIPIENTS))
                {
                    throw new ActionException(
                        "targetGroups.err",
                        new ActionError("targetGroups.err.noServerFileAccessAllowed"));
                }

                actionForward = mapping.findForward("editCSV");
            }
            else if (recipientsTypeForTargetGroup == RecipientsType.DATASET)
            {
                final TargetGroupDatasetMembersForm selectedForm =
                    prepareNewDatasetForm(session);

                // verify
                verifyTargetGroupTypeAvailability(selectedForm, user,
                    	mapping);

                // The dataset form must be prepared for the user before its source is read; a
                // missing dataset here is a server error, not a user input error.
                try
                {
                	selectedForm.prepareForUser(session);
                }
                catch (ListContainer.DatasetNotFoundException ex)
                {
                	throw new InternalServerException(
                			"Error trying to create new dataset target group",
                			ex);
                }

                // Only a source that already has a custom search condition gets the user's time
                // zone preferences applied; a null condition is skipped.
                final SubscribersFilterConditionGroup customSearchCondition =
                    selectedForm
                        .getDatasetSource()
                        .getCustomSearchCondition();
                if (customSearchCondition != null)
                {
                    customSearchCondition.applyTimeZoneUserPreferences(session);
                }

                actionForward = mapping.findForward("editDataset");
            }
            else
            {
            	// One try covers creation, verification and preparation, so either not-found
            	// exception becomes an InternalServerException with the same message.
            	try
            	{
	                final TargetGroupHostedRecipientListForm selectedForm =
	                    prepareNewHostedRecipientListForm(session);

	                // verify
	                verifyTargetGroupTypeAvailability(selectedForm, user, mapping);

	                selectedForm.prepareForUser(session);

	                final SubscribersFilterConditionGroup customSearchCondition =
	                    selectedForm
	                	    .getHostedObjectRecipientsSource()
	                	    .getCustomSearchCondition();
	                if (customSearchCondition != null)
	                {
	                    customSearchCondition.applyTimeZoneUserPreferences(session);
	                }
            	}
            	catch (ListContainer.DatasetNotFoundException ex)
            	{
            		throw new InternalServerException(
            			"Error trying to create new hosted list target group",
            			ex);
            	}
            	catch (HostedListBase.ListNotFoundException ex)
            	{
            		throw new InternalServerException(
            			"Error trying to create new hosted list target group",
            			ex);
            	}

                actionForward = mapping.findForward("editHostedRecipientList");
            }

            // Logged only after a forward was chosen, so any failure above leaves no creation
            // entry.
            LUIMain.sLogger.logSessionActivity(
                session,
                user,
                "Target group type " + recipientsTypeForTargetGroup + " selected for creation of new target group");

            return actionForward;
        }
        else
        {
        	// Everything from here to the return runs under the gate, including the cache lookup
        	// and any LISTSERV calls made while filling the form.
        	try
        	{
        		// held for the rest of the request, released in the finally block
        		LUIMain.GATEKEEPER.enter();

	            // Only the sequence number of the container selected earlier is used; the group
	            // itself comes from the cache for this user, so the form is filled from the cached
	            // entry rather than from the session copy.
	            final TargetGroupContainer targetGroup =
	                targetGroupCache.getEntry(
	                    user,
	                    ((TargetGroupContainer)LUIMain.getFromSessionSafely(session, TargetGroupContainer.SESSION_KEY)).getmSeqNo());
	
	            // A null cache entry means the selected group is not found for this user, and the
	            // dedicated exception is raised with the mapping.
	            if (targetGroup == null)
	            {
	                throw new SelectedTargetGroupNotFoundException(mapping);
	            }
	
	            final RecipientsType mType;
	            // The type is inferred from the runtime class of the wrapped target group; the
	            // tests run in order, the first match wins, and any class not listed counts as
	            // LISTSERV_SELECT.
	            if (targetGroup.getmTargetGroup() instanceof TargetGroupCSV) mType = RecipientsType.CSV;
	            else if (targetGroup.getmTargetGroup() instanceof TargetGroupDBList) mType = RecipientsType.LUI_DB;
	            else if (targetGroup.getmTargetGroup() instanceof TargetGroupListservList) mType = RecipientsType.LISTSERV_LIST;
	            else if (targetGroup.getmTargetGroup() instanceof TargetGroupHostedRecipientList) mType = RecipientsType.HOSTED_RECIPIENT_LIST;
	            else if (targetGroup.getmTargetGroup() instanceof TargetGroupDatasetMembers) mType = RecipientsType.DATASET;
	            else mType = RecipientsType.LISTSERV_SELECT;
	
	            // The servlet path suffix picks the operation: edit.do, enable.do or disable.do;
	            // any other path changes nothing and just returns to the explorer.
	            if (request.getServletPath().endsWith("edit.do"))
	            {
	            	// Declared outside the try and set to null so the catch blocks below can reach
	            	// the form that was being filled when an exception occurred.
	            	TargetGroupForm selectedForm = null;
	    			try
	    			{
	    	            // Every branch follows the same order: create and store a fresh form, copy
	    	            // the model in with modelToBean, then replace the form's target group with
	    	            // a clone of what modelToBean left there.
	    	            if (mType == RecipientsType.CSV)
	    	            {
	    	                selectedForm = prepareNewCSVForm(session);
	    	
	    	                targetGroup.modelToBean(selectedForm);
	    	
	    	                // clone for not changing the model object
	    	                final TargetGroupCSV clone = (TargetGroupCSV)((TargetGroupCSV)selectedForm.getmTargetGroup()).clone();
	    	                selectedForm.setmTargetGroup(clone);
	    	            }
	    	            else if (mType == RecipientsType.LUI_DB)
	    	            {
	    	                selectedForm = prepareNewDBListForm(session);
	    	
	    	                targetGroup.modelToBean(selectedForm);
	    	
	    	                // clone for not changing the model object
	    	                final TargetGroupDBList clone = (TargetGroupDBList)((TargetGroupDBList)selectedForm.getmTargetGroup()).clone();
	    	                selectedForm.setmTargetGroup(clone);
	    	
	    	                // ask our selected form to perform its post modelToBean tasks
	    	                ((TargetGroupDBListForm)selectedForm).doAfterModelToBean();
	    	            }
	    	            else if (mType == RecipientsType.LISTSERV_SELECT)
	    	            {
	    	                selectedForm = prepareNewListservSelectForm(session);
	    	
	    	                targetGroup.modelToBean(selectedForm);
	    	
	    	                // clone for not changing the model object
	    	                final TargetGroupListservSelect clone = (TargetGroupListservSelect)((TargetGroupListservSelect)selectedForm.getmTargetGroup()).clone();
	    	                selectedForm.setmTargetGroup(clone);
	    	            }
	    	            else if (mType == RecipientsType.LISTSERV_LIST)
	    	            {
	    	                selectedForm = prepareNewListservListForm(session);
	    	
	    	                targetGroup.modelToBean(selectedForm);
	    	
	    	                // clone for not changing the model object
	    	                final TargetGroupListservList clone = (TargetGroupListservList)((TargetGroupListservList)selectedForm.getmTargetGroup()).clone();
	    	                selectedForm.setmTargetGroup(clone);
	    	
	    	                // ask our selected form to perform its post select list stuff
	    	                ((TargetGroupListservListForm)selectedForm).doAfterSelectListservListName();
	    	            }
	    	            else if (mType == RecipientsType.HOSTED_RECIPIENT_LIST)
	    	            {
	    	                // get the selected form
	    	                selectedForm = prepareNewHostedRecipientListForm(session);
	    	
	    	                // For hosted lists the clone is in place before prepareForUser, so
	    	                // preparation works on the copy; a list or dataset that is no longer
	    	                // found lands in the catch blocks below.
	    	                targetGroup.modelToBean(selectedForm);
	    	
	    	                // clone for not changing the model object
	    	                final TargetGroupHostedRecipientList clone = (TargetGroupHostedRecipientList)((TargetGroupHostedRecipientList)selectedForm.getmTargetGroup()).clone();
	    	                selectedForm.setmTargetGroup(clone);
	
	    	                // let our selected form prepare for this user
	                		((TargetGroupHostedRecipientListForm)selectedForm).prepareForUser(session);
	    	            }
	    	            else
	    	            {
	    	                // get the selected form
	    	                selectedForm = prepareNewDatasetForm(session);
	    	
	    	                targetGroup.modelToBean(selectedForm);
	    	
	    	                // As in the other branches, the dataset group is cloned so the form
	    	                // can be edited without altering the cached model.
	    	                final TargetGroupDatasetMembers clone = (TargetGroupDatasetMembers)((TargetGroupDatasetMembers)selectedForm.getmTargetGroup()).clone();
	    	                selectedForm.setmTargetGroup(clone);
	    	
	    	                // let our selected form prepare for this user
	                		((TargetGroupDatasetMembersForm)selectedForm).prepareForUser(session);
	    	            }
	    			}
	    	        catch (HostedListBase.ListNotFoundException ex)
	    	        {
	    	            // deselect the list and go to edit screen
	    	            ((TargetGroupWithParameters)selectedForm.getmTargetGroup()).setmParameterSettings(new HostedRecipientConditionTreeParameterList());
	
	    	            // The form is handled as a hosted recipient list form here; with its
	    	            // parameter settings replaced by an empty list, the list source is reset
	    	            // to them and the form is prepared again, so the edit screen opens with no
	    	            // list selected.
	    	            final TargetGroupHostedRecipientListForm form = ((TargetGroupHostedRecipientListForm)selectedForm);
                    	form.getmHostedListSource().reset(form.getmParameterSettings());
        	            try {
    						form.prepareForUser(request.getSession());
        	            } catch (ListContainer.DatasetNotFoundException e1) {
        	            	assert false : "Impossible here because no list is selected";
        	            } catch (HostedListBase.ListNotFoundException e1) {
        	            	assert false : "Impossible here because no list is selected";
        	            }
	    	        }
	                catch (ListContainer.DatasetNotFoundException ex)
	                {
	                    // deselect the dataset and go to edit screen
	                    ((TargetGroupWithParameters)selectedForm.getmTargetGroup()).setmParameterSettings(new HostedRecipientConditionTreeParameterList());
	
	                    // Both the hosted list form and the dataset form can report a missing
	                    // dataset, so the form's class decides which source is reset; the recovery
	                    // otherwise matches the missing-list case.
	                    if (selectedForm instanceof TargetGroupHostedRecipientListForm)
	                    {
	                        final TargetGroupHostedRecipientListForm hostedForm = ((TargetGroupHostedRecipientListForm)selectedForm);
	                        hostedForm.getmHostedListSource().reset(hostedForm.getmParameterSettings());
	                        try {
	                            hostedForm.prepareForUser(request.getSession());
	                        } catch (ListContainer.DatasetNotFoundException e1) {
	                            assert false : "Impossible here because no list is selected";
	                        } catch (HostedListBase.ListNotFoundException e1) {
	                            assert false : "Impossible here because no list is selected";
	                        }
	                    }
	                    else
	                    {
	                    // Any form other than a hosted list form is treated as a dataset form; its
	                    // dataset source is reset to the now empty parameter settings before it is
	                    // prepared again.
	                    final TargetGroupDatasetMembersForm form = ((TargetGroupDatasetMembersForm)selectedForm);
                    	form.getDatasetSource().reset(form.getmParameterSettings());
        	            try {
    						form.prepareForUser(request.getSession());
        	            } catch (ListContainer.DatasetNotFoundException e1) {
        	            	assert false : "Impossible here because no list is selected";
        	            }
	                    }
	                }
	                catch (ListservConnection.BadListservPasswordException ex)
	                {
	                    // LISTSERV password and connection failures stop the edit and are reported
	                    // under distinct error keys, with no forward given.
	                    throw new ActionException(
	                        new ActionError("app.err.incorrectLISTSERVPassword"));
	                }
	                catch (ListservConnection.MissingListservPasswordException ex)
	                {
	                    throw new ActionException(
	                        new ActionError("app.err.noLISTSERVPassword"));
	                }
	                catch (ListservConnection.NoListservDefinedException nlde)
	                {
	                	// The missing-definition exception supplies its own ActionException, which
	                	// is thrown in its place.
	                	throw nlde.getActionException();
	                }
	    			catch (ListservConnection.BadListservCommandException e) 
	    			{
	                    throw new ActionException(
	                        new ActionError("app.err.unableToTalkToLISTSERV"));
					}
	    			catch (ZXListNotFoundAtLISTSERVException e) 
	    			{
	               		// for hosted LISTSERV lists
	                	throw new InternalServerException(
	                		"Hosted LISTSERV list unexpectedly deleted at LISTSERV",
	                		e);
					}
	
	                // a freshly loaded form starts out unchanged
	                selectedForm.setChanged(false);
	
	                // Checked only when assertions are enabled; it states that a form just loaded
	                // from the model counts as unchanged.
	                assert (!selectedForm.isChanged());
	
	                try
	                {
	                    // verifySource runs on the unchanged form; an incompatibility between list
	                    // or group fields does not stop the editor from opening.
	                    selectedForm.verifySource(session);
	                }
	                catch (ListOrGroupFieldsNowIncompatibleException ex)
	                {
	                    // ignored here
	                }
	
	                final ActionForward actionForward;
	                // The forward follows mType; the last branch is reached only for
	                // LISTSERV_LIST, since the other five types are tested first.
	                if (mType == RecipientsType.CSV)
	                {
	                    actionForward = mapping.findForward("editCSV");
	                }
	                else if (mType == RecipientsType.LUI_DB)
	                {
	                    actionForward = mapping.findForward("editDBList");
	                }
	                else if (mType == RecipientsType.LISTSERV_SELECT)
	                {
	                    actionForward = mapping.findForward("editListservSelect");
	                }
	                else if (mType == RecipientsType.HOSTED_RECIPIENT_LIST)
	                {
	                    actionForward = mapping.findForward("editHostedRecipientList");
	                }
	                else if (mType == RecipientsType.DATASET)
	                {
	                    actionForward = mapping.findForward("editDataset");
	                }
	                else
	                {
	                    // The available LISTSERV lists are fetched again after the form was
	                    // loaded; I/O and command errors are logged and notified, and every
	                    // failure here is shown to the user as an input error.
	                    try
	                    {
	                        ((TargetGroupListservListForm)selectedForm).refreshAvailableListservLists(session);
	                    }
	                    catch (ListservConnection.ListservIOException ex)
	                    {
	                        LUIMain.sLogger.logAndNotify(
	                            user,
	                            "Error when refreshing available listserv lists: " +
	                                Util.getStackTrace(ex),
	                            (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
	
	                        throw new ActionUserInputException(new ActionError("targetGroups/listservList.err.unableToRefreshAvailableListservLists"));
	                    }
	                    catch (ListservConnection.BadListservCommandException ex)
	                    {
	                        LUIMain.sLogger.logAndNotify(
	                            user,
	                            "Error when refreshing available listserv lists: " +
	                                Util.getStackTrace(ex),
	                            (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
	
	                        throw new ActionUserInputException(new ActionError("targetGroups/listservList.err.unableToRefreshAvailableListservLists"));
	                    }
	                    catch (ListservConnection.NoListservDefinedException nlde)
	                    {
	                    	throw new ActionUserInputException(nlde.getError());
	                    }
	                    catch (ListservConnection.MissingListservPasswordException ex)
	                    {
	                    	throw new ActionUserInputException(new ActionError("targetGroups/listservList.err.unableToRefreshAvailableListservListsBecauseOfMissingPassword"));
	                    }
	                    catch (ListservConnection.BadListservPasswordException ex)
	                    {
	                    	throw new ActionUserInputException(new ActionError("targetGroups/listservList.err.unableToRefreshAvailableListservListsBecauseOfBadPassword"));
	                    }
	
	                    actionForward = mapping.findForward("editListservList");
	                }

	                // Only the edit path logs here and returns its own forward; the finally block
	                // still releases the gate.
	                LUIMain.sLogger.logSessionActivity(session, targetGroup, "Selected for editing");

	                return actionForward;
	            }
	            else if (request.getServletPath().endsWith("enable.do"))
	            {
	            	// Passing true enables the group for recipients; the explorer tree view from
	            	// the session is passed along with the user.
	            	targetGroup.enableTargetGroupForRecipients(true, user, ExplorerTreeUtil.getTreeViewFromSession(session));
	
	                LUIMain.sLogger.logSessionActivity(session, targetGroup, "Target group enabled");
	            }
	            else if (request.getServletPath().endsWith("disable.do"))
	            {
	            	// The same call with false disables the group.
	            	targetGroup.enableTargetGroupForRecipients(false, user, ExplorerTreeUtil.getTreeViewFromSession(session));
	
	                LUIMain.sLogger.logSessionActivity(session, targetGroup, "Target group disabled");
	            }
	
	            // Enable, disable and any unrecognised path all end on the explorer forward.
	            return mapping.findForward("explorer");
        	}
        	finally
        	{
        		// matching gate, release it here
           		LUIMain.GATEKEEPER.exit();
        	}
        }
    }
    
    /**
     * Throws an ActionException routed to the targetGroups forward when the recipients type of the
     * form's target group is not allowed for target groups for this user; the form must already
     * hold a target group.
     */
    private void verifyTargetGroupTypeAvailability(
    	TargetGroupForm	selectedForm,
        User			user,
        ActionMapping	mapping)
    throws ActionException
    {
        if (selectedForm.getmTargetGroup().getRecipientsType().getRestrictionForTargetGroup(user).mAllowedForTargetGroup == false)
        {
        	throw new ActionException(
        		"targetGroups.err",
        		new ActionError("targetGroups.err.unsupportedTargetGroupType"),
        		mapping.findForward("targetGroups"));
        }
    }

    /**
     * Each prepareNew helper builds a fresh form and stores it under its fixed session key,
     * replacing any form left there; this one needs only the session user.
     */
    private TargetGroupListservSelectForm prepareNewListservSelectForm(
        final HttpSession session)
        throws
            InternalServerException,
            InvalidUsageException
    {
        final User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

        final TargetGroupListservSelectForm selectedForm =
            new TargetGroupListservSelectForm(user);
        session.setAttribute("targetGroupListservSelectForm", selectedForm);

        return selectedForm;
    }

    /**
     * Builds the CSV form for the session user and registers it under targetGroupCSVForm, the same
     * key performAction clears on every request.
     */
    private TargetGroupCSVForm prepareNewCSVForm(
        HttpSession session)
        throws
            InternalServerException,
            InvalidUsageException
    {
        final User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

        final TargetGroupCSVForm selectedForm = new TargetGroupCSVForm(user);
        session.setAttribute("targetGroupCSVForm", selectedForm);

        return selectedForm;
    }

    /**
     * The dataset form also takes the session's resource bundle, read via LUIMain.getBundle,
     * besides the user.
     */
    private TargetGroupDatasetMembersForm prepareNewDatasetForm(
        final HttpSession session)
        throws
            InternalServerException,
            InvalidUsageException
    {
        final User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

        final TargetGroupDatasetMembersForm selectedForm =
            new TargetGroupDatasetMembersForm(user, LUIMain.getBundle(session));
        session.setAttribute("targetGroupDatasetMembersForm", selectedForm);

        return selectedForm;
    }
    
    /**
     * Unlike the other helpers, this builds the hosted recipient list form from the session itself
     * plus its bundle, so it reads no user.
     */
    private TargetGroupHostedRecipientListForm prepareNewHostedRecipientListForm(
            final HttpSession session)
    		throws
    	    InternalServerException
    {
        final TargetGroupHostedRecipientListForm selectedForm =
            new TargetGroupHostedRecipientListForm(session, LUIMain.getBundle(session));
        session.setAttribute("targetGroupHostedRecipientListForm", selectedForm);

		return selectedForm;
	}

	/**
	 * Builds the LUI_DB list form; on the edit path the caller still runs doAfterModelToBean once
	 * the model has been copied in.
	 */
	private TargetGroupDBListForm prepareNewDBListForm(
        final HttpSession session)
        throws
            InternalServerException,
            InvalidUsageException
    {
        final User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

        final TargetGroupDBListForm selectedForm =
            new TargetGroupDBListForm(user);
        session.setAttribute("targetGroupDBListForm", selectedForm);

        return selectedForm;
    }

    /**
     * Besides storing the form, this helper fetches the LISTSERV lists the user can choose from,
     * so both new and edited LISTSERV list groups fail early when the lists cannot be obtained.
     */
    private TargetGroupListservListForm prepareNewListservListForm(
        HttpSession session)
        throws
        	ActionUserInputException,
            InternalServerException
    {
        // Reads the user straight from the session attribute rather than through
        // getFromSessionSafely as the other helpers do.
        final User user = (User) session.getAttribute(User.SESSION_KEY);

        final TargetGroupListservListForm selectedForm =
            new TargetGroupListservListForm(user);
        session.setAttribute("targetGroupListservListForm", selectedForm);

        try
        {
            selectedForm.refreshAvailableListservLists(session);
        }
        catch (ListservConnection.ListservIOException ex)
        {
            // I/O and command failures have their stack trace logged and notified with the
            // session's activity backlog before the user sees a generic refresh error; password
            // and definition problems go straight to specific messages without logging.
            LUIMain.sLogger.logAndNotify(
                user,
                "Error when refreshing available listserv lists: " +
                    Util.getStackTrace(ex),
                (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));

            throw new ActionUserInputException(new ActionError("targetGroups/listservList.err.unableToRefreshAvailableListservLists"));
        }
        catch (ListservConnection.BadListservCommandException ex)
        {
            LUIMain.sLogger.logAndNotify(
                user,
                "Error when refreshing available listserv lists: " +
                    Util.getStackTrace(ex),
                (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));

            throw new ActionUserInputException(new ActionError("targetGroups/listservList.err.unableToRefreshAvailableListservLists"));
        }
        catch (ListservConnection.NoListservDefinedException nlde)
        {
        	// The missing-definition exception supplies its own ActionError, which is wrapped as a
        	// user input error.
        	throw new ActionUserInputException(nlde.getError());
        }
        catch (ListservConnection.MissingListservPasswordException ex)
        {
        	throw new ActionUserInputException(new ActionError("targetGroups/listservList.err.unableToRefreshAvailableListservListsBecauseOfMissingPassword"));
        }
        catch (ListservConnection.BadListservPasswordException ex)
        {
        	throw new ActionUserInputException(new ActionError("targetGroups/listservList.err.unableToRefreshAvailableListservListsBecauseOfBadPassword"));
        }

        // Returned only after the list refresh succeeded; on any failure the form stays stored in
        // the session but is not returned.
        return selectedForm;
    }
}
