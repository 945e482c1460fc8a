/*
 * Publishes a single RMI object that coordinates ACME certificates across groups of remote
 * clients. It registers an account at Let's Encrypt with a fresh RSA key pair and stores that key
 * pair and the account location in the main registry. It then sends certificate creation,
 * revocation and retry to the client of the group that owns each certificate. Client groups
 * announce themselves through registerClient; once every group is ready, a background thread loads
 * the stored certificates and pushes them to each group that has any. All certificate state is
 * held in the shared mClients, and loading and group registration run under
 * RegistryHub.GATEKEEPER.
 */
package com.mitevik.hub;

import com.mitevik.lib.acme.AcmeClient;
import com.mitevik.lib.acme.AcmeClientGroup;
import com.mitevik.lib.acme.AcmeClientImpl;
import com.mitevik.lib.acme.AcmeHandler;
import com.mitevik.lib.acme.AcmeMaster;
import com.mitevik.lib.acme.ZCertificateInfo;
import com.mitevik.lib.io.RMINamedClientSocketFactory;
import com.mitevik.lib.io.RMINamedServerSocketFactory;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.ConsumerXA;

import java.net.URI;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class AcmeMasterImpl
	extends UnicastRemoteObject
	implements AcmeMaster, Iterable<AcmeClientGroup> {

	private AcmeClients mClients;
	/**
	 * Instance for this JVM, filled by create; get hands it out before trying an RMI lookup.
	 */
	private static AcmeMasterImpl sSingleton;
	
	private final static int KEY_SIZE = 2048;

	
	/**
	 * Builds the instance on the first call only; later calls return it and ignore their
	 * arguments. Export and bind failures are wrapped in ZXObjectStoreException.
	 */
	public static AcmeMasterImpl create(String inName, int inPort, SSLFactoryProvider inSSLFactory) throws ZXObjectStoreException {
		try {
			if(sSingleton == null) {
				sSingleton = new AcmeMasterImpl(inName, inPort, inSSLFactory);
			}
			return sSingleton;
		} catch(RemoteException | AlreadyBoundException r) {
			throw new ZXObjectStoreException(r);
		}		
	}
	
	/**
	 * Prefers the local instance; otherwise, if a host is given, looks the master up over RMI. Any
	 * lookup failure, or a null host with no local instance, yields null.
	 */
	public static AcmeMaster get(String inHost, SSLFactoryProvider inSSLFactory) {
		AcmeMaster lAcmeMaster = sSingleton;
		
		if(lAcmeMaster == null && inHost != null) {
			try {
				lAcmeMaster = (AcmeMaster)NetUtil.lookupRMIObjectWithNamedSockets(inHost, inSSLFactory);
			} catch(Exception x) {
				lAcmeMaster = null;
			}
		}
		
		return lAcmeMaster;
	}
	
	/**
	 * Exports this object on inPort through named socket factories, which use SSL only when a
	 * factory provider is passed. It then binds the object in a local registry under inName, which
	 * throws AlreadyBoundException if the name is taken.
	 */
	private AcmeMasterImpl(String inName, int inPort, SSLFactoryProvider inSSLFactory) throws RemoteException, AlreadyBoundException, ZXObjectStoreException {
		super(inPort,
				new RMINamedClientSocketFactory(inName, inSSLFactory != null),
				new RMINamedServerSocketFactory(inName, inSSLFactory != null));

		Registry lRegistry = NetUtil.createLocalRMIRegistryWithNamedSockets(inPort, inSSLFactory);
		lRegistry.bind(inName, AcmeMasterImpl.this);
		
		mClients = new AcmeClients();
	}

	@Override
	public Iterator<AcmeClientGroup> iterator() {
		return mClients.iterator();
	}

	/**
	 * Creates a new 2048-bit RSA account key pair and an AcmeHandler for the email. It stores the
	 * key pair and the handler's user location under HUB/application, where retries and the init
	 * thread read them back. A missing RSA provider is raised as an Error rather than a checked
	 * failure.
	 */
	@Override
	public AcmeHandler registerLetsEncrypt(String inEmail) throws InternalServerException {
		KeyPairGenerator lKeyGen;
		try {
			lKeyGen = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new Error(e);
		}

		lKeyGen.initialize(KEY_SIZE);
		KeyPair lACMEUserKeyPair = lKeyGen.generateKeyPair();
		AcmeHandler lAcmeHandler = new AcmeHandler(lACMEUserKeyPair, inEmail);

		try {
			MainRegistry lRegistry = RegistryHub.getMainRegistry();
			lRegistry.put("HUB", "application", "acmeKeyPair", lACMEUserKeyPair);
			lRegistry.put("HUB", "application", "acmeLocation", lAcmeHandler.getUserLocation());
		} catch(ZXObjectStoreException p) {
			throw new InternalServerException("Error storing acme user data",p);
		}
		
		RegistryHub.sLogger.log("AcmeMaster registered "+inEmail+" at Let's Encrypt");
		
		return lAcmeHandler;
	}

	/**
	 * Works in a fixed order: for each group it deletes the stored certificates and then revokes
	 * them at that group's client. Only after that does it unregister the account and remove the
	 * three registry keys. An exception in any group stops the loop, so the account stays
	 * registered and the keys remain.
	 */
	@Override
	public void unregisterLetsEncrypt(AcmeHandler inAcmeHandler) throws InternalServerException {
		RegistryHub.sLogger.log("AcmeMaster is about to unregister from Let's Encrypt");
		
		try {
			for(AcmeClientGroup lGroup: mClients) {
				mClients.deleteAllCertificates(lGroup);

				AcmeClient lClient = mClients.getClient(lGroup);
				lClient.revokeAllCertificates(inAcmeHandler.getUserKeyPair(), inAcmeHandler.getUserLocation());
			}
			inAcmeHandler.unregister();

			MainRegistry lRegistry = RegistryHub.getMainRegistry();
			lRegistry.delete("HUB", "application", "acmeCertInfo");
			lRegistry.delete("HUB", "application", "acmeKeyPair");
			lRegistry.delete("HUB", "application", "acmeLocation");
			
			RegistryHub.sLogger.log("AcmeMaster revoked all certificates and unregistered from Let's Encrypt");
		}
		catch (RemoteException|ZXRemoteException|ZXObjectStoreException r) {
			throw new InternalServerException("Error deleting acme certificate and user data", r);
		}
		catch(AcmeHandler.AcmeClientHandlingException x) {
			RegistryHub.sLogger.logAndNotify("Error unregistering Let's Encrypt: "+Util.getStackTrace(x));			
			throw new InternalServerException("Error unregistering Let's Encrypt", x);
		}
	}

	@Override
	public Iterator<ZCertificateInfo> getCertificates(AcmeClientGroup inGroup) {
		return mClients.getCertificates(inGroup);
	}

	@Override
	public ZCertificateInfo getCertificate(AcmeClientGroup inGroup, String inAlias) {
		return mClients.getCertificate(inGroup, inAlias);
	}

	/**
	 * Adds or updates the group's URL under the gatekeeper. Every call that then finds all clients
	 * ready starts a new init thread, so a late re-registration triggers another load and push.
	 */
	@Override
	public void registerClient(AcmeClientGroup inGroup, String inClientURL) throws ZXObjectStoreException {		
		try (Gatekeeper lG = RegistryHub.GATEKEEPER.enter()) {
			mClients.updateOrAddClientGroup(inGroup, inClientURL);
		}
		
		if(mClients.areAllClientsReady()) {
			RegistryHub.sLogger.log("AcmeMaster received registrations from all "+mClients.getGroupCount()+" servers");

			new Thread("AcmeMaster-Init") {
				@Override
				public void run() {
					try {
						
						try (Gatekeeper lG = RegistryHub.GATEKEEPER.enter()) {
							mClients.loadCertificates();
						}
						
						// The account key pair and location are read only when certificates exist.
						// They are expected to have been stored by registerLetsEncrypt.
						if(mClients.hasAnyCertificates()) {
							MainRegistry lRegistry = RegistryHub.getMainRegistry();
							KeyPair lKeyPair = (KeyPair)lRegistry.get("HUB", "application", "acmeKeyPair");
							URI lLocation = (URI)lRegistry.get("HUB", "application", "acmeLocation");

							for(AcmeClientGroup lGroup: AcmeMasterImpl.this) {
								if(mClients.hasCertificates(lGroup)) {
									mClients.sendCertificatesToClient(lGroup, lKeyPair, lLocation);
								}
							}
						}
					} catch (ZXObjectStoreException |  ZXRemoteException r) {
						RegistryHub.sLogger.logAndNotify("Error while initializing AcmeManager: "+Util.getStackTrace(r));						
					}
				}
			}.start();
		}
	}

	/**
	 * Adds the certificate under a freshly generated alias and saves the whole set. Only then does
	 * it send the group's certificates to its client, so the client receives what was persisted.
	 */
	@Override
	public void createCertificate(
			AcmeClientGroup inGroup,
			String inMainHostName, List<String> inAdditionalHostNames,
			String inOrganization, String inOrganizationalUnit,
			String inLocality, String inState, String inCountry)
			throws ZXObjectStoreException, ZXRemoteException {

		String lAlias = ZCertificateInfo.getNewAlias();		
		mClients.addCertificate(
				inGroup,
				new ZCertificateInfo(
						lAlias,
						inMainHostName, inAdditionalHostNames,
						inOrganization, inOrganizationalUnit,
						inLocality, inState, inCountry)
		);
		mClients.storeCertificates();
		
		RegistryHub.sLogger.log("AcmeMaster created certificate "+lAlias+" (for "+AcmeClientImpl.getTextForHostNames(inMainHostName, inAdditionalHostNames)+"; on "+inGroup+")");
		
		mClients.sendCertificatesToClient(inGroup);		
	}
	
	/**
	 * Finds the group that owns the alias, removes the certificate there, saves the set and
	 * resends the group's certificates. Storage and remote errors surface as
	 * InternalServerException.
	 */
	@Override
	public void revokeCertificate(String inAlias) throws InternalServerException {
		findCertificateAndProcessIt(
			inAlias,
			(inGroup) -> {				
				return (inCertificateInfo) -> {
					try {						
						mClients.deleteCertificate(inGroup, inCertificateInfo);
						
						mClients.storeCertificates();
						
						RegistryHub.sLogger.log("AcmeMaster revoked certificate "+inAlias+" (for "+AcmeClientImpl.getTextForHostNames(inCertificateInfo.mMainHostName, inCertificateInfo.mAdditionalHostNames)+"; on "+inGroup+")");						
						
						mClients.sendCertificatesToClient(inGroup);
					} catch (ZXObjectStoreException|ZXRemoteException q) {
						throw new InternalServerException("Error while revoking certificate",q);
					}
					
				};
			});
	}
	
	/**
	 * Leaves the stored certificates unchanged and asks the owning group's client to retry the
	 * alias, using the account key pair and location from the registry.
	 */
	@Override
	public void retryCertificate(String inAlias) throws InternalServerException {
		findCertificateAndProcessIt(
			inAlias,
			(inGroup) -> {
				return (inCertificateInfo) -> {
					try {	
						MainRegistry lRegistry = RegistryHub.getMainRegistry();
						KeyPair lKeyPair = (KeyPair)lRegistry.get("HUB", "application", "acmeKeyPair");
						URI lLocation = (URI)lRegistry.get("HUB", "application", "acmeLocation");
						
						RegistryHub.sLogger.log("AcmeMaster triggers retry for certificate "+inAlias+" (for "+AcmeClientImpl.getTextForHostNames(inCertificateInfo.mMainHostName, inCertificateInfo.mAdditionalHostNames)+"; on "+inGroup+")");						
						
						mClients.getClient(inGroup).retryCertificate(
								inAlias, 
								lKeyPair, lLocation);					
					} catch(ZXObjectStoreException| RemoteException | ZXRemoteException r) {
						throw new InternalServerException("Error while retrying certificate",r);
					}
				};
			}
		);
	}
	
	/**
	 * Ready means every group has registered and getClient succeeds for each one. A
	 * ZXRemoteException from getClient counts as an unreachable client.
	 */
	@Override
	public boolean isReady() {
		if(!mClients.areAllClientsReady()) {
			return false;
		}

		// check that all clients are reachable
		for(AcmeClientGroup lGroup: this) {
			try {
				mClients.getClient(lGroup);
			} catch (ZXRemoteException e) {
				return false;
			}
		}

		return true;
	}
	
	@Override
	public HashMap<String, AcmeClient.ZCertificateStateInfo> getCertificateStates(AcmeClientGroup inGroup) throws ZXRemoteException {
		try {
			return mClients.getClient(inGroup).getCertificateStates();
		} catch (RemoteException r) {
			throw new ZXRemoteException(r);
		}
	}
	
	/**
	 * Visits groups in iteration order and runs the processor only for the first group that holds
	 * the alias; an unknown alias is silently ignored. Building the consumer from the group lets
	 * each lambda capture its owning group.
	 */
	private void findCertificateAndProcessIt(String inAlias, Function<AcmeClientGroup, ConsumerXA<ZCertificateInfo>> inProcessorMaker) throws InternalServerException {
		for(AcmeClientGroup lGroup: this) {
			ZCertificateInfo lCertificataInfo = mClients.getCertificate(lGroup, inAlias);
			if(lCertificataInfo != null) {
				inProcessorMaker.apply(lGroup).accept(lCertificataInfo);
				break;
			}
		}
	}

}
