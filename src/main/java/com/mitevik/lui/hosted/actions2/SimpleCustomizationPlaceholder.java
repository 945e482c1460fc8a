/*
 * Holds a customization placeholder's name, tag and key suffix. It is built directly, from a key
 * suffix under the "maestro:" prefix, or from a contact field's drop-in; in the last two cases the
 * tag is looked up from the name through LayoutCustomization.getTag. Its display text marks
 * required placeholders with an emphasis span, and toString yields the name.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.model.it019.ContactField;

public class SimpleCustomizationPlaceholder {
	public final String mName;
	public final String mTag;
	public final String mKeySuffix;
	private final boolean mRequired;
	public SimpleCustomizationPlaceholder(String name, String tag, String keySuffix, boolean required) {
		mName = name;
		mTag = tag;
		mKeySuffix = keySuffix;
		mRequired = required;
	}
	public SimpleCustomizationPlaceholder(String keySuffix, boolean required) {
		this("maestro:" + keySuffix, LayoutCustomization.getTag("maestro:" + keySuffix), keySuffix, required);
	}
	public SimpleCustomizationPlaceholder(ContactField cf) {
		this(cf.mDropIn.mName, LayoutCustomization.getTag(cf.mDropIn.mName), cf.mKeySuffix, false);
	}
	public String getDisplayText() {
		String ret = mTag;
		// Only the required case HTML-encodes the tag; otherwise the tag is returned unchanged.
		if(mRequired) {
			ret = "<span class=\"emphasis\">" + Util.encodeHTMLString(ret) + "</span>";
		}
		return ret;
	}
	@Override
	public String toString() {
		return mName;
	}
}
