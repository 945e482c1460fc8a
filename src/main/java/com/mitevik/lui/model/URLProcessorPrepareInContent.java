/*
 * Prepares each link of a mail job's content for tracking. It gives the link an alias and keeps
 * query strings that must pass through unchanged. processLink works on a copy of the incoming
 * URLProcessingInfo, records any alias the URL already has, and otherwise generates one from the
 * configured tracking alias. The used-alias set and the occurrence counter persist across calls,
 * so generated aliases are unique only among links handled by the same instance.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.sender.URLProcessorJobAware;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;

import java.util.TreeSet;

public	
class URLProcessorPrepareInContent
	extends URLProcessorJobAware
	{
	// Contains all tracking aliases already used. Key is the alias.
	private final TreeSet<String> mAlreadyUsedAliases;
	private String mTrackingAlias;
	private boolean mUseAliasAsPrefixAndGenerateUniqueAliases;
	/**
	 * Only grows, so numbering continues from link to link within this instance.
	 */
	private int mLinkOccurrenceCounter;



	public
	URLProcessorPrepareInContent(String                   aTrackingAlias,
								 boolean                  aUseAliasAsPrefixAndGenerateUniqueAliases,
								 @NotNull MailJobPropertiesForURLProcessors aMailJob)
		{
		super(aMailJob);
		mAlreadyUsedAliases = new TreeSet<>();
		mTrackingAlias = aTrackingAlias;
		mUseAliasAsPrefixAndGenerateUniqueAliases = aUseAliasAsPrefixAndGenerateUniqueAliases;
		}

	/**
	 * Apply custom query parameters
	 */
	@Override
	public
	void
	applyQueryParameters(
		URLProcessingInfo aResult)
		{
		String url = aResult.getSourceURL();

		if(aResult.mLinkLocation == TrackedLinkLocationType.HTML)
			{
			url = ContentTransformationUtil.replaceHTMLCharacterReferences(url,
																		   mJob.getRecipientsHeaders().getHeaderFields().getMergeFieldNames());
			}

		int questionMarkIndex;
		if((questionMarkIndex = url.indexOf('?')) > -1)
			{
			int ampersandIndex;
			// A query with an '&' that is followed later by a ';' is kept whole as a suffix; for
			// example "p?a=1&b=2;" gives "&a=1&b=2;".
			if((ampersandIndex = url.indexOf('&', questionMarkIndex + 1)) > -1 && url.indexOf(';', ampersandIndex + 1) > -1)
				{
				aResult.setQueryParametersSuffix("&" + url.substring(questionMarkIndex + 1));
				}
			int openingTagIndex;
			// A query is also kept when a content drop-in opening tag appears after the '?' and
			// its closing tag appears after the end of that opening tag.
			if(mJob.isContentDropInsEnabled() &&
			   (openingTagIndex = url.indexOf(mJob.getContentDropInOpeningTag(), questionMarkIndex + 1)) > -1 &&
			   url.indexOf(mJob.getContentDropInClosingTag(), openingTagIndex + mJob.getContentDropInOpeningTag().length()) > -1)
				{
				// If the previous branch already stored a suffix, this call is ignored by
				// setQueryParametersSuffix.
				aResult.setQueryParametersSuffix("&" + url.substring(questionMarkIndex + 1));
				}
			}
		}

	@Override
	public
	URLProcessingInfo
	processLink(URLProcessingInfo aResult)
		{
		URLProcessingInfo result = new URLProcessingInfo(aResult);

		// If the source URL contains an alias, use that instead.
		HTMLContent.URLAndAlias urlAndAlias = Content.getURLAndAlias(result.getSourceURL());
		String url = (urlAndAlias == null) ? result.getSourceURL() : urlAndAlias.url();
		String alias = (urlAndAlias == null) ? result.getAlias() : urlAndAlias.alias();
		if(alias != null)
			{
			mAlreadyUsedAliases.add(alias);
			}
		// A node marked data-mitevik-do-not-track="true" gets no generated alias. The alias then
		// stays null when passed to getHrefURLWithAlias.
		boolean generateAlias = alias == null &&
								(result.mNode == null ||
								 !"true".equals(result.mNode.attr("data-mitevik-do-not-track")));
		if(generateAlias)
			{
			if(mUseAliasAsPrefixAndGenerateUniqueAliases)
				{
				// Make the alias unique by adding a dynamic part to it.
				boolean done = false;
				// With tracking alias "link" and the counter at 0, "link1" is tried first; if a
				// source URL already used "link1", the loop moves on to "link2".
				while(!done)
					{
					String newAlias = mTrackingAlias + (++mLinkOccurrenceCounter);
					if(!mAlreadyUsedAliases.contains(newAlias))
						{
						alias = newAlias;
						done = true;
						}
					}
				}
			else if(!mUseAliasAsPrefixAndGenerateUniqueAliases)
				{
				// Without unique generation, every link that needs an alias gets the same tracking
				// alias.
				alias = mTrackingAlias;
				}

			mAlreadyUsedAliases.add(alias);
			}

		result.setAliasedSourceURL(Content.getHrefURLWithAlias(url, alias)).setAlias(alias);
		return result;
		}
	}
