package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersListSegmentTreeNodeContent;
import com.mitevik.lui.model.ExplorerTreeViewState;

import java.util.ResourceBundle;

/**
 * Transient struts2 data for editing the subscriptions of a member list,
 * supporting to work with legacy subscribers and single and multiple lists
 * with a unified interface.
 */
public class MemberListSubscriptionsViewData extends Struts2ViewData {
    /**
     * Resolves to "MemberListSubscriptionsViewData.sessionKey".
     */
    public static final String SESSION_KEY = MemberListSubscriptionsViewData.class.getSimpleName() + ".sessionKey";

    /** the list container on its current seqNo */
    private ListContainer mListContainer;

    /** the current list container's seqNo when creating this edit buffer */
    private String mListContainerSeqNo;

    /** the current seqNo of the edited list. IMPL set in action */
    private String mListSeqNo;

    /** the seqNo of the edited subscriber, or -1 when none is selected */
    private long mSubscriberSeqNo;

    /**
     * The container seqNo is captured at creation so isValid can tell when the selection has moved
     * on. With no subscriber selected, -1 is stored.
     */
    public MemberListSubscriptionsViewData(ResourceBundle bundle,
                                           ListContainer container, SubscribersOrMembersListSelectionState seg) {
        super(bundle);

        mListContainer = container;
        mListContainerSeqNo = mListContainer.getSeqNo();

        // Only the first selected subscriber is kept.
        if (seg.getCountOfSelectedSubscribers() > 0) {
            mSubscriberSeqNo = seg.getFirstSelectedSubscriberSeqNo();
        } else {
            mSubscriberSeqNo = -1L;
        }
    }

    /**
     * Checks whether this data still matches the selected tree node and the selected subscriber.
     */
    public boolean isValid(ExplorerTreeViewState explorerTreeState, SubscribersOrMembersListSelectionState seg) {
        // Requires a selected node. Node types other than the two below leave the seqNo null,
        // which matches only if the stored seqNo is null too.
        TreeViewNodeContent tnc = explorerTreeState.getmSelectedNode().getmNodeContent();
        String listContSeqNo = null;

        if (tnc instanceof DatasetTreeAnchorNodeContent) {
            listContSeqNo = ((DatasetTreeAnchorNodeContent) tnc).getListContainerSeqNo();
        } else if (tnc instanceof SubscribersListSegmentTreeNodeContent) {
            listContSeqNo = ((SubscribersListSegmentTreeNodeContent) tnc).getListContainerSeqNo();
        }

        long subscrSeqNo = -1L;
        if (seg.getCountOfSelectedSubscribers() > 0) {
            subscrSeqNo = seg.getFirstSelectedSubscriberSeqNo();
        }

        // Valid only for the same container seqNo and the same first subscriber. No selection on
        // both sides matches as -1 == -1.
        return Util.areObjectsEqual(mListContainerSeqNo, listContSeqNo) && (subscrSeqNo == mSubscriberSeqNo);
    }

    public ListContainer getListContainer() {
        return mListContainer;
    }

    public String getListSeqNo() {
        return mListSeqNo;
    }

    public void setListSeqNo(String listSeqNo) {
        mListSeqNo = listSeqNo;
    }

    public long getSubscriberSeqNo() {
        return mSubscriberSeqNo;
    }
}
