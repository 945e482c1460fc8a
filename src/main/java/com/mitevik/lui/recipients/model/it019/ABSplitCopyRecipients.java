package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Vector;

/**
 * List Recipients of a copy; replaced by ABSplitCSVListRecipients when deserialized
 */
@Deprecated
public class ABSplitCopyRecipients 
extends ABSplitRecipientsBase {
	//
	// construction ============================================================
	//
	/**
	 * Constructor for job
	 */
	public ABSplitCopyRecipients(ABSplitJob job) {
		// Kept so that serialized data of this type can still be read.
		super(job);
	} // ABSplitCopyRecipients

	/**
	 * Replace deserialized object with its new replacement.
	 */
	private Object readResolve() throws ObjectStreamException {
		// Replaced on deserialization by new CSV list recipients for the same job; no other state
		// is carried over.
		return new ABSplitCSVListRecipients(mMyJob);
	} // readResolve
	
	//
	// overrides from superclass ================================================
	//
	@Override
	public boolean ismComplete() {
		// Never reports itself complete.
		return false;
	} // ismComplete
	
	/**
	 * Not supported for copy recipients
	 */
	@Override
	public boolean checkIfDataProtectionCleanupNeededAndCleanupIfNecessary() {
		// Any call fails.
		throw new UnsupportedOperationException();
	} // checkIfDataProtectionCleanupNeededAndCleanupIfNecessary
	
	
	/**
	 * Nothing to release for copy recipients
	 */
	@Override
	public void release(Vector<ReleaseDemander> demandersSelf, String userID) {}
	
	//
	// implementation of interface ISourceJobReplaceable ======================
	//
	public void replaceSourceJob(String oldJobID, MailJob newJob, CacheScope c) {}

	@Nullable
	public Collection<String> getSourceJobIDs(@Nullable CacheScope c) throws InternalServerException {
		return null;
	}


	//
	// serialization ==========================================================
	//
	private static final long serialVersionUID = -8246343219187200433L;
} // ABSplitCopyRecipients
