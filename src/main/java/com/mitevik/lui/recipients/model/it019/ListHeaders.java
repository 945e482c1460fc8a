/*
 * Models the column headers of an uploaded recipient list: each column becomes a header field with
 * a type and a merge field name, alongside the bulk To-field name and address parts, a usage type
 * (mail merge or ignore) and preview rows. initializeHeaderFields builds the fields from parsed
 * column names, applyHeaderFields and the setters take edits from the form, and most setters mark
 * the object changed. The bulk-part, usage-type and preview setters refuse changes once the object
 * is petrified. readObject migrates older serialized layouts into the current field list, and
 * isComplete and validate judge whether the settings allow sending.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.v06.HeaderFieldsCatalog;
import com.mitevik.lui.recipients.form.HeaderFieldBean;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.HeaderFieldsCollection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Objects;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ListHeaders extends Headers {
	
	/**
	 * Reports only whether any field moved into or out of the IGNORED type, not other edits.
	 */
	public static enum HeaderFieldsApplyResult {
		// ignored field changed means: changed 'ignored'-status
		IGNORED_FIELDS_CHANGED, IGNORED_FIELDS_UNCHANGED
	}

	private static final long serialVersionUID = -9126141696963183639L;

	private String mBulkToFieldNamePart;
	private String mBulkToFieldAddressPart;
	protected HeaderUsageType mHeaderUsageType;
	/**
	 * Kept as given; the getter hands out a deep copy so callers cannot alter these rows.
	 */
	private Vector<? extends Vector<String>> mPreviewRecipients;
	/**
	 * Transient, so it reads false after deserialization; only the copy constructor sets it, from
	 * the source's usage type.
	 */
	private transient boolean mModelHasHeaderUsageTypeIgnore;

/* 
 * 
 * Fields below only for deserialization of older objects
 * 
 */
	@SuppressWarnings("unused")
	@Deprecated
	private PetrifiableVector<String> mOriginalHeaderLabels;
	@SuppressWarnings("unused")
	@Deprecated
	private TreeSet<String> mOriginalLabelsOfIgnoredHeaders;
	@SuppressWarnings("unused")
	@Deprecated
	private Vector<HeaderFieldType> mHeaderFieldTypes;
	
	/**
	 * Stores every argument as given; the header field collection goes to the superclass.
	 */
	public ListHeaders(Collection<HeaderField> pMailMergeHeaderFields, String pBulkToFieldNamePart, String pBulkToFieldAddressPart, HeaderUsageType pHeaderUsageType, Vector<? extends Vector<String>> pParsedFirstTwoLines) {
		super(pMailMergeHeaderFields);
		mBulkToFieldNamePart = pBulkToFieldNamePart;
		mBulkToFieldAddressPart = pBulkToFieldAddressPart;
		mHeaderUsageType = pHeaderUsageType;
		mPreviewRecipients = pParsedFirstTwoLines;
	}
	
/*
 * 
 * More constructors:
 * 
 */
	public ListHeaders(Vector<HeaderField> vHeaderFields, Vector<? extends Vector<String>> vParsedFirstTwoLines) {
		// After delegating, the field list is replaced with clones of each field, so later changes
		// to the caller's fields do not reach this object.
		this(vHeaderFields, "", "", HeaderUsageType.MAILMERGE, vParsedFirstTwoLines);

		if (vHeaderFields != null) {
			mHeaderFields = new Vector<HeaderField>();
			for (HeaderField actHeaderField : vHeaderFields) {
				mHeaderFields.add(actHeaderField.clone());
			}
		}
	}
	
	public ListHeaders() {
		// Empty headers: no fields, blank bulk parts, mail merge usage and no preview rows.
		this(null, "", "", HeaderUsageType.MAILMERGE, null);
	}

	public ListHeaders(ListHeaders pListFileHeader) {
		// The field list goes to the superclass as is, while the preview rows are deep-copied
		// through the getter.
		super(pListFileHeader.mHeaderFields);
		mBulkToFieldNamePart = pListFileHeader.getmBulkToFieldNamePart();
		mBulkToFieldAddressPart = pListFileHeader.getmBulkToFieldAddressPart();
		mHeaderUsageType = pListFileHeader.getmHeaderUsageType();
		mPreviewRecipients = pListFileHeader.getmPreviewRecipients();
		mModelHasHeaderUsageTypeIgnore = pListFileHeader.getmHeaderUsageType() == HeaderUsageType.IGNORE;
	}

/*
 * 
 * Methods:
 * 
 */
	public ListHeaders removeAdditionalMergeFields() {
		// Keeps every field whose type is not ADDITIONAL_MERGE_FIELD in its original order; with
		// no fields the result is an empty vector rather than null, and this instance is returned
		// for chaining.
		Vector<HeaderField> vClone = new Vector<HeaderField>();
		if (mHeaderFields != null) {
			for (HeaderField actHeaderField : mHeaderFields) {
				if (actHeaderField.type() != HeaderFieldType.ADDITIONAL_MERGE_FIELD) {
					vClone.add(actHeaderField);
				}
			}
		}
		mHeaderFields = vClone;
		return this;
	}
	
	public void initializeHeaderFields(PetrifiableVector<String> pActualFields, CacheScope pCacheScope) throws InternalServerException {
		if (pActualFields != null) {
			// Rebuilds only when the column names differ from the current original names, so
			// re-reading the same file keeps edited types and merge names; a null argument clears
			// the fields.
			if (!Objects.equals(pActualFields, mHeaderFields == null ? null : HeaderFieldsCollection.getOriginalFieldNames(mHeaderFields))) {
				PetrifiableVector<HeaderField> vHeaderFields = new PetrifiableVector<HeaderField>(HeaderField.class);
				HeaderFieldsCatalog vCatalog = HeaderFieldsCatalog.get(pCacheScope);
				for (String actHeaderFieldName : pActualFields) {
					// replace every character not valid in a merge field name by '_'
					final StringBuilder vFilteredMergeField = new StringBuilder();
					for (char actChar : actHeaderFieldName.toCharArray()) {
						boolean vFound = false;
						// Each character not in this set becomes '_' and the result is
						// upper-cased, so "E-mail 1" becomes "E_MAIL_1"; letters such as 'ü' are
						// also replaced.
						for (char vValidChar : "_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray()) {
							if (Character.toUpperCase(actChar) == vValidChar) {
								vFound = true;
								break;
							}
						}
						if (!vFound) {
							vFilteredMergeField.append('_');
						} else {
							vFilteredMergeField.append(actChar);
						}
					}
					// The catalog is searched with the raw column name, not the filtered one; only
					// unknown columns get the generated merge name.
					HeaderField vExistingField = vCatalog.getField(actHeaderFieldName);
					if (vExistingField != null) {
						// take the field known to the catalog
						vHeaderFields.add(vExistingField.clone());
					} else {
						vHeaderFields.add(new HeaderField(HeaderFieldType.ADDITIONAL_MERGE_FIELD, actHeaderFieldName, vFilteredMergeField.toString().toUpperCase()));
					}
				}
				mHeaderFields = vHeaderFields;
			}
		} else {
			mHeaderFields = null;
		}
	}

	private void readObject(ObjectInputStream pReadObjectStream) throws IOException, ClassNotFoundException {
		pReadObjectStream.defaultReadObject();
		
		// Runs after defaultReadObject, once all stored fields, including the deprecated ones, are
		// restored.
		convertValuesToHeaderFields();
		
		// Older streams may carry fields without a type vector, so the types are taken from the
		// fields themselves.
		if (mHeaderFields != null && mHeaderFieldTypes == null) {
			// derive the field types from the header fields
			mHeaderFieldTypes = new Vector<HeaderFieldType>();
			for (HeaderField actHeaderField : mHeaderFields) {
				mHeaderFieldTypes.add(actHeaderField.type());
			}
		}
		// Pairs label i with merge name i and type i, so both vectors need at least as many
		// entries as there are labels; EMAIL and NAME keep their type, others become
		// STANDARD_MERGE_FIELD unless the label is in the ignored set.
		if (mOriginalHeaderLabels != null && mHeaderFieldTypes != null && mHeaderFields != null) {
			// Data migration for older objects
			
			Vector<HeaderField> vHeaderFields = new Vector<HeaderField>();
			for (int vCounter = 0; vCounter < mOriginalHeaderLabels.size(); vCounter++) {
				String actHeaderLabel = mOriginalHeaderLabels.elementAt(vCounter);
				String actMergeField = mHeaderFields.get(vCounter).mergeFieldName();
				HeaderFieldType actFieldType = mHeaderFieldTypes.get(vCounter);
				if (actFieldType == HeaderFieldType.EMAIL) {
					vHeaderFields.add(new HeaderField(HeaderFieldType.EMAIL, actHeaderLabel, actMergeField));
				} else if (actFieldType == HeaderFieldType.NAME) {
					vHeaderFields.add(new HeaderField(HeaderFieldType.NAME, actHeaderLabel, actMergeField));
				} else if (mOriginalLabelsOfIgnoredHeaders == null || !mOriginalLabelsOfIgnoredHeaders.contains(actHeaderLabel)) {
					vHeaderFields.add(new HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, actHeaderLabel, actMergeField));
				} else {
					vHeaderFields.add(new HeaderField(HeaderFieldType.IGNORED, actHeaderLabel, actMergeField));
				}
			}
			mHeaderFields = vHeaderFields;
			// Clearing the deprecated fields keeps the migration from running again and keeps them
			// out of the next serialized form.
			mHeaderFieldTypes = null;	// does not need to be persisted anymore
			mOriginalHeaderLabels = null;	// does not need to be persisted anymore
			mOriginalLabelsOfIgnoredHeaders = null;	// does not need to be persisted anymore
		}
	};

	public boolean isModelHasHeaderUsageTypeIgnore() {
		return mModelHasHeaderUsageTypeIgnore;
	}
	
	/**
	 * Compares by position, so pHeaderFields needs at least as many entries as the current list,
	 * which must not be null; the list is then rebuilt entirely from the beans.
	 */
	public HeaderFieldsApplyResult applyHeaderFields(HeaderFieldBean[] pHeaderFields) {
		// helper fields
		boolean vIgnoredFieldsChanged = false;
		boolean vFlaggedFieldsChanged = false;

		// check if list profile has to be updated
		for (int vCounter = 0; vCounter < mHeaderFields.size(); vCounter++) {
			HeaderField actHeaderField = mHeaderFields.get(vCounter);
			HeaderFieldBean actBean = pHeaderFields[vCounter];
			// Since == binds tighter than !=, this is true when exactly one side is IGNORED:
			// IGNORED to STANDARD counts, STANDARD to NAME does not.
			if (actHeaderField.type() == HeaderFieldType.IGNORED != (actBean.getFieldType() == HeaderFieldType.IGNORED)) {
				vIgnoredFieldsChanged = true;
			}
			// Only beans flagged as changed mark the object changed; a type switch alone does not.
			vFlaggedFieldsChanged |= actBean.isChanged();
		}
		if (pHeaderFields.length > mHeaderFields.size()) {
			// additional fields count as a change of the ignored status
			vIgnoredFieldsChanged = true;
			vFlaggedFieldsChanged = true;
		}
		
		if (vFlaggedFieldsChanged) {
			setChanged(true);
		}
		
		// now really apply changes
		mHeaderFields = new Vector<HeaderField>();
		for (HeaderFieldBean actBean: pHeaderFields) {
			HeaderField actHeaderField = new HeaderField(actBean.getFieldType(), actBean.getOriginalFieldName(), actBean.getMergeFieldName());
			mHeaderFields.add(actHeaderField);
		}
		
		return vIgnoredFieldsChanged ? HeaderFieldsApplyResult.IGNORED_FIELDS_CHANGED : HeaderFieldsApplyResult.IGNORED_FIELDS_UNCHANGED;
	}

	@Override
	public boolean isComplete() {
		// Mail merge needs an e-mail header and at most one NAME field (two NAME fields fail);
		// ignore mode needs a non-empty address part; both also need preview rows.
		boolean vSetEMailHeaderPresent = getmEMailHeader() != null && !getmEMailHeader().isEmpty();
		boolean vSetToAdressPresent = mBulkToFieldAddressPart != null && !mBulkToFieldAddressPart.isEmpty();
		
		int vCountEligibleNameFields = 0;
		if (mHeaderFields != null) {
			for (HeaderField actHeaderField : mHeaderFields) {
				HeaderFieldType actHeaderFieldType = actHeaderField.type();
				if (actHeaderFieldType == HeaderFieldType.NAME) {
					vCountEligibleNameFields++;
				} else if (actHeaderFieldType == null) {
					// Header-field types not available
					return false;
				}
			}
		}
		
		boolean vCompleteMailMerge = mHeaderUsageType == HeaderUsageType.MAILMERGE && vSetEMailHeaderPresent && vCountEligibleNameFields < 2;
		boolean vCompleteBulk = mHeaderUsageType == HeaderUsageType.IGNORE && vSetToAdressPresent;
		
		return (vCompleteMailMerge || vCompleteBulk) && mPreviewRecipients != null;
	}

	@Override
	public String headerToBypassValidation() {
		// No header is exempt from validation for list files.
		return null;
	}
	@Override
	public boolean equals(Object pOtherObject) {
		if (pOtherObject instanceof ListHeaders) {
			ListHeaders vOtherListHeaders = (ListHeaders)pOtherObject;
			// Preview rows are not compared, so two headers differing only in preview count as
			// equal.
			return super.equals(vOtherListHeaders) &&
					Util.areObjectsEqual(vOtherListHeaders.getmBulkToFieldAddressPart(), mBulkToFieldAddressPart) &&
					Util.areObjectsEqual(vOtherListHeaders.getmBulkToFieldNamePart(), mBulkToFieldNamePart) &&
					vOtherListHeaders.getmHeaderUsageType() == mHeaderUsageType;
		} else {
			return false;
		}
	}
	@Override
	public ActionErrors validate(final ActionErrors pActionErrors) {
		// Extra checks apply only in ignore mode: the address part must pass MailUtil and the name
		// part may not contain '<' or '>'; null parts are skipped.
		ActionErrors vActionErrors = super.validate(pActionErrors);
		
		if (mHeaderUsageType == HeaderUsageType.IGNORE) {
			if (mBulkToFieldAddressPart != null && !MailUtil.isValidMailAddress(mBulkToFieldAddressPart)) {
				// The superclass may return null, so the errors object is created only when
				// needed.
				if (vActionErrors == null) {
					vActionErrors = new ActionErrors();
				}
				vActionErrors.add("errors", new ActionError("recipients.err.illegalToFieldAddressPart"));
			}
			if (mBulkToFieldNamePart != null && (mBulkToFieldNamePart.indexOf('<') > -1 || mBulkToFieldNamePart.indexOf('>') > -1)) {
				if (vActionErrors == null) {
					vActionErrors = new ActionErrors();
				}
				vActionErrors.add("errors", new ActionError("recipients.err.illegalToFieldNamePart"));
			}
		}
		return vActionErrors;
	}

	@Override
	public void reset() {
		// The usage type is kept; these setters throw if the object is petrified, and the blank
		// bulk parts mark it changed when they differ.
		setHeaderFields(null);
		setmPreviewRecipients(null);
		setmBulkToFieldAddressPart("");
		setmBulkToFieldNamePart("");
		mHeaderFieldTypes = null;
	}

/*
 * 
 * Getter and setter:
 * 
 */
	public String getmValue(int index) {
		// Index beyond the list throws from Vector; with no fields any index yields "".
		if (mHeaderFields != null) {
			return mHeaderFields.elementAt(index).mergeFieldName();
		} else {
			return "";
		}
	}

	public void setmValue(int index, String token) {
		HeaderField vEmailHeader = mHeaderFields.elementAt(index);
		// The comparison ignores case and the stored name is upper-cased, so "email" over "EMAIL"
		// changes nothing; the field list and token must not be null.
		if (!vEmailHeader.mergeFieldName().equalsIgnoreCase(token)) {
			setChanged(true);
			mHeaderFields.set(index, new HeaderField(vEmailHeader.type(), vEmailHeader.originalFieldName(), token.toUpperCase()));
		}
	}

	public String getmBulkToFieldNamePart() {
		return mBulkToFieldNamePart;
	}

	public void setmBulkToFieldNamePart(String pBulkToFieldNamePart) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		// Null is ignored and an equal value does not mark the object changed.
		if (pBulkToFieldNamePart != null && !pBulkToFieldNamePart.equals(mBulkToFieldNamePart)) {
			mBulkToFieldNamePart = pBulkToFieldNamePart;
			setChanged(true);
		}
	}

	public String getmBulkToFieldAddressPart() {
		return mBulkToFieldAddressPart;
	}

	public void setmBulkToFieldAddressPart(String pBulkToFieldAddressPart) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		if (pBulkToFieldAddressPart != null && !pBulkToFieldAddressPart.equals(mBulkToFieldAddressPart)) {
			mBulkToFieldAddressPart = pBulkToFieldAddressPart;
			setChanged(true);
		}
	}

	@Override
	public HeaderUsageType getmHeaderUsageType() {
		return mHeaderUsageType;
	}

	public void setmHeaderUsageType(HeaderUsageType pHeaderUsageType) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		if (mHeaderUsageType != pHeaderUsageType) {
			mHeaderUsageType = pHeaderUsageType;
			setChanged(true);
		}
	}

	public String getmHeaderUsageType_String() {
		if (mHeaderUsageType != null) {
			return mHeaderUsageType.toString();
		}
		return null;
	}

	public void setmHeaderUsageType_String(String pHeaderUsageType) {
		// The name is resolved through HeaderUsageType; the object is marked changed only when the
		// resolved type differs.
		HeaderUsageType vHeaderUsageType = HeaderUsageType.getTypeByName(pHeaderUsageType);
		if (vHeaderUsageType != mHeaderUsageType) {
			mHeaderUsageType = vHeaderUsageType;
			setChanged(true);
		}
	}

	public Vector<Vector<String>> getmPreviewRecipients() {
		if (mPreviewRecipients == null) {
			return null;
		} else {
			// deep copy of the preview rows
			Vector<Vector<String>> vClone = (Vector<Vector<String>>) mPreviewRecipients.clone();
			for (int vCounter = 0; vCounter < vClone.size(); vCounter++) {
				vClone.setElementAt((Vector<String>) vClone.elementAt(vCounter).clone(), vCounter);
			}
			return vClone;
		}
	}

	public void setmPreviewRecipients(
			Vector<? extends Vector<String>> pPreviewRecipients) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		// Stored without copying, unlike the getter.
		mPreviewRecipients = pPreviewRecipients;
	}
}
