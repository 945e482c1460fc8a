/*
 * Reads parsed upload rows from a one-shot iterator and streams each row into one of two
 * persistent large objects built by PLOCreator, one for accepted rows and one for rejected rows.
 * Accepted rows are rebuilt: ignored columns are dropped, the address column is trimmed, and the
 * kept values are joined again with the configured separator and optional quote character. The
 * results can be read through the getters once split or splitWithMaxPLOSize has completed, and a
 * later call returns at once without reading the iterator again.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.io.PLOCreator;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import java.io.IOException;
import java.util.Vector;

import javax.naming.SizeLimitExceededException;

/**
 * This class splits recipients of a parsed upload into good (i.e. correctly
 * split, having a valid e-mail address and fields of allowed length) and bad
 * ones. This class does not chop duplicate e-mail addresses.
 */
public class ListRecipientsSplitter
{
    /**
     * Rows are pulled from this iterator during performSplit and it is never reset, so a completed
     * split result is kept rather than recomputed.
     */
    private final ExceptionAwareIterator<ParsedRecipientRow> mSourceIterator;
    private final ListHeaders mListHeaders;
    /**
     * Total column count from the headers, ignored columns included; a row with any other number
     * of values is rejected.
     */
    private final int mFieldCount;
    private PersistentLargeObject mGoodRecipients;
    private PersistentLargeObject mBadRecipients;
    private final char mSeparator;
    /**
     * When null, values are written without quoting.
     */
    private final Character mQuote;

    /**
     * The preconditions are checked only by assert statements, so they are enforced only when
     * assertions are enabled.
     */
    public ListRecipientsSplitter( ExceptionAwareIterator<ParsedRecipientRow> sourceIterator, ListHeaders listHeaders, char separator, Character quote )
    {
        this.mSourceIterator = sourceIterator;
        assert this.mSourceIterator != null: "Iterator may not be null";
        assert listHeaders != null: "Headers may not be null";
        this.mFieldCount = listHeaders.getCountOfAllFields();
        this.mListHeaders = listHeaders;
        assert this.mFieldCount > 0: "Field count must be > 0";
        assert listHeaders.getmEMailHeaderIndex() > -1: "EMailHeaderID must be > -1";
        this.mSeparator = separator;
        this.mQuote = quote;
    }

    /**
     * Runs the split with maxSize left at 0 and rethrows a MaxSizeExceededException wrapped in an
     * Error, so callers need not declare it.
     */
    public void split() throws ExceptionAwareIterator.IteratorException, IOException, SizeLimitExceededException, ZXObjectStoreException {
        try {
            performSplit(false);
        }
        catch( PersistentLargeObject.MaxSizeExceededException e) {
            throw new Error(e);
        }
    }

    /** split, but maximum size for each of the generated PLOs is the maximum size possible, regarding MAX_FREE_SPACE_FOR_LIMITED_PLOS*/
    public void splitWithMaxPLOSize() throws ExceptionAwareIterator.IteratorException, IOException, PersistentLargeObject.MaxSizeExceededException, SizeLimitExceededException, ZXObjectStoreException {
        performSplit(true);
    }

    private void performSplit( boolean withMaxPLOSize ) throws ExceptionAwareIterator.IteratorException, IOException, PersistentLargeObject.MaxSizeExceededException, SizeLimitExceededException, ZXObjectStoreException {
        // A run that failed leaves the results null, so the split can be called again after an
        // exception.
        if (this.mBadRecipients != null && this.mGoodRecipients != null) {
            /* this has already been done */
            return;
        }

        long maxSize = 0;
        if (withMaxPLOSize) {
            // The ini value defaults to 25 when absent and is passed to
            // PersistentLargeObject.getPLOMaxSize, which derives the limit used by both creators.
            int sumSizePLOMinimum = LUIMain.sIniValues.getIniInteger(LUIIni.Entry.MAX_FREE_SPACE_FOR_LIMITED_PLOS, 25);
            maxSize = PersistentLargeObject.getPLOMaxSize(sumSizePLOMinimum);
        }

        // try-with-resources closes both creators on every exit, and the PLOs are fetched from
        // them inside the block before they are closed.
        try (
                PLOCreator goodRecipientCreator = new PLOCreator(false, maxSize);
                PLOCreator badRecipientCreator = new PLOCreator(false, maxSize);)
        {
            for (;this.mSourceIterator.hasNext();) {
                ParsedRecipientRow row = this.mSourceIterator.next();
                // A row the parser could not split correctly goes to the bad output unchanged.
                boolean isGood = row.mSplittedCorrectly;
                if (isGood) {
                    Vector<String> parsedValues = new Vector<String>();
                    StringBuilder recipientRawData = new StringBuilder();
                    // Example: with three header fields, a row of two values is bad even if both
                    // values are valid.
                    if (row.mSplittedRow.size() != this.mFieldCount) {
                        isGood = false;
                    }
                    else {
                        // The loop does not stop at the first failure, but once isGood is false
                        // the collected values are discarded.
                        for (int i = 0; i < this.mFieldCount; i++) {
                            HeaderFieldType headerFieldType = this.mListHeaders.getHeaderFieldType(i);
                            if (headerFieldType == HeaderFieldType.EMAIL) {
                                // Address columns are trimmed before MailUtil validates them, and
                                // the trimmed value is the one stored.
                                String address = row.mSplittedRow.elementAt(i).trim();
                                if (!MailUtil.isValidMailAddress(address)) {
                                    isGood = false;
                                }
                                else {
                                    parsedValues.add(address);
                                }
                            }
                            else if (headerFieldType != HeaderFieldType.IGNORED) {
                                String field = row.mSplittedRow.get(i);
                                // ADDITIONAL_MERGE_FIELD columns may have any length, while every
                                // other kept column longer than 255 characters marks the row bad;
                                // for example, a 256-character name rejects the row.
                                if (headerFieldType == HeaderFieldType.ADDITIONAL_MERGE_FIELD || field.length() <= 255) {
                                    parsedValues.add(field);
                                }
                                else {
                                    isGood = false;
                                }
                            }
                        }
                    }
                    if (isGood) {
                        if (!parsedValues.isEmpty()) {
                            boolean first = true;
                            for (String parsedValue : parsedValues) {
                                if (!first) {
                                    recipientRawData.append(this.mSeparator);
                                } else {
                                    first = false;
                                }
                                if (this.mQuote != null) {
                                    recipientRawData.append(this.mQuote);
                                    recipientRawData.append(Util.escapeCSVQuote(parsedValue, this.mQuote.charValue()));
                                    recipientRawData.append(this.mQuote);
                                }
                                else {
                                    recipientRawData.append(parsedValue);
                                }
                            }
                        }
                        // The good row is replaced by a new one holding the rebuilt raw line and
                        // only the kept values, while bad rows are written in their original form.
                        row = new ParsedRecipientRow(recipientRawData.toString(), parsedValues, true);
                    }
                }
                if (isGood) {
                    goodRecipientCreator.write(row);
                }
                else {
                    badRecipientCreator.write(row);
                }
            }
            this.mGoodRecipients = goodRecipientCreator.getPLO();
            this.mBadRecipients = badRecipientCreator.getPLO();
        } catch (IOException | ExceptionAwareIterator.IteratorException | ZXObjectStoreException ex) {
            // Size-limit failures can arrive as the cause of an I/O, iterator or store exception;
            // those two types are unwrapped and rethrown directly, and anything else is rethrown
            // as it was caught.
            Throwable cause = ex.getCause();
            if (cause instanceof PersistentLargeObject.MaxSizeExceededException) {
                throw (PersistentLargeObject.MaxSizeExceededException) cause;
            }
            else if (cause instanceof SizeLimitExceededException) {
                throw (SizeLimitExceededException) cause;
            }
            else
                throw ex;
        }
    }

    public PersistentLargeObject getGood()
    {
        return this.mGoodRecipients;
    }

    public PersistentLargeObject getBad()
    {
        return this.mBadRecipients;
    }

    public long getGoodCount()
    {
        // Returns 0 until a split has completed.
        return (this.mGoodRecipients == null) ? 0 : this.mGoodRecipients.getNestedSize();
    }

    public long getBadCount()
    {
        return (this.mBadRecipients == null) ? 0 : this.mBadRecipients.getNestedSize();
    }
}
