package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.Util;

/**
 * This class encapsulates the details of the selected template.
 * <p>
 * All read methods of this class acquire a lock on the object itself.
 */
public class TemplateSelectionDetails extends PetrifiableModelBean {



	// -----------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------

	/*
	 * Note: Any changes to the fields in the following need to be reflected in the
	 * clone() implementation below!
	 */

    /** The source object to use to drive the logic for this selection */
    private TemplateSource mTemplateSource;

    /** The <code>seqNo</code> of the template, or {@link #SYSTEM_TEMPLATE_SEQNO} for a system template */
    private String mTemplateSeqNo;

    /** The name of the template */
    private String mTemplateName;

    /** Whether drop-ins are used */
	private boolean mUseDropIns;

    private boolean mHasAltText;

    /** The modification time of the template, or the creation time of this selection for system templates */
    private long mTemplateTimestamp;

    /** The intended contentType of the document being created */
    private TemplateContentType mTemplateContentType;

	/**
	 * Serial version identifier.
	 */
	private static final long serialVersionUID = 1324951703958633414L;

	/**
	 * The seqNo used to identify a system template.
	 */
	public static final String SYSTEM_TEMPLATE_SEQNO = "-2";

	// -----------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------

	public TemplateSelectionDetails(UserTemplate userTemplate) {

		// Takes a clone of the user template's source instead of sharing its reference, so this
		// selection keeps its own source object.
		mTemplateSource = userTemplate.getmTemplateSource().clone();

		mTemplateSeqNo = userTemplate.getmSeqNo();

		mTemplateName = userTemplate.getmName();

		mTemplateTimestamp = userTemplate.getmModificationTimestamp();

		mTemplateContentType = userTemplate.getmContentType();

		mUseDropIns = userTemplate.ismUseDropIns();

        mHasAltText = userTemplate.ismHasAltText();

    }

	public TemplateSelectionDetails(SystemTemplate systemTemplate, String id) {

		// A system template has no seqNo of its own, so the source is chosen by the given id and
		// is not cloned here.
		mTemplateSource = systemTemplate.getTemplateSource(id);

		// isSystemTemplate() relies on this fixed value, which marks the selection as a system
		// template.
		mTemplateSeqNo = SYSTEM_TEMPLATE_SEQNO;

		mTemplateName = systemTemplate.getmName();

		// Stamped when this selection is created, so two selections of the same system template
		// made in different milliseconds are not equal.
		mTemplateTimestamp = System.currentTimeMillis();

		mTemplateContentType = systemTemplate.getmContentType();

		mUseDropIns = systemTemplate.ismUseDropIns();

        mHasAltText = systemTemplate.ismHasAltText();

	}

	/**
	 * Private - our user is {@link #clone()}.
	 */
	private TemplateSelectionDetails(TemplateSelectionDetails src) {

		// Only the source is cloned. The other fields are strings, primitives or the content type,
		// and are copied as they stand.
		mTemplateSource = src.mTemplateSource.clone();

		mTemplateSeqNo = src.mTemplateSeqNo;

		mTemplateName = src.mTemplateName;

		mTemplateTimestamp = src.mTemplateTimestamp;

		mTemplateContentType = src.mTemplateContentType;

		mUseDropIns = src.ismUseDropIns();

        mHasAltText = src.ismHasAltText();

    }

	/**
	 * The lock on this object is held while the private constructor reads the fields, so the copy
	 * never mixes values from before and after a concurrent change.
	 */
	@Override
	public synchronized TemplateSelectionDetails clone() {

		return new TemplateSelectionDetails(this);

	}

	// -----------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------

	public synchronized boolean isSystemTemplate() {

		// The constant is put first so that a null seqNo gives false instead of throwing.
		return SYSTEM_TEMPLATE_SEQNO.equals(mTemplateSeqNo);

	}

	public synchronized TemplateSource getmTemplateSource() {

		return mTemplateSource;

	}

    public synchronized String getmTemplateSeqNo() {

		return mTemplateSeqNo;

	}

	public synchronized String getmTemplateName() {

		return mTemplateName;

	}

	public synchronized long getmTemplateTimestamp() {

		return mTemplateTimestamp;

	}

	public synchronized TemplateContentType getmTemplateContentType() {

		return mTemplateContentType;

	}

	/**
	 * @return <code>true</code> when drop-ins are used.
	 */
	public synchronized boolean ismUseDropIns() {

		return mUseDropIns;

	}

    public synchronized boolean ismHasAltText() {

        return mHasAltText;

    }

	// If you change the fields, update this accordingly!

	@Override
	public synchronized boolean equals(Object that) {
		if (that instanceof TemplateSelectionDetails == false) {
			return false;
		}
		TemplateSelectionDetails tsd = (TemplateSelectionDetails) that;
		// mTemplateSeqNo is dereferenced directly, so it is expected to be non-null. Name and
		// source go through Util.areObjectsEqual, and the content type is compared by identity.
		return (Util.areObjectsEqual(mTemplateName, tsd.mTemplateName) && mTemplateSeqNo.equals(tsd.mTemplateSeqNo)
				&& mTemplateTimestamp == tsd.mTemplateTimestamp && mTemplateContentType == tsd.mTemplateContentType
				&& mUseDropIns == tsd.ismUseDropIns() && mHasAltText == tsd.ismHasAltText()
                && Util.areObjectsEqual(mTemplateSource, tsd.mTemplateSource));
	}

	@Override
	public synchronized int hashCode() {
		int seqNoHash = (mTemplateSeqNo == null) ? 0 : mTemplateSeqNo.hashCode();
		return 31 * seqNoHash + (int) (mTemplateTimestamp ^ (mTemplateTimestamp >>> 32));
	}

}
