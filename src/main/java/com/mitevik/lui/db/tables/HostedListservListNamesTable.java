/*
 * Keeps a registry of hosted LISTSERV list names, one row per list, keyed by list and container
 * sequence numbers. Each row holds the LISTSERV instance, the list name, the owner id pair and a
 * tentative flag. Instance names are stored lowercased and list names uppercased, so every lookup
 * normalizes its arguments the same way before querying. A row becomes tentative when
 * refreshListservInstanceRegistration moves it to another instance. isTentativeListName later
 * either confirms the clash or clears the flag, and refreshListNameRegistration clears it as well.
 * All registry methods synchronize on the table object, and writes commit through the
 * ConnectionGetter.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;

public class HostedListservListNamesTable extends StandardBackupTable
{
    /**
     * Column names of the table, listed in the order that the positional insert in
     * registerListName fills them.
     */
    public static enum Col implements TableColumn
    {
        LSV_INSTANCE,
        LIST_NAME,
        LIST_SEQ_NO,
        CONT_SEQ_NO,
        LUI_ID,
        LUI_ID_TYPE,
        TENTATIVE;

        public TableID getTableID()
        {
            return TableID.HOSTED_LISTSERV_LIST_NAMES_TABLE;
        }
    }

    /**
     * Cached table instance, filled on the first call to get().
     */
    private static HostedListservListNamesTable sCurrentVersion;

    /**
     * Synchronized so that concurrent first calls store a single looked-up instance.
     */
    public static synchronized HostedListservListNamesTable get()
    {
        if(sCurrentVersion == null)
        {
            sCurrentVersion = (HostedListservListNamesTable) TableList.getTable(TableID.HOSTED_LISTSERV_LIST_NAMES_TABLE, 52);
        }
        return sCurrentVersion;
    }

    public static String name()
    {
        return TableList.getTableName(TableID.HOSTED_LISTSERV_LIST_NAMES_TABLE, 52);
    }

    public HostedListservListNamesTable(ZTableWithIndexes jdbcPlugin)
    {
        super(jdbcPlugin);
    }

    /**
     * Rows of this table are written to standard backups.
     */
    @Override
    public boolean isIncludedInStandardBackupWrite()
    {
        return true;
    }

    /**
     * Rows are restored whatever the major version of the backup.
     */
    @Override
    public boolean isIncludeInStandardBackupRestore(int majorVersion)
    {
        return true;
    }

    /**
     * Marker stored in place of a null instance, so that the lsv_instance column and the equals
     * comparison below never receive null.
     */
    private static final String EMPTY_HOST_NAME = "#empty_host#";

    /**
     * Returns true only while the row is tentative and a non-tentative row with the same instance
     * and name still exists. If the tentative row finds no such row, its flag is cleared and
     * committed, and the result is false.
     */
    public synchronized boolean isTentativeListName(String listSeqNoStr, String contSeqNoStr, Connection conn)
    throws SQLException
    {
        // Non-numeric strings throw NumberFormatException before any database work starts.
        int listSeqNo = Integer.parseInt(listSeqNoStr);
        int contSeqNo = Integer.parseInt(contSeqNoStr);

        try(ConnectionGetter cg = new ConnectionGetter(conn))
        {
            PreparedStatement ppstmt = null;
            try
            {
                ppstmt = cg.mConn.prepareStatement("select tentative, lsv_instance, list_name from " + getName() + " where list_seq_no=? and cont_seq_no=?");
                ppstmt.setInt(1, listSeqNo);
                ppstmt.setInt(2, contSeqNo);
                ResultSet rs = ppstmt.executeQuery();
                // With no row for this list there is nothing tentative to report.
                if(!rs.next())
                {
                    return false;
                }

                boolean tentative = rs.getBoolean(1);
                if(!tentative)
                {
                    return false;
                }
                // Instance and name are kept to search for another row that already holds them
                // with a confirmed registration.
                String currentValidInstance = rs.getString(2);
                String listName = rs.getString(3);

                // The previous statement is closed before the variable is reused, because the
                // finally block only closes the last statement assigned.
                ppstmt.close();
                ppstmt = cg.mConn.prepareStatement("select list_seq_no from " + getName() + " where lsv_instance=? and list_name=? and tentative=?");
                ppstmt.setString(1, currentValidInstance);
                ppstmt.setString(2, listName);
                ppstmt.setBoolean(3, false);

                ResultSet rs2 = ppstmt.executeQuery();
                // A confirmed row holding the same instance and name means the clash is still
                // open, so the flag is left set.
                if(rs2.next())
                {
                    return true;
                }

                ppstmt.close();
                // No clash remains, so the registration is confirmed. For example, list 7 in
                // container 3, tentative on instance "a" with no confirmed "a" row, is updated to
                // tentative=false and the method returns false.
                ppstmt = cg.mConn.prepareStatement("update " + getName() + " set tentative=? where list_seq_no=? and cont_seq_no=?");
                ppstmt.setBoolean(1, false);
                ppstmt.setInt(2, listSeqNo);
                ppstmt.setInt(3, contSeqNo);
                ppstmt.executeUpdate();

                cg.commit();

                return false;
            }
            finally
            {
                if(ppstmt != null)
                {
                    try
                    {
                        ppstmt.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }
    }

    /**
     * Reports whether the instance and name pair is taken by a list other than listSeqNo; a null
     * listSeqNo counts any match. Only the first matching row is compared: if listSeqNo is "5" and
     * that row has seq 5, the result is false.
     */
    public synchronized boolean isListFoundInTable(String listservInstance, String listName, String listSeqNo, Connection conn)
    throws SQLException
    {
        String loweredListservInstance = listservInstance.toLowerCase();
        String upperedListName = listName.toUpperCase();

        try(ConnectionGetter cg = new ConnectionGetter(conn);
            PreparedStatement ppstmt = cg.mConn.prepareStatement("select list_seq_no from " + getName() + " where lsv_instance=? and list_name=?"))
        {
            ppstmt.setString(1, loweredListservInstance);
            ppstmt.setString(2, upperedListName);
            ResultSet rs = ppstmt.executeQuery();
            return (rs.next() && (listSeqNo == null || rs.getInt(1) != Integer.parseInt(listSeqNo)));
        }
    }

    /**
     * Inserts a new registration row and commits it. The listSeqNo and contSeqNo strings must
     * parse as ints.
     */
    public synchronized void registerListName(
        String listservInstance,
        String listName,
        String listSeqNo,
        String contSeqNo,
        boolean tentative,
        CacheScope scope,
        Connection conn)
    throws SQLException
    {
        String loweredListservInstance = listservInstance.toLowerCase();
        String upperedListName = listName.toUpperCase();

        // The values statement has no column list, so parameters 1 to 7 must follow the column
        // order of Col.
        try(ConnectionGetter cg = new ConnectionGetter(conn);
            PreparedStatement ppstmt = cg.mConn.prepareStatement("insert into " + getName() + " values (?,?,?,?,?,?,?)"))
        {
            ppstmt.setString(1, loweredListservInstance);
            ppstmt.setString(2, upperedListName);
            ppstmt.setInt(3, Integer.parseInt(listSeqNo));
            ppstmt.setInt(4, Integer.parseInt(contSeqNo));
            // Parameters 5 and 6 take the owner id and id type derived from the scope.
            DBUtil.setLuiIDFromScope(scope, ppstmt, 5, 6);
            ppstmt.setBoolean(7, tentative);
            ppstmt.executeUpdate();
            cg.commit();

            LUIMain.sLogger.log("LISTSERV list name " + upperedListName + " registered for " + loweredListservInstance);
        }

    }

    /**
     * Deletes the row identified by the sequence number pair. A pair with no row deletes nothing
     * and still logs.
     */
    public synchronized void unregisterListName(String listSeqNo, String contSeqNo, Connection conn)
    throws SQLException
    {
        try(ConnectionGetter cg = new ConnectionGetter(conn);
            PreparedStatement ppstmt = cg.mConn.prepareStatement("delete from " + getName() + " where list_seq_no=? and cont_seq_no=?"))
        {
            ppstmt.setInt(1, Integer.parseInt(listSeqNo));
            ppstmt.setInt(2, Integer.parseInt(contSeqNo));
            ppstmt.executeUpdate();
            cg.commit();

            LUIMain.sLogger.log("LISTSERV list name for list " + contSeqNo + "." + listSeqNo + " unregistered.");
        }

    }

    /**
     * Stores the new uppercased name and confirms the registration by clearing the tentative flag.
     */
    public synchronized void refreshListNameRegistration(String listName, String listSeqNo, String contSeqNo, Connection conn)
    throws SQLException
    {
        String upperedListName = listName.toUpperCase();

        try(ConnectionGetter cg = new ConnectionGetter(conn);
            PreparedStatement ppstmt = cg.mConn.prepareStatement("update " + getName() + " set list_name=?, tentative=? where list_seq_no=? and cont_seq_no=?"))
        {
            ppstmt.setString(1, upperedListName);
            ppstmt.setBoolean(2, false);
            ppstmt.setInt(3, Integer.parseInt(listSeqNo));
            ppstmt.setInt(4, Integer.parseInt(contSeqNo));
            ppstmt.executeUpdate();
            cg.commit();

            LUIMain.sLogger.log("LISTSERV list name registration of " + contSeqNo + "." + listSeqNo + " refreshed with new list name: " + upperedListName);
        }

    }

    /**
     * Moves a registration to another instance and marks it tentative until isTentativeListName
     * resolves it.
     */
    public synchronized void refreshListservInstanceRegistration(String listservInstance, String listSeqNo, String contSeqNo, Connection conn)
    throws SQLException
    {
        String loweredListservInstance;
        if (listservInstance != null)
        {
            loweredListservInstance = listservInstance.toLowerCase();
        } else
        {
            loweredListservInstance = EMPTY_HOST_NAME;
        }

        int listSeqNoInt = Integer.parseInt(listSeqNo);
        int contSeqNoInt = Integer.parseInt(contSeqNo);

        PreparedStatement ppstmt = null;
        try(ConnectionGetter cg = new ConnectionGetter(conn))
        {
            try
            {
                ppstmt = cg.mConn.prepareStatement("select lsv_instance from " + getName() + " where list_seq_no=? and cont_seq_no=?");
                ppstmt.setInt(1, listSeqNoInt);
                ppstmt.setInt(2, contSeqNoInt);
                ResultSet rs = ppstmt.executeQuery();
                // No row means no registration to move, so nothing is written or logged.
                if(!rs.next())
                {
                    return;
                }
                String currentValidInstance = rs.getString(1);
                // An unchanged instance returns early, so the tentative flag is not set again for
                // a no-op refresh.
                if(currentValidInstance.equals(loweredListservInstance))
                {
                    return;
                }

                ppstmt.close();
                ppstmt = cg.mConn.prepareStatement("update " + getName() + " set lsv_instance=?, tentative=? where list_seq_no=? and cont_seq_no=?");
                ppstmt.setString(1, loweredListservInstance);
                ppstmt.setBoolean(2, true);
                ppstmt.setInt(3, listSeqNoInt);
                ppstmt.setInt(4, contSeqNoInt);
                ppstmt.executeUpdate();

                cg.commit();
                LUIMain.sLogger.log("LISTSERV list name registration of " + contSeqNo + "." + listSeqNo + " refreshed with new LISTSERV instance: " + loweredListservInstance);
            }
            finally
            {
                if(ppstmt != null)
                {
                    try{ppstmt.close();}catch (Exception ignored){}
                }
            }
        }
    }

    /**
     * Reassigns the owner id pair of a registration from the scope. The name, instance and
     * tentative flag are left untouched.
     */
    public synchronized void refreshOwnerRegistration(CacheScope scope, String listSeqNo, String contSeqNo, Connection conn)
    throws SQLException
    {
        try(ConnectionGetter cg = new ConnectionGetter(conn);
            PreparedStatement ppstmt = cg.mConn.prepareStatement("update " + getName() + " set lui_id=?, lui_id_type=? where list_seq_no=? and cont_seq_no=?"))
        {
            DBUtil.setLuiIDFromScope(scope, ppstmt, 1, 2);
            ppstmt.setInt(3, Integer.parseInt(listSeqNo));
            ppstmt.setInt(4, Integer.parseInt(contSeqNo));
            ppstmt.executeUpdate();
            cg.commit();

            LUIMain.sLogger.log(scope, "LISTSERV list name registration of " + contSeqNo + "." + listSeqNo + " refreshed with new owner");
        }

    }

    /**
     * Looks up the owner's list by name, resolves it through the list container cache and builds
     * its summary. Returns null if there is no row, the container or list is not cached, or the
     * list is not completely defined. The method is not synchronized and uses its own
     * main-database connection, which try-with-resources closes.
     */
    public ListservListInfo getHostedListDetails(CacheScope scope, String listName)
    throws SQLException, InternalServerException
    {
        String upperListName = listName.toUpperCase();

        try(Connection conn = LUIMain.getMainDBConnection();
            PreparedStatement ppstmt = conn.prepareStatement("select list_seq_no, cont_seq_no from " + getName() + " where lui_id=? and lui_id_type=? and list_name=?"))
        {
            DBUtil.setLuiIDFromScope(scope, ppstmt, 1, 2);
            ppstmt.setString(3, upperListName);
            ResultSet rs = ppstmt.executeQuery();
            if(rs.next())
            {
                String listSeqNo = String.valueOf(rs.getInt(1));
                String contSeqNo = String.valueOf(rs.getInt(2));

                ListContainer container = LUIMain.getListContainerCache().getEntry(scope, contSeqNo);
                if(container != null)
                {
                    HostedListservList list = (HostedListservList) container.getHostedList(listSeqNo);
                    if(list != null && list.isCompletelyDefined())
                    {
                        ListservListTopics topics = list.getmListservListHeader().getmListTopics();
                        // The last argument is true when the list header has no bounce automation.
                        // Topic names are null when the header has no topics.
                        return new ListservListInfo(
                            upperListName,
                            list.getTitleForLISTSERV(),
                            topics == null ? null : topics.getTopicNames(),
                            list.getmListservListHeader().ismMailMerge(),
                            list.getmListservListHeader().getmBounceAutomation() == null
                            );
                    }
                }
            }

            return null;

        }
    }

    /**
     * Returns the stored (uppercased) names registered to the scope's owner, sorted and without
     * duplicates. The set is empty, never null, when the owner has none.
     */
    @NotNull
    public TreeSet<String> getHostedListNames(CacheScope scope)
    throws SQLException
    {
        try(Connection conn = LUIMain.getMainDBConnection();
            PreparedStatement ppstmt = conn.prepareStatement("select list_name from " + getName() + " where lui_id=? and lui_id_type=?"))
        {
            DBUtil.setLuiIDFromScope(scope, ppstmt, 1, 2);
            ResultSet rs = ppstmt.executeQuery();

            TreeSet<String> ret = new TreeSet<>();

            while(rs.next())
            {
                ret.add(rs.getString(1));
            }
            return ret;

        }
    }
}
