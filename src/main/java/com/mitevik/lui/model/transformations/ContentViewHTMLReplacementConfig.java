/*
 * Carries the HTML-specific settings for rendering stored content as a viewable page, on top of
 * the general settings held by ContentViewReplacementConfig. These are the servlet response, the
 * HTML page, the drop-in binaries and their source, the edit mode, several display flags, the web
 * fonts and a landing-page supplier. Most values are fixed at construction; only the drop-in
 * binaries and the web fonts can be replaced later through setters. Buffering and the buffer key
 * are inherited unchanged, so none of these extra settings affect which cached result
 * CodeTransformerChain reuses.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContentEditMode;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.report.model.ClickRates;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.util.Hashtable;
import java.util.Vector;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentViewHTMLReplacementConfig extends ContentViewReplacementConfig {
    
    private final HttpServletResponse mResponse;
    /**
     * Not final, so setmDropInBinaries can replace the whole map after construction; steps read
     * whichever map is current when they run.
     */
    private Hashtable<String, HTMLBinary> mDropInBinaries;
    private HTMLPage mHTMLPage;
    private final HTMLPageServlet.BinarySource mBinarySource;
    private final boolean mUntrackedLinksMarkedUp;
    private final HTMLContentEditMode mEditMode;
    private final boolean mCopySystemTemplate;
    private final boolean mWithBBLineHighlighting;
    
    /**
     * Not final, like mDropInBinaries, because setmWebFonts may replace it after construction.
     */
    private FontList mWebFonts;
    
    /**
     * Held as a supplier, so nothing is obtained when the config is built; the landing pages come
     * only when a caller invokes get().
     */
    private Supplier<LandingPages> mLandingPagesSupplier;

    public ContentViewHTMLReplacementConfig(boolean useDropIns, String openingTag,
        String closingTag, boolean withTemplatePlaceholderHighlighting,
        HttpServletRequest request, HttpServletResponse response,
        WorkflowStep workflowStep, TemplatePlaceholderValues values, HTMLPageServlet.BinarySource binarySource,
        TemplateSource templateSource, boolean isSystemTemplate, boolean altText,
        Vector<ZLinkInfo> trackedLinks, TemplateSource.EmptyValueHandlingType emptyValueHandling,
        ClickRates clickRates, boolean withLinkHighlighting, boolean untrackedLinksMarkedUp, 
        TrackedLinkLocationType linkLocation,
        HTMLPage html, Hashtable<String, HTMLBinary> dropInBinaries, MailJob distribution, String charset,
        ContentBaseForm contentForm, HTMLContentEditMode editMode, boolean copySystemTemplate,
        boolean withBBLineHighlighting, FontList fonts, Supplier<LandingPages> landingPagesSupplier) {
        // The base constructor takes linkLocation before trackedLinks, the reverse of this
        // constructor's order. It also calls request.getContextPath() and reads the session bundle
        // right away, so request must not be null.
        super(useDropIns, openingTag, closingTag, withTemplatePlaceholderHighlighting, request,
            workflowStep, values, templateSource, isSystemTemplate, altText, emptyValueHandling, 
            linkLocation, trackedLinks, clickRates, withLinkHighlighting, distribution, charset,
            contentForm);
        
        mUntrackedLinksMarkedUp = untrackedLinksMarkedUp;
        mResponse = response;
        mHTMLPage = html;
        mDropInBinaries = dropInBinaries;
        mBinarySource = binarySource;
        mEditMode = editMode;
        mCopySystemTemplate = copySystemTemplate;
        mWithBBLineHighlighting = withBBLineHighlighting;
        mWebFonts = fonts;
        mLandingPagesSupplier = landingPagesSupplier;
    }

    public HttpServletResponse getmResponse() {
        return mResponse;
    }

    public HTMLPage getHTMLPage() {
        return mHTMLPage;
    }

    public Hashtable<String, HTMLBinary> getmDropInBinaries() {
        return mDropInBinaries;
    }
    
    /**
     * Swaps the map reference itself and leaves the previous map untouched; a reused config sees
     * the new map on its next transformation.
     */
    public void setmDropInBinaries(Hashtable<String, HTMLBinary> value) {
        mDropInBinaries = value;
    }

    public HTMLPageServlet.BinarySource getmBinarySource() {
        return mBinarySource;
    }

    public boolean ismUntrackedLinksMarkedUp() {
        return mUntrackedLinksMarkedUp;
    }
    
    public HTMLContentEditMode getmEditMode() {
        return mEditMode;
    }
    
    public boolean ismCopySystemTemplate() {
        return mCopySystemTemplate;
    }

    public boolean ismWithBBLineHighlighting() {
        return mWithBBLineHighlighting;
    }

    public FontList getmWebFonts() {
        return mWebFonts;
    }

    public void setmWebFonts(FontList webFonts) {
        mWebFonts = webFonts;
    }

    public Supplier<LandingPages> getmLandingPagesSupplier() {
        return mLandingPagesSupplier;
    }
}
