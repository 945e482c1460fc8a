/*
 * Adapts a sheet to LineReader: each readLine returns the next data row as a quoted,
 * comma-separated line, and null once the rows run out.
 */
package com.mitevik.lui.model;

import java.util.Iterator;

public class SpreadsheetDocumentLineReader<D, S, R, C>
    implements LineReader
{
    private SpreadsheetDocumentSheet<D, S, R, C> mSheet;
    private Iterator<Integer> mRows;
    
    SpreadsheetDocumentLineReader(SpreadsheetDocumentSheet<D, S, R, C> aSheet, Iterator<Integer> aRows)
    {
        mSheet = aSheet;
        mRows = aRows;
    }
        
    @Override
    public String readLine()
    {
        if(mRows.hasNext())
        {
            return mSheet.getRowData(mRows.next()).toString();
        }
        
        return null;        
    }
    
    @Override
    public void close()
    {
    }
}
