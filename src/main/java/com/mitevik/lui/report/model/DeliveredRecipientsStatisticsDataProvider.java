/*
 * Loads per-job delivery statistics for a reporting period and sorts each job into one of the
 * caller's time intervals. The constructor builds a query over the job summaries table: send date
 * within the period, state HANDLED_OK, and full job ID not starting with TEST-. It lets
 * JobStatisticsReportResult.prepareSQL add the caller's filters, then walks the rows in send-date
 * order. For a row whose cached bounce data has expired, it refreshes bounces through the job
 * cache and then stores a DeliveryStatisticsForJob. All the work happens in the constructor, and
 * getStatisticsForAllJobsInPeriod only hands out the collected list read-only.
 */
package com.mitevik.lui.report.model;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.tables.JobSummariesTable.Col;
import com.mitevik.lui.model.BounceProcessor;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.recipients.model.it019.ListContributionType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

public class DeliveredRecipientsStatisticsDataProvider {

	protected long mFromMillis;
	protected long mToMillis;

	protected Vector<DeliveryStatisticsForJob> mStatistics;

	public DeliveredRecipientsStatisticsDataProvider(
		User pUser,
		Connection pExternalConnection,
		ZCacheScopeFilterSettings pWareHouseCache,
		String pClassicFilterText,
		ZJobFolderFilterSettings pJobFolderFilterSettings,
		ZWarehouseObjectFilter pWarehouseObjectFilter,
		long pFromMillis,
		Vector<Long> pIntervalBorderMillis,
		double pExpectedBounceRate,
		long pNowMillis
	)

		throws
			SQLException,
			InternalServerException {

		mFromMillis = pFromMillis;
		// The last border is the period end. lastElement throws NoSuchElementException on an empty
		// vector, so at least one border is required.
		mToMillis = pIntervalBorderMillis.lastElement();

		mStatistics = new Vector<DeliveryStatisticsForJob>();

		Vector<Object> parameters = new Vector<Object>();

		// The loop below reads columns strictly by position with ++i, so this order must match the
		// order of the reads; adding or moving a column means changing both.
		Col[] cols = new Col[]{
			Col.JOB_ID, Col.FOLDER, Col.FULL_JOB_ID, Col.TITLE, Col.OWNER_REF, Col.SEND_DATE, Col.STATE,
			Col.RECIPIENTS_COUNT, Col.BOUNCE_COUNT, Col.EXPECTED_BOUNCE_RATE, 
			Col.CONTAINER_SEQ_NO, Col.LIST_SEQ_NO, Col.CLASSIC_LIST_NAME, Col.CONTRIBUTION_TYPE,
			Col.READY_FOR_REPORTING_DATE
		};

		StringBuilder condition = new StringBuilder(
			"summaries.send_date >= ? and summaries.send_date <= ?"
		).append(
			" and summaries.state = ?"
			+ " and summaries.full_job_id not like ?"
		);
		// These four values bind, in order, to the four placeholders in the condition above; the
		// vector then goes to prepareSQL and to the statement factory together with the SQL.
		parameters.add(mFromMillis);
		parameters.add(mToMillis);
		parameters.add(StateType.HANDLED_OK.toString());
		parameters.add("TEST-%");

		JobCache jobCache = LUIMain.getJobCache();
		boolean isSandbox = RegistryHub.isSandBoxSystem();
		try {
			String sql =
				JobStatisticsReportResult.prepareSQL(
					parameters,
					TableColumn.toSelectList("summaries.", cols),
					condition,
					pWareHouseCache,
					pClassicFilterText,
					pJobFolderFilterSettings,
					pWarehouseObjectFilter,
					false
				) + " order by summaries.send_date";

			try (PreparedStatement stmt = DBUtil.createPreparedStatement(sql, parameters, pExternalConnection)) {
				ResultSet rs = stmt.executeQuery();

				// bounce updates stop being attempted once 10 of them have failed
				int updateFailures = 0;
				// One timestamp is taken for the whole scan, so every row's bounce expiry is
				// compared against the same instant.
				long now = System.currentTimeMillis();
				while (rs.next()) {
					int i=0;

					String jobId = rs.getString(++i);
					String folder = rs.getString(++i);
					String fullJobId = rs.getString(++i);
					String title = rs.getString(++i);
					int ownerId = rs.getInt(++i);
					long sentMillis = rs.getLong(++i);

					// if bounces expired, run a bounce update
					MailJobSummary summary = jobCache.getJobSummary(jobId, DummyConnection.GET_INTERNAL_CONNECTION);
					// no bounce updates in the sandbox
					if (summary != null && !isSandbox && now > summary.getBouncesValidUntil()) {
						// get job itself in order to update data...
						MailJob job = jobCache.getJob(jobId);
						// A row whose job can't be loaded is dropped entirely: no statistics are
						// added for it and its remaining columns are never read.
						if (job == null) {
							LUIMain.sLogger.log(
								"Illegally encountered missing job data on disk for job summary in database "
								+ "- skipping job with ID "+summary.getmJobID()
							);
							continue;
						}
						User sendUser = job.getmOwner(); 
						if (sendUser != null) {
							// Only the two listserv exceptions are counted; any other runtime
							// exception from the update ends the whole scan through the outer
							// catch.
							try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
								if (updateFailures < 10) {
									// ignore if bounces don't update for some reason - not always possible, eg., no listserv data
									job.updateBounceInfo(sendUser, summary);
								}
							}
							catch (ListservConnection.NoListservDefinedException | ListservConnection.ListservIOException ex) {
								updateFailures++;
								// Logging only when the counter reaches exactly 10 writes the
								// message once; after that the check above skips the update, so no
								// further failures are counted.
								if (updateFailures == 10) {
									LUIMain.sLogger.log(
										"Tried " + updateFailures + " times to update bounces in preparation "
										 + "for delivery statistics report. Stopping to update bounces "
										 + "and continuing without bounce updates. Error was:\r\n"
										 + Util.getStackTrace(ex)
									);
								}
							}
						}
					}

					// i still counts from the six columns read above, so reading resumes with the
					// state column.
					String state = rs.getString(++i);
					long sentTo = rs.getLong(++i);

					long bounceCount = rs.getLong(++i);
					// Whether the count is known is taken from the database column and stays as
					// read, even when the summary then supplies the count.
					boolean unknownBounces = rs.wasNull(); 
					// The row was read before the bounce update above; the summary holds the
					// count that update wrote.
					if (summary != null) {
						bounceCount = summary.getmBounceCount();
					}

					// respect the settings of the job - but maybe there are none
					double localExpectedBounceRate = rs.getDouble(++i);
					// A null per-job rate falls back to the caller's pExpectedBounceRate.
					if (rs.wasNull()) {
						localExpectedBounceRate = pExpectedBounceRate;
					}

					// -1 marks a missing container; later, containerSeqNo > -1 is what flags the
					// row as a warehouse object.
					long containerSeqNo = rs.getLong(++i);
					if (rs.wasNull()) {
						containerSeqNo = -1;
					}
					long listSeqNo = rs.getLong(++i);
					if (rs.wasNull()) {
						listSeqNo = -1;
					}
					String listName = rs.getString(++i);
					if (rs.wasNull()) {
						listName = null;
					}
					// Defaults to DISTRIBUTE when the column is null; only STANDARD makes the job
					// count as a classic list below.
					ListContributionType listContributionType = ListContributionType.DISTRIBUTE;
					String contributionTypeString = rs.getString(++i);
					if (!rs.wasNull()) {
						listContributionType = ListContributionType.getTypeByName(contributionTypeString);
					}

					// Example: a job sent at 1,000,000 ms with no stored date gets 173,800,000 and
					// counts as ready once pNowMillis reaches that value.
					long readyForReportingDate = rs.getLong(++i);
					if (rs.wasNull()) {
						readyForReportingDate = sentMillis + 172800000; // 48 hours for old data that doesn't have readyForReportingDate set already
					}
					
					StateType type = StateType.getTypeByName(state);

					// calculate interval
					int statisticsInterval=0;
					// Finds the first border strictly greater than sentMillis. With borders
					// [100,200,300] and from 0: sent 150 gives interval 1 spanning 100..200, and
					// sent 50 gives interval 0 spanning 0..100. Sent 300 matches no border,
					// because the query allows send_date equal to the last border. It is filed
					// under the last interval, spanning 200..300.
					long statisticsFromMillis = mFromMillis;
					long statisticsToMillis = mToMillis;
					for (int a=0;a<pIntervalBorderMillis.size();a++) {
						Long l = pIntervalBorderMillis.elementAt(a);
						if (sentMillis < l || a == pIntervalBorderMillis.size()-1) {
							statisticsInterval = a;
							if (a > 0) {
								statisticsFromMillis = pIntervalBorderMillis.elementAt(a-1);
							}
							statisticsToMillis = l;
							break;
						}
					}

					mStatistics.add(
						new DeliveryStatisticsForJob(
							pUser,
							containerSeqNo,
							listSeqNo,
							folder,
							listName,
							listContributionType == ListContributionType.STANDARD,
							jobId,
							fullJobId,
							title,
							ownerId,
							statisticsInterval,
							sentMillis,
							statisticsFromMillis,
							statisticsToMillis,
							type == StateType.HANDLED_FAILED,
							sentTo,
							!unknownBounces,
							bounceCount,
							localExpectedBounceRate,
							containerSeqNo > -1,
							pNowMillis >= readyForReportingDate
						)
					);
				}
			}
		}
		catch (BounceProcessor.UnableToParseBounceDataException | RuntimeException | Error ex) {
			// Bounce parsing failures and unchecked throwables from the refresh or the row
			// handling are wrapped here; SQLException passes through unwrapped, as the constructor
			// declares.
			throw new InternalServerException(
				"Error when refreshing bounce counts", ex
			);
		}
	}

	public Iterator<DeliveryStatisticsForJob> getStatisticsForAllJobsInPeriod() {
		// Rows come in send-date order as queried, minus skipped jobs; the wrapper lets callers
		// iterate without changing the list.
		return new ReadOnlyIterator<DeliveryStatisticsForJob>(mStatistics.iterator());
	}

	public static class DeliveryStatisticsForJob extends ZStatisticsForJob {

		public final double mExpectedBounceRate;

		public DeliveryStatisticsForJob(
			User pUser,

			long pContainerSeqNo,
			long pListRef,
			String pFolder,
			String pClassicListName,
			boolean pIsClassicList,
			String pJobID,
			String pFullJobID,
			String pJobTitle,
			int pOwnerRef,
			int pStatisticsInterval,
			long pJobSent,
			long pStatisticsFromMillis,
			long pStatisticsToMillis,
			boolean pFailed, 
			long pSentTo,
			boolean pHasWarehouseObject,
			long pBounceCount,
			double pExpectedBounceRate,
			boolean pIsWarehouseObject,
			boolean pReady
		)

			throws InternalServerException {

			super(
				pUser,
				pContainerSeqNo,
				pListRef,
				pFolder,
				pClassicListName,
				pIsClassicList,
				pJobID,
				pFullJobID,
				pJobTitle,
				pOwnerRef,
				pStatisticsInterval,
				pJobSent,
				pStatisticsFromMillis,
				pStatisticsToMillis,
				pSentTo,
				pHasWarehouseObject, 
				pBounceCount,
				null /*not needed*/,
				pReady
			);
			mExpectedBounceRate = pExpectedBounceRate;
		}

		public boolean isBounceRateUnexpected() {
			// The comparison is strict, so a rate exactly equal to the expected rate is not
			// flagged; the bounce rate itself comes from the superclass.
			return getBounceRate() > mExpectedBounceRate;
		}
	}
}
