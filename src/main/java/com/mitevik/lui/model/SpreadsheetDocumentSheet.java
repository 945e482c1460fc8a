/*
 * Holds one chosen sheet of a loaded document together with its data range, and turns that range
 * into CSV text. The constructor picks the sheet by index, by name, or, when the name is null, by
 * finding the single sheet with data rows. getPLO, getRowData, getRecipientCount and getReader all
 * use the range fixed at that point. All format-specific work, including reading cells, goes back
 * to the SpreadsheetDocumentReader that created it.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.PLOCreator;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.SpreadsheetDocumentType;

import java.io.IOException;
import java.util.TreeSet;

public class SpreadsheetDocumentSheet<D, S, R, C>
{    
    private final SpreadsheetDocumentReader<D, S, R, C> mReader;
    private final String mFilename;
    private final D mDocument;
    private final S mSheet;
    /**
     * mFirst holds row indices and mSecond column indices; both are TreeSets, so rows and columns
     * come out in ascending order.
     */
    private final Pair<TreeSet<Integer>, TreeSet<Integer>> mDataRange;    
    
    // constructor for existing sheets
    public SpreadsheetDocumentSheet(
            SpreadsheetDocumentReader<D, S, R, C> aReader,
            String aFilename,
            D aDocument,
            int aSheetIndex)
    {
        mReader = aReader;
        mFilename = aFilename;
        mDocument = aDocument;
        
        // No checks here: an empty sheet keeps its empty range, and the caller decides what to do
        // with it.
        mSheet = mReader.getSheetByIndex(mDocument, aSheetIndex);
        mDataRange = mReader.getDataRange(mDocument, mSheet);
    }
        
    // constructor for selectable sheets
    public SpreadsheetDocumentSheet(
            SpreadsheetDocumentReader<D, S, R, C> aReader,
            String aFilename,
            D aDocument,
            String aSheetName)
        throws ExternalDataAccessException
    {
        mReader = aReader;
        mFilename = aFilename;
        mDocument = aDocument;
        
        int sheetCount = mReader.getSheetCount(mDocument);
        if (sheetCount == 0)
        {
            throw new SpreadsheetDocumentReader.NoSheetFoundException(mFilename);
        }
        
        // With a name, the sheet must exist and must have at least one data row.
        if (aSheetName != null)
        {
            // find sheet by name
            mSheet = mReader.getSheetByName(mDocument, aSheetName);
            
            if (mSheet == null)
            {
                throw new SpreadsheetDocumentReader.SheetNotFoundException(mFilename, aSheetName);
            }
            
            mDataRange = mReader.getDataRange(mDocument, mSheet);
            if (mDataRange.mFirst.isEmpty())
            {
                throw new SpreadsheetDocumentReader.SheetIsEmptyException(mFilename, aSheetName);
            }
        }
        else
        {
            S selectedSheetWithRecipients = null;
            Pair<TreeSet<Integer>, TreeSet<Integer>> selectedSheetDataRange = null;
            S firstSheet = null;
            Pair<TreeSet<Integer>, TreeSet<Integer>> sheetDataRange = null;
            Pair<TreeSet<Integer>, TreeSet<Integer>> firstSheetDataRange = null;
            
            // Sheets are scanned in index order. With row sets empty, {2, 3} and empty, sheet 1 is
            // chosen. With {1} and {2, 3}, NoSheetSelectedException is thrown on reaching the
            // second sheet.
            for (int i = 0; i < sheetCount; i++)
            {
                S sheet = mReader.getSheetByIndex(mDocument, i);
                sheetDataRange = mReader.getDataRange(mDocument, sheet);
                
                if (i == 0)
                {
                    firstSheet = sheet;
                    firstSheetDataRange = sheetDataRange;
                }
                
                if (!sheetDataRange.mFirst.isEmpty())
                {
                    if (selectedSheetWithRecipients != null)
                    {
                        //more than one sheet contains recipients
                        throw new SpreadsheetDocumentReader.NoSheetSelectedException(mFilename);
                    }
                    
                    // this is an interesting sheet
                    selectedSheetWithRecipients = sheet;
                    selectedSheetDataRange = sheetDataRange;
                }
            }
            
            if (selectedSheetWithRecipients != null)
            {
                // exactly one sheet contains recipients
                mSheet = selectedSheetWithRecipients;
                mDataRange = selectedSheetDataRange;
            }
            else
            {
                // no sheet contains recipients, fallback to the first sheet
                mSheet = firstSheet;
                mDataRange = firstSheetDataRange;
                
                // Reaching this branch means no sheet had rows, the first included, so this check
                // throws. sheetCount is above zero here, so the first sheet and its range are set.
                if (mDataRange.mFirst.isEmpty())
                {
                    throw new SpreadsheetDocumentReader.SheetIsEmptyException(mFilename);
                }
            }
        }
    }
    
    public String getFilename()
    {
        return mFilename;
    }
    public SpreadsheetDocumentType getDocumentType()
    {
        return mReader.getType();
    }
    public PersistentLargeObject getPLO()
        throws IOException
    {
        try
        {
            PLOCreator plo = new PLOCreator(false);
            byte[] line;
            
            //for each row
            for (int row : mDataRange.mFirst)
            {
                // Rows are written in ascending order as UTF-8 bytes, each followed by "\r\n".
                line = getRowData(row).append("\r\n").toString().getBytes(SpreadsheetDocumentReader.ENCODING);
                plo.write(line, 0, line.length);
            }

            return plo.getPLO();
        }
        catch (ZXObjectStoreException e)
        {
            // The reader maps this IOException to FileNotReadableException.
            throw new IOException(e);
        }
    }

    public StringBuilder getRowData(int aRow)
    {
        R row = mReader.getRow(mSheet, aRow);
        StringBuilder rowStr = new StringBuilder();

        // Each cell is quoted and escaped through Util.escapeCSVQuote. A quoted cell adds at least
        // two characters, so the comma is skipped only before the first cell. Empty cells still
        // yield a quoted empty field, so every row has one field per column. No line break is
        // added here.
        for (int col : mDataRange.mSecond)
        {
            if (rowStr.length() > 0) rowStr.append(SpreadsheetDocumentReader.SEPARATOR);
            rowStr
                .append(SpreadsheetDocumentReader.QUOTE)
                .append(Util.escapeCSVQuote(
                    mReader.getCellValue(
                        mDocument,
                        mReader.getCell(row, col)
                    ),
                    SpreadsheetDocumentReader.QUOTE
                ))
                .append(SpreadsheetDocumentReader.QUOTE);
        }

        return rowStr;
    }
    
    public int getRecipientCount()
    {
        return mDataRange.mFirst.size();
    }
    
    public String getName()
    {
        return mReader.getSheetName(mSheet);
    }
    
    public LineReader getReader()
    {
        // Each call gets a fresh iterator, so separate readers walk the rows independently.
        return new SpreadsheetDocumentLineReader<D, S, R, C>(this, mDataRange.mFirst.iterator());
    }
}
