/*
 * Runs a task while System.exit is turned into a SecurityException, then performs the exit itself
 * after restoring the previous security manager. run installs either a delegating instance
 * wrapping the existing manager or, when none is installed, the nested subclass that permits
 * everything. checkExit puts the status into the exception message behind a fixed prefix, and
 * checkForSystemExit parses it back, rethrowing any other SecurityException. The previous manager
 * is restored before the exit and again in finally.
 */
package com.mitevik.lib.util;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

/**
 * Менеджер безопасности, который превращает вызов System.exit в SecurityException,
 * а остальные проверки передаёт вложенному менеджеру безопасности.
 */
public class NoSysExitSecurityManager extends SecurityManager {

    /**
     * Marks messages produced by checkExit; e.g. System.exit(3) yields "SYSEX:3".
     */
    private static final String EXIT_PREFIX = "SYSEX:";

    /**
     * Receives every check except checkExit; it is null only in
     * NullReplacementNoSysExitSecurityManager, which overrides each delegating method, so the
     * field is never called through there.
     */
    private SecurityManager mNestedSecurityManager;

    public static void run(Runnable runnable) {
        SecurityManager oldSecurityManager = System.getSecurityManager();
        try {
            NoSysExitSecurityManager newManager;
            // With no manager installed, the subclass stands in so that other operations stay as
            // unrestricted as they were without one.
            if (oldSecurityManager == null) {
                newManager = new NullReplacementNoSysExitSecurityManager();
            } else {
                newManager = new NoSysExitSecurityManager(oldSecurityManager);
            }
            System.setSecurityManager(newManager);
            runnable.run();
        } catch (SecurityException e) {
            // Non-exit SecurityExceptions are rethrown here and leave run through finally; for an
            // exit request the old manager is restored first, so the real System.exit is not
            // intercepted again.
            int exitCode = checkForSystemExit(e);
            System.setSecurityManager(oldSecurityManager);
            System.exit(exitCode);
        } finally {
            // On normal completion or a propagating exception, this puts the previous manager
            // back.
            System.setSecurityManager(oldSecurityManager);
        }

    }

    /**
     * Returns the status from a checkExit message, e.g. "SYSEX:42" gives 42; a prefixed message
     * whose remainder does not parse gives 1, and any other message, including null, rethrows the
     * same exception.
     */
    public static int checkForSystemExit(SecurityException e) {
        String msg = e.getMessage();
        if (msg != null && msg.startsWith(EXIT_PREFIX)) {
            // Collect exit code
            int exitCode;
            try {
                exitCode = Integer.parseInt(msg.substring(EXIT_PREFIX.length()));
            } catch (Exception e2) {
                exitCode = 1;
            }
            return exitCode;
        } else {
            // This was not a System.exit() call, so rethrow it
            throw e;
        }
    }

    private NoSysExitSecurityManager(SecurityManager nested) {
        // The assertion, active only with -ea, admits a null nested manager only for the subclass.
        assert this instanceof NullReplacementNoSysExitSecurityManager || nested != null;
        mNestedSecurityManager = nested;
    }

    /**
     * Installs the nested manager before exiting so this instance's checkExit does not turn the
     * call into an exception; for the subclass that means no manager at all.
     */
    public void doSystemExit(int code) {
        System.setSecurityManager(mNestedSecurityManager);
        System.exit(code);
    }

    @Override
    public void checkExit(int status) {
        // Never lets the exit through; the status travels in the message for checkForSystemExit to
        // recover.
        throw new SecurityException(EXIT_PREFIX + status);
    }

    @Override
    public void checkAccept(String host, int port) {
        // The remaining checks are forwarded unchanged, so the wrapped manager's policy applies to
        // everything but exiting.
        mNestedSecurityManager.checkAccept(host, port);
    }

    @Override
    public void checkAccess(ThreadGroup g) {
        mNestedSecurityManager.checkAccess(g);
    }

    @Override
    public void checkAccess(Thread t) {
        mNestedSecurityManager.checkAccess(t);
    }

    @Override
    public void checkConnect(String host, int port) {
        mNestedSecurityManager.checkConnect(host, port);
    }

    @Override
    public void checkConnect(String host, int port, Object context) {
        mNestedSecurityManager.checkConnect(host, port, context);
    }

    @Override
    public void checkCreateClassLoader() {
        mNestedSecurityManager.checkCreateClassLoader();
    }

    @Override
    public void checkDelete(String file) {
        mNestedSecurityManager.checkDelete(file);
    }

    @Override
    public void checkExec(String cmd) {
        mNestedSecurityManager.checkExec(cmd);
    }

    @Override
    public void checkLink(String lib) {
        mNestedSecurityManager.checkLink(lib);
    }

    @Override
    public void checkListen(int port) {
        mNestedSecurityManager.checkListen(port);
    }

    @Override
    public void checkMulticast(InetAddress maddr) {
        mNestedSecurityManager.checkMulticast(maddr);
    }

    @Override
    public void checkPackageAccess(String pkg) {
        mNestedSecurityManager.checkPackageAccess(pkg);
    }

    @Override
    public void checkPackageDefinition(String pkg) {
        mNestedSecurityManager.checkPackageDefinition(pkg);
    }

    @Override
    public void checkPermission(Permission perm) {
        // SecurityManager check methods not overridden here, such as the two-argument
        // checkMulticast, call checkPermission by default and so also reach the nested manager.
        mNestedSecurityManager.checkPermission(perm);
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        mNestedSecurityManager.checkPermission(perm, context);
    }

    @Override
    public void checkPrintJobAccess() {
        mNestedSecurityManager.checkPrintJobAccess();
    }

    @Override
    public void checkPropertiesAccess() {
        mNestedSecurityManager.checkPropertiesAccess();
    }

    @Override
    public void checkPropertyAccess(String key) {
        mNestedSecurityManager.checkPropertyAccess(key);
    }

    @Override
    public void checkRead(FileDescriptor fd) {
        mNestedSecurityManager.checkRead(fd);
    }

    @Override
    public void checkRead(String file) {
        mNestedSecurityManager.checkRead(file);
    }

    @Override
    public void checkRead(String file, Object context) {
        mNestedSecurityManager.checkRead(file, context);
    }

    @Override
    public void checkSecurityAccess(String target) {
        mNestedSecurityManager.checkSecurityAccess(target);
    }

    @Override
    public void checkSetFactory() {
        mNestedSecurityManager.checkSetFactory();
    }

    @Override
    public void checkWrite(FileDescriptor fd) {
        mNestedSecurityManager.checkWrite(fd);
    }

    @Override
    public void checkWrite(String file) {
        mNestedSecurityManager.checkWrite(file);
    }

    @Override
    public Object getSecurityContext() {
        // The context comes from the nested manager, so context-taking checks get one it produced.
        return mNestedSecurityManager.getSecurityContext();
    }

    /**
     * Used when no security manager was installed: permits everything except System.exit
     */
    private static class NullReplacementNoSysExitSecurityManager extends NoSysExitSecurityManager {

        private NullReplacementNoSysExitSecurityManager() {
            // A null nested manager is passed; each delegating method is overridden below, so the
            // field is never dereferenced.
            super(null);
        }

        @Override
        public void checkAccept(String host, int port) {
        }

        @Override
        public void checkAccess(ThreadGroup g) {
        }

        @Override
        public void checkAccess(Thread t) {
        }

        @Override
        public void checkConnect(String host, int port) {
        }

        @Override
        public void checkConnect(String host, int port, Object context) {
        }

        @Override
        public void checkCreateClassLoader() {
        }

        @Override
        public void checkDelete(String file) {
        }

        @Override
        public void checkExec(String cmd) {
        }

        @Override
        public void checkLink(String lib) {
        }

        @Override
        public void checkListen(int port) {
        }

        @Override
        public void checkMulticast(InetAddress maddr) {
        }

        /**
         * Overridden only in this subclass; the base class leaves this form to SecurityManager's
         * default, which routes through checkPermission.
         */
        @Override
        public void checkMulticast(InetAddress maddr, byte ttl) {
        }

        @Override
        public void checkPackageAccess(String pkg) {
        }

        @Override
        public void checkPackageDefinition(String pkg) {
        }

        /**
         * Empty bodies allow the operation, matching a JVM running without a security manager.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkPrintJobAccess() {
        }

        @Override
        public void checkPropertiesAccess() {
        }

        @Override
        public void checkRead(FileDescriptor fd) {
        }

        @Override
        public void checkPropertyAccess(String key) {
        }

        @Override
        public void checkRead(String file) {
        }

        @Override
        public void checkRead(String file, Object context) {
        }

        @Override
        public void checkSecurityAccess(String target) {
        }

        @Override
        public void checkSetFactory() {
        }

        @Override
        public void checkWrite(FileDescriptor fd) {
        }

        @Override
        public void checkWrite(String file) {
        }

        @Override
        public Object getSecurityContext() {
            // No context is returned because no manager decides on it.
            return null;
        }
    }
}
