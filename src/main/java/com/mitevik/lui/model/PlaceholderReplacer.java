/*
 * Adapts the recursive placeholder replacer to handlers that implement a shorter three-argument
 * getReplacement. OccurrenceHandler fulfils the five-argument recursive callback by forwarding to
 * that abstract method, so subclasses do not handle placeholder positions themselves.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;

public class PlaceholderReplacer extends RecursivePlaceholderReplacer
{
	public PlaceholderReplacer(String mainString, RecursivePlaceholderReplacer.RecursiveOccurrenceHandler handler)
	{
		super(mainString, handler);
	}

	/**
	 * Subclasses supply only the three-argument method, because the recursive callback below is
	 * already implemented here.
	 */
	public static abstract class OccurrenceHandler implements RecursivePlaceholderReplacer.RecursiveOccurrenceHandler
	{
		public abstract String getReplacement(String key, String arg, String mainStringAtPos) throws
			ZXUnableToReplacePlaceholderException,
			InternalServerException, PageBlockContentResolverBase.InvalidPlaceholderException,
			PageBlockContentResolverBase.UnknownPlaceholderException,
			PageBlockContentResolverBase.PlaceholderReplacementException,
			DropInElementCache.DropInReplacementException,
			InvalidRecursiveReplacementException;

		/**
		 * The annotation silences the inspection warning that some of the listed exceptions are
		 * not thrown by this body.
		 */
		@SuppressWarnings("RedundantThrows")
		@Override
		public String getReplacement(String key, String arg, String mainString, int replacedPlaceholderPos, String directives)
			throws InternalServerException, PageBlockContentResolverBase.InvalidPlaceholderException,
			PageBlockContentResolverBase.UnknownPlaceholderException,
			PageBlockContentResolverBase.PlaceholderReplacementException,
			DropInElementCache.DropInReplacementException,
			ZXUnableToReplacePlaceholderException,
			InvalidRecursiveReplacementException
		{
			// Arguments are passed positionally as key, mainString and directives; arg and
			// replacedPlaceholderPos are not passed on.
			return getReplacement(key, mainString, directives);
		}
	}
}
