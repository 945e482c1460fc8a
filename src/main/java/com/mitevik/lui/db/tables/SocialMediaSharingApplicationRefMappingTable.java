/*
 * Maps a social media sharing application reference from an originating instance to the local
 * reference, using a table marked for standard backup. getMappedSocialMediaApplicationRef looks up
 * a row by instance ID and original reference. ZSocialMediaApplicationMappingV1 is a serializable
 * holder of the same three values.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SocialMediaSharingApplicationRefMappingTable extends StandardBackupTable {

	public static enum Col implements TableColumn {

		INSTANCE_ID,
		ORI_APPLICATION_REF,
		APPLICATION_REF;

		@Override
		public TableID getTableID() {
			return TableID.SOCIAL_MEDIA_SHARING_APPLICATION_REF_MAPPING_TABLE;
		}
	}
	
	public static SocialMediaSharingApplicationRefMappingTable get() {
		return (SocialMediaSharingApplicationRefMappingTable)TableList.getTable(TableID.SOCIAL_MEDIA_SHARING_APPLICATION_REF_MAPPING_TABLE, 52);
	}
	
	public static String name() {
		return TableList.getTableName(TableID.SOCIAL_MEDIA_SHARING_APPLICATION_REF_MAPPING_TABLE, 52);
	}

	public SocialMediaSharingApplicationRefMappingTable(ZTableWithIndexes table) {
		super(table);
	}


	public static class ZSocialMediaApplicationMappingV1 implements Serializable {

		public final String mOriInstanceId;
		public final int mOriApplicationRef;
		public final int mApplicationRef;

		private ZSocialMediaApplicationMappingV1(
				String oriInstanceId,
				int oriApplicationRef,
				int applicationRef) {

			this.mOriInstanceId = oriInstanceId;
			this.mOriApplicationRef = oriApplicationRef;
			this.mApplicationRef = applicationRef;
		}
	}

	/**
	 * Returns the local APPLICATION_REF for the pair, or null when no row matches; if several rows
	 * match, only the first one read is used.
	 */
	public static Integer getMappedSocialMediaApplicationRef(
			String oriInstanceId,
			int oriApplicationRef)
			throws InternalServerException {

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = LUIMain.getMainDBConnection();

			ps = con.prepareStatement(
					"select application_ref from " + name() + " where instance_id = ? and ori_application_ref = ?");
			ps.setString(1, oriInstanceId);
			ps.setInt(2, oriApplicationRef);
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return null;
			}
		} catch (SQLException e) {
			// SQL failures reach callers as InternalServerException, with the cause attached.
			throw new InternalServerException(
					"Unable to map origin job id to loal job id",
					e);
		} finally {
			// Cleanup errors are swallowed so they cannot replace the returned value or the thrown
			// exception; the connection is handed back through releaseMainDBConnection instead of
			// being closed here.
			try {
				ps.close();
			} catch (Exception e) {}
			try {
				LUIMain.releaseMainDBConnection(con);
			} catch (Exception e) {}
		}
	}

	/**
	 * Always written and, for any backup version, restored.
	 */
	@Override
	public boolean isIncludedInStandardBackupWrite() {
		return true;
	}

	@Override
	public boolean isIncludeInStandardBackupRestore(int version) {
		return true;
	}
}
