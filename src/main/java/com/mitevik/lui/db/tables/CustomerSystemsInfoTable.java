package com.mitevik.lui.db.tables;

import com.mitevik.lib.io.IOUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.model.ComponentDistribution;
import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.VersionInfo;
import com.mitevik.lui.model.VersionNumber;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stores one row per distinct combination of instance, product version, OS, database and component
 * distribution, with the time that combination was last reported. The table is only required, and
 * only backed up or restored, when the master server ini entry is true.
 */
public class CustomerSystemsInfoTable extends StandardBackupTable
	{
	/**
	 * JSON property names used in client requests and responses. 
	 */
	public static enum JSONProperty
		{
		INSTANCE_ID("instanceID"),
		LMA_MAJOR("lmaMajorVersion"),
		LMA_MINOR("lmaMinorVersion"),
		LMA_BUILD("lmaBuildVersion"),
		
		LMA_RELEASE_DATE("lmaReleaseDate"),
		CUSTOMER_INFO_ICON_SVG_DATA("customerInfoIconSvgData"),
		CUSTOMER_INFO_ICON_TITLE("customerInfoIconTitle"),
		CUSTOMER_INFO_MESSAGE("customerInfoMessage"),
		CUSTOMER_INFO_MESSAGE_NO_LAK("customerInfoMessageNoLAK"),
		
		CUSTOMER_INFO_WARNING("customerInfoWarning"),
		
		LMA_MAJOR_FOR_CLIENT_OS("lmaMajorVersionForClientOS"),
		LMA_MINOR_FOR_CLIENT_OS("lmaMinorVersionForClientOS"),
		LMA_BUILD_FOR_CLIENT_OS("lmaBuildVersionForClientOS"),
		
		LMA_RELEASE_DATE_FOR_CLIENT_OS("lmaReleaseDateForClientOS"),
		
		OS_NAME("osName"),
		OS_VERSION("osVersion"),
		OS_ARCH("osArch"),
		
		DB_NAME("dbName"),
		DB_MAJOR("dbMajorVersion"),
		DB_MINOR("dbMinorVersion"),
		
		COMPONENTS("components"),
		TIME_REPORTED("timeReported");

		/** JSON property name */
		public final String mName;

		private JSONProperty(String fieldName)
			{
			mName = fieldName;
			}
		}
	
	/**
	 * The header row is written in this enum's order but data cells follow the table definition's
	 * column order. Keep the constant order identical to the table definition, or spreadsheet
	 * columns will sit under the wrong headers.
	 */
	public static enum Col implements TableColumn
		{
		/** ID of LUI instance */
		INSTANCE_ID(JSONProperty.INSTANCE_ID),
		
		/** Major version number */
		LMA_MAJOR(JSONProperty.LMA_MAJOR),

		/** Minor version number */
		LMA_MINOR(JSONProperty.LMA_MINOR),

		/** Build version number */
		LMA_BUILD(JSONProperty.LMA_BUILD),
		
		/** Operating system name */
		OS_NAME(JSONProperty.OS_NAME),

		/** Operating system version */
		OS_VERSION(JSONProperty.OS_VERSION),

		/** Operating system architecture (x86/amd64) */
		OS_ARCH(JSONProperty.OS_ARCH),
		
		/** Database name */
		DB_NAME(JSONProperty.DB_NAME),

		/** Database major version number */
		DB_MAJOR(JSONProperty.DB_MAJOR),

		/** Database minor version number */
		DB_MINOR(JSONProperty.DB_MINOR),
		
		/** Component Distribution (see ComponentDistribution class) */
		COMPONENTS(JSONProperty.COMPONENTS),
		
		/** Time when the data was last reported (HOST time) */
		TIME_REPORTED(JSONProperty.TIME_REPORTED);
		
		/** JSON property mapped to column */
		public final String mJSONProperty;
		
		/** Constructor */
		private Col(JSONProperty jsonProperty)
			{
			// A null property is tolerated and leaves mJSONProperty null.
			mJSONProperty = (jsonProperty == null ? null : jsonProperty.mName);
			}
		
		@Override
		public TableID getTableID()
            {
            return TableID.CUSTOMER_SYSTEMS_INFO_TABLE;
            }
		}
	
	/**
	 * Get table list entry for this table
	 */
	public static CustomerSystemsInfoTable get()
		{
		return (CustomerSystemsInfoTable)TableList.getTable(TableID.CUSTOMER_SYSTEMS_INFO_TABLE, 52);
		}
	
	/**
	 * @return Clean name of this table
	 */
	public static String name()
		{
		return TableList.getTableName(TableID.CUSTOMER_SYSTEMS_INFO_TABLE, 52);
		}
	
	/**
	 * Constructor
	 */
	public CustomerSystemsInfoTable(ZTableWithIndexes tableDef)
		{
		super(tableDef);
		}
	
	/* TABLE IN-/EXCLUSION */

	@Override
	public boolean isTableThatMustExist()
		{
		// Defaults to false, so a server without the ini entry neither requires this table nor
		// answers client reports.
		return LUIMain.sIniValues.getIniBoolean(LUIIni.Entry.CUSTOMER_SYSTEM_INFO_MASTER_SERVER,false);
		}
	
	@Override
	public boolean isIncludedInStandardBackupWrite()
		{
		return isTableThatMustExist();
		}
	
	@Override
	public boolean isIncludeInStandardBackupRestore(int version)
		{
		return isTableThatMustExist();
		}
	
	/* USER INTERFACE FUNCTIONALITY */
	
	/**
	 * @return Number of different client systems that have connected to this customer system info master server,
	 * or -1 if this table is not used on this server. 
	 */
	public int getCountOfClientSystems()
			throws SQLException
		{
		// -1 lets callers tell an inactive server apart from an active one with no reports yet.
		if (!isTableThatMustExist())
			return -1;
		
		try (Connection conn = LUIMain.getMainDBConnection())
			{
			// Counts instances, not rows. One instance that reported several versions or OS
			// combinations has several rows but counts once.
			try (PreparedStatement stmt = conn.prepareStatement("select count(distinct " + Col.INSTANCE_ID.name() + ") from " + getName()))
				{
				ResultSet rs = stmt.executeQuery();
				if (!rs.next())
					return 0;
				return rs.getInt(1);
				}
			}
		}
	
	/* HANDLE CLIENT REQUEST */
	
	public JSONObject handleClientRequest(JSONObject clientData)
			throws JSONException, InternalServerException
		{
		// Answers with a message object instead of throwing, so clients still get a normal
		// response.
		if (!isTableThatMustExist())
			{
			// table not defined, server not active
			JSONObject rv = new JSONObject();
			rv.put("message", "Server not active");
			return rv;
			}
		
		try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
			{
			try (Connection conn = LUIMain.getMainDBConnection())
				{
				// parse client data
				final CustomerSystemProperties csi = new CustomerSystemProperties(clientData); 
				// The JSON constructor always fills the time, either from the request or from the
				// current clock.
				assert csi.mTimeReported != null;
				
				// check if data exists for this particular version and OS
				final StringBuilder whereClause = new StringBuilder();
				// The where clause matches every column except TIME_REPORTED. Any change in
				// version, OS, database or components therefore inserts a new row instead of
				// updating the old one.
				final Vector<Object> bindParameters = prepareColumnValues(whereClause, csi);
				try (PreparedStatement stmt = conn.prepareStatement("select " + Col.TIME_REPORTED +
						" from " + getName() + " where " + whereClause))
					{
					// Integers are bound as ints; every other value, including the component
					// distribution already turned into a string, is bound as a string.
					int bindPos = 1;
					for (Object bindVal : bindParameters)
						{
						if (bindVal instanceof Integer)
							stmt.setInt(bindPos++, (Integer)bindVal);
						else
							stmt.setString(bindPos++, bindVal.toString());
						}
					
					ResultSet rs = stmt.executeQuery();
					if (rs.next())
						{
						// The time only moves forward. A batch-processed log carrying an older
						// timestamp never overwrites a newer report.
						if (rs.getLong(1) < csi.mTimeReported)
							{
							// data has gone stale, update time reported to current value
							try (PreparedStatement stmt2 = conn.prepareStatement("update " + getName() + " set " +
									Col.TIME_REPORTED + "=? where " + whereClause))
								{
								stmt2.setLong(1, csi.mTimeReported);
								// Placeholder 1 is the new time, so the where-clause parameters
								// start at 2.
								int bindPos2 = 2;
								for (Object bindVal : bindParameters)
									{
									if (bindVal instanceof Integer)
										stmt2.setInt(bindPos2++, (Integer)bindVal);
									else
										stmt2.setString(bindPos2++, bindVal.toString());
									}
								stmt2.executeUpdate();
								}
							}
						// if the stored time is not older, it is kept
						}
					else
						{
						// data does not exist - insert new row
						try (PreparedStatement stmt2 = conn.prepareStatement(getTableDefinition().getInsertSQL()))
							{
							// Binding order must follow the column order of the table's insert
							// SQL, i.e. the Col order.
							int bindPos2 = 1;
							stmt2.setString(bindPos2++, csi.mInstanceID);
							stmt2.setInt(bindPos2++, csi.mLmaVersion.mMajor);
							stmt2.setInt(bindPos2++, csi.mLmaVersion.mMinor);
							stmt2.setInt(bindPos2++, csi.mLmaVersion.mBuild);
							stmt2.setString(bindPos2++, csi.mOsName);
							stmt2.setString(bindPos2++, csi.mOsVersion);
							stmt2.setString(bindPos2++, csi.mOsArch);
							stmt2.setString(bindPos2++, csi.mDbName);
							stmt2.setInt(bindPos2++, csi.mDbMajorVersion);
							stmt2.setInt(bindPos2++, csi.mDbMinorVersion);
							stmt2.setString(bindPos2++, csi.mComponentDistribution.toString());
							stmt2.setLong(bindPos2++, csi.mTimeReported);
							stmt2.executeUpdate();
							}
						}
					}
				
				// One commit covers both the update and the insert path.
				conn.commit();
				
				// respond with version info
				JSONObject rv = new JSONObject();
				// The same fixed value is sent again as the client-OS release date below; keep the
				// two in step.
				rv.put(JSONProperty.LMA_RELEASE_DATE.mName, 1710374400000L);
				// add customer-specific info for the client's version
				final VersionInfo vi = VersionInfo.getCustomerInfo(csi.mLmaVersion);
				rv.put(JSONProperty.CUSTOMER_INFO_ICON_SVG_DATA.mName, vi.mIconSvgData);
				rv.put(JSONProperty.CUSTOMER_INFO_ICON_TITLE.mName, vi.mIconTitle);
				rv.put(JSONProperty.CUSTOMER_INFO_MESSAGE.mName, vi.mMessage);
				rv.put(JSONProperty.CUSTOMER_INFO_MESSAGE_NO_LAK.mName, vi.mMessageNoLAK);
				// The warning key is omitted entirely rather than sent empty when there is none.
				if (vi.mWarning != null)
					{
					rv.put(JSONProperty.CUSTOMER_INFO_WARNING.mName, vi.mWarning);
					}
				rv.put(JSONProperty.LMA_MAJOR.mName, VersionNumber.LMA_VERSION.mMajor);
				rv.put(JSONProperty.LMA_MINOR.mName, VersionNumber.LMA_VERSION.mMinor);
				rv.put(JSONProperty.LMA_BUILD.mName, VersionNumber.LMA_VERSION.mBuild);
				// The client-OS fields currently carry the same server version as the general
				// fields.
				rv.put(JSONProperty.LMA_MAJOR_FOR_CLIENT_OS.mName, VersionNumber.LMA_VERSION.mMajor);
				rv.put(JSONProperty.LMA_MINOR_FOR_CLIENT_OS.mName, VersionNumber.LMA_VERSION.mMinor);
				rv.put(JSONProperty.LMA_BUILD_FOR_CLIENT_OS.mName, VersionNumber.LMA_VERSION.mBuild);
				rv.put(JSONProperty.LMA_RELEASE_DATE_FOR_CLIENT_OS.mName, 1710374400000L);
				return rv;
				}
			}
		catch (SQLException e)
			{
			throw new InternalServerException("Unable to handle customer system info client call", e);
			}
		catch (IOException e)
			{
			throw new InternalServerException("Unable to handle customer system info client call", e);
			}
		}
	
	/* SPREADSHEET SUPPORT */

	public void writeToSpreadsheetDocument(SpreadsheetDocumentWriter w)
			throws SQLException
		{
		final ZTable z = getTableDefinition();
		// Alias for the outer query. getSelectSQL(t) must alias the table as t so the correlated
		// subquery's t.INSTANCE_ID refers to the outer row. Per instance, only rows whose time
		// equals that instance's maximum are kept; equal times give several rows.
		final String t = "cusysouter";
		
		writeSheet(
			w,
			"Newest Entries",
			"index.msg.sheetNameClientSystemNewest",
			z,
			z.getSelectSQL(t) + " where " + Col.TIME_REPORTED.name() + " = (select max(" + Col.TIME_REPORTED.name() +
				") from " + z.mName + " where " + Col.INSTANCE_ID.name() + "=" + t +
				"." + Col.INSTANCE_ID.name() + ") order by " + Col.INSTANCE_ID.name() + " desc"
			);
		
		writeSheet(
			w,
			"All Entries",
			"index.msg.sheetNameClientSystemDetails",
			z,
			z.getSelectSQL() + " order by " + Col.INSTANCE_ID + ", " + Col.TIME_REPORTED + " desc"
			);
		}
	
	private void writeSheet(SpreadsheetDocumentWriter w, String sheetName, String labelId, ZTable z, String selectSQL)
			throws SQLException
		{
		// create data sheet
		int row;
		try
			{
			// The sheet width is taken from the Col count, which must equal the number of table
			// columns written per row.
			row = w.createDataSpreadsheet(sheetName, labelId, "index.msg.reportTypePerTimestamp", Col.values().length);
			}
		catch (SpreadsheetDocumentWriter.CellIndexOutOfBoundsException e)
			{
			// we don't expect that - if it happens, there is a logic error somewhere
			throw new Error("Cell index out of bounds", e);
			}
		
		// write header
		int i = 0;
		for (Col cd : Col.values())
			{
			w.writeHeaderValue(row, i++, cd.name(), 20);
			}
		
		// write data
		try (Connection conn = LUIMain.getMainDBConnection())
			{
			try (PreparedStatement stmt = conn.prepareStatement(selectSQL))
				{
				try (ResultSet rsResults = stmt.executeQuery())
					{
					while (rsResults.next())
						{
						// increment row
						row++;
						
						// column number
						i = 0;
						for (ZColumnDefinition col : z.mColumns)
							{
							// INT columns become numbers and LONG columns become timestamps, since
							// TIME_REPORTED holds epoch milliseconds. Everything else is written
							// as a string.
							if (col.mDatatype == JDBCPluginDataType.INT)
								w.writeNumberValue(row, i++, rsResults.getInt(col.mName));
							else if (col.mDatatype == JDBCPluginDataType.LONG)
								w.writeTimestampValue(row, i++, w.createCalendar(rsResults.getLong(col.mName)), 1);
							else
								w.writeStringValue(row, i++, rsResults.getString(col.mName));
							}
						}
					}
				}
			}
		}
	
	/* HELPER */

	/**
	 * @param whereClause Empty string buffer to construct the where clause for row selection/updating.
	 * @param csi Customer system properties. The 'whereClause' will be updated to include all properties except 'timestamp reported'.
	 * @return List of bind parameters matching the placeholders of the where clause.
	 */
	private static Vector<Object> prepareColumnValues(StringBuilder whereClause, CustomerSystemProperties csi)
		{
		// Conditions and parameters are appended in lockstep, so the n-th "?" matches the n-th
		// list element. The result is "INSTANCE_ID=? and LMA_MAJOR=? and ... and COMPONENTS=?"
		// with 11 parameters.
		final Vector<Object> rv = new Vector<Object>();
		
		whereClause.append(Col.INSTANCE_ID.name()).append("=?");
		whereClause.append(" and ");
		rv.add(csi.mInstanceID);
		
		whereClause.append(Col.LMA_MAJOR.name()).append("=?");
		whereClause.append(" and ");
		rv.add(csi.mLmaVersion.mMajor);
		
		whereClause.append(Col.LMA_MINOR.name()).append("=?");
		whereClause.append(" and ");
		rv.add(csi.mLmaVersion.mMinor);

		whereClause.append(Col.LMA_BUILD.name()).append("=?");
		whereClause.append(" and ");
		rv.add(csi.mLmaVersion.mBuild);
		
		whereClause.append(Col.OS_NAME.name()).append("=?");
		whereClause.append(" and ");
		rv.add(csi.mOsName);
		
		whereClause.append(Col.OS_VERSION.name()).append("=?");
		whereClause.append(" and ");
		rv.add(csi.mOsVersion);
		
		whereClause.append(Col.OS_ARCH.name()).append("=?");
		whereClause.append(" and ");
		rv.add(csi.mOsArch);
		
		whereClause.append(Col.DB_NAME.name()).append("=?");
		whereClause.append(" and ");
		rv.add(csi.mDbName);

		whereClause.append(Col.DB_MAJOR.name()).append("=?");
		whereClause.append(" and ");
		rv.add(csi.mDbMajorVersion);
		
		whereClause.append(Col.DB_MINOR.name()).append("=?");
		whereClause.append(" and ");
		rv.add(csi.mDbMinorVersion);

		// The last condition has no trailing " and ".
		whereClause.append(Col.COMPONENTS.name()).append("=?");
		rv.add(csi.mComponentDistribution.toString());
		
		return rv;
		}
	
	/* SUB CLASSES */
	
	/**
	 * Helper class for gathering and accessing customer system info properties 
	 */
	public static class CustomerSystemProperties
		{
		/** ID of LUI instance */
		public final String mInstanceID;
		
		/** LUI version number */
		public final VersionNumber mLmaVersion;
		
		/** Operating system name */
		public final String mOsName;
		
		/** Operating system version */
		public final String mOsVersion;

		/** Operating system architecture (x86 or amd64) */
		public final String mOsArch;
		
		/** Database name */
		public final String mDbName;
		
		/** Database major version code */
		public final int mDbMajorVersion;
		
		/** Database minor version code */
		public final int mDbMinorVersion;
		
		/** Component Distribution (see ComponentDistribution class) */
		public final ComponentDistribution mComponentDistribution;
		
		/**
		 * Time when this data is reported (HOST time) - must be private to force special time-null checks in
		 * handleClientRequest
		 */
		@SuppressWarnings("synthetic-access")
		private final Long mTimeReported;
		
		/**
		 * Constructor for local server to send to master server - captures properties from this LUI system
		 */
		public CustomerSystemProperties()
				throws SQLException
			{
			mInstanceID = LUIMain.getInstanceID();
			mLmaVersion = VersionNumber.LMA_VERSION;
			
			String osName = System.getProperty("os.name");
			if (osName.startsWith("Windows 8.1") || osName.startsWith("Windows Server 2012"))
				{
				// report these as "... or later"
				osName += " or later";
				}
			mOsName = osName;
			
			mOsVersion = System.getProperty("os.version");
			mOsArch = System.getProperty("os.arch");
			
			try (Connection conn = LUIMain.getMainDBConnection())
				{
				DatabaseMetaData md = conn.getMetaData();
				mDbName = md.getDatabaseProductName();
				mDbMajorVersion = md.getDatabaseMajorVersion();
				mDbMinorVersion = md.getDatabaseMinorVersion();
				}
			
			mComponentDistribution = LUIMain.getComponentDistribution();
			// Null marks local data. toJSON then omits the time, so the receiving server stamps
			// its own clock when the report arrives.
			mTimeReported = null; // reported time is assigned at the moment of the report, which is the same as NOW
			}
		
		/**
		 * Constructor for master server to decode data from client system - stores the properties sent by the client
		 */
		public CustomerSystemProperties(JSONObject requestJSON)
				throws JSONException
			{
			mInstanceID = requestJSON.getString(JSONProperty.INSTANCE_ID.mName);
			mLmaVersion = new VersionNumber(requestJSON.getInt(JSONProperty.LMA_MAJOR.mName),requestJSON.getInt(
					JSONProperty.LMA_MINOR.mName),requestJSON.getInt(JSONProperty.LMA_BUILD.mName));
			mOsName = requestJSON.getString(JSONProperty.OS_NAME.mName);
			mOsVersion = requestJSON.getString(JSONProperty.OS_VERSION.mName);
			mOsArch = requestJSON.getString(JSONProperty.OS_ARCH.mName);
			mDbName = requestJSON.getString(JSONProperty.DB_NAME.mName);
			mDbMajorVersion = requestJSON.getInt(JSONProperty.DB_MAJOR.mName);
			mDbMinorVersion = requestJSON.getInt(JSONProperty.DB_MINOR.mName);
			mComponentDistribution = Util.safeValueOf(ComponentDistribution.class,
					requestJSON.getString(JSONProperty.COMPONENTS.mName), ComponentDistribution.UNKNOWN);
			
			// if time reported is already in the request, copy it
			if (requestJSON.has(JSONProperty.TIME_REPORTED.mName))
				mTimeReported = requestJSON.getLong(JSONProperty.TIME_REPORTED.mName);
			else
				mTimeReported = System.currentTimeMillis();
			}
		
		/**
		 * Constructor for batch backend: decodes data from log file text
		 */
		public CustomerSystemProperties(String logFileText)
				throws InvalidLogFileException
			{
			// get instance ID
			String instanceID = null;
			// The last occurrence is used, so a log with several startups reports its most recent
			// one. All later searches are anchored on this position.
			int pos = logFileText.lastIndexOf("LUI: Instance-ID:");
			if (pos > -1)
				{
				int pos2 = logFileText.indexOf('\n', pos);
				// Requires a newline after the marker; a marker on the final unterminated line
				// yields no ID.
				if (pos2 > pos)
					instanceID = logFileText.substring(pos + "LUI: Instance-ID:".length(), pos2).trim();
				}
			if (instanceID == null)
				throw new InvalidLogFileException("Instance ID not found");
			mInstanceID = instanceID;
			
			// get timestamp at which the log was generated (start of the instance ID line)
			long timeReported = -1;
			// The timestamp is the text between the start of the instance line and the marker. If
			// the instance line is the first line, lineStart is -1 and "Timestamp not found" is
			// thrown.
			int lineStart = logFileText.lastIndexOf('\n', pos);
			if (lineStart > -1)
				{
				try
					{
					// Month names depend on the default locale, which main fixes to US.
					timeReported = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z")
							.parse(logFileText.substring(lineStart + 1, pos).trim()).getTime();
					}
				catch (ParseException e)
					{
					throw new InvalidLogFileException("Timestamp parse error " + e);
					}
				}
			if (timeReported == -1)
				throw new InvalidLogFileException("Timestamp not found");
			mTimeReported = timeReported;
			
			// get version of operating system
			String osName = null;
			String osVersion = null;
			String osArch = null;
			
			// Searched backwards from the instance line, so the platform line must come before it.
			// The expected form is "... on NAME (VERSION) ARCH" followed by a newline.
			int osPos = logFileText.lastIndexOf("LUI platform:",pos);
			if (osPos > -1)
				{
				osPos = logFileText.indexOf(" on ",osPos);
				if (osPos > -1)
					{
					int pos2 = logFileText.indexOf('(',osPos);
					if (pos2 > -1)
						{
						int pos3 = logFileText.indexOf(')',pos2);
						if (pos3 > -1)
							{
							int pos4 = logFileText.indexOf('\n',pos3);
							if (pos4 > -1)
								{
								osName = logFileText.substring(osPos + " on ".length(),pos2).trim();
								osVersion = logFileText.substring(pos2 + 1,pos3).trim();
								osArch = logFileText.substring(pos3 + 1,pos4).trim();
								
								if ("Windows 8.1".equals(osName))
									{
									osName = "Windows 8.1 / 10";
									}
								}
							}
						}
					}
				}
			if (osName == null)
				throw new InvalidLogFileException("OS info not found");
			mOsName = osName;
			mOsVersion = osVersion;
			mOsArch = osArch;
			
			// get LUI version number
			int majorVersion = -1;
			int minorVersion = -1;
			int buildVersion = -1;
			
			// osPos now points at " on " (the OS check above guarantees it was found), so the
			// version banner must precede the platform line. "... 17.5-42" gives major 17, minor
			// 5, build 42. Non-numeric parts throw NumberFormatException rather than
			// InvalidLogFileException.
			int versionPos = logFileText.lastIndexOf("LISTSERV User Interface", osPos);
			if (versionPos > -1)
				{
				// The first dot after the banner start is taken as the separator, so the banner
				// text itself must contain no dot.
				int pos2 = logFileText.indexOf('.',versionPos);
				if (pos2 > -1)
					{
					int pos3 = logFileText.indexOf('-',pos2);
					if (pos3 > -1)
						{
						int pos4 = logFileText.indexOf('\n',pos3);
						if (pos4 > -1)
							{
							majorVersion = Integer.parseInt(logFileText.substring(versionPos + "LISTSERV User Interface".length(),pos2).trim());
							minorVersion = Integer.parseInt(logFileText.substring(pos2 + 1,pos3).trim());
							buildVersion = Integer.parseInt(logFileText.substring(pos3 + 1,pos4).trim());
							}
						}
					}
				}
			if (majorVersion == -1)
				throw new InvalidLogFileException("Version info not found");
			mLmaVersion = new VersionNumber(majorVersion,minorVersion,buildVersion);
			
			// get database product name and version number
			String dbName = "?";
			int dbMajorVersion = -1;
			int dbMinorVersion = -1;
			try
				{
				String search = "Got system database connection to";
				// Searched forward from the instance line; the first connection line after it is
				// used.
				int dbPos = logFileText.indexOf(search, pos);
				if (dbPos == -1)
					{
					// alternative wording
					search = ": Got connection to";
					dbPos = logFileText.indexOf(search, pos);
					}
				if (dbPos > -1)
					{
					int pos2 = logFileText.indexOf('\n', dbPos);
					if (pos2 > -1)
						{
						int pos2a = logFileText.indexOf('(', dbPos);
						// Only a parenthesis on the same line counts. One on a later line lies
						// beyond the newline and is ignored.
						if (pos2a > -1 && pos2a < pos2)
							{
							// skip an explanation in parentheses, its dots must not be
							// taken for the major/minor version separator
							pos2 = pos2a;
							}
						
						// The version is the last "major.minor" token before the line end or
						// parenthesis. "Got system database connection to My DB 12.4 (x)" gives
						// name "My DB", major 12, minor 4. Multi-word names work because the last
						// space before the dot is used.
						int dotPos = logFileText.lastIndexOf('.', pos2);
						if (dotPos > -1)
							{
							int spacePos = logFileText.lastIndexOf(' ', dotPos);
							if (spacePos > -1)
								{
								dbName = logFileText.substring(dbPos + search.length(), spacePos).trim();
								// The substring starts at the space itself; trim removes it.
								dbMajorVersion = Integer.parseInt(logFileText.substring(spacePos, dotPos).trim());
								dbMinorVersion = Integer.parseInt(logFileText.substring(dotPos + 1, pos2).trim());
								}
							}
						}
					}
				}
			catch (Exception e)
				{
				// silently ignore that - will at least show up as '?' in database
				}
			mDbName = dbName;
			mDbMajorVersion = dbMajorVersion;
			mDbMinorVersion = dbMinorVersion;
			
			// get component distribution
			ComponentDistribution componentDistribution = ComponentDistribution.UNKNOWN;
			try
				{
				// Any failure or unrecognised value leaves UNKNOWN rather than rejecting the log.
				int cdPos = logFileText.indexOf("Component Distribution:", pos);
				if (cdPos > -1)
					{
					int pos2 = logFileText.indexOf('\n', cdPos);
					if (pos2 > -1)
						{
						componentDistribution = Util.safeValueOf(ComponentDistribution.class,
								logFileText.substring(cdPos + "Component Distribution:".length(), pos2).trim(),
								ComponentDistribution.UNKNOWN);
						}
					}
				}
			catch (Exception e)
				{
				// silently ignore that - will at least show up as 'unknown' in database
				}
			mComponentDistribution = componentDistribution;
			}
		
		/**
		 * @return JSON representation of this data
		 */
		public JSONObject toJSON()
				throws JSONException
			{
			final JSONObject csi = new JSONObject();
			csi.put(JSONProperty.INSTANCE_ID.mName, mInstanceID);
			csi.put(JSONProperty.LMA_MAJOR.mName, mLmaVersion.mMajor);
			csi.put(JSONProperty.LMA_MINOR.mName, mLmaVersion.mMinor);
			csi.put(JSONProperty.LMA_BUILD.mName, mLmaVersion.mBuild);
			csi.put(JSONProperty.OS_NAME.mName, mOsName);
			csi.put(JSONProperty.OS_VERSION.mName, mOsVersion);
			csi.put(JSONProperty.OS_ARCH.mName, mOsArch);
			csi.put(JSONProperty.DB_NAME.mName, mDbName);
			csi.put(JSONProperty.DB_MAJOR.mName, mDbMajorVersion);
			csi.put(JSONProperty.DB_MINOR.mName, mDbMinorVersion);
			csi.put(JSONProperty.COMPONENTS.mName, mComponentDistribution.toString());
			if (mTimeReported != null) // only null for local data
				csi.put(JSONProperty.TIME_REPORTED.mName, mTimeReported.longValue());
			
			return csi;
			}
		}
	
	private static class InvalidLogFileException
			extends Exception
		{
		InvalidLogFileException(String message)
			{
			super(message);
			}
		}
	
	/* BATCH PROCESSING */
	
	public static void main(String... args)
		{
		// Must run before any parsing so English month names in log timestamps parse.
		Locale.setDefault(Locale.US); // stable date parsing
		
		// parse arguments
		final File dir = new File(args[0]);
		
		final StringBuilder log = new StringBuilder();
		// args[0] is the working directory, followed by pairs of (logical name, file name). Five
		// args give 2 attachments.
		log.append("Processing ").append((args.length - 1) / 2).append(" attachments.\r\n");
		try
			{
			for (int i = 1; i < args.length; i += 2)
				{
				String logicalName = args[i];
				File x = new File(dir,args[i + 1]);
				if (!x.exists() || !x.isFile())
					{
					log.append("Binary file ").append(x.getName()).append(" for attachment ").append(logicalName).append(" not found.\r\n");
					continue; // no binary file.. can't do
					}
				
				// log attachment name and follow up with results
				boolean zipFile = false;
				// A non-ZIP file either throws or yields no entries. zipFile then stays false, and
				// the file is processed as plain text below.
				try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(x))))
					{
					final StringBuilder zipLog = new StringBuilder();
					ZipEntry ze;
					while ((ze = zin.getNextEntry()) != null)
						{
						zipFile = true;
						final String fileName = ze.getName();
						
						try
							{
							zipLog.append("ZIP entry ").append(fileName).append(": ");
							// processFile reads from the ZIP stream, which ends at the current
							// entry's end, so each entry is processed separately.
							zipLog.append(processFile(zin).toJSON()).append("\r\n");
							}
						catch (InvalidLogFileException|IOException | NetUtil.HttpURLConnectionException | RuntimeException e)
							{
							// A failing entry is logged and the remaining entries are still
							// processed.
							zipLog.append(" Not processed. ").append(e).append("\r\n");
							}
						}
					
					if (zipFile)
						log.append("ZIP attachment ").append(logicalName).append(":\r\n").append(zipLog);
					}
				catch (IOException e)
					{
					// probably not a ZIP file
					}
				catch (RuntimeException e)
					{
					// treated as a normal attachment below
					}
				if (!zipFile)
					{
					log.append("Normal attachment ").append(logicalName).append(": ");
					try (FileInputStream fin = new FileInputStream(x))
						{
						log.append(processFile(fin).toJSON()).append("\r\n");
						}
					catch (InvalidLogFileException|IOException | NetUtil.HttpURLConnectionException | RuntimeException e)
						{
						log.append(" Not processed. ").append(e).append("\r\n");
						}
					}
				
				// delete processed file
				x.delete();
				}
			}
		finally
			{
			log.append("All attachments proccessed.\r\n");
			
			// write log file for diagnostics
			try
				{
				// A millisecond name keeps runs in the same directory from overwriting each
				// other's log.
				File logFile = new File(dir, System.currentTimeMillis() + ".log"); 
				IOUtil.writeStringData(logFile, log.toString());
				}
			catch (IOException e)
				{
				// ignored
				}
			}
		}
	
	private static CustomerSystemProperties processFile(InputStream is)
			throws IOException, InvalidLogFileException, JSONException, NetUtil.HttpURLConnectionException
		{
		// Reading is capped at 100 * 1024 * 1024 bytes, i.e. 100 MB.
		final String fileContent = IOUtil.readStringData(is,"UTF-8",100 * 1024 * 1024); // at most 100 MB
		
		// decode and send to master server for processing
		CustomerSystemProperties csi = new CustomerSystemProperties(fileContent);
		// The server's response is not used; only a thrown exception marks the attachment as not
		// processed.
		NetUtil.getResultFromURL(
				new URL(System.getProperty("customerSystemsInfo.updateURL", "https://updates.vendor.example/lui/getVersionInfo_perform.action")),
				"UTF-8",
				csi.toJSON());
		return csi;
		}
	}
