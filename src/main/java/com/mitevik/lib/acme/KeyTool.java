/*
 * Runs keytool commands in-process against one keystore file and password; each public method
 * builds an argument list and hands it to runCommand, which turns keytool failures into
 * KeyToolException. Commands that exchange files (CSR, import, export) go through a
 * SelfDeletingTempFile that is removed when the try block ends. getCSR and importCertificate act
 * on an alias whose key pair createKeyPair generated, and the methods that change the keystore
 * first assert the gatekeeper check.
 */
package com.mitevik.lib.acme;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.SelfDeletingTempFile;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.NoSysExitSecurityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import sun.security.tools.keytool.Main;

/**
 * Wrapper for Java's KeyTool. Invokes the KeyTool's main method in-process.
 */
public class KeyTool {

    private final File mKeystoreFile;
    private final String mKeystorePassword;
    /**
     * May be null, in which case the asserted check in the mutating methods is skipped.
     */
    private final GatekeeperChecker mGatekeeperChecker;

    /**
     * A path that does not exist yet is accepted; only an existing path that is not a regular file
     * is rejected.
     */
    public KeyTool(String keystoreFile, String keystorePassword, GatekeeperChecker gatekeeperChecker) throws IOException {
        mKeystoreFile = new File(keystoreFile);
        if (mKeystoreFile.exists() && !mKeystoreFile.isFile()) {
            throw new IOException("keystoreFile points to directory");
        }
        mKeystorePassword = keystorePassword;
        mGatekeeperChecker = gatekeeperChecker;
    }

    public boolean existsKeystore() {
        return mKeystoreFile.exists();
    }

    public boolean checkKeystorePassword() {
        if (existsKeystore()) {
            try {
                // Listing succeeds only if the password opens the file, so a wrong password and an
                // unreadable file both yield false.
                runCommand("-list", "-keystore", mKeystoreFile.getAbsolutePath(), "-storepass", mKeystorePassword);
                return true;
            }
            catch (KeyToolException e) {
                // invalid password or corrupt file
                return false;
            }
        }
        else {
            return true; // will be automatically created when first certificate is added
        }
    }

    public void createKeyPair(
            String alias, String mainHostName,
            String organizationalUnit, String organization,
            String city, String state, String country,
            int validityDays) throws KeyToolException
    {
        // The check is evaluated only when assertions are enabled.
        assert mGatekeeperChecker == null || mGatekeeperChecker.check();
        // The key password equals the store password, and every DN field is escaped by quoteDN,
        // e.g. organization "Acme, Inc" becomes "O=Acme\, Inc".
        runCommand(
                "-genkeypair",
                "-alias", alias,
                "-keyalg", "RSA",
                "-keysize", "2048",
                "-keypass", mKeystorePassword,
                "-dname",
                        "CN=" + quoteDN(
                                mainHostName) + ",OU=" + quoteDN(organizationalUnit) + ",O=" + quoteDN(organization) + ",L=" + quoteDN(city) + ",ST=" + quoteDN(state) + ",C="
                                + quoteDN(country),
                "-validity", String.valueOf(validityDays),
                "-keystore", mKeystoreFile.getAbsolutePath(),
                "-storepass", mKeystorePassword);
    }

    /**
     * Returns the DER bytes of a certificate request for the alias's key; the main host name
     * appears only in the key's CN, not in the SAN list.
     */
    public byte[] getCSR(String alias, List<String> additionalHosts) throws IOException, KeyToolException {
        try (SelfDeletingTempFile tempFile = new SelfDeletingTempFile("acme-csr", null)) {
            if (additionalHosts == null || additionalHosts.isEmpty()) {
                runCommand(
                        "-certreq",
                        "-alias", alias,
                        "-file", tempFile.getAbsolutePath(),
                        "-keystore", mKeystoreFile.getAbsolutePath(),
                        "-storepass", mKeystorePassword);
            }
            else {
                // Each extra host becomes a DNS SAN entry, e.g. ["a.example", "b.example"] gives
                // "san=dns:a.example,dns:b.example".
                runCommand(
                        "-certreq",
                        "-alias", alias,
                        "-file", tempFile.getAbsolutePath(),
                        "-keystore", mKeystoreFile.getAbsolutePath(),
                        "-storepass", mKeystorePassword,
                        "-ext",
                        "san="
                                +
                                additionalHosts
                                        .stream()
                                        .map(h -> "dns:" + h)
                                        .collect(Collectors.joining(",")));
            }

            String csrString = IOUtil.readStringData(tempFile, "ASCII");
            // Drops the first line, the PEM BEGIN header.
            csrString = csrString.substring(csrString.indexOf('\n') + 1);
            // Cuts at the first '-', where the END line starts; standard Base64 text has no '-',
            // so only the body remains.
            csrString = csrString.substring(0, csrString.indexOf('-'));
            // The MIME decoder skips the line breaks left inside the body.
            return Base64.getMimeDecoder().decode(csrString);
        }
    }

    public void importCertificate(String certificate, String alias) throws IOException, KeyToolException {
        assert mGatekeeperChecker == null || mGatekeeperChecker.check();
        try (SelfDeletingTempFile tempFile = new SelfDeletingTempFile("acme-cert", null)) {
            // The certificate text is written as ASCII, so it is expected in PEM form.
            IOUtil.writeStringData(tempFile, certificate, "ASCII");

            // System.in is shared by the whole process, so it is put back in the finally block
            // even when the import fails.
            InputStream oldIn = System.in;
            try {
                // replace stdin so that a prompt about the certificate not being trusted fails instead of blocking
                System.setIn(new InputStream() {
                    @Override
                    public int read() {
                        throw new RuntimeException("Imported certificate not trusted, trust chain could not be established");
                    }
                });

                runCommand(
                        "-importcert",
                        "-alias", alias,
                        "-file", tempFile.getAbsolutePath(),
                        "-trustcacerts",
                        "-keystore", mKeystoreFile.getAbsolutePath(),
                        "-storepass", mKeystorePassword);
            }
            finally {
                System.setIn(oldIn);
            }
        }
    }

    /**
     * Returns false on any keytool failure, so a wrong password or a missing keystore also reads
     * as "no such certificate".
     */
    public boolean existsCertificate(String alias) {
        try {
            runCommand(
                    "-list",
                    "-alias", alias,
                    "-keystore", mKeystoreFile.getAbsolutePath(),
                    "-storepass", mKeystorePassword);
            return true;
        }
        catch (KeyToolException e) {
            return false;
        }
    }

    public X509Certificate getCertificate(String alias) throws IOException, KeyToolException, CertificateException {
        try (SelfDeletingTempFile tempFile = new SelfDeletingTempFile("acme-cert", null)) {
            runCommand(
                    "-exportcert",
                    "-alias", alias,
                    "-file", tempFile.getAbsolutePath(),
                    "-keystore", mKeystoreFile.getAbsolutePath(),
                    "-storepass", mKeystorePassword);

            // CertificateFactory parses the exported file into an X509Certificate.
            try (FileInputStream in = new FileInputStream(tempFile)) {
                CertificateFactory certGen = CertificateFactory.getInstance("X.509");
                return (X509Certificate) certGen.generateCertificate(in);
            }
        }
    }

    /**
     * Removes a certificate from the key store.
     *
     * @return Certificate that was removed, for backup
     */
    public X509Certificate deleteCertificate(String alias) throws KeyToolException, IOException, CertificateException {
        // Exporting first means a missing alias fails before anything is deleted.
        assert mGatekeeperChecker == null || mGatekeeperChecker.check();

        // get the certificate first to return it
        X509Certificate retVal = getCertificate(alias);

        // delete the certificate from the keystore
        runCommand(
                "-delete",
                "-alias", alias,
                "-keystore", mKeystoreFile.getAbsolutePath(),
                "-storepass", mKeystorePassword);

        return retVal;
    }

    /**
     * Renames a certificate in a key store.
     */
    public void renameCertificate(String oldAlias, String newAlias) throws KeyToolException, IOException, CertificateException {
        // Fails through keytool if oldAlias is missing or newAlias is already taken.
        assert mGatekeeperChecker == null || mGatekeeperChecker.check();

        // rename the certificate in the keystore
        runCommand(
                "-changealias",
                "-alias", oldAlias,
                "-destalias", newAlias,
                "-keystore", mKeystoreFile.getAbsolutePath(),
                "-storepass", mKeystorePassword);
    }

    /**
     * Runs the keytool main method with the given command line arguments.
     */
    private void runCommand(String... args) throws KeyToolException {
        // keytool's main reports an error with System.exit, which a NoSysExitSecurityManager turns into a
        // SecurityException carrying the exit code (code 0 counts as success); with -debug it throws the error
        // instead, so that a JVM without that manager does not end. Other checked exceptions become a
        // KeyToolException with no message or cause.
        try {
            // The copy leaves args untouched, e.g. {"-list", "-keystore", p} becomes {"-list",
            // "-keystore", p, "-debug"}.
            String[] debugArgs = Arrays.copyOf(args, args.length + 1);
            debugArgs[args.length] = "-debug";
            Main.main(debugArgs);
        }
        // a System.exit() call is turned into a SecurityException
        catch (SecurityException e) {
            // will throw an exception if there was
            // a System.exit error code request
            if (NoSysExitSecurityManager.checkForSystemExit(e) != 0) {
                // Only a nonzero exit code counts as failure.
                throw new KeyToolException();
            }
        }
        catch (RuntimeException e) {
            // A RuntimeException, such as the one thrown by importCertificate's replacement stdin,
            // propagates as is rather than becoming a KeyToolException.
            throw e;
        }
        catch (Exception e) {
            throw new KeyToolException();
        }
    }

    /**
     * Quote special characters in a distinguished name.
     */
    private String quoteDN(String value) {
        // Scans for the first special character; if there is none, the original string is returned
        // unchanged.
        int len = value.length();
        char ch;
        for (int i = 0; i < len; i++) {
            ch = value.charAt(i);
            switch (ch) {
            case ',':
            case '=':
            case '\r':
            case '+':
            case '<':
            case '>':
            case '#':
            case ';':
            case '\\':
            case '"':
            {
                StringBuilder sb = new StringBuilder();
                if (i > 0) {
                    // Characters before the first special one need no escaping and are copied as
                    // is.
                    sb.append(value, 0, i);
                }
                // From the first special character on, each character in the set gets a backslash,
                // e.g. "a+b,c" becomes "a\+b\,c".
                for (int j = i; j < len; j++) {
                    ch = value.charAt(j);
                    switch (ch) {
                    case ',':
                    case '=':
                    case '\r':
                    case '+':
                    case '<':
                    case '>':
                    case '#':
                    case ';':
                    case '\\':
                    case '"': {
                        // Falls through to default on purpose, so the character itself is appended
                        // after its backslash.
                        sb.append('\\');
                    }
                    default:
                        sb.append(ch);
                    }
                }
                value = sb.toString();

                return value;
            }
            default:
                break;
            }
        }
        return value;
    }

    /**
     * Carries no message or cause; callers learn only that keytool failed.
     */
    public static class KeyToolException extends Exception {
    }

    /**
     * Any lookup returns the key itself as its value; enumerating keys is not supported.
     */
    private static class DummyBundle extends ResourceBundle {

        @Override
        protected Object handleGetObject(String key) {
            return key;
        }

        @Override
        public Enumeration<String> getKeys() {
            throw new UnsupportedOperationException();
        }

    }

}
