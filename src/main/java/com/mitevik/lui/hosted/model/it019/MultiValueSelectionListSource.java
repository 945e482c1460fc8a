/*
 * Keeps the several values a subscriber picks from a selection list in a separate two-column
 * mapping table that pairs a subscriber seq-no with a selection-value seq-no.
 * initMappingTableDefinition takes a fresh table name from a registry counter, and
 * createMappingTable then makes the table and its indexes in the database if they are missing. The
 * nested MappingTable inserts, deletes, replaces and reads rows through a Connection the caller
 * passes in. Serialization writes only the table name and rebuilds the column and index
 * definitions from it.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;
import java.util.Vector;

public class MultiValueSelectionListSource
extends SelectionListSource
{
	static final long	serialVersionUID	= 3514952751321620465L;

	/**
	 * Null until initMappingTableDefinition runs, and createMappingTable dereferences it, so that
	 * call must come first.
	 */
	private MappingTable	mMappingTable;

	public MultiValueSelectionListSource()
	{
		super();
	}

	public MultiValueSelectionListSource(final MultiValueSelectionListSource copyMe)
	{
		super(copyMe);
		// Copies the reference, so the copy and the original read and write the same mapping
		// table.
		this.mMappingTable = copyMe.mMappingTable;
	}

	public synchronized void initMappingTableDefinition() throws InternalServerException
	{
		// Each call uses up a new counter value, so calling it twice gives a new name each time
		// (for example LUI_MAPPING_0, then LUI_MAPPING_1) and replaces the earlier definition on
		// this object.
		this.mMappingTable = new MappingTable(MappingTable.getNextTableName());
	}

	public synchronized DatabaseTable createMappingTable(final Connection conn) throws SQLException,
			InternalServerException
	{
		// Passing true for initIfNecessary makes the table and both indexes when they do not exist
		// yet.
		this.mMappingTable.checkIfTableExistsAndInitIfNecessary(conn, true);
		return this.mMappingTable;
	}

	public synchronized MappingTable getmMappingTable()
	{
		return this.mMappingTable;
	}

	public static final String	SELECTION_VALUE_SEQ_NO_COLUMN_NAME	= "SELECTION_VALUE_SEQ_NO";
	public static final String	SUBSCRIBER_SEQ_NO_COLUMN_NAME		= "SUBSCRIBER_SEQ_NO";

	static public class MappingTable
	extends DatabaseTable
	implements Serializable,
		DatabaseTable.TableCreator
	{
		static final long		serialVersionUID					= 7137807834419308208L;

		/**
		 * One lock shared by all instances, so reading the registry counter, incrementing it and
		 * writing it back happens as a single step within this JVM.
		 */
		public static final Object	MAPPING_TABLE_CREATING_SYNCHRONIZER	= new Object();
		
		public MappingTable(final String mappingTableName)
		{
			super(getTableDef(mappingTableName));
		}

		/**
		 * TableCreator implementation
		 */
		@Override
		public boolean checkIfTableExistsAndInitIfNecessary(	final Connection conn,
																final SystemDatabasePlugin plugin,
																final boolean initIfNecessary,
																final boolean replaceIfNecessary) throws SQLException,
				InternalServerException
		{
			// The cast holds because the constructor and readObject both set mTableDefinition from
			// getTableDef, which returns a ZTableWithIndexes.
			return ((ZTableWithIndexes) this.mTableDefinition).checkIfTableExistsAndInitIfNecessary(conn, plugin,
					initIfNecessary, replaceIfNecessary);
		}

		/**
		 * TableCreator implementation
		 */
		@Override
		public boolean checkIfTableExistsAndInitIfNecessary(final Connection conn, final boolean initIfNecessary) throws SQLException,
				InternalServerException
		{
			return ((ZTableWithIndexes) this.mTableDefinition).checkIfTableExistsAndInitIfNecessary(conn,
					initIfNecessary);
		}

		/**
		 * DatabaseTable implementation
		 */
		@Override
		public void initOrReplaceTable(final Connection conn, final boolean replaceTable) throws SQLException,
				InternalServerException
		{
			((ZTableWithIndexes) this.mTableDefinition).initOrReplaceTable(conn, replaceTable);
		}	// initOrReplaceTable()

		/**
		 * Both columns are non-null LONGs. The second index is unique on (subscriber, value), so
		 * inserting the same value twice for one subscriber fails with an SQLException. A name of
		 * LUI_MAPPING_3 yields indexes LUI_MAPPING_3_0 and LUI_MAPPING_3_1.
		 */
		private static ZTableWithIndexes getTableDef(final String mappingTableName)
		{
			final ZColumnDefinition[] cols = new ZColumnDefinition[2];
			cols[0] = new ZColumnDefinition(SUBSCRIBER_SEQ_NO_COLUMN_NAME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "seq-no of subscriber.");
			cols[1] = new ZColumnDefinition(SELECTION_VALUE_SEQ_NO_COLUMN_NAME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "seq-no of selection list value");

			final ZIndexDefinition[] indexes = new ZIndexDefinition[2];
			indexes[0] = new ZIndexDefinition(mappingTableName + "_0", new ZColumnDefinition[] { cols[0] }, false);
			indexes[1] = new ZIndexDefinition(mappingTableName + "_1", new ZColumnDefinition[] { cols[0],
					cols[1] }, true);

			return new ZTableWithIndexes(mappingTableName, cols, "LUI multi selection list mapping table",
					indexes);
		}

		synchronized private void readObject(final ObjectInputStream ois) throws IOException
		{
			// Only the name is stored, so a deserialized table gets the column and index layout
			// from getTableDef as the code defines it now.
			this.mTableDefinition = getTableDef(ois.readUTF());
		}

		synchronized private void writeObject(final ObjectOutputStream oos) throws IOException
		{
			oos.writeUTF(this.mTableDefinition.mName);
		}

		public synchronized void insertSelectionsOfSubscriber(	final long subscriberSeqNo,
																@Nullable final long[] selectionValueSeqNos,
																@NotNull final Connection conn) throws SQLException
		{
			// A null or empty array returns at once, without preparing a statement.
			if (selectionValueSeqNos != null && selectionValueSeqNos.length > 0)
			{
				// The values are positional, in column order: subscriber first, then value. A
				// failure part-way through leaves the rows already inserted in place unless the
				// caller's transaction rolls them back.
				try (PreparedStatement pstmt = conn.prepareStatement("insert into " + this.mTableDefinition.mName + " values (?, ?)"))
				{
					for (long element : selectionValueSeqNos)
					{
						pstmt.setLong(1, subscriberSeqNo);
						pstmt.setLong(2, element);
						pstmt.executeUpdate();
					}
				}
			}
		}

		public synchronized void deleteSelectionsOfSubscriber(final long subscriberSeqNo,
																final Connection conn) throws SQLException
		{
			try (PreparedStatement pstmt = conn.prepareStatement("delete from " + this.mTableDefinition.mName + " where SUBSCRIBER_SEQ_NO = ?"))
			{
				pstmt.setLong(1, subscriberSeqNo);
				pstmt.executeUpdate();
			}
		}

		public synchronized void replaceSelectionsOfSubscriber(	final long subscriberSeqNo,
																final long[] selectionValueSeqNos,
																final Connection conn) throws SQLException
		{
			// Deletes first so the new array fully replaces the old set. A null or empty array
			// therefore clears the subscriber's selections. The two steps are atomic only if the
			// connection is inside a transaction.
			this.deleteSelectionsOfSubscriber(subscriberSeqNo, conn);
			this.insertSelectionsOfSubscriber(subscriberSeqNo, selectionValueSeqNos, conn);
		}

		public synchronized long[] getSelectionsOfSubscriber(	final long subscriberSeqNo,
																final Connection conn) throws SQLException
		{
			// The rows are gathered and then copied into a primitive array in the order the
			// database returns them. No matching rows gives a zero-length array.
			Vector<Long> seqNos = new Vector<Long>();
			try (PreparedStatement pstmt = conn.prepareStatement("select SELECTION_VALUE_SEQ_NO from " + this.mTableDefinition.mName + " where SUBSCRIBER_SEQ_NO = ?"))
			{
				pstmt.setLong(1, subscriberSeqNo);
				final ResultSet rs = pstmt.executeQuery();
				while (rs.next())
				{
					seqNos.add(rs.getLong(1));
				}
			}
			int size = seqNos.size();
			long[] lAr = new long[size];
			for (int i = 0; i < size; i++)
			{
				lAr[i] = seqNos.elementAt(i).longValue();
			}
			return lAr;
		}

		public synchronized ZSelectedValuesInfo getSelectionsValuesOfSubscriber(final long subscriberSeqNo,
																		final DBSelectionList selectionList,
																		final Connection conn) throws SQLException,
				InternalServerException
		{
			final Vector<String> result = new Vector<String>();
			// The TreeSet holds the seq-nos sorted ascending and without duplicates, while result
			// keeps the display values in ORDER_SEQ_NO order.
			final TreeSet<Long> seqNos = new TreeSet<Long>();
			boolean defaultSelected = false;
			// Joins the mapping table with the selection list's own table on
			// SELECTION_VALUE_SEQ_NO=SEQ_NO, so only values that still exist in the list come
			// back.
			try (ConnectionGetter g = new ConnectionGetter(conn);
					PreparedStatement pstmt = g.mConn.prepareStatement("select DISPLAY_VALUE, SEQ_NO from " + this.mTableDefinition.mName + ", " + selectionList.getmTable().getName()
						+ " where SUBSCRIBER_SEQ_NO=? and SELECTION_VALUE_SEQ_NO=SEQ_NO  order by ORDER_SEQ_NO")
				)
			{
				pstmt.setLong(1, subscriberSeqNo);
				final ResultSet rs = pstmt.executeQuery();
				while (rs.next())
				{
					// Decodes the display value using the selection list's charset.
					result.add(DBUtil.getStringCharsetSafe(rs, 1, selectionList.getmCharset()));
					final long currSeqNo = rs.getLong(2);
					seqNos.add(currSeqNo);
					// A seq-no of -1 sets the flag, and once it is true it stays true for the rest
					// of the rows.
					defaultSelected = defaultSelected || currSeqNo == -1;
				}
			}
			return new ZSelectedValuesInfo(result, seqNos, defaultSelected);
		}	// public synchronized ZSelectedValuesInfo getSelectionsValuesOfSubscriber()

		public static String getNextTableName() throws InternalServerException
		{
			Integer currSeqNo;
			try
			{
				synchronized (MAPPING_TABLE_CREATING_SYNCHRONIZER)
				{
					// The registry stores the next free number. If it holds 4, this call returns
					// LUI_MAPPING_4 and writes 5 back.
					currSeqNo = (Integer) LUIMain.getRegistry().get(LUIReg.Key.HOSTED_DATA, LUIReg.Entry.NEXT_MAPPING_TABLE_SEQ_NO);
					if (currSeqNo == null)
					{
						// With no registry entry yet, numbering starts at 0.
						currSeqNo = 0;
					}
					LUIMain.getRegistry().put(LUIReg.Key.HOSTED_DATA, LUIReg.Entry.NEXT_MAPPING_TABLE_SEQ_NO, currSeqNo + 1);
				}
			}
			catch (ZXObjectStoreException e)
			{
				// A registry failure surfaces as an InternalServerException, and no name is
				// returned.
				throw new InternalServerException("Unable to determine next mapping table name", e);
			}
			return "LUI_MAPPING_" + currSeqNo;
		}	// public static String getNextTableName() throws InternalServerException
	}	// static public class MappingTable

	/**
	 * Carries the result of getSelectionsValuesOfSubscriber: the display values in list order,
	 * their seq-nos, and whether the -1 entry was among them.
	 */
	public static class ZSelectedValuesInfo
	{
		public final Vector<String>	mSelectedValues;
		public final TreeSet<Long>	mSelectedSeqNos;
		public final boolean		mDefaultSelected;

		public ZSelectedValuesInfo(final Vector<String> selectedValues,
									final TreeSet<Long> selectedSeqNos,
									final boolean defaultSelected)
		{
			this.mSelectedValues = selectedValues;
			this.mSelectedSeqNos = selectedSeqNos;
			this.mDefaultSelected = defaultSelected;
		}
	}	// public static class ZSelectedValuesInfo
}	// public class MultiValueSelectionListSource
