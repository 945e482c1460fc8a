/*
 * Extends the name-column change for LISTSERV lists by also keeping system column 8 of each
 * subscriber row in step with the new name column indexes. Unlike its parent, it asks for
 * subscriber value conversion.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.Util;

import java.sql.Connection;

/**
 * Deprecated subclass whose apply comes from the parent, which stores the new indexes on the
 * model.
 */
@Deprecated
public class HostedObjectConversionStepLSVNameIndexesChange extends HostedObjectConversionStepNameIndexesChange
{
    static final long serialVersionUID = 5133289771332096721L;
    /**
     * The final state depends on the indexes. With null indexes, slot 8 exists and is empty. With
     * one index, the slot is removed if present or left absent. With two or more indexes, the slot
     * exists and holds the assembled name.
     */
    @Override
    protected void convertSubscriberValues(long seqNo, ZValues tobeConvertedDbValues, ZParameters conversionParameters, Connection dbToWorkWith)
    {
        // system column 8 holds the assembled full name
        if (tobeConvertedDbValues.mSystemValues.length > 8)
        {
            if (this.mNameColumnIndexes == null)
            {
                tobeConvertedDbValues.mSystemValues[8] = "";
            }
            else
                if (this.mNameColumnIndexes.length == 1)
                {
                    // With a single name column no assembled name is kept, so the array is shrunk
                    // through Util.shrinkArray.
                    tobeConvertedDbValues.mSystemValues = Util.shrinkArray(tobeConvertedDbValues.mSystemValues, 1);
                }
                else
                {
                    tobeConvertedDbValues.mSystemValues[8] = assembleFullName(tobeConvertedDbValues.mUserValues, this.mNameColumnIndexes);
                }
        }
        else
        {
            if (this.mNameColumnIndexes == null)
            {
                // The row has no slot 8 yet, so the array is grown by one before the assignment.
                tobeConvertedDbValues.mSystemValues = Util.growArray(tobeConvertedDbValues.mSystemValues, 1);
                tobeConvertedDbValues.mSystemValues[8] = "";
            }
            else
                if (this.mNameColumnIndexes.length != 1)
                {
                    tobeConvertedDbValues.mSystemValues = Util.growArray(tobeConvertedDbValues.mSystemValues, 1);
                    tobeConvertedDbValues.mSystemValues[8] = assembleFullName(tobeConvertedDbValues.mUserValues, this.mNameColumnIndexes);
                }
        }
    }
    @Override
    protected boolean checkRequireTableAndSubscriberValueConversion()
    {
        return true;
    }
    /**
     * Joins the non-null, non-empty parts with single spaces, in the order of the index array. For
     * user values ["Ann", "Lee", ""], indexes {1, 0, 2} give "Lee Ann", and null indexes give "".
     * Each indexed value must be a String, or the cast throws ClassCastException.
     */
    private static String assembleFullName(Object[] userFields, int[] nameFieldIndexes)
    {
        StringBuilder sb = new StringBuilder();
        if (nameFieldIndexes != null)
        {
            for (int currentNameColumnIndex : nameFieldIndexes)
            {
                String value = (String) userFields[currentNameColumnIndex];
                if (value != null && !value.isEmpty())
                {
                    if (sb.length() > 0) // separate from the name parts already appended
                    {
                        sb.append(' ');
                    }
                    sb.append(value);
                }
            }
        }
        return sb.toString();
    }

}
