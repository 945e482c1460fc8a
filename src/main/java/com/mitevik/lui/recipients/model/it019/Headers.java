package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.v06.HeaderFieldsCatalog;
import com.mitevik.lui.recipients.form.HeaderFieldBean;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.HeaderFieldsCollection;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * The Headers class represents all of the possible headers that can be
 * associated with a delivery.
 */
public abstract class Headers extends PetrifiableModelBean implements ChangeAware {
	private static final long serialVersionUID = 7609995901947946548L;
	public static final String VALID_MAIL_MERGE_KEY_CHARACTERS = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	public record HeaderField(HeaderFieldType type, String originalFieldName,
			String mergeFieldName) implements Serializable {
		@Override
		public HeaderField clone() {
			return new HeaderField(type, originalFieldName, mergeFieldName);
		}
	}

	private volatile boolean mChanged;
	/**
	 * This contains the list of header field names.
	 */
	@Nullable protected Vector<HeaderField> mHeaderFields;

	/**
	 * Lazily created view of the header fields; dropped again on petrify.
	 */
	private transient HeaderFieldsCollection mHeaderFieldsCollection;

	/**
	 * These legacy fields are read only by convertValuesToHeaderFields.
	 */
	@Deprecated 
	private volatile PetrifiableVector<String> mValues;
	@Deprecated
	private volatile int mEMailHeaderIndex;
	@Deprecated
	private volatile int mNameHeaderIndex;

	
	/**
	 * @param fields
	 *            NULL leaves mHeaderFields unset, so it can later be filled
	 *            from the mValues contents. If the collection (not its
	 *            contents) is NOT NULL and empty, Headers' mHeaderFields will
	 *            still be created, but left empty (empty but not null).
	 */
	protected Headers(@Nullable Collection<HeaderField> fields) {
		if(fields != null) {
			mHeaderFields = new PetrifiableVector<Headers.HeaderField>(
					HeaderField.class);
			// Each element is cloned, and a null element in the collection throws
			// NullPointerException.
			Iterator<HeaderField> it = fields.iterator();
			while(it.hasNext()) {
				mHeaderFields.addElement(it.next().clone());
			}
		}
	}
	
	/**
	 * Make all headers read-only. Do not use if you want to allow editing headers after Petrify.  
	 */
	@Override
	public void petrify() {
		// The superclass petrifies first, then the cached view is dropped, so the next
		// getHeaderFields call builds a new one.
		super.petrify();
		// drop the cached collection; clients should use Headers.getHeaderFields.
		mHeaderFieldsCollection = null;
	}	
	
	/**
	 * @return the header fields collection, created on first use. May modify it.
	 */
	@NotNull public HeaderFieldsCollection getHeaderFields() {
		if (mHeaderFieldsCollection == null) 
			mHeaderFieldsCollection = new HeaderFieldsCollection(mHeaderFields);
		return mHeaderFieldsCollection;		
	}	

	/**
	 * Writes the header fields into the given catalog: IGNORED fields are
	 * removed from it, all others are set.
	 * 
	 * @see HeaderFieldsCollection
	 */
	public void applyToHeaderFieldsCatalog(HeaderFieldsCatalog catalog) {
		if ( mHeaderFields != null ){
			for (HeaderField field : mHeaderFields) {
				if (field.type() == HeaderFieldType.IGNORED) {
					// IGNORED fields are removed from the catalog; every other type is set.
					catalog.removeField(field);
				} else {
					catalog.setField(field);
				}
			}
		}
	}
	
	/**
	 * Checks for equality between this header and an object.
	 */
	@Override
	public boolean equals(Object object) {
		// Only the header fields are compared, so instances of different subclasses with equal
		// fields are equal.
		if (object instanceof Headers)
			return areHeaderFieldsEqual((Headers) object);
		else
			return false;
	}

	/**
	 * Returns whether another collection of headers is equal in contents to
	 * this collection.
	 */
	public boolean areHeaderFieldsEqual(Headers otherHeaders) {
		// Two null lists are equal, but null and empty are not. Vector equality compares the
		// records in order, component by component.
		return Objects.equals(otherHeaders.mHeaderFields, this.mHeaderFields);
	}

	
    /**
     * isChanged returns the changed state.
     *
     * @return the state.
     */
    public boolean isChanged() {
        return mChanged;
    }

    /**
     * setChanged sets the changed state.
     *
     * @param changed the new state.
     */
    @Override
    public void setChanged(boolean changed) {
        mChanged=changed;
    }

	/**
	 * Get all the run-element beans for the header fields of this object.
	 * 
	 * @return one bean per header field of this object, or null if the
	 *         header fields are absent.
	 * @throws InternalServerException
	 */
	public HeaderFieldBean[] getHeaderFieldBeans()
			throws InternalServerException {

		if (mHeaderFields == null)
			return null;

		// Array positions follow the list, IGNORED fields included.
		HeaderFieldBean[] result = new HeaderFieldBean[mHeaderFields.size()];

		for (int counter = 0; counter < mHeaderFields.size(); counter++)
			result[counter] = new HeaderFieldBean(mHeaderFields.get(counter));

		return result;
	}

	/**
	 * This function returns whether the headers of this object are complete.

	 * @return true if the settings of this object are complete and false if
	 *         someone must fill in some details to make this relevant.
	 */
	public boolean isComplete() {
		// getmEMailHeader returns "" rather than null, so completeness needs an EMAIL field with a
		// non-empty merge name.
		return (getmEMailHeader() != null && !getmEMailHeader().isEmpty());
	}


	/**
	 * Returns the name of the header that should bypass validation, if any exists in 
	 * this Headers class. The bypassed header does not have to have the same name
	 * in all headers, it's specific to the particular Headers subclass.
	 * 
	 * Used by {@link #validate(ActionErrors)} to determine if a particular field should 
	 * bypass the restrictions of a normal header.
	 * 
	 * @return the name of the corresponding header
	 */
	public abstract String headerToBypassValidation();
	
	/**
	 * Returns the HeaderUsageType this Header class corresponds to.
	 * 			
	 * @return the appropriate usage type, or null if not defined. 
	 */
	public abstract HeaderUsageType getmHeaderUsageType();
	
	/**
	 * validate is used to run any complex validation not possible/not easy to
	 * do in a javascript form. A null result signifies that everything is valid.
	 * 
	 * <p>
	 * Whether a header is checked against the merge key naming rules is under the
	 * control of {@link #headerToBypassValidation()}.
	 * 
	 * @param errorsToAppendTo
	 *            Previously returned errors object
	 * @return actual errors.
	 */
	public ActionErrors validate(ActionErrors errorsToAppendTo) {
		// Holds names already reported as duplicates, so a later field with the same
		// spelling, ignoring case, skips the scan.
		TreeSet alreadyFoundFields = new TreeSet(String.CASE_INSENSITIVE_ORDER);
		boolean alreadyShownEmptyHeaderErr = false;
		if (mHeaderFields != null) {
			for (int headerFieldIx = 0; headerFieldIx < mHeaderFields.size(); headerFieldIx++) {
				HeaderField field = mHeaderFields.elementAt(headerFieldIx);
				if (field.type == HeaderFieldType.IGNORED)
					continue;
				
				// Trimming means a name of only spaces counts as empty, and mergeFieldName must
				// not be null. The empty-header error is added at most once per call, however many
				// fields are empty.
				if( field.mergeFieldName.trim().isEmpty() ) {
					if (alreadyShownEmptyHeaderErr)
						continue;
					// The error list is created only when the first error appears, so a null
					// return means every field passed.
					if (errorsToAppendTo == null)
						errorsToAppendTo  = new ActionErrors();
					errorsToAppendTo.add("errors",
							new ActionError("recipients.err.illegalEmptyHeader"));
					alreadyShownEmptyHeaderErr = true;
					continue;
					
				} else {
					// check the header against the one that should bypass validation
					String bypassHeader = headerToBypassValidation();
					// equalsIgnoreCase returns false for a null bypass name, so every field is
					// then validated.
					if(!field.mergeFieldName.equalsIgnoreCase(bypassHeader)) { // check special field no validate case-insensitive
						// Lowercase letters count as invalid, so "Email" is reported at index 1.
						int badCharIx = indexOfFirstInvalidMergeFieldChar(field.mergeFieldName);
						if (badCharIx >= 0) {
							if (errorsToAppendTo == null)
								errorsToAppendTo = new ActionErrors();
							errorsToAppendTo.add(
								"errors",
								new ActionError("recipients.err.illegalMailmergeKey",
									Util.encodeHTMLString(field.mergeFieldName), 
									Util.encodeHTMLString(String.valueOf(field.mergeFieldName.charAt(badCharIx)))));
							// A field with an invalid character is not checked for duplicates.
							continue;
						}
					}
				}
				
				// ensure that the field is unique
				if ((mHeaderFields.size() > 1) && !field.mergeFieldName.trim().isEmpty() && !alreadyFoundFields.contains(field.mergeFieldName)) {
					// Only later fields are compared, so each pair is checked once, from its first
					// member.
					for (int j = headerFieldIx + 1; j < mHeaderFields.size(); j++) {
						HeaderField compareField = mHeaderFields.elementAt(j);
						if (field.mergeFieldName
								.equalsIgnoreCase(compareField.mergeFieldName)) {
							if (errorsToAppendTo == null)
								errorsToAppendTo = new ActionErrors();

							// add a global error
							errorsToAppendTo.add("errors",
									new ActionError("recipients.err.illegalDuplicateHeaderName",
											field.mergeFieldName));

							// so that we don't get duplicates in an error
							// message
							alreadyFoundFields.add(field.mergeFieldName);
							break;
						}
					}
				}
			}
		}

		return errorsToAppendTo;
	}

	/**
	 * Replaces the header fields; not allowed once petrified.
	 * 
	 * @param headerFields
	 */
	protected void setHeaderFields(
			PetrifiableVector<HeaderField> headerFields) {
		// Once petrified, the list cannot be replaced.
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		mHeaderFields = headerFields;
	}


	/**
	 * This function returns the header field type of a specified header field.
	 * 
	 * @param index
	 *            This is the index of the header field that's being checked.
	 */
	public HeaderFieldType getHeaderFieldType(int index) {
		// Unlike the email and name indexes, this index counts IGNORED fields. With no fields at
		// all, every index gives IGNORED; otherwise an index out of range throws.
		return (mHeaderFields == null) ? HeaderFieldType.IGNORED : mHeaderFields.get(index).type;
	}

	/**
	 * getMergeFieldsCount returns the number of merge fields. Ignored
	 * columns/fields are not counted
	 * 
	 * @return int
	 */
	public int getMergeFieldsCount() {
		int i = 0;
		if (mHeaderFields != null) {
			for (HeaderField headerField : mHeaderFields) {
				if (headerField.type != HeaderFieldType.IGNORED)
					i++;
			}
		}
		return i;
	}

	/**
	 * @return a read-only iterator on headerfields, or null if headers are absent. Modify via 
	 * 		getHeaderFields() instead.
	 */
	@Nullable
	public Iterator<HeaderField> getHeaderFieldsIterator() {
		return (mHeaderFields == null) ? null : 
			new ReadOnlyIterator<Headers.HeaderField>(mHeaderFields.iterator());
	}

	/**
	 * get returns the merge field name of the recipients e-mail column.
	 * 
	 * @return String mergeFieldName or empty "" if not found.
	 */
	public String getmEMailHeader() {
		// The first EMAIL field wins, and any later ones are ignored.
		if (mHeaderFields != null) {
			for (HeaderField headerField : mHeaderFields) {
				if (headerField.type == HeaderFieldType.EMAIL)
					return headerField.mergeFieldName();
			}
		}
		return "";
	}
	
	/**
	 * get returns the merge field name of the recipients name column.
	 * 
	 * @return String mergeFieldName or empty "" if not found.
	 */
	public String getmNameHeader() {
		if (mHeaderFields != null) {
			for (HeaderField headerField : mHeaderFields) {
				if (headerField.type == HeaderFieldType.NAME)
					return headerField.mergeFieldName();
			}
		}
		return "";
	}

	/**
	 * Returns the index of the email column. Could be different from the true
	 * csv index.
	 * 
	 * WARNING the index is into the list of values *without elements for ignored fields*,
	 * i.e. fields of type IGNORED are not counted.
	 *
	 * @return int, or -1 if not found
	 */
	public int getmEMailHeaderIndex() {
		// When the cached collection exists, it answers instead of the raw list. For the types
		// [IGNORED, NAME, EMAIL] the email index is 1 and the name index is 0, because IGNORED
		// fields are not counted.
		if( mHeaderFieldsCollection != null ) 
			return mHeaderFieldsCollection.getFirstIndexOfMergeFieldByType(HeaderFieldType.EMAIL);
		
		int i = 0;
		if (mHeaderFields != null) {
			for (HeaderField headerField : mHeaderFields) {
				if (headerField.type == HeaderFieldType.IGNORED) 
					continue;
				if (headerField.type == HeaderFieldType.EMAIL)
					return i;
				i++;
			}
		}
		return -1;
	}

	/**
	 * See WARNING on getmEMailHeaderIndex for way index works (ignored fields don't bump index up).
	 * 
	 * @return int, or -1 if not found
	 */
	public int getmNameHeaderIndex() {
		if( mHeaderFieldsCollection != null ) 
			return mHeaderFieldsCollection.getFirstIndexOfMergeFieldByType(HeaderFieldType.NAME);
		
		int i = 0;
		if (mHeaderFields != null) {
			for (HeaderField headerField : mHeaderFields) {
				if (headerField.type == HeaderFieldType.IGNORED) 
					continue;
				if (headerField.type == HeaderFieldType.NAME)
					return i;
				i++;
			}
		}
		return -1;
	}

	/**
	 * Return the number of fields, including IGNORED ones.
	 * 
	 * @return mHeaderFields.size() if they are initialized or -1
	 */
	public int getCountOfAllFields() {
		// -1 tells absent fields apart from an empty list, which gives 0.
		return (mHeaderFields == null) ? -1 : mHeaderFields.size();
	}

	/**
	 * precondition: none
	 * 
	 * postcondition: clears out header fields list, integer indexes and values.
	 */
	public abstract void reset();


	/**
	 * Returns the index of the first character of a Mail Merge Key/Header that
	 * is not one of {@link #VALID_MAIL_MERGE_KEY_CHARACTERS}, 0 if the key
	 * does not start with a letter, or -1 if the key is valid.
	 */
	public static int indexOfFirstInvalidMergeFieldChar(String mergeField) {
		// An empty string makes charAt(0) throw StringIndexOutOfBoundsException, so callers must
		// pass a non-empty key. For example, "A_1" gives -1, "AB-C" gives 2, "_A" gives 0, and
		// "ab" gives 0 because lowercase letters are not in the valid set.
		for (int i = 0; i < mergeField.length(); i++) {
			if (Headers.VALID_MAIL_MERGE_KEY_CHARACTERS.indexOf(mergeField.charAt(i)) == -1)
				return i;
		}
		// the first character must be a letter
		return Character.isLetter(mergeField.charAt(0)) ? -1 : 0; 
	}

	
	/**
	 * If mHeaderFields was not initialized, you can use this method to turn the
	 * name/e-mail/common elements of the deprecated list of values
	 * (<code>mValues</code>) into the HeaderField list (and nullify
	 * <code>mValues</code>)
	 * 
	 */
	protected void convertValuesToHeaderFields() {
		// This does nothing if header fields already exist or there are no legacy values.
		if( mHeaderFields == null && mValues != null) {
			mHeaderFields = new Vector<Headers.HeaderField>();
			for (int i = 0; i < mValues.size(); i++) {
				String fName = mValues.get(i);
				HeaderFieldType fType;
				// EMAIL is checked before NAME, so a position matching both indexes becomes EMAIL.
				if (i == mEMailHeaderIndex)
					fType = HeaderFieldType.EMAIL;
				else if (i == mNameHeaderIndex)
					fType = HeaderFieldType.NAME;
				else
					fType = HeaderFieldType.STANDARD_MERGE_FIELD;
				// The legacy value serves as both the original name and the merge name.
				mHeaderFields.add(new HeaderField(fType, fName, fName));
			}
			
			// clear the old values so this object isn't left in an invalid /
			//    self-contradictory state
			mValues = null;
			// -1 matches no position, so a later conversion cannot misassign types.
			mEMailHeaderIndex = -1;
			mNameHeaderIndex = -1;
		}
	}
}
