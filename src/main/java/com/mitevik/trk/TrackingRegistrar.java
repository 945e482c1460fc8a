package com.mitevik.trk;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.trk.store.ZXTableException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * This interface defines the function-call interface to the Tracking Registrar service.
 * 
 * Format of a tracking ticket as returned by getTicket(): 
 * long long[2] = { ticket, port }
 */
public interface TrackingRegistrar
   extends Remote
{
   /** Name under which this service is exported.
    *  A client application may use this name directly in a Naming.lookup statement to 
    *  look up this service.
    */
   String EXPORT_NAME = "TrackingRegistrar";
   
   /** Index of ticket element in array returned by getTicket */
   int TICKET_INDEX = 0;
   /** Index of port element in array returned by getTicket */
   int PORT_INDEX = 1;

   /**
    * Returns instance ID that determines storage directory name. See {@link Tracker#getInstanceID()}.
    * @throws ZXRemoteException
    */
   String getInstanceID() 
      throws RemoteException, ZXRemoteException;
   
   /**
    * Returns instance ID that determines storage directory name. See {@link Tracker#getInstanceID()}.
    * Also takes into account former instance IDs.
    * @throws ZXRemoteException
    */
   String getInstanceIDForJob(int jobRef) 
         throws RemoteException, ZXRemoteException;

   
   /**
    * Registers a job for event tracking.
    * If the job is already registered, its registration parameters are updated with those given.
    * @param refNo Reference number.
    * @param trackIPAddress true if tracking should include event senders' IP addresses, false otherwise.
    * @throws ZXRemoteException 
    */
   void registerJob(int refNo, boolean trackIPAddress)
    throws RemoteException, ZXObjectStoreException, ZXRemoteException;

   /**
    * Deletes the job(s) with the given reference number(s) from tracking.
    * @param refNo Reference number(s).
    * @throws ZXRemoteException 
    */
   void deleteJob(int... refNo)
    throws RemoteException, ZXObjectStoreException, ZXRemoteException;
   
   /**
    * Registers an URL with the given <code>refNo</code>.
    * If the reference is already registered, its URL is overwritten.
    * @param refNo Reference number of the URL.
    * @param url The URL for the reference number.
    * @throws ZXRemoteException 
    */
   void registerURL(int refNo, String url) 
    throws RemoteException, ZXTableException, ZXRemoteException;
   
   /**
    * Request a ticket to send information to the Tracking Registrar.
    *
    * @return two numbers: ticket and port as a long array. See TICKET_INDEX and PORT_INDEX above.
    * @throws ZXRemoteException 
    */
   long[] getTicket()
      throws RemoteException, ZXRemoteException;   

   /**
    * Registers a mapping from a reference no. for a migrated job to the corresponding reference no. for the same job in the
    * current instance. Also gets called for jobs whose migrated reference may be the same as the reference in the current
    * instance.<br><br>
    * 
    * A mapping to reference no. -1 indicates that no job with the given migrated reference exists in the current instance.
    * 
    * @param migratedJobRef reference no. as in the instance with ID <code>migratedInstanceID</code>, <br>
    * or an undetermined job ref if the job reference number is not recorded for that instance at the time of job registration
    * @param jobRef reference no. as it is in the current instance
    * @param migratedInstanceID ID of the away instance where the migratedJobRef is used.
    * 
    * @throws IOException              when the object store (times out, ...) 
    * @throws ZXObjectStoreException   when anything goes wrong serializing the object
    * @throws ZXRemoteException        when an Exception or Error occurred on the Tracking Server 
    *                                  (retaining info on the exception and offering a modified Exception) 
    */
   void registerJobRefMapping(int migratedJobRef, int jobRef, String migratedInstanceID)
      throws IOException, ZXObjectStoreException, ZXRemoteException;
   
   /**
    * Submits multiple mappings from reference numbers of migrated URLs to corresponding reference numbers in the current
    * instance.
    * 
    * @param migratedInstanceID ID of the away instance where the migrated URLs are used.
    * @param mappings map from <i><code>migratedUrlRef</code></i> to <i><code>urlRef</code></i>, 
    * where <i><code>migratedUrlRef</code></i> is the reference no. as it appears in <code>migratedInstanceID</code> 
    * and <i><code>urlRef</code></i> is the same reference no. as it appears in the current instance.<br>
    * A mapping to reference no. -1 indicates that no URL with the given migrated reference exists in the current instance.
    * 
    * @throws IOException              when the object store (times out, ...) 
    * @throws ZXRemoteException        when an Exception or Error occurred on the Tracking Server 
    */
   void registerUrlRefMapping(String migratedInstanceID, Hashtable<Integer, Integer> mappings)
      throws IOException, ZXRemoteException;
   
   /**
    * Returns true if the tracker remoted by this instance is located on the same server as the Hub service.
    * 
    * @throws ZXRemoteException 
    */
   public boolean isSameServerAsHub()
      throws RemoteException, ZXRemoteException;
}
