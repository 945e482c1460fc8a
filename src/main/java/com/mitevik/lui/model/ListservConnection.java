package com.mitevik.lui.model;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.HostedObjectSystemColumn;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.hosted.model.ZXListKeywordsFoundInvalidByLISTSERVException;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.it019.ListservListArchiveIntervalType;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriptionType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.ZListservConnectionInfo;
import com.mitevik.lui.model.it019.ZListservListNameAndTitle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.CharBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionError;

/**
 * Contains data fields and operations for reading and maintaining a LISTSERV connection
 * via the TCPGUI protocol.
 */
@SuppressWarnings({"ReuseOfLocalVariable"})
public class ListservConnection {
    public enum UnsubscribeResult {REQUEST_SUBMITTED, FAILED};

    // Must stay in line with PASSWORD_ALLOWED_CHARACTERS_FOR_HTML, which shows the same set to
    // users.
    public static final String PASSWORD_ALLOWED_CHARACTERS = "!#$%&+-.:;<>?@[]^_{|}~ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Allowed password characters in a form suitable for display.
     */
    public static final String PASSWORD_ALLOWED_CHARACTERS_FOR_HTML =
            "A-Z a-z 0-9 !#$%&+-.:;<>?@[]^_{|}~";

    private static final String ERR_SET_PASSWORD = "Unable to set password for address at LISTSERV: ";
    private static final String ERR_DELETE_PASSWORD = "Unable to delete password for address at LISTSERV: ";
    private static final String ERR_CHECK_TICKET = "Unable to check ticket for address: ";

    protected ZListservConnectionInfo mConnectionInfo;

    protected ConnectionType mType;

    public ListservConnection(@NotNull final ZListservConnectionInfo aConnectionInfo, final ConnectionType aType) {
        mConnectionInfo=aConnectionInfo;
        mType=aType;
    }

    public ListservConnection(ListservConnection aRef, String clientAddress, String clientPassword) {
        // Copies the settings of aRef with the given address and password, as an ADDRESS
        // connection.
        this(new ZListservConnectionInfo(aRef.getmConnectionInfo(), clientAddress, clientPassword), ConnectionType.ADDRESS);
    }

    /**
     * Kind of LISTSERV connection.
     */
    public enum ConnectionType {STANDARD, BOUNCE, POSTMASTER, ADDRESS}

    /**
     * DKIM support reported by LISTSERV for the domain of an address.
     */
    public enum DKIMSupport {NONE, ADDRESS_UNSUPPORTED, ADDRESS_SUPPORTED}

    // Socket queues per LISTSERV "host:port", so that only one TCPGUI
    // connection attempt per LISTSERV instance is active at a time.
    private final static Hashtable<String, SocketQueue> SOCKET_QUEUES = new Hashtable<>();


    /**
     * Serializes socket connections to a single LISTSERV host and port.
     */
    private static class SocketQueue {
        private String mHost;
        private int mPort;
        private final LinkedList<Object> mQueue;

        private SocketQueue(String aHost, int aPort) {
            mHost = aHost;
            mPort = aPort;
            mQueue = new LinkedList<>();
        }

        /**
         * Tries to retrieve a socket by connecting to LISTSERV.
         * All users wait in a queue before they get to attempt a connection, each one having to
         * wait until the socket of the users before them has been released.
         *
         * @param anIOTimeout number of milliseconds before connection and reading attempts time out
         */
        public ListservSocket getSocket(int anIOTimeout) throws IOException {
            // The configured value is in minutes and is raised to at least 1. The default 30 gives
            // 30 * 60 * 1000 = 1,800,000 ms, and a setting of 0 gives 60,000 ms.
            if (anIOTimeout <= 0) {
                // Use the configured base timeout (in minutes) if zero or negative value was provided:
                anIOTimeout = Math.max(1,
                    LUIMain.sIniValues.getIniInteger(LUIIni.Entry.DISTRIBUTE_BASE_TIMEOUT, 30)
                ) * 60 * 1000;
            }
            // A fresh Object per call marks this caller's place in the queue. releaseSocket
            // removes it only while it is at the head.
            Object ticket = new Object();
            ListservSocket socket = null;
            try {
                // Get in line
                synchronized (mQueue) {
                    mQueue.add(ticket);
                    // Tickets are compared by identity, so each caller waits until its own Object
                    // is at the head. Only the head may hold a connection to this host and port.
                    while (mQueue.getFirst() != ticket) {
                        try {
                            // An interrupt does not end the wait: the caller stays in line until
                            // its ticket is first.
                            mQueue.wait();
                        } catch (InterruptedException e) {
                            // ignored
                        }
                    }
                }
                OutputStream os = null;
                // The host may have several IP addresses - try them one after the other:
                InetAddress[] allAddresses = InetAddress.getAllByName(mHost);
                // Each address is tried in order. A failure on any but the last closes that socket
                // and moves on. The failure on the last one is rethrown and reaches the catch
                // below, which releases the queue.
                for (int i = 0; i < allAddresses.length; i++) {
                    try {
                        socket = new ListservSocket(allAddresses[i], mPort);
                        socket.setSoTimeout(anIOTimeout);
                        os = socket.getOutputStream();
                    } catch (IOException e) {
                        if (i < allAddresses.length - 1) {
                            // Try the next address
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (IOException ex) {
                                    // ignored - don't want to hide the connection exception
                                }
                            }
                        } else {
                            // No more IP addresses
                            throw e;
                        }
                        continue;
                    }
                    // No exception - we got the socket we need - get out of loop
                    break;
                }

                // os is set here: the loop either broke after a successful connect or rethrew the
                // failure of the last address.
                assert os != null;

                // IMPORTANT: Set queue attributes so that socket can be released properly when closed
                socket.setQueueInfo(mHost + ':' + mPort, ticket);

                // Start the TCPGUI exchange
                os.write("1B\r\n".getBytes("ISO8859_1"));

                // LISTSERV answers with a line that must start with "250"
                String headerResponse =
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO8859_1")).readLine();
                // If the stream ends before a full line, readLine returns null. The
                // NullPointerException from startsWith is then handled by the catch below like any
                // other failure.
                if (!headerResponse.startsWith("250")) {
                    throw new IOException("Error received from LISTSERV (for header): " + headerResponse);
                }

                // The queue slot stays taken until the caller closes the socket;
                // ListservSocket.close releases it through the queue info set above.
                return socket;
            } catch (IOException | Error | RuntimeException e) {
                // Closing the socket may already release the ticket through its queue info.
                // releaseSocket below accepts the second call.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        // ignored - already on our way out to hand-out another exception
                    }
                }
                // Release the queue:
                releaseSocket(ticket);
                throw e;
            }
        }

        public void releaseSocket(Object ticket) {
            // Remove from queue and wake up the other waiting users
            // NOTE: This method may be called more than once for the same ticket,
            //       hence the careful check as done here.
            synchronized (mQueue) {
                // The ticket is removed only while it is at the head, so repeated calls, or a
                // ticket no longer queued, change nothing. notifyAll wakes every waiter because
                // each must check whether its own ticket is now first.
                if (!mQueue.isEmpty() && ticket == mQueue.getFirst()) {
                    mQueue.removeFirst();
                    mQueue.notifyAll();
                }
            }
        }
    }

    // Maximum number of bytes sent in one TCPGUI request when creating DD-files.
    public static final int MAX_TCPGUI_BUFFER_SIZE = 65000;

    /**
     * Base class for LISTSERV communication exceptions.
     */
    public static class LISTSERVCommunicationFailedException extends Exception {
        public LISTSERVCommunicationFailedException(String aMessage) {
            super(aMessage);
        }

        public LISTSERVCommunicationFailedException(String aMessage, Throwable aCause) {
            super(aMessage, aCause);
        }
    }

    public static class BadListservCommandException extends LISTSERVCommunicationFailedException {
        public final String mResponse;

        public BadListservCommandException(final String aResponse) {
            super("Command rejected by LISTSERV. Response was: " + aResponse);
            mResponse = aResponse;
        }
    }

    public static class MissingPostmasterPrivilegeException extends LISTSERVCommunicationFailedException {
        public MissingPostmasterPrivilegeException(@NotNull String aClientAddress, @NotNull String aHost) {
            super(aClientAddress + " illegally lacks POSTMASTER privilege at LISTSERV host " + aHost);
        }
    }

    public static class MissingListservPasswordException extends ListservPasswordException {
        public MissingListservPasswordException(@NotNull final String aClientAddress) {
            super("No password configured at LISTSERV for client address " + aClientAddress, aClientAddress);
        }
    }

    public static class ListservPasswordException extends LISTSERVCommunicationFailedException {
        public final String mClientAddress;

        public ListservPasswordException(final String aMessage, final String aClientAddress) {
            super(aMessage);
            mClientAddress = aClientAddress;
        }
    }

    public static class BadListservPasswordException extends ListservPasswordException {
        public BadListservPasswordException(@NotNull final String aClientAddress) {
            super("Incorrect LISTSERV client password supplied for address " + aClientAddress, aClientAddress);
        }
    }

    public static class ListservIOException extends LISTSERVCommunicationFailedException {
        public ListservIOException(@NotNull final String aMessage, @NotNull final ZListservConnectionInfo aConnectionInfo, @NotNull final Throwable aCause) {
            super(aMessage + " when trying to access " + getInstanceDescription(aConnectionInfo), aCause);
        }

        public ListservIOException(@NotNull final String aMessage, @NotNull final ZListservConnectionInfo aConnectionInfo) {
            super(aMessage + " when trying to access " + getInstanceDescription(aConnectionInfo));
        }

        public ListservIOException(@NotNull final String aMessage, final Throwable aCause) {
            super(aMessage, aCause);
        }

        public ListservIOException(@NotNull final String aMessage) {
            super(aMessage);
        }

        private static String getInstanceDescription(@NotNull ZListservConnectionInfo aConnectionInfo) {
            // Rendered as 'host:port' in quotes.
            return '\'' + aConnectionInfo.mHost + ':' + aConnectionInfo.mTCPGUIPort + '\'';
        }
    }


    public static class NoListservDefinedException extends LISTSERVCommunicationFailedException {
        private enum Reason {
            HOST_NAME_MISSING("app.err.incompleteListservDefinition.hostNameMissing"),
            EXTERNAL_HOST_NAME_MISSING("app.err.incompleteListservDefinition.externalHostNameMissing"),
            TCPGUI_PORT_MISSING("app.err.incompleteListservDefinition.tcpguiPortMissing"),
            CLIENT_ADDRESS_MISSING("app.err.incompleteListservDefinition.clientAddressMissing"),
            POSTMASTER_ADDRESS_MISSING("app.err.incompleteListservDefinition.postmasterAddressMissing"),
            CLIENT_PASSWORD_MISSING("app.err.incompleteListservDefinition.clientPasswordMissing"),
            POSTMASTER_PASSWORD_MISSING("app.err.incompleteListservDefinition.postmasterPasswordMissing");

            public final String mResourceKey;

            Reason(String aResourceKey) {
                mResourceKey = aResourceKey;
            }
        }

        public final String mReasonKey;

        public NoListservDefinedException(@NotNull final ConnectionType aType, @NotNull final Reason aReason) {
            super("LISTSERV connection settings are incomplete [for " + aType + ']');
            // The key combines the reason with the connection type, e.g.
            // "app.err.incompleteListservDefinition.hostNameMissing.BOUNCE", so each type is
            // looked up under its own key. Every construction logs the key.
            mReasonKey = aReason.mResourceKey + '.' + aType;
            LUIMain.sLogger.log("Error accessing LISTSERV because of incomplete setting: " + mReasonKey);
        }

        public MessageForUserException getMessageForUserException() {
            return new MessageForUserException(mReasonKey);
        }

        public ActionException getActionException() {
            return new ActionException(getError());
        }

        public ActionError getError() {
            return new ActionError(mReasonKey);
        }
    }

    /**
     * Buffered reader over a {@link TCPGUISocketInputStreamReader} that exposes its read progress.
     */
    public static class TCPGUIResponseReader extends BufferedReader {
        private final TCPGUISocketInputStreamReader mReader;

        public TCPGUIResponseReader(TCPGUISocketInputStreamReader aReader) {
            super(aReader);
            mReader = aReader;
        }

        public int getMaxBytesToExpect() {
            // Synchronizes on the same object as the synchronized read methods, so the value is
            // consistent with any read in progress.
            synchronized (mReader) {
                return mReader.mMaxBytesToExpect;
            }
        }

        public int getBytesRead() {
            synchronized (mReader) {
                return mReader.mBytesRead;
            }
        }
    }

    /**
     * Reader for TCPGUI responses that stops after the number of bytes announced in the response's length prefix.
     */
    public static class TCPGUISocketInputStreamReader extends InputStreamReader {
        private int mMaxBytesToExpect;
        private int mBytesRead;

        public TCPGUISocketInputStreamReader(InputStream aInputStream) throws IOException {
            super(aInputStream);
            // The 4-byte length prefix is read straight from the underlying stream before any
            // character is decoded. It bounds how many characters this reader hands out.
            mMaxBytesToExpect = ListservConnection.readInt(aInputStream);
        }

        @Override
        public synchronized int read() throws IOException {
            // Once the announced count is reached, the reader reports end of input even if the
            // socket has more data.
            if (mBytesRead >= mMaxBytesToExpect) {
                return -1;
            }

            int ret = super.read();
            if (ret > 0) {
                ++mBytesRead;
            }
            return ret;
        }

        @Override
        public synchronized int read(@NotNull char[] chars, int i, int i1) throws IOException {
            if (mBytesRead >= mMaxBytesToExpect) {
                return -1;
            }

            int ret = super.read(chars, i, i1);
            if (ret > 0) {
                mBytesRead += ret;
            }
            return ret;
        }

        @Override
        public synchronized int read(@NotNull CharBuffer charBuffer) throws IOException {
            if (mBytesRead >= mMaxBytesToExpect) {
                return -1;
            }

            int ret = super.read(charBuffer);
            if (ret > 0) {
                mBytesRead += ret;
            }
            return ret;
        }

        @Override
        public synchronized int read(@NotNull char[] chars) throws IOException {
            if (mBytesRead >= mMaxBytesToExpect) {
                return -1;
            }

            int ret = super.read(chars);
            if (ret > 0) {
                mBytesRead += ret;
            }
            return ret;
        }
    }


    /**
     * Socket with non-standard closing into queue mechanism. When it closes, it first closes itself
     * and then notifies the queue instance that keeps track of who is allowed to connect to
     * a specific LISTSERV at any given time.
     */
    public static class ListservSocket extends Socket {
        private String mQueueKey;
        private Object mQueueTicket;

        public ListservSocket(InetAddress anAddress, int aPort) throws IOException {
            super(anAddress, aPort);
        }

        // Override close method to support queue control
        public synchronized void close() throws IOException {
            // The queue is released in finally, so the next waiter proceeds even when Socket.close
            // throws.
            try {
                super.close();
            } finally {
                if (mQueueKey != null || mQueueTicket != null) {
                    SocketQueue queue = null;
                    // The key is host + ':' + port, the same string getTCPGUISocket uses when it
                    // stores the queue.
                    synchronized (SOCKET_QUEUES) {
                        queue = SOCKET_QUEUES.get(mQueueKey);
                    }
                    if (queue != null) {
                        queue.releaseSocket(mQueueTicket);
                    }
                }
            }
        }

        /**
         * Until this is called, close() releases nothing from the queue.
         */
        public synchronized void setQueueInfo(String aQueueKey, Object aQueueTicket) {
            mQueueKey = aQueueKey;
            mQueueTicket = aQueueTicket;
        }
    }


    /**
     * States a password can have in LISTSERV.
     */
    public enum ListservPasswordState {VALID, NO_PASSWORD, BAD_PASSWORD}

    /**
     * Sets the NOMAIL/MAIL and subscription type options of a subscriber of the list at LISTSERV.
     * This does not include checks like if the list should be updated at all or if options are valid.
     */
    public void setOptionsAtListserv(HostedListBase aList,
                                     String aListservSubscriberAddress,
                                     Boolean aNoMail,
                                     ListservListSubscriptionType aListSubscriptionType)
        throws NoListservDefinedException, ListservIOException,
        BadListservPasswordException, MissingListservPasswordException {
        // Check if there's anything to update at all:
        if (aNoMail == null && aListSubscriptionType == null) {
            // With both options null, no request is sent.
            return;
        }

        StringBuilder buf = new StringBuilder("QUIET SET ").append(((HostedListservList) aList).getLISTSERVListName());
        Vector<String> values = new Vector<>();

        // The individual options ...
        if (aNoMail != null) {
            values.add(aNoMail.booleanValue() ? "NOMAIL" : " MAIL");
        }
        if (aListSubscriptionType != null) {
            aListSubscriptionType.addToValues(values);
        }

        // ... the option values and the trailing part:
        for (String val : values) {
            buf.append(' ').append(val);
        }
        buf.append(" FOR ").append(aListservSubscriberAddress);

        // Send command to LISTSERV
        doTCPGUISendWithPassword(buf.toString(), 0);
    }

    /**
     * Sends a command to LISTSERV without ticket or password.
     *
     * @return the LISTSERV response
     */
    public String doTCPGUISendAnonymous(String aCommand, int anIOTimeout)
        throws ListservIOException, NoListservDefinedException {
        try {
            byte[] request = aCommand.getBytes("ISO8859_1");
            return readTCPGUIResponse(doTCPGUISend(request, 0, request.length, true, anIOTimeout));
        } catch (ListservIOException e) {
            // The inner exception names the socket failure; this wrapper adds the host and port.
            throw new ListservIOException("Error reading response from LISTSERV", mConnectionInfo, e);
        } catch (UnsupportedEncodingException e) {
            // Should never happen ...
            throw new Error(e);
        }
    }

    /**
     * Sends a command to LISTSERV authenticated with a ticket, using standard user privilege.
     */
    public String doTCPGUISendWithTicket(String aCommand, int anIOTimeout)
        throws ListservIOException, BadListservCommandException,
        NoListservDefinedException, BadListservPasswordException, MissingListservPasswordException {
        try {
            return doTCPGUISendWithTicket(aCommand, anIOTimeout, PrivilegeLevel.STANDARD_USER);
        } catch (MissingPostmasterPrivilegeException e) {
            // STANDARD_USER never adds the POSTMASTER() prefix, so this exception cannot come from
            // the call above.
            throw new Error("not supposed to happen", e);
        }
    }

    /**
     * Sends a command to LISTSERV authenticated with a ticket.
     * With {@link PrivilegeLevel#POSTMASTER} the command is prefixed with POSTMASTER().
     */
    public String doTCPGUISendWithTicket(String aCommand, int anIOTimeout, PrivilegeLevel aPrivilegeLevel)
        throws ListservIOException, BadListservCommandException,
        NoListservDefinedException, BadListservPasswordException, MissingListservPasswordException,
        MissingPostmasterPrivilegeException {
        try {
            // Getting the ticket is a separate X-LOGIN exchange on its own queued socket, so every
            // ticketed command costs two round trips.
            String ticket = "X-LOGCK " + getTCPGUITicket(anIOTimeout) + ' ';
            if (aPrivilegeLevel == PrivilegeLevel.POSTMASTER) {
                aCommand = "POSTMASTER() " + aCommand;
            }
            byte[] request = (ticket + aCommand).getBytes("ISO8859_1");
            String response = readTCPGUIResponseCheckOK(doTCPGUISend(request, 0, request.length, true, anIOTimeout));
            // With the POSTMASTER() prefix, the text left after "***OK***" starts with one status
            // character. "1" means the privilege was refused; any other character is dropped, e.g.
            // "0Done" returns "Done".
            if (aPrivilegeLevel == PrivilegeLevel.POSTMASTER) {
                // The response starts with a status digit for the POSTMASTER() prefix:
                if (response.startsWith("1")) {
                    // POSTMASTER() privilege was refused
                    throw new MissingPostmasterPrivilegeException(mConnectionInfo.mClientAddress, mConnectionInfo.mHost);
                } else {
                    // Strip the status digit and return the rest:
                    response = response.substring(1);
                }
            }
            return response;
        } catch (ListservIOException e) {
            throw new ListservIOException("Error reading response from LISTSERV", mConnectionInfo, e);
        } catch (UnsupportedEncodingException e) {
            // Should never happen ...
            throw new Error(e);
        }
    }

    /**
     * Sends a command to LISTSERV with the client password appended.
     */
    public String doTCPGUISendWithPassword(String aCommand, int anIOTimeout) throws ListservIOException, BadListservPasswordException, NoListservDefinedException, MissingListservPasswordException {
        try {
            // The password must stay last in the command, because readableListservCommand redacts
            // from the last " PW=" to the end.
            byte[] request = (aCommand + " PW=" + mConnectionInfo.mClientPassword).getBytes("ISO8859_1");
            // Sent with the client address as origin, not anonymously.
            String rs = readTCPGUIResponse(doTCPGUISend(request, 0, request.length, false, anIOTimeout));

            // Error-check password:
            checkResponseForPassword(rs);

            return rs;
        } catch (ListservIOException e) {
            throw new ListservIOException("Error reading response from LISTSERV", mConnectionInfo, e);
        } catch (UnsupportedEncodingException e) {
            // Should never happen ...
            throw new Error(e);
        }
    }

    protected byte[] doTCPGUISend(byte[] aRequest, int anOffset, int aSize, boolean isAnonymous, int anIOTimeout)
        throws ListservIOException, NoListservDefinedException {
        try {
            // Wrap it all to close the socket stream automatically
            try (ListservSocket socket = getTCPGUISocket(aRequest, anOffset, aSize, isAnonymous, anIOTimeout)) {
                try (InputStream inputStream = socket.getInputStream()) {
                    // The response is a 4-byte big-endian length followed by that many bytes.
                    int max = readInt(inputStream);

                    // And read the rest
                    return IOUtil.readByteData(inputStream, max);
                }
            }
        } catch (IOException e) {
            throw new ListservIOException("Unable to read from socket", mConnectionInfo, e);
        }
    }

    /**
     * Logs in at LISTSERV with the client password and returns the ticket.
     */
    public String getTCPGUITicket(int anIOTimeout)
        throws ListservIOException, BadListservPasswordException,
        BadListservCommandException, NoListservDefinedException, MissingListservPasswordException {
        // Only a null host is caught here. An empty host and the other settings are checked by
        // checkConnectionSettings when the socket is requested.
        if (mConnectionInfo.mHost == null) {
            throw new NoListservDefinedException(mType, NoListservDefinedException.Reason.HOST_NAME_MISSING);
        }
        try {
            // X-LOGIN sends the client address and the local IP address. The reply begins with the
            // ticket, e.g. "***OK*** T123 rest" yields "T123".
            String ticket = checkResponseForOK(doTCPGUISendWithPassword("X-LOGIN " + mConnectionInfo.mClientAddress + ' '
                + InetAddress.getLocalHost().getHostAddress(), anIOTimeout)).trim();
            // Only the first token is the ticket:
            int idx = ticket.indexOf(' ');
            if (idx > -1) {
                ticket = ticket.substring(0, idx);
            }
            return ticket;
        } catch (IOException e) {
            // The only IOException possible here comes from resolving the local host address.
            throw new ListservIOException("Unable to get ticket from LISTSERV", mConnectionInfo, e);
        }
    }

    public ListservSocket getTCPGUISocket(byte[] aRequest, boolean isAnonymous, int anIOTimeout)
        throws ListservIOException, NoListservDefinedException {
        return getTCPGUISocket(aRequest, 0, aRequest.length, isAnonymous, anIOTimeout);
    }

    /**
     * Opens a queued socket to LISTSERV and sends the request in TCPGUI format.
     * The returned socket is positioned at the response.
     */
    public ListservSocket getTCPGUISocket(byte[] aRequest, int anOffset, int aSize, boolean isAnonymous, int anIOTimeout)
        throws ListservIOException, NoListservDefinedException {
        checkConnectionSettings();
        byte[] origin;
        byte[] sslPrefix;
        try {
            // Anonymous requests use the one-byte origin "@"; all others send the configured
            // client address.
            origin = isAnonymous ? ANONYMOUS_ORIGIN : mConnectionInfo.mClientAddress.getBytes("ISO8859_1");
            sslPrefix = "SSL ".getBytes("ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            // Should never happen ...
            throw new Error(e);
        }
        // The "SSL " prefix is always added below, so the request itself must not already start
        // with it.
        assert !Arrays.equals(Arrays.copyOfRange(aRequest, anOffset, Math.min(aSize, sslPrefix.length)), sslPrefix) : "The command must not start with 'SSL '";

        // Packet: 2 bytes length, 1 byte origin length, origin, "SSL " prefix, command
        int length = aSize + origin.length + sslPrefix.length + 1;
        // The length counts the origin length byte, the origin, the four bytes of "SSL " and the
        // command, but not the two length bytes themselves. For an anonymous 10-byte command:
        // length = 10 + 1 + 4 + 1 = 16, the packet is 18 bytes and starts 0, 16, 1, '@'.
        byte[] packet = new byte[length + 2];
        // The length is stored big-endian in two bytes, so it must stay at or below 65535; higher
        // bits are cut off by the mask.
        packet[0] = (byte) (length >> 8 & 0xff);
        packet[1] = (byte) (length & 0xff);
        // The origin length takes one byte, so the origin must be at most 255 bytes.
        packet[2] = (byte) origin.length;
        System.arraycopy(origin, 0, packet, 3, origin.length);
        System.arraycopy(sslPrefix, 0, packet, 3 + origin.length, sslPrefix.length);
        System.arraycopy(aRequest, anOffset, packet, 3 + origin.length + sslPrefix.length, aSize);

        SocketQueue queue;
        // There is one queue per host and port for the lifetime of the JVM, and entries are never
        // removed. The queue is created under the map's lock, so two threads cannot get separate
        // queues for the same LISTSERV.
        synchronized (SOCKET_QUEUES) {
            queue = SOCKET_QUEUES.get(mConnectionInfo.mHost + ":" + mConnectionInfo.mTCPGUIPort);
            if (queue == null) {
                queue = new SocketQueue(mConnectionInfo.mHost, mConnectionInfo.mTCPGUIPort);
                SOCKET_QUEUES.put(mConnectionInfo.mHost + ":" + mConnectionInfo.mTCPGUIPort, queue);
            }
        }
        ListservSocket socket = null;
        try {
            socket = queue.getSocket(anIOTimeout);
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();
            os.write(packet);
            os.flush();
            // After the request, LISTSERV sends a 4-byte status. Anything but 0 becomes an
            // IOException, and the catch closes the socket, which also frees the queue slot.
            int errorCode = readInt(is);
            if (errorCode != 0) {
                throw new IOException("Error code " + errorCode + " received from LISTSERV");
            }
            // The caller owns the socket from here and must close it to free the queue for others.
            return socket;
        } catch (Error | RuntimeException | IOException e) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e1) {
                    // ignored - already on our way out to hand-out another exception
                }
            }
            // The message shows the request through readableListservCommand, which shortens it and
            // hides the password.
            throw new ListservIOException("Unable to access LISTSERV, command was: \""
                + readableListservCommand(length, origin, packet) + "\"", mConnectionInfo, e);
        }
    }

    /**
     * Renders a request packet for error messages, shortened and with the password redacted.
     */
    private static String readableListservCommand(int aLength, byte[] anOrigin, byte[] aPacket) {
        try {
            // Skips the two length bytes, so the origin length byte and the origin stay in the
            // text. At most 300 characters are shown; a 1,000-byte packet shows bytes 3 to 302
            // followed by "[snip]".
            String command = new String(aPacket, 3, Math.min(aPacket.length - 3, 300), "ISO8859_1");
            StringBuilder buf = new StringBuilder();
            buf.append(aLength).append(':').append(anOrigin.length).append(':');
            buf.append(command);
            if (command.length() < aPacket.length - 3) {
                buf.append("[snip]");
            }
            // Everything from the last " PW=" to the end is replaced. This relies on the password
            // being the last thing in the command, as doTCPGUISendWithPassword appends it.
            int idx = Util.lastIndexIn(buf, " PW=", buf.length(), true);
            if (idx >= 0) {
                buf.replace(idx, buf.length(), " PW=[redacted]");
            }
            return buf.toString();
        } catch (UnsupportedEncodingException e) {
            // Should never happen ...
            throw new Error(e);
        }
    }

    // A port of 0 means no port is configured. The postmaster address and password are not checked
    // here.
    public void checkConnectionSettings() throws NoListservDefinedException {
        if (mConnectionInfo.mHost == null || mConnectionInfo.mHost.isEmpty()) {
            throw new NoListservDefinedException(mType, NoListservDefinedException.Reason.HOST_NAME_MISSING);
        }
        if (mConnectionInfo.mExternalHost == null || mConnectionInfo.mExternalHost.isEmpty()) {
            throw new NoListservDefinedException(mType, NoListservDefinedException.Reason.EXTERNAL_HOST_NAME_MISSING);
        }
        if (mConnectionInfo.mTCPGUIPort == 0) {
            throw new NoListservDefinedException(mType, NoListservDefinedException.Reason.TCPGUI_PORT_MISSING);
        }
        if (mConnectionInfo.mClientAddress == null || mConnectionInfo.mClientAddress.isEmpty()) {
            throw new NoListservDefinedException(mType, NoListservDefinedException.Reason.CLIENT_ADDRESS_MISSING);
        }
        if (mConnectionInfo.mClientPassword == null || mConnectionInfo.mClientPassword.isEmpty()) {
            throw new NoListservDefinedException(mType, NoListservDefinedException.Reason.CLIENT_PASSWORD_MISSING);
        }
    }

    public String readTCPGUIResponseCheckOK(byte[] aResponse) throws ListservIOException, BadListservCommandException {
        return checkResponseForOK(readTCPGUIResponse(aResponse));
    }

    /**
     * Converts a response into a string with CRLF line ends.
     */
    public String readTCPGUIResponse(byte[] aResponse) throws ListservIOException {
        BufferedReader reader = null;
        try {
            // ISO8859_1 maps each byte to one character, so no byte is lost or rejected.
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(aResponse), "ISO8859_1"));
        } catch (UnsupportedEncodingException e) {
            assert false : "Not supposed to happen because ISO8859_1 is used";
        }
        StringBuilder buf = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // CRLF is added only once the buffer holds something. Leading empty lines are
                // therefore dropped, the result never ends with CRLF, and any mix of LF and CRLF
                // in the input comes out as CRLF.
                if (buf.length() > 0) {
                    buf.append("\r\n");
                }
                buf.append(line);
            }
            reader.close();
        } catch (IOException e) {
            throw new ListservIOException("Error in data from LISTSERV response", e);
        }
        return buf.toString();
    }

    /**
     * @return the response without its leading "***OK***" marker
     * @throws BadListservCommandException the response does not start with "***OK***"
     */
    public String checkResponseForOK(String aResponse) throws BadListservCommandException {
        if (!aResponse.startsWith("***OK***")) {
            throw new BadListservCommandException(aResponse);
        }
        // Drops nine characters, the eight of "***OK***" and the one after them, e.g. "***OK*** 0"
        // gives "0".
        return aResponse.substring(9);
    }

    public void checkResponseForPassword(String aResponse) throws BadListservPasswordException,
        MissingListservPasswordException {
        // The markers may appear anywhere in the response. NOPW is checked first, so a response
        // containing both markers reports the missing password.
        if (aResponse.contains("***NOPW***")) {
            throw new MissingListservPasswordException(mConnectionInfo.mClientAddress);
        }
        if (aResponse.contains("***BADPW***")) {
            throw new BadListservPasswordException(mConnectionInfo.mClientAddress);
        }
    }

    // Reads a 4-byte big-endian integer.
    public static final int readInt(InputStream anInputStream) throws IOException {
        // Reads four bytes as a big-endian int. Because << binds looser than +, each "+ read() <<
        // 8" shifts the whole running sum, e.g. bytes 0, 0, 1, 2 give ((0*256+0)*256+1)*256+2 =
        // 258. End of stream is not checked here: each -1 from read() simply enters the sum.
        return (((anInputStream.read() << 8) + anInputStream.read() << 8) + anInputStream.read() << 8) + anInputStream.read();
    }

    public ZListservConnectionInfo getmConnectionInfo() {
        return mConnectionInfo;
    }

    /**
     * Retrieves the header of a LISTSERV list without locking it.
     *
     * @param aListName with this name
     * @return list header and associated info
     * @throws ZXListNotFoundAtLISTSERVException no list header found in the response
     */
    public ListservListInfo getListservListHeader(final String aListName)
        throws ListservIOException, BadListservPasswordException, ZXListNotFoundAtLISTSERVException, BadListservCommandException, NoListservDefinedException, MissingListservPasswordException {
        String rs = null;
        try {
            // NOLOCK reads the header without locking the list, unlike flushRecipientsCountCache.
            rs = doTCPGUISendWithTicket(
                "AUTHINFO(" + InetAddress.getLocalHost().getHostAddress() + ") OWNER(" + aListName + ") WM: GET " + aListName + " (HDR NOLOCK MSG", 0, PrivilegeLevel.STANDARD_USER);
        } catch (UnknownHostException e) {
            throw new ListservIOException("Unable to determine local host name for AUTHINFO ", e);
        } catch (MissingPostmasterPrivilegeException e) {
            // Not supposed to happen using standard user rights ...
            throw new Error("Not supposed to happen", e);
        }

        // The header runs from the first "* " to the end. A response without it means the list is
        // unknown.
        int i = rs.indexOf("* ");
        if (i < 0) {
            // No list header in the response:
            throw new ZXListNotFoundAtLISTSERVException();
        }
        String listHeader = rs.substring(i);

        return new ListservListInfo(aListName, listHeader);
    }

    /**
     * Clears the recipient count cache by getting the list with lock and then unlocking it again.
     */
    public void flushRecipientsCountCache(String aListName)
        throws ListservIOException, BadListservPasswordException,
        ZXListNotFoundAtLISTSERVException, BadListservCommandException, NoListservDefinedException, MissingListservPasswordException,
        MessageForUserException {
        try {
            // Get the list with lock:
            String rs = doTCPGUISendWithTicket(
                "AUTHINFO(" + InetAddress.getLocalHost().getHostAddress() + ") OWNER(" + aListName + ") WM: GET " + aListName + " (HDR MSG", 0, PrivilegeLevel.STANDARD_USER);
            // If neither the PUT line nor "Sorry," is found, the code still goes on to unlock.
            if (!rs.contains("PUT " + aListName + " LIST PW=")) {
                if (rs.contains("Sorry,")) {
                    // Not possible to lock ....
                    int i = rs.indexOf("Sorry,");
                    if (i > -1) {
                        throw new MessageForUserException("app.err.sendExceptionAdvancedListFoundLocked", new String[]{aListName, rs.substring(i)});
                    } else {
                        throw new ListservIOException("Unknown LISTSERV response when trying to lock/unlock list during delivery. Response was: " + rs);
                    }
                }
            }

            // Now unlock the list again ...
            String aCommand = "AUTHINFO(" + InetAddress.getLocalHost().getHostAddress() + ") OWNER(" + aListName + ") WM: UNLOCK " + aListName;
            String rs2 = doTCPGUISendWithTicket(aCommand, 0, PrivilegeLevel.STANDARD_USER);
            TreeSet set = new TreeSet(Arrays.asList(rs2.split("\\s+")));
            // The unlock counts as failed only when none of the list name, "has", "been" or
            // "unlocked." occurs in the reply.
            if (!set.contains(aListName) && !set.contains("has") && !set.contains("been") && !set.contains("unlocked.")) {
                throw new MessageForUserException("app.err.sendExceptionAdvancedListFailedToUnlock", new String[]{rs2});
            }
        } catch (MissingPostmasterPrivilegeException e) {
            // Not supposed to happen using standard user rights ...
            throw new Error("Not supposed to happen", e);
        } catch (UnknownHostException e) {
            throw new Error("Not supposed to happen", e);
        }
    }

    public static class WATemplateAlreadyDefinedByOtherInstanceException extends Exception {

    }

    /**
     * Checks that LISTSERV has a database server configured for this instance and that a
     * list using a database table in the main database can be created and scanned.
     */
    public void checkLISTSERVForHLLs()
        throws InternalServerException, NoListservDefinedException, ListservIOException, BadListservPasswordException, HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException, BadListservCommandException, InvalidListservDatabaseServerException, HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException, MissingListservPasswordException, MissingPostmasterPrivilegeException {
        String rs;
        // Built once per JVM from the instance ID and kept in a static field. Each string lists
        // its names in ascending order because it is compared below with the sorted TreeSet of
        // names LISTSERV returns; a name added out of order would make that group always fail.
        synchronized (ListservConnection.class) {
        if (sNecessarySiteCfgSettings == null) {
            sNecessarySiteCfgSettings = new String[3];
            final String maestroServerID = LUIMain.getInstanceID().toUpperCase();

            StringBuilder buf = new StringBuilder();
            buf.append("ODBC_AUTH").
                append(" ODBC_AUTH_MAESTRODB_").append(maestroServerID).
                append(" ODBC_DSN").
                append(" ODBC_DSN_MAESTRODB_").append(maestroServerID).
                append(" ODBC_UID").
                append(" ODBC_UID_MAESTRODB_").append(maestroServerID);
            sNecessarySiteCfgSettings[0] = buf.toString();

            buf = new StringBuilder();
            buf.append("OCI_AUTH").
                append(" OCI_AUTH_MAESTRODB_").append(maestroServerID).
                append(" OCI_DSN").
                append(" OCI_DSN_MAESTRODB_").append(maestroServerID).
                append(" OCI_UID").
                append(" OCI_UID_MAESTRODB_").append(maestroServerID);
            sNecessarySiteCfgSettings[1] = buf.toString();

            buf = new StringBuilder();
            buf.append("UODBC_AUTH").
                append(" UODBC_AUTH_MAESTRODB_").append(maestroServerID).
                append(" UODBC_DSN").
                append(" UODBC_DSN_MAESTRODB_").append(maestroServerID).
                append(" UODBC_UID").
                append(" UODBC_UID_MAESTRODB_").append(maestroServerID);
            sNecessarySiteCfgSettings[2] = buf.toString();
        }
        }
        boolean succeeded = false;
        boolean didFormatSucceed;
        StringBuilder clineBuilder = new StringBuilder();
        // ODBC, OCI and UODBC are tried in turn, and the first group whose settings all come back
        // wins.
        for (int i = 0; i < sNecessarySiteCfgSettings.length; i++) {
            rs = doTCPGUISendWithPassword("SYSCFG ***GUI*** GET " + sNecessarySiteCfgSettings[i], 0);
            // Whitespace is normalised first, so the message still matches when LISTSERV wraps it
            // across lines.
            if (Util.replaceWhitespaceWithSpace(rs).contains("You are not authorized to use the SYSCFG command")) {
                throw new MissingPostmasterPrivilegeException(mConnectionInfo.mClientAddress, mConnectionInfo.mHost);
            }
            clineBuilder.append("Response for ").append(sNecessarySiteCfgSettings[i]).
                append(":\r\n").append(rs).append("\r\n");

            // Check that all requested settings are returned:
            TreeSet<String> set1 = new TreeSet<>();
            StringTokenizer st1 = new StringTokenizer(rs, "\r\n");
            String key;
            // Each line up to the first "***" marker names one setting, and only its first word is
            // kept, e.g. "ODBC_DSN mydsn" adds "ODBC_DSN".
            while (st1.hasMoreTokens()) {
                key = st1.nextToken();
                if (key.startsWith("***")) {
                    break;
                }
                int idx2 = key.indexOf(' ');
                if (idx2 == -1) {
                    set1.add(key);
                } else {
                    set1.add(key.substring(0, idx2));
                }
            }
            // The comparison is exact, so a missing setting and an extra one both fail this group.
            didFormatSucceed = Util.collectionToSeparatedList(set1, " ").equals(sNecessarySiteCfgSettings[i]);

            // Break out of loop if we found the correct config:
            if (didFormatSucceed) {
                succeeded = true;
                break;
            }
        }
        if (!succeeded) {
            throw new InvalidListservDatabaseServerException(clineBuilder.toString());
        }

        // Create a temporary table from the template
        try (Connection connection = LUIMain.getMainDBConnection()) {
            boolean createdTable = false;
            // The table name gets the current time in base 36, e.g. 1,000,000 ms gives
            // "LUI_TEMPLFLS". Present-day times add eight characters.
            String tableName = DATABASE_CHECK_TABLE_TEMPLATE.mName + Long.toString(System.currentTimeMillis(), 36).toUpperCase();
            ZTable tempTable = new ZTable(tableName, DATABASE_CHECK_TABLE_TEMPLATE.mColumns, DATABASE_CHECK_TABLE_TEMPLATE.mDescription);
            DatabaseTableWithIndexes t = new DatabaseTableWithIndexes(tempTable, DATABASE_CHECK_TABLE_TEMPLATE.mIndexes);
            // createdTable is set once the insert block finishes, also when the table already
            // existed, so the finally below drops an existing table of that name too.
            try {
                // Create the table and insert one test row:
                try (PreparedStatement ps = connection.prepareStatement("insert into " + t.getName() + " values(?,?,?,?)")) {
                    // The test row is inserted only when the table is newly created here.
                    if (!t.existsTable(connection)) {
                        LUIMain.getMainDBPlugin().createTable(t.getTableDefinition(), DATABASE_CHECK_TABLE_TEMPLATE.mIndexes, connection, LUIMain.sLogger, true);

                        ListservListSubscriberOptions options = new ListservListSubscriberOptions();
                        options.updateFromAdditionalUserValues(null);
                        ps.setString(1, "test@listserv.maestro");
                        ps.setString(2, "TEST@LISTSERV.MAESTRO");
                        ps.setString(3, "test");
                        ps.setString(4, options.getOptionsValue());
                        ps.executeUpdate();
                        connection.commit();
                    }
                }
                // The table exists from here on:
                createdTable = true;

                // Create an internal LISTSERV list that uses the table
                String listservListName = "INTERNAL_USE_" + LUIMain.getInstanceID();
                boolean createdList = false;
                try {
                    sendListHeaderToListserv(
                        listservListName,
                        ListservListHeaderWrapper.getHeaderForDatabaseCheckList(t.getName(), mConnectionInfo.mExternalHost),
                        null,
                        null);
                    createdList = true;

                    try {
                        // Scan the list for the test row
                        rs = doTCPGUISendWithTicket("AUTHINFO(" + InetAddress.getLocalHost().getHostAddress() + ") OWNER(" + listservListName + ") WM: SCAN " +
                            listservListName + " " +
                            "test", 0, PrivilegeLevel.STANDARD_USER);
                        // The scan looks for the test row inserted above. If "test" is absent,
                        // LISTSERV could not read the table.
                        if (!rs.contains("test")) {
                            throw new InvalidListservDatabaseServerException(rs);
                        }
                    } catch (UnknownHostException e) {
                        throw new ListservIOException("Unable to determine local host name for AUTHINFO ", e);
                    } catch (MissingPostmasterPrivilegeException e) {
                        // Should not happen using standard user rights ...
                        throw new Error("Not supposed to happen", e);
                    }
                } finally {
                    // The list uses the table, so it is deleted here, before the outer finally
                    // drops the table.
                    if (createdList) {
                        deleteList(listservListName);
                    }
                }
            } finally {
                if (createdTable) {
                    try {
                        // An exception from the drop replaces any exception already thrown by the
                        // checks above.
                        LUIMain.getMainDBPlugin().dropTable(t, connection);
                    } catch (SQLException e) {
                        throw new InternalServerException("Error checking/creating DATABASE_CHECK_TABLE", e);
                    }
                }
            }
        } catch (SQLException e) {
            throw new InternalServerException("Error checking if HLLs can be created", e);
        }
    }


    /**
     * Checks with LISTSERV whether the client has a password and whether it is a valid one.
     *
     * @return corresponding state
     * @throws BadListservCommandException some unacceptable response from LISTSERV
     * @throws ListservIOException         LISTSERV could not be reached
     */
    public ListservPasswordState checkListservPasswordForAddress(final String aClientAddress, final String aClientPassword)
        throws ListservIOException, BadListservCommandException, NoListservDefinedException {
        try {
            // Uses a copy of this connection's settings with the given address and password, so
            // the login does not use this connection's own credentials.
            ListservConnection conn = new ListservConnection(this, aClientAddress, aClientPassword);
            // The only thing we can do is ask for a ticket and see if
            // we get one back or not:
            conn.getTCPGUITicket(0);

            return ListservPasswordState.VALID;
        } catch (ListservIOException | NoListservDefinedException | BadListservCommandException e) {
            LUIMain.sLogger.logAndNotify("Unable to reach LISTSERV while trying to verify password: " + Util.getStackTrace(e));
            throw e;
        } catch (MissingListservPasswordException e) {
            // The NOPW and BADPW replies to the login become states instead of exceptions.
            return ListservPasswordState.NO_PASSWORD;
        } catch (BadListservPasswordException e) {
            return ListservPasswordState.BAD_PASSWORD;
        }
    }

    /**
     * Possible values when setting a password in LISTSERV.
     *
     * @see com.mitevik.lui.model.ListservConnection#setListservPasswordForAddress
     */
    public enum SetListservPasswordResult {SUCCESS, ERROR, PASSWORD_TOO_SHORT}

    /**
     * Sets the LISTSERV client password for a specific address to a given password.
     *
     * @param anAppend true to add the password with X-PWADD, false to replace it with PWC REP
     * @return whether the setting succeeded or not
     */
    public SetListservPasswordResult setListservPasswordForAddress(final String aClientAddress, final String aClientPassword, final boolean anAppend) {
        // Passwords shorter than 6 characters are rejected before LISTSERV is contacted.
        if (aClientPassword.length() < 6) {
            return SetListservPasswordResult.PASSWORD_TOO_SHORT;
        }

        try {
            if (!anAppend) {
                final String cmd = "QUIET PWC REP " + aClientAddress + ' ' + aClientPassword;
                // Sends PWC REP; if the reply lacks the success text, deletes the address's
                // password and sends it once more. Errors from the delete are only logged.
                if (!doTCPGUISendWithPassword(cmd, 0).contains("Password registered successfully.")) {
                    // Remove the existing password and try again:
                    deleteListservPasswordForAddress(aClientAddress);
                    if (!doTCPGUISendWithPassword(cmd, 0).contains("Password registered successfully.")) {
                        return SetListservPasswordResult.ERROR;
                    }
                }
            } else {
                final String cmd = "X-PWADD " + aClientAddress + ' ' + aClientPassword;
                String response = doTCPGUISendWithPassword(cmd, 0);
                // X-PWADD counts as successful when "***OK***" appears anywhere in the reply.
                if (!response.contains("***OK***")) {
                    return SetListservPasswordResult.ERROR;
                }
            }

            return SetListservPasswordResult.SUCCESS;
        } catch (ListservIOException | NoListservDefinedException | BadListservPasswordException | MissingListservPasswordException e) {
            LUIMain.sLogger.logAndNotify(ERR_SET_PASSWORD + Util.getStackTrace(e));
        }
        return SetListservPasswordResult.ERROR;
    }


    /**
     * Verifies that char string doesn't contain characters that are not allowed in passwords.
     * Throws PasswordWithInvalidCharsException if it does.
     *
     * @param aPassword password to verify
     * @throws PasswordWithInvalidCharsException password contains invalid characters
     */
    public static void verifyNoIllegalCharsInPassword(String aPassword) throws PasswordWithInvalidCharsException {
        if (!isPasswordWithLegalCharacters(aPassword)) {
            throw new PasswordWithInvalidCharsException();
        }
    }

    /**
     * @param aPassword password to verify
     * @return true if only legal chars are used
     */
    public static boolean isPasswordWithLegalCharacters(String aPassword) {
        boolean retVal = true;
        // An empty password passes; its length is checked separately.
        char[] chars = aPassword.toCharArray();
        for (char c : chars) {
            if (PASSWORD_ALLOWED_CHARACTERS.indexOf(c) == -1) {
                retVal = false;
                break;
            }
        }
        return retVal;
    }

    /**
     * Deletes the LISTSERV client password for a specific address.
     * This does not ensure deletion, but merely means that a delete was submitted.
     * Errors are logged and not propagated.
     */
    public void deleteListservPasswordForAddress(final String aClientAddress) {
        try {
            doTCPGUISendWithPassword("QUIET PWC DEL " + aClientAddress, 0);
        } catch (ListservIOException | NoListservDefinedException | BadListservPasswordException | MissingListservPasswordException e) {
            LUIMain.sLogger.logAndNotify(ERR_DELETE_PASSWORD + Util.getStackTrace(e));
        }
    }

    /**
     * Asks LISTSERV if a ticket retrieved in a previous login is valid for the given address.
     *
     * @param anAddress with this address
     * @param aTicket   that claims to be a ticket for this address
     * @return boolean
     */
    public boolean validateListservTicketForAddress(final String anAddress, final String aTicket) {
        // An address that is not a valid mail address gets false without LISTSERV being contacted.
        if (MailUtil.isValidMailAddress(anAddress)) {
            try {
                // Sent anonymously. The ticket is valid only when the reply after "***OK***" is
                // exactly "0".
                return "0".equals(checkResponseForOK(doTCPGUISendAnonymous("X-LOGCK " + aTicket + " CKFROM(" + anAddress + ')', 0)));
            } catch (BadListservCommandException e) {
                // These may be returned, but everything must just be seen as a failed ticket check:
                if ("***LOGIN***".equals(e.mResponse) || "***EXP***".equals(e.mResponse)) {
                    return false;
                }
                LUIMain.sLogger.logAndNotify(ERR_CHECK_TICKET + Util.getStackTrace(e));
                return false;
            } catch (ListservIOException | NoListservDefinedException e) {
                LUIMain.sLogger.logAndNotify(ERR_CHECK_TICKET + Util.getStackTrace(e));
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes a LISTSERV WA site template.
     */
    public void deleteWASiteTemplate(String aTemplateName)
        throws NoListservDefinedException, ListservIOException, BadListservPasswordException,
        BadListservCommandException, MissingListservPasswordException, MissingPostmasterPrivilegeException {
        String response = doTCPGUISendWithTicket("WM: X-PUTTPL SITE WWW:" + aTemplateName, 0, PrivilegeLevel.POSTMASTER);

        // Response from LISTSERV will either be OK or error:
        if (!response.contains("***OK***")) {
            throw new BadListservCommandException(response);
        }
    }

    /**
     * Updates a LISTSERV WA site template.
     */
    public void setWASiteTemplate(String aTemplateName, String anHTMLContent, String anASCIIContent)
        throws NoListservDefinedException, ListservIOException, BadListservPasswordException,
        BadListservCommandException, MissingListservPasswordException, MissingPostmasterPrivilegeException {
        // Each line is sent as "<length>_<text>":
        StringBuilder cmdBuf = new StringBuilder();
        // The HTML part goes as one length-prefixed item even if it contains line breaks. The
        // ASCII part is split into lines, each sent as "<length>_<text>", e.g. "abc" becomes
        // "3_abc" and an empty line becomes "0_".
        cmdBuf.append("WM: X-PUTTPL SITE WWW:").append(aTemplateName).append(' ').
            append(anHTMLContent.length()).append('_').append(anHTMLContent);
        try {
            BufferedReader rs = new BufferedReader(new StringReader(anASCIIContent));
            String line;
            while ((line = rs.readLine()) != null) {
                cmdBuf.append(line.length()).append('_').append(line);
            }
        } catch (IOException e) {
            // Should not happen!
            throw new Error(e);
        }
        String response = doTCPGUISendWithTicket(cmdBuf.toString(), 0, PrivilegeLevel.POSTMASTER);

        // Response from LISTSERV will either be OK or error:
        if (!response.contains("***OK***")) {
            throw new BadListservCommandException(response);
        }
    }

    /**
     * Retrieves a LISTSERV WA site template.
     *
     * @return template name as first and template as second item, or null if not found or empty
     */
    public Pair<String, String> getWASiteTemplate(String aTemplateName)
        throws NoListservDefinedException, ListservIOException, BadListservPasswordException,
        BadListservCommandException, MissingListservPasswordException, MissingPostmasterPrivilegeException {
        StringBuilder cmdBuf = new StringBuilder();
        cmdBuf.append("WM: X-GETTPL SITE WWW:").append(aTemplateName);

        try {
            String response = doTCPGUISendWithTicket(cmdBuf.toString(), 0, PrivilegeLevel.POSTMASTER);

            BufferedReader rs = new BufferedReader(new StringReader(response));
            String line;
            StringBuilder buf = new StringBuilder();

            // Skip leading blank lines:
            while ((line = rs.readLine()) != null && line.isEmpty()) {
                // don't want blank lines here
            }
            // If the response holds only blank lines, line is null here and the response is
            // treated as an error.
            if ("***NF***".equals(line)) {
                // Template was not found:
                return null;
            } else if (!"***OK***".equals(line)) {
                throw new BadListservCommandException(response);
            }

            // Skip one line, then read the template name
            line = rs.readLine();
            // The line after "***OK***" is skipped, and the next one is the template name.
            line = rs.readLine();
            String tplName = line;

            // The remaining lines are the template, joined with CRLF:
            while ((line = rs.readLine()) != null) {
                if (buf.length() > 0) buf.append("\r\n");
                buf.append(line);
            }

            // An empty template body is reported the same way as a missing template.
            if (buf.length() == 0) {
                return null;
            }

            return new Pair<>(tplName, buf.toString());
        } catch (IOException e) {
            // Should not happen!
            throw new Error(e);
        }
    }

    /**
     * Holds the given list at LISTSERV and deletes it.
     *
     * @return the LISTSERV response to the delete
     */
    public String deleteList(String aListName)
        throws ListservIOException, BadListservPasswordException,
        NoListservDefinedException, HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException, InternalServerException, MissingListservPasswordException {
        try {
            // First hold the list:
            String rs = doTCPGUISendWithTicket("WM: HOLD " + aListName, 0);
            // Both "has been held" and "is already held" count as held, so a list held earlier can
            // still be deleted.
            boolean didFormatSucceed = rs.endsWith("list has been held.");
            if (!didFormatSucceed) {
                didFormatSucceed = rs.endsWith("list is already held.");
                if (!didFormatSucceed) {
                    throw new HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException("Unable to hold list " + aListName + " for delete at LISTSERV, response was: " + rs);
                }
            }
            // Only a missing password, a bad password or a rejected delete frees the list before
            // rethrowing. A configuration or connection failure leaves the list held.
            try {
                // Delete the list by putting an empty list file:
                rs = doTCPGUISendWithTicket("MAKEDD(DATA -) WM: PUTALL " + aListName + " LIST", 0);

                didFormatSucceed = rs.startsWith("0");
                if (!didFormatSucceed) {
                    throw new HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException("Unable to delete list " + aListName + " at LISTSERV, response was: " + rs);
                }
            } catch (MissingListservPasswordException e) {
                // Free the list, then proceed with throwing the original exception
                doTCPGUISendWithTicket("WM: FREE " + aListName, 0);
                throw e;
            } catch (HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException e) {
                // Free the list, then proceed with throwing the original exception
                doTCPGUISendWithTicket("WM: FREE " + aListName, 0);
                throw e;
            } catch (BadListservPasswordException e) {
                // Free the list, then proceed with throwing the original exception
                doTCPGUISendWithTicket("WM: FREE " + aListName, 0);
                throw e;
            } catch (NoListservDefinedException e) {
                throw e;
            } catch (ListservIOException e) {
                throw e;
            }
            return rs;
        } catch (BadListservCommandException e) {
            // Covers a BadListservCommandException from the hold, the put or the free.
            throw new InternalServerException("Unable to delete list at LISTSERV", e);
        }
    }

    /**
     * Sends a list header to LISTSERV as POSTMASTER, logging the header and adding
     * MAKE_NOTEBOOK and MAKE_WA to it.
     *
     * @param aListName       name of the list at LISTSERV
     * @param aHeader         this gets submitted to LISTSERV
     * @param aCacheScope     scope for notifications about archive folder problems
     * @param anArchiveFolder archive base folder, or null
     */
    public void sendListHeaderToListserv(final String aListName, final String aHeader, final CacheScope aCacheScope, final String anArchiveFolder)
        throws BadListservPasswordException, ListservIOException, BadListservCommandException, HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException, NoListservDefinedException, HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException, MissingListservPasswordException, MissingPostmasterPrivilegeException {
        sendListHeaderToListserv(aListName, aHeader, aCacheScope, anArchiveFolder, true, true);
    }

    /**
     * @param aLogHeaderFlag     whether the header is logged
     * @param aAddNotebookAndWA  whether MAKE_NOTEBOOK and MAKE_WA are put in front of the header
     */
    public void sendListHeaderToListserv(final String aListName, final String aHeader, final CacheScope aCacheScope, final String anArchiveFolder, final boolean aLogHeaderFlag, final boolean aAddNotebookAndWA)
        throws BadListservPasswordException, ListservIOException, BadListservCommandException, HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException, NoListservDefinedException, HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException, MissingListservPasswordException, MissingPostmasterPrivilegeException {
        String header = aAddNotebookAndWA ? "MAKE_NOTEBOOK\r\nMAKE_WA\r\n" + aHeader : aHeader;

        if (aLogHeaderFlag) LUIMain.sLogger.log("Talking to " + mConnectionInfo.mHost + ". Sending list header for list " + aListName + ":\r\n" + header);

        // Each header line is sent as "<length>_<text>":
        StringBuilder buf = new StringBuilder();
        // StringTokenizer drops empty lines. Each remaining line is sent as "<length>_<text>",
        // e.g. "MAKE_WA" becomes "7_MAKE_WA".
        final StringTokenizer t = new StringTokenizer(header, "\r\n");
        while (t.hasMoreTokens()) {
            final String nextElement = t.nextToken();
            buf.append(nextElement.length()).append('_').append(nextElement);
        }

        try {
            String aCLine = "AUTHINFO(" + InetAddress.getLocalHost().getHostAddress() + ") WM: X-STL " + aListName + ' ' + buf;

            String rs = doTCPGUISendWithTicket(aCLine, 0, PrivilegeLevel.POSTMASTER);

            String reformattedMessage = Util.replaceWhitespaceWithSpace(rs);
            // Whitespace is normalised because LISTSERV may break its messages across lines.
            boolean didFormatSucceed = reformattedMessage.contains("has been successfully");
            if (!didFormatSucceed) {
                // Specific keyword problems are reported first, then the missing license points,
                // and otherwise a generic rejection.
                int i = rs.indexOf("The following problems have been detected in the list header:");
                if (i > -1) {
                    throw new ZXListKeywordsFoundInvalidByLISTSERVException(rs.substring(i + "The following problems have been detected in the list header:".length()));
                }
                if (reformattedMessage.contains("not enough spare license points")) {
                    throw new HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException(rs);
                }
                throw new HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException(rs);
            }

            // The header was accepted - only issue might be to alert about incorrect archive folder settings ...
            if (reformattedMessage.contains("directory could not be")) {
                // Without an archive folder from the caller, the folder message counts as a
                // rejected header. With one, the problem is only reported and the header stays
                // accepted.
                if (anArchiveFolder == null) {
                    throw new HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException(rs);
                }

                final String fullFolderName = ListservListArchiveIntervalType.getArchiveFolderNameForList(anArchiveFolder, aListName);
                LUIMain.sLogger.logAndNotify(aCacheScope, "LISTSERV at " + mConnectionInfo.mHost + " was unable to create the archive folder \r\n" +
                    fullFolderName + " for the list " + aListName + ".\r\n\r\n" +
                    "The reason for this is probably one of the following:\r\n\r\n" +
                    "1. The archive folder " + anArchiveFolder + " in the HUB is configured incorrectly.\r\n" +
                    "2. The archive folder " + anArchiveFolder + " does not exist at LISTSERV.\r\n" +
                    "3. LISTSERV does not have the necessary permissions for the folder " + anArchiveFolder + ".\r\n\r\n" +
                    "Possible remedies:\r\n\r\n" +
                    "For 1.: Change the base folder setting in the HUB to point to a folder\r\n" +
                    "        that already exists at LISTSERV with the necessary permissions\r\n" +
                    "        and also create the subfolder " + aListName + " in that folder.\r\n" +
                    "For 2.: Create the folder " + anArchiveFolder + " at LISTSERV with the necessary permissions\r\n" +
                    "        and also create the subfolder " + aListName + " in that folder.\r\n" +
                    "For 3.: Set the necessary write and/or folder creation permissions for the\r\n" +
                    "        folder " + anArchiveFolder + " and also create the subfolder " + aListName + " in that folder.\r\n\r\n" +
                    "LISTSERV response was: " + rs
                );
            }
        } catch (ListservIOException e) {
            throw e;
        } catch (UnknownHostException e) {
            // No cause is attached; this failure comes from resolving the local host address.
            throw new ListservIOException("Invalid LISTSERV connection specified", mConnectionInfo);
        } catch (MissingPostmasterPrivilegeException e) {
            throw e;
        }
    }


    @NotNull
    public TreeSet<ZListservListNameAndTitle> getNamesAndTitlesOfOwnedListservLists(final Vector<String> aListOwners) throws ListservIOException, NoListservDefinedException, BadListservPasswordException, MissingListservPasswordException {
        // Empty input returns an empty set without contacting LISTSERV.
        if (aListOwners.isEmpty()) return new TreeSet<>();

        boolean wasEmpty = true;
        // With a single owner the result is returned directly, without merging.
        boolean noRepeatChecking = aListOwners.size() < 2;
        TreeSet<ZListservListNameAndTitle> retVal = null;
        for (String listOwner : aListOwners) {
            final TreeSet<ZListservListNameAndTitle> ret = getNamesAndTitlesOfOwnedListservLists(listOwner);

            if (noRepeatChecking) {
                return ret;
            }

            if (wasEmpty) {
                retVal = ret;
                wasEmpty = false;
                continue;
            }

            // Lists are merged by name, so an entry from a later owner with an already-seen name
            // is dropped, even if its title differs. The cost grows with the product of the set
            // sizes.
            checkForRepeats:
            for (ZListservListNameAndTitle listNameAndTitle : ret) {
                for (ZListservListNameAndTitle e2 : retVal) {
                    if (e2.mName.equals(listNameAndTitle.mName)) {
                        continue checkForRepeats;
                    }
                }
                // Not found - add it:
                retVal.add(listNameAndTitle);
            }
        }

        return retVal;
    }

    @NotNull
    public TreeSet<ZListservListNameAndTitle> getNamesAndTitlesOfOwnedListservLists(final String aClientAddress) throws ListservIOException, NoListservDefinedException, BadListservPasswordException, MissingListservPasswordException {
        ZListservConnectionInfo connToUse = getmConnectionInfo();
        final String cmd = "LISTS OWNED BY " + aClientAddress + " PW=" + connToUse.mClientPassword;

        String rs;
        // Read directly from the socket. The status code has already been consumed by
        // getTCPGUISocket, so the next four bytes are the response length.
        try (ListservSocket socket = getTCPGUISocket(cmd.getBytes("ISO8859_1"), false, 0)) {
            try (InputStream inputStream = socket.getInputStream()) {
                rs = IOUtil.readStringData(inputStream, "ISO8859_1", ListservConnection.readInt(inputStream));
            }
        } catch (IOException e) {
            throw new ListservIOException("Unable to request info from LISTSERV", connToUse);
        }

        // Error-check password:
        checkResponseForPassword(rs);

        final TreeSet<ZListservListNameAndTitle> retVal = new TreeSet<>();
        final StringTokenizer t = new StringTokenizer(rs, "\r\n");
        while (t.hasMoreTokens()) {
            final String nextLine = t.nextToken();
            // Lines after "END" are ignored.
            if ("END".equals(nextLine)) {
                // The end
                break;
            }
            // Each line is "<list name> <title>":
            int i = nextLine.indexOf(' ');
            // Each line before END must contain a space; otherwise substring(0, -1) throws.
            String listName = nextLine.substring(0, i);
            int j = i;
            // The title starts at the first non-whitespace character after the name. A line with a
            // name but no title adds nothing.
            while (j < nextLine.length() - 1) {
                if (!Character.isWhitespace(nextLine.charAt(++j))) {
                    // The title starts at the first non-whitespace character
                    retVal.add(new ZListservListNameAndTitle(listName, nextLine.substring(j)));
                    break;
                }
            }
        }

        return retVal;
    }


    public static boolean hasJobsSentToClassicLists(final User aUser) throws InternalServerException {
        // Check for jobs sent to classic lists
        TableJoinTree join = new TableJoinTree(JobSummariesTable.name() + " summaries", JobRightsTable.name() + " rights"
            , "summaries.job_id", "rights.job_id"
            , false
        );
        final String extraCondition = "";
        StringBuilder where = new StringBuilder(JobSummariesTable.Col.CLASSIC_LIST_NAME + " is not null");
        Vector parameters = new Vector();

        // Either all jobs of the user's group scope or the user's own jobs:
        if (aUser.isGroupScope() && aUser.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE)) {
            JobIteratorBase.applyOwnerIsInSelectedGroupFilter(parameters, where, aUser);
        } else {
            where.append(" and rights.user_ref = ?");
            parameters.add(aUser.getmRef());
        }

        String sql = LUIMain.getMainDBPlugin().getJoin("'x'", join, where + extraCondition);
        try (Connection connection = LUIMain.getMainDBConnection()) {
            try (PreparedStatement deleteStatement = DBUtil.createPreparedStatement(sql, parameters, connection)) {
                // Only existence matters: the select returns 'x' per row, and next() tells whether
                // any row exists.
                return deleteStatement.executeQuery().next();
            }
        } catch (SQLException e) {
            throw new InternalServerException("Unable to check for jobs sent to classic lists", e);
        }
    }

    /**
     * Checks LISTSERV if list exists and is active - and returns the definition.
     *
     * @param aListName the name of the list used by commands to the LISTSERV site
     * @return the list info, or null if the list was not found or is disabled
     */
    public ListservListInfo getListservListDetails(final String aListName) throws NoListservDefinedException, ListservIOException, BadListservPasswordException, BadListservCommandException, MissingListservPasswordException {
        try {
            ListservListInfo retVal = getListservListHeader(aListName);

            // A disabled list is reported as null, the same as a list that was not found.
            if (retVal.ismDisabled()) {
                // A disabled list is treated as not existing
                return null;
            }
            return retVal;
        } catch (ZXListNotFoundAtLISTSERVException e) {
            return null;
        }
    }

    /**
     * Figures out the extent of DKIM support for a specific address by checking it with LISTSERV.
     *
     * @return current support mode for address at connected LISTSERV
     */
    public ListservConnection.DKIMSupport getDKIMSupportForAddress(String anEmailAddress) throws ListservIOException, NoListservDefinedException, BadListservPasswordException, BadListservCommandException, MissingListservPasswordException {
        // Without '@', the literal "<invalid>" is sent as the domain.
        String domain = "<invalid>";
        int idx = anEmailAddress.indexOf('@');
        if (idx > -1) {
            domain = anEmailAddress.substring(idx + 1);
        }

        String rs = doTCPGUISendWithTicket("DKIM() DKIM(" + domain + ')', 0);
        int idx2 = rs.indexOf(' ');
        // The reply is "<status> <domain result>". "0 0" gives ADDRESS_SUPPORTED and "0 4" gives
        // ADDRESS_UNSUPPORTED; a non-zero status or a reply without a space gives NONE. A
        // non-numeric field throws NumberFormatException.
        if (idx2 == -1 || Integer.parseInt(rs.substring(0, idx2)) != 0) {
            // No DKIM support:
            return DKIMSupport.NONE;
        } else {
            // DKIM is supported - the second value tells whether it applies to the domain:
            if (Integer.parseInt(rs.substring(idx2 + 1)) == 0) {
                return DKIMSupport.ADDRESS_SUPPORTED;
            } else {
                return DKIMSupport.ADDRESS_UNSUPPORTED;
            }
        }
    }

    public String writeDDPart(byte[] values, int anOffset, int aSize)
        throws ListservIOException, NoListservDefinedException {
        String reply;
        try {
            // Sent anonymously with origin "@".
            reply = new String(doTCPGUISend(values, anOffset, aSize, true, 0), "ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            // Should never happen ...
            throw new Error(e);
        }

        // Success is "***OK*** 0 <identifier>", e.g. "***OK*** 0 DD123 " returns "DD123".
        if (reply.startsWith("***OK*** 0 ")) {
            return reply.substring("***OK*** 0 ".length()).trim();
        } else {
            // If this part was appended to an existing DD-file,
            // delete the incomplete DD-file at LISTSERV:
            String snip;
            try {
                snip = new String(values, anOffset, Math.min(aSize, 100), "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
                // Should never happen ...
                throw new Error(e);
            }
            // Only an APPEND chunk leaves a partial DD-file behind; a failed NEW has no identifier
            // to delete. The identifier is the word after "X-MAKEDD APPEND ", e.g. "X-MAKEDD
            // APPEND DD123 5_hello" gives "DD123", and it must end within the first 100 bytes.
            if (snip.startsWith("X-MAKEDD APPEND ")) {
                String docRef = snip.substring("X-MAKEDD APPEND ".length(), snip.indexOf(' ', "X-MAKEDD APPEND ".length()));
                String errorMsg = null;
                try {
                    errorMsg = doTCPGUISendAnonymous("X-MAKEDD DELETE " + docRef, 0);
                    checkResponseForOK(errorMsg);
                } catch (BadListservCommandException e) {
                    // Cleanup failures are only logged; the original failure is still thrown
                    // below.
                    LUIMain.sLogger.logAndNotify("Problem deleting DD-file with identifier "
                        + docRef + " in LISTSERV. Response: " + errorMsg);
                } catch (ListservIOException e) {
                    LUIMain.sLogger.logAndNotify("Problem deleting DD-file with identifier "
                        + docRef + " in LISTSERV: " + Util.getStackTrace(e));
                }
            }

            throw new ListservIOException("Could not create DD. " + "Error from LISTSERV: " + reply);
        }
    }

    /**
     * Creates a DD-file at LISTSERV from a stream of "<length>_<data>" lines, sent in chunks.
     *
     * @return the DD-file identifier, or null if the stream was empty
     */
    public String createDDFromStream(InputStream is)
        throws NoListservDefinedException, ListservIOException, IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] nextLine = null;
            boolean firstRun = true;
            // The first chunk creates the DD-file. Later chunks carry the identifier it returned
            // in an APPEND header.
            byte[] header = "X-MAKEDD NEW ".getBytes("ISO8859_1");
            String docRef = null;

            while (true) {
                buf.write(header);

                // Line left over from the previous chunk
                if (nextLine != null) {
                    // A line that did not fit into the previous chunk starts this one. It is
                    // written without a size check, so a single line larger than the limit still
                    // goes out in a chunk of its own.
                    buf.write(String.valueOf(nextLine.length).getBytes("ISO8859_1"));
                    buf.write('_');
                    if (nextLine.length > 0) {
                        buf.write(nextLine);
                    }
                }

                while (true) {
                    // At end of stream nextLine becomes null. The outer loop then sends what is
                    // left and, on its next pass, reads end of stream again and returns. This
                    // relies on the stream returning -1 every time once it has ended.
                    int i = readLineLengthFromDDStream(is);
                    if (i == -1) {
                        nextLine = null;
                        break;
                    } else if (i > 0) {
                        nextLine = IOUtil.readByteData(is, i);
                        // A line shorter than announced means the stream ended early.
                        if (nextLine.length != i) {
                            throw new EOFException();
                        }
                    } else {
                        // i == 0
                        nextLine = new byte[0];
                    }

                    final String nextLength = String.valueOf(i);
                    // Keeps each chunk at or under MAX_TCPGUI_BUFFER_SIZE. For example, with
                    // 64,990 bytes buffered, a 20-byte line needs 20 + 2 + 1 more bytes and goes
                    // to the next chunk. The limit keeps the packet length built in
                    // getTCPGUISocket under the 65535 that its two length bytes can hold: 65000 +
                    // 1 + 4 + 1 = 65006 with the anonymous origin.
                    if (buf.size() + nextLine.length + nextLength.length() + 1 > MAX_TCPGUI_BUFFER_SIZE) {
                        // The chunk is full - this line goes into the next one
                        break;
                    }

                    buf.write(nextLength.getBytes("ISO8859_1"));
                    buf.write('_');
                    if (nextLine.length > 0) {
                        buf.write(nextLine);
                    }
                }

                // A buffer holding only the header means there is no data left. An empty stream
                // therefore returns null; otherwise the result is the identifier of the DD-file.
                if (buf.size() == header.length) {
                    // Nothing left to send
                    return docRef;
                } else {
                    // Send the chunk to LISTSERV
                    byte[] values = buf.toByteArray();
                    if (firstRun) {
                        docRef = writeDDPart(values, 0, values.length);
                        // Following chunks are appended to the DD-file just created
                        header = ("X-MAKEDD APPEND " + docRef + ' ').getBytes("ISO8859_1");
                        firstRun = false;
                    } else {
                        writeDDPart(values, 0, values.length);
                    }

                    buf.reset();
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Should never happen ...
            throw new Error(e);
        }
    }

    /**
     * Reads line length token from input stream.
     *
     * @return length of next line from input stream (or -1 at the end of the stream)
     */
    private int readLineLengthFromDDStream(InputStream anInputStream) throws IOException {
        int nextLineLength = 0;
        int i;

        // The digits up to '_' form the length, e.g. "12_" gives 12 and a bare "_" gives 0 for an
        // empty line. End of stream before any non-zero digit is the normal end and returns -1;
        // after one it is an EOFException. A stream that ends after only "0" also returns -1.
        while ((i = anInputStream.read()) != '_') {
            if (i == -1) {
                if (nextLineLength == 0) {
                    return -1;
                } else {
                    throw new EOFException();
                }
            } else if (i < '0' || i > '9') {
                throw new IOException("Unexpected token in input stream");
            }

            nextLineLength *= 10;
            nextLineLength += (i - '0');
        }

        return nextLineLength;
    }


    public static class InvalidListservDatabaseServerException extends Exception {
        public InvalidListservDatabaseServerException(String aResponse) {
            super("Invalid or missing database server configuration at LISTSERV. Response was: " + aResponse);
        }
    }

    public static class PasswordWithInvalidCharsException extends Exception {

    }

    // ==========================================================================
    // =============== Static data ==============================================
    // ==========================================================================

    public enum PrivilegeLevel {STANDARD_USER, POSTMASTER}

    // Filled on first use by checkLISTSERVForHLLs.
    private static String[] sNecessarySiteCfgSettings = null;

    // The one-byte origin for anonymous requests; its length of 1 is part of the packet length in
    // getTCPGUISocket.
    private static final byte[] ANONYMOUS_ORIGIN = new byte[]{'@'};
    private final static ZTableWithIndexes DATABASE_CHECK_TABLE_TEMPLATE;

    static {
        ZColumnDefinition columnDef1 = new ZColumnDefinition("EMAIL", JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "");
        ZColumnDefinition columnDef2 = new ZColumnDefinition(HostedObjectSystemColumn.UEMAIL);
        ZColumnDefinition columnDef3 = new ZColumnDefinition("NAME", JDBCPluginDataType.STRING, 100, 0, NullableType.AS_NULL, "");
        ZColumnDefinition columnDef4 = new ZColumnDefinition(HostedObjectSystemColumn.SUBSCRIPTION_OPTIONS);
        // Four columns, matching the four placeholders of the insert in checkLISTSERVForHLLs.
        DATABASE_CHECK_TABLE_TEMPLATE = new ZTableWithIndexes("LUI_TEMP", new ZColumnDefinition[]{columnDef1, columnDef2, columnDef3, columnDef4}, "for checking the LISTSER->DB connection", null);
    }
}
