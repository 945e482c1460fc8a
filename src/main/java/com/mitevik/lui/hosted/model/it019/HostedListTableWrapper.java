package com.mitevik.lui.hosted.model.it019;

/**
 * Interfaces the table for subscriber email addresses belonging to a hosted list.
 *
 */
@Deprecated
public abstract class HostedListTableWrapper extends HostedObjectTableWrapper
{
	static final long serialVersionUID = 1211427410297285171L;

	protected HostedListBase mMyList;

	protected HostedListTableWrapper(HostedListBase pMyList)
	{		
		this.mMyList = pMyList;
	}
	
	
	// Since this is only about an underlying database table,
	// this doesn't actually need to be synchronized,
	// but this has little effect on performance.
	public synchronized String getTableName()
	{
		// Table name is the prefix plus the list seq no. For example, seq no "42" gives
		// "LUI_HOSTED42".
		return "LUI_HOSTED" + this.mMyList.getmSeqNo();
	}

}
