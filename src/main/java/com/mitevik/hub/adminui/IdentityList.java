/*
 * Keeps an in-memory table of identities keyed by sequence number, filled once from the "identity"
 * subkeys of the account registry when the single instance is first created. Adding, changing and
 * deleting call RegistryHub.GATEKEEPER enter and exit around their work, write the change to the
 * registry, update the table and log the acting administrator.
 * maintainAccountListsForIdentityChange keeps each identity's "identity_account_list" set in step,
 * both in the registry and on the Identity object, when an account moves between identities.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class IdentityList {

   // maps seqNo to Identity:
   private Hashtable<Integer, Identity> mIdentities = new Hashtable<Integer, Identity>();

   // singleton pattern:
   private static IdentityList sIdentityList;
   
   // not instantiable
   private IdentityList() throws InternalServerException {
      BackupAwareFileObjectStoreRegistry reg = RegistryHub.getAccountRegistry(); assert reg != null : "Registry may not be null";
      try {
         // Each subkey string is handed to the Identity constructor, and the table key is taken
         // from the built Identity's getmSeqNo, not parsed from the string.
         Vector<String> identitiesInRegistry = reg.getSubkeys("identity", null);
         for (String identitySeqNo : identitiesInRegistry) {
            Identity identity = new Identity(identitySeqNo);
            mIdentities.put(identity.getmSeqNo(), identity);
         }
      } catch (ZXObjectStoreException e) {
         // A store failure aborts construction, so sIdentityList stays null and the next
         // getInstance call tries the whole load again.
         throw new InternalServerException("Unable to create identity list", e);
      }
   }

   // only method to get an instance:
   public static IdentityList getInstance() throws InternalServerException {
      // The first call builds and loads the list; later calls return that same object.
      if (sIdentityList == null)
         sIdentityList = new IdentityList();
      return sIdentityList;
   }
   
   public synchronized void add(IdentityForm identityForm, Administrator loggedInAdministrator) throws ActionFormModelBase.ModelExternallyModifiedException, Identity.InvalidIdentityException, InternalServerException {
      try {
         // Each exit path, including the argument check and the model exceptions below, reaches
         // the finally block, so the gate is left once for every enter.
         RegistryHub.GATEKEEPER.enter();
         
         if (identityForm == null)
            throw new IllegalArgumentException("Argument may not be null");
         
         Identity identity = new Identity();
         try {
            identity.beanToModel(identityForm);
         } catch (ZXObjectStoreException e) {
            throw new InternalServerException("Unable to create identity", e);
         }
            
         // The key is read only after beanToModel has filled the model, since the populated
         // Identity supplies the sequence number.
         Integer identitySeqNoInteger = identity.getmSeqNo();
         if (mIdentities == null)
            mIdentities = new Hashtable<Integer, Identity>();
         // put replaces any entry already stored under the same sequence number.
         mIdentities.put(identitySeqNoInteger, identity);
         
         // log
         RegistryHub.sLogger.log(identity, "Identity created by " + loggedInAdministrator.getNameForLogging());
      } finally {
         RegistryHub.GATEKEEPER.exit();
      }
   }
   
   public synchronized void changeIdentity(IdentityForm identityForm, Administrator loggedInAdministrator) throws IdentityListException, Identity.InvalidIdentityException, ActionFormModelBase.ModelExternallyModifiedException, InternalServerException {
      try {
         RegistryHub.GATEKEEPER.enter();
         
         if (identityForm == null)
            throw new IllegalArgumentException("Argument may not be null");

         // get(int) throws IllegalArgumentException for a negative number, so a form still holding
         // -1 fails there rather than reaching the deleted check.
         Identity identity = get(identityForm.getmSeqNo());
         if (identity == null) {
            // The form is set to -1 so it no longer points at an identity that is gone, and the
            // message key is raised to the caller.
            identityForm.setmSeqNo(-1);
            throw new IdentityListException("identity.err.identityHasBeenDeleted");
         }
         try {
            identity.beanToModel(identityForm);
         } catch (ZXObjectStoreException e) {
            throw new InternalServerException("Unable to change identity", e);
         }
         
         // log
         RegistryHub.sLogger.log(identity, "Identity changed by " + loggedInAdministrator.getNameForLogging());
      } finally {
         RegistryHub.GATEKEEPER.exit();
      }
   }
   
   public synchronized Identity get(int seqNo) {
      if (seqNo < 0)
         throw new IllegalArgumentException("seqNo must not be negative");
      // Returns null for an unknown number; zero is accepted here although delete rejects it.
      return mIdentities.get(seqNo);
   }
   
   public synchronized Identity get(User user) {
      if (user == null)
         return null;
      int identitySeqNo = user.getmIdentitySeqNo();
      // -1 means the account has no identity, which is also what delete assigns through
      // changeUserIdentity; returning early avoids the negative check in get(int).
      if (identitySeqNo == -1)
         return null;
      return get(identitySeqNo);
   }
   
   /**
    * The message is a resource key such as "identity.err.identityHasBeenDeleted", and
    * getMessageKey returns it unchanged.
    */
   public static class IdentityListException extends Exception {
      public IdentityListException(String messageKey) {
         super(messageKey);
      }
      public String getMessageKey() {
         return this.getMessage();
      }
   }

   public synchronized void maintainAccountListsForIdentityChange(User user, int newIdentitySeqNo) throws ZXObjectStoreException {
      final BackupAwareFileObjectStoreRegistry accountRegistry = RegistryHub.getAccountRegistry();
      // The old identity comes from the user's current identity number, so this must run before
      // that number is switched. Example: account 7 moving from identity 3 to 5 is removed from
      // identity 3's set and added to identity 5's; a new value of -1 only removes.
      Identity oldIdentity = get(user);
      if (oldIdentity == null || oldIdentity.getmSeqNo() == newIdentitySeqNo) {
         // account has not been assigned to a different identity as yet. no change
         // required.
      } else {
         // remove account seq no from old identity account list:
         String oldIdentitySeqNo = String.valueOf(oldIdentity.getmSeqNo());
         TreeSet<Integer> oldAccountList = (TreeSet<Integer>) accountRegistry.get("identity", oldIdentitySeqNo, "identity_account_list");
         oldAccountList.remove(user.getmSeqNo());
         // An emptied set is deleted from the registry instead of being stored empty, and the
         // Identity's set becomes null, which is the case delete checks for.
         if (!oldAccountList.isEmpty()) {
            accountRegistry.put("identity", oldIdentitySeqNo, "identity_account_list", oldAccountList);
            oldIdentity.setmAccountSeqNos(oldAccountList);
         } else {
            // delete subkey from Registry and clear set instance in identity
            accountRegistry.delete("identity", oldIdentitySeqNo, "identity_account_list");
            oldIdentity.setmAccountSeqNos(null);
         }
      }
      // Any negative value, such as -1, leaves the account without identity, so only the removal
      // half runs.
      if (newIdentitySeqNo > -1) {
         // add account seq no to new identity account list:
         TreeSet<Integer> newAccountList = (TreeSet<Integer>) accountRegistry.get("identity", String.valueOf(newIdentitySeqNo), "identity_account_list");
         // A missing registry entry is treated as an empty set.
         if (newAccountList == null) newAccountList = new TreeSet<Integer>();
         if (!newAccountList.contains(user.getmSeqNo())) {
            newAccountList.add(user.getmSeqNo());
            accountRegistry.put("identity", String.valueOf(newIdentitySeqNo), "identity_account_list", newAccountList);
         }
         Identity newIdentity = mIdentities.get(newIdentitySeqNo);
         // The Identity is given the same set that was read or written, even when the account was
         // already listed.
         newIdentity.setmAccountSeqNos(newAccountList);
      }
   }

   // do not use it without synchronization!
   public synchronized Iterator<Identity> iterator() {
      assert mIdentities != null;
      // The iterator reads the live table; add and delete change it under the same monitor, so
      // callers keep that lock for the whole iteration.
      return mIdentities.values().iterator();
   }

   public synchronized boolean contains(Identity identity) throws IdentityListException {
      if (identity == null)
         throw new IllegalArgumentException("Identity may not be null");
      try {
         String seqNoAsString = String.valueOf(identity.getmSeqNo());
         String name = (String)RegistryHub.getAccountRegistry().get("identity", seqNoAsString, "identity_name");
         // Presence is decided by the registry's "identity_name" entry, not by the in-memory
         // table.
         return name != null;
      } catch (ZXObjectStoreException e) {
         // The store exception is replaced by a message key and not kept as cause.
         throw new IdentityListException("identity.err.internalSystemError");
      }
   }

   public void delete(int seqNo, Administrator loggedInAdministrator) throws IdentityListException {
      try {
         RegistryHub.GATEKEEPER.enter();

         if (seqNo < 1)
            throw new IllegalArgumentException("seqNo must be positive");

         Identity identity = mIdentities.get(seqNo);
         // An unknown sequence number is ignored and nothing is logged.
         if (identity == null)
            return;
         try {
            // remove assignments of listed accounts:
            TreeSet<Integer> accountSeqNos = identity.getmAccountSeqNos();
            if (accountSeqNos != null) {
               final UserList userList = RegistryHub.getUserList();
               // Each account still present is set to identity -1 before the identity's registry
               // entry goes, so no account keeps pointing at it.
               for (Integer accountSeqNo : accountSeqNos) {
                  User user = userList.getUser(accountSeqNo);
                  if (user != null) {
                     // account may still exist, but account may be just now in deletion process
                     userList.changeUserIdentity(user, -1);
                  }
               }
            }
            RegistryHub.getAccountRegistry().delete("identity", String.valueOf(identity.getmSeqNo()));
         } catch (ZXObjectStoreException e) {
            throw new IdentityListException("identity.err.internalSystemError");
         }
         // The table entry is removed only after the registry delete succeeded; a store failure
         // above leaves it in place.
         mIdentities.remove(seqNo);

         AccountValidatorServer.getValidator().identityWasDeleted(seqNo);

         // log
         RegistryHub.sLogger.log(identity, "Identity deleted by " + loggedInAdministrator.getNameForLogging());
      } finally {
         RegistryHub.GATEKEEPER.exit();
      }
   }

   public synchronized boolean isEmpty() {
      return mIdentities.isEmpty();
   }

}
