/*
 * Builds the persistent folder tree of target groups for one cache scope and converts the older
 * category-based storage into it. The constructor creates the root first. It then migrates
 * deprecated category entries when any exist, or else adds one node per target group registry
 * entry directly under the root. convertOldStyleTargetGroupCategories builds such a tree for every
 * group and every account returned by the account validator, stores each under the TARGET_GROUPS
 * base key, and deletes the deprecated counter entry. Target groups whose names clash within the
 * scope are renamed with a numeric suffix written straight into their GeneralInfo.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.TreeOfTrees;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

	public class TargetGroupFolderTree
	    extends TreeViewTree
	    implements ExplorerTree.PersistentTree
	{
		/**
		 * Do not change!
		 */
		private static final long serialVersionUID = -6207593253409726842L;
		
		
		/**
		 * Root content of the target group tree; it is one of the two parents that folder nodes
		 * accept.
		 */
		public static class RootNodeContent 
			extends TreeOfTrees.DummyInnerTreeRootNodeContent
	    {
			/**
			 * Do not change!
			 */
			private static final long serialVersionUID = -1315129545867592041L;
			
			public 
			RootNodeContent()
			{
			}
			
			
			public String
			getmLabel(ResourceBundle pBundle) 
			{
				return pBundle.getString("explorer/navigationPane.msg.targetGroups");
			}

			public String
		    getRowClass(TreeViewState pState, String pNodeKey)
		    {
		        // Selected root rows get the selected style, all others the plain tree style.
		        if (pState.isNodeSelected(pNodeKey))
		        {
		            return "treeViewSelected";
		        }
		        
		        return "treeView";
		    }
	    }
		
		
		public TargetGroupFolderTree(CacheScope pScope) throws InternalServerException
	    {
	    	// The root must exist before any node is added, because nodes are attached under
	    	// getmRootSeqNo.
	    	createRoot(new RootNodeContent());
	    	

	        try
	    	{
		    	// Deprecated category entries take priority; their presence selects the migration
		    	// path instead of the flat registry path.
		    	if (hasOldTargetGroupCategories(pScope))
		    	{
		    		initializeTreeFromOldTargetGroupCategories(pScope);
		    	}
		    	else
		    	{
			        LUIReg.Key regKey = LUIReg.Key.TARGET_GROUP.subkeyForScope(pScope);
			        
			        Vector regEntries = LUIMain.getRegistry().getEntries(regKey);
			        
			        for (
			            int i0 = 0;
			            i0 < regEntries.size();
			            ++i0
			        )
			        {
			            LUIReg.Entry regEntry = (LUIReg.Entry) regEntries.elementAt(i0);
			            TargetGroupContainer tc = 
			                LUIMain.getTargetGroupCache().getEntry(pScope, regEntry.mName);
			
			            // Without categories every target group is placed directly under the root,
			            // with no folders.
			            createNodeForTargetGroup(tc, getmRootSeqNo(), pScope);
			        }
		    	}
	    	}
	    	catch (ZXObjectStoreException e)
	    	{
	    		// Store failures during construction are wrapped, so callers see only
	    		// InternalServerException.
	    		throw new InternalServerException("Error preparing target groups tree during data conversion", e);
	    	}
	    }

	    

	    /**
	     * Category number used to list the target groups that belong to no category.
	     */
	    public static final String NO_CATEGORY_SEQ_NO = "-1";
	    
	    
	    
	    private boolean
	    hasOldTargetGroupCategories(CacheScope pScope)
	    	throws ZXObjectStoreException
	    {
	        LUIReg.Key regKey = LUIReg.DeprecatedKey.TARGET_GROUP_CATEGORIES.subkeyForScope(pScope);
	        LUIReg registry = LUIMain.getRegistry();
	
	        Vector regEntries = registry.getEntries(regKey);
	        
	        // True when at least one deprecated category entry exists for the scope.
	        return !regEntries.isEmpty();
	    }

	    
	    /**
	     * Use this private method only for data conversion of old
	     * target group categories. No new code should make use of a subfolder/category
	     * structure for target groups
	     */
	    private void
	    initializeTreeFromOldTargetGroupCategories(CacheScope pScope)
	    	throws  InternalServerException,
	    		ZXObjectStoreException
	    {
	        LUIReg.Key regKey = LUIReg.DeprecatedKey.TARGET_GROUP_CATEGORIES.subkeyForScope(pScope);
	        LUIReg registry = LUIMain.getRegistry();

	        Vector regEntries = registry.getEntries(regKey);
	        
	        for (
	            int i0 = 0;
	            i0 < regEntries.size();
	            ++i0
	        )
	        {
	        	LUIReg.Entry regEntry = (LUIReg.Entry) regEntries.elementAt(i0);

	        	TargetGroupCategory cat = (TargetGroupCategory) 
	                registry.get(regKey, regEntry);
	        	
	            // Each stored category becomes a folder under the root; entries the registry
	            // returns as null are skipped.
	            if (cat != null)
	            {
	                createNodeForTargetGroupCategory(pScope, cat, getmRootSeqNo());
	            }
	        }

	        TargetGroupCache targetGroupCache = LUIMain.getTargetGroupCache();
	        // Target groups without a category are placed directly under the root.
	        Iterator it = targetGroupCache.getEntryList(pScope, NO_CATEGORY_SEQ_NO);
	        while (it.hasNext())
	        {
	            TargetGroupContainer cont = targetGroupCache.getEntry(pScope, (String) it.next());

	            createNodeForTargetGroup(cont, getmRootSeqNo(), pScope);
	        }
	        
	        

	        // Deleting the deprecated key afterwards makes later constructions for this scope take
	        // the flat registry path.
	        registry.delete(regKey);
	    }

	    
	
		/**
	     * Do not use this private method to write any new code
	     * that deals with the tree structure
	     */
	    private synchronized void
	    createNodeForTargetGroupCategory(
	        CacheScope pScope,
	    	TargetGroupCategory pCat, 
	    	String pParentSeqNo
	    )
	    	throws  InternalServerException
	    {
	    	try
	    	{
	    		// The folder is named after the category, and that category's target groups are
	    		// then added beneath it.
	    		String categorySeqNo =
	    			createNode(
			    		pParentSeqNo, 
		                new TargetGroupFolderNodeContent(pCat.getmName())
		            );
		        
	            TargetGroupCache targetGroupCache = LUIMain.getTargetGroupCache();
		        Iterator it = targetGroupCache.getEntryList(pScope, pCat.getSeqNo());
		        while (it.hasNext())
		        {
		        	TargetGroupContainer c = targetGroupCache.getEntry(pScope, (String) it.next());
		        	createNodeForTargetGroup(c, categorySeqNo, pScope);
		        }
	    	}
	    	catch (    TreeViewTree.NodeNotFoundException
	                |     TreeViewNode.AddChildNotSupportedException
	                |     TreeViewNode.ChildInvalidInParentException e)
	        {
	            // The new folder always hangs under an existing node, so these tree errors count
	            // as impossible and become Error.
	            throw new Error("Not supposed to happen", e);
	        }
	    }
	    
	    
	    public static void
	    convertOldStyleTargetGroupCategories()
	    	throws  InternalServerException
		{
	    	try
	    	{
	    		LUIReg registry = LUIMain.getRegistry();
	    		RecoveringRemoteAccountValidatorWrapper accVal = LUIMain.getAccountValidator();
	    		
	    		// One tree is built and stored for every group scope, then for every account
	    		// scope.
	    		Vector groups = accVal.getGroups();
	    		for (
	    			int i0 = 0;
	    			i0 < groups.size();
	    			++i0
	    		)
	    		{
	    			GroupInfoBase group = (GroupInfoBase) groups.get(i0);
	        		
	        		CacheScope scope = new CacheScope(group);
	        		registry.put(
	        			ScopeSharedTreeType.TARGET_GROUPS.mBaseKey.subkeyForScope(scope), 
	        			LUIReg.Entry.TREE, 
	        			new TargetGroupFolderTree(scope)
	        		);
	    		}
	    		
	    		// Account scopes are built from the accounts the validator returns for a null
	    		// group argument.
	    		Vector accounts = accVal.getAccountsInGroup(null);
	    		for (
	    			int i0 = 0;
	    			i0 < accounts.size();
	    			++i0
	    		)
	    		{
		    		UserAccount account = (UserAccount) accounts.get(i0);
		    		
		    		// The account's sequence number, boxed as Integer, defines the scope.
		    		CacheScope scope = new CacheScope(Integer.valueOf(account.getmSeqNo()));
		    		registry.put(
		    			ScopeSharedTreeType.TARGET_GROUPS.mBaseKey.subkeyForScope(scope), 
		    			LUIReg.Entry.TREE, 
		    			new TargetGroupFolderTree(scope)
		    		);
	    		}

	    		// Removed only after all trees were stored; any earlier store or remote failure
	    		// skips it and is wrapped.
	    		registry.delete(LUIReg.DeprecatedKey.TARGET_GROUP_CATEGORIES, LUIReg.Entry.make("nextSeqNo"));
	    	}
	    	catch (ZXObjectStoreException | ZXRemoteException e)
	    	{
	    		throw new InternalServerException("Unable to convert old-style target group categories", e);
	    	}
		}


	    /**
	     * Use this private method to write any new code
	     * that deals with the tree structure
	     */
	    private synchronized void
	    createNodeForTargetGroup(
	        TargetGroupContainer pCont, 
	        String pParentSeqNo,
	        CacheScope pScope
	    )
	    	throws  InternalServerException
	    {
	    	// The scope's multi target group lock is held across the uniqueness check and the
	    	// rename, so both act on the same state of the cache.
	    	try (Sync.Lock l = Sync.getLock(TargetGroupCache.MULTI_TARGET_GROUP_LOCK, pScope))
	    	{
	    		GeneralInfo generalInfo = pCont.getmTargetGroup().getmGeneralInfo();
	    		String name = generalInfo.getmName();
	    		
	    		int suffix = 1;
	    		TargetGroupCache targetGroupCache = LUIMain.getTargetGroupCache();
	    		// Each candidate is built from the original name, not the previous candidate.
	    		// Example: a clash on X tries "X - 1", then "X - 2", until no other entry in the
	    		// scope matches.
	    		while (
	    			targetGroupCache.existsEntryWithCompareAttribute(
	        					pScope, 
	    				name, 
	    				pCont
	    			)
	    		)
	    		{
	    			name = 
	    				Util.format(
							"{0} - {1}", 
							new Object[]
							{
		    					pCont.getmTargetGroup().getmGeneralInfo().getmName(), 
		    					suffix
							}
						);
	    			++suffix;
	    		}
	    		// Only a renamed group is changed; reflection writes the private mName field of
	    		// its GeneralInfo directly.
	    		if (suffix > 1)
	    		{
		    		Field nameField = GeneralInfo.class.getDeclaredField("mName");
		    		nameField.setAccessible(true);
		    		nameField.set(generalInfo, name);
				}
	    		
				createNode(pParentSeqNo, new TargetGroupNodeContent(pCont, pScope));
			}
	    	catch (    TreeViewTree.NodeNotFoundException
	                |     TreeViewNode.AddChildNotSupportedException
	                |     TreeViewNode.ChildInvalidInParentException e)
	        {
	    		// A node that cannot be created is logged and notified, and the target group is
	    		// left out of the tree while construction goes on.
	    		LUIMain.sLogger.logAndNotify(pCont, pScope, "Unable to create node for target group, target group DISCARDED. Error was: \r\n" + Util.getStackTrace(e));
	        }
			catch (IllegalAccessException | NoSuchFieldException e)
			{
	    		// Reflection failures while renaming abort construction as
	    		// InternalServerException.
	    		throw new InternalServerException("Unable to convert target group to new version", e);
			}
	    }

	    
	    public ScopeSharedTreeType
	    getTreeType()
	    {
	    	return ScopeSharedTreeType.TARGET_GROUPS;
	    }
	}
