/*
 * Builds a system metrics report from the statistics table, then exports it. The constructor
 * creates one Details per SystemMetricsReportType, holding that type's data sources. getFromDB
 * works out the period and the interval borders and runs one grouped query that buckets rows by
 * interval index. It stores one IntervalResultDetails per returned interval in every Details. The
 * aggregate, CSV/zip and spreadsheet methods then read those arrays, treating negative values as
 * missing and null entries as intervals without rows. getFromDB and most readers synchronize on
 * the instance, so a refresh and an export do not interleave on it.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.io.LinebreakFilterOutputStream;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.tables.SystemStatisticsTable;
import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.SpreadsheetExportableReportResult;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.ReportPeriodType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The result of the metric report.
 *
 */
public class SystemMetricsReportResult extends SystemReportResult implements SpreadsheetExportableReportResult {

	/**
	 * Key for storing this result in the HTTP session; it is the class's toString, i.e. "class "
	 * followed by the fully qualified name.
	 */
	public static final String SESSION_KEY = SystemMetricsReportResult.class.toString();

	private final EnumMap<SystemMetricsReportType, Details> mResultDetails;

	/**
	 * Every report type gets its Details before the settings are applied, so mResultDetails is
	 * never null after construction.
	 */
	public SystemMetricsReportResult(HttpSession session, TreeSet<String> availableMetricTypes, SystemMetricsReportResultSettings resultInterval) throws InternalServerException {
		super(PreferencesUser.getFromSession(session), LoginAction.getLocale(session));
		EnumMap<SystemMetricsReportType, Details> details = new EnumMap<>(SystemMetricsReportType.class);
		for (SystemMetricsReportType reportType : SystemMetricsReportType.values()) {
			details.put(reportType, new Details(reportType, availableMetricTypes));
		}
		this.mResultDetails = details;
		applyResultSettings(resultInterval);
	}

	/**
	 * After the superclass applies the shared settings, the interval size is taken from the chosen
	 * aggregation type; getFromDB later passes it to refreshPeriod as the smallest allowed
	 * interval size.
	 */
	public void applyResultSettings(SystemMetricsReportResultSettings resultSettings) throws InternalServerException {
		super.applyResultSettings(resultSettings);
		this.mAggregationType = resultSettings.getAggregationType();
		this.mIntervalSize = this.mAggregationType.mIntervalSize;
	}

	/**
	 * Maps fromSize to the set of interval sizes refreshPeriod may choose from: DAY allows DAY,
	 * WEEK, MONTH and YEAR; WEEK allows WEEK, MONTH and YEAR; MONTH allows MONTH and YEAR; any
	 * other size allows only itself. A null fromSize passes a null filter through.
	 */
	public void refreshPeriod(Connection connection, ReportResultPeriod.IntervalSize fromSize, ReportResultPeriod.IntervalSize maxSize, int maxIntervalCount, ReportPeriodType reportPeriodType) throws SQLException, InternalServerException, ReportResultPeriod.TooManyIntervalsException {
		Predicate<ReportResultPeriod.IntervalSize> baseIntervalFilter = intervalSize -> intervalSize.mBaseIntervalUnitCount == 1;
		Predicate<ReportResultPeriod.IntervalSize> intervalSizeFilter = null;
		if (fromSize != null) {
			EnumSet<ReportResultPeriod.IntervalSize> intervalSizes;
			if (fromSize == ReportResultPeriod.IntervalSize.DAY) {
				intervalSizes = EnumSet.of(ReportResultPeriod.IntervalSize.DAY, ReportResultPeriod.IntervalSize.WEEK, ReportResultPeriod.IntervalSize.MONTH, ReportResultPeriod.IntervalSize.YEAR);
			} else if (fromSize == ReportResultPeriod.IntervalSize.WEEK) {
				intervalSizes = EnumSet.of(ReportResultPeriod.IntervalSize.WEEK, ReportResultPeriod.IntervalSize.MONTH, ReportResultPeriod.IntervalSize.YEAR);
			} else if (fromSize == ReportResultPeriod.IntervalSize.MONTH) {
				intervalSizes = EnumSet.of(ReportResultPeriod.IntervalSize.MONTH, ReportResultPeriod.IntervalSize.YEAR);
			} else {
				intervalSizes = EnumSet.of(fromSize);
			}
			intervalSizeFilter = intervalSizes::contains;
		}
		refreshPeriod(connection, maxSize, maxIntervalCount, reportPeriodType, intervalSizeFilter, 1096);
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * If mResultsUpToDate is set, the current results are kept and the refresh is only marked as complete.
	 */
	@Override
	public synchronized void refresh() throws InternalServerException, ReportResultPeriod.TooManyIntervalsException {
		// When the results are already up to date, no database work is done and the refresh is
		// only marked complete.
		if (this.mResultsUpToDate) {
			setRefreshComplete();
		} else {
			super.refresh();
		}
	}

	/**
	 * Finds the earliest and latest statistics timestamps (epoch milliseconds) to derive an
	 * automatic report period. On an empty table min() returns SQL NULL, so the getObject check
	 * leaves both values at -1 and the exception is thrown.
	 */
	@Override
	public Pair<Instant, Instant> getReportResultPeriodBorders(Connection connection, TimeZone timeZone) throws SQLException, NoDataAvailableForAutomaticReportPeriodException {
		long minTime = -1;
		long maxTime = -1;
		try (PreparedStatement stmt = connection.prepareStatement("select min(s.time), max(s.time) from " + SystemStatisticsTable.name() + " s")) {
			ResultSet rs = stmt.executeQuery();
			if (rs.next() && rs.getObject(1) != null) {
				minTime = rs.getLong(1);
				maxTime = rs.getLong(2);
			}
		}
		if (minTime < 0 && maxTime < 0) {
			throw new NoDataAvailableForAutomaticReportPeriodException();
		} else {
			// Both values are read as epoch milliseconds; e.g. min 0 and max 86400000 give the
			// instants 1970-01-01T00:00Z and 1970-01-02T00:00Z.
			return new Pair<>(Instant.ofEpochMilli(minTime), Instant.ofEpochMilli(maxTime));
		}
	}

	@Override
	public synchronized void getFromDB() throws InternalServerException {
		// The connection is closed by try-with-resources whether the query succeeds or throws.
		try (Connection connection = LUIMain.getMainDBConnection()) {
			refreshPeriod(connection, this.mIntervalSize, this.mPastIntervalsSize, this.mPastIntervals, this.mReportPeriodType);
			for (Details details : this.mResultDetails.values()) {
				// Replaces every result array with a fresh one of mIntervalCount null slots and
				// resets the data sources, so nothing from an earlier run survives into this one.
				details.initResults(this.mIntervalCount);
			}
			this.mRightIntervalBorders = this.mResultPeriod.calculateRightIntervalBorders(this.mPreferencesUser, this.mUserLocale, this.mIntervalSize, 1096);
			// The tree expression over s.time maps a timestamp to its interval index. It serves
			// both as the first select column and as the group-by key, so each result row carries
			// its own index.
			ZReportPeriodIntervalTreeNode intervalTreeRoot = ZReportPeriodIntervalTreeNode
					.buildIntervalTree(this.mRightIntervalBorders, 0, this.mRightIntervalBorders.size() - 1, "s.time");
			String intervalTree = intervalTreeRoot.toString();
			StringBuilder select = new StringBuilder(intervalTree);
			for (SystemStatisticsTable.Col col : SystemStatisticsTable.Col.values()) {
				if (col != SystemStatisticsTable.Col.TIME) {
					// For every column except TIME, the column's aggregate function is applied
					// with negative values turned into NULL, so they do not distort the result.
					// For example, AVG over 4 and -1 gives 4, not 1.5.
					select.append(", ").append(col.mAggregateFunction.toString())
					.append("(case when ").append(col.name())
					.append(" < 0 then null else ").append(col.name())
					.append(" end) as ").append(col.name());
				}
			}
			// The time range is half-open, from inclusive to to exclusive. The group-by is left
			// out when there is only one interval, so the whole range aggregates into a single
			// row.
			String sql = "select " + select + " from " + SystemStatisticsTable.name() + " s where s.time >= ?" + " and s.time"
					+ " < ?" + ((this.mRightIntervalBorders.size() == 1) ? "" : " group by " + intervalTree);
			try (PreparedStatement stmt = connection.prepareStatement(sql)) {
				stmt.setLong(1, this.mResultPeriod.mZonedFrom.toInstant().toEpochMilli());
				stmt.setLong(2, this.mResultPeriod.mZonedTo.toInstant().toEpochMilli());
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					int intervalIdx = rs.getInt(1);
					// The left border of an interval is the period start for index 0, otherwise
					// the previous right border. With right borders [100, 200, 300], index 2 spans
					// 200 to 300.
					long fromTime = (intervalIdx == 0) ? this.mResultPeriod.mZonedFrom.toInstant().toEpochMilli() : this.mRightIntervalBorders.elementAt(intervalIdx - 1);
					long toTime = this.mRightIntervalBorders.elementAt(intervalIdx);
					for (SystemMetricsReportType reportType : SystemMetricsReportType.values()) {
						Details details = this.mResultDetails.get(reportType);
						SystemMetricsDataSource[] dataSources = details.mDataSources;
						// Each report type gets its own IntervalResultDetails for the row, sized
						// to its data sources and indexed in the same order.
						IntervalResultDetails intervalDetails = new IntervalResultDetails(dataSources.length, true);
						intervalDetails.mLeftBorder = fromTime;
						intervalDetails.mRightBorder = toTime;
						for (int i = 0; i < dataSources.length; i++) {
							SystemMetricsDataSource dataSource = dataSources[i];
							double value = dataSource.getValue(rs);
							// -2.0 marks a value that is not available
							if (value != -2.0) {
								// The display unit is set only together with an available value.
								intervalDetails.setValue(i, value);
								intervalDetails.setDisplayUnit(i, dataSource.mReportTarget);
							}
						}
						// Intervals with no matching rows keep a null entry; every reader below
						// skips null entries.
						details.mResults[intervalIdx] = intervalDetails;
					}
				}
			}
		} catch (SQLException ex) {
			throw new InternalServerException("Unable to create admin report result", ex);
		} catch (ReportResultPeriod.TooManyIntervalsException ex) {
			// TooManyIntervalsException is turned into an Error instead of being declared.
			throw new Error("Not supposed to happen", ex);
		}
	}

	/**
	 * Returns the array held by Details itself. getFromDB replaces that array on each run, so a
	 * reference kept from an earlier call does not see later results.
	 */
	public synchronized IntervalResultDetails[] getResults(SystemMetricsReportType reportType) {
		return this.mResultDetails.get(reportType).mResults;
	}

	/**
	 * Zero counts as data: the result is empty only when every value of every non-null interval is
	 * negative, or when there are no values at all.
	 */
	public synchronized boolean isResultEmpty(SystemMetricsReportType reportType) {
		for (IntervalResultDetails results : getResults(reportType)) {
			if (results != null && results.mValues != null) {
				for (double value : results.mValues) {
					if (value >= 0.0) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public synchronized SystemMetricsDataSource[] getDataSources(SystemMetricsReportType type) {
		return this.mResultDetails.get(type).mDataSources;
	}

	/**
	 * Gives the maximum over all intervals of the intervalResult for every data source.
	 * Returns 0 in case it doesn't find any interval result.
	 * <p>
	 * We call this the max interval result for a report type.
	 *
	 * @param reportType type of report we are interested in
	 * @return max interval result for {@code reportType}
	 */
	public synchronized double getMaxIntervalResult(SystemMetricsReportType reportType, boolean ignoreHiddenEntries) {
		// Starts at 0, so a report type with no data sources, or with only negative maxima, yields
		// 0.
		double maxIntervalResult = 0;
		Details details = this.mResultDetails == null ? null : this.mResultDetails.get(reportType);
		if (details != null && details.mDataSources != null) {
			for (SystemMetricsDataSource dataSource : details.mDataSources) {
				// Hidden data sources are left out only when ignoreHiddenEntries is true.
				if (!ignoreHiddenEntries || !dataSource.isHidden()) {
					maxIntervalResult = Math.max(maxIntervalResult, dataSource.getMaxIntervalResult());
				}
			}
		}
		return maxIntervalResult;
	}

	/**
	 * Writes two zip entries, the CSV data and then a readme, and finally calls finish. finish
	 * completes the zip without closing the caller's stream.
	 */
	public synchronized void writeDownloadableResult(ZipOutputStream zipos, HttpServletRequest request) throws IOException {
		Locale locale = LoginAction.getLocale(request.getSession());
		ResourceBundle res = LUIMain.getBundle(locale);
		SimpleDateFormat sdf = new SimpleDateFormat(res.getString("reports.msg.downloadDateFormat"));
		TimeZone timeZone = TimeZoneUtil.getTimeZone(this.mPreferencesUser);
		sdf.setTimeZone(timeZone);

		SystemMetricsReportType[] reportTypes = SystemMetricsReportType.values();
		String filenameKey = "reports/systemMetrics.csv.downloadInnerFilename.all";
		String headerKey = "reports/systemMetrics.csv.title.all";

		StringBuilder header = new StringBuilder();
		header.append('"').append(res.getString("reports/systemMetrics.csv.msg.from")).append("\",\"")
		.append(res.getString("reports/systemMetrics.csv.msg.to")).append('"');
		for (SystemMetricsReportType type : reportTypes) {
			for (SystemMetricsDataSource dataSource : getDataSources(type)) {
				if (!dataSource.isHidden()) {
					header.append(",\"").append(res.getString(dataSource.mValueDescriptionResourceKey)).append('"');
				}
			}
		}
		// The charset is chosen from the header text, and the readme later reports the same
		// charset.
		String charset = LUIMain.findCharset(header.toString(), true);
		zipos.putNextEntry(new ZipEntry(res.getString(filenameKey)));
		// Line breaks written through this stream are converted to the line-break style derived
		// from the client request.
		LinebreakFilterOutputStream lfos = new LinebreakFilterOutputStream(zipos, ServletUtil.determineClientLinebreak(request));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(lfos, charset));
		out.print(header);
		boolean empty = true;
		// A CSV row is written only for an interval where at least one report type has a non-null
		// result.
		for (int interval = 0; interval < this.mIntervalCount; ++interval) {
			boolean rowHasResults = false;
			for (SystemMetricsReportType type : reportTypes) {
				IntervalResultDetails[] results = this.mResultDetails.get(type).mResults;
				IntervalResultDetails intervalResult = results[interval];
				if (intervalResult != null) {
					rowHasResults = true;
					break;
				}
			}
			if (rowHasResults) {
				// The line break is written before each row, so the header ends without one and
				// the file has no trailing break.
				out.println();
				for (SystemMetricsReportType type : reportTypes) {
					Details details = this.mResultDetails.get(type);
					IntervalResultDetails intervalResults = details.mResults[interval];
					SystemMetricsDataSource[] dataSources = details.mDataSources;
					if (intervalResults != null) {
						// The empty flag makes the from/to columns appear once per row, taken from
						// the first report type with a result; it is reset at the end of each row.
						if (empty) {
							empty = false;
							out.print("\"");
							out.print(sdf.format(intervalResults.mLeftBorder));
							out.print("\",\"");
							// One second is subtracted from the exclusive right border, so the
							// shown end is the last second inside the interval; a border of
							// 10:00:00 is shown as 09:59:59.
							out.print(sdf.format(intervalResults.mRightBorder - 1000));
							out.print("\"");
						}
						for (SystemMetricsDataSource dataSource : dataSources) {
							if (!dataSource.isHidden()) {
								out.print(",\"");
								double value = intervalResults.getValue(dataSource.mIndex);
								// Negative (missing) values become an empty quoted cell, which
								// keeps the columns aligned.
								if (value < 0) {
									out.print("");
								} else {
									// The scale is chosen per data source from that source's own
									// maximum interval result, and values are divided by its
									// conversion factor.
									SystemMetricsScale systemMetricsScale = type.getScaleForInterval(dataSource.getMaxIntervalResult());
									double convertedValue = value / systemMetricsScale.mConversionFactor;
									// Disk usage and response times get one decimal. Backup
									// duration gets two decimals when strictly between 0 and 1,
									// otherwise one (0.456 gives 0.46, 3.456 gives 3.5). All other
									// types are rounded to whole numbers.
									if (type == SystemMetricsReportType.DISK_USAGE || type == SystemMetricsReportType.RESPONSE_TIMES) {
										out.print(Util.round(convertedValue, 1));
									} else if (type == SystemMetricsReportType.BACKUP_DURATION) {
										out.print(Util.round(convertedValue, 0.0 < convertedValue && convertedValue < 1.0 ? 2 : 1));
									} else {
										out.print(Math.round(convertedValue));
									}
								}
								out.print("\"");
							}
						}
					}
				}
				empty = true;
			}
		}
		// The writer is flushed before closeEntry so buffered text lands in this entry. It is not
		// closed, because closing it would close the zip stream.
		out.flush();
		zipos.closeEntry();
		zipos.putNextEntry(new ZipEntry(res.getString("reports/systemMetrics.csv.downloadReadmeFilename")));
		lfos = new LinebreakFilterOutputStream(zipos, ServletUtil.determineClientLinebreak(request));
		// The readme uses its own encoding from the resource bundle, independent of the CSV
		// charset.
		out = new PrintWriter(new OutputStreamWriter(lfos, res.getString("reports/systemMetrics.csv.msg.downloadReadmeEncoding")));
		out.print(res.getString("reports/systemMetrics.csv.titlePrefix"));
		out.print(" ");
		out.println(res.getString(headerKey));

		Date executed = new Date(this.mExecuteTimestamp);
		out.print(res.getString("reports/systemMetrics.csv.label.executed"));
		out.print(" ");
		out.print(sdf.format(executed));
		out.print(" (");
		// The short time-zone name follows daylight saving as it was at the execution moment.
		out.print(timeZone.getDisplayName(timeZone.inDaylightTime(executed), TimeZone.SHORT, locale));
		out.println(")");
		out.println();
		out.println(Util.format(res, "reports/systemMetrics.csv.title.timePeriod", new Object[] {
				sdf.format(this.mResultPeriod.mZonedFrom.toInstant().toEpochMilli()) + " (" + CalendarUtil.getTimezoneDisplayName(getPeriodFrom(), TimeZone.SHORT, locale) + ")",
				sdf.format(this.mResultPeriod.mZonedTo.toInstant().toEpochMilli()) + " (" + CalendarUtil.getTimezoneDisplayName(getPeriodTo(), TimeZone.SHORT, locale) + ")" }));
		out.println();
		out.println(res.getString("reports/systemMetrics.csv.label.exportedValues"));
		out.print(" - ");
		out.println(res.getString("reports/systemMetrics.csv.msg.from"));
		out.print(" - ");
		out.println(res.getString("reports/systemMetrics.csv.msg.to"));
		// Lists every visible data source in the same order as the CSV columns, with its unit when
		// the chosen scale has one.
		for (SystemMetricsReportType type : reportTypes) {
			for (SystemMetricsDataSource dataSource : this.mResultDetails.get(type).mDataSources) {
				if (!dataSource.isHidden()) {
					out.print(" - ");
					out.print(res.getString(dataSource.mValueDescriptionResourceKey));
					SystemMetricsScale scale = type.getScaleForInterval(dataSource.getMaxIntervalResult());
					if (scale.mUnitKey != null) {
						out.print(" [");
						out.print(res.getString(scale.mUnitKey));
						out.print("]");
					}
					out.println();
				}
			}
		}
		out.println();
		out.print(res.getString("reports/systemMetrics.csv.label.downloadEncoding"));
		out.print(" ");
		out.println(charset);
		out.println(res.getString("reports/systemMetrics.csv.msg.downloadCSVProperties"));
		out.flush();
		zipos.closeEntry();
		zipos.finish();
	}

	/**
	 * Aggregates one data source over all non-null intervals using the source's own aggregate, or
	 * AVG when force_average is set. It returns -1 when no interval holds a non-negative value.
	 */
	public double getAggregate(SystemMetricsReportType reportType, SystemMetricsDataSource dataSource, boolean force_average) {
		Details details = this.mResultDetails.get(reportType);
		IntervalResultDetails[] results = details.mResults;
		// The scale is chosen from the report type's maximum over all data sources, hidden ones
		// included, so every source of the type shares one scale here.
		SystemMetricsScale scale = reportType.getScaleForInterval(getMaxIntervalResult(reportType, false));
		double result;
		SystemStatisticsTable.Aggregate aggregate = force_average ? SystemStatisticsTable.Aggregate.AVG : dataSource.mAggregate;
		switch (aggregate) {
		case MIN:
		case MAX:
			boolean is_sensor_active = false;
			boolean is_max = aggregate == SystemStatisticsTable.Aggregate.MAX;
			// MAX starts at 0 and MIN at Double.MAX_VALUE, so any real value replaces the start
			// value.
			result = is_max ? 0 : Double.MAX_VALUE;
			for (IntervalResultDetails intervalResult : results) {
				if (intervalResult != null) {
					double value = intervalResult.mValues[dataSource.mIndex];
					if (value == 0.0) {
						is_sensor_active = true;
					}
					if (value < 0) {
						continue;
					}
					if (aggregate == SystemStatisticsTable.Aggregate.MAX) {
						result = Math.max(result, value);
					} else {
						result = Math.min(result, value);
					}
					is_sensor_active = true;
				}
			}
			// If no interval had a value of 0 or more, -1 signals that no data is available; e.g.
			// intervals holding only -1 and -2 return -1.
			if (!is_sensor_active) {
				return -1;
			}
			result /= scale.mConversionFactor;
			break;
		case SUM:
		case AVG:
			double total = 0.0;
			int count = 0;
			is_sensor_active = false;
			for (IntervalResultDetails intervalResult : results) {
				if (intervalResult != null) {
					double value = intervalResult.mValues[dataSource.mIndex];
					if (value == 0.0) {
						is_sensor_active = true;
					}
					if (value < 0) {
						continue;
					}
					total += value;
					count++;
					is_sensor_active = true;
				}
			}
			if (!is_sensor_active) {
				return -1;
			}
			// A SUM is returned scaled but without rounding.
			if (aggregate == SystemStatisticsTable.Aggregate.SUM) {
				return total / scale.mConversionFactor;
			}
			// Averages only the non-negative values: for 2, -1 and 4 the total is 6 and the count
			// 2, giving 3 before scaling.
			result = (count == 0) ? 0.0 : total / count;
			result /= scale.mConversionFactor;
			// Round the average to the precision used for the report type.
			if ((reportType == SystemMetricsReportType.DISK_USAGE) || (reportType == SystemMetricsReportType.RESPONSE_TIMES)) {
				result = Util.round(result, 1);
			} else if (reportType == SystemMetricsReportType.BACKUP_DURATION) {
				result = Util.round(result, 0.0 < result && result < 1.0 ? 2 : 1);
			} else {
				// Other report types round to the fraction digits of their scale.
				result = Util.round(result, scale.mFractionDigits);
			}
			break;
		default:
			// Only MIN, MAX, SUM and AVG are supported; any other aggregate raises
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid / unsupported aggregate type: " + aggregate);
		}
		return result;
	}


	@Override
	public String getReportTitle(ResourceBundle res) {
		return res.getString("reports/systemMetrics.title.page");
	}

	@Override
	public String getReportTitleForInfoSheet(ResourceBundle res) {
		return getReportTitle(res);
	}

	/** {@inheritDoc} */
	@Override
	public void createDataSpreadsheet(SpreadsheetDocumentWriter subject, HttpSession session, LUIResources uiresources) throws SpreadsheetDocumentWriter.CellIndexOutOfBoundsException {
		// Creates one sheet per report type. The column count is two border columns plus one per
		// visible data source.
		for (SystemMetricsReportType reportType : SystemMetricsReportType.values()) {
			int columnCount = 2;
			SystemMetricsDataSource[] dataSources = getDataSources(reportType);
			for (SystemMetricsDataSource dataSource : dataSources) {
				if (!dataSource.isHidden()) {
					++columnCount;
				}
			}
			int currentRow = subject.createDataSpreadsheet(this, "reports/systemMetrics.xls.msg.sheetName." + reportType, "reports/systemMetrics.xls.msg.reportType." + reportType,
					columnCount);
			// The column index starts at -1 and is pre-incremented before each write, so the first
			// cell lands in column 0.
			int currentColumn = -1;
			subject.writeHeaderKey(currentRow, ++currentColumn, "reports/systemMetrics.xls.msg.headerFrom", 20);
			subject.writeHeaderKey(currentRow, ++currentColumn, "reports/systemMetrics.xls.msg.headerTo", 20);
			for (SystemMetricsDataSource dataSource : dataSources) {
				if (!dataSource.isHidden()) {
					SystemMetricsScale scale = reportType.getScaleForInterval(dataSource.getMaxIntervalResult());
					subject.writeHeaderValue(currentRow, ++currentColumn, subject.getValueAndScale(dataSource.mValueDescriptionResourceKey, scale), 20);
				}
			}
			Details details = this.mResultDetails.get(reportType);
			for (int i = 0; i < this.mIntervalCount; i++) {
				IntervalResultDetails intervalResult = details.mResults[i];
				// An interval without a result gets no row, so row numbers do not match interval
				// indexes.
				if (intervalResult != null) {
					currentRow++;
					currentColumn = -1;
					subject.writeTimestampValue(currentRow, ++currentColumn, subject.createCalendar(intervalResult.mLeftBorder), 1);
					subject.writeTimestampValue(currentRow, ++currentColumn, subject.createCalendar(intervalResult.mRightBorder - 1000), 1);
					for (SystemMetricsDataSource dataSource : details.mDataSources) {
						if (!dataSource.isHidden()) {
							double value = intervalResult.getValue(dataSource.mIndex);
							// The column advances before the negative check, so a missing value
							// leaves a blank cell without shifting the later columns.
							++currentColumn;
							if (value < 0) {
								continue;
							}
							SystemMetricsScale systemMetricsScale = reportType.getScaleForInterval(dataSource.getMaxIntervalResult());
							double convertedValue = value / systemMetricsScale.mConversionFactor;
							if ((reportType == SystemMetricsReportType.DISK_USAGE) || (reportType == SystemMetricsReportType.RESPONSE_TIMES)) {
								subject.writeNumberValue(currentRow, currentColumn, Util.round(convertedValue, systemMetricsScale.mFractionDigits), systemMetricsScale.mFractionDigits);
							} else if (reportType == SystemMetricsReportType.BACKUP_DURATION) {
								// Backup duration uses at least the scale's fraction digits, and
								// at least 2 when the value is below 1; e.g. 0.456 with one scale
								// digit is written as 0.46.
								int significantFractionDigits = Math.max(systemMetricsScale.mFractionDigits, convertedValue < 1 ? 2 : 1);
								subject.writeNumberValue(currentRow, currentColumn, Util.round(convertedValue, significantFractionDigits), significantFractionDigits);
							} else {
								subject.writeNumberValue(currentRow, currentColumn, Math.round(convertedValue));
							}
						}
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void createInfoSpreadsheet(SpreadsheetDocumentWriter subject, HttpSession session) {
		// Writes one info row per visible data source, with its description and unit.
		SystemMetricsReportType[] reportTypes = SystemMetricsReportType.values();
		int currentRow = subject.createInfoSpreadsheet(this);
		subject.writeInfoHeaderRow(currentRow, "reports/infoSpreadsheet.xls.label.includedValues");
		for (SystemMetricsReportType reportType : reportTypes) {
			String labelKey = "reports/systemMetrics.xls.msg.sheetName." + reportType;
			for (SystemMetricsDataSource dataSource : getDataSources(reportType)) {
				if (!dataSource.isHidden()) {
					SystemMetricsScale systemMetricsScale = reportType.getScaleForInterval(dataSource.getMaxIntervalResult());
					subject.writeInfoRow(++currentRow, labelKey, subject.getValueAndScale(dataSource.mValueDescriptionResourceKey, systemMetricsScale));
					// The report-type label is cleared after its first visible source, so each
					// type's name appears only on its first row.
					labelKey = null;
				}
			}
		}
	}

	@Override
	public ZonedDateTime getExecutedAt(TimeZone timeZone) {
		return CalendarUtil.createZonedDateTime(mExecuteTimestamp, mResultPeriod.mZonedFrom);
	}

	/**
	 * Class for storing all details of a report result. This encloses an (ordered) array of data sources and the corresponding result
	 * values.
	 */
	private static class Details {

		/**
		 * Creates an array of data sources and an array of result values (unset).
		 */
		private Details(SystemMetricsReportType reportType, TreeSet<String> availableMetricTypes) {
			// Obtains the data sources for the report type given the available metric types;
			// mResults stays null until initResults runs.
			this.mDataSources = SystemMetricsDataSource.getDataSources(reportType, availableMetricTypes);
		}

		/**
		 * Creates a clone of the given Details object.
		 *
		 * @param details a {@code Details} object
		 */
		private Details(Details details) {
			// Each clone is placed at its source's mIndex, so the indexes must be distinct and lie
			// between 0 and the array length minus one.
			this.mDataSources = new SystemMetricsDataSource[details.mDataSources.length];
			for (SystemMetricsDataSource dataSource : details.mDataSources) {
				this.mDataSources[dataSource.mIndex] = dataSource.clone();
			}
			if (details.mResults != null) {
				this.mResults = new IntervalResultDetails[details.mResults.length];
				for (int i = 0; i < details.mResults.length; i++) {
					this.mResults[i] = details.mResults[i].clone();
				}
			}

		}

		/**
		 * Initializes the result array.
		 *
		 * @param intervalCount the number of intervals to create space for
		 */
		private void initResults(int intervalCount) {
			// Called by getFromDB before results are filled; every slot starts as null and each
			// data source resets its own result state.
			this.mResults = new IntervalResultDetails[intervalCount];
			for (SystemMetricsDataSource dataSource : this.mDataSources) {
				dataSource.initResults();
			}
		}

		/** The data sources of this report result in the right order. */
		private final SystemMetricsDataSource[] mDataSources;

		/** The report result per interval (usually a row in the final report). */
		private IntervalResultDetails[] mResults;
	}
}
