/*
 * Finishes the hosted LISTSERV list wizard by checking for changes made outside the session,
 * validating the list against its container and LISTSERV, and then creating or saving the list.
 * For a new list, createList builds or picks the container, locks the container and then the list
 * for writing, converts the form into the model and registers the result in the container and the
 * session. For an imported list, nothing is stored yet; the form's values are copied into the
 * migration form kept in the session under "listservListMigrationForm". For an existing list, an
 * anonymous ExistingListSaver gets LISTSERV-specific hooks that decide type conversion,
 * incompatibility flags, table conversions and subscriber option updates. The edited model is
 * shared through the session attribute HostedListBase.SESSION_KEY, and the container through
 * ListContainer.SESSION_KEY.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.FinishPageBase;
import com.mitevik.lui.hosted.action.FinishPageHostedList;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.ListservListMigrationForm;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.SubscriberValuesRecalculationThread;
import com.mitevik.lui.hosted.model.ZXConflictingListFoundException;
import com.mitevik.lui.hosted.model.ZXListKeywordsFoundInvalidByLISTSERVException;
import com.mitevik.lui.hosted.model.ZXRenameOfRevertableHLLRequiresConfirmationException;
import com.mitevik.lui.hosted.model.ZXSwitchRevertableHLLToStandardRequiresConfirmationException;
import com.mitevik.lui.hosted.model.ZXUnableToRenameWhileSubscribersExistException;
import com.mitevik.lui.hosted.model.it019.HostedListservListSubscriberOptionsUpdater;
import com.mitevik.lui.hosted.model.it019.HostedObjectTableConversion;
import com.mitevik.lui.hosted.model.it019.ListservListArchiveIntervalType;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderKeyword;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListImportPhase;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.ListservUserGroup;
import com.mitevik.lui.hosted.model.it019.ListservUserGroupList;
import com.mitevik.lui.hosted.model.it019.ListservUserRole;
import com.mitevik.lui.hosted.model.it019.MappedUserColumnInfo;
import com.mitevik.lui.hosted.model.it019.UserColumnMoveInfo;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Adds LISTSERV-specific creation, saving and validation steps on top of FinishPageHostedList,
 * turning failures into Struts errors that forward to the wizard page where the offending setting
 * can be edited.
 */
public class FinishPage extends FinishPageHostedList
{
	/**
	 * Names the session attribute that holds the edited list model; createList stores a new list
	 * under this key and handleExternalChanges removes it when the list has been deleted
	 * elsewhere.
	 */
	public String 
	getModelSessionKey()
	{
		return HostedListBase.SESSION_KEY;
	}
	
	/**
	 * Runs the LISTSERV-specific checks first and the base class checks last. A form with no list
	 * in the session is a new list and only has its container checked. An imported list skips the
	 * existence checks. Any other list must still be in the session's container and pass the
	 * verification helper.
	 */
	public void 
	handleExternalChanges(WizardPage currentPage,
						  WizardPage newPage,
						  WizardForm form,
						  ActionMapping mapping,
						  HttpSession session)
		throws ActionUserInputException,
			   ActionException,
			   InternalServerException,
			   ZXObjectStoreException,
			   InvalidUsageException
	{
		HostedListservListForm listForm = (HostedListservListForm)form;
		// A null result means the form is not bound to a stored list, so the wizard is creating
		// one.
		HostedListBase list = getListFromSession(listForm, session, mapping);
		if (list == null)
		{
			//creation of new list
			validateContainerForNewList(listForm, session, mapping);
		}
		else if (!listForm.getmImportSettingsForm().ismImportedList())
		{
			User user = (User)session.getAttribute(User.SESSION_KEY);

			// The list is looked up in the session's container by sequence number; a null result
			// means it was removed outside this session.
			ListContainer container = (ListContainer)session.getAttribute(ListContainer.SESSION_KEY);
			if (container.getHostedList(list.getmSeqNo()) == null)
			{
				// Dropping the stale model keeps later wizard steps from working on a list that no
				// longer exists.
				session.removeAttribute(HostedListBase.SESSION_KEY);
				throw new ActionException("hosted.err", //error type
										  new ActionError("hosted/listservList.err.listExternallyDeleted")); //error message
			}
			
			// The read lock covers only the verification call and is released by
			// try-with-resources before the helper's exception is translated.
			try (Sync.Lock lock = Sync.getReadLock(list))
			{
				HostedListActionBase.verifyExistsAndHandleExceptions(list,
																	 CompletionVerification.IGNORE,
																	 ConversionVerification.NONE,
																	 mapping);
			}
			catch (HostedListActionBase.HostedListActionException e)
			{
				// Carries over the helper's error key and forward, so the user lands where that
				// helper decided.
				throw new ActionException(new ActionError(e.mErrorType.mErrorKey),
										  e.mErrorForward);
			}
		}
		// Runs for all three branches, after the type-specific checks have passed.
		super.handleExternalChanges(currentPage, newPage, form, mapping, session);
	}
	
	/**
	 * Has two outcomes. A normal list is created and stored at once, and the new model is
	 * returned. An imported list returns null, because nothing is persisted here: the form's name,
	 * description, header, name column and user columns are staged in the migration form for the
	 * later import steps.
	 */
	protected HostedListBase
	handleCreateNewList(HostedListForm listForm,
					    User user,
					    HttpSession session,
					    ActionMapping mapping)
		throws InternalServerException,
			   ActionUserInputException,
			   ActionException,
			   InvalidUsageException,
			   SQLException,
			   ListContainer.HostedListNameAlreadyExistsInThisContainerException
	{
		if (!((HostedListservListForm)listForm).getmImportSettingsForm().ismImportedList())
		{
			//put form data to storage
			return createList((HostedListservListForm)listForm, user, session, mapping, false);
		}
		else
		{
			//ensure we can indeed save now header in its present state
			if (HostedListservList.isListHeaderIncomplete(((HostedListservListForm)listForm).getmListservListHeader()))
			{
				// The import path refuses a header that HostedListservList reports as incomplete,
				// before anything is staged.
				throw new ActionUserInputException("hosted/listservList.err",
												   new ActionError("hosted/listservList/migrate.err.unableToSaveIncompleteSettings"));
			}
			//store form data in the migration form for further processing
			ListservListMigrationForm migrationForm = (ListservListMigrationForm)session.getAttribute("listservListMigrationForm");
			migrationForm.setNameOfNewList(listForm.getmName());
			migrationForm.setmPublicDescriptionOfImportedList(listForm.getmPublicDescription());
			migrationForm.setImportedSettings(((HostedListservListForm)listForm).getmListservListHeader());
			// Only the first name column index is handed over; -1 is stored when the form has
			// none.
			int[] nameColumnIndexes = listForm.getmNameColumnIndexes();
			migrationForm.setmUseContainerNameFieldIndexes(listForm.ismUseContainerNameFieldIndexes());
			if (nameColumnIndexes != null)
			{
				migrationForm.setmNameColumnIndex(nameColumnIndexes[0]);
			}
			else
			{
				migrationForm.setmNameColumnIndex(-1);
			}
			// For a new container or a standalone list, all form columns become container columns
			// and the list's own column set is empty; otherwise container and list columns are
			// passed separately.
			if (listForm.isListInNewContainerOrStandaloneList())
			{
				migrationForm.setUserColumns(listForm.getmUserColumns(), new UserColumns());
			}
			else
			{
				migrationForm.setUserColumns(listForm.getmContainerUserColumns(), listForm.getmUserColumns());
			}
			migrationForm.setListContainerType(listForm.getListContainerType());
			migrationForm.getmDefaultValuesForm().initSelectionListValues(user);
			return null;
		}
	}

	/**
	 * Creates and persists a new LISTSERV list and returns it, or throws. The steps run in this
	 * order: prepare the container, copy and trim the form if the container is new, write-lock the
	 * container and then the list, map columns, save the container, convert the form to the model,
	 * add the list to the container and the session, and build the explorer tree. With
	 * importHeader set, the list is marked as having its header imported and its subscribers
	 * pending.
	 */
	public static HostedListservList
	createList(HostedListservListForm listForm,
	 		   User user,
	 		   HttpSession session,
	 		   ActionMapping mapping,
	 		   boolean importHeader)
		throws InternalServerException,
			   ActionException,
			   ActionUserInputException,
			   InvalidUsageException,
			   ListContainer.HostedListNameAlreadyExistsInThisContainerException
	{
		//determine or create container
		ListContainer container = prepareListContainerForNewList(listForm, user, mapping, session, importHeader);
		
		//for a new container or standalone list, apply the consent field on a copy of the form
		if (listForm.isListInNewContainerOrStandaloneList())
		{
			// Works on a copy, so the caller's form keeps its non-consent fields for the container
			// while the list gets only the consent field.
			listForm = new HostedListservListForm(listForm);
			listForm.applyConsentFieldBeforeBeanToModel();
			// the other fields are the new container's; the list keeps only the consent field
			listForm.removeNonConsentFields();
		}

		// Locks are taken container first, then list. Both are held until the list is fully
		// registered or an exception leaves the block.
		try (Sync.Lock containerLock = Sync.getWriteLock(container))
		{
			LUIMain.sLogger.logSessionActivity(session,
								  	   container,
								  	   "Trying to create new hosted LISTSERV list '" + listForm.getmName() + "'");
			
			HostedListservList
			list = new HostedListservList(container);
			try (Sync.Lock listLock = Sync.getWriteLock(list))
			{
				//map columns on form to columns from container, keeping the form's changed flag
				boolean changedFlagBackup = listForm.isChanged();
				prepareMappingTables(listForm);
				listForm.setChanged(changedFlagBackup);
				
				//persist container
				saveContainerForNewList(container, listForm, user, session);
				
				// Holds a LISTSERV rejection that does not abort the save: the list is still
				// stored locally, and the error is raised only after registration.
				Exception exc = null;

				try
				{
					try
					{
						if (importHeader)
						{
							// The import phase must be set before beanToModel so that the
							// conversion sees the list as having its header imported and its
							// subscribers pending.
							list.markImportPhase(ListservListImportPhase.HEADER_IMPORTED_SUBSCRIBERS_PENDING);
						}
						list.beanToModel(listForm, container.getmUserColumns(), container.getSeqNo(), user, false, false, null, false);
					}
					catch (HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException |
						   HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException e)
					{
						// Header rejection and the list limit are remembered instead of thrown, so
						// the steps below still add the list to the container and the session.
						exc = e;
					}
					catch (ZXUnableToRenameWhileSubscribersExistException e)
					{
						throw new ActionUserInputException("hosted.err", //error type
														   new ActionError("hosted/listservList.err.unableToRenameWhileSubscribersExist"), //error message
														   mapping.findForward("general"));
					}
					catch (ZXRenameOfRevertableHLLRequiresConfirmationException |
						   ListservListHeaderParser.ZXIncompatibleListHeaderException e)
					{
						// Renaming cannot apply to a list that does not exist yet, and the header
						// is freshly built, so these are treated as impossible and raised as
						// Error.
						throw new Error("Not supposed to happen",
										e);
					}
					
					// These steps run even when exc is set, so the explorer forward below shows
					// the locally stored list.
					container.addHostedList(list);
					session.setAttribute(HostedListBase.SESSION_KEY, list);
					DatasetsTree.prepareExplorerTree(container, list, user, session);
					if (exc != null)
					{
						LUIMain.sLogger.logAndNotify(list,
							 	   			 user,
							 	   			 "LISTSERV list definition stored but unable to transfer list header to LISTSERV: " +
														Util.getStackTrace(exc),
											 (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));

						// The error forwards to the explorer instead of back into the wizard,
						// because the list now exists locally.
						throw new ActionException("app.msg", //error type
												  new ActionError("app.err.listStoredButHeaderNotAcceptedByLISTSERV"), //error message
												  mapping.findForward("explorer"));
					}
					LUIMain.sLogger.logSessionActivity(session,
										  	   list,
										  	   "LISTSERV list created successfully");
					return list;
				}
				catch (HostedListservList.ListHasSubscribersButOwnerIsMissingException e)
				{
					// A missing owner sends the user to the list options page and a missing
					// moderator to the posting restrictions page, the same pages
					// handleSaveExistingList uses for these cases.
					throw new ActionUserInputException("hosted.err", //error type
									                   new ActionError(e.mMessageKey), //error message
									                   mapping.findForward(ListservListWizardAction.LIST_OPTIONS_PAGE.getLocalForwardName()));
				}
				catch (HostedListservList.ListHasSubscribersButModeratorIsMissingException e)
				{
					throw new ActionUserInputException("hosted.err", //error type
													   new ActionError(e.mMessageKey), //error message
													   mapping.findForward(ListservListWizardAction.POSTING_RESTRICTIONS_PAGE.getLocalForwardName()));

				}
				catch (HostedListBase.ZXRequiredDataMissingException e)
				{
					throw new InternalServerException("Unknown ZXRequiredDataMissingException",
													  e);
				}
				catch (HostedListservList.ZXListservCommunicationException e)
				{
					throw new ActionUserInputException("hosted.err", //error type
									                   new ActionError(e.getMessageKey())); //error message
				}
				catch (ZXConflictingListFoundException e)
				{
					// A list of the same name already at LISTSERV sends the user to the general
					// page, where the name is edited.
					throw new ActionUserInputException("hosted.err", //error type
													   new ActionError("hosted/listservList.err.listAlreadyExistsAtLISTSERV"), //error message
													   mapping.findForward("general"));
				}
				catch (ListservConnection.NoListservDefinedException e)
				{
					throw new ActionUserInputException("hosted.err", //error type
													   e.getError()); //error message
				}
				catch (HostedUtil.ZXHostedObjectNotEditable | //problem not expected when creating a new list
					   ActionFormModelBase.ModelExternallyModifiedException |
					   HostedObjectBase.HostedObjectIsBeingBackedUpException e)
				{
					// None of these can occur for a list created under the locks above, so they
					// are raised as Error.
					throw new Error(e);
				}
			}
		}
	}

	/**
	 * Runs an anonymous ExistingListSaver whose overridden methods fill its protected fields (the
	 * list, header, flags, conversions, updater and recalculation thread) with LISTSERV-specific
	 * decisions, then calls save().
	 */
	protected void 
	handleSaveExistingList(HostedListBase list,
						   HostedListForm existingListForm,
						   User user,
						   HttpSession session,
						   final ActionMapping mapping)
		throws InternalServerException, 
		       ActionUserInputException,
		       ActionException,
		       SQLException,
		       InvalidUsageException,
		       ZXSwitchRevertableHLLToStandardRequiresConfirmationException
	{
		ExistingListSaver existingListSaver = new ExistingListSaver(list, existingListForm, user, session, mapping)
		{
			protected void
			determineList()
				throws InternalServerException
			{
				// A hosted recipient list is being turned into a LISTSERV list: a new
				// HostedListservList is built from it and the type change is flagged. Otherwise
				// the original list is edited in place.
				mListTypeChanged = mOriginalList instanceof HostedRecipientList;
				mList = mListTypeChanged ?
								new HostedListservList((HostedRecipientList)mOriginalList) :
								mOriginalList;
			}
			
			protected void
			calculateTypeSpecificFlags()
				throws InternalServerException,
					   ActionUserInputException
			{
				mListservListHeader = ((HostedListservListForm)mListForm).getmListservListHeader();
				// With editing restricted, an incomplete header cannot be saved. A missing
				// moderator goes to posting restrictions, a missing owner to list options, and any
				// other reason to the list type page with the send keyword message.
				if (mList.isEditingRestricted())
				{
					HostedListservList.IncompleteHeaderReason incompleteReason = HostedListservList.getListHeaderIncompleteReason(mListservListHeader);
					if (incompleteReason != null)
					{
						switch (incompleteReason)
						{
						case MODERATOR_MISSING:
							throw new ActionUserInputException("hosted.err", //error type
															   new ActionError("hosted/listservList.err.unableToSaveWithoutModeratorAndExistingSubscribers"), //error message
															   mapping.findForward(ListservListWizardAction.POSTING_RESTRICTIONS_PAGE.getLocalForwardName()));
						case OWNER_MISSING:
							throw new ActionUserInputException("hosted.err", //error type
															   new ActionError("hosted/listservList.err.unableToSaveWithoutAdministratorAndExistingSubscribers"), //error message
															   mapping.findForward(ListservListWizardAction.LIST_OPTIONS_PAGE.getLocalForwardName()));
						default:
							throw new ActionUserInputException("hosted.err", //error type
															   new ActionError("hosted/listservList.err.unableToSaveWithoutSendKeywordAndExistingSubscribers"), //error message
															   mapping.findForward(ListservListWizardAction.LIST_TYPE_PAGE.getLocalForwardName()));
						}
					}
				}
				// The model header may be null; each flag below then counts as changed, except
				// archivingTurnedOn.
				mModelHeader = ((HostedListservList)mList).getmListservListHeader();
				// Example: the stored header has digest off and the form turns it on, so digest is
				// true and the list is marked incompatible.
				boolean digest = mModelHeader == null || mListservListHeader.ismDigest() != mModelHeader.ismDigest();
				boolean indexingTurnedOn = mModelHeader == null || mModelHeader.getmArchiveIntervalType() != ListservListArchiveIntervalType.NONE;
				// Archiving counts as turned on only if a model header exists, its archive
				// interval is NONE and the form enables archival.
				boolean archivingTurnedOn = ((HostedListservListForm)mListForm).getmArchiveSettingsForm().ismArchivalEnabled_Page() &&
											!indexingTurnedOn;
				boolean topicsUpdated = mModelHeader == null || !Util.areObjectsEqual(mListservListHeader.getmListTopics(),
																					  mModelHeader.getmListTopics());
				mNeedToMarkAsIncompatible = digest ||
											archivingTurnedOn ||
											topicsUpdated ||
											mListTypeChanged ||
											FinishPage.this.isNeedToMarkAsIncompatible(mListColumns,
																	   mFormColumns,
																	   mColumnMapping,
																	   mColumnStructureChanged);
				// Wider than the incompatibility check: a rename, a suffix or description change,
				// a column reorder or any column difference also resets the page content buffer.
				// For example, a rename alone resets the buffer without marking the list
				// incompatible.
				mNeedToResetPageContentBuffer = mColumnOrderChanged ||
												mListTypeChanged ||
												mNeedToMarkAsIncompatible ||
												!mListForm.getmName().equals(mList.getmName()) ||
												!((HostedListservListForm)mListForm).getmListnameSuffix().equals(((HostedListservList)mList).getmListnameSuffix()) ||
												!mListForm.getmPublicDescription().equals(mList.getmPublicDescription()) ||
												!mFormColumns.equals(mListColumns);
			}
				
			protected void 
			determineConversionSteps(boolean subscribersExist)
				throws InternalServerException,
					   ActionException
			{
				// Table conversions are needed only when the column structure changed; subscriber
				// option changes below may still add a list conversion.
				if (mColumnStructureChanged)
				{
					//check if column structure is up to date
					if (mListForm.getmUserColumnsTimeStamp() < mList.getmUserColumnsTimeStamp())
					{
						throw new ActionException("hosted.err", //error type
												  new ActionError("hosted/listDetails.err.userColumnsExternallyModified")); //error message
					}
					
					//new container or standalone list: convert the container, otherwise the list if needed
					if (mListForm.isListInNewContainerOrStandaloneList())
					{
						// For a new container or a standalone list, the container is converted to
						// the form's columns without the consent field. The list, holding only the
						// consent field, is converted only when it has subscribers and no
						// container conversion was produced.
						mContainerConversion = getSingleListConversion(null,
																	   mContainer,
																	   mFormColumns,
																	   mColumnMapping,
																	   UserColumns::removeConsentField);
						if (subscribersExist && mContainerConversion == null)
						{
							mListConversion = getSingleListConversion(mOriginalList,
																	  mList,
																	  mFormColumns,
																	  mColumnMapping,
																	  UserColumns::removeNonConsentFields);
						}
					}
					else
					{
						// Columns moved out of the list are appended to a copy of the container
						// columns. Example: a container with 3 columns and 1 moved column gets a
						// mapping of indexes 0, 1, 2 plus one entry with only a type, meaning a
						// new column, and a target with 4 columns.
						Vector<UserColumnMoveInfo> columnInfosToMove = mListForm.getColumnsToMoveOut();
						if (columnInfosToMove != null)
						{
							//columns moved out of the list are added to the container
							PetrifiableVector columnMapping = new PetrifiableVector(MappedUserColumnInfo.class);
							// The original clone stays the source structure of the conversion
							// while the second clone is extended into the target.
							UserColumns originalContainerColumns = (UserColumns)mContainer.getmUserColumns().clone();
							UserColumns targetContainerColumns = (UserColumns)originalContainerColumns.clone();
							//map existing container columns by index
							for (int index=0;index<targetContainerColumns.sizeOfAll();index++)
							{
								columnMapping.add(new MappedUserColumnInfo(index,
																		   targetContainerColumns.getFromAll(index).getmType()));
							}
							

							//init mapping for single columns to be relocated
							Iterator<UserColumnMoveInfo> columnInfoIterator = columnInfosToMove.iterator();
							while (columnInfoIterator.hasNext())
							{
								UserColumnMoveInfo info = columnInfoIterator.next();
								targetContainerColumns.addElementForEdit(info.mColumnToMove);
								// Each column is committed from the edit buffer before the next is
								// added.
								targetContainerColumns.applyEditBuffer();
								columnMapping.add(new MappedUserColumnInfo(info.mColumnToMove.getmType()));
							}
	
							mContainerConversion = new HostedObjectTableConversion(mContainer,
																				  originalContainerColumns,
																				  targetContainerColumns,
																				  columnMapping,
																				  null,
																				  false);
						}

						// The list's current columns, cloned and petrified, are the source
						// structure of the list conversion, which also receives the moved-out
						// columns.
						UserColumns keywordsWithFields = (UserColumns)mList.getmUserColumns().clone();
						keywordsWithFields.petrify();
						mListConversion = new HostedObjectTableConversion(mOriginalList,
																		  mList,
																		  keywordsWithFields,
																		  mFormColumns,
																		  mColumnMapping,
																		  columnInfosToMove,
																		  true);
					}
				}
				if (subscribersExist)
				{
					// When a recipient list becomes a LISTSERV list in an existing container with
					// subscribers, its values must be copied even if no columns changed, and the
					// container's columns are mirrored into the new table.
					if (mListTypeChanged && !mListForm.isListInNewContainerOrStandaloneList())
					{
						if (mListConversion == null)
						{
							//copy only subscriber values
							mListConversion = new HostedObjectTableConversion(mOriginalList, mList);
						}
						mListConversion.addMirroredContainerColumnsToTable(mContainer.getmUserColumns());
					}
					
					// The digest check comes first: if the new header rules out digests, both
					// digest and index options are reset; otherwise only index options are reset,
					// if the index is ruled out.
					ListservListSubscriberOptions.ResetType subscriberChanges = null;
					if (mModelHeader != null)
					{
						//reset digest/index subscriber options the new header no longer allows
						if (((HostedListservListForm)mListForm).changesWillSwitchOffPossibilityOfDigests(mModelHeader))
						{
							subscriberChanges = ListservListSubscriberOptions.ResetType.RESET_DIGESTS_AND_INDEX;
						}
						else if (((HostedListservListForm)mListForm).changesWillSwitchOffPossibilityOfIndex(mModelHeader))
						{
							subscriberChanges = ListservListSubscriberOptions.ResetType.RESET_INDEX;
						}
					}
					ListservListTopics oldTopics = null;
					ListservListTopics newTopics = null;
					// Old topics are always passed when a model header exists, but new topics only
					// when the form's changes require a topics update.
					if (mModelHeader != null)
					{
						oldTopics = mModelHeader.getmListTopics();
						if (((HostedListservListForm)mListForm).changesWillRequireTopicsUpdate(oldTopics))
						{
							newTopics = mListservListHeader.getmListTopics();
						}
					}
					// The updater is built only if some subscriber option must change. It is
					// attached to a list conversion only in an existing container; for a new
					// container or standalone list it stays only in mSubscriberOptionsUpdater.
					if (subscriberChanges != null || newTopics != null)
					{
						mSubscriberOptionsUpdater =	new HostedListservListSubscriberOptionsUpdater(newTopics,
														 							       oldTopics,
														 							       ((HostedListservListForm)mListForm).ismNewTopicsSubscribedByDefault(),
														 							       subscriberChanges,
														 							       mListservListHeader.ismDigest(),
														 							       mListservListHeader.getmArchiveIntervalType(),
														 							       mContainer.getmSeqNo(),
														 							       mList.getmSeqNo());
						if (!mListForm.isListInNewContainerOrStandaloneList())
						{
							if (mListConversion == null)
							{
								//copy only subscriber values
								mListConversion = new HostedObjectTableConversion(mOriginalList, mList);
							}
							mListConversion.setSubscriberOptionsUpdater(mSubscriberOptionsUpdater);
						}
					}
				}
				
				//if any of the previous steps has set table conversions, report the conversion
				if (mListConversion != null || mContainerConversion != null)
				{
					mReporter.setDescriptionResourceKey("hosted/listservList.msg.savingListSettingsAndConvertingTable");
				}
				
				// Without any conversion, a recalculation thread for derived field values is
				// registered if column attributes other than the ignored ones changed. It runs
				// over the container for a new container or standalone list, and over the list
				// otherwise.
				if (mListConversion == null &&
					mContainerConversion == null &&
					//without a conversion, recalculate derived field values if relevant column attributes changed
					!mFormColumns.equalsIgnoreAttributes(mListColumns,
														 FinishPageBase.DERIVED_FIELD_RECALC_IGNORE_ATTRIBUTES))
				{
					mSubscriberValuesRecalculationThread = new SubscriberValuesRecalculationThread(mListForm.isListInNewContainerOrStandaloneList() ? mContainer : mList);
					try
					{
						mSubscriberValuesRecalculationThread.register(true);
					}
					catch (ZXObjectStoreException e)
					{
						// A failed registration is reported as an internal error instead of saving
						// without the recalculation.
						throw new InternalServerException("Unable to register recalculation thread",
														  e);
					}
				}
			}
			
			// After a recipient list has become a LISTSERV list, records its full LISTSERV name
			// under the list administration connection's host in the main database, together with
			// the list's sequence number, container and owner.
			protected void 
			cleanupAfterTypeChange()
				throws SQLException
			{
				String listservName = mList.getmName();
				String shortListserverName = ScopeLevelListservConnector
						.getConnector(mList.getmOwner())
						.getmScopeHubSettings()
						.getListAdminConnection()
						.mHost;
				// The full name combines the list name and its suffix, the same combination used
				// for name validation.
				String fullListserverName = HostedListservList.getLISTSERVListName(listservName, ((HostedListservList)mList).getmListnameSuffix());
				try (Connection conn = LUIMain.getMainDBConnection())
				{
					//register the LISTSERV list name for the converted list
					HostedListservListNamesTable.get().registerListName(shortListserverName,
																   		fullListserverName,
																   		mList.getmSeqNo(),
																   		mList.getListContainerSeqNo(),
																   		false,
																   		mList.getmOwner(),
																   		conn);
					// The commit is explicit and happens before try-with-resources closes the
					// connection.
					conn.commit();
				}
			}
		};
		
		existingListSaver.save();
	}
		
	/**
	 * Checks run only where they apply. An existing list is checked against its container for name
	 * uniqueness, name column compatibility and moved-column names. A new list in a new container
	 * or a standalone list has its name checked as a container name. A new list in an existing
	 * container gets neither check here. In every case the header check follows.
	 */
	public void
	validateListWouldBeAccepted(ActionMapping mapping,
								HostedListForm listForm,
								HostedListBase list,
						  		User user,
						  		HttpSession session)
		throws InternalServerException,
			   ListContainer.HostedListNameAlreadyExistsInThisContainerException,
			   ActionUserInputException,
			   ActionException,
			   ZXObjectStoreException,
			   ZXRemoteException
	{
		// The container comes only from a stored list, so a new list never takes the first branch.
		ListContainer container = list == null ? null : list.getListContainer();
		if (container != null)
		{
			// Uniqueness is checked on the combined LISTSERV name, passing the list itself so it
			// is not reported as conflicting with itself.
			container.validateHostedListName(HostedListservList.getLISTSERVListName(listForm.getmName(), ((HostedListservListForm)listForm).getmListnameSuffix()), list);
			listForm.verifyNameColumnsCompatibleWithCurrentContainerColumns(container.getmUserColumns(), mapping);
			validateNamesOfMovedColumnsNotUsedByList(listForm, container, list, mapping.findForward("profileFields"));
		}
		else if (listForm.isListInNewContainerOrStandaloneList())
		{
			// The list's name is validated as a container name, because the list will be in a new
			// container or stand alone.
			ActionErrors errors = ListContainerCache.validateContainerName(session,
																		   null,
																		   listForm.getmName());
			if (!errors.empty())
			{
				throw new ActionUserInputException("hosted.err", //error type
												   errors, //error message
												   mapping.findForward("general"));
			}
		}
		validateListWouldBeAccepted(user, (HostedListservListForm)listForm, mapping);
	}

	/**
	 * Makes two checks: the errors-to recipients must not include the list's own address, and
	 * custom settings or message-id assignment are test-sent to LISTSERV to see whether it would
	 * accept them. It returns normally when no problem specific to the list is found.
	 */
	private void
	validateListWouldBeAccepted(User user,
								HostedListservListForm listForm,
								ActionMapping mapping)
		throws ActionException,
			   ActionUserInputException,
			   ZXObjectStoreException,
			   InternalServerException,
			   ZXRemoteException
	{
		String listservListName = HostedListservList.getLISTSERVListName(listForm.getmName(), listForm.getmListnameSuffix());
		ListservListHeaderWrapper headerWrapper = listForm.getmListservListHeader();
		ListservUserGroupList errorsToRecipients = headerWrapper.getmErrorsToRecipients();
		if (errorsToRecipients != null)
		{
			// The list's own address is the LISTSERV list name plus the send connection's external
			// host, compared case-insensitively with each THIS_ADDRESS group.
			String addressOfThisList = listservListName + "@" + UserLevelListservConnector
																	.getConnector(user)
																	.getmUserHubSettings()
																	.getSendConnection()
																	.mExternalHost;
			Iterator<ListservUserGroup> groupIterator = errorsToRecipients.iterator();
			while (groupIterator.hasNext())
			{
				ListservUserGroup group = groupIterator.next();
				if (group.getmUserRole() == ListservUserRole.THIS_ADDRESS)
				{
					if (addressOfThisList.equalsIgnoreCase(group.getmName()))
					{
						// The tab state of the list options page is set before forwarding there,
						// so the page opens on the matching tab.
						listForm.getTabState().setSelectedTabID(ListservListWizardAction.LIST_OPTIONS_PAGE, 2);
						throw new ActionUserInputException("hosted.err", //error type
														   new ActionError("hosted/listservList.err.illegallyUsingListAddressAsErrorsToAddress",
																		   group.getmName()), //error message
														   mapping.findForward("listOptions"));
					}
				}
			}
		}
		// The LISTSERV round trip happens only when custom settings exist or a new message id is
		// requested; other headers are not test-sent.
		if (headerWrapper.getmCustomSettings() != null ||
			headerWrapper.ismAssignNewMessageId())
		{
			ScopeLevelListservConnector connector = ScopeLevelListservConnector.getConnector(user);
			// An archive folder is passed to appendSettings only when the scope uses LISTSERV
			// archives.
			String archiveFolder = connector.getmScopeHubSettings().ismUseListservArchives() ? connector.getmScopeHubSettings().getmListservArchiveFolder() : null;
			StringBuffer buffer = new StringBuffer();
			// The header is framed by .HH ON and .HH OFF lines, each prefixed with "* " and
			// separated by CRLF. DBMS is set to a deliberately invalid value, so LISTSERV is
			// expected to report exactly one error for it; any further errors come from the list's
			// own settings.
			buffer.append("* ")
				  .append(".HH ON")
				  .append("\r\n");
			buffer.append("* ")
				  .append("DBMS=WRONG_VALUE")
				  .append("\r\n");
			headerWrapper.appendSettings(buffer, listservListName, archiveFolder, null);
			buffer.append("* ")
				  .append(".HH OFF");
			try
			{
				connector
					.getmListAdminConnection()
					.sendListHeaderToListserv(listservListName,
											  buffer.toString(),
											  null,
										  	  null,
										  	  false,
										  	  true);
			}
			catch (ZXListKeywordsFoundInvalidByLISTSERVException e)
			{
				// A single error is the expected DBMS one, so the header counts as accepted. More
				// errors that match neither case below are not reported, and the method returns.
				if (e.mErrors.size() > 1) //errors besides the one expected for the invalid DBMS value
				{
					if (headerWrapper.getmCustomSettings() != null)
					{
						// Per-keyword errors are put into the custom settings form and the tree's
						// display values are refreshed, so the list type page can show them.
						listForm.getmCustomSettingsForm().setmErrorsForCustomKeywords(e.mErrors);
						listForm.getmCustomSettingsForm().updateAllDisplayValuesInCustomSettingsTree(listForm.getmAdvancedListOptionsTreeViewState().getmTree(),
																								   	 headerWrapper,
																								   	 listForm.getmName(),
																								   	 listForm.getmListnameSuffix(),
																								   	 listForm.getmCacheScope());
						ActionError actionError = null;
						if (e.mErrors.containsKey(ListservListHeaderKeyword.SEND))
						{
							// Example: the errors are DBMS and SEND, so the size is 2 and only the
							// send keyword message is shown; DBMS, SEND and one custom keyword
							// give the combined message.
							if (e.mErrors.size() == 2) //only the SEND error besides the expected one
							{
								actionError = new ActionError("hosted/listservList.err.invalidValuesForSendKeyword");
							}
							else
							{
								actionError = new ActionError("hosted/listservList.err.invalidValuesForSendKeywordAndCustomSettings");								
							}
						}
						else
						{
							actionError = new ActionError("hosted/listservList.err.invalidValuesForCustomSettings");
							
						}
						throw new ActionUserInputException("hosted.err", //error type
														   actionError,
														   mapping.findForward("listType"));
					}
					// Reached only without custom settings. A MISC_OPTIONS error next to the
					// expected DBMS one means LISTSERV does not support assigning new message ids.
					if (headerWrapper.ismAssignNewMessageId() &&
						e.mErrors.containsKey(ListservListHeaderKeyword.MISC_OPTIONS) &&
						e.mErrors.size() == 2)
					{
						throw new ActionUserInputException("hosted.err",
														   new ActionError("hosted/listservList.err.assignNewMessageIdNotSupported"),
														   mapping.findForward("listOptions"));
					}
				}
			}
			catch (ListservConnection.NoListservDefinedException e)
			{
				// This exception already carries the ActionException to report.
				throw e.getActionException();
			}
			catch (ListservConnection.ListservIOException e)
			{
				// Connection and credential failures are logged with their stack trace and
				// reported, then shown to the user as a message matching the failure.
				LUIMain.sLogger.logAndNotify(user,
									 "Error while checking header for hosted LISTSERV list: " +
										Util.getStackTrace(e));
				throw new ActionException(new ActionError("app.err.unableToTalkToLISTSERV"));
			}
			catch (ListservConnection.MissingPostmasterPrivilegeException e)
			{
				LUIMain.sLogger.logAndNotify(user,
									 "Error while checking header for hosted LISTSERV list: " +
										Util.getStackTrace(e));
				throw new ActionException(new ActionError("app.err.missingPostmasterPrivilege"));
			}
			catch (ListservConnection.MissingListservPasswordException e)
			{
				LUIMain.sLogger.logAndNotify(user,
									 "Error while checking header for hosted LISTSERV list: " +
										Util.getStackTrace(e));
				throw new ActionException(new ActionError("app.err.noLISTSERVPassword"));
			}
			catch (ListservConnection.BadListservPasswordException e)
			{
				LUIMain.sLogger.logAndNotify(user,
									 "Error while checking header for hosted LISTSERV list: " +
										Util.getStackTrace(e));
				throw new ActionException(new ActionError("app.err.incorrectLISTSERVPassword"));
			}
			catch (HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException |
				   ListservConnection.BadListservCommandException e)
			{
				// Header rejection and bad commands are not expected from this test send, so they
				// become internal server errors.
				throw new InternalServerException("Error while checking header for hosted LISTSERV list",
											      e);
			}
			catch (HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException e)
			{
				LUIMain.sLogger.logAndNotify(user,
									 "Error while checking header for hosted LISTSERV list: " +
										Util.getStackTrace(e));
				// Reaching the maximum number of LISTSERV lists is logged and shown as its own
				// message, unlike the other header rejections.
				throw new ActionException(new ActionError("app.err.listHeaderNotAcceptedByLISTSERVBecauseLimitReached"));
			}
		}
	}
}
