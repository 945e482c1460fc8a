/*
 * Holds a notification mail's HTML and plain-text templates and answers which merge keys each kind
 * of mail offers. getTemplateModeFor picks one of three modes from whether plain mail is wanted
 * and whether the list owner has a custom logo. getMergeKeys and getMergeKeysForTreeDisplay then
 * return the keys for that mode from static arrays that are built once at class load and shared by
 * all instances. The image-related overrides edit only the HTML template.
 * convertHTMLBinariesToHostedImagePlaceholders rewrites templates that still carry legacy embedded
 * binaries and then drops those binaries.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.hosted.model.CustomizableLayoutPartWithDefaultBody;
import com.mitevik.lui.hosted.model.NotificationMailMergeKey;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

public class NotificationMailTemplate extends CustomizableLayoutPart implements LoggingAwareObject, CustomizableLayoutPartWithDefaultBody {
    public enum TemplateMode {
        HTML_LOGO,
        HTML_NO_LOGO,
        PLAIN
    }

    private String mHTMLTemplate;
    private String mPlainTemplate;
    /**
     * Set only through setIncompatible and never cleared in this class; it is not compared by
     * equals and not carried over by cloneInternal.
     */
    private boolean mIncompatible;

    private static final long serialVersionUID = -4310679204040716150L;
    /**
     * Ordered key lists returned by getMergeKeys, assigned once in the static block below and
     * shared by every caller. The HTML lists put three CSS keys ahead of ADDRESS, and the logo
     * list adds LOGO_URL just before BODY.
     */
    private static NotificationMailMergeKey[] sMergeKeysHtmlWithLogo;
    private static NotificationMailMergeKey[] sMergeKeysHtmlWithoutLogo;
    private static NotificationMailMergeKey[] sMergeKeysPlain;
    static {
        sMergeKeysHtmlWithLogo = new NotificationMailMergeKey[] {
            NotificationMailMergeKey.COLORS_FONTS_CSS_LINK,
            NotificationMailMergeKey.DEFAULT_SPACING_CSS_LINK,
            NotificationMailMergeKey.DEFAULT_CSS,
            NotificationMailMergeKey.ADDRESS,
            NotificationMailMergeKey.LIST_OR_GROUP_NAME,
            NotificationMailMergeKey.LOGO_URL,
            NotificationMailMergeKey.BODY
        };
        sMergeKeysHtmlWithoutLogo = new NotificationMailMergeKey[] {
            NotificationMailMergeKey.COLORS_FONTS_CSS_LINK,
            NotificationMailMergeKey.DEFAULT_SPACING_CSS_LINK,
            NotificationMailMergeKey.DEFAULT_CSS,
            NotificationMailMergeKey.ADDRESS,
            NotificationMailMergeKey.LIST_OR_GROUP_NAME,
            NotificationMailMergeKey.BODY
        };
        sMergeKeysPlain = new NotificationMailMergeKey[] {
            NotificationMailMergeKey.ADDRESS,
            NotificationMailMergeKey.LIST_OR_GROUP_NAME,
            NotificationMailMergeKey.BODY
        };
    }
    /**
     * Per-mode pairs of key lists for tree display. In the HTML pairs the inner list leaves out
     * the three CSS keys, while for plain mail both lists hold the same three keys.
     */
    private static MailMergeKeysForTreeDisplay sHtmlMailWithLogoMergeKeysForTreeDisplay;
    private static MailMergeKeysForTreeDisplay sHtmlMailWithoutLogoMergeKeysForTreeDisplay;
    private static MailMergeKeysForTreeDisplay sPlainMailMergeKeysForTreeDisplay;
    static {
        sHtmlMailWithLogoMergeKeysForTreeDisplay = new MailMergeKeysForTreeDisplay(
                new NotificationMailMergeKey[]{
                        NotificationMailMergeKey.ADDRESS,
                        NotificationMailMergeKey.LIST_OR_GROUP_NAME,
                        NotificationMailMergeKey.LOGO_URL,
                        NotificationMailMergeKey.BODY
                },
                new NotificationMailMergeKey[] {
                    NotificationMailMergeKey.COLORS_FONTS_CSS_LINK,
                    NotificationMailMergeKey.DEFAULT_SPACING_CSS_LINK,
                    NotificationMailMergeKey.DEFAULT_CSS,
                    NotificationMailMergeKey.ADDRESS,
                    NotificationMailMergeKey.LIST_OR_GROUP_NAME,
                    NotificationMailMergeKey.LOGO_URL,
                    NotificationMailMergeKey.BODY
                }
        );
        sHtmlMailWithoutLogoMergeKeysForTreeDisplay = new MailMergeKeysForTreeDisplay(
                new NotificationMailMergeKey[]{
                        NotificationMailMergeKey.ADDRESS,
                        NotificationMailMergeKey.LIST_OR_GROUP_NAME,
                        NotificationMailMergeKey.BODY
                },
                new NotificationMailMergeKey[] {
                        NotificationMailMergeKey.COLORS_FONTS_CSS_LINK,
                        NotificationMailMergeKey.DEFAULT_SPACING_CSS_LINK,
                        NotificationMailMergeKey.DEFAULT_CSS,
                        NotificationMailMergeKey.ADDRESS,
                        NotificationMailMergeKey.LIST_OR_GROUP_NAME,
                        NotificationMailMergeKey.BODY
                }
        );
        sPlainMailMergeKeysForTreeDisplay = new MailMergeKeysForTreeDisplay(
                new NotificationMailMergeKey[]{
                        NotificationMailMergeKey.ADDRESS,
                        NotificationMailMergeKey.LIST_OR_GROUP_NAME,
                        NotificationMailMergeKey.BODY
                },
                new NotificationMailMergeKey[] {
                        NotificationMailMergeKey.ADDRESS,
                        NotificationMailMergeKey.LIST_OR_GROUP_NAME,
                        NotificationMailMergeKey.BODY
                }
        );
    }

    /**
     * Legacy binaries, turned into hosted image placeholders by
     * {@link #convertHTMLBinariesToHostedImagePlaceholders}.
     */
    @Deprecated
    private Hashtable<String, HTMLBinary> mHTMLBinaries;

    public NotificationMailTemplate() {
    }

    public NotificationMailTemplate(String pHTMLTemplate, String pPlainTemplate) {
        this.mHTMLTemplate = pHTMLTemplate;
        this.mPlainTemplate = pPlainTemplate;
    }

    /**
     * Does nothing while mHTMLBinaries is null, so a second call is a no-op. Otherwise the HTML
     * template is copied into a builder that convertHTMLBinariesToV47 edits in place, and the
     * result is written back. The binaries are then cleared and simple mode is switched on.
     * mHTMLTemplate must be non-null here, because new StringBuilder(null) throws
     * NullPointerException.
     */
    public void convertHTMLBinariesToHostedImagePlaceholders(MemberAreaLayoutCustomization layoutCustomization) throws InternalServerException {
        if (mHTMLBinaries != null) {
            StringBuilder sb = new StringBuilder(mHTMLTemplate);
            NotificationMailContent.convertHTMLBinariesToV47(
                    layoutCustomization,
                    sb,
                    mHTMLBinaries.keySet(),
                    mHTMLBinaries
            );
            mHTMLTemplate = sb.toString();
            mHTMLBinaries = null;
            setSimpleMode(true);
        }
    }

    /**
     * The copy is built from the two template strings only, so the incompatible flag and any
     * legacy binaries stay with the original.
     */
    @Override
    public CustomizableLayoutPart cloneInternal() {
        return new NotificationMailTemplate(mHTMLTemplate, mPlainTemplate);
    }

    @Override
    public String getDefaultBody() {
        return mHTMLTemplate;
    }

    /**
     * Throws PetrificationException once the part is petrified. Otherwise it marks the template
     * incompatible for good, since nothing here resets the flag.
     */
    public void setIncompatible() {
        if (ismPetrified()) throw new PetrificationException();
        mIncompatible = true;
    }

    public boolean isIncompatible() {
        return mIncompatible;
    }

    @Override
    public boolean isImageReferenced(String pImageUrl, String pPlaceholderImageUrl) {
        // Because && binds tighter than ||, the placeholder URL is tested whatever pImageUrl is,
        // while pImageUrl itself is searched for only when it is non-null. mHTMLTemplate must be
        // non-null for either test.
        return pImageUrl != null && mHTMLTemplate.contains(pImageUrl) || mHTMLTemplate.contains(pPlaceholderImageUrl);
    }

    @Override
    public void replaceImagePreviewUrlsWithPlaceholders(
            String pAddress,
            Hashtable<String, PersistentLargeObject> pImagePreviews,
            HostedImageServlet.ImageType pKind,
            String pKey) {
        // Only the HTML template is rewritten; the plain template keeps its text.
        mHTMLTemplate = getWithPreviewURLsReplacedWithPlaceholders(mHTMLTemplate, pAddress, pImagePreviews, pKind, pKey);
    }

    public static TemplateMode getTemplateModeFor(HostedObjectBase pObject, boolean pForPlainMail) throws InternalServerException {
        // Plain mail yields PLAIN without looking up the owner. Otherwise a custom logo defined
        // for the list container's owner gives HTML_LOGO, and no logo gives HTML_NO_LOGO.
        return pForPlainMail ? TemplateMode.PLAIN :
                CustomDesignUtil.isCustomLogoDefined(pObject.getListContainer().getmOwner()) ? TemplateMode.HTML_LOGO : TemplateMode.HTML_NO_LOGO;
    }

    @Override
    public StringBuilder appendLogMessagePart(StringBuilder sb) {
        return sb;
    }

    public synchronized String getmHTMLTemplate() {
        return mHTMLTemplate;
    }

    public synchronized String getmPlainTemplate() {
        return mPlainTemplate;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality needs both template strings to match and the superclass state to match as well;
        // the incompatible flag is not compared.
        return obj instanceof NotificationMailTemplate
                && Util.areObjectsEqual(mHTMLTemplate, ((NotificationMailTemplate) obj).mHTMLTemplate)
                && Util.areObjectsEqual(mPlainTemplate, ((NotificationMailTemplate) obj).mPlainTemplate)
                && super.equals(obj);
    }

    /**
     * HTML_LOGO falls to the default branch, so any mode other than HTML_NO_LOGO or PLAIN gets the
     * logo keys, and a null mode makes the switch throw NullPointerException. Each call wraps a
     * fresh iterator over a fixed-size list view of the shared static array.
     */
    public static Iterator<NotificationMailMergeKey> getMergeKeys(TemplateMode pMode) {
        switch (pMode) {
            case HTML_NO_LOGO:
                return new ReadOnlyIterator<>(Arrays.asList(sMergeKeysHtmlWithoutLogo).iterator());
            case PLAIN:
                return new ReadOnlyIterator<>(Arrays.asList(sMergeKeysPlain).iterator());

            default: // HTML_LOGO
                return new ReadOnlyIterator<>(Arrays.asList(sMergeKeysHtmlWithLogo).iterator());
        }
    }

    /**
     * The switch expression covers all three modes, so it needs no default, and pInnerLevel then
     * picks the inner or outer list of the chosen pair. For example, HTML_NO_LOGO with pInnerLevel
     * true yields ADDRESS, LIST_OR_GROUP_NAME, BODY.
     */
    public static ReadOnlyIterator<NotificationMailMergeKey> getMergeKeysForTreeDisplay(@NotNull TemplateMode pMode, boolean pInnerLevel) {
        return (switch (pMode) {
            case HTML_LOGO -> sHtmlMailWithLogoMergeKeysForTreeDisplay;
            case HTML_NO_LOGO -> sHtmlMailWithoutLogoMergeKeysForTreeDisplay;
            case PLAIN -> sPlainMailMergeKeysForTreeDisplay;
        }).iterator(pInnerLevel);
    }

    /**
     * Pairs the key list for the inner tree level with the list for the outer level; the arrays
     * are held as given, not copied.
     */
    private record MailMergeKeysForTreeDisplay(NotificationMailMergeKey[] innerMergeKeys,
            NotificationMailMergeKey[] outerMergeKeys) {

        public ReadOnlyIterator<NotificationMailMergeKey> iterator(boolean pInnerLevel) {
            return new ReadOnlyIterator<>(Arrays.asList((pInnerLevel ? innerMergeKeys : outerMergeKeys)).iterator());
        }
    }
}
