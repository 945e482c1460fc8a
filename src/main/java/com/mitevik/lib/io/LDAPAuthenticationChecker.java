/*
 * Checks a password against a directory server, by either a simple bind over LDAPS or a Kerberos
 * login against a Windows AD domain controller, and reports failures as ZErrorInfo values instead
 * of exceptions. A checker instance holds the host, optional Windows domain and principal; a
 * non-null domain selects the Kerberos path in testAuthentication. Both login methods turn
 * low-level failures into ZXLDAPAuthenticationException carrying a message key and the field it
 * refers to, which testAuthentication unwraps. The Kerberos path relies on a JVM-wide JAAS
 * configuration installed when the class loads, and on JVM-wide realm and KDC system properties
 * set under a class lock. checkIfPasswordIsValidThroughLdap builds the principal from
 * UserAuthenticationSettings and reduces the result to a boolean.
 */
package com.mitevik.lib.io;

import com.mitevik.hub.adminui.UserAuthenticationSettings;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.ZErrorInfo;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import sun.security.krb5.KrbException;

public class LDAPAuthenticationChecker
{
    public static final String ACCOUNT_REPLACEMENT_TOKEN = "{{account}}";
    /**
     * Used for both the connect and read timeouts, in milliseconds, so a bind waits at most 30000
     * ms at each stage.
     */
    private static final int LDAP_TIMEOUT_MILLIS = 30 * 1000;
    /**
     * Distinguished name for a standard bind, or the account@domain principal for Kerberos.
     */
    private String mAuthenticationPrincipal;
    /**
     * Host part of the ldaps URL for a standard bind, or the KDC host for Kerberos.
     */
    private String mLDAPHostName;
    /**
     * Non-null selects the Kerberos path everywhere this class branches; it becomes the Kerberos
     * realm.
     */
    private String mWindowsDomain;

    /**
     * Creates a LDAP authentication checker for either standard LDAP login or Windows AD Kerberos
     * login. If windowsDomain is null then we assume standard LDAP login.
     */
    public LDAPAuthenticationChecker(String ldapHostName, String windowsDomain,
            String authenticationPrincipal)
    {
        mAuthenticationPrincipal = authenticationPrincipal;
        mLDAPHostName = ldapHostName;
        mWindowsDomain = windowsDomain;
    }

    /**
     * Carries a ready-made ZErrorInfo so callers can show a message tied to a form field without
     * inspecting the underlying cause.
     */
    public static class ZXLDAPAuthenticationException extends Exception
    {
        public enum LDAPField
        {
            /**
             * Each constant's property string is passed into ZErrorInfo to name the field the
             * error belongs to.
             */
            HOST("ldapHost"), AUTHENTICATION_PRINCIPAL("ldapAuthenticationPrincipal"), PASSWORD(
                    "ldapPassword");
            public final String mProperty;

            LDAPField(String property)
            {
                mProperty = property;
            }
        }

        public final ZErrorInfo mErrorInfo;

        public ZXLDAPAuthenticationException(ZErrorInfo errorInfo)
        {
            mErrorInfo = errorInfo;
        }
    }


    /**
     * Attempts a login with the authentication principal and given password.  Returns a ZErrorInfo object if
     * an error occurred during authentication.
     *
     * @return The error information if any.  Null is returned otherwise.
     */
    public ZErrorInfo testAuthentication(String ldapPassword, EMailNotifyLogger logger) throws InternalServerException {
        try
        {
            if(mWindowsDomain != null)
            {
                performWindowsADLogin(ldapPassword, logger);
            } else
            {
                // Only the bind result matters here, so the context is closed straight away.
                InitialLdapContext ctx = performStandardLdapLogin(ldapPassword, logger);
                try
                {
                    ctx.close();
                } catch(NamingException ne)
                {
                    // The login itself succeeded; a failure to close does not change the result.
                }
            }
            // Null signals a successful login; InternalServerException from the Kerberos path is
            // not caught and reaches the caller.
            return null;
        } catch(ZXLDAPAuthenticationException lae)
        {
            return lae.mErrorInfo;
        }
    }

    /**
     * Attempts a standard LDAP login using the password supplied and the authentication principal. Returns context if successful.
     *
     * @return the context for further use if successful
     * @throws ZXLDAPAuthenticationException containing information about any error
     */
    public InitialLdapContext performStandardLdapLogin(String ldapPassword, EMailNotifyLogger logger) throws ZXLDAPAuthenticationException {
        try
        {
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            // The URL is always ldaps, so a server without SSL shows up as a handshake failure
            // below.
            env.put(Context.PROVIDER_URL, "ldaps://" + mLDAPHostName);
            env.put(Context.SECURITY_PROTOCOL, "SSL");
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            // The DN is to be used as the principal
            env.put(Context.SECURITY_PRINCIPAL, mAuthenticationPrincipal);
            env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
            setStandardLDAPTimeoutProperties(env);
            // Building the context performs the bind; the caller owns the returned context and
            // must close it.
            return new InitialLdapContext(env, null);
        } catch(AuthenticationException | InvalidNameException ae)
        {
            throw new ZXLDAPAuthenticationException(new ZErrorInfo("login.err.invalidLdapCredentials",
                    ZXLDAPAuthenticationException.LDAPField.AUTHENTICATION_PRINCIPAL.mProperty,
                    ZXLDAPAuthenticationException.LDAPField.PASSWORD.mProperty, new String[] {mAuthenticationPrincipal, ae.getMessage()}));
        } catch(NamingException e)
        {
            // UnknownHostException and SSLHandshakeException are both IOExceptions, so they must
            // be tested before the generic IOException check or they would be reported as a plain
            // connection failure.
            if(e.getCause() instanceof UnknownHostException)
            {
                throw new ZXLDAPAuthenticationException(new ZErrorInfo("login.err.invalidLdapHost",
                        mLDAPHostName, ZXLDAPAuthenticationException.LDAPField.HOST.mProperty));
            }
            if(e.getCause() instanceof SSLHandshakeException)
            {
                throw new ZXLDAPAuthenticationException(new ZErrorInfo("login.err.sslNotEnabledOnLdapHost",
                        mLDAPHostName, ZXLDAPAuthenticationException.LDAPField.HOST.mProperty));
            }
            if(e.getCause() instanceof IOException)
            {
                throw new ZXLDAPAuthenticationException(new ZErrorInfo("login.err.unableToConnectToLdapHost",
                        mLDAPHostName, ZXLDAPAuthenticationException.LDAPField.HOST.mProperty));
            }
            // Causes not matched above are logged with a full stack trace and reported with a
            // generic key.
            logger.log("LDAP Authentication of " + mAuthenticationPrincipal + " failed, error was: " + Util.getStackTrace(e));
            throw new ZXLDAPAuthenticationException(new ZErrorInfo("login.err.genericLdapConnectionError"));
        }
    }

    /**
     * These are JNDI LDAP provider properties whose values must be strings, so the limit is stored
     * as "30000".
     */
    public static void setStandardLDAPTimeoutProperties(Hashtable<String, String> env)
    {
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(LDAP_TIMEOUT_MILLIS));
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(LDAP_TIMEOUT_MILLIS));
    }

    /**
     * Attempts a Windows AD (Kerberos) login using the Windows domain and the network password.  Returns
     * the authenticated subject.
     *
     * @return the subject.
     */
    public Subject performWindowsADLogin(String ldapPassword, EMailNotifyLogger logger) throws InternalServerException, ZXLDAPAuthenticationException {
        try
        {
            Subject mySubject;
            // The lock is held through login(), so concurrent AD logins run one at a time and each
            // sees its own realm and KDC values.
            synchronized(LDAPAuthenticationChecker.class)
            {
                // We have to synchronize as we set the system wide kdc and realm properties for kerberos,
                // JAAS is configured to refresh the kerberos config before creating the login context for the user.
                mySubject = new Subject();
                // Realm is the Windows domain name
                System.setProperty("java.security.krb5.realm", mWindowsDomain);
                System.setProperty("java.security.krb5.kdc", mLDAPHostName);
                LoginContext loginContext;
                try
                {
                    // The installed Configuration returns the same entries for any name, so the
                    // name given here does not pick a different module.
                    loginContext = new LoginContext("MaestroWindowsAuthentication", mySubject,
                            new KerberosAuthenticationCallbackHandler(mAuthenticationPrincipal, ldapPassword));
                } catch(LoginException le)
                {
                    // A failure to create the context is a setup problem, so it escapes as
                    // InternalServerException rather than a user-facing error.
                    throw new InternalServerException("Invalid kerberos settings", le);
                }
                // On success the Kerberos module adds the principal and credentials to mySubject;
                // on failure a LoginException reaches the outer catch.
                loginContext.login();
            }
            return mySubject;
        }
        catch(LoginException le)
        {
            logger.log("Windows AD authentication failed, error was: " + le);
            Throwable cause = le.getCause();
            // As in the standard path, the unknown-host check must precede the IOException check
            // because it is a subclass.
            if(cause instanceof UnknownHostException)
            {
                throw new ZXLDAPAuthenticationException(new ZErrorInfo("login.err.invalidWindowsADHost",
                        mLDAPHostName, ZXLDAPAuthenticationException.LDAPField.HOST.mProperty));
            }
            if(cause instanceof IOException)
            {
                throw new ZXLDAPAuthenticationException(new ZErrorInfo("login.err.unableToConnectToWindowsADHost",
                        mLDAPHostName, ZXLDAPAuthenticationException.LDAPField.HOST.mProperty));
            }
            if(cause instanceof KrbException)
            {
                // See if the administrator got the case of the Windows domain name wrong
                KrbException krbe = (KrbException)cause;
                // Code 41 is treated as a domain-name mismatch in the principal and reported
                // against the principal field; every other Kerberos code is reported as bad
                // credentials.
                if(krbe.returnCode() == 41)
                {
                    logger.log("Windows AD login settings incorrect, the authentication principal " +
                            mAuthenticationPrincipal + " contains an invalid Windows AD domain name. " +
                            "Domain names are case sensitive, you may want to try the domain name in uppercase instead.");
                    throw new ZXLDAPAuthenticationException(new ZErrorInfo("login.err.invalidWindowsDomain",
                            mAuthenticationPrincipal,
                            ZXLDAPAuthenticationException.LDAPField.AUTHENTICATION_PRINCIPAL.mProperty));
                }
                throw new ZXLDAPAuthenticationException(new ZErrorInfo("login.err.invalidWindowsCredentials",
                        ZXLDAPAuthenticationException.LDAPField.PASSWORD.mProperty,
                        null, new String[]{mAuthenticationPrincipal,
                        ZXLDAPAuthenticationException.LDAPField.AUTHENTICATION_PRINCIPAL.mProperty}));
            }
            // Failures with no recognised cause get a full stack trace in the log and the same
            // generic key as the standard path.
            logger.log("Failed Windows AD login, error was: " + Util.getStackTrace(le));
            throw new ZXLDAPAuthenticationException(new ZErrorInfo("login.err.genericLdapConnectionError"));
        }
    }


    /**
     * Shared by every lookup through the Configuration installed below.
     */
    private static AppConfigurationEntry[] sConfigurationEntries;
    
    /**
     * Runs once at class load and replaces the JVM-wide JAAS configuration, so every login context
     * in the process, whatever its name, gets this single Kerberos entry.
     */
    static
    {
        Map<String, String> options = new HashMap<>();
        // Makes the Kerberos module reread its configuration on each login, so the realm and KDC
        // properties set just before login() take effect.
        options.put("refreshKrb5Config", "true");
        // REQUIRED means the login fails if this single module fails.
        sConfigurationEntries = new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
        Configuration.setConfiguration(new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return sConfigurationEntries;
            }
        });
    }

    /**
     * Callback handler to provide username and password to the Kerberos login module.
     */
    private static class KerberosAuthenticationCallbackHandler implements CallbackHandler
    {
        private KerberosAuthenticationCallbackHandler(String userName, String password)
        {
            mUserName = userName;
            mPassword = password;
        }

        private final String mUserName;
        private final String mPassword;

        @Override
        public void handle(Callback[] callbacks) throws UnsupportedCallbackException
        {
            // Each callback is answered in turn; any type other than name or password aborts the
            // login with UnsupportedCallbackException.
            for (Callback cb : callbacks)
            {
                if (cb instanceof NameCallback)
                {
                    NameCallback nc = (NameCallback)cb;
                    nc.setName(mUserName);
                }
                else if (cb instanceof PasswordCallback)
                {
                   PasswordCallback pc = (PasswordCallback)cb;
                   // A fresh char array is handed over on every password callback.
                   pc.setPassword(mPassword.toCharArray());
                }
                else
                {
                    throw new UnsupportedCallbackException(cb, "Unrecognised callback");
                }
            }
        }
    }


    /**
     * Appends a partial log message describing the type of authentication and server.
     */
    public void appendLogMessagePart(StringBuilder logLine)
    {
        // Mirrors the branch in testAuthentication, so the log names the same login type that
        // would be used.
        if(mWindowsDomain != null)
        {
            logLine.append("Windows Active Directory Authentication vs. domain controller on host ");
            logLine.append(mLDAPHostName).append(", using Windows Domain Address \"");
            logLine.append(mAuthenticationPrincipal).append('"');
        } else
        {
            logLine.append("Standard LDAP Authentication vs. LDAP directory on host ");
            logLine.append(mLDAPHostName).append(", using DN \"");
            logLine.append(mAuthenticationPrincipal).append('"');
        }
    }

    /**
     * A null or empty password returns false before any server contact; a configuration problem on
     * the Kerberos path surfaces as InternalServerException rather than false.
     */
    public static boolean checkIfPasswordIsValidThroughLdap(
        String accountName,
        String password,
        UserAuthenticationSettings authObject,
        EMailNotifyLogger logger) throws InternalServerException {

        // An empty password would lead to an unauthenticated bind that the server may accept
        if (password == null || password.isEmpty()) {
            return false;
        }

        // When set, this replaces the account name in the AD branch and the whole DN in the
        // standard branch.
        String recordName = authObject.getLdapCustomAccountReplacement();

        if (authObject.isLdapIsWindowsActiveDirectory()) {
            // The base entry serves as the domain, e.g. account "jdoe" with base entry "CORP"
            // gives principal "jdoe@CORP".
            String customADAccountName = accountName + "@" + authObject.getLdapBaseEntry();
            if(recordName != null && !recordName.isEmpty())
            {
                customADAccountName = recordName + "@" + authObject.getLdapBaseEntry();
            }

            LDAPAuthenticationChecker authChecker = new LDAPAuthenticationChecker(
                    authObject.getLdapHostName(),
                    authObject.getLdapBaseEntry(),
                    customADAccountName);

            ZErrorInfo errorInfo = authChecker.testAuthentication(password, logger);
            // Any error info, whether bad credentials or an unreachable host, counts as an invalid
            // password.
            return (errorInfo == null);
        }
        else{
            String customLDAPCredential;
            if(recordName != null && !recordName.isEmpty())
            {
                // The replacement is used verbatim as the DN and the account name is ignored.
                customLDAPCredential = recordName;
            }
            else
            {
                // E.g. base entry "uid={{account}},ou=people" and account "jdoe" give DN
                // "uid=jdoe,ou=people"; without the token the base entry is used unchanged.
                customLDAPCredential = authObject.getLdapBaseEntry().replace(
                        LDAPAuthenticationChecker.ACCOUNT_REPLACEMENT_TOKEN,
                        accountName);
            }
            LDAPAuthenticationChecker authChecker = new LDAPAuthenticationChecker(
                    authObject.getLdapHostName(),
                    null,
                    customLDAPCredential);

            ZErrorInfo errorInfo = authChecker.testAuthentication(password, logger);
            return (errorInfo == null);
        }
    }
}
