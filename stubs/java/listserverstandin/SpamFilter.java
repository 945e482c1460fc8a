/*
 * Stand-in (stubs/): the spam filter of the list server stand-in (see ListServerStandIn), which hands
 * the mail on to SpamAssassin (Debian's package spamassassin; the command of the setting
 * "spamassassin", by default spamassassin on the PATH). SPAMREPT() answers 0 if SpamAssassin runs
 * here, 1 (no spam filter) if not. SPAMREPT(dd) has SpamAssassin check the mail of the data set (its
 * records are the mail's lines; local tests only, no learning) and answers its verdict, 2 (spam) or
 * 0 (clean), and its report as segments "n_text": first the tab "***TAB***[***SPAM***]***SELECTED***
 * SpamAssassin <version>", then one segment a line of the report (an empty line as a space: an
 * empty segment is dropped by the reader).
 */
package listserverstandin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

class SpamFilter {

    private final String mCommand;
    private final String mPostmaster;
    /** "SpamAssassin <version>" once it ran, "" if it can't be run here, null before it was tried */
    private String mName;

    SpamFilter(ListServerStandIn pServer) {
        mCommand = pServer.mSettings.getProperty("spamassassin", "spamassassin");
        mPostmaster = pServer.mSettings.getProperty("postmaster", "the postmaster");
    }

    /** SPAMREPT(): 0 if SpamAssassin runs here, 1 if not */
    String status() {
        return name().isEmpty() ? "1" : "0";
    }

    private synchronized String name() {
        if (mName == null) {
            try {
                // "0 SpamAssassin version 4.0.1 ..."
                String[] version = run(new byte[0], "--version").split("\\s+");
                mName = version.length > 3 && "0".equals(version[0]) && "version".equals(version[2]) ? "SpamAssassin " + version[3] : "";
            } catch (IOException e) {
                mName = "";
            }
        }
        return mName;
    }

    /** SPAMREPT(dd): the verdict and report of SpamAssassin for the mail whose lines are the records */
    String report(List<String> pRecords) throws IOException {
        if (name().isEmpty()) {
            return "1";
        }
        if (pRecords == null) {
            return "The data set does not exist.";
        }
        String mail = String.join("\n", pRecords) + "\n";
        // test mode: the mail (not wrapped; its version header above), then the report; the exit code 5 says spam
        String out = run(ListServerStandIn.bytes(mail), "-L", "-x", "-t", "--exit-code", "--cf=use_bayes 0",
            "--cf=report_safe 0", "--cf=clear_headers", "--cf=report_contact " + mPostmaster);
        String code = out.substring(0, out.indexOf(' '));
        if (!code.equals("0") && !code.equals("5")) {
            return "SpamAssassin could not check the mail (exit code " + code + ").";
        }
        boolean spam = code.equals("5");
        out = out.substring(code.length() + 1);
        String report = out.indexOf(mail) >= 0 ? out.substring(out.indexOf(mail) + mail.length()) : out;
        StringBuilder answer = new StringBuilder(spam ? "2 " : "0 ");
        segment(answer, "***TAB***" + (spam ? "***SPAM***" : "") + "***SELECTED*** " + name());
        for (String line : report.strip().split("\r?\n")) {
            segment(answer, line.isEmpty() ? " " : line);
        }
        return answer.toString();
    }

    private static void segment(StringBuilder pAnswer, String pText) {
        pAnswer.append(pText.length()).append('_').append(pText);
    }

    /** Runs the command with the arguments and the input; "<exit code> <output>" */
    private String run(byte[] pInput, String... pArgs) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(mCommand));
        command.addAll(Arrays.asList(pArgs));
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
        // its texts in English, whatever the machine's language
        builder.environment().put("LC_ALL", "C");
        builder.environment().put("LANG", "C");
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(pInput);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream stream = process.getInputStream()) {
            stream.transferTo(out);
        }
        try {
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroy();
                throw new IOException(mCommand + " did not end");
            }
        } catch (InterruptedException e) {
            process.destroy();
            throw new IOException(e);
        }
        return process.exitValue() + " " + ListServerStandIn.text(out.toByteArray());
    }
}
