package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.FunctionXA;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.model.it019.HTMLBinary;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Values by key, plus inline images referenced by CID that belong to no single value. All mutators
 * throw once petrified.
 */
public class TemplatePlaceholderValues extends PetrifiableModelBean {
	public interface ValuesForm {
		TemplatePlaceholderValues getmPlaceholderValues();

		void setmPlaceholderValues(TemplatePlaceholderValues value);
	}

	private Hashtable<TemplatePlaceholderValueKey, TemplatePlaceholderValue> mValues;
	private boolean mChanged;

	/**
	 * Inline images that are not held by any placeholder value, keyed by content identifier.
	 */
	private Hashtable<String, HTMLBinary> mAdditionalInlineBinaries;

	private static final long serialVersionUID = -5860785152720802984L;

	public TemplatePlaceholderValues() {
		super();
		this.mValues = new Hashtable<TemplatePlaceholderValueKey, TemplatePlaceholderValue>();
		// A new instance counts as changed; a clone does not, because mChanged is not copied.
		this.mChanged = true;
	}

	private TemplatePlaceholderValues(final TemplatePlaceholderValues other) {
		super();

		this.mValues = new Hashtable<TemplatePlaceholderValueKey, TemplatePlaceholderValue>();
		for (TemplatePlaceholderValueKey key : other.mValues.keySet()) {
			// Values are cloned and HTMLBinary objects copied; keys are shared.
			this.mValues.put(key, other.mValues.get(key).clone());
		}
		if (other.mAdditionalInlineBinaries == null) {
			this.mAdditionalInlineBinaries = null;
		}
		else {
			this.mAdditionalInlineBinaries = new Hashtable<String, HTMLBinary>();
			for (String CID : other.mAdditionalInlineBinaries.keySet()) {
				this.mAdditionalInlineBinaries.put(CID, new HTMLBinary(other.mAdditionalInlineBinaries.get(CID)));
			}
		}
	}

	@Override
	public synchronized TemplatePlaceholderValues clone() {
		return new TemplatePlaceholderValues(this);
	}

	/**
	 * Retrieve an HTMLBinary object by its content identifier. The result is null if the CID does not correspond to any
	 * image.
	 */
	@Nullable
	public synchronized HTMLBinary getBinaryForCID(
		@NotNull final String CID
	) {
		// Strips the CID prefix, so a shorter string throws. Only placeholder values are searched,
		// not the additional images.
		return this.getBinaryForImageID(CID.substring(HTMLBinaryUtil.CID_PREFIX_LENGTH));
	}

	/**
	 * Retrieve an HTMLBinary object by its ID. The result is null if the ID does not correspond to any image.
	 */
	@Nullable
	public synchronized HTMLBinary getBinaryForImageID(
		@NotNull final String imageID
	) {
		// Hashtable order is unspecified, so if two values hold the same id, either may be
		// returned.
		for (TemplatePlaceholderValueKey key : this.mValues.keySet()) {
			final TemplatePlaceholderValue value = this.mValues.get(key);

			if (value instanceof TemplateHTMLBinaryPlaceholderValue) {
				HTMLBinary result = ((TemplateHTMLBinaryPlaceholderValue) value).getBinaryForImageID(imageID);

				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the content identifiers of all images held by the placeholder values. The result does not contain any
	 * CID from {@link TemplatePlaceholderValues#mAdditionalInlineBinaries}.
	 */
	@NotNull
	public synchronized Collection<String> getAllBinaryCIDs() {
		final Vector<String> result = new Vector<String>();

		if (!this.mValues.isEmpty()) {
			for (TemplatePlaceholderValueKey key : this.mValues.keySet()) {
				final TemplatePlaceholderValue value = this.mValues.get(key);

				if (value instanceof TemplateHTMLBinaryPlaceholderValue) {
					// multi values
					if (value instanceof TemplateHTMLBinaryPlaceholderMultiValue) {
						TemplateHTMLBinaryPlaceholderMultiValue multiValue = (TemplateHTMLBinaryPlaceholderMultiValue) value;

						for (int i = 0; i < multiValue.getValueCount(); i++) {
							final String CID = multiValue.getImageCID(i);

							if (CID != null) {
								result.add(CID);
							}
						}
					}
					else {
						final TemplateHTMLBinaryPlaceholderValue htmlBinaryValue = (TemplateHTMLBinaryPlaceholderValue) value;
						final String CID = htmlBinaryValue.getImageCID();

						if (CID != null) {
							result.add(CID);
						}
					}
				}
			}
		}

		return result;
	}
	
	public synchronized void clear() {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		
		// Marks changed only if something was removed.
		this.mChanged |= !this.mValues.isEmpty();
		this.mValues.clear();
	}

	public synchronized void put(
		final TemplatePlaceholderValueKey key,
		final TemplatePlaceholderValue value
	) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}

		// Change is judged by equals, so putting an equal value does not mark changed. Hashtable
		// rejects a null key or value after this line.
		this.mChanged |= !Util.areObjectsEqual(this.mValues.get(key), value);
		this.mValues.put(key, value);
	}

	public synchronized void remove(
		final TemplatePlaceholderValueKey key
	) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		
		this.mChanged |= this.mValues.containsKey(key);
		this.mValues.remove(key);
	}

	public synchronized TemplatePlaceholderValue get(
		final TemplatePlaceholderValueKey key
	) {
		return this.mValues.get(key);
	}
	
	public synchronized Iterator<TemplatePlaceholderValueKey> getKeys() {
		return this.mValues.keySet().iterator();
	}

	public synchronized boolean isEmpty() {
		return this.mValues.isEmpty();
	}
	
	public synchronized int getCount() {
		return this.mValues.size();
	}

	/**
	 * Saves an additional inline image in {@link TemplatePlaceholderValues#mAdditionalInlineBinaries}. If an equal
	 * image is already stored, its CID is returned instead. <b>Returns:</b> the image's corresponding CID.
	 */
	public synchronized String addAdditionalInlineBinary(
		final HTMLBinary image
	) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}

		// If the collection contains the image, find the corresponding CID and return it.
		if (this.mAdditionalInlineBinaries != null && this.mAdditionalInlineBinaries.containsValue(image)) {
			for (String cid : this.mAdditionalInlineBinaries.keySet()) {
				if (this.mAdditionalInlineBinaries.get(cid).equals(image)) {
					return cid;
				}
			}

			throw new Error();
		}

		this.mChanged = true;

		if (this.mAdditionalInlineBinaries == null) {
			this.mAdditionalInlineBinaries = new Hashtable<String, HTMLBinary>();
		}

		// A fresh CID is made for each new image.
		final String result = HTMLBinaryUtil.generateCID();
		this.mAdditionalInlineBinaries.put(result, image);

		return result;
	}

	/**
	 * Removes an image from {@link TemplatePlaceholderValues#mAdditionalInlineBinaries}.
	 */
	public synchronized void removeAdditionalInlineBinary(
		final String cid
	) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}

		if (this.mAdditionalInlineBinaries != null) {
			this.mChanged |= this.mAdditionalInlineBinaries.remove(cid) != null;

			if (this.mAdditionalInlineBinaries.isEmpty()) {
				this.mAdditionalInlineBinaries = null;
			}
		}
	}

	/**
	 * Retrieve an image from {@link TemplatePlaceholderValues#mAdditionalInlineBinaries}.
	 */
	@Nullable
	public synchronized HTMLBinary getAdditionalInlineBinary(
		final String cid
	) {
		if (this.mAdditionalInlineBinaries == null) {
			return null;
		}
		else {
			return this.mAdditionalInlineBinaries.get(cid);
		}
	}

	/**
	 * Returns Content IDs of images saved in the {@link TemplatePlaceholderValues#mAdditionalInlineBinaries}.
	 */
	@Nullable
	public synchronized Collection<String> getAdditionalInlineBinaryCIDs() {
		if (this.mAdditionalInlineBinaries == null) {
			return null;
		}
		else {
			// A read-only view backed by the live key set, so it reflects later adds and removes.
			return Collections.unmodifiableCollection(this.mAdditionalInlineBinaries.keySet());
		}
	}

	public synchronized boolean ismChanged() {
		return this.mChanged;
	}

	/**
	 * Converts legacy inline image URLs in all values to CID references. The referenced images are stored in
	 * {@link TemplatePlaceholderValues#mAdditionalInlineBinaries}. Returns true if any value was changed.
	 */
	public synchronized boolean convertToV47(
		final FunctionXA<String, HTMLBinary> legacyResolver
	) throws InternalServerException {
		boolean changed = false;
		// group(1) is the lowercase hex image id. The URL is matched in its HTML-escaped form
		// ("&amp;").
		final Pattern pattern = Pattern.compile("https?://[^/]+/lui/img/pic;jsessionid=[0-9A-F]+\\?t=HTML_FORM_IMAGE&amp;i=([0-9a-f]+)&amp;name=[^&]+&amp;");

		for (TemplatePlaceholderValueKey key : this.mValues.keySet()) {
			changed |= this.mValues.get(key).convertToV47(legacyResolver,
				(cid, hb)-> {
					if (this.mAdditionalInlineBinaries == null) {
						this.mAdditionalInlineBinaries = new Hashtable<String, HTMLBinary>();
					}
					// The "L-Soft" prefix here matches the "cid:L-Soft" text written into the
					// values, so the CID in the text finds this entry.
					this.mAdditionalInlineBinaries.put("L-Soft" + cid, hb);
				},
				pattern);
		}

		return changed;
	}

}
