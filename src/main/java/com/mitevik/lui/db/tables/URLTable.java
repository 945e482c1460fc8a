/*
 * Stores URL and alias pairs under integer refs, hands out new refs from a counter kept in the hub
 * registry, and looks up existing refs by URL and alias. getAndRegisterURLRef unescapes the link
 * URL, looks for an existing row, takes a fresh ref from getNextURLRef only on a miss, registers
 * the ref with the tracker wrapper every time, and inserts and commits a row only for a new ref.
 * The table is included in standard backup writes and restores for every format version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.trk.store.ZXTableException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class URLTable extends StandardBackupTable
{
	/**
	 * Column set of the URL table; each constant reports URL_TABLE as its owning table.
	 */
	public static enum Col implements TableColumn {
		REF,
		URL,
		URL_ALIAS,
		@Deprecated // this column is never used, it is deprecated, not to be read or modified by code, 
		// but can be included in backups and/or copies of main db
		ACCOUNT,
		@Deprecated // this column is never used, it is deprecated, not to be read or modified by code, 
		// but can be included in backups and/or copies of main db
		LUI_GROUP;

		public TableID getTableID() {
			return TableID.URL_TABLE;
		}
	};

	public static URLTable get() {
		return (URLTable)TableList.getTable(TableID.URL_TABLE, 52);
	}

	public static String name() {
		return TableList.getTableName(TableID.URL_TABLE, 52);
	}

	public URLTable(final ZTableWithIndexes plugin) {
		super(plugin);
	}

	@Override
	public boolean isIncludedInStandardBackupWrite() {
		return true;
	}

	@Override
	public boolean isIncludeInStandardBackupRestore(int formatVersion) {
		return true;
	}
	
	/**
	 * Reads the counter, fails if the registry has no value, stores the value plus one and returns
	 * the value it read; a stored 41 returns 41 and leaves 42 for the next caller.
	 */
	public synchronized int getNextURLRef() throws ZXObjectStoreException, ZXRemoteException {
		HUBRegLocal reg = LUIMain.getHubRegistry();
		Integer ref = (Integer)reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_URL_REF);
		if (ref == null)
			throw new ZXObjectStoreException("Could not retrieve next url ref from registry");
		reg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_URL_REF, ref + 1);
		return ref;
	} 
	
	public synchronized int getAndRegisterURLRef(ZLinkInfo linkInfo, Headers headers, Connection externalConn) throws
			SQLException, ZXRemoteException, ZXObjectStoreException, ZXTableException {
		// The ConnectionGetter wraps the caller's connection and is closed when this block ends.
		try (ConnectionGetter connGetter = new ConnectionGetter(externalConn)) {
			// The URL is unescaped the same way as in getURLRef(ZLinkInfo, Headers, Connection),
			// so a later lookup through that overload finds the row inserted here.
			String url = getUnescapedURL(linkInfo, headers.getHeaderFields().getMergeFieldNames());
			String alias = linkInfo.mAlias;
			
			int ref = getURLRef(url, alias, connGetter.mConn);
			// getURLRef returns -1 when no row matches, so any negative value means a new ref must
			// be allocated.
			boolean newRef = ref < 0;
			if (newRef)
				ref = getNextURLRef();

			// Registration with the tracker runs for existing and new refs alike, and before the
			// insert.
			LUIMain.getTrackerWrapper().registerURL(ref, url);

			if (newRef) {
				try (PreparedStatement stmt = connGetter.mConn.prepareStatement(
						"insert into " + this.getName() + " (ref, url, url_alias) values (?,?,?)"
				)) {
					 stmt.setInt(1, ref);
					 stmt.setString(2, url);
					 // A null alias is stored as an empty string, which the null-alias lookup
					 // below matches through url_alias=?.
					 stmt.setString(3, alias != null ? alias : "");
					stmt.executeUpdate();

					// The commit happens only on the insert path; a lookup hit writes nothing to
					// this table.
					connGetter.commit();
				}
			}
			return ref;
		}
	}

	public synchronized int getURLRef(ZLinkInfo info, Headers headers, Connection externalConn) throws SQLException {
		String url = getUnescapedURL(info, headers.getHeaderFields().getMergeFieldNames());
		return getURLRef(url, info.mAlias, externalConn);
	}
	
	/**
	 * Unlike the Headers overload, this passes info.mUrl unchanged, with no HTML
	 * character-reference replacement.
	 */
	public synchronized int getURLRef(ZLinkInfo info, Connection externalConn) throws SQLException {
		return getURLRef(info.mUrl, info.mAlias, externalConn);
	}
	
	/**
	 * Returns the ref of the first matching row, or -1 when none match. With a null alias, the
	 * query matches rows whose alias is empty or SQL NULL; otherwise only the exact alias matches.
	 */
	public int getURLRef(String url, String alias, Connection externalConn) throws SQLException {
		String sql;
		if (alias != null)
			sql = "select ref from " + getName()
				+ " where url=?"
				+ " and url_alias=?";
		else
			sql = "select ref from " + getName()
				+ " where url=?"
				+ " and (url_alias=? or url_alias is null)";

		try (ConnectionGetter connGetter = new ConnectionGetter(externalConn)) {
			try (PreparedStatement stmt = connGetter.mConn.prepareStatement(sql)) {
				stmt.setString(1, url);
				// The second parameter is bound in both query forms, so a null alias becomes the
				// empty string here.
				stmt.setString(2, alias != null ? alias : "");
				try (ResultSet res = stmt.executeQuery()) {
					if (res.next()) {
						return res.getInt(1);
					}
					else {
						// URL not found
						return -1;
					}
				}
			}
		}
	}

	/**
	 * Only links located in HTML have character references replaced; the merge field names are
	 * passed along to that replacement, and other locations return mUrl as is.
	 */
	public static String getUnescapedURL(ZLinkInfo linkInfo, Collection<String> mergeFieldNames) {
		String url = linkInfo.mUrl;

		if (linkInfo.mLinkLocation == TrackedLinkLocationType.HTML)
			url = ContentTransformationUtil.replaceHTMLCharacterReferences(url, mergeFieldNames);
		

		return url;
	}
}
