package com.mitevik.lib.acme;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.DevelopmentUtilLib;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import javax.security.auth.x500.X500Principal;

import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Certificate;
import org.shredzone.acme4j.Login;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.RevocationReason;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.exception.AcmeException;
import org.shredzone.acme4j.exception.AcmeProtocolException;
import org.shredzone.acme4j.exception.AcmeRetryAfterException;
import org.shredzone.acme4j.exception.AcmeUnauthorizedException;

public class AcmeHandler {

    private final Session mSession;
    private final Login mLogin;
    private final Account mAccount;

    /**
     * Both statics are set in the static block below.
     */
    private static String LETS_ENCRYPT_URL;
    private static Function<URI, URI> USER_LOCATION_MODIFIER_FOR_ACME_V02;

    /**
     * Both values are milliseconds: the default pause between order polls, and the total time
     * allowed for the order to become VALID.
     */
    private static final long ORDER_WAIT_TIME = 3000;
    private static final long MAX_ORDER_WAIT_TIME = 60000;

    /**
     * The issuer of the chains of Let's Encrypt, whose root certificate is appended to them.
     */
    private static final X500Principal ISRG_ROOT_X1_SUBJECT = new X500Principal("CN=ISRG Root X1, O=Internet Security Research Group, C=US");
    /**
     * Written in hex (radix 16) and compared against each chain certificate's serial number.
     */
    private static final BigInteger SERIAL_NUMBER_OF_EXPIRED_ISRG_ROOT_X1_CERTIFICATE = new BigInteger("4001772137d4e942b8ee76aa3c640ab7", 16);
    /**
     * A PEM body without BEGIN/END markers. Every line, the last included, ends in "\n".
     */
    private static final String CURRENT_ISRG_ROOT_X1_CERTIFICATE = ""
            + "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n"
            + "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n"
            + "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n"
            + "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n"
            + "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n"
            + "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n"
            + "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n"
            + "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n"
            + "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n"
            + "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n"
            + "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n"
            + "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n"
            + "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n"
            + "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n"
            + "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n"
            + "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n"
            + "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n"
            + "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n"
            + "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n"
            + "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n"
            + "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n"
            + "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n"
            + "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n"
            + "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n"
            + "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n"
            + "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n"
            + "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n"
            + "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n"
            + "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n"
            + "";

    static {
        // Staging or production is chosen once, when the class loads. Both branches set both
        // static fields, so neither is ever left null.
        if(DevelopmentUtilLib.isDevelopmentEnvironment()) {
            System.err.println("===============================================");
            System.err.println("ACME Uses Let's Encrypt v02 Staging Environment");
            System.err.println("===============================================");
            LETS_ENCRYPT_URL = "acme://letsencrypt.org/staging";
            // This maps an account URL with an older host name to the v02 form, e.g. host
            // "acme-staging.x" with path "/reg/7" becomes "acme-staging-v02.x" with "/acct/7".
            // replace() acts on every match in the whole string, not only the host. Other hosts
            // pass through unchanged.
            USER_LOCATION_MODIFIER_FOR_ACME_V02 = (URI userLocation) -> {
                if (userLocation.getHost().startsWith("acme-staging.")) {
                    try {
                        return new URI(userLocation.toString()
                                .replace("staging.", "staging-v02.")
                                .replace("/reg/", "/acct/"));
                    } catch (URISyntaxException e) {
                        // An Error is not a checked exception, so it leaves the constructor
                        // unwrapped. The rewrite runs outside the constructor's try block.
                        throw new Error(e);
                    }
                }
                return userLocation;
            };
        } else {
            LETS_ENCRYPT_URL = "acme://letsencrypt.org";
            USER_LOCATION_MODIFIER_FOR_ACME_V02 = (URI userLocation) -> {
                // replace("v01", "v02") changes every "v01" anywhere in the URL, path included,
                // not only the host prefix.
                if (userLocation.getHost().startsWith("acme-v01")) {
                    try {
                        return new URI(userLocation.toString()
                                .replace("v01", "v02")
                                .replace("/reg/", "/acct/"));
                    } catch (URISyntaxException e) {
                        throw new Error(e);
                    }
                }
                return userLocation;
            };
        }
        // The ACME server is Let's Encrypt unless a setting names another one (a directory URL, e.g. of a test
        // server on this machine: -Dacme.serverURL=https://localhost:14000/dir)
        LETS_ENCRYPT_URL = System.getProperty("acme.serverURL", LETS_ENCRYPT_URL);
    }

    /**
     * Constructor
     *
     * @param keyPair
     * 		the key-pair to use for the ACME client
     * @param mailTo
     * 		the mail address to register for Let's Encrypt
     *
     * @throws InternalServerException
     * 		generic exception if there was a problem
     */
    public AcmeHandler(KeyPair keyPair, String mailTo) throws InternalServerException {
        try {
            mSession = new Session(LETS_ENCRYPT_URL);                   // Create a session for Let's Encrypt.
            // Terms-of-service agreement is sent with the contact, and the key pair identifies the
            // account to the server.
            mLogin = new AccountBuilder()
                    .addContact("mailto:" + mailTo)
                    .agreeToTermsOfService()
                    .useKeyPair(keyPair)
                    .createLogin(mSession);
            mAccount = mLogin.getAccount();                             // Get the Account.
        } catch (AcmeException e) {
            throw new InternalServerException("Error creating AcmeHandler", e);
        } catch (AcmeProtocolException e) {
            throw handleAcmeProtocolException("Error creating AcmeHandler", e);
        }
    }

    /**
     * Constructor
     *
     * @param keyPair
     * 		the key-pair to use for the ACME client
     * @param userLocation
     * 		the userLocation (URL) associated with the registration
     *
     * @throws InternalServerException
     * 		generic exception if there was a problem
     */
    public AcmeHandler(KeyPair keyPair, URI userLocation) throws InternalServerException {
        // The rewrite runs before login so that stored URLs in the older form still reach the v02
        // account. A null userLocation fails here in getHost().
        userLocation = USER_LOCATION_MODIFIER_FOR_ACME_V02.apply(userLocation);
        try {
            mSession = new Session(LETS_ENCRYPT_URL);                   // Create a session for Let's Encrypt.
            // The key pair must be the one the account at userLocation was registered with.
            mLogin = mSession.login(userLocation.toURL(), keyPair); // Log into an existing account
            mAccount = mLogin.getAccount();                             // Get the Account.
        } catch (AcmeProtocolException e) {
            throw handleAcmeProtocolException("Error creating AcmeHandler", e);
        } catch (MalformedURLException e) {
            throw new InternalServerException("Error creating AcmeHandler", e);
        }
    }

    /**
     * Returns the status of the current registration. If no registration exists, {@code null} is returned indicating
     * the client has not been registered.
     *
     * @return {@code Status.VALID} - registered <br /> {@code Status.DEACTIVATED} - unregistered <br />
     * {@code null} - no registration found at server
     */
    public Status getRegistrationStatus() {
        try {
            // getStatus can reach the server, so an account removed there shows up as an exception
            // here, not as a status.
            return mAccount == null ? null : mAccount.getStatus();
        } catch (AcmeProtocolException e) {
            /*
             * An unauthorized cause is taken to mean the account has been deactivated
             */
            if (e.getCause() instanceof AcmeUnauthorizedException) {
                return Status.DEACTIVATED;
            }
            // Protocol errors other than unauthorized are rethrown unchanged, not wrapped.
            throw e;
        }
    }

    /**
     * Removes (un-registers) the specified key pair registration with the ACME (using only the key pair).
     *
     * @throws AcmeClientHandlingException
     * 		declared for callers; not thrown by this implementation
     * @throws InternalServerException
     * 		generic exception if there was a problem
     */
    public void unregister() throws AcmeClientHandlingException, InternalServerException {
        try {
            mAccount.deactivate();
        } catch (AcmeUnauthorizedException e) {
            // The expected exception when a user was already unregistered
        } catch (AcmeException e) {
            /*
             * A response of HTTP 202 surfaces as an exception but is not treated as a failure
             */
            if (!e.getMessage().contains("HTTP 202")) {
                // Only an AcmeException whose message contains "HTTP 202" counts as success. Any
                // other message fails the call.
                throw new InternalServerException("Error deactivating ACME account", e);
            }
        } catch (AcmeProtocolException e) {
            throw handleAcmeProtocolException("Error deactivating ACME account", e);
        }
    }

    /**
     * Call to get the user location (account URL) for this instance
     *
     * @return a URI with the account URL
     * @throws InternalServerException
     * 		generic exception if there was a problem
     */
    public URI getUserLocation() throws InternalServerException {
        try {
            return mAccount.getLocation().toURI();
        } catch (URISyntaxException e) {
            throw new InternalServerException("Error getting userLocation", e);
        }
    }

    /**
     * Retrieves the key pair used by this account
     *
     * @return account key pair
     */
    public KeyPair getUserKeyPair() {
        return mLogin.getKeyPair();
    }

    /**
     * Returns the account contact address on the registered account
     *
     * @throws InternalServerException
     * 		generic exception if there was a problem
     */
    public String getContactAddress() throws InternalServerException {
        try {
            return mAccount.getContacts().get(0).getRawSchemeSpecificPart();
        } catch (AcmeProtocolException e) {
            throw new InternalServerException("Error getting ACME contact address", e);
        }
    }

    /**
     * Sets the account contact address on the registered account
     *
     * @param contactAddress
     * 		the new contact address to set
     *
     * @throws InternalServerException
     * 		generic exception if there was a problem
     */
    public void setContactAddress(String contactAddress) throws InternalServerException {
        try {
            Account.EditableAccount ea = mAccount.modify();
            // Clearing first makes the new address replace all existing contacts instead of adding
            // one. commit() sends the change.
            ea.getContacts().clear();
            ea.addContact("mailto:" + contactAddress).commit();
        } catch (AcmeException e) {
            throw new InternalServerException("Error while setting ACME contact address", e);
        } catch (AcmeProtocolException e) {
            throw handleAcmeProtocolException("Error while setting ACME contact address", e);
        }
    }

    /**
     * Requests the necessary information to ask user to accept the ACME terms-of-service
     *
     * @return a URI to request that the user accept the terms-of-service
     *
     * @throws InternalServerException
     * 		generic exception if there was a problem
     */
    public URI getAgreementURI() throws InternalServerException {
        try {
            return mSession.getMetadata().getTermsOfService();
        } catch (AcmeException e) {
            throw new InternalServerException("Error getting ACME agreement URI", e);
        } catch (AcmeProtocolException e) {
            throw handleAcmeProtocolException("Error getting ACME agreement URI", e);
        }
    }

    /**
     * Pre-process certificate request by generating the CSR to be used in the actual ACME method
     * {@code requestCertificate()}. This method is also responsible for creating the key-pair on the local machine so
     * the certificate can be imported directly for use after it is returned from the ACME server.
     *
     * @param certificateInfo
     * 		the initialized certificate info container from which to extract values used in the certificate
     * @param numberOfBits
     * 		the number of bits to use for the key-pair
     * @param keyTool
     * 		the {@code KeyTool} instance to use for creating and storing the key-pair and certificate
     *
     * @return the CSR answer from {@code keyTool.getCSR()}
     *
     * @throws InternalServerException
     * 		something else happened
     */
    public byte[] generateKeyPairAndCSR(
        ZCertificateInfo certificateInfo,
        int numberOfBits,
        KeyTool keyTool)
        throws InternalServerException
    {
        try {
            // The key pair is created and stored under the alias before the CSR is built, because
            // getCSR uses the key at that alias. The host names appear only in the CSR: each of them, the main one
            // too, as a subject alternative name, which an ACME server may require of every name of the order.
            keyTool.createKeyPair(
                certificateInfo.mAlias,
                certificateInfo.mMainHostName,
                certificateInfo.mOrganizationalUnit,
                certificateInfo.mOrganization,
                certificateInfo.mCity,
                certificateInfo.mState,
                certificateInfo.mCountry,
                numberOfBits);
            return keyTool.getCSR(certificateInfo.mAlias, Arrays.asList(certificateInfo.getDomainsAsArray()));
        } catch (IOException | KeyTool.KeyToolException e) {
            throw new InternalServerException("Unable to generated key pair or CSR", e);
        }
    }

    /**
     * Requests a certificate for the set of domains.
     *
     * @param csr
     * 		the CSR used to request the certificate
     * @param certificateInfo
     * 		the {@code ZCertificateInfo} instance used for ACME requests
     * @param keyTool
     * 		the {@code KeyTool} instance to use for key-pair/certificate/csr management
     *
     * @return the certificate (inner certificate only, no chain) that was returned from the ACME server
     *
     * @throws InternalServerException
     * 		something unexpected happened
     * @throws AcmeClientHandlingException
     * 		the client didn't know how to handle the ACME server communication; see exception for cause
     */
    public X509Certificate requestCertificate(
        byte[] csr,
        ZCertificateInfo certificateInfo,
        KeyTool keyTool)
        throws InternalServerException, AcmeClientHandlingException
    {
        Certificate certificate;
        try {
            String[] domains = certificateInfo.getDomainsAsArray();

            // Order the certificate. A certificate order contains the requested
            // domains, and is filled with the required authorizations.
            Order order = mAccount.newOrder().domains(domains).create();

            // Perform all required authorizations.
            for (Authorization auth : order.getAuthorizations()) {
                // An authorization that is already valid needs no challenge and is skipped.
                if (auth.getStatus() == Status.VALID) {
                    continue;
                }

                Http01Challenge challenge = auth.findChallenge(Http01Challenge.TYPE);
                // Only HTTP-01 is handled. One authorization without it aborts the whole order
                // before the CSR is sent.
                if (challenge == null) {
                    throw new InternalServerException("Error requesting certificate, " + Http01Challenge.TYPE + " challenge not offered");
                }

                // Try-with-resources closes the handler whether waitForComplete returns or throws.
                try (ChallengeHandler handler = new ChallengeHandler(challenge)) {
                    // Wait for the certificate to be checked
                    handler.waitForComplete();
                }

            }

            // Execute the order.
            order.execute(csr);

            // PENDING after execute means some authorization is still open, so the CSR was not
            // taken. Polling would not change that.
            if (order.getStatus() == Status.PENDING) {
                throw new InternalServerException("ACME order with status PENDING - not all authorizations completed?");
            }

            // The deadline is an absolute wall-clock time, checked before each update, so a slow
            // server response also counts against the 60 seconds.
            long timeout = System.currentTimeMillis() + MAX_ORDER_WAIT_TIME;
            while (true) {
                if (System.currentTimeMillis() > timeout) {
                    throw new InternalServerException("ACME order timed out");
                }

                // This is reset on every pass, so a hint from an earlier poll is never reused.
                // Null means the server gave no hint.
                Long retryAfter = null;
                try {
                    order.update();

                    if (order.getStatus() == Status.VALID) {
                        break;
                    }

                    if (order.getStatus() == Status.INVALID) {
                        throw new InternalServerException("Unable to complete ACME order, final status is " + order.getStatus() + "; Result was:\r\n" + order.getJSON());
                    }

                } catch (AcmeRetryAfterException e) {
                    retryAfter = e.getRetryAfter().toEpochMilli();
                    // A Retry-After later than the deadline fails at once, since waiting for it
                    // would overrun the limit anyway.
                    if (retryAfter > timeout) {
                        throw new InternalServerException("ACME order timed out, was asked to wait until after " + e.getRetryAfter());
                    }
                }

                try {
                    // Wait a few seconds if no retry time was given, otherwise until the requested time
                    Thread.sleep(retryAfter == null ? ORDER_WAIT_TIME : Math.max(0L, retryAfter - System.currentTimeMillis()));
                } catch (InterruptedException ex) {
                    throw new InternalServerException("Interrupted while waiting for ACME order");
                }
            }

            // Get the certificate
            certificate = order.getCertificate();

            // This is checked only when assertions are enabled, so a null is not caught here in
            // normal runs.
            assert certificate != null : "Certificate should not be null if order.getStatus() == Status.VALID";
        } catch (AcmeException e) {
            throw new InternalServerException("Error requesting certificate", e);
        } catch (AcmeProtocolException e) {
            throw handleAcmeProtocolException("Error requesting certificate", e);
        }

        StringBuilder pem = new StringBuilder();
        X509Certificate last = null;
        try {
            for (X509Certificate cert : certificate.getCertificateChain()) {
                // The chain from the server can still hold the root with this serial. It is
                // dropped here, and the replacement root is appended after the loop so it ends up
                // last in the stored chain.
                if (SERIAL_NUMBER_OF_EXPIRED_ISRG_ROOT_X1_CERTIFICATE.equals(cert.getSerialNumber())) {
                    // Skip over the old, expired root certificate.
                    continue;
                }

                pem.append("-----BEGIN CERTIFICATE-----\r\n");
                // The MIME encoder breaks lines at 76 characters with CRLF but adds none at the
                // end, so one is appended before the end marker.
                pem.append(new String(Base64.getMimeEncoder().encode(cert.getEncoded()), StandardCharsets.US_ASCII))
                   .append("\r\n");
                pem.append("-----END CERTIFICATE-----\r\n");
                pem.append("\r\n");
                last = cert;
            }
            // Append the current ISRG Root X1 certificate to the stored chain, where it issued the chain's last
            // certificate (a chain of another CA would no longer be valid with it).
            if (last != null && ISRG_ROOT_X1_SUBJECT.equals(last.getIssuerX500Principal())) {
                pem.append("-----BEGIN CERTIFICATE-----\r\n");
                // The constant already holds base64 lines ending in "\n" and is inserted as-is between
                // the markers.
                pem.append(CURRENT_ISRG_ROOT_X1_CERTIFICATE).append("\r\n");
                pem.append("-----END CERTIFICATE-----\r\n");
            }
        } catch (CertificateEncodingException e) {
            throw new InternalServerException("Error encoding certificate", e);
        }

        try {
            keyTool.importCertificate(pem.toString(), certificateInfo.mAlias);
            // The keystore gets the full PEM chain, but the caller gets only the end-entity
            // certificate.
            return certificate.getCertificate();
        } catch (IOException | KeyTool.KeyToolException e) {
            throw new InternalServerException("Error importing certificate into keystore", e);
        }
    }

    /**
     * Revokes the certificate specified by {@code certificate}.
     *
     * @param certificate
     * 		the certificate the revoke
     *
     * @throws InternalServerException
     * 		generic exception if there was a problem
     */
    public void revokeCertificate(X509Certificate certificate) throws InternalServerException {
        try {
            // Revocation is authorised with the account login, not the certificate's own key.
            Certificate.revoke(mLogin, certificate, RevocationReason.UNSPECIFIED);
        } catch (AcmeException e) {
            throw new InternalServerException("Error revoking certificate", e);
        } catch (AcmeProtocolException e) {
            throw handleAcmeProtocolException("Error revoking certificate", e);
        }
    }

    /**
     * This returns rather than throws, so callers write "throw handleAcmeProtocolException(...)"
     * and the compiler sees the branch end.
     */
    public static InternalServerException handleAcmeProtocolException(String prefix, AcmeProtocolException ex) {
        // This is an exact message match. Any other wording falls through to the plain wrapper.
        if ("Server did not provide a nonce".equals(ex.getMessage())) {
            return new InternalServerException(prefix + " Possible reason may be that Let's Encrypt service is (temporarily) unavailable. See <https://letsencrypt.status.io/>.", ex);
        }
        return new InternalServerException(prefix, ex);
    }

    /**
     * Carries the final status and the server's failure text separately, so callers can read them
     * without parsing the message.
     */
    public static class AcmeClientHandlingException extends Exception {

        public final String mStatus;
        public final String mFailureMessage;

        public AcmeClientHandlingException(String status, String failureMessage) {
            super("Unable to complete ACME challenge, final status is " + status + "; Result was:\r\n" + failureMessage);

            mStatus = status;
            mFailureMessage = failureMessage;
        }

    }

}
