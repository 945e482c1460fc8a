/*
 * Maps view-in-browser parameter strings of mail jobs to short IDs and resolves those IDs back.
 * createAndGetIDForViewInBrowserParams puts a forward-level placeholder in front of the a0
 * recipient value. It then reuses a row with the same parameters and job, or builds a new ID from
 * random digits, the instance ID and a registry counter. getViewInBrowserParamsForID reads a
 * leading forward-level character off the ID and puts that level into the placeholder, and it can
 * also record a view and raise the click count. The click-count update runs under a static lock,
 * while ID creation and deletion are synchronized methods.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.ZRecipientID;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.security.SecureRandom;
import java.util.TreeSet;

public class ShortURLTable extends StandardBackupTable {

	/**
	 * Thrown by createAndGetIDForViewInBrowserParams when the parameters are longer than 4000
	 * characters after the placeholder is inserted.
	 */
	public static class ParamsTooLongException extends Exception {
	}

	/**
	 * The positional insert in createAndGetIDForViewInBrowserParams supplies its values in this
	 * same order.
	 */
	public static enum Col implements TableColumn {

		ID,
		URL,
		URL_HASH,
		JOB_ID,
		CLICK_COUNT,
		MEDIA_REF;

		@Override
		public TableID getTableID() {
			return TableID.SHORT_URL_TABLE;
		}
	}

	// response from getViewInBrowserParamsForID
	public static class ZVIBParamsInfo {
		public final String mParameters;
		/**
		 * Owner of the cached job, used to pick the subscriber pages server context; may be null.
		 */
		public final @Nullable CacheScope mOwner;

		public ZVIBParamsInfo(String parameters, @Nullable CacheScope owner) {
			this.mParameters = parameters;
			this.mOwner = owner;
		}
	}

	/**
	 * Equals 36^4, so a random value below it prints as at most four base-36 digits before the
	 * zero padding.
	 */
	private static final int RANDOM_ID_BOUNDARY = Integer.parseInt("10000",36);
	@SuppressWarnings("HardcodedLineSeparator")
	private static final String FOLLOWER_LEVEL_PLACEHOLDER = "\u00ef\u00bf\u00bd";
	/**
	 * Recipient ID separator encoded twice, matching the double decoding that lookups apply to the
	 * a0 value.
	 */
	private static final String RECIPIENT_ID_SEPARATOR_DOUBLE_URL_ENCODED = Util.encodeURLString(Util.encodeURLString(ZRecipientID.SEPARATOR));
	/**
	 * Static, so click-count increments from every instance in this JVM run one at a time.
	 */
	private static final Object CLICK_COUNT_SYNC = new Object();
	private static final SecureRandom ID_RANDOM = new SecureRandom();
	
	public static ShortURLTable get() {
		return (ShortURLTable)TableList.getTable(TableID.SHORT_URL_TABLE, 52);
	}
	
	public static String name() {
		return TableList.getTableName(TableID.SHORT_URL_TABLE, 52);
	}

	public ShortURLTable(ZTableWithIndexes table) {
		super(table);
	}

	/**
	 * Migration backups keep only rows whose JOB_ID is in includedJobIds; every other backup type
	 * gets no filter.
	 */
	@Override
	public DatabaseTable.TableRowFilter getRowFilter(BackupMaster.BackupType backupType, final TreeSet<String> includedJobIds, TreeSet<Integer> includedApplicationIds) {
		if (backupType != BackupMaster.BackupType.MIGRATION) {
			return null;
		}
		return resultSet -> includedJobIds.contains(resultSet.getString(Col.JOB_ID.toString()));
	}

    @Override
    public boolean isIncludedInStandardBackupWrite() {
        return true;
    }

    @Override
    public boolean isIncludeInStandardBackupRestore(int version) {
        return true;
    }

	// This is obsolete and should not be used in new API methods.
	@Deprecated
	public String getFullViewInBrowserURL(String id, String type, String timestamp) throws SQLException,
			InternalServerException {
		ZVIBParamsInfo vibParams;
		try {
			// Registers a view, passing the type as the social network ref, the timestamp as the
			// sharing time and -1 as the sharing user ref.
			vibParams = getViewInBrowserParamsForID(id, true, type, timestamp, -1);
			if (vibParams == null) {
				return null;
			}
			// The full URL is the owner's subscriber pages server context, then a slash, then the
			// stored parameters.
			return HostedUtil.getSubscriberPagesServerContext(vibParams.mOwner) + '/' + vibParams.mParameters;
		} catch (JobCache.JobNotFoundException ignored) {
			// A job missing from the cache yields null, just as a missing row does.
			return null;
		}
	}

	/**
	 * The first character of the ID is the base-36 forward level and the rest is the row ID, so
	 * "3k9x" gives level 3 and row ID "k9x". Returns null when that character is not a base-36
	 * digit or no row matches, and throws JobNotFoundException when the row's job is not in the
	 * cache.
	 */
	public ZVIBParamsInfo getViewInBrowserParamsForID(String id, boolean doRegisterVIBView, String socialNetworkRef,
			String sharingTime, int sharingUserIdRef) throws SQLException, InternalServerException,
			JobCache.JobNotFoundException {
		String result = null;
		String jobId = null;
		int mailWallRef = SocialMediaApplicationType.EMAIL.mRef;

		int forwardLevel;
		try {
			// For example 'z' gives 35, the highest level encodeForwardLevel writes.
			forwardLevel = Integer.parseInt(Character.toString(id.charAt(0)), 36);
		} catch (NumberFormatException e) {
			return null;
		}

		try (Connection con = LUIMain.getMainDBConnection()) {
			String shortURLId = id.substring(1);

			try (PreparedStatement prepStmt = con.prepareStatement("select JOB_ID, URL, MEDIA_REF from " + getName()
					+ " where id=?")) {
				prepStmt.setString(1, shortURLId);
				ResultSet rs = prepStmt.executeQuery();
				if (rs.next()) {
					jobId = rs.getString(1);
					// The level is substituted here, so one stored row serves every forward level.
					result = rs.getString(2).replace(FOLLOWER_LEVEL_PLACEHOLDER, String.valueOf(forwardLevel));
					mailWallRef = rs.getInt(3);
				}
			}

			if (jobId != null) {
				MailJob job = LUIMain.getJobCache().getJob(jobId);

				if (job != null) {

					if (doRegisterVIBView) {
						// fetch a0 indicating original recipient
						int a0Index = 0;
						String recipientIDString;
						// a0 may start the string or follow '&' or '?'; a0Index then points at
						// that character, or stays 0 when a0 comes first.
						if (!result.startsWith("a0=")) {
							a0Index = result.indexOf("&a0=");
							if (a0Index == -1) {
								a0Index = result.indexOf("?a0=");
							}
						}

						if (a0Index == -1) {
							// no a0 parameter present
							recipientIDString = "DEF";
						} else {
							// Searching for '=' from a0Index finds where the value starts; in
							// "x=1&a0=R&y" the value starts at 7 and ends at 8.
							int valueStartIndex = result.indexOf('=', a0Index) + 1;
							int valueEndIndex = result.indexOf('&', valueStartIndex);
							if (valueEndIndex == -1) {
								recipientIDString = result.substring(valueStartIndex);
								// Decoded twice because the stored value has double URL encoded
								// separators around the level.
								recipientIDString = Util.decodeURLString(Util.decodeURLString(recipientIDString));
							} else {
								recipientIDString = result.substring(valueStartIndex, valueEndIndex);
								recipientIDString = Util.decodeURLString(Util.decodeURLString(recipientIDString));
							}
							// Keeps the mID of the ID parsed from the raw value, while the forward
							// level comes from the short ID's first character.
							recipientIDString = ZRecipientID.fromRawID(recipientIDString).mID;
						}

						ZRecipientID recipientID = new ZRecipientID(recipientIDString, forwardLevel);
						// Gets the same connection as the click-count update that follows, before
						// that update's commit.
						SocialSharingCountsTable.registerView(job, sharingUserIdRef, recipientID, mailWallRef,
								socialNetworkRef, con, sharingTime);
						synchronized (CLICK_COUNT_SYNC) {
							try (PreparedStatement ps = con.prepareStatement("update " + getName()
									+ " set click_count=click_count+1 where id=?")) {
								ps.setString(1, shortURLId);
								ps.executeUpdate();
								con.commit();
							}
						}
					}

					return new ZVIBParamsInfo(result, job.getmOwner());
				} else {
					// A row whose job is not in the cache is treated as an error, unlike a missing
					// row, which returns null.
					throw new JobCache.JobNotFoundException(jobId);
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * The first character, the forward level, is dropped, so an ID with any level prefix deletes
	 * the same row.
	 */
	public synchronized void deleteForID(String shortURLID) throws SQLException {
		try (Connection con = LUIMain.getMainDBConnection()) {
			try (PreparedStatement ps = con.prepareStatement("delete from  "
					+ getName() + " where id=?")) {
				ps.setString(1, shortURLID.substring(1));
				ps.executeUpdate();
				con.commit();
			}
		}
	}

	/**
	 * Returns the existing ID when a row has the same parameters and job; otherwise inserts a new
	 * row with click count 0 and returns its ID.
	 */
	public synchronized String createAndGetIDForViewInBrowserParams(String viewInBrowserParams,
			String mailJobId, int mailWallRef) throws ParamsTooLongException, SQLException,
			ZXObjectStoreException, ZXRemoteException {
		// Insert the forward level placeholder, wrapped in double URL encoded recipient ID separators,
		// in front of the a0 value; the placeholder is replaced with the forward level when the short URL is resolved
		int a0Index = -1;

		// "a0=R" gives 3; "x=1&a0=R" finds "&a0=" at 3 and adds 4, giving 7, just before R.
		if (viewInBrowserParams.startsWith("a0=")) {
			a0Index = 3;
		} else {
			a0Index = viewInBrowserParams.indexOf("&a0=");
			if (a0Index == -1) {
				a0Index = viewInBrowserParams.indexOf("?a0=");
			}

			if (a0Index > -1) {
				a0Index += 4;
			}
		}

		if (a0Index > -1) {
			viewInBrowserParams = viewInBrowserParams.substring(0, a0Index)
					+ RECIPIENT_ID_SEPARATOR_DOUBLE_URL_ENCODED
					+ FOLLOWER_LEVEL_PLACEHOLDER
					+ RECIPIENT_ID_SEPARATOR_DOUBLE_URL_ENCODED
					+ viewInBrowserParams.substring(a0Index);
		}

		// Checked after insertion, so the placeholder and both separators count toward the 4000
		// limit.
		if (viewInBrowserParams.length() > 4000) {
			throw new ParamsTooLongException();
		}

		try (Connection con = LUIMain.getMainDBConnection()) {
			// The instance ID and job ID are part of the hash input, and only the input's hashCode
			// goes into URL_HASH, both here and on insert.
			String hashInput = LUIMain.getInstanceID() + "/" + mailJobId + "/" + viewInBrowserParams;

			try (PreparedStatement ps = con.prepareStatement("select URL, JOB_ID, ID from " + getName()
					+ " where URL_HASH=?")) {
				ps.setInt(1, hashInput.hashCode());
				ResultSet rs = ps.executeQuery();
				// Different strings can share a hash, so each hit is confirmed against the full
				// URL and the job ID.
				while (rs.next()) {
					if (viewInBrowserParams.equals(rs.getString(1)) && mailJobId.equals(rs.getString(2))) {
						return rs.getString(3);
					}
				}
			}

			StringBuilder idSb = new StringBuilder();
			idSb.append(Integer.toString(ID_RANDOM.nextInt(RANDOM_ID_BOUNDARY), 36));

			// zero pad to length 4
			while (idSb.length() < 4) {
				idSb.insert(0, '0');
			}

			// append this server instance
			idSb.append(LUIMain.getInstanceID());

			long urlIDIx;
			HUBRegLocal hub = LUIMain.getHubRegistry();
			// An absent counter means start at 0; the incremented value is written back before the
			// insert, inside this synchronized method.
			Long val = (Long) hub.get(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_SHORT_URL_ID);
			if (val == null) {
				urlIDIx = 0;
			} else {
				urlIDIx = val;
			}
			hub.put(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_SHORT_URL_ID, urlIDIx + 1);

			// The counter is appended in base 36, so 36 appends "10".
			idSb.append(Long.toString(urlIDIx, 36));
			String shortURLID = idSb.toString();

			@SuppressWarnings("MagicNumber")
			String stmtStr = "insert into " + getName() + " values(?,?,?,?,?,?)";
			int colIX = 1;
			try (PreparedStatement ps = con.prepareStatement(stmtStr)) {
				ps.setString(colIX++, shortURLID);
				ps.setString(colIX++, viewInBrowserParams);
				ps.setInt(colIX++, hashInput.hashCode());
				ps.setString(colIX++, mailJobId);
				// New rows start with a click count of 0.
				ps.setInt(colIX++, 0);
				ps.setInt(colIX++, mailWallRef);
				ps.executeUpdate();
			}
			con.commit();

			return shortURLID;
		}
	}

	/**
	 * Caps the level at 35 so it fits in one base-36 digit, so 12 gives "c" and 40 gives "z";
	 * getViewInBrowserParamsForID reads this character off the front of the ID.
	 */
	public static String encodeForwardLevel(int level) {
		return Integer.toString(Math.min(level, 35), 36);
	}
}
