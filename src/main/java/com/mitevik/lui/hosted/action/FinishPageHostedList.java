/*
 * Stores the subscriber list defined by a HostedListForm when the wizard moves forward onto its
 * finish page, and helps the list-kind subclasses that do the actual create and save work.
 * enterFromLeft runs under the global gatekeeper and finds the list in the session. It runs the
 * subclass check, then either saves the existing list or creates a new one. A new list whose
 * columns come from an imported file can turn into the subscriber upload flow instead. The static
 * helpers find, validate, create and store the list container for new lists, and work out table
 * conversions. ExistingListSaver carries the state of one save through a fixed order of subclass
 * hooks, the model update, the session and tree updates, and the start of any conversion.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.RunnableXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.listservList.ListservListWizardAction;
import com.mitevik.lui.hosted.action.upload.UserColumnDataTypeGuesser;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.form.UploadColumnType;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.form.UserColumnsCreateInfo;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.HostedListBaseTreeNodeContent;
import com.mitevik.lui.hosted.model.HostedObjectChangeType;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.SubscriberValuesRecalculationThread;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.TableConverterV2;
import com.mitevik.lui.hosted.model.ZXConflictingListFoundException;
import com.mitevik.lui.hosted.model.ZXRenameOfRevertableHLLRequiresConfirmationException;
import com.mitevik.lui.hosted.model.ZXSwitchRevertableHLLToStandardRequiresConfirmationException;
import com.mitevik.lui.hosted.model.ZXUnableToRenameWhileSubscribersExistException;
import com.mitevik.lui.hosted.model.it019.HostedListNameIndexesUpdater;
import com.mitevik.lui.hosted.model.it019.HostedListservListSubscriberOptionsUpdater;
import com.mitevik.lui.hosted.model.it019.HostedObjectTableConversion;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.MappedUserColumnInfo;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnMoveInfo;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListActionErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BiConsumer;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Subclasses decide, per list kind, how a list is validated, created and saved; this class fixes
 * the order of those calls and turns their exceptions into wizard errors and forwards.
 */
public abstract class FinishPageHostedList extends FinishPageBase
{

    /**
     * Returns the superclass navigation target after the list is stored, unless the import branch
     * leaves the wizard with a LeavePageException. Checked storage and list-name exceptions are
     * turned into user-input or internal errors with a forward.
     */
    @Override
    public WizardNavigationTarget enterFromLeft(
            WizardPage page,
            WizardPage nextPage,
            WizardForm form,
            ActionMapping mapping,
            HttpSession session,
            String wizardPageName,
            MultiCompletionReporter reporter)
            throws
            ActionUserInputException,
            ActionException,
            InternalServerException,
            InvalidUsageException
    {
        // The gatekeeper is held for the whole store, and try-with-resources releases it on every
        // exit, thrown exceptions included.
        try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
        {
            // May be null, for example when no container has been put in the session yet.
            ListContainer listContainer = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
            HostedListForm hlform = (HostedListForm) form;
            HostedListBase savedList = null;
            try
            {

                // A list in a new container or a standalone list is taken from the session
                // container in single-list mode; any other list comes from its own session
                // attribute. A null result means nothing is stored yet, which selects the create
                // path. A missing single-mode list raises
                // RequiredListForSingleListModeNotFoundException, which is reported as a deleted
                // list.
                savedList = listContainer != null && hlform.isListInNewContainerOrStandaloneList() ? listContainer.getListForSingleListMode() : (HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);
                User owner = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

                // A list that has been marked invalid is not saved; the user is sent back to the
                // explorer.
                if(savedList != null && savedList.isInvalid())
                {
                    throw new ActionException(
                            new ActionError("hosted.err.listInvalid"),
                            mapping.findForward("explorer"));
                }

                // Runs before anything is stored, so a rejection leaves the stored list and
                // container unchanged; savedList is null for a new list.
                validateListWouldBeAccepted(mapping, hlform, savedList, owner, session);

                // The superclass sets up the predefined fields from the form's columns in the
                // form's charset.
                preparePredefinedFields(session, hlform.getmUserColumns(), hlform.getCharset());

                if(savedList != null)
                {
                    // The existing-list path does not signal the reporter here; whoever stores the
                    // list handles the progress reporter.
                    handleSaveExistingList(savedList, hlform, owner, session, mapping);
                }
                else
                {
                    // The new list goes into the session so that the import branch below and later
                    // wizard steps work on the stored list.
                    savedList = handleCreateNewList(hlform, owner, session, mapping);
                    reporter.doneAddingReporters(LUIMain.getBundle(session));
                    session.setAttribute(HostedListBase.SESSION_KEY, savedList);
                }

                // Turns to the import flow only for a list in a new container or a standalone
                // list, when file-based column creation is offered and the user chose it;
                // otherwise the wizard continues normally.
                if(hlform.isListInNewContainerOrStandaloneList()
                        && hlform.isShowCreateColumnsViaFileUploadOption()
                        && hlform.ismDefineColumnsByImport())
                {
                    // The upload form starts in recipient-list mode for a HostedRecipientListForm,
                    // and in HLL mode for any other form.
                    UploadSubscribersForm uploadForm = new UploadSubscribersForm(savedList,
                            (hlform instanceof HostedRecipientListForm) ? UserColumnsCreateInfo.InitialUploadType.HRL : UserColumnsCreateInfo.InitialUploadType.HLL,
                            LUIMain.getBundle(session));
                    // The upload action picks up this form from the session under this fixed
                    // attribute name.
                    session.setAttribute("uploadSubscribersForm", uploadForm);
                    uploadForm.setConsentField(hlform.getConsentField());
                    CSVFile cvsFile = hlform.getmCSVFile();
                    // If the file is not complete for this owner, the import is skipped and the
                    // wizard finishes normally.
                    if(cvsFile.isComplete(owner))
                    {
                        // The file is applied with the current time as its timestamp.
                        uploadForm.applyNewTextFile(cvsFile.getmFilename(), cvsFile.getmEncoding(), cvsFile.getmRawData(), new Date(System.currentTimeMillis()), owner, session);
                        // a file with a single column is imported right away if that column can hold e-mail addresses
                        if(((VectorBean) uploadForm.getmPreview().firstElement()).size() == 1)
                        {
                            // Taken from the stored list, because the session container read at
                            // the start may be null for a list that was just created.
                            listContainer = savedList.getListContainer();
                            UserColumnsCreateInfo columnCreateInfo = uploadForm.getmUserColumnsCreateInfo();
                            // Columns and their initial display names are built from the first
                            // preview row, taking into account whether the file has a header row.
                            Vector<VectorBean<String>> preview = cvsFile.createPreview();
                            columnCreateInfo.createUploadColumns(preview.elementAt(0));
                            columnCreateInfo.createOrRefreshInitialColumnDisplayNames(cvsFile.ismHeaderRowInFile(), preview, owner);
                            // On success the progress reporter forwards to the explorer.
                            ProgressReporterContainer progressReporter = new ProgressReporterContainer(
                                    "progress.msg.analyzingFileCheckFieldTypes");
                            progressReporter.setAttribute(
                                    ProgressReporter.SUCCESS_FORWARD_KEY,
                                    mapping.findForward("explorer"));
                            // Analyses the file's values to work out which types each of the
                            // columnCount columns can hold.
                            UserColumnDataTypeGuesser fieldAnalyser = new UserColumnDataTypeGuesser(
                                    progressReporter,
                                    listContainer,
                                    cvsFile,
                                    columnCreateInfo.getColumnCount(),
                                    owner);
                            // Only column 0 is checked, because this branch runs only for a
                            // one-column file. If that column cannot hold e-mail addresses,
                            // control falls through to the upload wizard redirect below.
                            if(fieldAnalyser.getPossibleColumnTypes(0).contains(UploadColumnType.EMAIL))
                            {
                                // The reporter goes into the session under the same key that
                                // ExistingListSaver reads its reporter from.
                                session.setAttribute(ProgressReporter.SESSION_KEY, progressReporter);
                                // Column settings are refreshed from the analysis before DB-safe
                                // names are made. The user columns are created and mapped only
                                // after that, using the subscriber page texts of the container.
                                columnCreateInfo.refreshUploadColumnSettings(cvsFile.ismHeaderRowInFile(), fieldAnalyser, owner);
                                ExPropertyResourceBundle subscriberUIResources = HostedUtil.getSubscriberPageBundle(listContainer);
                                columnCreateInfo.createDBSafeColumnNames();
                                uploadForm.createAndMapInitialUserColumns(subscriberUIResources);
								try
								{
									// Imports the subscribers straight into the new list, passing
									// null for the two optional arguments and false for the last
									// flag.
									uploadForm.processSubscribers(session, mapping, null, null, listContainer, savedList, owner, progressReporter, false);
								}
								catch(TriggerableAction.ActionNotExecutableException e)
								{
									// In this path a non-executable action is treated as
									// impossible and is raised as an Error rather than as a user
									// message.
									throw new Error("not supposed to happen here", e);
								}
                                // Leaves the wizard towards the forward that the reporter gives
                                // for completion, with the progress forward supplied.
                                throw new WizardAction.LeavePageException(progressReporter.getCompletionForward(mapping.findForward("progress")));
                            }
                        }
                        // Files with several columns, or with one column that cannot hold e-mail
                        // addresses, go to the source step of the upload wizard by redirect, with
                        // next=true.
                        throw new WizardAction.LeavePageException(new ActionForward("/hostedList/uploadSubscribers.do?currentPage=source&next=true", true));
                    }
                }

                // Normal completion: the superclass decides where the wizard goes next.
                return super.enterFromLeft(page, nextPage, form, mapping, session, wizardPageName, reporter);
            }
            catch(ExternalDataAccessException ex)
            {
                // The message key comes from the exception, with selectCSVFile.err supplied as the
                // fallback argument.
                throw new ActionUserInputException("hosted.err", new ActionError(ex.getErrorKey("selectCSVFile.err")));
            }
            catch(ListContainer.HostedListNameAlreadyExistsInThisContainerException ex)
            {
                // The list name clashes with another list in the container, so the user is sent
                // back to the general page to change it.
                throw new ActionUserInputException(
                        "hosted.err",
                        new ActionError("hosted.err.listNameInUse"),
                        mapping.findForward("general"));
            }
            catch(ZXObjectStoreException | SQLException | ZXRemoteException ex)
            {
                // Storage, SQL and remote failures are not user errors; they are wrapped as an
                // internal server error.
                throw new InternalServerException("Error finishing subscriber list wizard", ex);
            }
            catch (ListContainer.RequiredListForSingleListModeNotFoundException e)
            {
                // The single-mode list vanished from its container; the user is sent to the
                // explorer with the deleted-list message.
                throw new ActionException("hosted.err", new ActionError(HostedListActionErrorType.LIST_DELETED.mErrorKey), mapping.findForward("explorer"));
            }
            catch(ZXSwitchRevertableHLLToStandardRequiresConfirmationException ex)
            {
                // Only handleSaveExistingList declares this exception, so savedList is always set
                // when it is caught and its name can fill the message.
                throw new ActionUserInputException(
                    "hosted.err", new ActionError("hosted.err.switchListToStandardRequiresConfirmation", savedList.getmName()));
            }
        }
    }

    /**
     * Reports every name and display name of a column to be moved out that is already used by another list
     * of the container.
     */
    protected void validateNamesOfMovedColumnsNotUsedByList(
            HostedListForm hlform,
            ListContainer container,
            HostedListBase list,
            ActionForward errorForward)
            throws
            InternalServerException,
            ActionUserInputException
    {
        // With no columns to move out, nothing is checked and the method returns normally.
        Vector<UserColumnMoveInfo> columnsToMoveOut = hlform.getColumnsToMoveOut();
        if (columnsToMoveOut != null && !columnsToMoveOut.isEmpty())
        {
            // The sets are created only on the first clash, so null means no clash. TreeSet also
            // sorts the names and keeps one copy of a name that clashes with several lists.
            TreeSet<String> namesInUse = null;
            TreeSet<String> displayNamesInUse = null;
            // Checks every other list in the container against every moved column; the cost grows
            // with lists × moved columns × columns per list.
            Iterator<?> hostedLists = container.getHostedLists();
            while (hostedLists.hasNext())
            {
                HostedListBase otherList = (HostedListBase) hostedLists.next();
                // Identity comparison skips only the list being edited itself.
                if (otherList == list)
                {
                    continue;
                }
                UserColumns otherColumns = otherList.getmUserColumns();
                for (UserColumnMoveInfo moveInfo : columnsToMoveOut)
                {
                    UserColumnDefinition movedColumn = moveInfo.mColumnToMove;
                    // sizeOfAll and getFromAll cover every column of the other list, not just a
                    // subset.
                    for (int i = 0; i < otherColumns.sizeOfAll(); i++)
                    {
                        UserColumnDefinition otherColumn = otherColumns.getFromAll(i);
                        // The comparison ignores case, so a moved column "Email" clashes with
                        // another list's "EMAIL". Names and display names are checked separately,
                        // so one column can add an entry to both sets.
                        if (movedColumn.getmName().equalsIgnoreCase(otherColumn.getmName()))
                        {
                            if (namesInUse == null)
                            {
                                namesInUse = new TreeSet<>();
                            }
                            namesInUse.add(movedColumn.getmName());
                        }
                        if (movedColumn.getmDisplayName().equalsIgnoreCase(otherColumn.getmDisplayName()))
                        {
                            if (displayNamesInUse == null)
                            {
                                displayNamesInUse = new TreeSet<>();
                            }
                            displayNamesInUse.add(movedColumn.getmDisplayName());
                        }
                    }
                }
            }

            // All clashes are collected into one ActionErrors, name errors first and then
            // display-name errors. The user sees every conflict at once instead of one per
            // attempt.
            ActionErrors errors = null;
            if (namesInUse != null)
            {
                errors = new ActionErrors();
                for (String name : namesInUse)
                {
                    errors.add("errors", new ActionError("hosted.err.columnNamesOfMovedFieldsInUseByList", name));
                }
            }
            if (displayNamesInUse != null)
            {
                if (errors == null)
                {
                    errors = new ActionErrors();
                }
                for (String displayName : displayNamesInUse)
                {
                    errors.add("errors", new ActionError("hosted.err.columnDisplayNamesOfMovedFieldsInUseByList", displayName));
                }
            }
            if (errors != null)
            {
                // Thrown only if at least one clash was found; it uses the caller's forward.
                throw new ActionUserInputException("hosted.err", errors, errorForward);
            }
        }
    }

    /**
     * Returns the container from the session for a list in an existing container, otherwise creates and sets up
     * a new container for the list.
     */
    protected static ListContainer prepareListContainerForNewList(
            HostedListForm hlform,
            User owner,
            ActionMapping mapping,
            HttpSession session,
            boolean transferOption)
            throws
            InternalServerException,
            ActionException,
            ListContainer.HostedListNameAlreadyExistsInThisContainerException,
            InvalidUsageException
    {
        ListContainer container;
        // Existing container: taken from the session, checked and used as it is; nothing is
        // created.
        if (!hlform.isListInNewContainerOrStandaloneList())
        {
            container = (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
            // The container was deleted while the wizard ran, so the user is returned to the
            // explorer.
            if (!container.isCompletelyDefined())
            {
                throw new ActionException(
                        new ActionError("hosted.err.containerHasBeenDeleted"),
                        mapping.findForward("explorer"));
            }
            // Throws HostedListNameAlreadyExistsInThisContainerException if the form's name is
            // already taken in the container; null is passed for the second argument.
            container.validateHostedListName(hlform.getmName(), null);
        }
        else
        {
            LUIResources bundle = LUIMain.getBundle(session);
            if (hlform.getListContainerType() == HostedListForm.ListContainerType.NEW_DEFAULT)
            {
                // NEW_DEFAULT builds a default container for the owner from the session's
                // resources; every other type gets a bare container.
                container = ListContainer.createDefault(owner, bundle);
            }
            else
            {
                container = ListContainer.createListContainer();
            }
            // The new container is write-locked while the form's columns are prepared and its
            // settings are moved into it.
            try (Sync.Lock containerLock = Sync.getWriteLock(container))
            {
                // For columns defined by import, the form's columns are reset from the default
                // column set; otherwise defaults are only filled into the columns the user
                // defined.
                if (hlform.ismDefineColumnsByImport())
                {
                    hlform.initializeNewUserColumnsAndDependingSettings(UserColumns.getDefault(bundle));
                }
                else
                {
                    hlform.applyDefaultValuesToUserColumns();
                }
                // Settings are verified before anything is transferred, so a rejected form leaves
                // the container unchanged. transferOption is passed through to the transfer
                // unchanged.
                container.verifySettingsForSingleListDataset(hlform, owner, mapping);
                container.transferSettingsForFirstListInDataset(hlform, true, transferOption);

                // apply the user's preferred collaboration rights to the new container
                ListContainerCollaboration collaboration = new ListContainerCollaboration();
                // The user's preference maps collaborator user IDs to combined rights values, and
                // may be absent.
                Hashtable<Integer, Integer> defaultCollaboration = (Hashtable<Integer, Integer>) PreferencesUser.getFromSession(session)
                        .getDefaultEntry(PreferencesUser.Key.HOSTED__CONTAINER_COLLABORATION);
                if (defaultCollaboration != null)
                {
                    for (Integer userId : defaultCollaboration.keySet())
                    {
                        // Users that the user cache does not return are skipped, so their
                        // preference entries have no effect.
                        User collaborator = LUIMain.getUserCache().getUser(userId);
                        if (collaborator != null)
                        {
                            collaboration.setCombinedRights(collaborator, defaultCollaboration.get(userId).intValue());
                        }
                    }
                }
                // Applied even when no preference exists; the container then gets an empty
                // collaboration.
                container.updateCollaboration(collaboration);
            }
            catch (HostedObjectBase.HostedObjectIsBeingBackedUpException e)
            {
                // A backup in progress is treated as impossible for a container that has just been
                // built, so it becomes an Error.
                throw new Error(e);
            }
        }
        return container;
    }

    /**
     * Finds the list exactly as the start of enterFromLeft does: from the session container in
     * single-list mode, otherwise from the list session attribute, which may be null. A missing
     * single-mode list becomes the deleted-list error with the explorer forward.
     */
    protected static HostedListBase getListFromSession(HostedListForm hlform, HttpSession session, ActionMapping mapping)
            throws
            InternalServerException,
            ActionException
    {
        ListContainer listContainer = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
        if (hlform.isListInNewContainerOrStandaloneList() && listContainer != null)
        {
            try
            {
                return listContainer.getListForSingleListMode();
            }
            catch (ListContainer.RequiredListForSingleListModeNotFoundException e)
            {
                throw new ActionException("hosted.err", new ActionError(HostedListActionErrorType.LIST_DELETED.mErrorKey), mapping.findForward("explorer"));
            }
        }
        return (HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);
    }

    /**
     * Checks only lists that go into an existing container. verifyExists requires a completed
     * container and checks conversion for the list only. A deleted container uses the forward
     * carried by the exception; a container now closed for admin goes to the explorer.
     */
    protected static void validateContainerForNewList(HostedListForm hlform, HttpSession session, ActionMapping mapping)
            throws
            InternalServerException,
            ActionException,
            InvalidUsageException
    {
        if (!hlform.isListInNewContainerOrStandaloneList())
        {
            User owner = (User) session.getAttribute(User.SESSION_KEY);
            ListContainer container = (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
            try
            {
                HostedListActionBase.verifyExists(container, CompletionVerification.YES, ConversionVerification.LIST_ONLY, owner, mapping);
            }
            catch (HostedListActionBase.ListContainerHasBeenDeletedException e)
            {
                throw new ActionException(new ActionError("hosted.err.containerHasBeenDeleted"), e.mForward);
            }
            catch (HostedListActionBase.ListContainerNowClosedForAdminException e)
            {
                throw new ActionException(new ActionError("hosted.err.containerNowClosedForAdmin"), mapping.findForward("explorer"));
            }
        }
    }

    protected static void saveContainerForNewList(ListContainer container, HostedListForm hlform, User owner, HttpSession session)
            throws InternalServerException
    {
        // Checked before store, because it depends on the container's sequence number being still
        // unset, which marks a container that was never stored.
        boolean newContainer = hlform.isListInNewContainerOrStandaloneList() && container.getmSeqNo() == null;
        container.store(owner);
        if (newContainer)
        {
            // Only a container stored for the first time gets its tree, its cache entry, a create
            // entry in the change log and its selection-list registration.
            container.initTree();
            LUIMain.getListContainerCache().addEntryToCache(container, owner);
            LUIMain.sChangeLogger.logCreateHostedObject(container);
            // The fields taken from the form use their selection lists from now on, as a stored
            // container's fields do (ListContainer.beanToModelStrict).
            LUIMain.getSelectionListCache().registerColumnRefs(container.getmName(), container.getmSeqNo(), null, null, container.getmUserColumns(), null, owner);
        }
        // The session always holds the stored container afterwards, new or existing.
        session.setAttribute(ListContainer.SESSION_KEY, container);
    }

    /**
     * Applies the given adjustment to copies of the columns and their mapping and returns the conversion needed
     * to bring the target's table to the adjusted columns, or <code>null</code> if no conversion is needed.
     */
    @Nullable
    protected static HostedObjectTableConversion getSingleListConversion(
            HostedListBase list,
            HostedObjectBase target,
            UserColumns columns,
            PetrifiableVector<MappedUserColumnInfo> columnMapping,
            BiConsumer<UserColumns, PetrifiableVector<MappedUserColumnInfo>> adjustment)
    {
        // The adjustment works on copies, so the caller's columns and mapping stay unchanged
        // whatever is decided.
        UserColumns newColumns = (UserColumns) columns.clone();
        PetrifiableVector<MappedUserColumnInfo> newMapping = HostedObjectBaseForm.cloneColumnMapping(columnMapping);
        adjustment.accept(newColumns, newMapping);

        boolean columnAdded = false;
        for (int i = 0; i < newMapping.size(); i++)
        {
            // An original index of -1 marks a column that has no old counterpart, so its mere
            // presence forces a conversion.
            if (newMapping.elementAt(i).getmOriginalIndex() == -1)
            {
                columnAdded = true;
                break;
            }
        }

        // Order counts as changed when the count differs or when any entry is not at its original
        // position. For example, original indexes [0, 2, 1] differ at position 1, since 2 ≠ 1.
        boolean columnOrderChanged = newColumns.sizeOfAll() != newMapping.size();
        for (int i = 0; !columnOrderChanged && i < newMapping.size(); i++)
        {
            columnOrderChanged = i != newMapping.get(i).getmOriginalIndex();
        }

        // A conversion is needed if columns moved, were added, or differ from the target's columns
        // in attributes other than those ignored for structure changes.
        if (columnOrderChanged || columnAdded
                || !newColumns.equalsIgnoreAttributes(target.getmUserColumns(), COLUMN_STRUCTURE_CHANGE_IGNORE_ATTRIBUTES))
        {
            UserColumns oldColumns = target.getmUserColumns();
            // The adjusted copies are petrified before the conversion takes them.
            newColumns.petrify();
            newMapping.petrify();
            // A list target gets a list conversion, and a container target gets a container
            // conversion. Any other target type falls through to null, just like an unchanged one.
            if (target instanceof HostedListBase)
            {
                return new HostedObjectTableConversion(list, (HostedListBase) target, oldColumns, newColumns, newMapping, null, false);
            }
            if (target instanceof ListContainer)
            {
                return new HostedObjectTableConversion((ListContainer) target, oldColumns, newColumns, newMapping, null, false);
            }
        }
        return null;
    }

    /**
     * Checks whether the list defined by the form would be accepted before anything is stored.
     * @param savedList  List as it was in the session at the beginning of <code>enterFromLeft</code>;
     * <code>null</code> if the list is new.
     */
    public abstract void validateListWouldBeAccepted(
            ActionMapping mapping,
            HostedListForm hlform,
            HostedListBase savedList,
            User owner,
            HttpSession session)
            throws
            InternalServerException,
            ListContainer.HostedListNameAlreadyExistsInThisContainerException,
            ActionUserInputException,
            ActionException,
            ZXObjectStoreException,
            ZXRemoteException;

    /**
     * Called when {@link #enterFromLeft(WizardPage, WizardPage, WizardForm, ActionMapping, HttpSession, String, MultiCompletionReporter)} is called with a ListForm
     * that was originally not associated with a stored list, i.e. a new List is created and filled.
     *
     * @return  The new list that has just been stored.
     */
    protected abstract HostedListBase handleCreateNewList(
        HostedListForm hlform, User owner, HttpSession session, ActionMapping mapping)
        throws
        InternalServerException,
        ActionUserInputException,
        ActionException,
        InvalidUsageException,
        java.sql.SQLException,
        ZXObjectStoreException,
        ListContainer.HostedListNameAlreadyExistsInThisContainerException;

    /**
     * Called when {@link #enterFromLeft(WizardPage, WizardPage, WizardForm, ActionMapping, HttpSession, String, MultiCompletionReporter)} is called with a ListForm
     * that was loaded from an already existing list.
     */
    protected abstract void handleSaveExistingList(
            HostedListBase savedList, HostedListForm hlform, User owner, HttpSession session, ActionMapping mapping)
        throws
        InternalServerException,
        ActionUserInputException,
        ActionException,
        ZXObjectStoreException,
        java.sql.SQLException,
        InvalidUsageException,
        ZXSwitchRevertableHLLToStandardRequiresConfirmationException;

    /**
     * Holds the state of one save of an existing list. Subclasses fill in the list-kind hooks, and
     * save calls them in the order determineList, calculateTypeSpecificFlags,
     * determineConversionSteps and, only on a type change, cleanupAfterTypeChange.
     */
    protected abstract static class ExistingListSaver
    {

        /**
         * The list as loaded from the session; it is used as the source when the type changes.
         */
        protected HostedListBase mOriginalList;
        /**
         * The session's form; save writes confirmation flags and a refreshed timestamp to it so
         * that the user's next attempt sees them.
         */
        protected HostedListForm mOriginalListForm;
        protected ListContainer mContainer;
        /**
         * The list actually stored; determineList sets it, and it is a different object from
         * mOriginalList when the type changes.
         */
        protected HostedListBase mList;
        /**
         * The columns compared against: the container's columns joined with the list's in
         * single-list mode, otherwise the list's own columns.
         */
        protected UserColumns mListColumns;
        /**
         * A working clone of the session form; save strips fields from it in single-list mode.
         */
        protected HostedListForm mListForm;
        protected UserColumns mFormColumns;
        /**
         * For each new column, the index of its source in mListColumns.
         */
        protected PetrifiableVector<MappedUserColumnInfo> mColumnMapping;
        protected boolean mListTypeChanged;
        /**
         * Set in save when the column count differs or any column is no longer at its original
         * index.
         */
        protected boolean mColumnOrderChanged;
        protected boolean mColumnStructureChanged;
        protected boolean mLogColumnChange;
        /**
         * Not set in save itself. save reads this and mNeedToResetPageContentBuffer after storing
         * to decide on page layout and page content work.
         */
        protected boolean mNeedToMarkAsIncompatible;
        protected boolean mNeedToResetPageContentBuffer;
        protected HostedObjectTableConversion mListConversion;
        protected HostedObjectTableConversion mContainerConversion;
        protected HostedListservListSubscriberOptionsUpdater mSubscriberOptionsUpdater;
        protected HostedListNameIndexesUpdater mNameIndexesUpdater;
        /**
         * Started only after beanToModel, with the modification timestamp of the stored list.
         */
        protected SubscriberValuesRecalculationThread mSubscriberValuesRecalculationThread;
        protected MultiCompletionReporter mReporter;
        protected User mCurrentUser;
        protected HttpSession mSession;
        private ResourceBundle mBundle;
        protected ActionMapping mMapping;
        protected ListservListHeaderWrapper mListservListHeader;
        protected ListservListHeaderWrapper mModelHeader;

        /**
         * Determines the list to store and whether its type has changed.
         *
         * @throws InternalServerException
         */
        protected abstract void determineList() throws InternalServerException;

        /**
         * Will determine all consequences of changing the configuration of the list that are related to the list's
         * type.
         *
         * @throws InternalServerException
         */
        protected abstract void calculateTypeSpecificFlags() throws InternalServerException, ActionUserInputException;

        /**
         * Runs in save after the type-specific flags and before the type-change and name-index
         * handling. save then reads mListConversion, mContainerConversion and
         * mSubscriberOptionsUpdater. needTable is true when the new list has a table, or when the
         * type changes and the original had one.
         */
        protected abstract void determineConversionSteps(boolean needTable)
                throws InternalServerException, ActionException;

        /**
         * Cleans up after the type of the list has changed.
         *
         * @throws SQLException
         * @throws InternalServerException
         */
        protected abstract void cleanupAfterTypeChange() throws SQLException, InternalServerException;

        /**
         * The form is cloned so the stripping done during save never reaches the session form. The
         * reporter is read from the session, where the import flow and the progress pages put it.
         */
        protected ExistingListSaver(HostedListBase originalList, HostedListForm originalListForm, User owner, HttpSession session, ActionMapping mapping)
        {
            mOriginalList = originalList;
            mOriginalListForm = originalListForm;
            mCurrentUser = owner;
            mSession = session;
            mBundle = LUIMain.getBundle(mSession);
            mMapping = mapping;
            mContainer = mOriginalList.getListContainer();
            mListForm = mOriginalListForm.cloneForm();
            mReporter = (MultiCompletionReporter) mSession.getAttribute(ProgressReporter.SESSION_KEY);
        }

        /**
         * Stores the form into the list under a container write lock and updates the session, the
         * explorer tree and the page layouts. It then either completes the reporter at once or
         * starts a table conversion. Validation and listserv failures become user errors, and a
         * name change also renames the welcome e-mail job in single membership mode.
         */
        public void save()
                throws
                InternalServerException,
                InvalidUsageException,
                SQLException,
                ActionUserInputException,
                ActionException,
                ZXSwitchRevertableHLLToStandardRequiresConfirmationException
        {
            LUIMain.sLogger.logSessionActivity(mSession, mOriginalList, "Trying to store subscriber list definition.");

            // A case-sensitive comparison: a name that changes only in case counts as changed.
            boolean nameChanged = !mListForm.getmName().equals(mOriginalList.getmName());

            // The container lock is held through storing and the start of any conversion, so the
            // steps below see a consistent container.
            try (Sync.Lock containerLock = Sync.getWriteLock(mContainer))
            {
                mFormColumns = mListForm.getmUserColumns();
                // In single-list mode the form holds the container's columns and the list's
                // together, so the joined set is the one to compare with.
                mListColumns = mListForm.isListInNewContainerOrStandaloneList() ? HostedUtil.joinUserColumns(mOriginalList) : mOriginalList.getmUserColumns();

                determineList();

                // Switching a listserv list that can still revert to its imported original needs
                // confirmation. The first attempt sets the confirmation flag on the session form
                // and throws, and the next attempt then passes this check.
                if (mListTypeChanged && mOriginalList instanceof HostedListservList)
                {
                    HostedListservList hll = (HostedListservList) mOriginalList;
                    if(hll.isRevertToOriginalImportedClassicListservListPossible() && !mOriginalListForm.isConfirmSwitchToStandardList())
                    {
                        mOriginalListForm.setConfirmSwitchToStandardList(true);
                        throw new ZXSwitchRevertableHLLToStandardRequiresConfirmationException();
                    }
                }

                // The consent field is applied before defaults are filled in, and the mapping is
                // read only after both steps.
                mListForm.applyConsentFieldBeforeBeanToModel();
                mListForm.applyDefaultValuesToUserColumns();

                mColumnMapping = mListForm.getmUserColumnsMapping();

                mColumnOrderChanged = mListColumns.sizeOfAll() != mColumnMapping.size();
                for (int i = 0; !mColumnOrderChanged && i < mColumnMapping.size(); i++)
                {
                    mColumnOrderChanged = i != mColumnMapping.get(i).getmOriginalIndex();
                }
                // Structure and logging use different sets of ignored attributes, so a change can
                // need logging without counting as a structure change, or the other way round.
                mColumnStructureChanged = mColumnOrderChanged || !mFormColumns.equalsIgnoreAttributes(mListColumns, FinishPageBase.COLUMN_STRUCTURE_CHANGE_IGNORE_ATTRIBUTES);
                mLogColumnChange = mColumnOrderChanged || !mFormColumns.equalsIgnoreAttributes(mListColumns, FinishPageBase.LOG_COLUMN_CHANGE_IGNORE_ATTRIBUTES);

                calculateTypeSpecificFlags();
                // Runs after the subclass flags and before the conversion steps are chosen.
                FinishPageBase.prepareMappingTables(mListForm);

                // The original had a table and the type changes, so the new list must get one as
                // well.
                boolean needTable = (mListTypeChanged && mOriginalList.ismTableCreated()) || mList.ismTableCreated();

                boolean needCreateTable = mListTypeChanged && mOriginalList.ismTableCreated();

                determineConversionSteps(needTable);
                if (mListTypeChanged)
                {
                    // The original already has a table: a list in an existing container gets a
                    // conversion from the old list to the new one unless one was already chosen.
                    // With no table yet, the new list only defines its table wrapper.
                    if (mOriginalList.ismTableCreated())
                    {
                        if (!mListForm.isListInNewContainerOrStandaloneList() && mListConversion == null)
                        {
                            mListConversion = new HostedObjectTableConversion(mOriginalList, mList);
                        }
                    }
                    else
                    {
                        mList.defineTableWrapper();
                    }
                }

                // Name column indexes that differ from the stored list need an updater. In an
                // existing container it is attached to the list conversion, created if needed; in
                // single-list mode it goes to the single-list conversion later.
                if(needTable && !Arrays.equals(mListForm.getmNameColumnIndexes(), mList.getmNameColumnIndexes()))
                {
                    mNameIndexesUpdater = new HostedListNameIndexesUpdater(mListForm.getmNameColumnIndexes(), mList instanceof HostedListservList);
                    if(!mListForm.isListInNewContainerOrStandaloneList())
                    {
                        if (mListConversion == null)
                        {
                            mListConversion = new HostedObjectTableConversion(mOriginalList, mList);
                        }
                        mListConversion.setNameIndexesUpdater(mNameIndexesUpdater);
                    }
                }

				long modificationTimestamp = 0L;
                // The limit on listserv lists does not stop the save; the exception is kept here
                // and reported at the end.
                HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException maxListsException = null;

                try
                {

                    RunnableXA containerOperations = null;
                    // In single-list mode the container part of the form is stored through
                    // containerOperations, which is handed to beanToModel, and the list form keeps
                    // only the consent field.
                    if (mListForm.isListInNewContainerOrStandaloneList())
                    {
                        // the container settings are taken from a copy of the form without the consent field,
                        // the list form keeps only the consent field
                        final HostedListForm finalListForm = mListForm.cloneForm();
                        HostedListForm clone = finalListForm;
                        UserColumns cloneColumns = clone.getmUserColumns();
                        PetrifiableVector<MappedUserColumnInfo> cloneMapping = clone.getmUserColumnsMapping();
                        // The consent field is removed from the clone only, so the container never
                        // receives it.
                        UserColumns.removeConsentField(cloneColumns, cloneMapping);
                        // Verified now, before beanToModel, so a rejected container setting stops
                        // the save before anything is stored.
                        mContainer.verifySettingsForSingleListDataset(clone, mCurrentUser, mMapping);
                        containerOperations = () -> {
                            finalListForm.prepareUserColumnsForBeanToModelStrict();
                            // The second argument is true only when no container conversion is
                            // pending.
                            mContainer.transferSettingsForFirstListInDataset(finalListForm, mContainerConversion == null, false);
                            mContainer.store(mCurrentUser);
                        };

                        mListForm.removeNonConsentFields();
                    }

                    // listservWithTableInfluenced is true when the new list is a listserv list,
                    // its type changed and it needs a table.
                    boolean listservTypeChanged = mList instanceof HostedListservList && mListTypeChanged;
                    boolean listservWithTableInfluenced = listservTypeChanged && needTable;

                    // The list lock is taken while the container lock is held; other code that
                    // locks both must use the same order.
                    try(Sync.Lock lock = Sync.getWriteLock(mList))
                    {
                        // The fifth argument is true when any conversion, updater or table
                        // creation is pending. The log messages below call this case storing with
                        // the old user columns, before the conversion runs.
                        mList.beanToModel(
                            mListForm,
                            mContainer.getmUserColumns(),
                            mContainer.getmSeqNo(),
                            mCurrentUser,
                            mListConversion != null || mSubscriberOptionsUpdater != null || mNameIndexesUpdater != null || needCreateTable,
                            listservWithTableInfluenced,
                            containerOperations,
                            listservTypeChanged);
						// Read under the list lock; used for the recalculation thread that starts
						// after the store.
						modificationTimestamp =  mList.getmModificationTimestamp();
                    }
                    catch (ListservListHeaderParser.ZXIncompatibleListHeaderException e)
                    {
                        ActionErrors errors = new ActionErrors();
                        errors.add("errors", new ActionError("hosted/listservList.err.unableToRenameIncompatibleList"));
                        throw new ActionUserInputException("hosted.err", errors);
                    }
                    catch (ZXUnableToRenameWhileSubscribersExistException e)
                    {
                        ActionErrors errors = new ActionErrors();
                        errors.add("errors", new ActionError("hosted/listservList.err.unableToRenameWhileSubscribersExist"));
                        throw new ActionUserInputException("hosted.err", errors);
                    }
                    catch (ZXRenameOfRevertableHLLRequiresConfirmationException e)
                    {
                        // The flag on the session form lets the user confirm the rename on the
                        // next attempt.
                        mOriginalListForm.setConfirmRenameOfImportedHLL(true);
                        ActionErrors errors = new ActionErrors();
                        errors.add("errors", new ActionError("hosted/listservList.err.renameOfImportedHLLRequiresConfirmation", mBundle.getString("hosted/listservList/summary.caption.next")));
                        throw new ActionUserInputException("hosted.err", errors);
                    }
                }
                catch(HostedListservList.ListHasSubscribersButOwnerIsMissingException ex)
                {
                    throw new ActionUserInputException(
                            "hosted.err",
                            new ActionError(ex.mMessageKey),
                            mMapping.findForward(ListservListWizardAction.LIST_OPTIONS_PAGE.getLocalForwardName()));
                }
                catch(HostedListservList.ListHasSubscribersButModeratorIsMissingException ex)
                {
                    throw new ActionUserInputException(
                            "hosted.err",
                            new ActionError(ex.mMessageKey),
                            mMapping.findForward(ListservListWizardAction.POSTING_RESTRICTIONS_PAGE.getLocalForwardName()));
                }
                catch(ActionFormModelBase.ModelExternallyModifiedException ex)
                {
                    // The session form takes the newer stored timestamp, so a retry is compared
                    // against the version that is now stored.
                    mOriginalListForm.setmModificationTimestamp(mList.getmModificationTimestamp());
                    throw new ActionUserInputException("hosted.err", new ActionError(ex.getMessageKey()));
                }
                catch(HostedListservList.ZXListservCommunicationException ex)
                {
                    throw new ActionUserInputException("hosted.err", new ActionError(ex.getMessageKey()));
                }
                catch(ZXConflictingListFoundException ex)
                {
                    throw new ActionUserInputException(
                            "hosted.err",
                            new ActionError("hosted/listservList.err.listAlreadyExistsAtLISTSERV"),
                            mMapping.findForward("general"));
                }
                catch (ListservConnection.NoListservDefinedException ex)
                {
                    throw new ActionUserInputException("hosted.err", ex.getError());
                }
                catch (HostedObjectBase.HostedObjectIsBeingBackedUpException e)
                {
                    throw new ActionUserInputException("hosted.err", new ActionError(e.getMessageKey()));
                }
                catch (HostedUtil.ZXHostedObjectNotEditable e)
                {
                    // The list can no longer be edited because a subscriber joined during editing;
                    // the user goes to the explorer.
                    throw new ActionException("hosted.err", new ActionError("hosted.err.subscriberJoinedWhileEditingList"), mMapping.findForward("explorer"));
                }
                catch(HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException ex)
                {
					// The list itself is stored, so this is logged and notified, and the user gets
					// a stored-but-not-accepted message.
					LUIMain.sLogger.logAndNotify(mList, mCurrentUser, "Unable to transfer list header to LISTSERV: " + Util.getStackTrace(ex));
                    throw new ActionException("app.msg", new ActionError("app.err.listStoredButHeaderNotAcceptedByLISTSERV"), mMapping.findForward("explorer"));
                }
                catch (HostedListBase.ZXRequiredDataMissingException e)
                {
                    throw new InternalServerException("Unknown ZXRequiredDataMissingException", e);
                }
                catch(HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException ex)
                {
					// kept and reported once the list has been stored and converted
					maxListsException = ex;
                }
                if(mSubscriberValuesRecalculationThread != null)
                {
					// Started only after beanToModel, whatever its outcome, as long as save is
					// still running.
					mSubscriberValuesRecalculationThread.startAfterBeanToModel(modificationTimestamp);
                }

                /*
                 ******************************************************************************************************
                 * the list has been stored; what remains is the session state, the tree, page layouts and conversion
                 ******************************************************************************************************
                 */

                if (mListTypeChanged)
                {
                    // The new list object takes the place of the old one in the session and in the
                    // container, under the same sequence number. Session subscriber filters are
                    // dropped along with the old list.
                    mSession.setAttribute(HostedListBase.SESSION_KEY, mList);
                    SubscribersFilterCreateType.removeAllFiltersFromSession(mSession);
                    mContainer.replaceHostedList(mList.getmSeqNo(), mList);
                    cleanupAfterTypeChange();
                }

                // The container that the stored list reports is used for the tree and rename work.
                ListContainer listToUse = mList.getListContainer();
                if (mListTypeChanged || nameChanged)
                {
                    // Only a type or name change alters what the tree node shows, so the tree is
                    // updated only then.
                    TreeViewState tvstate = ExplorerTreeUtil.getTreeViewFromSession(mSession);
                    ExplorerTree tree = (ExplorerTree) tvstate.getmTree();
                    // The tree is shared, so updates and resort marks happen while it is held.
                    synchronized (tree)
                    {
                        TreeViewState.SelectedNode selectedNode = tvstate.getmSelectedNode();
                        ((HostedListBaseTreeNodeContent) selectedNode.getmNodeContent()).update(mList);

                        try
                        {
                            // In single membership mode the dataset node takes the list's display
                            // name, so the container is renamed and its parent is updated and
                            // marked for resorting.
                            if (listToUse.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
                            {
                                String parentSeqNo = tree.getParentSeqNo(selectedNode.getmNodeSeqNo());
                                TreeViewNodeContent parentContent = tree.getNodeContent(parentSeqNo);
                                listToUse.renameTo(mList.getDisplayName());
                                ((DatasetTreeAnchorNodeContent) parentContent).update(listToUse);
                                tree.setMustResortNodeAndSiblings(parentSeqNo);
                            }

                            tree.setMustResortNodeAndSiblings(selectedNode.getmNodeSeqNo());
                        }
                        catch (TreeViewTree.NodeNotFoundException e)
                        {
                            // nodes missing from the tree are left as they are
                        }

                        // Stores the container after the possible rename, still inside the tree
                        // lock.
                        mContainer.store(mCurrentUser);
                    }
                }

                // The page content buffer is reset whenever mNeedToResetPageContentBuffer is set,
                // whatever else changed.
                if (mNeedToResetPageContentBuffer)
                {
                    mContainer.resetPageBlockContent();
                    LUIMain.sLogger.logSessionActivity(
                        mSession,
                        mList,
                        "Subscriber list changed, content buffer reset");

                }

                if (mNeedToMarkAsIncompatible)
                {
                    if (mContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE)
                    {
                        // Single or Dataset SINGLE list mode
                        MemberAreaLayoutCustomization pageLayoutCustomization = mContainer.getmMemberAreaCustomization();
                        if (pageLayoutCustomization != null)
                        {
                            // Layouts are prepared for the list-field change against both default
                            // layout versions. The container is stored only when at least one page
                            // was prepared.
                            int prepared = pageLayoutCustomization.preparePagesToAdaptStructureChange(
                                HostedObjectChangeType.LIST_FIELDS_CHANGED,
                                false,
                                mContainer.getDefaultLayoutVersion(true),
                                mContainer.getDefaultLayoutVersion(false));
                            if (prepared > 0)
                            {
                                LUIMain.sLogger.logSessionActivity(
                                    mSession,
                                    mList,
                                    "Subscriber list changed, " + "prepared " + prepared + " dataset single list mode subscriber page layouts to adapt to changes");
                                mContainer.store(mCurrentUser);
                            }
                        }
                    }
                    else
                    {
                        // Dataset MULTI list mode
                        if (mList.getmListPagesLayout() != null)
                        {
                            // In multiple mode the layouts belong to the list, so the list is
                            // stored again with its container's sequence number and columns.
                            int prepared = mList.getmListPagesLayout().preparePagesToAdaptStructureChange(
                                HostedObjectChangeType.LIST_FIELDS_CHANGED,
                                false,
                                mContainer.getDefaultLayoutVersion(true),
                                mContainer.getDefaultLayoutVersion(false));
                            if (prepared > 0)
                            {
                                LUIMain.sLogger.logSessionActivity(
                                    mSession,
                                    mList,
                                    "Subscriber list changed, " + "prepared " + prepared + " subscriber page layouts to adapt to changes");
                                mList.store(mCurrentUser, listToUse.getmSeqNo(), listToUse.getmUserColumns());
                            }
                        }
                    }
                }

                // Nothing to convert: the save is complete, so the reporter is closed and marked
                // complete here. Otherwise the conversion started below takes over.
                if (mListConversion == null && mContainerConversion == null && mSubscriberOptionsUpdater == null && mNameIndexesUpdater == null && !needCreateTable)
                {
                    LUIMain.sLogger.logSessionActivity(mSession, mList, "Subscriber list stored successfully");

                    // The change is logged only if columns changed under the logging rules, or if
                    // the name in the form differs from the original list's name.
                    if(mLogColumnChange || nameChanged)
                    {
                        LUIMain.sChangeLogger.logSaveHostedObject(mList, mLogColumnChange);
                    }

                    mReporter.doneAddingReporters(LUIMain.getBundle(mSession));
                    mReporter.setInternalComplete();
                }
                else
                {
                    // With a conversion pending, the stored list still has its old columns until
                    // the conversion runs.
                    LUIMain.sLogger.logSessionActivity(
                        mSession,
                        mList,
                        "Subscriber list stored successfully with old user columns, applying conversion to new columns now");
                    // The main DB connection is closed when the conversion call returns; a failure
                    // to open it or to start the conversion becomes an internal error.
                    try (Connection con = LUIMain.getMainDBConnection())
                    {
                        // Single-list mode hands the container conversion, the option and
                        // name-index updaters and the consent field to the single-list conversion.
                        if (mListForm.isListInNewContainerOrStandaloneList())
                        {
                            TableConverterV2.doSingleListConversion(
                                mContainer,
                                mContainerConversion,
                                mSubscriberOptionsUpdater,
                                mNameIndexesUpdater,
                                mListForm.getConsentField(),
                                mReporter,
                                mOriginalList,
                                mList,
                                con,
                                mBundle,
                                mSession);
                        }
                        else
                        {
                            // In an existing container, a conversion is started only when a list
                            // conversion exists; the container conversion goes with it.
                            if (mListConversion != null)
                            {
                                TableConverterV2.doListConversion(mList, mContainerConversion, mListConversion, mReporter, mBundle, mSession);
                            }
                        }
                    }
                    catch (SQLException e)
                    {
                        throw new InternalServerException("Unable to initiate conversion", e);
                    }
                }

				// Reported only after the list is stored and any conversion is started. The user
				// still gets the stored-but-not-accepted message and goes to the explorer.
				if(maxListsException != null)
				{
					LUIMain.sLogger.logAndNotify(mList, mCurrentUser, "Unable to transfer list header to LISTSERV: " + Util.getStackTrace(maxListsException), (ActivityBacklog) mSession.getAttribute(SessionActivityBacklog.SESSION_KEY));
					throw new ActionException("app.msg", new ActionError("app.err.listStoredButHeaderNotAcceptedByLISTSERV"), mMapping.findForward("explorer"));
				}
            }

            // A save without a name change ends here.
            if (!nameChanged)
            {
                return;
            }

            // In single membership mode the welcome e-mail job follows the renamed dataset, if
            // such a job exists.
            if (mContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
            {
                mContainer.renameWelcomeEmailJobIfExists(LUIMain.getBundle(mSession));
            }

            return;
        }

    }

}
