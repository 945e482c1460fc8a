package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lui.LUIMain;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Registers PersistentLargeObjects by key and maintains their
 * transient and persistent references.<br></br>References are set via
 * {@link #setPLO}.<br></br>In addition, explicit reference management
 * is provided via {@link #lockTransientRef} and related methods.
 */
@SuppressWarnings("serial")
public class PLOContainer extends PetrifiableModelBean
{
   static final long serialVersionUID = -8770605172746773794L;

   /**
    * Registered PLOs hashed by key.
    */
   private Hashtable<String, PersistentLargeObject> mRegisteredPLOs = new Hashtable<String, PersistentLargeObject>();

   public PLOContainer()
   {
   }

   // Copy constructor
   public PLOContainer(PLOContainer pPLOContainer) throws InternalServerException
   {
      super();

      // Registers each PLO of the copied container, taking a new
      // transient reference for it.
      for (Enumeration<String> e = pPLOContainer.mRegisteredPLOs.keys();
            e.hasMoreElements();)
      {
         String lKey = e.nextElement();
         setPLO(lKey, pPLOContainer.getPLO(lKey));
      }
   }

   /** Locks a persistent reference on each registered PLO. */
   public void lockPersistentRef() throws InternalServerException
   {
      maintainPLORefs(true, true);
   }

   /** Locks a transient reference on each registered PLO. */
   public void lockTransientRef() throws InternalServerException
   {
      maintainPLORefs(true, false);
   }

   /** Releases a persistent reference on each registered PLO. */
   public void releasePersistentRef() throws InternalServerException
   {
      maintainPLORefs(false, true);
   }

   /** Releases a transient reference on each registered PLO. */
   public void releaseTransientRef() throws InternalServerException
   {
      maintainPLORefs(false, false);
   }

   /** Locks or releases a persistent or transient reference on each registered PLO. */
   private void maintainPLORefs(boolean pLock, boolean pPersistent) throws InternalServerException
   {
      String lKey = null;
      try
      {
         for (Enumeration<String> e = mRegisteredPLOs.keys(); e.hasMoreElements();)
         {
            lKey = e.nextElement();
            PersistentLargeObject lPlo = getPLO(lKey);
            if (pLock)
            {
               if (pPersistent) lPlo.lockPersistentRef();
               else
               	lPlo.lockTransientRef();
            }
            else
            {
            	if (pPersistent)
               	lPlo.releasePersistentRef(LUIMain.sLogger);
               else
               	lPlo.releaseTransientRef(LUIMain.sLogger);
            }
         }
      }
      catch (ZXObjectStoreException ose)
      {
         throw new InternalServerException("Error when trying to maintain PLO-refs for " +
                     "PersistentLargeObject with key '"+lKey+"'.", ose);
      }
   }

   /** Releases the transient references of all registered PLOs and clears the container. */
   public void reset() throws InternalServerException
   {
      // Only transient references are released. The map is replaced only after every release
      // succeeded, so on failure all entries stay registered. There is no petrification check
      // here.
      for (Enumeration<String> e = mRegisteredPLOs.keys(); e.hasMoreElements();)
      {
         String lKey = e.nextElement();
         try
         {
            mRegisteredPLOs.get(lKey).releaseTransientRef(LUIMain.sLogger);
         }
         catch (ZXObjectStoreException ose)
         {
            throw new InternalServerException("Exception encountered while " +
                  "releasing reference to PersistentLargeObject '"+
                  lKey+"'", ose);
         }
      }
      mRegisteredPLOs = new Hashtable<String, PersistentLargeObject>();
      mChanged = true;
   }

   // following 2 methods required for ChangeAware
   private boolean mChanged;

   public boolean isChanged()
   {
   	return mChanged;
   }

   public void setChanged(boolean pChanged)
   {
   	mChanged = pChanged;
   }

   /** Registers a PLO under the given key (removes the entry if null).
    * A transient reference is locked on the new PLO and released
    * on the previously registered one.
    */
   public void setPLO(String pKey, PersistentLargeObject pPersistentLargeObject)
      throws InternalServerException
   {
   	if (ismPetrified())
   		throw new PetrificationException();

      PersistentLargeObject lCurrent = mRegisteredPLOs.get(pKey);

      // Identity comparison: registering the same PLO again takes no extra reference and does not
      // mark the bean changed.
      if (lCurrent != pPersistentLargeObject)
      {
      	setChanged(true);
         try
         {
            if (pPersistentLargeObject == null) mRegisteredPLOs.remove(pKey);
            else
            {
               // The new PLO is locked before the old one is released. If locking fails, the map
               // still holds the old PLO with its reference intact.
               pPersistentLargeObject.lockTransientRef();
               mRegisteredPLOs.put(pKey, pPersistentLargeObject);
            }

            if (lCurrent != null)
      			lCurrent.releaseTransientRef(LUIMain.sLogger);
         }
         catch (ZXObjectStoreException ose)
         {
            throw new InternalServerException("Exception encountered while " +
                  "releasing reference to PersistentLargeObject '"+
                  pKey+"'", ose);
         }
      }
   }

   public Iterator<String> getPLOKeys()
   {
      // Read-only so keys cannot be removed without releasing the PLO's reference.
      return new ReadOnlyIterator<String>(mRegisteredPLOs.keySet().iterator());
   }

   /**
    * Get the persistent large object (PLO) associated with the key
    *
    * @param pKey - the key used to store the corresponding PLO
    * @return Returns the PLO associated with the key or <code>null</code> if <code>pKey</code> does not appear in the mapping.
    */
   public PersistentLargeObject getPLO(String pKey)
   {
   	return mRegisteredPLOs.get(pKey);
   }
}
