/*
 * Supplies the sender profiles for the admin ownership list and deletes them. getEntries reads
 * profiles from the profile cache in cache order: for NOBODY it passes a null scope and gives
 * every row the root path "/ ", otherwise it takes folder paths from the scope's sender profile
 * folder tree. deleteEntry first removes the profile's node from that tree and saves the tree,
 * then deletes the profile from the cache. Both methods synchronize on the list instance.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.v06.SenderProfileFolderTree;
import com.mitevik.lui.model.v06.SenderProfileTreeNodeContent;

import java.util.Iterator;
import java.util.Vector;

public class AdminSenderProfileList extends AdminObjectList {

	public static final String SESSION_KEY =
			AdminSenderProfileList.class.getSimpleName() + ".sessionKey";
	
	public static final String FORM_NAME = "changeProfileOwnerForm";
	

	public AdminSenderProfileList() {
		
		super(OwnerLevel.SCOPE);
	}


	@Override
	public String getSessionKey() {

		return SESSION_KEY;
	}
	
	@Override
	public synchronized Iterator<AdminObjectListEntry> getEntries(final CacheScope scope) throws InternalServerException {
		
		final ProfileCache profileCache = LUIMain.getProfileCache();
		
		final Vector<AdminObjectListEntry> rv = new Vector<>();
		
		// NOBODY is passed to the cache as null, both here and in deleteEntry.
		if (scope == CacheScope.NOBODY) {
			
			final Iterator<String> /* seqNo */ iter = 
					profileCache.getEntrySeqNosOrdered(null);
			
			while (iter.hasNext()) {
				
				final SenderProfile profile = profileCache.getEntry(null, iter.next());
				
				// Sequence numbers whose profile lookup returns null are skipped, so the list can
				// hold fewer rows than there are sequence numbers.
				if (profile == null) continue;
				
				// "/ " is the root marker that the FOLDER comparator sorts after all other paths.
				rv.add(new AdminObjectListEntry(profile.getmSeqNo(), profile.getmTitle(), "/ ", scope));	
			}
			
		} else {
			
			final Iterator<String> /* seqNo */ iter = 
					profileCache.getEntrySeqNosOrdered(scope);
			
			final SenderProfileFolderTree tree = 
					(SenderProfileFolderTree)ScopeSharedTreeType.SENDER_PROFILES.get(scope);
			
			while (iter.hasNext()) {
			
				final SenderProfile profile = profileCache.getEntry(
						scope, iter.next());
				
				if (profile == null) continue;
				
				rv.add(new AdminObjectListEntry(
					profile.getmSeqNo(), 
					profile.getmTitle(), 
					new SenderProfileTreeNodeContent(profile), 
					tree, 
					scope));	
			}
		}
		
		// The rows are gathered into a new Vector first, so the iterator reflects the cache as it
		// was during this call.
		return rv.iterator();
	}

	@Override
	public synchronized void deleteEntry(final CacheScope scope, final String seqNo) throws InternalServerException {
		
		final ProfileCache profileCache = LUIMain.getProfileCache();
		
		if (scope != CacheScope.NOBODY) {
		
			final SenderProfileFolderTree tree = 
				(SenderProfileFolderTree)ScopeSharedTreeType.SENDER_PROFILES.get(scope);
			
			// The profile is read before the cache deletion at the end, since its tree node is
			// found by content built from it.
			final SenderProfile sender = profileCache.getEntry(scope, seqNo);
				
			try {
				
				final String nodeSeqNo = tree.getNodeSeqNoByContent(new SenderProfileTreeNodeContent(sender));
				
				// The tree is changed and saved only when a node for the profile exists.
				if (nodeSeqNo != null) {
				
					tree.deleteNode(nodeSeqNo, null);
					tree.getTreeType().saveForUser(scope, tree);
				}
			
			} catch (TreeViewTree.NodeNotFoundException x) {
				// nothing to remove from the folder tree
			} catch (TreeViewNode.NodeCannotBeDeletedException | TreeViewNode.InnerContentException x) {
				throw new Error("not supposed to happen", x);
			}
		}
		
		// Runs after the tree cleanup, including when no node was found; only the wrapped Error
		// above stops it.
		profileCache.deleteEntry(scope == CacheScope.NOBODY ? null : scope, seqNo, true, false);	
	}
}
