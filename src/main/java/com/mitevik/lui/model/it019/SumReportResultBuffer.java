package com.mitevik.lui.model.it019;

import com.mitevik.lui.report.model.it012.ReportEventDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Buffer for count of all events in a sum report.
 *
 */
public class SumReportResultBuffer extends ReportResultDataBuffer<SumReportResultBuffer.SumReportDataSourceResultBuffer>
	{
	private static final long serialVersionUID = 3291232915984728879L;

	/** Flag signalling whether the count of unique recipients is possible. */
	private boolean mUniqueSumPossible;

	/**
	 * Constructor.
	 *
	 * @param c								Connection used for checking whether the buffer is outdated.
	 * @param dataSources					List of data sources within the buffer scope.
	 * @param uniqueSumPossible				True if unique event count is possible.
	 * @param valuesBySource 				Map holding the event counts keyed by source ids within the buffer scope.
	 * @param activeRecipientsBySource 		Active recipients per DS.
	 * @param totalRecipientsBySource 		Total recipients per DS.
	 *
	 * @throws SQLException
	 *
	 */
	public SumReportResultBuffer(Connection c, Vector<ReportEventDataSource> dataSources, boolean uniqueSumPossible,
			HashMap<String, Double> valuesBySource,
			HashMap<String, Double> activeRecipientsBySource,
			HashMap<String, Double> totalRecipientsBySource,
			long scopeOrganizationID,
			long startDate,
			long endDate) throws SQLException
		{
		super(scopeOrganizationID, startDate, endDate);

		// Inherited map, filled here with one buffer per data source ID.
		mBuffersPerDataSource = new HashMap<String, SumReportDataSourceResultBuffer>();

		mUniqueSumPossible = uniqueSumPossible;

		for (ReportEventDataSource ds : dataSources)
			{
			// Every data source ID must be a key in all three maps; a missing one makes get()
			// return null and doubleValue() throw NullPointerException. Duplicate IDs keep the
			// last source's values.
			mBuffersPerDataSource.put(ds.getmID(),
					new SumReportDataSourceResultBuffer(
							valuesBySource.get(ds.getmID()).doubleValue(),
							activeRecipientsBySource.get(ds.getmID()).doubleValue(),
							totalRecipientsBySource.get(ds.getmID()).doubleValue()));
			}

		// Runs last, after every per-source buffer exists.
		isBufferOutdated(c, dataSources, true);
		}

	/** See {@link #mUniqueSumPossible}. */
	public boolean isUniqueSumPossible()
		{
		return mUniqueSumPossible;
		}

	/** Returns the buffer for the given data source. */
	public SumReportDataSourceResultBuffer getBuffer(String dataSourceID)
		{
		// Null for an ID that was not among the constructor's data sources.
		return mBuffersPerDataSource.get(dataSourceID);
		}

	/** Sum report buffer specific implementation. */
	public static class SumReportDataSourceResultBuffer extends ReportResultDataBuffer.DataSourceResultBufferBase
		{
		private static final long serialVersionUID = 8119777679291397409L;

		/** Value content. */
		private double mValue;

		/** Total recipients content. */
		private double mTotalRecipientsCount;

		/** Active recipients content. */
		private double mActiveRecipientsCount;

		/**
		 * Constructor.
		 *
		 * @param value
		 * @param activeReceipents
		 * @param totalRecipients
		 */
		private SumReportDataSourceResultBuffer(double value, double activeReceipents, double totalRecipients)
			{
			mValue = value;
			mActiveRecipientsCount = activeReceipents;
			mTotalRecipientsCount = totalRecipients;
			}

		public double getTotalEventsCount()
			{
			return mValue;
			}

		public double getActiveRecipientsCount()
			{
			return mActiveRecipientsCount;
			}

		public double getTotalRecipientsCount()
			{
			return mTotalRecipientsCount;
			}

		/** See {@link #mValue}. */
		public void setValue(double value)
			{
			// Only the event count can change after construction; the recipient counts stay fixed.
			mValue = value;
			}
		}
	}
