package com.mitevik.lib.acme;

import com.mitevik.lib.io.RMINamedClientSocketFactory;
import com.mitevik.lib.io.RMINamedServerSocketFactory;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.servlet.TomcatStarter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Bootstrap;
import org.apache.catalina.startup.Catalina;
import org.apache.coyote.AbstractProtocol;
import org.apache.tomcat.util.net.AbstractEndpoint;

public class AcmeClientImpl extends UnicastRemoteObject implements AcmeClient{
	
	private final String mMasterRmiUrl;
	private AcmeClientGroup mClientGroup;
	private List<ZCertificateInfo> mCertificates = new Vector<ZCertificateInfo>();
	private final Map<String, ZCertificateStateInfo> mCertificateStates = Collections.synchronizedMap(new HashMap<String, ZCertificateStateInfo>());
	private final KeyTool mKeytool;
	private final SSLFactoryProvider mSSLFactoryProvider;
	private final Vector<EMailNotifyLogger> mLogger = new Vector<EMailNotifyLogger>();
	private final Catalina mCatalina;
	private final Field mFieldEndpoint;
	private final Gatekeeper mGatekeeper;
	
	private static AcmeClientImpl sSingleton;
    public static final String KEYSTORE_FILENAME = "acme.keystore";
    public static final String KEYSTORE_PASSWORD = "nopassword";
    
	/**
	 * Passed to CSR generation for every new or refreshed certificate.
	 */
	private static final int CERTIFICATE_VALIDITY_DAYS = 90;
	
    /**
     * 30 days in milliseconds: 2,592,000,000.
     */
    private static final long REFRESH_GRACE_PERIOD = 30L * 24L * 60L * 60L * 1000L;		// 30 days
    
    private static final Object THREAD_SYNC = new Object();
    
    /**
     * Placeholders: {0} certificate alias, {1} the names in the client group, {2} the addresses
     * from tomcat.ini.
     */
    private static final String TEXT_RESTART_REQUIRED_BECAUSE_OF_NEW_CERTIFICATE_SINGLE_ADDRESS = 
    		"ATTENTION: LISTSERV MAESTRO RESTART REQUIRED!\r\n\r\n" + 
    		"The certificate {0} that was just created was referenced in the tomcat.ini of the LISTSERV Maestro running {1}, but was not present in the internal " + 
    		"keystore during startup of that server. Because it was not present, it could not be used to secure the IP-address {2} with HTTPS.\r\n\r\n" + 
    		"!!! The IP-address {2} will therefore currently NOT RESPOND to HTTPS queries !!!\r\n\r\n" + 
    		"Now that LISTSERV Maestro has recreated the missing certificate as part of its startup procedure, the certificate is again present in the " + 
    		"internal keystore. However, the LISTSERV Maestro running {1} must be restarted for this to take affect, so that the address {2} is finally " + 
    		"secured with HTTPS.";
    
    private static final String TEXT_RESTART_REQUIRED_BECAUSE_OF_NEW_CERTIFICATE_MULTIPLE_ADDRESSES = 
    		"ATTENTION: LISTSERV MAESTRO RESTART REQUIRED!\r\n\r\n" + 
    		"The certificate {0} that was just created was referenced in the tomcat.ini of the LISTSERV Maestro running {1}, but was not present in the internal " + 
    		"keystore during startup of that server. Because it was not present, it could not be used to secure the IP-addresses {2} with HTTPS.\r\n\r\n" + 
    		"!!! The IP-addresses {2} will therefore currently NOT RESPOND to HTTPS queries !!!\r\n\r\n" + 
    		"Now that LISTSERV Maestro has recreated the missing certificate as part of its startup procedure, the certificate is again present in the " + 
    		"internal keystore. However, the LISTSERV Maestro running {1} must be restarted for this to take affect, so that the addresses {2} are finally " + 
    		"secured with HTTPS.";
    
    /**
     * Uses only {0} and {1}; there are no addresses to name.
     */
    private static final String TEXT_SUPERFLUOUS_CERTIFICATE_CREATED = 
    		"The certificate {0} that was just created was NOT referenced in the tomcat.ini of the LISTSERV Maestro running {1} at the time the server was started.\r\n\r\n" + 
    		"!!! This is possibly a configuration error !!!\r\n\r\n" + 
    		"If the certificate is actually supposed to be used to secure an IP-address with HTTPS, then a corresponding entry in the tomcat.ini of the " + 
    		"LISTSERV Maestro running {1} is missing. Please add this entry to the tomcat.ini and restart LISTSERV Maestro on that server.\r\n\r\n" +
    		"If the certificate is not supposed to be used, then it is recommended to remove it from the list of HTTPS certificates in the HUB.";
    
    private static final String TEXT_SUPERFLUOUS_CERTIFICATE_FOUND = 
    		"The certificate {0} that was found in the internal keystore was NOT referenced in the tomcat.ini of the LISTSERV Maestro running {1} at the time the server was started.\r\n\r\n" + 
    		"!!! This is possibly a configuration error !!!\r\n\r\n" + 
    		"If the certificate is actually supposed to be used to secure an IP-address with HTTPS, then a corresponding entry in the tomcat.ini of the " + 
    		"LISTSERV Maestro running {1} is missing. Please add this entry to the tomcat.ini and restart LISTSERV Maestro on that server.\r\n\r\n" +
    		"If the certificate is not supposed to be used, then it is recommended to remove it from the list of HTTPS certificates in the HUB.";
    
	public static void createClient(
			AcmeClientType clientType,
			String localRmiObjectName, 
			String localServerName, 
			int portToExport, 
			String masterRmiObjectName, 
			String masterServerName,
			SSLFactoryProvider sslFactoryProvider,
			EMailNotifyLogger logger,
			Gatekeeper gatekeeper) throws ZXObjectStoreException, ZXRemoteException 
	{
		// THREAD_SYNC serializes client creation, certificate list changes, retries, revocation
		// and scheduled refreshes, since all of them share the keystore and the state map.
		synchronized(THREAD_SYNC)
		{
			try {
				// Only the first call builds and exports the object; its port, socket factories
				// and gatekeeper stay in use. Later calls only add their logger and register their
				// client type with the master.
				if (sSingleton == null) {
					sSingleton = new AcmeClientImpl(
							localRmiObjectName, 
							portToExport, 
							"//" + masterServerName + "/" + masterRmiObjectName, 
							sslFactoryProvider,
							gatekeeper,
							new GatekeeperChecker(logger));
				}
				sSingleton.mLogger.add(logger);
				// Client URL has the form "//server:port/name", for example "//host1:4711/acme".
				sSingleton.register(clientType, "//" + localServerName + ":" + portToExport + "/" + localRmiObjectName);
				logger.log("AcmeClient for " + clientType + " registered at AcmeMaster");
				
			} catch (RemoteException e) {
				throw new ZXRemoteException(e);
			}
		}
	}

	protected AcmeClientImpl(
			String localRmiObjectName,
			int portToExport,
			String masterRmiUrl, 
			SSLFactoryProvider sslFactoryProvider,
			Gatekeeper gatekeeper,
			GatekeeperChecker gkChecker) throws RemoteException, ZXObjectStoreException, ZXRemoteException 
	{
		// RMI sockets are named after the local object; SSL is used exactly when an SSL factory
		// provider is given.
		super(
				portToExport, 
				new RMINamedClientSocketFactory(localRmiObjectName, sslFactoryProvider != null), 
				new RMINamedServerSocketFactory(localRmiObjectName, sslFactoryProvider != null));
		mMasterRmiUrl = masterRmiUrl;
		mSSLFactoryProvider = sslFactoryProvider;
		
        try {
			mKeytool = new KeyTool(getKeystorePath(), KEYSTORE_PASSWORD, gkChecker);
			mGatekeeper = gatekeeper;
			
	   		// Tomcat keeps the running Catalina instance only in private fields of Bootstrap, so
	   		// it is read by reflection. The static "daemon" field is read with a null target. This
	   		// only works when Tomcat was started through Bootstrap.
	   		Field fieldDaemon = Bootstrap.class.getDeclaredField("daemon");
			fieldDaemon.setAccessible(true);
			Bootstrap daemon = (Bootstrap)fieldDaemon.get(null);

			Field fieldCatalinaDaemon = Bootstrap.class.getDeclaredField("catalinaDaemon");
			fieldCatalinaDaemon.setAccessible(true);
			mCatalina = (Catalina)fieldCatalinaDaemon.get(daemon);
			
			// The connector endpoint, which holds the key alias and bound address, is private in
			// AbstractProtocol. The Field is resolved once here and reused for every connector
			// when a certificate is refreshed.
			mFieldEndpoint = AbstractProtocol.class.getDeclaredField("endpoint");
			mFieldEndpoint.setAccessible(true);
				
		} catch (NoSuchFieldException | IllegalAccessException e1) {
			// A missing field or denied access means the Tomcat internals do not match what this
			// class expects, so construction fails hard.
			throw new Error(e1);
		} catch (IOException e) {
			throw new ZXObjectStoreException(e);
		}
		
		// Must run before any refresh task is added in setCertificateList.
		TaskPerformerThread.init();
		
		try {			
			// We register this AcmeClient as an RMI object, so that other components can find it later if needed.
			// Note that we cannot use the java.rmi.Naming class for accessing the registry here, because the registry is loaded with 
			// SSL sockets and the Naming class (deliberately) does not provide a way to load sockets in SSL mode.
			NetUtil.createLocalRMIRegistryWithNamedSockets(portToExport, sslFactoryProvider).bind(localRmiObjectName, this);
		} catch (AlreadyBoundException e) {
			// This should not occur because the method createClient makes sure that multiple calls lead to only one object.
			throw new ZXRemoteException(e);
		}
	}
	
	private void register(AcmeClientType clientType, String clientUrl) throws ZXRemoteException, ZXObjectStoreException
	{
		// Each client type is expected to register only once, so combining it must change the
		// group.
		assert AcmeClientGroup.getCombinedGroup(mClientGroup, clientType) != mClientGroup;
		
		mClientGroup =  AcmeClientGroup.getCombinedGroup(mClientGroup, clientType);
		
		try {
			
			// Note that we cannot use the java.rmi.Naming class for accessing the registry here, because the registry 
			// is loaded with SSL sockets and the Naming class (deliberately) does not provide a way to load sockets in SSL mode.
			AcmeMaster master = (AcmeMaster)NetUtil.lookupRMIObjectWithNamedSockets(mMasterRmiUrl, mSSLFactoryProvider);
			master.registerClient(mClientGroup, clientUrl);
			
		} catch (NotBoundException e) {
			// Die Exception tritt auf, wenn kein Objekt am Rmi Service-Namen gebunden ist. 
			// Das *sollte* nie passieren - die Exception wird als Remote-Exception geworfen
			throw new ZXRemoteException(e);
		} catch (RemoteException | MalformedURLException e) {
			throw new ZXRemoteException(e);
		}
	}
	
	@Override
	public void setCertificateList(List<ZCertificateInfo> newCertificates, KeyPair userKeyPair, URI userLocation) 
	{
		// Returns at once. The ACME work runs on its own thread, which waits for THREAD_SYNC.
		new Thread("AcmeClient-setCertificates") {
			public void run() {
				synchronized(THREAD_SYNC)
				{
					// Replaces mCertificates with the new list and resets every state to PENDING,
					// so the loop below walks the new list. The returned handler is null when
					// nothing was removed; it is then created on first need and shared for all new
					// certificates.
					AcmeHandler acmeHandler = cleanupExistingCertificates(newCertificates, userKeyPair, userLocation);
					
					for(ZCertificateInfo certificateInfo : mCertificates)
					{
						X509Certificate newCert = null;
						
						if (!mKeytool.existsCertificate(certificateInfo.mAlias))
						{					
							// Das aktuelle Zertifikat besteht noch nicht in unserem Keystore - wir erzeugen ein neues
						    try (Gatekeeper gatekeeper = mGatekeeper.enter())
						    {
							    if (acmeHandler == null) {
							    	acmeHandler = new AcmeHandler(userKeyPair, userLocation);
							    }
							    
								byte[] csrForCertificate = acmeHandler.generateKeyPairAndCSR(certificateInfo, CERTIFICATE_VALIDITY_DAYS, mKeytool);
							    newCert = acmeHandler.requestCertificate(csrForCertificate, certificateInfo, mKeytool);
							    mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.OK, newCert.getNotAfter().getTime()));
							    log("AcmeClient: New certificate created in keystore", certificateInfo);
							    
							    //-----------------------------------------------------------------------------------------------------------------
							    // Check if new certificate is actually referenced in tomcat.ini; Tomcat will only use the Acme certificate to 
							    // protect IP-addresses that are referenced in tomcat.ini
							    String ipsFromTomcatIniForCertificate = TomcatStarter.getAddressesForAcmeCertificate(certificateInfo.mAlias);
							    // Null means tomcat.ini names no address for this alias. A comma
							    // means several addresses. Tomcat was started before this
							    // certificate existed, so the addresses listed can only use it
							    // after a restart.
							    if (ipsFromTomcatIniForCertificate == null)
							    {
								    logAndNotify(Util.format(TEXT_SUPERFLUOUS_CERTIFICATE_CREATED,
									    	certificateInfo.mAlias,
									    	Util.collectionToSeparatedList(mClientGroup.iterator(), ", ")),
									    	null);
							    }
								else if (ipsFromTomcatIniForCertificate.contains(","))
								{
									logAndNotify(Util.format(TEXT_RESTART_REQUIRED_BECAUSE_OF_NEW_CERTIFICATE_MULTIPLE_ADDRESSES, 
							    			certificateInfo.mAlias, 
							    			Util.collectionToSeparatedList(mClientGroup.iterator(), ", "),
							    			ipsFromTomcatIniForCertificate),
							    			null);
								}
								else
								{
									logAndNotify(Util.format(TEXT_RESTART_REQUIRED_BECAUSE_OF_NEW_CERTIFICATE_SINGLE_ADDRESS, 
							    			certificateInfo.mAlias, 
							    			Util.collectionToSeparatedList(mClientGroup.iterator(), ", "),
							    			ipsFromTomcatIniForCertificate),
							    			null);
								}
								//-----------------------------------------------------------------------------------------------------------------
						    }
						    catch (InternalServerException e)
						    {
						    	// Das Zertifikat konnte nicht erzeugt werden
							    mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.CREATE_FAILED, null));
						    	logAndNotify("AcmeClient: Error creating certificate", certificateInfo, e);
						    }
						    catch(AcmeHandler.AcmeClientHandlingException e)
						    {
						    	// Details des Fehlers werden im Status festgehalten
						    	mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(new ZCertificateFailureDetails(e)));
						    	logAndNotify("AcmeClient: Error creating certificate", certificateInfo, e);
						    }
						}
						else
						{
							// Das betreffende Zertifikat besteht schon im Keystore
							try {
								newCert = mKeytool.getCertificate(certificateInfo.mAlias);
								
								// Subject equal to issuer means the stored certificate is only
								// self-signed and was never signed by the ACME server. It is still
								// given a refresh task below, because newCert is set.
								if (newCert.getSubjectDN().equals(newCert.getIssuerDN())) {
									// Das Zertifikat ist nur "self-signed", wurde also beim letzten setCertificateList nicht vom 
									// ACME-Server gültig signiert zurückgegeben.
								    mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.CREATE_FAILED, null));
									log("AcmeClient: Existing unsigned certificate found", certificateInfo);
								} else {
									long expirationTimeOfExistingCertificate = newCert.getNotAfter().getTime();
									// Normal refreshes happen 30 days before expiry. A signed
									// certificate with less than 28 hours left therefore means
									// refreshing has not worked.
									if (expirationTimeOfExistingCertificate > System.currentTimeMillis())
									{
										// Das Zertifikat ist noch gültig.
										if (expirationTimeOfExistingCertificate - 28L * 60L * 60L * 1000L > System.currentTimeMillis()) 
										{
											// Noch mindestens 28 Stunden gültig; Das Zertifikat ist "OK"
											mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.OK, expirationTimeOfExistingCertificate));
											log("AcmeClient: Existing signed certificate found", certificateInfo);
										} else {
											// Weniger als 28 Stunden bis zum Ablaufen übrig; Der Refresh sollte jetzt schon
											// erfolgt sein
											mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.REFRESH_FAILED, expirationTimeOfExistingCertificate));
											log("AcmeClient: Existing signed certificate found, refresh seems to have failed or was not attempted", certificateInfo);
										}
									} else {
										// Das Zertifikat ist bereits abgelaufen.
									    mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.EXPIRED, expirationTimeOfExistingCertificate));
									    // Wir erzeugen eine E-Mail, weil der Refresh zum Erneuern des Zertifikats offensichtlich nicht 
									    // funktioniert hat.
										logAndNotify("AcmeClient: Existing signed but expired certificate found", certificateInfo, null);
									}

									// Only signed certificates are checked against tomcat.ini
									// here; self-signed ones are not.
									String ipsFromTomcatIniForCertificate = TomcatStarter.getAddressesForAcmeCertificate(certificateInfo.mAlias);
									if (ipsFromTomcatIniForCertificate == null)
									{
									    logAndNotify(Util.format(TEXT_SUPERFLUOUS_CERTIFICATE_FOUND,
										    	certificateInfo.mAlias,
										    	Util.collectionToSeparatedList(mClientGroup.iterator(), ", ")),
										    	null);
									}
								}
							} catch (IOException | KeyTool.KeyToolException | CertificateException e) {
								mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.LOAD_FAILED, null));
								logAndNotify("AcmeClient: Error loading certificate from keystore", certificateInfo, e);
							}
						}

						// Only certificates that were created or loaded get a refresh task. After
						// a creation or load failure nothing is scheduled until the next
						// setCertificateList or retryCertificate call.
						if (newCert != null)
						{
							final X509Certificate finalCert = newCert;
							scheduleCertificateForRefresh(certificateInfo, getRefreshTime(finalCert.getNotAfter().getTime()), userKeyPair, userLocation);
						}
					}

					log("AcmeClient: New certificate list applied");
				}
			}
		}
		.start();
	}
	
	@Override
	public void retryCertificate(
			String certificateAlias,
			KeyPair userKeyPair, 
			URI userLocation)
	{
		// Only an alias in the current certificate list is refreshed. An unknown alias is ignored
		// without a log entry.
		new Thread("AcmeClient-refreshCertificate") {
			public void run() {
				synchronized(THREAD_SYNC)
				{
					for(ZCertificateInfo certificateInfo : mCertificates) 
					{
						if (certificateInfo.mAlias.equals(certificateAlias))
						{
							refreshCertificate(certificateInfo, userKeyPair, userLocation);
							break;
						}
					}
				}
			}
		}
		.start();
	}

	@Override
	public void revokeAllCertificates(KeyPair userKeyPair, URI userLocation) {
		// Runs on the caller's thread. The gatekeeper is entered around the whole cleanup and
		// again for each certificate inside it.
		synchronized (THREAD_SYNC) {
			try (Gatekeeper gatekeeper = mGatekeeper.enter()) {
				// Wir verwenden eine leere Liste, also werden alle Zertifikate gelöscht
				cleanupExistingCertificates(new Vector<ZCertificateInfo>(), userKeyPair, userLocation);
			}
		}
	}
	
	@Override
	public HashMap<String, ZCertificateStateInfo> getCertificateStates() {
		synchronized (mCertificateStates) {
			return new HashMap<String, ZCertificateStateInfo>(mCertificateStates);
		}
	}
	
	/**
	 * Gibt "null" zurück, wenn es keine überflüssigen Zertifikate zu löschen gab
	 */
	private AcmeHandler cleanupExistingCertificates(
			List<ZCertificateInfo> newCertificates,
			KeyPair userKeyPair, URI userLocation)
	{
		// Löscht alle Zertifikate, die sich nicht mehr in newCertificates befinden.
		
		AcmeHandler acmeHandler = null;
		
		// Certificates are matched by alias only. A certificate whose other fields changed but
		// whose alias stayed is kept as is.
		for(ZCertificateInfo certificateInfo : mCertificates)
		{
			if (!newCertificates.stream().anyMatch(new Predicate<ZCertificateInfo>() {
				public boolean test(ZCertificateInfo t) {
					return t.mAlias.equals(certificateInfo.mAlias);
				}				
			}))
			{
				// Dieses Zertifikat soll nun gelöscht werden. Es muss gewiderrufen (revoke) und aus dem Keystore entfernt werden
				removeRefreshTaskForCertificate(certificateInfo);

				try (Gatekeeper gatekeeper = mGatekeeper.enter()) {
					if (acmeHandler == null) {
						acmeHandler = new AcmeHandler(userKeyPair, userLocation);
					}
					// The certificate is deleted from the keystore first; the certificate returned
					// by the delete is then revoked. A failure is only reported, and the other
					// certificates are still processed.
					acmeHandler.revokeCertificate(mKeytool.deleteCertificate(certificateInfo.mAlias));
					log("AcmeClient: Certificate revoked and deleted from keystore", certificateInfo);
				}
				catch(InternalServerException | CertificateException | IOException | KeyTool.KeyToolException e) 
				{
					/*
					 * Mögliche Exceptions:
					 * - InternalServerException	beim Widerrufen des Zertifikats
					 * - CertificateException / IOException / KeyToolException		für das Löschen aus dem Keystore
					 */
					logAndNotify("AcmeClient: Error revoking certificate", certificateInfo, e);
					// Fehler werden nur gemeldet; die übrigen Zertifikate werden weiter bearbeitet.
				}
			}
		}
		mCertificates = newCertificates;
		
		// States of removed certificates disappear here; every certificate in the new list starts
		// as PENDING.
		synchronized (mCertificateStates) {
			mCertificateStates.clear();
			for(ZCertificateInfo certificateInfo : mCertificates) {
				// Zu Beginn: Alle neuen Zertifikate als PENDING ansehen
			    mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.PENDING, null));
			}
		}
		return acmeHandler;
	}
	
	/**
	 * Refresh order: issue the new certificate under a temporary alias, then delete and revoke the
	 * old one, then rename the temporary one to the original alias. The old certificate therefore
	 * stays in the keystore until a replacement exists. Every path, success or failure, schedules
	 * the next refresh itself.
	 */
	private void refreshCertificate(ZCertificateInfo certificateInfo, KeyPair userKeyPair, URI userLocation)
	{
		// Zunächst wird ein neues Zertifikat unter einem temporären Alias erzeugt.
		// Wenn das geklappt hat, dann widerrufen wir das alte Zertifikat und benennen das neue um.
		log("AcmeClient: Starting refresh of certificate", certificateInfo);
		mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.REFRESH_PENDING, null));
				
		// The copy differs only in its alias, so the new certificate can coexist with the old one
		// in the keystore.
		ZCertificateInfo tempCertificateInfo = certificateInfo.getCopyWithTempAlias();				
		X509Certificate newCert = null;
		
		try (Gatekeeper gatekeeper = mGatekeeper.enter())
		{
			AcmeHandler acmeHandler = new AcmeHandler(userKeyPair, userLocation);
			byte[] tempCsrForCertificate = acmeHandler.generateKeyPairAndCSR(tempCertificateInfo, CERTIFICATE_VALIDITY_DAYS, mKeytool);
		    newCert = acmeHandler.requestCertificate(tempCsrForCertificate, tempCertificateInfo, mKeytool);
		    
		    // Da das neue Zertifikat nun erzeugt wurde, können wir das alte widerrufen.
		    // Schlägt nur das Widerrufen fehl, fahren wir trotzdem fort.
		    if (mKeytool.existsCertificate(certificateInfo.mAlias)) {
			    X509Certificate certToRevoke = null;
			    try {
			    	// If deleting the old certificate fails, the exception reaches the failure
			    	// path below, which also deletes the freshly issued temporary certificate.
			    	certToRevoke = mKeytool.deleteCertificate(certificateInfo.mAlias);
		    	} catch(CertificateException | IOException | KeyTool.KeyToolException e) {
		    		throw new InternalServerException("Unable to delete original (soon-to-be-expired) certificate in keystore",e);
		    	}

			    try {
				    acmeHandler.revokeCertificate(certToRevoke);
		    	} catch(InternalServerException e) {
					logAndNotify("AcmeClient: Unable to revoke certificate at Let's Encrypt. Certificate will remain valid until its original expiration.", certificateInfo, e);
				}
	    	}
		    
		    // Wir benennen das neue Zertifikat im Keystore nun um auf den ursprünglichen Zertifikatsnamen
			try {
				// The old certificate is already gone at this point. If the rename fails, the
				// failure path finds no certificate under the original alias and retries hourly.
				mKeytool.renameCertificate(tempCertificateInfo.mAlias, certificateInfo.mAlias);
			} catch (CertificateException | IOException | KeyTool.KeyToolException e) {
				throw new InternalServerException("Unable to rename temporary certificate " + tempCertificateInfo.mAlias + " to original certificate in keystore", e);
			}
		} 
		catch(InternalServerException | AcmeHandler.AcmeClientHandlingException e) 
		{
			/*
			 * Mögliche Exceptions:
			 * - InternalServerException		beim Erzeugen, Löschen oder Umbenennen des Zertifikats
			 * - AcmeClientHandlingException	bei der Kommunikation mit dem ACME-Server
			 */

			logAndNotify("AcmeClient: Error refreshing certificate", certificateInfo, e);
			// Cleared so that the success block below runs only when issue, replacement and rename
			// all completed.
			newCert = null;
			
			// Sicherstellen, dass das temporäre Zertifikat aus dem Keystore gelöscht ist
			try (Gatekeeper gatekeeper = mGatekeeper.enter()) {
				if (mKeytool.existsCertificate(tempCertificateInfo.mAlias)) {
					mKeytool.deleteCertificate(tempCertificateInfo.mAlias);
				}
			} catch (CertificateException | IOException | KeyTool.KeyToolException e1) {
				logAndNotify("AcmeClient: After certificate refresh failed: " + 
						"Unable to delete temporary certificate in keystore - certificate can be deleted manually", tempCertificateInfo, e1);
			}

			long scheduleNewRefreshDate;
			
			// Status und nächster Versuch hängen davon ab, ob das ursprüngliche Zertifikat noch im Keystore besteht
			if (mKeytool.existsCertificate(certificateInfo.mAlias))
			{
				try {
					X509Certificate oldCert = mKeytool.getCertificate(certificateInfo.mAlias);
					long notValidAfter = oldCert.getNotAfter().getTime();
					
					// Retry interval depends on the certificate still present. With more than 24
					// hours left the retry is daily. With less, or when expired, it is hourly.
					// When no certificate is left at all, it is also hourly.
					if (notValidAfter - 24L * 60L * 60L * 1000L > System.currentTimeMillis())
					{
						// Das alte Zertifikat ist noch mindestens 24 Stunden gültig
						
						if (oldCert.getSubjectDN().equals(oldCert.getIssuerDN())) 
						{
							// Das Zertifikat ist nur "self-signed", wurde also nicht vom ACME-Server gültig signiert.
						    if(e instanceof AcmeHandler.AcmeClientHandlingException) {
						    	mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(new ZCertificateFailureDetails((AcmeHandler.AcmeClientHandlingException)e)));
						    } else {
						    	mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.CREATE_FAILED, null));
						    }

							// Nächster Versuch: in 24 Stunden
							scheduleNewRefreshDate = System.currentTimeMillis() + 24L * 60L * 60L * 1000L;
						}
						else
						{
							// Das Zertifikat ist vom ACME-Server signiert, nur der Refresh ist fehlgeschlagen
						    mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.REFRESH_FAILED, notValidAfter));
						    
						    // Nächster Versuch: 1x / Tag
							scheduleNewRefreshDate = System.currentTimeMillis() + 24L * 60L * 60L * 1000L;
						}					
					}
					else 
					{
						// Das Zertifikat ist abgelaufen oder läuft innerhalb der nächsten 24 Stunden ab
						
					    mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.EXPIRED, notValidAfter));
						
						// Nächster Versuch: 1x je Stunde
						scheduleNewRefreshDate = System.currentTimeMillis() + 1L * 60L * 60L * 1000L;
					}
				} catch (IOException | KeyTool.KeyToolException | CertificateException e1) {
					logAndNotify("AcmeClient: After certificate refresh failed: " + 
							"Error loading certificate. Retry refresh tomorrow.", certificateInfo, e1);

					// Fehler im Keytool
					
				    mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.LOAD_FAILED, null));
					
					// Nächster Versuch: 1x / Tag
					scheduleNewRefreshDate = System.currentTimeMillis() + 24L * 60L * 60L * 1000L;
				}
			}
			else
			{
				// Es gibt ueberhaupt kein Zertifikat.
			    if(e instanceof AcmeHandler.AcmeClientHandlingException) {
			    	mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(new ZCertificateFailureDetails((AcmeHandler.AcmeClientHandlingException)e)));
			    } else {
			    	mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.CREATE_FAILED, null));
			    }

				// Nächster Versuch: 1x je Stunde
				scheduleNewRefreshDate = System.currentTimeMillis() + 1L * 60L * 60L * 1000L;
			}
			scheduleCertificateForRefresh(certificateInfo,  scheduleNewRefreshDate, userKeyPair, userLocation);
		}			

		
		if (newCert != null)
		{
			// Das neue Zertifikat liegt nun unter dem ursprünglichen Zertifikatsnamen vor.
			
			long expirationTime = newCert.getNotAfter().getTime();
		    mCertificateStates.put(certificateInfo.mAlias, new ZCertificateStateInfo(AcmeCertificateState.OK, expirationTime));
			log("AcmeClient: Certificate refreshed", certificateInfo);
			scheduleCertificateForRefresh(certificateInfo, getRefreshTime(expirationTime), userKeyPair, userLocation);

			// Prüfen, ob sich das Zertifikat auf eine/mehrere der aktuellen Tomcat-Connektoren bezieht.
			// Wenn ja muss für diese Connektor der Tomcat-Connektor neu gestarted werden!
			boolean tomcatRestartRequired = false;

			// Der Endpoint eines Connectors ist nur per Reflection zugänglich.
			for (Service service : mCatalina.getServer().findServices()) {
				for (Connector connector : service.findConnectors())
				{
					// Only secure connectors whose endpoint key alias equals this certificate's
					// alias are stopped and started again, so that they serve the certificate now
					// stored under that alias. A failure on one connector is logged and the loop
					// goes on with the rest.
					if (connector.getSecure())
					{	
						try {
							AbstractEndpoint endpoint = (AbstractEndpoint)mFieldEndpoint.get(connector.getProtocolHandler());						
							if (certificateInfo.mAlias.equals(endpoint.getKeyAlias())) {
								tomcatRestartRequired = true;
								String ip = endpoint.getAddress().getHostAddress();
								log("AcmeClient: Restarting Tomcat connector on " + ip + ", because it is using the certificate", certificateInfo);
								connector.stop();
								// Kurz warten, bevor der Connector wieder gestartet wird
								Thread.sleep(5L * 1000L);
								connector.start();
								log("AcmeClient: Tomcat connector restart successful on " + ip);
							}
						} catch (LifecycleException | IllegalAccessException | InterruptedException e) {
							// Fehlermeldung ausgeben, fahren fort
							logAndNotify("AcmeClient: Error when trying to restart Tomcat connector for certificate ", certificateInfo, e);
						}
					}
				}	
			}

			if (!tomcatRestartRequired)
			{
				// Das tritt ein, wenn kein sicherer Connector das Zertifikat verwendet.
				log("AcmeClient: No Tomcat connectors found that use the certificate, certificate may be superfluous or the entries in tomcat.ini are not configured correctly", certificateInfo);
			}
		}
	}
	
	private void scheduleCertificateForRefresh(ZCertificateInfo certificateInfo, long refreshTime, KeyPair userKeyPair, URI userLocation)
	{
		// Any existing task for this alias is removed first, so each alias has at most one pending
		// refresh.
		removeRefreshTaskForCertificate(certificateInfo);
		
		TaskPerformerThread.addTask(refreshTime, new RefreshTask(certificateInfo, userKeyPair, userLocation));
		log("AcmeClient: Next refresh of certificate at " + new Date(refreshTime), certificateInfo);
	}
	
	private void removeRefreshTaskForCertificate(ZCertificateInfo certificateInfo)
	{
		TaskPerformerThread.removeTask(new Predicate<TaskPerformerThread.Task>() {
			@Override
			public boolean test(TaskPerformerThread.Task t) {
				// Tasks are matched by alias, not by object identity.
				return (t instanceof RefreshTask && ((RefreshTask)t).mCertificate.mAlias.equals(certificateInfo.mAlias));
			}
		});
	}

	private long getRefreshTime(long certificateExpiration) {
		// Refresh 30 days before expiry, but never sooner than one hour from now. A 90-day
		// certificate is refreshed at day 60. A certificate with 10 days left, or one already
		// expired, is refreshed one hour from now, so an overdue refresh cannot fire in a tight
		// loop.
		return Math.max(certificateExpiration - REFRESH_GRACE_PERIOD, System.currentTimeMillis() + 60L * 60L * 1000L);
	}

	private void log(String message, ZCertificateInfo certificateInfo) {
		log(message + ": " + certificateInfo.mAlias + " for " + getTextForHostNames(certificateInfo.mMainHostName, certificateInfo.mAdditionalHostNames));
	}
	
	private void log(String message) 
	{
		for(EMailNotifyLogger el : mLogger) {
			el.log(message);
		}
	}

	private void logAndNotify(String message, ZCertificateInfo certificateInfo, Throwable throwable) {
		logAndNotify(message + ": " + certificateInfo.mAlias + " for " + getTextForHostNames(certificateInfo.mMainHostName, certificateInfo.mAdditionalHostNames), throwable);
	}

	/**
	 * The stack trace is appended only when a throwable is given; a null throwable sends the
	 * message alone.
	 */
	private void logAndNotify(String messageWithStack, Throwable throwable) 
	{
		if (throwable != null) {
			messageWithStack = messageWithStack + "\r\n" + Util.getStackTrace(throwable);
		}
		// The first logger is the one passed to the first createClient call.
		for(int i = 0; i < mLogger.size(); i++) {
			// Nur über den ersten Logger benachrichtigen, um keine Mails doppelt zu versenden
			if (i == 0) {
				mLogger.get(i).logAndNotify(messageWithStack);
			} else {
				mLogger.get(i).log(messageWithStack);
			}
		}
	}

	private class RefreshTask implements TaskPerformerThread.Task
	{
		public final ZCertificateInfo mCertificate;
		public final KeyPair mUserKeyPair;
		public final URI mUserLocation;
		
		private RefreshTask(ZCertificateInfo certificate, KeyPair userKeyPair, URI userLocation) {
			mCertificate = certificate;
			mUserKeyPair = userKeyPair;
			mUserLocation = userLocation;
		}
		
		@Override
		public long perform() {
			synchronized(THREAD_SYNC) 
			{
				refreshCertificate(mCertificate, mUserKeyPair, mUserLocation);
			}	
			// The next refresh is already scheduled inside refreshCertificate, not through this
			// return value.
			return -1L;
		}
	}
	
	public static String getTextForHostNames(String mainHostName, List<String> additionalHostNames)
	{
		// Example: "host1" with ["host2", "host3"] gives "host1, host2, host3". A null list gives
		// only the main host name.
		if (additionalHostNames == null) {
			return mainHostName;
		}
		return mainHostName + ", " + Util.collectionToSeparatedList(additionalHostNames, ", ");		
	}
	
	public static String getKeystorePath()
	{
		// Keystore lives in Tomcat's work directory. If catalina.home is unset, string
		// concatenation yields a path starting with "null".
		return System.getProperty("catalina.home") + File.separatorChar + "work" + File.separatorChar + KEYSTORE_FILENAME;
	}
}
