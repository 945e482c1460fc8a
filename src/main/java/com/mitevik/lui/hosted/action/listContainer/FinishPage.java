/*
 * Completes the list container wizard by writing the edited form back into the container in the
 * session. It first re-checks the container name, and whether the container still exists, while
 * holding the multi-container lock. It then compares the form's columns with the container's
 * current columns to decide which follow-up work is needed, and stores the form into the model
 * under the container's write lock. The progress reporter is either completed directly or handed
 * to TableConverterV2 for container and list table conversions. Afterwards it resets the page
 * buffer, prepares affected layouts, renames welcome mail jobs and refreshes the explorer tree,
 * then returns the superclass's navigation target.
 */
package com.mitevik.lui.hosted.action.listContainer;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.FinishPageBase;
import com.mitevik.lui.hosted.form.ListContainerForm;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.HostedObjectChangeType;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SubscriberValuesRecalculationThread;
import com.mitevik.lui.hosted.model.TableConverterV2;
import com.mitevik.lui.hosted.model.it019.HostedObjectTableConversion;
import com.mitevik.lui.hosted.model.it019.MappedUserColumnInfo;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnMoveInfo;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class FinishPage
    extends FinishPageBase
{
    public FinishPage()
    {
        super("explorer");
    }

    @Override
    public String getModelSessionKey()
    {
        return ListContainer.SESSION_KEY;
    }


    /**
     * Both checks run inside the lock, so the container cannot vanish between the deletion check
     * and the superclass's own checks. A name error sends the user to the "general" forward. An
     * externally deleted container sends them to "summary".
     */
    @Override
    public void handleExternalChanges(WizardPage pOldPage, WizardPage pNextPage,
        WizardForm pForm, ActionMapping pMapping, HttpSession pSession)
        throws ActionUserInputException, ActionException, InternalServerException, ZXObjectStoreException, InvalidUsageException
    {
        ListContainer container = (ListContainer) pSession.getAttribute(ListContainer.SESSION_KEY);
        ListContainerForm containerForm = (ListContainerForm)pForm;

        //lock the ListContainerCache so the container cannot be deleted while we're checking it
        CacheScope scope = (CacheScope)pSession.getAttribute(User.SESSION_KEY);
        try(Sync.Lock lock = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, scope))
        {
            ActionErrors errs = containerForm.validateContainerName(pSession);
            if (!errs.empty())
            {
                throw new ActionUserInputException("hosted.err", errs, pMapping.findForward("general"));
            }
            //before we do the rest, check if the container has been deleted externally
            if (container != null && LUIMain.getListContainerCache().isEntryDeleted(scope, container))
            {
                if (containerForm.isEditRestricted())
                {
                    //recreate the form on basis of the restricted one to preserve restricted values
                    ListContainerForm copy = new ListContainerForm(containerForm);
                    copy.setmTableCreated(false);
                    //use modified clone of form
                    pSession.setAttribute("listContainerForm", copy);
                }
                // Once the container is removed from the session, doCancel goes straight to the
                // explorer and finishWizard navigates without taking locks.
                pSession.removeAttribute(ListContainer.SESSION_KEY);
                throw new ActionUserInputException("hosted.err", new ActionError("hosted.err.containerDeletedExternally"),
                    pMapping.findForward("summary"));
            }
            //let superclass do the rest
            super.handleExternalChanges(pOldPage, pNextPage, pForm, pMapping, pSession);
        }
    }

    /**
     * Reads the container from the session without a null check, so a container must be present.
     * Every change flag is computed before beanToModel, because after the model update the
     * container holds the form's values and each comparison would report no change.
     */
    @Override
    public WizardNavigationTarget enterFromLeft(WizardPage pOldPage, WizardPage pNextPage,
        WizardForm pForm, ActionMapping pMapping, HttpSession pSession, String pSubmittedPage,
        MultiCompletionReporter pNavigationReporter)
        throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException
    {
        ListContainer container = (ListContainer) pSession.getAttribute(ListContainer.SESSION_KEY);
        ListContainerForm containerForm = (ListContainerForm)pForm;
        User user = (User) pSession.getAttribute(User.SESSION_KEY);

        try(Gatekeeper gk = LUIMain.GATEKEEPER.enter())
        {
            //if the internal container name has been changed, welcome mail jobs need renaming
            boolean containerNameChanged = !containerForm.getmName().equals(container.getmName());

            // Throws before anything is modified, so a name clash leaves the container and the
            // session form untouched.
            validateColumnNamesNotUsedByList(containerForm, container, pMapping);

            //fill in default values for derived fields when storing
            containerForm.applyDefaultValuesToUserColumns();

            //now let's see if the table column structure has changed...
            //the column mapping needs to be taken into consideration as well
            UserColumns columns = containerForm.getmUserColumns();
            preparePredefinedFields(pSession, columns, containerForm.getCharset());

            HostedObjectTableConversion tableConversion = null;

            UserColumns containerUserColumns = container.getmUserColumns();
            PetrifiableVector mapping = containerForm.getmUserColumnsMapping();
            // Any difference in column count is a change. Otherwise each mapping entry must keep
            // its original position. For example, with three columns and original indexes 0, 2, 1,
            // the check at t = 1 finds 2 != 1 and the loop stops.
            boolean mappingChanged = (containerUserColumns.sizeOfAll() != mapping.size());
            for(int t = 0; !mappingChanged && t < mapping.size(); t++)
            {
                MappedUserColumnInfo info = (MappedUserColumnInfo)mapping.get(t);
                mappingChanged = (t != info.getmOriginalIndex());
            }
            // Each of the four column comparisons ignores its own attribute set. One edit can
            // therefore require a log file type rebuild or a page buffer reset without needing a
            // table conversion.
            boolean structHasChanged = mappingChanged || !columns.equalsIgnoreAttributes(containerUserColumns, COLUMN_STRUCTURE_CHANGE_IGNORE_ATTRIBUTES);

            //the log file type needs to be recreated if the columns changed in any other way than the ignored attributes
            //or if the mapping has changed - even if only the order has been changed!
            boolean needToRecreateLogFileType = mappingChanged || !columns.equalsIgnoreAttributes(containerUserColumns, LOG_COLUMN_CHANGE_IGNORE_ATTRIBUTES);

            //check whether layouts using data from the changed columns must be marked as no longer compatible
            boolean markListsAsIncompatible = isNeedToMarkAsIncompatible(containerUserColumns, columns, mapping, structHasChanged);
            //page buffer needs to be reset if the columns changed beyond the ignored attributes:
            boolean pageBufferNeedsReset = mappingChanged;
            pageBufferNeedsReset = pageBufferNeedsReset || !columns.equalsIgnoreAttributes(containerUserColumns, PAGE_BUFFER_RESET_IGNORE_ATTRIBUTES);
            //or these other columns
            pageBufferNeedsReset = pageBufferNeedsReset || !containerForm.getmName().equals(container.getmName());
            pageBufferNeedsReset = pageBufferNeedsReset || !containerForm.getmPublicDescription().equals(container.getmPublicDescription());
            //or these other columns
            pageBufferNeedsReset = pageBufferNeedsReset || !containerForm.getmUserColumns().equals(containerUserColumns);

            //a renamed container is also written to the change log
            boolean containerNameDiffers = !Util.areObjectsEqual(containerForm.getmName(), container.getmName());

            //if the name columns changed, the depending lists need converting
            int[] oldIndexes = container.getmNameColumnIndexes();
            boolean nameColumnIndexesChanged = !Util.areObjectsEqual(containerForm.getmNameColumnIndexes(), oldIndexes);

            prepareMappingTables(containerForm);

            //prepare subscriber values recalc thread:
            SubscriberValuesRecalculationThread subscriberValuesRecalcThread = null;
            // A null vector means no columns are moved out. It selects between the two conversion
            // calls further down.
            Vector columnsToMoveOut = containerForm.getColumnsToMoveOut();
            // Only a container whose table already exists gets a conversion or a recalculation.
            // Otherwise tableConversion stays null and the store takes the no-conversion branch.
            if (container.ismTableCreated())
            {
                if (structHasChanged)
                {
                    pNavigationReporter.setDescriptionResourceKey("hosted/listContainer.msg.savingContainerSettingsAndConvertingTable");
                    // Built before the model update, so it is given the old column set, the new
                    // columns and the mapping. beanToModel is told through its last argument that
                    // a conversion will follow.
                    tableConversion = new HostedObjectTableConversion(container, containerUserColumns, columns, mapping, columnsToMoveOut, false);
                }
                else if (!columns.equalsIgnoreAttributes(containerUserColumns, DERIVED_FIELD_RECALC_IGNORE_ATTRIBUTES))
                {
                    // A recalculation is only prepared when the structure is unchanged but
                    // derived-field attributes differ. It is registered now and started after the
                    // store.
                    subscriberValuesRecalcThread = new SubscriberValuesRecalculationThread(container);
                    subscriberValuesRecalcThread.register(true); //start it when bean to model is complete
                }
            }

            try
            {
                long modTime = 0L;
                // The timestamp is read under the same write lock as the update, so it is the
                // timestamp of this store.
                try (Sync.Lock cl = Sync.getWriteLock(container))
                {
                    //store back to the session Object:
                    container.beanToModel(containerForm, user, tableConversion != null);

                    //now get the modification timestamp to pass to the recalculation thread
                    modTime = container.getmModificationTimestamp();
                }

                // The registered thread is started only when beanToModel returned normally. On any
                // of the exceptions below it is never started.
                if (subscriberValuesRecalcThread != null)
                {
                    subscriberValuesRecalcThread.startAfterBeanToModel(modTime);
                }
            }
            catch(ActionFormModelBase.ModelExternallyModifiedException e)
            {
                throw new ActionUserInputException("hosted/editListContainer.err", new ActionError(e.getMessageKey()));
            }
            catch(HostedObjectBase.HostedObjectIsBeingBackedUpException e)
            {
                throw new ActionUserInputException("hosted/editListContainer.err", new ActionError(e.getMessageKey()));
            }
            catch (HostedUtil.ZXHostedObjectNotEditable e)
            {
                throw new ActionException("hosted/editListContainer.err", new ActionError("hosted/listContainer.err.containerNotEditable"),
                    pMapping.findForward("explorer"));
            }

            //we made it!
            pSession.removeAttribute("listContainerForm"); //delete buffered change data

            LUIResources resources = LUIMain.getBundle(pSession);

            // Without a table conversion the reporter is finished here, or it is passed to the
            // depending-list conversion when the name column indexes changed.
            if (tableConversion == null)
            {
                //log a nice message
                LUIMain.sLogger.logSessionActivity(pSession, container, "List container stored successfully");

                if (needToRecreateLogFileType || containerNameDiffers)
                {
                    LUIMain.sChangeLogger.logSaveContainer(container, needToRecreateLogFileType);
                }
                if (!nameColumnIndexesChanged)
                {
                    // All reporters are declared added before the reporter is marked internally
                    // complete.
                    pNavigationReporter.doneAddingReporters(resources);
                    //there is no table conversions to wait for
                    pNavigationReporter.setInternalComplete();
                }
                else
                {
                    TableConverterV2.doDependingListConversionsForNameIndexChange(container, pNavigationReporter, resources, containerForm.getmNameColumnIndexes());
                }
            }
            else
            {
                //create a log entry that the store is complete and the table conversion still remains to be done
                LUIMain.sLogger.logSessionActivity(pSession, container,
                    "List container stored successfully with old user columns, applying conversion to new user columns now");
                // Lists that receive moved-out columns need their own table conversions, which are
                // handed over together with the container conversion.
                if (columnsToMoveOut != null)
                {
                    //prepare the list table conversions for the lists receiving moved fields:
                    TreeMap conversions = new TreeMap();
                    Iterator theLists = container.getHostedLists();
                    while(theLists.hasNext())
                    {
                        HostedListBase list = (HostedListBase)theLists.next();
                        // Lists that are not completely defined get no conversion.
                        if (!list.isCompletelyDefined())
                        {
                            continue;
                        }
                        //container columns followed by the list's columns
                        UserColumns empty = (UserColumns)container.getmUserColumns().clone();
                        int numCols = empty.sizeOfAll();
                        UserColumns oldListUserColumns = (UserColumns)list.getmUserColumns().clone();
                        empty.addAll(oldListUserColumns);
                        //create a mapping from the list table to the mixed table:
                        UserColumns newListUserColumns = (UserColumns)empty.clone();
                        // Starts as an identity mapping: entry t keeps original index t for every
                        // combined column.
                        PetrifiableVector tableMapping = new PetrifiableVector(MappedUserColumnInfo.class);
                        for(int t = 0; t < newListUserColumns.sizeOfAll(); t++)
                        {
                            UserColumnDefinition ucd = newListUserColumns.getFromAll(t);
                            tableMapping.add(new MappedUserColumnInfo(t, ucd.getmType()));
                        }
                        boolean needConversion = false;
                        // Walking from the end and always inserting at the same position keeps the
                        // original order. With container columns c0..c2 (numCols = 3), list
                        // columns A and B, and moved columns X then Y, Y is inserted first and X
                        // after it. The result is old list columns X,Y,A,B and new combined
                        // columns c0,c1,c2,X,Y,A,B. The inserted mapping entries carry no original
                        // index.
                        for (int t = 0; t < columnsToMoveOut.size(); t++)
                        {
                            UserColumnMoveInfo umci = (UserColumnMoveInfo)columnsToMoveOut.get(columnsToMoveOut.size() - 1 - t); //access from the end of the list
                            if (umci.mHostedListsToReceiveColumn.contains(list.getmSeqNo()))
                            {
                                UserColumnDefinition ucd = (UserColumnDefinition)umci.mColumnToMove.clone(); //a copy to mutate
                                oldListUserColumns.insertElementForEdit(ucd, 0);
                                oldListUserColumns.applyEditBuffer();
                                newListUserColumns.insertElementForEdit(ucd, numCols);
                                newListUserColumns.applyEditBuffer();
                                tableMapping.insertElementAt(new MappedUserColumnInfo(ucd.getmType()), numCols);
                                needConversion = true;
                            }
                        }
                        // A list receiving none of the moved columns gets no conversion entry.
                        if (needConversion)
                        {
                            HostedObjectTableConversion listConv = new HostedObjectTableConversion(list, list, empty, oldListUserColumns,
                                newListUserColumns, tableMapping, numCols, numCols, null, false);
                            // Keyed by list sequence number, so the sorted map orders the list
                            // conversions by that number.
                            conversions.put(list.getmSeqNo(), listConv);
                        }
                    }
                    TableConverterV2.doListConversionsBeforeContainerConversion(container, conversions, tableConversion, pNavigationReporter, resources, pSession);
                }
                else
                {
                    TableConverterV2.doContainerConversionAndDependingListConversions(container, tableConversion, pNavigationReporter, resources, pSession);
                }
            }

            // Runs on both branches, whether or not a table conversion was started.
            if (pageBufferNeedsReset)
            {
                container.resetPageBlockContent();
                LUIMain.sLogger.logSessionActivity(pSession, container, "List container changed, content buffer reset");
            }

            // When only derived attributes changed and the structure did not, the change vector
            // passed to the layouts stays empty.
            if (markListsAsIncompatible)
            {
                Vector changesAsv = new Vector();
                if (structHasChanged)
                {
                    changesAsv.add(HostedObjectChangeType.CONTAINER_FIELDS_CHANGED);
                }
                //go through member area layout customizations
                MemberAreaLayoutCustomization macust = container.getmMemberAreaCustomization();
                int numMemberPagesNeedingChange = 0;
                int numMemberTemplatesNeedingChange = 0;
                if (macust != null)
                {
                    //container pages
                    numMemberPagesNeedingChange = macust.preparePagesToAdaptStructureChanges(changesAsv, container.getDefaultLayoutVersion(true),
                        container.getDefaultLayoutVersion(false));
                    //container templates
                    numMemberTemplatesNeedingChange = macust.prepareTemplatesToAdaptStructureChanges(changesAsv);
                }
                //list pages
                Iterator it = container.getHostedLists();
                while(it.hasNext())
                {
                    HostedListBase list = (HostedListBase)it.next();
                    HostedListLayoutCustomization listCust = list.getmListPagesLayout();
                    if (listCust != null)
                    {
                        int pages = listCust.preparePagesToAdaptStructureChanges(changesAsv, container.getDefaultLayoutVersion(true), container.getDefaultLayoutVersion(false));
                        if (pages > 0)
                        {
                            // List page counts are added to the member page count, which is why
                            // the log message below speaks of member area and/or list page
                            // layouts.
                            numMemberPagesNeedingChange += pages;
                            // Each list with prepared pages is stored at once, using the column
                            // set read from the container before the model update.
                            list.store(user, container.getmSeqNo(), containerUserColumns); //save the prepared layouts
                        }
                    }
                }
                //save changes
                if (numMemberPagesNeedingChange > 0 || numMemberTemplatesNeedingChange > 0)
                {
                    if (numMemberPagesNeedingChange > 0)
                    {
                        LUIMain.sLogger.logSessionActivity(pSession, container, "List container changed, prepared " + numMemberPagesNeedingChange + " member area and/or list page layouts to adapt to changes");
                    }
                    if (numMemberTemplatesNeedingChange > 0)
                    {
                        LUIMain.sLogger.logSessionActivity(pSession, container, "List container changed, prepared " + numMemberTemplatesNeedingChange + " templates to adapt to changes");
                    }
                    // The container itself is stored only if its own or a list's pages, or its
                    // templates, were prepared.
                    container.store(user); //save the prepared layouts
                }
            }

            // Uses the flag computed before beanToModel. A comparison made now would always find
            // the names equal.
            if (containerNameChanged)
            {
                //rename any welcome mails using the auto generated name that now may be invalid
                container.renameWelcomeEmailJobIfExists(resources);
            }

            //make sure the changes are reflected in the tree as well
            ExplorerTreeViewState tree = ExplorerTreeUtil.getTreeViewFromSession(pSession);
            // A missing tree node is ignored at both levels. The store has already succeeded, so a
            // tree that cannot be updated does not fail the finish.
            try
            {
                //select the node
                DatasetTreeAnchorNodeContent anchorContent = new DatasetTreeAnchorNodeContent(container);
                TreeViewState.SelectedNode anchorNode = tree.selectNode(anchorContent);
                // The selected node's own content object is updated, not the temporary one used
                // for the lookup.
                anchorContent = (DatasetTreeAnchorNodeContent)anchorNode.getmNodeContent();
                anchorContent.update(container);
                try
                {
                    tree.getmTree().setMustResortNodeAndSiblings(tree.getmSelectedNode().getmNodeSeqNo());
                }
                catch(TreeViewTree.NodeNotFoundException ex)
                {
                }
            }
            catch(TreeViewTree.NodeNotFoundException ex)
            {
            }
            return super.enterFromLeft(pOldPage, pNextPage, pForm, pMapping, pSession, pSubmittedPage, pNavigationReporter);
        }
        catch (ZXObjectStoreException e)
        {
            // An object store failure anywhere in the gatekeeper block, including the layout and
            // list stores, is reported as an internal server error.
            throw new InternalServerException("Error finishing subscriber list wizard", e);
        }
    }

    /**
     * Checks every new container column against every column of each hosted list, comparing names
     * and display names separately and ignoring case. For example, container column "Email" and
     * list column "email" clash by name. Each clash goes into a sorted set, so it is reported
     * once, and all errors are thrown together with a forward to the profile fields page.
     */
    private void validateColumnNamesNotUsedByList(ListContainerForm containerForm, ListContainer container, ActionMapping pMapping)
        throws InternalServerException, ActionUserInputException
    {
        TreeSet usedNames = null;
        TreeSet usedDisplayNames = null;

        UserColumns newColumns = containerForm.getmUserColumns();
        Iterator lists = container.getHostedLists();
        while(lists.hasNext())
        {
            UserColumns listColumns = ((HostedListBase)lists.next()).getmUserColumns();
            for (int t = 0; t < newColumns.sizeOfAll(); t++)
            {
                UserColumnDefinition newColumn = newColumns.getFromAll(t);
                for (int u = 0; u < listColumns.sizeOfAll(); u++)
                {
                    UserColumnDefinition listColumn = listColumns.getFromAll(u);
                    if (newColumn.getmName().equalsIgnoreCase(listColumn.getmName()))
                    {
                        // The sets are created lazily, so a null set means no clash of that kind
                        // was found.
                        if (usedNames == null)
                        {
                            usedNames = new TreeSet();
                        }
                        usedNames.add(newColumn.getmName());
                    }
                    if (newColumn.getmDisplayName().equalsIgnoreCase(listColumn.getmDisplayName()))
                    {
                        if (usedDisplayNames == null)
                        {
                            usedDisplayNames = new TreeSet();
                        }
                        usedDisplayNames.add(newColumn.getmDisplayName());
                    }
                }
            }
        }

        ActionErrors errs = null;
        if (usedNames != null)
        {
            errs = new ActionErrors();
            Iterator colNames = usedNames.iterator();
            while(colNames.hasNext())
            {
                String colName = (String)colNames.next();
                errs.add("errors", new ActionError("hosted/listContainer.err.columnNamesInUseByList", colName));
            }
        }

        if (usedDisplayNames != null)
        {
            if (errs == null)
            {
                errs = new ActionErrors();
            }
            Iterator colNames = usedDisplayNames.iterator();
            while(colNames.hasNext())
            {
                String colDisplayName = (String)colNames.next();
                errs.add("errors", new ActionError("hosted/listContainer.err.columnDisplayNamesInUseByList", colDisplayName));
            }
        }

        if (errs != null)
        {
            throw new ActionUserInputException("hosted.err", errs, pMapping.findForward(ListContainerWizardAction.PROFILE_FIELDS_PAGE.getmName()));
        }
    }
}
