package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.CacheBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Conversion to data version 22. Inside each list container, every recipient list that shares a
 * link table name with an earlier list gets its own new link table, and its rows are copied into
 * it. Rows left in the shared table that match no subscriber of the first list are then deleted.
 */
public class ToV22Converter extends ConverterBase
{

	public ToV22Converter()
	{

	}

	@Override
	public void performConversion() throws SQLException, ExceptionAwareIterator.IteratorException, InternalServerException, ZXObjectStoreException
	{
		Connection connection = null;
		Statement st = null;
		// used both for populating new link tables and for deleting redundant entries
		PreparedStatement updateStmt = null;

		try {
			connection = LUIMain.getMainDBConnection();
			SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
	
			final ExceptionAwareIterator i = LUIMain.getListContainerCache().getEntryList();
			while (i.hasNext())
			{
				ListContainer lc = (ListContainer) ((CacheBase.EntryInfo) i.next()).mEntry;
	
				Iterator<HostedListBase> it = lc.getHostedLists();
				
				// link table name -> first list using it
				Hashtable<String, HostedRecipientList> linkTableNameToListMap = new Hashtable<String, HostedRecipientList>();
				// link table name -> list whose link table was shared by another list
				Hashtable<String, HostedRecipientList> listsWithDupLinkTables = new Hashtable<String, HostedRecipientList>();
	
				// pass 1: make sure each link table has a unique definition
				while (it.hasNext())
				{
					HostedListBase l = it.next();
					
					if (! (l instanceof HostedRecipientList))
					{
						continue;
					}
					HostedRecipientList rl = (HostedRecipientList) l;
	
					UserColumns uc = l.getmUserColumns();
					
					// Each multi-value column is checked, so one list may get several new link
					// tables.
					for(int i1 = 0; i1 < uc.sizeOfMulti(); i1++)
					{
						MultiValueSelectionListSource listSource = (MultiValueSelectionListSource) uc.getFromMulti(i1).getmSelectionListSource();
						
						if(listSource == null)
						{
							continue;
						}
						
						MultiValueSelectionListSource.MappingTable mtd = listSource.getmMappingTable();
						
						if(mtd == null)
						{
							continue;
						}
						
						String linkTableName = mtd.getName();
						
						HostedRecipientList rl2 = linkTableNameToListMap.get(linkTableName);
	
						// The first list seen with a given name keeps the original link table.
						if (rl2 == null)
						{
							// just the first instance of this link table
							linkTableNameToListMap.put(linkTableName, rl);
							continue;
						}
	
						// if we get here, rl2 uses the same link table as l,
						// so the latter gets a new link table definition
						listSource.initMappingTableDefinition();
						l.store(lc.getmOwner(), lc.getmSeqNo(), lc.getmUserColumns());
	
						// mtd was fetched before the definition was reset, so it names the old
						// shared table, which is the copy source below.
						if (!mtd.existsTable(connection))
						{
							// the old link table did not exist, so no need to
							// copy anything to the new link table
							continue;
						}
	
						// schedule removal of redundant entries
						listsWithDupLinkTables.put(linkTableName, linkTableNameToListMap.get(linkTableName));
	
						// create new link table
						DatabaseTable dt = listSource.createMappingTable(connection);
	
						// populate it
	
						if(updateStmt != null)
						{
							updateStmt.close();
						}
						
						// The statement is prepared again for each new table because the table
						// name is part of the SQL text.
						updateStmt = connection
								.prepareStatement("insert into " + dt.getName() +
										" (SUBSCRIBER_SEQ_NO,SELECTION_VALUE_SEQ_NO) values (?,?)");
	
						if(st != null)
						{
							st.close();
						}
						
						st = connection.createStatement();
	
						// The join with rl's own table means only link rows whose subscriber
						// exists in the list being moved are copied.
						ResultSet set = st.executeQuery(
								"select " + mtd.getName() + ".SUBSCRIBER_SEQ_NO," +
								mtd.getName() + ".SELECTION_VALUE_SEQ_NO from " + mtd.getName() +
								"," + rl.getmTableWrapper().getTableName() +
								" where " + mtd.getName() + ".SUBSCRIBER_SEQ_NO=" +
								rl.getmTableWrapper().getTableName() + "." + rl.getSeqNoColumnName());
	
						int j1 = 0;
						
						while (set.next())
						{
							long subscrValSeqNo = set.getLong(1);
							long multValSeqNo = set.getLong(2);
	
							updateStmt.setLong(1, subscrValSeqNo);
							updateStmt.setLong(2, multValSeqNo);
							updateStmt.executeUpdate();
							
							j1++;
							
							// Commits every 1000 rows. For example, 2500 rows commit after 1000
							// and 2000, and the final commit covers the last 500.
							if (0 == (j1 % 1000))
							{
								connection.commit();
							}
						}
						connection.commit();
					}
				}
	
				// pass 2: find obsolete entries in link tables of those lists
				// where deduping has taken place
	
				for (String linkTableName : listsWithDupLinkTables.keySet())
				{
					// This is the list that kept the shared table. Its rows are what the remaining
					// link rows must match.
					HostedRecipientList rl = listsWithDupLinkTables.get(linkTableName);
					String listTableName = rl.getmTableWrapper().getTableName();
					String seqNoColumnName = rl.getSeqNoColumnName();
					TableJoinTree tjt = new TableJoinTree(
							linkTableName,
							listTableName,
							new String[] { linkTableName + ".SUBSCRIBER_SEQ_NO" },
							new String[] { listTableName + "." + seqNoColumnName },
							true);
	
					// st and updateStmt are non-null here, because a name enters
					// listsWithDupLinkTables only after both were created in pass 1.
					st.close();
					st = connection.createStatement();
	
					// The is-null condition on the list table selects link rows with no matching
					// subscriber in that list.
					ResultSet set = st.executeQuery(plugin.getJoin(linkTableName + ".SUBSCRIBER_SEQ_NO", tjt, listTableName
							+ "." + seqNoColumnName + " is null"));
					
					// scheduled deletion
					updateStmt.close();
					// Deletes every row of the link table for that subscriber, not just one pair.
					updateStmt = connection.prepareStatement("delete from " +
						linkTableName + " where SUBSCRIBER_SEQ_NO=?");
	
					int j1 = 0;
					while (set.next())
					{
						updateStmt.setLong(1, set.getLong(1));
						updateStmt.executeUpdate();
						
						j1++;
						
						if (0 == (j1 % 1000))
						{
							connection.commit();
						}
					}
					connection.commit();
				}
			}
		} finally {
			// Each close is in its own try, so a failure, or a null statement when none was
			// opened, never prevents releasing the connection.
			try {
				st.close();
			} catch(Exception e)
			{
				//nothing to do
			}
			try {
				updateStmt.close();
			} catch(Exception e)
			{
				//nothing to do
			}
			try {
				LUIMain.releaseMainDBConnection(connection);
			} catch(Exception e)
			{
				//nothing to do
			}
		}
	
	
		
	}

}
