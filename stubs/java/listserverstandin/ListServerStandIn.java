/*
 * Stand-in (stubs/): the external mailing-list server that LUI talks to over its TCP protocol
 * (com.mitevik.lui.model.ListservConnection and its callers). That server is another product that
 * can't be had; this small replacement is made from LUI's callers only and does the work itself:
 * it checks passwords and issues tickets, keeps the data sets (DD files) LUI uploads, runs
 * DISTRIBUTE (mail merge and delivery by SMTP), files bounce rows for the recipients the mail
 * system refuses, and keeps lists (classic lists in files, hosted lists read through JDBC).
 * It has no licence for LUI: it refuses the licence items of LUI's login status query (SCOPE,
 * FEAT(MAESTRO-LITE), MNT), so LUI runs in demo mode and mails its test sends and notification
 * mails as DISTRIBUTE jobs to its mail interface (MailInterface).
 * What it does not have (virus scanner, background delivery, DKIM) it reports as not available, so
 * LUI hides those options; its spam filter is SpamAssassin where that is installed (SpamFilter).
 *
 * Settings (a properties file given to main, or the Properties given to start):
 *   port                  TCP port to listen on (0: any free port; start returns it)
 *   data                  its data folder: lists/NAME.list (header lines "* ...", then subscriber rows
 *                         "address","name","options"), dd/, changelog/, templates/,
 *                         passwords.properties, state.properties
 *   host                  its external host name (LIST@host, owner-nolist-...@host)
 *   client, client.password, postmaster, postmaster.password
 *                         its accounts; the postmaster account has POSTMASTER rights
 *   smtp.host, smtp.port  the mail server it hands its mails to
 *   db.NAME.url, db.NAME.user, db.NAME.password
 *                         database servers (JDBC) for DBMS= lists and DISTRIBUTE DBMS=YES; the first
 *                         name in order is the default server
 *   daily.limit           mails per day (0 or none: no limit)
 *   ticket.minutes        lifetime of a login ticket (default 720)
 *   features              features it offers, comma-separated (none by default)
 *   mail.port             the port of its mail interface on the address of its host name (LUI's
 *                         demo mode mails to port 25; none: no mail interface)
 *   spamassassin          the SpamAssassin command of its spam filter (default spamassassin; one
 *                         that can't be run: no spam filter)
 *
 * Start: java -cp CLASSPATH listserverstandin.ListServerStandIn SETTINGS_FILE, or
 * ListServerStandIn.start(settings) and stop() from a test in the same JVM.
 */
package listserverstandin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListServerStandIn implements Runnable {

    /** The protocol level this stand-in speaks: the level that LUI's login query asks for in REL(). */
    private static final long PROTOCOL_LEVEL = 733750;

    /** A function item of a ticketed command, e.g. "MAKEDD(TO 1A2B)" or "MAESTRO-DAYLIM()". */
    private static final Pattern ITEM = Pattern.compile("([A-Z][A-Z0-9-]*)\\(");

    private static ListServerStandIn sRunning;

    final Properties mSettings;
    final File mData;
    final String mHost;
    final ListStore mLists;
    final Distributor mDistributor;
    private final SpamFilter mSpam;
    private final ServerSocket mServer;
    private final Thread mThread;
    private final MailInterface mMail;
    private final Map<String, Ticket> mTickets = new HashMap<>();
    final Properties mPasswords = new Properties();
    private final SecureRandom mRandom = new SecureRandom();

    /** A login ticket: the address it was issued to and when it expires. */
    private static class Ticket {
        final String mAddress;
        final long mExpires;

        Ticket(String pAddress, long pExpires) {
            mAddress = pAddress;
            mExpires = pExpires;
        }
    }

    /** ISO-8859-1 maps each byte to one char, so all texts here carry the bytes unchanged. */
    static String text(byte[] pBytes) {
        return new String(pBytes, StandardCharsets.ISO_8859_1);
    }

    static byte[] bytes(String pText) {
        return pText.getBytes(StandardCharsets.ISO_8859_1);
    }

    private ListServerStandIn(Properties pSettings) throws IOException {
        mSettings = pSettings;
        mData = new File(pSettings.getProperty("data", "listserver-data"));
        mData.mkdirs();
        mHost = pSettings.getProperty("host", "localhost");
        File passwords = new File(mData, "passwords.properties");
        if (passwords.exists()) {
            try (Reader in = Files.newBufferedReader(passwords.toPath(), StandardCharsets.ISO_8859_1)) {
                mPasswords.load(in);
            }
        }
        for (String account : new String[] {"client", "postmaster"}) {
            if (pSettings.getProperty(account) != null) {
                mPasswords.setProperty(pSettings.getProperty(account).toLowerCase(), pSettings.getProperty(account + ".password", ""));
            }
        }
        mLists = new ListStore(this);
        mDistributor = new Distributor(this);
        mSpam = new SpamFilter(this);
        mServer = new ServerSocket(Integer.parseInt(pSettings.getProperty("port", "0")), 50, InetAddress.getByName("127.0.0.1"));
        mThread = new Thread(this, "list server stand-in");
        try {
            mMail = pSettings.getProperty("mail.port") == null ? null : new MailInterface(this, Integer.parseInt(pSettings.getProperty("mail.port")));
        } catch (IOException e) {
            mServer.close();
            throw e;
        }
    }

    /**
     * Starts the stand-in in this JVM.
     *
     * @return the port it listens on
     */
    public static synchronized int start(Properties pSettings) throws IOException {
        stop();
        sRunning = new ListServerStandIn(pSettings);
        sRunning.mThread.setDaemon(true);
        sRunning.mThread.start();
        return sRunning.mServer.getLocalPort();
    }

    /** Stops the stand-in started by start, if one runs. */
    public static synchronized void stop() {
        if (sRunning != null) {
            try {
                sRunning.mServer.close();
                if (sRunning.mMail != null) {
                    sRunning.mMail.close();
                }
            } catch (IOException e) {
                // already closed
            }
            sRunning = null;
        }
    }

    public static void main(String[] pArgs) throws Exception {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(new File(pArgs[0]).toPath(), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        ListServerStandIn server = new ListServerStandIn(settings);
        System.out.println("List server stand-in for " + server.mHost + " listens on 127.0.0.1:" + server.mServer.getLocalPort()
            + (server.mMail != null ? ", its mail interface on " + server.mMail.address() : ""));
        server.run();
    }

    @Override
    public void run() {
        accept(mServer, this::serve, "list server stand-in connection");
    }

    /** Serves each connection of the server socket in a thread of its own, until the socket is closed. */
    static void accept(ServerSocket pServer, java.util.function.Consumer<Socket> pServe, String pThreadName) {
        while (!pServer.isClosed()) {
            try {
                Socket socket = pServer.accept();
                socket.setSoTimeout(600000);
                Thread connection = new Thread(() -> pServe.accept(socket), pThreadName);
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    // ===== Framing ==============================================================================

    /**
     * One request per connection: the client sends "1B" and a line end and reads one line that
     * starts with 250; then it sends [length:2][origin length:1][origin]"SSL "[command], where the
     * length counts everything after itself, and reads [status:4][length:4][reply].
     */
    private void serve(Socket pSocket) {
        try (Socket socket = pSocket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            int c;
            while ((c = in.read()) != '\n') {
                if (c == -1) {
                    return;
                }
            }
            out.write(bytes("250 " + mHost + " list server stand-in ready\r\n"));
            out.flush();
            DataInputStream data = new DataInputStream(in);
            byte[] packet = new byte[data.readUnsignedShort()];
            data.readFully(packet);
            String origin = text(Arrays.copyOfRange(packet, 1, 1 + (packet[0] & 0xff)));
            String command = text(Arrays.copyOfRange(packet, 1 + (packet[0] & 0xff), packet.length));
            if (command.startsWith("SSL ")) {
                command = command.substring(4);
            }
            // a log line per request, without the password and cut short
            String shown = command.replaceAll(" PW=.*", " PW=...");
            System.out.println(new Date() + " " + origin + ": " + (shown.length() > 160 ? shown.substring(0, 160) + "..." : shown));
            String reply;
            try {
                reply = handle(origin, command);
            } catch (Exception e) {
                e.printStackTrace();
                reply = "An unexpected error occurred: " + e;
            }
            byte[] bytes = bytes(reply);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            writeInt(buf, 0);
            writeInt(buf, bytes.length);
            buf.write(bytes);
            out.write(buf.toByteArray());
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void writeInt(OutputStream pOut, int pValue) throws IOException {
        pOut.write(new byte[] {(byte) (pValue >> 24), (byte) (pValue >> 16), (byte) (pValue >> 8), (byte) pValue});
    }

    /** One command at a time, as a list server works through its requests in turn. */
    private synchronized String handle(String pOrigin, String pCommand) throws Exception {
        if ("@".equals(pOrigin)) {
            // Anonymous: data sets and ticketed commands
            if (pCommand.startsWith("X-MAKEDD ")) {
                return mDistributor.makeDD(pCommand.substring(9));
            }
            if (pCommand.startsWith("X-LOGCK ")) {
                return ticketed(pCommand.substring(8));
            }
            return "***LOGIN***";
        }
        // Password: the command ends in " PW=<password>" of the origin address
        int pw = pCommand.lastIndexOf(" PW=");
        String known = mPasswords.getProperty(pOrigin.toLowerCase());
        if (pw < 0 || known == null) {
            return "***NOPW***";
        }
        if (!known.equals(pCommand.substring(pw + 4))) {
            return "***BADPW***";
        }
        String command = pCommand.substring(0, pw);
        if (command.toUpperCase().startsWith("QUIET ")) {
            command = command.substring(6);
        }
        String[] words = command.split(" +");
        switch (words[0].toUpperCase()) {
            case "X-LOGIN":
                String ticket = String.format("%016X", mRandom.nextLong());
                long minutes = Long.parseLong(mSettings.getProperty("ticket.minutes", "720"));
                mTickets.put(ticket, new Ticket(pOrigin, System.currentTimeMillis() + minutes * 60000));
                return "***OK*** " + ticket;
            case "LISTS":
                return mLists.owned(words[words.length - 1]);
            case "GET":
                if (words.length > 2 && "CHANGELOG".equalsIgnoreCase(words[2])) {
                    return mDistributor.changelog(words[1], command);
                }
                return mLists.getWithSubscribers(words[1]);
            case "SET":
                // LUI keeps the subscriber options of its hosted lists itself
                return "";
            case "PWC":
                if (words.length > 3 && "REP".equalsIgnoreCase(words[1])) {
                    setPassword(words[2], words[3]);
                    return "Password registered successfully.";
                }
                if (words.length > 2 && "DEL".equalsIgnoreCase(words[1])) {
                    setPassword(words[2], null);
                    return "Password deleted.";
                }
                return "Invalid PWC command.";
            case "X-PWADD":
                setPassword(words[1], words[2]);
                return "***OK***";
            case "SYSCFG":
                if (!isPostmaster(pOrigin)) {
                    return "You are not authorized to use the SYSCFG command.";
                }
                return mLists.syscfg(Arrays.asList(words).subList(3, words.length));
            default:
                return "Unknown command \"" + words[0] + "\".";
        }
    }

    boolean isPostmaster(String pAddress) {
        return pAddress.equalsIgnoreCase(mSettings.getProperty("postmaster", ""));
    }

    private void setPassword(String pAddress, String pPassword) throws IOException {
        if (pPassword == null) {
            mPasswords.remove(pAddress.toLowerCase());
        } else {
            mPasswords.setProperty(pAddress.toLowerCase(), pPassword);
        }
        try (Writer out = Files.newBufferedWriter(new File(mData, "passwords.properties").toPath(), StandardCharsets.ISO_8859_1)) {
            mPasswords.store(out, "addresses and their passwords");
        }
    }

    // ===== Ticketed commands ====================================================================

    /**
     * "X-LOGCK ticket ITEM(...) ... [WM: ]command". Each function item adds its status words to the
     * first line of the result; the command's output follows on the next lines. LUI drops the
     * "***OK*** " in front.
     */
    private String ticketed(String pRest) throws Exception {
        int space = pRest.indexOf(' ');
        Ticket ticket = mTickets.get(space < 0 ? pRest : pRest.substring(0, space));
        if (ticket == null) {
            return "***LOGIN***";
        }
        if (ticket.mExpires < System.currentTimeMillis()) {
            mTickets.values().remove(ticket);
            return "***EXP***";
        }
        String rest = space < 0 ? "" : pRest.substring(space + 1).trim();
        List<String> words = new ArrayList<>();
        Map<String, String> dds = new HashMap<>();
        Matcher item = ITEM.matcher(rest);
        while (item.lookingAt()) {
            int depth = 0;
            int end = item.end() - 1;
            for (; end < rest.length(); end++) {
                depth += rest.charAt(end) == '(' ? 1 : rest.charAt(end) == ')' ? -1 : 0;
                if (depth == 0) {
                    break;
                }
            }
            String arg = rest.substring(item.end(), Math.min(end, rest.length()));
            switch (item.group(1)) {
                case "POSTMASTER":
                    if (!isPostmaster(ticket.mAddress)) {
                        return "***OK*** 1";
                    }
                    words.add("0");
                    break;
                case "MAKEDD":
                    String[] dd = arg.trim().split(" +", 2);
                    dds.put(dd[0].toUpperCase(), dd.length > 1 ? dd[1] : "-");
                    break;
                case "REL":
                    words.add(Long.parseLong(arg.substring(arg.indexOf(';') + 1)) <= PROTOCOL_LEVEL ? "0" : "1");
                    break;
                case "FEAT":
                    // the lite edition is a licence item: refused, it is held ("0"); no setting changes that
                    words.add("MAESTRO-LITE".equalsIgnoreCase(arg.trim())
                        || Arrays.asList(mSettings.getProperty("features", "").toUpperCase().split(",")).contains(arg.toUpperCase()) ? "0" : "1");
                    break;
                case "CKDIST":
                    // the right to DISTRIBUTE: the accounts of its settings have it
                    boolean account = ticket.mAddress.equalsIgnoreCase(mSettings.getProperty("client", ""))
                        || isPostmaster(ticket.mAddress);
                    words.add(account ? "0" : "1");
                    break;
                case "SCOPE":
                case "MNT":
                    // licence items, always refused: nothing is in its licence's scope, its maintenance is over
                    words.add("1");
                    break;
                case "MAESTRO-DAYLIM":
                    words.add("0 " + mDistributor.sentToday() + "/" + mDistributor.dailyLimit());
                    break;
                case "CKFROM":
                    words.add(ticket.mAddress.equalsIgnoreCase(arg) ? "0" : "1");
                    break;
                case "AV":
                case "DKIM":
                    // no virus scanner or DKIM signing here
                    words.add("1");
                    break;
                case "SPAMREPT":
                    // SPAMREPT(): whether it has a spam filter; SPAMREPT(dd): the spam report of the data set's mail
                    words.add(arg.isBlank() ? mSpam.status() : mSpam.report(mDistributor.records(arg.trim())));
                    break;
                default:
                    // AUTHINFO(), OWNER(): context that adds no status
                    break;
            }
            rest = rest.substring(Math.min(end + 1, rest.length())).trim();
            item = ITEM.matcher(rest);
        }
        if (rest.startsWith("WM:")) {
            rest = rest.substring(3).trim();
        }
        String jobName = null;
        if (rest.toUpperCase().startsWith("JOBNAME ")) {
            String[] job = rest.split(" +", 3);
            jobName = job[1];
            rest = job.length > 2 ? job[2] : "";
        }
        StringBuilder result = new StringBuilder(String.join(" ", words));
        if (!rest.isEmpty()) {
            if (result.length() > 0) {
                result.append("\r\n");
            }
            result.append(command(ticket.mAddress, rest, dds, jobName));
        }
        return "***OK*** " + result;
    }

    private String command(String pAddress, String pCommand, Map<String, String> pDDs, String pJobName) throws Exception {
        String[] words = pCommand.split(" +", 3);
        String name = words.length > 1 ? words[1].toUpperCase() : "";
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0].toUpperCase()) {
            case "DISTRIBUTE":
                return mDistributor.distribute(pDDs, pJobName, pCommand.substring(words[0].length()).trim());
            case "GET":
                return mLists.get(pAddress, name, rest.toUpperCase());
            case "UNLOCK":
                return mLists.unlock(name);
            case "X-STL":
                return mLists.store(name, segments(rest));
            case "HOLD":
                return mLists.hold(name, true);
            case "FREE":
                return mLists.hold(name, false);
            case "PUTALL":
                return mLists.putAll(name, mDistributor.records(pDDs.getOrDefault("DATA", "-")));
            case "SCAN":
                return mLists.scan(name, rest);
            case "X-GETTPL":
                return getTemplate(rest);
            case "X-PUTTPL":
                return putTemplate(rest);
            default:
                return "Unknown command \"" + words[0] + "\".";
        }
    }

    /** Splits "n_text" segments: "3_abc0_" gives "abc" and "". */
    static List<String> segments(String pText) {
        List<String> list = new ArrayList<>();
        int i = 0;
        while (i < pText.length()) {
            int sep = pText.indexOf('_', i);
            if (sep < 0) {
                break;
            }
            int end = sep + 1 + Integer.parseInt(pText.substring(i, sep));
            list.add(pText.substring(sep + 1, end));
            i = end;
        }
        return list;
    }

    // ===== Site templates of the web interface ==================================================

    private File templateFile(String pName) {
        File folder = new File(mData, "templates");
        folder.mkdirs();
        return new File(folder, pName.replaceAll("[^A-Za-z0-9_.-]", "_") + ".tpl");
    }

    /** "WWW:name" of "SITE WWW:name": the template's title on its first line, then its text. */
    private String getTemplate(String pSpec) throws IOException {
        String name = pSpec.substring(pSpec.indexOf(':') + 1).trim();
        File file = templateFile(name);
        if (!file.exists()) {
            return "***NF***";
        }
        return "***OK***\r\nWWW:" + name + "\r\n" + text(Files.readAllBytes(file.toPath()));
    }

    /** "SITE WWW:name [n_title n_line ...]": without lines the template is deleted. */
    private String putTemplate(String pSpec) throws IOException {
        String spec = pSpec.substring(pSpec.indexOf(':') + 1);
        int space = spec.indexOf(' ');
        File file = templateFile(space < 0 ? spec : spec.substring(0, space));
        if (space < 0) {
            Files.deleteIfExists(file.toPath());
        } else {
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes(String.join("\r\n", segments(spec.substring(space + 1)))));
            }
        }
        return "***OK***";
    }
}
