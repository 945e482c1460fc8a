/*
 * Reports, and logs with a stack trace, a modification made by a thread that is outside every
 * registered gatekeeper while at least one of them is open. Registration is static, so all checker
 * instances share the same gatekeepers.
 */
package com.mitevik.lib.util;

import com.mitevik.lib.logging.EMailNotifyLogger;

import java.util.Vector;

/**
 * Check that we are not modifying outside of a Gatekeeper.
 * To use this, you have to register a Gatekeeper using the registerGatekeeper() method.
 */
public class GatekeeperChecker {

    private final EMailNotifyLogger mLogger;
    private static final Vector<Gatekeeper> sGatekeepers = new Vector<Gatekeeper>();

    public static final String NO_GATEKEEPER_CHECK_THREAD_NAME_PREFIX = "NO_GATEKEEPER_CHECK_";

    public GatekeeperChecker(EMailNotifyLogger logger) {
        mLogger = logger;
    }

    public boolean check() {
        if (DevelopmentUtilLib.isGateKeeperCheckDisabled()) {
            mLogger.log("GATEKEEPER: VM parameter -Dlsoft.erlangen.development.disableGatekeeperCheck set, check disabled");
        } else {
            Thread lT = Thread.currentThread();
            // Threads whose name begins with this prefix bypass the check entirely.
            if (lT.getName().startsWith(NO_GATEKEEPER_CHECK_THREAD_NAME_PREFIX)) {
                return true;
            }
            boolean lGoon = true;

            // The result is true if the thread is inside any gatekeeper or if every gatekeeper
            // checked is closed, and true when none are registered. Example: an open first gate
            // the thread is not inside makes it false, and a second gate the thread is inside
            // makes it true again.
            for (Gatekeeper lG : sGatekeepers) {
                if (lG.isInside(lT)) {
                    lGoon = true;
                    break;
                }
                lGoon &= lG.isClosed();
            }
            if (lGoon == false) {
                mLogger.log("GATEKEEPER WARNING ########### Modify outside of Gate!\r\n" + Util.getStackTrace());
                return false;
            }
        }
        return true;
    }

    public static boolean registerGatekeeper(Gatekeeper g) {
        sGatekeepers.add(g);
        return true;
    }
}
