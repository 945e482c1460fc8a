/*
 * Import settings that refer to an existing list importer by its sequence number and keep the
 * first preview row, so that a later import can check whether that importer still fits.
 * verifyCompatibility runs getListImporter, which checks that the importer still exists, is usable
 * and matches the list's user columns. It then runs validateListImporter, which checks the source
 * type and the first row. Any ExternalDataAccessException from either is turned into a ZErrorInfo.
 * The nested exception classes carry the error keys and merge values that end up in that error
 * info.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.ZErrorInfo;

import java.util.Vector;

/** Settings for reusing an existing list importer. */
public class ReusableListImporterSettings
extends HostedDataImportSettingsBase
{
    private static final long serialVersionUID = 332361603757145706L;

    private final String mImporterSeqNo;
    /**
     * The first preview row taken when the settings were created; validateListImporter compares it
     * with the importer's current first preview row.
     */
    private final Vector<String> mFirstPreviewRow;

    /**
     * Takes the source type, the CSV file and the sequence number from the importer, and keeps its
     * first preview row by reference. An empty preview makes Vector.elementAt throw
     * ArrayIndexOutOfBoundsException.
     */
    public ReusableListImporterSettings(
            @NotNull HostedDataImporter pImporter)
    {
        super(pImporter.getmImportSourceType(), pImporter.getmCSVFile());
        mImporterSeqNo = pImporter.getmImporterSeqNo();
        @SuppressWarnings("unchecked")
        Vector<String> firstPreviewRow = (Vector<String>) pImporter.getmPreview().elementAt(0);
        mFirstPreviewRow = firstPreviewRow;
    }

    /**
     * Unlike the importer constructor, this one clones the preview row Vector. The clone is
     * shallow, so the strings themselves are shared.
     */
    public ReusableListImporterSettings(
            @NotNull ReusableListImporterSettings pOther)
    {
        super(pOther.getmImportSourceType(), pOther.getmCSVFile());
        mImporterSeqNo = pOther.mImporterSeqNo;
        @SuppressWarnings("unchecked")
        Vector<String> firstPreviewRowClone = (Vector<String>) pOther.mFirstPreviewRow.clone();
        mFirstPreviewRow = firstPreviewRowClone;
    }

    @NotNull
    public String getImporterSeqNo() {
        return mImporterSeqNo;
    }

    /**
     * A DB source always counts as complete; any other source needs a CSV file whose raw data is
     * already loaded.
     */
    @Override
    public boolean isComplete() {
        if (getmImportSourceType() == ImportSourceType.DB) {
            return true;
        }

        CSVFile csvFile = getmCSVFile();
        return csvFile != null && csvFile.getmRawData() != null;
    }

    /** @throws ImporterIsNoLongerAvailableException if the importer has been deleted, is no longer usable
     *   or the user column definition of the list has changed */
    public static HostedDataImporter getListImporter(
            @NotNull HostedListBase pList,
            @NotNull String pImporterSeqNo)
    throws
    InternalServerException,
    ImporterIsNoLongerAvailableException
    {
        // The checks run in this order, and the first failure decides the error key. For example,
        // a deleted importer gives "listImporterHasBeenDeleted" even if the columns have also
        // changed.
        HostedDataImporter importer = pList.getImporter(pImporterSeqNo);
        if (importer == null) {
            throw new ImporterIsNoLongerAvailableException(
                    "listImporterHasBeenDeleted");
        }
        if (!importer.isUsableForDelivery()) {
            throw new ImporterIsNoLongerAvailableException(
                    "listImporterNoLongerAvailable");
        }
        if (UploadSubscribersForm.isUserColumnDefinitionChanged(importer.getmImportColumnMappings(), pList)) {
            throw new ImporterIsNoLongerAvailableException(
                    "listImporterTargetListHasChanged");
        }

        return importer;
    }

    /** @param pFirstPreviewRow The first preview row; compared by field names if <code>pHeaderRowInFile</code>
     *   is set, otherwise by number of fields
     *   @throws ImporterIsIncompatibleException */
    public static void validateListImporter(
            @NotNull HostedDataImporter pListImporter,
            @NotNull ImportSourceType pImportSourceType,
            @NotNull Vector<String> pFirstPreviewRow,
            boolean pHeaderRowInFile)
    throws
    ImporterIsIncompatibleException,
    ImporterSourceTypeHasChangedException
    {
        // The source type is checked before the rows. The merge value is the importer's own source
        // type.
        if (pImportSourceType != pListImporter.getmImportSourceType()) {
            throw new ImporterSourceTypeHasChangedException(pListImporter.getmImportSourceType());
        }

        VectorBean importerFirstPreviewRow = (VectorBean) pListImporter.getmPreview().elementAt(0);

        // With a header row, the whole row must be equal, and the error shows the importer's field
        // names joined with commas and quotes and HTML-encoded. Without a header, only the field
        // count counts: a 5-field row against an importer row of 4 fails with merge value "4".
        if (pHeaderRowInFile) {
            if (!pFirstPreviewRow.equals(importerFirstPreviewRow)) {
                throw new ImporterIsIncompatibleException(
                        "listImporterIncompatibleFieldNames",
                        Util.encodeHTMLString(Util.collectionToSeparatedList(importerFirstPreviewRow, ',', '"')));
            }
        } else if (pFirstPreviewRow.size() != importerFirstPreviewRow.size()) {
            throw new ImporterIsIncompatibleException(
                    "listImporterIncompatibleFieldCount",
                    String.valueOf(importerFirstPreviewRow.size()));
        }
    }

    /** @throws InternalServerException
     *   @return <code>null</code> if the list importer is still compatible with the recipient definition,
     *   the error info otherwise */
    @Override
    public ZErrorInfo verifyCompatibility(@NotNull HostedListBase pList)
    throws InternalServerException
    {
        // The header flag is false when there is no CSV file. Catching the shared base class turns
        // each of the three nested exception types into a ZErrorInfo, while
        // InternalServerException passes through.
        try {
            HostedDataImporter importer = getListImporter(pList, mImporterSeqNo);
            validateListImporter(
                    importer,
                    getmImportSourceType(),
                    mFirstPreviewRow,
                    getmCSVFile() != null && getmCSVFile().ismHeaderRowInFile());
            return null;
        } catch (ExternalDataAccessException edae) {
            return
                new ZErrorInfo(
                        edae.getErrorKey("app.err"),
                        edae.getMergeValues());
        }
    }

    /**
     * Raised by getListImporter; its error key tells which of the three checks failed.
     */
    public static class ImporterIsNoLongerAvailableException
    extends ExternalDataAccessException
    {
        public ImporterIsNoLongerAvailableException(String pErrorKey) {
            super("The selected list importer is no longer available for the recipient definition.", pErrorKey);
        }
    }

    /**
     * Raised by validateListImporter for a mismatch in field names or field count, with the
     * expected names or count as merge values.
     */
    public static class ImporterIsIncompatibleException
    extends ExternalDataAccessException
    {
        public ImporterIsIncompatibleException(String pErrorKey, String ... pMergeValues) {
            super("The recipient definition is incompatible with the definition of the selected list importer.",
                pErrorKey,
                pMergeValues);
        }
    }

    /**
     * Raised when the requested source type differs from the importer's; the importer's type is
     * the merge value.
     */
    public static class ImporterSourceTypeHasChangedException
    extends ExternalDataAccessException
    {
        public ImporterSourceTypeHasChangedException(@NotNull ImportSourceType pOriginalSourceType) {
            super("The source type of the selected importer has changed.",
                "listImporterSourceTypeHasChanged",
                pOriginalSourceType.toString());
        }
    }
}
