/*
 * Handles administrator requests about recipient repositories, meaning the list containers
 * (datasets), hosted lists and selection lists (lookup tables) that belong to one user or group
 * scope. performAction first requires an admin user in the session. It then either seeds a fresh
 * form for a repository or dispatches on which request parameter is present, and calls private
 * handlers that change the owner or delete entries while inside the global gatekeeper and holding
 * object locks. The form carries state from one request to the next: the selected container,
 * hosted list and selection list sequence numbers, plus the archive location being edited and its
 * previous value. Each branch yields a forward name; when none is chosen, one is derived from the
 * servlet path, and a repository page with no lookup tables and no containers falls back to the
 * repository list.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hosted.form.RecipientRepositoryForm;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.RecipientRepositorySummary;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.LookupTableFolderTree;
import com.mitevik.lui.hosted.model.it030.LookupTableTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;

/**
 * Struts action with a single entry point; all request handling goes through performAction and the
 * private helpers below it.
 */
public class RecipientRepositoryAction
extends com.mitevik.lui.action.ExceptionAwareAction
{
    /**
     * Names of request parameters. The dispatch only tests whether each one is present, and the
     * order of the if/else chain decides which wins when several are sent together.
     */
    public static final String
      OK = "ok",
      DELETE = "delete",
      CHANGE_ARCHIVE_LOCATION = "changeArchiveLocation",
      SELECT_REPOSITORY = "repository",
      SELECT_CONTAINER = "dataset",
      SELECT_HOSTED_LIST = "hostedList",
      PREPARE_FOR_CHANGE_ARCHIVE_LOCATION = "prepareForChangeArchiveLocation",
      SELECT_SELECTION_LIST = "lookupTable";

    //-------------------------------
    //          Actions
    //-------------------------------

    /**
     * Handles the recipient repository administration commands: selecting a
     * repository, changing its owner, deleting a repository, list container,
     * hosted list or selection list, selecting entries and editing the custom
     * archive location of a hosted list. Only administrators may use it.
     */
    public ActionForward performAction(
      //- Framework Variables
      org.apache.struts.action.ActionMapping mapping,
      org.apache.struts.action.ActionForm form,
      javax.servlet.http.HttpServletRequest request,
      javax.servlet.http.HttpServletResponse response
      )
    throws javax.servlet.ServletException,
      ActionException,
      ActionUserInputException,
      InvalidUsageException,
      InternalServerException,
      com.mitevik.lib.io.ZXObjectStoreException,
      com.mitevik.lib.io.ZXRemoteException
    {
      // The session holds both the logged-in User and the administration form between requests.
      HttpSession session = request.getSession();

      // Rejects non-administrators before any request parameter is read, so no branch below can
      // run for them.
      if (!((User)session.getAttribute(User.SESSION_KEY)).isAdmin())
      {
        throw new ActionException(new ActionError("app.err.insufficientRights"));
      }

      // Tested before the form, so it works even when Struts supplies no form. The parameter value
      // identifies the repository for RecipientRepositorySummary, and the new form replaces any
      // earlier one, which discards every previously selected container, list and archive edit.
      if (request.getParameter(SELECT_REPOSITORY) != null)
      {
        session.setAttribute(
          "recipientRepositoryAdministrationForm",
          new RecipientRepositoryForm(
            new RecipientRepositorySummary(
              request.getParameter(SELECT_REPOSITORY)
              )
            )
          );

        return mapping.findForward("recipientRepositoryAdmin");
      }
      //---

      if (form != null)
      {
         // Every branch below expects the Struts form to be a RecipientRepositoryForm.
         RecipientRepositoryForm theForm = (RecipientRepositoryForm)form;
         // Stays null when a branch does not choose a page; the path-based selection after the try
         // then picks one.
         String
           destination = null;
         //-----------------------------------------------------
         //-- Check if user cancelled entire operation.
         //-----------------------------------------------------
         if (isCancelled(request) == false)
         {
           // A ScopeDisabledException from any branch, including the owner change and the delete
           // scope check, is turned into a user-facing ActionException by the catch below.
           try
           {
             //-----------------------------------------------------
             //-- OK changes the repository owner.
             //-----------------------------------------------------
             if (request.getParameter(OK) != null)
             {
               // Owner change sets no destination, so the page comes from the servlet path, for
               // example recipientRepositoryListAdmin on repository.do.
               handleChangeOwner(theForm);
             }
             //-----------------------------------------------------
             //-- Handle removing a record from the data store when Delete is clicked.
             //-- Delete is handled for several places.
             //-----------------------------------------------------
             else if (request.getParameter(DELETE)!= null)
             {
               // Delete is refused for every kind of object when the scope of the form's original
               // user is disabled; this check runs before the servlet path is examined.
               CacheBase.verifyScopeNotDisabled(
                 CacheBase.getCacheScopeByID(theForm.getmOriginalUserID())
                 );
               //
               if (request.getServletPath().endsWith("hosted/administration/repository.do"))
               {
                 // The servlet path, not a parameter, decides what Delete removes. Repository
                 // deletion leaves destination null, so repository.do later maps to
                 // recipientRepositoryListAdmin.
                 handleDeleteRepository(theForm);
               }
               else
               if (request.getServletPath().endsWith("hosted/administration/listContainer.do"))
               {
                 destination = handleDeleteContainer(theForm);
               }
               else
               if (request.getServletPath().endsWith("hosted/administration/hostedList.do"))
               {
                 destination = handleDeleteHostedList(theForm, session);
               }
               else
               if (request.getServletPath().endsWith("hosted/administration/selectionList.do"))
               {
                 // No destination is returned here, so selectionList.do falls to the final
                 // default, recipientRepositoryAdmin, which may still become the repository list
                 // if nothing is left.
                 handleDeleteValueList(theForm);
               }
               else
               {
                 // Delete sent to any other path is rejected.
                 throw new InvalidUsageException();
               }
             }
             //-----------------------------------------------------
             //-- Selecting an entry within the list displays
             //-- its administration page.
             //-----------------------------------------------------
             else if (request.getParameter(SELECT_SELECTION_LIST)!= null)
             {
               // The raw parameter value becomes the selected selection list; it is not checked
               // against the cache here.
               theForm.setSelectionListSeqNo(
                 request.getParameter(SELECT_SELECTION_LIST)
                 );
               //
               destination = "selectionListAdmin";
             }
             else if (request.getParameter(SELECT_CONTAINER)!= null)
             {
               // Selecting a container together with a hosted list opens the list as a stand-alone
               // list. Without a hosted list parameter, only the container page is shown.
               theForm.setContainerSeqNo(
                 request.getParameter(SELECT_CONTAINER)
                 );
               //
               if (request.getParameter(SELECT_HOSTED_LIST)!= null)
               {
                 // Both the container and the list sequence numbers come from this single request.
                 theForm.setHostedListSeqNo(
                   request.getParameter(SELECT_HOSTED_LIST)
                   );
                 //
                 theForm.setListArchiveLocation(null);
                 // Clearing the archive fields keeps a location edited for a previously selected
                 // list from showing up for this one.
                 theForm.setUseCustomLocation(false);
                 //
                 theForm.setStandAloneList(true);
                 //
                 destination = "hostedListAdmin";
               }
               else
               {
                 //- Remember we've selected the dataset
                 destination = "listContainerAdmin";
               }
             }
             else if (request.getParameter(SELECT_HOSTED_LIST)!= null)
             {
               // A hosted list chosen on its own is looked up inside the container selected by an
               // earlier request, so a missing container selection is invalid usage.
               if (theForm.getContainerSeqNo() == null)
               {
                 throw new InvalidUsageException();
               }
               //
               theForm.setHostedListSeqNo(
                 request.getParameter(SELECT_HOSTED_LIST)
                 );
               //
               theForm.setListArchiveLocation(null);
               theForm.setUseCustomLocation(false);
               //
               theForm.setStandAloneList(false);
               //
               destination = "hostedListAdmin";
             }
             else if (request.getParameter(PREPARE_FOR_CHANGE_ARCHIVE_LOCATION)!= null)
             {
               // Loads the current custom archive location into the form before the edit page
               // opens; it needs both the container and the list selections.
               if (
                 theForm.getContainerSeqNo() == null ||
                 theForm.getHostedListSeqNo() == null
                 )
               {
                 throw new InvalidUsageException();
               }
               //---
               CacheScope cacheScope = theForm.mSummary.getCacheScope();
               //---
               ListContainer listContainer =
                 LUIMain.getListContainerCache().getEntry(
                   cacheScope,
                   theForm.getContainerSeqNo()
                   );
               // Stays false unless both the container and the list are found while their read
               // locks are held; false means the list was deleted in the meantime.
               boolean _success = false;
               String
                 customLocation = null;
               //---
               try (Sync.Lock listContainerLock = Sync.getReadLock(listContainer))
               {
                 // A null container is checked inside the lock block; in that case _success stays
                 // false and the deleted-list error is raised below.
                 if (listContainer != null)
                 {
                   HostedListBase theList = listContainer.getHostedList(theForm.getHostedListSeqNo());
                   try (Sync.Lock theListLock = Sync.getReadLock(theList))
                   {
                     if (theList != null)
                     {
                       // Only HostedListservList carries a custom archive location; any other list
                       // type reads as null, which makes the form show the default location.
                       customLocation =
                         (theList instanceof HostedListservList)
                         ?
                         ((HostedListservList)theList).getmListservListHeader().getCustomArchiveLocation()
                         :
                         null;
                       //=========
                       _success = true;
                     }
                   }
                 }
               }
               //---
               if (_success)
               {
                 // The checkbox is ticked only when a custom location exists. The previous value
                 // is kept so CHANGE_ARCHIVE_LOCATION can tell whether the text was edited.
                 theForm.setListArchiveLocation(customLocation);
                 theForm.setUseCustomLocation(customLocation != null);
                 //
                 theForm.setPreviousListArchiveLocation(customLocation);
               }
               else
               {
                 // Raised when the container or the list could not be found under the locks.
                 throw new ActionException(new ActionError("hosted/administration/hostedList.err.hostedListHasBeenDeleted"));
               }
               //---
               destination = "editArchiveLocation";
             }
             else if (request.getParameter(CHANGE_ARCHIVE_LOCATION)!= null)
             {
               // Applies the edited location. If the container or the list no longer exists, or
               // the list is not a HostedListservList, nothing changes and the hosted list page is
               // still shown.
               CacheScope cacheScope = theForm.mSummary.getCacheScope();
               //
               ListContainer listContainer =
                 LUIMain.getListContainerCache().getEntry(
                   cacheScope,
                   theForm.getContainerSeqNo()
                   );
               //
               try (
                 Gatekeeper gate = LUIMain.GATEKEEPER.enter();
                 Sync.Lock listContainerLock = Sync.getReadLock(listContainer);
                 )
               {
                 if (listContainer != null)
                 {
                   HostedListBase theList = listContainer.getHostedList(theForm.getHostedListSeqNo());
                   //
                   try (Sync.Lock theListLock = Sync.getWriteLock(theList))
                   {
                     // The instanceof test is also false for a null list, so a missing list is
                     // skipped here without an error.
                     if (theList instanceof HostedListservList)
                     {
                       // An unticked box clears the custom location no matter what text the field
                       // holds, and no validation runs in that case.
                       if (!theForm.isUseCustomLocation())
                       {
                         ((HostedListservList)theList).applyNewCustomArchiveLocation(null);
                       }
                       else
                       {
                         String customLocation = theForm.getListArchiveLocation();

                         // An unchanged value skips both validation and the write. For example, a
                         // previous value of "arch1" and a field value of "arch1" write nothing,
                         // and a null previous value with a null field is also left alone.
                         if (!Util.areObjectsEqual(customLocation, theForm.getPreviousListArchiveLocation()))
                         {
                           ActionErrors errors = new ActionErrors();

                           // Both null and whitespace-only input count as a missing folder. For
                           // example, "" against a previous null is a change, so it is reported as
                           // missing.
                           if (customLocation == null || customLocation.trim().isEmpty())
                           {
                             errors.add(
                               "errors",
                               new ActionError("hosted/administration/editListArchiveLocation.err.missingArchiveFolder")
                               );
                           }
                           else
                           {
                             // The length limit applies only to non-blank input, and the limit is
                             // passed as the message argument.
                             if (customLocation.length() > ListservListHeaderWrapper.ARCHIVE_FOLDER_MAX_LENGTH)
                             {
                               errors.add(
                                 "errors",
                                 new ActionError("hosted/administration/editListArchiveLocation.err.archiveFolderNameTooLong", ListservListHeaderWrapper.ARCHIVE_FOLDER_MAX_LENGTH)
                                 );
                             }
                             else
                             {
                               // Only a space or a tab is rejected; other whitespace characters
                               // pass this check.
                               if (customLocation.contains(" ") || customLocation.contains("\t"))
                               {
                                 errors.add(
                                   "errors",
                                   new ActionError("hosted/administration/editListArchiveLocation.err.archiveFolderNameContainsSpaces")
                                   );
                               }
                             }
                           }
                           //---
                           if (!errors.empty())
                           {
                             // Thrown before applyNewCustomArchiveLocation runs, so invalid input
                             // leaves the list's stored location unchanged.
                             throw new ActionUserInputException("hosted/administration/editListArchiveLocation.err", errors);
                           }
                           //---
                           ((HostedListservList)theList).applyNewCustomArchiveLocation(customLocation);
                         }
                       }
                     }
                   }
                 }
               }
               //---
               destination = "hostedListAdmin";
             }
             //-----------------------------------------------------
             //-- This command is not recognized, this action cannot handle it.
             //-----------------------------------------------------
             else
             {
                 // Reached when none of the known command parameters was sent.
                 throw new InvalidUsageException();
             }
           }
           catch (CacheBase.ScopeDisabledException exc)
           {
             // The exception's flags decide whether the user sees a group or an account message;
             // mScopeName names the disabled scope in both.
             if (exc.mGroupScope)
             {
               throw new ActionException(new ActionError("app.err.groupIsDisabled", exc.mScopeName));
             }
             else
             {
               throw new ActionException(new ActionError("app.err.accountIsDisabled", exc.mScopeName));
             }
           }
         }
         //-----------------------------------------------------
         //-- Without an explicit destination, pick the page
         //-- from the servlet path.
         //-----------------------------------------------------
         if (destination == null)
         {
           // Also reached when the user cancelled, since a cancel skips every command branch. The
           // path decides the page to return to; for example, a cancel on hostedList.do goes back
           // to wherever the list was opened from.
           if (request.getServletPath().endsWith("hosted/administration/repository.do"))
           {
             destination = "recipientRepositoryListAdmin";
           }
           else
           if (request.getServletPath().endsWith("hosted/administration/hostedList.do"))
           {
             // Stand-alone lists were opened from the repository page, and the others from their
             // container's page.
             destination = theForm.isStandAloneList() ? "recipientRepositoryAdmin" :  "listContainerAdmin";
           }
           else
           if (request.getServletPath().endsWith("hosted/administration/editListArchiveLocation.do"))
           {
             // After editing the archive location, the user goes back to the hosted list page.
             destination = "hostedListAdmin";
           }
           else
           {
             destination = "recipientRepositoryAdmin";
           }
         }
         //---
         if (
           "recipientRepositoryAdmin".equals(destination) &&
           LUIMain.getRegistry().getEntries(theForm.mSummary.getOwnerKey(LUIReg.Key.LOOKUP_TABLE)).isEmpty() &&
           LUIMain.getRegistry().getEntries(theForm.mSummary.getOwnerKey(LUIReg.Key.LIST_CONTAINER)).isEmpty()
           )
         {
           // A repository page with no registry entries for lookup tables or list containers is
           // replaced by the repository list, for example after its last container has been
           // deleted.
           destination = "recipientRepositoryListAdmin";
         }
         //---
         return mapping.findForward(destination);
      }

      // Reached only when neither a repository selection nor a form came with the request.
      throw new InvalidUsageException();
    }

    //- Private subroutines

    private void handleChangeOwner(RecipientRepositoryForm aForm)
    throws InternalServerException, InvalidUsageException, ActionUserInputException, CacheBase.ScopeDisabledException
    {
      //---
      if (aForm.getmOriginalUserID().equals(aForm.getmUserID()) || aForm.getmUserID().isEmpty())
      {
        // No change is made when the same owner is chosen or when the new owner field is empty.
        // The empty check also keeps getNewOwnerByID from reading the first character of an empty
        // string.
        return;
      }
      //---
      User newOwner = getNewOwnerByID(aForm.getmUserID());
      //
      if (newOwner == null)
      {
        // A new owner that can no longer be found is reported as user input rather than an
        // internal error.
        throw new ActionUserInputException(new ActionError("hosted/administration/recipientRepository.err.newOwnerNoLongerExists"));
      }
      //---
      try (Gatekeeper gate = LUIMain.GATEKEEPER.enter())
      {
        // Every move uses the scope of the original owner, and list containers, selection lists
        // and both folder trees are moved inside one gatekeeper section.
        CacheScope cacheScope = CacheBase.getCacheScopeByID(aForm.getmOriginalUserID());
        //
        LUIMain.getListContainerCache().doChangeScope(cacheScope, newOwner);
        ScopeSharedTreeType.LOOKUP_TABLES.get(cacheScope);
        LUIMain.getSelectionListCache().doChangeScope(cacheScope, newOwner);
        //
        LookupTableFolderTree.moveAllNodesToNewScope(cacheScope, newOwner);
        DatasetsTree.moveAllNodesToNewScope(cacheScope, newOwner);
      }
    }

    /**
     * Deletes everything in the summary's scope: every list container and its dataset trees, then
     * every selection list and the scope's lookup table folder tree. mOwnerExists is passed on
     * unchanged to both cache deletions.
     */
    private void handleDeleteRepository(RecipientRepositoryForm aForm)
    throws InternalServerException
    {
      try (Gatekeeper gate = LUIMain.GATEKEEPER.enter())
      {
        CacheScope cacheScope = aForm.mSummary.getCacheScope();
        //---
        LUIMain.
          getListContainerCache().
          deleteEntries(cacheScope, aForm.mSummary.mOwnerExists);
        //
        DatasetsTree.getForScope(cacheScope).unRegisterAll();
        //---
        LUIMain.getSelectionListCache().deleteEntries(cacheScope, aForm.mSummary.mOwnerExists);
        ((LookupTableFolderTree)ScopeSharedTreeType.LOOKUP_TABLES.get(cacheScope)).unRegisterAll();
      }
    }

    /**
     * Returns the repository page even when the container was already gone, because the deletion
     * is then treated as done.
     */
    private String handleDeleteContainer(RecipientRepositoryForm aForm)
    throws InternalServerException, InvalidUsageException
    {
      String containerSeqNo = aForm.getContainerSeqNo();
      //
      if (containerSeqNo == null)
      {
        throw new InvalidUsageException();
      }
      //---
      ListContainerCache containerCache = LUIMain.getListContainerCache();
      //---
      try (Gatekeeper gate = LUIMain.GATEKEEPER.enter())
      {
        CacheScope cacheScope = aForm.mSummary.getCacheScope();
        //---
        ListContainer listContainer = containerCache.getEntry(cacheScope, containerSeqNo);
        //
        if (listContainer != null)
        {
          // The dataset's tree registration is removed first, then the cached container is deleted
          // for the same scope and sequence number.
          DatasetsTree.getForScope(cacheScope).unRegisterTreeForDataset(listContainer, null);
          //
          containerCache.deleteEntry(cacheScope, containerSeqNo, aForm.mSummary.mOwnerExists, false);
        }
        //---
        return "recipientRepositoryAdmin";
      }
    }

    /**
     * Deletes one hosted list while holding the container's write lock, and returns the forward
     * name of the page to show next.
     */
    private String handleDeleteHostedList(
      RecipientRepositoryForm aForm,
      HttpSession aSession
      )
    throws InternalServerException, InvalidUsageException
    {
      String
        containerSeqNo = aForm.getContainerSeqNo(),
        hostedListSeqNo = aForm.getHostedListSeqNo();
      //
      if (containerSeqNo == null || hostedListSeqNo == null)
      {
        throw new InvalidUsageException();
      }

      ListContainerCache containerCache = LUIMain.getListContainerCache();
      //---
      try (Gatekeeper gate = LUIMain.GATEKEEPER.enter())
      {
        CacheScope cacheScope = aForm.mSummary.getCacheScope();
        //---
        ListContainer listContainer = containerCache.getEntry(cacheScope, containerSeqNo);

        if (listContainer != null)
        {
          // lock prior to making a change to the hosted list
          try (Sync.Lock cgkListContainerLock = Sync.getWriteLock(listContainer))
          {
            // check inside the lock that the container still exists
            if (!containerCache.isEntryDeleted(cacheScope, listContainer))
            {
              // a single-list dataset is deleted as a whole
              if (listContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
              {
                // A container in SINGLE membership mode holds only this list, so the whole
                // container is removed and the repository page is returned instead of the
                // container page.
                return handleDeleteContainer(aForm);
              }

              HostedListBase theList = listContainer.getHostedList(hostedListSeqNo);

              // A list that is already gone leaves everything unchanged, but the container page is
              // still returned.
              if (theList != null)
              {
                // ensure next operation has container available in the session
                aSession.setAttribute(ListContainer.SESSION_KEY, listContainer);

                // Lists that appear in the container's tree are deleted through their tree node;
                // the session attribute set just above makes the container available during that
                // deletion.
                TreeViewTree theTree = listContainer.getmTree();

                try
                {
                  // Finds the tree node by wrapping the list in a node content object. A
                  // NodeNotFoundException skips the store below and is otherwise ignored.
                  String nodeSeqNo = theTree.getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(theList));

                  if (nodeSeqNo != null)
                  {
                    // Delete the tree node
                    theTree.deleteNode(nodeSeqNo, aSession);
                  }
                  else
                  {
                    // no tree node: delete the hosted list directly
                    listContainer.checkIfHostedListExistsAndDelete(theList.getmSeqNo(), true, true);
                  }

                  // The container is stored with its own owner after either way of deleting.
                  listContainer.store(listContainer.getmOwner());
                }
                // ignored
                catch (com.mitevik.lib.gui.TreeViewTree.NodeNotFoundException exc)
                {
                }
                catch (com.mitevik.lib.gui.TreeViewNode.NodeCannotBeDeletedException exc)
                {
                  // Failures to delete the node are turned into an unchecked Error instead of a
                  // user message.
                  throw new Error(exc);
                }
                catch (com.mitevik.lib.gui.TreeViewNode.InnerContentException exc)
                {
                  // Wraps the exception in an unchecked Error, so it leaves performAction without
                  // being turned into a user message.
                  throw new Error(exc);
                }

                // don't forget to remove the container from the session
                aSession.removeAttribute(ListContainer.SESSION_KEY);
              }
            }
          }
        }
        //---
        return "listContainerAdmin";
      }
    }

    /**
     * Deletes one selection list from its scope's cache and, when the cache reports success,
     * removes its node from the scope's lookup table folder tree.
     */
    private void handleDeleteValueList(RecipientRepositoryForm aForm)
    throws InternalServerException
    {
      SelectionListCache cache = LUIMain.getSelectionListCache();
      //---
      CacheScope cacheScope = aForm.mSummary.getCacheScope();
      //---
      try (
        Gatekeeper gate = LUIMain.GATEKEEPER.enter();
        )
      {
        // fetch the entry before it gets deleted
        DBSelectionList lookupTable = cache.getEntry(cacheScope, aForm.getSelectionListSeqNo());

        if (lookupTable != null)
        {
          // The folder tree is updated only when the cache reports that the deletion took place.
          if (cache.handleDeleteSelectionList(cacheScope, aForm.getSelectionListSeqNo(), aForm.mSummary.mOwnerExists))
          {
            // only scopes other than NOBODY have a folder tree
            if (cacheScope != CacheScope.NOBODY)
            {
              // delete tree node
              LookupTableFolderTree folderTree =
                (LookupTableFolderTree)ScopeSharedTreeType.LOOKUP_TABLES.get(cacheScope);
              //
              try
              {
                // The lookup table fetched before the deletion is used to find its node. When no
                // node is found, nothing is deleted and the tree is not saved.
                String nodeSeqNo = folderTree.getNodeSeqNoByContent(new LookupTableTreeNodeContent(lookupTable));
                //
                if (nodeSeqNo != null)
                {
                  // Delete the deleted value list folder tree node
                  folderTree.deleteNode(nodeSeqNo, null);
                  // save the changed tree
                  folderTree.getTreeType().saveForUser(cacheScope, folderTree);
                }
              }
              // ignored
              catch (com.mitevik.lib.gui.TreeViewTree.NodeNotFoundException exc)
              {
              }
              catch (com.mitevik.lib.gui.TreeViewNode.NodeCannotBeDeletedException exc)
              {
                // A node that refuses deletion is turned into an unchecked Error.
                throw new Error("not supposed to happen", exc);
              }
              catch (com.mitevik.lib.gui.TreeViewNode.InnerContentException exc)
              {
                // Wraps the exception in an unchecked Error as well, rather than returning a user
                // message.
                throw new Error("not supposed to happen", exc);
              }
            }
          }
        }
      }
    }

    /**
     * The ID's first character picks how it is resolved: "N42" looks up user number 42, and
     * "Gname" uses the first member of the group called name. Any other prefix, or an "N" followed
     * by something that is not a number, such as "N" alone or "Nx", ends in InvalidUsageException.
     * The caller guarantees the string is not empty.
     */
    private User getNewOwnerByID(String aNewOwnerID)
    throws InternalServerException, InvalidUsageException
    {
      if (aNewOwnerID.charAt(0) == "N".charAt(0))
      {
        try // parse the user number
        {
          // Everything after the prefix must parse as an int, or the NumberFormatException leads
          // to InvalidUsageException.
          int newOwnerID = Integer.parseInt(aNewOwnerID.substring(1));
          //
          return LUIMain.getUserCache().getUser(newOwnerID);
        }
        catch (NumberFormatException exc)
        {
          // not a number: treated as invalid usage below
        }
      }
      else
      if (aNewOwnerID.charAt(0) == "G".charAt(0))
      { // use the first member of the group
        try
        {
          String aCustomerName = aNewOwnerID.substring(1);
          //
          java.util.Vector groupMembers = LUIMain.getGroupMembers(() -> aCustomerName);
          //
          if (groupMembers.isEmpty())
          {
            // An empty group yields null, which the caller reports as a new owner that no longer
            // exists.
            return null;
          }
          //
          UserAccount firstMember = (UserAccount)groupMembers.elementAt(0);
          //
          return LUIMain.getUserCache().getUser(firstMember.getmSeqNo());
        }
        catch (ZXObjectStoreException | ZXRemoteException exc)
        {
          // Store or remote failures during the group lookup are reported as internal server
          // errors.
          throw new InternalServerException("Error when trying to change recipient repository owner: could not find groups", exc);
        }
      }

      // Reached for an unknown prefix or an unparsable user number.
      throw new InvalidUsageException();
    }
}
