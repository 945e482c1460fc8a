/*
 * Keeps a set of named HTML pages keyed by integer id, one of which is current; the current page's
 * code is mirrored into the code inherited from HTMLPage. Each current-page setter builds a new
 * Page record and puts it in the map in place of the old one. getMergeFieldsInUse expands drop-ins
 * in every page, then collects the recipient header fields referenced by merge tags and by
 * URL-encoded widget condition formulas. getParameterHash feeds a per-object random salt and the
 * caller's values into SHA-256. Public methods synchronize on the instance.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.recipients.model.HeaderFieldsCollection;
import com.mitevik.lui.recipients.model.it019.Headers;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class LandingPages
		extends HTMLPage
{
	private static final long serialVersionUID = 1700158628603377938L;

	public record Page(
		int id,
		@NotNull String name,
		@NotNull String htmlCode,
		@Nullable FontList webFonts,
		boolean pdfFormat)
		implements Serializable
	{
		/**
		 * Picks the first free name in the sequence "N", "N 2", "N 3", where N is the localized
		 * default. For example, if pages "N" and "N 2" exist: i=1 finds "N" taken and tries "N 2";
		 * i=2 finds that taken and tries "N 3"; i=3 finds no clash and returns "N 3". A lone
		 * existing "N 3" without "N" still yields "N".
		 */
		public static Page createEmptyPage(
			int pageID,
			ResourceBundle pResources,
			Collection<Page> pExistingPages)
		{
			String pageName = pResources.getString("content/editContent.msg.defaultLandingPageName");
			String candidate = pageName;
			// The loop ends because each pass either returns or moves to a candidate not yet
			// tried, and there are only finitely many pages.
			for (int i = 1; ; i++) {
				boolean isDuplicate = false;
				for (Page page : pExistingPages) {
					if (page.name.equals(candidate)) {
						isDuplicate = true;
						candidate = pageName + " " + (i + 1);
						break;
					}
				}

				if (!isDuplicate) {
					return new Page(pageID, candidate, "", null, false);
				}
			}
		}

		@Override
		@NotNull
		public String name()
		{
			return this.name;
		}

		@Override
		@NotNull
		public String htmlCode()
		{
			return this.htmlCode;
		}

		@Override
		@Nullable
		public FontList webFonts()
		{
			return this.webFonts;
		}
	}

	// Соль для getParameterHash
	private final byte[] mHashSalt;

	/**
	 * Each key equals its Page's id. The constructors and deletePage leave at least one page in
	 * the map.
	 */
	@NotNull
	private HashMap<Integer, Page> mPages;
	/**
	 * Only ever incremented, so the id of a deleted page is not handed out again.
	 */
	private int mNextID;
	/**
	 * Must be a key of mPages, because the current-page accessors use the result of get without a
	 * null check.
	 */
	private int mCurrentPageID;

	public LandingPages(ResourceBundle pResources)
	{
		super();
		this.mPages = new HashMap<>();
		this.mPages.put(0, Page.createEmptyPage(0, pResources, this.mPages.values()));
		this.mNextID = 1;
		this.mCurrentPageID = 0;
		// The value is a random non-negative number below 2^256, so the byte array can vary in
		// length, including a leading sign byte.
		this.mHashSalt = new BigInteger(256, Util.sRandom).toByteArray();
	}

	public LandingPages(
		@NotNull final LandingPages old,
		final boolean reuseHashSalt)
	{
		super(old);
		// A shallow copy: both objects share the same Page records, which works because the
		// setters replace records rather than change them.
		this.mPages = new HashMap<>(old.mPages);
		this.mNextID = old.mNextID;
		this.mCurrentPageID = old.mCurrentPageID;
		// Reusing the salt makes both objects hash equal inputs to the same string; with a fresh
		// salt, the copy's hashes differ.
		this.mHashSalt = reuseHashSalt ? old.mHashSalt : new BigInteger(256, Util.sRandom).toByteArray();
	}

	public synchronized int getCurrentPageID()
	{
		return this.mCurrentPageID;
	}

	public synchronized void setCurrentPageID(final int pageID)
	{
		this.mCurrentPageID = pageID;
		// Calls the super method, not the override, so the page's own code is only mirrored and
		// not written back into the map.
		super.setmHTMLCode(this.mPages.get(this.mCurrentPageID).htmlCode);
	}

	public synchronized void addPage(ResourceBundle pResources)
	{
		// Post-increment: the new page takes the current counter value, and the counter moves past
		// it.
		int pageID = this.mNextID++;
		this.mPages.put(pageID, Page.createEmptyPage(pageID, pResources, this.mPages.values()));
		this.setCurrentPageID(pageID);
	}

	public synchronized void deletePage(ResourceBundle pResources)
	{
		// Removes the current page. If it was the last one, a new default page is added with a
		// fresh id, not id 0. Otherwise the page whose name sorts first becomes current.
		this.mPages.remove(this.mCurrentPageID);
		if (this.mPages.isEmpty()) {
			// Должна быть хоть одна страница.
			this.addPage(pResources);
		} else {
			this.setCurrentPageID(this.getPagesSorted().next().id);
		}
	}

	@Nullable
	public synchronized Page getPage(final int pageID)
	{
		return this.mPages.get(pageID);
	}

	@NotNull
	public synchronized Iterator<Page> getPagesSorted()
	{
		// Ordered by name only; pages with equal names come out in the map's iteration order.
		return this.mPages.values().stream()
			.sorted(Comparator.comparing(Page::name))
			.iterator();
	}

	@Nullable
	public synchronized FontList getAllWebFonts()
	{
		// Starts from the first page's list and merges each later page's list into it with
		// addAllNotPresent. The result is null as long as every page visited so far has no fonts.
		FontList allWebFonts = null;
		for (Page page: this.mPages.values()) {
			allWebFonts = allWebFonts == null
				? page.webFonts
				: allWebFonts.addAllNotPresent(page.webFonts);
		}
		return allWebFonts;
	}

	@Override
	public synchronized void removeUnnecessaryBinaries(final String onlyPrefix)
	{
		// Файл не нужен, если ни в одной landing page код не упоминает nextFileName.
		this.removeUnnecessaryBinaries(
			nextFileName -> {

				// A file is kept if any page's HTML contains its name anywhere, even as part of a
				// longer string.
				for (Page page: this.mPages.values()) {
					if (page.htmlCode.contains(nextFileName)) {
						return false;
					}
				}
				return true;
			},
			onlyPrefix);
	}

	public synchronized boolean isEmpty()
	{
		// True only with a single page whose mirrored code, the inherited one, counts as an empty
		// HTML page.
		return (this.mPages.size() == 1) && HTMLContent.isEmptyHtmlPage(this.getmHTMLCode());
	}

	/**
	 * Matches tags like "&FirstName;" (group name = "FirstName") or the special "&*TO;".
	 */
	private static final String MERGE_FIELD_PATTERN_TEXT = "&(?<name>(\\*TO|\\w+));";
	/**
	 * Captures the attribute value up to the next double quote; the value is URL-encoded text that
	 * can itself contain merge tags.
	 */
	public static final String WIDGET_CONDITION_FORMULA_PATTERN_TEXT = "data-widget-condition-formula=\"(?<formula>[^\"]+)\"";

	private static final Pattern MERGE_FIELD_PATTERN = Pattern.compile(MERGE_FIELD_PATTERN_TEXT);
	// Следить за тем, чтобы обе группы были независимыми, чтобы обрабатывать независимо match и group
	private static final Pattern MERGE_FIELD_OR_WIDGET_CONDITION_FORMULA_PATTERN = Pattern.compile(
		"(" + MERGE_FIELD_PATTERN_TEXT + "|" + WIDGET_CONDITION_FORMULA_PATTERN_TEXT + ")");

	/**
	 * Maps a field's index in the header fields to its name. toFieldUsed is set when the recipient
	 * e-mail field is referenced through *TO or the SUBSCRIBER_WEBSITE_URL drop-in, including
	 * inside formulas.
	 */
	public record MergeFieldsInUse(
		@NotNull HashMap<Integer, String> mergeFields,
		boolean toFieldUsed)
	{
		@Override
		@NotNull
		public HashMap<Integer, String> mergeFields()
		{
			return this.mergeFields;
		}
	}

	@NotNull
	public synchronized MergeFieldsInUse getMergeFieldsInUse(
		final MailJobPropertiesForDropInValidation pValidationProps)
	{
		Headers recipientsHeaders = pValidationProps.getRecipientsHeaders();
		HeaderFieldsCollection headerFields = recipientsHeaders.getHeaderFields();

		HashMap<Integer, String> usedFields = new HashMap<>();
		boolean toFieldUsed = false;
		for (final Page page: this.mPages.values()) {
			// doReplace edits the builder in place, so a copy is used and the stored page code is
			// left unchanged.
			final StringBuilder pageContent = new StringBuilder(page.htmlCode);

			// Заменяем дроп-ины в HTML-коде страницы, чтобы учесть и поля внутри них.
			final DropInReplacer dropInReplacer = new DropInReplacer(
				pValidationProps.getContentDropInOpeningTag(),
				pValidationProps.getContentDropInClosingTag(),
				null,
				pValidationProps.getmOwner(),
				null,
				true);

			try {
				dropInReplacer.doReplace(pageContent, "dropIns/dropInReplacement.err.replacement.landingPage");
			} catch (final DropInElementCache.DropInReplacementException ignore) {
				// Продолжаем, обработав содержимое как есть,
				// в том числе, и результат неудачной замены дроп-инов.
			}

			// The call comes before "|| toFieldUsed" so it always runs; in the other order,
			// short-circuiting would skip scanning every page after the first that sets the flag.
			toFieldUsed = this.processMergeFieldsInUse(
				pageContent.toString(),
				MERGE_FIELD_OR_WIDGET_CONDITION_FORMULA_PATTERN,
				recipientsHeaders,
				headerFields,
				usedFields,
				pValidationProps.getContentDropInOpeningTag(),
				pValidationProps.getContentDropInClosingTag()) // возможна аккумуляция различных страниц,
				// все записи в usedFields нельзя удалять.
				|| toFieldUsed;
		}

		return new MergeFieldsInUse(usedFields, toFieldUsed);
	}

	private boolean processMergeFieldsInUse(
		@NotNull final String htmlText,
		@NotNull final Pattern pattern,
		@NotNull final Headers recipientsHeaders,
		@NotNull final HeaderFieldsCollection headerFields,
		@NotNull final HashMap<Integer, String> mergeFields,
		@Nullable final String pContentDropInOpeningTag,
		@Nullable final String pContentDropInClosingTag)
	{
		boolean toFieldUsed = false;

		// Системный дроп-ин SUBSCRIBER_WEBSITE_URL использует поле e-mail получателя.
		if ((pContentDropInOpeningTag != null) &&
			htmlText.contains(pContentDropInOpeningTag + SysDropIn.SUBSCRIBER_WEBSITE_URL.mName + pContentDropInClosingTag)) {

			assert pContentDropInClosingTag != null;
			toFieldUsed = true;

			String recipientLinkFactorFieldName = recipientsHeaders.getmEMailHeader();
			int index = headerFields.indexOfMergeField(recipientLinkFactorFieldName);
			// Where an index is already recorded, the first name stored for it is kept.
			if ((index > -1) && !mergeFields.containsKey(index)) {
				mergeFields.put(index, recipientLinkFactorFieldName);
			}
		}

		Matcher mergeFieldMatcher = pattern.matcher(htmlText);
		int from = 0;
		// find(int) resets the matcher and searches from the given offset, and from is advanced to
		// the end of each match, so matches never overlap.
		while (mergeFieldMatcher.find(from)) {
			from = mergeFieldMatcher.end();

			String widgetConditionFormula = null;
			try {
				// In the combined pattern, this group is null when the merge-tag branch matched.
				// The exception occurs only in the recursive call, whose pattern has no group
				// named "formula".
				widgetConditionFormula = mergeFieldMatcher.group("formula");
			} catch (final IllegalArgumentException ignore) {
				// Нет группы "formula", оставляем null.
			}
			if (widgetConditionFormula != null) {
				// Ищем внутри формулы все тэги-поля &COMP; и извлекаем их имена в mergeFields.
				toFieldUsed = this.processMergeFieldsInUse(
					Util.decodeURLString(widgetConditionFormula),
					MERGE_FIELD_PATTERN,
					recipientsHeaders,
					headerFields,
					mergeFields,
					null,
					null) // внутри формулы дроп-ины не проверяются
					|| toFieldUsed;
			} else {
				String fieldName = mergeFieldMatcher.group("name");
				// *TO stands for the recipient e-mail column, so it is looked up under that
				// header's name.
				if ("*TO".equals(fieldName)) {
					toFieldUsed = true;
					fieldName = recipientsHeaders.getmEMailHeader();
				}
				// Names missing from the header fields (index -1) are ignored.
				int index = headerFields.indexOfMergeField(fieldName);
				if ((index > -1) && !mergeFields.containsKey(index)) {
					mergeFields.put(index, fieldName);
				}
			}
		}
		return toFieldUsed;
	}

	/**
	 * Input is fed in this order: salt, the low 8 bits of pKind, the name, the prefix, then each
	 * entity's value in ascending id order. Sorting makes the result independent of stream order,
	 * so two objects sharing a salt produce the same hash for the same ids.
	 */
	@NotNull
	public synchronized <T extends Comparable<T>> String getParameterHash(
		final int pKind,
		@NotNull final String pName,
		@NotNull final String pCodePrefix,
		@NotNull final Stream<T> pEntityIdStream,
		@NotNull final Function<T, String> pEntityValueFunction)
	{
		try {
			MessageDigest digest;
			digest = MessageDigest.getInstance("SHA-256");

			// Начинаем с соли
			digest.update(this.mHashSalt);
			digest.update((byte) pKind);
			digest.update(pName.getBytes(StandardCharsets.US_ASCII));
			digest.update(pCodePrefix.getBytes(StandardCharsets.US_ASCII));
			pEntityIdStream.sorted(T::compareTo)
				.forEachOrdered(
					entityId ->
						digest.update(pEntityValueFunction.apply(entityId).getBytes(StandardCharsets.US_ASCII)));

			return Util.digestAsString(digest);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to support SHA-256, so this branch is treated as
			// impossible.
			throw new Error(e);
		}
	}

	@Override
	public synchronized boolean equals(Object other)
	{
		// Compares the inherited state and the page maps, but not the current id, the next id or
		// the salt.
		return
			other instanceof LandingPages &&
			super.equals(other) &&
			this.mPages.equals(((LandingPages) other).mPages);
	}

	//////////////////////////////// FOR CURRENT PAGE

	@NotNull
	public synchronized String getPageName()
	{
		return this.mPages.get(this.mCurrentPageID).name;
	}

	public synchronized void setPageName(@NotNull final String pageName)
	{
		Page page = this.mPages.get(this.mCurrentPageID);
		// Records are immutable, so renaming means replacing the record under the same id.
		this.mPages.put(this.mCurrentPageID, new Page(this.mCurrentPageID, pageName, page.htmlCode, page.webFonts, page.pdfFormat));
	}

	@Override
	public synchronized void setmHTMLCode(@NotNull final String code)
	{
		// Updates the mirrored code and the current page's record together, keeping both in sync.
		super.setmHTMLCode(code);
		Page page = this.mPages.get(this.mCurrentPageID);
		this.mPages.put(this.mCurrentPageID, new Page(this.mCurrentPageID, page.name, code, page.webFonts, page.pdfFormat));
	}

	@Nullable
	public synchronized FontList getPageWebFonts()
	{
		return this.mPages.get(this.mCurrentPageID).webFonts();
	}

	public synchronized void setPageWebFonts(@Nullable final FontList pWebFontList)
	{
		Page page = this.mPages.get(this.mCurrentPageID);
		this.mPages.put(this.mCurrentPageID, new Page(this.mCurrentPageID, page.name, page.htmlCode, pWebFontList, page.pdfFormat));
	}

	public synchronized boolean isPagePdfFormat() {
		return this.mPages.get(this.mCurrentPageID).pdfFormat;
	}

	public synchronized void setPagePdfFormat(final boolean pPdfFormat) {
		Page page = this.mPages.get(this.mCurrentPageID);
		this.mPages.put(this.mCurrentPageID, new Page(this.mCurrentPageID, page.name, page.htmlCode, page.webFonts, pPdfFormat));
	}

	////////////////////////////// FOR MAINTENANCE

	public static final String DEFAULT_EMPTY_PDF_LANDING_PAGE = "<html>\n"
		+ "\t<head>\n"
		+ "\t\t<style>\n"
		+ "\t\t@page {\n"
		+ "\t\t\tsize: {0};\n"
		+ "\t\t\tmargin: 50px;\n"
		+ "\t\t}\n"
		+ "\t\tbody {\n"
		+ "\t\t\tmargin: 0;\n"
		+ "\t\t}\n"
		+ "\t\t</style>\n"
		+ "\t</head>\n"
		+ "\t<body>\n"
		+ "\t</body>\n"
		+ "</html>\n"; // default pdf page size formatted into HTML

	@Override
	public synchronized void convertToV47(@NotNull Hashtable<String, PersistentLargeObject> pAttachments)
		throws IOException, ZXObjectStoreException
	{
		throw new UnsupportedEncodingException();
	}
}
