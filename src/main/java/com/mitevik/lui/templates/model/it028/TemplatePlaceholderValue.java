package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.FunctionXA;
import com.mitevik.lui.model.it019.HTMLBinary;

import java.util.HashMap;
import java.util.HashSet;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single text value. Setters throw once petrified, and mChanged records only real changes until
 * it is reset with setmChanged.
 */
public class TemplatePlaceholderValue extends PetrifiableModelBean {
	private static final long serialVersionUID = 8822000909733836391L;
	
	protected String mTextValue;
	protected boolean mChanged;

	/**
	 * Leaves mTextValue null, for subclasses that keep their own storage.
	 */
	protected TemplatePlaceholderValue() {
		super();
	}
	
	public TemplatePlaceholderValue(
		final String text
	) {
		super();

		this.mTextValue = text;
	}

	protected TemplatePlaceholderValue(final TemplatePlaceholderValue other) {
		super();

		// Calls an overridable method, so a subclass override runs before that subclass's
		// constructor body.
		this.copyFromOther(other);
	}

	public void copyFromOther(final TemplatePlaceholderValue other) {
		// mChanged is not copied, so a clone starts unchanged.
		this.mTextValue = other.mTextValue;
	}

	@Override
	public synchronized TemplatePlaceholderValue clone() {
		return new TemplatePlaceholderValue(this);
	}
	
	public synchronized String getmTextValue() {
		return this.mTextValue;
	}

	public synchronized void setmTextValue(
		final String mTextValue
	) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}

		if (!Util.areObjectsEqual(this.mTextValue, mTextValue)) {
			this.mTextValue = mTextValue;
			this.mChanged = true;
		}
	}

	public synchronized boolean ismChanged() {
		return this.mChanged;
	}

	public synchronized void setmChanged(final boolean mChanged) {
		this.mChanged = mChanged;
	}

	public synchronized boolean isEmpty(
		final boolean multiSymbol
	) {
		// With multiSymbol true, "" counts as a value; isComplete is the exact negation here.
		return this.mTextValue == null || (!multiSymbol && this.mTextValue.isEmpty());
	}

	public synchronized boolean isComplete(
		final boolean multiSymbol
	) {
		return this.mTextValue != null && (multiSymbol || !this.mTextValue.isEmpty());
	}

	/**
	 * Replaces legacy inline image URLs matched by the pattern with CID references and passes the
	 * referenced images to the consumer. Returns true if the value was changed.
	 */
	public synchronized boolean convertToV47(
		final FunctionXA<String, HTMLBinary> legacyResolver,
		final BiConsumer<String, HTMLBinary>  additionalBinaryConsumer,
		final Pattern pattern
	) throws InternalServerException {
		boolean changed = false;

		if(this.mTextValue != null) {
			String converted = convertTextToV47(this.mTextValue, legacyResolver, additionalBinaryConsumer, pattern);
			if(converted != null) {
				this.mTextValue = converted;
				changed = true;
			}
		}
		
		return changed;
	}

	/**
	 * Replaces every URL form of each legacy inline image matched by the pattern in text with its
	 * CID reference and passes each image once to the consumer, with the bare id without the
	 * "L-Soft" prefix. Returns the converted text, or null if the text holds no such URL.
	 */
	protected static String convertTextToV47(
		String text,
		final FunctionXA<String, HTMLBinary> legacyResolver,
		final BiConsumer<String, HTMLBinary>  additionalBinaryConsumer,
		final Pattern pattern
	) throws InternalServerException {
		Matcher matcher = pattern.matcher(text);
		// Keyed by the full URL, so every URL form that names an image id is replaced.
		HashMap<String, String> urls = new HashMap<>();
		while(matcher.find()) {
			urls.put(matcher.group(0), matcher.group(1));
		}
		if(urls.isEmpty()) {
			return null;
		}
		for(String url : urls.keySet()) {
			// replace rewrites every occurrence of that URL.
			text = text.replace(url, "cid:L-Soft" + urls.get(url));
		}
		for(String cid : new HashSet<>(urls.values())) {
			additionalBinaryConsumer.accept(cid, legacyResolver.apply(cid));
		}
		return text;
	}
}
