/*
 * Reads spreadsheet documents as CSV recipient data, with subclasses supplying the format-specific
 * steps: loading a document from a stream, finding sheets, the data range, rows, cells and typed
 * values. The public methods open a server-side or uploaded file, let the subclass load it, and
 * hand the document to SpreadsheetDocumentSheet. That class picks the sheet and builds CSV rows by
 * calling back into getCellValue. getSheetInfos describes every sheet with data, getSheetPLO
 * stores the selected sheet of an uploaded file, and getSheetReader gives a line reader over the
 * selected sheet of a server-side file. Failures become ExternalDataAccessException subclasses
 * that carry a message, a key and arguments.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.SpreadsheetDocumentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.upload.FormFile;

/***
 * 
 * @param <D> document type
 * @param <S> sheet type
 * @param <R> row type
 * @param <C> cell type
 */
public abstract class SpreadsheetDocumentReader<D, S, R, C>
{    
    /**
     * Decides how getCellValue renders a cell; EMPTY_OR_UNSUPPORTED renders as an empty string.
     */
    protected enum ValueType 
    {
        STRING,
        BOOLEAN,
        DATE,
        EMPTY_OR_UNSUPPORTED
    }
    
    /**
     * Encoding of the CSV bytes that SpreadsheetDocumentSheet.getPLO writes.
     */
    public static final String ENCODING = "UTF-8";
    /**
     * SpreadsheetDocumentSheet.getRowData wraps every cell in QUOTE and puts SEPARATOR between
     * cells.
     */
    public static final char QUOTE = '"';
    public static final char SEPARATOR = ',';
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    
    protected HashSet<Integer> mValidDateFormatHashs = new HashSet<Integer>();
    protected HashSet<Integer> mInvalidDateFormatHashs = new HashSet<Integer>();
    
    //Be careful with these members when implementing a subclass as they are not synchronized
    private SimpleDateFormat mDateFormat = new SimpleDateFormat(DATE_PATTERN); 
    
    public abstract SpreadsheetDocumentType getType();
    
    protected abstract D loadDocument(String aFileName, long aFileSize, InputStream aInputStream)
        throws SpreadsheetTooBigException, IOException;
        
    protected abstract S getSheetByIndex(D aDocument, int aSheetIndex);
    
    protected abstract S getSheetByName(D aDocument, String aSheetName);
    
    protected abstract String getSheetName(S aSheet);
        
    protected abstract int getSheetCount(D aDocument);
    
    /**
     * The pair's first set holds the row indices to export and its second the column indices. An
     * empty first set marks a sheet as having no data.
     */
    protected abstract Pair<TreeSet<Integer>, TreeSet<Integer>> getDataRange(D aDocument, S aSheet);
    
    protected abstract R getRow(S aSheet, int aRow);
    
    protected abstract C getCell(R aRow, int aColumn);
    
    protected abstract ValueType getValueType(D aDocument, C aCell);
    
    protected abstract boolean getBooleanValue(C aCell);
    
    protected abstract Date getDateValue(C aCell);
    
    protected abstract String getStringValue(C aCell);

    //Receive infos of all sheets that contain recipients.
    public Vector<SpreadsheetDocumentSheetInfo> getSheetInfos(String aFileName, File aFile)
        throws ExternalDataAccessException, InternalServerException
    {
        // A null aFile means aFileName is a path on the server. Otherwise aFile is the uploaded
        // file, and aFileName only names it for loading, sheets and error messages.
        boolean isServerSideFile = aFile == null;
        
        //Open input stream for reading spreadsheet
        try (FileInputStream fileStream = isServerSideFile ? new FileInputStream(aFileName) : new FileInputStream(aFile))
        {
            Vector<SpreadsheetDocumentSheetInfo> sheetInfos = new Vector<SpreadsheetDocumentSheetInfo>();
            
            // The file size is passed so that the subclass can reject a document with
            // SpreadsheetTooBigException.
            D document = loadDocument(
                aFileName,
                isServerSideFile ? new File(aFileName).length() : aFile.length(),
                fileStream);

            //One timestamp shared by all sheet infos
            Date timestamp = new Date(System.currentTimeMillis());
            
            //Iterate over all sheets
            for (int i = 0, sheetCount = getSheetCount(document); i < sheetCount ; i++)
            {
                // The index constructor does no emptiness check. Sheets for which
                // SpreadsheetDocumentSheetInfo throws EmptySheetException are left out, so the
                // returned Vector can be empty.
                SpreadsheetDocumentSheet<D, S, R, C> sheet = new SpreadsheetDocumentSheet<D, S, R, C>(this, aFileName, document, i);
                
                try
                {
                    sheetInfos.add(new SpreadsheetDocumentSheetInfo(sheet, isServerSideFile, timestamp));
                }
                catch (SpreadsheetDocumentSheetInfo.EmptySheetException e)
                {
                    //ignore empty sheets
                }
            }
                
            return sheetInfos;
            
        }
        catch (FileNotFoundException e)
        {
            // Names the server path or the uploaded file's own path, matching where the stream was
            // opened.
            throw isServerSideFile ? new CSVFile.ServerFileNotFoundException(aFileName) : new CSVFile.UploadFileNotFoundException(aFile.getPath());
        }
        catch (IOException e)
        {
            throw new CSVFile.FileNotReadableException(aFileName, e);
        }

    }

    //return plo containing receipients of selected spread sheet
    public PersistentLargeObject getSheetPLO(FormFile aFormFile, String aSheetName)
        throws ExternalDataAccessException
    {
        InputStream is = null;
        
        try
        {
            is = aFormFile.getInputStream();
            
            // A null aSheetName lets SpreadsheetDocumentSheet pick the single sheet with data. The
            // PLO is fully built before the finally block closes the stream.
            return new SpreadsheetDocumentSheet<D, S, R, C>(
                this,
                aFormFile.getFileName(),
                loadDocument(aFormFile.getFileName(), aFormFile.getFileSize(), is),
                aSheetName)
                .getPLO();
        }
        catch(FileNotFoundException e)
        {
            throw new CSVFile.UploadFileNotFoundException(aFormFile.getFileName());
        }
        catch(IOException e)
        {
            throw new CSVFile.FileNotReadableException(aFormFile.getFileName(), e);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch(Exception ignore){}
        }
    }
    
    //Creates a line reader over the rows of the selected sheet.
    public LineReader getSheetReader(String aFileName, String aSheetName) throws ExternalDataAccessException
    {
        InputStream is = null;
        
        try
        {
            is = new FileInputStream(aFileName);
            
            // The stream is closed in the finally block before the returned reader is used, so the
            // reader takes its rows from the loaded document object, not from the stream.
            return new SpreadsheetDocumentSheet<D, S, R, C>(
                this,
                aFileName,
                loadDocument(aFileName, new File(aFileName).length(), is),
                aSheetName)
                .getReader();
        }
        catch (FileNotFoundException e)
        {
            throw new CSVFile.ServerFileNotFoundException(aFileName);
        }
        catch (IOException e)
        {
            throw new CSVFile.FileNotReadableException(aFileName, e);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Exception ignore){}
        }
    }
    
    /**
     * Every cell becomes a trimmed string, and empty or unsupported cells become an empty string
     * rather than null, so getRowData can always quote the result.
     */
    protected String getCellValue(D aDocument, C aCell)
    {
        String value = null;
        
        switch (getValueType(aDocument, aCell))
        {
            // Line breaks become single spaces so each row stays on one CSV line. "\r\n" is
            // replaced first, so "a\r\nb" gives "a b" rather than two spaces.
            case STRING:
                // extract and format the text, but leave escaping
                // to SpreadsheetDocumentSheet.getRowData
                value = getStringValue(aCell)
                    // replace literal \r\n linebreak with space
                    .replace("\r\n", " ")
                    // replace unnecessary \r linebreak with space
                    .replace('\r', ' ')
                    // replace unnecessary \n linebreak with space
                    .replace('\n', ' ');
                break;
                
            case BOOLEAN:
                value = String.valueOf(getBooleanValue(aCell));
                break;
                
            case DATE:
                value = mDateFormat.format(getDateValue(aCell));

                break;
        }
        
        return value == null ? "" : value.trim();
    }
    
    public static class SpreadsheetTooBigException
        extends ExternalDataAccessException
    {
        /**
         * The size becomes whole kilobytes by integer division: 1536000 bytes gives "1500", and
         * 1023 bytes gives "0".
         */
        public SpreadsheetTooBigException(String aFileName, long aSizeBytes)
        {
            super(
                "The spreadsheet document '" + aFileName + "' is too big",
                "spreadsheetTooBig",
                aFileName,
                String.valueOf(aSizeBytes / 1024L)
            );
        }
        
    }
       
    public static class NoSheetFoundException
        extends ExternalDataAccessException
    {
        public NoSheetFoundException(String aFileName)
        {
            super(
                "No sheets found in spreadsheet document '" + aFileName + "'",
                "noSheetsFound",
                aFileName
            );
        }
    }
    
    public static class NoSheetSelectedException
        extends ExternalDataAccessException
    {
        /**
         * Thrown when no sheet name was given and a second sheet with data is found.
         */
        public NoSheetSelectedException(String aFileName)
        {
            super(
                "No sheet selected but multiple sheets found in spreadsheet document '" + aFileName + "'",
                "noSheetSelected",
                aFileName
            );
        }
        
        /**
         * Reports an invalid selection without naming a file.
         */
        public NoSheetSelectedException()
        {
            super(
                "Invalid sheet selection",
                "invalidSelection"
            );
        }
    }
    
    public static class SheetNotFoundException
        extends ExternalDataAccessException
    {
        public SheetNotFoundException(String aFileName, String aSheetName)
        {
            super(
                "Sheet '" + aSheetName + "' not found in spreadsheet document '" + aFileName + "'",
                "sheetNotFound",
                aFileName,
                aSheetName
            );
        }
    }

    public static class SheetIsEmptyException
        extends ExternalDataAccessException
    {
        /**
         * Used when no sheet name was given and no sheet has data; the two-argument form is for a
         * named sheet without data.
         */
        public SheetIsEmptyException(String aFileName)
        {
            super("The only existing sheet in spreadsheet document '" + aFileName + "' contains no valid recipients.",
                "singleSheetIsEmpty",
                aFileName
            );
        }

        public SheetIsEmptyException(String aFileName, String aSheetName)
        {
            super("The sheet '" + aSheetName + "' in spreadsheet document '" + aFileName + "' contains no valid recipients.",
                "selectedSheetIsEmpty",
                aFileName,
                aSheetName
            );
        }
    }
}
