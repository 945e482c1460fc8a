/*
 * Upgrades stored data to version 44 with two steps run through a ConversionStepList. The first
 * creates the last index of the version-44 job delivery stats table definition. The second deletes
 * the "facebook" registry entry under every subkey of the deprecated social media publishing keys.
 * Each step returns OK_CONTINUE unless an exception is rethrown as a ConversionStepException.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tableLists.TableList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

public class ToV44Converter
    extends ConverterBase
{
    @Override
    protected void performConversion()
        throws InternalServerException, SQLException, ZXObjectStoreException, ConversionErrorsException
    {
        ConversionStepList sl = new ConversionStepList();

        sl.addStep(
            "Adding new index to job delivery stats table",
            () -> {
                DatabaseTableWithIndexes table = TableList.getTable(TableID.JOB_DELIVERY_STATS_TABLE, 44);
                // Only the last entry of the index array is created, so the definition must list
                // at least one index.
                ZIndexDefinition[] indexDefs = table.getIndexes();
                try (Connection conn = LUIMain.getMainDBConnection()) {
                    try {
                        // An SQLException from createIndex is caught by the inner handler, so the
                        // step still continues; only a failure to obtain or close the connection
                        // reaches the outer catch and fails the step.
                        LUIMain.getMainDBPlugin().createIndex(table.getName(), indexDefs[indexDefs.length - 1], conn, LUIMain.sLogger);
                    }
                    catch (SQLException xc)
                    {
                        // Only reported; the index may already exist
                        LUIMain.sLogger.logAndNotify("Error creating new index on job delivery stats table (maybe the index already exists?): Reason: " +
                                                     Util.getStackTrace(xc));
                    }
                }
                catch (SQLException xc)
                {
                    throw new ConversionStep.ConversionStepException(xc);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        sl.addStep(
            "Deleting outdated Facebook integration data",
            () -> {
                try {
                    LUIReg.Entry entry = LUIReg.Entry.make("facebook");
                    LUIReg reg = LUIMain.getRegistry();
                    // Subkeys of both the group key and the single key are merged into one vector,
                    // and the entry is deleted under each of them.
                    Vector<LUIReg.Key> keys = reg.getSubkeys(LUIReg.DeprecatedKey.SOCIAL_MEDIA_PUBLISHING.subkeyForGroup());
                    keys.addAll(reg.getSubkeys(LUIReg.DeprecatedKey.SOCIAL_MEDIA_PUBLISHING.subkeyForSingle()));
                    for (LUIReg.Key key : keys) {
                        reg.delete(key, entry);
                    }
                }
                catch (ZXObjectStoreException xc) {
                    throw new ConversionStep.ConversionStepException(xc);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        sl.execute();
    }
}
