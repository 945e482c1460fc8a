/*
 * Holds and checks the input of a font edit dialog: the font name, a custom fallback list, a
 * default fallback, and web font settings made of a URL and a validity flag. Setters store raw
 * input. validate cleans the name, fallback list and URL in place, then checks them against an
 * existing font list, so getters return cleaned values only after validate has run. The
 * default-fallback select options are built once for the class; the font-type options are built
 * per instance from the resource bundle.
 */
package com.mitevik.lui.preferences.actions2;

import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.model.v06.FontDefinition;
import com.mitevik.lui.model.v06.FontList;

import java.util.Collection;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;

public class FontListViewData extends Struts2ViewData {

	private String mFontName;

	private String mFallbackList;
	private FontDefinition.Fallback mDefaultFallback;

	private boolean mWebFont;
	private String mFontURL;
	private boolean mWebFontURLValid;

	/**
	 * The font's name before editing; validate reports no duplicate when the new name equals this
	 * one ignoring case, so keeping a font's own name is accepted.
	 */
	private String mOriFontName;

	private static final Collection<HTMLSelectOption> AVAILABLE_DEFAULT_FALLBACKS;

	private final Vector<HTMLSelectOption> mAvailableFontTypes = new Vector<>();

	static {
		Vector<HTMLSelectOption> fallbacks = new Vector<>();
		for (FontDefinition.Fallback fallback : FontDefinition.Fallback.values())
			fallbacks.add(new HTMLSelectOption(fallback.toString(), fallback.mCSSName));
		// Shared by all instances and read-only; each Fallback constant gives one option whose
		// value is the constant's name and whose label is its CSS name.
		AVAILABLE_DEFAULT_FALLBACKS = Collections.unmodifiableCollection(fallbacks);
	}

	public FontListViewData(ResourceBundle bundle) {
		super(bundle);
		// The option values "false" and "true" line up with the boolean web-font flag that
		// setWebFont receives.
		mAvailableFontTypes.add(new HTMLSelectOption("false", mBundle.getString("userSettings/preferences/fonts.editDialog.msg.standardFont")));
		mAvailableFontTypes.add(new HTMLSelectOption("true", mBundle.getString("userSettings/preferences/fonts.editDialog.msg.webFont")));
	}

	public Vector<HTMLSelectOption> getAvailableFontTypes() {
		return mAvailableFontTypes;
	}

	public Vector<ZErrorInfo> validate(FontList existingFontList) {
		// mFontName must be non-null here. After normalizing, any backslashes and single quotes
		// are removed.
		mFontName = FontDefinition.normalizeCssFontFamily(mFontName).replaceAll("[\\\\']+", "").trim();

		if (mFallbackList != null) {
			if (!mFallbackList.isEmpty()) {
				// Every generic fallback CSS name is removed case-insensitively from the custom
				// list, because the default fallback is chosen separately. The list is then
				// normalized again.
				for (FontDefinition.Fallback fallback : FontDefinition.Fallback.values())
					mFallbackList = Util.replaceStringIgnoreCase(mFallbackList, fallback.mCSSName, "");

				mFallbackList = FontDefinition.normalizeCssFontFamily(mFallbackList);
			}

			// An empty list, whether given or left after removal, is stored as null, so the getter
			// returns either null or a non-empty string.
			if (mFallbackList.isEmpty())
				mFallbackList = null;
		}

		if (mFontURL != null) {
			// percent-encode characters that could break out of the surrounding markup
			mFontURL = mFontURL.replace("<", "%3C").replace(">", "%3E").replace("\"", "%22").replace("'", "%27")
					.replace("\r", "%0D").replace("\n", "%0A").replace("\\", "%5C").trim();

			// A blank URL becomes null, so a web font without a URL gets the empty-URL error
			// rather than the invalid-URL one.
			if (mFontURL.isEmpty())
				mFontURL = null;
		}

		Vector<ZErrorInfo> errors = new Vector<>();

		if (mFontName.isEmpty())
			errors.add(new ZErrorInfo("userSettings/preferences/fonts.err.emptyName"));
		else if (existingFontList.getByFontName(mFontName) != null && !mFontName.equalsIgnoreCase(mOriFontName))
			errors.add(new ZErrorInfo("userSettings/preferences/fonts.err.duplicateName", Util.encodeHTMLString(mFontName)));

		if (mWebFont) {
			if (mFontURL == null)
				errors.add(new ZErrorInfo("userSettings/preferences/fonts.err.emptyFontURL"));
			else if (!mWebFontURLValid) {
				// validate does not test the URL itself; it relies on the flag passed to
				// setWebFontURLValid. The message gets the HTML-encoded font name and an anchor
				// pair that calls saveEditDialog(true).
				errors.add(new ZErrorInfo("userSettings/preferences/fonts.err.invalidFontURL", null, null,
						Util.encodeHTMLString(mFontName),
						"<a href='javascript:saveEditDialog(true)'>",
						"</a>"));
			}
		}

		return errors;
	}

	public Collection<HTMLSelectOption> getAvailableDefaultFallbacks() {
		return AVAILABLE_DEFAULT_FALLBACKS;
	}

	public void setFontName(String fontName) {
		mFontName = fontName;
	}

	public String getFontName() {
		return mFontName;
	}

	public void setFallbackList(String fallbackList) {
		mFallbackList = fallbackList;
	}

	public String getFallbackList() {
		return mFallbackList;
	}

	public void setDefaultFallback_String(String defaultFallback) {
		mDefaultFallback = Util.safeValueOf(FontDefinition.Fallback.class, defaultFallback);
	}

	public String getDefaultFallback_String() {
		// This throws NullPointerException when no default fallback has been set.
		return mDefaultFallback.toString();
	}

	public void setDefaultFallback(FontDefinition.Fallback defaultFallback) {
		mDefaultFallback = defaultFallback;
	}

	public FontDefinition.Fallback getDefaultFallback() {
		return mDefaultFallback;
	}

	public void setWebFont(boolean webFont) {
		mWebFont = webFont;
	}

	public boolean isWebFont() {
		return mWebFont;
	}

	public void setFontURL(String fontURL) {
		mFontURL = fontURL;
	}

	public String getFontURL() {
		return mFontURL;
	}

	public void setWebFontURLValid(boolean webFontURLValid) {
		mWebFontURLValid = webFontURLValid;
	}

	public boolean isWebFontURLValid() {
		return mWebFontURLValid;
	}

	public void setOriFontName(String oriFontName) {
		mOriFontName = oriFontName;
	}

	public String getOriFontName() {
		return mOriFontName;
	}
}
