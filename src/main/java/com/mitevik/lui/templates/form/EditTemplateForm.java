/*
 * Backs a template editor as a Struts form. It holds a cloned TemplateSource and the template
 * settings (content type, alt-text flag, placeholder delimiters, drop-in use, charset), and
 * renders them through a plain-text and an HTML transformer chain, both for highlighted editing
 * views and for previews. Setters mark the form changed only when the value really differs. The
 * content setters also clear their chain's buffers so the next render is recomputed.
 * parsePlaceholdersAndCheckCompleteness reads that dirty state, scans the source for placeholders
 * and stores the completeness result. The _Page HTML accessors convert between the stored HTML and
 * the editor's form of it, adding binary file names to CIDs on read and stripping them on write.
 */
package com.mitevik.lui.templates.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.form.ModelFormBase;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.HTMLContentEditMode;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.transformations.ContentViewHTMLReplacementConfig;
import com.mitevik.lui.model.transformations.ContentViewReplacementConfig;
import com.mitevik.lui.model.transformations.HTMLTemplateTransformerChain;
import com.mitevik.lui.model.transformations.PlainTextTemplateTransformerChain;
import com.mitevik.lui.model.transformations.TransformationErrorsContainer;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.templates.model.it028.TemplateContentType;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderMultiValue;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValueKey;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.awt.Color;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

/**
 * The view mode and the current user's font list are fixed at construction, while the template
 * source and placeholder values arrive later through setters; the rendering methods read whatever
 * is set at call time.
 */
public class EditTemplateForm extends ModelFormBase implements HighlightableHTMLPlaceholders, TemplatePlaceholderValues.ValuesForm
{
	public static final String NAME = "templateForm";

	private String mSubject;
	/**
	 * Starts as an empty source so the getters and the chains work before setmTemplateSource
	 * replaces it with a clone of the caller's object.
	 */
	private TemplateSource mTemplateSource = new TemplateSource();
	/**
	 * Kept in step with mSelectedPlaceholder by setmSelectedPlaceholder, so both are null together
	 * or the id matches the placeholder.
	 */
	private String mIdOfSelectedPlaceholder;
	private TemplatePlaceholder mSelectedPlaceholder;
	private TemplatePlaceholderValues mPlaceholderValues;
	private ViewMode mViewMode;

	/**
	 * Form-level dirty flag; ismChanged also consults the template source's own flag, so either
	 * one marks the form as changed.
	 */
	private boolean mChanged;
	private boolean mComplete;
	/**
	 * Both chains get their input through lambdas that read mTemplateSource when a transform runs,
	 * so replacing the source needs no new chain, only a cleared buffer.
	 */
	private PlainTextTemplateTransformerChain mPlainTextTransformerChain;
	private HTMLTemplateTransformerChain mHTMLTransformerChain;
	private boolean mShowHTMLTab;
	private boolean mShowPreviewPane;

	/**
	 * Built for the current user; setmTemplateSource merges the template's web fonts into it, and
	 * setmHTMLSource asks it which web fonts the new HTML uses.
	 */
	@NotNull
	private FontList mFontList;

	public EditTemplateForm(ViewMode aViewMode, User aCurrentUser)
	{
		mViewMode = aViewMode;
		// The lambda reads the field on each call, not the source present at construction time.
		mPlainTextTransformerChain = new PlainTextTemplateTransformerChain((aBuilder) -> mTemplateSource.getmPlainText());
		mHTMLTransformerChain = new HTMLTemplateTransformerChain((aBuilder) -> mTemplateSource == null ? null : mTemplateSource.getmHTMLSource());
		mFontList = FontList.get(aCurrentUser);
	}

	@Override
	public String getPlainTextWithHighlightedPlaceholder(HttpServletRequest aRequest, TemplateSource.EmptyValueHandlingType aEmptyValueHandling, boolean aForTextArea) throws InvalidUsageException, InternalServerException
	{
		// Compared with getViewablePlainContent, this passes true as the fourth argument, the
		// form's own placeholder values and the caller's empty-value handling.
		ContentViewReplacementConfig lConfig = new ContentViewReplacementConfig(
				mUseDropIns,
				mOpeningTag,
				mClosingTag,
				true,
				aRequest,
				ContentViewReplacementConfig.WorkflowStep.TEMPLATE_DEFINITION,
				mPlaceholderValues,
				mTemplateSource,
				false,
				false,
				aEmptyValueHandling,
				null,
				null,
				null,
				false,
				null,
				mTemplateCharset,
				null);

		// A new errors container is created per call and is not kept afterwards; only the
		// transformed text is returned.
		return mPlainTextTransformerChain.transform(lConfig, new TransformationErrorsContainer(), false);
	}

	@Override
	public String getHTMLCodeWithHighlightedPlaceholder(HttpServletRequest aRequest, HttpServletResponse aResponse, TemplateSource.EmptyValueHandlingType aEmptyValueHandling) throws InvalidUsageException, InternalServerException
	{
		// The HTML config fixes the binary source to TEMPLATE_HTML_BODY and passes the page and
		// web fonts only when a template source exists.
		ContentViewHTMLReplacementConfig lConfig = new ContentViewHTMLReplacementConfig(
				mUseDropIns,
				mOpeningTag,
				mClosingTag,
				true,
				aRequest,
				aResponse,
				ContentViewReplacementConfig.WorkflowStep.TEMPLATE_DEFINITION,
				mPlaceholderValues,
				HTMLPageServlet.BinarySource.TEMPLATE_HTML_BODY,
				mTemplateSource,
				false,
				false,
				null,
				TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE,
				null,
				false,
				false,
				null,
				mTemplateSource != null && mTemplateSource.getmHTMLPage() != null ? mTemplateSource.getmHTMLPage() : null,
				null,
				null,
				mTemplateCharset,
				null,
				HTMLContentEditMode.TEMPLATE,
				false,
				true,
				(mTemplateSource != null) ? mTemplateSource.getmWebFonts() : null,
				null);

		String lHTMLCodeWithHighlightedPlaceholders = mHTMLTransformerChain.transform(lConfig, new TransformationErrorsContainer(), false);

		// The transform fills the config with the binaries of replaced drop-ins; storing them on
		// the source keeps them after this config is gone.
		mTemplateSource.setmHTMLBinariesForReplacedDropIns(lConfig.getmDropInBinaries());

		return lHTMLCodeWithHighlightedPlaceholders;
	}

	public String getViewablePlainContent(HttpServletRequest aRequest, TemplatePlaceholderValues aPlaceholderValues) throws InvalidUsageException, InternalServerException
	{
		ContentViewReplacementConfig lConfig = new ContentViewReplacementConfig(
				mUseDropIns,
				mOpeningTag,
				mClosingTag,
				false,
				aRequest,
				ContentViewReplacementConfig.WorkflowStep.TEMPLATE_DEFINITION,
				aPlaceholderValues,
				mTemplateSource,
				false,
				false,
				null,
				null,
				null,
				null,
				false,
				null,
				mTemplateCharset,
				null);

		// The transform uses the caller's placeholder values, not mPlaceholderValues, so previews
		// can show values other than those being edited.
		String lTransformedPlainText = mPlainTextTransformerChain.transform(lConfig, new TransformationErrorsContainer(), false);

		// add forwarding of mouse events to top window
		lTransformedPlainText = new StringBuilder().append(lTransformedPlainText).append("<script type='text/javascript'>")
				.append("top.initForwardOfMouseEventsToTop(window);")
				.append("</script>").toString();

		return lTransformedPlainText;
	}

	public String getViewableHTMLContent(HttpServletRequest aRequest, HttpServletResponse aResponse, TemplatePlaceholderValues aPlaceholderValues, HTMLPageServlet.BinarySource aBinarySourceType) throws InvalidUsageException, InternalServerException
	{
		ContentViewHTMLReplacementConfig lConfig = new ContentViewHTMLReplacementConfig(
				mUseDropIns,
				mOpeningTag,
				mClosingTag,
				false,
				aRequest,
				aResponse,
				ContentViewReplacementConfig.WorkflowStep.TEMPLATE_DEFINITION,
				aPlaceholderValues,
				aBinarySourceType,
				mTemplateSource,
				false,
				false,
				null,
				TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE,
				null,
				false,
				false,
				null,
				mTemplateSource != null && mTemplateSource.getmHTMLPage() != null ? mTemplateSource.getmHTMLPage() : null,
				null,
				null,
				mTemplateCharset,
				null,
				HTMLContentEditMode.TEMPLATE,
				false,
				true,
				(mTemplateSource != null) ? mTemplateSource.getmWebFonts() : null,
				null);

		// Wrapped in a StringBuilder so the script block can be appended without further string
		// copies.
		StringBuilder lTransformedHTML = new StringBuilder(mHTMLTransformerChain.transform(lConfig, new TransformationErrorsContainer(), false));


		if (mTemplateSource != null)
		{
			// Same storing of drop-in binaries as in getHTMLCodeWithHighlightedPlaceholder, but
			// guarded against a null source.
			mTemplateSource.setmHTMLBinariesForReplacedDropIns(lConfig.getmDropInBinaries());
		}

		// add forwarding of mouse events to top window and open all links in a new window
		lTransformedHTML.append("<script type='text/javascript'>");

		lTransformedHTML.append("top.initForwardOfMouseEventsToTop(window);");

		// The script sits at the end of the output, so every anchor parsed before it exists when
		// the loop runs and gets target _blank.
		lTransformedHTML.append("let allATags = document.getElementsByTagName(\"a\"); for (let i = 0; i < allATags.length; i++) allATags[i].target = \"_blank\"");

		lTransformedHTML.append("</script>");

		return lTransformedHTML.toString();
	}

	public void parsePlaceholdersAndCheckCompleteness()
	{
        // Reparses only when the form or the source is dirty; otherwise mComplete keeps its last
        // value, and the dirty flags are not cleared here.
        if (ismChanged())
        {
            // The instance settings are passed to the static variant, which also writes the found
            // placeholder lists back into the source.
            setmComplete(parsePlaceholdersAndCheckCompleteness(getmTemplateSource(), mContentType, mHasAltText, mOpeningTag, mClosingTag));
        }
	}

	public void clearContentViewBuffers()
	{
		// After clearing, the next transform on either chain works from the current source instead
		// of buffered output.
		mPlainTextTransformerChain.clearBuffers();
		mHTMLTransformerChain.clearBuffers();
	}

	@Override
	public void reset(ActionMapping aMapping, HttpServletRequest aRequest)
	{
		// The superclass reset runs first, before the placeholder flags are cleared below.
		super.reset(aMapping, aRequest);

		// Only edit.do requests with a selected placeholder are affected, so other actions keep
		// the placeholder's flags as they are.
		if (aRequest.getServletPath().endsWith("edit.do") && getmSelectedPlaceholder() != null)
		{
            // unchecked checkboxes are not submitted, so clear the flags of the selected placeholder here
			if (aRequest.getParameter("mSelectedPlaceholder.mRequired") == null)
            {
                getmSelectedPlaceholder().setmRequired(false);
            }

            if (aRequest.getParameter("mSelectedPlaceholder.mPlaceholderHighlightingDisabled") == null)
			{
				getmSelectedPlaceholder().setmPlaceholderHighlightingDisabled(false);
			}
		}
	}

	public String getmSubject()
	{
		return mSubject;
	}

	public void setmSubject(String aSubject)
	{
		// The equality check keeps a resubmitted, unchanged subject from marking the form dirty;
		// null equals null here.
		if (!Util.areObjectsEqual(mSubject, aSubject))
		{
			mSubject = aSubject;
			mChanged = true;
		}
	}

	public TemplateSource getmTemplateSource()
    {
        return mTemplateSource;
    }

	public void setmTemplateSource(TemplateSource aTemplateSource)
    {
		// The form works on its own clone, so edits go to that object and not to the one passed
		// in.
		mTemplateSource = aTemplateSource.clone();
		// Web fonts the template already uses are added to the font list if missing.
		mFontList.addAllNotPresent(mTemplateSource.getmWebFonts());
    }

	public String getmIdOfSelectedPlaceholder()
	{
		return mIdOfSelectedPlaceholder;
	}

	public TemplatePlaceholder getmSelectedPlaceholder()
	{
		return mSelectedPlaceholder;
	}

	public void setmSelectedPlaceholder(TemplatePlaceholder aSelectedPlaceholder)
	{
		// The id is taken from the placeholder so both fields always describe the same selection.
		mIdOfSelectedPlaceholder = aSelectedPlaceholder != null ? aSelectedPlaceholder.getmID() : null;
		mSelectedPlaceholder = aSelectedPlaceholder;
	}

	@Override
	public TemplatePlaceholderValues getmPlaceholderValues()
	{
		return mPlaceholderValues;
	}

	@Override
	public void setmPlaceholderValues(TemplatePlaceholderValues aValues)
	{
		mPlaceholderValues = aValues;
	}

	public ViewMode getmViewMode()
	{
		return mViewMode;
	}

	public void setmViewMode(ViewMode aViewMode)
	{
		mViewMode = aViewMode;
	}

	public boolean ismShowHTMLTab()
	{
		return mShowHTMLTab;
	}

	public void setmShowHTMLTab(boolean aFlag)
	{
		mShowHTMLTab = aFlag;
	}

	public boolean ismShowPreviewPane()
	{
		return mShowPreviewPane;
	}

	public void setmShowPreviewPane(boolean aFlag)
	{
		mShowPreviewPane = aFlag;
	}

	public boolean ismChanged()
	{
		return mChanged || mTemplateSource.ismChanged();
	}

	public void setmChanged(boolean mChanged)
    {
        // The flag is also pushed to the source, because ismChanged ORs both; setting false here
        // clears the whole dirty state.
        this.mChanged = mChanged;

        if (mTemplateSource != null)
        {
            mTemplateSource.setmChanged(mChanged);
        }
    }

	public boolean ismComplete()
	{
		return mComplete;
	}

	public void setmComplete(boolean aComplete)
    {
        mComplete = aComplete;
    }

	public String getmHTMLSource()
	{
		return mTemplateSource.getmHTMLSource();
	}

	public void setmHTMLSource(String aHTMLSource)
	{
		// Nothing happens, not even a buffer clear, when the HTML is unchanged.
		if (!Util.areObjectsEqual(mTemplateSource.getmHTMLSource(), aHTMLSource))
		{
			mTemplateSource.setmHTMLSource(aHTMLSource);
			// Drops buffered HTML output so the next render uses the new source.
			mHTMLTransformerChain.clearBuffers();
			// The source's web fonts are recomputed from the new HTML through the user's font
			// list.
			mTemplateSource.setmWebFonts(mFontList.getWebFontsInUse(aHTMLSource));
			mChanged = true;
		}
	}

	// NOTE: Append the file name of the referenced binary to each CID
	public String getmHTMLSource_Page()
	{
		// Stays null until a CID matches; when nothing matches, the source is copied unchanged
		// further down.
		StringBuilder lResult = null;

		String lHTMLSource = getmHTMLSource();

		// The offset 4 below skips the "cid:" prefix. With a binary named "a&b.png",
		// "cid:L-Softx1" becomes "cid:L-Softx1?&amp;name=a%26b.png&amp;". The name must not
		// contain a raw '&', because setmHTMLSource_Page ends the name at the first '&'.
		Matcher lMatcher = Pattern.compile("cid:L-Soft[a-z0-9]+").matcher(lHTMLSource);
		int lCopyStart = 0;
		while (lMatcher.find())
		{
			String lCID = lHTMLSource.substring(lMatcher.start() + 4, lMatcher.end());
			
			// A CID with no matching binary on the page is copied without a name suffix.
			HTMLBinary	lHtmlBinary = mTemplateSource.getmHTMLPage().getBinary(lCID);
			
			// '+' is escaped as %2B as well as '&' as %26, so the name survives as one parameter
			// value.
			String lFileName = lHtmlBinary != null ? lHtmlBinary.getmFilename().replace("&", "%26").replace("+", "%2B") : null;

			if (lResult == null)
			{
				lResult = new StringBuilder();
			}

			// Copies the text from the end of the previous match up to and including this CID, so
			// nothing between matches is lost.
			lResult.append(lHTMLSource, lCopyStart, lMatcher.end());

			if (lFileName != null)
			{
				lResult.append("?&amp;name=").append(lFileName).append("&amp;");
			}

			// The next copy starts right after this CID, after any suffix just added.
			lCopyStart = lMatcher.end();
		}

		if (lResult != null)
		{
			// Appends the tail after the last match.
			lResult.append(lHTMLSource, lCopyStart, lHTMLSource.length());
		}
		else
		{
			lResult = new StringBuilder(lHTMLSource);
		}

		// NOTE: convert user button tags to HTML/CSS/JS code snippets for the HTML code editor
		HTMLContent.convertButtonWidgetTags(lResult, true);

		return lResult.toString();
	}

	// NOTE: Remove the appended file names from the CIDs again
	public void setmHTMLSource_Page(String aHTMLSource)
	{
		// NOTE: remove any charset meta tag
		aHTMLSource = HTMLPage.removeCharsetMetaTag(aHTMLSource);

		StringBuilder lResult = null;
		// Only a CID followed by a complete "?&amp;name=...&amp;" suffix matches; a CID without
		// one, or whose name holds a raw '&', is left as it is.
		Matcher lMatcher = Pattern.compile("cid:L-Soft[a-z0-9]+\\?&amp;name=[^&]*&amp;").matcher(aHTMLSource);
		int lCopyStart = 0;
		while (lMatcher.find())
		{
			if (lResult == null)
			{
				lResult = new StringBuilder();
			}

			// The '?' always lies inside the match, so this scan stops before lMatcher.end(). The
			// copy ends before '?', keeping "cid:L-Softx1" and dropping "?&amp;name=...&amp;".
			int lCurr = lMatcher.start();
			while (aHTMLSource.charAt(lCurr) != '?')
			{
				lCurr++;
			}
			// Copies from the previous match end up to the '?', keeping the CID.
			lResult.append(aHTMLSource, lCopyStart, lCurr);
			// Skips the whole suffix, so the next copy starts after the closing "&amp;".
			lCopyStart = lMatcher.end();
		}

		if (lResult != null)
		{
			lResult.append(aHTMLSource, lCopyStart, aHTMLSource.length());
		}
		else
		{
			lResult = new StringBuilder(aHTMLSource);
		}

		// NOTE: convert back HTML/CSS/JS code snippets to user button tags
		HTMLContent.convertButtonWidgetTags(lResult, false);

		// Going through setmHTMLSource applies its equality check, buffer clearing, web-font
		// update and dirty flag.
		setmHTMLSource(lResult.toString());
	}

	public FontList getmFontList()
	{
		return mFontList;
	}

	public String getmPlainText()
	{
		return mTemplateSource.getmPlainText();
	}

	public void setmPlainText(String aPlainText)
	{
		if (!Util.areObjectsEqual(mTemplateSource.getmPlainText(), aPlainText))
		{
			mTemplateSource.setmPlainText(aPlainText);
			mPlainTextTransformerChain.clearBuffers();
			mChanged = true;
		}
	}

	@Override
	public Color getPlaceholderHighlightingColor()
	{
		// Reads the color held in the source's highlighting-color object.
		return mTemplateSource.getmHighlightingColor().mColor;
	}

	public String getmValueType_String()
	{
		// Null when no placeholder is selected; otherwise the enum's string form, which the
		// matching setter parses back.
		return mSelectedPlaceholder == null ? null : mSelectedPlaceholder.getmValueType().toString();
	}

	public void setmValueType_String(String aValueType_String)
	{
		// Expects a selected placeholder; the string is parsed with Util.safeValueOf into a
		// ValueType.
		mSelectedPlaceholder.setmValueType(Util.safeValueOf(TemplatePlaceholder.ValueType.class, aValueType_String));
	}

	public String getmPreviewAutoImage_String()
	{
		return mSelectedPlaceholder == null ? null : mSelectedPlaceholder.getmPreviewAutoImage().toString();
	}

	public void setmPreviewAutoImage_String(String aPreviewAutoImage_String)
	{
		mSelectedPlaceholder.setmPreviewAutoImage(Util.safeValueOf(TemplatePlaceholder.PreviewAutoImage.class, aPreviewAutoImage_String));
	}

	public String getmPreviewAutoText_String()
	{
		if (mSelectedPlaceholder == null)
		{
			return null;
		}

		// A placeholder may have no preview auto text; that case returns null instead of a string.
		TemplatePlaceholder.PreviewAutoText	lPreviewAutoText = mSelectedPlaceholder.getmPreviewAutoText();
		
		if (lPreviewAutoText == null)
		{
			return null;
		}

		return lPreviewAutoText.toString();
	}

	public void setmPreviewAutoText_String(String aPreviewAutoText_String)
	{
		mSelectedPlaceholder.setmPreviewAutoText(Util.safeValueOf(TemplatePlaceholder.PreviewAutoText.class, aPreviewAutoText_String));
	}

	public String getmPreviewUserDefinedText_Page()
	{
		return mSelectedPlaceholder == null ? null : mSelectedPlaceholder.getmPreviewUserDefinedText();
	}

	public void setmPreviewUserDefinedText_Page(String aPreviewUserDefinedText_Page)
	{
		mSelectedPlaceholder.setmPreviewUserDefinedText(aPreviewUserDefinedText_Page);
	}

	public int getmPreviewMultiCount_Page()
	{
		// Reports 0 when no placeholder is selected.
		return mSelectedPlaceholder == null ? 0 : mSelectedPlaceholder.getmPreviewMultiCount();
	}

	public void setmPreviewMultiCount_Page(int aPreviewMultiCount_Page)
	{
		// With no selected placeholder the submitted count is ignored.
		if (mSelectedPlaceholder != null)
		{
			mSelectedPlaceholder.setmPreviewMultiCount(aPreviewMultiCount_Page);
		}
	}

	public static boolean parsePlaceholdersAndCheckCompleteness(TemplateSource aTemplateSource, TemplateContentType aContentType, boolean aHasAltText, String aOpeningTag, String aClosingTag)
    {
        // find out used placeholders and verify they can be replaced if a value is needed for sure
        boolean result;
		// Filled with placeholder names by the replace calls below, which receive null as their
		// second argument.
		Vector<String> lPlaceholdersInHTML = new Vector<>();
		Vector<String> lPlaceholdersInPlainText = new Vector<>();
		try
		{
        	// Null and empty plain text count the same, as missing.
        	boolean lHasPlainText = aTemplateSource.getmPlainText() != null && !aTemplateSource.getmPlainText().isEmpty();

        	// HTML content is complete only with non-empty HTML and, when alt text is on,
        	// non-empty plain text. Example: HTML "x", alt text on, plain "" gives true & false =
        	// false, and the plain-text scan is skipped.
        	if (aContentType == TemplateContentType.HTML)
        	{
				result = aTemplateSource.getmHTMLSource() != null && !aTemplateSource.getmHTMLSource().isEmpty();
				if (result)
				{
					aTemplateSource.replacePlaceholdersForHTML(aTemplateSource.getmHTMLSource(), null, lPlaceholdersInHTML, TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE, aOpeningTag, aClosingTag, false, false);					
				}

				if (aHasAltText)
				{
					result &= lHasPlainText;

					if (lHasPlainText)
					{
						aTemplateSource.replacePlaceholdersForPlainText(new StringBuilder(aTemplateSource.getmPlainText()), null, lPlaceholdersInPlainText, TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE, aOpeningTag, aClosingTag, false, false);
					}
				}
			}
        	else
        	// Plain text message only one in use
			{
				// For plain-text content only the plain text decides, and the HTML is not scanned,
				// so its list stays empty.
				result = lHasPlainText;
				if (result)
				{
					aTemplateSource.replacePlaceholdersForPlainText(new StringBuilder(aTemplateSource.getmPlainText()), null, lPlaceholdersInPlainText, TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE, aOpeningTag, aClosingTag, false, false);
				}
			}
		}
		catch (TemplateSource.UnreplaceablePlaceholdersException e)
		{
			// Unreplaceable placeholders make the template incomplete; whatever the scan added to
			// the vectors before throwing is still stored below.
			result = false;
		}
		catch (TemplateSource.MissingPlaceholderValuesException e)
		{
			// Missing values are treated as impossible here and raised as an unchecked Error
			// rather than reported as incomplete.
			throw new Error("not supposed to happen here", e);
		}

		// Empty lists are stored as null, not as empty vectors.
		if (!lPlaceholdersInHTML.isEmpty())
		{
			aTemplateSource.setmPlaceholdersInHTML(lPlaceholdersInHTML);
		}
		else
		{
			aTemplateSource.setmPlaceholdersInHTML(null);
		}
		
		if (!lPlaceholdersInPlainText.isEmpty())
		{
			aTemplateSource.setmPlaceholdersInPlainText(lPlaceholdersInPlainText);
		}
		else
		{
			aTemplateSource.setmPlaceholdersInPlainText(null);
		}
		
		// Merges plain-text names into the HTML list without duplicates, HTML names first.
		// Example: HTML [a, b] and plain [b, c] give used placeholders [a, b, c].
		for (String lInPlainText : lPlaceholdersInPlainText)
		{
            if (!lPlaceholdersInHTML.contains(lInPlainText))
            {
            	lPlaceholdersInHTML.add(lInPlainText);
            }
        }

        if (!lPlaceholdersInHTML.isEmpty())
        {
			aTemplateSource.setmUsedPlaceholders(lPlaceholdersInHTML);
		}
		else
        {
			aTemplateSource.setmUsedPlaceholders(null);
		}

		return result;
	}

	public static void replaceCIDsWithHTMLPageServletAccessURLs(HTMLPageServlet.BinarySource aBinarySourceType, TemplatePlaceholderValues aPlaceholderValues,
																HttpServletResponse aResponse, String aContextPath, StringBuilder aTransformedHTML)
	{
		// With no placeholder values, the HTML is left untouched.
		if (aPlaceholderValues != null)
		{
			// The base URL is encoded once through the response, which may add session data, and
			// reused for every CID.
			String lTargetURL = aResponse.encodeURL(aContextPath + "/html?");

			Iterator<TemplatePlaceholderValueKey> lKeyIterator = aPlaceholderValues.getKeys();
			while (lKeyIterator.hasNext())
			{
				TemplatePlaceholderValue lValue = aPlaceholderValues.get(lKeyIterator.next());

				if (lValue instanceof TemplateHTMLBinaryPlaceholderValue)
				{
					// A multi-value holds several CIDs, indexed 0 to getValueCount()-1, and each
					// is rewritten like a single value.
					if (lValue instanceof TemplateHTMLBinaryPlaceholderMultiValue)
					{
						TemplateHTMLBinaryPlaceholderMultiValue lMultiValue = (TemplateHTMLBinaryPlaceholderMultiValue) lValue;

						for (int i = 0; i < lMultiValue.getValueCount(); i++)
						{
							String lCID = lMultiValue.getImageCID(i);

							// Example: CID "x1" with context "/app" becomes
							// "/app/html?binarySource=" plus the source type's string form, then
							// "&cid=x1".
							String lURL = lTargetURL + "binarySource=" + aBinarySourceType + "&cid=" + lCID;

							String lFindCID = "cid:" + lCID;
							int lFindCIDLength = lFindCID.length();
							// Every occurrence of "cid:" plus the CID is replaced in place; after
							// each replacement the position moves past the inserted URL, so the
							// search continues after it.
							for (int lPos = -1; (lPos = Util.indexIn(aTransformedHTML, lFindCID, lPos + 1)) > -1; lPos += lURL.length())
							{
								aTransformedHTML.replace(lPos, lPos + lFindCIDLength, lURL);
							}
						}
					}
					else
					{
						String lCID = ((TemplateHTMLBinaryPlaceholderValue) lValue).getImageCID();

						String lURL = lTargetURL + "binarySource=" + aBinarySourceType + "&cid=" + lCID;

						String lFindCID = "cid:" + lCID;
						int lFindCIDLength = lFindCID.length();
						for (int lPos = -1; (lPos = Util.indexIn(aTransformedHTML, lFindCID, lPos + 1)) > -1; lPos += lURL.length())
						{
							aTransformedHTML.replace(lPos, lPos + lFindCIDLength, lURL);
						}
					}
				}
			}
		}
	}

	//
	// template content type area
	//

	private TemplateContentType mContentType = TemplateContentType.HTML;
	/**
	 * When the content type is HTML, this flag makes non-empty plain text a completeness
	 * requirement.
	 */
	private boolean mHasAltText;

	//
	// misc
	//

	private boolean mUseDropIns;

	/**
	 * The delimiters are passed to every replacement config and to the completeness scan; changing
	 * them marks the form dirty, so the next parse runs again.
	 */
	private String mOpeningTag;
	private String mClosingTag;

	private String mTemplateCharset;		// the charset this template is based on

	public TemplateContentType getmContentType_Page()
	{
		return mContentType;
	}

	public void setmContentType(TemplateContentType aContentType)
	{
		// Enum values are compared by identity, so only a real change sets the dirty flag.
		if (mContentType != aContentType)
		{
			mContentType = aContentType;
			mChanged = true;
		}
	}

	public boolean ismHasAltText_Page()
	{
		return mHasAltText;
	}

	public void setmHasAltText(boolean aHasAltText)
	{
		if (mHasAltText != aHasAltText)
		{
			mHasAltText = aHasAltText;
			mChanged = true;
		}
	}

	public boolean ismUseDropIns_Page()
	{
		return mUseDropIns;
	}

	public void setmUseDropIns(boolean aUseDropIns)
	{
		// Same change-only pattern as the other settings: an unchanged value leaves the dirty flag
		// alone.
		if (mUseDropIns != aUseDropIns)
		{
			mUseDropIns = aUseDropIns;
			mChanged = true;
		}
	}

	public String getmOpeningTag_Page()
	{
		return mOpeningTag;
	}

	public void setmOpeningTag(String aOpeningTag)
	{
		if (!Util.areObjectsEqual(mOpeningTag, aOpeningTag))
		{
			mOpeningTag = aOpeningTag;
			mChanged = true;
		}
	}

	public String getmClosingTag_Page()
	{
		return mClosingTag;
	}

	public void setmClosingTag(String aClosingTag)
	{
		if (!Util.areObjectsEqual(mClosingTag, aClosingTag))
		{
			mClosingTag = aClosingTag;
			mChanged = true;
		}
	}

	public String getmTemplateCharset_Page()
	{
		return mTemplateCharset;
	}

	public void setmTemplateCharset(String aTemplateCharset)
	{
		// The charset goes into every replacement config; a different value marks the form dirty.
		if (!Util.areObjectsEqual(mTemplateCharset, aTemplateCharset))
		{
			mTemplateCharset = aTemplateCharset;
			mChanged = true;
		}
	}
}
