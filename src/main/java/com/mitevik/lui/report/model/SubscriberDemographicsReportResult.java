package com.mitevik.lui.report.model;

import com.mitevik.lib.io.LinebreakFilterOutputStream;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.hosted.action.SelectListContainerAction;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.SpreadsheetExportableReportResult;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

public class SubscriberDemographicsReportResult implements SpreadsheetExportableReportResult
{
	public static final String SESSION_KEY = SubscriberDemographicsReportResult.class.getName() + ".sessionKey";
	public static final String COUNT_COLUMN_PLACEHOLDER = "{COUNT}";
	/**
	 * The highest count among all groups, not only the stored ones. It is reset to 0 at the start
	 * of each query run, so it stays 0 when no rows are returned.
	 */
	private int mMaxCount;
	// contains the counts of the top 100 rows
	private final int[] mTop100Counts = new int[101];
	// contains the profile data of the top 100 rows
	private final String[][] mTop100Profiles = new String[101][];
	// holds the names of the columns contained in this report,
	// including the "{COUNT}" placeholder column
	private String[] mSelectedColumns;
	/**
	 * False by default; getSelectStatement shows which sort directions it flips.
	 */
	private boolean mReverseSorting;
	private boolean mResultsUpToDate;

	private final int mSeqNoAsInt;
	private final HostedObjectType mHostedObjectType;
	private final String mSubscriberTableAlias;
	private final String mBundleKeyPrefix;
	private long mExecuteTimestamp;

	/**
		This constructor creates a report object with the default selected columns of the given user columns.
	 */
	public SubscriberDemographicsReportResult( HostedObjectType hostedObjectType, int seqNoAsInt,
											   String subscriberTableAlias, UserColumns listUserColumns )
	{
		mHostedObjectType = hostedObjectType;
		// All resource keys are built from this prefix, so list containers and hosted lists use
		// separate message sets.
		mBundleKeyPrefix = hostedObjectType == HostedObjectType.LIST_CONTAINER
						   ? "hosted/listContainerDemographics"
						   : "hosted/listDemographics";
		mSeqNoAsInt = seqNoAsInt;
		mSubscriberTableAlias = subscriberTableAlias;

		determineDefaultSelectedColumns( listUserColumns );
	}

	public void determineDefaultSelectedColumns( UserColumns listUserColumns )
	{
		// One slot per user column, minus the first column (which is left out), plus one for the
		// count placeholder at index 0. Five user columns give [{COUNT}, c1, c2, c3, c4].
		mSelectedColumns = new String[ listUserColumns.sizeOfSingle() - 1 + 1 ];
		mSelectedColumns[0] = COUNT_COLUMN_PLACEHOLDER;
		int offset = 0;
		for ( int i = 0; i < listUserColumns.sizeOfSingle(); i++ )
		{
			UserColumnDefinition ucd = listUserColumns.getFromSingle(i);
			if ( i == 0 )
			{
				// if we're dealing with the primary (non-counter) column,
				//   we don't want to include this column in the report,
				//   so just skip it. offset =  1
				offset++;
			}
			else
			{
				// offset is 1 for every i reaching this branch, so column i lands in slot i.
				mSelectedColumns[i - offset + 1] = ucd.getmName();
			}
		}
	}

	public boolean isCompatible( HostedObjectBase hostedObjectBase, String[] selectedColumns, User requestor )
			throws InternalServerException
	{
		// A non-numeric seqNo makes parseInt throw NumberFormatException.
		if (mSeqNoAsInt != Integer.parseInt(hostedObjectBase.getmSeqNo()))
		{
			return false;
		}
		if( hostedObjectBase instanceof HostedListBase )
		{
			if( mHostedObjectType != HostedObjectType.HOSTED_LIST )
			{
				return false;
			}
		}
		else if( mHostedObjectType != HostedObjectType.LIST_CONTAINER )
		{
			return false;
		}
		// The result is tied to whether the subscriber table existed when it was made. A created
		// table without a stored alias, or an alias without a table, makes it incompatible.
		if ( hostedObjectBase.ismTableCreated() )
		{
			if (mSubscriberTableAlias == null)
			{
				return false;
			}
		}
		else
		{
			if( mSubscriberTableAlias != null )
			{
				return false;
			}
		}
		// check whether all columns in the result still exist
		if ( selectedColumns == null )
		{
			// With no columns given, the result's own columns are checked.
			selectedColumns = mSelectedColumns;
		}
		UserColumns userColumns = HostedUtil.joinUserColumns( hostedObjectBase );
		for ( String columnLabel : selectedColumns )
		{
			// "primary:label" names a secondary lookup column. It stays valid only while the
			// primary column exists and its lookup still offers that label.
			if ( columnLabel.contains( ":" ) )
			{
				// check whether this secondary lookup still exists for this list
				int colonPos = columnLabel.indexOf(":");
				String primaryColumnLabel = columnLabel.substring(0, colonPos);
				UserColumnDefinition ucd = userColumns.getByName( primaryColumnLabel );
				if ( ucd == null )
				{
					return false;
				}
				DBSelectionList.SecondaryColumns sc = ucd.getSecondaryLookupTableColumns( requestor );
				if (sc == null || sc.getByLabel(columnLabel.substring(colonPos+1)) == null)
				{
					return false;
				}
			}
			else
			{
				if ( !COUNT_COLUMN_PLACEHOLDER.equals(columnLabel) && userColumns.getByName(columnLabel) == null )
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns null when no list container or hosted list with this seqNo is in the cache.
	 */
	public HostedObjectBase getHostedObject( CacheScope currentMailSystemCacheScope ) throws InternalServerException
	{
		try
		{
			HostedObjectBase hostedObject = null;
			if (mHostedObjectType == HostedObjectType.LIST_CONTAINER)
			{
				hostedObject = LUIMain.getListContainerCache()
						.getEntry( currentMailSystemCacheScope, String.valueOf(mSeqNoAsInt) );
			}
			else
			{
				ExceptionAwareIterator it = LUIMain.getListContainerCache()
						.getHostedLists( currentMailSystemCacheScope );
				while (it.hasNext())
				{
					HostedListBase hostedListBase = (HostedListBase) it.next();
					if (mSeqNoAsInt == Integer.parseInt(hostedListBase.getmSeqNo()))
					{
						hostedObject = hostedListBase;
						break;
					}
				}
			}
			return hostedObject;
		}
		catch ( ExceptionAwareIterator.IteratorException ex )
		{
			throw new InternalServerException( "Unable to get list", ex );
		}
	}

	/**
	 * Fills the top arrays and mMaxCount using its own connection. Both statements being null
	 * means there is no subscriber table.
	 */
	public void determineTop100( String selectStatementForTop100Results,
								 String selectStatementForMax )
			throws SQLException
	{
		if ( selectStatementForTop100Results == null || selectStatementForMax == null )
		{
			// if select statements are null, the subscriber table has not been created and there
			//   is nothing to query, so we just indicate that we're done executing
			mExecuteTimestamp = System.currentTimeMillis();
			return;
		}
		int countColumnIndex = getCountColumnIndex( mSelectedColumns );
		try ( Connection con = LUIMain.getMainDBConnection() )
		{
			LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess( con );
			int counter = 0;
			try ( PreparedStatement ps = con.prepareStatement( selectStatementForTop100Results ) )
			{
				ResultSet rs = ps.executeQuery();
				mMaxCount = 0;
				// At most TOP_COUNT + 1 (101) rows are stored; the 101st only serves to show that
				// more than 100 groups exist.
				while ( rs.next() && counter < TOP_COUNT + 1 )
				{
					// Profile rows hold one entry fewer than the selected columns, because the
					// count is kept in mTop100Counts. Values after the count column shift left by
					// one: with [A, {COUNT}, B], A goes to slot 0 and B to slot 1.
					mTop100Profiles[ counter ] = new String[ mSelectedColumns.length - 1 ];
					for ( int i = 0; i < mSelectedColumns.length; i++ )
					{
						if ( i == countColumnIndex )
						{
							mTop100Counts[ counter ] = rs.getInt( i + 1 );
							mMaxCount = Math.max( mMaxCount, mTop100Counts[ counter ] );
						}
						else
						{
							String value = rs.getString( i + 1 );
							if (value == null)
							{
								// Null database values become "" so profile cells are never null.
								value = "";
							}
							if ( i < countColumnIndex )
							{
								mTop100Profiles[ counter ][ i ] = value;
							}
							else
							{
								mTop100Profiles[ counter ][ i - 1 ] = value;
							}
						}
					}
					counter++;
				}
			}
			// check if there are only 100 or less
			if ( counter <= TOP_COUNT )
			{
				// mark the end of the retrieved rows
				mTop100Counts[ counter ] = -1;
				// After 101 rows no end marker is written, so the arrays are full and readers must
				// stop at their length. Entries past a marker may still hold rows from an earlier
				// run, because the same arrays are reused.
				mTop100Profiles[ counter ] = null;
			}
			else
			{
				// Only the over-100 case needs the extra query. With 100 or fewer groups every
				// count was already seen. With the count sorted first and descending (index 0, not
				// reversed), the first row already holds the maximum.
				if ( countColumnIndex > 0 || mReverseSorting )
				{
					// the count, as returned by the 'max' select statement, may differ from mMaxCount
					//   (which is the count of the row with the highest count retrieved through the select statement)
					//   only if we're not sorting by the result's count column.
					// therefore, if we are in fact sorting by the count column, we don't have to query the db
					//   because mMaxCount will be correct anyway
					try ( PreparedStatement ps = con.prepareStatement( selectStatementForMax ) )
					{
						ResultSet rs = ps.executeQuery();
						if ( rs.next() )
						{
							// If the max query returns no row, the maximum of the fetched rows is
							// kept.
							mMaxCount = rs.getInt( 1 );
						}
					}
				}
			}
			// The flag is set only after the queries succeed. The early return for a missing table
			// sets the timestamp but leaves the flag as it was.
			mResultsUpToDate = true;
			mExecuteTimestamp = System.currentTimeMillis();
		}
	}

	/**
		Gets a select statement that will retrieve the 'max count' value.
		If the passed-in countColumnIndex is equal to 0 (which indicates that this result is sorted
			on the count first), then it is not necessary to run this statement,
			as it will  return the same value as mMaxCount
	 */
	private String getSelectStatementForGlobalMaximum( int countColumnIndex,
													   HostedObjectBase hostedObjectBase, Connection con,
													   User requestor )
			throws SQLException, InternalServerException
	{
		String[] selectedColumns;

		// To get the global maximum, the count is moved to the front and the statement is built
		// without reverse sorting. It then orders by count descending, a one-row limit yields the
		// largest count, and determineTop100 reads it from column 1. For example, [A, {COUNT}, B]
		// becomes [{COUNT}, A, B].
		if ( countColumnIndex > 0 )
		{
			// Same length as mSelectedColumns, which getSelectStatement requires of the array it
			// is given.
			selectedColumns = new String[ mSelectedColumns.length ];
			selectedColumns[0] = COUNT_COLUMN_PLACEHOLDER;
			int c = 1;
			for ( String columnName : mSelectedColumns )
			{
				if( !COUNT_COLUMN_PLACEHOLDER.equals(columnName))
				{
					selectedColumns[c++] = columnName;
				}
			}
		}
		else
		{
			// we are sorting by the count, so we are already querying the max
			//   when running the top 100 select statement
			selectedColumns = mSelectedColumns;
		}

		String innerSelect = getSelectStatement( hostedObjectBase, selectedColumns,
												 false, con, hostedObjectBase.getSeqNoColumnName(),
												 requestor );
		if ( innerSelect == null )
		{
			return null;
		}
		return LUIMain.getMainDBPlugin()
				.optimizeSQLForLimitedResultRows( innerSelect, 1 );
	}

	private String getSelectStatement( HostedObjectBase hostedObjectBase, final String selectedColumns[],
									   boolean reverseSorting, Connection con, String seqNoColumnName,
									   User requestor )
			throws SQLException, InternalServerException
	{
		if ( !hostedObjectBase.ismTableCreated() )
		{
			return null;
		}
		// The length comes from mSelectedColumns, not from the passed array, so a passed array
		// must hold at least that many entries. Copying keeps the caller's array from having its
		// placeholder replaced by the count expression below.
		int length = mSelectedColumns.length;
		String[] mySelectedColumns = new String[ length ];
		System.arraycopy( selectedColumns, 0, mySelectedColumns, 0, length );
		int countColumnIndex = -1;
		for ( int i = 0; i < length; i++ )
		{
			if ( mySelectedColumns[ i ].equals( COUNT_COLUMN_PLACEHOLDER ) )
			{
				countColumnIndex = i;
			}
		}
		// Every column set must contain the placeholder. With assertions disabled, a missing one
		// leaves the index at -1 and the count assignment below throws
		// ArrayIndexOutOfBoundsException.
		assert countColumnIndex > -1;
		StringBuilder selectPart = new StringBuilder();
		StringBuilder groupByPart = new StringBuilder( " GROUP BY " );
		StringBuilder orderByPart = new StringBuilder(" ORDER BY " );

		UserColumns primaryUserColumns, secondaryUserColumns;
		String primaryTableAlias, secondaryTableAlias;
		// For a hosted list, primary columns are the container's and secondary columns are the
		// list's own. For a list container, both sets and aliases are the same.
		if (hostedObjectBase instanceof HostedListBase)
		{
			ListContainer lc = hostedObjectBase.getListContainer();
			primaryUserColumns = lc.getmUserColumns();
			secondaryUserColumns = hostedObjectBase.getmUserColumns();
			primaryTableAlias= lc.getTableAlias();
			secondaryTableAlias = hostedObjectBase.getTableAlias();
		}
		else
		{
			primaryUserColumns = secondaryUserColumns = hostedObjectBase.getmUserColumns();
			primaryTableAlias = secondaryTableAlias = hostedObjectBase.getTableAlias();
		}
		// add the 'count' aggregate function column to the list of columns
		// this is used by the SELECT clause
		mySelectedColumns[ countColumnIndex ] = "count(" + secondaryTableAlias + "." + seqNoColumnName + ")";
		DatabaseMetaData meta = con.getMetaData();
		TreeSet<String> reservedWords = LUIMain.getMainDBPlugin().getReservedWords();
		// The selected column names and the count expression are added so the generated count
		// alias cannot equal any of them.
		Collections.addAll( reservedWords, mySelectedColumns );
		String countColumnName = LUIMain.makeDBSafeColumnHeader( "COUNT_ALIAS", meta, reservedWords );
		String trackingDisabledCase = null;
		boolean isNotFirst = false;
		String primaryKeyName = DBSelectionList.DefaultColumn.DISPLAY_COLUMN.mName;
		// This loop produces these sort directions. Count first, not reversed: count desc, others
		// asc. Count first, reversed: all asc. Count later, not reversed: all asc. Count later,
		// reversed: others desc, count asc.
		for ( int i = 0; i < length; i++ )
		{
			String columnLabel = mySelectedColumns[ i ];
			// check whether it's not the 'count' column, it's done separately because we need to add "... as..."
			if ( i != countColumnIndex )
			{
				UserColumnDefinition ucd;
				// see if it is a lookup-of-lookup column
				int colonPos = columnLabel.indexOf(":");
				if ( colonPos < 0 )
				{
					// A label is looked up in the primary columns first and only then in the
					// secondary ones. Before a colon is the column name; after it is a column
					// label of that column's lookup table.
					ucd = primaryUserColumns.getByName( columnLabel );
				}
				else
				{
					ucd = primaryUserColumns.getByName( columnLabel.substring( 0, colonPos ) );
				}
				boolean primaryColumn = ucd != null;
				// Columns found in the primary set read from the primary table alias; all others
				// read from the secondary alias.
				String tableAlias = primaryColumn ? primaryTableAlias : secondaryTableAlias;
				if ( isNotFirst )
				{
					selectPart.append( ", " );
					orderByPart.append( ", " );
				}
				int columnIndex;
				if ( ucd == null )
				{
					// if ucd is null, the column belongs to the secondary user columns
					if (colonPos < 0)
					{
						ucd = secondaryUserColumns.getByName( columnLabel );
					}
					else
					{
						ucd = secondaryUserColumns.getByName(columnLabel.substring(0, colonPos));
					}
					columnIndex = secondaryUserColumns.indexOfSingle( ucd );
				}
				else
				{
					columnIndex = primaryUserColumns.indexOfSingle( ucd );
				}
				// check if this column is a lookup, if so, use the value from the lookup
				if ( ucd.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST )
				{
					String lookupTableName = null;
					SelectionListSource listSource = ucd.getmSelectionListSource();
					if ( listSource != null )
					{
						lookupTableName = LUIMain.getSelectionListCache()
								.getEntry( hostedObjectBase.getmOwner(), listSource.getmSelectionListSeqNo() )
								.getmTable().getName();
					}
					if ( colonPos < 0 )
					{
						appendLookupColumnNameToSelectAndOrderByPart( selectPart, orderByPart, lookupTableName,
																	  primaryColumn, columnIndex, primaryKeyName );
					}
					else
					{
						String columnName =  columnLabel.substring( colonPos + 1 );
						appendLookupColumnNameToSelectAndOrderByPart( selectPart, orderByPart, lookupTableName,
																	  primaryColumn, columnIndex,
																	  ucd.getSecondaryLookupTableColumns( requestor )
																			  .getByLabel(columnName).getmName() );
					}
				}
				else if ( ucd.getmType() == UserColumnDataType.TRACKING_PERMISSION )
				{
					// The snippet is kept because the GROUP BY loop reuses it instead of building
					// it again, so this loop has to run first.
					trackingDisabledCase = getTrackingPermissionSnippet( tableAlias, ucd );
					selectPart.append( trackingDisabledCase );
					orderByPart.append( trackingDisabledCase );
				}
				else
				{
					selectPart.append( tableAlias ).append( '.' ).append( columnLabel );
					orderByPart.append( tableAlias ).append( '.' ).append( columnLabel );
				}
				if ( countColumnIndex != 0 && reverseSorting )
				{
					// 'reverseSorting' means we sort on primary list column (the import list data)
					//   ascending (which is the default sort order), but on the counts in a descending
					//   fashion. therefore, if we see that the 'count' column is positioned at index 0,
					//   this means that the countColumnIndex is at row 0, and therefore we will be sorting
					//   first on it and then all columns immediately appended after it are sorted within
					//   that sort order. therefore, only when the countColumnIndex is at a position higher
					//   than 0 we can be sure that sorting is here actually descending
					orderByPart.append( " desc" );
				}
				isNotFirst = true;
			}
			else
			{
				if ( isNotFirst )
				{
					selectPart.append( ", " );
					orderByPart.append( ", " );
				}
				selectPart.append( columnLabel ).append( ' ' ).append( countColumnName );
				orderByPart.append( countColumnName );
				if ( countColumnIndex == 0 && !reverseSorting )
				{
					// just like with the 'reverseSorting' logic above, if the countColumnIndex is equal to 0,
					//   we must check whether to use descending or ascending order. since we are already at
					//   this i index, the count column is obviously already added in the order by clause.
					// sort in descending if 'reverseSorting' is false
					orderByPart.append( " desc" );
				}
				isNotFirst = true;
			}
		}
		// The second pass builds the GROUP BY list with the same column resolution. It skips the
		// count column because that is the aggregate.
		isNotFirst = false;
		for ( int i = 0; i < length; i++ )
		{
			if ( i == countColumnIndex )
			{
				continue;
			}
			String columnLabel = mySelectedColumns[ i ];
			UserColumnDefinition ucd;
			int colonPos = columnLabel.indexOf(":");
			int columnIndex;
			if ( colonPos < 0 )
			{
				ucd = primaryUserColumns.getByName( columnLabel );
			}
			else
			{
				ucd = primaryUserColumns.getByName( columnLabel.substring( 0, colonPos ) );
			}
			boolean primaryColumn = ucd != null;
			if ( ucd == null )
			{
				// if ucd is null, the column belongs to the secondary user columns
				if (colonPos < 0)
				{
					ucd = secondaryUserColumns.getByName( columnLabel );
				}
				else
				{
					ucd = secondaryUserColumns.getByName(columnLabel.substring(0, colonPos));
				}
				columnIndex = secondaryUserColumns.indexOfSingle( ucd );
			}
			else
			{
				columnIndex = primaryUserColumns.indexOfSingle( ucd );
			}
			if ( isNotFirst )
			{
				groupByPart.append( ", " );
			}
			if ( ucd.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST )
			{
				String lookupTableName = null;
				SelectionListSource listSource = ucd.getmSelectionListSource();
				if ( listSource != null )
				{
					lookupTableName = LUIMain.getSelectionListCache()
							.getEntry( hostedObjectBase.getmOwner(), listSource.getmSelectionListSeqNo() )
							.getmTable().getName();
				}
				if ( colonPos < 0 )
				{
					groupByPart.append( lookupTableName );
					if ( primaryColumn )
					{
						groupByPart.append( "_C" );
					}
					else
					{
						groupByPart.append( "_L" );
					}
					groupByPart.append( columnIndex ).append( '.' ).append( primaryKeyName );
				}
				else
				{
					String columnName =  columnLabel.substring( colonPos + 1 );
					DBSelectionList.SecondaryColumn column = ucd.getSecondaryLookupTableColumns(requestor).getByLabel( columnName );
					groupByPart.append( lookupTableName );
					if ( primaryColumn )
					{
						groupByPart.append( "_C" );
					}
					else
					{
						groupByPart.append( "_L" );
					}
					groupByPart.append( columnIndex ).append( '.' );
					groupByPart.append( column.getmName() );
				}
			}
			else if ( ucd.getmType() == UserColumnDataType.TRACKING_PERMISSION )
			{
				groupByPart.append( trackingDisabledCase );
			}
			else
			{
				groupByPart.append( primaryColumn ? primaryTableAlias : secondaryTableAlias ).append( '.' ).append( columnLabel );
			}
			isNotFirst = true;
		}

		StringBuilder selectStatementBuilder = new StringBuilder(
			hostedObjectBase.getSubscriberAccessSQL(
				selectPart.toString(),
				hostedObjectBase.getConfirmedSubscribersWhereSQL() ) );

		if ( length > 1 )
		{
			// only append the GROUP BY statement when there is more than 1 selected column (we
			//   are always selecting 'count', and a group by statement doesn't make sense
			//   for a select statement that selects only one column
			selectStatementBuilder.append( groupByPart );
		}
		selectStatementBuilder.append( orderByPart );

		return selectStatementBuilder.toString();
	}

	public static String getTrackingPermissionSnippet( String tableName, UserColumnDefinition ucd )
	{
		char quote = LUIMain.getMainDBPlugin().getQuote();
		// Maps a stored '*' to 'F' and any other value to 'T', quoted with the database plugin's
		// quote character.
		String trackingDisabledCase = "case when " + tableName + '.' + ucd.getmName()
				+ "=" + quote + "*" + quote + " then " +  quote + "F"
				+ quote + " else " + quote + "T" + quote + " end";
		return trackingDisabledCase;
	}

	private static void appendLookupColumnNameToSelectAndOrderByPart( StringBuilder selectPart,
																	  StringBuilder orderByPart,
																	  String lookupTableName,
																	  boolean primaryColumn,
																	  int columnIndex,
																	  String lookupTableColumnName )
	{
		// The lookup alias is the lookup table name, then "_C" for a primary or "_L" for a
		// secondary column, then the column's index in its user column set. A table "SL" for
		// primary column 3 gives "SL_C3.<column>". The GROUP BY loop builds the same alias and
		// must stay in step with this one.
		selectPart.append( lookupTableName );
		if ( primaryColumn )
		{
			selectPart.append( "_C" );
		}
		else
		{
			selectPart.append( "_L" );
		}
		selectPart.append( columnIndex ).append( '.' );
		selectPart.append( lookupTableColumnName );

		orderByPart.append( lookupTableName );
		if ( primaryColumn )
		{
			orderByPart.append( "_C" );
		}
		else
		{
			orderByPart.append( "_L" );
		}
		orderByPart.append( columnIndex ).append( '.' );
		orderByPart.append( lookupTableColumnName );

	}


	/**
	 * Returns -1 when the array is null or holds no placeholder.
	 */
	private int getCountColumnIndex( String[] selectedColumns )
	{
		for ( int i = 0; selectedColumns != null && i < selectedColumns.length; i++ )
		{
			if ( selectedColumns[ i ].equals( COUNT_COLUMN_PLACEHOLDER ) )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Maps an index into a profile row back to its column name by skipping the count column. With
	 * [A, {COUNT}, B], index 0 gives A and index 1 gives B.
	 */
	public String getProfileValueColumnName( int index )
	{
		if ( index >= getCountColumnIndex( mSelectedColumns ) )
		{
			return mSelectedColumns[ index + 1 ];
		}
		return mSelectedColumns[ index ];
	}

	public String[] getmSelectedColumns()
	{
		return mSelectedColumns;
	}

	public void setmSelectedColumns( String[] selectedColumns )
	{
		mSelectedColumns = selectedColumns;
	}

	public int getmMaxCount()
	{
		return mMaxCount;
	}

	public long getmExecuteTimestamp()
	{
		return mExecuteTimestamp;
	}

	public String getmBundleKeyPrefix()
	{
		return mBundleKeyPrefix;
	}

	public int[] getmTop100Counts()
	{
		return mTop100Counts;
	}

	public String[][] getmTop100Profiles()
	{
		return mTop100Profiles;
	}

	public boolean ismReverseSorting()
	{
		return mReverseSorting;
	}

	public void setmReverseSorting( boolean reverseSorting )
	{
		mReverseSorting = reverseSorting;
	}

	public boolean ismResultsUpToDate()
	{
		return mResultsUpToDate;
	}

	public void setmResultsUpToDate( boolean resultsUpToDate )
	{
		mResultsUpToDate = resultsUpToDate;
	}

	/**
	 * Writes a zip with a CSV data entry and, after a successful query, a readme entry. Returns
	 * without writing anything when no columns are selected or no hosted object is in the session.
	 */
	public void writeDownloadableResult( ZipOutputStream zipOut, HttpServletRequest request, User requestor )
			throws IOException
	{
		Locale loc = LoginAction.getLocale(request.getSession());
		ResourceBundle bundle = LUIMain.getBundle(loc);
		if( mSelectedColumns == null || mSelectedColumns.length == 0 )
		{
			return;
		}
		int length = mSelectedColumns.length;
		int countIndex = getCountColumnIndex( mSelectedColumns );
		HostedObjectBase hostedObjectBase;
		try
		{
			hostedObjectBase = SelectListContainerAction.getHostedObjectFromSession( request.getSession() );
		}
		catch ( InvalidUsageException ex )
		{
			return;
		}
		String commonCharset = hostedObjectBase.getListContainer().getmCharset();

		zipOut.putNextEntry(new ZipEntry(
				bundle.getString(mBundleKeyPrefix + ".msg.downloadDemographicsReportInnerFilename") ));
		// The writer is only flushed, never closed, because closing it would also close zipOut.
		PrintWriter pw = new PrintWriter(
			new OutputStreamWriter(
				new LinebreakFilterOutputStream( zipOut, ServletUtil.determineClientLinebreak( request ) ),
					commonCharset ) );
		// write the header
		boolean isNotFirst = false;
		for ( String columnLabel : mSelectedColumns )
		{
			if ( COUNT_COLUMN_PLACEHOLDER.equals(columnLabel) )
			{
				// if we're dealing with the 'count' pseudo-column, we must print the right translation
				columnLabel = bundle.getString(mBundleKeyPrefix + ".msg.countColumnName");
			}
			if ( isNotFirst )
			{
				pw.print( ",\"" );
			}
			else
			{
				pw.print( "\"" );
			}
			isNotFirst = true;
			pw.print( columnLabel );
			pw.print( "\"" );
		}
		pw.println();
		// now for the real work: creating a huge query for all needed data (joining all involved tables)
		//   based on the chosen columns, composing a proper where clause, and getting
		//   all the appropriate data for the list columns of those columns (following lookup table links)
		GregorianCalendar gCalNow;
		try ( Connection con = LUIMain.getMainDBConnection() )
		{
			LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess( con );
			String selectStatement;
			if (!hostedObjectBase.ismTableCreated())
			{
				selectStatement = null;
			}
			else
			{
				selectStatement = getSelectStatement( hostedObjectBase, mSelectedColumns, mReverseSorting, con, hostedObjectBase.getSeqNoColumnName(), requestor );
			}
			if ( selectStatement == null )
			{
				// if select statement is null, the subscriber table has not been created and there
				//   is nothing to query, so we just finish the download
				pw.flush();
				zipOut.closeEntry();
				zipOut.finish();
				return;
			}
			try (PreparedStatement ps = con.prepareStatement(selectStatement))
			{
				ResultSet rs = ps.executeQuery();
				// This is the time the readme reports. A failed query returns before it is read,
				// so no readme is written then.
				gCalNow = new GregorianCalendar();
				while (rs.next())
				{
					for (int i = 0; i < length; i++)
					{
						pw.print("\"");
						if ( i != countIndex )
						{
							String value = rs.getString( i + 1 );
							// Every value is quoted with embedded quotes escaped; null is written
							// as an empty quoted field.
							pw.print( value != null ? Util.escapeCSVQuote(value, '"') : "");
						}
						else
						{
							pw.print(rs.getInt(i + 1));
						}
						// if we're at the last column, end with a new line,
						//   otherwise close the quote but don't add a newline
						if (i < length - 1)
						{
							pw.print("\",");
						}
						else
						{
							pw.println("\"");
						}
					}
				}
			}
		}
		catch ( SQLException sqle )
		{
			LUIMain.sLogger.logAndNotify(
				ExceptionAwareAction.getLoggingAwareObject( request.getSession() ),
				"Error creating downloaded details report: " + Util.getStackTrace( sqle ),
				(ActivityBacklog) request.getSession().getAttribute( SessionActivityBacklog.SESSION_KEY ) );
			// On failure, the error text is appended to the data entry and the zip is finished
			// without the readme.
			pw.println();
			pw.println(bundle.getString(mBundleKeyPrefix + ".err.errorCreatingDownload"));
			pw.flush();
			zipOut.closeEntry();
			zipOut.finish();
			return;
		}
		catch ( InternalServerException ise )
		{
			LUIMain.sLogger.logAndNotify(
					ExceptionAwareAction.getLoggingAwareObject( request.getSession() ),
					"Error creating downloaded details report: " + Util.getStackTrace( ise ),
					(ActivityBacklog) request.getSession().getAttribute( SessionActivityBacklog.SESSION_KEY ) );
			pw.println();
			pw.println(bundle.getString(mBundleKeyPrefix + ".err.errorCreatingDownload"));
			pw.flush();
			zipOut.closeEntry();
			zipOut.finish();
			return;
		}
		// Flushing before closeEntry makes the buffered text land in the data entry rather than
		// the next one.
		pw.flush();
		zipOut.closeEntry();
		// write the "read me" file that doesn't contain any data for the file, but rather just describes
		//   several attributes of the file (e.g. when the data was queried and which charset the data file has)
		zipOut.putNextEntry(new ZipEntry(bundle.getString(mBundleKeyPrefix + ".msg.downloadReadmeFilename")));
		// The readme uses the bundle's encoding, while the data file uses the list container's
		// charset, which the readme states.
		pw = new PrintWriter(
			new OutputStreamWriter(
				new LinebreakFilterOutputStream( zipOut, ServletUtil.determineClientLinebreak( request ) ),
					bundle.getString("reports/reportDetails.msg.downloadReadmeEncoding")));
		// write the date the result was executed
		SimpleDateFormat sdf = new SimpleDateFormat(bundle.getString("reports.msg.downloadDateFormat"));
		TimeZone timeZone = TimeZoneUtil.getPreferredTimeZone( request.getSession() );
		sdf.setTimeZone( timeZone );
		pw.print(bundle.getString(mBundleKeyPrefix + ".label.executed"));
		pw.print(" ");
		pw.print(sdf.format(new Date(gCalNow.getTimeInMillis())));
		pw.print(" (");
		// The short zone name is the daylight or standard one, chosen for the execution time.
		pw.print(timeZone.getDisplayName( timeZone.inDaylightTime( gCalNow.getTime() ), TimeZone.SHORT, loc ));
		pw.println(")");
		pw.println(bundle.getString(mBundleKeyPrefix + ".msg.containsCount"));
		pw.print(bundle.getString(mBundleKeyPrefix + ".label.downloadEncoding"));
		pw.print(" ");
		pw.println(commonCharset);
		pw.println(bundle.getString(mBundleKeyPrefix + ".msg.downloadCSVProperties"));
		pw.flush();
		zipOut.closeEntry();
		zipOut.finish();
	}

	@Override
	public void createDataSpreadsheet( SpreadsheetDocumentWriter spreadsheetDocumentWriter,
									   HttpSession session, LUIResources luiResources )
			throws SpreadsheetDocumentWriter.CellIndexOutOfBoundsException,
			InvalidUsageException,
			InternalServerException
	{
		if ( mSelectedColumns == null || mSelectedColumns.length == 0 )
		{
			throw new InvalidUsageException();
		}
		HostedObjectBase hostedObjectBase;
		User requestor;
		try
		{
			hostedObjectBase = SelectListContainerAction.getHostedObjectFromSession( session );
			requestor = (User) LUIMain.getFromSessionSafely( session, User.SESSION_KEY );
		}
		catch ( InvalidUsageException ex )
		{
			throw new InvalidUsageException();
		}
		int r = spreadsheetDocumentWriter.createDataSpreadsheet( this, mBundleKeyPrefix + ".xls.msg.sheetName",
											mBundleKeyPrefix + ".xls.msg.reportType",
											mSelectedColumns.length );
		int c = -1;
		for ( String columnLabel : mSelectedColumns )
		{
			if ( COUNT_COLUMN_PLACEHOLDER.equals(columnLabel) )
			{
				// if we're dealing with the '{COUNT}' pseudo-column, we must print the right translation
				spreadsheetDocumentWriter
						.writeHeaderKey( r, ++c, mBundleKeyPrefix + ".xls.msg.countColumnName", 20 );
			}
			else
			{
				spreadsheetDocumentWriter.writeHeaderValue( r, ++c, columnLabel, 20 );
			}
		}
		try ( Connection con = LUIMain.getMainDBConnection() )
		{
			LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess( con );
			String selectStatement = getSelectStatement( hostedObjectBase, mSelectedColumns,
														 mReverseSorting, con,
														 hostedObjectBase.getSeqNoColumnName(),
														 requestor );
			if ( selectStatement == null )
			{
				// if select statement is null, the subscriber table has not been created and there
				//   is nothing to query
				return;
			}
			// we must limit the # rows; the # rows can't be higher than 2500 divided by
			//   # columns (otherwise too many elements in document)
			int countIndex = getCountColumnIndex( mSelectedColumns );
			try ( PreparedStatement ps = con.prepareStatement( selectStatement ) )
			{
				ResultSet rs = ps.executeQuery();
				// Rows are capped at 2500 cells in total. With 4 columns and the header at row 0,
				// rows 1 to 625 are allowed and a 626th row throws, aborting the sheet.
				int maxRows = r + 2500 / mSelectedColumns.length;
				while ( rs.next() )
				{
					r++;
					if (r > maxRows)
					{
						throw new SpreadsheetDocumentWriter.CellIndexOutOfBoundsException();
					}
					for (int i = 0; i < mSelectedColumns.length; i++)
					{
						if ( i != countIndex )
						{
							String value = rs.getString( i + 1 );
							// Null values are passed on as they are here, unlike in the CSV.
							spreadsheetDocumentWriter.writeStringValue( r, i, value );
						}
						else
						{
							spreadsheetDocumentWriter.writeNumberValue( r, i, rs.getInt( i + 1 ) );
						}
					}
				}
			}
		}
		catch ( SQLException sqle )
		{
			throw new InternalServerException( "Error creating downloaded subscriber demographics report",
											   sqle );
		}
	}

	@Override
	public void createInfoSpreadsheet( SpreadsheetDocumentWriter spreadsheetDocumentWriter,
									   HttpSession session )
	{
		int r = spreadsheetDocumentWriter.createInfoSpreadsheet( this );
		String labelKey = mBundleKeyPrefix + ".xls.label.includedValues";
		for ( String columnLabel : mSelectedColumns )
		{
			if ( COUNT_COLUMN_PLACEHOLDER.equals(columnLabel) )
			{
				// if we're dealing with the 'count' pseudo-column, we must print the right translation
				spreadsheetDocumentWriter.writeInfoRow( r++, labelKey,
								mBundleKeyPrefix + ".xls.msg.countColumnName",
								mBundleKeyPrefix + ".xls.msg.additionalCountColumn" );
			}
			else
			{
				spreadsheetDocumentWriter.writeInfoRow( r++, labelKey, columnLabel );
			}
			// Only the first info row carries the label key.
			labelKey = null;
		}
	}

	@Override
	public String getReportTitle( ResourceBundle bundle )
	{
		return bundle.getString(mBundleKeyPrefix + ".title.multiColumnDemographicBreakdownReport");
	}

	@Override
	public String getReportTitleForInfoSheet( ResourceBundle bundle )
	{
		return getReportTitle(bundle);
	}

	@Override
	public ZonedDateTime getExecutedAt( TimeZone tz )
	{
		return CalendarUtil.createZonedDateTime( getmExecuteTimestamp(), tz );
	}

	@Override
	public ZonedDateTime getPeriodFrom()
	{
		return null;
	}

	@Override
	public ZonedDateTime getPeriodTo()
	{
		return null;
	}

	/**
	 * Builds both SQL statements on the caller's thread with the caller's connection;
	 * determineTop100 later runs them on a fresh connection. Progress is reported through the
	 * ActivityReporter stored in the session.
	 */
	public static class Top100Thread extends Thread
	{
		private final SubscriberDemographicsReportResult mResult;
		private final HttpSession mSession;
		private final String mSelectStatementForTop100Results;
		private final String mSelectStatementForGlobalMaximum;
		private final ActivityReporter mActivityReporter;

		public Top100Thread( SubscriberDemographicsReportResult result, ActionMapping mapping,
							 HttpServletRequest request, HostedObjectBase hostedObjectBase,
							 String successForwardKey, Connection con )
			throws SQLException, InternalServerException
		{
			super( SubscriberDemographicsReportResult.class.getSimpleName() );
			mResult = result;
			mSession = request.getSession();
			User requestor = (User) mSession.getAttribute( User.SESSION_KEY );
			mActivityReporter =  new ActivityReporter( "progress.msg.executingReport", true );
			mActivityReporter.setAttribute( ProgressReporter.SUCCESS_FORWARD_KEY, mapping.findForward(successForwardKey) );
			mActivityReporter.setAttribute( ProgressReporter.FAILURE_FORWARD_KEY, mapping.findForward("error") );
			// The reporter is stored in the session before the SQL is built, so it is present even
			// if building throws.
			mSession.setAttribute( ProgressReporter.SESSION_KEY, mActivityReporter );

			String selectStatement = mResult.getSelectStatement( hostedObjectBase,
																 mResult.mSelectedColumns, mResult.mReverseSorting,
																 con, hostedObjectBase.getSeqNoColumnName(),
																 requestor );
			if ( selectStatement != null )
			{
				mSelectStatementForTop100Results = LUIMain.getMainDBPlugin()
						.optimizeSQLForLimitedResultRows( selectStatement, TOP_COUNT + 1 );

				String[] mySelectedColumns = mResult.getmSelectedColumns();
				// Stays 0 if no placeholder is found, which selects the count-first path.
				int countIndex = 0;
				for ( int i = 0; i < mySelectedColumns.length; i++ )
				{
					if ( mySelectedColumns[ i ].equals( COUNT_COLUMN_PLACEHOLDER ) )
					{
						countIndex = i;
						break;
					}
				}
				mSelectStatementForGlobalMaximum = mResult.getSelectStatementForGlobalMaximum( countIndex,
																							   hostedObjectBase, con,
																							   requestor );
			}
			else
			{
				mSelectStatementForTop100Results = null;
				mSelectStatementForGlobalMaximum = null;
			}

		}

		public Top100Thread( SubscriberDemographicsReportResult result, HttpServletRequest request,
							 HostedObjectBase hostedObject, String successURL, String failureURL,
							 Connection con )
			throws SQLException, InternalServerException
		{
			super( SubscriberDemographicsReportResult.class.getSimpleName() );
			mResult = result;
			mSession = request.getSession();
			User requestor = (User) mSession.getAttribute( User.SESSION_KEY );
			mActivityReporter =  new ActivityReporter( "progress.msg.executingReport", true );
			mActivityReporter.setAttribute( ProgressReporter.SUCCESS_URL_KEY, successURL );
			mActivityReporter.setAttribute( ProgressReporter.FAILURE_URL_KEY, failureURL );
			mSession.setAttribute( ProgressReporter.SESSION_KEY, mActivityReporter );

			String selectStatement;
			// This constructor checks for the table itself, while the other relies on
			// getSelectStatement returning null for a missing table.
			if (!hostedObject.ismTableCreated())
			{
				selectStatement = null;
			}
			else
			{
				selectStatement = mResult.getSelectStatement(
					hostedObject, mResult.mSelectedColumns, mResult.mReverseSorting,
					con, hostedObject.getSeqNoColumnName(), requestor );
			}
			if ( selectStatement != null )
			{
				mSelectStatementForTop100Results = LUIMain.getMainDBPlugin()
						.optimizeSQLForLimitedResultRows( selectStatement, TOP_COUNT + 1 );

				String[] mySelectedColumns = mResult.getmSelectedColumns();
				int countIndex = 0;
				for ( int i = 0; i < mySelectedColumns.length; i++ )
				{
					if ( mySelectedColumns[ i ].equals( COUNT_COLUMN_PLACEHOLDER ) )
					{
						countIndex = i;
						break;
					}
				}
				mSelectStatementForGlobalMaximum = mResult.getSelectStatementForGlobalMaximum( countIndex,
																							   hostedObject, con,
																							   requestor );
			}
			else
			{
				mSelectStatementForTop100Results = null;
				mSelectStatementForGlobalMaximum = null;
			}
		}

		@Override
		public void run()
		{
			try
			{
				runSynchronously();
				mActivityReporter.setInternalComplete();
			}
			catch ( Throwable t )
			{
				mActivityReporter.setAttribute( ProgressReporter.FAILURE_LOG_MESSAGE,
												"Error determining subscriber demographics report top100" );
				mActivityReporter.setAttribute( ProgressReporter.FAILURE_EXCEPTION_KEY, t );
				mActivityReporter.fail();
			}
		}

		public void runSynchronously() throws SQLException
		{
			mResult.determineTop100( mSelectStatementForTop100Results, mSelectStatementForGlobalMaximum);
		}

		public ProgressReporter getmCompletionReporter()
		{
			return mActivityReporter;
		}
	}

	/**
	 * Also sizes the 101-entry top arrays: TOP_COUNT rows plus one slot for the extra row or the
	 * end marker.
	 */
	public static final int TOP_COUNT = 100;
}
