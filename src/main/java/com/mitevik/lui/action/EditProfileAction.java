/*
 * Handles the sender profile edit page: saving a new or existing profile, and in-page toggles that
 * only redisplay the form. The profile being edited travels in the session; when none is there, OK
 * creates one. Saving runs under the gatekeeper and the shared multi-profile lock for the user, so
 * the duplicate-title check, the cache update and the tree change happen together. New profiles go
 * either into the shared sender-profile folder tree or into the explorer tree, depending on
 * whether the request came through the create-from-sender path.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.SenderProfileForm;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.ProfileCache;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.SenderProfileFolderTree;
import com.mitevik.lui.model.v06.SenderProfileTreeNodeContent;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Implements the business logic portion of creating or updating a sender
 * profile.
 *
 */

public class
	EditProfileAction
extends
	ExceptionAwareAction

{


	/**
	 * The presence of this request parameter marks a submit rather than a toggle.
	 */
	public static final String
		OK_BUTTON = "OK";

	/**
	 * Users without the PROFILES right are sent home with an error before any branch runs.
	 * Branches are checked in the order OK, advanced, dkimSettings, addXHeader. A request with
	 * none of them saves nothing and forwards to success for the create-from-sender path and to
	 * explorer otherwise.
	 */
	@Override
	public ActionForward
		performAction (
			ActionMapping		mapping,
			ActionForm 			form,
			HttpServletRequest	request,
			HttpServletResponse	response)
	throws
        IOException, ServletException, ActionException,
        ActionUserInputException, InternalServerException,
        InvalidUsageException

	{
        User
            user;

        user = (User)request.getSession().getAttribute(User.SESSION_KEY);
        if (!user.hasUserRight(UserRightType.PROFILES))
        {
			throw new ActionException(
				"senderProfiles/editProfile.err",
				new ActionError(
					"senderProfiles/editProfile.err.insufficientRights"),
                mapping.findForward("home")
                );
		}

		if (request.getParameter(OK_BUTTON) != null)
		{
			return handleSubmit(
				mapping, (SenderProfileForm)form, request, user
                );
		}
		else if (request.getParameter("advanced") != null)
		{
			return toggleAdvancedSettings(mapping, form, request);
		}
		else if (request.getParameter("dkimSettings") != null)
		{
			return toggleDKIMSettings(mapping, form, request);
		}
		else if (request.getParameter("addXHeader") != null)
		{
			return handleAddEmptyXHeader(mapping, form);
		}

		return mapping.findForward(
			isCreateFromSender(request) ? "success" : "explorer"
            );
	}

	/**
	 * Validates the submitted form and stores it into the session's profile, or into a new one
	 * when the session holds none, then updates the matching tree. Returns success only for a
	 * profile newly created through the create-from-sender path; edits and explorer creations go
	 * to explorer. A model-modified report from beanToModel becomes a user input error with its
	 * message key; tree exceptions are raised as Error.
	 */
	private ActionForward
		handleSubmit (
			ActionMapping mapping,
			SenderProfileForm form,
			HttpServletRequest request,
            User user
			)
    throws
        ActionUserInputException, InternalServerException,
        InvalidUsageException

	{
		HttpSession
			session;
		SenderProfile
			senderProfile;
		boolean
			newlyCreated;

		session = request.getSession();
		senderProfile = (SenderProfile)session
			.getAttribute(SenderProfile.SESSION_KEY);

		newlyCreated = false;
        ProfileCache profileCache = LUIMain.getProfileCache();
		try (Gatekeeper pass = LUIMain.GATEKEEPER.enter();
			 Sync.Lock lock = Sync.getLock(
				 ProfileCache.MULTI_PROFILE_LOCK, user
                 ))
        {
			/*
			 * Internal validation: Look up the newly submitted title
			 * against the cached titles of other profiles.
			 */
			if (profileCache.existsEntryWithCompareAttribute(
				user, form.getmTitle(), senderProfile))
			{
				ActionErrors
					errors;

				errors = new ActionErrors();
				errors.add(
					"errors",
					new ActionError(
						"senderProfiles/editProfile.err.duplicateTitle"));
				// The second error marks the title field itself so the page can highlight it.
				errors.add(
					"mTitle",
					new ActionError(
						"senderProfiles/editProfile.err.fieldMarker"));

				throw new ActionUserInputException(
					"senderProfiles/editProfile.err",
					errors
					);
			}

			/*
			 * If the sender profile is being created, create a new
			 * instance and set the modification timestamp on the form.
			 */
			if (senderProfile == null)
			{
				newlyCreated = true;
				// The form receives the new model's modification timestamp, so the form and the
				// model it is copied into carry the same value.
				senderProfile = new SenderProfile(null);
				form.setmModificationTimestamp(
					senderProfile.getmModificationTimestamp());
			}
			else
			{
				// Check if the sender profile has been deleted in the
				// meantime.
				if (profileCache.getEntry(
					user,
					senderProfile.getmSeqNo()) == null)
				{
					// The profile held in the session is no longer in the cache, so the edit is
					// refused instead of being saved.
					throw new ActionUserInputException(
						"senderProfiles/editProfile.err",
						new ActionError(
							"senderProfiles/editProfile.err.externallyDeleted"));
				}
			}

			/*
			 * If the bounce handling option is set to "auto", clear
			 * the bounce address without changing the form's
			 * changed flag.
			 */
			if (form.getmBounceHandling().equals("auto"))
			{
				boolean
					changedBackup;

				// Clearing the address would otherwise count as a user change; the saved flag is
				// put back afterwards.
				changedBackup = form.ismChanged();
				form.setmBounceAddress("");
				form.setmChanged(changedBackup);
			}

			/*
			 * If advanced settings are not visible, ignore all
			 * advanced form fields.
			 */
			if (!form.ismAdvancedSettingsVisible())
			{
				// Nulling these means whatever the hidden advanced fields hold is not copied into
				// the model.
				form.setmToHeaderOverride(null);
				form.setmListUnsubscribeHeader(null);
				form.setmXHeaders(null);
			}

            // Copy the user input to the internal model
            senderProfile.beanToModel(form, user);

			/*
			 * If the profile was created, add it to the cache and add
			 * the corresponding tree node. Otherwise, update the
			 * corresponding tree node and save the sender profile tree.
			 */
            boolean fromSender = false;
			if (newlyCreated)
			{
                // Only a newly created profile can leave through success; for an edit fromSender
                // stays false.
                fromSender = isCreateFromSender(request);
				profileCache.addEntryToCache(senderProfile, user);
				SenderProfileTreeNodeContent
                    nodeContent =
						new SenderProfileTreeNodeContent(senderProfile);
                if (fromSender)
                {
                    SenderProfileFolderTree
                        senderProfileTree;

                    senderProfileTree =
                        (SenderProfileFolderTree)ScopeSharedTreeType.
                            SENDER_PROFILES.get(user);
                    // Created from the sender, the node goes directly under the root of the shared
                    // folder tree, which is then saved for the user.
                    senderProfileTree.createNode(
                        senderProfileTree.getmRootSeqNo(), nodeContent
                        );
                    senderProfileTree.getTreeType().saveForUser(
                        user, senderProfileTree
                        );
                }
                else
                {
                    ExplorerTreeViewState
                        treeViewState;
                    TreeViewState.SelectedNode
                        selectedNode;
                    ExplorerTree
                        explorerTree;
                    String
                        nodeSeqNo;

                    treeViewState =
                        ExplorerTreeUtil.getTreeViewFromSession(session);
                    selectedNode = treeViewState.getmSelectedNode();
                    explorerTree = (ExplorerTree)treeViewState.getmTree();
                    // In the explorer the node goes under the selected node when it is a
                    // sender-profile parent, otherwise under the sender-profiles anchor; it then
                    // becomes the selected node and the tree is saved with that selection.
                    if (treeViewState.getSelectedNodeType() ==
                            ExplorerTreeNodeType.SENDER_PROFILE_PARENT)
                    {
                        nodeSeqNo = selectedNode.getmNodeSeqNo();
                    }
                    else
                    {
                        nodeSeqNo = explorerTree.getTreeAnchorSeqNoByType(
                            ExplorerTreeAnchorType.SENDER_PROFILES);
                    }
                    treeViewState.selectNode(explorerTree.createNode(
                        nodeSeqNo, nodeContent));
                    explorerTree.saveForUser(
                        user, treeViewState.getmSelectedNode().getmNodeSeqNo());
                    // Storing the new profile in the session makes a later submit edit it instead
                    // of creating another.
                    session.setAttribute(
                        SenderProfile.SESSION_KEY, senderProfile
                        );
                }
			}
			else
			{
				SenderProfileFolderTree
					senderProfileTree;
				String
					selectedNodeSeqNo;

				// The node is found by content built from the edited profile.
				senderProfileTree = (SenderProfileFolderTree)ScopeSharedTreeType.SENDER_PROFILES.get(user);
				selectedNodeSeqNo = senderProfileTree.getNodeSeqNoByContent(
					new SenderProfileTreeNodeContent(senderProfile));
				try
				{
					session.setAttribute(
						SenderProfile.SESSION_KEY,
						senderProfile);

					((SenderProfileTreeNodeContent)senderProfileTree
						.getNodeContent(selectedNodeSeqNo)).update(
							senderProfile);
					senderProfileTree.getTreeType().saveForUser(
                            user, senderProfileTree
                            );
					// Since the title may have changed, the node and its siblings are flagged to
					// be re-sorted.
					senderProfileTree.setMustResortNodeAndSiblings(
                            selectedNodeSeqNo
                            );
				}
				catch (TreeViewTree.NodeNotFoundException exc)
				{
					throw new Error("Not supposed to happen", exc);
				}
			}
			return mapping.findForward(fromSender ? "success" : "explorer");
		}
        catch (ActionFormModelBase.ModelExternallyModifiedException exc)
        {
            throw new ActionUserInputException(
                "senderProfiles/editProfile.err",
                new ActionError(exc.getMessageKey())
                );
        }
        catch (TreeViewTree.NodeNotFoundException |
               TreeViewNode.AddChildNotSupportedException |
               TreeViewNode.ChildInvalidInParentException exc)
        {
            throw new Error("Error editing sender profile", exc);
        }
	}

	/**
	 * Appends one empty X-header row and redisplays the input page with a plain forward; a missing
	 * form is treated as invalid usage.
	 */
	private ActionForward
		handleAddEmptyXHeader(
			ActionMapping mapping,
			ActionForm form)
	throws InvalidUsageException
	{
		SenderProfileForm
			senderProfileForm;

		senderProfileForm = (SenderProfileForm)form;
		if (senderProfileForm == null)
		{
			throw new InvalidUsageException();
		}

		/*
		 * Append a new empty X-header field.
		 */
		senderProfileForm.addEmptyXHeader();

		/*
		 * Re-display the form.
		 */
		return new ActionForward(mapping.getInput());
	}

	/**
	 * Shows or hides the advanced section according to the advanced parameter, show or hide; any
	 * other value raises InvalidUsageException.
	 */
	private ActionForward
		toggleAdvancedSettings(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request)
	throws InvalidUsageException
	{
		SenderProfileForm
			senderProfileForm;

		senderProfileForm = (SenderProfileForm)form;
		if (senderProfileForm == null)
		{
			throw new InvalidUsageException();
		}

		if ("show".equals(request.getParameter("advanced")))
		{
			senderProfileForm.setmAdvancedSettingsVisible(true);
		}
		else if ("hide".equals(request.getParameter("advanced")))
		{
			senderProfileForm.setmAdvancedSettingsVisible(false);
		}
		else
		{
			throw new InvalidUsageException();
		}
		return new ActionForward(mapping.getInput());
	}

	/**
	 * Changes nothing on the form itself. It accepts only dkimSettings equal to toggleUseCustom
	 * with a form present and redisplays the input; anything else throws InvalidUsageException.
	 */
	private ActionForward
		toggleDKIMSettings(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request)
	throws InvalidUsageException
	{
		SenderProfileForm
			senderProfileForm;

		senderProfileForm = (SenderProfileForm)form;
		if (!(senderProfileForm != null &&
			"toggleUseCustom".equals(
				request.getParameter("dkimSettings"))))
		{
			throw new InvalidUsageException();
		}

		return new ActionForward(mapping.getInput());
	}

    /**
     * Used both for the default forward in performAction and, on creation, to choose the tree and
     * the success forward in handleSubmit.
     */
    private boolean
        isCreateFromSender (
            HttpServletRequest request
            )

    {
        // Recognise from the servlet path whether the profile is created
        // from the sender.
        return request.getServletPath()
            .endsWith("/createProfileFromSender.do");
    }

}
