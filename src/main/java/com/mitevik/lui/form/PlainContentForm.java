/*
 * Backs the plain-text mail content editor by holding the message text in mText and answering the
 * shared content queries, returning null for every HTML-related one. Text arrives through
 * setmText, either directly, through the edit-buffer round trip, or copied from an HTML form's
 * alternative text in transferContent. Each of these paths updates mChangeEffect and clears the
 * plain-text transformer buffers. Validation adds drop-in checks and header and footer messages to
 * the base checks.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.ContentType;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.PlainContent;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInBase;

import java.util.Collection;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * A PlainContentForm handles plain-text mail contents.
 */
public class PlainContentForm extends ContentBaseForm
{
    public static final String NAME = "plainContentForm";
    /**
     * Starts as an empty string so the first setmText can compare against it without a null check.
     */
    private String mText = "";
    public static final ContentType CONTENT_TYPE = ContentType.PLAIN;


    public PlainContentForm(
            MailJob inJob,
            HttpServletRequest inRequest,
            HttpServletResponse response)
    {
        super(inJob, inRequest, response);
        // The call dispatches to this class's override, so the tab assertion already applies
        // during construction.
        setCurrentEditorTab(EditorTab.PLAIN);
    }

    @Override
    @NotNull
    public Content createContentForAutoSave()
    {
        return new PlainContent(mJob);
    }

    /*
     * Only the plain-text and the landing-pages tabs belong to this form.
     */
    @Override
    public void setCurrentEditorTab(EditorTab inTabPage)
    {
        // With assertions enabled, any other tab fails here; with them disabled, the tab is passed
        // on unchecked.
        assert (inTabPage == EditorTab.PLAIN || inTabPage == EditorTab.LANDING_PAGES);
        super.setCurrentEditorTab(inTabPage);
    }

    /**
     * Return the plain-text content
     *
     * @return   String the plain-text content
     */
    public String getmText()
    {
        return this.mText;
    }

    /**
     * Set the plain-text content
     */
    public void setmText(String inText)
    {
        // Marks the form as needing a store and workflow reset only when the new text differs from
        // the current one, so setting "abc" over "abc" leaves mChangeEffect as it was.
        mChangeEffect = mChangeEffect.combine(!getmText().equals(inText), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
        this.mText = inText;
        // Runs on every assignment, even when the text did not change.
        mPlainTextTransformerChain.clearBuffers();
    }

    public String getmContentType()
    {
        return CONTENT_TYPE.toString();
    }

    /**
     * Validates the drop-in settings if drop-ins are used and, on errors,
     * adds the header and footer error messages.
     */
    @Override
    public ActionErrors validate(ActionMapping inMapping, HttpServletRequest inRequest)
    {
        // The base result may be null, and validateDropInSettings receives it as it is.
        ActionErrors errors = super.validate(inMapping, inRequest);

        // The request parameter's presence, not its value, decides whether drop-in settings are
        // checked.
        if(inRequest.getParameter("mUseDropIns") != null)
        {
            errors = validateDropInSettings(errors);
        }

        // Header and footer messages are added whenever the result object is non-null, whatever it
        // already holds.
        if(errors != null)
        {
            errors.add("header", new ActionError("content/editContent.err.header"));
            errors.add("footer", new ActionError("content/editContent.err.footer"));
        }

        return errors;
    }

    /**
     * Does the plain text contain the unsubscribe URL drop-in?
     */
    @Override
    public boolean isUnsubscribeURLDropInUsed()
    {
        // Uses the form's current opening and closing tags, so a text written with other tags is
        // not matched.
        return SysDropInBase.containsSystemDropIn(mText, SysDropIn.UNSUBSCRIBE_URL, getmDropInOpeningTag(), getmDropInClosingTag());
    }

    @Override
    public void prepareContentEditBuffer()
    {
        setmContentEditBuffer(mText);
    }

    @Override
    protected void applyContentEditBuffer()
    {
        // Goes through setmText so edits made in the buffer are change-tracked like direct edits.
        setmText(getmContentEditBuffer());
    }

    public void transferContent(HTMLContentForm inForm) throws InternalServerException
    {
        // Copies the shared settings from the HTML form field by field, replacing what this form
        // held.
        setmSelectedTemplate(inForm.getmSelectedTemplate());
        setmModificationTimestamp(inForm.getmModificationTimestamp());

        this.setmSubject(inForm.getmSubject());
        this.setmCharset(inForm.getmCharset());
        this.setmAttachments(inForm.getmAttachments());
        this.setmHostedAttachments(inForm.getmHostedAttachments());
        this.setmUseDropIns(inForm.ismUseDropIns());
        this.setmDropInOpeningTag(inForm.getmDropInOpeningTag());
        this.setmDropInClosingTag(inForm.getmDropInClosingTag());

        // Without alternative text in the HTML form, the existing plain text is kept unchanged.
        if(inForm.ismHasAltText())
        {
            this.setmText(inForm.getmAltText());
        }

        this.setmRSSAbstract(inForm.getmRSSAbstract());

        this.setmUnsubscribeLinkRef(inForm.getmUnsubscribeLinkRef());

        this.setmLandingPages(inForm.getmLandingPages());
    }

    /**
     * This form can never hold HTML content.
     */
    @Override
    public boolean isContentHTML()
    {
        return false;
    }

    /**
     * This form can never hold HTML content.
     */
    @Override
    public String getContentHTMLCode()
    {
        return null;
    }

    /**
     * This form can never hold HTML content.
     */
    @Override
    public HTMLBinary getContentHTMLBinary(String inCID)
    {
        return null;
    }

    /**
     * This form can never hold HTML content.
     */
    @Override
    public Collection<String> getContentBinaryCIDs()
    {
        return null;
    }

    /**
     * This form can never hold HTML content.
     */
    @Override
    public String getContentAltText()
    {
        return null;
    }

    @Override
    public String getContentPlainText()
    {
        // The one content getter here that returns real data, the raw text with drop-ins still in
        // place.
        return mText;
    }

    @Override
    public Hashtable<String, HTMLBinary> getContentHTMLBinariesForReplacedDropIns()
    {
        return null;
    }
}
