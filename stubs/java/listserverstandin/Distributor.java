/*
 * Stand-in (stubs/): the data sets and the DISTRIBUTE command of the list server stand-in (see
 * ListServerStandIn). A data set (DD file) is a run of records "n_bytes" as LUI sends them with
 * X-MAKEDD. DISTRIBUTE takes its recipients from the TO data set ("*XDFN FIELD="value" ..." records
 * and "address PROBE" or "address BSMTP"), from a list (POST with "LIST@host PROBE", or
 * DBMS=LIST(list,kinds) with a condition) or from an SQL query (DBMS=YES(EMAIL=column)), carries
 * out the mail merge on the DATA data set for each recipient (&FIELD;, &*TO;, &*TOFIELD;, &*INDEX;,
 * &*URLENCODE(...);, && for "&", .BB condition / .ELSE / .EB, ".*" comments; a reference that a
 * quoted-printable soft line break splits counts as one, and so does a .BB or ".*" line of a quoted-printable
 * part, whose condition is read decoded) and hands each mail
 * to the SMTP server of its settings. Like a mail system, it has no route to the special-use
 * domain "invalid" (RFC 6761: such names never resolve), so it refuses those recipients with
 * 5.1.2; any refusal (its own or the SMTP server's 4xx/5xx) is filed as a BOUNCE or SOFTBOUNCE row
 * of the job's CHANGELOG, which GET NOLIST-id CHANGELOG reads.
 */
package listserverstandin;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Distributor {

    private static final Pattern OPTION = Pattern.compile("([A-Z][A-Z-]*)=([A-Z]+\\([^)]*\\)|\\S+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FIELD = Pattern.compile("([A-Za-z0-9_]+)=\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ADDRESS = Pattern.compile("[^@\\s<>\"]+@[A-Za-z0-9.-]+|[^@\\s<>\"]+@\\[[0-9.]+\\]");
    private static final Pattern SPLIT_REFERENCE = Pattern.compile("(?i)&\\*URLENCODE\\([^)]*$|&\\*?[A-Za-z0-9_]*$");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)^(?:\\s|Content-Type:).*boundary=\"([^\"]+)\"");
    private static final Pattern QP_ESCAPE = Pattern.compile("=([0-9A-Fa-f]{2})");
    private static final Pattern CONDITION_TOKEN = Pattern.compile("\\s*(&[*]?[A-Za-z0-9_]+;|\"[^\"]*\"|'[^']*'|<>|<=|>=|\\^=|\u00ac=|!=|[=<>()|]|[^\\s=<>()|\"'\\^!\u00ac]+)");

    private final ListServerStandIn mServer;
    private final File mDDs;
    private final File mChangelogs;
    private long mNextDD = System.currentTimeMillis();

    /** A recipient of a DISTRIBUTE: address, merge fields and the To field it shows. */
    private static class Recipient {
        final String mAddress;
        final Map<String, String> mFields;
        final String mToField;
        String mIndex;

        Recipient(String pAddress, Map<String, String> pFields, String pName) {
            mAddress = pAddress.trim();
            mFields = pFields;
            mToField = pName == null || pName.isEmpty() ? mAddress : '"' + pName.replace("\"", "") + "\" <" + mAddress + '>';
        }
    }

    Distributor(ListServerStandIn pServer) {
        mServer = pServer;
        mDDs = new File(pServer.mData, "dd");
        mChangelogs = new File(pServer.mData, "changelog");
        mDDs.mkdirs();
        mChangelogs.mkdirs();
    }

    // ===== Data sets ============================================================================

    /** X-MAKEDD NEW records / APPEND id records / DELETE id. */
    String makeDD(String pArgs) throws IOException {
        String[] words = pArgs.split(" ", 3);
        switch (words[0]) {
            case "NEW":
                String id = Long.toString(mNextDD++, 36).toUpperCase();
                return append(id, pArgs.substring(4), false);
            case "APPEND":
                return append(words[1], words.length > 2 ? words[2] : "", true);
            case "DELETE":
                Files.deleteIfExists(new File(mDDs, words[1]).toPath());
                return "***OK*** 0";
            default:
                return "Invalid X-MAKEDD command.";
        }
    }

    private String append(String pID, String pRecords, boolean pExisting) throws IOException {
        File file = new File(mDDs, pID.replaceAll("[^A-Z0-9]", "_"));
        if (pExisting && !file.exists()) {
            return "The data set " + pID + " does not exist.";
        }
        try {
            ListServerStandIn.segments(pRecords);
        } catch (RuntimeException e) {
            return "The records of the data set are not in the form length_data.";
        }
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(ListServerStandIn.bytes(pRecords));
        }
        return "***OK*** 0 " + pID;
    }

    /** The records of a data set ("-" is the empty one), or null if there is no such data set. */
    List<String> records(String pID) throws IOException {
        if ("-".equals(pID)) {
            return new ArrayList<>();
        }
        File file = new File(mDDs, pID.replaceAll("[^A-Z0-9]", "_"));
        return file.exists() ? ListServerStandIn.segments(ListServerStandIn.text(Files.readAllBytes(file.toPath()))) : null;
    }

    // ===== DISTRIBUTE ===========================================================================

    /** DISTRIBUTE MAIL-MERGE|MAIL|POST options, with MAKEDD(TO ...) and MAKEDD(DATA ...). */
    String distribute(Map<String, String> pDDs, String pJobName, String pArgs) throws IOException, SQLException {
        String type = pArgs.split(" ")[0].toUpperCase();
        Map<String, String> options = new HashMap<>();
        Matcher option = OPTION.matcher(pArgs);
        while (option.find()) {
            options.put(option.group(1).toUpperCase(), option.group(2));
        }
        List<String> to = records(pDDs.getOrDefault("TO", "-"));
        List<String> data = records(pDDs.getOrDefault("DATA", "-"));
        if (to == null || data == null) {
            return "Distribution aborted - the data set given by MAKEDD was not found.";
        }
        String from = options.get("FROM");
        String dbms = options.getOrDefault("DBMS", "");
        List<Recipient> recipients = new ArrayList<>();
        if (type.equals("POST")) {
            // "LIST@host PROBE": the list's subscribers, except those with NOMAIL
            String list = to.isEmpty() ? "" : to.get(0).split("[@ ]")[0].toUpperCase();
            List<ListStore.Member> members = mServer.mLists.members(list);
            if (members == null) {
                return "Distribution aborted - there is no " + list + " list.";
            }
            for (ListStore.Member member : members) {
                if (!member.kind().equals("NOMAIL")) {
                    recipients.add(new Recipient(member.mAddress, member.mFields, member.mName));
                }
            }
            from = "owner-" + list.toLowerCase() + "@" + mServer.mHost;
        } else if (dbms.toUpperCase().startsWith("LIST(")) {
            // DBMS=LIST(list,kind,...): the subscribers of those kinds that meet the condition
            List<String> args = Arrays.asList(dbms.substring(5, dbms.length() - 1).toUpperCase().split(","));
            List<ListStore.Member> members = mServer.mLists.members(args.get(0));
            if (members == null) {
                return "Distribution aborted - there is no " + args.get(0) + " list.";
            }
            List<String> kinds = args.size() > 1 ? args.subList(1, args.size()) : List.of("MAIL");
            String condition = String.join(" ", to);
            for (ListStore.Member member : members) {
                Recipient recipient = new Recipient(member.mAddress, member.mFields, member.mName);
                if (kinds.contains(member.kind()) && new Condition(condition, recipient).isTrue()) {
                    recipients.add(recipient);
                }
            }
        } else if (dbms.toUpperCase().startsWith("YES(")) {
            // DBMS=YES(EMAIL=column[,SERVER=name]): the rows of the SQL query of the TO data set
            Map<String, String> args = new HashMap<>();
            for (String arg : dbms.substring(4, dbms.length() - 1).split(",")) {
                args.put(arg.replaceAll("=.*", "").trim().toUpperCase(), arg.replaceAll("^[^=]*=", "").trim());
            }
            try (Connection connection = mServer.mLists.connect(args.get("SERVER"));
                 Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery(String.join("\n", to))) {
                while (rows.next()) {
                    Map<String, String> fields = ListStore.fields(rows);
                    recipients.add(new Recipient(fields.getOrDefault(String.valueOf(args.get("EMAIL")).toUpperCase(), ""), fields, null));
                }
            }
        } else {
            // "*XDFN FIELD="value" ..." records (continued in further *XDFN records), then "address PROBE"
            Map<String, String> fields = new LinkedHashMap<>();
            for (String record : to) {
                if (record.startsWith("*XDFN ")) {
                    Matcher field = FIELD.matcher(record);
                    while (field.find()) {
                        fields.put(field.group(1).toUpperCase(), field.group(2).replaceAll("\\\\(.)", "$1"));
                    }
                } else if (!record.trim().isEmpty() && !record.startsWith("*")) {
                    recipients.add(new Recipient(record.trim().split(" ")[0], fields, null));
                    fields = new LinkedHashMap<>();
                }
            }
        }

        List<Recipient> valid = new ArrayList<>();
        for (Recipient recipient : recipients) {
            if (ADDRESS.matcher(recipient.mAddress).matches()) {
                recipient.mIndex = String.valueOf(valid.size() + 1);
                valid.add(recipient);
            }
        }
        if (valid.isEmpty()) {
            return "Distribution aborted - no valid recipient.";
        }
        long limit = dailyLimit();
        if (limit > 0 && sentToday() + valid.size() > limit) {
            return "***QUOTA*** " + Math.max(0, limit - sentToday());
        }
        // Bounces are filed under the job's bounce ID: owner-nolist-ID@host, else the job name
        Matcher owner = Pattern.compile("(?i)owner-nolist-(.+)@.*").matcher(from == null ? "" : from);
        String bounceID = owner.matches() ? owner.group(1) : pJobName;
        deliver(valid, data, !type.equals("MAIL"), from == null ? "owner-nolist@" + mServer.mHost : from, bounceID);
        addSentToday(valid.size());
        return "Job " + (pJobName != null ? pJobName : "") + " distributed to " + valid.size() + " recipients.\r\n***RCPTCOUNT*** " + valid.size();
    }

    // ===== Mail merge ===========================================================================

    /** The mail for one recipient: the DATA records with the merge carried out, as CRLF lines. */
    private static String merge(List<String> pData, Recipient pRecipient) {
        StringBuilder out = new StringBuilder();
        // Each open .BB block: whether its surroundings were shown, and its condition
        Deque<boolean[]> blocks = new ArrayDeque<>();
        boolean shown = true;
        // Whether the line is in a quoted-printable part (from its Content-Transfer-Encoding to the next boundary)
        boolean qp = false;
        List<String> boundaries = new ArrayList<>();
        for (int n = 0; n < pData.size(); n++) {
            String line = pData.get(n);
            Matcher boundary = BOUNDARY.matcher(line);
            if (boundary.find()) {
                boundaries.add("--" + boundary.group(1));
            }
            qp = boundaries.stream().anyMatch(line::startsWith) ? false : qp || line.matches("(?i)Content-Transfer-Encoding:\\s*quoted-printable\\s*");
            String word = line.split("\\s+")[0].toUpperCase();
            // A merge reference, or in a quoted-printable part a .BB or ".*" line, that a quoted-printable soft line
            // break ("=" at the end) splits is read as one line
            while (line.endsWith("=") && n + 1 < pData.size() && (qp && (word.equals(".BB") || line.startsWith(".*"))
                || SPLIT_REFERENCE.matcher(line.substring(0, line.length() - 1)).find())) {
                line = line.substring(0, line.length() - 1) + pData.get(++n);
            }
            if (line.startsWith(".*")) {
                continue;
            } else if (word.equals(".BB")) {
                // in a quoted-printable part its condition is read decoded ("=3D" is "=")
                String text = line.trim().substring(3);
                text = qp ? QP_ESCAPE.matcher(text).replaceAll(m -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16)))) : text;
                boolean condition = shown && new Condition(text, pRecipient).isTrue();
                blocks.push(new boolean[] {shown, condition});
                shown = condition;
            } else if (word.equals(".ELSE") && !blocks.isEmpty()) {
                shown = blocks.peek()[0] && !blocks.peek()[1];
            } else if (word.equals(".EB") && !blocks.isEmpty()) {
                shown = blocks.pop()[0];
            } else if (shown) {
                out.append(fill(line, pRecipient)).append("\r\n");
            }
        }
        return out.toString();
    }

    /** Replaces the merge fields of one line; an unknown field stays as it is. */
    private static String fill(String pLine, Recipient pRecipient) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < pLine.length()) {
            char c = pLine.charAt(i);
            if (c != '&') {
                out.append(c);
                i++;
                continue;
            }
            if (pLine.startsWith("&&", i)) {
                out.append('&');
                i += 2;
                continue;
            }
            int close = pLine.indexOf(')', i);
            if (pLine.regionMatches(true, i, "&*URLENCODE(", 0, 12) && close > 0) {
                out.append(urlEncode(fill(pLine.substring(i + 12, close), pRecipient)));
                i = close + (close + 1 < pLine.length() && pLine.charAt(close + 1) == ';' ? 2 : 1);
                continue;
            }
            int end = i + 1 < pLine.length() && pLine.charAt(i + 1) == '*' ? i + 2 : i + 1;
            while (end < pLine.length() && (Character.isLetterOrDigit(pLine.charAt(end)) || pLine.charAt(end) == '_')) {
                end++;
            }
            String value = end < pLine.length() && pLine.charAt(end) == ';' ? value(pLine.substring(i + 1, end), pRecipient) : null;
            if (value != null) {
                out.append(value);
                i = end + 1;
            } else {
                out.append('&');
                i++;
            }
        }
        return out.toString();
    }

    private static String value(String pName, Recipient pRecipient) {
        switch (pName.toUpperCase()) {
            case "*TO":
                return pRecipient.mAddress;
            case "*TOFIELD":
                return pRecipient.mToField;
            case "*INDEX":
                return pRecipient.mIndex;
            default:
                return pRecipient.mFields.get(pName.toUpperCase());
        }
    }

    /** URL-encodes each byte (the texts here hold bytes as ISO-8859-1 chars). */
    private static String urlEncode(String pText) {
        StringBuilder out = new StringBuilder();
        for (char c : pText.toCharArray()) {
            if (Character.isLetterOrDigit(c) && c < 128 || "-_.~".indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append('%').append(String.format("%02X", c & 0xff));
            }
        }
        return out.toString();
    }

    /**
     * A condition of .BB or of DBMS=LIST: comparisons (=, <>, ^=, !=, <, >, <=, >=; numbers compare
     * as numbers, texts without case, "*" in a text compared with = is a wildcard) of merge fields,
     * quoted texts and words, joined by AND, OR (|) and NOT with parentheses. A lone value is true
     * unless it is empty, 0 or FALSE.
     */
    private static class Condition {
        private final List<String[]> mTokens = new ArrayList<>();
        private int mPos;

        Condition(String pText, Recipient pRecipient) {
            Matcher m = CONDITION_TOKEN.matcher(pText);
            while (m.lookingAt()) {
                String token = m.group(1);
                if (token.startsWith("&")) {
                    mTokens.add(new String[] {fill(token, pRecipient), "value"});
                } else if (token.startsWith("\"") || token.startsWith("'")) {
                    mTokens.add(new String[] {token.substring(1, token.length() - 1), "value"});
                } else {
                    mTokens.add(new String[] {token, null});
                }
                m.region(m.end(), pText.length());
            }
        }

        boolean isTrue() {
            mPos = 0;
            return mTokens.isEmpty() || or();
        }

        private boolean is(String pWord) {
            return mPos < mTokens.size() && mTokens.get(mPos)[1] == null && mTokens.get(mPos)[0].equalsIgnoreCase(pWord);
        }

        private boolean or() {
            boolean value = and();
            while (is("OR") || is("|")) {
                mPos++;
                value = and() || value;
            }
            return value;
        }

        private boolean and() {
            boolean value = not();
            while (is("AND")) {
                mPos++;
                value = not() && value;
            }
            return value;
        }

        private boolean not() {
            if (is("NOT")) {
                mPos++;
                return !not();
            }
            if (is("(")) {
                mPos++;
                boolean value = or();
                if (is(")")) {
                    mPos++;
                }
                return value;
            }
            String left = mPos < mTokens.size() ? mTokens.get(mPos++)[0] : "";
            for (String operator : new String[] {"=", "<>", "^=", "\u00ac=", "!=", "<", ">", "<=", ">="}) {
                if (is(operator)) {
                    mPos++;
                    String right = mPos < mTokens.size() ? mTokens.get(mPos++)[0] : "";
                    return compare(left, operator, right);
                }
            }
            return !left.isEmpty() && !left.equals("0") && !left.equalsIgnoreCase("false");
        }

        private static boolean compare(String pLeft, String pOperator, String pRight) {
            int order;
            try {
                order = Double.compare(Double.parseDouble(pLeft), Double.parseDouble(pRight));
            } catch (NumberFormatException e) {
                order = pRight.contains("*") && pLeft.matches("(?is)" + Pattern.quote(pRight).replace("*", "\\E.*\\Q"))
                    ? 0 : pLeft.compareToIgnoreCase(pRight);
            }
            switch (pOperator) {
                case "=":
                    return order == 0;
                case "<":
                    return order < 0;
                case ">":
                    return order > 0;
                case "<=":
                    return order <= 0;
                case ">=":
                    return order >= 0;
                default:
                    return order != 0;
            }
        }
    }

    // ===== Delivery =============================================================================

    /** Hands each mail to the SMTP server; the refused recipients become CHANGELOG rows. */
    private void deliver(List<Recipient> pRecipients, List<String> pData, boolean pMerge, String pFrom, String pBounceID) throws IOException {
        String raw = pMerge ? null : String.join("\r\n", pData) + "\r\n";
        Smtp smtp = null;
        String noConnection = null;
        try {
            for (Recipient recipient : pRecipients) {
                String refusal;
                String domain = recipient.mAddress.substring(recipient.mAddress.lastIndexOf('@') + 1).toLowerCase();
                if (domain.equals("invalid") || domain.endsWith(".invalid")) {
                    refusal = "550 5.1.2 Host unknown: the domain " + domain + " does not exist (RFC 6761)";
                } else {
                    if (smtp == null && noConnection == null) {
                        try {
                            smtp = new Smtp(mServer.mSettings.getProperty("smtp.host", "127.0.0.1"),
                                Integer.parseInt(mServer.mSettings.getProperty("smtp.port", "25")), mServer.mHost);
                        } catch (IOException e) {
                            noConnection = "451 4.4.1 No answer from the mail server: " + e.getMessage();
                        }
                    }
                    refusal = noConnection != null ? noConnection
                        : smtp.send(pFrom, recipient.mAddress, raw != null ? raw : merge(pData, recipient));
                }
                if (refusal != null && pBounceID != null) {
                    fileBounce(pBounceID, recipient.mAddress, refusal);
                }
            }
        } finally {
            if (smtp != null) {
                smtp.close();
            }
        }
    }

    /** A plain SMTP client: one connection, one transaction per mail. */
    private static class Smtp implements Closeable {
        private final Socket mSocket;
        private final InputStream mIn;
        private final OutputStream mOut;

        Smtp(String pHost, int pPort, String pHelo) throws IOException {
            mSocket = new Socket(pHost, pPort);
            mSocket.setSoTimeout(120000);
            mIn = mSocket.getInputStream();
            mOut = mSocket.getOutputStream();
            if (!reply().startsWith("2") || !command("HELO " + pHelo).startsWith("2")) {
                throw new IOException("the mail server does not accept mail");
            }
        }

        /** The last line of the reply, e.g. "250 OK". */
        private String reply() throws IOException {
            StringBuilder line = new StringBuilder();
            while (true) {
                int c = mIn.read();
                if (c == -1) {
                    throw new IOException("connection closed by the mail server");
                }
                if (c == '\n') {
                    String text = line.toString().trim();
                    if (text.length() < 4 || text.charAt(3) != '-') {
                        return text;
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
        }

        private String command(String pCommand) throws IOException {
            mOut.write(ListServerStandIn.bytes(pCommand + "\r\n"));
            mOut.flush();
            return reply();
        }

        /** @return null if the mail was accepted, else the refusing reply */
        String send(String pFrom, String pTo, String pMail) throws IOException {
            String reply = command("MAIL FROM:<" + pFrom + ">");
            if (reply.startsWith("2")) {
                reply = command("RCPT TO:<" + pTo + ">");
            }
            if (reply.startsWith("2")) {
                reply = command("DATA");
            }
            if (!reply.startsWith("3")) {
                command("RSET");
                return reply;
            }
            // Lines that start with "." get a second one (RFC 5321 4.5.2)
            mOut.write(ListServerStandIn.bytes(pMail.replaceAll("(?m)^\\.", "..") + ".\r\n"));
            reply = reply();
            return reply.startsWith("2") ? null : reply;
        }

        @Override
        public void close() throws IOException {
            try {
                command("QUIT");
            } finally {
                mSocket.close();
            }
        }
    }

    // ===== CHANGELOG ============================================================================

    private File changelogFile(String pBounceID) {
        return new File(mChangelogs, ("NOLIST-" + pBounceID).toUpperCase().replaceAll("[^A-Z0-9_.-]", "_") + ".changelog");
    }

    /**
     * Files "yyyyMMddHHmmss BOUNCE|SOFTBOUNCE address code text": 5xx is a hard bounce, 4xx a soft
     * one; the code is the reply's enhanced status code (RFC 3463), else the class of its reply code.
     */
    private void fileBounce(String pBounceID, String pAddress, String pReply) throws IOException {
        Matcher m = Pattern.compile("(\\d)\\d\\d[ -]((\\d\\.\\d{1,3}\\.\\d{1,3}) )?(.*)").matcher(pReply);
        String row;
        if (m.matches()) {
            String code = m.group(3) != null ? m.group(3) : m.group(1) + ".0.0";
            row = (m.group(1).equals("5") ? "BOUNCE " : "SOFTBOUNCE ") + pAddress + ' ' + code + ' ' + m.group(4);
        } else {
            row = "SOFTBOUNCE " + pAddress + " 4.0.0 " + pReply;
        }
        try (OutputStream out = new FileOutputStream(changelogFile(pBounceID), true)) {
            out.write(ListServerStandIn.bytes(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ' ' + row + "\r\n"));
        }
    }

    /**
     * GET NOLIST-id CHANGELOG (MSG COL(spec value ...): the rows that match. A spec is Wn (the n-th
     * word) or a-b (the columns a to b), a value of a column range may be a range "from-",
     * "-to" or "from-to". Values of the same spec are alternatives; different specs must all match.
     */
    String changelog(String pList, String pCommand) throws IOException {
        String id = pList.toUpperCase().startsWith("NOLIST-") ? pList.substring(7) : pList;
        File file = changelogFile(id);
        Map<String, List<String>> filters = new LinkedHashMap<>();
        Matcher col = Pattern.compile("(?i)COL\\(([^)]*)\\)").matcher(pCommand);
        if (col.find()) {
            String[] words = col.group(1).trim().split("\\s+");
            for (int i = 0; i + 1 < words.length; i += 2) {
                filters.computeIfAbsent(words[i].toUpperCase(), k -> new ArrayList<>()).add(words[i + 1]);
            }
        }
        StringBuilder out = new StringBuilder();
        if (file.exists()) {
            for (String row : ListServerStandIn.text(Files.readAllBytes(file.toPath())).split("\r\n")) {
                if (!row.isEmpty() && matches(row, filters)) {
                    out.append(row).append("\r\n");
                }
            }
        }
        return out.length() > 0 ? out.toString() : "No matching records found.";
    }

    private static boolean matches(String pRow, Map<String, List<String>> pFilters) {
        for (Map.Entry<String, List<String>> filter : pFilters.entrySet()) {
            String spec = filter.getKey();
            String field;
            if (spec.startsWith("W")) {
                String[] words = pRow.split(" +");
                int n = Integer.parseInt(spec.substring(1));
                field = n <= words.length ? words[n - 1] : "";
            } else {
                String[] range = spec.split("-");
                field = pRow.substring(Math.min(pRow.length(), Integer.parseInt(range[0]) - 1), Math.min(pRow.length(), Integer.parseInt(range[1])));
            }
            boolean any = false;
            for (String value : filter.getValue()) {
                if (spec.startsWith("W") || !value.contains("-")) {
                    any |= field.equalsIgnoreCase(value);
                } else {
                    String from = value.substring(0, value.indexOf('-'));
                    String to = value.substring(value.indexOf('-') + 1);
                    any |= field.compareTo(from) >= 0 && (to.isEmpty() || field.compareTo(to) <= 0);
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    // ===== The daily counter ====================================================================

    long dailyLimit() {
        return Long.parseLong(mServer.mSettings.getProperty("daily.limit", "0").trim());
    }

    private Properties state() throws IOException {
        Properties state = new Properties();
        File file = new File(mServer.mData, "state.properties");
        if (file.exists()) {
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
                state.load(in);
            }
        }
        return state;
    }

    /** The mails sent today. */
    long sentToday() throws IOException {
        Properties state = state();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return today.equals(state.getProperty("day")) ? Long.parseLong(state.getProperty("sent", "0")) : 0;
    }

    private void addSentToday(long pCount) throws IOException {
        Properties state = state();
        state.setProperty("sent", String.valueOf(sentToday() + pCount));
        state.setProperty("day", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        try (Writer out = Files.newBufferedWriter(new File(mServer.mData, "state.properties").toPath(), StandardCharsets.ISO_8859_1)) {
            state.store(out, "mails sent on the day");
        }
    }
}
