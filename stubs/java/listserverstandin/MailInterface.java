/*
 * Stand-in (stubs/): the mail interface of the list server stand-in (see ListServerStandIn), where
 * LUI mails its jobs in demo mode (MailJobSender.doDemoSending: SMTP to port 25 of the send
 * connection's external host, to listserv@host). It takes mail for listserv@<its host name> only;
 * the mail's body is the job: "//name JOB ...", "DISTRIBUTE MAIL-MERGE FROM=... PW=...", "//TO DD *"
 * and its records up to "/*", then "//DATA DD *,EOF" and the message up to the end of the mail.
 * The password is checked against the mail's sender (MAIL FROM), and the job runs through the
 * Distributor as a DISTRIBUTE with MAKEDD(TO) and MAKEDD(DATA) does; its reply is logged.
 */
package listserverstandin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MailInterface implements Runnable {

    private static final Pattern ADDRESS = Pattern.compile("(?i)(?:MAIL FROM|RCPT TO):\\s*<?([^>\\s]*)>?.*");

    private final ListServerStandIn mServer;
    private final ServerSocket mSocket;
    private final Thread mThread;

    /** Listens on the port of the address that the stand-in's host name names (LUI connects to that name). */
    MailInterface(ListServerStandIn pServer, int pPort) throws IOException {
        mServer = pServer;
        mSocket = new ServerSocket();
        mSocket.setReuseAddress(true);
        mSocket.bind(new InetSocketAddress(InetAddress.getByName(pServer.mHost), pPort));
        mThread = new Thread(this, "list server stand-in mail interface");
        mThread.setDaemon(true);
        mThread.start();
    }

    String address() {
        return mSocket.getInetAddress().getHostAddress() + ":" + mSocket.getLocalPort();
    }

    /** Closes the port; it is free once the thread waiting in accept has left it. */
    void close() throws IOException {
        mSocket.close();
        try {
            mThread.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        ListServerStandIn.accept(mSocket, this::serve, "list server stand-in mail connection");
    }

    /** One SMTP session (RFC 5321, the commands a sender needs); each reply is one line. */
    private void serve(Socket pSocket) {
        try (Socket socket = pSocket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            reply(out, "220 " + mServer.mHost + " list server stand-in mail interface ready");
            String from = null;
            boolean toListserv = false;
            String line;
            while ((line = readLine(in)) != null) {
                String command = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
                Matcher address = ADDRESS.matcher(line);
                if (command.equals("HELO") || command.equals("EHLO")) {
                    reply(out, "250 " + mServer.mHost);
                } else if (command.equals("MAIL") && address.matches()) {
                    from = address.group(1);
                    toListserv = false;
                    reply(out, "250 OK");
                } else if (command.equals("RCPT") && address.matches() && from != null) {
                    if (address.group(1).equalsIgnoreCase("listserv@" + mServer.mHost)) {
                        toListserv = true;
                        reply(out, "250 OK");
                    } else {
                        reply(out, "550 5.1.1 No such user here: " + address.group(1));
                    }
                } else if (command.equals("DATA") && toListserv) {
                    reply(out, "354 Enter the mail, end with \".\" on a line by itself");
                    List<String> mail = new ArrayList<>();
                    while ((line = readLine(in)) != null && !line.equals(".")) {
                        mail.add(line.startsWith(".") ? line.substring(1) : line);
                    }
                    String result = job(from, mail);
                    System.out.println(new Date() + " mail from " + from + ": " + result.replaceAll("\\s+", " "));
                    reply(out, "250 OK, the job was received");
                    from = null;
                    toListserv = false;
                } else if (command.equals("RSET") || command.equals("NOOP")) {
                    if (command.equals("RSET")) {
                        from = null;
                        toListserv = false;
                    }
                    reply(out, "250 OK");
                } else if (command.equals("QUIT")) {
                    reply(out, "221 " + mServer.mHost + " closing");
                    return;
                } else {
                    reply(out, "503 5.5.1 Bad sequence of commands or unknown command");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** A line without its line end (bytes as ISO-8859-1 chars); null at the end of the stream. */
    private static String readLine(InputStream pIn) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = pIn.read()) != '\n') {
            if (c == -1) {
                return line.size() > 0 ? ListServerStandIn.text(line.toByteArray()) : null;
            }
            line.write(c);
        }
        String text = ListServerStandIn.text(line.toByteArray());
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static void reply(OutputStream pOut, String pReply) throws IOException {
        pOut.write(ListServerStandIn.bytes(pReply + "\r\n"));
        pOut.flush();
    }

    /** The job in the mail's body, run as the list server runs its commands: one at a time. */
    private String job(String pFrom, List<String> pMail) throws IOException {
        // the body starts after the header's empty line
        int line = pMail.indexOf("") + 1;
        String jobName = null;
        String distribute = null;
        Map<String, List<String>> dds = new HashMap<>();
        for (; line > 0 && line < pMail.size(); line++) {
            String text = pMail.get(line);
            String upper = text.toUpperCase();
            if (upper.matches("//\\S+ +JOB\\b.*")) {
                jobName = text.substring(2, upper.indexOf(" JOB")).trim();
            } else if (upper.startsWith("DISTRIBUTE ")) {
                distribute = text.substring(11).trim();
            } else if (upper.matches("//(TO|DATA) +DD +\\*.*")) {
                // the records up to "/*", or with EOF up to the end of the mail
                List<String> records = new ArrayList<>();
                dds.put(upper.startsWith("//TO") ? "TO" : "DATA", records);
                boolean eof = upper.replace(" ", "").endsWith(",EOF");
                while (++line < pMail.size() && (eof || !pMail.get(line).equals("/*"))) {
                    records.add(pMail.get(line));
                }
            }
        }
        Matcher pw = Pattern.compile(" PW=(\\S+)").matcher(distribute == null ? "" : distribute);
        if (!pw.find()) {
            return "no DISTRIBUTE command with a password in the mail";
        }
        synchronized (mServer) {
            String known = mServer.mPasswords.getProperty(pFrom.toLowerCase());
            if (known == null || !known.equals(pw.group(1))) {
                return "***BADPW*** the password given by PW= is not the one of " + pFrom;
            }
            Map<String, String> ids = new HashMap<>();
            try {
                for (Map.Entry<String, List<String>> dd : dds.entrySet()) {
                    StringBuilder records = new StringBuilder("NEW ");
                    for (String record : dd.getValue()) {
                        records.append(record.length()).append('_').append(record);
                    }
                    String made = mServer.mDistributor.makeDD(records.toString());
                    ids.put(dd.getKey(), made.substring(made.lastIndexOf(' ') + 1));
                }
                String args = distribute.substring(0, pw.start()) + distribute.substring(pw.end());
                return mServer.mDistributor.distribute(ids, jobName, args);
            } catch (Exception e) {
                e.printStackTrace();
                return "An unexpected error occurred: " + e;
            } finally {
                for (String id : ids.values()) {
                    mServer.mDistributor.makeDD("DELETE " + id);
                }
            }
        }
    }
}
