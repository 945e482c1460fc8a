/*
 * Reads site.cfg from the configured main folder in ISO-8859-1 and copies every line into a
 * buffer. As it copies, it notes which required keywords and values are present and forces an
 * EMBEDDED_MAIL_MERGE value other than 1 to 1. Missing entries are then appended, and the whole
 * file is written back. The returned table lists what was added. The TCP GUI port, the node and
 * the restart flag are gathered during invoke and should be read only after it returns.
 */
package com.mitevik.setup.alone;

import com.mitevik.lib.io.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SiteCfgUpdater
{
    private AloneSetupData mData;
    /**
     * Stays -1 unless a TCPGUI_PORT line parses as an integer.
     */
    private int mTcpguiPort = -1;
    /**
     * Taken from the uppercased line, so the stored node name is all uppercase.
     */
    private String mNode;
    /**
     * Becomes true whenever invoke appends or rewrites any line.
     */
    private boolean mListservRestartRequired;

    public SiteCfgUpdater(AloneSetupData parData)
    {
        mData = parData;
    }

    public Hashtable<OakInstaller.SetupInfoDetail, Object> invoke(OakInstaller parInstaller) throws IOException
    {
        // false as long as we havent seen the POSTMASTER keyword
        boolean postmasterFound = false;
        // false as long as we havent seen the postmaster address under the POSTMASTER keyword
        boolean postmasterSubstitutionFound = false;
        // false as long as we havent seen QUIET: or HIDE: keywords
        boolean postmasterQuietFound = false;
        boolean postmasterHideFound = false;
        // false as long as we havent seen the DIST_ALLOWED_USERS keyword
        boolean clientAddressFound = false;
        // false as long as we havent seen the client address under the DIST_ALLOWED_USERS keyword
        boolean clientAddressSubstitutionFound = false;
        //EMBEDDED_MAIL_MERGE=1 needs to be present
        boolean embeddedMailMergeFound = false;
        // Stays false when the line is missing or does not parse, so the table then reports mail
        // merge as having been off.
        boolean enabledMailMerge = false;
        //ODBC_DSN_MAESTRODB_<ListservInstanceId>=LISTSERV Maestro System DB needs to be present
        boolean odbcDsnMaestroFound = false;
        //ODBC_UID_MAESTRODB_<ListservInstanceId>=luiuser needs to be present
        boolean odbcUidMaestroFound = false;
        //ODBC_AUTH_MAESTRODB_<ListservInstanceId>=lui needs to be present
        boolean odbcAuthMaestroFound = false;
        //ODBC_DSN=DUMMY needs to be present
        boolean odbcDsnDummyFound = false;
        //ODBC_UID=DUMMY needs to be present
        boolean odbcUidDummyFound = false;
        //ODBC_AUTH=DUMMY needs to be present
        boolean odbcAuthDummyFound = false;

        // Forms the suffix of the three per-instance ODBC keys that are matched and appended
        // below.
        String listservInstanceId = parInstaller.getAloneSetupData().getmLUIInstanceID();

        File siteCfg = new File(mData.getmListservMainFolder(), "site.cfg");

        // Read, parse and modify site.cfg
        StringBuilder buffer = new StringBuilder();
        // The tokenizer treats runs of CR and LF as one delimiter, so blank lines are dropped, and
        // every kept line is written back ending in CRLF.
        StringTokenizer lineTokenizer
                = new StringTokenizer(IOUtil.readStringData(siteCfg, "ISO8859_1"), "\r\n");
        while (lineTokenizer.hasMoreTokens())
        {
            String line = lineTokenizer.nextToken();
            // Matching uses this trimmed uppercase copy, while the untrimmed original line is what
            // gets written back.
            String trimmedUpcaseLine = line.trim().toUpperCase();
            if (trimmedUpcaseLine.startsWith("POSTMASTER="))
            {
                postmasterFound = true;
                StringTokenizer tokenizer =
                        new StringTokenizer(trimmedUpcaseLine.substring("POSTMASTER=".length()), " ");
                while (tokenizer.hasMoreTokens())
                {
                    String token = tokenizer.nextToken();
                    if (token.equalsIgnoreCase(mData.getmPostmasterAddress()))
                    {
                        postmasterSubstitutionFound = true;
                    }
                    else if ("QUIET:".equals(token))
                    {
                        postmasterQuietFound = true;
                    }
                    else if ("HIDE:".equals(token))
                    {
                        postmasterHideFound = true;
                    }
                }
            }
            else if (trimmedUpcaseLine.startsWith("DIST_ALLOWED_USERS="))
            {
                clientAddressFound = true;
                StringTokenizer tokenizer
                        = new StringTokenizer(trimmedUpcaseLine.substring("DIST_ALLOWED_USERS=".length()), " ");
                while (tokenizer.hasMoreTokens())
                {
                    String token = tokenizer.nextToken();
                    if (token.equalsIgnoreCase(mData.getmClientAddress()))
                    {
                        clientAddressSubstitutionFound = true;
                    }
                }
            }
            else if (trimmedUpcaseLine.startsWith("TCPGUI_PORT="))
            {
                // If the value does not parse, the message is logged and the port keeps its
                // previous value.
                String tcpguiPortStr = trimmedUpcaseLine.substring("TCPGUI_PORT=".length()).trim();
                try
                {
                    mTcpguiPort = Integer.parseInt(tcpguiPortStr);
                }
                catch (NumberFormatException ex)
                {
                    parInstaller.log("Could not parse TCPGUI-Port from SITE.CFG: " + line);
                }
            }
            else if (trimmedUpcaseLine.startsWith("NODE="))
            {
                mNode = trimmedUpcaseLine.substring("NODE=".length()).trim();
            }
            else if (trimmedUpcaseLine.startsWith("EMBEDDED_MAIL_MERGE="))
            {
                embeddedMailMergeFound = true;
                String embeddedMailMergeStr = trimmedUpcaseLine.substring("EMBEDDED_MAIL_MERGE=".length()).trim();
                try
                {
                    int embeddedMailMergeVal = Integer.parseInt(embeddedMailMergeStr);
                    enabledMailMerge = (embeddedMailMergeVal == 1);
                    if (!enabledMailMerge)
                    {
                        // Replaces the original line, so "EMBEDDED_MAIL_MERGE=0" is written back
                        // as "EMBEDDED_MAIL_MERGE=1".
                        line = "EMBEDDED_MAIL_MERGE=1";
                        mListservRestartRequired = true;
                    }
                }
                catch (NumberFormatException ex)
                {
                    parInstaller.log("Could not parse EMBEDDED_MAIL_MERGE from SITE.CFG: " + line);
                }
            }
            else if (("ODBC_DSN_MAESTRODB_" + listservInstanceId + "=LISTSERV Maestro System DB").equalsIgnoreCase(trimmedUpcaseLine))
            {
                odbcDsnMaestroFound = true;
            }
            else if (("ODBC_UID_MAESTRODB_" + listservInstanceId + "=luiuser").equalsIgnoreCase(trimmedUpcaseLine))
            {
                odbcUidMaestroFound = true;
            }
            else if (("ODBC_AUTH_MAESTRODB_" + listservInstanceId + "=lui").equalsIgnoreCase(trimmedUpcaseLine))
            {
                odbcAuthMaestroFound = true;
            }
            else if ("ODBC_DSN=DUMMY".equals(trimmedUpcaseLine))
            {
                odbcDsnDummyFound = true;
            }
            else if ("ODBC_UID=DUMMY".equals(trimmedUpcaseLine))
            {
                odbcUidDummyFound = true;
            }
            else if ("ODBC_AUTH=DUMMY".equals(trimmedUpcaseLine))
            {
                odbcAuthDummyFound = true;
            }
            // Every line, matched or not, is kept in its original order.
            buffer.append(line).append("\r\n");
        }

        // Holds only the entries that were added, plus the mail-merge flag, which is always
        // present.
        Hashtable<OakInstaller.SetupInfoDetail, Object> hashtable
                = new Hashtable<OakInstaller.SetupInfoDetail, Object>();
        if (postmasterSubstitutionFound)
        {
            parInstaller.log("Postmaster address " + mData.getmPostmasterAddress()
                    + " already found in SITE.CFG under POSTMASTER");
        }
        else
        {
            parInstaller.log("Postmaster address " + mData.getmPostmasterAddress()
                    + " added to SITE.CFG under POSTMASTER (as QUIET: HIDE:)");
            // The existing POSTMASTER line stays in place and a second one is appended. With an
            // existing "POSTMASTER=A@B" and address c@d, the new line is "POSTMASTER=%POSTMASTER%
            // QUIET: HIDE: c@d".
            buffer.append("POSTMASTER=");
            if (postmasterFound)
            {
                buffer.append("%POSTMASTER%").append(" ");
            }
            // QUIET: and HIDE: are added only when the existing POSTMASTER line lacked them.
            if (!postmasterQuietFound)
            {
                buffer.append("QUIET:").append(" ");
            }
            if (!postmasterHideFound)
            {
                buffer.append("HIDE:").append(" ");
            }
            buffer.append(mData.getmPostmasterAddress()).append("\r\n");
            hashtable.put(OakInstaller.SetupInfoDetail.POSTMASTER_ADDED
                    , mData.getmPostmasterAddress());

            mListservRestartRequired = true;
        }

        if (clientAddressSubstitutionFound)
        {
            parInstaller.log("Client address " + mData.getmClientAddress()
                    + " already found in SITE.CFG under DIST_ALLOWED_USERS");
        }
        else
        {
            parInstaller.log("Client address " + mData.getmClientAddress()
                    + " added to SITE.CFG under DIST_ALLOWED_USERS");
            // Follows the same pattern as POSTMASTER: a found keyword puts the
            // %DIST_ALLOWED_USERS% token before the new client address on an appended line.
            buffer.append("DIST_ALLOWED_USERS=");
            if (clientAddressFound)
            {
                buffer.append("%DIST_ALLOWED_USERS%").append(" ");
            }
            buffer.append(mData.getmClientAddress()).append("\r\n");
            hashtable.put(OakInstaller.SetupInfoDetail.DIST_ALLOWED_USER_ADDED
                    , mData.getmClientAddress());

            mListservRestartRequired = true;
        }

        // True when the line was missing, unparseable or had a value other than 1.
        hashtable.put(OakInstaller.SetupInfoDetail.EMBEDDED_MAIL_MERGE_WAS_OFF, !enabledMailMerge);
        // A line that is present but failed to parse is left as it was, and nothing is appended
        // for it.
        if (!embeddedMailMergeFound)
        {
            buffer.append("EMBEDDED_MAIL_MERGE=1").append("\r\n");
            mListservRestartRequired = true;
        }
        // Each of the six ODBC checks below appends its line only if no matching line was seen.
        // Each also records a flag in the table and requires a restart.
        if (!odbcDsnMaestroFound)
        {
            parInstaller.log("ODBC_DSN added to SITE.CFG");
            buffer.append("ODBC_DSN_MAESTRODB_").append(listservInstanceId).append('=')
                    .append("LISTSERV Maestro System DB").append("\r\n");
            hashtable.put(OakInstaller.SetupInfoDetail.ODBC_DSN_ADDED, true);

            mListservRestartRequired = true;
        }
        if (!odbcUidMaestroFound)
        {
            parInstaller.log("ODBC_UID added to SITE.CFG");
            buffer.append("ODBC_UID_MAESTRODB_").append(listservInstanceId).append('=')
                    .append("luiuser").append("\r\n");
            hashtable.put(OakInstaller.SetupInfoDetail.ODBC_UID_ADDED, true);

            mListservRestartRequired = true;
        }
        if (!odbcAuthMaestroFound)
        {
            parInstaller.log("ODBC_AUTH added to SITE.CFG");
            buffer.append("ODBC_AUTH_MAESTRODB_").append(listservInstanceId).append('=')
                    .append("lui").append("\r\n");
            hashtable.put(OakInstaller.SetupInfoDetail.ODBC_AUTH_ADDED, true);

            mListservRestartRequired = true;
        }
        if (!odbcDsnDummyFound)
        {
            parInstaller.log("ODBC_DSN=DUMMY added to SITE.CFG");
            buffer.append("ODBC_DSN=DUMMY").append("\r\n");
            hashtable.put(OakInstaller.SetupInfoDetail.ODBC_DUMMY_DSN_ADDED, true);

            mListservRestartRequired = true;
        }
        if (!odbcUidDummyFound)
        {
            parInstaller.log("ODBC_UID=DUMMY added to SITE.CFG");
            buffer.append("ODBC_UID=DUMMY").append("\r\n");
            hashtable.put(OakInstaller.SetupInfoDetail.ODBC_DUMMY_UID_ADDED, true);

            mListservRestartRequired = true;
        }
        if (!odbcAuthDummyFound)
        {
            parInstaller.log("ODBC_AUTH=DUMMY added to SITE.CFG");
            buffer.append("ODBC_AUTH=DUMMY").append("\r\n");
            hashtable.put(OakInstaller.SetupInfoDetail.ODBC_DUMMY_AUTH_ADDED, true);

            mListservRestartRequired = true;
        }

        // Write the file site.cfg
        IOUtil.writeStringData(siteCfg, buffer.toString(), "ISO8859_1");
        return hashtable;
    }

    /**
     * Is false until invoke has added or changed a line.
     */
    public boolean isListservRestartRequired()
    {
        return mListservRestartRequired;
    }

    /**
     * Returns -1 if invoke has not run or found no parseable port.
     */
    public int getTcpguiPort()
    {
        return mTcpguiPort;
    }

    public String getNode()
    {
        return mNode;
    }
}
