/*
 * Handles Struts requests that edit a hosted selection list, for users with dataset admin rights.
 * performAction checks the session user and rights, then either starts a new list or passes to
 * handleEditList. handleEditList needs a DBSelectionList already in the session and enters the
 * gatekeeper and the list's write lock. It then takes the first branch whose request parameter is
 * present: settings, references, subset define/edit/delete/highlight, or entry operations. The
 * highlighted subset per list is kept in a session HashMap keyed by list seq no. Removing entries
 * runs on a background thread that reports through an ActivityReporter, while moves swap order
 * numbers and commit on the request thread.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.hosted.form.SelectionListEditValueForm;
import com.mitevik.lui.hosted.form.SelectionListSettingsForm;
import com.mitevik.lui.hosted.form.SelectionListSubsetForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SelectedSelectionListNotFoundException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Selection list editing. No item can be edited unless a List is selected.
 */
public class SelectionListAction
	extends ExceptionAwareAction
{

	public static final String SEQ_NO = "seqNo";
	/**
	 * Request parameter names; handleEditList checks only that each is present, except
	 * HIGHLIGHT_SUBSET, whose value is parsed as a number.
	 */
	public static final String NEW_LIST = "newList";
	public static final String EDIT_SETTINGS = "editSettings";
	public static final String VIEW_REFERENCES = "viewReferences";

	/**
	 * Parameter whose value is parsed as an index into the list's value Vector by the edit, remove
	 * and move branches.
	 */
	public static final String ROW_INDEX = "rowIndex";

	public static final String REMOVE_ENTRY = "removeEntry";
	public static final String MOVE_ENTRY_UP = "moveEntryUp";
	public static final String MOVE_ENTRY_DOWN = "moveEntryDown";
	public static final String REMOVE_ALL_ENTRIES = "removeAllEntries";
	public static final String EDIT_ENTRY = "editEntry";
	public static final String ADD_ENTRY = "addEntry";
	public static final String UPLOAD_ENTRIES = "uploadEntries";

	/**
	 * Subset parameter names; these branches run before the backup check, so they are not held
	 * back while the list is being backed up.
	 */
	public static final String DEFINE_SUBSET = "defineSubset";
	public static final String EDIT_SUBSET = "editSubset";
	public static final String DELETE_SUBSET = "deleteSubset";
	public static final String HIGHLIGHT_SUBSET = "highlightSubset";

	/**
	 * Class.toString() prefixes "class ", so the key is "class
	 * com.mitevik.lui.hosted.action.SelectionListAction#HighlightedSubset". The map stored under it
	 * maps a list's seq no to the highlighted subset index, one entry per list in the session.
	 */
	public static final String HIGHLIGHTED_SUBSET_SESSION_KEY = SelectionListAction.class+"#HighlightedSubset";

	/**
	 * Performs action
	 *
	 * @param mapping      The ActionMapping used to select this instance
	 * @param form         The optional ActionForm bean for this request (if
	 *                     any)
	 * @param request      The HTTP request we are processing
	 * @param response     The HTTP response we are creating
	 */
	@Override
	public ActionForward performAction(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response
	) throws InternalServerException, ActionUserInputException, InvalidUsageException, ActionException, SelectedSelectionListNotFoundException
	{
		// A missing session user is treated as misuse rather than lack of rights, and is checked
		// before any rights test.
		User user = (User) request.getSession().getAttribute(User.SESSION_KEY);
		if (user == null)
		{
			throw new InvalidUsageException();
		}
		// Dataset admin rights are needed for every branch; creating a new list also needs lookup
		// table admin rights, checked in handleNewList.
		if (!HostedUtil.isDatasetAdmin(user))
		{
			throw new ActionException(new ActionError("app.err.insufficientRights"));
		}
		try
		{
			// newList wins over every other parameter, so a request carrying both newList and an
			// edit parameter always starts a new list.
			if (request.getParameter(NEW_LIST) != null)
			{
				return handleNewList(mapping, request, user);
			}
			else
			{
				return handleEditList(mapping, request, user);
			}
		}
		catch (ZXObjectStoreException ose)
		{
			// Object store failures from the edit path reach the caller as a server error rather
			// than a user input error.
			throw new InternalServerException("Error selecting selection list", ose);
		}
	}

	private ActionForward handleNewList(
		ActionMapping am,
		HttpServletRequest req,
		User user
	) throws ActionException, InternalServerException
	{
		HttpSession sess = req.getSession();
		if (!HostedUtil.isLookupTableAdmin(user))
		{
			throw new ActionException(new ActionError("app.err.insufficientRights"));
		}
		// A blank settings form replaces any earlier one under the session name the settings page
		// uses.
		sess.setAttribute(
			"selectionListSettingsForm",
			new SelectionListSettingsForm()
		);
		// With the selected list removed, later edit requests fail with InvalidUsageException in
		// handleEditList until another list is selected.
		sess.removeAttribute(DBSelectionList.SESSION_KEY);
		return am.findForward("editSelectionListSettings");
	}

	private ActionForward handleEditList(
		ActionMapping am,
		HttpServletRequest req,
		User user
	)
		throws
			InvalidUsageException,
			ZXObjectStoreException,
			InternalServerException,
			SelectedSelectionListNotFoundException
	{
		HttpSession session = req.getSession();
		DBSelectionList list =
			(DBSelectionList) session.getAttribute(DBSelectionList.SESSION_KEY);
		// Every edit branch works on the list selected earlier in the session; without one the
		// request is rejected.
		if (list == null)
		{
			throw new InvalidUsageException();
		}
		// Set only by the move branches, so the content buffer reset in the finally block runs
		// just for moves, whether they return or throw.
		boolean needRefresh = false;
		try
		{
			// The gatekeeper and the list's write lock are held for every branch and released in
			// reverse order before the finally block runs.
			try (
				Gatekeeper open = LUIMain.GATEKEEPER.enter();
				Sync.Lock lock = Sync.getWriteLock(list)
			)
			{
				// Checked under the lock so a list deleted elsewhere is reported before any branch
				// touches it.
				if (LUIMain.getSelectionListCache().isEntryDeleted(user, list))
				{
					throw new SelectedSelectionListNotFoundException(am);
				}
				if (req.getParameter(EDIT_SETTINGS) != null)
				{
					SelectionListSettingsForm f = new SelectionListSettingsForm();
					// The form is put into the session first and then filled from the list, so the
					// session holds the filled form.
					session.setAttribute("selectionListSettingsForm", f);
					list.modelToBean(f);
					return am.findForward("editSelectionListSettings");
				}
				else if (req.getParameter(VIEW_REFERENCES) != null)
				{
					return am.findForward("selectionListReferences");
				}
				else if (req.getParameter(DEFINE_SUBSET) != null)
				{
					HashMap map = (HashMap) session.getAttribute(HIGHLIGHTED_SUBSET_SESSION_KEY);
					if (map != null)
					{
						// Starting a new subset drops this list's highlight; highlights of other
						// lists in the same session map stay.
						map.remove(list.getmSeqNo());
					}
					session.setAttribute("selectionListSubsetForm", new SelectionListSubsetForm());
					return am.findForward("selectionListSubset");
				}
				else if (req.getParameter(EDIT_SUBSET) != null)
				{
					// Edits the highlighted subset if it still exists. Example: the map holds 42→3
					// and list 42's getSubset(3) returns null, so the entry for 42 is removed and
					// the explorer is shown.
					HashMap map = (HashMap) session.getAttribute(HIGHLIGHTED_SUBSET_SESSION_KEY);
					if (map != null)
					{
						Integer ix = (Integer) map.get(list.getmSeqNo());
						if (ix != null)
						{
							DBSelectionList.Subset subset = list.getSubset(ix.intValue());
							if (subset != null)
							{
								SelectionListSubsetForm f = new SelectionListSubsetForm();
								subset.modelToBean(f);
								session.setAttribute("selectionListSubsetForm", f);
								return am.findForward("selectionListSubset");
							}
						}
						// Reached when no index is stored or the subset is gone; the stale
						// highlight is dropped.
						map.remove(list.getmSeqNo());
					}
					return am.findForward("explorer");
				}
				else if (req.getParameter(DELETE_SUBSET) != null)
				{
					HashMap map = (HashMap) session.getAttribute(HIGHLIGHTED_SUBSET_SESSION_KEY);
					if (map != null)
					{
						Integer ix = (Integer) map.get(list.getmSeqNo());
						if (ix != null)
						{
							// The subset at the highlighted index is removed and the whole list is
							// stored for this user.
							list.deleteSubset(ix);
							list.store(user);
						}
						// The highlight is cleared whether or not an index was stored, since the
						// subset it named no longer exists.
						map.remove(list.getmSeqNo());
					}
					return am.findForward("explorer");
				}
				else if (req.getParameter(HIGHLIGHT_SUBSET) != null)
				{
					try
					{
						HashMap map = (HashMap) session.getAttribute(HIGHLIGHTED_SUBSET_SESSION_KEY);
						// The value 0 clears this list's highlight and any other integer is
						// stored. Example: highlightSubset=2 on list seq 42 puts 42→2. A
						// non-numeric value is ignored and the explorer is shown.
						int ix = Integer.parseInt(req.getParameter(HIGHLIGHT_SUBSET));
						if (ix == 0)
						{
							if (map != null)
							{
								map.remove(list.getmSeqNo());
							}
						}
						else
						{
							if (map == null)
							{
								// The map is created lazily and put into the session once; later
								// requests change it in place.
								map = new HashMap();
								session.setAttribute(HIGHLIGHTED_SUBSET_SESSION_KEY, map);
							}
							map.put(list.getmSeqNo(), ix);
						}
					}
					catch (NumberFormatException nfex)
					{
						;
					}
					return am.findForward("explorer");
				}
				else if (LUIMain.getBackupSlave().isSelectionListBeingBackedUp(list.getmSeqNo()))
				{
					return am.findForward("explorer");
				}
				else
				{
					ActivityReporter ar;
					try
					{
						// Only the two remove branches leave a reporter for the progress forward
						// below; every other branch returns directly.
						if (req.getParameter(REMOVE_ENTRY) != null)
						{
							ar = removeEntry(am, req, list);
						}
						else if (req.getParameter(REMOVE_ALL_ENTRIES) != null)
						{
							ar = removeAllEntries(am, session, list);
						}
						else if (req.getParameter(MOVE_ENTRY_UP) != null)
						{
							needRefresh = true;
							return moveUp(am, req, list);
						}
						else if (req.getParameter(MOVE_ENTRY_DOWN) != null)
						{
							needRefresh = true;
							return moveDown(am, req, list);
						}
						else
						{
							// A value form sized by the list's secondary columns is put into the
							// session for every remaining branch, including upload and the
							// explorer fallback.
							SelectionListEditValueForm f = new SelectionListEditValueForm(list.getmSecondaryColumns());
							session.setAttribute("selectionListEditValueForm", f);
							if (req.getParameter(EDIT_ENTRY) != null)
							{
								int rowIdx = Integer.parseInt(req.getParameter(ROW_INDEX));
								Vector v = list.getmValues();
								// Indices at or past the end are rejected. Example: with 5 values,
								// rowIndex=5 fails and rowIndex=4 edits the last value.
								if (v.size() <= rowIdx)
								{
									throw new InvalidUsageException();
								}
									f.setmSelectedEntry((DBSelectionList.SelectionListEntryForUpdate) v.get(rowIdx), rowIdx);
								return am.findForward("editSingleValue");
							}
							else if (req.getParameter(ADD_ENTRY) != null)
							{
								// A fresh entry with index -1 is handed to the form in place of a
								// row position.
								f.setmSelectedEntry(new DBSelectionList.SelectionListEntryForUpdate(), -1);
								return am.findForward("editSingleValue");
							}
							else if (req.getParameter(UPLOAD_ENTRIES) != null)
							{
								// Redirects (true) to the upload page and passes the upload
								// action, message key and list charset, each URL-encoded, as query
								// parameters.
								return new ActionForward("/JSP/upload.jsp?action="+Util.encodeURLString("/hosted/selectionListUploadEntries")+"&msg="+Util.encodeURLString("hosted/selectionList.msg.uploadEntries")+"&encoding="+Util.encodeURLString(list.getmCharset()), true);
							}
							else
							{
								return am.findForward("explorer");
							}
						}
					}
					catch (SQLException sqlX)
					{
						throw new InternalServerException("Error editing selection list", sqlX);
					}
					// The reporter decides where the user goes after the progress page.
					return ar.getCompletionForward(am.findForward("progress"));
				}
			}
		}
		finally
		{
			if (needRefresh)
			{
				// Runs after the write lock and gatekeeper have been released.
				HostedListActionBase.resetContentBuffers(user, list);
			}
		}
	}

	private ActivityReporter removeEntry(
		final ActionMapping am,
		final HttpServletRequest req,
		final DBSelectionList list
	) throws InternalServerException
	{
		// The row is resolved on the request thread while the caller holds the write lock, so the
		// thread deletes the entry object read at request time.
		final int rowIdx = Integer.parseInt(req.getParameter(ROW_INDEX));
		final DBSelectionList.SelectionListEntryForUpdate entry = list.getmValues().get(rowIdx);

		final ActivityReporter ar =
			new ActivityReporter("progress.msg.deletingSelectionListValue", true);
		ar.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, am.findForward("explorer"));
		ar.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, am.findForward("errorJSP"));
		final HttpSession session = req.getSession();
		// The reporter is in the session before the thread starts, so it is there as soon as this
		// method returns.
		session.setAttribute(ProgressReporter.SESSION_KEY, ar);

		// The thread enters the gatekeeper but takes no Sync lock, and it runs after
		// handleEditList has released the list's write lock.
		new Thread("RemoveSelectionListEntry")
		{
			@Override
			public void run()
			{
				try
				{
					LUIMain.GATEKEEPER.enter();
					// The user is read from the session when the thread runs, not when the request
					// arrived.
					User user = (User) session.getAttribute(User.SESSION_KEY);
					ExConnection con = null;
					try
					{
						con = LUIMain.getMainDBConnection();
						list.deleteListEntry(entry, con);
						HostedListActionBase.resetContentBuffers(user, list);
					}
					catch (DBSelectionList.ZXEntryNotFoundException zxnfX)
					{
						// entry is already gone, nothing to report
					}
					catch (DBSelectionList.ZXPreviousDisplayValueModifiedException zxpdmX)
					{
						// Failures record a log message and the cause, then mark the reporter
						// failed; the two cases below wrap a user-facing error forwarding to the
						// explorer instead.
						ar.setAttribute(
							ProgressReporter.FAILURE_LOG_MESSAGE,
							"Error deleting selection list value"
						);
						ar.setAttribute(
							ProgressReporter.FAILURE_EXCEPTION_KEY,
							zxpdmX
						);
						ar.fail();
					}
					catch (InternalServerException isX)
					{
						ar.setAttribute(
							ProgressReporter.FAILURE_LOG_MESSAGE,
							"Error deleting selection list value"
						);
						ar.setAttribute(
							ProgressReporter.FAILURE_EXCEPTION_KEY,
							isX
						);
						ar.fail();
					}
					catch (SQLException sqlX)
					{
						ActionErrors acterr = new ActionErrors();
						acterr.add(
							"errors",
							new ActionError(
								"hosted/selectionList.err.subscriberUpdateIncompleteDueToSQLException",
								sqlX.getMessage()
							)
						);
						ar.setAttribute(
							ProgressReporter.FAILURE_EXCEPTION_KEY,
							new ActionException(
								"hosted/selectionList.err",
								acterr,
								am.findForward("explorer")
							)
						);
						ar.fail();
					}
					catch (DBSelectionList.ZXEntryUsedBySubscriberAsValueForMandatoryColumnException mX)
					{
						ActionErrors acterr = new ActionErrors();
						acterr.add(
							"errors",
							new ActionError("hosted/selectionList.err.subscribersNowHaveDeleteCandidateSelected")
						);
						ar.setAttribute(
							ProgressReporter.FAILURE_EXCEPTION_KEY,
							new ActionException(
								"hosted/selectionList.err",
								acterr,
								am.findForward("explorer")
							)
						);
						ar.fail();
					}
					finally
					{
						try
						{
							// con is still null if getting the connection failed; any release
							// error is swallowed so it cannot replace the outcome already
							// recorded.
							LUIMain.releaseMainDBConnection(con);
						}
						catch (Exception x)
						{
						}
					}
					// Reached after success and after each handled failure above, so it also runs
					// after fail().
					ar.setInternalComplete();
				}
				catch (Throwable t)
				{
					// Catches anything not handled inside, including failures from entering the
					// gatekeeper or reading the session.
					ar.setAttribute(
						ProgressReporter.FAILURE_LOG_MESSAGE,
						"Error deleting selection list value"
					);
					ar.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						t
					);
					ar.fail();
				}
				finally
				{
					// Pairs with the enter at the top of run and runs on every path out of it.
					LUIMain.GATEKEEPER.exit();
				}
			}
		}.start();
		return ar;
	}

	private ActivityReporter removeAllEntries(
		final ActionMapping am,
		final HttpSession session,
		final DBSelectionList list
	)
	{
		final ActivityReporter ar =
			new ActivityReporter("progress.msg.deletingAllSelectionListValues", true);
		ar.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, am.findForward("explorer"));
		ar.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, am.findForward("errorJSP"));
		session.setAttribute(ProgressReporter.SESSION_KEY, ar);
		// Same pattern as removeEntry: the reporter is set up and put into the session, then the
		// deletion runs on its own thread under the gatekeeper only.
		new Thread("RemoveAllSelectionListEntries")
		{
			@Override
			public void run()
			{
				try
				{
					LUIMain.GATEKEEPER.enter();
					ExConnection con = null;
					try
					{
						con = LUIMain.getMainDBConnection();
						list.deleteAll(con);
						// The user is read from the session at run time, and buffers are reset
						// only after deleteAll returns normally.
						HostedListActionBase.resetContentBuffers((User) session.getAttribute(User.SESSION_KEY), list);
					}
					catch (DBSelectionList.ZXEntryUsedBySubscriberAsValueForMandatoryColumnException mX)
					{
						ActionErrors acterr = new ActionErrors();
						acterr.add(
							"errors",
							new ActionError("hosted/selectionList.err.subscribersNowHaveListEntrySelected")
						);
						ar.setAttribute(
							ProgressReporter.FAILURE_EXCEPTION_KEY,
							new ActionException(
								"hosted/selectionList.err",
								acterr,
								am.findForward("explorer")
							)
						);
						ar.fail();
					}
					catch (SQLException sqlX)
					{
						ActionErrors acterr = new ActionErrors();
						acterr.add(
							"errors",
							new ActionError(
								"hosted/selectionList.err.subscriberUpdateIncompleteDueToSQLException",
								sqlX.getMessage()
							)
						);
						// Unlike removeEntry, the SQL failure here also records a log message next
						// to the wrapped user error.
						ar.setAttribute(
							ProgressReporter.FAILURE_LOG_MESSAGE,
							"Error deleting selection list all values"
						);
						ar.setAttribute(
							ProgressReporter.FAILURE_EXCEPTION_KEY,
							new ActionException(
								"hosted/selectionList.err",
								acterr,
								am.findForward("explorer")
							)
						);
						ar.fail();
					}
					catch (InternalServerException iX)
					{
						ar.setAttribute(
							ProgressReporter.FAILURE_LOG_MESSAGE,
							"Error deleting selection list all values"
						);
						ar.setAttribute(
							ProgressReporter.FAILURE_EXCEPTION_KEY,
							iX
						);
						ar.fail();
					}
					finally
					{
						try
						{
							// Release errors are ignored; con is null if the connection could not
							// be obtained.
							LUIMain.releaseMainDBConnection(con);
						}
						catch (Exception x)
						{
						}
					}
					// Called after the catches above, including after fail().
					ar.setInternalComplete();
				}
				catch (Throwable t)
				{
					ar.setAttribute(
						ProgressReporter.FAILURE_LOG_MESSAGE,
						"Error deleting selection list all values"
					);
					ar.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						t
					);
					ar.fail();
				}
				finally
				{
					LUIMain.GATEKEEPER.exit();
				}
			}
		}.start();
		return ar;
	}

	private ActionForward moveUp(
		ActionMapping am,
		HttpServletRequest req,
		DBSelectionList list
	) throws InternalServerException, SQLException
	{
		// rowIndex must be at least 1. The selected row takes its predecessor's order number and
		// the other way round. Example: rows 2 and 3 with orders 20 and 30 and rowIndex=3 end with
		// row 2 at 30 and row 3 at 20.
		int rowIdx = Integer.parseInt(req.getParameter(ROW_INDEX));
		Vector v = list.getmValues();
		DBSelectionList.SelectionListEntryForUpdate up = (DBSelectionList.SelectionListEntryForUpdate) v.elementAt(rowIdx - 1);
		DBSelectionList.SelectionListEntryForUpdate down = (DBSelectionList.SelectionListEntryForUpdate) v.elementAt(rowIdx);

		long t = up.getmOrderSeqNo();
		up.setmOrderSeqNo(down.getmOrderSeqNo());
		down.setmOrderSeqNo(t);
		// Both updates share one connection and one commit, so the two new order numbers are
		// stored together.
		try (
			Connection conn = LUIMain.getMainDBConnection();
			Sync.Lock lk = Sync.getWriteLock(list)
		    )
		{
			list.updateListEntry(up, conn, true);
			list.updateListEntry(down, conn, true);
			conn.commit();
		}
		catch (
			DBSelectionList.ZXListFullException |
			HostedUtil.ZXValueNotSupportedInCharsetException |
			DBSelectionList.ZXPreviousDisplayValueModifiedException |
			HostedUtil.ZXValueTooLongException |
			DBSelectionList.ZXEntryNotFoundException |
			DBSelectionList.ZXDuplicateDisplayValueException |
			DBSelectionList.ZXDisplayValueEmptyException |
			SQLException X)
		{
			// Every validation and SQL failure from the update becomes a server error; none is
			// shown as user input.
			throw new InternalServerException("Error editing selection list values", X);
		}
		return am.findForward("explorer");
	}

	private ActionForward moveDown(
		ActionMapping am,
		HttpServletRequest req,
		DBSelectionList list
	) throws InternalServerException, SQLException
	{
		// Mirror of moveUp: rowIndex must be below the last index, and the selected row swaps
		// order numbers with the row after it.
		int rowIdx = Integer.parseInt(req.getParameter(ROW_INDEX));
		Vector v = list.getmValues();
		DBSelectionList.SelectionListEntryForUpdate up = (DBSelectionList.SelectionListEntryForUpdate) v.elementAt(rowIdx);
		DBSelectionList.SelectionListEntryForUpdate down = (DBSelectionList.SelectionListEntryForUpdate) v.elementAt(rowIdx + 1);
		long t = down.getmOrderSeqNo();
		down.setmOrderSeqNo(up.getmOrderSeqNo());
		up.setmOrderSeqNo(t);
		try (
			Connection conn = LUIMain.getMainDBConnection();
			Sync.Lock lk = Sync.getWriteLock(list)
		    )
		{
			// Both rows are written on the same connection before a single commit, as in moveUp.
			list.updateListEntry(down, conn, true);
			list.updateListEntry(up, conn, true);
			conn.commit();
		}
		catch (
			DBSelectionList.ZXListFullException |
			HostedUtil.ZXValueNotSupportedInCharsetException |
			DBSelectionList.ZXPreviousDisplayValueModifiedException |
			HostedUtil.ZXValueTooLongException |
			DBSelectionList.ZXEntryNotFoundException |
			DBSelectionList.ZXDuplicateDisplayValueException |
			DBSelectionList.ZXDisplayValueEmptyException |
			SQLException X)
		{
			throw new InternalServerException("Error editing selection list values", X);
		}
		return am.findForward("explorer");
	}

}
