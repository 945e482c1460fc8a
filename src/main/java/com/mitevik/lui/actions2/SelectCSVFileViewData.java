/*
 * Backs a file-selection page that collects an uploaded or server-side text file, its encoding
 * and, for spreadsheet uploads, the chosen sheet, then hands the result to a CSVFileProvider taken
 * from the HTTP session. prepare must run first: it records the ContentUsageType, which picks the
 * provider's session key as well as every URL and message key returned below, and resets the
 * per-page state. For spreadsheets, prepareForSheetSelection stores one
 * SpreadsheetDocumentSheetInfo per sheet and locks a transient reference on each sheet's non-null
 * raw-data PersistentLargeObject. Those locks are released under LUIMain.GATEKEEPER when the
 * sheets are replaced, when prepare runs again or when the object is unbound from the session.
 * processSubscribers resolves the hosted import target from session state and runs the provider's
 * import under write locks.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.action.TestSendAction;
import com.mitevik.lui.form.CSVFileProvider;
import com.mitevik.lui.form.TestRecipientsForm;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.ImportTargetType;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedDataImportLaunchHistory;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedListActionErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.SpreadsheetDocumentSheetInfo;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.JustInTimeDataUsage;
import com.mitevik.lui.model.it019.SpreadsheetDocumentType;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZSpreadsheetDocumentDetails;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionError;

/**
 * Implementing HttpSessionBindingListener makes the servlet container call valueUnbound when this
 * object leaves the session, which is where held sheet locks are dropped.
 */
public class SelectCSVFileViewData extends Struts2ViewData implements HttpSessionBindingListener {

  /**
   * Evaluates to "SelectCSVFileViewData.sessionKey", because getSimpleName drops the package.
   */
  public static final String SESSION_KEY = SelectCSVFileViewData.class.getSimpleName() + ".sessionKey";

  /**
   * Enumeration of known content usage types.
   *
   */
  public enum ContentUsageType {
    /**
     * Each constant decides which session attribute supplies the CSVFileProvider and which success
     * URL, cancel URL and message keys the switch methods below return; all thirteen are handled
     * by every one of those switches.
     */
    EDIT_MEMBERS_IMPORTER,
    EDIT_SUBSCRIBERS_IMPORTER,
    IMPORT_MEMBERS_NOW,
    IMPORT_SUBSCRIBERS_NOW,
    SUBSCRIBER_FILE_UPLOAD_HRL_WIZARD,
    SUBSCRIBER_FILE_UPLOAD_HLL_WIZARD,
    RESUME_SUBSCRIBER_FILE_UPLOAD_CREATE_HRL,
    LAUNCH_MEMBERS_IMPORTER,
    LAUNCH_SUBSCRIBERS_IMPORTER,
    RECIPIENTS,
    TARGET_GROUP_RECIPIENTS,
    TEST_RECIPIENTS,
    IMPORT_SUBSCRIBERS_AS_RECIPIENTS
    ;
  }

  /**
   * Enumeration of available encodings.
   *
   */
  public static enum Encoding {
    /**
     * mName is the charset name that ends up in mEncoding and is passed to applyNewTextFile; mKey
     * is the resource key for the label shown to the user.
     */
    ENC_ISO_8859_1          ("ISO-8859-1",    "selectCSVFile.label.iso1"),
    ENC_ISO_8859_2          ("ISO-8859-2",    "selectCSVFile.label.iso2"),
    ENC_ISO_8859_3          ("ISO-8859-3",    "selectCSVFile.label.iso3"),
    ENC_ISO_8859_4          ("ISO-8859-4",    "selectCSVFile.label.iso4"),
    ENC_ISO_8859_5          ("ISO-8859-5",    "selectCSVFile.label.iso5"),
    ENC_ISO_8859_7          ("ISO-8859-7",    "selectCSVFile.label.iso7"),
    ENC_ISO_8859_9          ("ISO-8859-9",    "selectCSVFile.label.iso9"),
    ENC_ISO_8859_15         ("ISO-8859-15",   "selectCSVFile.label.iso15"),
    ENC_CHINESE_GB_2312     ("GB2312",        "selectCSVFile.label.gb2312"),
    ENC_CHINESE_BIG5        ("BIG5",          "selectCSVFile.label.big5"),
    ENC_JAPANESE_ISO_2022_JP("ISO-2022-JP",   "selectCSVFile.label.iso-2022-jp"),
    ENC_JAPANESE_X_EUC_JP   ("X-EUC-JP",      "selectCSVFile.label.x-euc-jp"),
    ENC_JAPANESE_X_SJIS     ("X-SJIS",        "selectCSVFile.label.x-sjis"),
    ENC_KOREAN              ("EUC-KR",        "selectCSVFile.label.euc-kr"),
    ENC_UTF_8               ("UTF-8",         "selectCSVFile.label.utf8"),
    ENC_UTF_16              ("UTF-16",        "selectCSVFile.label.utf16");

    /**
     * Charset name as written in the first constructor argument, for example "ISO-8859-1" for
     * ENC_ISO_8859_1.
     */
    public final String mName;
    /**
     * Message resource key, despite the constructor parameter being named displayName.
     */
    public final String mKey;

    private Encoding(final String name, final String displayName) {

      mName   = name;
      mKey    = displayName;
    }
  }

  /**
   * Launch info.
   *
   */
  private static class LaunchInfo {

    /// Launch file's type.
    private final SpreadsheetDocumentType mSpreadsheetDocumentType;
    /// Launch file's sheet name.
    private final String mSheetName;

    /**
     * Launch info constructor.
     * @param spreadsheetDocumentDetails Full spreadsheet document details.
     *   May be null if the importer hasn't a launch file.
     */
    private LaunchInfo(final ZSpreadsheetDocumentDetails spreadsheetDocumentDetails) {

      // Values are copied once so the launch file's type and sheet stay available even if the
      // provider's CSVFile details change later.
      if (spreadsheetDocumentDetails != null) {
        mSpreadsheetDocumentType = spreadsheetDocumentDetails.mType;
        mSheetName               = spreadsheetDocumentDetails.mSheetName;
      }
      else {
        // Importer hasn't a launch file.
        mSpreadsheetDocumentType = null;
        // Both fields stay null together, so getLaunchFileType and getLaunchSheetName return null
        // for an importer with no launch file.
        mSheetName               = null;
      }
    }
  }

  /// Launch info. Not null if 'Launch Importer' action is in progress, null otherwise.
  private LaunchInfo mLaunchInfo;

  /// Type of content usage.
  private ContentUsageType mContentUsageType;

  /// Text file upload management object.
  private CSVFileProvider mCSVFileProvider;

  /// Uploaded file's data.
  private File mUploadedFile;
  /**
   * Original client file name, content type and size of the upload; the size is kept as a String.
   */
  private String mUploadedFileName;
  private String mUploadedFileContentType;
  private String mUploadedFileSize;

  /// Text file details.
  private String mServerFileName = "";
  /**
   * ISO-8859-1 is the default until setFileEncoding is called; prepare restores it.
   */
  private String mEncoding       = Encoding.ENC_ISO_8859_1.mName;
  /**
   * Set from outside through setSpreadsheetDocumentType; a non-null value changes the
   * TEST_RECIPIENTS success URL.
   */
  private SpreadsheetDocumentType mSpreadsheetDocumentType;

  /// Constructor.
  public SelectCSVFileViewData(final ResourceBundle i18n) {

    // The resource bundle goes to the base view data; no other state is set until prepare.
    super(i18n);
  }

  /**
   * View initialization.
   *
   * @param session Http session object.
   * @param contentUsageType Type of content usage.
   */
  public void prepare(final HttpSession session, final ContentUsageType contentUsageType)
                                                                           throws InvalidUsageException {
    // Assigned before the provider lookup, because getCSVFileProviderSessionKey switches on this
    // field.
    mContentUsageType = contentUsageType;

    // The provider type depends on the usage type, for example the seven hosted import usages all
    // share the "uploadSubscribersForm" attribute.
    mCSVFileProvider = (CSVFileProvider)LUIMain.getFromSessionSafely(session, getCSVFileProviderSessionKey());

    // Read here only to build the launch info below; the provider itself stays the source of truth
    // for the file.
    final CSVFile csvFile = mCSVFileProvider.getmCSVFile();

    // Only the two LAUNCH usages get a LaunchInfo, so isImporterLaunch is false for every other
    // usage.
    mLaunchInfo = (mContentUsageType == ContentUsageType.LAUNCH_MEMBERS_IMPORTER ||
                   mContentUsageType == ContentUsageType.LAUNCH_SUBSCRIBERS_IMPORTER) ?
                new LaunchInfo(csvFile.getmSpreadsheetDocumentDetails()) : null;

    // Initialize fields with default values.
    mUploadedFile              = null;
    // Upload metadata is cleared so a previous page visit cannot leak a stale file name into
    // applyUploadedTextFile.
    mUploadedFileName          = null;
    mUploadedFileContentType   = null;
    mUploadedFileSize          = null;

    // An empty server file name makes isEncodingInitiallyHidden return true until a name is
    // entered.
    mServerFileName            = "";
    mEncoding                  = Encoding.ENC_ISO_8859_1.mName;
    mSpreadsheetDocumentType   = null;

    // The old sheet map's transient refs are released before it is cleared.
    releaseHeldSheetInfos();

    // Cleared after releasing so a later valueUnbound or prepareForSheetSelection finds no map and
    // does not release the same references a second time.
    mSelectedSheet             = null;
    mSheetInfos                = null;
    mSheetNames                = null;
  }

  /**
   * Commit just in time upload.
   */
  public void applyJustInTimeTextFile(final User user, final HttpSession httpSession) throws ExternalDataAccessException,
                                                                                             InternalServerException,
                                                                                             InvalidUsageException {
    // A just-in-time file is referenced by its server name only, so no large object and no upload
    // date are passed.
    mCSVFileProvider.applyNewTextFile(mServerFileName,
                                      mEncoding,
                                      null,
                                      null,
                                      user,
                                      httpSession);
  }

  /**
   * Commit uploaded file.
   * @param plo Large object containing file's data.
   */
  public void applyUploadedTextFile(final PersistentLargeObject plo, final User user, final HttpSession httpSession) throws ExternalDataAccessException,
                                                                                                                            InternalServerException,
                                                                                                                            InvalidUsageException {
    // The upload is stamped with the current time when it is committed, not when the file arrived.
    mCSVFileProvider.applyNewTextFile(mUploadedFileName,
                                      mEncoding,
                                      plo,
                                      new Date(System.currentTimeMillis()),
                                      user,
                                      httpSession);
  }

  /**
   * Upload spreadsheet file.
   *
   * @param user user.
   */
  public void applySpreadsheetFile(final User user) throws ExternalDataAccessException, InternalServerException {

    // Requires prepareForSheetSelection to have filled mSheetInfos; the selected name is looked up
    // there, so a name outside getSheetNames yields a null sheet info.
    mCSVFileProvider.applyNewSpreadsheetFile(mSheetInfos.get(mSelectedSheet), user);
  }

  /**
   * Upload spreadsheet file.
   * @param spreadsheetDocumentSheetInfo Spreadsheet document sheet info to upload.
   * @param user user.
   */
  public void applySpreadsheetFile(final SpreadsheetDocumentSheetInfo spreadsheetDocumentSheetInfo, final User user) throws ExternalDataAccessException, InternalServerException {

    // Bypasses the stored sheet map and selection, so no lock bookkeeping of this object is
    // involved.
    mCSVFileProvider.applyNewSpreadsheetFile(spreadsheetDocumentSheetInfo, user);
  }

  /**
   * Sheet selection preparation.
   * @param spreadsheetInfos Spreadsheet document
   *   sheet info enumerating sheets that contain CSV data.
   */
  public void prepareForSheetSelection(final Vector<SpreadsheetDocumentSheetInfo> spreadsheetInfos) {

    // The gatekeeper is held for the whole rebuild so lock and release calls on the sheet objects
    // run as one unit.
    try {
      // Entering kernel for the whole for-loop.
      LUIMain.GATEKEEPER.enter();

      // Releasing transient references held by the old sheet infos.
      if (mSheetInfos != null) {
        // Old locks are released before the map is replaced; otherwise the old infos would be
        // unreachable and their references never released.
        releaseTransientRefs(mSheetInfos);
      }

      // A Hashtable gives lookup by sheet name for preview, count and apply calls, while the
      // TreeSet below keeps the names sorted for display and preselection.
      mSheetInfos = new Hashtable<String,SpreadsheetDocumentSheetInfo>();

      mSheetNames = new TreeSet<String>();

      for (final SpreadsheetDocumentSheetInfo spreadsheetInfo : spreadsheetInfos) {

        final String sheetName = spreadsheetInfo.getmSheetName();

        // Keyed by sheet name; a later info with the same name replaces the earlier one in the
        // map.
        mSheetInfos.put(sheetName, spreadsheetInfo);

        mSheetNames.add(sheetName);

        final CSVFile csvFile = spreadsheetInfo.getmCSVFile();
        final PersistentLargeObject csvFileRawData = csvFile.getmRawData();

        // Sheets without raw data are not locked, and releaseTransientRefs applies the same null
        // test, so locks and releases stay paired.
        if (csvFileRawData != null) {
          try {
            // Adding a temporary reference (PLOProxy)
            //   to temporary PLO from spreadsheet CSV parsing.
            csvFileRawData.lockTransientRef();
          }
          catch (final ZXObjectStoreException e) {
            // This error is unexpected.
            LUIMain.sLogger.logAndNotify("Error when trying to lock transient ref on spreadsheet PLO with key '" +
                                         csvFileRawData.getKey() + "'.\r\n" +
                                         "Exception details: " + Util.getStackTrace(e));
          }
        }
      }

      // Preselecting alphabetically first sheet.
      mSelectedSheet = mSheetNames.first();
    }
    finally {
      // Runs even when the loop or first() throws, so the gatekeeper is never left entered.
      LUIMain.GATEKEEPER.exit();
    }
  }

  /**
   * Is this initial subscriber upload.
   *
   * @return true if subscribers are being uploaded for the first time to a new list, false otherwise.
   */
  public boolean isInitialSubscriberImport() {

    // Only the two wizard usages count as an initial import; importer edits, launches and
    // import-now usages return false.
    return (mContentUsageType == ContentUsageType.SUBSCRIBER_FILE_UPLOAD_HRL_WIZARD ||
       mContentUsageType == ContentUsageType.SUBSCRIBER_FILE_UPLOAD_HLL_WIZARD);
  }

  //
  // Standard accessor methods.
  //

  public File getUploadedFile() {
    // Setters here are plain assignments with no validation; prepare resets the fields each page
    // visit.
    return mUploadedFile;
  }

  public void setUploadedFile(final File uploadedFile) {
    // Together with the FileName and ContentType setters, these follow the Struts 2 pattern of a
    // File property plus <name>FileName and <name>ContentType properties for an upload.
    mUploadedFile = uploadedFile;
  }

  public String getUploadedFileFileName() {
    return mUploadedFileName;
  }

  public void setUploadedFileFileName(final String fileName) {
    // Used by applyUploadedTextFile and, when not just-in-time, by getFileName.
    mUploadedFileName = fileName;
  }

  public String getUploadedFileContentType() {
    return mUploadedFileContentType;
  }

  public void setUploadedFileContentType(final String contentType) {
    mUploadedFileContentType = contentType;
  }

  public String getUploadedFileSize() {
    return mUploadedFileSize;
  }

  public void setUploadedFileSize(final String fileSize) {
    // Stored as received; nothing here parses or checks the size.
    mUploadedFileSize = fileSize;
  }

  public String getServerFileName() {
    return mServerFileName;
  }

  public void setServerFileName(final String fileName) {
    // Used by applyJustInTimeTextFile and isEncodingInitiallyHidden, and returned by getFileName
    // in just-in-time mode.
    mServerFileName = fileName;
  }

  public String getFileEncoding() {
    return mEncoding;
  }

  public void setFileEncoding(final String encoding) {
    // Any string is accepted; it is not checked against the Encoding constants before it reaches
    // applyNewTextFile.
    mEncoding = encoding;
  }

  public void setSpreadsheetDocumentType(final SpreadsheetDocumentType type) {

    mSpreadsheetDocumentType = type;
  }

  public SpreadsheetDocumentType getSpreadsheetDocumentType() {

    return mSpreadsheetDocumentType;
  }

  //
  //////////////////////////
  //

  public Encoding[] getAvailableEncodings() {

    // Returned in declaration order, so the list starts with the ISO-8859 entries and ends with
    // UTF-8 and UTF-16.
    return Encoding.values();
  }

  /**
   * Is uploaded file a multi-sheet document.
   */
  public boolean isMultiSheetDocument() {

    // False both before any sheets are prepared and for a one-sheet document; for example three
    // sheets give true.
    return (mSheetInfos != null && mSheetInfos.size() > 1);
  }

  /**
   * Is this just in time file upload.
   */
  public boolean isJustInTime() {

    // Delegates to the provider, so it is only valid after prepare has set mCSVFileProvider.
    return mCSVFileProvider.isJustInTime();
  }

  /**
   * Is this Importer launch.
   */
  public boolean isImporterLaunch() {

    // Set only by prepare for the two LAUNCH usages.
    return (mLaunchInfo != null);
  }

  /**
   * Get Importer launch file's type.
   */
  public SpreadsheetDocumentType getLaunchFileType() {

    // The assert runs only when assertions are enabled; without them a non-launch call reaches a
    // null mLaunchInfo and throws NullPointerException.
    assert(isImporterLaunch());

    return mLaunchInfo.mSpreadsheetDocumentType;
  }

  /**
   * Get Importer launch file's sheet name.
   */
  public String getLaunchSheetName() {

    // Same precondition as getLaunchFileType: call only when isImporterLaunch is true.
    assert(isImporterLaunch());

    return mLaunchInfo.mSheetName;
  }

  /**
   * Get just in time data usage.
   */
  public JustInTimeDataUsage getJustInTimeDataUsage() {

    // Read live from the provider's current CSVFile rather than cached in this object.
    return mCSVFileProvider.getmCSVFile().getmJustInTimeDataUsage();
  }

  /**
   * Is file encoding initially hidden.
   */
  public boolean isEncodingInitiallyHidden() {

    // Hidden for regular uploads, for an empty server name, or when getByFileName recognizes the
    // name as a spreadsheet; it shows only for a just-in-time file whose name is not recognized as
    // a spreadsheet.
    return !isJustInTime() || mServerFileName.isEmpty() ||
           (SpreadsheetDocumentType.getByFileName(mServerFileName) != null);
  }

  /**
   * Get sheet names of uploaded spreadsheet document.
   */
  public TreeSet<String> getSheetNames() {

    // Null until prepareForSheetSelection runs and again after prepare.
    return mSheetNames;
  }

  /**
   * Get file name.
   */
  public String getFileName() {

    // Just-in-time files are named by the server path field, uploads by the client file name.
    return (isJustInTime()) ? mServerFileName : mUploadedFileName;
  }

  /**
   * Get preview data.
   * @param sheetName Sheet name.
   */
  public Vector<VectorBean<String>> getPreview(final String sheetName) {

    // The name must be one of getSheetNames; an unknown name makes the Hashtable lookup return
    // null and the call fail.
    return mSheetInfos.get(sheetName).getmPreview();
  }

  /**
   * Get remaining recipients count.
   * @param sheetName Sheet name.
   */
  public int getRemainingRecipientsCount(final String sheetName) {

    // Same lookup precondition as getPreview.
    return mSheetInfos.get(sheetName).getRemainingRecipientsCount();
  }

  /**
   * Get selected sheet.
   */
  public String getSelectedSheet() {

    // After prepareForSheetSelection this is the alphabetically first sheet until the user picks
    // another.
    return mSelectedSheet;
  }

  public void setSelectedSheet(final String sheetName) {

    // Not checked against the sheet map; applySpreadsheetFile(User) looks it up later.
    mSelectedSheet = sheetName;
  }

  // Spreadsheet sheets.
  /// Spreadsheet sheet names.
  private TreeSet<String> mSheetNames;
  /// Spreadsheet sheets' data.
  private Hashtable<String, SpreadsheetDocumentSheetInfo> mSheetInfos;
  /// Name of current (last selected) spreadsheet sheet.
  private String mSelectedSheet;

  // HttpSessionBindingListener methods.

  public void valueBound(final HttpSessionBindingEvent event) {

    // Nothing to do ...
  }

  /**
   * Session value unbinding callback.
   * Release all spreadsheet detail PLO transient reference locks held by this object.
   */
  @Override
  public void valueUnbound(final HttpSessionBindingEvent event) {

    // When LoginAction reports an active user switch for this session, unbinding keeps the locks
    // and returns early.
    if (LoginAction.isUserSwitchActive(event.getSession())) {
      return;
    }

    // Shares the release path with prepare, so unbinding and re-preparing both go through the
    // gatekeeper.
    releaseHeldSheetInfos();
  }

  /**
   * Releases the transient refs of the sheet infos held, under the gatekeeper. Nothing was locked
   * if no sheets were ever prepared.
   */
  private void releaseHeldSheetInfos() {

    // A null map means no sheets were prepared since the last reset, so there is nothing to
    // release; the map itself is left in place.
    if (mSheetInfos != null) {
      try {
        // Entered inside the try so the finally exit always runs once the release loop starts.
        LUIMain.GATEKEEPER.enter();

        releaseTransientRefs(mSheetInfos);
      }
      finally {
        LUIMain.GATEKEEPER.exit();
      }
    }
  }

  /**
   * Retrieve the success page URL.
   */
  public String getSuccessPageURL() {

    // A null usage type makes the switch throw NullPointerException, so prepare must have run; the
    // same holds for every switch below.
    switch(mContentUsageType) {
      case RECIPIENTS:
        return "/JSP/recipients/CSV/sourceDetails.jsp";
      case TEST_RECIPIENTS:
        // Spreadsheet test recipients choose between a JSP page and a direct parse action; plain
        // text files always go to the JSP page.
        if (mSpreadsheetDocumentType != null) {
          // The TEST_RECIPIENTS provider comes from the "testRecipientsForm" session attribute,
          // which this cast expects to be a TestRecipientsForm.
          final TestRecipientsForm form = (TestRecipientsForm)mCSVFileProvider;

          final UserColumns mulitKeyColumns = form.getmHostedObjectUserColumns();

          // Non-empty multi-key columns send the user to the parse page; with none, recipients are
          // added straight from the spreadsheet through the action URL.
          if (mulitKeyColumns != null && mulitKeyColumns.sizeOfMulti() != 0) {
            return "/JSP/testSend/parseRecipients.jsp";
          }
          // Builds the URL from the enum constant's name, for example
          // "...userAction=ADD_RECIPIENTS_FROM_SPREADSHEET".
          return "/testSend/parseRecipients.do?userAction=" + TestSendAction.UserAction.ADD_RECIPIENTS_FROM_SPREADSHEET;
        }
        return "/JSP/testSend/parseRecipients.jsp";
      case TARGET_GROUP_RECIPIENTS:
        return "/targetGroups/CSV/navigate.do?currentPage=source&next=true";
      case EDIT_MEMBERS_IMPORTER:
      case EDIT_SUBSCRIBERS_IMPORTER:
        return "/hostedList/editHostedDataImporter.do?currentPage=source&next=true";
      case SUBSCRIBER_FILE_UPLOAD_HRL_WIZARD:
        return "/JSP/hosted/recipientList/profileFields.jsp";
      case SUBSCRIBER_FILE_UPLOAD_HLL_WIZARD:
        return "/JSP/hosted/listservList/profileFields.jsp";
      case IMPORT_MEMBERS_NOW:
      case IMPORT_SUBSCRIBERS_NOW:
      case RESUME_SUBSCRIBER_FILE_UPLOAD_CREATE_HRL:
        return "/hostedList/uploadSubscribers.do?currentPage=source&next=true";
      case LAUNCH_MEMBERS_IMPORTER:
      case LAUNCH_SUBSCRIBERS_IMPORTER:
        return "/JSP/hosted/upload/importers.jsp";
      case IMPORT_SUBSCRIBERS_AS_RECIPIENTS:
        return "/JSP/recipients/simpleHosted/sourceDetails.jsp";
    }

    // Reached only if a constant has no case; Java requires a return or throw after a switch on an
    // enum.
    throw new Error("Unknown type");
  }

  /**
   * Retrieve the cancel page URL.
   */
  public String getCancelPageURL() {

    // Each usage returns to the page that started the file selection; the four hosted edit and
    // import-now usages share one source page.
    switch(mContentUsageType) {
      case RECIPIENTS:
        return "/JSP/recipients/CSV/source.jsp";
      case TEST_RECIPIENTS:
        return "/JSP/testSend/editRecipients.jsp";
      case TARGET_GROUP_RECIPIENTS:
        return "/JSP/targetGroups/CSV/source.jsp";
      case EDIT_MEMBERS_IMPORTER:
      case EDIT_SUBSCRIBERS_IMPORTER:
      case IMPORT_MEMBERS_NOW:
      case IMPORT_SUBSCRIBERS_NOW:
        return "/JSP/hosted/upload/source.jsp";
      case SUBSCRIBER_FILE_UPLOAD_HRL_WIZARD:
        return "JSP/hosted/recipientList/profileFields.jsp";
      case SUBSCRIBER_FILE_UPLOAD_HLL_WIZARD:
        return "JSP/hosted/listservList/profileFields.jsp";
      case RESUME_SUBSCRIBER_FILE_UPLOAD_CREATE_HRL:
        return "/JSP/explorer/explorer.jsp";
      case LAUNCH_MEMBERS_IMPORTER:
      case LAUNCH_SUBSCRIBERS_IMPORTER:
        return "/JSP/hosted/upload/importers.jsp";
      case IMPORT_SUBSCRIBERS_AS_RECIPIENTS:
        return "JSP/recipients/simpleHosted/sourceDetails.jsp";
    }

    // Only reached for a constant missing from the switch above.
    throw new IncompatibleClassChangeError();
  }

  /**
   * Retrieve content key.
   */
  public String getContentKey() {

    // Subscriber-flavored usages share one content message and member-flavored ones another, while
    // the importer edit usages use sample messages.
    switch(mContentUsageType) {
      case RECIPIENTS:
        return "selectCSVFile.msg.content.recipients";
      case TEST_RECIPIENTS:
        return "selectCSVFile.msg.content.testRecipients";
      case TARGET_GROUP_RECIPIENTS:
        return "selectCSVFile.msg.content.targetGroupRecipients";
      case EDIT_MEMBERS_IMPORTER:
        return "selectCSVFile.msg.content.sampleMembers";
      case EDIT_SUBSCRIBERS_IMPORTER:
        return "selectCSVFile.msg.content.sampleSubscribers";
      case SUBSCRIBER_FILE_UPLOAD_HRL_WIZARD:
      case SUBSCRIBER_FILE_UPLOAD_HLL_WIZARD:
      case IMPORT_SUBSCRIBERS_NOW:
      case RESUME_SUBSCRIBER_FILE_UPLOAD_CREATE_HRL:
      case LAUNCH_SUBSCRIBERS_IMPORTER:
        return "selectCSVFile.msg.content.subscribers";
      case IMPORT_MEMBERS_NOW:
      case LAUNCH_MEMBERS_IMPORTER:
        return "selectCSVFile.msg.content.members";
      case IMPORT_SUBSCRIBERS_AS_RECIPIENTS:
        return "selectCSVFile.msg.content.importSubscribersAsRecipients";
    }

    throw new IncompatibleClassChangeError();
  }

  /**
   * Retrieve incompatible file error key.
   */
  public String getIncompatibleFileErrorKey() {

    // Recipient usages and the target group usage get their own incompatible-file messages; all
    // ten import-related usages share one key.
    switch(mContentUsageType) {
      case RECIPIENTS:
      case TEST_RECIPIENTS:
        return "selectCSVFile.err.incompatibleRecipientsFile";
      case TARGET_GROUP_RECIPIENTS:
        return "selectCSVFile.err.incompatibleTargetGroupFile";
      case EDIT_MEMBERS_IMPORTER:
      case EDIT_SUBSCRIBERS_IMPORTER:
      case SUBSCRIBER_FILE_UPLOAD_HRL_WIZARD:
      case SUBSCRIBER_FILE_UPLOAD_HLL_WIZARD:
      case IMPORT_MEMBERS_NOW:
      case IMPORT_SUBSCRIBERS_NOW:
      case RESUME_SUBSCRIBER_FILE_UPLOAD_CREATE_HRL:
      case LAUNCH_MEMBERS_IMPORTER:
      case LAUNCH_SUBSCRIBERS_IMPORTER:
      case IMPORT_SUBSCRIBERS_AS_RECIPIENTS:
        return "selectCSVFile.err.incompatibleImportFile";
    }

    throw new IncompatibleClassChangeError();
  }

  /**
   * Retrieve progress information key.
   */
  public String getProgressInfoKey() {

    // Grouped like getContentKey, except that importing subscribers as recipients uses a key about
    // subscribers for sending.
    switch(mContentUsageType) {
      case RECIPIENTS:
        return "selectCSVFile.msg.progress.recipients";
      case TEST_RECIPIENTS:
        return "selectCSVFile.msg.progress.testRecipients";
      case TARGET_GROUP_RECIPIENTS:
        return "selectCSVFile.msg.progress.targetGroupRecipients";
      case EDIT_MEMBERS_IMPORTER:
        return "selectCSVFile.msg.progress.sampleMembers";
      case EDIT_SUBSCRIBERS_IMPORTER:
        return "selectCSVFile.msg.progress.sampleSubscribers";
      case SUBSCRIBER_FILE_UPLOAD_HRL_WIZARD:
      case SUBSCRIBER_FILE_UPLOAD_HLL_WIZARD:
      case IMPORT_SUBSCRIBERS_NOW:
      case RESUME_SUBSCRIBER_FILE_UPLOAD_CREATE_HRL:
      case LAUNCH_SUBSCRIBERS_IMPORTER:
        return "selectCSVFile.msg.progress.subscribers";
      case IMPORT_MEMBERS_NOW:
      case LAUNCH_MEMBERS_IMPORTER:
        return "selectCSVFile.msg.progress.members";
      case IMPORT_SUBSCRIBERS_AS_RECIPIENTS:
        return "selectCSVFile.msg.progress.subscribersForSending";
    }

    throw new IncompatibleClassChangeError();
  }

  /**
   * Retrieve session key for CSV File Provider.
   */
  private String getCSVFileProviderSessionKey() {

    // The same attribute name must hold a CSVFileProvider; processSubscribers further expects the
    // "uploadSubscribersForm" attribute to be an UploadSubscribersForm.
    switch(mContentUsageType) {
      case RECIPIENTS:
        return "csvListRecipientsForm";
      case TEST_RECIPIENTS:
        return "testRecipientsForm";
      case TARGET_GROUP_RECIPIENTS:
        return "targetGroupCSVForm";
      case EDIT_MEMBERS_IMPORTER:
      case EDIT_SUBSCRIBERS_IMPORTER:
      case IMPORT_MEMBERS_NOW:
      case IMPORT_SUBSCRIBERS_NOW:
      case RESUME_SUBSCRIBER_FILE_UPLOAD_CREATE_HRL:
      case LAUNCH_MEMBERS_IMPORTER:
      case LAUNCH_SUBSCRIBERS_IMPORTER:
        return "uploadSubscribersForm";
      case SUBSCRIBER_FILE_UPLOAD_HRL_WIZARD:
        return "hostedRecipientListForm";
      case SUBSCRIBER_FILE_UPLOAD_HLL_WIZARD:
        return "hostedListservListForm";
      case IMPORT_SUBSCRIBERS_AS_RECIPIENTS:
        return "simpleHostedRecipientsForm";
    }

    throw new IncompatibleClassChangeError();
  }

  /**
   * Releases the temporary PLO references held by the given sheet infos.
   * @param sheetInfos Hashtable with sheet info.
   */
  private static void releaseTransientRefs(final Hashtable<String, SpreadsheetDocumentSheetInfo> sheetInfos) {

    // Mirrors the lock loop in prepareForSheetSelection: each non-null raw-data object gets one
    // release; failures are logged and the loop continues.
    for (final SpreadsheetDocumentSheetInfo spreadsheetInfo : sheetInfos.values()) {

      final CSVFile csvFile = spreadsheetInfo.getmCSVFile();

      final PersistentLargeObject csvFileRawData = csvFile.getmRawData();

      if (csvFileRawData != null) {
        try {
          // Releasing the temporary reference (PLOProxy)
          //   to the temporary PLO from spreadsheet CSV parsing.
          csvFileRawData.releaseTransientRef(LUIMain.sLogger);
        }
        catch (final ZXObjectStoreException e) {
          // This error is unexpected.
          LUIMain.sLogger.logAndNotify("Error when trying to release transient ref on spreadsheet PLO with key '" +
                                       csvFileRawData.getKey() + "'.\r\n" +
                                       "Exception details: " + Util.getStackTrace(e));
        }
      }
    }
  }

  /**
   * Runs the provider's subscriber import against the hosted list container and list held in the
   * session; the provider must be an UploadSubscribersForm, so this is for the usages mapped to
   * "uploadSubscribersForm".
   */
  public void processSubscribers(
          final HttpSession session,
          @NotNull final CacheScope cacheScope,
          final ProgressReporterContainer container) throws
          InternalServerException,
          ActionUserInputException,
          ActionException,
          TriggerableAction.ActionNotExecutableException,
          InvalidUsageException {
    final UploadSubscribersForm csvFileProvider = (UploadSubscribersForm)mCSVFileProvider;

    // The container comes from the session, and the BROWSE right on it is checked before any list
    // is read or locked.
    final ListContainer listContainer = (ListContainer)LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);

    HostedListActionBase.verifyUserHasRight(session, ListContainerCollaboration.Right.BROWSE, listContainer);
    final MembershipAreaMode membershipAreaMode = listContainer.getMembershipAreaMode();

    HostedListBase importTargetList;

    try {
      // In SINGLE membership mode the container supplies its one list; in any other mode the list
      // currently stored in the session is used.
      if (membershipAreaMode == MembershipAreaMode.SINGLE) {
        importTargetList = listContainer.getListForSingleListMode();
      }
      else {
        // HttpSession.getAttribute returns null when no list is stored, in which case
        // importTargetList is null.
        importTargetList = (HostedListBase)session.getAttribute(HostedListBase.SESSION_KEY);
      }
    }
    catch (final ListContainer.RequiredListForSingleListModeNotFoundException e) {
      // A missing single-mode list is reported to the user as a deleted list instead of
      // propagating the container exception.
      throw new ActionException(
              new ActionError(HostedListActionErrorType.LIST_DELETED.mErrorKey));
    }

    final HostedObjectBase importTargetBase;

    // The provider's import type decides whether the importer belongs to the container itself or
    // to the selected list.
    if (csvFileProvider.getmImportType(false).mImportTargetType == ImportTargetType.CONTAINER) {
      importTargetBase = listContainer;
    }
    else {
      importTargetBase = importTargetList;
    }


    // Write locks are taken on the container first, then on the target, and try-with-resources
    // releases them in reverse order even if the import throws.
    try (Sync.Lock containerSessionLock = Sync.getWriteLock(listContainer);
         Sync.Lock listInSessionLock = Sync.getWriteLock(importTargetBase)) {

      final HostedDataImporter importer = importTargetBase.getImporter(csvFileProvider.getmImporterSeqNo());
      // A launch history is created if absent so the provider always receives an importer that has
      // one.
      if (importer.getmLaunchHistory() == null) {
        importer.setmLaunchHistory(new HostedDataImportLaunchHistory());
      }
      // Runs with both write locks held, so the importer and its history are updated while the
      // container and target are locked.
      csvFileProvider.processSubscribers(
              session,
              null,
              importer,
              null,
              listContainer,
              importTargetList,
              cacheScope,
              container,
              false);
    }
  }
}
