/*
 * Routes tree operations across one base tree and several mapped subtrees by splitting composite
 * node ids. An id such as "A_3_7" is cut at its first separator: "A" selects a subtree in mTrees
 * and "3_7" is passed on to that subtree, while an id with no separator is handled by the
 * inherited base tree. A base node whose id equals a mapping key acts as an anchor, and the
 * children of the mapped tree's root appear as its children. Ids coming back from a subtree are
 * prefixed again with the key and separator, so callers only ever see composite ids. setAnchors
 * may be called once, and mapTree must register a subtree under an anchor's exact id before
 * lookups through that anchor can reach it.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNode.AddChildNotSupportedException;
import com.mitevik.lib.gui.TreeViewNode.BackupInfo;
import com.mitevik.lib.gui.TreeViewNode.ChildInvalidInParentException;
import com.mitevik.lib.gui.TreeViewNode.CopyNodeNotSupportedException;
import com.mitevik.lib.gui.TreeViewNode.InnerContentException;
import com.mitevik.lib.gui.TreeViewNode.MoveNodeNotSupportedException;
import com.mitevik.lib.gui.TreeViewNode.NodeCannotBeCopiedException;
import com.mitevik.lib.gui.TreeViewNode.NodeCannotBeDeletedException;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.NodeContent;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public abstract class TreeOfTrees extends TreeViewTree{

    /**
     * A plain Object does not implement Serializable, so default Java serialization throws
     * NotSerializableException when it reaches this field.
     */
    private final Object mProtectionAgainstAccidentalSerialization = new Object();

    /**
     * Joins a mapping key to a subtree node id, as in "A_7". Splitting always uses the first
     * occurrence, so mapping keys must not contain this character, while the nested part may
     * contain more of them.
     */
    public final static char MAPPED_SUBTREE_NODESEQNO_SEPARATOR = '_'; 

    /**
     * Returns everything after the first separator. For "A_3_7" it returns "3_7". With no
     * separator, indexOf gives -1, so substring(0) returns the whole input.
     */
    public static String extractSubtreeNodeSeqNo(final String pTotNodeSeqNo){
        return pTotNodeSeqNo.substring(pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR) + 1);
    }

    /**
     * Strips one leading key per pass until no separator is left. "A_3_7" becomes "3_7" and then
     * "7". An input without a separator is returned as is.
     */
    public static String extractInnermostSubtreeNodeSeqNo(final String pTotNodeSeqNo){
        String treeNodeSeqNo = pTotNodeSeqNo;
        int seperatorIndex = -1;
        while ((seperatorIndex = treeNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR)) > -1){
            treeNodeSeqNo = treeNodeSeqNo.substring(seperatorIndex + 1);
        }
        return treeNodeSeqNo;
    }

    /**
     * Maps an anchor id in the base tree to the subtree shown beneath it. Hashtable rejects null
     * keys and values.
     */
    protected Hashtable<String, TreeViewTree> mTrees = new Hashtable<String, TreeViewTree>();

    /**
     * Stays null until setAnchors is called. The set is stored by reference, so
     * removeSubtreeKeepReferencedObjects changes the caller's set as well.
     */
    protected TreeSet<String> mAnchors;

    /**
     * Accepts anchors only once. A second call throws even if the first call passed null, because
     * a null argument leaves the field null and so permits another call.
     */
    public void setAnchors(
        final TreeSet<String> pAnchors
    ) throws SystemNodesAlreadyDefinedException{
        if(mAnchors != null) {
            throw new SystemNodesAlreadyDefinedException();
        }
        mAnchors = pAnchors;
    }

    public static class SystemNodesAlreadyDefinedException extends RuntimeException{
        //empty
    }

    /**
     * Throws NullPointerException if setAnchors has not been called, because mAnchors is still
     * null.
     */
    public Iterator<String> getAnchorSeqNos(){
        return new ReadOnlyIterator<String>(mAnchors.iterator());
    }

    /**
     * Replaces any subtree already mapped under the same key. For anchor lookups in
     * getChildSeqNos, hasChildren and createNode to find the subtree, the key must equal the
     * anchor node's id in the base tree.
     */
    public void mapTree(
        final String pKey,
        final TreeViewTree pTree
    ){
        mTrees.put(pKey, pTree);
    }

    /**
     * Returns null for an unknown key, whereas the two-argument overload throws
     * NodeNotFoundException.
     */
    public TreeViewTree getMappedTree(final String pTreeKey){
        return mTrees.get(pTreeKey);
    }

    /**
     * A composite id is resolved by the mapped subtree using the part after the first separator. A
     * plain or null id goes to the base tree.
     */
    public String getNodeLabel(
        final String pTotNodeSeqNo,
        final ResourceBundle pResourceBundle
    ) throws NodeNotFoundException {
        if (pTotNodeSeqNo != null) {
            final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            if (firstSeparatorIndex > -1) {
                final String mappedTreeKey = pTotNodeSeqNo.substring(0, firstSeparatorIndex);
                final TreeViewTree mappedTree = mTrees.get(mappedTreeKey);
                // For "A_3_7", subtree "A" is asked for the label of "3_7".
                return mappedTree.getNodeLabel(pTotNodeSeqNo.substring(firstSeparatorIndex + 1), pResourceBundle );
            }
        }
        return super.getNodeLabel(pTotNodeSeqNo, pResourceBundle);
    }

    /**
     * The key lookup goes through getMappedTree with the separator index, so an unmapped key
     * raises NodeNotFoundException before the subtree is asked.
     */
    public TreeViewNodeContent getNodeContent(
        final String pTotNodeSeqNo
    ) throws NodeNotFoundException {
        if (pTotNodeSeqNo != null) {
            final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            if (firstSeparatorIndex > -1) {
                final TreeViewTree mappedTree = getMappedTree(
                    pTotNodeSeqNo,
                    firstSeparatorIndex
                );
                return mappedTree.getNodeContent(
                    pTotNodeSeqNo.substring(firstSeparatorIndex + 1)
                );
            }
        }
        return super.getNodeContent(pTotNodeSeqNo);
    }

    /**
     * For a composite id, builds the path in three parts: the subtree's path entries re-prefixed
     * with the key, then an entry for the anchor node, then the base tree's path for the anchor.
     * Returns null if the key is unmapped, the subtree has no path, the anchor content is missing,
     * or the base path is missing.
     */
    public LinkedList<BackupInfo> getPathForNode(final String pTotNodeSeqNo) {
        if (pTotNodeSeqNo != null) {
            final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            if (firstSeparatorIndex > -1) {
                final String mappedTreeKey = pTotNodeSeqNo.substring(0, firstSeparatorIndex);
                final String treeNodeSeqNo = pTotNodeSeqNo.substring(firstSeparatorIndex + 1);
                final TreeViewTree mappedTree = mTrees.get(mappedTreeKey);
                if (mappedTree == null) {
                    return null;
                }
                final LinkedList<BackupInfo> totPath = mappedTree.getPathForNode(treeNodeSeqNo);
                if (totPath == null) {
                    return null;
                }
                final LinkedList<BackupInfo> fullPath = new LinkedList<BackupInfo>();
                for (final BackupInfo backupInfo : totPath) {
                    // The subtree's root has no composite id of its own, because the anchor stands
                    // in its place. It is therefore left out here and the anchor entry is added
                    // next.
                    if (!mappedTree.isRoot(backupInfo.mSeqNo)) {
                        fullPath.add(
                            new BackupInfo(
                                mappedTreeKey + MAPPED_SUBTREE_NODESEQNO_SEPARATOR + backupInfo.mSeqNo,
                                backupInfo.mContent
                            )
                        );
                    }
                }
                // The anchor lives in the base tree under the bare key, so its content is read
                // from super rather than from a subtree.
                try {
                    fullPath.add(
                        new BackupInfo(
                            mappedTreeKey,
                            super.getNodeContent(mappedTreeKey)
                        )
                    );
                } catch (final NodeNotFoundException e) {
                    return null;
                }
                // The base path for the anchor follows the anchor entry. For "A_7", the result is
                // A's entries re-prefixed, then "A", then the base path of "A".
                final LinkedList<BackupInfo> basePath = super.getPathForNode(mappedTreeKey);
                if (basePath == null) {
                    return null;
                }
                fullPath.addAll(basePath);
                return fullPath;
            }
        }
        return super.getPathForNode(pTotNodeSeqNo);
    }

    /**
     * A null id has no parent. For a composite id, a parent that is null or is the subtree's root
     * maps back to the anchor key. Otherwise the parent is re-prefixed: for "A_7" with parent "5"
     * in tree A, the result is "A_5".
     */
    public String getParentSeqNo(
        final String pTotNodeSeqNo
    ) throws NodeNotFoundException {
        if(pTotNodeSeqNo == null){
            return null;
        }
        final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
        if (firstSeparatorIndex > -1) {
            final String mappedTreeKey = pTotNodeSeqNo.substring(0, firstSeparatorIndex);
            final TreeViewTree mappedTree = mTrees.get(mappedTreeKey);
            if(mappedTree == null){
                throw new NodeNotFoundException();
            }
            final String treeNodeParentSeqNo = mappedTree.getParentSeqNo(
                pTotNodeSeqNo.substring(firstSeparatorIndex + 1)
            );
            if(treeNodeParentSeqNo == null || mappedTree.isRoot(treeNodeParentSeqNo)){
                return mappedTreeKey;
            }else{
                return mappedTreeKey + MAPPED_SUBTREE_NODESEQNO_SEPARATOR + treeNodeParentSeqNo;
            }
        } else {
            return super.getParentSeqNo(
                pTotNodeSeqNo
            );
        }
    }

    /**
     * Lists each base id, followed immediately by its mapped subtree's ids prefixed with that base
     * id. Returns null when the base tree yields no ids, without consulting any mapped tree.
     */
    public Iterator<String> getNodeSeqNos(){
        final Iterator<String> normalSeqNos = super.getNodeSeqNos();
        if(normalSeqNos != null && normalSeqNos.hasNext()){
            final Vector<String> compositeSeqNos = new Vector<String>();
            while(normalSeqNos.hasNext()) {
                final String mappingKey = normalSeqNos.next();
                compositeSeqNos.add(mappingKey);
                final TreeViewTree mappedTree = getMappedTree(mappingKey);
                if (mappedTree != null) {
                    final Iterator<String> nestedTreeSeqNos = mappedTree.getNodeSeqNos();
                    while (nestedTreeSeqNos.hasNext()) {
                        compositeSeqNos.add(
                            mappingKey + MAPPED_SUBTREE_NODESEQNO_SEPARATOR + nestedTreeSeqNos.next()
                        );
                    }
                }
            }
            return compositeSeqNos.iterator();
        }else{
            return null;
        }
    }

    /**
     * An unmapped key yields false rather than an exception. A plain or null id is checked in the
     * base tree.
     */
    public boolean containsNode(
        final String pTotNodeSeqNo
    ){
        if (pTotNodeSeqNo != null) {
            final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            if(firstSeparatorIndex > -1){
                final TreeViewTree mappedTree = mTrees.get(
                    pTotNodeSeqNo.substring(
                        0,
                        firstSeparatorIndex
                    )
                );
                return (mappedTree != null && mappedTree.containsNode(pTotNodeSeqNo.substring(firstSeparatorIndex + 1)));
            }
        }
        return super.containsNode(pTotNodeSeqNo);
    }

    /**
     * Routes a composite id to its subtree. An unmapped key throws NodeNotFoundException from
     * getMappedTree.
     */
    public TreeViewNode getValidatedNode(
        final String pTotNodeSeqNo
    ) throws NodeNotFoundException {
        if (pTotNodeSeqNo != null) {
            final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            if (firstSeparatorIndex > -1) {
                final TreeViewTree mappedTree = getMappedTree(
                    pTotNodeSeqNo,
                    firstSeparatorIndex
                );
                return mappedTree.getValidatedNode(pTotNodeSeqNo.substring(firstSeparatorIndex + 1));
            }
        }
        return super.getValidatedNode(pTotNodeSeqNo);
    }

    /**
     * Unlike getValidatedNode, an unmapped key is caught here and reported as null.
     */
    public TreeViewNode getNode(final String pSeqNo){
        if (pSeqNo != null) {
            final int firstSeparatorIndex = pSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            if (firstSeparatorIndex > -1) {
                try {
                    final TreeViewTree mappedTree = getMappedTree(
                        pSeqNo,
                        firstSeparatorIndex
                    );
                    return mappedTree.getNode(pSeqNo.substring(firstSeparatorIndex + 1));
                } catch (final NodeNotFoundException e) {
                    return null;
                }
            }
        }
        return super.getNode(pSeqNo);
    }

    /**
     * For a composite id, removes the nested id from the subtree's table. An unmapped key is
     * silently ignored, and the base table is never touched in this branch.
     */
    @Override
    public void removeNodeFromUnderlyingHashtable(@NotNull final String pTotNodeSeqNo){
        final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
        if (firstSeparatorIndex > -1) {
            final TreeViewTree mappedTree;
            try {
                mappedTree = getMappedTree(
                    pTotNodeSeqNo,
                    firstSeparatorIndex
                );
                mappedTree.removeNodeFromUnderlyingHashtable(pTotNodeSeqNo.substring(firstSeparatorIndex + 1));
            } catch (NodeNotFoundException e) {
            }

            // Returning here keeps the composite id from also being passed to the base tree.
            return;
        } else {
            super.removeNodeFromUnderlyingHashtable(pTotNodeSeqNo);
        }
    }

    /**
     * A composite id is deleted inside its subtree with the nested id. Plain and null ids go to
     * the base tree.
     */
    public void deleteNode(
        final String pTotNodeSeqNo,
        final HttpSession pHttpSession,
        final boolean pUseHierarchicalValidation
    ) throws NodeNotFoundException, InternalServerException, InnerContentException, NodeCannotBeDeletedException {
        if (pTotNodeSeqNo != null) {
            final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            if (firstSeparatorIndex > -1) {
                final String nestedTreeNodeSeqNo = pTotNodeSeqNo.substring(firstSeparatorIndex + 1);
                final TreeViewTree mappedTree = getMappedTree(
                    pTotNodeSeqNo,
                    firstSeparatorIndex
                );
                mappedTree.deleteNode(nestedTreeNodeSeqNo, pHttpSession, pUseHierarchicalValidation);
            } else {
                super.deleteNode(pTotNodeSeqNo, pHttpSession, pUseHierarchicalValidation);
            }
        } else {
            super.deleteNode(pTotNodeSeqNo, pHttpSession, pUseHierarchicalValidation);
        }
    }

    /**
     * For a composite id, only the subtree's children are removed. An anchor id without a
     * separator takes the base tree's path.
     */
    public void removeAllChildrenKeepReferencedObjects(final String pTotNodeSeqNo) throws NodeNotFoundException{
        if(pTotNodeSeqNo != null){
            final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            if(firstSeparatorIndex > -1){
                final TreeViewTree mappedTree = getMappedTree(
                    pTotNodeSeqNo,
                    firstSeparatorIndex
                );
                mappedTree.removeAllChildrenKeepReferencedObjects(pTotNodeSeqNo.substring(firstSeparatorIndex + 1));
                return;
            }
        }
        super.removeAllChildrenKeepReferencedObjects(pTotNodeSeqNo);
    }

    /**
     * Composite ids are handled by their subtree. An anchor is detached from the base tree and
     * forgotten along with its mapping, while the subtree's own nodes stay inside that subtree
     * object. Any other id goes to the base tree.
     */
    public void removeSubtreeKeepReferencedObjects(final String pTotNodeSeqNo) throws NodeNotFoundException{
        if(pTotNodeSeqNo != null){
            final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            if(firstSeparatorIndex > -1){
                final TreeViewTree mappedTree = getMappedTree(
                    pTotNodeSeqNo,
                    firstSeparatorIndex
                );
                mappedTree.removeSubtreeKeepReferencedObjects(pTotNodeSeqNo.substring(firstSeparatorIndex + 1));
                return;
            }else if(mAnchors != null && mAnchors.contains(pTotNodeSeqNo)){
                //Anchor is safely root of other tree, it is not responsible to delete it
                //so we only delete it from collections
                getValidatedNode(getParentSeqNo(pTotNodeSeqNo)).removeChild(getValidatedNode(pTotNodeSeqNo));
                removeNodeFromUnderlyingHashtable(pTotNodeSeqNo);
                // Removing the id from mAnchors and mTrees means later lookups no longer treat it
                // as an anchor or route through it.
                mAnchors.remove(pTotNodeSeqNo);
                mTrees.remove(pTotNodeSeqNo);
                return;
            }
        }
        super.removeSubtreeKeepReferencedObjects(pTotNodeSeqNo);
    }

    /**
     * Only the source's key chooses the subtree. The destination's prefix is dropped and the rest
     * is read inside that same subtree, while a destination without a separator means that
     * subtree's root. For example, moveNode("A_7", "A_5") calls tree A with "7" and "5" and
     * returns "A_" plus the new id. A plain source goes to the base tree with both ids unchanged.
     */
    public String moveNode(
        final String pTotSourceNodeSeqNo,
        final String pTotDestParentNodeSeqNo,
        final boolean pUseHierarchicalValidation,
        final HttpSession pHttpSession
    ) throws NodeNotFoundException, ChildInvalidInParentException, MoveNodeNotSupportedException, AddChildNotSupportedException, InnerContentException, InternalServerException {
        if (pTotSourceNodeSeqNo != null && pTotDestParentNodeSeqNo != null) {
            final int firstSeparatorIndex = pTotSourceNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            if (firstSeparatorIndex > -1) {
                final String mappedTreeKey = pTotSourceNodeSeqNo.substring(0, firstSeparatorIndex);
                final TreeViewTree mappedTree = mTrees.get(mappedTreeKey);
                if(mappedTree == null){
                    throw new NodeNotFoundException();
                }
                final int destSeparatorIndex = pTotDestParentNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
                // The subtree returns a nested id, so the key is added again to give the caller a
                // composite id.
                return
                    mappedTreeKey
                    + MAPPED_SUBTREE_NODESEQNO_SEPARATOR
                    + mappedTree.moveNode(
                        pTotSourceNodeSeqNo.substring(firstSeparatorIndex + 1),
                        (destSeparatorIndex < 0 ? mappedTree.getmRootSeqNo() : pTotDestParentNodeSeqNo.substring(destSeparatorIndex + 1)),
                        pUseHierarchicalValidation,
                        pHttpSession
                    );
            }
        }
        return super.moveNode(
            pTotSourceNodeSeqNo,
            pTotDestParentNodeSeqNo,
            pUseHierarchicalValidation,
            pHttpSession
        );
    }

    /**
     * Routes copies the same way as moveNode. The result is a node object, not an id, so nothing
     * is re-prefixed.
     */
    public TreeViewNode copyNodeRecursive(
        final String pTotSourceNodeSeqNo,
        final String pTotDestParentNodeSeqNo,
        final boolean pUseHierarchicalValidation,
        final HttpSession pHttpSession
    ) throws ChildInvalidInParentException, NodeNotFoundException, CopyNodeNotSupportedException, AddChildNotSupportedException, InnerContentException, NodeCannotBeCopiedException, InternalServerException {
        if (pTotSourceNodeSeqNo != null && pTotDestParentNodeSeqNo != null) {
            final int firstSeparatorIndex = pTotSourceNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            if (firstSeparatorIndex > -1) {
                final TreeViewTree mappedTree = getMappedTree(
                    pTotSourceNodeSeqNo,
                    firstSeparatorIndex
                );
                final int destSeparatorIndex = pTotDestParentNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
                return mappedTree.copyNodeRecursive(
                    pTotSourceNodeSeqNo.substring(firstSeparatorIndex + 1),
                    (destSeparatorIndex < 0 ? mappedTree.getmRootSeqNo() : pTotDestParentNodeSeqNo.substring(destSeparatorIndex + 1)),
                    pUseHierarchicalValidation,
                    pHttpSession
                );
            }
        }
        return super.copyNodeRecursive(
            pTotSourceNodeSeqNo,
            pTotDestParentNodeSeqNo,
            pUseHierarchicalValidation,
            pHttpSession
        );
    }

    /**
     * Subclasses persist the whole composite tree for a user within the given cache scope.
     */
    public abstract void saveForUser(final CacheScope pScope, final String pUserId) throws InternalServerException;

    /**
     * pFirstSeparatorIndex must be the position of the first separator in pTotNodeSeqNo. The text
     * before it is the key, and an unmapped key throws NodeNotFoundException.
     */
    public TreeViewTree getMappedTree(
        final String pTotNodeSeqNo,
        final int pFirstSeparatorIndex
    ) throws NodeNotFoundException {
        final String mappedTreeKey = pTotNodeSeqNo.substring(0, pFirstSeparatorIndex);
        final TreeViewTree mappedTree = mTrees.get(mappedTreeKey);
        if (mappedTree == null) {
            throw new NodeNotFoundException();
        }
        return mappedTree;
    }

    /**
     * Returns composite child ids. A composite id lists its subtree's children. An anchor id, or a
     * base root that is also a mapping key, lists the children of the mapped root. Any other id,
     * including a composite id whose key is unmapped, falls back to the base tree. A null id
     * throws NodeNotFoundException.
     */
    @SuppressWarnings("deprecation")
    public Iterator<String> getChildSeqNos(
        final String pTotNodeSeqNo
    ) throws NodeNotFoundException {
        if (pTotNodeSeqNo == null) {
            throw new NodeNotFoundException();
        }
        final Vector<String> compositeSeqNos = new Vector<String>();
        if (!isRoot(pTotNodeSeqNo)) {
            final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            final String mappingKey;
            if (firstSeparatorIndex > -1) {
                mappingKey = pTotNodeSeqNo.substring(0, firstSeparatorIndex);
            } else {
                mappingKey = pTotNodeSeqNo;
            }
            final String compositeKeyBase = mappingKey + MAPPED_SUBTREE_NODESEQNO_SEPARATOR;
            final TreeViewTree mappedTree = mTrees.get(mappingKey);
            if (mappedTree != null) {
                // A negative index means the id is the anchor key itself, so the subtree's root is
                // queried. For "A", children "x" and "y" of A's root come back as "A_x" and "A_y".
                String nestedTotNodeSeqNo = firstSeparatorIndex < 0 ? mappedTree.getmRootSeqNo() : pTotNodeSeqNo.substring(firstSeparatorIndex + 1);
                final Iterator<String> nestedNodeSeqNos = mappedTree.getChildSeqNos(nestedTotNodeSeqNo);
                while (nestedNodeSeqNos.hasNext()) {
                    compositeSeqNos.add(compositeKeyBase + nestedNodeSeqNos.next());
                }
                return compositeSeqNos.iterator();
            }
        } else {
            // A base root that is also a mapping key takes all its children from that subtree.
            final TreeViewTree mappedTree = mTrees.get(pTotNodeSeqNo);
            if (mappedTree != null) {
                final Iterator<String> nestedNodeSeqNos = mappedTree.getChildSeqNos(mappedTree.getmRootSeqNo());
                final String compositeKeyBase = pTotNodeSeqNo + MAPPED_SUBTREE_NODESEQNO_SEPARATOR;
                while (nestedNodeSeqNos.hasNext()) {
                    compositeSeqNos.add(compositeKeyBase + nestedNodeSeqNos.next());
                }
                return compositeSeqNos.iterator();
            }
        }
        // Reached when no subtree matched, so the plain base children are copied unchanged.
        @SuppressWarnings("deprecation")
        final Iterator<String> normalNodeSeqNos = super.getChildSeqNos(pTotNodeSeqNo);
        while (normalNodeSeqNos.hasNext()) {
            compositeSeqNos.add(normalNodeSeqNos.next());
        }
        return compositeSeqNos.iterator();
    }

    /**
     * A composite id is passed to its subtree. Plain and null ids go to the base tree.
     */
    public void setMustResortNodeAndSiblings(
        final String pTotResortedNodeSeqNo
    ) throws NodeNotFoundException{
        if(pTotResortedNodeSeqNo != null){
            final int firstSeparatorIndex = pTotResortedNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            if(firstSeparatorIndex > -1){
                final String mappingKey = pTotResortedNodeSeqNo.substring(0, firstSeparatorIndex);
                final TreeViewTree mappedTree = mTrees.get(mappingKey);
                mappedTree.setMustResortNodeAndSiblings(pTotResortedNodeSeqNo.substring(firstSeparatorIndex + 1));
                return;
            }
        }
        super.setMustResortNodeAndSiblings(pTotResortedNodeSeqNo);
    }

    /**
     * Searches the base tree first. Only if that fails are the subtrees searched, in the
     * Hashtable's unspecified key order, and the first match is returned with its key prefix.
     */
    public String getNodeSeqNoByContent(final TreeViewNodeContent pTreeViewNodeContent){
        String resultSeqNo = super.getNodeSeqNoByContent(pTreeViewNodeContent);
        if(resultSeqNo == null){
            for(final String key: mTrees.keySet()){
                final TreeViewTree mappedTree = mTrees.get(key);
                final String mappedNodeSeqNo = mappedTree.getNodeSeqNoByContent(pTreeViewNodeContent);
                if(mappedNodeSeqNo != null){
                    return key + MAPPED_SUBTREE_NODESEQNO_SEPARATOR + mappedNodeSeqNo;
                }
            }
        }
        return resultSeqNo;
    }

    /**
     * Synchronized on this tree. A composite id asks its subtree, an anchor key asks the subtree's
     * root, and anything else asks the base tree. A null id throws NodeNotFoundException.
     */
    public synchronized boolean hasChildren(
        final String pTotNodeSeqNo
    ) throws NodeNotFoundException{
        if(pTotNodeSeqNo == null){
            throw new NodeNotFoundException();
        }
        final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
        if(firstSeparatorIndex > -1){
            final String mappingKey = pTotNodeSeqNo.substring(0, firstSeparatorIndex);
            final TreeViewTree mappedTree = mTrees.get(mappingKey);
            return mappedTree.hasChildren(pTotNodeSeqNo.substring(firstSeparatorIndex + 1));
        }
        final TreeViewTree mappedTree = mTrees.get(pTotNodeSeqNo);
        if(mappedTree != null){
            return mappedTree.hasChildren(mappedTree.getmRootSeqNo());
        }
        return super.hasChildren(pTotNodeSeqNo);
    }

    /**
     * Follows the same three-way routing as hasChildren and also synchronizes on this tree.
     */
    public synchronized boolean hasExactlyOneChild(
        final String pTotNodeSeqNo
    ) throws NodeNotFoundException{
        if(pTotNodeSeqNo == null){
            throw new NodeNotFoundException();
        }
        final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
        if(firstSeparatorIndex > -1){
            final String mappingKey = pTotNodeSeqNo.substring(0, firstSeparatorIndex);
            final TreeViewTree mappedTree = mTrees.get(mappingKey);
            return mappedTree.hasExactlyOneChild(pTotNodeSeqNo.substring(firstSeparatorIndex + 1));
        }
        final TreeViewTree mappedTree = mTrees.get(pTotNodeSeqNo);
        if(mappedTree != null){
            return mappedTree.hasExactlyOneChild(mappedTree.getmRootSeqNo());
        }
        return super.hasExactlyOneChild(pTotNodeSeqNo);
    }

    /**
     * A null parent goes to the base tree. A composite parent creates the node in its subtree and
     * returns it as key plus separator plus new id. A plain parent that is not the base root
     * receives ordinary content inside its mapped subtree. Anchor content, or any content under
     * the base root, is created in the base tree.
     */
    public String createNode(
        final String pTotParentNodeSeqNo,
        final TreeViewNodeContent pTreeViewNodeContent
    ) throws NodeNotFoundException, ChildInvalidInParentException, AddChildNotSupportedException{
        if(pTotParentNodeSeqNo == null){
            return super.createNode(pTotParentNodeSeqNo, pTreeViewNodeContent);
        }
        final int firstSeparatorIndex = pTotParentNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
        if(firstSeparatorIndex > -1){
            final String mappingKey = pTotParentNodeSeqNo.substring(0, firstSeparatorIndex);
            final TreeViewTree mappedTree = mTrees.get(mappingKey);
            return mappingKey + MAPPED_SUBTREE_NODESEQNO_SEPARATOR + mappedTree.createNode(pTotParentNodeSeqNo.substring(firstSeparatorIndex + 1), pTreeViewNodeContent);
        }
        final TreeViewTree mappedTree = mTrees.get(pTotParentNodeSeqNo);
        // A plain non-root parent must be an anchor for ordinary content. For example,
        // createNode("A", c) returns "A_" plus the id tree A assigns under its root. A parent with
        // no mapping is rejected.
        if(!isRoot(pTotParentNodeSeqNo) && !(pTreeViewNodeContent instanceof TreeAnchorNodeContent)){
            if(mappedTree != null){
                return pTotParentNodeSeqNo + MAPPED_SUBTREE_NODESEQNO_SEPARATOR + mappedTree.createNode(mappedTree.getmRootSeqNo(), pTreeViewNodeContent);
            }else{
                throw new ChildInvalidInParentException("Mapped tree not found");
            }
        }else{
            return super.createNode(pTotParentNodeSeqNo, pTreeViewNodeContent);
        }
    }

    /**
     * An unmapped key throws NodeNotFoundException before the subtree validates the nested id.
     * Plain and null ids are validated by the base tree.
     */
    public void validateNodeExists(
        final String pTotNodeSeqNo
    ) throws NodeNotFoundException{
        if (pTotNodeSeqNo != null) {
            final int firstSeparatorIndex = pTotNodeSeqNo.indexOf(MAPPED_SUBTREE_NODESEQNO_SEPARATOR);
            if (firstSeparatorIndex > -1) {
                final String mappedTreeKey = pTotNodeSeqNo.substring(0, firstSeparatorIndex);
                final TreeViewTree mappedTree = mTrees.get(mappedTreeKey);
                if(mappedTree == null) {
                    throw new NodeNotFoundException();
                }
                mappedTree.validateNodeExists(pTotNodeSeqNo.substring(firstSeparatorIndex + 1));
                return;
            }
        }
        super.validateNodeExists(pTotNodeSeqNo);
    }

    /**
     * Content that reports it can take more children. Every other method shown here throws
     * UnsupportedOperationException, so any code that calls them on this content fails.
     */
    public static class DummyInnerTreeRootNodeContent extends TreeViewNodeContent{
        private static final long serialVersionUID = 9135018917252759231L;

        public void deleteReferencedObjects(
            final HttpSession pHttpSession
        ) throws InternalServerException, InnerContentException{
            throw new UnsupportedOperationException();
        }

        public boolean isNodeAllowedForCopy() {
            throw new UnsupportedOperationException();
        }

        public boolean isNodeAllowedForCopySubTree() {
            throw new UnsupportedOperationException();
        }

        public boolean isNodeAllowedForMove() {
            throw new UnsupportedOperationException();
        }

        /**
         * This is the only answer this content gives without throwing.
         */
        public boolean isNodeCapableOfMoreChildren() {
            return true;
        }

        public int getOrderValue() {
            throw new UnsupportedOperationException();
        }

        public String getImageKey(
            final TreeViewState pTreeViewState,
            final String pTotNodeSeqNo
        ) {
            throw new UnsupportedOperationException();
        }

        public String getRowClass(
            final TreeViewState pTreeViewState,
            final String pTotNodeSeqNo
        ) {
            throw new UnsupportedOperationException();
        }

        public String getmLabel(
            final ResourceBundle pResourceBundle
        ) {
            throw new UnsupportedOperationException();
        }

        public void validateConsistencyWithParentContent(
            final TreeViewNodeContent pParentTreeViewNodeContent
        ) throws ChildInvalidInParentException{
            throw new UnsupportedOperationException();
        }

        public String getCompareAttribute() {
            throw new UnsupportedOperationException();
        }

        /**
         * @see java.lang.Object#clone()
         */
        public Object clone(){
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Content for anchor nodes in the base tree. It holds a fixed image key and a label key
     * resolved through a resource bundle, and its drag flag also governs moves. It can never be
     * copied. Equality and hashing depend only on the exact class and the order value.
     */
    public static class TreeAnchorNodeContent extends NodeContent{

        private final String mImageKey;

        private final String mLabelKey;

        public final boolean mDraggable;

        public final boolean mAcceptDrop;

        public final boolean mSelectable;

        public final boolean mRequireDefaultCursor;

        /**
         * Used for ordering, as the compare attribute, as the hash code and in equals.
         */
        private int mOrderValue;

        /**
         * Protected, so instances come from subclasses or from code in this package.
         */
        protected TreeAnchorNodeContent(
            final String pImageKey,
            final String pLabelKey,
            final boolean pDraggable,
            final boolean pAcceptDrop,
            final boolean pSelectable,
            final boolean pRequireDefaultCursor,
            final int pOrderValue
        ){
            super();
            mImageKey = pImageKey;
            mLabelKey = pLabelKey;
            mDraggable = pDraggable;
            mAcceptDrop = pAcceptDrop;
            mSelectable = pSelectable;
            mRequireDefaultCursor = pRequireDefaultCursor;
            mOrderValue = pOrderValue;
        }

        public boolean isNodeAllowedForDrag() {
            return mDraggable;
        }

        public boolean isNodeAllowedForCopy() {
            return false;
        }

        public boolean isNodeAllowedForCopySubTree() {
            return false;
        }

        /**
         * Moving is allowed exactly when dragging is, so both use mDraggable.
         */
        public boolean isNodeAllowedForMove() {
            return mDraggable;
        }

        public boolean isNodeCapableOfMoreChildren() {
            return true;
        }

        public int getOrderValue() {
            return mOrderValue;
        }

        public String getImageKey(
            final TreeViewState pTreeViewState,
            final String pTotNodeSeqNo
        ){
            return mImageKey;
        }

        public String getmLabel(
            final ResourceBundle pResourceBundle
        ){
            // ResourceBundle.getString throws MissingResourceException if the label key is absent
            // from the bundle.
            return pResourceBundle.getString(mLabelKey);
        }

        public void validateConsistencyWithParentContent(
            final TreeViewNodeContent pParentTreeViewNodeContent
        ) throws ChildInvalidInParentException{
            //empty
        }

        /**
         * The order value is returned as its decimal string.
         */
        public String getCompareAttribute() {
            return String.valueOf(mOrderValue);
        }

        public void doBeforeRemoveNode(
            final HttpSession pHttpSession,
            final String pSeqNo
        ){
            //empty
        }

        /**
         * Anchor content cannot delete referenced objects. removeSubtreeKeepReferencedObjects
         * detaches anchors without calling this.
         */
        public void deleteReferencedObjects(
            final HttpSession pHttpSession
        ) throws InternalServerException, InnerContentException{
            throw new UnsupportedOperationException();
        }

        /**
         * Returns null instead of a copy, and isNodeAllowedForCopy reports false for this content.
         */
        public Object clone(){
            return null;
        }

        /**
         * Matches equals, which also compares only the order value, so equal objects get equal
         * hashes.
         */
        public int hashCode() {
            return mOrderValue;
        }

        /**
         * Two anchors of the same class with the same order value are equal even if their labels,
         * images or flags differ.
         */
        public boolean equals(
            final Object pObject
        ){
            return (
                pObject != null
                &&
                getClass() == pObject.getClass()
                &&
                mOrderValue == ((TreeAnchorNodeContent)pObject).mOrderValue
            );
        }

    }

    /**
     * Reads the content through the routing getNodeContent, so composite ids work here too.
     * Returns null if the node is missing or its content is not anchor content.
     */
    public TreeAnchorNodeContent getAnchorNodeContent(final String pAnchorSeqNo){
        try {
            final TreeViewNodeContent nodeContent = getNodeContent(pAnchorSeqNo);
            if (!(nodeContent instanceof TreeAnchorNodeContent)) {
                return null;
            }
            return (TreeAnchorNodeContent)nodeContent;
        } catch (NodeNotFoundException e) {
            return null;
        }
    }

}
