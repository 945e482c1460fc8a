/*
 * Lists the distribution kinds, each with the suffix of a resource key for its display text, and
 * UNKNOWN for an unidentified distribution.
 */
package com.mitevik.lui.model;

public enum ComponentDistribution
{
	/***
	Enum Fields
	***/
	L_H_T("distributionL_H_T"),
	LH_T("distributionLH_T"),
	LT_H("distributionLT_H"),
	HT_L("distributionHT_L"),
	LHT("distributionLHT"),
	UNKNOWN("distributionUnknown");

	/***
	Instance Fields
	***/
	public final String mResourceKeySuffix;

	/*****************************************************************************
	*							Instance Constructor Methods					*
	*****************************************************************************/

	private ComponentDistribution(String pResourceKeySuffix)
	{
		mResourceKeySuffix = pResourceKeySuffix;
	}
}
