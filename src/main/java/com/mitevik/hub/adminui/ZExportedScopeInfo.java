/*
 * A serializable value record describing one export: file name, group, user, host, export time as
 * a long and a sequence number. All are set once in the constructor and read through public final
 * fields.
 */
package com.mitevik.hub.adminui;

import java.io.Serializable;

public class ZExportedScopeInfo implements Serializable
{
	public final String mExportFileName;
	public final String mGroupName;
	public final String mUserName;
	public final String mExportHostName;
	public final long mExportDate;
	public final int mSequenceNumber;
	
	private static final long serialVersionUID = 8149118615457402790L;

	
	public ZExportedScopeInfo(String exportFileName, String groupName, String userName, String exportHostName, long exportDate, int sequenceNumber)
	{
		mExportFileName	= exportFileName;
		mGroupName		= groupName;
		mUserName		= userName;
		mExportHostName	= exportHostName;
		mExportDate		= exportDate;
		mSequenceNumber	= sequenceNumber;
	}
}
