package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.templates.model.TemplateCache;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Represents shared/editable parts of content of a user-defined mailing template.
 */
@SuppressWarnings("fb-contrib:AMBIGUOUS_INVOKE_OF_SYNCHRONIZED_METHOD")
public class DesignStationery implements Serializable, LoggingAwareObject, Sync.ReadWriteTarget {

    /** The HTML page of this design. */
    protected volatile HTMLPage mHTMLPage;
    /** The name the user gave this template. */
    private volatile String mName;
    /** Signals whether the template should contain a logo (<code>true</code>) or not (<code>false</code>).*/
    private volatile boolean mHasLogo;
    /** Indicates if mailings based on this template use drop-ins (<code>true</code>) or not (<code>false</code>).*/
    private volatile boolean mUseDropIns;
    /** If drop-ins are used, this forms the opening tag for all drop-ins, otherwise may be null. */
    private volatile String mDropInOpeningTag;
    /** If drop-ins are used, this forms the closing tag for all drop-ins, otherwise may be null. */
    private volatile String mDropInClosingTag;
    /** The character set assumed for the HTML page. */
    private volatile String mCharset;
    /** Auto-inlines CSS if set to true. Inlining means that values are written to the style= attribute of an HTML block
     * instead of forming a CSS block at the top of the HTML. */
    private volatile boolean mAutoCSSInlining;
    /** Whether code protection is enabled for this design. */
    private volatile boolean mCodeProtectionEnabled;
    /** Which fonts should be used in the mailing. */
    private volatile FontList mWebFonts;

    /** Instance lock for the design stationery. */
    private transient volatile ReentrantReadWriteLock mAccessLock = new ReentrantReadWriteLock();

    /** Version ID for serialization. */
    private static final long serialVersionUID = 8402717577134168628L;

    /** Session key. */
    public static final String SESSION_KEY = DesignStationery.class.toString();

    /** Marker comments for the start and end of editable blocks. */
    public static final String BLOCK_START_COMMENT_PREFIX = "<!--block-start:";
    /**
     * {0} is a MessageFormat argument: index 3 gives <!--block-start:3-->, and likewise for
     * BLOCK_END_COMMENT.
     */
    public static final String BLOCK_START_COMMENT = BLOCK_START_COMMENT_PREFIX + "{0}-->";
    public static final String BLOCK_START_TAG_WITH_INCOMPLETE_DIV = BLOCK_START_COMMENT + "<div";
    public static final String BLOCK_START_COMMENT_NO_INDEX = "<!--block-start-->";
    public static final String BLOCK_END_COMMENT_PREFIX = "<!--block-end:";
    public static final String BLOCK_END_COMMENT = BLOCK_END_COMMENT_PREFIX + "{0}-->";
    /**
     * The end marker follows the block's closing div; removeEditableBlockMarkersFromHtml depends
     * on this order.
     */
    public static final String BLOCK_END_TAG = "</div>" + BLOCK_END_COMMENT;
    public static final String BLOCK_END_COMMENT_NO_INDEX = "<!--block-end-->";
    public static final String BLOCK_END_TAG_NO_INDEX = "</div>" + BLOCK_END_COMMENT_NO_INDEX;
    /**
     * These match any numbered marker, whereas the constants above need MessageFormat to fill in
     * the index.
     */
    public static final Pattern BLOCK_START_TAG_WITH_INCOMPLETE_DIV_PATTERN = Pattern.compile(BLOCK_START_COMMENT_PREFIX + "\\d+-->" + "<div");
    public static final Pattern BLOCK_END_TAG_PATTERN = Pattern.compile("</div>" + BLOCK_END_COMMENT_PREFIX + "\\d+-->");
    private static final String DEFAULT_LOGO_FILENAME = "defaultLogo.png";

    /**
     * Width in px the default logo is assumed to have. resolveLogo subtracts it from the
     * surrounding max-width before adding the custom logo's width.
     */
    private static final int DEFAULT_LOGO_WIDTH = 120;

    /**
     * Creates an object instance with the given values.
     * @param pName       "Design Template" name
     * @param pHTMLPage   HTML payload
     * @param pWebFonts   Which fonts should be used in the mailing.
     * @param pHasLogo    Signals whether the template <B>design</B> should contain a logo (<code>true</code>) or not (<code>false</code>).
     * @param pUseDropIns Signals whether HTML should contain <B>drop-ins</B>.
     * @param pDropInOpeningTag If drop-ins are used, this forms the opening tag for all drop-ins, otherwise may be null;
     * @param pDropInClosingTag If drop-ins are used, this forms the closing tag for all drop-ins, otherwise may be null;
     * @param pCharset    Character set used for the HTML email.
     * @param pAutoCSSInlining Auto-inlines CSS if set to true.
     */
    public DesignStationery(String pName, HTMLPage pHTMLPage, FontList pWebFonts, boolean pHasLogo, boolean pUseDropIns, String pDropInOpeningTag, String pDropInClosingTag, String pCharset, boolean pAutoCSSInlining) {
        // mCodeProtectionEnabled is not a parameter and starts as false.
        mName = pName;
        mHTMLPage = pHTMLPage;
        mWebFonts = pWebFonts;
        mHasLogo = pHasLogo;
        mUseDropIns = pUseDropIns;
        mDropInOpeningTag = pDropInOpeningTag;
        mDropInClosingTag = pDropInClosingTag;
        mCharset = pCharset;
        mAutoCSSInlining = pAutoCSSInlining;
    }

    /**
     * Special readObject() method that handles deserialization by populating the transient members that have been set to null.
     */
    private void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException {
        // defaultReadObject leaves the transient lock null; without this, getAccessLock would
        // return null after deserialization.
        pIn.defaultReadObject();

        // initialize transient members now
        mAccessLock = new ReentrantReadWriteLock();

        // For all stationeries created before introduction of drop-ins, choose the former default value
        if (mCharset == null) {
            // A null charset marks a stream written before these fields existed. Since mCharset is
            // assigned here, these defaults are applied only to such objects.
            mUseDropIns = true;
            mDropInOpeningTag = "{{";
            mDropInClosingTag = "}}";
            mCharset = "ISO-8859-1";
        }
    }

    public ReentrantReadWriteLock getAccessLock() {
        return mAccessLock;
    }

    /**
     * If this design has a logo and a custom logo exists, replaces the default logo referenced in the HTML
     * by the custom logo under a new CID and adjusts the max-width and width of the logo to the custom logo's width.
     */
    public void resolveLogo(CacheScope pScope) throws IOException, InternalServerException {
        // Only look at Template HTML if it says that it has a logo.
        if (!mHasLogo) {
            return;
        }

        // The custom logo is looked up before the write lock is taken. The page is left unchanged
        // when there is no custom logo or the page has no default logo.
        final HTMLBinary image = CustomDesignUtil.getCustomLogoBinary(pScope);

        // No custom logo: keep the default logo
        if (image == null) {
            return;
        }

        // Write-lock the Template
        try (Sync.Lock ignored = Sync.getWriteLock(this)) {

            // Now: find the default logo CID, find the width of the custom logo and update the HTML.
            final String newCID;

            // Acquire new CID:
            newCID = HTMLBinaryUtil.generateCID();

            String defaultCID = null;

            // The first binary whose file name is defaultLogo.png counts as the default logo; any
            // later binary with that name is not touched.
            for (String t : mHTMLPage.getBinaryCIDs()) {
                if (DEFAULT_LOGO_FILENAME.equals(mHTMLPage.getBinary(t).getFilenameWithoutPath())) {
                    // Save CID of the default logo
                    defaultCID = t;
                    break;
                }
            }

            // No default logo in the page: nothing to replace.
            if (defaultCID == null) {
                return;
            }

            // Replace the reference to the default logo with the new CID
            StringBuilder html = new StringBuilder(mHTMLPage.getmHTMLCode());
            // Only the first occurrence of the default CID in the HTML is replaced. cidPos also
            // anchors the searches below: max-width is searched backwards from it, width="
            // forwards.
            int cidPos = html.indexOf(defaultCID);
            html.replace(cidPos, cidPos + defaultCID.length(), newCID);

            int width;
            try (ByteArrayInputStream bais = new ByteArrayInputStream(image.getmData())) {
                // Width in pixels of the custom image, used for both the width attribute and the
                // max-width adjustment.
                BufferedImage customLogo = ImageIO.read(bais);
                if (customLogo == null) {
                    return;
                }
                width = customLogo.getWidth();
            }

            // Update max-width
            String key;
            int keyIdx;
            int valueIdx;
            int endIdx;

            key = "max-width:";

            // The nearest max-width: before the logo reference is taken. The text up to the next
            // px is trimmed and parsed as an integer, so it must be a plain whole number.
            keyIdx = html.lastIndexOf(key, cidPos);

            valueIdx = keyIdx + key.length();

            // Example: max-width: 600px with a 200 px wide custom logo becomes 600 - 120 + 200 =
            // 680px.
            endIdx = html.indexOf("px", valueIdx);

            // New max-width: old max-width - default logo width + new logo width
            if (keyIdx != -1) {
                html.replace(valueIdx, endIdx, String.valueOf(Integer.parseInt(html.substring(valueIdx, endIdx).trim()) - DEFAULT_LOGO_WIDTH + width));
            }

            key = "width=\"";

            // The first width=" after the logo reference gets the bare pixel value without a unit,
            // e.g. width="200".
            keyIdx = html.indexOf(key, cidPos);

            // Get position of the width attribute value
            valueIdx = keyIdx + key.length();

            // Update the width
            html.replace(valueIdx, html.indexOf("\"", valueIdx), String.valueOf(width));

            // Insert new logo image
            mHTMLPage.setBinary(newCID, image);

            // Assign new HTML
            mHTMLPage.setmHTMLCode(html.toString());
        }
    }

    /**
     * Getter for the HTML page of this design.
     * @return HTML page
     */
    public HTMLPage getmHTMLPage() {
        return mHTMLPage;
    }

    /**
     * Name of the mailing template design.
     * @return design template name (String)
     */
    public String getmName() {
        return mName;
    }

    /**
     * Names this template.
     * @param pName Template name
     */
    public void setmName(String pName) {
        // Write-lock the Template
        try (Sync.Lock ignored = Sync.getWriteLock(this)) {
            mName = pName;
        }
    }

    /** Getter to indicate whether the template contains a logo. */
    public boolean ismHasLogo() {
        return mHasLogo;
    }

    /**
     * Indicates if mailings based on this template use drop-ins (<code>true</code>) or not (<code>false</code>).
     * @return <code>true</code> if drop-ins are used by mailings for this template; <code>false</code> otherwise.
     */
    public boolean ismUseDropIns() {
        return mUseDropIns;
    }

    /**
     * Specifies if this template should use drop-ins or not.
     * @param pUseDropIns <code>true</code> if drop-ins are used; <code>false</code> otherwise.
     */
    public void setmUseDropIns(boolean pUseDropIns) {
        try (Sync.Lock ignored = Sync.getWriteLock(this)) {
            mUseDropIns = pUseDropIns;
        }
    }

    /**
     * May be null.
     * @return Opening drop-in tag
     */
    public String getmDropInOpeningTag() {
        return mDropInOpeningTag;
    }

    /** Not applicable if drop-ins are unused. */
    public void setmDropInOpeningTag(String pDropInOpeningTag) {
        // Write-lock the Template
        try (Sync.Lock ignored = Sync.getWriteLock(this)) {
            mDropInOpeningTag = pDropInOpeningTag;
        }
    }

    /**
     * May be null.
     * @return Closing drop-in tag
     */
    public String getmDropInClosingTag() {
        return mDropInClosingTag;
    }

    /** Not applicable if drop-ins are unused. */
    public void setmDropInClosingTag(String pDropInClosingTag) {
        // Write-lock the Template
        try (Sync.Lock ignored = Sync.getWriteLock(this)) {
            mDropInClosingTag = pDropInClosingTag;
        }
    }

    /**
     * Character set used for the HTML email.
     * @return Character set name
     */
    public String getmCharset() {
        return mCharset;
    }

    /**
     * Sets Character set used for the HTML message.
     * @param pCharset Character set name
     */
    public void setmCharset(String pCharset) {
        // Write-lock the Template
        try (Sync.Lock ignored = Sync.getWriteLock(this)) {
            mCharset = pCharset;
        }
    }

    /**
     * Auto-inlines CSS if set to true. Inlining means that values are written to the style= attribute of an HTML block
     * instead of forming a CSS block at the top of the HTML.
     * @return true if CSS is auto-inlined for this template
     */
    public boolean ismAutoCSSInlining() {
        return mAutoCSSInlining;
    }

    public void setmAutoCSSInlining(boolean pAutoCSSInlining) {
        // Write-lock the Template
        try (Sync.Lock ignored = Sync.getWriteLock(this)) {
            mAutoCSSInlining = pAutoCSSInlining;
        }
    }

    public boolean isCodeProtectionEnabled() {
        return mCodeProtectionEnabled;
    }

    /**
     * Enables or disables code protection for this design.
     * @param pCodeProtectionEnabled <code>true</code> to enable code protection; <code>false</code> otherwise.
     */
    public void setCodeProtectionEnabled(boolean pCodeProtectionEnabled) {
        // Write-lock the Template
        try (Sync.Lock ignored = Sync.getWriteLock(this)) {
            mCodeProtectionEnabled = pCodeProtectionEnabled;
        }
    }

    /** Get the web fonts that are used in this mailing. */
    public FontList getmWebFonts() {
        return mWebFonts;
    }

    /**
     * Set which web fonts should be used in this mailing.
     * @param pWebFonts Which fonts should be used for sections of text?
     */
    public void setmWebFonts(FontList pWebFonts) {
        mWebFonts = pWebFonts;
    }

    /**
     * Add a string "in progress" describing a log message for this object.
     *
     * @param pMessageSoFar The string so far.
     * @return The provided string with some message for this object appended.
     */
    @Override
    public StringBuilder appendLogMessagePart(StringBuilder pMessageSoFar) {
        return pMessageSoFar.append("Design Template '").append(mName).append('\'');
    }

    /**
     * Removes custom widget attributes.
     * @param pDesignHtml HTML from which custom widget attributes need to be removed.
     */
    public static void removeCustomWidgetAttributesFromHtml(StringBuilder pDesignHtml) {
        // Only the exact attribute with a leading space and value "1" is removed; other values of
        // the same attribute stay in the HTML.
        Util.replaceStringBuilder(pDesignHtml, " data-templateblock-cloneable=\"1\"", "");
        Util.replaceStringBuilder(pDesignHtml, " data-templateblock-deletable=\"1\"", "");
        Util.replaceStringBuilder(pDesignHtml, " data-widget-cloneable=\"1\"", "");
        Util.replaceStringBuilder(pDesignHtml, " data-widget-deletable=\"1\"", "");
        Util.replaceStringBuilder(pDesignHtml, " data-widget-image-replaceable=\"1\"", "");
        Util.replaceStringBuilder(pDesignHtml, " data-widget-text-editable=\"1\"", "");
        Util.replaceStringBuilder(pDesignHtml, " data-widget-url-editable=\"1\"", "");
        Util.replaceStringBuilder(pDesignHtml, " data-widget-condition-editable=\"1\"", "");
        // data-widget-id is removed through the data-attribute helper rather than by an exact
        // string.
        ContentTransformationUtil.removeDataAttribute(pDesignHtml, "data-widget-id");
    }

    /**
     * Removes editable block markers in HTML code (<!--block-start:1-->, <!--block-end:1-->, etc.)
     *
     * @param pTemplateHtml HTML from which block markers need to be removed.
     * @param pMultiColumn if true, numbered block markers are replaced by MSO conditional table wrappers instead.
     */
    public static void removeEditableBlockMarkersFromHtml(@NotNull StringBuilder pTemplateHtml, boolean pMultiColumn) {
        if (pMultiColumn) {
            int startPosition;
            int endPosition;
            String startCommentWithIndex;
            String endCommentWithIndex;
            // Indices are looked up from 1 upward, and the method returns at the first index with
            // no start marker, so blocks must be numbered without gaps; markers numbered after a
            // gap stay in the HTML. Returning here also means the plain marker removal at the end
            // never runs in multi-column mode.
            for (int i = 1; ; i++) {
                startCommentWithIndex = MessageFormat.format(BLOCK_START_COMMENT, i);
                startPosition = pTemplateHtml.indexOf(startCommentWithIndex);
                if (startPosition == -1) {
                    return;
                }
                endCommentWithIndex = MessageFormat.format(BLOCK_END_COMMENT, i);
                endPosition = pTemplateHtml.indexOf(endCommentWithIndex, startPosition);
                // Only a block with both markers is rewritten; if the end marker is missing, the
                // block is left as is and the loop moves on to the next index. The edits below run
                // from the highest offset to the lowest: end marker, then before the closing div,
                // then after the opening div's '>', then the start marker. Each earlier position
                // therefore stays valid. The insert at endPosition - 6 relies on "</div>" (6
                // characters) directly preceding the end marker.
                if (endPosition > -1) {
                    // Style attribute of the first div after the block-start marker, if any
                    String insideDivCode = null;
                    int closeBracketMessages = -1;
                    // Only the first div after the start marker is examined; its style value is
                    // carried over to the MSO table cell.
                    int msoCellDiv = pTemplateHtml.indexOf("<div", startPosition);
                    if (msoCellDiv > startPosition) {
                        closeBracketMessages = pTemplateHtml.indexOf(">", msoCellDiv);
                        if (closeBracketMessages > msoCellDiv) {
                            int msoDivStyle = pTemplateHtml.indexOf("style=\"", msoCellDiv);
                            if (msoDivStyle > msoCellDiv && msoDivStyle < closeBracketMessages) {
                                // 7 is the length of style=", so the value starts right after the
                                // opening quote. The style only counts if its closing quote lies
                                // inside the same tag.
                                int msoDivStyleEnd = pTemplateHtml.indexOf("\"", msoDivStyle + 7);
                                if (msoDivStyleEnd > msoDivStyle && msoDivStyleEnd < closeBracketMessages) {
                                    insideDivCode = pTemplateHtml.substring(msoDivStyle + 7, msoDivStyleEnd);
                                }
                            }
                        }
                    }

                    // Drop overflow:auto from the div style
                    if (insideDivCode != null) {
                        // Both the terminated and the unterminated form are dropped, e.g.
                        // "overflow:auto; padding:0" becomes "padding:0".
                        insideDivCode = insideDivCode.replace("overflow:auto;", "").replace("overflow:auto", "").trim();
                    }

                    // No div style code? Okay
                    if (insideDivCode == null) {
                        insideDivCode = "";
                    }
                    // There's at least some content
                    else if (!insideDivCode.isEmpty()) {
                        // Only a non-empty style becomes an attribute of the MSO td; an empty one
                        // adds nothing.
                        insideDivCode = " style=\"" + insideDivCode + "\"";
                    }

                    // Replace block-end marker
                    pTemplateHtml.replace(endPosition, endPosition + endCommentWithIndex.length(), "<!--<![endif]--><!--[if gte mso 12]></td></tr></table><![endif]-->");
                    // Open the non-MSO conditional just before the closing div of the block:
                    pTemplateHtml.insert(endPosition - 6, "<!--[if lt mso 12]><!-- -->");
                    // Close the non-MSO conditional after the opening div tag of the block:
                    pTemplateHtml.insert(closeBracketMessages + 1, "<!--<![endif]-->");
                    // Replace block-start marker
                    pTemplateHtml.replace(startPosition, startPosition + startCommentWithIndex.length(), "<!--[if gte mso 12]><table border='0' cellpadding='0' cellspacing='0' style='color:inherit; font-size:inherit; width:100%;'><tr><td" + insideDivCode + "><![endif]--><!--[if lt mso 12]><!-- -->");
                }
            }
        }
        // Not multi-column: just remove the numbered block markers
        String noSplush = pTemplateHtml.toString().replaceAll(MessageFormat.format(BLOCK_START_COMMENT, "\\d+"), "").replaceAll(MessageFormat.format(BLOCK_END_COMMENT, "\\d+"), "");
        // Clear and set back the result
        pTemplateHtml.setLength(0);
        // Reached only when pMultiColumn is false. The marker templates formatted with \d+ become
        // regexes matching any numbered marker, e.g. <!--block-start:12-->. The unnumbered
        // <!--block-start--> form is not matched and stays.
        pTemplateHtml.append(noSplush);
    }

    /**
     * Checks the lock order against the currently locked objects and logs warnings for possible deadlocks.
     * @param pLockedObjectList       the currently locked objects
     * @param pTryCurrentlyLockedObj whether currently we're trying to lock a given object
     */
    public void detectPossibleDeadlock(Sync.LockedObjectList pLockedObjectList, boolean pTryCurrentlyLockedObj) {
        // The non-short-circuit & runs both checks, so both kinds of warning get logged. The
        // assert only fails when assertions are enabled.
        boolean noWarnings = Sync.checkNoLowerLevelLockWarnings("DesignStationery", pLockedObjectList, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger)
                & Sync.checkNoSameLevelLockWarnings(pLockedObjectList, DesignStationery.class,
                                               TemplateCache.MULTI_TEMPLATE_LOCK, LUIMain.sLogger);
        assert noWarnings;
    }

    /** Classes whose locks rank below this class's lock. */
    public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES = Util.asHashSet(new Class[]{Template.class});

    static {
        // Lock ranks are transitive: every class below Template is below this class too. This
        // block must stay after the field declaration it fills.
        LOWER_LEVEL_LOCK_CLASSES.addAll(Template.LOWER_LEVEL_LOCK_CLASSES);
    }

}
