/*
 * Replaces {{maestro:...}} custom-value placeholders in plain text without parsing page block
 * tags. doReplacements scans the text, cuts out each placeholder, reads its name and asks
 * resolvePlaceholder for a placeholder object; only the custom-value name yields one. Normally
 * that placeholder computes its own replacement, while the welcome-mail job variant rewrites it
 * into its system drop-in tag. Block content, tag resolution, page content loading and page key
 * lookup are stubbed out, mostly by throwing UnsupportedOperationException.
 */
package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.PageKey;
import com.mitevik.lui.hosted.subs.custom.CustomValuePlaceholderBase;
import com.mitevik.lui.hosted.subs.custom.v2.CustomValuePlaceholder;
import com.mitevik.lui.model.DropInElementCache;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * PageBlockContentResolverBase implementation that supports replacement without using body blocks.
 */
public class PageBlockContentResolverCustomValuesOnly
extends PageBlockContentResolverBase
{
	/**
	 * The returned block content supports none of the write operations.
	 */
	@Override
	public BlockContentBase createBlockContent(String description, Hashtable<String,PlaceholderBase> nestedPlaceholders)
	{
		// Every write and step operation of this content throws, so repeat, condition, message and
		// profile-fields blocks cannot be rendered through this resolver.
		return new BlockContentBase(description)
		{
			@Override
			public void writeRepeatPlaceholderContent(JspWriter out,
					String blockContent, PageBlockContentResolverBase parent,
					ListContainer listcontainer, CustomizationId listId, PageContext context)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public void nextRepeatPlaceholderStep(String blockContent, PageContext context)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public void writeRepeatInstancePlaceholderContent(JspWriter out,
					PageBlockContentResolverBase parent, String blockContent,
					ListContainer list, CustomizationId listId, PageContext context)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public void writeConditionPlaceholderContent(String blockContent,
					ListContainer listcontainer, PageBlockContentResolverBase parent,
					CustomizationId listId, PageContext context)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public void writeConditionSubmitButtonPlaceholderContent(
					String blockContent, PageBlockContentResolverBase parent,
					ListContainer listcontainer, CustomizationId listId, PageContext context)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public void writeMessagePlaceholderContent(JspWriter out,
					String blockContent, ListContainer listcontainer, PageContext context)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public void writeProfileFieldsBodyPlaceholderContent(ListContainer listcontainer,
					PageBlockContentResolverBase parent, CustomizationId listId, String blockContent, PageContext context)
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/*
	 * Overriding of abstract method -------------------------------------------
	 */

	@Override
	public void validatePlaceholderFound(StringBuilder sb, PlaceholderBase placeholder)
	{
		/* nothing to do */
	}

	@Override
	public PlaceholderBase resolvePlaceholder(boolean inTag, StringBuilder temp, String substring, PlaceholderBase container)
	throws AttributeValidationException
	{
		// An existing container comes back unchanged; only without one is a placeholder made, and
		// only if the collected name equals the custom-value name exactly. The whole placeholder
		// text, braces included, goes to it. Any other name gives null, so doReplacements keeps
		// the text as it was.
		if (container == null) {
			if (CustomValuePlaceholderBase.PLACEHOLDER_NAME.equals(temp.toString())) {
				container = new CustomValuePlaceholder(substring);
			}
		}
		return container;
	}

	@Override
	public PlaceholderBase resolvePlaceholderFromTag(
			PlaceholderContainerTag container, boolean isTagPass,
			StringBuilder temp, ListContainer list, boolean forHtmlReplacement)
	{
		// Tag-based resolution never finds a placeholder here; placeholders come only from the
		// text scan in resolvePlaceholder.
		return null;
	}

	@Override
	protected String getContentForPage(
			ListContainer list, CustomizationId listId, PageKey dlrPageKey,
			CustomizationVersion listVersion, CustomizationVersion defaultLayoutVersion,
			CustomizationVersion listFallbackVersion, boolean forSubs,
			HttpServletRequest request)
	{
		// Like determineActualPageKey, this throws, so no base-class path that loads page content
		// or derives a page key works with this resolver.
		throw new UnsupportedOperationException();
	}

	@Override
	protected String determineActualPageKey(HttpServletRequest request,
			CustomizationId listId, String genericPageId, PageKey pageKey)
	{
		throw new UnsupportedOperationException();
	}


	/*
	 * System drop-ins and placeholders
	 */

	@SuppressWarnings("deprecation")
	public String replaceWithSysDropInsForWelcomeMailJob(String toReplace)
	throws AttributeValidationException, InternalServerException
	{
		// Job mode passes no list, request or list id: custom values are not computed but turned
		// into {{, their system drop-in tag, and }}.
		return doReplacements(toReplace, true, /* non-draft */ false, null, null, null);
	}

	public String doReplacements(String toReplace, boolean isForJob, boolean isForDraft, ListContainer list, HttpServletRequest request, CustomizationId listId)
	throws AttributeValidationException, InternalServerException
	{
		String tmpPlaceholderName = "{{maestro:";
		StringBuilder tmpResult = new StringBuilder();
		int tmpEndLen = "}}".length();
		String tmpSubstring;
		// Starting at minus the end-marker length makes tmpPos + tmpEndLen equal 0, so the first
		// search and the first copied chunk start at the beginning of the text.
		int tmpPos = -tmpEndLen;
		int tmpStartPos;
		int tmpInnerPos;
		int tmpToReplaceLen = toReplace.length();
		char tmpChar;
		boolean tmpEndFound, tmpInQuotes;

		//iterate over all content and replace placeholders
		while ((tmpStartPos = toReplace.indexOf(tmpPlaceholderName, tmpPos + tmpEndLen)) > -1) {
			//write content
			tmpResult.append(toReplace, tmpPos + tmpEndLen, tmpStartPos);

			// Look for }} outside double quotes; a {{ outside quotes, from the third character on,
			// stops the scan early because another placeholder has begun.
			tmpEndFound = false;
			tmpInQuotes = false;
			tmpInnerPos = tmpStartPos;

			//find next placeholder tag end
			while (tmpInnerPos < tmpToReplaceLen) {
				tmpChar = toReplace.charAt(tmpInnerPos);

				//check for end of placeholder
				if (tmpChar == '}') {
					if (tmpInnerPos < tmpToReplaceLen - 1 &&
						toReplace.charAt(tmpInnerPos + 1) == '}' &&
						!tmpInQuotes) {
						tmpEndFound = true;
						break;
					}
				}
				//check for beginning of a placeholder without preceding closing of current one
				else if (tmpInnerPos > tmpStartPos + 1) {
					if (tmpChar == '{') {
						if (tmpInnerPos < tmpToReplaceLen - 1 &&
							toReplace.charAt(tmpInnerPos + 1) == '{' &&
							!tmpInQuotes) {
							break;
						}
					}
				}
				//check for quotes
				if (tmpChar == '"') {
					// An unmatched quote keeps every later }} and {{ from counting, so the scan
					// then runs to the end of the text.
					tmpInQuotes = !tmpInQuotes;
				}

				tmpInnerPos++;
			}

			PlaceholderBase placeh = null;
			String repl = null;

			if (tmpEndFound) {
				//we found the tag end
				tmpPos = tmpInnerPos;
				// Example: in "Hi {{maestro:x}}!" the start is 3 and the first } is at 14, so
				// tmpPos becomes 14, the substring spans indices 3 to 16, and the tail "!" is
				// copied later from 16.
				tmpSubstring = toReplace.substring(tmpStartPos, tmpInnerPos + tmpEndLen);

				//get placeholder name
				tmpInnerPos = tmpSubstring.indexOf(':') + 1;
				StringBuilder tmpNameBuf = new StringBuilder();

				// The name runs from after the first colon up to whitespace or the closing }}; for
				// "{{maestro:x}}" it is "x".
				while (tmpInnerPos < tmpSubstring.length() - tmpEndLen) {
					tmpChar = tmpSubstring.charAt(tmpInnerPos++);
					if (Character.isWhitespace(tmpChar)) {
						break;
					}
					tmpNameBuf.append(tmpChar);
				}

				//find placeholder for replacant
				placeh = resolvePlaceholder(false, tmpNameBuf, tmpSubstring, null);

				if (placeh instanceof CustomValuePlaceholderBase) {
					// Every failure the placeholder can report is wrapped in an
					// InternalServerException, so callers see one exception type besides
					// AttributeValidationException.
					if (!isForJob) {
						try {
							repl = placeh.defineReplacement(
									null, this, placeh,
									null, isForDraft, null, list,
									null, request, false, listId).getmContent();
						} catch (ZXUnableToReplacePlaceholderException | DropInElementCache.DropInReplacementException | InvalidRecursiveReplacementException | InvalidPlaceholderException | PlaceholderReplacementException e) {
							throw new InternalServerException("Unable to perform replacement", e);
						}
					} else {
						repl = "{{" + ((CustomValuePlaceholderBase) placeh).getSysDropInTag() + "}}";
					}
				}

				if (repl != null) {
					//we found something to replace
					tmpResult.append(repl);
				}
				else {
					//we found nothing, append original
					tmpResult.append(tmpSubstring);
				}
			}
			else {
				//no placeholder end: keep the text as it is and continue where the scan stopped
				tmpResult.append(toReplace, tmpStartPos, tmpInnerPos);
				// The scanned text is copied verbatim and the next search resumes exactly at
				// tmpInnerPos, at the interrupting {{ or the end of the text.
				tmpPos = tmpInnerPos - tmpEndLen;
			}
		}

		//get last part
		if (tmpPos > -1) {
			tmpResult.append(toReplace, tmpPos + tmpEndLen, tmpToReplaceLen);
		}

		// tmpPos keeps its start value only when no placeholder was found, and then the whole text
		// is copied once; otherwise tmpPos is at least 0 and the tail was already copied.
		if (tmpPos == -tmpEndLen) {
			tmpResult.append(toReplace);
		}

		return tmpResult.toString();
	}
}
