/*
 * Reads an uploaded CSV file in up to two passes to narrow, for each column, the user column types
 * and date formats its values could have. The constructor does all the work. The first pass feeds
 * each accepted row's nonempty values to removeImpossibleDataTypes, which strikes types from a
 * per-column TypeGuessingInfo; afterwards the column with the most valid email addresses alone
 * regains EMAIL. A second pass collects distinct values for columns that could become selection
 * lists and flags poor candidates. Progress, failure and completion go through the given
 * container, and the getters read the results by column index afterwards.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.parser.functions.Age;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.form.UploadColumnType;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.CSVFileParser;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ZSpreadsheetDocumentDetails;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Guesses the possible user column data types of the columns in an uploaded file.
 */
public class UserColumnDataTypeGuesser
    {
    /**
     * Currently never thrown; a missing email address column is reported as an ActionUserInputException instead.
     */
    public static class NoEmailAddressesFoundException extends Exception
        {
        }
    
    /**
     * Also the upper bound of distinct values for a selection list column. Times the selectivity
     * factor it gives the row limit of the second pass: 10 * 1001 = 10010 rows.
     */
    public static final int RECOMMENDED_MAX_SELECTION_LIST_SIZE = 1001;

    private Vector<TypeGuessingInfo> mTypeGuessingInfo = new Vector<TypeGuessingInfo>();
    /**
     * Set when a value fails the ISO-8859-1 check. Such a value is then left out of type narrowing
     * and counts as neither empty nor nonempty.
     */
    private boolean mStandardEncodingProblematic;
    /**
     * Set when no column holds even one valid email address; the constructor then fails the
     * progress container with an input error.
     */
    private boolean mNoValidEmailAddressesFound;
    /**
     * A column's distinct values must repeat on average at least this many times among its
     * nonempty rows for it to be recommended as a selection list.
     */
    private static final int SELECTION_LIST_SELECTIVITY_FACTOR = 10;
    
    public static class TypeGuessingInfo
        {
        /**
         * Starts as all types except EMAIL and only shrinks while rows are read; EMAIL is added
         * back for at most one column.
         */
        private EnumSet<UploadColumnType> mPossibleColumnTypes;

        /**
         * Is only set after the constructor has completed, if we find possible date columns and
         * at least one of the date columns is non-empty.
         */
        private EnumSet<DateFormat> mPossibleDateFormats;
        
        /**
         * Number of valid email addresses in this column. The column with the highest count
         * becomes the only column allowing the EMAIL type.
         */
        private int mCountOfValidEmailAddresses;
        
        /**
         * Counted per accepted row when the value is null or blank after trimming; it gives the
         * nonempty row count used in the selectivity test.
         */
        private int mCountOfEmptyValues;
        /**
         * Incremented only in removeImpossibleDataTypes, which runs after the charset check has
         * passed.
         */
        private int mCountOfNonemptyValues;
        
        /**
         * Set only for columns examined in the second pass, when their distinct values are too
         * many, fewer than 2, or repeat too rarely.
         */
        private boolean mSingleSelectNotRecommendedButCompatible;
        
        /**
         * Collected only for candidate selection list columns - we collect all distinct values and then determine
         * if they could be used for a single select user column.
         */
        private TreeSet<String> mDistinctColumnValues;
        
        private TypeGuessingInfo()
            {
            mPossibleColumnTypes = EnumSet.allOf(UploadColumnType.class);
            mPossibleColumnTypes.remove(UploadColumnType.EMAIL); //will be added again if we find valid email addresses in this column.
            }
        }
    
    /**
     * Candidate date patterns, tried on every nonempty value in declaration order. One value can
     * match several; for example 01/02/2000 matches both slash patterns.
     */
    public enum DateFormat
        {
        MMDDYYYY_SLASH  ("MM/dd/yyyy"),
        YYYYMMDD_MINUS  ("yyyy-MM-dd"),
        DDMMYYYY_DOT    ("dd.MM.yyyy"),
        DDMMYYYY_SLASH  ("dd/MM/yyyy");
        
        public final String mFormatPattern;
        
        DateFormat(String aFormatPattern)
            {
            mFormatPattern = aFormatPattern;
            }
        }
    
    /**
     * All four sets hold lowercase words and are matched against lowercased, trimmed values. Some
     * words appear in more than one set, such as f in both FALSE_VALUES and FEMALE_VALUES, so one
     * column can stay both BOOLEAN and GENDER.
     */
    public static final TreeSet<String> FALSE_VALUES =
            new TreeSet<String>(Arrays.asList("false", "f", "0", "no", "n",
                                              "nein",
                                              "falsch",
                                              "non", "faux",
                                              "nej",
                                              "fel",
                                              "falso", "falsa",
                                              "falsk"));
    public static final TreeSet<String> TRUE_VALUES =
            new TreeSet<String>(Arrays.asList("true", "t", "1", "yes", "y",
                                              "ja",  "j",
                                              "wahr", "w",
                                              "oui", "o", "vrais", "v",
                                              "si", "s",
                                              "vero",
                                              "sann",
                                              "cierto", "cierta", "c",
                                              "x"));
    public static final TreeSet<String> MALE_VALUES =
            new TreeSet<String>(Arrays.asList("male", "m", "man",
                                              "m\u00ef\u00bf\u00bdnnlich", "mann",
                                              "maschile", "uomo", "u"));
    public static final TreeSet<String> FEMALE_VALUES =
            new TreeSet<String>(Arrays.asList("female", "f", "woman", "w",
                                              "weiblich", "frau",
                                              "femminile", "donna", "d"));

    public UserColumnDataTypeGuesser(@NotNull ProgressReporterContainer aProgressReporterContainer, ListContainer aListContainer, CSVFile aCSVFile, int aColumnCount, CacheScope aAdditionalCachingScope)
        {
        try
            {
            // Only the display texts of the country and US state selection lists, taken from the
            // list's subscriber page bundle, keep COUNTRY and US_STATE possible; they are compared
            // case-sensitively.
            final ExPropertyResourceBundle subscriberBundle = HostedUtil.getSubscriberPageBundle(aListContainer);
            final TreeSet<String> countries = PredefinedProfileFieldType.COUNTRY.getSelectionListDisplayTexts(subscriberBundle); 
            final TreeSet<String> usStates = PredefinedProfileFieldType.US_STATE.getSelectionListDisplayTexts(subscriberBundle);
            
            int dataRowsCount = 0;
            Vector<Integer> singleOrMultiSelectColumns = new Vector<Integer>();
            
            // The parser is closed by try-with-resources, and its progress reporter replaces the
            // container's current one so that progress is reported for this pass.
            try (CSVFileParser parser = new CSVFileParser(
                    aCSVFile,
                    aAdditionalCachingScope,
                    "progress.msg.analyzingFileCheckFieldTypes",
                    "progress.msg.rows"))
                {
                ProgressReporter progressReporter = parser.getmProgressReporter();
                aProgressReporterContainer.replaceProgressReporter(progressReporter);
    
                boolean firstRowInFile = true;
                
                // There is one info entry per expected column; rows with another column count are
                // skipped below, so index i always fits.
                for (int i = 0; i < aColumnCount; i++)
                    mTypeGuessingInfo.add(new TypeGuessingInfo());

                while (parser.hasNext())
                    {
                    if (firstRowInFile && aCSVFile.ismHeaderRowInFile())
                        {
                        firstRowInFile = false;
                        continue; // simply don't look at the headers as data - we don't need the headers in the guessing process
                        }
                    
                    ParsedRecipientRow row = parser.next();
                    // Rows that did not split cleanly or have a different column count are not
                    // counted in dataRowsCount and narrow no type.
                    if (!row.mSplittedCorrectly || aColumnCount != row.mSplittedRow.size())
                        continue; //we skip the bad rows
                    
                    dataRowsCount++;
                    for (int i = 0; i < aColumnCount; i++)
                        {
                        final String s = row.mSplittedRow.elementAt(i);
                        
                        try
                            {
                            boolean emptyValue = true; //assume it in the beginning
                            if (s != null)
                                {
                                final String trimmedValue = s.trim();
                                if (!trimmedValue.isEmpty())
                                    {
                                    emptyValue = false;
                
                                    // The charset check runs before narrowing, so a value that
                                    // fails it jumps to the catch blocks and leaves the column's
                                    // types and counts untouched.
                                    if ("ISO-8859-1".equals((aListContainer).getmCharset()))
                                        {
                                        //In the ISO-8859-1 case we check every char to set the mStandardEncodingProblematic flag
                                        HostedUtil.validateStringForCharset(trimmedValue, (aListContainer).getmCharset(), 100);
                                        }
                    
                                    removeImpossibleDataTypes(trimmedValue, i, countries, usStates);
                                    }
                                }
                            
                            if (emptyValue)
                                mTypeGuessingInfo.elementAt(i).mCountOfEmptyValues++;
                            }
                        catch (HostedUtil.ZXValueTooLongException e)
                            {
                            //ignored
                            }
                        catch (HostedUtil.ZXValueNotSupportedInCharsetException e)
                            {
                            mStandardEncodingProblematic = true;
                            }
                        }
                    }
                
                // The comparison is strict: the first column reaching the highest count wins ties,
                // and a count of 0 never wins. Counts of 0, 5 and 5 give EMAIL to the second
                // column only.
                int bestCountOfValidEmailAddresses = 0;
                TypeGuessingInfo bestColumn = null;
                
                for (TypeGuessingInfo info: mTypeGuessingInfo)
                    {
                    if (info.mCountOfValidEmailAddresses > bestCountOfValidEmailAddresses)
                        {
                        bestCountOfValidEmailAddresses = info.mCountOfValidEmailAddresses;
                        bestColumn = info;
                        }
                    }
                if (bestColumn != null)
                    bestColumn.mPossibleColumnTypes.add(UploadColumnType.EMAIL);
                else
                    mNoValidEmailAddressesFound = true;
                
                // Selection-list candidates are columns that did not get EMAIL and lost BOOLEAN,
                // COUNTRY, US_STATE and GENDER. Columns still open to one of those fixed lists are
                // not examined further.
                for (int i = 0; i < aColumnCount; i++)
                    {
                    TypeGuessingInfo info = mTypeGuessingInfo.elementAt(i);
                    if (!info.mPossibleColumnTypes.contains(UploadColumnType.EMAIL))
                        {
                        if (!info.mPossibleColumnTypes.contains(UploadColumnType.BOOLEAN)
                                && !info.mPossibleColumnTypes.contains(UploadColumnType.COUNTRY)
                                && !info.mPossibleColumnTypes.contains(UploadColumnType.US_STATE)
                                && !info.mPossibleColumnTypes.contains(UploadColumnType.GENDER))
                            {
                            singleOrMultiSelectColumns.add(Integer.valueOf(i));
                            }
                        }                       
                    }
                
                //Ok, we've all data now to know if the recent file is suitable for a single select / multi select map

                }
            
            // The second pass re-reads the file only when there is at least one candidate column.
            if (!singleOrMultiSelectColumns.isEmpty())
                {
                final int MAX_ALLOWED_DISTINCT_VALUES = RECOMMENDED_MAX_SELECTION_LIST_SIZE;

                boolean firstRowInFile = true;
                
                try (CSVFileParser parser = new CSVFileParser(
                        aCSVFile,
                        aAdditionalCachingScope,
                        "progress.msg.analyzingFileAdditionalStatistics",
                        "progress.msg.rows"))
                    {
                    ProgressReporter progressReporter = parser.getmProgressReporter();
                    aProgressReporterContainer.replaceProgressReporter(progressReporter);
        
                    int count = 0;
                    while (parser.hasNext())
                        {
                        if (firstRowInFile && aCSVFile.ismHeaderRowInFile())
                            {
                            firstRowInFile = false;
                            continue; // simply don't look at the headers as data - we don't need the headers in the guessing process
                            }
                        
                        ParsedRecipientRow row = parser.next();
                        if (!row.mSplittedCorrectly || aColumnCount != row.mSplittedRow.size())
                            continue; //we skip the bad rows
                        
                        // Raw, untrimmed values are collected, so blank strings and differently
                        // spaced spellings count as separate distinct values.
                        for (int i: singleOrMultiSelectColumns)
                            {
                            TypeGuessingInfo typeGuessingInfo = mTypeGuessingInfo.elementAt(i);
                            
                            final String s = row.mSplittedRow.elementAt(i);
                            try
                                {
                                if ("ISO-8859-1".equals((aListContainer).getmCharset()))
                                    {
                                    //In the ISO-8859-1 case we check every char before collecting the value
                                    HostedUtil.validateStringForCharset(s, (aListContainer).getmCharset(), 100);
                                    }
                                
                                TreeSet<String> distinctColumnValues = typeGuessingInfo.mDistinctColumnValues;
                                if (distinctColumnValues == null)
                                    {
                                    distinctColumnValues = new TreeSet<String>();
                                    typeGuessingInfo.mDistinctColumnValues = distinctColumnValues;
                                    }
                                distinctColumnValues.add(s);
                                }
                            catch (HostedUtil.ZXValueTooLongException | HostedUtil.ZXValueNotSupportedInCharsetException e)
                                {
                                //just ignore
                                }
                            }
                        
                        // count covers accepted rows only. After 10010 of them the pass stops
                        // early and marks its reporter complete, while dataRowsCount still holds
                        // the full total from the first pass.
                        count++;
                        if (count > SELECTION_LIST_SELECTIVITY_FACTOR*MAX_ALLOWED_DISTINCT_VALUES)
                            {
                            progressReporter.setInternalComplete();
                            break;
                            }
                        }

                    for (int i: singleOrMultiSelectColumns)
                        {
                        TypeGuessingInfo typeGuessingInfo = mTypeGuessingInfo.elementAt(i);
                        // Example: 100 nonempty rows with 12 distinct values give 12 * 10 = 120 >
                        // 100, so the column is flagged. With 8 distinct values, 80 <= 100 and it
                        // stays recommended.
                        if (typeGuessingInfo.mDistinctColumnValues.size() > MAX_ALLOWED_DISTINCT_VALUES
                                || typeGuessingInfo.mDistinctColumnValues.size() < 2
                                || typeGuessingInfo.mDistinctColumnValues.size() * SELECTION_LIST_SELECTIVITY_FACTOR > (dataRowsCount - typeGuessingInfo.mCountOfEmptyValues)
                                )
                            {
                            //too many or too few distinct values, or the values repeat too rarely
                            typeGuessingInfo.mSingleSelectNotRecommendedButCompatible = true;
                            }
                        }
                    }
                catch (OutOfMemoryError lError)
                    {
                    // Running out of memory while collecting distinct values drops the single
                    // value suggestion list type for every candidate column. An OutOfMemoryError
                    // in the first pass instead reaches the outer catch and fails the container.
                    for (int i: singleOrMultiSelectColumns)
                        {
                        mTypeGuessingInfo.elementAt(i).mPossibleColumnTypes.remove(UploadColumnType.SINGLE_VALUE_SUGGESTION_LIST);
                        }
                    }
                }
            // This is checked after both passes, so the type results are complete even when the
            // upload is then failed.
            if (isNoValidEmailAddressesFound())
                {
                // No column contains a valid email address - report it as an input error
                final ZSpreadsheetDocumentDetails lSpreadsheetDocumentDetails = aCSVFile.getmSpreadsheetDocumentDetails();
                final String errorKey;
                // The error key depends on the file: no spreadsheet details means a text file, a
                // null sheet name means a single-sheet spreadsheet, and otherwise it is a
                // multi-sheet one.
                if (lSpreadsheetDocumentDetails == null)
                    errorKey = "hosted/upload/include/mapToNewColumns.err.noValidEmailAddressesFoundInTextFile";
                else if (lSpreadsheetDocumentDetails.mSheetName == null)
                    errorKey = "hosted/upload/include/mapToNewColumns.err.noValidEmailAddressesFoundInSingleSheetFile";
                else
                    errorKey = "hosted/upload/include/mapToNewColumns.err.noValidEmailAddressesFoundInMultiSheetFile";
 
                final ActionErrors lErrors = new ActionErrors();
                lErrors.add("errors", new ActionError(errorKey));
                aProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, new ActionUserInputException("hosted.err", lErrors));
                aProgressReporterContainer.fail();
                }
            }
        catch (Throwable e)
            {
            //nur zu sehen / zu melden wenn der Reporter fail()ed
            aProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Unable to guess csv file column data types");
            // Any Throwable, including Errors, is stored with a log message and fails the
            // container. The finally block then finishes the container whether the guessing failed
            // or not.
            aProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
            aProgressReporterContainer.fail();
            }
        finally
            {
            aProgressReporterContainer.finish();
            }
        }
    
    
    private void removeImpossibleDataTypes(String value, int i, TreeSet<String> aEnabledCountries, TreeSet<String> aEnabledUSStates)
        {
        // Called only for trimmed, nonempty values of accepted rows. Each test removes a type as
        // soon as one value contradicts it, and removed types never return, so the surviving types
        // hold for every value checked.
        TypeGuessingInfo columnInfo = mTypeGuessingInfo.elementAt(i);

        columnInfo.mCountOfNonemptyValues++;
        
        // Email addresses are only counted here; whether the column gets EMAIL is decided after
        // the whole first pass.
        if (MailUtil.isValidMailAddress(value))
            columnInfo.mCountOfValidEmailAddresses++;
        
        // Now excluding further possible data types we have not yet excluded.
        final String lowercaseValue = value.toLowerCase();
        // TEXT_ONLY and BOOLEAN are removed together as soon as one value is neither a true nor a
        // false word; for example yes keeps both, while maybe removes both.
        if ((columnInfo.mPossibleColumnTypes.contains(UploadColumnType.TEXT_ONLY) || columnInfo.mPossibleColumnTypes.contains(UploadColumnType.BOOLEAN))&& !isBooleanText(lowercaseValue))
            {
            columnInfo.mPossibleColumnTypes.remove(UploadColumnType.BOOLEAN);
            columnInfo.mPossibleColumnTypes.remove(UploadColumnType.TEXT_ONLY);
            }

        if (columnInfo.mPossibleColumnTypes.contains(UploadColumnType.GENDER) && !isGenderText(lowercaseValue))
            columnInfo.mPossibleColumnTypes.remove(UploadColumnType.GENDER);

        // LONG survives only while every value parses as a signed decimal long, so 12.5, or a
        // number beyond the long range, removes it.
        if (columnInfo.mPossibleColumnTypes.contains(UploadColumnType.LONG))
            {
            try
                {
                Long.parseLong(value);
                }
            catch (NumberFormatException e)
                {
                columnInfo.mPossibleColumnTypes.remove(UploadColumnType.LONG);
                }
            }

        if (columnInfo.mPossibleColumnTypes.contains(UploadColumnType.COUNTRY) && !aEnabledCountries.contains(value))
            columnInfo.mPossibleColumnTypes.remove(UploadColumnType.COUNTRY);

        if (columnInfo.mPossibleColumnTypes.contains(UploadColumnType.US_STATE) && !aEnabledUSStates.contains(value))
            columnInfo.mPossibleColumnTypes.remove(UploadColumnType.US_STATE);

        // Dates are parsed only while BIRTHDAY or DATE is still possible, which skips the parsing
        // for columns already ruled out.
        if (columnInfo.mPossibleColumnTypes.contains(UploadColumnType.BIRTHDAY) || columnInfo.mPossibleColumnTypes.contains(UploadColumnType.DATE))
            {
            EnumSet<DateFormat> possibleDateFormats = null;
            boolean columnContainsDatesWithPlausibleAge = false;
            
            for (DateFormat dateFormat: DateFormat.values())
                {
                GregorianCalendar date = parseDate(dateFormat.mFormatPattern, value);
                if (date != null)
                    {
                    if (possibleDateFormats == null)
                        possibleDateFormats = EnumSet.of(dateFormat);
                    else
                        possibleDateFormats.add(dateFormat);
                 
                    // Age.ageDiff compares the parsed date with the current date in the same time
                    // zone. A result from 1 to 149 on any matching format makes the value a
                    // plausible birthday.
                    int age = Age.ageDiff(date, new GregorianCalendar(date.getTimeZone()));
                    if (age > 0 && age < 150)
                        {
                        columnContainsDatesWithPlausibleAge = true;
                        }

                    }
                }

            // A value matching no pattern rules out both date types and clears the formats. Since
            // both types are then gone, later rows do not set formats again.
            if (possibleDateFormats == null)
                {
                columnInfo.mPossibleColumnTypes.remove(UploadColumnType.BIRTHDAY);
                columnInfo.mPossibleColumnTypes.remove(UploadColumnType.DATE);
                columnInfo.mPossibleDateFormats = null;
                }
            else
                {
                // BIRTHDAY is dropped by the first value whose matching dates all give an
                // implausible age, such as a date in the future.
                if (!columnContainsDatesWithPlausibleAge)
                    columnInfo.mPossibleColumnTypes.remove(UploadColumnType.BIRTHDAY);
                
                // Formats are unioned across values, not intersected, so 01/02/2000 in one row and
                // 2000-01-02 in another leave three formats possible.
                if (columnInfo.mPossibleDateFormats == null)
                    columnInfo.mPossibleDateFormats = possibleDateFormats;
                else
                    columnInfo.mPossibleDateFormats.addAll(possibleDateFormats);
                }
            }
        }
    
    
    public EnumSet<UploadColumnType> getPossibleColumnTypes(int aColumn)
        {
        // Returns the column's live set, not a copy, so changes made by the caller alter the
        // guesser's result.
        return mTypeGuessingInfo.elementAt(aColumn).mPossibleColumnTypes;
        }
    
    public EnumSet<DateFormat> getPossibleDateFormats(int aColumn)
        {
        // Null when no value of the column matched a date pattern, or when a value ruled the date
        // types out.
        return mTypeGuessingInfo.elementAt(aColumn).mPossibleDateFormats;
        }
    
    public boolean isStandardEncodingProblematic()
        {
        return mStandardEncodingProblematic;
        }
    
    public boolean isNoValidEmailAddressesFound()
        {
        return mNoValidEmailAddressesFound;
        }

    public boolean isColumnWithOnlyEmptyValues(int aColumn)
        {
        // Also true when every nonempty value failed the charset check, since those values are not
        // counted.
        return mTypeGuessingInfo.elementAt(aColumn).mCountOfNonemptyValues == 0;
        }

    public boolean isSingleSelectColumnNotRecommendedButCompatible(int aColumn)
        {
        // False for every column not examined in the second pass.
        return mTypeGuessingInfo.elementAt(aColumn).mSingleSelectNotRecommendedButCompatible;
        }
    

    private static GregorianCalendar parseDate(String aFormatPattern, String value)
        {
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(aFormatPattern);
        
        // In STRICT mode, "45" as month number is regarded as invalid.
        // In LENIENT mode, "45" is rolled over to "+1/15" (1+45/12 months).
        simpleDateFormat.setLenient(false);
        Date date = simpleDateFormat.parse(value, pos);
        // Parsing must consume the whole value. Trailing text, as in 01/02/2000x, or a failed
        // parse, which leaves the index at 0, yields null.
        if (pos.getIndex() < value.length())
            return null;
        
        GregorianCalendar calendar = new GregorianCalendar(simpleDateFormat.getTimeZone());
        calendar.setTime(date);

        int year = calendar.get(GregorianCalendar.YEAR);
        // Only years from 1000 to 9999 give a calendar; a two-digit year such as 01/02/99 parses
        // as year 99 and yields null.
        boolean uselessYear = (1000 <= year && year <= 9999);
        
        return uselessYear ? calendar : null;
        }

    public static boolean isBooleanText(String lowercaseAndTrimmedText)
        {
        // Expects text that is already lowercased and trimmed, because the set lookups are
        // case-sensitive.
        return (TRUE_VALUES.contains(lowercaseAndTrimmedText) || FALSE_VALUES.contains(lowercaseAndTrimmedText));
        }

    public static boolean isGenderText(String lowercaseAndTrimmedText)
        {
        return (MALE_VALUES.contains(lowercaseAndTrimmedText) || FEMALE_VALUES.contains(lowercaseAndTrimmedText));
        }
        
    }
