/*
 * Defines a blue Metal color theme with white text and installs it as the program's look and feel,
 * together with the custom check box and radio button icons. The secondary and control colors all
 * come from one base blue and its darker and brighter shades.
 */
package com.mitevik.setup.common.laf;

import java.awt.Color;
import java.util.Locale;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * This class lets us set the default colors for the program.
 */
public class SetupTheme extends DefaultMetalTheme
{
	public static final ColorUIResource	WHITE				= new ColorUIResource(Color.WHITE);
	public static final ColorUIResource	BLUE					= new ColorUIResource(61, 101, 170 );
	/**
	 * Color.darker scales each channel by 0.7 and truncates, so BLUE (61,101,170) gives DARK_BLUE
	 * (42,70,119) and then VERY_DARK_BLUE (29,49,83). Color.brighter divides by 0.7, giving
	 * LIGHT_BLUE (87,144,242).
	 */
	public static final ColorUIResource	DARK_BLUE			= new ColorUIResource(BLUE.darker());
	public static final ColorUIResource	VERY_DARK_BLUE		= new ColorUIResource(DARK_BLUE.darker());
	public static final ColorUIResource	LIGHT_BLUE			= new ColorUIResource(BLUE.brighter());
	public static final ColorUIResource MEDIUM_BLUE			= new ColorUIResource(80, 130, 195 );	// 0x5082C3

	public String getName()
	{
		return "L-Soft Setup Theme";
	}

	protected ColorUIResource getSecondary1()	{
		return VERY_DARK_BLUE;
	}
	protected ColorUIResource getSecondary2()	{
		return DARK_BLUE;
	}
	protected ColorUIResource getSecondary3()	{
		return BLUE;
	}
	protected ColorUIResource getSecondary4()	{
		return LIGHT_BLUE;
	}

	public ColorUIResource getControl()				{
		return BLUE;
	}
	public ColorUIResource getControlTextColor()	{
		return WHITE;
	}
	/**
	 * SetupIconFactory reads this color through MetalLookAndFeel.getControlHighlight for its
	 * bright border and its disabled selection mark.
	 */
	public ColorUIResource getControlHighlight()	{
		return LIGHT_BLUE;
	}
	public ColorUIResource getSystemTextColor()	{
		return WHITE;
	}
	public ColorUIResource getHighlightedTextColor()				{
		return VERY_DARK_BLUE;
	}
	public ColorUIResource getInactiveSystemTextColor()	{
		return WHITE;
	}

	/**
	 * Sets the default Com.MiteVik theme and look-and-feel for the program.
	 */
	public static void initTheme()
	{
		// Ensure that the setup runs in English
		Locale.setDefault(Locale.ENGLISH);

		// The theme is set before setLookAndFeel so that the new MetalLookAndFeel builds its
		// defaults from it.
		MetalLookAndFeel.setCurrentTheme(new SetupTheme());
		// UIManager.put stores these values at the developer level, which takes precedence over
		// look-and-feel defaults and stays in place across the setLookAndFeel call below.
		UIManager.put("CheckBox.foreground",	WHITE);
		// ProxyLazyValue loads the factory by class name and calls its static getter only when the
		// icon is first looked up.
		UIManager.put("CheckBox.icon",			new UIDefaults.ProxyLazyValue("com.mitevik.setup.common.laf.SetupIconFactory", "getCheckBoxIcon"));
		UIManager.put("RadioButton.foreground",	WHITE);
		UIManager.put("RadioButton.icon",		new UIDefaults.ProxyLazyValue("com.mitevik.setup.common.laf.SetupIconFactory", "getRadioButtonIcon"));
		UIManager.put("TextPane.foreground",	WHITE);

		try
		{
			UIManager.setLookAndFeel(new MetalLookAndFeel());
		} catch (final UnsupportedLookAndFeelException ex)
		{
			// ignore
		}
	}

	/**
	 * Controls use the theme's user-text font instead of the default control font.
	 */
	public FontUIResource getControlTextFont() {
		return getUserTextFont();
	}
}
