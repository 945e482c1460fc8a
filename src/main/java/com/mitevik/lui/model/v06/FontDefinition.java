package com.mitevik.lui.model.v06;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;

import java.io.Serializable;

/**
 * Defines a font together with its fallbacks for use as a CSS font-family.
 */
public class FontDefinition implements Serializable, Comparable<Object> {
	private static final long serialVersionUID = 6337763649048636072L;
	@NotNull private String mFontName;
	@Nullable private String mFallbackList;
	@NotNull private Fallback mDefaultFallback;
	@NotNull private String mCssFontFamily;
	
	/**
	 * Defines the acceptable default fallbacks for fonts, as defined in
	 * CSS2 (http://www.w3.org/TR/REC-CSS2/).
	 */
	public enum Fallback {
		SANS_SERIF("sans-serif"),
		SERIF("serif"),
		MONOSPACE("monospace"),
		CURSIVE("cursive"),
		FANTASY("fantasy");

		/** The name of the fallback value when rendered in CSS2 */
		public final String mCSSName;

		Fallback(String cssName) {
			this.mCSSName = cssName;
		}

		/**
		 * Returns the fallback with the given CSS name or <code>null</code>
		 * if not found.
		 * @param cssName The CSS name of the fallback to return
		 */
		@SuppressWarnings("synthetic-access")
		@Nullable
		public static Fallback getFromCssName(@NotNull String cssName) {
			// Lower-cased first, so "Serif" matches SERIF, since all CSS names here are lower
			// case.
			String fallbackName = cssName.toLowerCase();
			for (Fallback f: values()) {
				if (f.mCSSName.equals(fallbackName)) {
					return f;
				}
			}
			return null;
		}
	}

	/**
	 * The fallback list is the list of font names prioritized
	 * after the primary font. Fonts must be separated by a
	 * comma. There is no need to append the default fallback.
	 * <pre>
	 *		fallbackList = '"Comic Groovy",Bubble,"Brush Script"'
	 *		fallbackList = '"Comic Groovy","Brush Script"'
	 * </pre>
	 * Fonts with a space in the name must be enclosed in quotes.
	 * @param fontName The name of the font
	 * @param fallbackList An optional list of fonts
	 * @param defaultFallback The default fallback
	 * @throws NullPointerException If <code>defaultFallback</code> is <code>null</code>
	 */
	public FontDefinition(@NotNull String fontName, @Nullable String fallbackList, @NotNull Fallback defaultFallback) {
		// mCssFontFamily is built once here, and there are no setters, so it cannot drift from the
		// fields. Example: "Bubble", "\"Comic Groovy\"", SERIF gives 'Bubble',"Comic
		// Groovy",serif. With a null list it gives 'Bubble',serif.
		this.mFontName = fontName;
		this.mFallbackList = fallbackList;
		this.mDefaultFallback = defaultFallback;
		StringBuilder sb = new StringBuilder();
		// The primary font is always wrapped in single quotes, while the fallback list is appended
		// exactly as given.
		sb.append('\'').append(mFontName).append('\'');
		sb.append(',');
		if (mFallbackList != null) {
			sb.append(mFallbackList).append(',');
		}
		sb.append(mDefaultFallback.mCSSName);
		mCssFontFamily = sb.toString();
	}

	@Override
	public int compareTo(@NotNull Object obj) {
		// Compares only font names, ignoring case. Fallbacks do not take part.
		return mFontName.compareToIgnoreCase(((FontDefinition)obj).mFontName);
	}

	@Override
	public boolean equals(Object obj) {
		// Kept in line with compareTo, so "Arial" and "arial" are equal.
		return (obj instanceof FontDefinition) && (compareTo(obj) == 0);
	}

	@Override
	public int hashCode() {
		// Folds case the same way as compareToIgnoreCase, so equal definitions hash alike.
		int h = 0;
		for (int i = 0; i < mFontName.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(mFontName.charAt(i)));
		}
		return h;
	}

	/**
	 * @return Returns the fontName
	 */
	@NotNull
	public String getFontName() {
		return mFontName;
	}

	/**
	 * @return Returns the fallbackList
	 */
	@Nullable
	public String getFallbackList() {
		return mFallbackList;
	}

	/**
	 * For example: &apos;Bubble&apos;,&apos;Comic Groovy&apos;,serif
	 */
	@NotNull
	public String getCssFontFamily() {
		return mCssFontFamily;
	}

	/**
	 * @return Returns the defaultFallback
	 */
	@NotNull
	public Fallback getDefaultFallback() {
		return mDefaultFallback;
	}

	/**
	 * Normalizes a CSS font-family string. Changes all double quotes to single, removes
	 * extraneous spaces and commas, etc.
	 */
	@NotNull
	public static String normalizeCssFontFamily(@NotNull String cssFamily) {
		// The steps run in a fixed order: quotes, spaces around commas, outer commas, outer
		// spaces, repeated commas. Example: " \"A\" , B,, " becomes " 'A' , B,, ", then "
		// 'A',B,,", then " 'A',B", then "'A',B".
		cssFamily = cssFamily.replace('"', '\'');
		cssFamily = cssFamily.replaceAll("\\s*,\\s*", ",");
		cssFamily = cssFamily.replaceAll("^,+|,+$", "");
		cssFamily = cssFamily.replaceAll("^\\s+|\\s+$", "");
		cssFamily = cssFamily.replaceAll(",{2,}", ",");
		return cssFamily;
	}
}
