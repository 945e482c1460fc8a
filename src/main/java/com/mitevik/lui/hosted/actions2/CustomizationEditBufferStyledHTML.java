/*
 * Holds an editable HTML source together with page style colors, a base font and the available
 * font list, and tracks edits to colors and font separately from the HTML. Each color setter and
 * both font setters compare the new value with the current one and raise a change flag only on a
 * real difference. isChanged reports the superclass's HTML change state or either style flag,
 * while setChanged writes all three flags at once. convert rewrites the HTML source through a
 * converter and then takes the expert-mode state from it.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.PageStyleColors;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.ZFontInfo;

/**
 * HTML edit buffer that additionally holds the page style colors and the base font, and tracks whether they were
 * changed.
 */
public class CustomizationEditBufferStyledHTML extends CustomizationEditBufferHTML
{
	/**
	 * Starts from the constructor argument and is replaced by convert, so it can differ from the
	 * expert-mode value given to the superclass constructor.
	 */
	protected boolean mExpertMode;
	/**
	 * Holds the result of pColors.clone() and is mutated in place by the color setters.
	 */
	@NotNull protected PageStyleColors mColors;
	/**
	 * Replaced, not mutated, by the font setters through withFamily and withSize.
	 */
	@NotNull protected ZFontInfo mBaseFont;
	@NotNull protected FontList mFonts;
	/**
	 * Separate flags let setColorsChanged clear the color state without touching the font flag,
	 * while setChanged writes both.
	 */
	private boolean mColorsChanged;
	private boolean mBaseFontChanged;

	public CustomizationEditBufferStyledHTML(@NotNull String pUniqueKey,
											 boolean pSourceHasProlog,
											 String pTitle,
											 @NotNull PageStyleColors pColors,
											 @NotNull ZFontInfo pBaseFont, @NotNull FontList pFonts, boolean pExpertMode)
	{
		super(pUniqueKey, pSourceHasProlog, pTitle, pExpertMode);
		mExpertMode = pExpertMode;
		// Stores what clone returns rather than pColors, so the setters below work on that object
		// instead of the caller's.
		mColors = (PageStyleColors) pColors.clone();
		mBaseFont = pBaseFont;
		mFonts = pFonts;
	}

	@Override
	public boolean isExpertMode()
	{
		return mExpertMode;
	}

	public void convert(CustomizationModeConverter pConverter)
	{
		// The converter first rewrites the buffer's HTML source; only then is its expert-mode
		// verdict read, replacing whatever mode the buffer held before.
		mHTMLSource.convert(pConverter);
		mExpertMode = pConverter.isExpertModeAfterConversion();
	}

	@Override
	public boolean isChanged()
	{
		// True if the HTML changed or either style flag is set, so an edit to colors or font alone
		// still counts as a change.
		return super.isChanged() || isStyleChanged();
	}

	@Override
	public void setChanged(boolean pChanged)
	{
		// setChanged(false) clears the HTML state and both style flags in one call, and
		// setChanged(true) sets all three.
		super.setChanged(pChanged);
		mColorsChanged = pChanged;
		mBaseFontChanged = pChanged;
	}

	@NotNull
	public PageStyleColors getColors()
	{
		// Returns the internal object itself, so changing it through this reference bypasses the
		// setters and leaves mColorsChanged untouched.
		return mColors;
	}

	public void setTextColor(String pTextColor)
	{
		// The flag is raised only when the value differs by Util.areObjectsEqual, so setting the
		// same color again, null to null included, leaves the buffer unchanged; each color setter
		// below follows this pattern.
		if (!Util.areObjectsEqual(mColors.getTextColor(), pTextColor))
		{
			setColorsChanged(true);
			mColors.setTextColor(pTextColor);
		}
	}

	public void setErrorColor(String pErrorColor)
	{
		if (!Util.areObjectsEqual(mColors.getErrorColor(), pErrorColor))
		{
			setColorsChanged(true);
			mColors.setErrorColor(pErrorColor);
		}
	}

	public void setPrimaryBackgroundColor(String pPrimaryBackgroundColor)
	{
		if (!Util.areObjectsEqual(mColors.getPrimaryBackgroundColor(), pPrimaryBackgroundColor))
		{
			setColorsChanged(true);
			mColors.setPrimaryBackgroundColor(pPrimaryBackgroundColor);
		}
	}

	public void setLinkColor(String pLinkColor)
	{
		if (!Util.areObjectsEqual(mColors.getLinkColor(), pLinkColor))
		{
			setColorsChanged(true);
			mColors.setLinkColor(pLinkColor);
		}
	}

	public void setSecondaryBackgroundColor(String pSecondaryBackgroundColor)
	{
		if (!Util.areObjectsEqual(mColors.getSecondaryBackgroundColor(), pSecondaryBackgroundColor))
		{
			setColorsChanged(true);
			mColors.setSecondaryBackgroundColor(pSecondaryBackgroundColor);
		}
	}

	public void setTextOnSecondaryBackgroundColor(String pTextOnSecondaryBackgroundColor)
	{
		if (!Util.areObjectsEqual(mColors.getTextOnSecondaryBackgroundColor(), pTextOnSecondaryBackgroundColor))
		{
			setColorsChanged(true);
			mColors.setTextOnSecondaryBackgroundColor(pTextOnSecondaryBackgroundColor);
		}
	}

	public void setLinkOnSecondaryBackgroundColor(String pLinkOnSecondaryBackgroundColor)
	{
		if (!Util.areObjectsEqual(mColors.getLinkOnSecondaryBackgroundColor(), pLinkOnSecondaryBackgroundColor))
		{
			setColorsChanged(true);
			mColors.setLinkOnSecondaryBackgroundColor(pLinkOnSecondaryBackgroundColor);
		}
	}

	public void setEmphasizedBackgroundColor(String pEmphasizedBackgroundColor)
	{
		if (!Util.areObjectsEqual(mColors.getEmphasizedBackgroundColor(), pEmphasizedBackgroundColor))
		{
			setColorsChanged(true);
			mColors.setEmphasizedBackgroundColor(pEmphasizedBackgroundColor);
		}
	}

	public void setTextOnEmphasizedBackgroundColor(String pTextOnEmphasizedBackgroundColor)
	{
		if (!Util.areObjectsEqual(mColors.getTextOnEmphasizedBackgroundColor(), pTextOnEmphasizedBackgroundColor))
		{
			setColorsChanged(true);
			mColors.setTextOnEmphasizedBackgroundColor(pTextOnEmphasizedBackgroundColor);
		}
	}

	public void setLinkOnEmphasizedBackgroundColor(String pLinkOnEmphasizedBackgroundColor)
	{
		if (!Util.areObjectsEqual(mColors.getLinkOnEmphasizedBackgroundColor(), pLinkOnEmphasizedBackgroundColor))
		{
			setColorsChanged(true);
			mColors.setLinkOnEmphasizedBackgroundColor(pLinkOnEmphasizedBackgroundColor);
		}
	}

	public void setHeadingColor(String pHeadingColor)
	{
		if (!Util.areObjectsEqual(mColors.getHeadingColor(), pHeadingColor))
		{
			setColorsChanged(true);
			mColors.setHeadingColor(pHeadingColor);
		}
	}

	public void setDisabledHeadingColor(String pDisabledHeadingColor)
	{
		if (!Util.areObjectsEqual(mColors.getDisabledHeadingColor(), pDisabledHeadingColor))
		{
			setColorsChanged(true);
			mColors.setDisabledHeadingColor(pDisabledHeadingColor);
		}
	}

	public void setButtonBackgroundColor(String pButtonBackgroundColor)
	{
		if (!Util.areObjectsEqual(mColors.getButtonBackgroundColor(), pButtonBackgroundColor))
		{
			setColorsChanged(true);
			mColors.setButtonBackgroundColor(pButtonBackgroundColor);
		}
	}

	public void setTextOnButtonColor(String pTextOnButtonColor)
	{
		if (!Util.areObjectsEqual(mColors.getTextOnButtonColor(), pTextOnButtonColor))
		{
			setColorsChanged(true);
			mColors.setTextOnButtonColor(pTextOnButtonColor);
		}
	}

	public void setUtilityButtonBackgroundColor(String pUtilityButtonBackgroundColor)
	{
		if (!Util.areObjectsEqual(mColors.getUtilityButtonBackgroundColor(), pUtilityButtonBackgroundColor))
		{
			setColorsChanged(true);
			mColors.setUtilityButtonBackgroundColor(pUtilityButtonBackgroundColor);
		}
	}

	public void setTextOnUtilityButtonColor(String pTextOnUtilityButtonColor)
	{
		if (!Util.areObjectsEqual(mColors.getTextOnUtilityButtonColor(), pTextOnUtilityButtonColor))
		{
			setColorsChanged(true);
			mColors.setTextOnUtilityButtonColor(pTextOnUtilityButtonColor);
		}
	}

	public void setBaseFontFamilyName(String pFamilyName)
	{
		// The comparison ignores case, so changing "Serif" to "serif" is not a change; a null name
		// never equals mFamily, so it is passed to withFamily and marks the font changed.
		if (!mBaseFont.mFamily.equalsIgnoreCase(pFamilyName))
		{
			mBaseFont = mBaseFont.withFamily(pFamilyName);
			mBaseFontChanged = true;
		}
	}

	public void setBaseFontSize(int pSize)
	{
		// Example: with size 10, setBaseFontSize(10) does nothing, while setBaseFontSize(12) swaps
		// in the font object returned by withSize and sets the flag.
		if (mBaseFont.mSize != pSize)
		{
			mBaseFont = mBaseFont.withSize(pSize);
			mBaseFontChanged = true;
		}
	}

	public void setColorsChanged(boolean pColorsChanged)
	{
		mColorsChanged = pColorsChanged;
	}

	@NotNull
	public ZFontInfo getBaseFont()
	{
		return mBaseFont;
	}

	@NotNull
	public FontList getFonts()
	{
		return mFonts;
	}

	public boolean isStyleChanged()
	{
		// Reflects style edits only; isChanged adds the HTML state on top.
		return mColorsChanged || mBaseFontChanged;
	}

}
