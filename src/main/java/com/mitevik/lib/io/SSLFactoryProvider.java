package com.mitevik.lib.io;

import com.mitevik.lib.util.MitevikProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Builds one TLS context from a keystore named in a properties file and hands out socket factories
 * from it. All fields are transient, so serialization carries none of this state.
 */
public class SSLFactoryProvider implements Serializable {
  
  private transient String mAllowedSSLClients;
  private transient SSLServerSocketFactory mSSLServerSocketFactory;
  private transient SSLSocketFactory mSSLSocketFactory;
  private transient SSLContext mSSLContext;
  
  private transient String mLocalHostName;
  
  private static SSLFactoryProvider sSSLFactoryProvider;
  
  public static final String CONFIG_ENTRY_ALLOWED_SSL_CLIENTS = "SSLAllowedClients";
  public static final String CONFIG_ENTRY_KEYSTORE_PATH = "SSLKeystorePath";
  public static final String CONFIG_ENTRY_KEYSTORE_PASSWORD = "SSLKeystorePassword";
  
  /**
   * Only the first call builds the provider. Later calls return that instance and ignore their
   * arguments, so a different config file has no effect afterwards.
   */
  public static SSLFactoryProvider createSSLFactoryProvider(String pConfigFilename, String pLocalHostName) throws SSLFactoryException {
    if (sSSLFactoryProvider == null) {
      sSSLFactoryProvider = new SSLFactoryProvider(pConfigFilename, pLocalHostName);
    }
    return sSSLFactoryProvider;
  }
  
  /**
   * Liefert die einzige Instanz der SSLFactoryProvider-Klasse zurück. 
   * Der SSLFactoryProvider muss bereits über createSSLFactoryProvider() erzeugt worden sein, ansonsten kommt es zu einem assert!
   */
  public static SSLFactoryProvider getInstance() {
    // The assert fires only with assertions enabled. Without them this returns null until the
    // first create call.
    assert (sSSLFactoryProvider != null) : "createSSLFactoryProvider must be called first";
    
    return sSSLFactoryProvider;
  }
 
  private SSLFactoryProvider(String pConfigFilename, String pLocalHostName) throws SSLFactoryException {
    // Localhostname Parameter in den SSLFactoryProvider legen
    mLocalHostName = pLocalHostName;
    
    // falls kein Localhostname als Parameter mitgegeben wurde, wird der Localhostname jetzt einmalig ermittelt.
    if (mLocalHostName == null) {
      try {
        // A null host name is resolved once, here, to the canonical name of this machine. An
        // unresolvable host ends construction with an Error.
        mLocalHostName = InetAddress.getLocalHost().getCanonicalHostName();
      }
      catch (UnknownHostException e) {
        throw new Error();
      }
    }
    
    MitevikProperties lProperties = new MitevikProperties(pConfigFilename);
    // All three entries are required. A missing one fails before the keystore file is touched.
    mAllowedSSLClients = lProperties.getIniString(CONFIG_ENTRY_ALLOWED_SSL_CLIENTS, null);
    String oKeystorePath = lProperties.getIniString(CONFIG_ENTRY_KEYSTORE_PATH, null);
    String oKeystorePassword = lProperties.getIniString(CONFIG_ENTRY_KEYSTORE_PASSWORD, null);
    
    // Config Einträge werden auf null Checks gecheckt
    if (mAllowedSSLClients == null) {
      throw new SSLFactoryException("Allowed clients missing");
    }
    if (oKeystorePath == null) {
      throw new SSLFactoryException("Keystore path missing");
    }
    if (oKeystorePassword == null) {
      throw new SSLFactoryException("Keystore password missing");
    }
    
    // Allowed Clients werden auf leeren String gecheckt
    mAllowedSSLClients = mAllowedSSLClients.trim();
    // A value made only of whitespace counts as missing.
    if (mAllowedSSLClients.isEmpty()) {
      throw new SSLFactoryException("Allowed clients empty");
    }
    
    // Char-Array mit Password erzeugen
    char[] lKeystorePassword = oKeystorePassword.trim().toCharArray();
    
    try {
      // The password was trimmed, so leading or trailing spaces in the config never reach the
      // keystore.
      mSSLContext = SSLContext.getInstance("TLS");
      KeyManagerFactory lKeyManagers;
      lKeyManagers = KeyManagerFactory.getInstance("SunX509");
      KeyStore lKeyStore = KeyStore.getInstance("JKS");
      try (FileInputStream lKeystoreStream = new FileInputStream(oKeystorePath.trim())) {
        lKeyStore.load(lKeystoreStream, lKeystorePassword);
      }
      // The keystore password also unlocks the keys. A key stored under another password fails
      // with UnrecoverableKeyException.
      lKeyManagers.init(lKeyStore, lKeystorePassword);
      // Null trust managers and a null random source let the platform defaults apply.
      mSSLContext.init(lKeyManagers.getKeyManagers(), null, null);
    }
    catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | KeyManagementException | UnrecoverableKeyException e) {
      // Every setup failure reaches callers as this one checked type, with the original as cause.
      throw new SSLFactoryException(e);
    }
  }

  /**
   * Liefert die Liste der Hostnames zurück, die eine SSL Verbindung zu diesem Rechner erstellen dürfen.
   * @return Liste aller erlaubten Hosts.
   */
  public String getAllowedSSLClients() {
    return mAllowedSSLClients;
  }

  /**
   * Liefert den Hostname des Rechners zurück, auf dem der SSLFactoryProvider gestartet wurde.
   * @return Hostname des Rechners
   */
  public String getLocalHostName() {
    return mLocalHostName;
  }

  
  /**
   * SSLServerSocketFactory liefern, mit deren Hilfe ein gesicherter ServerSocket
   * erzeugt werden kann.
   * @return SSLServerSocketFactory des Providers.
   */
  public SSLServerSocketFactory getSSLServerSocketFactory() {
  // Created on first use and cached, so later calls return the same factory.
  if (mSSLServerSocketFactory == null) {
    mSSLServerSocketFactory = mSSLContext.getServerSocketFactory();
  }
  return mSSLServerSocketFactory;
}

 
  /**
   * SSLSocketFactory liefern, mit deren Hilfe ein gesicherter Socket
   * erzeugt werden kann.
   * @return SSLSocketFactory des Providers.
   */
  public SSLSocketFactory getSSLSocketFactory() {
    // Cached like the server factory.
    if (mSSLSocketFactory == null) {
      mSSLSocketFactory = mSSLContext.getSocketFactory();
    }
    return mSSLSocketFactory;
  }
  
 
  public static class SSLFactoryException extends Exception {
    
    /**
     * Exception um Fehler in der Konstruktion des SSLFactoryProvider aufzudecken
     * @param pMessage
     */
    public SSLFactoryException(String pMessage) {
      super(pMessage);
    }
    
    /**
     * Exception um Fehler in der Konstruktion des SSLFactoryProvider aufzudecken
     * @param pCause
     */
    public SSLFactoryException(Exception pCause) {
      super(pCause);
    }
  }
}
