/*
 * Holds the form-facing state of a suppression-list import around one
 * SuppressionListImportSettings object, converting the import source and update type to and from
 * strings for form binding. The chosen database connection number is copied from the settings'
 * database source at construction, and the action updates it later.
 * getAvailableDatabaseConnections builds the choice list from connections in the cache for the
 * scope. isReadyForLaunch decides, by import source, whether enough is set to start. Result
 * counters start at zero and change only through their setters.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.SuppressionList;
import com.mitevik.lui.hosted.model.it030.SuppressionListImportSettings;
import com.mitevik.lui.hosted.model.it030.SuppressionListUpdateType;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class SuppressionListImportViewData extends SuppressionListViewData
{
    /**
     * This scope is used both to list connections and to ask the database source whether it is
     * complete.
     */
    private CacheScope mScope;

    private SuppressionListImportSettings mSettings;

    /**
     * "" means no connection is chosen, and it matches the "please select" key in
     * getAvailableDatabaseConnections.
     */
    @NotNull private String mDatabaseConnectionSeqNo = "";

    private int mAddedCount;
    private int mDeletedCount;
    private int mInvalidAddressCount;
    private int mAlreadyOnSuppressionListCount;

    // connection to be selected the next time the database plugin is chosen
    @Nullable private String mDatabaseConnectionSeqNoToPreselect;

    public SuppressionListImportViewData(SuppressionList suppressionList, SuppressionListImportSettings settings, ResourceBundle bundle, CacheScope scope)
    {
        super(bundle, suppressionList);
        mSettings = settings;
        mScope = scope;

        // Without a database source the number stays "".
        if (mSettings.getDatabaseSource() != null)
        {
            mDatabaseConnectionSeqNo = mSettings.getDatabaseSource().getDatabaseConnectionSeqNo();
        }
    }

    public SuppressionListImportSettings getSettings()
    {
        return mSettings;
    }

    public CacheScope getScope()
    {
        return mScope;
    }

    public Map<String, String> getAvailableDatabaseConnections() throws InternalServerException
    {
        // LinkedHashMap keeps insertion order: the "please select" entry first, then connections
        // in cache order, then "NEW" last.
        Map<String, String> result = new LinkedHashMap<>();

        // the initial ''pick one'' entry
        result.put("", mBundle.getString("hosted/suppressionList.msg.pleaseSelect"));

        // get all db connection settings for this scope and add the JDBC ones to the result
        DatabaseConnectionSettingsCache databaseConnectionSettingsCache = LUIMain.getDatabaseConnectionSettingsCache();
        Iterator<String> seqNos =
            databaseConnectionSettingsCache.getEntrySeqNosOrdered(mScope);
        while (seqNos.hasNext())
        {
            String seqNo = seqNos.next();
            DatabaseConnectionSettings.Values entryValues =
                databaseConnectionSettingsCache.getConnectionValues(mScope, seqNo);

            // Only JDBC connections are offered. LDAP and every other type are skipped, and so is
            // a null value, since instanceof is false for null.
            boolean enumerate = entryValues instanceof DatabaseConnectionValuesJDBC;
            if (enumerate)
            {
                result.put(seqNo, entryValues.getName());
            }
        }

        // the last "Add connection" entry
        result.put(
            "NEW",
            mBundle.getString("hosted/suppressionList.msg.addConnection"));

        return result;
    }

    @NotNull
    public String getDatabaseConnectionSeqNo()
    {
        return mDatabaseConnectionSeqNo;
    }

    public void setDatabaseConnectionSeqNo(@NotNull String databaseConnectionSeqNo)
    {
        mDatabaseConnectionSeqNo = databaseConnectionSeqNo;
    }

    public boolean isUploadSource()
    {
        return mSettings.getImportSource() == SuppressionListImportSettings.ImportSource.UPLOAD;
    }

    public boolean isDatabaseSource()
    {
        return mSettings.getImportSource() == SuppressionListImportSettings.ImportSource.DATABASE;
    }

    public boolean isReadyForLaunch()
    {
        // For example, UPLOAD with no uploaded file name gives false. DATABASE with a source whose
        // isComplete(mScope) is true gives true. Any other import source gives false.
        return
            (isUploadSource() && mSettings.getUploadedFileName() != null) ||
            (isDatabaseSource() && mSettings.getDatabaseSource() != null && mSettings.getDatabaseSource().isComplete(mScope));
    }

    public boolean isAddUpdate()
    {
        return mSettings.getUpdateType() == SuppressionListUpdateType.ADD;
    }
    public boolean isDeleteUpdate()
    {
        return mSettings.getUpdateType() == SuppressionListUpdateType.DELETE;
    }
    public boolean isReplaceUpdate()
    {
        return mSettings.getUpdateType() == SuppressionListUpdateType.REPLACE;
    }

    public String getImportSource()
    {
        return mSettings.getImportSource().toString();
    }
    public void setImportSource(String importSource)
    {
        // valueOf throws IllegalArgumentException for a name that is not an ImportSource constant.
        mSettings.setImportSource(SuppressionListImportSettings.ImportSource.valueOf(importSource));
    }

    public String getUpdateType()
    {
        return mSettings.getUpdateType().toString();
    }
    public void setUpdateType(String updateType)
    {
        // valueOf throws IllegalArgumentException for a name that is not a
        // SuppressionListUpdateType constant.
        mSettings.setUpdateType(SuppressionListUpdateType.valueOf(updateType));
    }

    public String getSQLMessageDuringLaunch()
    {
        return mSettings.getSQLMessageDuringLaunch();
    }

    public void resetSQLMessage()
    {
        // Clearing the message makes getLaunchResultAction choose the success page until a message
        // is set again.
        mSettings.setSQLMessageDuringLaunch(null);
    }

    public int getInvalidAddressCount()
    {
        return mInvalidAddressCount;
    }

    public void setInvalidAddressCount(int invalidAddressCount)
    {
        mInvalidAddressCount = invalidAddressCount;
    }

    public int getAlreadyOnSuppressionListCount()
    {
        return mAlreadyOnSuppressionListCount;
    }

    public void setAlreadyOnSuppressionListCount(int alreadyOnSuppressionListCount)
    {
        mAlreadyOnSuppressionListCount = alreadyOnSuppressionListCount;
    }

    public int getAddedCount()
    {
        return mAddedCount;
    }

    public void setAddedCount(int addedCount)
    {
        mAddedCount = addedCount;
    }

    public int getDeletedCount()
    {
        return mDeletedCount;
    }

    public void setDeletedCount(int deletedCount)
    {
        mDeletedCount = deletedCount;
    }

    /**
     * No shown code clears this value. Once set, it is reapplied on each later
     * selectDatabasePlugin call.
     */
    public void setDatabaseConnectionSeqNoToPreselect(@NotNull String databaseConnectionSeqNoToPreselect)
    {
        mDatabaseConnectionSeqNoToPreselect = databaseConnectionSeqNoToPreselect;
    }

    @Nullable
    public String getDatabaseConnectionSeqNoToPreselect()
    {
        return mDatabaseConnectionSeqNoToPreselect;
    }
}
