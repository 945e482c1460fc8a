/*
 * Lets the user choose how a mail job's content starts and writes that choice into the HTML or
 * plain content form held by the session-scoped TemplateGalleryViewData. The choices are empty
 * content, a copy of another job, system or user expert templates, design stationery, or an
 * uploaded HTML file. selectUserTemplate records a tree selection in the view data, and
 * saveContent later dispatches on the stored gallery type. With transferContent set,
 * StationaryTransferData captures the old content before the form is replaced and pours it into
 * the new stationery's blocks. showPreview fills mPreviewHTML, which getPreviewStream then serves.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.form.FileUploadForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.model.HTMLUploadUtil;
import com.mitevik.lui.model.it019.ColorScheme;
import com.mitevik.lui.model.it019.ContactData;
import com.mitevik.lui.model.it019.ContactField;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContentEditMode;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.sysdropin.SysDropInMyContactData;
import com.mitevik.lui.model.sysdropin.SysDropInMyWebsiteURLData;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.model.v06.TemplateGalleryType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.templates.actions2.UserTemplateToSystemTemplateViewData;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.form.ViewMode;
import com.mitevik.lui.templates.model.DesignStationeryCache;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.ZSystemTemplateID;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.SystemTemplate;
import com.mitevik.lui.templates.model.it028.Template;
import com.mitevik.lui.templates.model.it028.TemplateContentType;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSelectionDetails;
import com.mitevik.lui.templates.model.it028.TemplateSource;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserDesignStationeryNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplate;
import com.mitevik.lui.templates.model.it028.UserTemplateNodeContent;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Model-driven action over TemplateGalleryViewData; mViewData, mCurrentUser, mSession, mRequest,
 * mResponse and mBundle are inherited and used by every step below.
 */
public class TemplateGalleryAction extends LUIStruts2ModelDrivenAction<TemplateGalleryViewData> {

  /**
   * The same key is handed to UploadAction as the viewDataSessionKey request parameter, which is
   * how that separate action finds this view data in the session.
   */
  protected String getModelSessionKey() { return TemplateGalleryViewData.SESSION_KEY; }

  @Override
  protected TemplateGalleryViewData createNewViewData()
  throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException {
    // Builds the model with the inherited resource bundle; any view data restored from the session
    // is not created here.
    return new TemplateGalleryViewData(mBundle);
  }

  /**
   * Does no work inside the execute wrapper and leaves the view data as it is; only the result
   * name "success" is produced.
   */
  public String cancelGallerySettings() {
    return execute(() -> {
      return "success";
    });
  }

  /**
   * Result name for rendering the user template tree from the current view data; nothing is
   * changed here.
   */
  public String showUserTemplatesTree() {
    return execute(() -> {
      return "userTemplatesTree";
    });
  }

  /**
   * Result name for the user template preview; the preview state itself was set earlier, for
   * example by selectUserTemplate.
   */
  public String showUserTemplatePreview() {
    return execute(() -> {
      return "userTemplatePreview";
    });
  }

  /**
   * EnumSet.allOf returns a fresh set on each call, so removing CUSTOM_DESIGN_COLORS here does not
   * affect other callers or later calls.
   */
  public EnumSet<ColorScheme> getAvailableStationeryColors() {
    EnumSet<ColorScheme> availableColors = EnumSet.allOf(ColorScheme.class);
    availableColors.remove(ColorScheme.CUSTOM_DESIGN_COLORS);
    return availableColors;
  }

  /**
   * The upload.do URL is encoded as a single value of uploadurl, so its own & separators stay
   * inside that parameter; transferContent carries the current flag because UploadAction reads it
   * back and stores it in the view data.
   */
  public String getUploadHTMLFileUrl() {
    String uploadUrl = "/JSP/uploadHTMLFile.jsp?uploadurl=" + Util.encodeURLString(
      "/templateGallery/upload.do"
        + "?viewDataSessionKey=" + Util.encodeURLString(TemplateGalleryViewData.SESSION_KEY)
        + "&transferContent=" + mViewData.isTransferContent()
        + "&successurl=" + Util.encodeURLString("/templateGallery_saveUploadedContent.action")
        + "&cancelurl=" + Util.encodeURLString("/templateGallery_prepareForEdit.action")
    );
    // Also passes cancelurl at the level of the JSP's own query string, outside the encoded upload
    // URL.
    uploadUrl += "&cancelurl=" + Util.encodeURLString("/templateGallery_prepareForEdit.action");
    return uploadUrl;
  }

  /**
   * Delegates preparation to the view data with the user and session, then shows the gallery input
   * page.
   */
  public String prepareForEdit() {
    return execute(() -> {
      mViewData.prepareForEdit(mCurrentUser, mSession);
      return "input";
    });
  }

  /**
   * These four only pick a result view and return its name directly, without the execute wrapper
   * used by the other actions.
   */
  public String showSystemTemplates() {
    return "systemTemplates";
  }

  public String showUserTemplates() {
    return "userTemplates";
  }

  public String showEmptyAndUpload() {
    return "emptyAndUpload";
  }

  public String showCopyContent() {
    return "copyContent";
  }

  /**
   * JSON keys written by selectUserTemplate for the client: whether the preview must be reloaded,
   * and whether a usable template is now selected.
   */
  public static final String REFRESH_TEMPLATE_PREVIEW = "refreshTemplatePreview";
  public static final String TEMPLATE_SELECTED = "templateSelected";

  /**
   * AJAX handler for the user template tree: applies the select, open or close request to the tree
   * state, then checks whether the selected node is an enabled user template or user design
   * stationery. A usable entry is stored in the session and becomes the new selection. Missing or
   * disabled entries reset the tree, and the result tells the client whether the preview needs
   * refreshing.
   */
  public String selectUserTemplate() {
    return executeAjax((result) -> {
      TemplateCacheUtil.ZTypeAndSeqNo selectedTemplate = null;

      // Tree state kept in the view data; the node ID from the request is applied to it directly.
      TreeViewState state = mViewData.getTreeViewState(null);
      String nodeID = LUIMain.getFromRequestSafely(mRequest, "node");
      String action = LUIMain.getFromRequestSafely(mRequest, "action");
      try {
        // The action parameter is compared case-insensitively; any other value, including a
        // missing one, throws InvalidUsageException, which is not caught in this method.
        if ("select".equalsIgnoreCase(action)) {
          state.selectNode(nodeID);
        } else if ("open".equalsIgnoreCase(action)) {
          state.openNode(nodeID);
        } else if ("close".equalsIgnoreCase(action)) {
          state.closeNode(nodeID);
        } else {
          throw new InvalidUsageException();
        }
        // After open or close the selected node may be unchanged, or it may be a node of another
        // kind; in those cases selectedTemplate stays null and TEMPLATE_SELECTED is reported as
        // false.
        TreeViewNodeContent content = state.getmSelectedNode() != null ? state.getmSelectedNode().getmNodeContent() : null;
        if (content instanceof UserTemplateNodeContent) {
          UserTemplate template = TemplateCache.getInstance().getEntry(
            mCurrentUser,
            ((UserTemplateNodeContent)content).getTemplateSeqNo()
          );
          // Only an enabled template is taken; it is placed in the session together with an
          // EditTemplateForm filled from it in EDIT_USER_TEMPLATE mode.
          if (template != null && template.ismEnabled()) {
            mSession.setAttribute(Template.SESSION_KEY, template);
            selectedTemplate = new TemplateCacheUtil.ZTypeAndSeqNo(template);
            EditTemplateForm form = new EditTemplateForm(ViewMode.EDIT_USER_TEMPLATE, mCurrentUser);
            template.modelToBean(form);
            mSession.setAttribute("templateForm", form);
          }
          // A missing or disabled template is treated like an unknown node, so the catch below
          // rebuilds the tree instead of keeping a stale selection.
          if (selectedTemplate == null) throw new TreeViewTree.NodeNotFoundException();
        }
        else if (content instanceof UserDesignStationeryNodeContent) {
          String tStationerySeqNo = ((UserDesignStationeryNodeContent)content).getStationerySeqNo();
          UserDesignStationery station = DesignStationeryCache.getInstance().getEntry(
            mCurrentUser,
            tStationerySeqNo
          );
          if (station != null) {
            // The read lock is held while the enabled flag is checked and the stationery is
            // stored, and is released when the try block ends.
            try (Sync.Lock readLock = Sync.getReadLock(station)) {
              if (station.ismEnabled()) {
                mSession.setAttribute(DesignStationery.SESSION_KEY, station);
                selectedTemplate = new TemplateCacheUtil.ZTypeAndSeqNo(station);
              }
            }
          }
          // Same rule as for templates: a vanished or disabled stationery sends control to the
          // tree reset.
          if (selectedTemplate == null) throw new TreeViewTree.NodeNotFoundException();
        }
      }
      catch (TreeViewTree.NodeNotFoundException e) {
        // Reached from the checks above or from a state call with an unknown node ID; on every
        // path that gets here selectedTemplate is still null, so the gallery falls back to
        // USER_TEMPLATE below.
        mViewData.initUserTemplatesTreeAndDefaultPreview(mCurrentUser, mSession);
      }

      // Compares the earlier selection with the new one using Util.areObjectsEqual; for example,
      // clicking the already selected template yields false, so the client keeps its preview.
      mViewData.setTemplatePreviewOutdated(!Util.areObjectsEqual(mViewData.getTypedUserTemplateSeqNo(), selectedTemplate));
      if (mViewData.isTemplatePreviewOutdated()) {
        mViewData.setTypedUserTemplateSeqNo(selectedTemplate);
        // No selection, or an expert template, maps to USER_TEMPLATE; any other selection, which
        // here comes from design stationery, maps to USER_DESIGN_TEMPLATE.
        if (selectedTemplate == null || selectedTemplate.mType == TemplateCacheUtil.Type.EXPERT_TEMPLATE) {
          mViewData.setTemplateGalleryType(TemplateGalleryType.USER_TEMPLATE);
        }
        else {
          mViewData.setTemplateGalleryType(TemplateGalleryType.USER_DESIGN_TEMPLATE);
        }
      }

      // Both flags are written on every successful call, including after a tree reset.
      result.writeBoolean(REFRESH_TEMPLATE_PREVIEW, mViewData.isTemplatePreviewOutdated());
      result.writeBoolean(TEMPLATE_SELECTED, selectedTemplate != null);
    });
  }

  /**
   * Applies the gallery choice held in the view data to the content form. UPLOAD only redirects to
   * the upload page; the upload is finished later by UploadAction and saveUploadedContent.
   * StepFailedException from the helpers leaves this lambda with the result name it carries,
   * usually "input".
   */
  public String saveContent() {
    return execute(() -> {
      // The gatekeeper is left by try-with-resources on every path, including the early UPLOAD
      // return and thrown exceptions.
      try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
        TemplateGalleryType templateGalleryType = mViewData.getTemplateGalleryType();

        // Read before dispatching, because copyContent assigns this session job to the content
        // form after loading the source job.
        MailJob copyJob = (MailJob)LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);
        PreferencesUser preferences = PreferencesUser.getFromSession(mSession);
        // The chosen type is stored as the user's default before the switch, so it is recorded
        // even when the save fails or the type is UPLOAD.
        preferences.putDefaultEntry(PreferencesUser.Key.JOB__CONTENT__TEMPLATE_GALLERY_TYPE, templateGalleryType);
        switch (templateGalleryType) {
          case EMPTY:
          case EMPTY_CODE:
            saveEmptyHTMLPage(templateGalleryType == TemplateGalleryType.EMPTY_CODE, preferences);
            break;
          case EMPTY_PLAIN:
            saveEmptyPlainContent();
            break;
          case COPY:
            copyContent(copyJob);
            break;
          case DESIGN_TEMPLATE:
            saveSystemDesignStationery(preferences);
            break;
          case USER_TEMPLATE:
            // Both user cases require that selectUserTemplate has stored a selection; its sequence
            // number is looked up again in the cache by the helper.
            saveUserExpertTemplate(mViewData.getTypedUserTemplateSeqNo().mSeqNo, preferences);
            break;
          case USER_DESIGN_TEMPLATE:
            saveUserDesignStationery(mViewData.getTypedUserTemplateSeqNo().mSeqNo, preferences);
            break;
          case EXPERT_TEMPLATE:
            saveSystemExpertTemplate(preferences);
            break;
          case UPLOAD:
            return "uploadHTMLFile";
          default:
            // Any gallery type not listed above ends the request with an Error.
            throw new Error("Unexpected gallery type here");
        }
        // Runs only for the non-upload cases, after the chosen helper has filled the form.
        mViewData.prepareNewContentForDisplay();
        mViewData.getContentForm().setmContentResetViaTemplateGallery(true);
        return "success";
      }
    });
  }

  /**
   * Target of the upload's success URL; UploadAction has already applied the file and prepared it
   * for display, so only the reset flag is left to set.
   */
  public String saveUploadedContent() {
    return execute(() -> {
      mViewData.getContentForm().setmContentResetViaTemplateGallery(true);
      return "success";
    });
  }

  /**
   * Loads a user expert template and copies its content, subject, charset and drop-in settings
   * into an HTML or plain form that matches its content type. Without transferContent, existing
   * placeholder values are dropped; with it, they are kept and web fonts are merged. The template
   * stays write-locked for the whole copy.
   */
  private void saveUserExpertTemplate(String tSeqNo, PreferencesUser preferences)
  throws InternalServerException, Struts2Action.StepFailedException {
    UserTemplate template = TemplateCache.getInstance().getEntry(
      mCurrentUser,
      tSeqNo
    );
    // A template deleted since it was selected produces a user error, a rebuilt tree and the
    // "input" result.
    if (template == null) {
      addActionError(getText("templateGallery/userTemplates.err.userTemplateNoLongerAvailable"));
      mViewData.initUserTemplatesTreeAndDefaultPreview(mCurrentUser, mSession);
      throw new Struts2Action.StepFailedException("input");
    }
    // The checks and the whole copy into the form run under the write lock; an incomplete or
    // disabled template is rejected the same way as a missing one.
    try (Sync.Lock writeLock = Sync.getWriteLock(template)) {
      if (!template.ismComplete() || !template.ismEnabled()) {
        addActionError(getText("templateGallery/userTemplates.err.userTemplateNoLongerAvailable"));
        mViewData.initUserTemplatesTreeAndDefaultPreview(mCurrentUser, mSession);
        throw new Struts2Action.StepFailedException("input");
      }
      // The selection details wrap the template, and their template source supplies the HTML page,
      // plain text and web fonts used below.
      TemplateSelectionDetails selectedTemplate = new TemplateSelectionDetails(template);
      TemplateSource templateSource = selectedTemplate.getmTemplateSource();

      ContentBaseForm form;
      if (template.getmContentType() == TemplateContentType.HTML) {
        HTMLContentForm htmlForm = mViewData.getHTMLContentForm(mRequest, mResponse);
        FontList webFonts = templateSource.getmWebFonts();
        // Without transfer, placeholder values are cleared, so only the template's own values
        // apply once applyTemplatePlaceholders runs.
        if (!mViewData.isTransferContent()) {
          htmlForm.setmPlaceholderValues(null);
        }
        else {
          // join the web fonts (do not override the fonts in the existing form)
          webFonts = (webFonts == null) ? htmlForm.getmWebFonts() : webFonts.addAllNotPresent(htmlForm.getmWebFonts());
        }
        htmlForm.setmWebFonts(webFonts);
        htmlForm.setmHTMLPage(new HTMLPage(templateSource.getmHTMLPage()));
        htmlForm.setmIsUploadedHTML(false);
        htmlForm.setmHasAltText(selectedTemplate.ismHasAltText());
        htmlForm.setmEditMode(HTMLContentEditMode.TEMPLATE);
        // Alt text is replaced only when the template has some; otherwise the form keeps whatever
        // alt text it already held.
        if (selectedTemplate.ismHasAltText()) htmlForm.setmAltText(templateSource.getmPlainText());
        htmlForm.setmAutoCSSInlining(templateSource.ismAutoCSSInlining());
        // Image inlining comes from the user's preference, defaulting to false.
        htmlForm.setmAllImagesInline(preferences.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__ALL_IMAGES_INLINE, false));
        form = htmlForm;
      }
      else if (template.getmContentType() == TemplateContentType.PLAIN) {
        PlainContentForm plainForm = mViewData.getPlainContentForm(mRequest, mResponse);
        if (!mViewData.isTransferContent()) plainForm.setmPlaceholderValues(null);
        plainForm.setmText(templateSource.getmPlainText());
        form = plainForm;
      }
      else {
        // Template content types other than HTML and PLAIN end the request with an Error.
        throw new Error("Unknown content type");
      }
      // An empty or null template subject leaves the user's current subject in place.
      if (template.getmSubject() != null && !template.getmSubject().isEmpty()) form.setmSubject(template.getmSubject());
      form.setmSelectedTemplate(selectedTemplate);
      form.setmCharset(template.getmTemplateCharset());
      form.setmDropInOpeningTag(template.getmOpeningTag());
      form.setmDropInClosingTag(template.getmClosingTag());
      form.setmUseDropIns(template.ismUseDropIns());
      // With transfer, placeholder values are pruned before placeholders are applied; without it
      // they were already set to null above.
      if (mViewData.isTransferContent()) form.cleanupUnusedPlaceholderValues();
      form.applyTemplatePlaceholders();
    }
  }

  /**
   * Reads a gallery design stationery from its stream and applies it through saveDesignStationery.
   * The stream starts with an int n, then n bytes that are skipped, then a Java-serialized
   * DesignStationery whose logo is resolved for the current user. Afterwards the gallery category
   * and show-logo choice are saved as user defaults.
   */
  private void saveSystemDesignStationery(PreferencesUser preferences)
  throws InternalServerException, Struts2Action.StepFailedException {
    DesignStationery stationery;
    try (InputStream templateIS = TemplateGalleryThumbnail.getTemplateInputStream(mViewData.getDesignTemplate(), mViewData.isShowLogo());) {
      // skipNBytes throws EOFException when fewer than n bytes remain; being an IOException, that
      // ends in the InternalServerException below.
      int serializedPos = IOUtil.readInt(templateIS);
      // skip the leading section whose length is stored in front of the serialized stationery
      templateIS.skipNBytes(serializedPos);
      try (ObjectInputStream ois = new ObjectInputStream(templateIS);) {
        stationery = (DesignStationery)ois.readObject();
        stationery.resolveLogo(mCurrentUser);
      }
    }
    catch (FileNotFoundException fe) {
      addActionError(getText("templateGallery/systemTemplates.err.templateNoLongerAvailable"));
      throw new Struts2Action.StepFailedException("input");
    }
    catch (ClassNotFoundException | IOException e) {
      throw new InternalServerException("Error loading design stationery", e);
    }
    // Runs only after the stream was read without error, so a failed load leaves the content form
    // untouched.
    saveDesignStationery(stationery, preferences);

    preferences.putDefaultEntry(PreferencesUser.Key.DISPLAY__SYSTEM_TEMPLATE_CATEGORY, mViewData.getSystemTemplateCategory_Page());
    preferences.putDefaultEntry(PreferencesUser.Key.DISPLAY__SHOW_LOGO, mViewData.isShowLogo());
  }

  /**
   * Like saveUserExpertTemplate, but for user design stationery: a missing or disabled entry
   * rebuilds the tree and fails with "input", and otherwise the stationery is applied while
   * write-locked.
   */
  private void saveUserDesignStationery(String sSeqNo, PreferencesUser preferences)
  throws InternalServerException, Struts2Action.StepFailedException {
    UserDesignStationery station = DesignStationeryCache.getInstance().getEntry(
      mCurrentUser,
      sSeqNo
    );
    if (station == null) {
      addActionError(getText("templateGallery/userTemplates.err.userTemplateNoLongerAvailable"));
      mViewData.initUserTemplatesTreeAndDefaultPreview(mCurrentUser, mSession);
      throw new Struts2Action.StepFailedException("input");
    }
    try (Sync.Lock writeLock = Sync.getWriteLock(station)) {
      if (!station.ismEnabled()) {
        addActionError(getText("templateGallery/userTemplates.err.userTemplateNoLongerAvailable"));
        mViewData.initUserTemplatesTreeAndDefaultPreview(mCurrentUser, mSession);
        throw new Struts2Action.StepFailedException("input");
      }
      saveDesignStationery(station, preferences);
    }
  }

  /**
   * Replaces the HTML form's page with the stationery's page and sets the stationery's drop-in,
   * charset and CSS settings. When transferContent is set and the current content form is an HTML
   * form, the old content is captured first and poured into the stationery's blocks. Plain content
   * is not transferred.
   */
  private void saveDesignStationery(DesignStationery stat, PreferencesUser preferences)
  throws InternalServerException {
    // retrieve the transfer data first, before the form content is replaced
    StationaryTransferData transferData = null;
    if (mViewData.isTransferContent() && mViewData.getContentForm() instanceof HTMLContentForm) {
      transferData = new StationaryTransferData(mViewData, mRequest, mResponse);
    }

    // From here on the form's content is replaced, which is why the transfer data had to be
    // captured beforehand.
    HTMLContentForm form = mViewData.getHTMLContentForm(mRequest, mResponse);
    form.setmHTMLPage(new HTMLPage(stat.getmHTMLPage()));
    // join the web fonts (do not override the fonts in the existing form)
    FontList webFonts = stat.getmWebFonts();
    if (transferData != null) {
      webFonts = (webFonts == null) ? form.getmWebFonts() : webFonts.addAllNotPresent(form.getmWebFonts());
      // transfer sets the drop-in flags, tags and selected template on the form; the settings
      // below run afterwards, so the stationery's values take precedence.
      transferData.transfer(form, mRequest, mResponse); // joins binaries to HTML Form
    }
    form.setmWebFonts(webFonts);

    // Stationery is not a template selection, so no selected template remains and placeholder
    // values no longer in use are pruned.
    form.setmSelectedTemplate(null);
    form.cleanupUnusedPlaceholderValues();
    form.setmEditMode(HTMLContentEditMode.DESIGN_STATIONERY);
    form.setmIsUploadedHTML(false);
    form.setmUseDropIns(stat.ismUseDropIns());
    if (stat.ismUseDropIns()) {
      form.setmDropInOpeningTag(stat.getmDropInOpeningTag());
      form.setmDropInClosingTag(stat.getmDropInClosingTag());
    }
    else {
      // Without drop-ins the tags are set to empty strings.
      form.setmDropInOpeningTag("");
      form.setmDropInClosingTag("");
    }
    form.setmCharset(stat.getmCharset());
    form.setmAutoCSSInlining(stat.ismAutoCSSInlining());
    form.setmAllImagesInline(preferences.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__ALL_IMAGES_INLINE, false));
  }

  /**
   * Applies the system expert template named in the view data, in the chosen language, to the HTML
   * form. The sequence mirrors the HTML branch of saveUserExpertTemplate, with content view
   * buffers also cleared. The category and language are stored as user defaults on success.
   */
  private void saveSystemExpertTemplate(PreferencesUser preferences)
  throws InternalServerException, Struts2Action.StepFailedException {
    SystemTemplate sysTemplate = TemplateCache.getSystemTemplate(new ZSystemTemplateID(mViewData.getExpertTemplateEntryName()));
    // An unknown template ID produces a user error and the "input" result, before the form is
    // touched.
    if (sysTemplate == null) {
      addActionError(getText("templateGallery/systemTemplates.err.templateNoLongerAvailable"));
      throw new Struts2Action.StepFailedException("input");
    }
    TemplateSelectionDetails selectedTemplate = new TemplateSelectionDetails(
      sysTemplate, mViewData.getExpertTemplateLanguage()
    );
    TemplateSource templateSource = selectedTemplate.getmTemplateSource();
    HTMLContentForm form = mViewData.getHTMLContentForm(mRequest, mResponse);
    FontList webFonts = templateSource.getmWebFonts();
    if (!mViewData.isTransferContent()) {
      form.setmPlaceholderValues(null);
    }
    else {
      // join the web fonts (do not override the fonts in the existing form)
      webFonts = (webFonts == null) ? form.getmWebFonts() : webFonts.addAllNotPresent(form.getmWebFonts());
    }
    form.setmWebFonts(webFonts);
    form.setmIsUploadedHTML(false);
    form.setmSelectedTemplate(selectedTemplate);
    form.setmHTMLPage(new HTMLPage(templateSource.getmHTMLPage()));
    form.setmHasAltText(sysTemplate.ismHasAltText());
    // Unlike the user-template path, alt text is set to null when the template has none, instead
    // of keeping the old text.
    form.setmAltText(sysTemplate.ismHasAltText() ? templateSource.getmPlainText() : null);
    form.setmCharset(sysTemplate.getmTemplateCharset());
    form.setmDropInOpeningTag(sysTemplate.getmOpeningTag());
    form.setmDropInClosingTag(sysTemplate.getmClosingTag());
    form.setmUseDropIns(sysTemplate.ismUseDropIns());
    form.clearContentViewBuffers();
    form.setmEditMode(HTMLContentEditMode.TEMPLATE);
    form.setmAutoCSSInlining(templateSource.ismAutoCSSInlining());
    form.setmAllImagesInline(preferences.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__ALL_IMAGES_INLINE, false));
    if (mViewData.isTransferContent()) form.cleanupUnusedPlaceholderValues();
    form.applyTemplatePlaceholders();

    preferences.putDefaultEntry(PreferencesUser.Key.DISPLAY__SYSTEM_TEMPLATE_CATEGORY, mViewData.getSystemTemplateCategory_Page());
    preferences.putDefaultEntry(PreferencesUser.Key.DISPLAY__EXPERT_TEMPLATE_LANGUAGE, mViewData.getExpertTemplateLanguage());
  }

  /**
   * Resets the HTML form to standard, non-template editing. The flag is true for EMPTY_CODE and
   * ends up as the form's uploaded-HTML marker. Without transfer, the page and alt text become
   * empty. With transfer, template content is rendered to final HTML (re-keying placeholder
   * binaries), or stationery code is turned into standard HTML, and the existing web fonts are
   * kept.
   */
  private void saveEmptyHTMLPage(boolean uploadedHTMLThoughShouldLookEmpty, PreferencesUser preferences)
  throws InternalServerException {
    HTMLContentForm form = mViewData.getHTMLContentForm(mRequest, mResponse);
    FontList webFonts = null;
    if (!mViewData.isTransferContent()) {
      form.setmHTMLPage(new HTMLPage());
      form.setmAltText("");
      form.setmHasAltText(true);
    }
    else {
      // take over the binaries of the placeholder values under new CIDs, if present
      if (form.getmEditMode() == HTMLContentEditMode.TEMPLATE) {
        try {
          // Renders the template with its placeholder values, using empty values where none are
          // given, so the page holds finished HTML before the template link is dropped.
          form.createFinalContentFromTemplateSource(TemplateSource.EmptyValueHandlingType.USE_EMPTY_VALUE);
          TemplatePlaceholderValues values = form.getmPlaceholderValues();
          if (form.getmSelectedTemplate() != null && values != null) {
            HTMLPage page = form.getmHTMLPage();
            // The new binary table starts with the rendered page's binaries, and each placeholder
            // binary is added under a freshly generated CID.
            Hashtable<String,HTMLBinary> binaries = new Hashtable<>();
            for (String cid : page.getBinaryCIDs()) binaries.put(cid, page.getBinary(cid));
            StringBuilder html = new StringBuilder(page.getmHTMLCode());
            OldToNewCIDMap cidMap = new OldToNewCIDMap();
            for (String cid : values.getAllBinaryCIDs()) {
              HTMLBinary binary = values.getBinaryForCID(cid);
              if (binary != null) {
                String newCID = HTMLBinaryUtil.generateCID();
                binaries.put(newCID, binary);
                cidMap.put(cid, newCID);
              }
            }
            // The map yields longer CIDs first. For example, with old CIDs "img1" and "img12",
            // replacing "img1" first would also change the start of "img12" and leave a stray "2";
            // this order replaces "img12" first.
            for (String oldCID : cidMap.keySet()) {
              String newCID = cidMap.get(oldCID);
              Util.replaceStringBuilder(html, oldCID, newCID);
            }
            // The page is rebuilt from the rewritten HTML and the merged binaries, so the HTML and
            // the binary table use the same new CIDs.
            form.setmHTMLPage(new HTMLPage(html.toString(), binaries));
          }
        }
        catch (TemplateSource.MissingPlaceholderValuesException | TemplateSource.UnreplaceablePlaceholdersException e) {
          // Checked template exceptions are rethrown as Error, not reported to the user.
          throw new Error("Error creating final content from template source");
        }
      }
      else if (form.getmEditMode() == HTMLContentEditMode.DESIGN_STATIONERY) {
        // convert the stationery code to standard HTML
        StringBuilder html = new StringBuilder(form.getmHTMLSource());
        // Converts in place inside the StringBuilder, and the result replaces the form's HTML
        // source.
        TemplateCacheUtil.convertUserStationeryCodeToStandardHtml(html);
        form.setmHTMLSource(html.toString());
      }
      // With transfer the form's own web fonts are kept; without it the null set above clears
      // them.
      webFonts = form.getmWebFonts();
    }
    form.setmWebFonts(webFonts);
    form.clearContentViewBuffers();
    form.setmSelectedTemplate(null);
    form.cleanupUnusedPlaceholderValues();
    form.setmEditMode(HTMLContentEditMode.STANDARD);
    form.setmIsUploadedHTML(uploadedHTMLThoughShouldLookEmpty);
    // Auto CSS inlining is switched on and the preview pane hidden for every empty page, whether
    // or not content was transferred.
    form.setmAutoCSSInlining(true);
    form.setmAllImagesInline(preferences.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__ALL_IMAGES_INLINE, false));

    form.setmShowPreviewPane(false);
  }

  /**
   * Without transfer the text and template selection are cleared; with transfer both stay, and
   * only the view buffers are cleared in either case.
   */
  private void saveEmptyPlainContent()
  throws InternalServerException {
    PlainContentForm form = mViewData.getPlainContentForm(mRequest, mResponse);
    if (!mViewData.isTransferContent()) {
      form.setmText("");
      form.setmSelectedTemplate(null);
    }
    form.clearContentViewBuffers();
  }

  /**
   * Loads another job's content into a content form of matching type. The source job is
   * read-locked while it is checked for existence, non-deleted state and visibility to the user.
   * Content from a template gets its template source and placeholders applied again, and landing
   * pages are rebuilt. The form keeps its modification timestamp and is bound to copyJob, not to
   * the source job.
   */
  private void copyContent(MailJob copyJob)
  throws InternalServerException, Struts2Action.StepFailedException {
    ContentBaseForm targetForm = mViewData.getContentForm();
    // Captured before modelToBean overwrites the form's fields with those of the source job.
    long modificationTimestamp = targetForm.getmModificationTimestamp();

    String jobId = mViewData.getSourceJobId();
    MailJob job = LUIMain.getJobCache().getJob(jobId);
    try (Sync.Lock readLock = Sync.getReadLock(job)) {
      // check that the source job still exists and is visible to this user
      if (
        (job == null) || (job.getmState() == StateType.DELETED)
      ) {
        // A missing or deleted source job produces a user error and "input" before anything is
        // copied.
        addActionError(getText("templateGallery/copyContent.err.sourceJobDeleted"));
        throw new Struts2Action.StepFailedException("input");
      }
      // Visibility is checked separately, with its own message for insufficient rights.
      if (!mCurrentUser.isJobVisible(jobId)) {
        addActionError(getText("app.err.insufficientRights"));
        throw new Struts2Action.StepFailedException("input");
      }
      mViewData.setTemplateGalleryType(TemplateGalleryType.COPY);
      ContentBaseForm sourceForm;
      // The form type follows the source job's content: an HTML form for HTML content, otherwise a
      // plain form.
      if (job.isContentHTML()) {
        sourceForm = mViewData.getHTMLContentForm(mRequest, mResponse);
        job.getmContent().modelToBean(sourceForm);
        // If the source content came from a template, the template's source text is restored and
        // the stored placeholder values are applied to it again.
        TemplateSelectionDetails selectedTemplate = sourceForm.getmSelectedTemplate();
        if (selectedTemplate != null) {
          TemplateSource templateSource = selectedTemplate.getmTemplateSource();
          ((HTMLContentForm)sourceForm).setmHTMLSource(templateSource.getmHTMLSource());
          ((HTMLContentForm)sourceForm).setmAltText(templateSource.getmPlainText());
          sourceForm.applyTemplatePlaceholders();
        }
      }
      else {
        sourceForm = mViewData.getPlainContentForm(mRequest, mResponse);
        job.getmContent().modelToBean(sourceForm);
        TemplateSelectionDetails selectedTemplate = sourceForm.getmSelectedTemplate();
        if (selectedTemplate != null) {
          TemplateSource templateSource = selectedTemplate.getmTemplateSource();
          ((PlainContentForm)sourceForm).setmText(templateSource.getmPlainText());
          sourceForm.applyTemplatePlaceholders();
        }
      }

      LandingPages landingPages = sourceForm.getmLandingPages();
      // A null value stays null; otherwise the form gets a new LandingPages built from the
      // source's, with false as second argument.
      sourceForm.setmLandingPages((landingPages == null) ? null : new LandingPages(landingPages, false));
    }
    // Set after the lock is released, on whatever the view data now returns as its content form.
    mViewData.getContentForm().setmModificationTimestamp(modificationTimestamp);
    mViewData.getContentForm().setmJob(copyJob);
  }

  //######################################################################################################################
  // UpLoad
  //######################################################################################################################

  public static class UploadAction extends ExceptionAwareAction {
    /**
     * Struts 1 action receiving the uploaded HTML file. A user-facing upload error redirects to
     * the error JSP, confirming back to the cancel URL. On success it finds the gallery view data
     * through viewDataSessionKey and applies the upload to its HTML form in standard mode. It then
     * redirects to successurl.
     */
    public ActionForward performAction(
      ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response
    )
    throws IOException, ServletException, ActionException, InvalidUsageException, InternalServerException
    {
      HTMLUploadUtil.HTMLUploadResult uploadResult;
      try {
        uploadResult = HTMLUploadUtil.doUpload((FileUploadForm)form, request);
      }
      catch (MessageForUserException e) {
        // The error page's confirm URL is the request's cancelurl, and the message key comes from
        // the exception.
        return HTMLUploadUtil.prepareUploadResult(
          "/JSP/errorJSP.jsp?errorConfirmUrl=" + Util.encodeURLString(request.getParameter("cancelurl"))
            + "&errorMessageKey=" +e.getMessageKey(),
          response
        );
      }

      HttpSession session = request.getSession();
      // The view data is looked up under the key given by the request, which getUploadHTMLFileUrl
      // sets to TemplateGalleryViewData.SESSION_KEY.
      TemplateGalleryViewData viewData = (TemplateGalleryViewData)LUIMain.getFromSessionSafely(session, request.getParameter("viewDataSessionKey"));
      HTMLContentForm contentForm = viewData.getHTMLContentForm(request, response);

      uploadResult.apply(contentForm);
      viewData.setTemplateGalleryType(TemplateGalleryType.UPLOAD);
      String transferContent = request.getParameter("transferContent");
      // Boolean.parseBoolean returns true only for "true" in any letter case; a missing or other
      // value, such as "yes", gives false.
      viewData.setTransferContent(Boolean.parseBoolean(transferContent));
      // Without transfer, alt text from the upload is emptied, while the alt-text flag itself is
      // left as the upload set it.
      if (!viewData.isTransferContent() && contentForm.ismHasAltText()) {
        contentForm.setmAltText("");
      }
      contentForm.setmIsUploadedHTML(true);
      contentForm.setmSelectedTemplate(null);
      contentForm.setmEditMode(HTMLContentEditMode.STANDARD);
      contentForm.setmMustSelectContentType(false);
      contentForm.setmAutoCSSInlining(true);
      contentForm.setmAllImagesInline(PreferencesUser.getFromSession(session).getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__ALL_IMAGES_INLINE, false));

      contentForm.setmShowPreviewPane(true);
      // Web fonts are cleared, and the preview pane is shown, unlike the empty-page path which
      // hides it.
      contentForm.setmWebFonts(null);

      // Prepares display here, which is why saveUploadedContent only sets the reset flag.
      viewData.prepareNewContentForDisplay();

      return HTMLUploadUtil.prepareUploadResult(request.getParameter("successurl"), response);
    }
  }

  //######################################################################################################################
  // StationaryTransferData
  //######################################################################################################################

  protected static class StationaryTransferData {
    /**
     * Holds the old HTML content, captured before a stationery replaces the form, and pours it
     * into the new stationery's blocks via transfer. Forced to true when the old content came from
     * a template.
     */
    private boolean mHasAltText;
    /**
     * The user's drop-in tags, restored in transfer when they differ from the stationery's tags.
     */
    private String mUserOpeningTag;
    private String mUserClosingTag;
    /**
     * Old content split into ordered HTML chunks: one chunk per stationery block, or a single body
     * chunk for other content.
     */
    private Vector<String> mUserContentBlocks;
    /**
     * Binaries of the old content keyed by CID, including re-keyed placeholder binaries; added to
     * the new page after the blocks are filled.
     */
    private Hashtable<String, HTMLBinary> mHTMLBinaries = new Hashtable<>();

    /**
     * In TEMPLATE mode the template is rendered to final HTML, its page binaries are collected and
     * placeholder binaries are re-keyed, and the body becomes one chunk. In other modes the HTML
     * edit buffer is prepared first. Stationery modes are split at the block markers, and anything
     * else yields its body.
     */
    protected StationaryTransferData(
      TemplateGalleryViewData currentViewData, HttpServletRequest request, HttpServletResponse response
    )
    throws InternalServerException
    {
      HTMLContentForm form = currentViewData.getHTMLContentForm(request, response);
      HTMLContentEditMode currentEditMode = form.getmEditMode();

      if (currentEditMode == HTMLContentEditMode.TEMPLATE) {
        mHasAltText = true;
        try {
          form.createFinalContentFromTemplateSource(TemplateSource.EmptyValueHandlingType.USE_EMPTY_VALUE);
        }
        catch (TemplateSource.MissingPlaceholderValuesException | TemplateSource.UnreplaceablePlaceholdersException e) {
          // Checked template exceptions become an Error rather than a user message.
          throw new Error("Error creating final content from template source");
        }
        HTMLPage page = form.getmHTMLPage();
        for (String cid : page.getBinaryCIDs()) mHTMLBinaries.put(cid, page.getBinary(cid));

        // The HTML source is read after rendering, and the old CIDs of placeholder binaries are
        // rewritten in it, longest first as ordered by OldToNewCIDMap.
        StringBuilder html = new StringBuilder(form.getmHTMLSource());
        TemplatePlaceholderValues values = form.getmPlaceholderValues();
        if (values != null) {
          // re-map binary CIDs
          OldToNewCIDMap cidMap = new OldToNewCIDMap();
          for (String cid : values.getAllBinaryCIDs()) {
            HTMLBinary binary = values.getBinaryForCID(cid);
            if (binary != null) {
              String newCID = HTMLBinaryUtil.generateCID();
              mHTMLBinaries.put(newCID, binary);
              cidMap.put(cid, newCID);
            }
          }
          for (String oldCID : cidMap.keySet()) {
            String newCID = cidMap.get(oldCID);
            Util.replaceStringBuilder(html, oldCID, newCID);
          }
        }
        mUserContentBlocks = extractPageBody(html.toString());
      }
      else {
        mHasAltText = form.ismHasAltText();
        // Fills the content edit buffer from the HTML tab, which the block and body extraction
        // below read.
        form.prepareForEdit(ContentBaseForm.EditorTab.HTML);
        if ((currentEditMode == HTMLContentEditMode.STATIONERY) || (currentEditMode == HTMLContentEditMode.DESIGN_STATIONERY)) {
          mUserContentBlocks = extractBlocksFromStationary(form.getmContentEditBuffer());
        }
        else {
          mUserContentBlocks = extractPageBody(form.getmContentEditBuffer());
        }
        HTMLPage page = form.getmHTMLPage();
        for (String cid : page.getBinaryCIDs()) mHTMLBinaries.put(cid, page.getBinary(cid));
      }
      mUserOpeningTag = form.getmDropInOpeningTag();
      mUserClosingTag = form.getmDropInClosingTag();
    }

    /**
     * Fills the stationery now in the form with the captured chunks. The form gets the default
     * "{{" and "}}" drop-in tags, and the chunk count is mapped onto the stationery's block count.
     * The edit is applied, the old binaries are added, and default tags are rewritten to the
     * user's tags when those differ. If either count is zero, no block or binary is transferred.
     */
    protected void transfer(HTMLContentForm form, HttpServletRequest request, HttpServletResponse response)
    throws InternalServerException
    {
      form.setmIsUploadedHTML(false);
      form.setmSelectedTemplate(null);
      form.setmUseDropIns(true);
      form.setmDropInOpeningTag("{{");
      form.setmDropInClosingTag("}}");
      form.setmHasAltText(mHasAltText);
      // Without alt text the alt text is set to null, so it is also left out of the tag rewrite at
      // the end.
      if (!form.ismHasAltText()) form.setmAltText(null);

      form.prepareForEdit(ContentBaseForm.EditorTab.HTML);
      String stationary = form.getmContentEditBuffer();
      int destinationBlockCount = getBlockCountFromStationery(stationary);
      int sourceBlockCount = mUserContentBlocks.size();
      if ((sourceBlockCount > 0) && (destinationBlockCount > 0)) {
        try {
          // Equal counts map one to one; for example 3 chunks fill blocks 1, 2 and 3.
          if (destinationBlockCount == sourceBlockCount) {
            for (int i = 0; i < sourceBlockCount; i++) {
              int blockID = i + 1;
              stationary = setBlockInStationery(stationary, blockID, mUserContentBlocks.get(i));
            }
          }
          else if (destinationBlockCount <= 2) {
            if (sourceBlockCount == 1) { // put single block into the first block
              int blockID = 1;
              stationary = setBlockInStationery(stationary, blockID, mUserContentBlocks.get(0));
            }
            else { // copy the top block (if there are two) and merge all other blocks into the last block
              if (destinationBlockCount == 2) {
                int blockID = 1; // top block
                stationary = setBlockInStationery(stationary, blockID, mUserContentBlocks.get(0));
              }
              StringBuilder centerBlockContent = new StringBuilder(mUserContentBlocks.get(destinationBlockCount - 1));
              for (int i = destinationBlockCount; i < sourceBlockCount; i++) {
                centerBlockContent.append("<hr />").append(mUserContentBlocks.get(i));
              }
              stationary = setBlockInStationery(stationary, destinationBlockCount, centerBlockContent.toString());
            }
          }
          else {
            // Three or more target blocks with a single chunk: it goes into block 2 and the other
            // blocks keep the stationery's content.
            if (sourceBlockCount == 1) { // single block goes into block 2
              int blockID = 2;
              stationary = setBlockInStationery(stationary, blockID, mUserContentBlocks.get(0));
            }
            else if (sourceBlockCount == 2) { // two blocks go into blocks 1 and 2
              int blockID = 1;
              stationary = setBlockInStationery(stationary, blockID, mUserContentBlocks.get(0));
              blockID = 2;
              stationary = setBlockInStationery(stationary, blockID, mUserContentBlocks.get(1));
            }
            else { // copy first and last block and fill the blocks in between
              int blockID = 1;
              stationary = setBlockInStationery(stationary, blockID, mUserContentBlocks.get(0));
              blockID = destinationBlockCount;
              stationary = setBlockInStationery(stationary, blockID, mUserContentBlocks.get(sourceBlockCount - 1));

              if (sourceBlockCount < destinationBlockCount) { // fewer source blocks: fill the blocks in order
                for (int i = 1; i < sourceBlockCount - 1; i++) {
                  blockID = i + 1;
                  stationary = setBlockInStationery(stationary, blockID, mUserContentBlocks.get(i));
                }
              }
              else { // more source blocks: merge the surplus into the second-to-last block
                for (int i = 1; i < destinationBlockCount - 2; i++) {
                  blockID = i + 1;
                  stationary = setBlockInStationery(stationary, blockID, mUserContentBlocks.get(i));
                }
                StringBuilder centerBlockContent = new StringBuilder(mUserContentBlocks.get(destinationBlockCount - 2));
                for (int i = destinationBlockCount - 1; i < sourceBlockCount - 1; i++) {
                  centerBlockContent.append("<hr />").append(mUserContentBlocks.get(i));
                }
                stationary = setBlockInStationery(stationary, destinationBlockCount - 1, centerBlockContent.toString());
              }
            }
          }
        }
        catch (NumberFormatException e) {
          throw new Error("Invalid block id");
        }

        // The filled buffer is written back and applied, so the form's page now holds the
        // stationery with the user's content.
        form.setmContentEditBuffer(stationary);
        form.applyEditResult(request, response);
        // The old binaries are added under their captured CIDs, then binaries that are no longer
        // needed are removed from the page, with the alt text passed in.
        if (!mHTMLBinaries.isEmpty()) {
          HTMLPage page = form.getmHTMLPage();
          Enumeration<String> cids = mHTMLBinaries.keys();
          while (cids.hasMoreElements()) {
            String cid = cids.nextElement();
            page.setBinary(cid, mHTMLBinaries.get(cid));
          }
          page.removeUnnecessaryBinaries(form.getmAltText());
        }
      }

      // if user drop-in tags are different from stationary tags, transform drop-ins
      if (!"{{".equals(mUserOpeningTag) || !"}}".equals(mUserClosingTag)) {
        form.setmDropInOpeningTag(mUserOpeningTag);
        form.setmDropInClosingTag(mUserClosingTag);
        String newHTML = replaceDefaultDropInTags(form.getmHTMLSource(), mUserOpeningTag, mUserClosingTag);
        form.setmHTMLSource(newHTML);
        if (form.ismHasAltText() && (form.getmAltText() != null)) {
          form.setmAltText(
            replaceDefaultDropInTags(form.getmAltText(), mUserOpeningTag, mUserClosingTag)
          );
        }
      }
    }

    /**
     * Rewrites each default drop-in to the new tags, keeping its inner text. For "a {{x}} b" with
     * "<<<" and ">>>", the drop-in at 2..6 becomes "<<<x>>>"; the length grows by 2, offset
     * becomes 5 + 2 = 7, and the next search starts at 9, just after the new closing tag. An
     * opening tag with no closing tag after it ends the loop.
     */
    private static String replaceDefaultDropInTags(String content, String newOpeningTag, String newClosingTag) {
      StringBuilder result = new StringBuilder(content);
      String defaultOpeningTag = "{{";
      int openLength = defaultOpeningTag.length();
      String defaultClosingTag = "}}";
      int closeLength = defaultClosingTag.length();

      // Starting at minus the closing length makes the first search begin at index 0.
      int offset = -closeLength;
      while (true) {
        int openingTagStart = Util.indexIn(result, defaultOpeningTag, offset + closeLength);
        if (openingTagStart <= -1) break;
        int closingTagStart = Util.indexIn(result, defaultClosingTag, openingTagStart + openLength);
        // The closing tag is searched after the opening tag, so any hit lies beyond it; this check
        // only stops the loop when no closing tag is found, where the index is -1.
        if (closingTagStart <= openingTagStart) break;
        String dropInContent = result.substring(openingTagStart + openLength, closingTagStart);
        int oldLength = result.length();
        result.replace(openingTagStart, closingTagStart + closeLength, newOpeningTag + dropInContent + newClosingTag);
        // continue behind the replaced drop-in, corrected by the change in length
        offset = closingTagStart + (result.length() - oldLength);
      }
      return result.toString();
    }

    /**
     * Returns a one-element list with the text between the body tags. The tags are matched
     * case-sensitively, either as "<body>" or as "<body " up to the next '>'. For "<html><body
     * class=x>Hi</body></html>" the result is "Hi". If only one of the tags is found, the text
     * after or before it is taken; with neither, the whole source is returned.
     */
    private static Vector<String> extractPageBody(String pageSource) {
      Vector<String> result = new Vector<>();
      int contentIndex = pageSource.indexOf("<body>");
      if (contentIndex > -1) {
        contentIndex += 6;
      }
      else {
        contentIndex = pageSource.indexOf("<body ");
        if (contentIndex > -1) {
          contentIndex = pageSource.indexOf('>', contentIndex + 6);
          if (contentIndex > -1) contentIndex += 1;
        }
      }
      int endIndex = pageSource.indexOf("</body>", (contentIndex == -1) ? 0 : contentIndex);
      if ((contentIndex > -1) && (endIndex > contentIndex)) {
        result.add(pageSource.substring(contentIndex, endIndex));
      }
      else if ((contentIndex > -1) && (endIndex == -1)) {
        result.add(pageSource.substring(contentIndex));
      }
      else if ((contentIndex == -1) && (endIndex > -1)) {
        result.add(pageSource.substring(0, endIndex));
      }
      else {
        result.add(pageSource);
      }
      return result;
    }

    /**
     * Collects block contents in order, starting at block 1 and stopping at the first missing
     * marker, '>' or end marker. For "<!--block-start:1--><div class=a>X</div><!--block-end:1-->"
     * the result is ["X"]. Inner "</div>" tags do not end a block, because the end marker includes
     * the comment.
     */
    private static Vector<String> extractBlocksFromStationary(String stationaryContent) {
      Vector<String> result = new Vector<>();
      int pos = 1;
      while (true) {
        String startBlockTag = MessageFormat.format("<!--block-start:{0}--><div", pos);
        int tagPos = stationaryContent.indexOf(startBlockTag);
        if (tagPos == -1) break;
        int contentStartPos = stationaryContent.indexOf('>', tagPos + startBlockTag.length());
        if (contentStartPos == -1) break;
        contentStartPos += 1;
        String endBlockTag = MessageFormat.format("</div><!--block-end:{0}-->", pos);
        int contentEndPos = stationaryContent.indexOf(endBlockTag, contentStartPos);
        if (contentEndPos == -1) break;
        result.add(stationaryContent.substring(contentStartPos, contentEndPos));
        pos++;
      }
      return result;
    }

    /**
     * Counts consecutive start markers from 1; for markers 1, 2 and 4 it returns 2, and with no
     * markers it returns 0.
     */
    private static int getBlockCountFromStationery(String stationaryContent) {
      int pos = 1;
      while (stationaryContent.contains(MessageFormat.format("<!--block-start:{0}--><div", pos))) pos++;
      return pos - 1;
    }

    /**
     * Replaces the content between a block's opening div and its end marker. The input is returned
     * unchanged when the start marker, its '>' or a matching end marker after it cannot be found.
     */
    private static String setBlockInStationery(String stationaryContent, int blockID, String newBlockContent) {
      String startBlockTag = MessageFormat.format("<!--block-start:{0}--><div", blockID);
      int tagPos = stationaryContent.indexOf(startBlockTag);
      if (tagPos > -1) {
        int contentStartPos = stationaryContent.indexOf('>', tagPos + startBlockTag.length());
        if (contentStartPos > -1) {
          contentStartPos += 1;
          String endBlockTag = MessageFormat.format("</div><!--block-end:{0}-->", blockID);
          int contentEndPos = stationaryContent.indexOf(endBlockTag, contentStartPos);
          if (contentEndPos > contentStartPos) {
            return
              stationaryContent.substring(0, contentStartPos)
              + newBlockContent
              + stationaryContent.substring(contentEndPos);
          }
        }
      }
      return stationaryContent;
    }
  }

  //######################################################################################################################
  // preview
  //######################################################################################################################

  private StringBuilder mPreviewHTML;

  /**
   * Renders the selected gallery entry as standalone preview HTML in mPreviewHTML. Expert
   * templates get their placeholders filled with automatic values. Any other gallery type loads
   * the design stationery, points its cid: references at preview servlet URLs, drops website link
   * tags, inserts web fonts and swaps tips for filler text. Both then get sample contact and list
   * values and a UTF-8 meta tag.
   */
  public String showPreview() {
    return execute(() -> {
      String openingTag, closingTag;
      try {
        // Only EXPERT_TEMPLATE takes this branch; every other gallery type is previewed as the
        // selected design stationery.
        if (mViewData.mTemplateGalleryType == TemplateGalleryType.EXPERT_TEMPLATE) {
          SystemTemplate sysTemplate = TemplateCache.getSystemTemplate(new ZSystemTemplateID(mViewData.getExpertTemplateEntryName()));
          // A template that no longer exists gives a user error and "input", as in
          // saveSystemExpertTemplate.
          if (sysTemplate == null) {
            addActionError(getText("templateGallery/systemTemplates.err.templateNoLongerAvailable"));
            throw new Struts2Action.StepFailedException("input");
          }
          TemplateSource templateSource = new TemplateSelectionDetails(
            sysTemplate, mViewData.getExpertTemplateLanguage()
          ).getmTemplateSource();
          String html = templateSource.getmHTMLSource();
          openingTag = sysTemplate.getmOpeningTag();
          closingTag = sysTemplate.getmClosingTag();
          mPreviewHTML = new StringBuilder(
            templateSource.replacePlaceholdersForHTML(
              html, null, null,
              TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE,
              openingTag, closingTag,
              false, true
            )
          );
        }
        else {
          DesignStationery stat;
          // The stream is read the same way as in saveSystemDesignStationery: an int length, that
          // many skipped bytes, then the serialized stationery.
          try (InputStream templateIS = TemplateGalleryThumbnail.getTemplateInputStream(mViewData.getDesignTemplate(), mViewData.isShowLogo());) {
            int serializedPos = IOUtil.readInt(templateIS);
            // skip the leading section whose length is stored in front of the serialized stationery
            templateIS.skipNBytes(serializedPos);
            try (ObjectInputStream ois = new ObjectInputStream(templateIS);) {
              stat = (DesignStationery)ois.readObject();
              stat.resolveLogo(mCurrentUser);
            }
          }
          catch (FileNotFoundException fe) {
            addActionError(getText("templateGallery/systemTemplates.err.templateNoLongerAvailable"));
            throw new Struts2Action.StepFailedException("input");
          }
          HTMLPage page = stat.getmHTMLPage();
          mPreviewHTML = new StringBuilder(page.getmHTMLCode());
          HTMLPageServlet.CIDConverter converter = new HTMLPageServlet.CIDConverter();
          // The base URL goes through encodeURL, so session tracking can be added to it when the
          // container requires that.
          String previewURL = mResponse.encodeURL(mRequest.getContextPath() + "/html?");
          Hashtable<String, HTMLBinary> inlineBinaries = new Hashtable<>();
          for (String cid : page.getBinaryCIDs()) {
            String tBinaryURL = converter.convertCIDToViewableURL(
              previewURL, HTMLPageServlet.BinarySource.DESIGN_STATIONERY_GALLERY_PREVIEW, cid, true
            );
            // Every "cid:" reference to this binary is replaced by its viewable URL, so the
            // browser loads the image over HTTP.
            Util.replaceStringBuilder(mPreviewHTML, "cid:" + cid, tBinaryURL);
            inlineBinaries.put(cid, page.getBinary(cid));
          }
          // The binaries are kept in the view data next to the URLs built for
          // BinarySource.DESIGN_STATIONERY_GALLERY_PREVIEW.
          mViewData.setPreviewInlineBinaries(inlineBinaries);

          // Stationery drop-in tags, used below to find the link tags and the contact drop-ins.
          openingTag = stat.getmDropInOpeningTag();
          closingTag = stat.getmDropInClosingTag();

          // remove URL tags
          Util.replaceStringBuilder(mPreviewHTML, openingTag + "*MyWebsiteURL aTagOpen" + closingTag, "");
          Util.replaceStringBuilder(mPreviewHTML, openingTag + "*MyWebsiteURL aTagOpenNotTracked" + closingTag, "");
          Util.replaceStringBuilder(mPreviewHTML, openingTag + "*MyWebsiteURL aTagClose" + closingTag, "");

          // insert web fonts
          FontList webFonts = stat.getmWebFonts();
          // Web fonts go into the head, then tips in the HTML are replaced with filler text.
          FontList.insertWebFontTagsIntoHead(mPreviewHTML, webFonts, false);
          UserTemplateToSystemTemplateViewData.replaceTipsWithLoremIpsum(mPreviewHTML);
        }
        // Removes declarations like "height: 100% !important;", with optional whitespace and an
        // optional semicolon, from both kinds of preview.
        Pattern percent_100_Pattern = Pattern.compile("height:\\s*100%\\s*!important;?");
        Util.replaceStringBuilder(mPreviewHTML, percent_100_Pattern, "");
      }
      catch (IOException | ClassNotFoundException e) {
        // Any read or deserialization failure other than a missing gallery entry becomes an
        // InternalServerException.
        throw new InternalServerException("Error loading selected template", e);
      }
      catch (
        TemplateSource.UnreplaceablePlaceholdersException | TemplateSource.MissingPlaceholderValuesException e
      ) {
        throw new Error("not supposed to happen here", e);
      }

      // Each contact field's drop-in, wrapped in the branch's tags, is replaced with the user's
      // contact data; WEBSITE_URL uses the website-URL drop-in data instead of the contact-field
      // data.
      ContactData contactData = LUIMain.getContactDataCache().getEntry(mCurrentUser);
      for (ContactField cField : ContactField.values()) {
        String replacement =
          (cField == ContactField.WEBSITE_URL)
            ? new SysDropInMyWebsiteURLData(contactData, null).getReplacementContent(null, null, null, true)
            : new SysDropInMyContactData(cField, contactData).getReplacementContent(null, null, null, true);
        Util.replaceStringBuilder(mPreviewHTML, openingTag + cField.mDropIn.mName + closingTag, replacement);
      }

      // others
      Util.replaceStringBuilder(mPreviewHTML, openingTag + "*FromAddress" + closingTag, "sender.address@provider.com");
      // The sender and list-name drop-ins get fixed sample values in the preview.
      Util.replaceStringBuilder(mPreviewHTML, openingTag + "*ListName" + closingTag, "My Newsletter List");

      // Declares UTF-8 because getPreviewStream encodes the HTML as UTF-8 bytes.
      ContentTransformationUtil.insertCharsetMetaTag(mPreviewHTML, "utf-8");

      return "createPreview";
    });
  }

  /**
   * Must be called after showPreview has set mPreviewHTML on this action instance; each call
   * returns a new stream over a fresh UTF-8 byte copy.
   */
  public InputStream getPreviewStream() {
    return new ByteArrayInputStream(mPreviewHTML.toString().getBytes(StandardCharsets.UTF_8));
  }

  //######################################################################################################################
  // old to new CID map
  //######################################################################################################################

  // longer CIDs sort first, so a CID that is a prefix of another one is replaced after it
  private static class OldToNewCIDMap extends TreeMap<String, String> {
    /**
     * Equal lengths fall back to String.compareTo, so distinct CIDs never compare equal and none
     * overwrite each other; keys "b", "aa" and "c" iterate as "aa", "b", "c".
     */
    private OldToNewCIDMap() {
      super(
        (c1, c2) -> {
          if (c1.length() > c2.length()) return -1;
          if (c2.length() > c1.length()) return 1;
          return c1.compareTo(c2);
        }
      );
    }
  }

}
