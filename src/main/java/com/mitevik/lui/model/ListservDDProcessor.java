package com.mitevik.lui.model;

import com.mitevik.lib.io.PLOCreator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Builds X-MAKEDD files and sends them to LISTSERV in parts.
 */
public class ListservDDProcessor extends UserLevelListservConnector {

    /**
     * The whole X-MAKEDD command is built here: a header, then length-prefixed records. It is sent
     * to LISTSERV once full or finished.
     */
    private final byte[] mTCPGUIBuffer;
    private int mTCPGUIBufferPos;
    private StringBuilder mTCPGUITextBuffer;
    private String mDDIdentifier;

    public ListservDDProcessor(
        final User iUser) {
        super(iUser);
        this.mTCPGUIBuffer = new byte[65000];
        this.mTCPGUITextBuffer = new StringBuilder();
    }
    
    /**
     * Initialize a new X-MAKEDD command to the LISTSERV.
     * 
     * @param iDDIdentifier identifier of previous DD to append to, or
     *                     null to create new
     */
    public void startNewDDPart(final String iDDIdentifier) {
        // Resets the buffer. Anything not yet sent with finishDDPart is discarded.
        this.mTCPGUIBufferPos = 0;
        this.mDDIdentifier = iDDIdentifier;
        if (iDDIdentifier == null) {
            this.writeBytesToBuffer("X-MAKEDD NEW ");
        }
        else {
            this.writeBytesToBuffer("X-MAKEDD APPEND ");
            this.writeBytesToBuffer(iDDIdentifier);
            // A space separates the identifier from the first record. writeBufferToPLO relies on
            // it to skip the header.
            this.mTCPGUIBuffer[this.mTCPGUIBufferPos++] = ' ';
        }
    }
    
    /**
     * Writes text into the
     * DD file. If the {@link #mTCPGUIBuffer} would overflow, finishes the previous
     * DD part and starts appending to it again.
     * 
     * @param iStr
     * @param iEncoding
     * @param iEndOfRecord true if writing the last piece of a record; text is
     *  collected until then and written as one length-prefixed record
     * @throws ListservConnection.ListservIOException 
     * @throws IOException
     * @throws ListservConnection.NoListservDefinedException  
     */
    protected void writeToDD(final String iStr, final String iEncoding, final boolean iEndOfRecord)
                    throws ListservConnection.ListservIOException, IOException, ListservConnection.NoListservDefinedException {
        // Text accumulates across calls until the end of the record, so one record can be built
        // from several pieces.
        this.mTCPGUITextBuffer.append(iStr);
        
        // Check buffer. If full, roll over
        if (iEndOfRecord) {
            byte[] buf;
            // Length is measured in encoded bytes, not characters, because the prefix counts bytes
            // in the buffer.
            buf = this.mTCPGUITextBuffer.toString().getBytes(iEncoding);
            final String lengthString = String.valueOf(buf.length);
            // If the record would not fit, the current part is sent and an APPEND part started.
            // For example, at position 40000 a 30000-byte record needs 40000+5+1+30000 = 70006
            // bytes, which is at least 65000, so it rolls over.
            if (this.mTCPGUIBufferPos + lengthString.length() + 1 +  buf.length >= 65000) {
                // The identifier LISTSERV returns replaces the stored one, so the next part
                // appends to the same DD file.
                this.mDDIdentifier = this.finishDDPart();
                this.startNewDDPart(this.mDDIdentifier);
                if (this.mTCPGUIBufferPos + lengthString.length() + 1 +  buf.length >= 65000) {
                    this.mTCPGUITextBuffer = new StringBuilder();
                    throw new IOException("DD record of " + buf.length + " bytes does not fit in one DD part");
                }
            }
            this.writeBytesToBuffer(lengthString);
            // Each record is stored as "<byte length>_<bytes>". For example, "abc" becomes
            // "3_abc".
            this.mTCPGUIBuffer[this.mTCPGUIBufferPos++] = '_';
            System.arraycopy(buf, 0, this.mTCPGUIBuffer, this.mTCPGUIBufferPos, buf.length);
            this.mTCPGUIBufferPos += buf.length;
            this.mTCPGUITextBuffer = new StringBuilder();
        }
    }
    

    /**
     * Sends the current X-MAKEDD part to LISTSERV.
     * 
     * If the write fails, retries up to ten times, doubling the wait each time
     * from two seconds up to 64 seconds. Gives up early when shutdown is in progress.
     * 
     * @return the DD identifier returned by LISTSERV
     * @throws ListservConnection.ListservIOException 
     * @throws ListservConnection.NoListservDefinedException  
     * @throws IOException 
     */
    public String finishDDPart()
    throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, IOException {
        String output = null;
        // Starts at one second and is doubled before the first wait, so waits run 2, 4, 8, 16, 32
        // and then 64 seconds. After that they stay at 64.
        int i = 1000;

        int c = 0;
        while (output == null) {
            try {
                output = this.mSendConnection.writeDDPart(this.mTCPGUIBuffer, 0, this.mTCPGUIBufferPos);
            } catch (final ListservConnection.ListservIOException e) {
                // The first ten failures are retried. The eleventh is logged with notification and
                // rethrown.
                if (c++ >= 10) {
                    LUIMain.sLogger.logAndNotify("LISTSERV not available. Problem was: " + Util.getStackTrace(e));
                    throw e; 
                }
                LUIMain.sLogger.log("LISTSERV currently not available, trying again in " + i / 1000 + " seconds. Problem was: " + Util.getStackTrace(e));
                if (i < 64000)
                    i = 2 * i;
                // Wait before continuing (unless shutdown is in progress)
    synchronized(LUIMain.SHUTDOWN_SYNC) {
                try {
                    // Waiting on the shutdown monitor lets a notify during shutdown end the wait
                    // early. Interrupts are ignored and the retry continues.
                    LUIMain.SHUTDOWN_SYNC.wait(i);
                } catch (final InterruptedException ie) {
                    // Do nothing
                }
                
                // No further retries once shutdown has begun. The last send error is thrown.
                if (LUIMain.sShutdownInProgress) {
                    throw e; 
                }
    } // synchronized(SHUTDOWN_SYNC)
            }
        }
        return output;
    }
    
    /**
     * Write a string to the LISTSERV in ISO1
     * @param iString data to write
     * @param iEndOfRecord true if this is the last line of a record
     * @throws ListservConnection.ListservIOException 
     * @throws ListservConnection.NoListservDefinedException  
     * @throws IOException 
     */
    public void writeToDDAsISO1(final String iString, final boolean iEndOfRecord)
        throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, IOException {
        try {
            this.writeToDD(iString, "ISO8859_1", iEndOfRecord);
        } catch (final UnsupportedEncodingException e) {
            // This should not happen! ISO1 support is required for java.
            throw new Error();
        }
    }

    /**
     * Write each line from the reader to the LISTSERV in ISO1, one record per line
     * @param iReader data to write
     * @throws ListservConnection.ListservIOException 
     * @throws ListservConnection.NoListservDefinedException 
     */
    public void writeToDDMultiLineAsISO1(final Reader iReader) throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException {
        final BufferedReader reader = new BufferedReader(iReader);
        try {
            String line = "";
            // Each line becomes its own record. Line terminators are not included in the record
            // bytes.
            while (null != (line = reader.readLine())) {
                this.writeToDD(line, "ISO8859_1", true);
            }
        } catch (final UnsupportedEncodingException e) {
            // This should not happen! ISO1 support is required for java.
            throw new Error();
        } catch (final IOException e) {
            // Read failures are reported as LISTSERV I/O errors, so callers handle one exception
            // type.
            throw new ListservConnection.ListservIOException("Error writing multiple DD lines", e);
        }
    }

    
    /**
     * Writes the raw DD-file into the PLOCreator. This is useful for creating
     * ZIP-files. The leading "X-MAKEDD NEW " or "X-MAKEDD APPEND identifier " is trimmed,
     * but anything else is sent into the PLOCreator as is.
     * 
     * @param iOutput
     * @throws IOException
     */
    public void writeBufferToPLO(final PLOCreator iOutput) throws IOException {
        if (iOutput != null) {
            int i;
            // Index 9 is the first letter after "X-MAKEDD ", which is 'N' only for a NEW header.
            if (this.mTCPGUIBuffer["X-MAKEDD ".length()] == 'N') {
                i = "X-MAKEDD NEW ".length();
            }
            else {
                i = "X-MAKEDD APPEND ".length();
                // Skip past the previous DD identifier
                while (this.mTCPGUIBuffer[i++] != ' ') {
                }
            }
            // Requires startNewDDPart to have been called. Only the record bytes are written,
            // without the command header.
            iOutput.write(this.mTCPGUIBuffer, i, this.mTCPGUIBufferPos - i);
        }
    }

    //
    // X-MAKEDD DELETE xxxxxxxxxxx
    //

    public void deleteDD(final String iDDIdentifier)  {
        String response = null;
        try {
            // Deletion failures are logged and notified but never thrown to the caller.
            response = this.mSendConnection.doTCPGUISendAnonymous("X-MAKEDD DELETE " + iDDIdentifier,  0);
            this.mSendConnection.checkResponseForOK(response);
        }
        catch (ListservConnection.ListservIOException | ListservConnection.NoListservDefinedException e) {
            LUIMain.sLogger.logAndNotify("Problem deleting DD-file with identifier " + iDDIdentifier + " in LISTSERV: " + Util.getStackTrace(e));
        }
        catch (final ListservConnection.BadListservCommandException e) {
            LUIMain.sLogger.logAndNotify("Problem deleting DD-file with identifier " + iDDIdentifier + " in LISTSERV. Response: " + response + "\r\n"
                + Util.getStackTrace(e));
        }
    }

    //
    // Internal methods
    //

    private void writeBytesToBuffer(final String iValue) {
        byte[] buf;
        try {
            buf = iValue.getBytes("ISO8859_1");   
        } catch (final UnsupportedEncodingException e) {
            // This should never happen! Java requires support for ISO1.
            throw new Error(e);
        }
        // There is no size check here. writeToDD checks that each record fits before writing it.
        System.arraycopy(buf, 0, this.mTCPGUIBuffer, this.mTCPGUIBufferPos, buf.length);
        this.mTCPGUIBufferPos += buf.length;
    }

    //
    // Getters and setters
    //

    public String getmDDIdentifier() {
        return this.mDDIdentifier;
    }
}
