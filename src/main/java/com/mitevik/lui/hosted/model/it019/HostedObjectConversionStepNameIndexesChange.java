/*
 * Stores new name column indexes on the model and leaves subscriber rows and the table structure
 * untouched. It reports that no table or subscriber value conversion is needed, and its alterTable
 * throws if it is called.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;

import java.sql.Connection;

import javax.servlet.http.HttpSession;

public class HostedObjectConversionStepNameIndexesChange extends HostedObjectConversionStepBase
{
    static final long serialVersionUID = -574000468010689823L;
    /**
     * Protected so that the LISTSERV subclass can rebuild the full-name column from it; that
     * subclass treats null as "no name columns".
     */
    protected int[] mNameColumnIndexes;
    @Override
    protected void convertSubscriberValues(long seqNo, ZValues tobeConvertedDbValues, ZParameters conversionParameters, Connection dbToWorkWith)
    {
        // this one does not need conversion as only the name column indexes have changed
    }
    @Override
    protected void apply(HostedObjectBase modelToWorkWith, HttpSession session)
    {
        ((HostedListBase) modelToWorkWith).convertObjectNewNameColumnIndexes(this.mNameColumnIndexes);
    }
    @Override
    protected boolean checkRequireTableAndSubscriberValueConversion()
    {
        // The LISTSERV subclass overrides this check to true because it does rewrite rows.
        return false;
    }
    @Override
    public void alterTable(
        HostedObjectBase modelToWorkWith,
        String columnNamePrefix,
        String columnDataPrefix,
        ZTableConversionInfo conversionInfo)
    {
        throw new UnsupportedOperationException();
    }
    @Override
    protected boolean checkIfAlterTableRequired()
    {
        return false;
    }
}
