package com.mitevik.trk;

import com.mitevik.lib.io.RMINamedClientSocketFactory;
import com.mitevik.lib.io.RMINamedServerSocketFactory;
import com.mitevik.lib.io.RegistryClient;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Util;
import com.mitevik.trk.store.ZJobTableRow;
import com.mitevik.trk.store.ZURLTableRow;
import com.mitevik.trk.store.ZXTableException;

import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

/**
 * Implementation of the Tracking Registrar services.
 * See definition of the service function-call interface in {@link TrackingRegistrar}.
 * 
 * Format of a tracking ticket as returned by getTicket(): 
 * long long[2] = { ticket, port }
 */
public class TrackingRegistrarImpl 
   extends UnicastRemoteObject
   implements TrackingRegistrar
{
   // === member variables ===
   
   private static boolean sIsCreated;

   // === Methods ====================================================================================
   
   public static void createTrackerRegistrar(int port, SSLFactoryProvider sslFactoryProvider)
      throws SingletonException,
             RemoteException,
             AlreadyBoundException
   {
      // The flag is set before construction, so if the constructor throws, later calls are still
      // rejected with SingletonException.
      if(sIsCreated)
         throw new SingletonException("Tracking registrar may be instantiated only once");

      sIsCreated = true;
      // The instance is not kept in a field. It stays reachable through the registry binding made
      // in the constructor.
      new TrackingRegistrarImpl(port, sslFactoryProvider);
   }
   
   private TrackingRegistrarImpl(int port, SSLFactoryProvider sslFactoryProvider)
      throws RemoteException, AlreadyBoundException
   {
      // Exports this object on the given port. Both socket factories use SSL exactly when a
      // provider is given.
      super(port, new RMINamedClientSocketFactory(EXPORT_NAME, sslFactoryProvider != null),
                  new RMINamedServerSocketFactory(EXPORT_NAME, sslFactoryProvider != null));
      // The registry shares the export port. bind throws AlreadyBoundException if EXPORT_NAME is
      // already bound there.
      NetUtil.createLocalRMIRegistryWithNamedSockets(port, sslFactoryProvider).bind(EXPORT_NAME, this);
   }

   /**
    * Returns the instance ID prefix, see {@link Tracker#getInstanceID()}
    */
   public String getInstanceID()
   {
      return Tracker.getInstanceID();
   }

   /**
    * Returns the instance ID prefix for a job reference that is (or was) used in a previous newer instance,
    * see {@link Tracker#getInstanceID()}.
    */
   public String getInstanceIDForJob(int jobRef)
   {
      /*
       * jobRef always refers to a job reference number as used in the _current_ instance, since it is recorded with
       * ZJobTableRow when calling registerJob. This means jobRef must be >= the job ref max. recorded for the passed
       * jobRef. In a series of versions 6.1, 6.2,..., job ref max. of version 6.x >= job ref max. of version 6.x-1 >= ...
       * >= job ref max. of version 6.1. We are looking for the minimum version for which job ref max. >= jobRef.
       */
      String result = Tracker.getInstanceID();
      // Despite its name, each map value is a job ref maximum, not a version. The smallest maximum
      // that is >= jobRef wins. With maximums {A:100, B:250}, jobRef 100 gives A, 120 gives B, and
      // 300 matches nothing, so the current ID is returned.
      int minMax = Integer.MAX_VALUE;
      for(String instanceID : Tracker.sPreviousInstanceIDJobRefMaximums.keySet())
      {
         int version = Tracker.sPreviousInstanceIDJobRefMaximums.get(instanceID);
         // Because the comparison is strict, equal maximums resolve to whichever key the iteration
         // reaches first.
         if(version < minMax && version >= jobRef)
         {
            minMax = version;
            result = instanceID;
         }
      }
      return result;
   }

   /**
    * Registers a job for event tracking, see {@link TrackingRegistrar#registerJob(int, boolean)}.
    */
   public void registerJob(int refNo, boolean trackIPAddress)
      throws ZXObjectStoreException
   {
      // 0 is accepted; only negative references are rejected.
      if(refNo < 0)
         throw new IllegalArgumentException("refNo parameter may not be <0");

      // Add job ref & associated data to server
      try
      {
         ZJobTableRow job = Tracker.sJobsTable.readRow(refNo);
         if(job == null)
         {
            // new job reference:
            job = new ZJobTableRow(trackIPAddress);
            Tracker.sJobsTable.addRow(refNo, job);

            Tracker.sLogger.log("New job with reference "+refNo+" registered for tracking");
         }
         else
         {
            // job reference already registered: update only values that might have changed
            boolean updated = false;
            // Only the IP tracking flag is compared. On a change the stored row is replaced by a
            // new one rather than modified.
            if(job.mTrackIPAddress != trackIPAddress)
            {
            	job = new ZJobTableRow(trackIPAddress);
               updated = true;
            }

            // persist only if values have changed...
            if(updated)
            {
               Tracker.sJobsTable.updateRow(refNo, job);
               Tracker.sLogger.log("Job registration for tracking of job with reference "+refNo+" updated");
            }
         }
      }
      catch(ZXTableException e)
      {
         // mask error as ZXObjectStoreException
         Tracker.sLogger.logAndNotify("Error when trying to register job: "+Util.getStackTrace(e));
         // Only the message text of the table error is passed on; its stack trace is logged and
         // notified above.
         throw new ZXObjectStoreException("Job could not be registered: "+e);
      }
   }

   @Override
   public void deleteJob(int... refNos)
      throws ZXObjectStoreException
   {
      // Remove job ref & associated data from server
      try(Gatekeeper gk = Tracker.GATEKEEPER.enter())
      {
         Tracker.getCommSocketManager().deleteJob(refNos);
      }
      catch(IOException e)
      {
         throw new ZXObjectStoreException("Error deleting jobs", e);
      }
   }

   @Override
   public void registerURL(int refNo, String url) throws ZXTableException
   {
      if(refNo < 0)
         throw new IllegalArgumentException("refNo parameter may not be <0");
      // The URL is trimmed before it is stored and compared, so whitespace-only values are
      // rejected.
      if(url==null || (url = url.trim()).isEmpty())
         throw new IllegalArgumentException("url parameter may not be null or empty");
      
      // Add URL ref & associated data to server
      ZURLTableRow row = Tracker.sURLsTable.readRow(refNo);
      if(row == null)
      {
         // add new row
         row = new ZURLTableRow(url);
         Tracker.sURLsTable.addRow(refNo, row);
         Tracker.sLogger.log("New URL "+url+" with reference "+refNo+" registered for tracking");
      }
      else
      {
         // The stored URL is trimmed as well, so a difference only in surrounding whitespace does
         // not cause an update.
         String existingUrl = row.mURL.trim();
         // there is a row; check if it is the same URL as the given
         if(!existingUrl.equals(url))
         {
            // not the same URL; update table row with given URL
            Tracker.sURLsTable.updateRow(refNo, new ZURLTableRow(url));
            Tracker.sLogger.log("URL inconsistency found for reference "+refNo+
                  ": Expected "+url+" but found "+existingUrl+". URL table updated with expected URL.");
         }
      }
   }

   @Override
   public synchronized long[] getTicket() 
   {
      long[] result = new long[2];
      result[TrackingRegistrar.TICKET_INDEX] = Tracker.getCommSocketManager().getTicket();
      result[TrackingRegistrar.PORT_INDEX] = Tracker.getCommSocketManager().getmPort();
      return result;
   }

   @Override
   public void registerJobRefMapping(int migratedJobRef, int jobRef, String migratedInstanceID)
      throws ZXObjectStoreException, IOException, ZXRemoteException
   {
      try(Gatekeeper gk = Tracker.GATEKEEPER.enter())
      {
         @SuppressWarnings("unchecked")
         Hashtable<String, Integer> jobRefMaximums =
               (Hashtable<String, Integer>)Tracker.getHubRegistryProxy().get("TRK", "application", "MigratedJobRefMaximums");
         // On first use an empty table is created and stored in the hub registry before it is
         // read.
         if(jobRefMaximums == null)
         {
            jobRefMaximums = new Hashtable<String, Integer>();
            Tracker.getHubRegistryProxy().put("TRK", "application", "MigratedJobRefMaximums", jobRefMaximums);
         }
         Integer jobRefMax = jobRefMaximums.get(migratedInstanceID);
         // The maximum per migrated instance only ever rises. It is keyed by the full migrated ID,
         // suffix included, unlike the mappings below.
         if(jobRefMax == null || jobRefMax < migratedJobRef)
         {
            jobRefMaximums.put(migratedInstanceID, migratedJobRef);
            Tracker.getHubRegistryProxy().put("TRK", "application", "MigratedJobRefMaximums", jobRefMaximums);
         }

         // Mappings are stored under the migrated instance ID without its suffix
         int suffixBegin = migratedInstanceID.indexOf(TrackingReferenceIDs.INSTANCE_ID_SUFFIX_SEPARATOR);
         // Only the part before the first '_' is kept, so "abc_2" becomes "abc". IDs without '_'
         // stay unchanged.
         if(suffixBegin > -1)
            migratedInstanceID = migratedInstanceID.substring(0, suffixBegin);
         Tracker.sJobMappingsTable.putMappedRef(migratedJobRef, jobRef, migratedInstanceID);
      }
   }
   
   @Override
   public void registerUrlRefMapping(String migratedInstanceID, Hashtable<Integer, Integer> mappings)
         throws IOException
   {
      // Mappings are stored under the migrated instance ID without its suffix
      int suffixBegin = migratedInstanceID.indexOf(TrackingReferenceIDs.INSTANCE_ID_SUFFIX_SEPARATOR);
      if(suffixBegin > -1)
         migratedInstanceID = migratedInstanceID.substring(0, suffixBegin);

      // A value of -1 is stored like any other and marks a URL that does not exist in the current
      // instance.
      for(Integer migratedUrlRef : mappings.keySet())
      {
         Tracker.sUrlMappingsTable.putMappedRef(migratedUrlRef, mappings.get(migratedUrlRef), migratedInstanceID);
      }
   }

   /* (non-Javadoc)
    * @see com.mitevik.trk.TrackingRegistrar#isSameServerAsHub()
    */
   @Override
   public boolean isSameServerAsHub() 
   {
      // Throws ClassCastException if the hub registry is not a RegistryClient.
      return ((RegistryClient)Tracker.getHubRegistry()).isLocalRegistry();
   }
   
   public static boolean isCreated()
   {
      return sIsCreated;
   }

}
