/*
 * Identifies a placeholder value by placeholder name and value type; equality and hashing use
 * exactly these two fields, so it can serve as a hash key. Deserialization folds the inline and
 * linked binary types into the plain binary ones, so keys read from older serialized data compare
 * equal to keys built with current types. hashCode and equals dereference both fields, so neither
 * may be null there.
 */
package com.mitevik.lui.templates.model.it028;

import com.mitevik.lui.templates.model.it028.TemplatePlaceholder.ValueType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class TemplatePlaceholderValueKey implements Serializable {
	private String mPlaceholderName;
	private ValueType mValueType;
	
	private static final long serialVersionUID = 3139763027702412672L;

	public TemplatePlaceholderValueKey(
		final String placeholder,
		final ValueType type
	) {
		super();
		
		this.mPlaceholderName = placeholder;
		this.mValueType = type;
	}

	private TemplatePlaceholderValueKey(final TemplatePlaceholderValueKey other) {
		// Copies both references; the enum constant and the immutable String need no deeper copy.
		this(other.mPlaceholderName, other.mValueType);
	}

	@Override
	public TemplatePlaceholderValueKey clone() {
		return new TemplatePlaceholderValueKey(this);
	}
	
	private void readObject(final ObjectInputStream input) throws IOException, ClassNotFoundException {
		// Must run first so the fields hold their stored values before they are remapped; single
		// and multi kinds map separately.
		input.defaultReadObject();
		
		// map the legacy inline/linked binary types to the current ones
		if (this.mValueType == ValueType.BINARY_INLINE || this.mValueType == ValueType.BINARY_LINKED) {
			this.mValueType = ValueType.BINARY;
		}
		else if (this.mValueType == ValueType.BINARY_INLINE_MULTI || this.mValueType == ValueType.BINARY_LINKED_MULTI) {
			this.mValueType = ValueType.BINARY_MULTI;
		}
	}
	
	public synchronized String getmPlaceholderName() {
		return this.mPlaceholderName;
	}

	public synchronized String getPlaceholderName() {
		return this.mPlaceholderName;
	}
	
	public synchronized ValueType getmValueType() {
		return this.mValueType;
	}

	/**
	 * Returns the enum's toString text, whereas getmValueType returns the constant itself.
	 */
	public synchronized String getValueType() {
		return this.mValueType.toString();
	}

	@Override
	public synchronized int hashCode() {
		// Example: name "x" with a type of ordinal 2 gives 120 * 3 + 2 = 362; equal keys share
		// name and type, so they hash alike.
		return this.mPlaceholderName.hashCode() * 3 + this.mValueType.ordinal();
	}

	@Override
	public synchronized boolean equals(final Object obj) {
		// The instanceof test also rejects null.
		if (!(obj instanceof TemplatePlaceholderValueKey)) {
			return false;
		}
		
		final TemplatePlaceholderValueKey other = (TemplatePlaceholderValueKey) obj;

		return this.mPlaceholderName.equals(other.mPlaceholderName) && this.mValueType == other.mValueType;
	}
}
