package com.mitevik.lui.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.DropInElementReplacementResult;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.HTMLContentEditMode;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.transformations.CodeTransformerChain;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.transformations.ContentViewHTMLReplacementConfig;
import com.mitevik.lui.model.transformations.ContentViewReplacementConfig;
import com.mitevik.lui.model.transformations.LandingPageTransformerChain;
import com.mitevik.lui.model.transformations.PlainTextContentTransformerChain;
import com.mitevik.lui.model.transformations.TransformationErrorsContainer;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.model.v06.UnsubscribeLink;
import com.mitevik.lui.model.v06.UnsubscribeLinks;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.report.model.ClickRates;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.servlet.LandingPageServlet;
import com.mitevik.lui.templates.form.HighlightablePlaceholders;
import com.mitevik.lui.templates.model.it028.TemplateContentType;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValueKey;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSelectionDetails;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Classes derived from this class implement the data and validation of the "edit mail content" forms.
 */
public abstract class ContentBaseForm extends ModelFormBase implements HttpSessionBindingListener, HighlightablePlaceholders, MailJobPropertiesForURLProcessors, TemplatePlaceholderValues.ValuesForm {
  /** Max number of characters allowed for the Subject. */
  public static final int SUBJECT_MAX_LENGTH = 150;

  /** Max number of characters allowed for a landing page name. */
  public static final int LANDING_PAGE_NAME_MAX_LENGTH = 30;

  /** Predefined status values for the change effect field. See {@link #mChangeEffect}. */
  public enum ChangeEffect {
    /** Signifying that submitting the form will not change any data and must not have any other effect. */
    NO_CHANGES,
    /** Signifying that submitting the form will change data that must be saved to the DB. */
    REQUIRE_STORE,
    /** Signifying that submitting the form will change data that must be saved to the DB and which will involve a reset of the job's verifications and drafts. */
    REQUIRE_STORE_AND_WORKFLOW_RESET;

    /**
     * @param pChanged if {@code true}, then this method returns the higher of the current and the passed-in values, otherwise it just returns the current value.
     * @return the higher of the current and the passed-in values, or the current value if {@code pChanged} is {@code false}.
     */
    public ChangeEffect combine(final boolean pChanged, final ChangeEffect pNewValue) {
      // This relies on declaration order: NO_CHANGES < REQUIRE_STORE <
      // REQUIRE_STORE_AND_WORKFLOW_RESET. Reordering the constants changes every merge. The result
      // never ranks below the current value; for example, REQUIRE_STORE.combine(true, NO_CHANGES)
      // stays REQUIRE_STORE. Only setChangeEffect can lower it.
      return pChanged && pNewValue.ordinal() > this.ordinal() ? pNewValue : this;
    }
  }

  /** Hints about missing content elements. */
  public enum ContentHint {
    /** Hint that alternative text is missing. */
    ALT_TEXT_MISSING("content/editContent.msg.altTextEmpty", false),

    /** Hint that the unsubscribe URL drop-in is missing in the ALT text. */
    UNSUBSCRIBE_URL_MISSING_IN_ALT("content/editContent.msg.unsubscribeURLDropInMissingInAltText", false),

    /** Hint that the unsubscribe URL drop-in is missing in the HTML. */
    UNSUBSCRIBE_URL_MISSING_IN_HTML("content/editContent.msg.unsubscribeURLDropInMissingInHTML", true),

    /** Hint that the unsubscribe URL drop-in is missing. */
    UNSUBSCRIBE_URL_MISSING("content/editContent.msg.unsubscribeURLDropInMissing", true),

    /** Hint that no unsubscribe link has been selected. */
    UNSUBSCRIBE_URL_REF_NOT_SELECTED("content/editContent.msg.unsubscribeURLLinkNotSelected", false);

    /** The message bundle key for this hint. */
    public final String mMessageBundleKey;

    /** If {@code true}, then this hint concerns the main body. */
    public final boolean mHintForMainBody;

    /**
     * Creates a new instance of this enum.
     * @param pMessageBundleKey the message bundle key for this hint.
     * @param pHintForMainBody if {@code true}, then this hint concerns the main body.
     */
    private ContentHint(final String pMessageBundleKey, final boolean pHintForMainBody) {
      mMessageBundleKey           = pMessageBundleKey;
      mHintForMainBody            = pHintForMainBody;
    }
  }

  /** The tabs of the content editor. */
  public enum EditorTab {
    /** Plain text content view. */
    PLAIN(true),

    /** HTML content view. */
    HTML(false),

    /** Alternative text content view. */
    ALT_TEXT(true),

    /** Landing pages view. */
    LANDING_PAGES(false);

    /** {@code true} if this tab is/holds plain text, {@code false} if it's HTML code. */
    public final boolean mIsTextTab;

    /**
     * Creates a new instance of this enum.
     * @param pIsTextTab {@code true} if this tab is/holds plain text, {@code false} if it's HTML code.
     */
    private EditorTab(final boolean pIsTextTab) {
      mIsTextTab = pIsTextTab;
    }
  }

  /** The content change effect that submitting this form will cause. */
  protected ChangeEffect mChangeEffect = ChangeEffect.NO_CHANGES;

  /**
   * validate calls length() on the subject, so it must not be null.
   */
  private String mSubject = "";
  private Vector<MailAttachment> mAttachments = new Vector<MailAttachment>();
  private TreeMap<String, HostedAttachment> mHostedAttachments = new TreeMap<>();
  private String mCharset = "";
  private boolean mUseDropIns;
  protected String mDropInOpeningTag = "";
  protected String mDropInClosingTag = "";
  private Hashtable<String, DropInElementReplacementResult> mDropInResults;
  private String mRSSAbstract;
  protected TemplateSelectionDetails mSelectedTemplate;
  protected TemplatePlaceholderValues mPlaceholderValues;
  protected CodeTransformerChain mPlainTextTransformerChain;
  private CodeTransformerChain mLandingPageTransformerChain;
  protected Hashtable<String, HTMLBinary> mHTMLBinariesForReplacedDropIns;
  /** {@code false} if the user has selected a template whose placeholders were not (fully) assigned values. */
  private boolean mPlaceholderValuesComplete = true;
  private volatile Integer mUnsubscribeLinkRef;
  protected final String mBaseURL;
  protected final ResourceBundle mBundle;

  /** The fonts available for this content. */
  @NotNull private FontList mFontList;

  /** List of landing pages and their related data (such as web fonts). */
  private LandingPages mLandingPages;
  protected MailJob mJob;
  private StateType mInitialJobState;
  private String mContentEditBuffer;
  /** If set to {@code true}, then this job may not be submitted until a content type has been selected. */
  private boolean mMustSelectContentType;
  /** If set to {@code true}, then this job's content type was just reset through the template gallery. */
  private boolean mContentResetViaTemplateGallery;
  /** The auto-save timestamp, or {@code null}. */
  private Long mAutoSaveTimestamp;
  /** If set to {@code true}, then the content was just restored from an auto-save rather than derived from the job. */
  private boolean mContentRestoredFromAutoSave;

  /** The editor tab that the user is currently editing content from. */
  private EditorTab mCurrentEditorTab;

  /** {@code true} if a landing page of a delivered job is being edited. */
  private boolean mIsLandingPageEditOfDeliveredJob;

  /** {@code TRUE} if the live preview pane is open. */
  private boolean mShowPreviewPane;

  /** The hint about any missing content element that shall be displayed when virtual content tabs are to be selected first. */
  private ContentHint mContentHint_Page;

  /**
   * Creates the instance and initializes the {@link #mJob} handling.
   * @param pJob the job to create this instance from.  May be {@code null}.
   * @param pRequest the request.
   * @param pResponse the response.
   */
  protected ContentBaseForm(final MailJob pJob, final HttpServletRequest pRequest, final HttpServletResponse pResponse) {
    mJob = pJob;
    // A null job counts as a NEW job for hasJobStateChanged and the plain text chain.
    mInitialJobState = pJob == null ? StateType.NEW : pJob.getmState();
    // The trailing "?" lets query parameters be appended directly; for context path "/lui" this
    // gives "/lui/html?" before URL encoding. encodeURL may add the session id when cookies are
    // not used.
    mBaseURL = pResponse.encodeURL(pRequest.getContextPath() + "/html" + "?");
    final HttpSession session = pRequest.getSession();
    mBundle = LUIMain.getBundle(session);

    // The lambda runs at transform time, not now, so it sees the template and text current at that
    // moment. With no template, or a job whose initial state maps to the HANDLED list, it returns
    // the form's own text. An HTML form gives its alt text, or null when it has none. Any other
    // subclass is cast to PlainContentForm, so every non-HTML subclass must be one.
    mPlainTextTransformerChain = new PlainTextContentTransformerChain(code -> mSelectedTemplate == null || mInitialJobState.mMatchingJobList == JobListType.HANDLED
                                                                              // places that hold plain text:
                                                                              ? this instanceof HTMLContentForm
                                                                                  ? (((HTMLContentForm)ContentBaseForm.this).ismHasAltText() ? ((HTMLContentForm)ContentBaseForm.this).getmAltText() : null)
                                                                                  : ((PlainContentForm)ContentBaseForm.this).getmText()
                                                                              : mSelectedTemplate.getmTemplateSource().getmPlainText());
    mLandingPageTransformerChain = new LandingPageTransformerChain(code -> getmLandingPages().getmHTMLCode());
    // getmOwner() reads mJob, so mJob must be assigned first, and the call happens only for a
    // non-null job. A null owner falls back to the user stored in the session.
    CacheScope fontSupportedScope = pJob == null ? null : getmOwner();
    if (fontSupportedScope == null)
    {
      fontSupportedScope = (CacheScope)session.getAttribute(User.SESSION_KEY);
    }
    mFontList = FontList.get(fontSupportedScope);
  }

  /**
   * @return a copy of this instance's main content for auto-saving.
   */
  @NotNull
  public abstract Content createContentForAutoSave();

  /** If set to {@code true}, then this job may not be submitted until a content type has been selected. */
  public boolean ismMustSelectContentType()
  {
    return mMustSelectContentType;
  }

  /**
   * @param pMustSelectContentType If set to {@code true}, then this job may not be submitted until a content type has been selected.
   */
  public void setmMustSelectContentType(final boolean pMustSelectContentType)
  {
    mMustSelectContentType = pMustSelectContentType;
  }

  /** If set to {@code true}, then this job's content type was just reset through the template gallery. */
  public boolean ismContentResetViaTemplateGallery() {
    return mContentResetViaTemplateGallery;
  }

  /** Sets {@link #mContentResetViaTemplateGallery}. */
  public void setmContentResetViaTemplateGallery(final boolean pContentResetViaTemplateGallery) {
    mContentResetViaTemplateGallery = pContentResetViaTemplateGallery;
  }

  /**
   * @return {@code true} if the job state might have changed by the last edit.
   */
  public boolean hasJobStateChanged()
  {
    // This dereferences mJob, so a job must be set.
    return mInitialJobState != mJob.getmState();
  }

  /**
   * @return {@link #mJob}.
   */
  public MailJob getmJob()
  {
    return mJob;
  }

  /**
   * @param pJob
   *          Set <code>pJob</code> to {@link #mJob}.
   */
  public void setmJob(final MailJob pJob)
  {
    mJob = pJob;
    // Re-baselines the initial state so hasJobStateChanged compares against this job;
    // mChangeEffect is not reset.
    mInitialJobState = mJob.getmState();
  }

  /**
   * @return {@link #mSubject}.
   */
  public String getmSubject()
  {
    return mSubject;
  }

  /**
   * @param pSubject
   *          Set <code>pSubject</code> to {@link #mSubject}.
   */
  public void setmSubject(final String pSubject)
  {
    // Each setter compares before assigning and only ever raises the effect; an unchanged value
    // leaves it alone.
    mChangeEffect = mChangeEffect.combine(! Util.areObjectsEqual(mSubject, pSubject), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    mSubject = pSubject;
  }

  /**
   * @return {@link #mCurrentEditorTab}.
   */
  public EditorTab getCurrentEditorTab()
  {
    return mCurrentEditorTab;
  }

  /**
   * @param pCurrentEditorTab {@link #mCurrentEditorTab}.
   */
  public void setCurrentEditorTab(final EditorTab pCurrentEditorTab)
  {
    mCurrentEditorTab = pCurrentEditorTab;
    // Buffers are cleared on every tab set, even when the tab stays the same.
    clearContentViewBuffers();
  }

  /**
   * @return the template source of the selected template, or {@code null} if no template is currently selected.
   */
  public TemplateSource getTemplateSource()
  {
    return mSelectedTemplate == null ? null : mSelectedTemplate.getmTemplateSource();
  }

  /**
   * @return {@link #mSelectedTemplate}.
   */
  public TemplateSelectionDetails getmSelectedTemplate()
  {
    return mSelectedTemplate;
  }

  /**
   * @param pSelectedTemplate
   *          Set <code>pSelectedTemplate</code> to {@link #mSelectedTemplate}.
   */
  public void setmSelectedTemplate(final TemplateSelectionDetails pSelectedTemplate)
  {
    mChangeEffect = mChangeEffect.combine(! Util.areObjectsEqual(mSelectedTemplate, pSelectedTemplate), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    // A clone() of the argument is stored, not the caller's instance. The equality check above
    // runs against the argument itself.
    mSelectedTemplate = pSelectedTemplate == null  ?  null  :  pSelectedTemplate.clone();
  }

  /**
   * @return {@link #mPlaceholderValues}.
   * @see com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues.ValuesForm#getmPlaceholderValues()
   */
  @Override
  public TemplatePlaceholderValues getmPlaceholderValues()
  {
    return mPlaceholderValues;
  }

  /**
   * @param pPlaceholderValues the values to be assigned.
   *          Set <code>pPlaceholderValues</code> to {@link #mPlaceholderValues}.
   * @see com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues.ValuesForm#setmPlaceholderValues(com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues)
   */
  @Override
  public void setmPlaceholderValues(final TemplatePlaceholderValues pPlaceholderValues)
  {
    mChangeEffect = mChangeEffect.combine(! Util.areObjectsEqual(mPlaceholderValues, pPlaceholderValues), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    // As with the template, the stored object is the result of clone(), and the change check
    // compares against the argument.
    mPlaceholderValues = pPlaceholderValues == null  ?  null  :  pPlaceholderValues.clone();
  }

  /**
   * @return {@link #mHTMLBinariesForReplacedDropIns}.
   */
  public Hashtable<String, HTMLBinary> getmHTMLBinariesForReplacedDropIns()
  {
    return mHTMLBinariesForReplacedDropIns;
  }

  /**
   * @param pHTMLBinariesForReplacedDropIns
   *          Set <code>pHTMLBinariesForReplacedDropIns</code> to {@link #mHTMLBinariesForReplacedDropIns}.
   */
  public void setmHTMLBinariesForReplacedDropIns(final Hashtable<String, HTMLBinary> pHTMLBinariesForReplacedDropIns)
  {
    mChangeEffect = mChangeEffect.combine(! Util.areObjectsEqual(mHTMLBinariesForReplacedDropIns, pHTMLBinariesForReplacedDropIns), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    mHTMLBinariesForReplacedDropIns = pHTMLBinariesForReplacedDropIns;
  }

  /**
   * Assigns values to the placeholders in the selected template and sets the result in the selected content text variant.
   * @param pEmptyValueHandling how to deal with placeholders for which no value is set.
   * @throws TemplateSource.MissingPlaceholderValuesException when a template placeholder doesn't have a value and an empty value isn't allowed.
   * @throws TemplateSource.UnreplaceablePlaceholdersException when a template placeholder could not be replaced.
   */
  public void createFinalContentFromTemplateSource(final TemplateSource.EmptyValueHandlingType pEmptyValueHandling)
                                                                                                                                                  throws TemplateSource.MissingPlaceholderValuesException, TemplateSource.UnreplaceablePlaceholdersException
  {
    // This only acts on places that hold plain text: a PLAIN template, or one with alt text. HTML
    // without alt text is left as is.
    if (mSelectedTemplate != null && (mSelectedTemplate.getmTemplateContentType() == TemplateContentType.PLAIN || mSelectedTemplate.ismHasAltText()))  // places that hold plain text
    {
      final TemplateSource ts = mSelectedTemplate.getmTemplateSource();
      final StringBuilder text = new StringBuilder(ts.getmPlainText());
      // The placeholders are replaced inside the builder, which then holds the final text.
      ts.replacePlaceholdersForPlainText(text, mPlaceholderValues, null, pEmptyValueHandling, getmDropInOpeningTag(), getmDropInClosingTag(), false, false);
      if (mSelectedTemplate.getmTemplateContentType() == TemplateContentType.PLAIN)
      {
        ((PlainContentForm)this).setmText(text.toString());
      } else
      {
        ((HTMLContentForm)this).setmAltText(text.toString());
      }
    }
  }

  /**
   * Discards those placeholder values that are not used by the template.
   */
  public void cleanupUnusedPlaceholderValues()
  {
    /* Check whether we have a template: */
    if (mSelectedTemplate == null)
    {
      // Going through the setter raises the change effect whenever values existed before.
      setmPlaceholderValues(null);
    } else
    {
      /* Go through placeholder values and destroy all known placeholders values which aren't used: */
      final TemplateSource ts = mSelectedTemplate.getmTemplateSource();
      if (mPlaceholderValues != null)
      {
        // Keys are collected first and removed after the loop, so the iteration never runs over a
        // key set that is being modified.
        final Vector<TemplatePlaceholderValueKey> unusedPlaceholderValuesKeys = new Vector<TemplatePlaceholderValueKey>();
        for (final Iterator<TemplatePlaceholderValueKey> it = mPlaceholderValues.getKeys(); it.hasNext();)
        {
          final TemplatePlaceholderValueKey tvkey = it.next();
          final TemplatePlaceholder tph = ts.getPlaceholder(tvkey.getmPlaceholderName());
          // A value is dropped when the template lacks the placeholder, the value type no longer
          // matches, or the placeholder is declared but unused.
          if (tph == null || tph.getmValueType() != tvkey.getmValueType() || ! ts.isPlaceholderUsed(tvkey.getmPlaceholderName()))
          {
            unusedPlaceholderValuesKeys.add(tvkey);
          }
        }
        for (final TemplatePlaceholderValueKey tvkey : unusedPlaceholderValuesKeys)
        {
          mPlaceholderValues.remove(tvkey);
        }
        // An emptied value set is normalized to null through the setter, the same as when no
        // template is selected.
        if (mPlaceholderValues.isEmpty())
        {
          setmPlaceholderValues(null);
        }
      }
    }
  }

  /**
   * @return {@link #mPlaceholderValuesComplete}.
   */
  public boolean ismPlaceholderValuesComplete()
  {
    return mPlaceholderValuesComplete;
  }

  /**
   * @param pPlaceholderValuesComplete
   *          Set <code>pPlaceholderValuesComplete</code> to {@link #mPlaceholderValuesComplete}.
   */
  public void setmPlaceholderValuesComplete(final boolean pPlaceholderValuesComplete)
  {
    mChangeEffect = mChangeEffect.combine(mPlaceholderValuesComplete != pPlaceholderValuesComplete, ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    mPlaceholderValuesComplete = pPlaceholderValuesComplete;
  }

  /**
   * @return {@link #mCharset}.
   */
  public String getmCharset()
  {
    return mCharset;
  }

  /**
   * @param pCharset
   *          Set <code>pCharset</code> to {@link #mCharset}.
   */
  public void setmCharset(final String pCharset)
  {
    // This calls equals on the old value, so mCharset must never become null; a null set here
    // makes the next call throw.
    mChangeEffect = mChangeEffect.combine(! mCharset.equals(pCharset), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    mCharset = pCharset;
  }

  /**
   * @return {@link #mUseDropIns}.
   */
  public boolean ismUseDropIns()
  {
    return mUseDropIns;
  }

  /**
   * @param pUseDropIns
   *          Set <code>pUseDropIns</code> to {@link #mUseDropIns}.
   */
  public void setmUseDropIns(final boolean pUseDropIns)
  {
    mChangeEffect = mChangeEffect.combine(mUseDropIns != pUseDropIns, ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    mUseDropIns = pUseDropIns;
  }

  /**
   * @return {@link #mDropInOpeningTag}.
   */
  public String getmDropInOpeningTag()
  {
    return mDropInOpeningTag;
  }

  /**
   * @param pDropInOpeningTag
   *          Set <code>pDropInOpeningTag</code> to {@link #mDropInOpeningTag}.
   */
  public void setmDropInOpeningTag(final String pDropInOpeningTag)
  {
    // The old tag must be non-null for equals here and for isEmpty in validateDropInSettings; that
    // is why both start as "".
    mChangeEffect = mChangeEffect.combine(! mDropInOpeningTag.equals(pDropInOpeningTag), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    mDropInOpeningTag = pDropInOpeningTag;
  }

  /**
   * @return {@link #mDropInClosingTag}.
   */
  public String getmDropInClosingTag()
  {
    return mDropInClosingTag;
  }

  /**
   * @param pDropInClosingTag
   *          Set <code>pDropInClosingTag</code> to {@link #mDropInClosingTag}.
   */
  public void setmDropInClosingTag(final String pDropInClosingTag)
  {
    mChangeEffect = mChangeEffect.combine(! mDropInClosingTag.equals(pDropInClosingTag), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    mDropInClosingTag = pDropInClosingTag;
  }

  /**
   * @return {@link #mRSSAbstract}.
   */
  public String getmRSSAbstract()
  {
    return mRSSAbstract;
  }

  /**
   * @param pRSSAbstract
   *          Set <code>pRSSAbstract</code> to {@link #mRSSAbstract}.
   */
  public void setmRSSAbstract(final String pRSSAbstract)
  {
    // A null or whitespace-only abstract is stored as null, and others are trimmed; for example, "
    // news " becomes "news". The comparison runs after normalizing, so whitespace-only edits never
    // count as a change.
    final String trimmedAbstract = pRSSAbstract != null
                                 ? pRSSAbstract.trim()
                                 : null;
    final String rssAbstract = trimmedAbstract == null || trimmedAbstract.isEmpty() ? null : trimmedAbstract;
    mChangeEffect = mChangeEffect.combine(! Util.areObjectsEqual(mRSSAbstract, rssAbstract), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    mRSSAbstract = rssAbstract;
  }

  /**
   * @return {@code true} if the content contains a drop-in of type unsubscribe URL.
   */
  public abstract boolean isUnsubscribeURLDropInUsed();

  /**
   * @return the hint about any missing content element that shall be displayed when virtual content tabs are to be selected first.
   */
  public ContentHint getContentHint_Page()
  {
    return mContentHint_Page;
  }

  /**
   * @param pContentHint_Page the hint about any missing content element that shall be displayed when virtual content tabs are to be selected first.
   */
  public void setContentHint_Page(final ContentHint pContentHint_Page)
  {
    mContentHint_Page = pContentHint_Page;
  }

  /**
   * @return {@link #mChangeEffect}.
   */
  public ChangeEffect getChangeEffect()
  {
    /* Don't forget that template placeholder values may have been modified in the mean time: */
    final boolean placeholderValuesChanged = mPlaceholderValues != null && mPlaceholderValues.ismChanged();
    // This merges pending placeholder value edits into the result without storing them in
    // mChangeEffect.
    return mChangeEffect.combine(placeholderValuesChanged, ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
  }

  /**
   * Sets {@link #mChangeEffect}.
   */
  public void setChangeEffect(final ChangeEffect pChangeEffect)
  {
    // Unlike combine, this can lower the effect, for example back to NO_CHANGES after a save.
    mChangeEffect = pChangeEffect;
  }

  /**
   * @return {@link #mDropInResults}.
   */
  public Hashtable<String, DropInElementReplacementResult> getmDropInResults()
  {
    return mDropInResults;
  }

  /**
   * @param pDropInResults
   *          Set <code>pDropInResults</code> to {@link #mDropInResults}.
   */
  public void setmDropInResults(final Hashtable<String, DropInElementReplacementResult> pDropInResults)
  {
    mChangeEffect = mChangeEffect.combine(! Util.areObjectsEqual(mDropInResults, pDropInResults), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    mDropInResults = pDropInResults;
  }

  /**
   * Returns {@link #mAttachments}.
   *
   * @return {@link #mAttachments}
   */
  public Vector<MailAttachment> getmAttachments()
  {
    return mAttachments;
  }

  /**
   * Sets {@link #mAttachments} to <code>pAttachments</code>.
   *
   * @param pAttachments
   *          Attachments.
   * @throws InternalServerException if the {@link MailAttachment} PLO-reference lock/release mechanism fails in any way.
   */
  public void setmAttachments(final Vector<MailAttachment> pAttachments) throws InternalServerException
  {
    // Lock every new attachment before releasing any old one, so an attachment present in both
    // vectors never drops to zero references in between; for such an attachment the +1 and -1
    // cancel out. The change effect is raised before the try block. If a lock or release throws,
    // mAttachments keeps its old value, and some new attachments may already hold a lock.
    mChangeEffect = mChangeEffect.combine(! mAttachments.equals(pAttachments), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    try (final Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
      for (final MailAttachment attachment : pAttachments) {
        attachment.lockTransientRef();
      }
      for (final MailAttachment attachment : mAttachments) {
        attachment.releaseTransientRef();
      }
    } catch (final ZXObjectStoreException e) {
      throw new InternalServerException("Error updating mail attachment PLO-reference in bean", e);
    }
    mAttachments = pAttachments;
  }

  /**
   * @return <code>true</code> If there are any {@linkplain #mAttachments attachments}.
   */
  public boolean hasMailAttachments()
  {
    return ! mAttachments.isEmpty();
  }

  /**
   * Returns a mail attachment by index.
   *
   * @param pIndex
   *          Index.
   * @param pLockRef
   *          If set to {@code true}, then the reference count of the returned object is incremented via {@link MailAttachment#lockTransientRef()}.
   * @return The {@link MailAttachment} at index or <code>null</code> if there is no {@link MailAttachment} at the given index.
   * @throws ZXObjectStoreException
   *           If the reference could not be locked.
   */
  public MailAttachment getMailAttachment(final int pIndex, final boolean pLockRef) throws ZXObjectStoreException
  {
    if (pIndex >= 0 && pIndex < mAttachments.size())
    {
      // An index outside 0..size-1 returns null and locks nothing.
      final MailAttachment result = mAttachments.elementAt(pIndex);
      if (pLockRef)
      {
        // When pLockRef is true, the caller owns the added reference and must release it.
        result.lockTransientRef();
      }
      return result;
    }
    return null;
  }

  /**
   * Returns {@link #mHostedAttachments}.
   *
   * @return {@link #mHostedAttachments}
   */
  @NotNull
  public TreeMap<String, HostedAttachment> getmHostedAttachments()
  {
    return mHostedAttachments;
  }

  /**
   * Sets {@link #mHostedAttachments} to <code>pHostedAttachments</code>.
   *
   * @param pHostedAttachments
   *          New hosted attachments.
   * @throws InternalServerException if the {@link HostedAttachment} PLO-reference lock/release mechanism fails in any way.
   */
  public void setmHostedAttachments(@NotNull final TreeMap<String, HostedAttachment> pHostedAttachments) throws InternalServerException
  {
    // Same lock-new-then-release-old order as setmAttachments, so a hosted attachment present in
    // both maps keeps at least one reference throughout. If this throws, the old map stays in
    // place, but the change effect has already been raised.
    mChangeEffect = mChangeEffect.combine(! mHostedAttachments.equals(pHostedAttachments), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    try (final Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
      for (final HostedAttachment attachment : pHostedAttachments.values()) {
        attachment.lockTransientRef();
      }
      for (final HostedAttachment attachment : mHostedAttachments.values()) {
        attachment.releaseTransientRef();
      }
    } catch (final ZXObjectStoreException e) {
      throw new InternalServerException("Error updating hosted attachment PLO-reference in bean", e);
    }
    mHostedAttachments = pHostedAttachments;
  }

  /**
   * @return <code>true</code> If there are any {@linkplain #mHostedAttachments attachments}.
   */
  public boolean hasHostedAttachments()
  {
    return ! mHostedAttachments.isEmpty();
  }

  /**
   * Adds a hosted attachment to this content.
   *
   * @param pName
   *          Name of the attachment.
   * @param pMIMEType
   *          MIME type of the attachment.
   * @param pContentStream
   *          Uploaded attachment content.
   * @throws ZXObjectStoreException
   *           On object store access errors.
   * @throws IOException
   *           On I/O errors while reading the attachment from the given stream.
   */
  public void addHostedAttachment(@NotNull final String pName, @NotNull final String pMIMEType, @NotNull final InputStream pContentStream) throws ZXObjectStoreException, IOException
  {
    // Any upload counts as a change, even if it has identical content.
    mChangeEffect = mChangeEffect.combine(true, ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    final HostedAttachment existingAttachment = getHostedAttachment(pName);
    if (existingAttachment != null) {
      // A hosted attachment with the same name is released and replaced, so names stay unique in
      // the map.
      existingAttachment.releaseTransientRef();
      mHostedAttachments.remove(pName);
    }
    mHostedAttachments.put(pName, new HostedAttachment(pName, pMIMEType, pContentStream));
  }

  /**
   * Returns a hosted attachment by name.
   *
   * @param pName
   *          Name of the attachment.
   * @return The {@link HostedAttachment} with the given name or <code>null</code> if there is no {@link HostedAttachment} by that name.
   */
  public HostedAttachment getHostedAttachment(@NotNull final String pName)
  {
    return mHostedAttachments.get(pName);
  }

  /**
   * @return {@link #mFontList}.
   */
  @NotNull
  public FontList getmFontList()
  {
    return mFontList;
  }

  /**
   * Intializes the font list.
   * @param pOwner the owner of this content, i.e. the scope whose fonts shall be used.
   */
  public void initFontList(@NotNull final CacheScope pOwner)
  {
    mFontList = FontList.get(pOwner);
  }

  /**
   * Adds the given web fonts to this content's font list.
   * @param pWebFonts the fonts to add.  May be {@code null}.
   */
  protected void updateFontList(@Nullable final FontList pWebFonts)
  {
    // Web fonts are only ever added here, never removed.
    mFontList = mFontList.addAllNotPresent(pWebFonts);
  }

  /**
   * @return {@link #mLandingPages}.
   */
  public LandingPages getmLandingPages()
  {
    return mLandingPages;
  }

  /**
   * @param pLandingPages the pages to attach to this content.
   */
  public void setmLandingPages(final LandingPages pLandingPages)
  {
    mChangeEffect = mChangeEffect.combine(! Util.areObjectsEqual(mLandingPages, pLandingPages), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    mLandingPages = pLandingPages;
    if (mLandingPages != null)
    {
      // Setting pages merges their web fonts into the content's font list; setting null leaves the
      // list as it was.
      updateFontList(mLandingPages.getAllWebFonts());
    }
  }

  /**
   * @return the name of the primary landing page.
   */
  public String getLandingPageName_Page()
  {
    // This requires mLandingPages to be set; a null value throws.
    return mLandingPages.getPageName();
  }

  /** Sets the name of the primary landing page. */
  public void setLandingPageName_Page(final String pName)
  {
    // A null or blank name falls back to the bundle's default landing page name; other names are
    // trimmed.
    final String name = pName == null || pName.isBlank()
                          ? mBundle.getString("content/editContent.msg.defaultLandingPageName")
                          : pName.trim();
    mChangeEffect = mChangeEffect.combine(! Util.areObjectsEqual(mLandingPages.getPageName(), name), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    mLandingPages.setPageName(name);
  }

  /**
   * @return {@link #mAutoSaveTimestamp}.
   */
  public Long getmAutoSaveTimestamp()
  {
    return mAutoSaveTimestamp;
  }

  /**
   * @param pAutoSaveTimestamp {@link #mAutoSaveTimestamp}.
   */
  public void setmAutoSaveTimestamp(final Long pAutoSaveTimestamp)
  {
    mAutoSaveTimestamp = pAutoSaveTimestamp;
  }

  /**
   * @return If {@code true}, then the content was just restored from an auto-save rather than derived from the job.
   */
  public boolean ismContentRestoredFromAutoSave()
  {
    return mContentRestoredFromAutoSave;
  }

  /**
   * @param pContentRestoredFromAutoSave set to {@code true} if the content was just restored from an auto-save rather than derived from the job.
   */
  public void setmContentRestoredFromAutoSave(final boolean pContentRestoredFromAutoSave)
  {
    mContentRestoredFromAutoSave = pContentRestoredFromAutoSave;
  }

  /**
   * Releases the attachment references and the content's edit lock when this bean is unbound from the session.
   *
   * @param pBindingEvent
   *          Binding event.
   */
  @Override
  public void valueUnbound(final HttpSessionBindingEvent pBindingEvent)
  {
    /* Release mail binaries and hosted attachments: */
    final HttpSession session = pBindingEvent.getSession();
    // During a user switch this returns before anything is released, including the content edit
    // lock, so references held by this bean stay counted.
    if (LoginAction.isUserSwitchActive(session)) {
      /* Do not mess with hosted attachments in case of user switching. */
      return;
    }
    // Each release has its own catch, so one failure is logged and the remaining attachments are
    // still released. Throwable is caught because an unbinding listener has no caller to report
    // to.
    try (final Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
      for (final MailAttachment mailAttachment : mAttachments) {
        try {
          mailAttachment.releaseTransientRef();
        } catch (final Throwable t) {
          LUIMain.sLogger.logAndNotify("Error releasing mail binary PLO-reference in bean: " + Util.getStackTrace(t));
        }
      }
      for (final HostedAttachment hostedAttachment : mHostedAttachments.values()) {
        try {
          hostedAttachment.releaseTransientRef();
        } catch (final Throwable t) {
          LUIMain.sLogger.logAndNotify("Error releasing hosted attachment PLO-reference in bean: " + Util.getStackTrace(t));
        }
      }
    }
    if (mJob != null) {
      final Content content = mJob.getmContent();
      // The lock is cleared only when this very session (identity comparison) holds it, so
      // unbinding never takes a lock held by another session.
      if (content != null && content.getEditLockHolderSession() == session) {
        content.setEditLockHolderSession(null);
      }
    }
  }

  /**
   * Ignored.
   *
   * @param pBindingEvent
   *          Ignored.
   */
  @Override
  public void valueBound(final HttpSessionBindingEvent pBindingEvent)
  {}

  /**
   * Validates the subject length and the landing page names.
   *
   * @param pMapping
   *          Ignored.
   * @param pRequest
   *          Ignored.
   * @return If any errors are found the {@link ActionErrors} contain a list of them, otherwise <code>null</code> is returned.
   */
  public ActionErrors validate(final ActionMapping pMapping, final HttpServletRequest pRequest)
  {
    ActionErrors rc = null;

    // Length is counted in Java chars, so a character outside the BMP counts as two.
    if (mSubject.length() > SUBJECT_MAX_LENGTH)
    {
      rc = new ActionErrors();
      rc.add("errors", new ActionError("content/editContent.err.subjectTooLong", String.valueOf(SUBJECT_MAX_LENGTH))); //$NON-NLS-1$
      rc.add("mSubject", new ActionError("content/editContent.err.fieldMarker")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /* Landing pages: */
    if (mLandingPages != null)
    {
      final Iterator<LandingPages.Page> pages = mLandingPages.getPagesSorted();
      final TreeSet<String> allPageNames = new TreeSet<>();
      final TreeSet<String> duplicatePageNames = new TreeSet<>();
      final TreeSet<String> pageNamesWithTooManyCharacters = new TreeSet<>();
      while (pages.hasNext())
      {
        final LandingPages.Page page = pages.next();
        final String name = page.name();
        // TreeSet.add returns false for a name already seen, so each duplicate name is reported
        // once. Length is checked only for the first occurrence of a name. For pages "A" and "A",
        // only "A" is a duplicate.
        if (! allPageNames.add(name))
        {
          duplicatePageNames.add(name);
        } else if (name.length() > LANDING_PAGE_NAME_MAX_LENGTH)
        {
          pageNamesWithTooManyCharacters.add(name);
        }
      }

      /* Add field errors if we've detected any problems: */
      if (! duplicatePageNames.isEmpty() || ! pageNamesWithTooManyCharacters.isEmpty())
      {
        if (rc == null)
        {
          rc = new ActionErrors();
        }
        for (final String pageName : pageNamesWithTooManyCharacters)
        {
          // Page names are HTML-encoded before they go into the message text.
          rc.add("errors", new ActionError("content/editContent.err.landingPageNameTooLong", Util.encodeHTMLString(pageName), String.valueOf(LANDING_PAGE_NAME_MAX_LENGTH))); //$NON-NLS-1$
        }
        for (final String pageName : duplicatePageNames)
        {
          rc.add("errors", new ActionError("content/editContent.err.duplicateLandingPageName", Util.encodeHTMLString(pageName))); //$NON-NLS-1$
        }
      }
    }

    return rc;
  }

  /**
   * Used by {@link #validate(ActionMapping, HttpServletRequest)} of derived classes in order to validate the request's drop-in parameters.
   *
   * @param rc
   *          Existing value of <code>rc</code> in derived class code, may be <code>null</code>.
   * @return If there are errors, the request's {@link ActionErrors} will be updated accordingly and <code>rc</code> will be newly created in case it was <code>null</code>, otherwise will be returned unchanged.
   */
  protected ActionErrors validateDropInSettings(ActionErrors rc)
  {
    // rc is created lazily and passed through, so a null return still means no errors were found.
    if (mDropInOpeningTag.isEmpty())
    {
      if (rc == null)
      {
        rc = new ActionErrors();
      }
      rc.add("errors", new ActionError("content/optionsDialog.err.emptyOpeningTag")); //$NON-NLS-1$
      rc.add("mDropInOpeningTag", new ActionError("app.err.fieldMarker")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (mDropInClosingTag.isEmpty())
    {
      if (rc == null)
      {
        rc = new ActionErrors();
      }
      rc.add("errors", new ActionError("content/optionsDialog.err.emptyClosingTag")); //$NON-NLS-1$
      rc.add("mDropInClosingTag", new ActionError("app.err.fieldMarker")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return rc;
  }

  /**
   * Removes buffered content.
   */
  public void clearContentViewBuffers()
  {
    // Both chains drop their buffered output, so the next transform rebuilds it from current data.
    mPlainTextTransformerChain.clearBuffers();
    mLandingPageTransformerChain.clearBuffers();
  }

  /**
   * @return {@link TemplateSource#getmHighlightingColor()}, or {@link Color#YELLOW} if {@link #mSelectedTemplate} is {@code null}.
   * @see com.mitevik.lui.templates.form.HighlightablePlaceholders#getPlaceholderHighlightingColor()
   */
  @Override
  public Color getPlaceholderHighlightingColor()
  {
    // Without a template, placeholders are highlighted in yellow.
    return mSelectedTemplate == null  ?  Color.YELLOW  :  mSelectedTemplate.getmTemplateSource().getmHighlightingColor().mColor;
  }

  /**
   * @return {@link #mContentEditBuffer}.
   */
  public String getmContentEditBuffer()
  {
    return mContentEditBuffer;
  }

  /**
   * @param pContentEditBuffer
   *          Set <code>pContentEditBuffer</code> to {@link #mContentEditBuffer}.
   */
  public void setmContentEditBuffer(final String pContentEditBuffer)
  {
    mContentEditBuffer = pContentEditBuffer;
  }

  /**
   * Must be implemented in a way that {@link #mContentEditBuffer} is set accordingly.
   *
   * @throws InternalServerException
   *           On unexpected exceptions.
   */
  public abstract void prepareContentEditBuffer() throws InternalServerException;

  /**
   * Must be implemented in a way that {@link #mContentEditBuffer} is committed into the mail content accordingly.
   */
  protected abstract void applyContentEditBuffer();

  /**
   * @return {@link #mUnsubscribeLinkRef}.
   */
  public Integer getmUnsubscribeLinkRef()
  {
    return mUnsubscribeLinkRef;
  }

  /**
   * @param pUnsubscribeLinkRef
   *          Set <code>pUnsubscribeLinkRef</code>  to {@link #mUnsubscribeLinkRef}.
   */
  public void setmUnsubscribeLinkRef(final Integer pUnsubscribeLinkRef)
  {
    mChangeEffect = mChangeEffect.combine(! Objects.equals(mUnsubscribeLinkRef, pUnsubscribeLinkRef), ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    mUnsubscribeLinkRef = pUnsubscribeLinkRef;
  }

  /**
   * @param pUser the user that owns the link, or any other user that is part of the same group.
   * @param pBundle the value's message bundle.
   * @return the name of the unsubscribe link, or a message if no link reference is defined or the link was deleted in the mean time.
   * @throws InternalServerException if the links couldn't be obtained from the DB.
   */
  public String getUnsubscribeLinkName(final User pUser, final ResourceBundle pBundle) throws InternalServerException
  {
    final String rc;
    if (mUnsubscribeLinkRef == null)
    {
      // null is tested first because the comparison with -1 below unboxes the Integer.
      rc = pBundle.getString("content/optionsDialog.msg.unsubscribeURLUndefined");
    } else if (mUnsubscribeLinkRef == -1)
    {
      // -1 stands for the standard unsubscribe link and is never looked up.
      rc = pBundle.getString("hosted.msg.standardMaestroUnsubscribeLink");
    } else
    {
      final UnsubscribeLink link = UnsubscribeLinks.get(pUser, mUnsubscribeLinkRef);
      // A reference whose link no longer exists yields a message instead of a name.
      rc = link == null  ?  pBundle.getString("content/optionsDialog.msg.previouslySelectedLinkDeleted")  :  link.mName;
    }
    return rc;
  }

  /**
   * Prepares the content for an edit of the given view.
   * @param pEditor the tab the user is about to edit.
   * @throws InternalServerException if the mail content could not be serialized to the content edit buffer.
   */
  public void prepareForEdit(final EditorTab pEditor) throws InternalServerException
  {
    // Setting the tab first clears the transformer buffers before the new buffer is prepared.
    setCurrentEditorTab(pEditor);
    if (pEditor == EditorTab.LANDING_PAGES)
    {
      if (mLandingPages == null)
      {
        // A missing LandingPages is created without setmLandingPages, so this neither raises the
        // change effect nor merges web fonts.
        mLandingPages = new LandingPages(mBundle);
      }
      final StringBuilder code = new StringBuilder(mLandingPages.getmHTMLCode());
      // CIDs become viewable URLs and button widget tags are converted for the editor.
      // applyEditResult reverses both steps with the false flag, so the two places must stay
      // symmetric.
      ContentTransformationUtil.convertCIDsToViewableURLs(mLandingPages.getBinaryCIDs(), mBaseURL, HTMLPageServlet.BinarySource.LANDING_PAGE, code, new HTMLPageServlet.CIDConverter(mLandingPages));
      HTMLContent.convertButtonWidgetTags(code, true);
      setmContentEditBuffer(code.toString());
    } else if (mSelectedTemplate == null)
    {
      // With a template selected, no edit buffer is prepared; applyEditResult re-applies
      // placeholder values instead.
      prepareContentEditBuffer();
    }
  }

  /**
   * Applies the result of a content tab edit to its respective data.
   * @param pRequest the servlet request.
   * @param pResponse the servlet response.
   * @throws InternalServerException if the buffered data could not be serialized to the stored content model.
   */
  public void applyEditResult(final HttpServletRequest pRequest, final HttpServletResponse pResponse) throws InternalServerException
  {
    if (mCurrentEditorTab == EditorTab.LANDING_PAGES)
    {
      // Landing page edits raise the change effect only to REQUIRE_STORE, never to a workflow
      // reset. A null buffer leaves the pages untouched. An empty page is stored as "", and other
      // code is trimmed, converted back to CIDs, and stripped of its charset meta tag.
      final String code = getmContentEditBuffer();
      if (code != null)
      {
        String newHTMLCode;
        if (HTMLContent.isEmptyHtmlPage(code))
        {
          newHTMLCode = "";
        } else
        {
          newHTMLCode = code.trim();
          if (! newHTMLCode.isEmpty())
          {
            /* Restore inline images: */
            final StringBuilder sbCode = new StringBuilder(newHTMLCode);
            ContentTransformationUtil.convertInlineImageURLsToCIDs(sbCode, mBaseURL, false);
            HTMLContent.convertButtonWidgetTags(sbCode, false);
            newHTMLCode = HTMLPage.removeCharsetMetaTag(sbCode).toString();
          }
        }
        /* Update the page and the associated font list: */
        mChangeEffect = mChangeEffect.combine(! Util.areObjectsEqual(mLandingPages.getmHTMLCode(), newHTMLCode), ChangeEffect.REQUIRE_STORE);
        mLandingPages.setmHTMLCode(newHTMLCode);
        final FontList fontsInNewCode = getmFontList().getWebFontsInUse(newHTMLCode);
        // The page's web fonts are replaced with exactly those fonts the new code uses, so fonts
        // removed from the code are dropped from the page.
        mLandingPages.setPageWebFonts(fontsInNewCode);
      }
    } else if (mSelectedTemplate == null)
    {
      applyContentEditBuffer();
    } else
    {
      applyTemplatePlaceholders();
    }
  }

  /**
   * This method is called from {@link #applyEditResult(HttpServletRequest, HttpServletResponse)} when editing the current view requires (re-)applying the assigned placeholders.
   */
  public void applyTemplatePlaceholders()
  {
    /* Generic process for template placeholders: */
    final TemplateSource ts = mSelectedTemplate.getmTemplateSource();
    boolean complete = true;
    // A null iterator counts as "no used placeholders", leaving the values complete.
    for (final Iterator<String> it = ts.getUsedPlaceholders(); it != null && it.hasNext();)
    {
      final String phname = it.next();
      final TemplatePlaceholder ph = ts.getPlaceholder(phname);

      /* Check if there is a value for the given placeholder and value type: */
      if (mPlaceholderValues == null || mPlaceholderValues.get(new TemplatePlaceholderValueKey(ph.getmID(), ph.getmValueType())) == null)
      {
        complete = false;
        break;
      }
    }

    /* Re-create final view code from template depending on the completeness: */
    try
    {
      // Complete values use THROW_ERROR. Incomplete ones use USE_EMPTY_VALUE so the text is still
      // regenerated with blanks. Either exception only marks the values incomplete and is
      // otherwise swallowed.
      createFinalContentFromTemplateSource(complete ? TemplateSource.EmptyValueHandlingType.THROW_ERROR : TemplateSource.EmptyValueHandlingType.USE_EMPTY_VALUE);
    } catch (final TemplateSource.MissingPlaceholderValuesException|TemplateSource.UnreplaceablePlaceholdersException ignored)
    {
      complete = false;
    }
    // This raises the change effect to a workflow reset only when completeness actually flips.
    setmPlaceholderValuesComplete(complete);
  }

  /**
   * An override of {@link HighlightablePlaceholders#getPlainTextWithHighlightedPlaceholder(javax.servlet.http.HttpServletRequest, com.mitevik.lui.templates.model.it028.TemplateSource.EmptyValueHandlingType, boolean)}.
   * This implementation just delegates to {@link #getViewablePlainBody(HttpServletRequest, boolean, boolean, boolean, com.mitevik.lui.templates.model.it028.TemplateSource.EmptyValueHandlingType, Vector, ClickRates, boolean, com.mitevik.lui.model.transformations.ContentViewReplacementConfig.WorkflowStep)}.
   */
  @Override
  public String getPlainTextWithHighlightedPlaceholder(final HttpServletRequest pRequest, final TemplateSource.EmptyValueHandlingType pEmptyValueHandling, final boolean pInsertLineBreaksForDropIns) throws InvalidUsageException, InternalServerException
  {
    // This gives a plain text preview with highlighted placeholders and no drop-in replacement or
    // tracking.
    return getViewablePlainBody(pRequest, false /* pUseDropIns */, false /* pShowTracking */, true /* pHighlightPlaceholders */, pEmptyValueHandling, null /* pZRCCollection */, null /* pClickRates */, pInsertLineBreaksForDropIns, ContentViewReplacementConfig.WorkflowStep.CONTENT_EDIT_PREVIEW);
  }

  /**
   * Returns the code which is to be sent to the client for display in the plain text editor or preview mode.
   *
   * @param pRequest
   *          The request.
   * @param pUseDropIns
   *          Whether to replace drop-ins.
   * @param pShowTracking
   *          Whether to show tracking data.
   * @param pHighlightPlaceholders
   *          If set to {@code true}, then template placeholders will be wrapped with the respective job's highlighting color in the generated code.
   * @param pEmptyPlaceholderValueHandling
   *          How to handle template placeholders with missing values.
   * @param pZRCCollection
   *          Collection of {@link ZLinkInfo} objects.  May be {@code null}.
   * @param pClickRates
   *          Click rates.  May be {@code null}.
   * @param pInsertLineBreaksForDropIns
   *          If set to {@code true}, then line breaks will be added around tracking tags, template placeholders, and drop-ins.
   * @param pWorkflowStep
   *          The workflow step.
   * @return The code.
   * @throws InvalidUsageException
   *           Through nested methods.
   * @throws InternalServerException
   *           Through nested methods.
   */
  public String getViewablePlainBody(final HttpServletRequest pRequest, final boolean pUseDropIns, final boolean pShowTracking, final boolean pHighlightPlaceholders, final TemplateSource.EmptyValueHandlingType pEmptyPlaceholderValueHandling, final Vector<ZLinkInfo> pZRCCollection, final ClickRates pClickRates, final boolean pInsertLineBreaksForDropIns, final ContentViewReplacementConfig.WorkflowStep pWorkflowStep) throws InvalidUsageException, InternalServerException
  {
    final ContentViewReplacementConfig contentViewInput;
    // Drop-ins are replaced only when the caller asks for it and they are enabled for this
    // content.
    contentViewInput = new ContentViewReplacementConfig(pUseDropIns && mUseDropIns, getmDropInOpeningTag(), getmDropInClosingTag(), pHighlightPlaceholders, pRequest, pWorkflowStep,
                                                            mPlaceholderValues,
                                                            mSelectedTemplate == null  ?  null  :  mSelectedTemplate.getmTemplateSource(),
                                                            mSelectedTemplate != null && mSelectedTemplate.isSystemTemplate(),
                                                            pInsertLineBreaksForDropIns,
                                                            pEmptyPlaceholderValueHandling,
                                                            TrackedLinkLocationType.PLAIN,
                                                            pZRCCollection, pClickRates, pShowTracking, mJob,
                                                            mCharset,
                                                            this);
    final StringBuilder sb = new StringBuilder(mPlainTextTransformerChain.transform(contentViewInput, new TransformationErrorsContainer(), false));
    // The script runs in the document that shows the body, so that document's top window must
    // define initForwardOfMouseEventsToTop.
    sb.append("<script type='text/javascript'>");
    sb.append("top.initForwardOfMouseEventsToTop(window);");
    sb.append("</script>");
    return sb.toString();
  }

  /**
   * Returns the code for a landing page that is to be sent to the client for display in the HTML editor.
   *
   * @param pRequest
   *          The request.
   * @param pResponse
   *          The response.
   * @param pUseDropIns
   *          Whether to replace drop-ins.
   * @param pShowTracking
   *          Whether to show tracking data.
   * @param pZRCCollection
   *          Collection of {@link ZLinkInfo} objects.  May be {@code null}.
   * @param pClickRates
   *          Click rates.  May be {@code null}.
   * @param pWorkflowStep
   *          The workflow step.
   * @return The code.
   * @throws InternalServerException
   *           Through nested methods.
   * @throws InvalidUsageException
   *           Through nested methods.
   */
  public String getViewableLandingPageCode(final HttpServletRequest pRequest, final HttpServletResponse pResponse, final boolean pUseDropIns, final boolean pShowTracking, final Vector<ZLinkInfo> pZRCCollection, final ClickRates pClickRates, final ContentViewReplacementConfig.WorkflowStep pWorkflowStep) throws InvalidUsageException, InternalServerException
  {
    final LandingPages content = getmLandingPages();
    final ContentViewHTMLReplacementConfig contentViewInput;
    // Unlike the plain body, drop-in use here depends only on pUseDropIns, not on mUseDropIns. The
    // charset is fixed to UTF-8, and the job is read from the session rather than from mJob.
    contentViewInput = new ContentViewHTMLReplacementConfig(pUseDropIns, getmDropInOpeningTag(), getmDropInClosingTag(), false /*pHighlightPlaceholders*/, pRequest, pResponse, pWorkflowStep,
                                                                null,
                                                                HTMLPageServlet.BinarySource.LANDING_PAGE, null, false,
                                                                false, pZRCCollection, null,
                                                                pClickRates, pShowTracking, true, TrackedLinkLocationType.HTML,
                                                                content,
                                                                mHTMLBinariesForReplacedDropIns,
                                                                (MailJob)pRequest.getSession().getAttribute(MailJob.SESSION_KEY),
                                                                "UTF-8",
                                                                this,
                                                                HTMLContentEditMode.STANDARD,
                                                                false,
                                                                false,
                                                                content.getPageWebFonts(),
                                                                () -> content);
    final String page = mLandingPageTransformerChain.transform(contentViewInput, new TransformationErrorsContainer(), false);
    // This replaces the drop-in binaries from the transformation without the setter, so rendering
    // a landing page never raises the change effect.
    mHTMLBinariesForReplacedDropIns = contentViewInput.getmDropInBinaries();
    return page;
  }

  /** {@inheritDoc} */
  public String getPlaceholderOpeningTag()
  {
    return mDropInOpeningTag;
  }

  /** {@inheritDoc} */
  public String getPlaceholderClosingTag()
  {
    return mDropInClosingTag;
  }

  // Note: @Overrides of interface MailJobPropertiesForURLProcessors:

  @Override
  @Nullable
  public CacheScope getmOwner()
  {
    // These delegates dereference mJob, so they require a job to be set.
    return mJob.getmOwner();
  }

  @Override
  public String getmID()
  {
    return mJob.getmID();
  }

  @Override
  public StateType getJobState()
  {
    return mJob.getmState();
  }

  public boolean isTrackingOn()
  {
    return mJob.isTrackingOn();
  }

  @Override
  public Integer getMostRecentContentVariantRef()
  {
    return mJob.getMostRecentContentVariantRef();
  }

  @Override
  public boolean isContentDropInsEnabled()
  {
    return mUseDropIns;
  }

  @Override
  public String getContentDropInOpeningTag()
  {
    return mDropInOpeningTag;
  }

  @Override
  public String getContentDropInClosingTag()
  {
    return mDropInClosingTag;
  }

  @Override
  public Integer getContentUnsubscribeLinkRef()
  {
    return mUnsubscribeLinkRef;
  }

  @Override
  public TreeMap<String, HostedAttachment> getContentHostedAttachments()
  {
    return mHostedAttachments;
  }

  @Override
  public LandingPages getContentLandingPages()
  {
    return mLandingPages;
  }

  @Override
  public Hashtable<String, HTMLBinary> getContentHTMLBinariesForReplacedDropIns()
  {
    return mHTMLBinariesForReplacedDropIns;
  }

  @Override
  public String getViewInBrowserURL()
  {
    return mJob.getViewInBrowserURL();
  }

  @Override
  public String getViewInBrowserPath(final Integer pDBEntryRef)
  {
    return mJob.getViewInBrowserPath(pDBEntryRef);
  }

  @Override
  public String getActionTrackingCookieInfo()
  {
    // Content forms never carry action tracking cookie info.
    return null;
  }

  @Override
  public Headers getRecipientsHeaders()
  {
    return mJob.getRecipientsHeaders();
  }

  @Override
  public ListContainer getRecipientsDataset() throws InternalServerException, ListContainer.DatasetNotFoundException
  {
    return mJob.getRecipientsDataset();
  }

  @Override
  public HostedListBase getRecipientsHostedList() throws HostedListBase.ListNotFoundException, InternalServerException
  {
    return mJob.getRecipientsHostedList();
  }

  @Override
  public String getRecipientsListservListName()
  {
    return mJob.getRecipientsListservListName();
  }

  @Override
  public String getSenderAddress()
  {
    return mJob.getSenderAddress();
  }

  @Override
  public String getSenderReplyToAddress()
  {
    return mJob.getSenderReplyToAddress();
  }

  /**
   * @return {@link #mIsLandingPageEditOfDeliveredJob}.
   */
  public boolean isLandingPageEditOfDeliveredJob()
  {
    return mIsLandingPageEditOfDeliveredJob;
  }

  /**
   * @param pIsLandingPageEditOfDeliveredJob
   *        Sets {@link #mIsLandingPageEditOfDeliveredJob} to <code>pIsLandingPageEditOfDeliveredJob</code>.
   */
  public void setLandingPageEditOfDeliveredJob(final boolean pIsLandingPageEditOfDeliveredJob)
  {
    mIsLandingPageEditOfDeliveredJob = pIsLandingPageEditOfDeliveredJob;
  }

  /**
   * @return {@link #mShowPreviewPane}
   */
  public boolean ismShowPreviewPane()
  {
    return mShowPreviewPane;
  }

  /**
   * @param pShowPreviewPane {@link #mShowPreviewPane}.
   */
  public void setmShowPreviewPane(final boolean pShowPreviewPane)
  {
    mShowPreviewPane = pShowPreviewPane;
  }

  /**
   * Outputs the Landing Page map as Javascript.
   *
   * @param pLandingPages the pages to list.  May be {@code null}.
   * @param pCodeFragmentOut the output function.
   * @param pGlobal if {@code true}, then the placeholder regular expression will include the global modifier, but not otherwise.
   */
  public static void outputLandingPagesAsJavascript(@Nullable final Supplier<LandingPages> pLandingPages, @NotNull final Consumer<String> pCodeFragmentOut, final boolean pGlobal)
  {
    if (pLandingPages == null)
    {
      // A null supplier emits the JavaScript literal null instead of an object.
      pCodeFragmentOut.accept("null");
    } else
    {
      pCodeFragmentOut.accept("{");
        pCodeFragmentOut.accept("\"genericUrl\":\"");
        // The text is escaped so it can sit inside a JavaScript string literal.
        pCodeFragmentOut.accept(Util.encodeStringForJavaScript("http://download/?L-Soft.Landing.Page:{0}/"));
        pCodeFragmentOut.accept("\",");
        pCodeFragmentOut.accept("\"urlRegExp\":new RegExp(\"");
        // The Java pattern source is escaped into a JavaScript string and reused as a RegExp;
        // pGlobal adds the "g" flag.
        pCodeFragmentOut.accept(Util.encodeStringForJavaScript(LandingPageServlet.PLACEHOLDER_URL_PATTERN.pattern()));
        pCodeFragmentOut.accept("\"");
        if (pGlobal)
        {
          pCodeFragmentOut.accept(",\"g\"");
        }
        pCodeFragmentOut.accept("),");
        pCodeFragmentOut.accept("\"pages\":[");
          // The supplier is called only here. A null or empty result gives an empty pages array.
          final LandingPages landingPages = pLandingPages.get();
          if (landingPages != null && ! landingPages.isEmpty())
          {
            final Iterator<LandingPages.Page> i = landingPages.getPagesSorted();
            while (i.hasNext())
            {
              final LandingPages.Page page = i.next();
              pCodeFragmentOut.accept("{\"id\":");
                pCodeFragmentOut.accept(String.valueOf(page.id()));
                pCodeFragmentOut.accept(",");
                pCodeFragmentOut.accept("\"name\":\"");
                pCodeFragmentOut.accept(Util.encodeStringForJavaScript(page.name()));
              // Every entry ends with a comma, including the last, so the output is a JavaScript
              // literal, not JSON; it also contains new RegExp.
              pCodeFragmentOut.accept("\"},");
            }
          }
      pCodeFragmentOut.accept("]}");
    }
  }
}
