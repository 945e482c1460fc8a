/*
 * Builds and reads the file names of speech-bubble pin images. getFileName joins prefixed parts
 * for size, background colour, line colour and shadow with '-' and ends with ".png"; the
 * constructor takes the name already split into parts and recognises each by its ImageParam
 * prefix.
 */
package com.mitevik.lib.servlet;

import com.mitevik.lib.struts.RoundedBoxTag;

public class SpeechBubblePinImage {
	/**
	 * Each int field stays -1 when its part is absent or, for a colour, given as the placeholder
	 * XXXXXX.
	 */
	private int mSize = -1;
	private int mBackgroundColor = -1;
	private int mLineColor = -1;
	private boolean mShadow = false;

	public SpeechBubblePinImage(String[] aURLParts) {

		for (String part : aURLParts) {
			if (part.startsWith(ImageParam.SIZE.mParamPrefix)) {
				mSize = Integer.parseInt(part
						.substring(ImageParam.SIZE.mParamPrefix.length()));

			} else if (part.startsWith(ImageParam.BACKGROUND_COLOR.mParamPrefix)) {
				String param = part
						.substring(RoundedBoxImageServlet.ImageParam.BACKGROUND_COLOR.mParamPrefix.length());
				if (!"XXXXXX".equals(param)) {
					// The colour is read as hex, so "bcFF8000" gives 0xFF8000.
					mBackgroundColor = Integer.parseInt(param, 16);
				}

			} else if (part.startsWith(ImageParam.LINE_COLOR.mParamPrefix)) {
				String param = part
						.substring(ImageParam.LINE_COLOR.mParamPrefix.length());
				if (!"XXXXXX".equals(param)) {
					mLineColor = Integer.parseInt(param, 16);
				}

			} else if (part.startsWith(ImageParam.SHADOW.mParamPrefix)) {
				// The shadow part carries no value; its presence alone sets the flag.
				mShadow = true;
			}
		}
	}

	/**
	 * Colour aliases from RoundedBoxTag are swapped in before naming; for example size 20, an
	 * unaliased background "FFFFFF" and shadow give "si20-bcFFFFFF-sh.png".
	 */
	public static String getFileName(int aSize, String aBackgroundColor,
			String aLineColor, boolean aShadowFlag) {

		StringBuilder filename = new StringBuilder();
		filename.append(ImageParam.SIZE.mParamPrefix).append(aSize);

		if (aBackgroundColor != null) {
			String replacedColor = RoundedBoxTag.sColorAliases
					.get(aBackgroundColor);
			if (replacedColor != null) {
				aBackgroundColor = replacedColor;
			}

			// Size is always appended first, so this test always holds and each later part gets a
			// leading '-'.
			if (filename.length() > 0) {
				filename.append('-');
			}
			filename.append(ImageParam.BACKGROUND_COLOR.mParamPrefix).append(
					aBackgroundColor);
		}

		if (aLineColor != null) {
			String replacedColor = RoundedBoxTag.sColorAliases.get(aLineColor);
			if (replacedColor != null) {
				aLineColor = replacedColor;
			}

			if (filename.length() > 0) {
				filename.append('-');
			}
			filename.append(ImageParam.LINE_COLOR.mParamPrefix).append(
					aLineColor);
		}

		if (aShadowFlag) {
			if (filename.length() > 0) {
				filename.append('-');
			}
			filename.append(ImageParam.SHADOW.mParamPrefix);
		}

		filename.append(".png");

		return filename.toString();
	}

	public enum ImageParam {
		LINE_COLOR("lc"), BACKGROUND_COLOR("bc"), SHADOW("sh"), SIZE("si");

		public final String mParamPrefix;

		private ImageParam(String aParamPrefix) {
			mParamPrefix = aParamPrefix;
		}
	}

	public int getSize() {
		return mSize;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public int getLineColor() {
		return mLineColor;
	}

	public boolean isShadow() {
		return mShadow;
	}
}
