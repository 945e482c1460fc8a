/*
 * Fetches a mail job's bounce log from LISTSERV over the user's bounce connection and turns it
 * into counts per bounce reason, a list of hard-bounced addresses after a given second, a stored
 * copy of the raw log, or filtered rows written to a consumer. Each request sends a GET ...
 * CHANGELOG command, built from getBounceJobID and the client password, and then reads an int
 * length followed by that many bytes. The line-based paths buffer the reply in
 * BufferedBounceDataReader and check every line with processLine. The byte-based paths wrap the
 * reply in BouncedAddressFilterInputStream, which caps the length and strips each row's timestamp
 * and bounce word; copyBounceDataFromStreamToConsumer then splits each row into address, error
 * type and reason.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.BounceInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobExportOriginInfo;
import com.mitevik.lui.model.it019.User;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one user's bounce connection settings and can serve any number of requests; each request
 * opens its own socket through mBounceConnection and closes it before returning.
 */
public class BounceProcessor {

    /**
     * Supplies the connection info whose client password is put into every command, and the cache
     * scope used when a missing CHANGELOG file is reported.
     */
    protected UserHubSettings mUserHubSettings;
    private ListservConnection mBounceConnection;

    /**
     * A row starts with a 14-character timestamp and one blank, so the bounce word always begins
     * at index 15.
     */
    private static final int LENGTH_OF_TIMESTAMP_ROW_PREFIX = 15;
    /**
     * 15 + 10 = 25, the index of the blank that follows SOFTBOUNCE; after BOUNCE that blank sits
     * at 21.
     */
    private static final int LENGTH_OF_TIMESTAMP_ROW_PREFIX_PLUS_SOFTBOUNCE_TEXT = LENGTH_OF_TIMESTAMP_ROW_PREFIX + "SOFTBOUNCE".length();

    /**
     * Replies up to and including this many bytes are read into a byte array; larger ones go to a
     * temp file.
     */
    private static final int MAX_BOUNCE_BYTES_IN_MEMORY = 2 * 1024 * 1024; // returning more than 2 MB worth of bounce info will result in us storing the results in a temp file
    private static final int MAX_ROWS_IN_LSV_ERRORMSG = 100;

    /**
     * When set, getProcessor returns the factory's processor for every caller, because the field
     * is static.
     */
    protected static BounceProcessorTestFactory sUnitTestFactory;

    public static interface BounceProcessorTestFactory {

        public BounceProcessor getMockBounceProcessor(User pUser);
    }

    /**
     * Returns a new processor for the user unless a test factory is installed, in which case the
     * factory decides what is returned.
     */
    public static BounceProcessor getProcessor(@NotNull User pUser) {

        if (sUnitTestFactory == null) {

            return new BounceProcessor(pUser);
        } else {

            return sUnitTestFactory.getMockBounceProcessor(pUser);
        }
    }

    /**
     * Only derives settings and the BOUNCE-type connection from the user; the commands are built
     * later, in each request method.
     */
    protected BounceProcessor(@NotNull User pUser) {

        mUserHubSettings = new UserHubSettings(pUser);
        mBounceConnection = new ListservConnection(mUserHubSettings.getmBounceConnectionInfo(), ListservConnection.ConnectionType.BOUNCE);
    }

    /**
     * Reads bounce info from LSV and calculates the number of hard bounces and
     * soft bounces in the different categories. Each address is counted once.
     *
     * @param pJob the job to read bounce data for
     * @param pHbRegTable if not null, every hard bounced address is registered
     * here
     * @return hard and soft bounce counts per bounce reason
     * @throws ListservConnection.ListservIOException
     * @throws ListservConnection.NoListservDefinedException
     * @throws NoBouncesFoundException
     * @throws UnableToParseBounceDataException
     * @throws InternalServerException
     */
    public BounceInfo countBounces(MailJob pJob, HardBounceProcessorForDeliveryStatsTable pHbRegTable) throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, NoBouncesFoundException, UnableToParseBounceDataException, SQLException, InternalServerException {

        // Asks for the columns with BOUNCE or SOFTBOUNCE as the second word, so hard and soft rows
        // arrive together and are told apart by where the blank after that word falls.
        String lLsvCmd = "GET NOLIST-" + getBounceJobID(pJob) + " CHANGELOG (MSG COL(W2 BOUNCE W2 SOFTBOUNCE) PW=" + mUserHubSettings.getmBounceConnectionInfo().mClientPassword;

        // The reader has already pulled the whole reply off the socket; closing it drops the
        // buffer and deletes any temp file.
        try (BufferedBounceDataReader lReader = new BufferedBounceDataReader(lLsvCmd)) {
            BounceInfo.CountArray lBounceCountArray = new BounceInfo.CountArray();
            // Holds upper-cased addresses, so the same address in different case is counted only
            // once.
            TreeSet<String> lMailaddressesOfBouncesAlreadyProcessed = new TreeSet<String>();
            String lLine;

            // processLine throws on a LISTSERV error reply, so the counts are only returned when
            // every line is a data row or empty.
            while ((lLine = processLine(lReader)) != null) {

                // The search starts after the timestamp prefix, so the first blank found is the
                // one that ends the bounce word; an empty or short row finds none and is skipped.
                int lIndexOfFirstBlank = lLine.indexOf(' ', LENGTH_OF_TIMESTAMP_ROW_PREFIX);
                if (lIndexOfFirstBlank > -1) {
                    int lIndexOfSecondBlank = lLine.indexOf(' ', lIndexOfFirstBlank + 1);
                    if (lIndexOfSecondBlank > -1) {
                        // Upper-casing happens before both the duplicate check and the
                        // registration in pHbRegTable, so both see the same spelling.
                        String lMailAddrOfCurrentBounce = lLine.substring(lIndexOfFirstBlank + 1, lIndexOfSecondBlank).toUpperCase();

                        if (!lMailaddressesOfBouncesAlreadyProcessed.contains(lMailAddrOfCurrentBounce)) {

                            // only the first bounce of an address is counted
                            lMailaddressesOfBouncesAlreadyProcessed.add(lMailAddrOfCurrentBounce);

                            // the word before the address is either BOUNCE or the longer SOFTBOUNCE
                            boolean lIsHardBounce = (lIndexOfFirstBlank < LENGTH_OF_TIMESTAMP_ROW_PREFIX_PLUS_SOFTBOUNCE_TEXT);

                            if (lIsHardBounce && pHbRegTable != null) {
                                pHbRegTable.registerHardBounceForAddress(lMailAddrOfCurrentBounce);
                            }

                            // The reason code is the third character after the blank that ends the
                            // address: with " 5.1.1" following the address, the character at +3 is
                            // '1' and the code becomes 1.
                            int lBounceCode = lIndexOfSecondBlank + 3;
                            if (lBounceCode < lLine.length()) {
                                lBounceCode = lLine.charAt(lBounceCode) - '0';
                            } else {
                                lBounceCode = BounceInfo.BounceReason.REASON_UNKNOWN.mCode;
                            }

                            // A character that is not a digit in range, for example 'x' giving 72,
                            // is counted under REASON_UNKNOWN.
                            if (lBounceCode < 0 || lBounceCode >= BounceInfo.BounceReason.values().length) {
                                lBounceCode = BounceInfo.BounceReason.REASON_UNKNOWN.mCode;
                            }

                            if (lIsHardBounce) {
                                lBounceCountArray.mHardBounceCount[lBounceCode]++;
                            } else {
                                lBounceCountArray.mSoftBounceCount[lBounceCode]++;
                            }
                        }
                    }
                }
            }// end while readline
            return new BounceInfo(lBounceCountArray);
        } catch (IOException e) {
            // Read failures from the buffered reader, and socket failures while it was being
            // built, are re-thrown together with the connection info.
            throw new ListservConnection.ListservIOException("Unable to read bounce data", mUserHubSettings.getmBounceConnectionInfo(), e);
        }
    }

    /**
     * Reads the next trimmed line. A non-empty line that does not start with a
     * digit is taken as an error message from LISTSERV: up to
     * MAX_ROWS_IN_LSV_ERRORMSG further lines are appended to it and it is
     * thrown as an exception.
     *
     * @param pReader
     * @return the next line, or null at the end of the data
     * @throws IOException
     * @throws NoBouncesFoundException
     * @throws UnableToParseBounceDataException
     */
    private String processLine(BufferedBounceDataReader pReader) throws IOException, NoBouncesFoundException, UnableToParseBounceDataException {

        // Lines are decoded as ISO 8859-1 by the reader, so every byte maps to one character.
        String lLine = pReader.readLine();

        if (lLine == null) {

            return null;
        } else {

            lLine = lLine.trim();
        }

        // Empty lines pass through so that the callers skip them; any line starting with a digit
        // counts as a data row.
        if (lLine.isEmpty() || lLine.charAt(0) >= '0' && lLine.charAt(0) <= '9') {

            return lLine;
        } else {

            String lTemp;

            StringBuilder lErrorBuf = new StringBuilder(lLine);

            // Any line that starts with something other than a digit ends reading: at most 100
            // more lines are collected, and the rest of the reply is left unread.
            for (int i = 0; i < MAX_ROWS_IN_LSV_ERRORMSG; i++) {

                lTemp = pReader.readLine();

                if (lTemp == null) {

                    break;
                } else {

                    lErrorBuf.append("\r\n");
                    lErrorBuf.append(lTemp);
                }
            }

            String lErrorMsg = lErrorBuf.toString();

            // The two known "nothing to report" replies become NoBouncesFoundException, which
            // callers can tell apart from a reply that cannot be parsed.
            if (errorMessageReportsNoBouncesFound(lErrorMsg)) {

                throw new NoBouncesFoundException();
            } else {

                throw new UnableToParseBounceDataException(lErrorMsg);
            }
        }
    }

    /**
     * Reads the hard bounced addresses of the given job from the given second
     * on.
     *
     * @param pJob The job to read bounce data for
     * @param pCurrentSecond Only the bounce data from the given second and
     * later is read.
     * @return ZBouncedAddressesResult with the bounced addresses, along with
     * the timestamp of the latest bounce read in.
     * @throws ListservConnection.ListservIOException
     * @throws ListservConnection.NoListservDefinedException
     * @throws NoBouncesFoundException
     * @throws UnableToParseBounceDataException
     * @throws InternalServerException
     */
    public ZBouncedAddressesResult getHardBouncedAddressesSince(MailJob pJob, String pCurrentSecond) throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, NoBouncesFoundException, UnableToParseBounceDataException, SQLException, InternalServerException {

        // pCurrentSecond is put into the column filter unchanged, so it must use the same form as
        // the 14-character row timestamps.
        String lLsvCmd = "GET NOLIST-" + getBounceJobID(pJob) + " CHANGELOG (MSG COL(1-14 " + pCurrentSecond + "- W2 BOUNCE) PW=" + mUserHubSettings.getmBounceConnectionInfo().mClientPassword;

        try (BufferedBounceDataReader lReader = new BufferedBounceDataReader(lLsvCmd)) {

            // Every parsed row adds its address as it appears in the row, without upper-casing, so
            // an address that bounced more than once is listed more than once.
            Vector<String> lMailaddressesOfBouncesAlreadyProcessed = new Vector<String>();
            String lLine;

            // We default to the current second in case we don't see any bounce
            // data, however if we do, we always update with the latest time
            // instead.
            String lLatestTimestamp = pCurrentSecond;

            // Lines are parsed the same way as in countBounces, but the reason code is not read.
            while ((lLine = processLine(lReader)) != null) {
                int lIndexOfFirstBlank = lLine.indexOf(' ', LENGTH_OF_TIMESTAMP_ROW_PREFIX);

                if (lIndexOfFirstBlank > -1) {

                    int lIndexOfSecondBlank = lLine.indexOf(' ', lIndexOfFirstBlank + 1);

                    if (lIndexOfSecondBlank > -1) {

                        String lMailAddrOfCurrentBounce = lLine.substring(lIndexOfFirstBlank + 1, lIndexOfSecondBlank);

                        lMailaddressesOfBouncesAlreadyProcessed.add(lMailAddrOfCurrentBounce);

                        // The value is replaced only when the row's timestamp differs, so it ends
                        // as the timestamp of the last parsed row, or pCurrentSecond if no row was
                        // parsed.
                        if (!lLine.startsWith(lLatestTimestamp)) {

                            // Takes the first 14 characters, which is the timestamp without its
                            // trailing blank.
                            lLatestTimestamp = lLine.substring(0, LENGTH_OF_TIMESTAMP_ROW_PREFIX - 1);
                        }
                    }
                }
            }// end while readline

            return new ZBouncedAddressesResult(lMailaddressesOfBouncesAlreadyProcessed, lLatestTimestamp);
        } catch (IOException e) {
            throw new ListservConnection.ListservIOException("Unable to read bounce data", mUserHubSettings.getmBounceConnectionInfo(), e);
        }
    }

    /**
     * Downloads the bounce data of the given job into a persistent large
     * object.
     *
     * @param pJob The job to read bounce data for
     * @return PersistentLargeObject containing the bounce data.
     * @throws ListservConnection.ListservIOException
     * @throws ListservConnection.NoListservDefinedException
     */
    public PersistentLargeObject getBounceData(MailJob pJob) throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException {

        // Same command as countBounces, so the stored data can later be filtered by the
        // PersistentLargeObject overload of writeBouncedAddressesToConsumer.
        String lLsvCmd = "GET NOLIST-" + getBounceJobID(pJob) + " CHANGELOG (MSG COL(W2 BOUNCE W2 SOFTBOUNCE) PW=" + mUserHubSettings.getmBounceConnectionInfo().mClientPassword;

        // The command is encoded as ISO 8859-1, the same as in every other request here.
        try (ListservConnection.ListservSocket lSocket = mBounceConnection.getTCPGUISocket(lLsvCmd.getBytes("ISO8859_1"), false, 0)) {

            try (InputStream lIn = lSocket.getInputStream()) {
                // The reply starts with an int that gives the number of data bytes that follow.
                int lLength = ListservConnection.readInt(lIn);
                // With a skip of 0 the filter never enters its skip loop, so it only stops at
                // lLength bytes; rows are stored whole, timestamp included, and no digit check is
                // made.
                InputStream lProcessedIn = new BouncedAddressFilterInputStream(lIn, lLength, 0, false);

                // The object is built while the socket is still open, so the whole reply is
                // consumed before the socket closes.
                PersistentLargeObject lPersistentBounceData = new PersistentLargeObject(lProcessedIn);

                return lPersistentBounceData;
            }
        } catch (IOException | ZXObjectStoreException e) {

            LUIMain.sLogger.log("Error when trying to download bounced addresses list for " + pJob.getmID() + ": " + e);

            throw new ListservConnection.ListservIOException("Unable to read bounce data", mUserHubSettings.getmBounceConnectionInfo(), e);
        }
    }

    /**
     * Both checks run on text whose runs of whitespace are reduced to single spaces, so the CRLF
     * added between error lines cannot break the match.
     */
    private boolean errorMessageReportsNoBouncesFound(String pErrorMsg) {

        Pattern lWhiteSpacePattern = Pattern.compile("\\s+");
        Matcher lWhiteSpaceMatcher = lWhiteSpacePattern.matcher(pErrorMsg);
        String lNoWhiteSpace = lWhiteSpaceMatcher.replaceAll(" ");

        // Matches either a message that starts with File " and ends with the sentence about the
        // missing physical file, or any message that starts with No matching records.
        return lNoWhiteSpace.startsWith("File \"") && lNoWhiteSpace.endsWith("\" is registered in LISTSERV's file catalog, but the physical file is not present.") || lNoWhiteSpace.startsWith("No matching records");
    }

    /**
     * Reads the bounce data of the given job from LISTSERV and writes the
     * bounces of the selected error types to the given consumer.
     *
     * @param pDataConsumer
     * @param pJob
     * @param pErrorTypesToIncludeInResult
     * @throws ListservConnection.ListservIOException
     * @throws ListservConnection.NoListservDefinedException
     * @throws NoBouncesFoundException
     */
    public void writeBouncedAddressesToConsumer(BounceDataConsumer pDataConsumer, MailJob pJob, boolean[] pErrorTypesToIncludeInResult) throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, NoBouncesFoundException {

        // Rows are streamed straight from the socket without buffering, so the consumer receives
        // them while the reply is still arriving.
        String lLsvCmd = "GET NOLIST-" + getBounceJobID(pJob) + " CHANGELOG (MSG COL(W2 BOUNCE W2 SOFTBOUNCE) PW=" + mUserHubSettings.getmBounceConnectionInfo().mClientPassword;

        try (ListservConnection.ListservSocket lSocket = mBounceConnection.getTCPGUISocket(lLsvCmd.getBytes("ISO8859_1"), false, 0)) {

            try (InputStream lIn = lSocket.getInputStream()) {
                int lLength = ListservConnection.readInt(lIn);

                // Skipping 15 bytes and then the next word hands the copy loop rows that start at
                // the address.
                try (BouncedAddressFilterInputStream lProcessedIn = new BouncedAddressFilterInputStream(lIn, lLength, LENGTH_OF_TIMESTAMP_ROW_PREFIX, true)) {

                    copyBounceDataFromStreamToConsumer(lProcessedIn, pErrorTypesToIncludeInResult, pDataConsumer);
                }
            }
        } catch (IOException | InternalServerException e) {

            // Consumer write failures and unrecognised LISTSERV errors are both reported as a
            // ListservIOException for this job.
            throw new ListservConnection.ListservIOException("Unable to write bounce data for job " + pJob.getmID() + " to stream", mUserHubSettings.getmBounceConnectionInfo(), e);
        }
    }

    /**
     * Reads bounce data stored in a persistent large object and writes the
     * bounces of the selected error types to the given consumer.
     *
     * @param pDataConsumer
     * @param pPersistentBounceData
     * @param pErrorTypesToIncludeInResult
     * @throws IOException
     * @throws NoBouncesFoundException
     * @throws InternalServerException
     * @throws com.mitevik.lib.io.ZXObjectStoreException
     */
    public void writeBouncedAddressesToConsumer(BounceDataConsumer pDataConsumer, PersistentLargeObject pPersistentBounceData, boolean[] pErrorTypesToIncludeInResult) throws IOException, NoBouncesFoundException, InternalServerException, ZXObjectStoreException {
        // Reads the bytes stored by getBounceData, which still contain the timestamps, so they
        // pass through the same filter settings as the live stream.
        try (InputStream lIn = pPersistentBounceData.getInputStream()) {

            // The size is cast to int, which is the type of the filter's byte limit.
            copyBounceDataFromStreamToConsumer(new BouncedAddressFilterInputStream(lIn, (int) pPersistentBounceData.getSize(), LENGTH_OF_TIMESTAMP_ROW_PREFIX, true), pErrorTypesToIncludeInResult, pDataConsumer);
        }
    }

    /**
     * Collects one row at a time into a buffer and, at each '\n', splits it at its first two
     * blanks and passes the pieces to the consumer when the row's error type is selected.
     */
    private void copyBounceDataFromStreamToConsumer(InputStream pIn, boolean[] pErrorTypesToIncludeInResult, BounceDataConsumer pDataConsumer) throws NoBouncesFoundException, IOException, InternalServerException {

        int lRowEnd = -1;
        int lCurrentByte;

        try {

            // Rows are capped at 20 KiB; bytes past that are dropped, but the row is still handled
            // when its '\n' arrives.
            byte[] lRowData = new byte[20 * 1024];

            while ((lCurrentByte = pIn.read()) != -1) {

                // lRowEnd is the index of the last stored byte, with -1 meaning the row is empty.
                if (lRowEnd < lRowData.length - 1) //we ignore any data exceeding max row length
                {

                    lRowData[lRowEnd + 1] = (byte) lCurrentByte;
                    lRowEnd++;
                }

                // A row is handed on only once its '\n' is read, so bytes after the last '\n' in
                // the stream are never passed to the consumer.
                if (lCurrentByte == '\n') {

                    int lFirstByteOfAddress = -1;
                    int lFirstByteAfterAddress = -1;

                    // Despite the names, lFirstByteOfAddress ends up as the first blank, which is
                    // the end of the address, and lFirstByteAfterAddress as the second blank.
                    for (int i = 0; i <= lRowEnd; i++) {

                        if (lRowData[i] == ' ')
                        {

                            if (lFirstByteOfAddress == -1)
                            {

                                lFirstByteOfAddress = i;
                            }
                            else
                            {

                                lFirstByteAfterAddress = i;
                                break;
                            }
                        }
                    }

                    // Rows with fewer than two blanks are dropped.
                    if (lFirstByteAfterAddress > -1) {

                        // Same position as in countBounces: for "a@b 5.1.1 x\r\n" the first blank
                        // is at 3, and byte 6 is '1', so the code is 1.
                        int lErrorTypeCode = lRowData[lFirstByteOfAddress + 3] - '0';

                        if (lErrorTypeCode < 0 || lErrorTypeCode >= BounceInfo.BounceReason.values().length) {

                            //unknown error #
                            lErrorTypeCode = 0;
                        }

                        // pErrorTypesToIncludeInResult must have at least one entry per
                        // BounceReason value, because every code in range is used as an index.
                        if (pErrorTypesToIncludeInResult[lErrorTypeCode]) {

                            // Holds the end of the row without its trailing CR and LF: for the
                            // example row, 13 steps back over LF at 12 and CR at 11 and stops at
                            // 11.
                            int lRowStartWithoutWhiteSpace = lRowEnd + 1;

                            while (lRowData[lRowStartWithoutWhiteSpace - 1] == '\n' || lRowData[lRowStartWithoutWhiteSpace - 1] == '\r') {

                                lRowStartWithoutWhiteSpace--;
                            }

                            // For "a@b 5.1.1 x\r\n" this passes address 0 with length 3, error
                            // type 4 with length 5, and reason 10 with length 11 - 9 - 1 = 1.
                            pDataConsumer.writeBounceInfo(lRowData, 0, lFirstByteOfAddress, lFirstByteOfAddress + 1, lFirstByteAfterAddress - lFirstByteOfAddress - 1, lFirstByteAfterAddress + 1, (lRowStartWithoutWhiteSpace - lFirstByteAfterAddress) - 1);
                        }
                    }

                    //start again at row "0"
                    lRowEnd = -1;
                }
            }
        } catch (IOException e) {

            // The filter reports a non-digit row as a ChangeLogDataException wrapped in an
            // IOException.
            if (e.getCause() instanceof BouncedAddressFilterInputStream.ChangeLogDataException) {

                String lMessage = e.getCause().getMessage();

                // A missing CHANGELOG file is logged and notified, and the method then returns
                // normally, as if the data had ended there.
                if (lMessage.contains("physical file is not present")) {

                    LUIMain.sLogger.logAndNotify(mUserHubSettings.getmCacheScope(), lMessage);
                } else {

                    throw e;
                }
            } else {

                throw e;
            }
        } catch (InternalServerException e) {

            // An InternalServerException whose message matches a "no bounces" reply becomes
            // NoBouncesFoundException; any other is re-thrown.
            if (errorMessageReportsNoBouncesFound(e.getMessage())) {

                throw new NoBouncesFoundException();
            } else {

                throw e;
            }
        }
    }

    /**
     * Reads the whole reply during construction and then serves it line by line, so the socket is
     * closed before any line is parsed.
     */
    private class BufferedBounceDataReader implements AutoCloseable {

        private final BufferedReader mReader;
        private File mTempFile;

        /**
         * Opens the socket, reads the length prefix, and copies exactly that many bytes into
         * memory or a temp file.
         */
        private BufferedBounceDataReader(String pCommand) throws IOException, ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException {

            InputStream lSource;

            try (ListservConnection.ListservSocket lSocket = mBounceConnection.getTCPGUISocket(pCommand.getBytes("ISO8859_1"), false, 0)) {

                try (InputStream lIn = lSocket.getInputStream()) {
                    int lLength = ListservConnection.readInt(lIn);

                    if (lLength <= MAX_BOUNCE_BYTES_IN_MEMORY) {
                        lSource = new ByteArrayInputStream(IOUtil.readByteData(lIn, lLength));
                    } else {
                        // The file is deleted by close, or straight away if the copy fails.
                        mTempFile = File.createTempFile("Bounces", null);

                        try {
                            try (FileOutputStream lOut = new FileOutputStream(mTempFile)) {
                                IOUtil.copyStreams(lIn, lOut, lLength);
                            }

                            lSource = new FileInputStream(mTempFile);
                        } catch (IOException | RuntimeException e) {
                            mTempFile.delete();
                            throw e;
                        }
                    }
                }
            }

            // ISO 8859-1 matches the command encoding and maps every byte to a character, so no
            // input can fail to decode.
            mReader = new BufferedReader(new InputStreamReader(lSource, "ISO8859_1"));
        }

        public String readLine() throws IOException {

            return mReader.readLine();
        }

        /**
         * Ignores errors from both steps so that a failed close of the reader does not stop the
         * temp file from being deleted.
         */
        @Override
        public void close() throws IOException {

            if (mReader != null) {
                try {
                    mReader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }

            if (mTempFile != null) {
                try {
                    Files.delete(mTempFile.toPath());
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Holds the hard-bounced addresses together with the timestamp a caller can pass to the next
     * getHardBouncedAddressesSince call.
     */
    public static class ZBouncedAddressesResult {

        public final Collection<String> mBouncedAddresses;
        public final String mCurrentSecond;

        public ZBouncedAddressesResult(Collection<String> pBouncedAddresses, String pCurrentSecond) {

            // The list is wrapped in a read-only view rather than copied; null stays null.
            if (pBouncedAddresses != null) {
                this.mBouncedAddresses = Collections.unmodifiableCollection(pBouncedAddresses);
            } else {
                mBouncedAddresses = null;
            }
            this.mCurrentSecond = pCurrentSecond;
        }
    }

    /**
     * Thrown when LISTSERV replies with a message saying there is no bounce data for the job.
     */
    public static class NoBouncesFoundException extends Exception {
    }

    /**
     * Carries LISTSERV's full reply, up to 101 lines, in its message.
     */
    public static class UnableToParseBounceDataException extends Exception {

        public UnableToParseBounceDataException(String pErrorMsg) {

            super("Unable to parse LISTSERV CHANGELOG data, response was:\r\n" + pErrorMsg);
        }
    }

    /**
     * An InputStream that reads at most a given number of bytes and can skip
     * a fixed-length prefix of every line, optionally together with the word
     * following it. A line not starting with a digit is reported as a
     * ChangeLogDataException wrapped in an IOException.
     */
    public static class BouncedAddressFilterInputStream extends FilterInputStream {

        /**
         * Carries the LISTSERV error text, with its whitespace turned into spaces and trimmed.
         */
        public static class ChangeLogDataException extends Exception {

            public ChangeLogDataException(String pMsg) {

                super(pMsg);
            }
        }

        /**
         * When true, the word after the skipped prefix and its blank are skipped as well.
         */
        private boolean mSkipWordAfterInitialSkip;
        /**
         * Prefix length skipped at the start of every line; 0 turns off both the skip and the
         * digit check.
         */
        private int mBytesToSkip;
        /**
         * Prefix bytes still to skip on the current line; reset to mBytesToSkip after each '\n'.
         */
        private int mSkippedBytes;
        /**
         * Bytes taken from the wrapped stream so far, skipped bytes included, compared against
         * mBytesToRead.
         */
        private long mBytesRead;
        private int mBytesToRead;

        /**
         * pBytesToRead is the reply length; nothing beyond it is read, even if the wrapped stream
         * has more.
         */
        public BouncedAddressFilterInputStream(InputStream pIn, int pBytesToRead, int pBytesToSkip, boolean pSkipWordAfterInitialSkip) {

            super(pIn);

            mBytesToRead = pBytesToRead;

            // Starting equal to mBytesToSkip makes the very first line both skipped and
            // digit-checked.
            mSkippedBytes = pBytesToSkip;
            mBytesToSkip = pBytesToSkip;

            mSkipWordAfterInitialSkip = pSkipWordAfterInitialSkip;
        }

        /**
         * Returns the next byte after dropping each line's prefix and, optionally, its next word;
         * at the limit or at the end of the wrapped stream it returns -1.
         */
        @Override
        public int read() throws IOException {

            boolean lJustSkippedInitialString = false;
            int lCurrentByte;

            while (mSkippedBytes > 0) {

                if (mBytesRead >= mBytesToRead) {

                    return -1;
                } else if ((lCurrentByte = super.read()) != -1) {

                    mBytesRead++;

                    // Only the first byte of a line is checked: mSkippedBytes still equals
                    // mBytesToSkip only then.
                    if (mSkippedBytes == mBytesToSkip && (lCurrentByte < '0' || lCurrentByte > '9')) {

                        StringBuilder lErrorString = new StringBuilder();

                        // Reads the rest of the declared length so that the full error text goes
                        // into the exception.
                        while (mBytesRead < mBytesToRead) {

                            lErrorString.append((char) lCurrentByte);
                            lCurrentByte = super.read();
                            mBytesRead++;
                        }

                        throw new IOException(new ChangeLogDataException(Util.replaceWhitespaceWithSpace("Error when accessing CHANGELOG file at LISTSERV: " + lErrorString).trim()));
                    } else {

                        mSkippedBytes--;

                        if (mSkippedBytes == 0) {

                            lJustSkippedInitialString = true;
                        }
                    }
                } else {

                    return -1;
                }
            }

            // lJustSkippedInitialString is only true when this call finished skipping a prefix, so
            // each line's word is dropped once.
            if (mSkipWordAfterInitialSkip && lJustSkippedInitialString) {

                int lSpaceCount = 0;

                while (true) {

                    if (mBytesRead >= mBytesToRead) {

                        return -1;
                    } else {

                        lCurrentByte = super.read();
                        mBytesRead++;
                    }

                    // The count starts at the first blank and then grows with every byte, so the
                    // loop stops on the byte after that blank: after "BOUNCE a@b", the 'a' is
                    // returned.
                    if (lCurrentByte == ' ' || lSpaceCount > 0) {

                        lSpaceCount++;
                    }

                    if (lSpaceCount == 2) {

                        break;
                    }
                }
            } else if (mBytesRead >= mBytesToRead) {

                return -1;
            } else {

                lCurrentByte = super.read();
                mBytesRead++;
            }

            // A '\n' makes the next call skip and check the following line's prefix again.
            if (lCurrentByte == '\n') {

                mSkippedBytes = mBytesToSkip;
            }

            return lCurrentByte;
        }

        @Override
        public int read(@NotNull byte[] pBuffer) throws IOException {

            throw new UnsupportedOperationException();
        }

        @Override
        public int read(@NotNull byte[] pBuffer, int pOffset, int pLength) throws IOException {

            if (pOffset < 0 || pOffset > pBuffer.length || pLength < 0 || pOffset + pLength > pBuffer.length || pOffset + pLength < 0) {
                throw new IndexOutOfBoundsException();
            } else if (pLength == 0) {
                return 0;
            } else {
                // An error on the first byte is thrown to the caller; an error on a later byte
                // ends the call with the bytes already read.
                int lFirstByte = read();
                if (lFirstByte == -1) {
                    return -1;
                } else {
                    pBuffer[pOffset] = (byte) lFirstByte;
                }

                int i = 1;

                try {
                    for (; i < pLength; i++) {
                        int lByte = read();
                        if (lByte == -1) {
                            break;
                        } else {
                            pBuffer[pOffset + i] = (byte) lByte;
                        }
                    }
                } catch (IOException e) {
                    //a ChangeLogDataException arrives as an IOException here;
                    //return the number of bytes read so far instead
                }

                // i counts the bytes stored, including the first one.
                return i;
            }
        }

        /**
         * Skipping, marking and available are not supported, so the stream can only be read
         * forward through read.
         */
        @Override
        public long skip(long pMuBabySkipItSkipItGood) throws IOException {

            throw new UnsupportedOperationException();
        }

        @Override
        public boolean markSupported() {

            return false;
        }

        @Override
        public void reset() throws IOException {

            throw new UnsupportedOperationException();
        }

        @Override
        public void mark(int pReadLimit) {

            throw new UnsupportedOperationException();
        }

        @Override
        public int available() {

            throw new UnsupportedOperationException();
        }
    }

    /**
     * Receives each selected bounce row from copyBounceDataFromStreamToConsumer, which passes the
     * position 0 as the address start.
     */
    public interface BounceDataConsumer {

        /**
         * Receives one bounce row split into three parts.
         *
         * @param pRow the row data
         * @param pAddressStart position of the bounced address
         * @param pAddressLength length of the bounced address
         * @param pErrorTypeStart position of the error type code, a code
         * starting with '4' is a soft bounce
         * @param pErrorTypeLength length of the error type code
         * @param pErrorReasonStart position of the rest of the row
         * @param pErrorReasonLength length of the rest of the row, without
         * the line break
         * @throws
         * com.mitevik.lib.struts.InternalServerException
         */
        void writeBounceInfo(byte[] pRow, int pAddressStart, int pAddressLength, int pErrorTypeStart, int pErrorTypeLength, int pErrorReasonStart, int pErrorReasonLength) throws InternalServerException;
    }

    /**
     * Writes one line per bounce: either the address alone or, with details, the bounce word, the
     * address, the error type and the reason.
     */
    public static class OutputStreamBounceDataConsumer implements BounceDataConsumer {

        private OutputStream mOut;
        private byte[] mSystemLinebreak;
        private boolean mIncludeDetails;
        /**
         * With details, a row whose error type begins with '4' is written with the SOFTBOUNCE
         * prefix, any other row with BOUNCE.
         */
        private static final byte[] SOFTBOUNCE;
        private static final byte[] BOUNCE;

        static {

            try {
                SOFTBOUNCE = "SOFTBOUNCE ".getBytes("ASCII");
                BOUNCE = "BOUNCE ".getBytes("ASCII");
            } catch (UnsupportedEncodingException e) {
                throw new Error(e);
            }
        }

        public OutputStreamBounceDataConsumer(OutputStream pOut, boolean pIncludeDetails) {

            mOut = pOut;
            mIncludeDetails = pIncludeDetails;
            // Lines end with the platform separator in the default charset, not with the CRLF of
            // the source rows.
            mSystemLinebreak = System.getProperty("line.separator").getBytes();
        }

        @Override
        public void writeBounceInfo(byte[] pRow, int pAddressStart, int pAddressLength, int pErrorTypeStart, int pErrorTypeLength, int pErrorReasonStart, int pErrorReasonLength) throws InternalServerException {

            try {
                if (mIncludeDetails) {
                    if (pRow[pErrorTypeStart] == '4') {
                        mOut.write(SOFTBOUNCE);
                    } else {
                        mOut.write(BOUNCE);
                    }
                }
                mOut.write(pRow, pAddressStart, pAddressLength);

                if (mIncludeDetails) {
                    mOut.write(' ');
                    mOut.write(pRow, pErrorTypeStart, pErrorTypeLength);
                    mOut.write(' ');
                    // For the example row this writes "BOUNCE a@b 5.1.1 x" followed by the
                    // separator.
                    mOut.write(pRow, pErrorReasonStart, pErrorReasonLength);
                }

                mOut.write(mSystemLinebreak);
            } catch (IOException e) {
                // IO errors become InternalServerException, which
                // copyBounceDataFromStreamToConsumer checks only for a "no bounces" message before
                // re-throwing it.
                throw new InternalServerException("Error writing bounce info to stream", e);
            }
        }
    }

    /**
     * Picks the LISTSERV job name for the bounce log: the plain full ID, an export origin's bounce
     * ID, or the full ID with an instance ID appended.
     */
    private String getBounceJobID(MailJob pJob) {

        String lJobWithInstanceID = (String) LUIMain.getHubRegistry().get(HUBReg.Key.APPLICATION, HUBReg.Entry.EARLIEST_JOB_WITH_INSTANCE_ID);

        // The plain full ID is used only when the registry entry is set and compareJobIds of that
        // entry and the job's ID returns zero or more.
        if (lJobWithInstanceID != null && MailJobUtil.compareJobIds(lJobWithInstanceID, pJob.getmID()) >= 0) {

            return pJob.getmFullID();
        } else {

            MailJobExportOriginInfo lExportOrigin = pJob.getmExportOrigin();

            // An exported job reads the bounce log of the job named in its export origin.
            if (lExportOrigin != null && lExportOrigin.getmBounceJobID() != null) {

                return lExportOrigin.getmBounceJobID();
            } else if (pJob.getmCreatorInstanceID() != null) {

                // Without a creator instance, the ID of the instance running this code is appended
                // instead.
                return pJob.getmFullID() + "-" + pJob.getmCreatorInstanceID();
            } else {

                return pJob.getmFullID() + "-" + LUIMain.getInstanceID();
            }
        }
    }
}
// end class
