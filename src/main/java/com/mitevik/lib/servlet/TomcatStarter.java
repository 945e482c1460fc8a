package com.mitevik.lib.servlet;

import com.mitevik.lib.acme.AcmeClientImpl;
import com.mitevik.lib.acme.KeyTool;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.NoSysExitSecurityManager;
import com.mitevik.lib.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.catalina.startup.Bootstrap;

/**
 * Generates Tomcat's server.xml from the settings in tomcat.ini and then starts Tomcat.
 */
public class TomcatStarter
{
  public static PrintWriter sLogger;
  
  public static final String TOMCAT_LOCK="tomcat.lock";
  public static final String SHUTDOWN_MAGIC_WORD="SHUTDOWN";
  public static final String SHUTDOWN_PORT="ShutdownPort";
  public static final String PORT="Port";
  public static final String SECURE_PORT="SecurePort"; 
  public static final String MAX_POST_SIZE="MaxPostSize";
  public static final String ACCEPT_COUNT="AcceptCount";
  public static final String CONNECTION_TIMEOUT="ConnectionTimeout";
  public static final String CONNECTION_LINGER="ConnectionLinger";
  public static final String ALLOW_TRACE="AllowTrace";
  public static final String BIND_ADDRESS="BindAddress";
  public static final String MAX_KEEP_ALIVE_REQUESTS="MaxKeepAliveRequests";
  public static final String MAX_THREADS="MaxThreads";
  public static final String MIN_SPARE_THREADS="MinSpareThreads";

  public static final String SECURE_SERVER="SecureServer";
  public static final String KEYSTORE_FILE="KeystoreFile";
  public static final String KEYSTORE_PASS="KeystorePassword";
  public static final String KEYSTORE_TYPE="KeystoreType";
  public static final String CERTIFICATE_ALIAS="CertificateAlias";
  public static final String SSL_ALGORITHM="SSLAlgorithm";
  public static final String SSL_CIPHERS="SSLCiphers";
  public static final String SSL_MIN_TLS_VERSION="SSLMinimumTLSVersion";
  
  public static final String DEFAULT_CONTEXT="DefaultContext";
  public static final String DEFAULT_CONTEXT_ACCESS_LOG="DefaultContextAccessLog";
  public static final String AJP_CONNECTOR="AJPConnector";
  public static final String ADDITIONAL_HOST_PREFIX="AdditionalHost.";
  public static final String HTTP_TO_HTTPS_AUTO_REDIRECT="HttpToHttpsAutoRedirect";
  
  public static final String ACME_SECURE_PREFIX="Secure-";
  
  public static final int DEFAULT_HTTP_PORT=80;
  public static final int DEFAULT_HTTPS_PORT=443;
  public static final int DEFAULT_SHUTDOWN_PORT=8007;
  
  public static final boolean DEFAULT_ALLOW_TRACE=false;
  public static final long DEFAULT_MAX_POST_SIZE=-1L;
  public static final int DEFAULT_ACCEPT_COUNT=100;
  public static final long DEFAULT_CONNECTION_LINGER=-1L;
  public static final long DEFAULT_CONNECTION_TIMEOUT=60000L;
  public static final int DEFAULT_MAX_KEEP_ALIVE_REQUETS=100;
  public static final int DEFAULT_MAX_THREADS=200;
  public static final int DEFAULT_MIN_SPARE_THREADS=10;
  
  public static final String DEFAULT_SECURE_SERVER="false";
  public static final String DEFAULT_SSL_ALGORITHM="SunX509";
  public static final String DEFAULT_KEYSTORE_TYPE="JKS";
  
  // Short names in the SSLCiphers setting that are replaced by the cipher lists below
  private static final String DEFAULT_STANDARD_CIPHERS_SHORTNAME="DefaultStandard";
  private static final String DEFAULT_STRONG_CIPHERS_SHORTNAME="DefaultStrong";
  private static final String DEFAULT_STANDARD_CIPHERS_LIST=
      "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA," +
      "SSL_RSA_WITH_3DES_EDE_CBC_SHA," +
      "TLS_DHE_DSS_WITH_AES_128_CBC_SHA," +
      "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256," +
      "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256," +
      "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA," +
      "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA," +
      "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256," +
      "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256," +
      "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA," +
      "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA," +
      "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256," +
      "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256," +
      "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA," +
      "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA," +
      "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256," +
      "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256," +
      "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA," +
      "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA," +
      "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256," +
      "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256," +
      "TLS_RSA_WITH_AES_128_CBC_SHA," +
      "TLS_RSA_WITH_AES_128_CBC_SHA256," +
      "TLS_RSA_WITH_AES_128_GCM_SHA256";
  private static final String DEFAULT_STRONG_CIPHERS_LIST=
      "TLS_DHE_DSS_WITH_AES_256_CBC_SHA," +
      "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256," +
      "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384," +
      "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA," +
      "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384," +
      "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384," +
      "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA," +
      "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384," +
      "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384," +
      "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA," +
      "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384," +
      "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384," +
      "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA," +
      "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384," +
      "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384," +
      "TLS_RSA_WITH_AES_256_CBC_SHA," +
      "TLS_RSA_WITH_AES_256_CBC_SHA256," +
      "TLS_RSA_WITH_AES_256_GCM_SHA384";
  
  private static final String KEYWORD_ONLY_IP_V4="OnlyIPV4Addresses";  
  private static final String KEYWORD_ONLY_IP_V6="OnlyIPV6Addresses";
  
  public static MitevikProperties sIniValues;
  private static final ZAddressAndPort ALL_SECURE_ADDRESS_KEY=new ZAddressAndPort("all",0);  // Certificate from Keystore is used for all secured connections
  private static Vector<ZHttpToHttpsRedirectInfo> sAddressesThatMustBeRedirectedToHttps;  // Addresses for which a redirect connector exists in the server.xml
  private static HashMap<String,String> sAcmeCertificatesAndAddresses;  // Alias of ACME certificate as key; value = comma-delimited list of IP-addresses that use the certificate
  private static FileLock sTomcatLock;  // Single-instance lock, held for the lifetime of the process
  
  /**
   * This field is set during unit test to simulate the hosts IP-addresses so that unit tests can be run reproducibly
   */
  public static String[] sUnitTestHostAddressesIPV4;
  public static String[] sUnitTestHostAddressesIPV6;
  
  private TomcatStarter()
  {
  }
  
  
  
  
  public static void main(String[] args) 
  {
    try {
      String tomcatIniProp=System.getProperty("tomcat.ini");
      if (tomcatIniProp==null)
          throw new InvalidConfigurationException("tomcat.ini property not set, can't start");
      
      String catalinaHomeProp=System.getProperty("catalina.home");
      if (catalinaHomeProp==null)
          throw new InvalidConfigurationException("catalina.home property not set, can't start");

      File tomcatIniFile=new File(tomcatIniProp);  

      File dir=tomcatIniFile.getParentFile();
      if (dir==null)
          throw new InvalidConfigurationException("Invalid tomcat.ini property, can't start");
      
      File tomcatLockFile=new File(dir,TOMCAT_LOCK);
      RandomAccessFile raFile=new RandomAccessFile(tomcatLockFile,"rw");
      FileChannel tomcatLockFileChannel=raFile.getChannel();
      FileLock lock=tomcatLockFileChannel.tryLock();
      if (lock==null) {
          log("LISTSERV Maestro cannot start because another LISTSERV Maestro instance is already running.");
          return;
      }
      sTomcatLock=lock;
      
      initLogger(dir);

      sIniValues=new MitevikProperties(tomcatIniFile);
      File serverXmlFile=new File(dir,"server.xml");
      String fileContents=prepareServerXML(catalinaHomeProp,tomcatIniProp);
      
      IOUtil.writeStringData(serverXmlFile,fileContents);
     
    }
    catch (InvalidConfigurationException e) {
      log(e.getMessage());
      return;
    }
    catch (IOException e) {
      log("IOException while writing server.xml",e);
      return;
    }
    finally {
      if (sLogger!=null) {
        sLogger.close();
        sLogger=null;
      }
    }
    
    Bootstrap.main(args);
  }

  
  
  
  public static String prepareServerXML(String catalinaHomeProp, String tomcatIniFile) throws InvalidConfigurationException, IOException
  {    
    // Parse Secure- values and build AcmeInfo collection
    HashMap<ZAddressAndPort,ZAcmeInfo> acmeCertificatesCollection=new HashMap<ZAddressAndPort,ZAcmeInfo>();
    KeyTool kt=null;
    for (String s: sIniValues.getKeys(ACME_SECURE_PREFIX)) {
      try {
        String[] parts=Util.splitAtDelim(s,"-");
      
        String ipAddress=parts[1];
        if (!NetUtil.isValidIPAddress(ipAddress))
          throw new InvalidConfigurationException("Invalid IP-address in key " + s);

        String iniValue=sIniValues.get(s);
        Vector<String> temp=Util.splitSimple(iniValue,':');
        if (temp.size()>=2) {                
          String certificateAlias=temp.get(0);
          String httpsPorts=temp.get(1);
          Integer httpsRedirectPort=null;
          int ind=httpsPorts.indexOf(',');
          int httpsPort;
          if (ind==-1)
            httpsPort=Integer.parseInt(httpsPorts);
          else {
            httpsPort=Integer.parseInt(httpsPorts.substring(0,ind));
            httpsRedirectPort=Integer.parseInt(httpsPorts.substring(ind+1));
          }
          Vector<Integer> httpForwardPorts=new Vector<>();
          if (temp.size()==2)
            httpForwardPorts.add(DEFAULT_HTTP_PORT);
          else {
            String httpRedirectPorts=temp.get(2);
            if (httpRedirectPorts.isEmpty())
              httpForwardPorts=null;
            else {
              for (int i=2; i<temp.size(); i++) {
                Integer beginPort=Integer.valueOf(temp.get(i));
                if ((beginPort.intValue()==httpsPort) || httpForwardPorts.contains(beginPort))
                  throw new InvalidConfigurationException("Duplicate HTTP redirect port in " + s);
                httpForwardPorts.add(beginPort);
              }
            }
          }

          ZAddressAndPort addressplusPort=new ZAddressAndPort(ipAddress,httpsPort);
          boolean certificateExists=true;
          if ((sUnitTestHostAddressesIPV4!=null) || (sUnitTestHostAddressesIPV6!=null)) {  // In unit test. For easier unit testing, assume that the ACME certificates exist
          }
          else {
            if (kt==null)
              kt=new KeyTool(AcmeClientImpl.getKeystorePath(),"nopassword",null);
            certificateExists=kt.existsCertificate(certificateAlias);
          }
          acmeCertificatesCollection.put(addressplusPort,new ZAcmeInfo((certificateExists ? certificateAlias : null),httpsRedirectPort,httpForwardPorts));
          addAddressForAcmeCertificate(certificateAlias,ipAddress);  // Call even when certificate does not exist in keystore yet
        }
        else
          throw new InvalidConfigurationException("Invalid value for key " + s);
      }
      catch(NumberFormatException e) {
        throw new InvalidConfigurationException("Invalid value for key " + s);
      }
      catch(Util.MissingOrMisplacedDelimitersException e) {
        throw new Error(e);
      }
    }
    
    
    
    // Build "Connector" lines
    Vector<ZAddressAndPort> securedAddresses=new Vector<ZAddressAndPort>();
    Vector<ZAddressAndPort> unsecuredAddresses=new Vector<ZAddressAndPort>();
    HashMap<ZAddressAndPort,String> sslAttributesPerSecuredAddress=null;
    String secureServerValue=sIniValues.getIniString(SECURE_SERVER,DEFAULT_SECURE_SERVER);
    if ("false".equalsIgnoreCase(secureServerValue))
        unsecuredAddresses=getAddressesToBind(acmeCertificatesCollection.keySet(),false);
    else if ("true".equalsIgnoreCase(secureServerValue)) {
      securedAddresses=getAddressesToBind(acmeCertificatesCollection.keySet(),true);
      sslAttributesPerSecuredAddress=getSSLAttributesForSingleKeystore(securedAddresses);   // Will throw exception for invalid configuration, or will return non-null
    }
    else {  // Values listed in SecureServer setting will be secured, others will not be secured
      getSecuredAndUnsecuredAddresses(secureServerValue,securedAddresses,unsecuredAddresses,acmeCertificatesCollection.keySet());
      if (securedAddresses.isEmpty()) // All wrong addresses or empty list?
        unsecuredAddresses=getAddressesToBind(acmeCertificatesCollection.keySet(),false);      
      else 
        sslAttributesPerSecuredAddress=getSSLAttributesForMultipleKeystores(securedAddresses);   // Will throw exception for invalid configuration, or will return non-null
    }
    
    
    // Build DefaultContext entry
    String lineSeparator=System.getProperty("line.separator");
    String defaultContextString=null;
    String docBase=sIniValues.getIniString(DEFAULT_CONTEXT,null);
    if (docBase!=null) {
      docBase=docBase.trim();
      String encodedDocBase=Util.encodeXMLString(docBase);
      defaultContextString="<Context path=\"\" docBase=\"" + encodedDocBase + "\">" + lineSeparator +
          "<Manager className=\"org.apache.catalina.session.StandardManager\" pathname=\"\"/>" + lineSeparator;
      
      boolean enableAccessLog=sIniValues.getIniBoolean(DEFAULT_CONTEXT_ACCESS_LOG,false);
      if (enableAccessLog) 
        defaultContextString+="<Valve prefix=\"" + encodedDocBase + "_access_log.\" "
          + "className=\"org.apache.catalina.valves.AccessLogValve\" directory=\"logs\" suffix=\".log\" "
          + "pattern=\"common\" " +
          "resolveHosts=\"false\"/>" + lineSeparator;
        
      defaultContextString+="</Context>";
    }
    
    // Build Host entries for additional hosts
    StringBuilder additionalHosts=new StringBuilder();
    for (String entryValue : sIniValues.keySet()) {
      if (entryValue.startsWith(ADDITIONAL_HOST_PREFIX)) {
        String s=sIniValues.getIniString(entryValue,"");
        StringTokenizer st=new StringTokenizer(s,",");
        if (st.hasMoreTokens()) {
          String host=st.nextToken().trim();
          if (NetUtil.isValidHostName(host)) {
            additionalHosts.append("<Host ");
            additionalHosts.append("appBase=\"").append(Util.encodeXMLString(catalinaHomeProp + File.separator + "webapps-" + host)).append("\" ");
            additionalHosts.append("name=\"").append(Util.encodeXMLString(host)).append("\" ");
            additionalHosts.append("workDir=\"").append(Util.encodeXMLString(catalinaHomeProp + File.separator + "work" + File.separator + host)).append("\">").append(lineSeparator);
            while (st.hasMoreTokens()) {
              String alias=st.nextToken().trim();
              if (NetUtil.isValidHostName(alias))
                additionalHosts.append("<Alias>").append(Util.encodeXMLString(alias)).append("</Alias>").append(lineSeparator);
            }
            
            String hostDocBase=sIniValues.getIniString(DEFAULT_CONTEXT + "." + host,null);
            if (hostDocBase!=null) {
              hostDocBase=hostDocBase.trim();
              String encodedDocBase=Util.encodeXMLString(hostDocBase);
              additionalHosts.append("<Context path=\"\" docBase=\"").append(encodedDocBase).append("\">").append(lineSeparator);
              additionalHosts.append("<Manager className=\"org.apache.catalina.session.StandardManager\" pathname=\"\"/>").append(lineSeparator);
              
              boolean enableAccessLog=sIniValues.getIniBoolean(DEFAULT_CONTEXT_ACCESS_LOG + "." + host,false);                
              if (enableAccessLog) {
                additionalHosts.append("<Valve prefix=\"").append(Util.encodeXMLString(host)).append('-').append(encodedDocBase).append("_access_log.\" ")
                    .append("className=\"org.apache.catalina.valves.AccessLogValve\" directory=\"logs\" suffix=\".log\" pattern=\"common\" ")
                    .append("resolveHosts=\"false\"/>").append(lineSeparator);
              }
              additionalHosts.append("</Context>").append(lineSeparator);
            }
            additionalHosts.append("<Valve className=\"org.apache.catalina.valves.ErrorReportValve\" showReport=\"false\" showServerInfo=\"false\"/>").append(lineSeparator);
            additionalHosts.append("</Host>").append(lineSeparator);          
          }          
        }
      }
    }
    
    int shutdownPort=sIniValues.getIniInteger(SHUTDOWN_PORT,DEFAULT_SHUTDOWN_PORT);      
    String executorStart="<Executor name=\"lmaExec\" namePrefix=\"lma_\" maxThreads=\"" + sIniValues.getIniInteger(MAX_THREADS,DEFAULT_MAX_THREADS) 
                       + "\"  minSpareThreads=\"" + sIniValues.getIniInteger(MIN_SPARE_THREADS,DEFAULT_MIN_SPARE_THREADS) + "\"/>" + lineSeparator;
    
    return 
      "<!--" + lineSeparator +
      "      AUTOMATICALLY GENERATED FILE - DO NOT EDIT!" + lineSeparator + lineSeparator +
      "      This file is generated automatically during each server startup." + lineSeparator + 
      "      Any changes made to the file will be overwritten and will have no effect." + lineSeparator +
      "      If you need to define server specific configuration settings, edit the" + lineSeparator +
      "      following file instead:" + lineSeparator +
      "      " + tomcatIniFile + lineSeparator +
      "-->" + lineSeparator +      
      "<Server port=\"" + shutdownPort + "\" shutdown=\"" + SHUTDOWN_MAGIC_WORD + "\">" + lineSeparator +
      "<Service name=\"maestro\">" + lineSeparator +    
      executorStart +
      getConnectorString(unsecuredAddresses,null,lineSeparator) +
      getConnectorString(securedAddresses,sslAttributesPerSecuredAddress,lineSeparator) +
      getAcmeConnectorString(acmeCertificatesCollection,lineSeparator) +
      getAJPConnectorString(lineSeparator) + 
      "<Engine name=\"maestro\" defaultHost=\"localhost\">" + lineSeparator +
      "<Host appBase=\"" + Util.encodeXMLString(catalinaHomeProp + File.separator + "webapps") + "\" name=\"localhost\" workDir=\"" + Util.encodeXMLString(catalinaHomeProp + File.separator + "work") + "\">" + lineSeparator +
      (defaultContextString!=null ? defaultContextString + lineSeparator : "") +
      "<Valve className=\"org.apache.catalina.valves.ErrorReportValve\" showReport=\"false\" showServerInfo=\"false\"/>" + lineSeparator +
      "</Host>" + lineSeparator +
      additionalHosts +
      "</Engine>" + lineSeparator +
      "</Service>" + lineSeparator +
      "</Server>";
  }
  
  
    
  
  
  /**
   * Get a list of addresses where Tomcat will start listening, secured or not; null means listening on all addresses
   */
  private static Vector<ZAddressAndPort> getAddressesToBind(boolean secure, boolean returnNullIfNoMatchingEntryExists) throws SocketException, InvalidConfigurationException
  {
    Vector<ZAddressAndPort> unsecuredAddresses=null;
        
    String s=sIniValues.getIniString(BIND_ADDRESS,null);
    if (s==null && returnNullIfNoMatchingEntryExists)
      unsecuredAddresses=null;
    else if (s==null || KEYWORD_ONLY_IP_V4.equals(s) || KEYWORD_ONLY_IP_V6.equals(s)) {
      
      unsecuredAddresses=new Vector<ZAddressAndPort>();
      boolean addIPV4=!KEYWORD_ONLY_IP_V6.equals(s);
      boolean addIPV6=!KEYWORD_ONLY_IP_V4.equals(s);
      int port=(secure ? sIniValues.getIniInteger(SECURE_PORT,DEFAULT_HTTPS_PORT) : sIniValues.getIniInteger(PORT,DEFAULT_HTTP_PORT));
      if ((sUnitTestHostAddressesIPV4!=null) || (sUnitTestHostAddressesIPV6!=null)) {     // In unit test: use the simulated host addresses
        if (addIPV4 && (sUnitTestHostAddressesIPV4!=null)) {
          for (String ip : sUnitTestHostAddressesIPV4)
            unsecuredAddresses.add(new ZAddressAndPort(ip,port));          
        }
        if (addIPV6 && (sUnitTestHostAddressesIPV6!=null)) {
          for (String ip : sUnitTestHostAddressesIPV6)
            unsecuredAddresses.add(new ZAddressAndPort(ip,port));          
        }        
      }
      else {
        for (String ip : NetUtil.getLocalIPAddresses(addIPV4,addIPV6))
          unsecuredAddresses.add(new ZAddressAndPort(ip,port));
      }
    }
    else {
      Vector<String> addressesAndPorts=Util.splitSimple(s,',');
      unsecuredAddresses=getAddressAndPortList(addressesAndPorts,secure);
    }
    return unsecuredAddresses;    
  }
  
  
  
  
  /**
   * Get a list of addresses where Tomcat will start listening, consolidated with the addresses that use an ACME certificate; null means listening on all addresses
   */
  private static Vector<ZAddressAndPort> getAddressesToBind(Collection<ZAddressAndPort> acmeCertificateAddresses, boolean secure) throws InvalidConfigurationException, SocketException
  {
    return consolidateBindAndAcmeAddresses(getAddressesToBind(secure,!secure || acmeCertificateAddresses.isEmpty()),acmeCertificateAddresses);
  }
 

  
  
  /**
   * Sets the lists with SecureAddresses and UnsecuredAddresses based on the parameter, also taking into account the addresses that use ACME certificates
   * @param secureServer - the SecureServer-setting, one or more IP-addresses with optional port
   * @param acmeCertificateAddresses - List with addresses that use an ACME certificate
   */
  private static void getSecuredAndUnsecuredAddresses(String secureServer, Vector<ZAddressAndPort> securedAddresses, Vector<ZAddressAndPort> unsecuredAddresses, Collection<ZAddressAndPort> acmeCertificateAddresses) throws InvalidConfigurationException, SocketException
  {
    // Addresses marked Secure in SecureServer setting must also be in bind address
    final Vector<ZAddressAndPort> securedAddressesFromBindAddressesList;
    Vector<String> addressesAndPorts=Util.splitSimple(secureServer,',');
    securedAddressesFromBindAddressesList=getAddressAndPortList(addressesAndPorts,true);  // Contains addresses from SecureServer setting
    
    securedAddresses.addAll(getAddressesToBind(true,false));  // Contains addresses from BindAddress setting
    securedAddresses.removeIf(element -> {  // Remove addresses that use an ACME certificate or that are not in SecureServer
      for (ZAddressAndPort acmeAddress : acmeCertificateAddresses) {
        if (Util.areObjectsEqual(acmeAddress.mAddress,element.mAddress)) 
          return true;
      }
      for (ZAddressAndPort a : securedAddressesFromBindAddressesList) {
        if (Util.areObjectsEqual(a.mAddress,element.mAddress))
          return false;
      }
      return true;
    });
    

    int securePort=sIniValues.getIniInteger(SECURE_PORT,DEFAULT_HTTPS_PORT);
    for (ZAddressAndPort a : securedAddressesFromBindAddressesList) {
      if (a.mPort!=securePort) {
        for (int i=0; i<securedAddresses.size(); i++) {
          ZAddressAndPort addressAndPort=securedAddresses.get(i);
          if (addressAndPort.mAddress.equals(a.mAddress)) {
            securedAddresses.set(i,a);
            break;
          }
        }
      }
    }
    
    Vector<ZAddressAndPort> boundAddresses=getAddressesToBind(false,false);  // Without BindAddress: all local addresses
    if (boundAddresses!=null) {
      unsecuredAddresses.addAll(boundAddresses);
      Vector<ZAddressAndPort> addresses=consolidateBindAndAcmeAddresses(unsecuredAddresses,acmeCertificateAddresses);  // Removes the ACME addresses from unsecuredAddresses
      
      // Remove entries from securedAddressesFromBindAddressesList that are not in the unsecured bind addresses
      securedAddressesFromBindAddressesList.removeIf(ip -> {
        for (ZAddressAndPort address : addresses) {
          if (Util.areObjectsEqual(address.mAddress,ip.mAddress))  // Same IP?
            return false;
        }
        return true;
      });

      // Remove unsecured addresses that are listed in the SecureServer setting
      addresses.removeIf(ip -> {
        for (ZAddressAndPort securedAddress : securedAddressesFromBindAddressesList) {
          if (Util.areObjectsEqual(ip.mAddress,securedAddress.mAddress))
            return true;
        }
        return false;
      });                
    }
  }
  
  
  
  
  /**
   * Removes entries from acmeCertificateAddresses that are not in unsecuredAddresses and entries from unsecuredAddresses that are in acmeCertificateAddresses; returns unsecuredAddresses, or an empty list if it was null and ACME addresses exist
   */
  private static Vector<ZAddressAndPort> consolidateBindAndAcmeAddresses(Vector<ZAddressAndPort> unsecuredAddresses, Collection<ZAddressAndPort> acmeCertificateAddresses)
  {
    if (!acmeCertificateAddresses.isEmpty()) {
      if (unsecuredAddresses==null)
        unsecuredAddresses=new Vector<ZAddressAndPort>();  // List must not be null when ACME addresses exist
      else {        
        final Vector<ZAddressAndPort> lambdaUnsecuredAddresses=unsecuredAddresses; 
        acmeCertificateAddresses.removeIf(ip -> {  // Remove all obsolete entries from ACME certificate addresses
          for (ZAddressAndPort newUnsecured : lambdaUnsecuredAddresses) {
            if (Util.areObjectsEqual(newUnsecured.mAddress,ip.mAddress)) 
              return false;  // IP is still in the bind addresses
          }
          return true;  // IP is no longer in the bind addresses, remove entry
        });
        unsecuredAddresses.removeIf(ip -> {  // Remove all entries in bind addresses that are in the ACME certificate addresses; these are already bound in ACME section
          for (ZAddressAndPort acme : acmeCertificateAddresses) {
            if (Util.areObjectsEqual(acme.mAddress,ip.mAddress)) 
              return true;
          }
          return false;
        });                                
      }      
    }
    
    return unsecuredAddresses;
  }
  
  
  
  
  private static String getConnectorString(Vector<ZAddressAndPort> addresses, HashMap<ZAddressAndPort,String> sslAttributesPerSecuredAddress, String lineSeparator) throws InvalidConfigurationException
  {
    if ((addresses!=null) && addresses.isEmpty())
        return "";
    
    StringBuilder sb=new StringBuilder();
    
    if (addresses==null) {  // Means connector for all addresses
      int port=sslAttributesPerSecuredAddress!=null ? sIniValues.getIniInteger(SECURE_PORT,DEFAULT_HTTPS_PORT) : sIniValues.getIniInteger(PORT,DEFAULT_HTTP_PORT);
      String sa=null;
      if (sslAttributesPerSecuredAddress!=null)
        sa=sslAttributesPerSecuredAddress.get(ALL_SECURE_ADDRESS_KEY);
      appendConnectorString(sb,null,port,sa,lineSeparator);
      logStandardConnector(null,port,false,sa);
    }
    else {
      for (ZAddressAndPort addressAndPort : addresses) {
        String sslAttributes=null;
        if (sslAttributesPerSecuredAddress!=null) {
          sslAttributes=sslAttributesPerSecuredAddress.get(addressAndPort); 
        }
        appendConnectorString(sb,addressAndPort.mAddress,addressAndPort.mPort,sslAttributes,lineSeparator);
        logStandardConnector(addressAndPort.mAddress,addressAndPort.mPort,false,sslAttributes);        
      }      
    }
    
    if (sslAttributesPerSecuredAddress!=null) {  // Only for secured connectors
      String s=sIniValues.getIniString(HTTP_TO_HTTPS_AUTO_REDIRECT,null);
      if (s!=null) {
        Vector<String> redirects=Util.splitSimple(s,',');  
        Vector<ZAddressAndPort> addressesToRedirect=getAddressAndPortList(redirects,false,"all");  // Retrieve, but do not try to resolve, "all"
          
        // "all" means all HTTP ports (other than the secure port!)
        TreeSet<Integer> portsToRedirect=new TreeSet<Integer>();
        for (ZAddressAndPort address : addressesToRedirect) {
          if ("all".equalsIgnoreCase(address.mAddress))
            portsToRedirect.add(address.mPort);
        }
        for (Integer httpPort : portsToRedirect) {
          if (addresses==null) {
            int securePort=sIniValues.getIniInteger(SECURE_PORT,DEFAULT_HTTPS_PORT);
            if (httpPort.intValue()!=securePort) {  // Paranoid check if different ports are in use for secure and HTTP ports
              appendHttpConnectorForRedirectToHttps(sb,httpPort,null,securePort,lineSeparator);
              logRedirectConnector(null,httpPort,securePort,false);
            }
          }
          else { 
            for (ZAddressAndPort address : addresses) {
              if (httpPort.intValue()!=address.mPort) {  // Paranoid check if different ports are in use for secure and HTTP ports
                appendHttpConnectorForRedirectToHttps(sb,httpPort,address.mAddress,address.mPort,lineSeparator);
                logRedirectConnector(address.mAddress,httpPort,address.mPort,false);
              }
            }
          }
        } // Foreach port to redirect to HTTPS for "all"
        
        HashSet<ZAddressAndPort> addressesToRedirectPerIP=new HashSet<ZAddressAndPort>();
        for (ZAddressAndPort address : addressesToRedirect) {
          if (!"all".equalsIgnoreCase(address.mAddress) && !portsToRedirect.contains(address.mPort)) 
            addressesToRedirectPerIP.add(address);
        }
        // Add specific IP-addresses; skip those that are not bound as secured address
        for (ZAddressAndPort address : addressesToRedirectPerIP) {
          Integer securePort=null;
          if (addresses!=null) {
            for (ZAddressAndPort a : addresses) {
              if (a.mAddress.equalsIgnoreCase(address.mAddress)) {
                securePort=a.mPort;
                break;
              }
            }
          }
          else 
            securePort=sIniValues.getIniInteger(SECURE_PORT,DEFAULT_HTTPS_PORT);
            
          if (securePort!=null) {
            if (address.mPort!=securePort.intValue()) {  // Make sure to not create two connectors on the same port!
              appendHttpConnectorForRedirectToHttps(sb,address.mPort,address.mAddress,securePort,lineSeparator);
              logRedirectConnector(address.mAddress,address.mPort,securePort,false);
            }
          }            
        }
      }
    }
    
    return sb.toString();
  }
  
  
  
  
  private static void appendHttpConnectorForRedirectToHttps(StringBuilder sb, int port, String address, int securePort, String lineSeparator)
  {
    sb.append("<!--For redirect to HTTPS only-->").append(lineSeparator);
    appendConnectorString(sb,address,port,null,lineSeparator);
    if (sAddressesThatMustBeRedirectedToHttps==null)
      sAddressesThatMustBeRedirectedToHttps=new Vector<ZHttpToHttpsRedirectInfo>();
    sAddressesThatMustBeRedirectedToHttps.add(new ZHttpToHttpsRedirectInfo(port,address,securePort));
  }
  
  
  
  
  private static void appendConnectorString(StringBuilder sb, String address, int port, String secureAttributes, String lineSeparator)
  {
    sb.append("<Connector URIEncoding='UTF-8' ")
      .append("server='LISTSERV Maestro' ")
      .append("allowTrace='").append(sIniValues.getIniBoolean(ALLOW_TRACE,DEFAULT_ALLOW_TRACE)).append("' ")
      .append("maxPostSize='").append(sIniValues.getIniLong(MAX_POST_SIZE,DEFAULT_MAX_POST_SIZE)).append("' ")
      .append("acceptCount='").append(sIniValues.getIniInteger(ACCEPT_COUNT,DEFAULT_ACCEPT_COUNT)).append("' ")
      .append("connectionLinger='").append(sIniValues.getIniLong(CONNECTION_LINGER,DEFAULT_CONNECTION_LINGER)).append("' ")      
      .append("connectionTimeout='").append(sIniValues.getIniLong(CONNECTION_TIMEOUT,DEFAULT_CONNECTION_TIMEOUT)).append("' ")
      .append("disableUploadTimeout='true' ")
      .append("maxKeepAliveRequests='").append(sIniValues.getIniInteger(MAX_KEEP_ALIVE_REQUESTS,DEFAULT_MAX_KEEP_ALIVE_REQUETS)).append("' ")      
      .append("executor='lmaExec' ")      
      .append("port='").append(port).append("' ");  
    if (address!=null)
      sb.append("address='").append(Util.encodeXMLString(address)).append("' ");
    if (secureAttributes!=null)
      sb.append(secureAttributes);
                
    sb.append("/>").append(lineSeparator);
  }
  
  
  
  
  private static String getAJPConnectorString(String lineSeparator) throws InvalidConfigurationException
  {
    StringBuilder sb=new StringBuilder();

    String address=sIniValues.getIniString(AJP_CONNECTOR,null);
    if (address!=null) {
      address=address.trim();
      log("Created AJP connector for " + address);

      int port;
      try {
        if (address.charAt(0)=='[') {  // IPv6 address?
          int ind=address.lastIndexOf("]:");
          if (ind>-1) {
            port=Integer.parseInt(address.substring(ind+2));
            address=address.substring(0,ind+1);          
          }
          else
            throw new InvalidConfigurationException("Missing port in address: " + address);
        }
        else {
          int ind=address.indexOf(':');
          if (ind>-1) {
            port=Integer.parseInt(address.substring(ind+1));
            address=address.substring(0,ind);
          }
          else
            throw new InvalidConfigurationException("Missing port in address: " + address);
        }
               
        // Resolve the address; throws an UnknownHostException if the address is invalid
        InetAddress a=InetAddress.getByName(address);
        address=a.getHostAddress();
      }
      catch(NumberFormatException e) {
        throw new InvalidConfigurationException("Invalid port in address: " + address);
      }
      catch(UnknownHostException e) {
        throw new InvalidConfigurationException("Invalid IP-address: " + address);
      } 
      
      sb.append("<Connector protocol=\"AJP/1.3\" ")
        .append("address=\"").append(Util.encodeXMLString(address)).append("\" ")
        .append("port=\"").append(port).append("\" ")
        .append("allowTrace=\"").append(sIniValues.getIniBoolean(ALLOW_TRACE,DEFAULT_ALLOW_TRACE)).append("\" ")
        .append("maxPostSize=\"").append(sIniValues.getIniLong(MAX_POST_SIZE,DEFAULT_MAX_POST_SIZE)).append("\" ")
        .append("connectionLinger=\"").append(sIniValues.getIniLong(CONNECTION_LINGER,DEFAULT_CONNECTION_LINGER)).append("\" ")      
        .append("connectionTimeout=\"").append(sIniValues.getIniLong(CONNECTION_TIMEOUT,DEFAULT_CONNECTION_TIMEOUT)).append("\" ")
        .append("disableUploadTimeout=\"true\" ")
        .append("maxKeepAliveRequests=\"").append(sIniValues.getIniInteger(MAX_KEEP_ALIVE_REQUESTS,DEFAULT_MAX_KEEP_ALIVE_REQUETS)).append("\" ")
        .append("maxThreads=\"").append(sIniValues.getIniInteger(MAX_THREADS,DEFAULT_MAX_THREADS)).append("\" ")
        .append("minSpareThreads=\"").append(sIniValues.getIniInteger(MIN_SPARE_THREADS,DEFAULT_MIN_SPARE_THREADS)).append("\" ")
        .append("/>").append(lineSeparator);
      
    }
      
    return sb.toString();
  }
  
  
  
  
  private static String getAcmeConnectorString(HashMap<ZAddressAndPort,ZAcmeInfo> acmeCertificatesCollection, String lineSeparator)
  {
    StringBuilder sb=new StringBuilder();
           
    // Create connectors for the ACME certificates
    for (ZAddressAndPort addressplusPort : acmeCertificatesCollection.keySet()) {
      ZAcmeInfo acmeInfo=acmeCertificatesCollection.get(addressplusPort);
      if (acmeInfo.mCertificateAlias!=null) {  // Only if the certificate exists in the keystore
        String sslAttributes=getSSLAttributesString(AcmeClientImpl.getKeystorePath(),"nopassword",DEFAULT_KEYSTORE_TYPE,acmeInfo.mCertificateAlias,true);
        appendConnectorString(sb,addressplusPort.mAddress,addressplusPort.mPort,sslAttributes,lineSeparator);
        logStandardConnector(addressplusPort.mAddress,addressplusPort.mPort,true,null);
      }

      if (acmeInfo.mHttpForwardPorts!=null) {
        int port=(acmeInfo.mHttpsRedirectPort!=null ? acmeInfo.mHttpsRedirectPort.intValue() : addressplusPort.mPort);
        for (Integer httpPort : acmeInfo.mHttpForwardPorts) {
          appendHttpConnectorForRedirectToHttps(sb,httpPort,addressplusPort.mAddress,port,lineSeparator);
          logRedirectConnector(addressplusPort.mAddress,httpPort,port,true);
        }
      }
    }
    
    return sb.toString();
  }
  
  
  
  
  /**
   * Get a HashMap with ZAddressAndPort as key and all SSL attributes for each key, or only the ALL_SECURE_ADDRESS_KEY entry if securedAddresses is null. 
   */
  private static HashMap<ZAddressAndPort,String> getSSLAttributesForSingleKeystore(Vector<ZAddressAndPort> securedAddresses) throws InvalidConfigurationException
  {
    HashMap<ZAddressAndPort,String> result=new HashMap<ZAddressAndPort,String>();  // Refers to sslAttributesPerSecuredAddress in other method
    
    // default values    
    String keyFile=sIniValues.getIniString(KEYSTORE_FILE,null);    
    if (keyFile==null)
      throw new InvalidConfigurationException("KeystoreFile entry missing in tomcat.ini");
    if (keyFile.startsWith("\""))
      keyFile=keyFile.substring(1);
    if (keyFile.endsWith("\""))
      keyFile=keyFile.substring(0,keyFile.length()-1);      
    if (!new File(keyFile).isFile()) {
      if ((sUnitTestHostAddressesIPV4==null) && (sUnitTestHostAddressesIPV6==null))
        throw new InvalidConfigurationException("Keystore file " + keyFile + " does not exist");
    }
    String password=sIniValues.getIniString(KEYSTORE_PASS,null);
    if (password==null)
      throw new InvalidConfigurationException("KeystorePassword entry missing in tomcat.ini");
    String type=sIniValues.getIniString(KEYSTORE_TYPE,DEFAULT_KEYSTORE_TYPE);
    String certAlias=sIniValues.getIniString(CERTIFICATE_ALIAS,null);
    if (securedAddresses==null) 
      result.put(ALL_SECURE_ADDRESS_KEY,getSSLAttributesString(keyFile,password,type,certAlias,false));
    else {
      for (ZAddressAndPort addressplusPort : securedAddresses) {
        // CertificateAlias may contain comma-separated ADDRESS#ALIAS entries; pick the one for this address
        String certificateAlias=null;
        if (certAlias!=null) {
          int ind=Util.indexIn(certAlias,addressplusPort.mAddress+"#",0,true);
          while (ind>0 && certAlias.charAt(ind-1)!=',' && !Character.isWhitespace(certAlias.charAt(ind-1)))
            ind=Util.indexIn(certAlias,addressplusPort.mAddress+"#",ind+1,true);
          if (ind>-1) {
            int ind2=certAlias.indexOf(',',ind);
            if (ind2==-1)
              ind2=certAlias.length();
            certificateAlias=certAlias.substring(ind+addressplusPort.mAddress.length()+1,ind2);
          }
        }
        result.put(addressplusPort,getSSLAttributesString(keyFile,password,type,certificateAlias,false));
      }
    }
    
    return result;
  }
  
  
  
  
  /**
   * Get a HashMap with ZAddressAndPort as key and all SSL attributes for each key (each with its own keystore settings). 
   */
  private static HashMap<ZAddressAndPort,String> getSSLAttributesForMultipleKeystores(Vector<ZAddressAndPort> securedAddresses) throws InvalidConfigurationException
  {
    HashMap<ZAddressAndPort,String> result=new HashMap<ZAddressAndPort,String>();  // Refers to sslAttributesPerSecuredAddress in other method
      
    for (ZAddressAndPort addressplusPort : securedAddresses) {
      String suffix="-" + addressplusPort.mAddress;
      // default values
      String keyFile=sIniValues.getIniString(KEYSTORE_FILE + suffix,null);
      if (keyFile==null)
        throw new InvalidConfigurationException("KeystoreFile" + suffix + " entry missing in tomcat.ini");
      if (keyFile.startsWith("\""))
        keyFile=keyFile.substring(1);
      if (keyFile.endsWith("\""))
        keyFile=keyFile.substring(0,keyFile.length()-1);      
      if (!new File(keyFile).isFile()) {
        if ((sUnitTestHostAddressesIPV4==null) && (sUnitTestHostAddressesIPV6==null))
          throw new InvalidConfigurationException("Keystore file " + keyFile + " does not exist");
      }
      String password=sIniValues.getIniString(KEYSTORE_PASS + suffix,null);
      if (password==null)
        throw new InvalidConfigurationException("KeystorePassword" + suffix + " entry missing in tomcat.ini");
      String type=sIniValues.getIniString(KEYSTORE_TYPE + suffix,DEFAULT_KEYSTORE_TYPE);      
      String certAlias=sIniValues.getIniString(CERTIFICATE_ALIAS + suffix,null);
      result.put(addressplusPort,getSSLAttributesString(keyFile,password,type,certAlias,false));
    }
    
    return result;
  }
  
  
  
  
  private static String getSSLAttributesString(String keyFile, String password, String type, String certAlias, boolean noBindOnInit)
  {
    StringBuilder sb=new StringBuilder();

    sb.append("secure='true' ")
      .append("scheme='https' ")
      .append("algorithm='").append(Util.encodeXMLString(sIniValues.getIniString(SSL_ALGORITHM,DEFAULT_SSL_ALGORITHM))).append("' ")
      .append("keystoreFile='").append(Util.encodeXMLString(keyFile)).append("' ")
      .append("keystorePass='").append(Util.encodeXMLString(password)).append("' ")
      .append("keystoreType='").append(Util.encodeXMLString(type)).append("' ");
    if (certAlias!=null) 
      sb.append("keyAlias='").append(Util.encodeXMLString(certAlias)).append("' ");
    if (noBindOnInit)
      sb.append("bindOnInit='false' ");
      
    sb.append("sslProtocol='TLS' ")  
      .append("SSLEnabled='true' ")
      .append("sslEnabledProtocols='");
        String minTLSVersionValue=sIniValues.getIniString(SSL_MIN_TLS_VERSION,"TLSv1.2");
        if ("SSLv3".equalsIgnoreCase(minTLSVersionValue))
          sb.append("SSLv3,TLSv1,TLSv1.1,TLSv1.2,SSLv2Hello");
        else if ("TLSv1".equalsIgnoreCase(minTLSVersionValue))
          sb.append("TLSv1,TLSv1.1,TLSv1.2,SSLv2Hello");
        else if ("TLSv1.1".equalsIgnoreCase(minTLSVersionValue))
          sb.append("TLSv1.1,TLSv1.2,SSLv2Hello");
        else
          sb.append("TLSv1.2,SSLv2Hello");
      sb.append("' ");

      sb.append("ciphers='");
        String ciphers=sIniValues.getIniString(SSL_CIPHERS,"TLS_DHE_DSS_WITH_AES_256_CBC_SHA,TLS_DHE_DSS_WITH_AES_256_CBC_SHA256,TLS_DHE_DSS_WITH_AES_256_GCM_SHA384,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384,TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDH_RSA_WITH_AES_256_CBC_SHA,TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384,TLS_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_GCM_SHA384,SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,SSL_RSA_WITH_3DES_EDE_CBC_SHA,TLS_DHE_DSS_WITH_AES_128_CBC_SHA,TLS_DHE_DSS_WITH_AES_128_CBC_SHA256,TLS_DHE_DSS_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256,TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA,TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_GCM_SHA256");
        
        // Support short names for the standard and the strong default cipher lists
        ciphers=ciphers.replace(DEFAULT_STANDARD_CIPHERS_SHORTNAME,DEFAULT_STANDARD_CIPHERS_LIST).replace(DEFAULT_STRONG_CIPHERS_SHORTNAME,DEFAULT_STRONG_CIPHERS_LIST);
        
        sb.append(Util.encodeXMLString(ciphers));
      sb.append("' ");
  
    return sb.toString();
  }
  
  
  
  
  /**
   * Parse a list of addresses with optional port (default port depends on secure); names are resolved except for the given strings; order is equal to order in iniValue
   */
  private static Vector<ZAddressAndPort> getAddressAndPortList(Vector<String> addressesAndPorts, boolean secure, String... stringsThatMustNotBeResolved) throws InvalidConfigurationException
  {
    Vector<ZAddressAndPort> result=new Vector<ZAddressAndPort>();
    
    for (String iniValue : addressesAndPorts) {
      String s=iniValue.trim();
      String address;
      int port=(secure ? sIniValues.getIniInteger(SECURE_PORT,DEFAULT_HTTPS_PORT) : sIniValues.getIniInteger(PORT,DEFAULT_HTTP_PORT));
              
      try {
        if (s.isEmpty())
          throw new InvalidConfigurationException("Empty entry in address list");
        if (s.charAt(0)=='[') {  // IPv6 address?
          int ind=s.lastIndexOf("]:");
          if (ind>-1) {
            port=Integer.parseInt(s.substring(ind+2));
            s=s.substring(0,ind+1);          
          }
        }
        else {
          int ind=s.indexOf(':');
          if (ind>-1) {
            port=Integer.parseInt(s.substring(ind+1));
            s=s.substring(0,ind);
          }
        }
        address=s;
        
        boolean nameMustBeResolved=true;
        if (stringsThatMustNotBeResolved!=null) {
          for (String ss : stringsThatMustNotBeResolved) {
            if (ss.equalsIgnoreCase(s)) {
              nameMustBeResolved=false;
              break;
            }
          }
        }
        if (nameMustBeResolved) {          
          // Resolve the address; throws an UnknownHostException if the address is invalid
          InetAddress a=InetAddress.getByName(s);
          address=a.getHostAddress();
        }
      }
      catch(NumberFormatException e) {
        throw new InvalidConfigurationException("Invalid port in address: " + s);
      }
      catch(UnknownHostException e) {
        throw new InvalidConfigurationException("Invalid IP-address: " + s);
      } 

      result.add(new ZAddressAndPort(address,port));
    }
    
    return result;  // List is never null
  }
  
  
  
  
  /**
   * Get the HTTP addresses and ports for which a connector that redirects to HTTPS was created; null if there are none
   */
  public static Collection<ZHttpToHttpsRedirectInfo> getAddressesThatMustBeRedirectedToHttps()
  {
    return sAddressesThatMustBeRedirectedToHttps==null ? null : Collections.unmodifiableCollection(sAddressesThatMustBeRedirectedToHttps);
  }
  
  
  
  
  /**
   * Get the IP-addresses (without port) that use the ACME certificate with the given alias.
   * @return - comma-delimited list of IP-addresses that use the certificate, or null if no such IP address exists.
   */
  public static String getAddressesForAcmeCertificate(String certificateAlias)
  {
    return sAcmeCertificatesAndAddresses!=null ? sAcmeCertificatesAndAddresses.get(certificateAlias) : null;
  }
  
  

  
  private static void addAddressForAcmeCertificate(String certificateAlias, String address)
  {
    if (sAcmeCertificatesAndAddresses==null) 
      sAcmeCertificatesAndAddresses=new HashMap<String,String>();
    String iniValue=sAcmeCertificatesAndAddresses.get(certificateAlias);
    if (iniValue==null)
      iniValue=address;
    else
      iniValue+=(", " + address);
    sAcmeCertificatesAndAddresses.put(certificateAlias,iniValue);     
  }
  
  
  
  
  private static void initLogger(File dir) throws FileNotFoundException
  {
    File f=new File(dir,"tomcat-start.log");
    sLogger=new PrintWriter(f);
    log("Starting Tomcat at " + new Date() + "\r\n-----------------------------------------------------\r\n");
  }    
    
  
  
  
  /**
   * Write message to stderr and to log file
   */
  public static void log(String s)
  {
    System.err.println(s);
    if (sLogger!=null)
      sLogger.println(s);
  }
  
  
  
  
  private static void log(String s, Throwable t)
  {    
    s+=(":\r\n" + Util.getStackTrace(t));
    log(s);
  }
  
  
  
  
  private static void logStandardConnector(String address, int port, boolean isAcme, String secure)
  {
    StringBuilder sb=new StringBuilder();
    boolean isHttps=(isAcme || (secure!=null));
    sb.append("Created ").append(isHttps ? "HTTPS" : "HTTP").append(" connector for ");
    if (address!=null) {
      boolean isIPv6Address=NetUtil.isValidIPv6Address(address);
      sb.append(isHttps ? "https" : "http").append("://");
      if (isIPv6Address) 
        sb.append('[');
      sb.append(address);
      if (isIPv6Address)
        sb.append(']');
      sb.append(':').append(port);
    }
    else
      sb.append(isHttps ? "https" : "http").append("://0.0.0.0:").append(port).append(" and ")
        .append(isHttps ? "https" : "http").append("://[::]:").append(port);
    
    if (isAcme)
      sb.append(" (ACME)");
    else if (isHttps) {
      int start,end;
      sb.append(" (");
      start=secure.indexOf("keystoreFile='");
      end=secure.indexOf('\'',start+14);
      sb.append(secure,start,end+1).append(' ');
      sb.append("keystorePass='***'");  // Never write the keystore password to the log
      start=secure.indexOf("keyAlias='");
      if (start>-1) {
        end=secure.indexOf('\'',start+10);
        sb.append(' ').append(secure,start,end+1);
      }      
      sb.append(')');
    }
    log(sb.toString());
  }
  
  
  
  
  private static void logRedirectConnector(String address, int port, int securePort, boolean isAcme)
  {
    StringBuilder sb=new StringBuilder();
    sb.append("Created redirect connector for ");
    if (address!=null) {
      boolean isIPv6Address=NetUtil.isValidIPv6Address(address);
      sb.append("http://");
      if (isIPv6Address) 
        sb.append('[');
      sb.append(address);
      if (isIPv6Address)
        sb.append(']');
      sb.append(':').append(port).append(" to https://");
      if (isIPv6Address) 
        sb.append('[');
      sb.append(address);
      if (isIPv6Address)
        sb.append(']');
      sb.append(':').append(securePort);
    }
    else
      sb.append("http://0.0.0.0:").append(port).append(" and ").append("http://[::]:").append(port)
        .append(" to ").append("https://0.0.0.0:").append(securePort).append(" and ").append("https://[::]:").append(securePort); 
    
    if (isAcme)
      sb.append(" (ACME)");
    log(sb.toString());
  }
  
  
  
  
  public static class ZHttpToHttpsRedirectInfo
  {
    public final int mHttpPort;
    public final String mAddress;
    public final int mSecurePort;
    
    public ZHttpToHttpsRedirectInfo(int httpPort, String address, int securePort)
    {
      mHttpPort=httpPort;
      mAddress=address;
      mSecurePort=securePort;
    }
  }
  
  
  
  
  public static class ZAcmeInfo
  {
    public final String mCertificateAlias;  // null if the certificate does not exist in the keystore yet
    public final Integer mHttpsRedirectPort;  // null means redirect to the HTTPS port of the connector
    public final List<Integer> mHttpForwardPorts;  // null means do not forward HTTP to HTTPS

    public ZAcmeInfo(String certificateAlias, Integer httpsRedirectPort, Vector<Integer> httpForwardPorts) 
    {
      mCertificateAlias=certificateAlias;
      mHttpsRedirectPort=httpsRedirectPort;
      mHttpForwardPorts=(httpForwardPorts==null ? null : Collections.unmodifiableList(httpForwardPorts));
    }
  }
  
  
  
  
  public static class ZAddressAndPort
  {
    public final String mAddress;
    public final int mPort;
    
    public ZAddressAndPort(String address, int port)
    {
      mAddress=address;
      mPort=port;
    }
    
    @Override
    public int hashCode()
    {
      return mAddress==null ? mPort : mAddress.hashCode()*3+mPort;
    }
    
    @Override
    public boolean equals(Object object)
    {
      boolean result=false;
      if (object instanceof ZAddressAndPort)
        result=Util.areObjectsEqual(mAddress,((ZAddressAndPort)object).mAddress) && mPort==((ZAddressAndPort)object).mPort;
      return result;
    }
  }
  
  
  
  
  public static class InvalidConfigurationException extends Exception
  {
    public InvalidConfigurationException(String message)
    {
      super(message);
    }
  }
  
  
  
  
  /**
   * Writes the server.xml generated from a given ini file, for testing.
   */
  public static class Test
  {
    private Test()
    {
    }
    
    
    
    
    public static void main(String[] args)
    {
      if (args.length!=3) {
        System.out.println("Usage: TomcatStarter$Test INI_INPUT_FILE SERVER_XML_OUTPUT_FILE CATALINA_HOME");
        return;
      }
      
      System.setProperty("catalina.home",args[2]);
      NoSysExitSecurityManager.run(() -> {
        try {  
          initLogger(new File("."));
                    
          sIniValues=new MitevikProperties(args[0]);
          File serverXmlFile=new File(args[1]);
          String fileContents=prepareServerXML("/TOMCAT_HOME","tomcat.ini");     
          IOUtil.writeStringData(serverXmlFile,fileContents);
          log("Done");          
        }
        catch(Throwable t) {
          log("ERROR",t);
        }
        finally {
          if (sLogger!=null) {
            sLogger.close();
            sLogger=null;
          }
        }      
      });

    }
  }  
}
