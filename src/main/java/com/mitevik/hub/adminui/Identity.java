package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Model class for identities. Note that this class should only be used for onscreen editing -
 * for other purposes Identity objects should be read directly from the identity registry,
 * as this class keeps a copy of all data fields in the registry.
 */
public class Identity extends ActionFormModelBase implements Comparable<Identity> {
	private static final Object SYNC = new Object();

	private int mSeqNo = -1;	// keep this field non-final; it is assigned when a new identity is first saved
	
	private String mName;	// name of identity

	private TreeSet<Integer> mAccountSeqNos;	// sequence numbers of associated accounts  

	private long mLastChangeTime = -1L;	// used for concurrent modification checking

	protected Logger getLogger() {
		return RegistryHub.sLogger;
	}

	/**
	 * Used when creating a new Identity object.
	 */
	public Identity() {
	}

	/**
	 * Used to load identity info from the registry. 
	 * 
	 * @param seqNumStr string containing the sequence number of the identity
	 */
	public Identity(String seqNumStr) throws ZXObjectStoreException {
		if (seqNumStr == null) {
			throw new IllegalArgumentException("Identity name may not be null");
		}

		BackupAwareFileObjectStoreRegistry reg = RegistryHub.getAccountRegistry();

		if (reg == null) {
			throw new ZXObjectStoreException("Could not access registry");
		}

		mSeqNo = Integer.parseInt(seqNumStr);

		mName = (String)reg.get("identity", seqNumStr, "identity_name");

		mAccountSeqNos = (TreeSet<Integer>)reg.get("identity", seqNumStr, "identity_account_list");
	}

	public int getmSeqNo() {
		return mSeqNo;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String name) {
		mName = name;
	}

	public TreeSet<Integer> getmAccountSeqNos() {
		return mAccountSeqNos;
	}
	
	public void setmAccountSeqNos(TreeSet<Integer> accountSeqNos) {
		mAccountSeqNos = accountSeqNos;
	}

	public long getmLastChangeTime() {
		return mLastChangeTime;
	}

	/**
	 * Synchronized shortcut method for applying several changes to this object in an atomic manner.
	 */
	public synchronized void beanToModel(IdentityForm form) throws InvalidIdentityException, ModelExternallyModifiedException, InternalServerException, ZXObjectStoreException {
		IdentityList list = RegistryHub.getIdentityList();
		assert Thread.holdsLock(list) : "Must have acquired lock on IdentityList before calling this method";
		
		if (form == null) {
			throw new IllegalArgumentException("Argument may not be null");
		}

		// the UI is supposed to prevent an empty identity name:
		assert !form.getmName().isEmpty() : "Illegal empty identity name";

		if (mLastChangeTime > form.getmLastChangeTime()) {
			// pass the current change time back to the form bean:
			form.setmLastChangeTime(mLastChangeTime);
			throw new ModelExternallyModifiedException("identity.err.identityModifiedExternally");
		}
		
		BackupAwareFileObjectStoreRegistry objReg = RegistryHub.getAccountRegistry();

		// check for duplicate identity name
		for (Iterator<Identity> it = list.iterator(); it.hasNext();) {
			Identity id = it.next();
			if (id.getmSeqNo() != form.getmSeqNo() && id.getmName().equals(form.getmName())) {
				throw new InvalidIdentityException("identity.err.invalidDuplicateIdentityName");
			}
		}
		
		// verify that the identity user list doesn't contain users assigned to another identity:
		boolean illegalAccountAdded = false;
		TreeSet<Integer> newUserList = form.getmAccountSeqNos();
		UserList uList = RegistryHub.getUserList();
		if (newUserList != null) {
			// iterate over a copy, as illegal entries are removed from the set
			for (Integer seqNo : (TreeSet<Integer>)(newUserList.clone())) {
				User user = uList.getUser(seqNo);
				Identity assignedToNewIdentity = null;
				if (user != null) {
					assignedToNewIdentity = list.get(user);
				}
				if (user == null || assignedToNewIdentity != null && assignedToNewIdentity.getmSeqNo() != form.getmSeqNo()) {
					illegalAccountAdded = true;
					newUserList.remove(seqNo);
				}
			}
		}
		if (illegalAccountAdded) {
			throw new InvalidIdentityException("identity.err.unableToAddAccountToIdentity");
		}

		// keep in sync with identity field in User objects:
		if (form.getmSeqNo() != -1 && !Util.areObjectsEqual(mAccountSeqNos, newUserList)) {
			if (mAccountSeqNos != null) {
				for (Integer seqNo : mAccountSeqNos) {
					if (newUserList == null || !newUserList.contains(seqNo)) {
						User user = uList.getUser(seqNo);
						if (user != null) {
							uList.changeUserIdentity(user, -1);
						}
					}
				}
			}
			
			if (newUserList != null) {
				for (Integer seqNo : newUserList) {
					if (mAccountSeqNos == null || !mAccountSeqNos.contains(seqNo)) {
						User user = uList.getUser(seqNo);
						if (user != null) {
							uList.changeUserIdentity(user, form.getmSeqNo());
						}
					}
				}
			}
		}
		
		super.beanToModelStrict(form);

		// registry key of this identity
		String seqNoStr = String.valueOf(mSeqNo);
		
		// increment sequence counter for new entries
		if (mSeqNo == -1) {
			synchronized (SYNC) {
				Integer nextSeqNo = (Integer)objReg.get("identity", null, "next_identity_seq_no");
				if (nextSeqNo != null) {
					mSeqNo = nextSeqNo.intValue();
				} else {
					mSeqNo = 1;
				}
				
				seqNoStr = String.valueOf(mSeqNo);

				objReg.put("identity", null, "next_identity_seq_no", mSeqNo + 1);
				
				if (mAccountSeqNos != null) {
					for (Integer seqNo : mAccountSeqNos) {
						User user = uList.getUser(seqNo);
						if (user != null) {
							uList.changeUserIdentity(user, mSeqNo);
						}
					}
				}
				
				RegistryHub.sLogger.log("New Identity: " + mName);
			}
		}

		objReg.put("identity", seqNoStr, "identity_name", mName);
		
		if (mAccountSeqNos != null) {
			objReg.put("identity", seqNoStr, "identity_account_list", mAccountSeqNos);
		} else {
			objReg.delete("identity", seqNoStr, "identity_account_list");
		}

		mLastChangeTime = System.currentTimeMillis();

		form.setmLastChangeTime(mLastChangeTime);
	}

	@Override
	public String toString() {
		return mName;
	}

	@Override
	public int compareTo(Identity i) {
		return this.mName.compareTo(i.mName);
	}
	
	public static class InvalidIdentityException extends Exception {
		public InvalidIdentityException(String key) {
			super(key);
		}

		public String getMessageKey() {
			return super.getMessage();
		}
	}

	public static final String SESSION_KEY = Identity.class.toString();
}
