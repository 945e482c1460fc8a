/*
 * Holds an ordered list of text values for one placeholder, in place of the parent's single text,
 * so that each value can be read, set, reordered, added or removed by position. The list is copied
 * when an instance is cloned and when a whole list is assigned, so an instance does not share its
 * vector with its source or with the caller. The position-based mutators and setmTextValues throw
 * PetrificationException once the bean is petrified. setValue and setmTextValues set the changed
 * flag only when the content differs. The joined text, emptiness and completeness are worked out
 * by walking all values, with null treated as an unset slot.
 */
package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.FunctionXA;
import com.mitevik.lui.model.it019.HTMLBinary;

import java.util.Iterator;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

public class TemplatePlaceholderMultiValue extends TemplatePlaceholderValue implements MultiValueProvider {
	private static final long serialVersionUID = -7170899276616279563L;

	/**
	 * Ordered values. A slot may be null (added by addEmptyValue) or an empty string (inserted by
	 * moveValue), and isEmpty and isComplete treat the two differently.
	 */
	private Vector<String> mTextValues;
	
	public TemplatePlaceholderMultiValue(
		final String text
	) {
		super();

		this.mTextValues = new Vector<String>();
		this.mTextValues.add(text);
	}

	private TemplatePlaceholderMultiValue(final TemplatePlaceholderMultiValue other) {
		super();

		this.copyFromOther(other);
	}

	@Override
	public void copyFromOther(final TemplatePlaceholderValue other) {
		// Copies the vector so that later edits to either instance do not reach the other. The
		// cast makes copying from a plain single-value instance throw ClassCastException.
		this.mTextValues = (Vector) ((TemplatePlaceholderMultiValue) other).mTextValues.clone();
	}

	@Override
	public synchronized TemplatePlaceholderMultiValue clone() {
		return new TemplatePlaceholderMultiValue(this);
	}

	/**
	 * Returns a concatenation of the values.<br>
	 * Values are separated by "\r\n---\r\n".
	 */
	@Override
	public synchronized String getmTextValue() {
		StringBuilder result = new StringBuilder();
		for (String value : this.mTextValues) {
			// The separator depends on the length built so far, so leading null or empty values
			// add no separator. Values null, "b" give just "b", while "a", null, "b" give "a",
			// separator, separator, "b".
			if (result.length() > 0) {
				result.append("\r\n---\r\n");
			}
			
			result.append(value == null ? "" : value);
		}
		
		return result.toString();
	}

	@Override
	public synchronized String getValue(final int position) {
		// Positions at or past the end read as an empty string. A negative position goes to
		// elementAt, which throws.
		return mTextValues.size() > position ? mTextValues.elementAt(position) : "";
	}

	public synchronized void setValue(
		final int position,
		final String value
	) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}

		// Positions past the end are ignored rather than growing the list.
		if (position < this.mTextValues.size() && !Util.areObjectsEqual(this.mTextValues.elementAt(position), value)) {
			this.mTextValues.set(position, value);
			this.mChanged = true;
		}
	}

	@Override
	public Iterator<String> getValues() {
		return this.getmTextValues();
	}

	@Override
	public synchronized void moveValue(
		final int position,
		final boolean up
	) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		
		// Up swaps a value with its successor. The last slot has no successor, so an empty string
		// is inserted at its position, which pushes it one place towards the end: values a, b with
		// position 1 become a, "", b.
		if (up) {
			if (position >= this.mTextValues.size() - 1) {
				this.mTextValues.insertElementAt("", position);
			}
			else {
				final String tmp = this.mTextValues.elementAt(position + 1);
				this.mTextValues.set(position + 1, this.mTextValues.elementAt(position));
				this.mTextValues.set(position, tmp);
			}
		}
		else {
			// Down swaps a value with its predecessor. At or past the end, an empty string is
			// inserted at position - 1, so a, b with position 2 become a, "", b. Position 0 is
			// stopped here only when assertions are enabled; otherwise elementAt(-1) throws.
			assert position > 0 : "Unable to move first element to the left";
			if (position >= this.mTextValues.size()) {
				this.mTextValues.insertElementAt("", position - 1);
			}
			else {
				final String tmp = this.mTextValues.elementAt(position - 1);
				this.mTextValues.set(position - 1, this.mTextValues.elementAt(position));
				this.mTextValues.set(position, tmp);
			}
		}
	}

	@Override
	public synchronized void deleteValue(
		final int position
	) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}

		// Later values shift one position lower. An out-of-range position makes Vector.remove
		// throw.
		this.mTextValues.remove(position);
	}

	@Override
	public synchronized void addEmptyValue() {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		
		// Appends null rather than an empty string, so the new slot counts as unset in isEmpty and
		// isComplete whatever multiSymbol is.
		this.mTextValues.add(null);
	}

	@Override
	public synchronized void setmTextValue(final String mTextValue) {
		// The single-text setter is not supported here; values change by position or as a whole
		// list.
		throw new UnsupportedOperationException();
	}

	public synchronized Iterator<String> getmTextValues() {
		// The iterator runs over the live vector, not a copy, so changing the values while
		// iterating can make Vector's fail-fast iterator throw ConcurrentModificationException.
		return this.mTextValues.iterator();
	}
	
	@Override
	public synchronized int getValueCount() {
		return this.mTextValues.size();
	}

	public synchronized void setmTextValues(final Vector<String> mTextValues) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}

		// A null list is ignored. A differing list is stored as a copy, so the caller's vector
		// stays independent.
		if (mTextValues != null && !Util.areObjectsEqual(this.mTextValues, mTextValues)) {
			this.mTextValues = (Vector) mTextValues.clone();
			this.mChanged = true;
		}
	}

	@Override
	public synchronized boolean isEmpty(
		final boolean multiSymbol
	) {
		// Not empty as soon as one value is non-null and, when multiSymbol is false, also
		// non-empty. An empty list counts as empty.
		for (String value : this.mTextValues) {
			if (value != null && (multiSymbol || !value.isEmpty())) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public synchronized boolean isComplete(
		final boolean multiSymbol
	) {
		// Complete only if every value is non-null and, unless multiSymbol is true, non-empty. An
		// empty list is therefore both empty and complete.
		for (String value : this.mTextValues) {
			if (value == null || (!multiSymbol && value.isEmpty())) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Replaces legacy inline image URLs matched by the pattern with CID references and passes the
	 * referenced images to the consumer. Returns true if any value was changed.
	 */
	@Override
	public synchronized boolean convertToV47(
		final FunctionXA<String, HTMLBinary> legacyResolver,
		final BiConsumer<String, HTMLBinary>  additionalBinaryConsumer,
		final Pattern pattern
	) throws InternalServerException {
		boolean changed = false;

		for (int v = 0; v < this.mTextValues.size(); v++) {
			String value = this.mTextValues.get(v);

			if(value != null) {
				// Each image id is resolved once per value; the same id found in another value is
				// resolved and passed again.
				String converted = convertTextToV47(value, legacyResolver, additionalBinaryConsumer, pattern);
				// A null result means the pattern found nothing, so the slot is left as it is.
				if(converted != null) {
					this.mTextValues.set(v, converted);
					changed = true;
				}
			}
		}
		
		return changed;
	}
}
