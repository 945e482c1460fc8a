package com.mitevik.lui.hosted.action;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.hosted.form.SelectionListSettingsForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SelectedSelectionListNotFoundException;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.DerivationRule;
import com.mitevik.lui.hosted.model.it030.DerivationRuleFormulaBased;
import com.mitevik.lui.hosted.model.it030.DerivationRuleSecondaryValueBased;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.LookupTableFolderTree;
import com.mitevik.lui.hosted.model.it030.LookupTableTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.parser.SecondaryValueNode;

import java.sql.SQLException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that handles modification of the selection list settings
 *
 * This is currently used for both creating and modifying selection lists
 */
public class SelectionListSettingsAction
	extends ExceptionAwareAction
{
	/**
	 * Possible user actions when modifying selection list advanced settings
	 */
	public enum UserAction
	{
		/**
		 * The user wants to toggle the advanced settings display
		 */
		TOGGLE_ADVANCED
		,
		/**
		 * The user wants to select a column to edit
		 */
		SELECT
		,
		/**
		 * The user wants to add a column
		 */
		ADD
		,
		/**
		 * The user wants to remove a column
		 */
		REMOVE
		,
		/**
		 * The user wants to move a column up
		 */
		UP
		,
		/**
		 * The user wants to move a column down
		 */
		DOWN
	}

	/**
	 * Name of the OK forward
	 */
	public static final String OK = "ok";

	/**
	 * Name of the request parameter that contains the user action
	 *
	 * The value of the parameter must correspond to {@link UserAction}. When the user action is chosen
	 * the request is redirected to the selection list settings view.
	 *
	 * If the modified model is invalid in this case, no error message is shown to the user.
	 */
	public static final String USER_ACTION_PARAM = "userAction";

	/**
	 * Name of the request parameter that contains the number of the column the user wants to modify
	 */
	public static final String COLUMN_INDEX_PARAM = "column";

	public SelectionListSettingsAction()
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
		// The user is read from the session, not the form; a request without a logged-in user
		// fails before the form or any model is touched.
		HttpSession session = aRequest.getSession();
		User user = (User) session.getAttribute(User.SESSION_KEY);
		if (user == null)
		{
			throw new InvalidUsageException();
		}

		// The form is taken from the session rather than aForm, so column edits made by the user
		// actions below persist across requests until the final submit.
		SelectionListSettingsForm form =
			(SelectionListSettingsForm) session.getAttribute("selectionListSettingsForm");

		// Check if a user action was provided
		UserAction userAction =
			ServletUtil.getRequestEnumOptional(UserAction.class, USER_ACTION_PARAM, aRequest);
		// User actions only edit the session form and return to the input view. Nothing is
		// validated or stored, so an invalid intermediate state is kept without any message.
		if (userAction != null)
		{
			switch (userAction)
			{
			case TOGGLE_ADVANCED:
				form.setmAdvancedSettingsEnabled(!form.ismAdvancedSettingsEnabled());
				break;
			// Integer.parseInt throws NumberFormatException if the column parameter is missing or
			// not numeric, and it is not caught here.
			case SELECT:
					form.setmIndexOfSelectedSecondaryColumn(
						Integer.parseInt(aRequest.getParameter(COLUMN_INDEX_PARAM))
					);
				break;
			case ADD:
				form.addSecondaryColumn();
				break;
			case REMOVE:
					form.removeSecondaryColumn(
						Integer.parseInt(aRequest.getParameter(COLUMN_INDEX_PARAM))
					);
				break;
			case UP:
					// false moves the column up, true moves it down.
					form.moveSecondaryColumn(
						Integer.parseInt(aRequest.getParameter(COLUMN_INDEX_PARAM)),
						false
					);
				break;
			case DOWN:
					form.moveSecondaryColumn(
						Integer.parseInt(aRequest.getParameter(COLUMN_INDEX_PARAM)),
						true
					);
				break;
			}
			// Sent as a redirect, so reloading the resulting page does not repeat the column
			// operation.
			return new ActionForward(aActionMapping.getInput(), true);
		}

		// On cancel, validation is skipped. For an existing list the code below stores nothing and
		// falls through to the explorer.
		boolean cancel = isCancelled(aRequest);

		// verify that the model is OK
		if (!cancel)
		{
			ActionErrors modelValidity = form.validateForm(aRequest);
			if (!modelValidity.empty())
			{
				throw new ActionUserInputException("hosted/editSelectionListSettings.err", modelValidity);
			}
		}

		SelectionListCache cache = LUIMain.getSelectionListCache();
		DBSelectionList selectedSelectionList = (DBSelectionList) session.getAttribute(DBSelectionList.SESSION_KEY);

		ListContainerCache listContainerCache = LUIMain.getListContainerCache();
		// Fetched before branching because both the rename and the create path update this tree.
		LookupTableFolderTree lookupTableTree = (LookupTableFolderTree) ScopeSharedTreeType.LOOKUP_TABLES.get(user);

		if (selectedSelectionList != null)
		{
			// Modifying list settings.
			//
			// We must verify any secondary columns the user wants to get deleted are
			// not referenced in data sets or forms. The steps are:
			//
			// 1. Enter the synchronized block on the deletion sync object of the selection list
			// 2. Check if any secondary column to be deleted has a reference
			//    in a hosted object.
			//    If it does, return with an error.
			// 3. Enter the Gatekeeper and a write Lock on the selection list,
			//    then store the settings

			if (!cancel)
			{
				// The reference check and the store both run inside this monitor, so the check
				// result still holds at store time, provided code that adds references takes the
				// same monitor.
				synchronized (selectedSelectionList.getDeletionSyncWithAdmins())
				{
					try
					{
						// Check if any secondary columns will get deleted
						DBSelectionList.SecondaryColumns secondaryColumnsToRemove =
							selectedSelectionList.getDeletedSecondaryColumns(form.getmSecondaryColumns());
						// null means no secondary column is being removed, and the reference check
						// is skipped.
						if (secondaryColumnsToRemove != null)
						{
							// check if the columns get deleted are referenced
							selectedSelectionList.setSecondaryColumnsMarkedForDelete(secondaryColumnsToRemove);
							Iterator<DBSelectionList.ZObjectReferenceDescription> referent =
								selectedSelectionList.getReferenceDescriptions();
							// A null iterator means nothing references this list.
							if (referent != null)
							{
								DBSelectionList.SecondaryColumns referencedSecondaryColumns =
									new DBSelectionList.SecondaryColumns();

								while (referent.hasNext())
								{
									DBSelectionList.ZObjectReferenceDescription ref =
										referent.next();

									ListContainer listContainer =
										listContainerCache.getEntry(user, ref.mContainerSeqNo);

									// A container that no longer exists in the cache is skipped,
									// so it does not block the deletion.
									if (listContainer != null)
									{
										// A null list number means the reference is to the
										// container's own columns; otherwise it is to one hosted
										// list inside that container.
										if (ref.mListSeqNo == null)
										{
											// Check columns
											collectSecondaryColumnsWithReferencesInHostedObjects(
												listContainer.getmUserColumns(), selectedSelectionList,
												secondaryColumnsToRemove, referencedSecondaryColumns
											);
										}
										else
										{
											HostedListBase hostedList = listContainer.getHostedList(ref.mListSeqNo);

											if (hostedList != null)
											{
												collectSecondaryColumnsWithReferencesInHostedObjects(
													hostedList.getmUserColumns(), selectedSelectionList,
													secondaryColumnsToRemove, referencedSecondaryColumns
												);
											}
										}
									}
								}
								// Any referenced column aborts the whole save. Nothing has been
								// stored at this point.
								if (!referencedSecondaryColumns.isEmpty())
								{
									// Referenced columns were found
									ActionErrors errors = new ActionErrors();

									// Add the error messages and re-add the columns that are needed
									DBSelectionList.SecondaryColumns colls = selectedSelectionList.getmSecondaryColumns();
									if (colls != null)
									{
										for (DBSelectionList.SecondaryColumn coll : (Iterable<DBSelectionList.SecondaryColumn>) colls)
										{
											// if the column is referenced by hosted object, re-add it
											if (referencedSecondaryColumns.getByName(coll.getmName()) != null)
											{
												errors.add(
													"errors",
													new ActionError(
														"hosted/editSelectionListSettings.err.unableToDeleteReferencedSecondaryColumn",
														coll.getmLabel()
													)
												);
												//re-add the reference
												form.getmSecondaryColumns().add(
													new DBSelectionList.SecondaryColumn(coll)
												);
											}
										}
									}

									throw new ActionUserInputException("hosted/editSelectionListSettings.err", errors);
								}
							}
						}

						// OK now it is safe to let the ZXObjectStore lock be entered. First verify that
						// the selection list still exists, then try to store it
						try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
						{
							try (Sync.Lock l = Sync.getWriteLock(selectedSelectionList))
							{
								if (cache.isEntryDeleted(user, selectedSelectionList))
								{
									throw new SelectedSelectionListNotFoundException(aActionMapping);
								}

								if (!form.ismOverwriteAsynchronousModification() &&
									cache.isEntryDeleted(user, selectedSelectionList))
								{
									// add a message that the user should look into it
									form.setmOverwriteAsynchronousModification(true);
									throw new ActionUserInputException(
										"hosted/editSelectionListSettings.err",
										new ActionError("hosted/editSelectionListSettings.err.selectedListWasDeletedExternally")
									);
								}
								// must be admin if overwriting asynchronous modification
								if (form.ismOverwriteAsynchronousModification() &&
									!HostedUtil.isLookupTableAdmin(user))
								{
									throw new ActionException(new ActionError("app.err.insufficientRights"));
								}

								//
								// Time to start touching something... first check the table conversion,
								// then upload the model

								// check if new table is to be created ... this can take a while
								if (selectedSelectionList.isTableConversionNeeded(form.getmSecondaryColumns()))
								{
									selectedSelectionList.convertBackingTableAndSetNewSecondaryColumns(
										form.getmSecondaryColumns(), user
									);
								}
								// Converts only when switching from a non-UTF-8 charset to UTF-8.
								// This compares against the model's current charset, so it must
								// run before beanToModelStrict overwrites it.
								if (!"UTF-8".equals(selectedSelectionList.getmCharset()) &&
									"UTF-8".equals(form.getmCharset()))
								{
									// need to convert the table data to UTF8
									selectedSelectionList.convertTableDataToUTF8();
								}

								// get node from tree and change it if the name changed
								boolean nameChanged = !(form.getmName().equals(selectedSelectionList.getmName()));

								selectedSelectionList.beanToModelStrict(form);
								selectedSelectionList.store(user);

								if (nameChanged)
								{
									String nodeSeqNo =
										lookupTableTree.getNodeSeqNoByContent(
											new LookupTableTreeNodeContent(selectedSelectionList)
										);
									try
									{
										LookupTableTreeNodeContent lookupsContent =
											(LookupTableTreeNodeContent) lookupTableTree.getNodeContent(nodeSeqNo);
										lookupsContent.setLookupTableName(selectedSelectionList.getmName());
										lookupTableTree.setMustResortNodeAndSiblings(nodeSeqNo);
										lookupTableTree.getTreeType().saveForUser(user, lookupTableTree);
									}
									catch (TreeViewTree.NodeNotFoundException e)
									{
										// The list is already stored here, so this Error leaves
										// the saved settings in place while the tree node stays
										// unchanged.
										throw new Error("Not supposed to happen", e);
									}
								}

								// Create the backing table when we actually overwrite wrt asynch modification
								if (form.ismOverwriteAsynchronousModification())
								{
									selectedSelectionList.initBackingTable();
									HostedUtil.increaseCount(user, LUIReg.Entry.LOOKUP_TABLE_COUNT);
								}
							}
							catch (SQLException | ZXObjectStoreException e)
							{
								throw new InternalServerException("Error editing selection list", e);
							}
						}
					}
					finally
					{
						selectedSelectionList.setSecondaryColumnsMarkedForDelete(null);
					}
				}
			}
		}
		else
		{
			// A new selection list
			// Cancelling returns to the explorer
			if (cancel)
			{
				// Cancelling a new list stores nothing.
				return aActionMapping.findForward("explorer");
			}
			else
			{
				// this user must be a Selection List admin
				if (!HostedUtil.isLookupTableAdmin(user))
				{
					throw new ActionException(new ActionError("app.err.insufficientRights"));
				}
				// Create and store selection list
				DBSelectionList selectionList = new DBSelectionList();
				try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
				{
					selectionList.beanToModelStrict(form);

					selectionList.store(user);
					// Added to the cache only after a successful store.
					cache.addEntryToCache(selectionList, user);

					// Writes the stored model back into the session form.
					selectionList.modelToBean(form);

					// Create node and try to show the list to the user
					LookupTableTreeNodeContent content = new LookupTableTreeNodeContent(selectionList);

					ExplorerTreeViewState state = ExplorerTreeUtil.getTreeViewFromSession(session);
					ExplorerTree tree = (ExplorerTree) state.getmTree();

					// Anything other than a selected lookup table folder places the new node under
					// the root of the lookup table tree.
					if (state.getSelectedNodeType() != ExplorerTreeNodeType.LOOKUP_TABLE_PARENT)
					{
						// no node is selected most likely, or not a top level list folder => save to the top of the tree
						lookupTableTree.createNode(lookupTableTree.getmRootSeqNo(), content);
						lookupTableTree.getTreeType().saveForUser(user, lookupTableTree);
						// highlight the node
						state.selectNode(tree.getNodeSeqNoByContent(content));
					}
					else
					{
						// add to the current node
						String nodeSeqNo = tree.createNode(state.getmSelectedNode().getmNodeSeqNo(), content);
						// highlight the node
						state.selectNode(nodeSeqNo);
						tree.saveForUser(user, state.getmSelectedNode().getmNodeSeqNo());
					}
				}
				catch (TreeViewTree.NodeNotFoundException | TreeViewNode.AddChildNotSupportedException |
					TreeViewNode.ChildInvalidInParentException e)
				{
					// The list is already stored and cached when a tree error is thrown, so it
					// exists even though no node was created.
					throw new Error("Error editing selection list", e);
				}
				// The new list becomes the selected list, so the next submit of this form modifies
				// it instead of creating another.
				session.setAttribute(DBSelectionList.SESSION_KEY, selectionList);
			}
		}

		return aActionMapping.findForward("explorer");
	}

	/**
	 * Collects all secondary columns that are specified in toBeDeleted and are referenced in one or more columns
	 * in the hosted object.
	 *
	 * Columns that are found are added to the SecondaryColumns that were passed in.
	 *
	 * @param aListColumns The columns to check
	 * @param aSelectionList The list
	 * @param aToBeDeleted Secondary columns that were selected to be deleted
	 * @param aTarget Collection of columns that have references and should not be deleted
	 * @throws com.mitevik.lib.struts.InternalServerException if an internal error occurs
	 */
	@SuppressWarnings("unchecked")
	private void collectSecondaryColumnsWithReferencesInHostedObjects(
		UserColumns aListColumns,
		DBSelectionList aSelectionList,
		DBSelectionList.SecondaryColumns aToBeDeleted,
		DBSelectionList.SecondaryColumns aTarget
	)
		throws
			InternalServerException
	{
		// A hosted object without user columns contributes no references.
		if (aListColumns != null)
		{
			Iterator<? extends UserColumnDefinition> targetColumns =
				aListColumns.iteratorAll();
			while (targetColumns.hasNext())
			{
				UserColumnDefinition colDef = targetColumns.next();

				DerivationRule derivRule = colDef.getmDerivationRule();
				if (derivRule instanceof DerivationRuleSecondaryValueBased)
				{
					// Catch the simplest case
					UserColumnDefinition sourceDef = aListColumns.getByName(((DerivationRuleSecondaryValueBased) derivRule).getmBaseColumnName());
					// The base column is resolved by name within the same column set. Only a
					// source that is this selection list, matched by sequence number, counts.
					if (sourceDef != null && sourceDef.getmSelectionListSource() != null &&
						aSelectionList.getmSeqNo().equals(sourceDef.getmSelectionListSource().getmSelectionListSeqNo()))
					{
						// Lookup is by database name in the removal set, so references to columns
						// that are kept are ignored.
						DBSelectionList.SecondaryColumn column =
							aToBeDeleted.getByName(((DerivationRuleSecondaryValueBased) derivRule).getmSecondaryColumnDatabaseName());
						// The target holds each column at most once, even when several hosted
						// objects reference it.
						if (column != null && aTarget.getByName(column.getmName()) == null)
						{
							// only add reference if it was not already added from some other object we looked before
							aTarget.add(column);
						}
					}
				}
				else if (derivRule instanceof DerivationRuleFormulaBased)
				{
					// In a formula, each secondary value node carries its own column definition,
					// so the source list is checked per node rather than through a base column
					// name.
					Iterator<SecondaryValueNode> secondaryValueNodes =
						((DerivationRuleFormulaBased) derivRule).getFormulaTree().getReferencedSecondaryValueNodes();

					// Check the secondary values referenced in the formula
					while (secondaryValueNodes.hasNext())
					{
						SecondaryValueNode cdsvn = secondaryValueNodes.next();
						UserColumnDefinition cd = cdsvn.getmColDef();
						if (cd != null &&	cd.getmSelectionListSource() != null	&&
							aSelectionList.getmSeqNo().equals(cd.getmSelectionListSource().getmSelectionListSeqNo()))
						{
							DBSelectionList.SecondaryColumn column =
								aToBeDeleted.getByName(cdsvn.getmSecondaryColumnDatabaseName());
							if (column != null && aTarget.getByName(column.getmName()) == null)
							{
								// only add reference if it was not already added from some other object we looked before
								aTarget.add(column);
							}
						}
					}
				}
			}
		}
	}

}
