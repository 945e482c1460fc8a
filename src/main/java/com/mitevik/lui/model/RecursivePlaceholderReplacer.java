/*
 * Expands '{{maestro:...}}' tags in a text in one left-to-right pass, getting each value from a
 * RecursiveOccurrenceHandler given at construction. For each opening tag, getReplacementText scans
 * for the closing braces while skipping braces inside double quotes, extracts the name and counts
 * how often that name has occurred. When a matching finalizer follows, it hands the enclosed text
 * to the handler and expands the result again with the name as context. Handler failures, unknown
 * names and malformed tags either throw at once or, in collecting mode, are gathered and thrown
 * together after the whole text is processed.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;

import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Replaces '{{maestro:name ...}}' placeholders in a text, using a
 * RecursiveOccurrenceHandler to get the replacement of each placeholder.
 * Where a placeholder has a matching '{{/maestro:name}}' finalizer, the text
 * between both is passed to the handler and the returned replacement is
 * itself processed recursively.
 */
public class RecursivePlaceholderReplacer
{
	private final RecursiveOccurrenceHandler mRecursiveOccurrenceHandler;
	/**
	 * Inserted into exception messages to say what text was being processed.
	 */
	private final String mLogMessageInfo;

	public interface RecursiveOccurrenceHandler
	{
		/**
		 * Returns the text for one tag, or null when the name is unknown. pPlaceholderText is the
		 * enclosed text, or null without a finalizer; pCompletePlaceholderText is the whole
		 * opening tag; and pOccurrenceCount counts that name from 1 within one getReplacementText
		 * call.
		 */
		public String getReplacement(
			String pPlaceholderName,
			String pPlaceholderText,
			String pCompletePlaceholderText,
			int pOccurrenceCount, String context)
				throws ZXUnableToReplacePlaceholderException, InternalServerException,
					       PageBlockContentResolverBase.InvalidPlaceholderException,
					       PageBlockContentResolverBase.UnknownPlaceholderException,
					       PageBlockContentResolverBase.PlaceholderReplacementException,
					       InvalidRecursiveReplacementException,
								 DropInElementCache.DropInReplacementException;
	}

	public RecursivePlaceholderReplacer(
			String pLogMessageInfo, RecursiveOccurrenceHandler pRecursiveOccurrenceHandler)
	{
		mRecursiveOccurrenceHandler = pRecursiveOccurrenceHandler;
		mLogMessageInfo = pLogMessageInfo;
	}

	/**
	 *
	 * @param pPageBlockText text containing placeholders
	 * @param pCollectErrors if true, errors are collected and thrown together
	 *  as a PlaceholderReplacementException at the end; otherwise the first
	 *  error is thrown immediately
	 * @param context context passed to the RecursiveOccurrenceHandler
	 * @return Replaced version of parameter page block text
	 */
	public String getReplacementText(
			String pPageBlockText, boolean pCollectErrors, String context)
		throws PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException,
		       com.mitevik.lib.struts.InternalServerException,
		       PageBlockContentResolverBase.UnknownPlaceholderException, InvalidRecursiveReplacementException,
					 DropInElementCache.DropInReplacementException
		{
		StringBuilder replacementText = new StringBuilder();
		int textLen = pPageBlockText.length();
		// placeholderEnd marks the first brace of the last consumed closing pair, and each copy or
		// search starts two characters after it, so -2 makes that start 0; it stays negative only
		// while no tag has been found.
		int placeholderEnd = -"}}".length();
		TreeSet unknownPlaceholders = null;
		TreeSet invalidPlaceholders = null;
		Vector errorDetails = new Vector<>();
		// Counts are per call, so a recursive call on a replacement starts its own counts.
		Hashtable<String,Integer> nameOccurCount = new Hashtable<String,Integer>();

		while (true)
		{
			String replacement = null;
			String nestedContext = null;
			// Example: in 'Hi {{maestro:first}}!' the tag starts at 3 and its closing braces are
			// at 18 and 19, so placeholderEnd becomes 18 and the trailing '!' is later copied from
			// index 20.
			int placeholderStart = pPageBlockText.indexOf("{{maestro:", placeholderEnd + "}}".length());
			if (placeholderStart > -1)
			{
				// Copy the text preceding the placeholder
				replacementText.append(pPageBlockText, placeholderEnd + "}}".length(), placeholderStart);

				int atIdx = placeholderStart;
				int firstEndTokenIsClosing = 0;

				boolean inLiteral = false;
				// A new '{{' outside quotes stops the scan with no closing found, so a nested tag
				// counts as a syntax error; quotes toggle inLiteral so braces inside quoted values
				// are ignored.
				while (atIdx < textLen)
				{
					if (pPageBlockText.charAt(atIdx) == "}}".charAt(0))
					{

						if ((atIdx < (textLen - 1))
							&& (pPageBlockText.charAt(atIdx + 1) == "}}".charAt(1)))
						{
							if (!inLiteral)
							{
								firstEndTokenIsClosing = 1;// found the closing '}}' of the placeholder
								break;
							}
						}
					}
					else if (atIdx > (placeholderStart + 1))
					{
						// Only positions past the tag's own opening braces are checked for a new
						// opener.
						if (pPageBlockText.charAt(atIdx) == "{{".charAt(0))
						{
							if ((atIdx < (textLen - 1))
								&& (pPageBlockText.charAt(atIdx + 1) == "{{".charAt(1)))
							{
								if (!inLiteral)
								{

									break;
								}
							}
						}
					}
					if (pPageBlockText.charAt(atIdx) == '\"')
					{
						inLiteral = !inLiteral;
					}
					atIdx++;
				}

				String onErrorPlaceholder = null;

				if (firstEndTokenIsClosing != 0)
				{
					onErrorPlaceholder = pPageBlockText.substring(placeholderStart, atIdx + "}}".length());

					// The name runs from after the first colon up to the first whitespace or the
					// closing braces, so '{{maestro:first default="x"}}' yields 'first'.
					int colonIdx =
						onErrorPlaceholder.indexOf(':') + 1;
					StringBuilder placeholderNameBuilder = new StringBuilder();
					while (colonIdx < (onErrorPlaceholder.length() - "}}".length()))
					{
						char nameChar = onErrorPlaceholder.charAt(colonIdx++);

						if (Character.isWhitespace(nameChar))
						{
							break;
						}
						placeholderNameBuilder.append(nameChar);
					}

					String placeholderName = placeholderNameBuilder.toString();
					Integer occurCount = nameOccurCount.get(placeholderName);
					if (occurCount == null)
					{
						occurCount = 0;
					}
					// A second 'first' tag in the same text gets 2.
					nameOccurCount.put(placeholderName, ++occurCount);
					String finalizerText =
						"{{/maestro:" + placeholderName + "}}";
					int finalizerTextStart =
						pPageBlockText.indexOf(finalizerText, placeholderStart);
					boolean alreadyProcessedError = false;
					try
					{
						if (finalizerTextStart > -1)
						{
							String innerPlaceholderText =
								pPageBlockText.substring(atIdx + "}}".length(), finalizerTextStart);

							// Set before calling the handler so that scanning still resumes past
							// the finalizer when the handler's error is collected; placeholderEnd
							// plus two is the index just after the finalizer.
							placeholderEnd =
								finalizerTextStart + finalizerText.length() - "}}".length();

							replacement =
								mRecursiveOccurrenceHandler.getReplacement(placeholderName, innerPlaceholderText, onErrorPlaceholder,
								                                           occurCount, context);
							nestedContext = placeholderName;
						}
						else
						{
							// Without a finalizer the tag ends at its own closing braces.
							placeholderEnd = atIdx;
							replacement =
								mRecursiveOccurrenceHandler.getReplacement(placeholderName, null, onErrorPlaceholder,
								                                           occurCount, context);
						}
					}
					catch (ZXUnableToReplacePlaceholderException ex)
					{
						if (pCollectErrors)
						{
							// Collect the error instead of throwing
							errorDetails.addAll(ex.mErrorDetails);
							// Keeps the same tag from also being listed as unknown below.
							alreadyProcessedError = true;
						}
						else
						{
							throw new PageBlockContentResolverBase.InvalidPlaceholderException(
								"Trying to replace merge values for " + mLogMessageInfo + ", unable to replace placeholder", ex);
						}
					}
					// A null replacement means the handler did not recognise the name; it also
					// follows a collected handler error.
					if (replacement == null)
					{
						if (pCollectErrors)
						{
							if (!alreadyProcessedError)
							{
								if (unknownPlaceholders == null)
								{
									unknownPlaceholders = new TreeSet();
								}
								unknownPlaceholders.add(placeholderNameBuilder.toString());
							}
						}
						else
						{
							throw new PageBlockContentResolverBase.UnknownPlaceholderException(
								"Trying to replace merge values for " + mLogMessageInfo + ", found unknown placeholder '" + placeholderNameBuilder + "'.");
						}
					}
				}
				else
				{
					// For the error message, the malformed tag is cut at the first whitespace
					// before where the scan stopped, or otherwise taken to the end of the text.
					int tmpAtIdx = placeholderStart;

					boolean isSegregatedPlaceholder = false;
					while ((++tmpAtIdx <= atIdx))
					{
						if (tmpAtIdx < atIdx)
						{
							if (Character.isWhitespace(pPageBlockText.charAt(tmpAtIdx)))
							{
								isSegregatedPlaceholder = true;
								break;
							}
						}
					}
					if (isSegregatedPlaceholder)
					{
						onErrorPlaceholder = pPageBlockText.substring(placeholderStart, tmpAtIdx);
					}
					else
					{
						onErrorPlaceholder = pPageBlockText.substring(placeholderStart);
					}
					if (!pCollectErrors)
					{
						throw new PageBlockContentResolverBase.InvalidPlaceholderException(
							"Trying to replace merge values for " + mLogMessageInfo + ", found syntax error in placeholder: " + onErrorPlaceholder);
					}
					if (invalidPlaceholders == null)
					{
						invalidPlaceholders = new TreeSet();
					}
					invalidPlaceholders.add(onErrorPlaceholder);
					// Moves the next search two characters past this opener, so the same tag is
					// not found again.
					placeholderEnd = placeholderStart;
				}
			}
			else
			{
				break;
			}
			if (replacement != null)
			{
				if (nestedContext != null)
				{
					// Only text from a tag with a finalizer is expanded again, with the tag name
					// as context; in collecting mode, errors found there are thrown from the
					// nested call.
					replacementText.append(getReplacementText(replacement, pCollectErrors, nestedContext));
				}
				else
				{
					replacementText.append(replacement);
				}
			}
		}
		// Copies the text after the last tag; this is skipped when no tag was found, because the
		// original is returned then.
		if (placeholderEnd > -1)
		{
			replacementText.append(pPageBlockText,
					placeholderEnd + "}}".length(), textLen);
		}
		// Collected errors reach this point only in collecting mode, since otherwise the first
		// error has already been thrown.
		if (!errorDetails.isEmpty() || (unknownPlaceholders != null) ||
			(invalidPlaceholders != null))
		{
			throw new PageBlockContentResolverBase.PlaceholderReplacementException(errorDetails,
			                                          null,
			                                          unknownPlaceholders,
			                                          null,
			                                          invalidPlaceholders,
			                                          null);
		}
		// Text without placeholders is returned unchanged. Output that is empty after replacement
		// is returned as it is.
		return (placeholderEnd < 0) ? pPageBlockText : replacementText.toString();
	}

}
