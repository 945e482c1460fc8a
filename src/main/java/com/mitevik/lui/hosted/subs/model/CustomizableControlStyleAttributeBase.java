package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lib.util.Pair;

import java.util.HashSet;
import java.util.Vector;

/**
 * Instances are used as HashMap and HashSet keys, so equals and hashCode decide identity. Callers
 * take the first supported attribute whose isControlTypeAttribute is true. HashMap order is
 * unspecified, so at most one attribute per control should report true. getAttributeGroups pairs a
 * string with an ordered list of named attribute sets.
 */
public interface CustomizableControlStyleAttributeBase
{
	/**
	 * Returns the attribute groups this attribute belongs to, given the attributes currently supported by the
	 * customizable control.
	 * 
	 * @param supportedAttributes
	 *            the supported customizable control type specific attributes for a specific CustomizableControl.
	 * @return the attribute groups, or null if the attribute does not belong to any group.
	 */
	public Pair<String, Vector<Pair<String, HashSet<CustomizableControlStyleAttributeBase>>>> getAttributeGroups(HashSet<CustomizableControlStyleAttributeBase> supportedAttributes);

	/**
	 * @return TRUE if this attribute is used to render the Web UI page to administrate a dataadmin.
	 */
	public boolean isUsedToRenderForDataAdminPage();

	/**
	 * @return TRUE if the attribute indicates the control type.
	 */
	public boolean isControlTypeAttribute();

	/**
	 * @return TRUE if the attribute is only displayed in the advanced page of page layout customization.
	 */
	public boolean isAdvanced();

	/**
	 * @return TRUE if this attribute must be shown for each grouping of attributes
	 */
	public boolean isDefaultAttributeInAttributeGroup();

	/**
	 * Returns the default value for the attribute that is independent of language and can be used as fall-back if locale
	 * specific defaults cannot be found.
	 */
	public String getLanguageIndependentDefault();

	/**
	 * Returns an enumeration class that has enum constants that correspond to the possible values of this attribute for the
	 * given control type, or null if no such enumeration class can be given (i.e. if arbitrary values are allowed).
	 * 
	 * @param controlType
	 * @param validationType
	 * @return an enumeration class that has enum constants that correspond to the possible values of this attribute for the
	 *         given control type, or null if no such enumeration class can be given (i.e. if arbitrary values are allowed).
	 */
	public Class<? extends Enum<?>> getEnumClassForAllowedValues(CustomizableControlType controlType, CustomizableControlType validationType);

	/**
	 * Returns the resource bundle key to localize Web UI messages related to this attribute
	 * 
	 * @param controlType
	 * @param validationType
	 * @return the resource bundle key
	 */
	public String getResourceBundleKey(CustomizableControlType controlType, CustomizableControlType validationType);
}
