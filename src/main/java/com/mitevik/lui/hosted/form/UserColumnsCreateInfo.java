/*
 * Holds the column mapping for an upload of subscriber data into new user columns.
 * createUploadColumns builds one UploadColumn per file column and must run first, because most
 * methods read mUploadColumns and several of them do not check it for null.
 * createOrRefreshInitialColumnDisplayNames then sets names and labels, and
 * refreshUploadColumnSettings preselects types from a UserColumnDataTypeGuesser.
 * createDBSafeColumnNames and validateColumnMapping prepare and check the result. The column
 * array, the changed flags, the edit buffer and the Unicode choice are state shared across these
 * calls.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.action.upload.UserColumnDataTypeGuesser;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.v06.HeaderFieldsCatalog;
import com.mitevik.lui.recipients.model.it019.Headers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class UserColumnsCreateInfo
{
    /**
     * Chosen at construction; isInitialUpload is true for either enum value and false only when
     * null was passed.
     */
    private final InitialUploadType mInitialUploadType;
    /**
     * The fixed name "EMAIL" is given to the email column by createDBSafeColumnNames and
     * validateColumnMapping. It is also added to the forbidden names, so no other column is given
     * it.
     */
    private final String mFixedEMailColumnName;
    /**
     * Resolved once from the constructor's bundle and later set as the label of the preselected
     * email column in refreshUploadColumnSettings.
     */
    private final String mDefaultEMailColumnDisplayName;

    /**
     * Index i holds the column for file column i; null until createUploadColumns runs.
     */
    private UploadColumn[] mUploadColumns;
    /**
     * Form-level flag only; ismChanged also looks at each column's own flag.
     */
    private boolean mChanged;
    /**
     * Copied from the guesser on every refreshUploadColumnSettings call.
     */
    private boolean mStandardEncodingProblematic;
    /**
     * Tri-state choice where null means undecided; it is exposed as the names of SwitchToUnicode.
     */
    private Boolean mSwitchToUnicode;

    /**
     * String form of the tri-state mSwitchToUnicode, used by the get and set choice methods.
     */
    public enum SwitchToUnicode
    {
        /**
         * No decision made yet
         */
        UNDEFINED,
        YES,
        NO;
    }

    public enum InitialUploadType
    {
        HRL,
        HLL;
    }

    /**
     * Looks up the email label immediately, so the bundle must contain the EMAIL display name key
     * or getString throws MissingResourceException.
     */
    public UserColumnsCreateInfo(
            InitialUploadType pInitialUploadType,
            ResourceBundle pResourceBundle)
    {
        super();
        mInitialUploadType = pInitialUploadType;
        mFixedEMailColumnName = "EMAIL";
        mDefaultEMailColumnDisplayName = pResourceBundle.getString(UploadColumnType.EMAIL.mDisplayNameKey);
    }

    public boolean isInitialUpload()
    {
        return mInitialUploadType == InitialUploadType.HRL
                || mInitialUploadType == InitialUploadType.HLL;
    }

    /**
     * Replaces any existing array, discarding earlier type, name and ignore settings; column i
     * gets index i and the file's i-th column name. An empty vector yields a zero-length array.
     */
    public void createUploadColumns(VectorBean<String> pFileColumns)
    {
        mUploadColumns = new UploadColumn[pFileColumns.size()];

        for (int i = 0; i < mUploadColumns.length; i++)
        {
            mUploadColumns[i] = new UploadColumn(
                    i,
                    pFileColumns.get(i));
        }
    }

    /**
     * The first test row is treated as the header row only when file headers are requested and
     * rows exist. Otherwise every column gets an empty label, which isColumnMappingValid later
     * rejects for any column that is not ignored.
     */
    public void createOrRefreshInitialColumnDisplayNames(
            boolean pUseFileHeaders,
            Vector<VectorBean<String>> pTestFileRows,
            CacheScope pCacheScope)
            throws InternalServerException
    {
        if (pUseFileHeaders && pTestFileRows != null && !pTestFileRows.isEmpty())
        {
            VectorBean<String> headerRow = pTestFileRows.elementAt(0);
            HeaderFieldsCatalog hfc = HeaderFieldsCatalog.get(pCacheScope);

            for (UploadColumn actColumn : mUploadColumns)
            {
                // The header row must have at least as many cells as the highest file column
                // index, or elementAt throws ArrayIndexOutOfBoundsException.
                Headers.HeaderField hf = hfc.getField(headerRow.elementAt(actColumn.mFileColumnIndex));

                if (hf != null)
                {
                    // A header cell that matches a catalog field renames the column to that
                    // field's merge name. Unmatched columns keep their file column name, which
                    // refreshUploadColumnSettings uses later to decide whether to ignore them.
                    actColumn.setmName(hf.mergeFieldName());
                }

                // Runs for matched and unmatched columns alike, so every column gets a default
                // label from its current name.
                actColumn.createDefaultDisplayName();
            }
        }
        else
        {
            // create empty display names
            if (mUploadColumns != null)
            {
                for (UploadColumn actColumn : mUploadColumns)
                {
                    actColumn.setmDisplayName("");
                }
            }
        }
    }

    /**
     * Picks one type per column by a fixed priority: all-empty columns first, then EMAIL, BOOLEAN,
     * GENDER, COUNTRY, US_STATE, single-value list, BIRTHDAY, DATE, LONG and finally STRING.
     * EMAIL, GENDER, COUNTRY, US_STATE and BIRTHDAY go only to the first column in file order that
     * qualifies. For example, if columns 0 and 2 could both be EMAIL, column 0 becomes EMAIL and
     * column 2 becomes STRING.
     */
    public void refreshUploadColumnSettings(
            boolean pDisplayNameMayContainInvalidEMail,
            UserColumnDataTypeGuesser pUserColumnDataTypeGuesser,
            CacheScope pCacheScope)
            throws InternalServerException
    {
        mStandardEncodingProblematic = pUserColumnDataTypeGuesser.isStandardEncodingProblematic();

        HeaderFieldsCatalog hfc = HeaderFieldsCatalog.get(pCacheScope);

        // Records the unique types already given to earlier columns, which drives the fallbacks to
        // STRING or DATE below.
        EnumSet<UploadColumnType> usedColTypes = EnumSet.noneOf(UploadColumnType.class);

        for (int columnIndex = 0; columnIndex < mUploadColumns.length; columnIndex++)
        {
            UploadColumn uc = mUploadColumns[columnIndex];
            EnumSet<UploadColumnType> possibleTypes = pUserColumnDataTypeGuesser.getPossibleColumnTypes(columnIndex);

            // A column with only empty values is ignored and set to STRING, whatever else the
            // guesser allows.
            if (pUserColumnDataTypeGuesser.isColumnWithOnlyEmptyValues(columnIndex))
            {
                uc.setIgnored(true);
                uc.setType(UploadColumnType.STRING);
            }
            else if (possibleTypes.contains(UploadColumnType.EMAIL))
            {
                if (usedColTypes.contains(UploadColumnType.EMAIL))
                {
                    uc.setType(UploadColumnType.STRING);
                }
                else
                {
                    uc.setType(UploadColumnType.EMAIL);
                }

                // Added even when this column fell back to STRING; the set already holds EMAIL
                // then, so nothing changes.
                usedColTypes.add(UploadColumnType.EMAIL);

                // When the caller says labels may hold invalid addresses, the label is replaced
                // only if it parses as a valid address. Otherwise the email column's label is
                // always replaced by the default.
                if (uc.getmType() == UploadColumnType.EMAIL
                        && (!pDisplayNameMayContainInvalidEMail || MailUtil.isValidMailAddress(uc.getmDisplayName())))
                {
                    uc.setmDisplayName(mDefaultEMailColumnDisplayName);
                }
            }
            else if (possibleTypes.contains(UploadColumnType.BOOLEAN))
            {
                uc.setType(UploadColumnType.BOOLEAN);
            }
            else if (possibleTypes.contains(UploadColumnType.GENDER))
            {
                if (usedColTypes.contains(UploadColumnType.GENDER))
                {
                    uc.setType(UploadColumnType.STRING);
                }
                else
                {
                    uc.setType(UploadColumnType.GENDER);
                }

                usedColTypes.add(UploadColumnType.GENDER);
            }
            else if (possibleTypes.contains(UploadColumnType.COUNTRY))
            {
                if (usedColTypes.contains(UploadColumnType.COUNTRY))
                {
                    uc.setType(UploadColumnType.STRING);
                }
                else
                {
                    uc.setType(UploadColumnType.COUNTRY);
                }

                usedColTypes.add(UploadColumnType.COUNTRY);
            }
            else if (possibleTypes.contains(UploadColumnType.US_STATE))
            {
                if (usedColTypes.contains(UploadColumnType.US_STATE))
                {
                    uc.setType(UploadColumnType.STRING);
                }
                else
                {
                    uc.setType(UploadColumnType.US_STATE);
                }

                usedColTypes.add(UploadColumnType.US_STATE);
            }
            else if (possibleTypes.contains(UploadColumnType.SINGLE_VALUE_SUGGESTION_LIST) &&
                    // also consider that there can be string properties which
                    // are highly unlikely to have a single selection field
                    // and are therefore forbidden as singe selection field
                    // even though they would be compatible
                    !pUserColumnDataTypeGuesser.isSingleSelectColumnNotRecommendedButCompatible(columnIndex))
            {
                uc.setType(UploadColumnType.SINGLE_VALUE_SUGGESTION_LIST);
            }
            else
            {
                // Fetched once and shared by the BIRTHDAY and DATE branches.
                EnumSet<UserColumnDataTypeGuesser.DateFormat> compatibleDateFormats =
                        pUserColumnDataTypeGuesser.getPossibleDateFormats(columnIndex);

                if (possibleTypes.contains(UploadColumnType.BIRTHDAY))
                {
                    if (usedColTypes.contains(UploadColumnType.BIRTHDAY))
                    {
                        // A second birthday candidate becomes DATE rather than STRING, keeping its
                        // date format handling.
                        uc.setType(UploadColumnType.DATE);
                    }
                    else
                    {
                        uc.setType(UploadColumnType.BIRTHDAY);
                    }

                    usedColTypes.add(UploadColumnType.BIRTHDAY);
                    // Preselects the first format in the set's iteration order. The guesser must
                    // return a non-empty set whenever BIRTHDAY or DATE is possible, or
                    // iterator().next() throws NoSuchElementException.
                    uc.setmDateFormat(compatibleDateFormats.iterator().next().mFormatPattern);
                    uc.setCompatibleDateFormats(compatibleDateFormats);
                }
                else if (possibleTypes.contains(UploadColumnType.DATE))
                {
                    uc.setType(UploadColumnType.DATE);
                    uc.setmDateFormat(compatibleDateFormats.iterator().next().mFormatPattern);
                    uc.setCompatibleDateFormats(compatibleDateFormats);
                }
                else if (possibleTypes.contains(UploadColumnType.LONG))
                {
                    uc.setType(UploadColumnType.LONG);
                }
                else
                {
                    uc.setType(UploadColumnType.STRING);
                }
            }

            // Initially ignore all non-email columns which do not have
            // a corresponding header field.
            if (uc.getmType() != UploadColumnType.EMAIL)
            {
                // A non-email column whose name matches no header catalog field starts ignored;
                // the user can re-enable it. This includes columns that were not matched in
                // createOrRefreshInitialColumnDisplayNames and kept a file name outside the
                // catalog.
                if (hfc.getField(uc.getmName()) == null)
                {
                    uc.setIgnored(true);
                }
            }

            // STRING is offered for every column, on top of whatever the guesser found possible.
            EnumSet<UploadColumnType> compatibleTypes = EnumSet.of(UploadColumnType.STRING);
            compatibleTypes.addAll(possibleTypes);

            UploadColumnType selectedType = uc.getmType();

            // BIRTHDAY and DATE are offered in both directions, so a column downgraded from
            // BIRTHDAY to DATE can still be switched back.
            if (selectedType == UploadColumnType.BIRTHDAY)
            {
                // override selection to allow DATE as well
                compatibleTypes.add(UploadColumnType.DATE);
            }

            // same as above, but BIRTHDAY is allowed when DATE is selected
            if (selectedType == UploadColumnType.DATE)
            {
                compatibleTypes.add(UploadColumnType.BIRTHDAY);
            }

            if (selectedType == UploadColumnType.BOOLEAN)
            {
                // override selection to allow "Text only" as well
                compatibleTypes.add(UploadColumnType.TEXT_ONLY);
            }

            // Single selection is offered for such string columns, but never
            // preselected; the user has to choose it explicitly.
            if (selectedType == UploadColumnType.STRING &&
                    pUserColumnDataTypeGuesser.isSingleSelectColumnNotRecommendedButCompatible(columnIndex))
            {
                // Mirrors the exclusion in the type chain above: the list type stays selectable
                // here but is not chosen automatically.
                compatibleTypes.add(UploadColumnType.SINGLE_VALUE_SUGGESTION_LIST);
            }

            // Stored per column as the set of types the user may choose from.
            uc.setCompatibleTypes(compatibleTypes);
        }

        // Clears the form flag and every column flag, so the settings chosen here count as the
        // unchanged baseline.
        setmChanged(false);
    }

    public boolean isStandardEncodingProblematic()
    {
        return mStandardEncodingProblematic;
    }

    public boolean isSwitchToUnicodeUndefined()
    {
        return mSwitchToUnicode == null;
    }

    public boolean isSwitchToUnicode()
    {
        // An undecided choice reads as false here.
        return mSwitchToUnicode != null && mSwitchToUnicode;
    }

    public String getSwitchToUnicodeChoice()
    {
        String result;

        // Null maps to UNDEFINED; true and false map to YES and NO.
        if (mSwitchToUnicode == null)
        {
            result = SwitchToUnicode.UNDEFINED.toString();
        }
        else
        {
            result = mSwitchToUnicode ? SwitchToUnicode.YES.toString() : SwitchToUnicode.NO.toString();
        }

        return result;
    }

    public void setSwitchToUnicodeChoice(String pSwitchToUnicodeChoice)
    {
        // Callers are expected to pass one of the three enum names; the switch below maps each
        // name back to null, true or false.
        SwitchToUnicode temp = Util.safeValueOf(SwitchToUnicode.class, pSwitchToUnicodeChoice);
        assert temp != null;

        switch (temp)
        {
        case YES:
            mSwitchToUnicode = true;
            break;
        case NO:
            mSwitchToUnicode = false;
            break;
        case UNDEFINED:
            mSwitchToUnicode = null;
            break;
        }
    }

    /**
     * True if the form flag is set or any single column reports a change.
     */
    public boolean ismChanged()
    {
        boolean result = false;

        if (mChanged)
        {
            result = true;
        }
        else if (mUploadColumns != null)
        {
            for (UploadColumn actColumn : mUploadColumns)
            {
                if (actColumn.ismChanged())
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Propagates the same value to every column, so setting true marks all columns changed as
     * well.
     */
    public void setmChanged(boolean pChanged)
    {
        mChanged = pChanged;

        if (mUploadColumns != null)
        {
            for (UploadColumn actColumn : mUploadColumns)
            {
                actColumn.setmChanged(pChanged);
            }
        }
    }

    public int getColumnCount()
    {
        // Returns 0 before createUploadColumns has run.
        return mUploadColumns == null ? 0 : mUploadColumns.length;
    }

    public int getNotIgnoredColumnCount()
    {
        int result = 0;

        if (mUploadColumns != null)
        {
            for (UploadColumn actColumn : mUploadColumns)
            {
                if (!actColumn.isIgnored())
                {
                    result++;
                }
            }
        }

        return result;
    }

    public UploadColumn getmColumn(int pColNo)
    {
        // Returns the live array entry, so changes to it alter the mapping directly.
        return mUploadColumns[pColNo];
    }

    /**
     * Holds a separate UploadColumn built from the selected column, so the buffer is a different
     * object from the array entry.
     */
    private UploadColumn mColumnEditBuffer;

    public UploadColumn getmColumnEditBuffer()
    {
        return mColumnEditBuffer;
    }

    public void selectColumnForEdit(int pColNo)
    {
        // pColNo must be a valid index into the column array.
        mColumnEditBuffer = new UploadColumn(mUploadColumns[pColNo]);
    }

    /**
     * Reads the maximum column name length from the main database's metadata and gets its reserved
     * words, and forbids the fixed email name on top of them. The email column gets the fixed
     * name; every other column, ignored ones included, builds its own name against these limits.
     * The connection is closed by try-with-resources, and SQLException is wrapped.
     */
    public void createDBSafeColumnNames()
            throws InternalServerException
    {
        try (Connection con = LUIMain.getMainDBConnection())
        {
            int maxColNameLength = con.getMetaData().getMaxColumnNameLength();

            TreeSet<String> forbiddenNames = LUIMain.getMainDBPlugin().getReservedWords();
            forbiddenNames.add(mFixedEMailColumnName);

            for (UploadColumn actColumn : mUploadColumns)
            {
                if (actColumn.getmType() == UploadColumnType.EMAIL)
                {
                    actColumn.setmName(mFixedEMailColumnName);
                }
                else
                {
                    actColumn.createDBSafeColumnName(forbiddenNames, maxColNameLength);
                }
            }
        }
        catch (SQLException e)
        {
            throw new InternalServerException("Unable to create new columns", e);
        }
    }


    /**
     * Checks only columns that are not ignored, for duplicate names, duplicate labels, duplicate
     * unique types and a missing email column. Returns null when nothing is wrong, otherwise
     * errors in that order: names, labels, missing email, duplicate types. Because the collections
     * are sets, three columns labeled "City" produce one duplicate label error.
     */
    public ActionErrors validateColumnMapping(ResourceBundle pMessages)
    {
        // The name is forced before the loop so that the duplicate name check sees the email
        // column as EMAIL.
        UploadColumn uc = getEMailColumn();

        if (uc != null)
        {
            // the email column always gets the fixed column name
            uc.setmName(mFixedEMailColumnName);
        }

        EnumSet<UploadColumnType> seenTypes = EnumSet.noneOf(UploadColumnType.class);
        EnumSet<UploadColumnType> duplicates = EnumSet.noneOf(UploadColumnType.class);

        TreeSet<String> seenDisplayNames = new TreeSet<>();
        TreeSet<String> seenNames = new TreeSet<>();

        TreeSet<String> duplicateDisplayNames = new TreeSet<>();
        TreeSet<String> duplicateNames = new TreeSet<>();

        for (UploadColumn uc1 : mUploadColumns)
        {
            if (!uc1.isIgnored())
            {
                UploadColumnType type = uc1.getmType();

                // Only EMAIL and types with a predefined field type must be unique; plain types
                // such as STRING may appear on many columns.
                if (type == UploadColumnType.EMAIL || type.mPredefinedType != null)
                {
                    if (seenTypes.contains(type))
                    {
                        duplicates.add(type);
                    }
                    else
                    {
                        seenTypes.add(type);
                    }
                }

                String label = uc1.getmDisplayName();

                if (seenDisplayNames.contains(label))
                {
                    duplicateDisplayNames.add(label);
                }
                else
                {
                    seenDisplayNames.add(label);
                }

                String name = uc1.getmName();

                if (seenNames.contains(name))
                {
                    duplicateNames.add(name);
                }
                else
                {
                    seenNames.add(name);
                }
            }
        }

        ActionErrors result = null;

        if (!duplicateNames.isEmpty())
        {
            result = new ActionErrors();

            for (String duplicateName : duplicateNames)
            {
                result.add(
                        "errors",
                        new ActionError("hosted/upload/include/mapToNewColumns.err.duplicateFieldName",
                                duplicateName));
            }
        }

        if (!duplicateDisplayNames.isEmpty())
        {
            if (result == null)
            {
                result = new ActionErrors();
            }

            for (String duplicateDisplayName : duplicateDisplayNames)
            {
                result.add(
                        "errors",
                        new ActionError("hosted/upload/include/mapToNewColumns.err.duplicateFieldLabel",
                                duplicateDisplayName));
            }
        }

        // Uses pMessages for the email label, which need not be the bundle given to the
        // constructor.
        if (!seenTypes.contains(UploadColumnType.EMAIL))
        {
            if (result == null)
            {
                result = new ActionErrors();
            }

            result.add(
                    "errors",
                    new ActionError("hosted/upload/include/mapToNewColumns.err.emailColumnMissing",
                            pMessages.getString(UploadColumnType.EMAIL.mDisplayNameKey)));
        }

        for (UploadColumnType duplicate : duplicates)
        {
            if (result == null)
            {
                result = new ActionErrors();
            }

            result.add(
                    "errors",
                    new ActionError("hosted/upload/include/mapToNewColumns.err.duplicatePredefinedFieldType",
                            pMessages.getString(duplicate.mDisplayNameKey)));
        }

        return result;
    }

    /**
     * Performs a check for date columns where the user should be presented
     * a dialog for choosing the correct date format.
     * @return <code>true</code> if and only if there is at least one not ignored
     *   date column which has no known compatible date patterns or is compatible
     *   to more than one date pattern.
     */
    public boolean hasDateColumnsRequiringUserChoice()
    {
        if (mUploadColumns != null)
        {
            for (UploadColumn actColumn : mUploadColumns)
            {
                // Date columns with no known formats or with several candidates need the user to
                // pick one; exactly one format counts as settled.
                if (!actColumn.isIgnored() &&
                        actColumn.getmType() != null &&
                        actColumn.getmType().isDate() &&
                        (actColumn.getCompatibleDateFormats() == null || actColumn.getCompatibleDateFormats().size() > 1))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasBooleanColumn()
    {
        if (mUploadColumns != null)
        {
            for (UploadColumn actColumn : mUploadColumns)
            {
                // Ignored columns and columns with no type do not count.
                if (!actColumn.isIgnored() &&
                        actColumn.getmType() != null &&
                        actColumn.getmType().isBoolean())
                {
                    return true;
                }
            }
        }

        return false;
    }

    public UploadColumn getEMailColumn()
    {
        // Returns the first email column that is not ignored, or null when there is none.
        return getFirstColumnOfType(UploadColumnType.EMAIL);
    }

    private UploadColumn getFirstColumnOfType(UploadColumnType pType)
    {
        if (mUploadColumns != null)
        {
            for (UploadColumn actColumn : mUploadColumns)
            {
                if (!actColumn.isIgnored() && actColumn.getmType() == pType)
                {
                    return actColumn;
                }
            }
        }

        return null;
    }

    /**
     * Returns <code>true</code> if the column is completely mapped,
     * so the user will not be presented again the dialog for gather missing
     * mapping details.
     */
    public boolean isMappingDetailsComplete(
            UploadSubscribersForm pUSubForm,
            UploadColumn pU)
    {
        boolean result;

        // pU must have a type, or switching on null throws NullPointerException. The two callers
        // below check hasUndefinedColumnTypes first.
        switch (pU.getmType())
        {
        case DATE:
        case BIRTHDAY:
            // A date column is complete once a non-empty format pattern is set.
            result = !pU.getmDateFormat().isEmpty();
            break;

        case BOOLEAN:
        case TEXT_ONLY:
            // By default treat the column mapping incomplete.
            // It is only then considered complete, if the boolean
            // value mapping is valid.
            result = false;

            // Finds the form's entry for this file column by its index and checks that entry's
            // boolean value mapping. pUSubForm is therefore required only for BOOLEAN and
            // TEXT_ONLY columns.
            if (pUSubForm.isBooleanValueMappingValid(pUSubForm.getmFileColumns(pU.mFileColumnIndex).getmBooleanValueMapping()))
            {
                result = true;
            }
            break;

        default:
            result = true;
            break;
        }

        return result;
    }

    /**
     * @return <code>true</code> if there is no column mapping defined or if there is
     *  at least one not ignored column with no column type selected
     */
    public boolean hasUndefinedColumnTypes()
    {
        // No column array at all counts as undefined.
        if (mUploadColumns == null)
        {
            return true;
        }

        for (UploadColumn actColumn : mUploadColumns)
        {
            if (!actColumn.isIgnored() && actColumn.getmType() == null)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * @return <code>true</code> iff all column data types are selected and each DATE or
     *  BIRTHDAY column is complete in the sense that
     *  {@link #isMappingDetailsComplete(UploadSubscribersForm, UploadColumn)} returns <code>true</code>
     */
    public boolean areDateFormatsComplete()
    {
        // This check also guarantees that getmType() is non-null in the loop below.
        if (hasUndefinedColumnTypes())
        {
            return false;
        }

        for (UploadColumn actColumn : mUploadColumns)
        {
            if (!actColumn.isIgnored() && actColumn.getmType().isDate())
            {
                // Passing a null form is possible because only date columns reach this call, and
                // the date branch never reads the form.
                if (!isMappingDetailsComplete(null, actColumn))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * @return <code>true</code> iff all column data types are selected and each boolean
     *  column is complete in the sense that
     *  {@link #isMappingDetailsComplete(UploadSubscribersForm, UploadColumn)} returns <code>true</code>
     */
    public boolean areBooleanMappingsComplete(@NotNull UploadSubscribersForm pUSubForm)
    {
        // Same guard as in areDateFormatsComplete, so isBoolean() is never called on a null type.
        if (hasUndefinedColumnTypes())
        {
            return false;
        }

        for (UploadColumn actColumn : mUploadColumns)
        {
            if (!actColumn.isIgnored() && actColumn.getmType().isBoolean())
            {
                // Here the form must be non-null, since boolean columns look up their value
                // mapping in it.
                if (!isMappingDetailsComplete(pUSubForm, actColumn))
                {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isColumnMappingValid()
    {
        if (mUploadColumns == null)
        {
            return false;
        }

        // every not ignored column needs a display name
        for (UploadColumn actColumn : mUploadColumns)
        {
            // An empty label fails validation; createOrRefreshInitialColumnDisplayNames sets empty
            // labels when file headers are not used.
            if (!actColumn.isIgnored() && actColumn.getmDisplayName().isEmpty())
            {
                return false;
            }
        }

        return true;
    }
}
