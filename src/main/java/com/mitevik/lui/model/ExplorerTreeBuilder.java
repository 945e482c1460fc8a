/*
 * Builds the Explorer navigation tree for one user and decides which of its nodes that user may
 * see. A caller runs defineTreeAnchors first, which creates the root and its fixed top-level
 * folders. It then runs registerScopeEditableTrees, which looks those folders up by anchor type
 * and hangs the user's scope trees beneath them, and finally takes the result from getTree. The
 * filter installed by defineTreeAnchors is an inner class that reads the user from the same tree
 * each time it judges a node.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Filter;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.RecipientRepositoryRootTreeRootNodeContent;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.LookupTableTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.DropInFolderNodeContent;
import com.mitevik.lui.model.v06.DropInTreeNodeContent;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;
import com.mitevik.lui.model.v06.SenderProfileFolderNodeContent;
import com.mitevik.lui.model.v06.SenderProfileTreeNodeContent;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupFolderNodeContent;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupNodeContent;
import com.mitevik.lui.templates.model.SystemTemplateTree;
import com.mitevik.lui.templates.model.SystemTemplateTreeAnchorNodeContent;
import com.mitevik.lui.templates.model.TemplateTreeRootNodeContent;
import com.mitevik.lui.templates.model.UserTemplateTreeAnchorNodeContent;

import java.util.ResourceBundle;
import java.util.TreeSet;

public class ExplorerTreeBuilder implements TreeBuilder {

   /**
    * The one tree under construction, created in the constructor for the given user and returned
    * unchanged by getTree.
    */
   private ExplorerTree mTree;

   public ExplorerTreeBuilder(User currentUser) {
      super();
      mTree = new ExplorerTree(currentUser);
   }

   /**
    * Creates the root, then each top-level child under the root's sequence number, ranked by a
    * counter that ++i raises before each use: from -1 the ranks run jobs 0, tracking statistics 1,
    * delivery statistics 2, user reports 3, and so on up to sender profiles 10. Reordering these
    * calls changes the ranks.
    */
   public void defineTreeAnchors() {
      // A TreeSet, so it holds the returned strings sorted and without duplicates, not in creation
      // order.
      TreeSet<String> anchors = new TreeSet<String>();
      int i = -1;

      String rootNodeAnchor = mTree.createInitialTreeAnchor(
            "explorer/navigationPane.msg.standardRootNode", false, false, true, false);
      anchors.add(rootNodeAnchor);

      String jobsAnchor = mTree.createTreeAnchor(mTree.getmRootSeqNo(),
            new JobFolderTreeAnchorNodeContent("explorer/navigationPane.msg.jobs", ++i));
      anchors.add(jobsAnchor);

      // The two statistics report nodes are created under the root, but their results are not
      // added to the anchor set.
      mTree.createTrackingStatisticsReportNode(mTree.getmRootSeqNo(), ++i);
      mTree.createDeliveryStatisticsReportNode(mTree.getmRootSeqNo(), ++i);

      String userReportsAnchor = mTree.createTreeAnchor(mTree.getmRootSeqNo(),
            new ReportFolderTreeAnchorNodeContent(null, "explorer/navigationPane.msg.userReports", ++i));
      anchors.add(userReportsAnchor);

      String datasetsTreeAnchor = mTree.createTreeAnchor(mTree.getmRootSeqNo(),
            new DatasetsTreeAnchorNodeContent("svg:tree.listFolder", "explorer/navigationPane.msg.subscriberLists",
                  ++i));
      anchors.add(datasetsTreeAnchor);

      String lookupTablesTreeAnchor = mTree.createTreeAnchor(mTree.getmRootSeqNo(),
            new LookupTableFolderTreeAnchorNodeContent("svg:tree.lookupTableFolder",
                  "explorer/navigationPane.msg.lookupTables", ++i));
      anchors.add(lookupTablesTreeAnchor);

      String targetGroupTreeAnchor = mTree.createTreeAnchor(mTree.getmRootSeqNo(),
            new TargetGroupFolderTreeAnchorNodeContent("svg:tree.targetGroupFolder",
                  "explorer/navigationPane.msg.targetGroups", ++i));
      anchors.add(targetGroupTreeAnchor);

      String userTemplatesAnchor = mTree.createTreeAnchor(mTree.getmRootSeqNo(),
            new UserTemplateTreeAnchorNodeContent("explorer/navigationPane.msg.userTemplates", ++i));
      anchors.add(userTemplatesAnchor);

      String systemTemplatesAnchor = mTree.createTreeAnchor(mTree.getmRootSeqNo(),
            new SystemTemplateTreeAnchorNodeContent("explorer/navigationPane.msg.systemTemplates", ++i));
      anchors.add(systemTemplatesAnchor);

      String dropInAnchor = mTree.createTreeAnchor(mTree.getmRootSeqNo(),
            new DropInFolderTreeAnchorNodeContent("explorer/navigationPane.msg.dropIns", ++i));
      anchors.add(dropInAnchor);

      String senderProfileTreeAnchor = mTree.createTreeAnchor(mTree.getmRootSeqNo(),
            new SenderProfileFolderTreeAnchorNodeContent(null, "explorer/navigationPane.msg.senderProfiles", ++i));
      anchors.add(senderProfileTreeAnchor);

      mTree.setAnchors(anchors);
      // Attaches ScopeNodeContentFilter, whose isAllowed judges each node content against the
      // current user's rights.
      mTree.setNodeContentFilter(new ScopeNodeContentFilter());
   }

   /**
    * Maps the current user's scope trees onto the anchors defined on the {@link ExplorerTree}.
    */
   public void registerScopeEditableTrees(ResourceBundle nRb) throws InternalServerException {
      // Each anchor is found by its ExplorerTreeAnchorType, so defineTreeAnchors must have run
      // first. Datasets and system templates come from their own getForScope methods; the other
      // seven come from ScopeSharedTreeType.
      try {
         mTree.mapTree(mTree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.JOBS_BY_FOLDERS),
               ScopeSharedTreeType.JOBS.get(mTree.getCurrentUser()));
         mTree.mapTree(mTree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.USER_REPORTS),
               ScopeSharedTreeType.REPORTS.get(mTree.getCurrentUser()));
         mTree.mapTree(mTree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.DATASETS),
               DatasetsTree.getForScope(mTree.getCurrentUser()));
         mTree.mapTree(mTree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.LOOKUP_TABLES),
               ScopeSharedTreeType.LOOKUP_TABLES.get(mTree.getCurrentUser()));
         mTree.mapTree(mTree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.DROP_INS),
               ScopeSharedTreeType.DROP_INS.get(mTree.getCurrentUser()));
         mTree.mapTree(mTree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.SENDER_PROFILES),
               ScopeSharedTreeType.SENDER_PROFILES.get(mTree.getCurrentUser()));
         mTree.mapTree(mTree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.TARGET_GROUPS),
               ScopeSharedTreeType.TARGET_GROUPS.get(mTree.getCurrentUser()));
         mTree.mapTree(mTree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.USER_TEMPLATES),
               ScopeSharedTreeType.USER_TEMPLATES.get(mTree.getCurrentUser()));
         mTree.mapTree(mTree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.SYSTEM_TEMPLATES),
               SystemTemplateTree.getForScope(mTree.getCurrentUser()));
      }
      catch (TreeViewTree.NodeNotFoundException e) {
         // A failed anchor lookup becomes an unchecked Error rather than a declared exception, so
         // callers cannot catch and recover from it.
         throw new Error("not supposed to happen", e);
      }
      catch (ZXObjectStoreException e) {
         throw new InternalServerException(e);
      }
   }

   @Override
   public ExplorerTree getTree() {
      return mTree;
   }

   /**
    * As an inner class it reads mTree on every call, so each check uses that tree's current user.
    */
   private class ScopeNodeContentFilter implements Filter<ExplorerTree.ExplorerTreeViewNodeContent> {

      @Override
      public boolean isAllowed(ExplorerTree.ExplorerTreeViewNodeContent object) {
         User currentUser = mTree.getCurrentUser();
         try {
            // Anchors are judged by their anchor type alone and every path returns inside the
            // switch, so an anchor never reaches the instanceof checks below.
            if (object instanceof ExplorerTreeAnchorNodeContent) {
               ExplorerTreeAnchorType t = ((ExplorerTreeAnchorNodeContent) object).mAnchorType;
               // An anchor with no type is always shown; switching on a null enum would otherwise
               // throw a NullPointerException.
               if (t == null)
                  return true;
               switch (t) {
                  case DATASETS:
                     return HostedUtil.canAccessDatasets(currentUser);
                  case LOOKUP_TABLES:
                     return HostedUtil.isLookupTableAdmin(currentUser);
                  // Users with ADMIN_DATASETS see every dataset anchor. Others need a cached list
                  // container for the dataset with BROWSE or CUSTOMIZE, and a null cache entry
                  // hides the anchor. The cast requires DATASET anchors to be
                  // DatasetTreeAnchorNodeContent.
                  case DATASET: {
                     if (currentUser.hasUserRight(UserRightType.ADMIN_DATASETS))
                        return true;
                     ListContainer e = LUIMain.getListContainerCache().getEntry(currentUser,
                           ((DatasetTreeAnchorNodeContent)object).getDatasetSeqNo());
                     return e != null && (e.hasRight(currentUser, ListContainerCollaboration.Right.BROWSE)
                           || e.hasRight(currentUser, ListContainerCollaboration.Right.CUSTOMIZE));
                  }
                  case DROP_INS:
                     return currentUser.hasUserRight(UserRightType.DROP_INS);
                  case SENDER_PROFILES:
                     return currentUser.hasUserRight(UserRightType.PROFILES);
                  case TARGET_GROUPS:
                     return currentUser.hasUserRight(UserRightType.ADMIN_TARGETGROUPS);
                  // Both template anchors and the system template folder are gated by the same
                  // CONTENT_TEMPLATES right.
                  case SYSTEM_TEMPLATES:
                  case SYSTEM_TEMPLATE_FOLDER:
                  case USER_TEMPLATES:
                     return currentUser.hasUserRight(UserRightType.CONTENT_TEMPLATES);
                  case USER_REPORTS:
                     return currentUser.hasAccessToUserReports();
                  // HIDDEN anchors are never shown, while any type not listed here, such as
                  // JOBS_BY_FOLDERS, is always shown.
                  case HIDDEN:
                     return false;
                  default:
                     return true;
               }
            }
            if (object instanceof TemplateTreeRootNodeContent)
               return currentUser.hasUserRight(UserRightType.CONTENT_TEMPLATES);
            // The recipient repository root is shown if the user can reach any one of target
            // groups, lookup tables or datasets.
            if (object instanceof RecipientRepositoryRootTreeRootNodeContent)
               return (currentUser.hasUserRight(UserRightType.ADMIN_TARGETGROUPS)
                           || HostedUtil.isLookupTableAdmin(currentUser)
                           || HostedUtil.canAccessDatasets(currentUser));
            else if (object instanceof LookupTableTreeNodeContent)
               return HostedUtil.isLookupTableAdmin(currentUser);
            else if (object instanceof TargetGroupFolderNodeContent || object instanceof TargetGroupNodeContent)
               return currentUser.hasUserRight(UserRightType.ADMIN_TARGETGROUPS);
            else if (object instanceof DropInFolderNodeContent || object instanceof DropInTreeNodeContent)
               return currentUser.hasUserRight(UserRightType.DROP_INS);
            else if (object instanceof SenderProfileFolderNodeContent || object instanceof SenderProfileTreeNodeContent)
               return currentUser.hasUserRight(UserRightType.PROFILES);
            else if (object instanceof ReportTreeNodeContent)
               return currentUser.hasRightForReport(((ReportTreeNodeContent)object).getReportId(),
                        UserRightType.EXECUTE_REPORT);
            else
               return true;
         }
         catch (InternalServerException e) {
            // A failed rights lookup hides the node instead of showing it, after the stack trace
            // is logged and notified.
            LUIMain.sLogger.logAndNotify("Error filtering tree: " + Util.getStackTrace(e));
            return false;
         }
      }

   }

}
