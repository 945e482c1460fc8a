/*
 * Holds a recipient list's data: three persistent large objects for final, bad and duplicate
 * recipients kept in a keyed PLOContainer, a small sample of parsed rows, and a just-in-time
 * count. Setters refuse changes once the bean is petrified. Reset, petrify, change tracking and
 * reference locking are passed through to the PLO container so both stay in step. The sample is
 * read from a PLO, up to ten rows, and is handed out only as a two-level copy, while counts come
 * from each PLO's nested size.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * Helper class holding the final, bad and duplicate recipient PLOs, their
 * counts and a sample of the recipients.
 */
public class ListRecipientsPLOContainer extends PetrifiableModelBean {
	static final long serialVersionUID = 8292653228362889044L;

	/**
	 * Holds the three recipient PLOs under the FINAL, BAD and DUPLICATE keys, with its own change
	 * flag and petrification.
	 */
	private volatile PLOContainer mPLOs = new PLOContainer();
	/**
	 * Sample rows, each a vector of strings; null when no sample has been made.
	 */
	private volatile Vector<Vector<String>> mSampleRecipients;

	protected volatile ZJustInTimeRecipientsCount mJustInTimeRecipientsCount;

	private static final String FINAL_RECIPIENTS_KEY = "final";
	private static final String BAD_RECIPIENTS_KEY = "bad";
	private static final String DUPLICATE_RECIPIENTS_KEY = "duplicate";
	
	/**
	 * Own change flag; isChanged also consults mPLOs, so changes made only inside the PLO
	 * container still count.
	 */
	private boolean mChanged;

	public ListRecipientsPLOContainer()
	{
	}

	/**
	 * Create a copy of a ListRecipientsPLOContainer object.
	 *
	 * The PLO references are shared with the original, so they point to the
	 * same PLOs.  The sample recipients are deep copied by cloning.
	 */
	public ListRecipientsPLOContainer(ListRecipientsPLOContainer inOriginal) throws InternalServerException {
		// Each row is cloned as well as the outer vector, so editing a row in the copy leaves the
		// original's sample intact.
		if (inOriginal.mSampleRecipients != null) {
			Vector<Vector<String>> rval = (Vector<Vector<String>>) inOriginal.mSampleRecipients.clone();
			for(int i = 0; i < rval.size(); i++) {
				if (mSampleRecipients == null)
					mSampleRecipients = new Vector<Vector<String>>();
				//also has to be cloned, as the vector rval is a shallow copy of the original.
				Vector<String> sampleRecipient = rval.elementAt(i);
				mSampleRecipients.addElement((Vector<String>)sampleRecipient.clone());
			}
		}
		// These go through the public setters, so the copy shares the same PLO and count objects
		// rather than duplicating their data.
		setmFinalRecipients(inOriginal.getmFinalRecipients());
		setmBadRecipients(inOriginal.getmBadRecipients());
		setmDuplicateRecipients(inOriginal.getmDuplicateRecipients());
		setmJustInTimeRecipientsCount(inOriginal.getmJustInTimeRecipientsCount());
	}

	/////////////////////////////////////////////////////////////////////////
	////////////////////////// Modification state control ///////////////////

	public void setChanged(boolean pChanged)
	{
		mChanged = pChanged;
		// Pushing the flag down keeps mPLOs in step, so setChanged(false) clears both halves that
		// isChanged checks.
		mPLOs.setChanged(pChanged);
	}

    public boolean isChanged()
    {
        return mChanged || mPLOs.isChanged();
    }

    public void reset() throws InternalServerException
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		
		// After the petrification check, the PLOs, sample and count are all dropped and the bean
		// is marked changed.
		mPLOs.reset();
		mSampleRecipients = null;
		mJustInTimeRecipientsCount = null;
		
		setChanged(true);
	}
	
	@Override
	public void petrify()
	{
		super.petrify();
		// The PLO container is petrified as well, since it holds the state the PLO setters below
		// change.
		mPLOs.petrify();
	}

	////////////////////////////////////////////////////////
	//////////////////// Throw away the cache //////////////
	
    public void releasePersistentRef() throws InternalServerException
	{
		// Reference locking and releasing are done entirely by the PLO container for the PLOs it
		// holds.
		mPLOs.releasePersistentRef();
	}

    public void lockPersistentRef() throws InternalServerException
	{
		mPLOs.lockPersistentRef();
	}
	
    public void releaseTransientRef() throws InternalServerException
	{
		mPLOs.releaseTransientRef();
	}
	
    public void lockTransientRef() throws InternalServerException
	{
		mPLOs.lockTransientRef();
	}

    ////////////////////////////////////////////////////////
    //////////////////// Just In Time Recipients ///////////////////////
	public ZJustInTimeRecipientsCount getmJustInTimeRecipientsCount()
	{
		return mJustInTimeRecipientsCount;
	}
	public void setmJustInTimeRecipientsCount(ZJustInTimeRecipientsCount justInTimeRecipientCount)
	{
		// Marks changed only when the new count differs by Util.areObjectsEqual, so setting the
		// same value again leaves the change flag alone.
		if (!Util.areObjectsEqual(this.mJustInTimeRecipientsCount, justInTimeRecipientCount))
		{
			mJustInTimeRecipientsCount = justInTimeRecipientCount;
			
			setChanged(true);
		}
	}
    
	////////////////////////////////////////////////////////
	////////////////// Model bean getters/setters ////////////////
	
	public void createSampleRecipients(PersistentLargeObject pRecipients) throws InternalServerException
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		
		// A null source clears the sample instead of reading; either path ends with
		// setChanged(true).
		if (pRecipients != null)
		{
			try (DataInputStream dataInStrm = new DataInputStream(pRecipients.getInputStream())){
				ParsedRecipientRow recipientRow;
				mSampleRecipients = new Vector<Vector<String>>();
				int index = 0;
				// The loop stops after 10 rows or at EOFException, so a PLO with 3 rows gives a
				// sample of 3 and one with 25 gives its first 10.
				while (index < 10) {
					try {
						// Rows whose mSplittedRow is null are skipped without counting toward the
						// ten; reaching end of stream while skipping also ends the sample.
						do recipientRow = new ParsedRecipientRow(dataInStrm);
						while (recipientRow.mSplittedRow == null);
						mSampleRecipients.addElement(recipientRow.mSplittedRow);
						index++;
					}
					catch (EOFException eofe) {
						/* End of the recipients reached.  Get out. */
						break;
					}// try-catch
				} // while
			} catch(IOException | ZXObjectStoreException ioe){
				// The sample already holds any rows read before the failure, since the new vector
				// was assigned before reading.
				throw new InternalServerException("Error while trying to create sample recipients", ioe);
			} // try-catch
		} else {
			mSampleRecipients = null;
		}

        setChanged(true);
	}
	
	public PersistentLargeObject getmFinalRecipients()
	{
		// Each getter and setter pair addresses one slot of mPLOs by its key.
		return mPLOs.getPLO(FINAL_RECIPIENTS_KEY);
	}
	
	public void setmFinalRecipients(PersistentLargeObject pRecipients) throws InternalServerException
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		
		// This setter does not set mChanged itself; isChanged relies on mPLOs to report PLO
		// changes.
		mPLOs.setPLO(FINAL_RECIPIENTS_KEY, pRecipients);
	}
	
	public PersistentLargeObject getmDuplicateRecipients()
	{
		return mPLOs.getPLO(DUPLICATE_RECIPIENTS_KEY); 
	}
	
	public void setmDuplicateRecipients(PersistentLargeObject pRecipients) throws InternalServerException
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		
		mPLOs.setPLO(DUPLICATE_RECIPIENTS_KEY, pRecipients);
	}

	public PersistentLargeObject getmBadRecipients()
	{
		return mPLOs.getPLO(BAD_RECIPIENTS_KEY);
	}
	
	public void setmBadRecipients(PersistentLargeObject pRecipients) throws InternalServerException
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		
		mPLOs.setPLO(BAD_RECIPIENTS_KEY, pRecipients);
	}
	
	public Vector<Vector<String>> getmSampleRecipients()
	{
		if(mSampleRecipients == null)
			return null;
		// Both levels are cloned so callers can change the returned vector and rows without
		// touching the stored sample; the strings themselves are shared.
		Vector<Vector<String>> rval = (Vector<Vector<String>>) mSampleRecipients.clone();
		for(int i = 0; i < rval.size(); i++) {
			//rval is a shallow copy of mSampleRecipients. I need to change this to a deep copy.
			Vector<String> sampleRecipient = rval.elementAt(i);
			sampleRecipient = (Vector<String>)sampleRecipient.clone();
			rval.setElementAt(sampleRecipient, i);
		}
		return rval;
	}

	public void setmSampleRecipients(Vector<Vector<String>> pRecipients)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		
        setChanged(true);
		// The given vector is stored as it is, and null is accepted.
		mSampleRecipients = pRecipients;
	}
	
	////////////////////////////////////////////////////////
	////////////////////// Test FOR PLO existance and file sizes ////////////////////
	public long getmDuplicateRecipientsCount() 
	{
		PersistentLargeObject duplicates = getmDuplicateRecipients();
		// A missing PLO counts as zero; otherwise the count is whatever the PLO reports as its
		// nested size.
		if(duplicates == null){
			return 0L;
		} // if
	
		return duplicates.getNestedSize();
	}
	
	public long getmBadRecipientsCount()
	{
		PersistentLargeObject bad = getmBadRecipients();
		// Same rule as the duplicate count: a missing PLO gives zero.
		if(bad == null){
			return 0L;
		} // if
	
		return bad.getNestedSize();
	}
	
	public long getmFinalRecipientsCount()
	{
		PersistentLargeObject finalrec = getmFinalRecipients();
		// Same rule again for the final recipients PLO.
		if(finalrec == null){
			return 0L;
		} // if
	
		return finalrec.getNestedSize();
	}

}
