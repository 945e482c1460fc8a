package com.mitevik.lui.model.it019;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;

import java.util.Vector;

/** job folder filter settings */
public class ZJobFolderFilterSettings
{
	/** not <code>null</code> */
	public final String mFolderSeqNo;
	/** implied that {@link #mFolderSeqNo} is a root node seqNo */
	public final boolean mRootFolderSelected;
	/** <code>true</code> if sub nodes also shall be included */
	public final boolean mRecursive;

	public ZJobFolderFilterSettings(String folderSeqNo, boolean rootFolderSelected, boolean recursive)
	{
		assert folderSeqNo != null;
		mFolderSeqNo = folderSeqNo;
		mRootFolderSelected = rootFolderSelected;
		mRecursive = recursive;
	}

	/** per value */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ZJobFolderFilterSettings))
		{
			return false;
		}
		final ZJobFolderFilterSettings other = (ZJobFolderFilterSettings) obj;
		// Equality ignores mRootFolderSelected.
		return Util.areObjectsEqual(this.mFolderSeqNo, other.mFolderSeqNo) && this.mRecursive == other.mRecursive;
	}

	/** per value, consistent with {@link #equals(Object)} */
	@Override
	public int hashCode()
	{
		return (mFolderSeqNo == null ? 0 : mFolderSeqNo.hashCode()) * 31 + (mRecursive ? 1 : 0);
	}

	/** @return array of folder seqnos to be included, depending on {@link #mRecursive} */
	public String[] getFolderSeqNos(final CacheScope currentCacheScope) throws InternalServerException
	{
		// A null scope passes a null tree through to TreeViewTree.getSeqNos.
		return TreeViewTree.getSeqNos(currentCacheScope == null ? null : ScopeSharedTreeType.JOBS.get(currentCacheScope), mFolderSeqNo, mRecursive);
	}

	/**
	 * @param columnName ListStoreType.JOB_FOLDER_REF or WorkStepType.JOB_FOLDER_REF are available
	 * @param relevantScopeFilter settings of scope selector currently in use - if this has a group scope it may have changed since filter settings were saved
	 * @return condition string for folderSeqNo filter
	 */
	public Pair<String, String> getSQLCondition(final String columnName, final ZCacheScopeFilterSettings relevantScopeFilter) throws InternalServerException
	{
		CacheScope actualScope = null;
		// A scope is resolved only for an explicit group or user and a recursive filter. Otherwise
		// it stays null, which yields a plain equality condition.
		if (relevantScopeFilter != null && (relevantScopeFilter.mGroup != null || relevantScopeFilter.mUserRef > -1))
		{
			if (mRecursive)
			{
				// actual user scope needs group to select
				if (relevantScopeFilter.mGroup != null)
				{
					// A group takes precedence over a user reference.
					actualScope = relevantScopeFilter.mGroup != null ? new CacheScope(relevantScopeFilter.mGroup) : new CacheScope(Integer.valueOf(relevantScopeFilter.mUserRef));
				}
				else
				{
					// For a user-only filter, the cached User serves as the cache scope.
					actualScope = LUIMain.getUserCache().getUser(relevantScopeFilter.mUserRef);
				}
			}
		}
		return getSQLCondition(columnName, actualScope);
	}

	/**
	 * @param columnName ListStoreType.JOB_FOLDER_REF or WorkStepType.JOB_FOLDER_REF are available
	 * @param currentScope currently relevant cache scope
	 * @return condition string for folderSeqNo filter
	 */
	public Pair<String, String> getSQLCondition(final String columnName, final CacheScope currentScope) throws InternalServerException
	{
		final StringBuilder sbCondition = new StringBuilder();
		// The second element of the Pair is the value to bind to the "?". It is null whenever the
		// condition embeds its literals or is empty.
		if (currentScope == null || !mRecursive)
		{
			sbCondition.append(columnName).append(" = ?");
			return new Pair<String, String>(sbCondition.toString(), mFolderSeqNo);
		}
		final TreeViewTree tree = ScopeSharedTreeType.JOBS.get(currentScope);
		// An empty condition with a null value means no folder restriction at all.
		if (tree.isRoot(mFolderSeqNo))
		{
			// No restriction.
			return new Pair<String, String>(sbCondition.toString(), null);
		}
		try
		{
			// Build a list of all folders, and then a limiting condition for all ListStore entries in these folders.
			final Vector<String> vecSelectedFolders = tree.getSubtreeNodeSeqNos(mFolderSeqNo);
			// Used in case there are more folders than we can use in an "in" condition:
			// The condition will be ORs of up to INLIST_LIMIT in-conditions
			StringBuilder sbInList = new StringBuilder();
			int nInListBeginPos = sbInList.length();
			// We may have a maximum of 1000 items in an in-list in Oracle:
			final int INLIST_LIMIT = 100;
			if (vecSelectedFolders.size() <= INLIST_LIMIT)
			{
				for (final String sFolderRef : vecSelectedFolders)
				{
					if (sbInList.length() > nInListBeginPos) sbInList.append(',');
					// Single quotes are doubled so each folder seqNo stays a valid SQL string
					// literal.
					sbInList.append('\'').append(sFolderRef.replace("'", "''")).append('\'');
				}
				sbCondition.append(columnName).append(" in (").append(sbInList).append(')');
			}
			else
			{
				final StringBuilder sbOrCondition = new StringBuilder("(");
				final int nOrBeginPos = sbOrCondition.length();
				int nCurION = 0;
				for (final String sFolderRef : vecSelectedFolders)
				{
					if (sbInList.length() > nInListBeginPos) sbInList.append(',');
					sbInList.append('\'').append(sFolderRef.replace("'", "''")).append('\'');
					nCurION ++;
					// Each full chunk of 100 becomes its own in-list, and the chunks are ORed. For
					// 250 folders this gives "(c in (100 items) or c in (100 items) or c in (50
					// items))".
					if (nCurION == INLIST_LIMIT)
					{
						if (sbOrCondition.length() > nOrBeginPos) sbOrCondition.append(" or ");
						sbOrCondition.append(columnName).append(" in (").append(sbInList).append(')');
						sbInList = new StringBuilder();
						nInListBeginPos = sbInList.length();
						nCurION = 0;
					}
				}
				// append the remaining partial in-list, if any
				if (nCurION > 0)
				{
					// " or " is safe without a check because this branch has more than 100
					// folders, so at least one full chunk was already written.
					sbOrCondition.append(" or ").append(columnName).append(" in (").append(sbInList).append(')');
				}
				sbOrCondition.append(')');
				sbCondition.append(sbOrCondition.toString());
			}
		}
		catch (final TreeViewTree.NodeNotFoundException e)
		{
			// That should not happen... restrict to the given folder only.
			return new Pair<String, String>(columnName + " = ?", mFolderSeqNo);
		}
		// The condition embeds its literals, so there is no bound value.
		return new Pair<String, String>(sbCondition.toString(), null);
	}
}
