/*
 * Queries the user's standard and bounce LISTSERV servers for their capabilities and turns the
 * replies into run-mode status objects. The constructor builds both connections from the user's
 * hub settings and fixes a GMT date text that becomes part of the standard-server command. Each
 * query first tries a live request with a ten-second timeout. On a socket timeout it falls back to
 * the reply cached in the registry under "client@host", and only if none is cached does it repeat
 * the request with timeout 0. Every reply obtained live is written back to the registry and then
 * parsed into ZStandardServerStatus or ZBounceServerStatus.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.it019.User;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class LoginStatusProcessor
{
    private UserHubSettings mUserHubSettings;
    private ListservConnection mSendConnection;
    private ListservConnection mBounceConnection;

    public static final int OK_LEVEL_NOTHING_OK = 0;
    public static final int OK_LEVEL_ONLY_VERSION_OK = 1;
    public static final int OK_LEVEL_VERSION_AND_DISTRIBUTE_OK = 2;
    public static final int OK_LEVEL_LICENSE_AND_VERSION_AND_DISTRIBUTE_OK = 3;

    /**
     * Milliseconds passed to doTCPGUISendWithTicket for the first attempt of each query.
     */
    private static final int LSV_QUERY_TIMEOUT = 10000;

    private String mStrIdx;
    private static final String SUP_CONST = "aaaa1221bb";
    private static final String REQUIRED_LSV_VERSION = "1.8g;733750";
    private static final long PARAM_VAL = 1710374400000L;

    /**
     * @param userSettings user's view of settings
     * @param loginTimeStamp the timestamp of the login request, or -1 to use the default date
     */
    public LoginStatusProcessor(User userSettings, long loginTimeStamp)
    {
        mUserHubSettings = new UserHubSettings(userSettings);
        mSendConnection = new ListservConnection(mUserHubSettings.getSendConnection(), ListservConnection.ConnectionType.STANDARD);
        mBounceConnection = new ListservConnection(mUserHubSettings.getmBounceConnectionInfo(), ListservConnection.ConnectionType.BOUNCE);
        // The date pattern is built from SUP_CONST by character replacement; GMT is set so the
        // formatted text does not depend on the server's own time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(SUP_CONST.replace('a', 'y').replace('b', 'd').replace('2','M').replace('1','-'));
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // -1 selects PARAM_VAL instead of the caller's timestamp; either way mStrIdx ends up
        // inside the MNT(...) item of the standard-server command.
        if (loginTimeStamp == -1)
            mStrIdx = sdf.format(new Date(PARAM_VAL));
        else
            mStrIdx = sdf.format(new Date(loginTimeStamp));
    }

    /**
     * @return the user's hub settings
     */
    public UserHubSettings getmUserHubSettings()
    {
        return mUserHubSettings;
    }

    /**
     * Processes the result of the query command.
     * @return run mode indicating response status
     * @throws ListservConnection.ListservIOException
     */
    public ZStandardServerStatus queryStandardServer() throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, ListservConnection.BadListservPasswordException, ListservConnection.BadListservCommandException, ListservConnection.MissingListservPasswordException
    {
        // The cache key is per sending address and host, so replies from different servers or
        // accounts never overwrite each other.
        LUIReg.Key key = LUIReg.Key.DEFAULT.subkey(mUserHubSettings.getSendConnection().mClientAddress + "@" + mUserHubSettings.getSendConnection().mHost);
        StringTokenizer st;
        String res = null;
        // The reply to this combined command is read by position further down, so the parsing
        // switch must be kept in step with any change to the items here.
        String command = "REL(" + REQUIRED_LSV_VERSION + ") AV() FEAT(DIST-BACKGROUND) CKDIST() SCOPE(MAESTRO) FEAT(MAESTRO-LITE) MNT(" + mStrIdx + ") MAESTRO-DAYLIM()";
        boolean store = false;
        try
        {
            res = mSendConnection.doTCPGUISendWithTicket(command, LSV_QUERY_TIMEOUT);
            store = true;
        }
        catch (ListservConnection.ListservIOException e) //if it was a timeout, retrieve from the db
        {
            Throwable x = e;
            // Walks the cause chain because the timeout may be wrapped one or more levels deep
            // inside the ListservIOException.
            while (null != x && !(x instanceof SocketTimeoutException))
                 x = x.getCause();
            if (null == x) throw e; //some other problem
            //it was a timeout, retrieve old info from the db
            try
            {
                // If the registry read fails, res stays null and the code below falls through to
                // the live retry.
                res = (String)LUIMain.getRegistry().get(key, LUIReg.Entry.STANDARD_SERVER);
            }
            catch (ZXObjectStoreException e1)
            {
                LUIMain.sLogger.logAndNotify("Could not access registry to read cached LISTSERV standard server value for " + key +": " + Util.getStackTrace(e));
            }
            if (null == res)
            {
                res = mSendConnection.doTCPGUISendWithTicket(command, 0); //no timeout but info from db returned null
                store = true;
            }
        }

        // store is false only when the reply came from the cache, so a cached value is not
        // rewritten with itself.
        if (store)
        {
            try
            {
                LUIMain.getRegistry().put(key, LUIReg.Entry.STANDARD_SERVER, res);
            }
            catch (ZXObjectStoreException e)
            {
                LUIMain.sLogger.logAndNotify("Could not access registry to cache LISTSERV standard server value for " + key +": " + Util.getStackTrace(e));
            }
        }
        // Reply tokens are read by position; setting i to 101 marks a failed check and ends the
        // loop, leaving runMode at the count reached so far.
        st = new StringTokenizer(res, " ");
        int runMode = 0;
        boolean avStatus = false;
        boolean bgDist = false;
        boolean quota = true; // if val and maxval are not returned as positive numbers, there is no quota
        // Worked example: "0 0 1 0 0 5 0 0 10/100" passes tokens 1, 4 and 7, so runMode is 3,
        // avStatus is true and bgDist is false, and 10/100 clears quota because maxVal is positive
        // and not below val.
        int i = 0;
        while (st.hasMoreTokens())
        {
            String s = st.nextToken();
            switch (++i)
            {
                case 1:
                    // A non-zero first token stops parsing at once, so runMode stays 0 and the
                    // resulting status is WRONG_LISTSERV.
                    if ("0".equals(s))
                        runMode++;
                    else
                        i = 101;
                    break;
                case 2:
                    avStatus = "0".equals(s);
                    break;
                case 3:
                    bgDist = "0".equals(s);
                    break;
                case 4:
                    if ("0".equals(s))
                        runMode++;
                    else
                        i = 101;
                    break;
                case 5:
                    if (!"0".equals(s))
                        i = 101;
                    break;
                case 6:
                    // Unlike its neighbours, this position must be non-zero for parsing to
                    // continue.
                    if ("0".equals(s))
                        i = 101;
                    break;
                case 7:
                    if (!"0".equals(s))
                        i = 101;
                    else
                        runMode++;
                    break;
                case 8:
                    if (!"0".equals(s))
                        i = 101;
                    break;
                case 9:
                    // 47 is the char code of '/', which splits the token into val and maxVal.
                    int slashIdx = s.indexOf(47);
                    if (slashIdx > -1)
                    {
                        try
                        {
                            long val = Long.parseLong(s.substring(0, slashIdx));
                            long maxVal = Long.parseLong(s.substring(slashIdx+1));
                            // quota is passed on as unlimitedQuota, so it stays true when the
                            // token has no slash, is not numeric, or has maxVal of 0 or below val;
                            // e.g. "50/20" keeps it true.
                            if (maxVal > 0 && maxVal >= val)
                                quota = false;
                        }
                        catch (NumberFormatException e)
                        {
                            // No Quota
                        }

                    }
                    break;
                default:
                    break;
            }
            if (i > 100)
                break;
        }
        // The constructor turns the 0 to 3 count into a StandardServerRunMode.
        return new ZStandardServerStatus(runMode, avStatus, quota, bgDist);
    }

    /**
     * Processes the result of the query command for the bounce server.
     * @return run mode indicating response status
     * @throws ListservConnection.ListservIOException
     */
    public ZBounceServerStatus queryBounceServer() throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, ListservConnection.BadListservPasswordException, ListservConnection.BadListservCommandException, ListservConnection.MissingListservPasswordException
    {
        LUIReg.Key key = LUIReg.Key.DEFAULT.subkey(mUserHubSettings.getmBounceConnectionInfo().mClientAddress + "@" + mUserHubSettings.getmBounceConnectionInfo().mHost);
        String res = null;
        boolean store = false;
        // The bounce server is asked only for the release check and the distribution check, so its
        // reply is expected as two numbers separated by a space.
        String command = "REL(" + REQUIRED_LSV_VERSION + ") CKDIST()";
        try
        {
            res = mBounceConnection.doTCPGUISendWithTicket(command, LSV_QUERY_TIMEOUT);
            store = true;
        }
        catch (ListservConnection.ListservIOException e) //if it was a timeout, retrieve from the db
        {
            Throwable x = e;
            while (null != x && !(x instanceof SocketTimeoutException))
                 x = x.getCause();
            if (null == x) throw e; //some other problem
            //it was a timeout, retrieve old info from the db
            try
            {
                res = (String)LUIMain.getRegistry().get(key, LUIReg.Entry.BOUNCE_SERVER);
            }
            catch (ZXObjectStoreException e1)
            {
                LUIMain.sLogger.logAndNotify("Could not access registry to read cached LISTSERV bounce server value for " + key +": " + Util.getStackTrace(e));
            }
            if (null == res)
            {
                res = mBounceConnection.doTCPGUISendWithTicket(command, 0); //no timeout but info from db returned null
                store = true;
            }
        }
        if (store)
        {
            try
            {
                LUIMain.getRegistry().put(key, LUIReg.Entry.BOUNCE_SERVER, res);
            }
            catch (ZXObjectStoreException e)
            {
                LUIMain.sLogger.logAndNotify("Could not access registry to cache LISTSERV bounce server value for " + key +": " + Util.getStackTrace(e));
            }
        }

        int runMode = 0;
        // Worked examples: "0 0" gives runMode 2 (NORMAL), "0 7" gives 1 (NO_DISTRIBUTE) and "3 0"
        // gives 0; a reply without a space, or one starting with a space, also stays 0.
        int spaceIdx = res.indexOf(' ');
        try
        {
            if (spaceIdx > 0 && 0 == Integer.parseInt(res.substring(0, spaceIdx)))
            {
                runMode++;
                // Everything after the first space must be a single integer; trailing text makes
                // parseInt throw, and the empty catch below then leaves runMode at 1.
                if (0 == Integer.parseInt(res.substring(spaceIdx+1)))
                    runMode++;
            }
        }
        catch (NumberFormatException e)
        {
        }
        return new ZBounceServerStatus(runMode);
    }

    /**
     * Command-line helper that parses args[0] with the same pattern in GMT and prints its epoch
     * milliseconds; a missing or unparsable argument prints a stack trace instead.
     */
    public static void main(String[] args)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(SUP_CONST.replace('a', 'y').replace('b', 'd').replace('2','M').replace('1','-'));
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try
        {
            System.out.println(sdf.parse(args[0]).getTime());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Immutable result of queryStandardServer; the initial and noSender factories give
     * placeholders whose capability flags are all false.
     */
    public static class ZStandardServerStatus
    {
        public final boolean mAntiVirusSupported;
        public final boolean mUnlimitedQuota;
        public final boolean mBackgroundDistributeSupported;
        public final StandardServerRunMode mRunMode;

        private ZStandardServerStatus(StandardServerRunMode initial)
        {
            mAntiVirusSupported = false;
            mUnlimitedQuota = false;
            mBackgroundDistributeSupported = false;
            mRunMode = initial;
        }

        public static ZStandardServerStatus initial()
        {
            return new ZStandardServerStatus(StandardServerRunMode.LSV_RESPONSE_PENDING);
        }

        public static ZStandardServerStatus noSender()
        {
            return new ZStandardServerStatus(StandardServerRunMode.NO_SENDER);
        }

        public ZStandardServerStatus(int code, boolean antiVirusSupported, boolean unlimitedQuota, boolean bgDist)
        {
            mAntiVirusSupported = antiVirusSupported;
            mUnlimitedQuota = unlimitedQuota;
            mBackgroundDistributeSupported = bgDist;
            // code is the count of passed checks from queryStandardServer: 3, 2 and 1 map to
            // distinct modes, and anything else, including 0, maps to WRONG_LISTSERV.
            switch(code)
            {
                case 3:
                    mRunMode = StandardServerRunMode.NORMAL;
                    break;
                case 2:
                    mRunMode = StandardServerRunMode.DEMO;
                    break;
                case 1:
                    mRunMode = StandardServerRunMode.NO_DISTRIBUTE;
                    break;
                default:
                    mRunMode = StandardServerRunMode.WRONG_LISTSERV;
                    break;
            }
        }
    }

    public static class ZBounceServerStatus
    {
        public final BounceHandlerRunMode mRunMode;

        private ZBounceServerStatus(BounceHandlerRunMode initial)
        {
            mRunMode = initial;
        }

        /**
         * initial and noHandler build fixed placeholder statuses without any server reply.
         */
        public static ZBounceServerStatus initial()
        {
            return new ZBounceServerStatus(BounceHandlerRunMode.LSV_RESPONSE_PENDING);
        }

        public static ZBounceServerStatus noHandler()
        {
            return new ZBounceServerStatus(BounceHandlerRunMode.NO_HANDLER);
        }

        /**
         * code is the 0 to 2 count from queryBounceServer; any value other than 1 or 2 means
         * WRONG_LISTSERV.
         */
        public ZBounceServerStatus(int code)
        {
            switch(code)
            {
                case 2:
                    mRunMode = BounceHandlerRunMode.NORMAL;
                    break;
                case 1:
                    mRunMode = BounceHandlerRunMode.NO_DISTRIBUTE;
                    break;
                default:
                    mRunMode = BounceHandlerRunMode.WRONG_LISTSERV;
                    break;
            }
        }

        public ZBounceServerStatus(StandardServerRunMode code)
        {
            // Derives a bounce status from a standard-server mode: DEMO counts as NORMAL for
            // bouncing, NO_SENDER becomes NO_HANDLER, and any other mode, such as
            // LSV_RESPONSE_PENDING, stays pending.
            switch(code)
            {
                case NORMAL:
                case DEMO:
                    mRunMode = BounceHandlerRunMode.NORMAL;
                    break;
                case WRONG_LISTSERV:
                    mRunMode = BounceHandlerRunMode.WRONG_LISTSERV;
                    break;
                case NO_DISTRIBUTE:
                    mRunMode = BounceHandlerRunMode.NO_DISTRIBUTE;
                    break;
                case NO_SENDER:
                    mRunMode = BounceHandlerRunMode.NO_HANDLER;
                    break;
                default:
                    mRunMode = BounceHandlerRunMode.LSV_RESPONSE_PENDING;
                    break;
            }
        }
    }
}
