package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.hosted.form.SelectionListSubsetForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SelectedSelectionListNotFoundException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.model.it019.User;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that handles editing selection list subsets
 */
public class SelectionListSubsetAction
	extends ExceptionAwareAction
{
	/**
	 * Name of the request parameter value that corresponds to the subset being edited/created
	 */
	public static final String SEQ_NO = "seqNo";

	public SelectionListSubsetAction()
	{
		super();
	}

	/**
	 * Performs the action
	 *
	 * @param aActionMapping Struts mapping used to select this instance
	 * @param aForm The optional ActionForm bean for this request
	 * @param aRequest The HTTP request we are processing
	 * @param aResponse The HTTP response we are creating
	 * @return The link constructed from this object
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ActionForward performAction(
		ActionMapping aActionMapping,
		ActionForm aForm,
		HttpServletRequest aRequest,
		HttpServletResponse aResponse)
		throws
			InternalServerException,
			ActionUserInputException,
			InvalidUsageException,
			ActionException,
			SelectedSelectionListNotFoundException
	{
		// A cancelled request skips every check, including the user check, and goes straight to
		// the explorer.
		if (!isCancelled(aRequest))
		{
			HttpSession session = aRequest.getSession();
			User user = (User) session.getAttribute(User.SESSION_KEY);
			if (user == null)
			{
				throw new InvalidUsageException();
			}
			// Editing subsets requires dataset admin rights, not lookup table admin rights.
			if (!HostedUtil.isDatasetAdmin(user))
			{
				throw new ActionException(new ActionError("app.err.insufficientRights"));
			}
			DBSelectionList selectionList = (DBSelectionList) session.getAttribute(DBSelectionList.SESSION_KEY);

			if (selectionList == null)
			{
				throw new InvalidUsageException();
			}

			SelectionListSubsetForm form = (SelectionListSubsetForm) aForm;

			try
			{
				try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
				{
					// Lock the selection list itself
					try (Sync.Lock l = Sync.getWriteLock(selectionList))
					{
						// Check if the selection list exists or not
						if (LUIMain.getSelectionListCache().isEntryDeleted(user, selectionList))
						{
							throw new SelectedSelectionListNotFoundException(aActionMapping);
						}

						// Subset names are unique within the list. A match is accepted only if it
						// is the subset being edited.
						DBSelectionList.Subset subset = selectionList.getSubset(form.getmName());

						if (subset != null && subset.getmSeqNo() != form.getmSeqNo())
						{
							// duplicate name
							throw new ActionUserInputException(
								"hosted/selectionListSubset.err",
								new ActionError("hosted/selectionListSubset.err.duplicateName"),
								"mName"
							);
						}

						// Sequence number 0 marks a new subset.
						if (form.getmSeqNo() == 0)
						{
							subset = selectionList.createSubset(0);
						}
						else
						{
							subset = selectionList.getSubset(form.getmSeqNo());

							if (subset == null)
							{
								// A positive timestamp means the form was loaded from a stored
								// subset that has since disappeared. A timestamp of 0 means it was
								// never stored, so it is created with the requested sequence
								// number.
								if (form.getmModificationTimestamp() > 0)
								{
									// The subset was deleted by another user. Reset the modification
									// timestamp so that the next submit recreates the subset.
									form.setmModificationTimestamp(0);
									throw new ActionUserInputException(
										"hosted/selectionListSubset.err",
										new ActionError("hosted/selectionListSubset.err.deletedByOtherUser")
									);
								}
								else
								{
									subset = selectionList.createSubset(form.getmSeqNo());
								}
							}
						}
						// Copy the form into the subset and store the list
						subset.beanToModel(form);
						selectionList.store(user);

						// Update highlighted selection list subset in session
						HashMap<Object, Object> highlightedSelSubsList =
							(HashMap<Object, Object>) session.getAttribute(SelectionListAction.HIGHLIGHTED_SUBSET_SESSION_KEY);

						if (highlightedSelSubsList == null)
						{
							highlightedSelSubsList = new HashMap<>();
							session.setAttribute(
								SelectionListAction.HIGHLIGHTED_SUBSET_SESSION_KEY,
								highlightedSelSubsList
							);
						}
						// One highlighted subset per list: the map goes from a list sequence
						// number to a subset sequence number, and a later save replaces the entry.
						highlightedSelSubsList.put(selectionList.getmSeqNo(), subset.getmSeqNo());
					}
				}
			}
			catch (ActionFormModelBase.ModelExternallyModifiedException e)
			{
				throw new ActionUserInputException(
					"hosted/selectionListSubset.err",
					new ActionError(e.getMessageKey())
				);
			}
		}

		return aActionMapping.findForward("explorer");
	}
}
