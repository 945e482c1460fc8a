/*
 * Static helpers for hosted list objects and their subscriber pages. They merge a container's user
 * columns with a list's own columns and read user, multi-value and system column values from JDBC
 * result sets and mapping tables. They also keep a per-scope counter in the registry, build and
 * enforce the subscriber-pages host, decide access rights and two-step page flows, validate
 * strings against a charset, and convert millisecond times to day numbers and back. Column reads
 * depend on UserColumns ordering: single-valued columns come from consecutive result-set positions
 * starting at startIdx, and getUserColumnAllInternalValues weaves the multi-value results back
 * into full column order.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.SingleValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectInContainerBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds only static members and nested exception types; it is declared abstract and is never
 * instantiated here.
 */
public abstract class HostedUtil {

    // PUB
    public static  Locale  sDefaultLocale       = new Locale ("", "", "");
    /**
     * Path segment appended to the subscriber-pages host, and used to find where a request URL's
     * path begins when redirecting.
     */
    public static final  String  CONTEXT_NAME   = "/list";

    /**
     * Filled lazily by getDefaultCustomizationLocale and then reused, so a later change to the ini
     * value is not picked up.
     */
    private static Locale sDefaultCustomLocale;


    // PUB
    public static  UserColumns  joinUserColumns (HostedObjectBase  hostedObject)  {
        // A container's own UserColumns object is returned as is. For anything else the cast
        // requires a HostedObjectInContainerBase, and a new set is built with the container's
        // columns first and the list's columns after them, so container columns keep the lower
        // indexes.
        UserColumns          columns;

        if (hostedObject instanceof ListContainer)  {
            columns = hostedObject.getmUserColumns ();
        }
        else  {
            HostedObjectInContainerBase    list;

            list = (HostedObjectInContainerBase) hostedObject;

            columns = new UserColumns ();
            columns.addAll (list.getListContainer ().getmUserColumns ());
            columns.addAll (list.getmUserColumns ());
            // Called once both sources are added and before the merged set is handed out, so
            // callers receive the finished set.
            columns.petrify ();
        }
        return  columns;
    }
    // PUB
    public static  ZUserColumnsInfo  getUserColumnsInfo (HostedObjectBase  hostedObject)  {
        // Builds the same merged column set as joinUserColumns and pairs it with a timestamp.
        long                   timestamp;
        UserColumns     userColumns;

        if (hostedObject instanceof ListContainer)  {
            userColumns = hostedObject.getmUserColumns ();
            timestamp = hostedObject.getmUserColumnsTimeStamp ();
        }
        else  {
            HostedObjectInContainerBase   list;
            ListContainer           container;

            list = (HostedObjectInContainerBase) hostedObject;
            container = list.getListContainer ();

            userColumns = new UserColumns ();
            userColumns.addAll (container.getmUserColumns ());
            userColumns.addAll (list.getmUserColumns ());
            userColumns.petrify ();

            // Taking the larger of the two timestamps means a change to either the list's or the
            // container's columns advances the combined value. For example, list 500 and container
            // 900 give 900.
            timestamp = Math.max (list.getmUserColumnsTimeStamp (), container.getmUserColumnsTimeStamp ());
        }
        return  new ZUserColumnsInfo (userColumns, timestamp);
    }


    // PUB
    public static  ZColumnDefinition[]  getColumnDefinitions (UserColumns  userColumns, int  defaultIdx, ZColumnDefinition[]  systemColumns)  {
        // The result holds the user single-value columns at indexes 0..n-1, followed by every
        // system column. With 3 single columns and 2 system columns the array has 5 entries, and
        // the system ones sit at 3 and 4. Only the user column whose index equals defaultIdx is
        // flagged as the default; an out-of-range defaultIdx flags none.
        ZColumnDefinition[]  columns;

        columns = new ZColumnDefinition [userColumns.sizeOfSingle () + systemColumns.length];

        for (int i = 0; i < userColumns.sizeOfSingle (); i++)  columns[i] = userColumns.getFromSingle (i).getColumnDetails (i == defaultIdx, 100);
        System.arraycopy (systemColumns, 0, columns, userColumns.sizeOfSingle (), systemColumns.length);

        return  columns;
    }


  // PUB
  public static  String[]  getUserValuesFromResultSet (ResultSet  resultSet, CacheScope  owner, UserColumns  userColumns, int  startIdx, String  charset)
       throws SQLException, InternalServerException
  {
        // Reads one string per single-value user column. Column i is read from result-set position
        // startIdx + i, so the SELECT must list those columns consecutively and in UserColumns
        // single order.
        String[]                  values;
        UserColumnDefinition      column;
        UserColumnDataType        type;

        values = new String [userColumns.sizeOfSingle ()];

        for (int i = 0; i < values.length; i++)  {
            column = userColumns.getFromSingle (i);
            type = column.getmType ();
            if (type == UserColumnDataType.LONG)  values[i] = String.valueOf (resultSet.getLong (i+startIdx));
            else
            if (type == UserColumnDataType.TRACKING_PERMISSION)  values[i] = ("*".equals (DBUtil.getStringCharsetSafe (resultSet, i+startIdx, charset))) ? "F" : "T";
            else
            if (type == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)  {
                SingleValueSelectionListSource    source;
                DBSelectionList                        selectionList;

                source = (SingleValueSelectionListSource) column.getmSelectionListSource ();
                // If the cache holds the selection list, its own charset decodes the value; if the
                // lookup returns null, the caller's charset is used instead.
                selectionList = LUIMain.getSelectionListCache ().getEntry (owner, source.getmSelectionListSeqNo ());
                values[i] = DBUtil.getStringCharsetSafe (resultSet, i+startIdx, (selectionList != null) ? selectionList.getmCharset () : charset);
            }
            else  values[i] = DBUtil.getStringCharsetSafe (resultSet, i+startIdx, charset);
            // wasNull refers to the last column read, so a SQL NULL becomes "" whatever the type.
            // For LONG this replaces the "0" that getLong produces for NULL.
            if (resultSet.wasNull ())  values[i] = "";
        }
        return  values;
  }

  // PRV
  private static  long[][]  getUserColumnMultiInternalValues (long  subscriberSeqNo, UserColumns  userColumns, boolean  checkTable, Connection  connection)
       throws SQLException
  {
        // The result has one slot per multi-value column, in multi order. A slot stays null when
        // subscriberSeqNo is below zero, or when checkTable is set and that column's mapping table
        // does not exist. Otherwise it holds the subscriber's selections read through the given
        // connection.
        long[][]                 values;
        MultiValueSelectionListSource.MappingTable             table;

        values = new long [userColumns.sizeOfMulti ()][];

        if (subscriberSeqNo > -1) {
            for (int i = 0; i < values.length; i++)  {
                table = ((MultiValueSelectionListSource) userColumns.getFromMulti (i).getmSelectionListSource ()).getmMappingTable ();
                if (!checkTable || table.existsTable (connection))  values[i] = table.getSelectionsOfSubscriber (subscriberSeqNo, connection);
            }
        }
        return  values;
  }
    // PUB
    public static Object[] getUserColumnAllInternalValues(long subscriberSeqNo, ResultSet resultSet, UserColumns userColumns, int startIdx, String charset, CacheScope owner, Connection connection) throws SQLException, InternalServerException {
        // Overload that never checks whether mapping tables exist, so a missing table surfaces as
        // an SQLException from the lookup.
        return getUserColumnAllInternalValues(subscriberSeqNo, resultSet, userColumns, false, startIdx, charset, owner, connection);
    }
    /**
     * Collect user column values from result set and multi tables values by subscriberSeqNo.
     *
     * @param subscriberSeqNo   for which collecting mult.table values
     * @param resultSet         set with single values
     * @param userColumns       used columns info
     * @param checkTables       true to skip mapping tables that do not exist (their values are left null)
     * @param startIdx          Single value start number in resultSet
     * @param charset           string representation charset
     * @param owner             CacheScope for selection list info
     * @param connection        connection to the scope DB
     * @return collected single and multi values
     * @throws SQLException
     * @throws InternalServerException
     */
    public static Object[] getUserColumnAllInternalValues(long subscriberSeqNo, ResultSet resultSet, UserColumns userColumns,
                                                          boolean checkTables,
                                                          int startIdx, String charset, CacheScope owner, Connection connection)
            throws SQLException, InternalServerException {
        // Result slots follow UserColumns "all" order, which assumes sizeOfAll equals the single
        // count plus the multi count.
        String[]        singles;
        long[][]        multis;
        Object[]        values;
        int             s, m;

        singles =  getUserValuesFromResultSet (resultSet, owner, userColumns, startIdx, charset);
        multis = getUserColumnMultiInternalValues (subscriberSeqNo, userColumns, checkTables, connection);
        values = new Object [singles.length + multis.length];

        // s walks all columns and m counts the multi-value columns passed so far, so s - m is the
        // index into singles. Example: types [single, multi, single] with singles [a, b] and
        // multis [x] gives s=0 → a, s=1 → x (m becomes 1), s=2 → singles[1] = b.
        for (s = m = 0; s < userColumns.sizeOfAll (); s++)  {
            if (userColumns.getFromAll(s).getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)  {
                values[s] = multis[m++];
            }
            else  {
                values[s] = singles[s-m];
            }
        }
        return  values;
    }

        // PUB
    public static  String[]  getSystemValuesFromResultSetAsStrings (ResultSet  resultSet, ZColumnDefinition[]  systemColumns, int  startIdx, String  charset)
       throws SQLException, InternalServerException
  {
        // Converts each system column at position startIdx + i to text according to its declared
        // JDBC plugin type. Types other than BOOLEAN, INT and LONG are read as charset-decoded
        // strings.
        String[]    values;

        values = new String [systemColumns.length];

        for (int i = 0; i < values.length; i++)  {
            // The BOOLEAN branch has no wasNull check, so a SQL NULL here yields "false" rather
            // than "".
            if (systemColumns[i].mDatatype == JDBCPluginDataType.BOOLEAN)  values[i] = String.valueOf (resultSet.getBoolean (i+startIdx));
            else  {
                if (systemColumns[i].mDatatype == JDBCPluginDataType.INT)  values[i] = String.valueOf (resultSet.getInt (i+startIdx));
                else
                if (systemColumns[i].mDatatype == JDBCPluginDataType.LONG)  values[i] = String.valueOf (resultSet.getLong (i+startIdx));
                else  values[i] = DBUtil.getStringCharsetSafe (resultSet, i+startIdx, charset);
                if (resultSet.wasNull ())  values[i] = "";
            }
        }
        return  values;
  }
    // PUB
    public static  Object[]  getSystemValuesFromResultSet (ResultSet  resultSet, ZColumnDefinition[]  systemColumns, int  startIdx, String  charset)
       throws SQLException, InternalServerException
  {
        // Same column walk as the string variant, but it keeps boxed Boolean, Integer and Long
        // values and uses null for a SQL NULL. A NULL BOOLEAN still comes back as false.
        Object[]    values;

        values = new Object [systemColumns.length];

        for (int i = 0; i < values.length; i++)  {
            if (systemColumns[i].mDatatype == JDBCPluginDataType.BOOLEAN)  values[i] = resultSet.getBoolean (i+startIdx);
            else  {
                if (systemColumns[i].mDatatype == JDBCPluginDataType.INT)  values[i] = resultSet.getInt (i+startIdx);
                else
                if (systemColumns[i].mDatatype == JDBCPluginDataType.LONG)  values[i] = resultSet.getLong (i+startIdx);
                else  values[i] = DBUtil.getStringCharsetSafe (resultSet, i+startIdx, charset);
                // Replaces the 0 that getInt or getLong returns for NULL, so callers can tell a
                // missing value from a real zero.
                if (resultSet.wasNull ())  values[i] = null;
            }
        }
        return  values;
  }


    /**
     * Prepares the table definition's insert statement on the given connection. The caller owns
     * the returned statement and must close it; the connection is not closed here.
     */
    public static PreparedStatement prepareInsertSubscriberTableRowStatement(DatabaseTable hostedListTable, Connection connection) throws SQLException {
        PreparedStatement   stmt;
        String              sql;

        sql = hostedListTable.getTableDefinition ().getInsertSQL ();

        stmt = connection.prepareStatement (sql);
        return  stmt;
    }




    // PUB
    public static  String  createRandomPassword ()  { return (Util.createRandomPassword (DEFAULT_PASSWORD_LENGTH));  }

    // PUB
    public static  String  createRandomToken ()  { return (Util.createRandomPassword (DEFAULT_RANDOM_TOKEN_LENGTH));  }


    // PUB
    public static  void  decreaseCount (@Nullable CacheScope  owner, LUIReg.Entry regEntry) throws ZXObjectStoreException {
        // A null owner does nothing. Otherwise the scope's counter is lowered by one. When it
        // reaches zero, or when no counter exists (null is treated as reaching 0), the registry
        // entry is deleted instead of storing 0. Example: 3 → stores 2; 1 → deleted.
        LUIReg.Key          key;
        Integer      count;

        if (owner != null) {
            key = LUIReg.Key.HOSTED_COUNTER.subkeyForScope (owner);
            count = (Integer) LUIMain.getRegistry ().get (key, regEntry);
            // Lowering an absent counter deletes rather than going negative, so the stored count
            // never drops below 1.
            count = ((count != null) ? (count - 1) : 0);
            if (count == 0)  LUIMain.getRegistry ().delete (key, regEntry);
            else  LUIMain.getRegistry ().put (key, regEntry, count);
        }
    }

    // PUB
    public static  void  increaseCount (CacheScope  owner, LUIReg.Entry regEntry) throws ZXObjectStoreException {
        // Reads the scope's counter and stores 1 when none exists, else the old value plus one.
        // The read and the write are two separate registry calls.
        LUIReg.Key          key;
        Integer      count;

        key = LUIReg.Key.HOSTED_COUNTER.subkeyForScope (owner);
        count = (Integer) LUIMain.getRegistry ().get (key, regEntry);

        if (count == null)  LUIMain.getRegistry ().put (key, regEntry, 1);
        else  LUIMain.getRegistry ().put (key, regEntry, count + 1);
    }

    // PUB
    public static  int  getCount (CacheScope  owner, LUIReg.Entry regEntry) throws InternalServerException {
        // A missing counter reads as 0, matching decreaseCount's choice to delete the entry
        // instead of storing zero.
        Integer      count;

        try {
            count = (Integer) LUIMain.getRegistry ().get (LUIReg.Key.HOSTED_COUNTER.subkeyForScope (owner), regEntry);
        }
        catch (ZXObjectStoreException  ex) { throw new InternalServerException("Error accessing registry for counter", ex); }
        return  ((count == null) ? 0 : count);
    }


    // PUB
    public static  boolean  isRecipientListRepositoryEnabled (User  user) throws InternalServerException  {
        // True if any one of four conditions holds, checked in order with short-circuit: the user
        // sees at least one container, the user sees at least one selection list, list creation is
        // enabled for the scope, or the user holds the dataset-admin right.
        return  (  (ListContainer.getCount (user) > 0)  ||  (DBSelectionList.getCount (user) > 0)  ||  user.isCreateSubscriberListsEnabledForScope ()  ||  isDatasetAdmin (user)  );
    }


    // PUB
    public static  String  getSubscriberPagesServerContext (@NotNull HostedObjectBase  hosted)  { return (getSubscriberPagesServerContext (hosted.getmOwner ()));  }
    // PUB
    public static  String  getSubscriberPagesServerContext (@Nullable CacheScope  owner)  { return (getSubscriberPagesServerProtocolAndHost (owner) + CONTEXT_NAME);  }

    // PUB
    public static  String  getSubscriberPagesServerProtocolAndHost (@NotNull HostedObjectBase  hosted)  { return (getSubscriberPagesServerProtocolAndHost (hosted.getmOwner ()));  }
    // PUB
    public static  String  getSubscriberPagesServerProtocolAndHost (@Nullable CacheScope  owner)  {
        // The host comes from the hub registry's subscribers URL for the owner and falls back to
        // the server's own protocol and host when none is set. The context variants append
        // CONTEXT_NAME to this result.
        String              host;

        host = (String) LUIMain.getHubRegistry ().get (LUIMain.getHubRegKey (owner), HUBReg.Entry.SUBSCRIBERS_URL);
        if (host == null)  host = LUIMain.getServerProtocolAndHost (owner);
        else  { assert ((host = DevelopmentUtilLib.instanceOffsetProtocolHost (host)) != null); }
        return  host;
    }

    // PUB
    public static  boolean  checkAndRedirectToSubscriberPagesContextForScope (@Nullable CacheScope  owner, HttpServletRequest  request, HttpServletResponse  response)
       throws IOException
  {
        // Returns true only after a redirect has been sent, so callers must stop writing the
        // response; false means nothing was sent. A null owner, a URL already under the subscriber
        // context, or a URL without "/list/" all return false.
        String            subscribersURL;
        StringBuffer      requestURI;
        boolean           result;
        int                  idx;

        result = false;

        if (owner != null) {
            subscribersURL = getSubscriberPagesServerContext (owner);
            requestURI = request.getRequestURL ();
            if (!requestURI.toString ().startsWith (subscribersURL)) {
                idx = requestURI.indexOf ("/list/");
                if (idx > -1)  {
                    requestURI.replace (0, idx+CONTEXT_NAME.length (), subscribersURL);
                    // getRequestURL does not include the query string, so it is appended again to
                    // keep the request parameters across the redirect.
                    if (request.getQueryString () != null)  requestURI.append ('?').append (request.getQueryString ());
                    response.sendRedirect (requestURI.toString ());
                    result = true;
                }
            }
        }
        return  result;
    }


    // PUB
    public static  boolean  canAccessListRepository (User  user) throws InternalServerException  {
        // The repository must first be enabled for the user; after that, dataset admins, users
        // with the target-group admin right, and users with any right on any visible container all
        // get access.
        if (!isRecipientListRepositoryEnabled (user))  return (false);

        return  (isDatasetAdmin (user)  ||  user.hasUserRight (UserRightType.ADMIN_TARGETGROUPS)  ||  hasAnyRightOnAnyContainer (user));
    }

    // PUB
    public static  boolean  canAccessDatasets (User  user) throws InternalServerException  {
        // Access requires at least one visible container or list creation enabled for the scope.
        // Beyond that it is granted to dataset admins or to users with some right on a container.
        if ((ListContainer.getCount (user) == 0) && !user.isCreateSubscriberListsEnabledForScope())  return (false);
        return  (isDatasetAdmin (user) || hasAnyRightOnAnyContainer (user));
    }

    // PRV
    private static  boolean  hasAnyRightOnAnyContainer (User  user) throws InternalServerException  {
        // Walks the cache's sequence numbers for the user in order and stops at the first
        // container the user has any right on. Entries the cache returns as null are skipped.
        ListContainerCache  cache;
        ListContainer             container;

        cache = LUIMain.getListContainerCache ();

        for (Iterator it = cache.getEntrySeqNosOrdered (user); it.hasNext ();  )  {
            container = cache.getEntry (user, (String) it.next ());
            if ((container != null) && container.hasAnyRight (user))  return (true);
        }
        return (false);
    }


    // PUB
    public static  void  validateStringForCharset (String  string, String  charset, int  maxLength)
       throws UnsupportedEncodingException, ZXValueTooLongException, ZXValueNotSupportedInCharsetException
  {
        // The limit applies to encoded bytes, not characters. In UTF-8, "é" takes 2 bytes, so with
        // maxLength 1 it fails the length check.
        byte[]         bytes;
        int                         length;

        bytes = string.getBytes (charset);
        length = bytes.length;

        // Length is checked first, so a value that is both too long and unencodable reports only
        // ZXValueTooLongException.
        if (length > maxLength)  throw (new ZXValueTooLongException (string, length, maxLength, charset));
        // String.getBytes replaces characters the charset cannot represent, so decoding no longer
        // gives back the original string. That mismatch is how unsupported characters are
        // detected.
        if (!string.equals (new String (bytes, charset)))  throw (new ZXValueNotSupportedInCharsetException (string, charset));
  }


    // PUB
    public static  ExPropertyResourceBundle  getSubscriberPageBundle (ListContainer  container)  { return (getSubscriberPageBundle (container == null ? getDefaultCustomizationLocale () : getSubscriberPageLocale (container)));  }
    // PUB
    public static  ExPropertyResourceBundle  getSubscriberPageBundle (Locale  locale)  {
        // Loads the subscriber-page resources for the locale through the standard ResourceBundle
        // lookup and fallback. The cast expects the loaded bundle to be an
        // ExPropertyResourceBundle.
        return  (ExPropertyResourceBundle) ResourceBundle.getBundle ("com.mitevik.lui.hosted.subs.res.SubsResources", locale);
    }

    // PUB
    public static  Locale  getSubscriberPageLocale (ListContainer  container)  {
        // The default container is recognised by identity, not equality. It, and any container
        // without a member-area locale, uses the default customization locale.
        if (container == ListContainerBaseAction.DEFAULT_CONTAINER)  return (getDefaultCustomizationLocale ());

        if (container.getmMemberAreaLocale () != null)  return (container.getmMemberAreaLocale ());
        else  return (getDefaultCustomizationLocale());
    }


    // PUB
    public static  Locale  getDefaultLocale ()  { return (sDefaultLocale);  }

    // PUB
    public static  Locale  getDefaultCustomizationLocale ()
    {
        // Computed once: the ini language, if set, gives a language-only Locale. Without it the
        // shared sDefaultLocale object is reused, so the result follows whatever sDefaultLocale
        // holds at that first call.
        String      language;

        if (sDefaultCustomLocale == null) {
            language = LUIMain.sIniValues.getIniString (LUIIni.Entry.DEFAULT_CUSTOMIZATION_LANGUAGE, null);
            if (language != null)  sDefaultCustomLocale = new Locale (language);
            else  sDefaultCustomLocale = sDefaultLocale;
        }
        return (sDefaultCustomLocale);
    }

    // PUB
    public static  boolean  checkIfContainerRequiresTwoSteps (ListContainer  container)  {

        // Outside MULTIPLE mode only the container's first hosted list decides, and a container
        // with no lists returns false without checking the container. If the lists cannot be
        // fetched, the error is logged and the container-only rule is used.
        if (container.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE) {
            try {
                Iterator<HostedListBase> it = container.getHostedLists();
                return it.hasNext() && checkIfListRequiresTwoSteps(it.next(), container);
            } catch (InternalServerException e) {
                e.logException(LUIMain.sLogger, "Unable to get hosted lists for container");
            }
        }
        return isTwoStepRequiredForContainer(container);
    }

    /**
     * Needs two or more subscriber-editable container columns; a single editable column does not
     * require two steps.
     */
    private static boolean isTwoStepRequiredForContainer(ListContainer container) {
        // if there are multiple selected columns editable on subscriber pages - then this page requires two steps
        return container.getmUserColumns().countColumnsEditableForSubscriber() > 1;
    }

    // PUB
    public static  boolean  checkIfListRequiresTwoSteps (HostedListBase  hostedList, ListContainer  container)  {
        // A null list never requires two steps. Otherwise two steps are needed when the container
        // rule holds, when the list has at least one subscriber-editable column of its own, or
        // when it is a HostedListservList whose header topics are non-null.
        if (hostedList == null) return false;

        return    isTwoStepRequiredForContainer(container)
                  || hostedList.getmUserColumns().countColumnsEditableForSubscriber() > 0
                  || (hostedList instanceof HostedListservList && ((HostedListservList) hostedList).getmListservListHeader().getmListTopics() != null);
    }


    // PRV
    private static final long  JAVA_EPOCH_IN_MILLIS = 62135773200000L;
    /**
     * The time-to-day conversion adds the epoch offset, divides by a day and subtracts 2; the
     * reverse applies the same steps backwards. The division truncates, so a time inside day k
     * maps back to that day's start, not to the original millisecond.
     */
    private static final long  ONE_DAY_IN_MILLIS = 24L * 60L * 60L * 1000L;
    
    // PUB
    public static  long  javaTimeToLISTSERVDate (long  javaTime)  { return (((javaTime + JAVA_EPOCH_IN_MILLIS) / ONE_DAY_IN_MILLIS) - 2); }

    // PUB
    public static  long  listservDateToJavaTime (long  listservDate)  { return (((listservDate + 2) * ONE_DAY_IN_MILLIS) - JAVA_EPOCH_IN_MILLIS); }



    /**
     * Returns one past the highest subscriber index stored for the job, or 0 when the job has no
     * rows, because MAX then yields SQL NULL. Example: stored maximum 7 gives 8. The connection
     * and statement are closed by try-with-resources.
     */
    public static int getNextSubscriberIndex(String sendSeqNo) throws SQLException {
        int                 result;


        try (Connection c = LUIMain.getMainDBConnection()) {
            try (PreparedStatement statement = c.prepareStatement("SELECT MAX(" + JobDeliveryStatsTable.Col.SUBSCRIBER_INDEX + ") FROM " + JobDeliveryStatsTable.name() + " WHERE " + JobDeliveryStatsTable.Col.JOB_ID + "=?")) {

                statement.setString(1, sendSeqNo);

                ResultSet set = statement.executeQuery();
                // An aggregate query without GROUP BY always returns one row, so next() is not
                // checked.
                set.next();
                result = set.getInt(1);
                if (set.wasNull()) {
                    result = 0;
                }
                else {
                    result++;
                }
            }
        }
        return  result;
    }

    /**
     * Dataset admin status comes from a single user right and needs no scope lookup.
     */
    public static boolean isDatasetAdmin(User user) {
        return user.hasUserRight(UserRightType.ADMIN_DATASETS);
    }

    /**
     * Requires the dataset-admin right and either list creation enabled for the scope or at least
     * one visible container.
     */
    public static boolean isLookupTableAdmin(User user) throws InternalServerException {
        return  isDatasetAdmin(user)
                && (user.isCreateSubscriberListsEnabledForScope()
                || ListContainer.getCount(user) > 0);
    }


    /**
     * Carries the rejected address in mAddress as well as in the message.
     */
    public static  class  ZXAddressOnSuppressionListException extends Exception  {
        public final String  mAddress;
        public ZXAddressOnSuppressionListException(String address) {
            super("Address " + address + " was found on suppression list");
            mAddress = address;
        }
    }



    /**
     * Both lengths are stored as strings and the exception has no message, so callers must build
     * the text from the fields. The byte length reported is the encoded length from
     * validateStringForCharset.
     */
    public static  class  ZXValueTooLongException extends Exception  {
        public final String   mOffendingValue;
        public final String   mOffendingLength;
        public final String   mMaxLength;
        public final boolean  mSingleByteCharset;
        public final String   mCharset;

        public  ZXValueTooLongException (String  offendingValue, int  offendingLength, int  maxLength, String  charset)  {
            super ((String) null);
            mOffendingValue = offendingValue;
            mOffendingLength = String.valueOf (offendingLength);
            mMaxLength = String.valueOf (maxLength);
            mCharset = charset;
            // Only these exact, case-sensitive names count as single-byte. "UTF-8" or a lower-case
            // "iso-8859-1" leave the flag false.
            mSingleByteCharset =  (  mCharset.equals ("ASCII")  ||  mCharset.equals ("ISO-8859-1")  ||  mCharset.equals ("ISO-8859-2")  ||  mCharset.equals ("ISO-8859-3")
                                                                ||  mCharset.equals ("ISO-8859-4")  ||  mCharset.equals ("ISO-8859-5")  ||  mCharset.equals ("ISO-8859-7")
                                                                ||  mCharset.equals ("ISO-8859-9")  ||  mCharset.equals ("ISO-8859-15")  );
        }
    }

    /**
     * Has no message; the value and charset fields carry all the details.
     */
    public static  class  ZXValueNotSupportedInCharsetException extends Exception  {
        public final String  mOffendingValue;
        public final String  mCharset;

        public  ZXValueNotSupportedInCharsetException (String  offendingValue, String  charset)  {
            super ((String) null);
            mOffendingValue = offendingValue;
            mCharset = charset;
        }
    }

    /**
     * Base for subscriber errors. The message always has the form "Address: <address> SEQ_NO:
     * <number>", and subclasses that have no sequence number pass -1.
     */
    public static abstract  class  ZXSubscriberException extends Exception  {
        @NotNull
        public final String  mAddress;
        public final long    mSubscriberSeqNo;

        protected  ZXSubscriberException (@NotNull String  address, long  subscriberSeqNo)  {
            super ("Address: " + address + " SEQ_NO: " + subscriberSeqNo);
            mAddress = address;
            mSubscriberSeqNo = subscriberSeqNo;
        }
        
    }

    public static  class  ZXAddressNotInContainer extends ZXSubscriberException  {
        /**
         * No sequence number exists for an address that is not in the container, so -1 is passed.
         */
        public  ZXAddressNotInContainer (@NotNull String  address)  { super (address,-1);  }
    }
    
    public static  class  ZXAddressWithValidLISTSERVPasswordNotInContainer extends ZXSubscriberException  {
        /**
         * Passes -1 for the same reason as ZXAddressNotInContainer.
         */
        public  ZXAddressWithValidLISTSERVPasswordNotInContainer (@NotNull String  address)  { super (address,-1);  }
    }

    public static  class  ZXAddressAlreadyInContainer extends ZXSubscriberException  {
        /**
         * Carries the sequence number of the subscriber already in the container.
         */
        public  ZXAddressAlreadyInContainer (@NotNull String  address, long  subscriberSeqNo)  { super (address, subscriberSeqNo);  }
    }

    public static  class  ZXAddressAlreadyPendingForConfirmation extends ZXSubscriberException  {
        /**
         * Carries the sequence number of the entry still waiting for confirmation.
         */
        public  ZXAddressAlreadyPendingForConfirmation (@NotNull String  address, long  subscriberSeqNo)  { super (address, subscriberSeqNo);  }
    }

    public static  class  ZXSubscriberSeqNoChanged extends ZXSubscriberException  {
        /**
         * Carries the sequence number reported with the changed subscriber.
         */
        public  ZXSubscriberSeqNoChanged (@NotNull String  address, long  subscriberSeqNo)  { super (address, subscriberSeqNo);  }
    }


    public static  class  ZXNotSubscribedToList extends ZXSubscriberException  {
        /**
         * Stored separately so callers can read the list without parsing the message.
         */
        public final String mListSeqNo;

        public  ZXNotSubscribedToList (@NotNull String  address, long  subscriberSeqNo, String  listSeqNo)  {
            super (address, subscriberSeqNo);
            mListSeqNo = listSeqNo;
        }

        @Override
        public String getMessage() {
            // Extends the base text. Example: "Address: a SEQ_NO: 5; List-SEQ_NO: 12".
            return super.getMessage() + "; List-SEQ_NO: " + mListSeqNo;
        }
    }

    public static  class  ZXAlreadySubscribedToList extends ZXSubscriberException  {
        public final @NotNull String  mListSeqNo;

        public  ZXAlreadySubscribedToList (@NotNull String  address, long  subscriberSeqNo, @NotNull String  listSeqNo)  {
            super (address, subscriberSeqNo);
            mListSeqNo = listSeqNo;
        }

        @Override
        public String getMessage() {
            // Same message format as ZXNotSubscribedToList.
            return super.getMessage() + "; List-SEQ_NO: " + mListSeqNo;
        }
    }


    /**
     * Used when only a sequence number is known; unlike ZXSubscriberException it carries no
     * address.
     */
    public static  class  ZXSeqNoNotInContainer extends Exception  {
        public final long  mSubscriberSeqNo;

        public  ZXSeqNoNotInContainer (long  subscriberSeqNo)  {
            super ("SEQ_NO: " + subscriberSeqNo);
            mSubscriberSeqNo = subscriberSeqNo;
        }
    }

    /**
     * Marker type with no message or fields.
     */
    public static  class  ZXHostedObjectNotEditable extends Exception  {

    }




    // PUB
    public static final int  DEFAULT_RANDOM_TOKEN_LENGTH = 8;
    /**
     * Length passed to Util.createRandomPassword by createRandomPassword; createRandomToken passes
     * DEFAULT_RANDOM_TOKEN_LENGTH (8) instead.
     */
    public static final int  DEFAULT_PASSWORD_LENGTH      = 20;


}
