package com.mitevik.lui.model;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.ZSpreadsheetDocumentDetails;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Holds information about a spreadsheet document sheet.
 */
public class SpreadsheetDocumentSheetInfo {
    private CSVFile mCSVFile;

    private Vector<VectorBean<String>> mPreview;
    private int mRecipientCount;

    /**
     * Throws EmptySheetException when the sheet has no stored large object. An IOException while
     * fetching it is wrapped in an InternalServerException.
     */
    public SpreadsheetDocumentSheetInfo(SpreadsheetDocumentSheet<?, ?, ?, ?> pSheet, boolean pPreviewOnly, Date pDate)
            throws ExternalDataAccessException, InternalServerException, EmptySheetException {
        PersistentLargeObject plo;
        try {
            plo = pSheet.getPLO();
        } catch (IOException e) {
            throw new InternalServerException("Error preparing sheet info", e);
        }
        if (plo == null) {
            throw new EmptySheetException();
        }

        // In preview-only mode the CSV file gets neither the large object nor the date; both are
        // passed as null.
        mCSVFile = new CSVFile(pPreviewOnly ? null : plo, pSheet.getFilename(), new ZSpreadsheetDocumentDetails(pSheet.getDocumentType(), pSheet.getName()), pPreviewOnly ? null : pDate, "UTF-8", ',', '"', false, true, true, pPreviewOnly, null);

        // The preview is always read from plo, even in preview-only mode, where mCSVFile does not
        // hold it.
        mPreview = mCSVFile.createPreview(plo);
        mRecipientCount = pSheet.getRecipientCount();
    }

    /**
     * Returns CSV file details.
     */
    public CSVFile getmCSVFile() {
        return mCSVFile;
    }

    /**
     * Returns sheet name.
     */
    public String getmSheetName() {
        return mCSVFile.getmSpreadsheetDocumentDetails().mSheetName;
    }

    /**
     * Returns recipient preview.
     */
    public Vector<VectorBean<String>> getmPreview() {
        return mPreview;
    }

    /**
     * Returns true in case this SpreadsheetDocumentSheetInfo is empty (meaning doesn't have any recipients).
     *
     * @return true in case this SpreadsheetDocumentSheetInfo is empty (meaning doesn't have any recipients).
     */
    public boolean isEmpty() {
        // A zero or negative count both count as empty.
        return mRecipientCount <= 0;
    }

    /**
     * Returns the number of recipients of this spreadsheet document sheet that are not displayed for preview.
     *
     * @return the number of recipients of this spreadsheet document sheet that are not displayed for preview.
     */
    public int getRemainingRecipientsCount() {
        // Clamped at zero. For example, 3 recipients with 10 preview rows gives 0, not -7.
        return Math.max(0, mRecipientCount - mPreview.size());
    }

    public static class EmptySheetException extends Exception {
    }
}
