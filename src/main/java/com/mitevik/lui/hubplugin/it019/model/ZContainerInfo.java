/*
 * Sortable, serializable label for a container that shows the owning group, or else the owner,
 * before the container name.
 */
package com.mitevik.lui.hubplugin.it019.model;

import java.io.Serializable;

public class ZContainerInfo implements Comparable<ZContainerInfo>, Serializable {
	
	static final long serialVersionUID = -590592290447278398L;
	
	public final String mSeqNo;
	public final String mDisplayText;
	public final boolean mOwnerIsGroup;

	public ZContainerInfo(String seqNo, String containerName, String ownerName, String groupName) {
		mSeqNo = seqNo;
		mOwnerIsGroup = (groupName != null);
		// Group "Sales" with container "News" gives "Sales: News"; with no group, the owner name
		// is used instead.
		mDisplayText = (mOwnerIsGroup ? groupName : ownerName) + ": " + containerName;
	}

	public int compareTo(ZContainerInfo ci) {
		// Containers owned by a single owner sort before group-owned ones. Within each kind, the
		// display text decides the order.
		return (mOwnerIsGroup == ci.mOwnerIsGroup) ? mDisplayText.compareTo(ci.mDisplayText) : (mOwnerIsGroup ? 1 : -1);
	}

}
