package com.mitevik.lui.hosted.model;

import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.report.model.it012.ReportResultPeriodSettings;

/**
 * Settings for a subscriber statistics report on either one hosted list or a whole list container.
 * The constructor decides which by whether a hosted list is passed, and every final field follows
 * from that choice.
 */
public class SubscriberStatisticsReportResultSettings
	extends ReportResultPeriodSettings
{
	private final HostedObjectType mHostedObjectType;
	private final String mHostedObjectName;

	/** The seqNo of the list container for which to retrieve subscriber statistics */
	private String mListContainerSeqNo;

	/**
	 * The seqNo of the hosted list for which to retrieve subscriber statistics,
	 * or null to retrieve hosted list container statistics
	 */
	private String mListSeqNo = null;

	/** The seqNo of the hosted list, or of the list container if there is no hosted list, as an int */
	private final int mSeqNoAsInt;

	/**
	 * The name of the lists table, or null if the table has not been created
	 */
	private final String mSubscribersTableName;

	/** Alias for mSubscribersTableName, that is suitable for use in SQL */
	private final String mSubscribersTableAlias;

	/** The name of the column in the lists table containing the subscribe time */
	private final String mSubscribeTimeColumnName;

	/** SQL condition selecting the confirmed subscribers */
	private final String mConfirmedSubscribersCondition;

	private final TableJoinTree mSubscribersTableJoinTree;

	public SubscriberStatisticsReportResultSettings(ListContainer aListContainer,
													HostedListBase aHostedList)
	{
		super();
		mListContainerSeqNo = aListContainer.getmSeqNo();
		// With a hosted list, the seqNo int, object type and name come from the list; without one,
		// from the container. Integer.parseInt throws NumberFormatException if the seqNo is not a
		// plain decimal int.
		if (aHostedList != null)
		{
			mListSeqNo = aHostedList.getmSeqNo();
			mSeqNoAsInt = Integer.parseInt(mListSeqNo);
			if (aHostedList.ismTableCreated())
			{
				mSubscribersTableName = aHostedList.getmTableWrapper().getmDatabaseTable().getName();
				// The join pairs the container table (alias "cont") with the list table (alias
				// "list") on their seqNo columns. It exists only for a hosted list whose table has
				// been created.
				mSubscribersTableJoinTree =
						new TableJoinTree(aListContainer.getmTableWrapper().getmDatabaseTable().getName() + " cont",
						                  mSubscribersTableName + " list",
						                  "cont." + aListContainer.getSeqNoColumnName(),
						                  "list." + aHostedList.getSeqNoColumnName(),
						                  false);
				mSubscribersTableAlias = aHostedList.getTableAlias();
				mSubscribeTimeColumnName = aHostedList.getSubscribeTimeColumnName();
				mConfirmedSubscribersCondition = aHostedList.getConfirmedSubscribersWhereSQL();
			}
			else
			{
				// If the table is not created, every table-dependent field is null, so callers
				// must check the table name before building SQL.
				mSubscribersTableJoinTree = null;
				mSubscribersTableName = null;
				mSubscribersTableAlias = null;
				mSubscribeTimeColumnName = null;
				mConfirmedSubscribersCondition = null;
			}
			mHostedObjectType = HostedObjectType.HOSTED_LIST;
			mHostedObjectName = aHostedList.getmName();
		}
		else
		{
			mSeqNoAsInt = Integer.parseInt(mListContainerSeqNo);
			// Container statistics read the container table alone, so there is never a join tree
			// here.
			mSubscribersTableJoinTree = null;
			if (aListContainer.ismTableCreated())
			{
				mSubscribersTableName = aListContainer.getmTableWrapper().getmDatabaseTable().getName();
				mSubscribersTableAlias = aListContainer.getTableAlias();
				mSubscribeTimeColumnName = aListContainer.getSubscribeTimeColumnName();
				mConfirmedSubscribersCondition = aListContainer.getConfirmedSubscribersWhereSQL();
			}
			else
			{
				mSubscribersTableName = null;
				mSubscribersTableAlias = null;
				mSubscribeTimeColumnName = null;
				mConfirmedSubscribersCondition = null;
			}
			mHostedObjectType = HostedObjectType.LIST_CONTAINER;
			mHostedObjectName = aListContainer.getmName();
		}
	}

	public String getHostedObjectName()
	{
		return mHostedObjectName;
	}

	public HostedObjectType getHostedObjectType()
	{
		return mHostedObjectType;
	}

	/**
	 * Returns the seqNo of the hosted list for which to retrieve subscriber
	 * statistics, or of the list container if there is no hosted list.
	 * The seqNo attribute is of type String, but it is a number stored in string form.
	 */
	public int getSeqNoAsInt()
	{
		return mSeqNoAsInt;
	}

	/**
	 * Returns the seqNo of the hosted list for which to retrieve subscriber
	 * statistics, or null to retrieve hosted list container statistics
	 */
	public String getmListSeqNo()
	{
		return mListSeqNo;
	}

	/**
	 * Sets the list for which to retrieve statistics.
	 * @param aSeqNo the string representation of the seqNo of the list,
	 * 				 or -1 to clear it
	 */
	public void setListSeqNo(String aSeqNo)
	{
		// "-1" clears the list. These setters change only the seqNo strings; mSeqNoAsInt, the
		// object type and the table fields keep their constructor values.
		if ("-1".equals(aSeqNo))
		{
			mListSeqNo = null;
		}
		else
		{
			mListSeqNo = aSeqNo;
		}
	}

	/**
	 * Sets the list container for which to retrieve statistics
	 * @param aListContainerSeqNo the seqNo of the list container
	 */
	public void setListContainerSeqNo(String aListContainerSeqNo)
	{
		mListContainerSeqNo = aListContainerSeqNo;
	}

	/**
	 * Returns the seq as string for the list container for which to retrieve statistics
	 */
	public String getmListContainerSeqNo()
	{
		return mListContainerSeqNo;
	}

	public TableJoinTree getmSubscribersTableJoinTree()
	{
		return mSubscribersTableJoinTree;
	}

	/**
	 * Returns the name of the lists table, or null if the table has not been created
	 */
	public String getmSubscribersTableName()
	{
		return mSubscribersTableName;
	}

	/**
	 * Returns an alias for mSubscribersTableName, that is suitable for use in SQL
	 */
	public String getmSubscribersTableAlias()
	{
		return mSubscribersTableAlias;
	}

	/**
	 * Returns the name of the column in the lists table containing the subscribe time
	 */
	public String getmSubscribeTimeColumnName()
	{
		return mSubscribeTimeColumnName;
	}

	public String getmConfirmedSubscribersCondition()
	{
		return mConfirmedSubscribersCondition;
	}

	public String getBundleKeyPrefix()
	{
		return getBundleKeyPrefix(mHostedObjectType);
	}

	/**
	 * HOSTED_LIST gives "hosted/listDetails"; every other value, including null, gives
	 * "hosted/listContainerInfo".
	 */
	public static String getBundleKeyPrefix(HostedObjectType aHostedObjectType)
	{
		return aHostedObjectType == HostedObjectType.HOSTED_LIST
			   ? "hosted/listDetails"
			   : "hosted/listContainerInfo";
	}
}
