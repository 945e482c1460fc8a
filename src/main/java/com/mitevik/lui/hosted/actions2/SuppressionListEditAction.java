/*
 * Struts 2 action that lets admins list, show, create, rename and delete suppression lists. Each
 * entry point runs its body through execute with a PrepareType. prepareBeforeExecute rejects
 * non-admins, and for VALIDATE_AND_INIT_SUPPRESSION_LIST it loads the list stored in the session
 * under ADMIN_SESSION_KEY. show fills that session slot, so prepareForEdit, edit and delete act on
 * the list last shown, while showAll and prepareForCreate empty it. Cache changes run inside the
 * LUIMain gatekeeper, and deletions commit on a main database connection.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.ActionModelBase;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ActionBase;
import com.mitevik.lui.hosted.model.SuppressionList;
import com.mitevik.lui.hosted.model.SuppressionListCache;
import com.mitevik.lui.hubplugin.it019.model.ZSuppressionList;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.EmailAddressListSelectionState;
import com.opensymphony.xwork2.validator.annotations.CustomValidator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.struts.action.ActionError;
import org.apache.struts2.interceptor.validation.SkipValidation;

public class SuppressionListEditAction extends LUIStruts2ActionBase {
	public static final String SHOW_LISTS = "showLists";
	public static final String SHOW_ADDRESSES = "showAddresses";

	private String mName;
	private int mSuppressionListSeqNo;

	/**
	 * Removes the selected list and the application area, so the lists page starts with no list
	 * selected.
	 */
	@SkipValidation
	public final String showAll() {
		return execute(PrepareType.VALIDATE_ONLY, () -> {
			mSession.removeAttribute(SuppressionList.ADMIN_SESSION_KEY);
			ApplicationArea.clear(mSession);

			return SUPPRESSION_LISTS;
		});
	}

	@SkipValidation
	public final String show() {
		return execute(PrepareType.VALIDATE_ONLY, () -> {
			SuppressionListCache cache = LUIMain.getSuppressionListCache();

			try {
				SuppressionList sessionList = (SuppressionList) mSession.getAttribute(SuppressionList.ADMIN_SESSION_KEY);
				// While a list is in the session, the request's mSuppressionListSeqNo is ignored;
				// only showAll and prepareForCreate remove the stored list.
				if (sessionList != null) {
					// a list is already in the session, so just keep it
					mSuppressionList = sessionList;
				} else {
					mSuppressionList = cache.getListForSeqNo(mSuppressionListSeqNo);

					// put the selected list into the session
					mSession.setAttribute(SuppressionList.ADMIN_SESSION_KEY, mSuppressionList);
				}

				// clear out any old addresses from the selection state
				EmailAddressListSelectionState.get(mSession).clear();

				// set the app area
				ApplicationArea.set(mSession, ApplicationArea.SUPPRESSION_LIST);

				// show the list's addresses
				return SHOW_ADDRESSES;

			} catch (Exception e) {
				// Any failure, including one from the cache lookup, is wrapped as an
				// InternalServerException.
				throw new InternalServerException("Unable to select suppression list", e);
			}
		});
	}

	@SkipValidation
	public final String prepareForCreate() {
		return execute(PrepareType.VALIDATE_ONLY, () -> {
			// make sure there isn't an old suppression list lying around
			mSession.removeAttribute(SuppressionList.ADMIN_SESSION_KEY);

			// set the application area to general settings
			ApplicationArea.set(mSession, ApplicationArea.GENERAL_SETTINGS);

			return CREATE_INPUT;
		});
	}

	public String create() {
		return execute(PrepareType.VALIDATE_ONLY, () -> {
			try {
				try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
					SuppressionListCache cache = LUIMain.getSuppressionListCache();
					// The returned sequence number is kept in mSuppressionListSeqNo. A name the
					// cache rejects as a duplicate throws DuplicateSuppressionListNameException,
					// which is handled below.
					mSuppressionListSeqNo = cache.getUniqueSuppressionListNameSeqNo(mName, true);
				}

				// if we got here, then we created a new list.  show the list of lists.
				return SHOW_LISTS;

			} catch (SuppressionListCache.DuplicateSuppressionListNameException e) {
				// The message takes the submitted name as its argument, and StepFailedException
				// ends the step without returning a result.
				addActionError(getText("hosted/suppressionList/list_editInput.err.listWithThisNameAlreadyExists", mName));
				throw new Struts2Action.StepFailedException();
			}
		});
	}

	/**
	 * Returns straight to the list of lists without calling execute or running validation.
	 */
	@SkipValidation
	public final String cancelCreate() {
		return SHOW_LISTS;
	}

	@SkipValidation
	public final String prepareForEdit() {
		// writeTo(this) fills this action's properties from the session list, and the sequence
		// number is copied as well, so the edit form opens with the list's current values.
		return execute(PrepareType.VALIDATE_AND_INIT_SUPPRESSION_LIST, () -> {
			mSuppressionList.writeTo(this);
			mSuppressionListSeqNo = mSuppressionList.getmSeqNo();

			return EDIT_INPUT;
		});
	}

	public String edit() {
		return execute(PrepareType.VALIDATE_AND_INIT_SUPPRESSION_LIST, () -> {
			// Only a changed name touches the cache; if the name is unchanged, the action goes
			// straight to the addresses.
			if (!Util.areObjectsEqual(mName, mSuppressionList.getName())) {
				try {
					try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
						SuppressionListCache cache = LUIMain.getSuppressionListCache();

						// The cache rename happens first, so a duplicate name throws before the
						// session list is modified. readFrom then copies this action's values into
						// the list while holding the list's write lock.
						cache.setSuppressionListName(mSuppressionList.getmSeqNo(), mName);

						try (Sync.Lock writeLock = Sync.getWriteLock(mSuppressionList)) {
							mSuppressionList.readFrom(this);
						}
					}
				} catch (SuppressionListCache.DuplicateSuppressionListNameException e) {
					addActionError(getText("hosted/suppressionList/list_editInput.err.listWithThisNameAlreadyExists", mName));
					throw new Struts2Action.StepFailedException();
				}
			}

			// if we got here, then we edited the list.  show the list of addresses in it.
			return SHOW_ADDRESSES;
		});
	}

	@SkipValidation
	public final String cancelEdit() {
		return SHOW_ADDRESSES;
	}

	@SkipValidation
	public String delete() {
		// Deletes the session list through the cache and commits. A list still used by scopes is
		// refused with an ActionException that names the list.
		return execute(PrepareType.VALIDATE_AND_INIT_SUPPRESSION_LIST, () -> {
			SuppressionListCache cache = LUIMain.getSuppressionListCache();

			try {
				try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
					// Try-with-resources closes the connection after the commit, or after a
					// failure.
					try (Connection conn = LUIMain.getMainDBConnection()) {
						cache.deleteList(mSuppressionList.getmSeqNo(), conn);
						conn.commit();
					}
				}
			} catch (SQLException e) {
				throw new InternalServerException("Unable to delete suppression list " + mSuppressionList.getName(), e);
			} catch (SuppressionListCache.ListIllegallyUsedByScopesException e) {
				throw new ActionException(new ActionError("hosted/suppressionList.err.unableToDeleteListWithScopesStillUsingIt", mSuppressionList.getName()));
			}

			// if we got here, then we deleted the list.  show lists.
			return SHOW_LISTS;
		});
	}

	@SkipValidation
	public final String deleteUnused() {
		return execute(PrepareType.VALIDATE_ONLY, () -> {
			SuppressionListCache cache = LUIMain.getSuppressionListCache();
			Vector sortedSuppressionLists = cache.getAvailableSuppressionLists();

			if (sortedSuppressionLists != null) {
				Connection conn = null;
				try {
					// Here the gatekeeper is entered and left by hand, and the exit call sits in
					// the finally block below.
					LUIMain.GATEKEEPER.enter();
					conn = LUIMain.getMainDBConnection();

					for (Object elem : sortedSuppressionLists) {
						ZSuppressionList list = (ZSuppressionList) elem;

						Iterator scopesNames = list.getScopesUsingThisList();
						if (scopesNames == null || !scopesNames.hasNext()) {
							try {
								// The cache can still refuse a list as used by scopes; that
								// exception is swallowed, so the loop moves on to the next list.
								cache.deleteList(list.mSeqNo, conn);
								conn.commit();
							} catch (SuppressionListCache.ListIllegallyUsedByScopesException e) {
								// ignore
							}
						}
					}

				} catch (SQLException e) {
					throw new InternalServerException("Error deleting suppression list", e);

				} finally {
					try {
						// Release errors are swallowed so that the gatekeeper exit below still
						// runs.
						LUIMain.releaseMainDBConnection(conn);
					} catch (Exception e) {
						// release quietly
					}

					LUIMain.GATEKEEPER.exit();
				}
			}

			return SHOW_LISTS;
		});
	}

	/**
	 * VALIDATE_ONLY only checks that the user is an admin. VALIDATE_AND_INIT_SUPPRESSION_LIST also
	 * loads the session list into mSuppressionList.
	 */
	public enum PrepareType {
		VALIDATE_ONLY,
		VALIDATE_AND_INIT_SUPPRESSION_LIST,
	}

	@Override
	public void prepareBeforeExecute(Enum<?> t) throws InvalidUsageException, InternalServerException, ActionException {
		// The superclass preparation runs before the admin check.
		super.prepareBeforeExecute(t);

		if (!mCurrentUser.isAdmin()) {
			throw new InvalidUsageException();
		}

		if (t == PrepareType.VALIDATE_AND_INIT_SUPPRESSION_LIST) {
			mSuppressionList = (SuppressionList) mSession.getAttribute(SuppressionList.ADMIN_SESSION_KEY);

			// -1 is the default list, which the steps that load the list (prepareForEdit, edit,
			// delete) refuse with InvalidUsageException.
			if (mSuppressionList == null || mSuppressionList.getmSeqNo() == -1) {
				throw new InvalidUsageException();
			}
		}
	}

	@CustomValidator(type = "requiredString", fieldName = NAME, key = "hosted/suppressionList/list_editInput.err.missingName")
	@ActionModelBase.IsGetterWithRequiredSetter
	public String getName() {
		return mName;
	}

	public void setName(String list_name) {
		mName = list_name;
	}

	public int getSuppressionListSeqNo() {
		return mSuppressionListSeqNo;
	}

	public void setSuppressionListSeqNo(int suppressionListSeqNo) {
		mSuppressionListSeqNo = suppressionListSeqNo;
	}

	/**
	 * Set by show or by prepareBeforeExecute; the methods that read it run after one of those.
	 */
	private SuppressionList mSuppressionList;

	public static final String SUPPRESSION_LISTS = "suppressionLists";

	public static final String EDIT_INPUT = "editInput";
	public static final String CREATE_INPUT = "createInput";

	private static final String NAME = "name";
}
