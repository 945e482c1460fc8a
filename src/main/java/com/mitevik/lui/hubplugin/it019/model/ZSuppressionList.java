/*
 * Serializable record of a suppression list's number and name, optionally with the scopes that use
 * it.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.lui.hosted.model.ZScopeInfo;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public class ZSuppressionList implements Serializable {
	
	public final int mSeqNo;
	public final String mName;
	private final Vector<ZScopeInfo> mScopesUsingThisList;	 // null if not determined by the constructor

	public ZSuppressionList(int seqNo, String name) {
		mSeqNo = seqNo;
		mName = name;
		// Null here makes getScopesUsingThisList return null rather than an empty iterator.
		mScopesUsingThisList = null;
	}

	public ZSuppressionList(int seqNo, String name, Vector<ZScopeInfo> scopesUsingThisList) {
		mSeqNo = seqNo;
		mName = name;
		// The vector is kept as passed, so later changes made by the caller show through the
		// iterator.
		mScopesUsingThisList = scopesUsingThisList;
	}
	
	public Iterator<ZScopeInfo> getScopesUsingThisList() {
		// Callers must handle null when the scopes were not determined.
		return (mScopesUsingThisList == null) ? null : mScopesUsingThisList.iterator();
	}

	private static final long serialVersionUID = 2991810629596466248L;

}
