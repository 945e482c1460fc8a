/*
 * The charsets offered as choices: each constant pairs a charset identifier with a resource-bundle
 * key for its label.
 */
package com.mitevik.lui.model;

public enum AdvancedCharsets {

	UTF8 (		"UTF-8",			"app.label.charset.UTF-8"),
	/**
	 * Unlike the other entries, the two AUTO identifiers are not standard charset names.
	 */
	AUTO_NO_UNICODE(	"AUTO-NO-UTF-8",	"app.label.charset.AUTO-NO-UTF-8"),
	AUTO_YES_UNICODE(	"AUTO-YES-UTF-8",	"app.label.charset.AUTO-YES-UTF-8"),
	ISO8859_15 (	"ISO-8859-15",		"app.label.charset.ISO-8859-15"),
	ISO8859_5 (	"ISO-8859-5",		"app.label.charset.ISO-8859-5"),
	ISO8859_6 (	"ISO-8859-6",		"app.label.charset.ISO-8859-6"),
	ISO8859_7 (	"ISO-8859-7",		"app.label.charset.ISO-8859-7"),
	ISO8859_8 (	"ISO-8859-8",		"app.label.charset.ISO-8859-8"),
	ISO8859_9 (	"ISO-8859-9",		"app.label.charset.ISO-8859-9"),
	CHINESE_GB_2312(	"GB2312",		"app.label.charset.GB2312"),
	CHINESE_BIG5(	"BIG5",			"app.label.charset.BIG5"),
	JAPANESE_ISO2022 (	"ISO-2022-JP",		"app.label.charset.ISO-2022-JP"),
	JAPANESE_X_EUC_JP(	"X-EUC-JP",		"app.label.charset.X-EUC-JP"),
	JAPANESE_X_SJIS (	"X-SJIS",		"app.label.charset.X-SJIS"),
	KOREAN_EUC_KR(	"EUC-KR",		"app.label.charset.EUC-KR"),
	KOREAN_KSC_5601(	"KSC_5601",		"app.label.charset.KSC_5601");
	
	/**
	 * mName is the identifier string; mDisplayNameKey is the key looked up for the visible label.
	 */
	public final String mName;
	public final String mDisplayNameKey;
	
	private AdvancedCharsets(final String name, final String displayNameKey) {
		
		mName = name; 
		mDisplayNameKey = displayNameKey;
	}
}
