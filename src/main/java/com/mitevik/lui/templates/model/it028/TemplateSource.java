/*
 * Holds a template's HTML source, its plain-text alternative and the named placeholders defined
 * for it, and fills placeholder occurrences in either text with real values, preview values and
 * optional highlighting markup. The public replace methods create a ReplacementBookkeeper and pass
 * the text to a recursive walk over the occurrences that TemplatePlaceholderOccurrenceIterator
 * finds in a snapshot of that text. The walk expands multi:repeat blocks one instance at a time
 * and hands every other occurrence to the HTML or plain single-occurrence routine. That routine
 * writes the value between begin and end markers, then turns the markers into clickable span or
 * img attributes or strips them, while the bookkeeper's offset keeps snapshot positions aligned
 * with the edited builder. Occurrences that cannot be filled are collected and reported together
 * at the end, and most setters throw PetrificationException once the object is petrified and raise
 * the changed flag when they change a value.
 */
package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.HTMLUploadUtil;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.transformations.EscapeHTMLTags;
import com.mitevik.lui.model.transformations.ParsedHTMLTag;
import com.mitevik.lui.model.transformations.ParsedHTMLTag.ZTagAttributeValue;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder.PreviewAutoImage;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder.PreviewAutoText;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder.ValueType;

import java.awt.Color;
import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements HTMLUploadUtil.HTMLBean so upload code can hand it a page through setmHTMLPage.
 * Nearly every member is synchronized on the instance, and the private replacement helpers are
 * synchronized too, so the recursive replacement passes re-enter the same lock, which Java allows.
 */
public class TemplateSource extends PetrifiableModelBean implements HTMLUploadUtil.HTMLBean {
	/**
	 * Chooses what a replacement does when a value is absent or empty: USE_AUTO_VALUE inserts the
	 * placeholder's preview text or preview image, USE_EMPTY_VALUE replaces the occurrence with
	 * nothing, and THROW_ERROR throws MissingPlaceholderValuesException at the first such
	 * occurrence, leaving all earlier replacements already written into the caller's builder.
	 */
	public enum EmptyValueHandlingType {
		USE_AUTO_VALUE, USE_EMPTY_VALUE, THROW_ERROR
	}

	/**
	 * Each constant carries the AWT color it stands for; a template stores one in
	 * mHighlightingColor, which starts as YELLOW.
	 */
	public enum PlaceholderHighlightingColor {
		YELLOW(Color.YELLOW), MAGENTA(Color.MAGENTA), GREEN(Color.GREEN), ORANGE(new Color(255, 183, 57));

		public final Color mColor;

		PlaceholderHighlightingColor(Color color) {
			mColor = color;
		}
	}

	/**
	 * Per-level state of a replacement pass. The public methods create one for the whole text and
	 * every repeat block creates its own, so offsets and repeat flags inside a block never disturb
	 * the positions of the enclosing text.
	 */
	private static class ReplacementBookkeeper {
		/**
		 * Net length change of the builder since the iterator took its snapshot; adding it to a
		 * snapshot index gives the current position. Example: after a 10-character occurrence
		 * becomes 25 characters the offset is 15, so an occurrence the iterator reports at 100 now
		 * starts at 115.
		 */
		public int mReplacementOffset;
		/**
		 * Zero-based index of the repeat instance being built, or -1 outside any repeat block,
		 * where a multi-valued placeholder emits all of its values at once instead of a single
		 * one.
		 */
		public int mCurrentRepeatInstance = -1;
		/**
		 * Raised by placeholders inside a repeat body when another instance still has a value; the
		 * repeat loop runs a further instance only while this is true after the current one.
		 */
		public boolean mMoreRepeatInstancesAvailable;
		/**
		 * Set once a real multi value, not a preview, was inserted in this block. From then on the
		 * HTML pass lets preview-only text placeholders no longer extend the loop. Nothing resets
		 * it between instances of the same block.
		 */
		public boolean mAtLeastOnePlaceholderWithValue;
	}

	/**
	 * Raised after a full pass when at least one occurrence could not be filled; the constructor
	 * sorts the collected occurrences into a container grouped by error type, which callers read
	 * through getmErrorsContainer.
	 */
	public static class UnreplaceablePlaceholdersException extends Exception {
		private final PlaceholderErrorsContainer mErrorsContainer = new PlaceholderErrorsContainer();

		public UnreplaceablePlaceholdersException(final Vector<ZUnreplacedPlaceholder> unreplacedPlaceholders) {
			for (final ZUnreplacedPlaceholder unreplaced : unreplacedPlaceholders) {
				mErrorsContainer.addError(unreplaced.mErrorType, unreplaced);
			}
		}

		public PlaceholderErrorsContainer getmErrorsContainer() {
			return mErrorsContainer;
		}
	}

	/**
	 * Thrown only in THROW_ERROR mode, at the first occurrence without a usable value; it carries
	 * no details about which placeholder was missing.
	 */
	public static class MissingPlaceholderValuesException extends Exception {
	}

	/**
	 * Declaration order matters: PlaceholderErrorsContainer keeps an EnumMap, which iterates in
	 * this order, so snippets list disallowed ones first, then missing ones, then invalid ones.
	 */
	private enum PlaceholderErrorType {
		DISALLOWED_IN_PLAIN, MISSING, INVALID
	}

	/**
	 * One occurrence that could not be filled: the placeholder name, the exact text of the
	 * occurrence as it stood in the builder, and the reason.
	 */
	public static class ZUnreplacedPlaceholder implements Comparable<ZUnreplacedPlaceholder> {
		private final String mName;
		private final String mFullText;
		private final PlaceholderErrorType mErrorType;

		private ZUnreplacedPlaceholder(final String name, final String fullText, final PlaceholderErrorType errorType) {
			mName = name;
			mFullText = fullText;
			mErrorType = errorType;
		}

		@Override
		public int compareTo(@NotNull final ZUnreplacedPlaceholder o) {
			// Ordering by name alone means a TreeSet holds one entry per name; since TreeSet.add
			// keeps the element already present, a second occurrence of the same missing name is
			// dropped and the first one's text is kept.
			return mName.compareTo(o.mName);
		}
	}

	public static class PlaceholderErrorsContainer {
		/**
		 * One name-sorted set per error type; a type appears as a key only after its first error
		 * is added.
		 */
		private EnumMap<PlaceholderErrorType, TreeSet<ZUnreplacedPlaceholder>> mPlaceholderErrors = new EnumMap<>(PlaceholderErrorType.class);

		private PlaceholderErrorsContainer() {
		}

		public void addError(final PlaceholderErrorType errorType, final ZUnreplacedPlaceholder placeholder) {
			// Creates the set for a type on first use so addError works on an empty container.
			mPlaceholderErrors.putIfAbsent(errorType, new TreeSet<>());
			mPlaceholderErrors.get(errorType).add(placeholder);
		}

		/**
		 * Returns the distinct occurrence texts in error-type order and, within a type, in name
		 * order. Example: MISSING entries b and a plus INVALID entry a with the same text as
		 * MISSING a yield the text of a, then b; the duplicate is skipped by the contains check.
		 */
		public Iterator<String> getUnreplacedPlaceholderSnippets() {
			final Vector<String> placeholderStrings = new Vector<>();

			for (final TreeSet<ZUnreplacedPlaceholder> placeholders : mPlaceholderErrors.values()) {
				if (placeholders == null) {
					continue;
				}

				for (final ZUnreplacedPlaceholder placeholder : placeholders) {
					if (!placeholderStrings.contains(placeholder.mFullText)) {
						placeholderStrings.add(placeholder.mFullText);
					}
				}
			}

			return placeholderStrings.iterator();
		}
	}

	/**
	 * Kept equal to the HTML code of mHTMLPage by setmHTMLSource and setmHTMLPage;
	 * determineUsedPlaceholders and isTitleAttributeUsed scan this string.
	 */
	private String mHTMLSource;
	private HTMLPage mHTMLPage;

	/**
	 * Returned as stored; the copy constructor does not copy it, so a clone starts with null here.
	 */
	private Hashtable<String, HTMLBinary> mHTMLBinariesForReplacedDropIns;

	private String mPlainText;
	private PlaceholderHighlightingColor mHighlightingColor = PlaceholderHighlightingColor.YELLOW;
	/**
	 * Placeholders keyed by their ID, which is also the name occurrences use in the text. Null
	 * until the first setPlaceholder; the TreeMap keeps IDs sorted, which fixes the order of
	 * getPlaceholderIDs and getPlaceholderList.
	 */
	private TreeMap<String, TemplatePlaceholder> mPlaceholders;
	/**
	 * Names found by determineUsedPlaceholders or a vector supplied through setmUsedPlaceholders;
	 * null until either runs, which getUsedPlaceholders passes on as a null iterator.
	 */
	private Vector<String> mUsedPlaceholders;
	/**
	 * Filled only through setmPlaceholdersInPlainText, which stores a copy of the caller's vector.
	 */
	private Vector<String> mPlaceholdersInPlainText;
	private Vector<String> mPlaceholdersInHTML;
	/**
	 * Raised by setters when a value changes; cleared only through setmChanged, and a clone starts
	 * with false.
	 */
	private boolean mChanged;
	private boolean mAutoCSSInlining;
	@Nullable
	private FontList mWebFonts;

	private static final long serialVersionUID = -7907458438352146700L;

	/**
	 * Running number appended to every generated element id. Being transient it restarts at 0
	 * after deserialization; the copy constructor also leaves it at 0. It grows by one for each id
	 * built and is never reset.
	 */
	private transient int mOccurenceSeqNo;

	/**
	 * Common prefix of every generated element id; the highlighting script selects elements by a
	 * prefix built from it.
	 */
	private static final String PLACEHOLDER_ID = "MiteVikPlaceholderId";

	/**
	 * Temporary delimiters written around each inserted value; every single-occurrence replacement
	 * turns them into span tags or removes them before it returns, so later searches for them only
	 * see the current insertion.
	 */
	private static final String REPLACED_VALUE_BEGIN_MARKER = ContentTransformationUtil.BEGIN_MARKER;
	private static final String REPLACED_VALUE_END_MARKER = ContentTransformationUtil.END_MARKER;

	/**
	 * Ends the index inside a multi-value begin marker, as in BEGIN + "3." + value + END. Without
	 * it a search for the marker of index 1 would also match the marker of index 12.
	 */
	private static final char REPLACED_VALUE_INDEX_END = '.';

	/**
	 * Replaced in an occurrence's prefix and suffix with the inserted value, so a value can also
	 * appear inside attributes around the visible text.
	 */
	public static final String EMBEDDED_VALUE_KEY = "#VALUE#";
	public static final String EMBEDDED_TITLE_KEY = "#TITLE#";
	/**
	 * Has no closing '#' on purpose: optional width modifiers sit between it and the closing '#',
	 * as in #WIDTH+20?500#; replaceImageWidth resolves the whole token.
	 */
	public static final String EMBEDDED_IMAGE_WIDTH_KEY = "#WIDTH";

	/**
	 * Sits between the open sequence and the name of an occurrence;
	 * renameAllOccurrencesOfPlaceholder skips it, and replaceImageWidth uses it as the closing
	 * character of a width token.
	 */
	public static final String PLACEHOLDER_PREFIX = "#";

	/**
	 * Replaced in prefix and suffix with the one-based index of the value instance being written.
	 */
	public static final String MULTI_VALUE_INDEX_KEY = "#INDEX#";
	/**
	 * Compared case-insensitively with each occurrence name to detect repeat blocks.
	 */
	public static final String MULTI_REPEAT_PLACEHOLDER_NAME = "multi:repeat";
	/**
	 * Listed by getPlaceholderList next to the repeat name; the separator text itself reaches this
	 * class through the repeat occurrence's mMultiRepeatSeparator.
	 */
	public static final String MULTI_REPEAT_SEPARATOR_NAME = "multi:separator";

	/**
	 * Fallback image address for previews of binary placeholders that have no preview auto image,
	 * in both the single and the multi-valued case.
	 */
	private static final String BROKEN_IMAGE_URL = "http://0.0.0.0/thisImageShouldBeBroken.png";

	/**
	 * Matches an optional "+N" addend followed by an optional "?M" maximum, for example "+20?500",
	 * "+20" or "?500"; replaceImageWidth applies it to the text between #WIDTH and the closing
	 * '#'.
	 */
	private static final Pattern VALID_ADDITIONAL_IMAGE_WIDTH = Pattern.compile("(\\+[0-9]+)?(\\?[0-9]+)?");

	@Deprecated
	private boolean mEditableAsJobContent;

	/*
	 ************************************************************************
	 ********************** Object Creation Code ****************************
	 ************************************************************************
	 */

	public TemplateSource() {
		super();
	}

	/**
	 * Copy used by clone. The HTML page is copied through HTMLPage's copy constructor, each
	 * placeholder is cloned and the three name vectors are copied into new vectors, while
	 * mWebFonts is shared by reference.
	 */
	private TemplateSource(TemplateSource source) {

		//
		//  Copy HTML page
		//

		if (source.mHTMLPage != null) {
			mHTMLPage = new HTMLPage(source.mHTMLPage);
		}
		mHTMLSource = source.mHTMLSource;

		//
		//  Copy plain text
		//

		mPlainText = source.mPlainText;

		//
		//  Copy placeholder information
		//

		if (source.mPlaceholders != null) {
			mPlaceholders = new TreeMap<>();

			for (String name : source.mPlaceholders.keySet()) {
				// Clones each placeholder so that editing or petrifying the copy leaves the
				// source's placeholders untouched.
				mPlaceholders.put(name, source.mPlaceholders.get(name).clone());
			}
		}

		if (source.mUsedPlaceholders != null) {
			mUsedPlaceholders = new Vector<>();
			mUsedPlaceholders.addAll(source.mUsedPlaceholders);
		}

		if (source.mPlaceholdersInHTML != null) {
			mPlaceholdersInHTML = new Vector<>();
			mPlaceholdersInHTML.addAll(source.mPlaceholdersInHTML);
		}

		if (source.mPlaceholdersInPlainText != null) {
			mPlaceholdersInPlainText = new Vector<>();
			mPlaceholdersInPlainText.addAll(source.mPlaceholdersInPlainText);
		}

		mHighlightingColor = source.mHighlightingColor;
		mAutoCSSInlining = source.mAutoCSSInlining;
		mEditableAsJobContent = source.mEditableAsJobContent;
		mWebFonts = source.mWebFonts;

		//
		//  Do not copy change information
		//

	}

	@Override
	public synchronized TemplateSource clone() {
		// Synchronized so no setter can change fields while the copy constructor reads them.
		return new TemplateSource(this);
	}

	@Override
	public void petrify() {
		// The base class freezes this bean first. getPlaceholder hands out the stored placeholder
		// objects themselves, so they are frozen too, or they could still be modified after
		// petrification.
		super.petrify();

		//
		//  Also petrify the contained placeholders
		//

		if (mPlaceholders != null) {
			for (TemplatePlaceholder p : mPlaceholders.values()) {
				p.petrify();
			}
		}
	}

	/*
	 ************************************************************************
	 **************** Placeholder Replacement Code **************************
	 ************************************************************************
	 */

	/**
	 *  Replaces the placeholders in an HTML fragment with their values.
	 *
	 * @param aText                            The HTML code to do the replacement in.
	 * @param aValues                          The actual placeholder values.
	 * @param aEmptyValueHandling              This determines what should happen if placeholder values are missing.
	 * @param aOpenPlaceholderCharacterSequenceISOs   Open marker for a placeholder.
	 * @param aClosePlaceholderCharacterSequenceISOs  Close marker for a placeholder.
	 * @param aHighlightPlaceholders           Whether and how to highlight the placeholder occurences.
	 * @param aPHTMLMode                       Whether the source is a PHTML fragment.
	 */
	public synchronized String replacePlaceholdersForHTML(final String aText,
			final TemplatePlaceholderValues aValues,
			final Vector<String> aAlreadyExpandedRepeatbarsOut,
			final EmptyValueHandlingType aEmptyValueHandling,
			final String aOpenPlaceholderCharacterSequenceISOs,
			final String aClosePlaceholderCharacterSequenceISOs,
			final boolean aHighlightPlaceholders,
			final boolean aPHTMLMode) throws UnreplaceablePlaceholdersException, MissingPlaceholderValuesException {
		// Works on a builder copy of aText, so the caller's string stays unchanged; when an
		// exception is thrown no partial result is returned.
		final StringBuilder transformed = new StringBuilder(aText);
		replacePlaceholdersForHTML(transformed, aValues, aAlreadyExpandedRepeatbarsOut,
				aEmptyValueHandling, aOpenPlaceholderCharacterSequenceISOs,
				aClosePlaceholderCharacterSequenceISOs, aHighlightPlaceholders, aPHTMLMode);
		return transformed.toString();
	}

	/**
	 *  Replaces the placeholders in an HTML fragment with their values.
	 *
	 * @param aSource                          The HTML code to do the replacement in.
	 * @param aValues                          The actual placeholder values.
	 * @param aEmptyValueHandling              This determines what should happen if placeholder values are missing.
	 * @param aOpenPlaceholderCharacterSequenceISOs   Open marker for a placeholder.
	 * @param aClosePlaceholderCharacterSequenceISOs  Close marker for a placeholder.
	 * @param aHighlightPlaceholders           Should the placeholder occurences be highlighted or not.
	 * @param aPHTMLMode                       Whether the source is a PHTML fragment.
	 */
	public synchronized void replacePlaceholdersForHTML(final StringBuilder aSource,
			final TemplatePlaceholderValues aValues,
			final Vector<String> aAlreadyExpandedRepeatbarsOut,
			final EmptyValueHandlingType aEmptyValueHandling,
			final String aOpenPlaceholderCharacterSequenceISOs,
			final String aClosePlaceholderCharacterSequenceISOs,
			final boolean aHighlightPlaceholders,
			final boolean aPHTMLMode) throws UnreplaceablePlaceholdersException, MissingPlaceholderValuesException {
		// Edits aSource in place. Unfillable occurrences from the whole text, every repeat
		// instance included, are only gathered here and thrown together at the end, so by then
		// every fillable occurrence has been replaced and the others remain as written.
		// MissingPlaceholderValuesException, in contrast, leaves immediately with the builder
		// partly replaced.
		final Vector<ZUnreplacedPlaceholder> unreplaced = new Vector<>();

		// Replace placeholders.
		final ReplacementBookkeeper bookkeeper = new ReplacementBookkeeper();
		performRecursiveHTMLOccurrenceReplacement(aSource, bookkeeper, unreplaced, aValues, aOpenPlaceholderCharacterSequenceISOs,
				aClosePlaceholderCharacterSequenceISOs, aEmptyValueHandling, aAlreadyExpandedRepeatbarsOut, aHighlightPlaceholders, aPHTMLMode);

		// Throw exception if something was missed.
		if (!unreplaced.isEmpty()) {
			throw new UnreplaceablePlaceholdersException(unreplaced);
		}
	}

	/**
	 *  Replaces the placeholders in a plain text document.
	 *
	 * @param aTransformed                     The plain text code to do the replacement in.
	 * @param aValues                          The actual placeholder values.
	 * @param aEmptyValueHandling              This determines what should happen if placeholder values are missing.
	 * @param aOpenPlaceholderCharacterSequenceISOs   Open marker for a placeholder.
	 * @param aClosePlaceholderCharacterSequenceISOs  Close marker for a placeholder.
	 * @param aHighlightPlaceholders           Should the placeholder occurences be highlighted or not.
	 * @param aPHTMLMode                       Whether the source is a PHTML fragment.
	 */
	public synchronized void replacePlaceholdersForPlainText(final StringBuilder aTransformed,
			final TemplatePlaceholderValues aValues,
			final Vector<String> aAlreadyExpandedRepeatbarsOut,
			final EmptyValueHandlingType aEmptyValueHandling,
			final String aOpenPlaceholderCharacterSequenceISOs,
			final String aClosePlaceholderCharacterSequenceISOs,
			final boolean aHighlightPlaceholders,
			final boolean aPHTMLMode) throws UnreplaceablePlaceholdersException, MissingPlaceholderValuesException {
		// Same flow as the HTML variant, but each occurrence goes through the plain-text routine,
		// which reports binary placeholders as not allowed in plain text.
		final Vector<ZUnreplacedPlaceholder> unreplaced = new Vector<>();

		// Replace Placeholders.
		final ReplacementBookkeeper bookkeeper = new ReplacementBookkeeper();
		performRecursivePlainOccurrenceReplacement(aTransformed, bookkeeper, unreplaced, aValues,
				aOpenPlaceholderCharacterSequenceISOs, aClosePlaceholderCharacterSequenceISOs,
				aEmptyValueHandling, aAlreadyExpandedRepeatbarsOut, aHighlightPlaceholders, aPHTMLMode);

		// Throw exception if something was missed.
		if (!unreplaced.isEmpty()) {
			throw new UnreplaceablePlaceholdersException(unreplaced);
		}
	}

	/**
	 * Walks one text level. Repeat blocks are expanded here by recursing into fresh builders made
	 * from the block body, and every other occurrence is passed to
	 * performHTMLOccurrenceReplacement with the bookkeeper of this level.
	 */
	private synchronized void performRecursiveHTMLOccurrenceReplacement(final StringBuilder aSource,
			final ReplacementBookkeeper aBookKeeper,
			final Vector<ZUnreplacedPlaceholder> aUnreplaced,
			final TemplatePlaceholderValues aValues,
			final String aOpenPlaceholderCharacterSequenceISOs,
			final String aClosePlaceholderCharacterSequenceISOs,
			final EmptyValueHandlingType aEmptyValueHandling,
			final Vector<String> aAlreadyExpandedRepeatbarsOut,
			final boolean aHighlightPlaceholders,
			final boolean aPHTMLMode) throws MissingPlaceholderValuesException {
		// Construct iterator which performs placeholder pattern matching.
		final TemplatePlaceholderOccurrenceIterator it = new TemplatePlaceholderOccurrenceIterator(aSource.toString(),
				aOpenPlaceholderCharacterSequenceISOs, aClosePlaceholderCharacterSequenceISOs);

		// The iterator reads the snapshot taken above, so every index it reports refers to the
		// unedited text; aBookKeeper.mReplacementOffset maps it onto the builder as replacements
		// shrink or grow it.
		for (; it.hasNext();) {
			// Obtain next store-like placeholder.
			final TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence occ = it.next();

			if (MULTI_REPEAT_PLACEHOLDER_NAME.equalsIgnoreCase(occ.mName)) {
				// A bookkeeper of its own for the block so the instance index, the repeat flags
				// and the offset inside the body do not affect the enclosing level.
				final ReplacementBookkeeper repeatBookkeeper = new ReplacementBookkeeper();
				final StringBuilder replacement = new StringBuilder();
				// Instance 0 always runs; later instances run only while the previous one raised
				// mMoreRepeatInstancesAvailable. Example: a body holding a multi value with 3
				// entries raises the flag at instances 0 and 1 (0 < 2, 1 < 2) but not at 2, giving
				// three instances.
				for (repeatBookkeeper.mCurrentRepeatInstance = 0; (repeatBookkeeper.mCurrentRepeatInstance == 0) || repeatBookkeeper.mMoreRepeatInstancesAvailable; ++repeatBookkeeper.mCurrentRepeatInstance) {
					if (!occ.mMultiRepeatBody.isEmpty()) {
						final StringBuilder repeatBuilder = new StringBuilder(occ.mMultiRepeatBody);
						// Each instance starts from a fresh copy of the body, so its offset starts
						// at 0 and the repeat flag is cleared so only this instance's placeholders
						// decide whether another follows.
						repeatBookkeeper.mReplacementOffset = 0;
						repeatBookkeeper.mMoreRepeatInstancesAvailable = false;

						performRecursiveHTMLOccurrenceReplacement(repeatBuilder, repeatBookkeeper, aUnreplaced, aValues,
								aOpenPlaceholderCharacterSequenceISOs, aClosePlaceholderCharacterSequenceISOs,
								aEmptyValueHandling, aAlreadyExpandedRepeatbarsOut, aHighlightPlaceholders, aPHTMLMode);

						replacement.append(repeatBuilder);

						// The separator is added only when another instance follows, so three
						// instances give v1 sep v2 sep v3 with no trailing separator.
						if (repeatBookkeeper.mMoreRepeatInstancesAvailable && !occ.mMultiRepeatSeparator.isEmpty()) {
							final StringBuilder separatorBuilder = new StringBuilder(occ.mMultiRepeatSeparator);
							// The offset is reset for the new separator builder, but the repeat
							// flag is not, so separator placeholders can only add to the decision
							// already made by the body.
							repeatBookkeeper.mReplacementOffset = 0;

							performRecursiveHTMLOccurrenceReplacement(separatorBuilder, repeatBookkeeper, aUnreplaced,
									aValues, aOpenPlaceholderCharacterSequenceISOs, aClosePlaceholderCharacterSequenceISOs,
									aEmptyValueHandling, aAlreadyExpandedRepeatbarsOut, aHighlightPlaceholders, aPHTMLMode);

							replacement.append(separatorBuilder);
						}
					} else {
						// Make a simple repeat by using the entire repeat block content as repeat body.
						final StringBuilder repeatBuilder = new StringBuilder(occ.mFullContent);
						repeatBookkeeper.mReplacementOffset = 0;
						repeatBookkeeper.mMoreRepeatInstancesAvailable = false;

						performRecursiveHTMLOccurrenceReplacement(repeatBuilder, repeatBookkeeper, aUnreplaced, aValues,
								aOpenPlaceholderCharacterSequenceISOs, aClosePlaceholderCharacterSequenceISOs,
								aEmptyValueHandling, aAlreadyExpandedRepeatbarsOut, aHighlightPlaceholders, aPHTMLMode);

						replacement.append(repeatBuilder);
					}
				}
				// Replaces the whole block, from its opening marker to just after its closing
				// marker, with the concatenated instances and adds the length change to the outer
				// offset. Example: a 40-character block that expands to 130 characters adds 90.
				final int previousLength = aSource.length();
				aSource.replace(aBookKeeper.mReplacementOffset + occ.mIndexOfOpeningStart,
						aBookKeeper.mReplacementOffset + occ.mIndexAfterClosing, replacement.toString());
				aBookKeeper.mReplacementOffset += aSource.length() - previousLength;
				continue;
			}

			// Every occurrence that is not a repeat block, including multi:separator if it stands
			// outside a block, goes through the single-occurrence routine.
			performHTMLOccurrenceReplacement(occ, aBookKeeper, aUnreplaced, aSource, aValues,
					aOpenPlaceholderCharacterSequenceISOs, aClosePlaceholderCharacterSequenceISOs,
					aEmptyValueHandling, aAlreadyExpandedRepeatbarsOut, aHighlightPlaceholders, aPHTMLMode);
		}
	}

	/**
	 * Plain-text twin of the HTML walk: repeat blocks are expanded the same way, with body,
	 * separator and simple-repeat handling unchanged, and single occurrences go to
	 * performPlainOccurrenceReplacement.
	 */
	private synchronized void performRecursivePlainOccurrenceReplacement(StringBuilder aSource,
			ReplacementBookkeeper bookkeeper, final Vector<ZUnreplacedPlaceholder> unreplaced, TemplatePlaceholderValues values,
			String openSequence, String closeSequence, final EmptyValueHandlingType aEmptyValueHandling, Vector<String> usedRepeatBarIDsInOut,
			final boolean aHighlightPlaceholders, final boolean aPHTMLMode) throws MissingPlaceholderValuesException {
		// Construct iterator which performs placeholder pattern matching.
		final TemplatePlaceholderOccurrenceIterator it = new TemplatePlaceholderOccurrenceIterator(aSource.toString(),
				openSequence, closeSequence);

		for (; it.hasNext();) {
			// Obtain next store-like placeholder.
			final TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence occ = it.next();

			if (MULTI_REPEAT_PLACEHOLDER_NAME.equalsIgnoreCase(occ.mName)) {
				final ReplacementBookkeeper repeatBookkeeper = new ReplacementBookkeeper();
				final StringBuilder replacement = new StringBuilder();
				for (repeatBookkeeper.mCurrentRepeatInstance = 0; (repeatBookkeeper.mCurrentRepeatInstance == 0) || repeatBookkeeper.mMoreRepeatInstancesAvailable; ++repeatBookkeeper.mCurrentRepeatInstance) {
					if (!occ.mMultiRepeatBody.isEmpty()) {
						final StringBuilder repeatBuilder = new StringBuilder(occ.mMultiRepeatBody);
						repeatBookkeeper.mReplacementOffset = 0;
						repeatBookkeeper.mMoreRepeatInstancesAvailable = false;

						performRecursivePlainOccurrenceReplacement(repeatBuilder, repeatBookkeeper, unreplaced, values, openSequence, closeSequence,
								aEmptyValueHandling, usedRepeatBarIDsInOut, aHighlightPlaceholders, aPHTMLMode);

						replacement.append(repeatBuilder);

						if (repeatBookkeeper.mMoreRepeatInstancesAvailable && !occ.mMultiRepeatSeparator.isEmpty()) {
							final StringBuilder separatorBuilder = new StringBuilder(occ.mMultiRepeatSeparator);
							repeatBookkeeper.mReplacementOffset = 0;

							performRecursivePlainOccurrenceReplacement(separatorBuilder, repeatBookkeeper, unreplaced, values, openSequence,
									closeSequence, aEmptyValueHandling, usedRepeatBarIDsInOut, aHighlightPlaceholders, aPHTMLMode);

							replacement.append(separatorBuilder);
						}
					} else {
						// Make a simple repeat by using the entire repeat block content as repeat body.
						final StringBuilder repeatBuilder = new StringBuilder(occ.mFullContent);
						repeatBookkeeper.mReplacementOffset = 0;
						repeatBookkeeper.mMoreRepeatInstancesAvailable = false;

						performRecursivePlainOccurrenceReplacement(repeatBuilder, repeatBookkeeper, unreplaced, values, openSequence, closeSequence,
								aEmptyValueHandling, usedRepeatBarIDsInOut, aHighlightPlaceholders, aPHTMLMode);

						replacement.append(repeatBuilder);
					}
				}
				final int previousLength = aSource.length();
				aSource.replace(bookkeeper.mReplacementOffset + occ.mIndexOfOpeningStart,
						bookkeeper.mReplacementOffset + occ.mIndexAfterClosing, replacement.toString());
				bookkeeper.mReplacementOffset += aSource.length() - previousLength;
				continue;
			}

			// The plain routine does not take the open and close sequences, since plain values are
			// not escaped against them.
			performPlainOccurrenceReplacement(occ, bookkeeper, unreplaced, aSource, values, aEmptyValueHandling, usedRepeatBarIDsInOut,
					aHighlightPlaceholders, aPHTMLMode);
		}
	}

	/**
	 *  Replaces a single HTML placeholder.
	 *
	 * @param occ                The placeholder occurrence to analyze
	 * @param bookkeeper         Replacement offset and repeat state.
	 * @param unreplaced         OUTPUT ONLY: Placeholders that could not be replaced.
	 * @param oSource            Transformed version of the HTML source.
	 * @param aValues            Placeholder values.
	 * @param aHighlightPlaceholders Should the placeholder highlight info be inserted?
	 * @param aPHTMLMode         Whether the source is a PHTML fragment.
	 */
	private synchronized void performHTMLOccurrenceReplacement(TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence occ,
			ReplacementBookkeeper bookkeeper, final Vector<ZUnreplacedPlaceholder> unreplaced, StringBuilder oSource, TemplatePlaceholderValues aValues,
			String openSequence, String closeSequence, final EmptyValueHandlingType aEmptyValueHandling, Vector<String> usedRepeatBarIDsInOut,
			final boolean aHighlightPlaceholders, final boolean aPHTMLMode) throws MissingPlaceholderValuesException {
		// Snapshot positions of this occurrence moved onto the builder as it stands now.
		final int absIndexOHS = bookkeeper.mReplacementOffset + occ.mIndexOfOpeningStart;
		final int absIndexCHS = bookkeeper.mReplacementOffset + occ.mIndexAfterClosing;

		// Check validity of embedded value.
		if (!occ.mEmbeddedValueOk) {
			// Return invalid one.
			unreplaced.add(new ZUnreplacedPlaceholder(occ.mName, oSource.substring(absIndexOHS, absIndexCHS), PlaceholderErrorType.INVALID));
			// Invalid and unknown occurrences are only recorded; the builder and the offset stay
			// as they were, so the original text remains in place.
			return;
		}

		// Check presence of placeholder itself.
		TemplatePlaceholder placeholder;
		// The occurrence name is looked up as an ID in mPlaceholders; a name with no defined
		// placeholder is reported as MISSING.
		if ((placeholder = getPlaceholder(occ.mName)) == null) {
			// Return missing one.
			unreplaced.add(new ZUnreplacedPlaceholder(occ.mName, oSource.substring(absIndexOHS, absIndexCHS), PlaceholderErrorType.MISSING));
			return;
		}

		// Obtain current length of this partial text. After the replacement, we will
		// increase the final result offset by the difference of the length and the length
		// with which we started.
		int startingLength = oSource.length();

		// Obtain the text for this placeholder, depending on the mode chosen.
		final ValueType valueType = placeholder.getmValueType();
		// Values are keyed by name and value type together, so a value stored for the same name
		// under another type is not found and counts as missing.
		final TemplatePlaceholderValueKey key = new TemplatePlaceholderValueKey(occ.mName, valueType);
		String textToInsert = null;
		// A null value set treats every placeholder as missing, which the empty-value handling
		// then resolves.
		TemplatePlaceholderValue placeholderValue = (aValues != null) ? aValues.get(key) : null;

		// The argument passed to isEmpty is whether the placeholder is not required.
		if ((placeholderValue == null) || placeholderValue.isEmpty(!placeholder.ismRequired())) {
			switch (aEmptyValueHandling) {
			case USE_EMPTY_VALUE:
				textToInsert = "";
				break;
			case USE_AUTO_VALUE:
				if (!valueType.mBinary) {
					// Preview text for the HTML pass is requested with true; the plain pass asks
					// for it with false.
					final String value = placeholder.getPreviewText(true);
					if (placeholder.getmValueType().mMulti) {
						// Outside a repeat block all preview instances, numbered 1 to the preview
						// multi count, are written at once.
						if (bookkeeper.mCurrentRepeatInstance < 0) {
							final StringBuilder instanceBuilder = new StringBuilder();
							// For SAMPLE_URL previews the instances are built here directly, so
							// the prefix only gets #VALUE# replaced and the preview text is not
							// passed through the required-value fallback of
							// getMultiValueInstanceForTextReplacement.
							if (placeholder.getmPreviewAutoText() != PreviewAutoText.SAMPLE_URL) {
								final String previewText = placeholder.getPreviewText(true);
								for (int i = 1; i <= placeholder.getmPreviewMultiCount(); ++i) {
									instanceBuilder.append(getMultiValueInstanceForTextReplacement(placeholder, occ, i, previewText, false, false));
								}
							} else {
								for (int i = 1; i <= placeholder.getmPreviewMultiCount(); ++i) {
									instanceBuilder.append(occ.mPrefix.replace(EMBEDDED_VALUE_KEY, value)).append(REPLACED_VALUE_BEGIN_MARKER)
									.append(i).append(REPLACED_VALUE_INDEX_END).append(value).append(REPLACED_VALUE_END_MARKER)
									.append(occ.mSuffix);
								}
							}
							textToInsert = instanceBuilder.toString();
						} else {
							if (placeholder.getmPreviewAutoText() == PreviewAutoText.SAMPLE_URL) {
								textToInsert = occ.mPrefix.replace(EMBEDDED_VALUE_KEY, value).concat(REPLACED_VALUE_BEGIN_MARKER)
										.concat(String.valueOf(bookkeeper.mCurrentRepeatInstance + 1)).concat(String.valueOf(REPLACED_VALUE_INDEX_END))
										.concat(value).concat(REPLACED_VALUE_END_MARKER).concat(occ.mSuffix);
							} else {
								textToInsert = getMultiValueInstanceForTextReplacement(placeholder, occ, bookkeeper.mCurrentRepeatInstance + 1,
										placeholder.getPreviewText(true), false, false);
							}

							// Preview counts only steer the loop until a real multi value has been
							// seen in this block. Example: preview count 5 and one placeholder
							// with 2 real values: instance 0 raises the flag, instance 1 ignores
							// the preview and the real value reports 1 < 1 false, so the block
							// stops after two instances.
							if (!bookkeeper.mAtLeastOnePlaceholderWithValue) {
								bookkeeper.mMoreRepeatInstancesAvailable |= (bookkeeper.mCurrentRepeatInstance < placeholder.getmPreviewMultiCount() - 1);
							}
						}
					} else {
						// A single preview text is used both in the prefix and between the
						// markers, with no index after the begin marker.
						textToInsert = occ.mPrefix.replace(EMBEDDED_VALUE_KEY, value).concat(REPLACED_VALUE_BEGIN_MARKER).concat(value)
								.concat(REPLACED_VALUE_END_MARKER).concat(occ.mSuffix);
					}
				} else {
					// Binary placeholder.
					if (placeholder.getmValueType().mMulti) {
						if (bookkeeper.mCurrentRepeatInstance < 0) {
							final StringBuilder instanceBuilder = new StringBuilder();
							for (int i = 1; i <= placeholder.getmPreviewMultiCount(); ++i) {
								instanceBuilder.append(getMultiValueInstanceForBinaryAutoValueReplacement(placeholder, occ, i));
							}
							textToInsert = instanceBuilder.toString();
						} else {
							textToInsert = getMultiValueInstanceForBinaryAutoValueReplacement(placeholder, occ, bookkeeper.mCurrentRepeatInstance + 1);
							// The binary preview ORs its own count into the flag regardless of
							// mAtLeastOnePlaceholderWithValue.
							bookkeeper.mMoreRepeatInstancesAvailable |= (bookkeeper.mCurrentRepeatInstance < placeholder.getmPreviewMultiCount() - 1);
						}
					} else {
						// Single binary preview: the auto image's URL goes into #VALUE# and
						// between the markers, and width tokens are resolved from the auto image's
						// width only when an auto image exists.
						final PreviewAutoImage autoImage = placeholder.getmPreviewAutoImage();
						String url;
						String prefix = occ.mPrefix;
						String suffix = occ.mSuffix;
						if (autoImage == null) {
							url = BROKEN_IMAGE_URL;
						} else {
							url = autoImage.getURL();
							if (prefix.contains(EMBEDDED_IMAGE_WIDTH_KEY)) {
								prefix = replaceImageWidth(prefix, autoImage.mWidth);
							}
							if (suffix.contains(EMBEDDED_IMAGE_WIDTH_KEY)) {
								suffix = replaceImageWidth(suffix, autoImage.mWidth);
							}
						}
						textToInsert = prefix.replace(EMBEDDED_VALUE_KEY, url).concat(REPLACED_VALUE_BEGIN_MARKER).concat(url)
								.concat(REPLACED_VALUE_END_MARKER).concat(suffix);
					}
				}
				break;
			case THROW_ERROR:
				// Thrown before anything is written for this occurrence; earlier occurrences are
				// already replaced in the builder.
				throw new MissingPlaceholderValuesException();
			default:
				// This should never happen.
				throw new Error();
			}
		} else {
			// A real, non-empty value is present; the branches below split by whether the type is
			// multi-valued and whether it is binary.
			if (!valueType.mMulti && !valueType.mBinary) {

				// Single-valued text placeholder.
				String value = placeholderValue.getmTextValue();

				// An empty text value removes the occurrence including its prefix and suffix, and
				// no markers are written.
				if (!value.isEmpty()) {
					if (valueType == ValueType.PLAIN) {
						// PLAIN values are escaped for HTML, taking the open and close sequences
						// and PHTML mode into account; HTML values are inserted as given.
						value = ContentTransformationUtil.escapePlainTextValueForHTML(value, openSequence, closeSequence, aPHTMLMode);
						textToInsert = occ.mPrefix.replace(EMBEDDED_VALUE_KEY, value).concat(REPLACED_VALUE_BEGIN_MARKER).concat(value)
								.concat(REPLACED_VALUE_END_MARKER).concat(occ.mSuffix);
					} else if (valueType == ValueType.HTML) {
						textToInsert = occ.mPrefix.replace(EMBEDDED_VALUE_KEY, value).concat(REPLACED_VALUE_BEGIN_MARKER).concat(value)
								.concat(REPLACED_VALUE_END_MARKER).concat(occ.mSuffix);
					}
				} else {
					textToInsert = "";
				}
			} else if (!valueType.mMulti) {
				// Single-valued binary placeholder: insert the image URL.
				String url = (((TemplateHTMLBinaryPlaceholderValue) placeholderValue).getmBinary() != null) ? "cid:"
						+ ((TemplateHTMLBinaryPlaceholderValue) placeholderValue).getImageCID()
						: placeholderValue.getmTextValue();

				// The address is a cid: reference when an uploaded binary is attached, otherwise
				// the value's text. A null address leaves textToInsert null, so the occurrence
				// stays in the text; an empty one removes it.
				if (url != null) {
					if (url.isEmpty()) {
						textToInsert = "";
					} else {
						// The title is HTML-encoded and then handed to
						// restoreMergeFieldsAfterHtmlEncoding before it fills #TITLE# in the
						// prefix and suffix.
						final String title = ContentTransformationUtil.restoreMergeFieldsAfterHtmlEncoding(
								Util.encodeHTMLString(((TemplateHTMLBinaryPlaceholderValue) placeholderValue).getmTitle()));

						String prefix = occ.mPrefix;
						String suffix = occ.mSuffix;
						if (prefix.contains(EMBEDDED_TITLE_KEY)) {
							prefix = prefix.replace(EMBEDDED_TITLE_KEY, title);
						}
						if (suffix.contains(EMBEDDED_TITLE_KEY)) {
							suffix = suffix.replace(EMBEDDED_TITLE_KEY, title);
						}
						if (prefix.contains(EMBEDDED_IMAGE_WIDTH_KEY)) {
							prefix = replaceImageWidth(prefix, ((TemplateHTMLBinaryPlaceholderValue) placeholderValue).getmImageWidth());
						}
						if (suffix.contains(EMBEDDED_IMAGE_WIDTH_KEY)) {
							suffix = replaceImageWidth(suffix, ((TemplateHTMLBinaryPlaceholderValue) placeholderValue).getmImageWidth());
						}
						textToInsert = prefix.replace(EMBEDDED_VALUE_KEY, url).concat(REPLACED_VALUE_BEGIN_MARKER).concat(url)
								.concat(REPLACED_VALUE_END_MARKER).concat(suffix);
					}
				}
			} else {
				// Multi-valued placeholder (text or binary).
				MultiValueProvider multiValue = (MultiValueProvider) placeholderValue;

				// Without a current repeat instance every value is written, each with its own
				// index after the begin marker.
				if (bookkeeper.mCurrentRepeatInstance < 0) {
					// "Full" replacement of all values at once. Multi-value placeholders are replaced with
					// (almost) full information about their values (in particular, index information so
					// that individual instances can be selected by mouse click.)
					final StringBuilder instanceBuilder = new StringBuilder();
					// Indices run from 1 to the value count; three values give markers with "1.",
					// "2." and "3.".
					for (int i = 1; i <= multiValue.getValueCount(); ++i) {
						instanceBuilder.append(getMultiValueInstanceForReplacement(placeholder, occ, i, multiValue, openSequence, closeSequence,
								(valueType == ValueType.PLAIN_MULTI), aPHTMLMode));
					}
					textToInsert = instanceBuilder.toString();
				} else {
					// Specific replacement of a single value (indicated by the current repeat instance).
					// Multi-value placeholders are replaced with the corresponding value (in full text representation)
					// between matching highlight marker pseudo-tags (again, so that one can correlate these instances
					// with their full value representations.)
					textToInsert = getMultiValueInstanceForReplacement(placeholder, occ, bookkeeper.mCurrentRepeatInstance + 1, multiValue,
							openSequence, closeSequence, (valueType == ValueType.PLAIN_MULTI), aPHTMLMode);

					// This flag will be set to true as soon as ONE placeholder with values is occurring.
					final boolean tempRepeatAvailable = bookkeeper.mCurrentRepeatInstance < multiValue.getValueCount() - 1;
					// Example for a value count of 3: instance 0 gives 0 < 2 true, instance 1
					// gives 1 < 2 true, instance 2 gives 2 < 2 false.
					if (bookkeeper.mAtLeastOnePlaceholderWithValue) {
						// An OR check, because we have run into one ore more placeholders with values already.
						// We should only stop the loop iteration, if ALL available instance variables in ALL
						// used and substituted placeholders reach their end.
						bookkeeper.mMoreRepeatInstancesAvailable |= tempRepeatAvailable;
					} else {
						// A plain assignment, because this is the first placeholder with values we found.
						bookkeeper.mMoreRepeatInstancesAvailable = tempRepeatAvailable;
					}

					bookkeeper.mAtLeastOnePlaceholderWithValue = true;
				}
			}
		}

		// When textToInsert is null the occurrence text is left in place, but the placeholder is
		// still recorded as used.
		if (textToInsert != null) {
			oSource.replace(absIndexOHS, absIndexCHS, textToInsert);
		}

		// Record the placeholder as used.
		if (usedRepeatBarIDsInOut != null && !usedRepeatBarIDsInOut.contains(placeholder.getmID()))
			usedRepeatBarIDsInOut.add(placeholder.getmID());

		// Update size of final string buffer.
		bookkeeper.mReplacementOffset += oSource.length() - startingLength;

		// The offset is adjusted twice: once above for the inserted text, and once at the end for
		// the length change from turning the markers into span tags or removing them.
		final int lastLength = oSource.length();
		int valueCount = 0;
		// valueCount is the number of indexed markers the insertion produced. A missing or empty
		// multi value was filled with preview instances, so the preview count applies. Zero means
		// the markers carry no index.
		if (placeholderValue instanceof MultiValueProvider && !placeholderValue.isEmpty(!placeholder.ismRequired())) {
			valueCount = ((MultiValueProvider) placeholderValue).getValueCount();
		} else if (placeholder.getmValueType().mMulti) {
			valueCount = placeholder.getmPreviewMultiCount();
		}

		boolean inserted = false;
		// Highlighting is skipped when the caller did not ask for it or when it is disabled for
		// this placeholder; the markers are then stripped further down.
		if (aHighlightPlaceholders && !placeholder.ismPlaceholderHighlightingDisabled()) {
			char leftSpecial = '-', rightSpecial = '-';

			int startOfValue = 0;
			// Both searches run over the whole builder. They find this insertion's markers because
			// every earlier occurrence has already converted or removed its own. The scans find
			// the nearest '<' or '>' before the first begin marker and after the last end marker.
			if (textToInsert != null && !textToInsert.isEmpty()) {
				// Find start of the placeholder value (that is, the first left special character before the start marker).
				for (int i = oSource.indexOf(REPLACED_VALUE_BEGIN_MARKER); leftSpecial == '-' && i >= 0; --i) {
					if (oSource.charAt(i) == '<' || oSource.charAt(i) == '>') {
						leftSpecial = oSource.charAt(i);
						startOfValue = i;
					}
				}

				// Find end of the placeholder value (that is, the first right special character after the end marker).
				for (int i = oSource.lastIndexOf(REPLACED_VALUE_END_MARKER); rightSpecial == '-' && i < oSource.length(); ++i) {
					if (oSource.charAt(i) == '<' || oSource.charAt(i) == '>') {
						rightSpecial = oSource.charAt(i);
					}
				}
			}

			// A '<' before and a '>' after the value means the value landed inside a tag, for
			// example in an attribute, where a span cannot be inserted.
			final boolean rawTags = leftSpecial == '<' && rightSpecial == '>';
			final boolean imgTag = rawTags && Util.startsWithIgnoreCase(oSource.substring(startOfValue), "<img");

			// Spans are used when the value is not inside a tag. A value inside a tag is only
			// highlighted when it is a binary placeholder inside an img tag, which gets attributes
			// instead.
			if (!rawTags || (imgTag && valueType.mBinary)) {
				if (!valueType.mBinary) {
					if (textToInsert != null) {
						// Text values that are not inside a tag are wrapped in span elements
						// carrying the id and event attributes.
						insertHighlightingCode(occ, oSource, valueCount);
						inserted = true;
					}
				} else {
					if (textToInsert != null && imgTag) {
						// With indexed markers and no repeat instance, every img carrying one of
						// the indices gets the pointer style and its own id and events, with the
						// zero-based index i - 1.
						if (valueCount > 0) {
							if (bookkeeper.mCurrentRepeatInstance < 0) {
								for (int i = 1; i <= valueCount; ++i) {
									final String searchString = REPLACED_VALUE_BEGIN_MARKER + i + REPLACED_VALUE_INDEX_END;
									addStyleToImgAtPos(oSource, oSource.indexOf(searchString), "cursor:pointer");
									final StringBuilder eventHandlersAndId = new StringBuilder();
									eventHandlersAndId(eventHandlersAndId, occ.mName, i - 1);
									addStringToPropertiesOfImgAtMarkerOccurrence(oSource, searchString, eventHandlersAndId.toString());
									Util.replaceStringBuilder(oSource, searchString, "");
								}
							} else {
								addStyleToImgAtPos(oSource, startOfValue, "cursor:pointer");
								final StringBuilder eventHandlersAndId = new StringBuilder();
								eventHandlersAndId(eventHandlersAndId, occ.mName, bookkeeper.mCurrentRepeatInstance);
								// Adding 4 places the attributes right after "<img", the length of
								// that tag start; addStyleToImgAtPos inserts at the same spot, so
								// the event attributes end up before a newly added style
								// attribute.
								oSource.insert(startOfValue + 4, eventHandlersAndId);
								Util.replaceStringBuilder(oSource,
										REPLACED_VALUE_BEGIN_MARKER + (bookkeeper.mCurrentRepeatInstance + 1) + REPLACED_VALUE_INDEX_END, "");
							}
						} else {
							// Without indexed markers the single img gets index 0.
							addStyleToImgAtPos(oSource, startOfValue, "cursor:pointer");
							final StringBuilder eventHandlersAndId = new StringBuilder();
							eventHandlersAndId(eventHandlersAndId, occ.mName, 0);
							oSource.insert(startOfValue + 4, eventHandlersAndId);
							Util.replaceStringBuilder(oSource, REPLACED_VALUE_BEGIN_MARKER, "");
						}
						Util.replaceStringBuilder(oSource, REPLACED_VALUE_END_MARKER, "");
						inserted = true;
					}
				}
			}
		}
		// When no highlighting was inserted the markers are only removed. With indices, only the
		// indices this insertion wrote are searched for: all of them outside a repeat, just the
		// current one inside.
		if (!inserted) {
			if (valueCount > 0) {
				if (bookkeeper.mCurrentRepeatInstance < 0) {
					for (int i = 1; i <= valueCount; ++i) {
						Util.replaceStringBuilder(oSource, REPLACED_VALUE_BEGIN_MARKER + i + REPLACED_VALUE_INDEX_END, "");
					}
				} else {
					Util.replaceStringBuilder(oSource,
							REPLACED_VALUE_BEGIN_MARKER + (bookkeeper.mCurrentRepeatInstance + 1) + REPLACED_VALUE_INDEX_END, "");
				}
				Util.replaceStringBuilder(oSource, REPLACED_VALUE_END_MARKER, "");
			} else {
				Util.replaceStringBuilder(oSource, REPLACED_VALUE_BEGIN_MARKER, "");
				Util.replaceStringBuilder(oSource, REPLACED_VALUE_END_MARKER, "");
			}
		}
		// Second offset adjustment covering only the marker conversion or removal done after
		// lastLength was read.
		bookkeeper.mReplacementOffset += oSource.length() - lastLength;
	}

	/**
	 * Turns every begin marker of this insertion into an opening span with id, events and pointer
	 * style, and every end marker into a closing span. Marker index i gets the zero-based
	 * replacement index i - 1.
	 */
	private void insertHighlightingCode(final TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence occ, final StringBuilder oSource,
			final int valueCount) {
		// Example for valueCount 2: BEGIN + "1." becomes a span for index 0 and BEGIN + "2." a
		// span for index 1.
		if (valueCount > 0) {
			for (int i = 1; i <= valueCount; ++i) {
				Util.replaceStringBuilder(oSource, REPLACED_VALUE_BEGIN_MARKER + i + REPLACED_VALUE_INDEX_END,
						"<span" + eventHandlersIdAndStyle(occ, i - 1) + ">");
			}
		} else {
			Util.replaceStringBuilder(oSource, REPLACED_VALUE_BEGIN_MARKER, "<span" + eventHandlersIdAndStyle(occ, 0) + ">");
		}
		Util.replaceStringBuilder(oSource, REPLACED_VALUE_END_MARKER, "</span>");
	}

	/**
	 * Finds the tag around the given marker by scanning to the nearest '<' or '>' before it and
	 * the first one after the next end marker. It inserts the properties after "<img" only when
	 * that tag is an img, and removes the marker in every case.
	 */
	private static void addStringToPropertiesOfImgAtMarkerOccurrence(final StringBuilder oSource, final String searchString, final String propertiesString) {
		final int indexOfValueBegin = oSource.indexOf(searchString);
		final int startOfValue = getIndexOfOpeningChar(oSource, indexOfValueBegin);
		final char firstSpecial = oSource.charAt(startOfValue);
		final char secondSpecial = oSource.charAt(getCorrectClosingChar(oSource,
				oSource.indexOf(REPLACED_VALUE_END_MARKER, indexOfValueBegin)));
		if (firstSpecial == '<' && secondSpecial == '>' && Util.startsWithIgnoreCase(oSource.substring(startOfValue), "<img")) {
			oSource.insert(startOfValue + 4, propertiesString);
		}
		Util.replaceStringBuilder(oSource, searchString, "");
	}

	/**
	 * Adds a style to the img tag around the given position. The tag is parsed from its '<' to its
	 * '>' inclusive, hence the + 1, and tags that are not img are left alone.
	 */
	private static void addStyleToImgAtPos(final StringBuilder oSource, final int indexOfValueBegin, final String style) {
		final int startOfValue = getIndexOfOpeningChar(oSource, indexOfValueBegin);
		final char firstSpecial = oSource.charAt(startOfValue);
		final int endOfValue = getCorrectClosingChar(oSource, oSource.indexOf(REPLACED_VALUE_END_MARKER, indexOfValueBegin));
		final char secondSpecial = oSource.charAt(endOfValue);
		if (firstSpecial == '<' && secondSpecial == '>') {
			final ParsedHTMLTag parsedHTMLTag = new ParsedHTMLTag(oSource, startOfValue, endOfValue + 1);
			if ("img".equalsIgnoreCase(parsedHTMLTag.mTagName)) {
				final ZTagAttributeValue oldStyle = parsedHTMLTag.getAttributeValue("style");
				if (oldStyle == null) {
					// Without a style attribute a new one is inserted right after "<img", giving
					// <img style='cursor:pointer' ...>.
					oSource.insert(startOfValue + 4, " style='" + style + "'");
				} else {
					if (oldStyle.wasQuoted()) {
						// A quoted style keeps its own quote character: the new style and "; " go
						// after the opening quote and the rest of the quoted text, closing quote
						// included, follows. Example: "color:red" becomes "cursor:pointer;
						// color:red".
						oSource.replace(oldStyle.mIndexOfValueBegin, oldStyle.mIndexAfterValueEnd, oldStyle.mQuotedValue.charAt(0) + style + "; "
								+ oldStyle.mQuotedValue.substring(1));
					} else {
						// An unquoted style is wrapped in double quotes: style=color:red becomes
						// style="cursor:pointer; color:red".
						oSource.replace(oldStyle.mIndexOfValueBegin, oldStyle.mIndexAfterValueEnd, "\"" + style + "; " + oldStyle.mValue + "\"");
					}
				}
			}
		}
	}

	/**
	 * Scans backwards from the given index for the nearest '<' or '>' and returns 0 when none is
	 * found.
	 */
	private static int getIndexOfOpeningChar(final StringBuilder oSource, final int indexOfValueBegin) {
		for (int i = indexOfValueBegin; i >= 0; --i) {
			if (oSource.charAt(i) == '<' || oSource.charAt(i) == '>') {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Scans forwards from the given index for the nearest '<' or '>' and returns the last index of
	 * the builder when none is found.
	 */
	private static int getCorrectClosingChar(final StringBuilder oSource, final int indexOfValueEnd) {
		for (int i = indexOfValueEnd; i < oSource.length(); ++i) {
			if (oSource.charAt(i) == '<' || oSource.charAt(i) == '>')
				return i;
		}
		return oSource.length() - 1;
	}

	/**
	 *  Replaces a single plain text placeholder.
	 *
	 * @param occ                The placeholder occurrence to analyze
	 * @param bookkeeper         Replacement offset and repeat state.
	 * @param unreplaced         OUTPUT ONLY: Placeholders that could not be replaced.
	 * @param oSource            Transformed version of the plain text.
	 * @param values             Placeholder values.
	 * @param aEmptyValueHandling   The handling to use for missing values.
	 * @param aHighlightPlaceholders Should the placeholder highlight info be inserted?
	 * @param aPHTMLMode         Whether the source is a PHTML fragment.
	 */
	private synchronized void performPlainOccurrenceReplacement(TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence occ,
			ReplacementBookkeeper bookkeeper, final Vector<ZUnreplacedPlaceholder> unreplaced, StringBuilder oSource, TemplatePlaceholderValues values,
			final EmptyValueHandlingType aEmptyValueHandling, Vector<String> usedRepeatBarIDsInOut, final boolean aHighlightPlaceholders,
			final boolean aPHTMLMode) throws MissingPlaceholderValuesException {
		// Check validity, at least.
		if (!occ.mEmbeddedValueOk) {
			// Return invalid at least.
			unreplaced.add(new ZUnreplacedPlaceholder(occ.mName, oSource.substring(bookkeeper.mReplacementOffset + occ.mIndexOfOpeningStart,
					bookkeeper.mReplacementOffset + occ.mIndexAfterClosing), PlaceholderErrorType.INVALID));
			// Invalid and unknown occurrences are recorded and left as written, and the offset
			// stays unchanged because nothing was edited.
			return;
		}

		// Check presence of placeholder itself.
		TemplatePlaceholder placeholder;
		if ((placeholder = getPlaceholder(occ.mName)) == null) {
			unreplaced.add(new ZUnreplacedPlaceholder(occ.mName, oSource.substring(bookkeeper.mReplacementOffset + occ.mIndexOfOpeningStart,
					bookkeeper.mReplacementOffset + occ.mIndexAfterClosing), PlaceholderErrorType.MISSING));
			return;
		}

		// Check placeholder type.
		ValueType valueType = placeholder.getmValueType();
		// Binary placeholders are rejected before any value lookup, so in THROW_ERROR mode they
		// are reported as disallowed rather than causing a MissingPlaceholderValuesException.
		if (valueType.mBinary) {
			unreplaced.add(new ZUnreplacedPlaceholder(occ.mName, oSource.substring(bookkeeper.mReplacementOffset + occ.mIndexOfOpeningStart,
					bookkeeper.mReplacementOffset + occ.mIndexAfterClosing), PlaceholderErrorType.DISALLOWED_IN_PLAIN));
			return;
		}

		int theStartingLength = oSource.length();

		// Obtain the value for this placeholder.
		final TemplatePlaceholderValueKey key = new TemplatePlaceholderValueKey(occ.mName, valueType);
		String textToInsert;
		final TemplatePlaceholderValue value = (values != null) ? values.get(key) : null;

		if ((value == null) || value.isEmpty(!placeholder.ismRequired())) {
			switch (aEmptyValueHandling) {
			case USE_EMPTY_VALUE:
				textToInsert = "";
				break;
			case USE_AUTO_VALUE:
				// The plain pass asks for preview text with false, unlike the HTML pass.
				final String value2 = placeholder.getPreviewText(false);
				if (placeholder.getmValueType().mMulti) {
					if (bookkeeper.mCurrentRepeatInstance < 0) {
						final StringBuilder instanceBuilder = new StringBuilder();
						for (int i = 1; i <= placeholder.getmPreviewMultiCount(); ++i) {
							instanceBuilder.append(getMultiValueInstanceForTextReplacement(placeholder, occ, i, value2, aPHTMLMode, false));
						}
						textToInsert = instanceBuilder.toString();
					} else {
						textToInsert = getMultiValueInstanceForTextReplacement(placeholder, occ, bookkeeper.mCurrentRepeatInstance + 1, value2,
								aPHTMLMode, false);
						// The plain pass always ORs the preview count into the repeat flag and
						// does not consult mAtLeastOnePlaceholderWithValue.
						bookkeeper.mMoreRepeatInstancesAvailable |= (bookkeeper.mCurrentRepeatInstance < placeholder.getmPreviewMultiCount() - 1);
					}
				} else {
					textToInsert = occ.mPrefix.replace(EMBEDDED_VALUE_KEY, value2).concat(REPLACED_VALUE_BEGIN_MARKER).concat(value2)
							.concat(REPLACED_VALUE_END_MARKER).concat(occ.mSuffix);
				}
				break;
			case THROW_ERROR:
				throw new MissingPlaceholderValuesException();
			default:
				// This should never happen.
				throw new Error();
			}
		} else {
			if (valueType == ValueType.PLAIN || valueType == ValueType.HTML) {
				// Single-valued text placeholder.
				String theText = value.getmTextValue();

				if (!theText.isEmpty()) {
					// Convert HTML values to text.
					if (valueType == ValueType.HTML) {
						// HTML values are converted to text before insertion; in PHTML mode the
						// result is then escaped as PRE.
						theText = ContentTransformationUtil.convertHTMLToText(theText, true, false, false);
					}
					// In PHTML mode, escape tags as PRE.
					if (aPHTMLMode)
						theText = EscapeHTMLTags.escapeTags(EscapeHTMLTags.Type.PRE, new StringBuilder(theText)).toString();

					textToInsert = occ.mPrefix.replace(EMBEDDED_VALUE_KEY, theText).concat(REPLACED_VALUE_BEGIN_MARKER).concat(theText)
							.concat(REPLACED_VALUE_END_MARKER).concat(occ.mSuffix);
				} else {
					textToInsert = "";
				}
			} else {
				// Multi-valued text placeholder.
				String valueToInsert;
				// Multi-valued text values are expected to be TemplatePlaceholderMultiValue
				// instances here.
				TemplatePlaceholderMultiValue theMultiValue = (TemplatePlaceholderMultiValue) value;

				if (bookkeeper.mCurrentRepeatInstance < 0) {
					// All values.
					final StringBuilder instanceBuilder = new StringBuilder();
					int counter = 1;
					// The counter starts at 1 and grows with each value the iterator yields, so
					// the markers carry one-based indices.
					for (final Iterator<String> it = theMultiValue.getmTextValues(); it.hasNext(); ++counter) {
						instanceBuilder.append(getMultiValueInstanceForTextReplacement(placeholder, occ, counter, it.next(), aPHTMLMode,
								(valueType == ValueType.HTML_MULTI)));
					}
					textToInsert = instanceBuilder.toString();
				} else {
					// One single instance of the several ones.
					valueToInsert = theMultiValue.getValue(bookkeeper.mCurrentRepeatInstance);

					// Inside a repeat block only the value of the current instance is written,
					// with index current + 1.
					textToInsert = getMultiValueInstanceForTextReplacement(placeholder, occ, bookkeeper.mCurrentRepeatInstance + 1, valueToInsert,
							aPHTMLMode, (valueType == ValueType.HTML_MULTI));
					bookkeeper.mMoreRepeatInstancesAvailable |= (bookkeeper.mCurrentRepeatInstance < theMultiValue.getValueCount() - 1);
				}
			}
		}

		// Every branch above assigns textToInsert or throws, so the replacement always happens
		// here, unlike the HTML routine.
		oSource.replace(bookkeeper.mReplacementOffset + occ.mIndexOfOpeningStart, bookkeeper.mReplacementOffset + occ.mIndexAfterClosing, textToInsert);

		// Record the placeholder as used.
		if (usedRepeatBarIDsInOut != null && !usedRepeatBarIDsInOut.contains(placeholder.getmID())) {
			usedRepeatBarIDsInOut.add(placeholder.getmID());
		}

		int valueCount = 0;
		if (value instanceof TemplatePlaceholderMultiValue && !value.isEmpty(!placeholder.ismRequired())) {
			valueCount = ((TemplatePlaceholderMultiValue) value).getValueCount();
		} else if (valueType.mMulti) {
			valueCount = placeholder.getmPreviewMultiCount();
		}
		// Plain text has no tags to inspect, so highlighting only depends on the caller's flag and
		// not on where the value landed.
		if (aHighlightPlaceholders) {
			if (!textToInsert.isEmpty()) {
				// Insert the highlighting stuff.
				insertHighlightingCode(occ, oSource, valueCount);
			} else {
				Util.replaceStringBuilder(oSource, REPLACED_VALUE_BEGIN_MARKER,
						"<span" + eventHandlersIdAndStyle(occ, 0) + ">");
				Util.replaceStringBuilder(oSource, REPLACED_VALUE_END_MARKER, "</span>");
			}
		} else {
			// Without highlighting the indexed begin markers 1 to valueCount and the end markers
			// are removed; unindexed markers are removed otherwise.
			if (valueCount > 0) {
				for (int i = 1; i <= valueCount; ++i) {
					Util.replaceStringBuilder(oSource, REPLACED_VALUE_BEGIN_MARKER + i + REPLACED_VALUE_INDEX_END, "");
				}
				Util.replaceStringBuilder(oSource, REPLACED_VALUE_END_MARKER, "");
			} else {
				Util.replaceStringBuilder(oSource, REPLACED_VALUE_BEGIN_MARKER, "");
				Util.replaceStringBuilder(oSource, REPLACED_VALUE_END_MARKER, "");
			}
		}
		// A single adjustment covers both the insertion and the marker handling, because
		// theStartingLength was read before either.
		bookkeeper.mReplacementOffset += oSource.length() - theStartingLength;
	}

	/**
	 * Falls back to the preview text when the value is null, or empty for a required placeholder;
	 * an empty value of an optional placeholder stays empty and so yields an empty instance.
	 */
	private String getMultiValueInstanceForTextReplacement(final TemplatePlaceholder placeholder,
			final TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence occ,
			final int replacementIndex,
			final String value,
			final boolean aPHTMLMode,
			final boolean aHTMLPlacceholder) {
		String theValue = value;
		if (theValue == null || (placeholder.ismRequired() && theValue.isEmpty())) {
			theValue = placeholder.getPreviewText(true);
		}
		return getMultiValueInstanceForReplacement(occ, replacementIndex, theValue, aPHTMLMode, aHTMLPlacceholder, null);
	}

	/**
	 * Builds one preview instance for a binary multi placeholder from its auto image, or from the
	 * fallback address with a width of -1 when there is none; the width is always passed, so width
	 * tokens are resolved in both cases.
	 */
	private String getMultiValueInstanceForBinaryAutoValueReplacement(final TemplatePlaceholder placeholder,
			final TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence occ,
			final int aReplacementIndex) {
		final String theURL;
		final PreviewAutoImage autoImage = placeholder.getmPreviewAutoImage();
		final int imageWidth;
		if (autoImage == null) {
			theURL = BROKEN_IMAGE_URL;
			imageWidth = -1;
		} else {
			theURL = autoImage.getURL();
			imageWidth = autoImage.mWidth;
		}
		return getMultiValueInstanceForReplacement(occ, aReplacementIndex, theURL, false, false, imageWidth);
	}

	/**
	 * Builds one instance as prefix, BEGIN + index + '.' + value + END, suffix. An empty value
	 * yields an empty string, so the instance disappears together with its prefix and suffix.
	 */
	private String getMultiValueInstanceForReplacement(final TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence occ,
			final int aReplacementIndex,
			final String aValue,
			final boolean aPHTMLMode, final boolean aHTMLPlaceholder, final Integer aImageWidth) {
		final StringBuilder instanceBuilder = new StringBuilder();


		if (!aValue.isEmpty()) {
			String theValue = aValue;

			// HTML values are converted to text and plain values are escaped as PRE in PHTML mode;
			// the two never both apply.
			if (aHTMLPlaceholder) {
				theValue = ContentTransformationUtil.convertHTMLToText(theValue, true);
			} else {

				// In PHTML mode, escape tags as PRE.
				if (aPHTMLMode) {
					theValue = EscapeHTMLTags.escapeTags(EscapeHTMLTags.Type.PRE, new StringBuilder(theValue)).toString();
				}
			}

			String theModifiedPrefix = occ.mPrefix;
			// #INDEX# and width tokens are resolved before #VALUE# is filled, so a value that
			// itself contains those tokens is inserted unchanged. Example: prefix "<li
			// id=item#INDEX#>" at index 3 becomes "<li id=item3>".
			if (theModifiedPrefix.contains(MULTI_VALUE_INDEX_KEY)) {
				theModifiedPrefix = theModifiedPrefix.replace(MULTI_VALUE_INDEX_KEY, String.valueOf(aReplacementIndex));
			}
			if (aImageWidth != null && theModifiedPrefix.contains(EMBEDDED_IMAGE_WIDTH_KEY)) {
				theModifiedPrefix = replaceImageWidth(theModifiedPrefix, aImageWidth);
			}
			instanceBuilder.append(theModifiedPrefix.replace(EMBEDDED_VALUE_KEY, theValue));

			instanceBuilder.append(REPLACED_VALUE_BEGIN_MARKER);
			instanceBuilder.append(aReplacementIndex);
			instanceBuilder.append(REPLACED_VALUE_INDEX_END);
			instanceBuilder.append(theValue);
			instanceBuilder.append(REPLACED_VALUE_END_MARKER);

			String theModifiedSuffix = occ.mSuffix;
			if (theModifiedSuffix.contains(MULTI_VALUE_INDEX_KEY)) {
				theModifiedSuffix = theModifiedSuffix.replace(MULTI_VALUE_INDEX_KEY, String.valueOf(aReplacementIndex));
			}
			if (aImageWidth != null && theModifiedSuffix.contains(EMBEDDED_IMAGE_WIDTH_KEY)) {
				theModifiedSuffix = replaceImageWidth(theModifiedSuffix, aImageWidth);
			}
			instanceBuilder.append(theModifiedSuffix);
		}

		return instanceBuilder.toString();
	}

	/**
	 * Builds one instance of a real multi value; aReplacementIndex is one-based while the provider
	 * is read with the zero-based index aReplacementIndex - 1.
	 */
	private String getMultiValueInstanceForReplacement(TemplatePlaceholder aPlaceholder, TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence occ,
			int aReplacementIndex, MultiValueProvider aMultiValueProvider, String openPlaceholderCharacterSequenceISOs,
			String closePlaceholderCharacterSequenceISOs,
			boolean aPlainText, boolean aPHTMLMode) {
		StringBuilder instanceBuilder = new StringBuilder();

		String theModifiedPrefix = occ.mPrefix;

		// Which type?
		if (aPlaceholder.getmValueType().mBinary) {
			final TemplateHTMLBinaryPlaceholderMultiValue theBinaryMultiValue = (TemplateHTMLBinaryPlaceholderMultiValue) aMultiValueProvider;
			final String theRawImageUrl;
			// Uploaded binaries are referenced by their cid:, otherwise the stored URL is used.
			if (theBinaryMultiValue.getBinary(aReplacementIndex - 1) != null) {
				theRawImageUrl = "cid:" + theBinaryMultiValue.getImageCID(aReplacementIndex - 1);
			} else {
				theRawImageUrl = theBinaryMultiValue.getURL(aReplacementIndex - 1);
			}

			String thePreviewUrl = theRawImageUrl;
			// A null URL, or an empty one for a required placeholder, falls back to the auto image
			// URL, or to the fallback address when no auto image exists.
			if (theRawImageUrl == null || (aPlaceholder.ismRequired() && theRawImageUrl.isEmpty())) {
				final PreviewAutoImage autoImage = aPlaceholder.getmPreviewAutoImage();
				if (autoImage == null) {
					thePreviewUrl = BROKEN_IMAGE_URL;
				} else {
					thePreviewUrl = autoImage.getURL();
				}
			}

			// An empty URL of an optional placeholder writes nothing for this instance.
			if (!thePreviewUrl.isEmpty()) {
				String theEscapedUrl = thePreviewUrl;
				// The URL is HTML-encoded only when the caller passes aPlainText; the title is
				// always encoded before it fills #TITLE#.
				if (aPlainText)
					theEscapedUrl = Util.encodeHTMLStringNotNull(theEscapedUrl);

				final String theEscapedTitle = Util.encodeHTMLStringNotNull(theBinaryMultiValue.getTitle(aReplacementIndex - 1));

				if (theModifiedPrefix.contains(MULTI_VALUE_INDEX_KEY)) {
					theModifiedPrefix = theModifiedPrefix.replace(MULTI_VALUE_INDEX_KEY, String.valueOf(aReplacementIndex));
				}
				if (theModifiedPrefix.contains(EMBEDDED_TITLE_KEY)) {
					theModifiedPrefix = theModifiedPrefix.replace(EMBEDDED_TITLE_KEY, theEscapedTitle);
				}
				if (theModifiedPrefix.contains(EMBEDDED_IMAGE_WIDTH_KEY)) {
					theModifiedPrefix = replaceImageWidth(theModifiedPrefix, theBinaryMultiValue.getImageWidth(aReplacementIndex - 1));
				}
				instanceBuilder.append(theModifiedPrefix.replace(EMBEDDED_VALUE_KEY, theEscapedUrl));

				instanceBuilder.append(REPLACED_VALUE_BEGIN_MARKER);
				instanceBuilder.append(aReplacementIndex);
				instanceBuilder.append(REPLACED_VALUE_INDEX_END);
				instanceBuilder.append(theEscapedUrl);
				instanceBuilder.append(REPLACED_VALUE_END_MARKER);

				String theModifiedSuffix = occ.mSuffix;
				if (theModifiedSuffix.contains(MULTI_VALUE_INDEX_KEY)) {
					theModifiedSuffix = theModifiedSuffix.replace(MULTI_VALUE_INDEX_KEY, String.valueOf(aReplacementIndex));
				}
				if (theModifiedSuffix.contains(EMBEDDED_TITLE_KEY)) {
					theModifiedSuffix = theModifiedSuffix.replace(EMBEDDED_TITLE_KEY, theEscapedTitle);
				}
				if (theModifiedSuffix.contains(EMBEDDED_IMAGE_WIDTH_KEY)) {
					theModifiedSuffix = replaceImageWidth(theModifiedSuffix, theBinaryMultiValue.getImageWidth(aReplacementIndex - 1));
				}
				instanceBuilder.append(theModifiedSuffix);
			}
		} else {
			// Text values use the same preview fallback as URLs, and only #INDEX# is resolved in
			// prefix and suffix, since text has no title or width.
			String theTextToConvert = aMultiValueProvider.getValue(aReplacementIndex - 1);

			if (theTextToConvert == null || (aPlaceholder.ismRequired() && theTextToConvert.isEmpty())) {
				theTextToConvert = aPlaceholder.getPreviewText(true);
			}

			if (!theTextToConvert.isEmpty()) {
				String theValue = theTextToConvert;
				if (aPlainText) {
					// Plain values are escaped for HTML against the placeholder open and close
					// sequences, taking PHTML mode into account.
					theValue = ContentTransformationUtil.escapePlainTextValueForHTML(theValue, openPlaceholderCharacterSequenceISOs,
							closePlaceholderCharacterSequenceISOs, aPHTMLMode);
				}

				if (theModifiedPrefix.contains(MULTI_VALUE_INDEX_KEY)) {
					theModifiedPrefix = theModifiedPrefix.replace(MULTI_VALUE_INDEX_KEY, String.valueOf(aReplacementIndex));
				}
				instanceBuilder.append(theModifiedPrefix.replace(EMBEDDED_VALUE_KEY, theValue));

				instanceBuilder.append(REPLACED_VALUE_BEGIN_MARKER);
				instanceBuilder.append(aReplacementIndex);
				instanceBuilder.append(REPLACED_VALUE_INDEX_END);
				instanceBuilder.append(theValue);
				instanceBuilder.append(REPLACED_VALUE_END_MARKER);

				String theModifiedSuffix = occ.mSuffix;
				if (theModifiedSuffix.contains(MULTI_VALUE_INDEX_KEY)) {
					theModifiedSuffix = theModifiedSuffix.replace(MULTI_VALUE_INDEX_KEY, String.valueOf(aReplacementIndex));
				}
				instanceBuilder.append(theModifiedSuffix);
			}
		}

		return instanceBuilder.toString();
	}

	/**
	 * Used for spans; img tags get the id and events through eventHandlersAndId and the pointer
	 * style through addStyleToImgAtPos.
	 */
	private String eventHandlersIdAndStyle(final TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence occurrence, final int replacementIndex) {
		final StringBuilder result = new StringBuilder();
		eventHandlersAndId(result, occurrence.mName, replacementIndex);
		result.append(" style='cursor:pointer' ");
		return result.toString();
	}

	/**
	 * Builds the id and the three pseudo event attributes. The id is PLACEHOLDER_ID, name, ':',
	 * index, '.', and a running number; name "a", index 1, sequence 7 gives
	 * "MiteVikPlaceholderIda:1.7". The running number keeps ids distinct across occurrences. The
	 * highlighting script matches the prefix up to and including the '.', so all occurrences with
	 * the same name and index light up together, and index 1 never matches index 10.
	 */
	private void eventHandlersAndId(final StringBuilder result, final String occurenceName, final int replacementIndex) {
		// Each call consumes the next running number, so replacing the same text twice on one
		// object gives different ids.
		result.append(" id='");
		result.append(PLACEHOLDER_ID).append(occurenceName).append(':').append(replacementIndex).append('.').append(mOccurenceSeqNo++);
		result.append("' ");
		// The data-mitevik-* attributes do nothing until addHighlightingJavaScript renames them to
		// onmouseover, onmouseout and onclick.
		result.append("data-mitevik-mouseover-replacement").append('=');
		result.append("\"enableHighlight('").append(PLACEHOLDER_ID);
		result.append(occurenceName).append(':').append(replacementIndex).append("', true);\" ");
		result.append("data-mitevik-mouseout-replacement").append('=');
		result.append("\"enableHighlight('").append(PLACEHOLDER_ID);
		result.append(occurenceName).append(':').append(replacementIndex).append("', false);\" ");
		// The click attribute passes the placeholder name and the zero-based index to
		// selectValueForEdit on the top window along with the event, then returns false so the
		// browser skips its default click action.
		result.append("data-mitevik-click-replacement").append("=\"top.placeholderControls.selectValueForEdit('");
		result.append(occurenceName).append("', ").append(replacementIndex);
		result.append(", event)").append("; return false;\"");
	}

	/**
	 * Determine those placeholders actually used in the current source.
	 */
	public synchronized void determineUsedPlaceholders(final String aOpenPlaceholderCharacterSequenceISOs,
			final String aClosePlaceholderCharacterSequenceISOs,
			final boolean aUpdateHTMLSourceSubstitutedFlag,
			final boolean aUpdatePlainTextSubstitutedFlag) {

		// A new vector replaces the previous result on every call; the flags choose whether the
		// HTML source, the plain text or both are scanned into it.
		mUsedPlaceholders = new Vector<>();

		if (aUpdateHTMLSourceSubstitutedFlag) {
			String theHTMLSource = getmHTMLSource();
			determineUsedPlaceholders(theHTMLSource, aOpenPlaceholderCharacterSequenceISOs, aClosePlaceholderCharacterSequenceISOs);
		}

		if (aUpdatePlainTextSubstitutedFlag) {
			String theTransformedPlainText = getmPlainText();
			determineUsedPlaceholders(theTransformedPlainText, aOpenPlaceholderCharacterSequenceISOs, aClosePlaceholderCharacterSequenceISOs);
		}
	}

	private void determineUsedPlaceholders(final String aText, final String aOpenPlaceholderCharacterSequenceISOs,
			final String aClosePlaceholderCharacterSequenceISOs) {

		// A missing or empty text adds nothing.
		if (aText == null || aText.isEmpty())
			return;

		TemplatePlaceholderOccurrenceIterator it = new TemplatePlaceholderOccurrenceIterator(aText, aOpenPlaceholderCharacterSequenceISOs,
				aClosePlaceholderCharacterSequenceISOs);
		for (; it.hasNext();) {
			TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence occurrence = it.next();

			if (MULTI_REPEAT_PLACEHOLDER_NAME.equalsIgnoreCase(occurrence.mName)) {
				// Repeat blocks are searched through their full content, so placeholders used only
				// inside a block are found too.
				determineUsedPlaceholders(occurrence.mFullContent, aOpenPlaceholderCharacterSequenceISOs, aClosePlaceholderCharacterSequenceISOs);
			} else if (occurrence.mEmbeddedValueOk && this.getPlaceholder(occurrence.mName) != null && !mUsedPlaceholders.contains(occurrence.mName)) {
				// Only valid occurrences of defined placeholders count, and each name is added
				// once however often it occurs.
				mUsedPlaceholders.add(occurrence.mName);
			}
		}
	}

	/**
	 * Change placeholder names in the source. Used in renaming placeholder.
	 */
	public synchronized void renameAllOccurrencesOfPlaceholder(final StringBuilder aSource, final String aOldName, final String aNewName,
			final String aOpenPlaceholderCharacterSequenceISOs, final String aClosePlaceholderCharacterSequenceISOs) {

		// Renames by name with an exact, case-sensitive match; repeat blocks are matched
		// case-insensitively and renamed recursively.
		final TemplatePlaceholderOccurrenceIterator it = new TemplatePlaceholderOccurrenceIterator(aSource.toString(),
				aOpenPlaceholderCharacterSequenceISOs, aClosePlaceholderCharacterSequenceISOs);

		int lengthDelta = 0;
		for (; it.hasNext();) {
			// Obtain next store-like placeholder.
			final TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence occ = it.next();

			if (MULTI_REPEAT_PLACEHOLDER_NAME.equalsIgnoreCase(occ.mName)) {
				final StringBuilder content = new StringBuilder(occ.mFullContent);
				renameAllOccurrencesOfPlaceholder(content, aOldName, aNewName, aOpenPlaceholderCharacterSequenceISOs, aClosePlaceholderCharacterSequenceISOs);
				final int previousLength = aSource.length();
				// Only the block content is replaced, from mIndexOfContentStart over its original
				// length, so the block's own markers stay as written; lengthDelta keeps later
				// snapshot positions aligned.
				aSource.replace(lengthDelta + occ.mIndexOfContentStart, lengthDelta + occ.mIndexOfContentStart + occ.mFullContent.length(),
						content.toString());
				lengthDelta += aSource.length() - previousLength;
				continue;
			}

			if (occ.mName.equals(aOldName)) {
				final int previousLength = aSource.length();
				// The name starts after the open sequence and the '#' prefix. Example: open
				// sequence "{{" at snapshot position 10 puts the name at 10 + 2 + 1 = 13, and only
				// the old name's length is replaced there.
				aSource.replace(lengthDelta + occ.mIndexOfOpeningStart + aOpenPlaceholderCharacterSequenceISOs.length() + PLACEHOLDER_PREFIX.length(),
						lengthDelta + occ.mIndexOfOpeningStart + aOpenPlaceholderCharacterSequenceISOs.length() + PLACEHOLDER_PREFIX.length() + aOldName.length(),
						aNewName);
				lengthDelta += aSource.length() - previousLength;
			}
		}
	}

	/*
	 ************************************************************************
	 ********************** Get/Set Property Code ***************************
	 ************************************************************************
	 */

	public synchronized HTMLPage getmHTMLPage() {
		return mHTMLPage;
	}

	@Override
	public synchronized void setmHTMLPage(HTMLPage aHTMLPage) {

		// Refused once petrified, like the other setters that check ismPetrified.
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		// The changed flag is only raised, never cleared, here, and only when the new page differs
		// from the stored one.
		mChanged |= !Util.areObjectsEqual(mHTMLPage, aHTMLPage);
		mHTMLPage = aHTMLPage;

		// The source string is taken from the new page so both stay in step.
		mHTMLSource = mHTMLPage.getmHTMLCode();
	}

	/**
	 * Needed by the override; the argument is ignored and no charset is stored.
	 */
	@Override
	public void setmCharset(String aCharset) {
	}

	public synchronized Hashtable<String, HTMLBinary> getmHTMLBinariesForReplacedDropIns() {
		return mHTMLBinariesForReplacedDropIns;
	}

	public synchronized void setmHTMLBinariesForReplacedDropIns(Hashtable<String, HTMLBinary> aHTMLBinariesForReplacedDropIns) {
		mChanged |= !Util.areObjectsEqual(mHTMLBinariesForReplacedDropIns, aHTMLBinariesForReplacedDropIns);

		mHTMLBinariesForReplacedDropIns = aHTMLBinariesForReplacedDropIns;
	}

	public synchronized String getmHTMLSource() {
		return mHTMLSource;
	}

	public synchronized String getDownloadableHTMLCode(String aCharset, Hashtable<String, HTMLBinary> aHTMLBinariesForReplacedDropInsIn) {
		// Starts from the page's HTML code, or from an empty text when there is no page.
		final StringBuilder htmlCode = new StringBuilder();
		if (mHTMLPage != null) {
			htmlCode.append(mHTMLPage.getmHTMLCode());
			Collection<String> theBinaryCIDs = mHTMLPage.getBinaryCIDs();

			for (String cid : theBinaryCIDs) {
				HTMLBinary theBinary = mHTMLPage.getBinary(cid);
				// Each cid: reference of a page binary is rewritten to that binary's relative file
				// name, using the given map for replaced drop-ins.
				HTMLUploadUtil.replaceCIDHrefWithRelativeFilenameOfBinary("cid:" + cid, htmlCode, theBinary, aHTMLBinariesForReplacedDropInsIn);
			}
		}

		// The two AUTO values ask LUIMain.findCharset to detect a charset from the code; the YES
		// form passes true, the NO form false.
		if (aCharset.equals("AUTO-NO-UTF-8") || aCharset.equals("AUTO-YES-UTF-8")) {
			// insert charset - UTF-8 autodetection
			aCharset = LUIMain.findCharset(htmlCode, aCharset.equals("AUTO-YES-UTF-8"));
		}
		// The charset meta tag is inserted before the web font tags are added to the head.
		ContentTransformationUtil.insertCharsetMetaTag(htmlCode, aCharset);

		FontList.insertWebFontTagsIntoHead(htmlCode, getmWebFonts(), false);

		return htmlCode.toString();
	}

	public synchronized void setmHTMLSource(String aHTMLSource) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		// Unchanged sources are ignored, so the page is not touched and the changed flag is not
		// raised.
		if (!Util.areObjectsEqual(mHTMLSource, aHTMLSource)) {
			mHTMLSource = aHTMLSource;

			// The page is kept in step with the source; when no page exists yet, a new one is made
			// with an empty binary table.
			if (mHTMLPage != null) {
				mHTMLPage.setmHTMLCode(aHTMLSource);
			} else {
				mHTMLPage = new HTMLPage(mHTMLSource, new Hashtable<>());
			}

			mChanged = true;
		}
	}

	/**
	 *  PHTML: Get the plain text source.
	 *
	 * @return The text source.
	 */
	public synchronized String getmPlainText() {
		return mPlainText;
	}

	public synchronized void setmPlainText(String aPlainText) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		// Set only when the text actually differs, so repeated equal calls leave the changed flag
		// alone.
		if (!Util.areObjectsEqual(mPlainText, aPlainText)) {
			mPlainText = aPlainText;
			mChanged = true;
		}
	}

	/**
	 * Color used for highlighting placeholders
	 */
	public synchronized PlaceholderHighlightingColor getmHighlightingColor() {
		return mHighlightingColor;
	}

	public synchronized void setmHighlightingColor(final PlaceholderHighlightingColor aHighlightingColor) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		// Set only when the color actually differs; null is stored like any other value.
		if (!Util.areObjectsEqual(mHighlightingColor, aHighlightingColor)) {
			mHighlightingColor = aHighlightingColor;
			mChanged = true;
		}
	}

	@Nullable
	public synchronized FontList getmWebFonts() {
		return mWebFonts;
	}

	public synchronized void setmWebFonts(@Nullable final FontList aWebFonts) {
		// Stores the list as given; this setter neither checks petrification nor raises the
		// changed flag.
		mWebFonts = aWebFonts;
	}

	/**
	 *  Set the placeholders which have been used and substituted.
	 *
	 * @param aUsedPlaceholders Vector of used and substituted placeholders
	 */
	public synchronized void setmUsedPlaceholders(Vector<String> aUsedPlaceholders) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		if (!Util.areObjectsEqual(mUsedPlaceholders, aUsedPlaceholders)) {
			// Stores the caller's vector itself, so later changes by the caller show through until
			// determineUsedPlaceholders replaces it.
			mUsedPlaceholders = aUsedPlaceholders;
			mChanged = true;
		}
	}

	/**
	 * PHTML: Placeholders in HTML part
	 */
	public synchronized void setmPlaceholdersInHTML(Vector<String> aPlaceholdersInHTML) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		if (!Util.areObjectsEqual(mPlaceholdersInHTML, aPlaceholdersInHTML)) {
			// Stores a copy of the caller's vector, or null, so later changes by the caller do not
			// reach this object.
			if (aPlaceholdersInHTML != null) {
				mPlaceholdersInHTML = new Vector<>();
				mPlaceholdersInHTML.addAll(aPlaceholdersInHTML);
			} else {
				mPlaceholdersInHTML = null;
			}
			mChanged = true;
		}
	}

	/**
	 * PHTML: Placeholders in PlainText part
	 */
	public synchronized void setmPlaceholdersInPlainText(Vector<String> aPlaceholdersInPlainText) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		if (!Util.areObjectsEqual(mPlaceholdersInPlainText, aPlaceholdersInPlainText)) {
			// Stores a copy of the caller's vector, or null, in the same way as the HTML variant.
			if (aPlaceholdersInPlainText != null) {
				mPlaceholdersInPlainText = new Vector<>();
				mPlaceholdersInPlainText.addAll(aPlaceholdersInPlainText);
			} else {
				mPlaceholdersInPlainText = null;
			}
			mChanged = true;
		}
	}

	/**
	 *  Get the IDs of the used placeholders.
	 *
	 * @return IDs of the placeholders which where used so far.
	 */
	public synchronized Iterator<String> getUsedPlaceholders() {
		// Null rather than an empty iterator when used placeholders were never determined or set.
		return (mUsedPlaceholders == null) ? null : mUsedPlaceholders.iterator();
	}

	/**
	 *  Ask whether a placeholder was substituted.
	 *
	 * @param aName  The placeholder name.
	 * @return Whether the placeholder with that name was actually used.
	 */
	public synchronized boolean isPlaceholderUsed(String aName) {
		// False when used placeholders were never determined or set.
		return (mUsedPlaceholders != null) && mUsedPlaceholders.contains(aName);
	}

	public synchronized boolean isPlaceholderUsedInPlainText(String aName) {
		return (mPlaceholdersInPlainText != null) && mPlaceholdersInPlainText.contains(aName);
	}

	public synchronized boolean isPlaceholderUsedInHTML(String aName) {
		return (mPlaceholdersInHTML != null) && mPlaceholdersInHTML.contains(aName);
	}

	/**
	 *  Checks whether a placeholder with the given name exists.
	 *
	 * @param aName  The placeholder to query.
	 */
	public synchronized boolean existsPlaceholderWithID(String aName) {
		// False when no placeholder was ever set.
		return (mPlaceholders != null) && (mPlaceholders.get(aName) != null);
	}

	public synchronized void setPlaceholder(TemplatePlaceholder aPlaceholder) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		if (mPlaceholders == null) {
			mPlaceholders = new TreeMap<>();
		}

		// Keyed by the placeholder's ID, so an existing placeholder with the same ID is replaced.
		mPlaceholders.put(aPlaceholder.getmID(), aPlaceholder);
		mChanged = true;
	}

	public synchronized void removePlaceholder(String aName) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		// The changed flag is raised even when no placeholder with that name existed.
		mPlaceholders.remove(aName);
		mChanged = true;
	}

	public synchronized Iterator<String> getPlaceholderIDs() {
		// IDs come in ascending order because the map is a TreeMap; null when none was ever set.
		return (mPlaceholders == null) ? null : mPlaceholders.keySet().iterator();
	}

	public synchronized TemplatePlaceholder getPlaceholder(String aID) {
		return (mPlaceholders == null) ? null : mPlaceholders.get(aID);
	}

	/**
	 * Get the placeholders as a comma separated plain list.
	 *
	 * @return The list (never null, perhaps empty).
	 */
	@NotNull
	public synchronized String getPlaceholdersAsCSVList() {
		Vector<String> theList = getPlaceholderList();
		// Joins the list with commas, passing a double quote as the quote character.
		return Util.collectionToSeparatedList(theList, ',', '"');
	}

	@NotNull
	public synchronized Vector<String> getPlaceholderList() {
		Vector<String> theList = new Vector<>();
		// The two repeat pseudo placeholders always come first, followed by every defined ID in
		// sorted order, each with a leading '#'.
		theList.add("#" + MULTI_REPEAT_PLACEHOLDER_NAME);
		theList.add("#" + MULTI_REPEAT_SEPARATOR_NAME);
		if (mPlaceholders != null) {
			Iterator<String> it = mPlaceholders.keySet().iterator();
			for (; it.hasNext();)
				theList.add("#" + it.next());
		}
		return theList;
	}

	public synchronized boolean ismAutoCSSInlining() {
		return mAutoCSSInlining;
	}

	public synchronized void setmAutoCSSInlining(boolean aAutoCSSInlining) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		if (mAutoCSSInlining != aAutoCSSInlining) {
			// The changed flag is raised only when the value actually differs.
			setmChanged(true);
			mAutoCSSInlining = aAutoCSSInlining;
		}
	}

	/**
	 *  Ask whether the source has been changed.
	 */
	public synchronized boolean ismChanged() {
		return mChanged;
	}

	/**
	 * The only way to clear the changed flag; callers use it after saving.
	 */
	public synchronized void setmChanged(boolean aChanged) {
		mChanged = aChanged;
	}

	/**
	 * Is title attribute used in inserted html
	 */
	public boolean isTitleAttributeUsed(String aPlaceholderId, String aOpenPlaceholderCharacterSequenceISOs, String aClosePlaceholderCharacterSequenceISOs) {

		// Only the HTML source is searched; without one the answer is false.
		if (mHTMLSource != null)
			return isTitleAttributeUsed(aPlaceholderId, mHTMLSource, aOpenPlaceholderCharacterSequenceISOs, aClosePlaceholderCharacterSequenceISOs);
		else
			return false;
	}

	/**
	 * Searches recursively through repeat blocks and returns on the first occurrence of the given
	 * name whose full content contains #TITLE#.
	 */
	private boolean isTitleAttributeUsed(String aPlaceholderId, String aText, String aOpenPlaceholderCharacterSequenceISOs,
			String aClosePlaceholderCharacterSequenceISOs) {

		final TemplatePlaceholderOccurrenceIterator it = new TemplatePlaceholderOccurrenceIterator(aText, aOpenPlaceholderCharacterSequenceISOs,
				aClosePlaceholderCharacterSequenceISOs);

		while (it.hasNext()) {
			// Obtain next store-like placeholder.
			final TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence occ = it.next();

			if (MULTI_REPEAT_PLACEHOLDER_NAME.equalsIgnoreCase(occ.mName)) {
				if (isTitleAttributeUsed(aPlaceholderId, occ.mFullContent, aOpenPlaceholderCharacterSequenceISOs, aClosePlaceholderCharacterSequenceISOs))
					return true;
			} else {
				if (occ.mName.equals(aPlaceholderId)) {
					// Names are matched case-sensitively, and #TITLE# is searched for in the whole
					// occurrence content.
					if (occ.mFullContent.contains(EMBEDDED_TITLE_KEY))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Convert images storage to package 47 way
	 */
	public void convertToV47(Hashtable<String, PersistentLargeObject> aLargeBlobs) throws IOException, ZXObjectStoreException {
		// Rewrite hosted image references to CID references.
		mHTMLSource = mHTMLSource.replace("L-Soft.Hosted.Image:", "cid:L-Soft");

		// Hosted image references in the HTML source are rewritten to cid: references first; the
		// rest of the conversion is then handed to the HTML page with the given large objects.
		mHTMLPage.convertToV47(aLargeBlobs);
	}

	/**
	 * Resolves every width token in text. #WIDTH# becomes the width itself, and #WIDTH+N?M#
	 * becomes min(M, width + N), with N defaulting to 0 and M to Integer.MAX_VALUE. Example with
	 * width 600: "w=#WIDTH#" gives "w=600", and "#WIDTH+20?500#" gives 500, since min(500, 620) =
	 * 500.
	 */
	public static String replaceImageWidth(String text, int width) {
		int index = -1;
		while ((index = text.indexOf(EMBEDDED_IMAGE_WIDTH_KEY, index + 1)) > -1) {
			final int indexOfHash = text.indexOf(PLACEHOLDER_PREFIX, index + 1);
			// The search for the closing '#' starts after the token's own leading '#'; without a
			// later '#' the token is skipped and the search moves on.
			if (indexOfHash <= index)
				continue;

			final int indexOfString = index + EMBEDDED_IMAGE_WIDTH_KEY.length();
			// Nothing between the token and the closing '#', so the plain width replaces the whole
			// token.
			if (indexOfString == indexOfHash) {
				text = text.substring(0, index) + width + text.substring(indexOfHash + 1);
				continue;
			}
			// Text between the token and the closing '#' holds the modifiers; Integer.parseInt
			// accepts the leading '+' of the addend, and the '?' of the maximum is cut off before
			// parsing.
			final String additionalWidthString = text.substring(indexOfString, indexOfHash);
			final Matcher m = VALID_ADDITIONAL_IMAGE_WIDTH.matcher(additionalWidthString);
			if (m.matches()) {
				try {
					int minAdd = 0;
					int maxWidth = Integer.MAX_VALUE;

					String add = m.group(1);
					if (add != null) {
						minAdd = Integer.parseInt(add);
					}
					String max = m.group(2);
					if (max != null) {
						maxWidth = Integer.parseInt(max.substring(1));
					}
					// Example with width 300 and "+20?500": min(500, 320) = 320.
					final int newWidth = Math.min(maxWidth, width + minAdd);
					text = text.substring(0, index) + newWidth + text.substring(indexOfHash + 1);
					continue;
				} catch (NumberFormatException e) {
					// this should never happen because of reg ex matching
					throw new Error(e);
				}
			}
			// Modifiers that do not match leave the token as written, and the search continues
			// after its closing '#'.
			index = indexOfHash;
		}
		return text;
	}


	/**
	 * Turns the inert data attributes written by eventHandlersAndId into real onclick, onmouseover
	 * and onmouseout handlers, then appends the script those handlers call, using aColor as the
	 * CSS color.
	 */
	public static void addHighlightingJavaScript(final StringBuilder builder, final String aColor) {
		Util.replaceStringBuilder(builder, "data-mitevik-click-replacement", "onclick");
		Util.replaceStringBuilder(builder, "data-mitevik-mouseover-replacement", "onmouseover");
		Util.replaceStringBuilder(builder, "data-mitevik-mouseout-replacement", "onmouseout");
		builder.append("\r\n<script>");
		builder.append("\r\nfunction enableHighlight(id, enable) {");
		builder.append("\r\n\tenableHighlightOfElems(id, enable, document.getElementsByTagName('span'));");
		builder.append("\r\n\tenableHighlightOfElems(id, enable, document.getElementsByTagName('img'));");
		builder.append("\r\n}");
		builder.append("\r\nfunction enableHighlightOfElems(id, enable, elems) {");
		// Adding '.' makes the prefix match cover name, index and the dot, so every span and img
		// of that name and index lights up together.
		builder.append("\r\n\tid += '.';");
		builder.append("\r\n\tfor (var i = 0; i < elems.length; i++) {");
		builder.append("\r\n\t\tif (elems[i].id.substring(0, id.length) == id) {");
		builder.append("\r\n\t\t\tif (enable) {");
		// img elements get a 10px solid outline; spans get a background color, plus the outline
		// when isFirefox returns false. Disabling clears both.
		builder.append("\r\n\t\t\t\tif (elems[i].tagName != 'SPAN' || !isFirefox())");
		builder.append("\r\n\t\t\t\t\telems[i].style.outline='solid 10px ").append(aColor).append("';");
		builder.append("\r\n\t\t\t\tif (elems[i].tagName == 'SPAN')");
		builder.append("\r\n\t\t\t\t\telems[i].style.backgroundColor='").append(aColor).append("';");
		builder.append("\r\n\t\t\t}");
		builder.append("\r\n\t\t\telse {");
		builder.append("\r\n\t\t\t\tif (elems[i].tagName != 'SPAN' || !isFirefox())");
		builder.append("\r\n\t\t\t\t\telems[i].style.outline='';");
		builder.append("\r\n\t\t\t\tif (elems[i].tagName == 'SPAN')");
		builder.append("\r\n\t\t\t\t\telems[i].style.backgroundColor='';");
		builder.append("\r\n\t\t\t}");
		builder.append("\r\n\t\t}");
		builder.append("\r\n\t}");
		builder.append("\r\n}");
		builder.append("\r\n</script>");
	}
}
