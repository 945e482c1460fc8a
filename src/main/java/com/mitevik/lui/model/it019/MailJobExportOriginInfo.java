package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;

import java.io.Serializable;

/**
 * This info is called "origin" and not "destination" because
 * we'll find out where the job came from, not where it's going.
 */
public class MailJobExportOriginInfo implements Serializable, Comparable<Object>
{
   private static final long serialVersionUID = -776010044974198785L;
   
   private final String mLUIInstanceID;
   private final String mJobID;
   
   private String mTRKInstanceID;
   /**
    * -1 means no tracker job reference has been set yet.
    */
   private int mJobRef = -1;
   private String mBounceJobID;
   
   /**
    * Constructs a new MailJobExportOriginInfo. If the job already carries an export
    * origin, that origin is copied into the new instance; otherwise the info is
    * generated from the job and the present LUI instance.
    * @param job
    * @throws InternalServerException
    */
   public MailJobExportOriginInfo(MailJob job) throws InternalServerException
   {      
      MailJobExportOriginInfo origin = job.getmExportOrigin();
      if (origin != null)
      {
         // a job re-targeted from another LUI instance
         mLUIInstanceID = origin.mLUIInstanceID;
         mJobID = origin.mJobID;
         mTRKInstanceID = origin.mTRKInstanceID;
         mJobRef = origin.mJobRef;         
         mBounceJobID = origin.mBounceJobID;
      }
      else
      {
         // a locally created job (yet)
         mJobID = job.getmID();
         mLUIInstanceID = LUIMain.getInstanceID();
      }
      
      // Tracker ref and bounce ID are filled in only for jobs in state HANDLED_OK. Otherwise they
      // stay at -1 and null, unless they were copied from an existing origin.
      if (job.getmState() == StateType.HANDLED_OK)
      {
         // set the tracker info if the origin wasn't re-targeted from another instance
         int trackerJobRef = job.getmTrackerJobRef();
         // A job ref copied from an existing origin (not -1) is kept. The job's own tracker ref is
         // used only when none was copied.
         if (trackerJobRef > -1 && mJobRef == -1)
         {
            try
            {
               mJobRef = trackerJobRef;
               mTRKInstanceID = LUIMain.getTrackerWrapper().getInstanceIDForJob(mJobRef);
            }
            catch (ZXRemoteException ex)
            {
               throw new InternalServerException("Unable to prepare export origin info", ex);
            }
         }
         
         // set the bounce job ID if the origin wasn't cloned from another, locally
         // created instance
         if (mBounceJobID == null)
            mBounceJobID = job.getmFullID() + "-" + LUIMain.getInstanceID();         
      }
   }

   public String getmTRKInstanceID()
   {
      return(mTRKInstanceID);
   }

   public int getmJobRef() 
   {
      return mJobRef;
   }

   public String getmJobID() 
   {
      return mJobID;
   }

   public String getmBounceJobID()
   {
      return(mBounceJobID);
   }

   @Override
   public int compareTo(@NotNull Object o) 
   {
      // Orders by LUI instance ID, then job ID; tracker ref and bounce ID play no part. A
      // non-MailJobExportOriginInfo argument throws ClassCastException.
      int comp = mLUIInstanceID.compareTo(((MailJobExportOriginInfo)o).mLUIInstanceID);
      if (comp == 0)
         comp = mJobID.compareTo(((MailJobExportOriginInfo)o).mJobID);
      return(comp);
   }
}
