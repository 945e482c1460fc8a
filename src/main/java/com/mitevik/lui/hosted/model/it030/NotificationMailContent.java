/*
 * Holds one notification mail's subject, HTML and plain bodies, optional custom header/footer
 * templates and attachments, and turns them into finished mail parts or into HTML previews.
 * createFullContent picks an HTML and a plain template in a fixed order: the template on this
 * object, then the layout customization's production template, then the dataset's system default.
 * It splices the body into the template at the body placeholder, resolves the logo and stylesheet
 * placeholders, can inline CSS, and derives plain text from HTML unless separate parts are used.
 * The preview methods split the template the same way, resolve page-block placeholders in header
 * and footer, and replace system drop-ins. convertToV47 migrates older content by moving embedded
 * binaries into hosted images and renaming legacy placeholders. The four setters refuse changes
 * once the object is petrified.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizableLayoutPartWithDefaultBody;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.NotificationMailMergeKey;
import com.mitevik.lui.hosted.subs.custom.v1.LogoURLPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v2.DefaultSpacingStyleSheetLinkPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v2.NotificationMailColorsFontsLinkPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v2.PageBlockContentResolver;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PageTag;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.HostedImagesView;
import com.mitevik.lui.model.LoremIpsumUtil;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInBaseSimple;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.servlet.CSSAndBinariesInliner;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Two instances are equal when subject, both bodies, both attachment collections and the
 * superclass state match; the custom templates and the separate-parts flag are not compared.
 */
public class NotificationMailContent extends CustomizableLayoutPart implements LoggingAwareObject, CustomizableLayoutPartWithDefaultBody {

	/**
	 * Kept fixed because instances are serialized; readObject below fills in null attachment
	 * collections after default deserialization.
	 */
	private static final long serialVersionUID = 2220992924892333347L;

	/**
	 * May hold list-info placeholders, which createFullContent maps to mail job drop-ins only when
	 * it inlines CSS.
	 */
	private String mSubject;
	/**
	 * Sent only while mDifferentHTMLAndPlainPartsUsed is true; otherwise createFullContent derives
	 * the plain part from mHTMLBody.
	 */
	private String mBody;
	/**
	 * If this is null the inherited plain template is used.
	 */
	private String mCustomBodyTemplate;
	/**
	 * Fragment placed at the body placeholder of the HTML template; when null, createFullContent
	 * builds no HTML page, and without separate parts it builds no plain text either.
	 */
	private String mHTMLBody;
	/**
	 * If this is null the inherited HTML template is used.
	 */
	private String mCustomHTMLBodyTemplate;
	/**
	 * Indicates whether a different plain text body is used. If this is false, plain text is always generated from HTML at the time it is required.
	 */
	private boolean mDifferentHTMLAndPlainPartsUsed;
	/**
	 * Replaced by an empty vector in readObject if deserialization leaves it null, so the code
	 * below dereferences it without null checks.
	 */
	@NotNull
	private volatile Vector<MailAttachment> mAttachments;
	/**
	 * getHostedAttachment searches the values by their mID and does not use these keys.
	 */
	@NotNull
	private volatile TreeMap<String, HostedAttachment> mHostedAttachments;

	/**
	 * @deprecated still read by {@link #convertToV47}
	 */
	@Deprecated
	private Hashtable<String, HTMLBinary> mHTMLBinaries;

	/**
	 * Keeps the passed collections as they are; cloneInternal passes clones so that copies do not
	 * share them.
	 */
	public NotificationMailContent(String pSubject, String pBody, String pCustomBodyTemplate, String pHTMLBody, String pCustomHTMLBodyTemplate, boolean pDifferentPartsUsed, @NotNull Vector<MailAttachment> pAttachments, @NotNull TreeMap<String, HostedAttachment> pHostedAttachments) {
		mSubject = pSubject;

		mHTMLBody = pHTMLBody;
		mCustomHTMLBodyTemplate = pCustomHTMLBodyTemplate;

		mBody = pBody;
		mCustomBodyTemplate = pCustomBodyTemplate;

		mDifferentHTMLAndPlainPartsUsed = pDifferentPartsUsed;

		mAttachments = pAttachments;
		mHostedAttachments = pHostedAttachments;
	}

	/**
	 * A null lContent selects defaultSubject, defaultBody as HTML source and empty attachment
	 * collections, while lDataset must be non-null because its customization is read at once. The
	 * result has a null HTML page when there is no HTML source, and null alternative text when
	 * there is no plain source.
	 */
	public static ZFullMailContent createFullContent(NotificationMailContent lContent, ListContainer lDataset, String defaultSubject, String defaultBody, boolean inlineCSS) throws InternalServerException, InvalidImageException {
		// Separate plain and HTML parts apply only when content exists and its flag is set.
		boolean isSeparateContentParts = lContent != null && lContent.ismDifferentHTMLAndPlainPartsUsed();
		String sourceBody = lContent == null ? defaultBody : lContent.getmHTMLBody();
		// With separate parts the stored plain body is used as is; otherwise the plain source is
		// converted from the HTML source, and it stays null when that source is null.
		String plainSource = isSeparateContentParts ? lContent.getmBody() : sourceBody == null ? null :
			ContentTransformationUtil.convertHTMLToText(sourceBody, false);

		HTMLPage html = null;

		CSSAndBinariesInliner cssAndBinariesInliner;

		String subject = defaultSubject;
		String altText;

		if (lContent != null) {
			// The content's subject wins even when it is null; defaultSubject applies only when no
			// content object is given.
			subject = lContent.getmSubject();
		}

		MemberAreaLayoutCustomization lLayoutCustomization = lDataset.getmMemberAreaCustomization();

		// A layout template whose HTML part is null falls through to the system default, just like
		// a missing layout customization.
		String htmlTemplate = null;
		if (lContent != null && lContent.getmCustomHTMLBodyTemplate() != null) {
			htmlTemplate = lContent.getmCustomHTMLBodyTemplate();
		} else if (lLayoutCustomization != null) {
			NotificationMailTemplate customTemplate = lLayoutCustomization.getNotificationMailTemplate(CustomizationVersion.PRODUCTION);
			htmlTemplate = (customTemplate == null ? null : customTemplate.getmHTMLTemplate());
		}
		if (htmlTemplate == null) {
			htmlTemplate = lDataset.getSystemDefaultNotificationMailTemplate(false, null).getmHTMLTemplate();
		}

		if (sourceBody != null) {
			//strip enclosing <p> and </p> from header and footer before merging them with the body
			String mergedHTMLSource;
			try {
				// Splits the template into the text before and after the body placeholder; a
				// template without a usable placeholder fails here and is wrapped in
				// InternalServerException.
				String[] strings = Util.splitAtDelim(htmlTemplate, "{{maestro:body}}");
				strings[0] = TemplatePart.HEADER.stripEnclosingParagraphTag(strings[0]);
				strings[1] = TemplatePart.FOOTER.stripEnclosingParagraphTag(strings[1]);
				mergedHTMLSource = strings[0] + sourceBody + strings[1];
			} catch (Util.MissingOrMisplacedDelimitersException ex) {
				throw new InternalServerException(ex);
			}

			// Gathers binaries to embed by content ID: getHTMLForMailDelivery may add entries, the
			// logo below adds one, and all of them go into the final page.
			Hashtable<String, HTMLBinary> mailHTMLBinaries = new Hashtable<String, HTMLBinary>();

			// Without a layout customization the merged source passes through unchanged.
			String html2 = lLayoutCustomization == null ? mergedHTMLSource : lLayoutCustomization.getHTMLForMailDelivery(mergedHTMLSource, mailHTMLBinaries);

			// The read lock on the dataset is held only while the owner and logo are read, and
			// try-with-resources releases it.
			try (Sync.Lock lLock = Sync.getReadLock(lDataset)) {
				final CacheScope lScope = lDataset.getmOwner();

				if (html2.contains("{{maestro:logoURL}}")) {
					// The content ID is a fixed prefix plus the current time in hex (at 255 ms the
					// suffix is "ff"). The same string is the binary's key and the target of the
					// "cid:" URL.
					final String cidPrefix = "CompactL-Soft" + Long.toHexString(System.currentTimeMillis());

					HTMLBinary lLogoBinary = CustomDesignUtil.getCustomLogoBinary(lScope);
					// Without a custom logo binary the logo placeholder is left in the HTML
					// untouched.
					if (lLogoBinary != null) {
						mailHTMLBinaries.put(cidPrefix, lLogoBinary);

						html2 = html2.replace("{{maestro:logoURL}}", "cid:" + cidPrefix);
					}
				}
			}

			// Only this branch resolves the stylesheet link placeholders and maps list-info
			// placeholders in body and subject; the other branch keeps them as they are.
			if (inlineCSS) {
				/**
				 * Replace the stylesheet link placeholders with their URLs...
				 */
				StringBuilder sb = new StringBuilder(html2);
				Util.replaceStringBuilder(sb,
										  "{{maestro:notificationMailColorsFontsCssLink}}",
										  NotificationMailColorsFontsLinkPlaceholder.getInstance(false).getLinkURL(lDataset,
																												   true,
																												   CustomizationVersion.PRODUCTION,
																												   false).toString());
				Util.replaceStringBuilder(sb,
										  "{{maestro:defaultSpacingCssLink}}",
										  DefaultSpacingStyleSheetLinkPlaceholder.getInstance(false).getLinkURL(lDataset));

				/**
				 * ...then map the list info placeholders to the mail job system drop-ins
				 */
				convertToMailJobSysDropIns(sb);
				html2 = sb.toString();

				// The subject gets the same list-info mapping so that it uses the same drop-ins as
				// the body.
				sb =  new StringBuilder(subject);

				convertToMailJobSysDropIns(sb);
				subject = sb.toString();

				CacheScope lScope = lDataset.getmOwner();

				// Number and percent formatting follow the owner's preferences, falling back to
				// the JVM default locale.
				PreferencesUser lPrefs = PreferencesUser.getPreferences(lScope.getmRef().intValue());
				Locale lLocale = LUIMain.getNumberFormatLocale(lPrefs, Locale.getDefault());

				// The inliner works from the concrete stylesheet URLs already placed in html2 and
				// builds the page from that HTML.
				cssAndBinariesInliner = new CSSAndBinariesInliner(LUIMain.getServerProtocolAndHost(lScope),
																  html2,
																   LUIMain.getPercentFormatter(lPrefs, lLocale),
																   LUIMain.getNumberFormatter(lPrefs, lLocale),
																   lScope);

				html = cssAndBinariesInliner.getHTMLPage();
				// The binaries gathered above are added after inlining, because the inliner was
				// given only the HTML text.
				for (Map.Entry<String, HTMLBinary> e : mailHTMLBinaries.entrySet()) {
					html.setBinary(e.getKey(), e.getValue());
				}
			} else {
				// Without inlining, the page is built directly from html2 and the gathered
				// binaries.
				html = new HTMLPage(html2, mailHTMLBinaries);
			}
		}

		// The plain template is chosen apart from the HTML one, so content can carry a custom HTML
		// template while inheriting the plain one.
		String plainTemplate = null;

		if (lContent != null && lContent.getmCustomBodyTemplate() != null) {
			plainTemplate = lContent.getmCustomBodyTemplate();
		} else if (lLayoutCustomization != null) {
			NotificationMailTemplate customTemplate = lLayoutCustomization.getNotificationMailTemplate(CustomizationVersion.PRODUCTION);
			plainTemplate = (customTemplate == null ? null : customTemplate.getmPlainTemplate());
		}

		if (plainTemplate == null) {
			plainTemplate = lDataset.getSystemDefaultNotificationMailTemplate(false, null).getmPlainTemplate();
		}

		// plain is super simple - no fancy steps here
		if (plainSource != null) {
			// String.replace fills every body placeholder, with no header/footer stripping or
			// placeholder resolution; template "Hi\n{{maestro:body}}\nBye" with body "X" gives
			// "Hi\nX\nBye".
			plainSource = plainTemplate.replace("{{maestro:body}}", plainSource);
		}

		altText = plainSource;

		// Attachments come through the getters, so the result holds clones of this object's
		// collections.
		return new ZFullMailContent(subject,
									html,
									altText,
									lContent == null ? new Vector<MailAttachment>() : lContent.getAttachments(),
									lContent == null ? new TreeMap<String, HostedAttachment>() : lContent.getHostedAttachments());
	}

	/**
	 * Both list-or-group placeholders map to the same drop-ins as the list placeholders, so a text
	 * using either form ends with the list name and description drop-ins.
	 */
	protected static void convertToMailJobSysDropIns(StringBuilder pStringBuilder) {
		Util.replaceStringBuilder(pStringBuilder,
								  "{{maestro:" + PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME.mName + "}}",
								  "{{" + SysDropIn.LIST_NAME.mName + "}}");
		Util.replaceStringBuilder(pStringBuilder,
								  "{{maestro:" + PageBlockContentResolver.V2InfoPlaceholder.LIST_DESCRIPTION.mName + "}}",
								  "{{" + SysDropIn.LIST_DESCRIPTION.mName + "}}");
		Util.replaceStringBuilder(pStringBuilder,
								  "{{maestro:" + PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME.mName + "}}",
								  "{{" + SysDropIn.LIST_NAME.mName + "}}");
		Util.replaceStringBuilder(pStringBuilder,
								  "{{maestro:" + PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_DESCRIPTION.mName + "}}",
								  "{{" + SysDropIn.LIST_DESCRIPTION.mName + "}}");
	}

	/**
	 * The HTML body serves as the default body, not the plain one.
	 */
	@Override
	public String getDefaultBody() {
		return mHTMLBody;
	}

	/**
	 * Builds an empty instance, copies subject and plain body from the older class, and leaves the
	 * rest of the state to initFromOld.
	 */
	public static Object createFromOld(com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.NotificationMailContent pOld) {
		NotificationMailContent newContent = new NotificationMailContent(null, null, null, null, null, false, new Vector<MailAttachment>(), new TreeMap<String, HostedAttachment>());

		newContent.mSubject = pOld.getmSubject();
		newContent.mBody = pOld.getmBody();

		initFromOld(newContent, pOld);

		return newContent;
	}

	/**
	 * Embedded binaries are converted first, then legacy placeholders are renamed in all five text
	 * fields. Setting mHTMLBinaries to null makes a second call skip the binary step.
	 */
	public void convertToV47(MemberAreaLayoutCustomization pLayoutCustomization, NotificationMailType pType) throws InternalServerException {
		if (mHTMLBody != null) {
			StringBuilder lHTMLBodySb = new StringBuilder(mHTMLBody);

			if (mHTMLBinaries != null) {
				convertHTMLBinariesToV47(pLayoutCustomization, lHTMLBodySb, mHTMLBinaries.keySet(), mHTMLBinaries);

				mHTMLBinaries = null;

				// Simple mode is chosen when there is no custom HTML template or it is empty.
				setSimpleMode(mCustomHTMLBodyTemplate == null || mCustomHTMLBodyTemplate.isEmpty());
			}

			// The HTML body is written back even when it had no binaries, in which case it is
			// unchanged.
			mHTMLBody = lHTMLBodySb.toString();
		}

		NotificationMailMergeKey lListNameKey = pType.getLegacyV1PlaceholderReplacementMergeKey(com.mitevik.lui.hosted.subs.custom.v1.PageBlockContentResolver.V1InfoPlaceholder.LIST_NAME);
		NotificationMailMergeKey lDatasetNameKey = pType.getLegacyV1PlaceholderReplacementMergeKey(com.mitevik.lui.hosted.subs.custom.v1.PageBlockContentResolver.V1InfoPlaceholder.DATASET_NAME);
		NotificationMailMergeKey lHostedObjectNameKey = pType.getLegacyV1PlaceholderReplacementMergeKey(com.mitevik.lui.hosted.subs.custom.v1.PageBlockContentResolver.V1InfoPlaceholder.HOSTED_OBJECT_NAME);

		// A mail type with no legacy merge key for any of the three placeholders needs no
		// renaming.
		if (lListNameKey == null && lDatasetNameKey == null && lHostedObjectNameKey == null) return;

		// The names carry no braces, so the replacement changes only the name inside each
		// placeholder and keeps the surrounding braces.
		final String lListNamePlaceholderName = "maestro:" + com.mitevik.lui.hosted.subs.custom.v1.PageBlockContentResolver.V1InfoPlaceholder.LIST_NAME.mName;
		final String lDatasetNamePlaceholderName = "maestro:" + com.mitevik.lui.hosted.subs.custom.v1.PageBlockContentResolver.V1InfoPlaceholder.DATASET_NAME.mName;
		final String lHostedObjectNamePlaceholderName = "maestro:" + com.mitevik.lui.hosted.subs.custom.v1.PageBlockContentResolver.V1InfoPlaceholder.HOSTED_OBJECT_NAME.mName;

		mHTMLBody = getConvertedMailContentPart(mHTMLBody,
												lListNameKey,
												lDatasetNameKey,
												lHostedObjectNameKey,
												lListNamePlaceholderName,
												lDatasetNamePlaceholderName,
												lHostedObjectNamePlaceholderName);

		mSubject = getConvertedMailContentPart(mSubject,
												lListNameKey,
												lDatasetNameKey,
												lHostedObjectNameKey,
												lListNamePlaceholderName,
												lDatasetNamePlaceholderName,
												lHostedObjectNamePlaceholderName);

		mBody = getConvertedMailContentPart(mBody,
												lListNameKey,
												lDatasetNameKey,
												lHostedObjectNameKey,
												lListNamePlaceholderName,
												lDatasetNamePlaceholderName,
												lHostedObjectNamePlaceholderName);

		mCustomHTMLBodyTemplate = getConvertedMailContentPart(mCustomHTMLBodyTemplate,
												lListNameKey,
												lDatasetNameKey,
												lHostedObjectNameKey,
												lListNamePlaceholderName,
												lDatasetNamePlaceholderName,
												lHostedObjectNamePlaceholderName);

		mCustomBodyTemplate = getConvertedMailContentPart(mCustomBodyTemplate,
												lListNameKey,
												lDatasetNameKey,
												lHostedObjectNameKey,
												lListNamePlaceholderName,
												lDatasetNamePlaceholderName,
												lHostedObjectNamePlaceholderName);
	}

	/**
	 * Returns null for null input. Each non-null key rewrites its legacy placeholder name to the
	 * key's placeholder name, so when only the list key is set, only the list name placeholder
	 * changes.
	 */
	protected String getConvertedMailContentPart(String pStringToConvert,
												 NotificationMailMergeKey pListNameKey,
												 NotificationMailMergeKey pDatasetNameKey,
												 NotificationMailMergeKey pHostedObjectNameKey,

												 final String pListNamePlaceholderName,
												 final String pDatasetNamePlaceholderName,
												 final String pHostedObjectNamePlaceholderName) {
		if (pStringToConvert == null) {
			return null;
		} else {
			StringBuilder lSb = new StringBuilder(pStringToConvert);

			if (pDatasetNameKey != null)
				Util.replaceStringBuilder(lSb,
										  pDatasetNamePlaceholderName,
										  "maestro:" + pDatasetNameKey.mPlaceholder.mName);
			if (pListNameKey != null)
				Util.replaceStringBuilder(lSb,
										  pListNamePlaceholderName,
										  "maestro:" + pListNameKey.mPlaceholder.mName);
			if (pHostedObjectNameKey != null)
				Util.replaceStringBuilder(lSb,
										  pHostedObjectNamePlaceholderName,
										  "maestro:" + pHostedObjectNameKey.mPlaceholder.mName);

			return lSb.toString();
		}
	}

	/**
	 * Stores every referenced binary as a hosted image in a view over the customization's images,
	 * then writes the view's list back to the customization.
	 */
	public static void convertHTMLBinariesToV47(MemberAreaLayoutCustomization pLayoutCustomization, StringBuilder pHTMLBody, Collection<String> pCIDs, Hashtable<String, HTMLBinary> pBinaries) throws InternalServerException {
		HostedImagesView lImagesView = new HostedImagesView("", HostedImageServlet.ImageType.SUBSCRIBER_PAGE_IMAGE);
		lImagesView.setPLOs(pLayoutCustomization.getmImages());

		// For each content ID the lambda supplies the replacement that convertCIDsToViewableURLs
		// writes into the body: the binary is stored and a hosted image reference is returned.
		ContentTransformationUtil.convertCIDsToViewableURLs(pCIDs, "", null, pHTMLBody, (x, y, aCID, z) -> {
			HTMLBinary binary = pBinaries.get(aCID);

			try {
				// The stored object records content type and filename joined by ";"; I/O and store
				// failures become InternalServerException.
				return "L-Soft.Hosted.Image:" + lImagesView.getIdForImage(new PersistentLargeObject(binary.getInputStream(), false, binary.getmContentType() + ";" + binary.getmFilename()));
			} catch (IOException | ZXObjectStoreException e) {
				throw new InternalServerException("Unable to convert notification mail content", e);
			}
		});
		pLayoutCustomization.setmImages(lImagesView.getPLOs());
		// Detaches the list from the temporary view once it has been handed back.
		lImagesView.setPLOs(null);
	}


	/**
	 * Strings are shared, while the two collections are cloned shallowly, so the attachment
	 * objects themselves are shared; the old mHTMLBinaries field is not carried over.
	 */
	@Override
	public NotificationMailContent cloneInternal() {
		return new NotificationMailContent(mSubject,
										   mBody,
										   mCustomBodyTemplate,
										   mHTMLBody,
										   mCustomHTMLBodyTemplate,
										   mDifferentHTMLAndPlainPartsUsed,
										   (Vector<MailAttachment>)mAttachments.clone(),
										   (TreeMap<String, HostedAttachment>) mHostedAttachments.clone());
	}

	/**
	 * Only the HTML body and custom HTML template are searched, never the plain parts; a null pURL
	 * skips the URL check, but pPlaceholderName must be non-null because String.contains rejects
	 * null.
	 */
	@Override
	public boolean isImageReferenced(String pURL, String pPlaceholderName) {
		return (mHTMLBody != null && ((pURL != null && mHTMLBody.contains(pURL)) || mHTMLBody.contains(pPlaceholderName)))
				|| (mCustomHTMLBodyTemplate != null && ((pURL != null && mCustomHTMLBodyTemplate.contains(pURL)) || mCustomHTMLBodyTemplate.contains(pPlaceholderName)));
	}

	/**
	 * Touches only the HTML body and custom HTML template; fields that are null stay null.
	 */
	@Override
	public void replaceImagePreviewUrlsWithPlaceholders(String pContextPath, Hashtable<String, PersistentLargeObject> pUrlsAndImages, HostedImageServlet.ImageType pType, String pStringToAppendToPreviewUrls) {
		if (mHTMLBody != null)
			mHTMLBody = getWithPreviewURLsReplacedWithPlaceholders(mHTMLBody, pContextPath, pUrlsAndImages, pType, pStringToAppendToPreviewUrls);
		if (mCustomHTMLBodyTemplate != null)
			mCustomHTMLBodyTemplate = getWithPreviewURLsReplacedWithPlaceholders(mCustomHTMLBodyTemplate, pContextPath, pUrlsAndImages, pType, pStringToAppendToPreviewUrls);
	}

	/**
	 * Templates and attachments are ignored, and whitespace-only text counts as non-empty.
	 */
	public boolean isEmpty() {
		return (mSubject == null || mSubject.isEmpty()) &&
		(mBody == null || mBody.isEmpty()) &&
		(mHTMLBody == null || mHTMLBody.isEmpty());
	}

	/**
	 * With separate parts, a null custom plain template and a set custom HTML template, this
	 * appends ", separate content parts, inherited plain header/footer, custom html
	 * header/footer".
	 */
	@Override
	public StringBuilder appendLogMessagePart(StringBuilder pXmlSb) {
		if (mDifferentHTMLAndPlainPartsUsed) {
			pXmlSb.append(", separate content parts");
			pXmlSb.append(mCustomBodyTemplate == null ? ", inherited plain header/footer" : ", custom plain header/footer");
			pXmlSb.append(mCustomHTMLBodyTemplate == null ? ", inherited html header/footer" : ", custom html header/footer");
		} else {
			pXmlSb.append(", plain created from html");
			pXmlSb.append(mCustomHTMLBodyTemplate == null ? ", header/footer inherited" : ", custom header/footer");
		}
		return pXmlSb;
	}



	/**
	 * Uses the custom HTML template or the fallback's, always replaces system drop-ins and shows
	 * the real body.
	 */
	public String getHTMLCodeForPreview(@NotNull NotificationMailTemplate pFallbackTemplate, ListContainer pMailDataset, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Util.MissingOrMisplacedDelimitersException, InternalServerException {
		String html = mHTMLBody;
		String template = mCustomHTMLBodyTemplate;

		if (template == null) {
			template = pFallbackTemplate.getmHTMLTemplate();
		}

		return getHTMLCodeForPreview(pMailDataset, pRequest, pResponse, html, template, true, false);
	}

	/**
	 * Uses the custom plain template or the fallback's, always replaces system drop-ins and shows
	 * the real body.
	 */
	public String getPlainCodeForPreview(@NotNull NotificationMailTemplate pFallbackTemplate, ListContainer pMailDataset, HttpServletRequest pRequest) throws Util.MissingOrMisplacedDelimitersException, InternalServerException {
		String plain = mBody;
		String template = mCustomBodyTemplate;

		if (template == null) {
			template = pFallbackTemplate.getmPlainTemplate();
		}

		return getPlainCodeForPreview(pMailDataset, pRequest, plain, template, true, false);
	}

	/**
	 * Builds the HTML preview by placing the body (or dummy content) between the resolved template header and footer.
	 */
	public static String getHTMLCodeForPreview(ListContainer pMailDataset, HttpServletRequest pRequest, HttpServletResponse pResponse, String pHTMLBody, String pHTMLTemplate, boolean pReplaceSysDropIns, boolean pNoCustomizationsApplied) throws Util.MissingOrMisplacedDelimitersException, InternalServerException {
		StringBuilder sb = new StringBuilder();

		// The resolver depends on whether the request asks for the draft default layout.
		final PageBlockContentResolverBase pageBlockContentResolver = pMailDataset.getPageBlockContentResolver(PageTag.isDraftDefaultLayoutRequested(pRequest));
		// This logo URL replaces the logo placeholder only in the body; header and footer go
		// through the resolver instead.
		final String logoURL = LogoURLPlaceholder.getInstance(false).getLogoURL(pMailDataset.getmOwner());

		// Unlike createFullContent, a template lacking a usable body placeholder throws
		// MissingOrMisplacedDelimitersException straight to the caller.
		final String[] strings = Util.splitAtDelim(pHTMLTemplate, "{{maestro:body}}");

		strings[0] = TemplatePart.HEADER.stripEnclosingParagraphTag(strings[0]);
		strings[1] = TemplatePart.FOOTER.stripEnclosingParagraphTag(strings[1]);

		try {
			// Header and footer are resolved separately, and the body is never passed through the
			// resolver.
			strings[0] = pageBlockContentResolver.doReplacements(strings[0], pMailDataset, false, null, null, null, null, pRequest, true, false).getmContent();
			sb.append(strings[0]);

			// The dummy branch ignores pHTMLBody and shows a localized message plus two lorem
			// ipsum paragraphs, each in its own <p>; the other branch needs a non-null pHTMLBody.
			if (pNoCustomizationsApplied) {
				sb.append(LUIMain.getBundle(pRequest.getSession()).getString("hosted/customization.msg.content.dummyMailContentHTML")).
				append("<p>").append(LoremIpsumUtil.getParagraphs(2, "</p><p>")).append("</p>");
			} else {
				sb.append(pHTMLBody.replace("{{maestro:logoURL}}", logoURL));
			}
			
			strings[1] = pageBlockContentResolver.doReplacements(strings[1], pMailDataset, false, null, null, null, null, pRequest, true, false).getmContent();
			sb.append(strings[1]);
		} catch (PageBlockContentResolverBase.PlaceholderReplacementException | PageBlockContentResolverBase.InvalidPlaceholderException | DropInElementCache.DropInReplacementException | InvalidRecursiveReplacementException | AttributeValidationException ex) {
			throw new InternalServerException("Unexpected inability to replace placeholders", ex);
		}

		// Image placeholders become preview URLs with "&s=<encoded scope>&ds=<dataset seq no>"
		// appended; this requires a CustomizationStatus in the session, because its ticket is read
		// without a null check.
		MemberAreaLayoutCustomization lCustomization = pMailDataset.getmMemberAreaCustomization();
		if (lCustomization != null)
			lCustomization.prepareHTMLWithImagePlaceholdersForView(HostedImageServlet.getPreviewBaseUrl(pMailDataset.getmOwner(), pResponse),
																   sb,
																   "&s=" + CacheScope.encodeCacheScope(pMailDataset.getmOwner()) + "&ds=" + pMailDataset.getSeqNo(),
																   ((CustomizationStatus)pRequest.getSession().getAttribute(CustomizationStatus.SESSION_KEY)).getmTicket());

		if (pReplaceSysDropIns) {
			try {
				SysDropInBaseSimple.replaceSimpleSystemDropIns(sb,
															   "{{",
															   "}}",
															   null,
															   pMailDataset.getmOwner(),
															   new MailJobPropertiesForDropInValidation() {
					@Override
					@Nullable
					public CacheScope getmOwner() {
						return null;
					}

					@Override
					public String getmID() {
						return null;
					}

					@Override
					public StateType getJobState() {
						return null;
					}

					@Override
					public String getContentDropInOpeningTag() {
						return null;
					}

					@Override
					public String getContentDropInClosingTag() {
						return null;
					}

					@Override
					public Integer getContentUnsubscribeLinkRef() {
						return null;
					}

					@Override
					public boolean isContentHTML() {
						return false;
					}

					@Override
					public String getContentHTMLCode() {
						return null;
					}

					@Override
					public HTMLBinary getContentHTMLBinary(String pCID) {
						return null;
					}

					@Override
					public Collection<String> getContentBinaryCIDs() {
						return null;
					}

					@Override
					public String getContentAltText() {
						return null;
					}

					@Override
					public String getContentPlainText() {
						return null;
					}

					@Override
					public Hashtable<String, HTMLBinary> getContentHTMLBinariesForReplacedDropIns() {
						return null;
					}

					@Override
					public LandingPages getContentLandingPages() {
						return null;
					}

					@Override
					public Headers getRecipientsHeaders() {
						return new ListHeaders();
					}

					@Override
					public ListContainer getRecipientsDataset() {
						return pMailDataset;
					}

					@Override
					public HostedListBase getRecipientsHostedList() {
						return null;
					}

					@Override
					public String getRecipientsListservListName() {
						return null;
					}

					@Override
					public String getSenderAddress() {
						return null;
					}

					@Override
					public String getSenderReplyToAddress() {
						return null;
					}
				},
															SysDropInBaseSimple.LAYOUT_CUSTOMIZATION,
															"dummy",
															SysDropInReplacer.ContentPart.MAIN_BODY,
															true);
			} catch (DropInElementCache.DropInReplacementException | InvalidRecursiveReplacementException ex) {
				throw new InternalServerException("Unexpected drop-in replacement errors", ex);
			}
		}

		// Converts the assembled code into a form viewable under the request's context path.
		ContentTransformationUtil.convertHTMLToViewableCode(sb, null, null, pRequest.getContextPath(), pResponse, pMailDataset.getmOwner());

		return sb.toString();
	}

	/**
	 * Builds the plain text preview, wrapped in a monospaced div, from the resolved template header and footer and the body (or dummy content).
	 */
	public static String getPlainCodeForPreview(ListContainer pMailDataset, HttpServletRequest pRequest, String pPlainBody, String pPlainTemplate, boolean pReplaceSysDropIns, boolean pNoCustomizationsApplied) throws Util.MissingOrMisplacedDelimitersException, InternalServerException {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("<div style=\"font-family: Courier New, Courier, monospace; font-size:14px; white-space:pre-wrap\">");

			final PageBlockContentResolverBase pageBlockContentResolver = pMailDataset.getPageBlockContentResolver(PageTag.isDraftDefaultLayoutRequested(pRequest));

			final String[] strings;

			// Both branches split the template and resolve the header the same way and differ only
			// in what goes at the body position.
			if (pNoCustomizationsApplied) {
				strings = Util.splitAtDelim(pPlainTemplate, "{{maestro:body}}");
				strings[0] = pageBlockContentResolver.doReplacements(strings[0], pMailDataset, true, null, null, null, null, pRequest, true, false).getmContent();

				sb.append(strings[0]);

				// Dummy content is a localized message, a blank line, and two lorem ipsum
				// paragraphs separated by CRLF; pPlainBody is not read.
				sb.append(LUIMain.getBundle(pRequest.getSession()).getString("hosted/customization.msg.content.dummyMailContentPlain")).
				append("\r\n\r\n").append(LoremIpsumUtil.getParagraphs(2, "\r\n"));
			} else {
				strings = Util.splitAtDelim(pPlainTemplate, "{{maestro:body}}");
				strings[0] = pageBlockContentResolver.doReplacements(strings[0], pMailDataset, true, null, null, null, null, pRequest, true, false).getmContent();

				sb.append(strings[0]);
				sb.append(pPlainBody);
			}

			strings[1] = pageBlockContentResolver.doReplacements(strings[1], pMailDataset, true, null, null, null, null, pRequest, true, false).getmContent();

			sb.append(strings[1]);

			// Unlike the HTML preview, this pass gets null job properties and targets the
			// alternative-text part.
			if (pReplaceSysDropIns) {
				SysDropInBaseSimple.replaceSimpleSystemDropIns(sb,
															   "{{",
															   "}}",
															   null,
															   pMailDataset.getmOwner(),
															   null,
															   SysDropInBaseSimple.LAYOUT_CUSTOMIZATION,
															   "dummy",
															   SysDropInReplacer.ContentPart.ALT_TEXT,
															   true);
			}
			
			sb.append("</div>");
			
			// Resolver and drop-in failures are wrapped, while a template without a usable body
			// placeholder still reaches the caller as MissingOrMisplacedDelimitersException.
			return sb.toString();
		} catch (PageBlockContentResolverBase.PlaceholderReplacementException | PageBlockContentResolverBase.InvalidPlaceholderException | DropInElementCache.DropInReplacementException | InvalidRecursiveReplacementException | AttributeValidationException ex) {
			throw new InternalServerException("Unexpected inability to replace placeholders", ex);
		}
	}

	public String getmSubject() {
		return mSubject;
	}

	/**
	 * Throws PetrificationException once petrified; unlike the HTML body accessors it is not
	 * synchronized.
	 */
	public void setmSubject(String pSubject) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		mSubject = pSubject;
	}

	public String getmBody() {
		return mBody;
	}

	/**
	 * Same petrification check as the subject; the plain body is sent only when separate parts are
	 * used.
	 */
	public void setmBody(String pBody) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		mBody = pBody;
	}

	public synchronized String getmHTMLBody() {
		return mHTMLBody;
	}

	public synchronized void setmHTMLBody(String pHTMLBody) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		mHTMLBody = pHTMLBody;
	}

	/**
	 * Within this class the templates change only through the constructor, convertToV47 and
	 * replaceImagePreviewUrlsWithPlaceholders.
	 */
	public synchronized String getmCustomBodyTemplate() {
		return mCustomBodyTemplate;
	}

	public synchronized String getmCustomHTMLBodyTemplate() {
		return mCustomHTMLBodyTemplate;
	}

	public synchronized boolean ismDifferentHTMLAndPlainPartsUsed() {
		return mDifferentHTMLAndPlainPartsUsed;
	}

	/**
	 * Switching this on makes createFullContent send mBody instead of deriving plain text from the
	 * HTML body.
	 */
	public synchronized void setmDifferentHTMLAndPlainPartsUsed(boolean pDifferentHTMLAndPlainPartsUsed) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		mDifferentHTMLAndPlainPartsUsed = pDifferentHTMLAndPlainPartsUsed;
	}

	/**
	 * @return clone of actual data to avoid interference with other threads
	 */
	public Vector<MailAttachment> getAttachments() {
		return (Vector<MailAttachment>) mAttachments.clone();
	}

	/**
	 * Locks every plain and hosted attachment in turn; if one fails, those already locked stay
	 * locked. releasePersistentAttachmentRefs undoes this in the same order.
	 */
	public void lockPersistentAttachmentRefs() throws ZXObjectStoreException {
		for (int i = 0; i < mAttachments.size(); i++) {
			MailAttachment lAttachment = mAttachments.elementAt(i);
			lAttachment.lockPersistentRef();
		}

		for (HostedAttachment s : mHostedAttachments.values()) {
			s.lockPersistentRef();
		}
	}

	/**
	 * Walks the same two collections as lockPersistentAttachmentRefs and stops at the first
	 * failure, leaving later attachments locked.
	 */
	public void releasePersistentAttachmentRefs() throws ZXObjectStoreException {
		for (int i = 0; i < mAttachments.size(); i++) {
			MailAttachment lAttachment = mAttachments.elementAt(i);
			lAttachment.releasePersistentRef();
		}

		for (HostedAttachment s : mHostedAttachments.values()) {
			s.releasePersistentRef();
		}
	}

	/**
	 * @return clone of actual data to avoid interference with other threads
	 */
	public TreeMap<String, HostedAttachment> getHostedAttachments() {
		// Shallow clone: the map is new, but the HostedAttachment objects are shared.
		return (TreeMap<String, HostedAttachment>) mHostedAttachments.clone();
	}

	/**
	 * Linear search over the values by mID, returning the first match, or null when none matches.
	 */
	public HostedAttachment getHostedAttachment(@NotNull String pID) {
		for (HostedAttachment a : mHostedAttachments.values()) {
			if (a.mID.equals(pID)) {
				return a;
			}
		}

		return null;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		if (mAttachments == null) {
			mAttachments = new Vector<MailAttachment>();
		}

		if (mHostedAttachments == null) {
			mHostedAttachments = new TreeMap<String, HostedAttachment>();
		}
	}

	/**
	 * Attachments must match both by equality and by hasSameData; the superclass check runs last.
	 */
	@Override
	public boolean equals(Object pOther) {
		if (pOther instanceof NotificationMailContent) {
			NotificationMailContent lOtherContent = (NotificationMailContent)pOther;

			return Util.areObjectsEqual(mBody, lOtherContent.mBody) &&
					Util.areObjectsEqual(mHTMLBody, lOtherContent.mHTMLBody) &&
					Util.areObjectsEqual(mSubject, lOtherContent.mSubject) &&
				hasSameAttachments(lOtherContent.mAttachments) &&
				hasSameHostedAttachments(lOtherContent.mHostedAttachments) &&
				super.equals(pOther);
		} else {
			return false;
		}
	}

	/**
	 * Passes only when the vectors are equal by Util.areObjectsEqual and each pair at the same
	 * index also has the same data.
	 */
	private boolean hasSameAttachments(Vector<MailAttachment> pOther) {
		if (!Util.areObjectsEqual(mAttachments, pOther))
			return false;

		for (int i = 0; i < mAttachments.size(); i++) {
			if (!mAttachments.elementAt(i).hasSameData(pOther.elementAt(i)))
				return false;
		}

		return true;
	}

	private boolean hasSameHostedAttachments(TreeMap<String, HostedAttachment> pOther) {
		return Util.areObjectsEqual(mHostedAttachments, pOther);
	}

	/**
	 * Immutable result of createFullContent: mHTMLPage is null when no HTML source existed, and
	 * mAlternativeText is null when no plain source existed.
	 */
	public static class ZFullMailContent {
		public final String mSubject;
		public final HTMLPage mHTMLPage;
		public final String mAlternativeText;
		public final Vector<MailAttachment> mAttachments;
		public final TreeMap<String, HostedAttachment> mHostedAttachments;


		public ZFullMailContent(String pSubject, HTMLPage pHTMLPage, String pAlternativeText, Vector<MailAttachment> pAttachments, TreeMap<String, HostedAttachment> pHostedAttachments) {
			mSubject = pSubject;
			mHTMLPage = pHTMLPage;
			mAlternativeText = pAlternativeText;
			mAttachments = pAttachments;
			mHostedAttachments = pHostedAttachments;
		}
	}
}
