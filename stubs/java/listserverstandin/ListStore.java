/*
 * Stand-in (stubs/): the lists of the list server stand-in (see ListServerStandIn). A list is the
 * file lists/NAME.list: its header lines (each starting with "*"), then one row per subscriber in
 * the form "address","name","options" (options: "4;flags;0;last;since;topics", bit 3 of the flags
 * is NOMAIL). A list whose header says DBMS=Yes,TABLE(...) reads its subscribers through JDBC
 * from the database server named by DBMS=SERVER(...), with the columns named by DBMS=EMAIL(...),
 * NAME(...) and OPTIONS(...).
 */
package listserverstandin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ListStore {

    /** The header keywords it knows (those LUI writes and reads, ListservListHeaderKeyword). */
    private static final Set<String> KEYWORDS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static {
        KEYWORDS.addAll(Arrays.asList("DBMS", "Attachments", "Files", "Filter", "Review", "Send", "Stats", "Ack",
            "Daily-Threshold", "Digest", "Internet-Via", "Mail-Via", "Newsgroups", "NJE-Via", "Prime", "Reply-To",
            "Sender", "Sub-lists", "Topics", "RSS-Abstract-Words", "Auto-Delete", "Errors-To", "Loopcheck", "Safe",
            "Configuration-Owner", "Editor", "Editor-Header", "List-Address", "List-ID", "Moderator", "New-List",
            "Notebook", "Notify", "Owner", "Peers", "Renewal", "Sizelim", "Subject-Tag", "X-Tags", "Change-Log",
            "Confidential", "Exit", "Local", "PW", "Service", "Validate", "Confirm-Delay", "Default-Options",
            "Default-Topics", "Subscription", "Categories", "Indent", "Language", "Limits", "Long-Lines",
            "Mail-Merge", "Misc-Options", "Translate"));
    }

    /** Mailbox names that RFC 2142 keeps for a domain's own use; no list may take them. */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("POSTMASTER", "HOSTMASTER", "WEBMASTER",
        "ABUSE", "SECURITY", "NOC", "INFO", "MARKETING", "SALES", "SUPPORT", "USENET", "NEWS", "WWW", "UUCP", "FTP",
        "MAILER-DAEMON"));

    /** A keyword line of a header: "* Keyword=value,value". */
    private static final Pattern KEYWORD_LINE = Pattern.compile("\\*\\s*([A-Za-z][A-Za-z0-9-]*)\\s*=\\s*(.*)");

    private static final Pattern DBMS_VALUE = Pattern.compile("(?i)YES|NO|(TABLE|EMAIL|UEMAIL|NAME|OPTIONS|SERVER)\\(([A-Za-z0-9_.]+)\\)");

    private static final int NOMAIL_BIT = 1 << 3;
    private static final int DIGEST_BIT = 1 << 4;
    private static final int INDEX_BIT = 1 << 5;

    private final ListServerStandIn mServer;
    private final File mFolder;
    private final Map<String, String> mLocks = new HashMap<>();
    private final Set<String> mHeld = new HashSet<>();

    /** A subscriber: address, name, option flags and all the fields the merge can use. */
    static class Member {
        final String mAddress;
        final String mName;
        final long mFlags;
        final Map<String, String> mFields = new HashMap<>();

        Member(String pAddress, String pName, String pOptions) {
            mAddress = pAddress;
            mName = pName == null ? "" : pName;
            String[] options = pOptions == null ? new String[0] : pOptions.split(";");
            mFlags = options.length > 1 ? Long.parseLong(options[1].trim()) : 0;
        }

        /** MAIL, NOMAIL, INDEX or DIGEST: the kinds that DISTRIBUTE DBMS=LIST(list,kind...) selects. */
        String kind() {
            return (mFlags & NOMAIL_BIT) != 0 ? "NOMAIL" : (mFlags & INDEX_BIT) != 0 ? "INDEX" : (mFlags & DIGEST_BIT) != 0 ? "DIGEST" : "MAIL";
        }
    }

    ListStore(ListServerStandIn pServer) {
        mServer = pServer;
        mFolder = new File(pServer.mData, "lists");
        mFolder.mkdirs();
    }

    private File file(String pName) {
        return new File(mFolder, pName.toUpperCase() + ".list");
    }

    /** The lines of the list file, or null if there is no such list. */
    private List<String> lines(String pName) throws IOException {
        File file = file(pName);
        if (pName.isEmpty() || !file.exists()) {
            return null;
        }
        return new ArrayList<>(Arrays.asList(ListServerStandIn.text(Files.readAllBytes(file.toPath())).split("\r?\n")));
    }

    private static List<String> header(List<String> pLines) {
        int end = 0;
        while (end < pLines.size() && pLines.get(end).startsWith("*")) {
            end++;
        }
        return pLines.subList(0, end);
    }

    private void write(String pName, List<String> pLines) throws IOException {
        Files.write(file(pName).toPath(), ListServerStandIn.bytes(String.join("\r\n", pLines) + "\r\n"));
    }

    private static String noList(String pName) {
        return "There is no " + pName + " list.";
    }

    /** The values of one keyword (several lines of it are joined), e.g. DBMS or Owner. */
    private static List<String> values(List<String> pHeader, String pKeyword) {
        List<String> values = new ArrayList<>();
        for (String line : pHeader) {
            Matcher m = KEYWORD_LINE.matcher(line);
            if (m.matches() && m.group(1).equalsIgnoreCase(pKeyword)) {
                for (String value : m.group(2).split(",")) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }

    /** DBMS=Yes,TABLE(t),EMAIL(c),... as TABLE -> t, EMAIL -> c; empty for a classic list. */
    private static Map<String, String> dbms(List<String> pHeader) {
        Map<String, String> dbms = new HashMap<>();
        for (String value : values(pHeader, "DBMS")) {
            Matcher m = DBMS_VALUE.matcher(value);
            if (m.matches() && m.group(1) != null) {
                dbms.put(m.group(1).toUpperCase(), m.group(2));
            }
        }
        return dbms;
    }

    // ===== Header commands ======================================================================

    /** GET list (HDR [NOLOCK] MSG: the header; without NOLOCK the list is locked for the caller. */
    String get(String pAddress, String pName, String pOptions) throws IOException {
        List<String> lines = lines(pName);
        if (lines == null) {
            return noList(pName);
        }
        String header = String.join("\r\n", header(lines));
        if (pOptions.contains("NOLOCK")) {
            return header;
        }
        String locker = mLocks.get(pName);
        if (locker != null && !locker.equalsIgnoreCase(pAddress)) {
            return "Sorry, the " + pName + " list is locked by " + locker + ".";
        }
        mLocks.put(pName, pAddress);
        return "PUT " + pName + " LIST PW=XXXXXXXX\r\n" + header;
    }

    String unlock(String pName) {
        return mLocks.remove(pName) == null ? "The " + pName + " list was not locked." : "The " + pName + " list has been unlocked.";
    }

    /**
     * X-STL list lines: stores a new header (MAKE_NOTEBOOK and MAKE_WA ask for the archive and the
     * web pages, which this stand-in does not keep). The subscriber rows of a classic list stay.
     */
    String store(String pName, List<String> pLines) throws IOException {
        List<String> header = new ArrayList<>();
        for (String line : pLines) {
            if (line.startsWith("*")) {
                header.add(line);
            }
        }
        if (RESERVED.contains(pName) || pName.startsWith("OWNER-")) {
            return "The name " + pName + " is reserved for the mail system of this host and cannot be used for a list.";
        }
        for (String account : new String[] {"client", "postmaster"}) {
            if (pName.equalsIgnoreCase(mServer.mSettings.getProperty(account, "").replaceAll("@.*", ""))) {
                return "The name " + pName + " is the mailbox of an account of this host and cannot be used for a list.";
            }
        }
        StringBuilder problems = new StringBuilder();
        for (String line : header.subList(Math.min(1, header.size()), header.size())) {
            Matcher m = KEYWORD_LINE.matcher(line);
            if (!m.matches()) {
                continue;
            }
            if (!KEYWORDS.contains(m.group(1))) {
                return "Unknown keyword \"" + m.group(1) + "\" in the list header. The list header has not been changed.";
            }
            if (m.group(1).equalsIgnoreCase("DBMS")) {
                for (String value : m.group(2).split(",")) {
                    Matcher v = DBMS_VALUE.matcher(value.trim());
                    String error = !v.matches() ? "Invalid DBMS option \"" + value.trim() + "\"."
                        : "SERVER".equalsIgnoreCase(v.group(1)) && server(v.group(2)) == null
                            ? "No database server \"" + v.group(2) + "\" is defined." : null;
                    if (error != null) {
                        problems.append("* DBMS=").append(m.group(2)).append("\r\nError: ").append(error).append("\r\n");
                    }
                }
            }
        }
        if (problems.length() > 0) {
            return "The following problems have been detected in the list header:\r\n\r\n" + problems
                + "\r\nThe list header has not been changed.";
        }
        List<String> old = lines(pName);
        List<String> lines = new ArrayList<>(header);
        if (old != null) {
            lines.addAll(old.subList(header(old).size(), old.size()));
        }
        write(pName, lines);
        return "The " + pName + " list has been successfully " + (old == null ? "created." : "updated.");
    }

    String hold(String pName, boolean pHold) throws IOException {
        if (lines(pName) == null) {
            return noList(pName);
        }
        if (!pHold) {
            mHeld.remove(pName);
            return "The " + pName + " list has been freed.";
        }
        return mHeld.add(pName) ? "The " + pName + " list has been held." : "The " + pName + " list is already held.";
    }

    /** PUTALL list LIST: replaces the whole list file; an empty one deletes the list. */
    String putAll(String pName, List<String> pLines) throws IOException {
        if (pLines == null) {
            return "1 The data set was not found.";
        }
        if (pLines.isEmpty()) {
            Files.deleteIfExists(file(pName).toPath());
            mHeld.remove(pName);
            mLocks.remove(pName);
            return "0 The " + pName + " list has been deleted.";
        }
        write(pName, pLines);
        return "0 The " + pName + " list has been replaced.";
    }

    // ===== Subscribers ==========================================================================

    /** The subscribers of a list (from its file, or through JDBC for a DBMS list), or null if there is no such list. */
    List<Member> members(String pName) throws IOException, SQLException {
        List<String> lines = lines(pName);
        if (lines == null) {
            return null;
        }
        List<String> header = header(lines);
        Map<String, String> dbms = dbms(header);
        List<Member> members = new ArrayList<>();
        if (dbms.containsKey("TABLE")) {
            try (Connection connection = connect(dbms.get("SERVER"));
                 Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("select * from " + dbms.get("TABLE"))) {
                while (rows.next()) {
                    Map<String, String> fields = fields(rows);
                    Member member = new Member(fields.get(dbms.getOrDefault("EMAIL", "EMAIL").toUpperCase()),
                        fields.get(dbms.getOrDefault("NAME", "NAME").toUpperCase()),
                        fields.get(dbms.getOrDefault("OPTIONS", "OPTIONS").toUpperCase()));
                    member.mFields.putAll(fields);
                    members.add(member);
                }
            }
        } else {
            for (String row : lines.subList(header.size(), lines.size())) {
                List<String> columns = csv(row);
                if (columns.size() == 3) {
                    Member member = new Member(columns.get(0), columns.get(1), columns.get(2));
                    member.mFields.put("EMAIL", member.mAddress);
                    member.mFields.put("NAME", member.mName);
                    member.mFields.put("OPTIONS", columns.get(2));
                    members.add(member);
                }
            }
        }
        return members;
    }

    /** One row as column label (upper case) -> value. */
    static Map<String, String> fields(ResultSet pRow) throws SQLException {
        Map<String, String> fields = new LinkedHashMap<>();
        ResultSetMetaData meta = pRow.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String value = pRow.getString(i);
            fields.put(meta.getColumnLabel(i).toUpperCase(), value == null ? "" : value);
        }
        return fields;
    }

    /** Splits "a","b, c","d" into its fields; "" inside quotes is one quote. */
    private static List<String> csv(String pRow) {
        List<String> columns = new ArrayList<>();
        StringBuilder column = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < pRow.length(); i++) {
            char c = pRow.charAt(i);
            if (c == '"' && quoted && i + 1 < pRow.length() && pRow.charAt(i + 1) == '"') {
                column.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                columns.add(column.toString());
                column.setLength(0);
            } else {
                column.append(c);
            }
        }
        columns.add(column.toString());
        return columns;
    }

    private static String quote(String pValue) {
        return '"' + pValue.replace("\"", "\"\"") + '"';
    }

    /** GET list (DBMS NOLOCK MSG: the header, then the subscriber rows. */
    String getWithSubscribers(String pName) throws IOException, SQLException {
        List<Member> members = members(pName);
        if (members == null) {
            return noList(pName);
        }
        StringBuilder out = new StringBuilder(String.join("\r\n", header(lines(pName))));
        for (Member member : members) {
            String options = member.mFields.get("OPTIONS");
            out.append("\r\n").append(quote(member.mAddress)).append(',').append(quote(member.mName)).append(',')
                .append(quote(options != null ? options : "4;" + member.mFlags + ";0;0;0;0"));
        }
        return out.toString();
    }

    /** SCAN list text: the subscribers whose address or name contains the text. */
    String scan(String pName, String pText) throws IOException, SQLException {
        List<Member> members = members(pName);
        if (members == null) {
            return noList(pName);
        }
        StringBuilder out = new StringBuilder();
        for (Member member : members) {
            if ((member.mAddress + ' ' + member.mName).toLowerCase().contains(pText.toLowerCase())) {
                out.append(out.length() > 0 ? "\r\n" : "").append(member.mAddress).append("  ").append(member.mName);
            }
        }
        return out.length() > 0 ? out.toString() : "No subscriber matches the given pattern.";
    }

    /** LISTS OWNED BY address: "NAME title" for each list whose Owner= names the address. */
    String owned(String pAddress) throws IOException {
        StringBuilder out = new StringBuilder();
        File[] files = mFolder.listFiles((dir, name) -> name.endsWith(".list"));
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().substring(0, file.getName().length() - 5);
            List<String> header = header(lines(name));
            for (String owner : values(header, "Owner")) {
                if (owner.replaceAll("^Quiet:", "").equalsIgnoreCase(pAddress)) {
                    String title = header.isEmpty() ? "" : header.get(0).replaceAll("^\\*\\s*", "").trim();
                    out.append(name).append(' ').append(title.isEmpty() ? name : title).append("\r\n");
                    break;
                }
            }
        }
        return out.append("END").toString();
    }

    // ===== Database servers =====================================================================

    /** The database servers of the settings (db.NAME.url), in name order. */
    private List<String> servers() {
        TreeSet<String> names = new TreeSet<>();
        for (String key : mServer.mSettings.stringPropertyNames()) {
            if (key.startsWith("db.") && key.endsWith(".url")) {
                names.add(key.substring(3, key.length() - 4));
            }
        }
        return new ArrayList<>(names);
    }

    /** The name of the database server as the settings spell it (null: the default one), or null if there is none. */
    private String server(String pName) {
        for (String name : servers()) {
            if (pName == null || name.equalsIgnoreCase(pName)) {
                return name;
            }
        }
        return null;
    }

    /** A connection to the named database server, or to the default one when the name is null. */
    Connection connect(String pServer) throws SQLException {
        String name = server(pServer);
        if (name == null) {
            throw new SQLException("No database server \"" + pServer + "\" is defined");
        }
        String url = mServer.mSettings.getProperty("db." + name + ".url");
        return DriverManager.getConnection(url, mServer.mSettings.getProperty("db." + name + ".user"),
            mServer.mSettings.getProperty("db." + name + ".password"));
    }

    /**
     * SYSCFG ***GUI*** GET names: "NAME value" for each of the names this server has. The database
     * servers are reached through JDBC, so the ODBC_ names are the ones it has: ODBC_DSN (the JDBC
     * URL), ODBC_UID and ODBC_AUTH, without a suffix for the default server, with _NAME for each.
     */
    String syscfg(List<String> pNames) {
        StringBuilder out = new StringBuilder();
        for (String name : pNames) {
            Matcher m = Pattern.compile("ODBC_(DSN|UID|AUTH)(?:_(.+))?").matcher(name);
            String server = m.matches() ? server(m.group(2)) : null;
            if (server != null) {
                String url = mServer.mSettings.getProperty("db." + server + ".url");
                String value = m.group(1).equals("DSN") ? url : m.group(1).equals("UID")
                    ? mServer.mSettings.getProperty("db." + server + ".user", "") : "********";
                out.append(name).append(' ').append(value).append("\r\n");
            }
        }
        return out.append("***END***").toString();
    }
}
