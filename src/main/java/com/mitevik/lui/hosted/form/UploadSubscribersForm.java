/*
 * Holds the state of the subscriber import wizard for one hosted list or list container, and runs
 * the import from an uploaded CSV or spreadsheet file, a just-in-time CSV file, or a JDBC or LDAP
 * database source. The constructors load the target's user columns into mImportColumnMappings. The
 * source-selection methods (applyNewTextFile, applyNewSpreadsheetFile, refreshCSVPreview,
 * createDBPreviewAsynchronously) set mPreview and then rebuild the file-to-user-column mappings
 * from its header row. The mapping, validation and option methods read those mappings together
 * with mModificationType and mImportType. processSubscribers opens a row iterator for the selected
 * source and hands it to doSplit, either directly or on a new thread; doSplit stores the results
 * and records importer launch history, and it reads mPreview's first row when checking an importer
 * launch, so the preview must be built first.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.CSVFileForm;
import com.mitevik.lui.form.CSVFileProvider;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateForm;
import com.mitevik.lui.hosted.action.FinishPageBase;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.action.upload.ImportWizardActionBase;
import com.mitevik.lui.hosted.action.upload.UserColumnDataTypeGuesser;
import com.mitevik.lui.hosted.model.HostedDataImportSettingsProvider;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ImportColumnMappingEditBuffer;
import com.mitevik.lui.hosted.model.ImportTargetType;
import com.mitevik.lui.hosted.model.ImportType;
import com.mitevik.lui.hosted.model.ImportedHostedListRecipients;
import com.mitevik.lui.hosted.model.SubscriberUploadResults;
import com.mitevik.lui.hosted.model.UploadedSubscribersSplitter;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidationType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidator;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorDate;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.BooleanValueMapping;
import com.mitevik.lui.hosted.model.it030.HostedDataImportLaunchHistory;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedListActionErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ImportColumnMappingDefinition;
import com.mitevik.lui.hosted.model.it030.ImportColumnMappings;
import com.mitevik.lui.hosted.model.it030.ImportSourceType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.ModificationType;
import com.mitevik.lui.hosted.model.it030.SubscriberImportCompatiblityErrorType;
import com.mitevik.lui.hosted.model.it030.SubscriberImportDetailCounter;
import com.mitevik.lui.hosted.model.it030.SubscriberImportDetailType;
import com.mitevik.lui.hosted.model.it030.UserColumnMapping;
import com.mitevik.lui.model.CSVFileParser;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.SpreadsheetDocumentSheetInfo;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesLDAP;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;
import com.mitevik.lui.model.it019.DatabaseSourceLDAP;
import com.mitevik.lui.model.it019.JustInTimeDataUsage;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.HeaderFieldsCatalog;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;
import com.mitevik.lui.recipients.model.SQLSourceToParsedRecipientRowIterator;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The form bean for the subscriber upload.
 */
public class UploadSubscribersForm extends TabAwareWizardForm implements CSVFileProvider, UserColumnsDefaultValuesForm.UserColumnsDefaultValuesProvider, HttpSessionBindingListener, HostedDataImportSettingsProvider {

    // ----------------------------------------------------------------------
    // constants
    // ----------------------------------------------------------------------

    public final static String NAME = "uploadSubscribersForm";

    /** The number of example rows to store. */
    public final static int SAMPLE_MAX_SIZE = 10;

    /**
     * Value exchanged with the page for "no secondary separator". getmSecondarySeparator_Selection
     * returns it whenever mSecondarySeparatorUsed is false. setmSecondarySeparator_Selection, when
     * given it, turns the separator off and stores '\0'.
     */
    public static final String IGNORE_SEPARATOR = "ignoreSeparator";

    /** The type of mapping this column has. */
    public static enum MappingType {
        /** The column is mapped to a user column. */
        MAPPED,

        /** The user column is not mapped to any list attribute. */
        NOT_MAPPED,

        /** The attribute is not mapped correctly to user columns: same user column selected multiple times. */
        INVALID
    }

    /**
     * A finer split of the source than ImportSourceType: both CSV_ constants correspond to
     * ImportSourceType.CSV and DB to ImportSourceType.DB. setmImportSourceTypeForPage_String keeps
     * the two fields in step. This value decides which CSVFile getmCSVFile returns and which
     * branch processSubscribers and refreshCSVPreview take.
     */
    public static enum ImportSourceTypeForPage {
        /** Upload a CSV file. */
        CSV_UPLOADED_FILE,

        /** Use a just in time CSV file. */
        CSV_JUST_IN_TIME,

        /**
         * Covers both JDBC and LDAP sources; which one applies follows from the runtime class of
         * mDatabaseSource.
         */
        DB
    }

    // ----------------------------------------------------------------------
    // member fields
    // ----------------------------------------------------------------------

    /** The import type. */
    private ImportType mImportType;
    /**
     * Sequence number, name and description of the saved importer. The name and description
     * setters call setChanged(true) only when the new value differs from the stored one;
     * setmImporterSeqNo stores its value without marking a change.
     */
    private String mImporterSeqNo;
    private String mImporterName;
    private String mImporterDescription;
    /** The hosted data importer modification timestamp. */
    private long mImporterModificationTimestamp;
    /** Set to true to create a hosted data importer even if the one selected no longer exists. */
    private boolean mRecreateExternallyDeletedImporter;
    /**
     * Set from the container in every constructor and never changed afterwards.
     */
    private final String mContainerSeqNo;
    /** The sequence number of the hosted list to modify, may be null for container imports. */
    private String mListSeqNo;

    /** The number of user columns (attributes) the list container has. */
    private int mContainerUserColumnCount;
    /** The number of derived user columns (attributes) the list container has. */
    private int mContainerDerivedUserColumnCount;

    /** The character set of the CSV file. */
    private final String mCharset;

    /** The type of modification of the hosted object. */
    private ModificationType mModificationType = ModificationType.INSERT;
    /** Indicates if hosted list container inserts are allowed (only relevant for list imports). */
    private boolean mContainerInsertsAllowed = true;
    /** Indicates if hosted list container updates are allowed (only relevant for list imports). */
    private boolean mContainerUpdatesAllowed = true;
    /** Indicates if manual changes can be overwritten. */
    private boolean mOverwriteManualChangesAllowed = true;
    /**
     * Holds one default value per user column index and receives this form as its provider.
     * refreshImportMappingForNewHostedObjectColumns rebuilds its array to the new user column
     * count, and createAndMapInitialUserColumns re-initialises it after building new columns, so
     * its indexes track mImportColumnMappings' user columns.
     */
    private final UserColumnsDefaultValuesForm mDefaultValuesForm = new UserColumnsDefaultValuesForm(this);

    /**
     * Cloned on set.
     */
    private ImportColumnMappings mImportColumnMappings = new ImportColumnMappings();

    /** The boolean values to use for the import. */
    private final BooleanValueMapping mBooleanValueMapping = new BooleanValueMapping();
    /** Uses boolean guessing (see {@link UserColumnDataTypeGuesser#TRUE_VALUES} and
     * {@link UserColumnDataTypeGuesser#FALSE_VALUES}). */
    private boolean mBooleanGuessingUsed = true;

    /** Indicates if a secondary quoting character is used. */
    private boolean mSecondaryQuoteUsed = true;
    /** The secondary quoting character. */
    private char mSecondaryQuote = '\'';
    /** Indicates if a secondary value separator is used in a value. */
    private boolean mSecondarySeparatorUsed = true;
    /** The secondary separator value string. */
    private char mSecondarySeparator = ',';

    /**
     * Coarse source kind, CSV or DB. setmImportSourceType forces the page type to DB when DB is
     * set but leaves the page type alone when CSV is set. setmImportSourceTypeForPage_String
     * derives this field from the page type.
     */
    private ImportSourceType mImportSourceType = ImportSourceType.CSV;
    /** Used to distinguish three different types of import sources on wizard select source page. */
    private ImportSourceTypeForPage mImportSourceTypeForPage = ImportSourceTypeForPage.CSV_UPLOADED_FILE;

    /**
     * The uploaded file, whose raw data carries a transient reference. applyNewTextFile and
     * applyNewSpreadsheetFile lock the new data and release the old data; valueUnbound releases it
     * when the form leaves the session.
     */
    private CSVFile mUploadedCSVFile = new CSVFile();
    /**
     * The file read at import time. The constructors give it the form's charset and mark it just
     * in time with HOSTED_DATA_IMPORTER usage. resetUploadSourceSettings clears its filename
     * whenever another source is chosen.
     */
    private CSVFile mJustInTimeCSVFile = new CSVFile();
    /**
     * Gets this form as its CSVFileProvider. resetUploadSourceSettings replaces it with a fresh
     * instance when the DB source is selected.
     */
    private CSVFileForm mCSVFileForm = new CSVFileForm(this);

    /**
     * Null until a DB source is set. It is either a DatabaseSourceJDBC or a DatabaseSourceLDAP,
     * and processSubscribers and createDBPreviewAsynchronously branch on that class.
     * resetUploadSourceSettings sets it back to null for both CSV page types.
     */
    private DatabaseSource mDatabaseSource;

    /** The sequence id of the connection from which to retrieve subscribers. */
    @NotNull
    private String mDatabaseConnectionSeqNo = "";
    /**
     * One-shot value: applyDirectoryConnectionSeqNoChange copies it into mDatabaseConnectionSeqNo
     * and then clears it.
     */
    private String mDatabaseConnectionToPreselect;

    /** The consent to terms field or null if none is set. */
    private UserColumnDefinition mConsentField;

    /** A preview of the import source; the first row holds the column names. */
    private Vector<VectorBean<String>> mPreview;

    /**
     * Plain flag with a getter and a setter; no other method of this class reads or writes it.
     */
    private boolean mHostedObjectChanged;

    /** True indicates that the refresh of import source was successful. Only used to display
     * success message in select source page. */
    private boolean mImportSourceRefreshedSuccessfully;

    /**
     * Set only when a refresh is asked to set markers. It is true when the refreshed header row
     * differs from the previous preview's header row, or when there was no previous preview.
     */
    private boolean mImportSourceRefreshedWithChanges;

    /**
     * True when the container is in SINGLE membership mode. isColumnAvailableForColumnMapping then
     * allows container columns, and the container insert and update options are reported as
     * unavailable.
     */
    private final boolean mExplorerSingleListMode;

    /** Results of subscriber upload. Not set if not yet uploaded. */
    private SubscriberUploadResults mSubscriberUploadResults;

    /** The tab index. */
    private int mSelectedTabIndexOnMappingDetailsPage = 0;

    /** For upload from scratch - create initial user columns from upload - more info about the import. */
    private UserColumnsCreateInfo mUserColumnsCreateInfo;

    /** Only set when prepared for sending to a list importer. */
    private final ImportedHostedListRecipients mImportedHostedListRecipients;

    /**
     * Index stored for the page; no method of this class interprets it.
     */
    private int mFileColumnEditIndex;

    /**
     * Created by selectImportColumnMappingForEdit around one mapping. The buffer is read-only when
     * the modification type is READ_ONLY.
     */
    private ImportColumnMappingEditBuffer mImportColumnMappingEditBuffer;

    /** Indicates this import is started from csv file importer. */
    private final boolean mForCSVFileImporterLaunch;

    // ----------------------------------------------------------------------
    // constructors
    // ----------------------------------------------------------------------

    /**
     * List import constructor.
     *
     * @param container the hosted list container, may <strong>not</strong> be null
     * @param list existing list or {@code null} to import to the container
     * @param charset the character set for accessing the uploaded CSV file, may <strong>not</strong> be null
     */
    public UploadSubscribersForm(ListContainer container, HostedListBase list,
            String charset, boolean forCSVFileImporterLaunch) throws InternalServerException, ListContainer.RequiredListForSingleListModeNotFoundException {

        // store values
        mContainerSeqNo = container.getSeqNo();
        // SINGLE mode means the container is used through one list; see
        // initUserColumnsFromHostedObject.
        mExplorerSingleListMode = container.getMembershipAreaMode() == MembershipAreaMode.SINGLE;
        // A null list means a container import. initUserColumnsFromHostedObject, called just
        // below, assigns mListSeqNo again from the object it receives.
        if (list == null) {
            mListSeqNo = null;
        } else {
            mListSeqNo = list.getmSeqNo();
        }
        // This constructor takes the charset from the caller, whereas the private constructor
        // takes it from the container.
        mCharset = charset;
        mForCSVFileImporterLaunch = forCSVFileImporterLaunch;

        // initialize user columns
        initUserColumnsFromHostedObject(list != null ? list : container);

        // prepare uploaded CSV file
        mUploadedCSVFile.setmEncoding(mCharset);

        // prepare just in time CSV file
        mJustInTimeCSVFile.setmJustInTimeDataUsage(JustInTimeDataUsage.HOSTED_DATA_IMPORTER);
        // Both files get the same charset, so a switch between upload and just-in-time reads with
        // the same encoding.
        mJustInTimeCSVFile.setmEncoding(mCharset);
        // Marks this file as the one processSubscribers parses in its CSV_JUST_IN_TIME branch;
        // applyNewTextFile and setmCSVFile route files by isJustInTime.
        mJustInTimeCSVFile.setmJustInTime(true);

        // Must run before the wizard asks for the selected tab, because mTabState is only assigned
        // here.
        initTabState();

        // mImportType is not assigned in this constructor, so setmImportType must be called before
        // any method that reads mImportType.mImportTargetType, such as
        // isColumnAvailableForColumnMapping.
        mImportedHostedListRecipients = null;
    }

    /**
     * List import constructor for an initial upload from scratch.
     *
     * @param list the list to import to
     * @param bundle the resource bundle for the column names
     */
    public UploadSubscribersForm(HostedListBase list,
            UserColumnsCreateInfo.InitialUploadType initialUploadType, ResourceBundle bundle)
                    throws InternalServerException, ListContainer.RequiredListForSingleListModeNotFoundException {

        // Passing a UserColumnsCreateInfo makes isCreateNewUserColumnsByUpload true and
        // areSelectionListsSourcesDefined false. Mapping rebuilds then create upload columns from
        // the header row instead of matching existing user columns.
        this(ImportType.IMPORT_SUBSCRIBERS_NOW, list.getListContainer(), list,
                new UserColumnsCreateInfo(initialUploadType, bundle), false/*forCSVFileImporterLaunch*/,
                null/*importedHostedListRecipients*/);
    }

    /**
     * Container import constructor.
     *
     * @param container the hosted list container, may <strong>not</strong> be null
     */
    public UploadSubscribersForm(ListContainer container, ImportType importType, boolean forCSVFileImporterLaunch)
            throws InternalServerException, ListContainer.RequiredListForSingleListModeNotFoundException {
        // A null list makes the user columns come from the container; in SINGLE mode
        // initUserColumnsFromHostedObject still resolves the container's single list.
        this(importType, container, null, null, forCSVFileImporterLaunch, null);
    }

    /**
     * The container is taken from the list, so the container counts and the list's joined columns
     * describe the same object tree.
     */
    public UploadSubscribersForm(HostedListBase list, ImportType importType, boolean forCSVFileImporterLaunch)
            throws InternalServerException, ListContainer.RequiredListForSingleListModeNotFoundException {
        this(importType, list.getListContainer(), list, null, forCSVFileImporterLaunch, null);
    }

    /**
     * Only a HostedListBase is treated as a list. Any other hosted object leads to a container
     * import of that object's container.
     */
    public UploadSubscribersForm(HostedObjectBase hostedObject, ImportType importType, boolean forCSVFileImporterLaunch)
            throws InternalServerException, ListContainer.RequiredListForSingleListModeNotFoundException {
        this(importType, hostedObject.getListContainer(), hostedObject instanceof HostedListBase ? (HostedListBase) hostedObject : null,
                null, forCSVFileImporterLaunch, null);
    }

    /**
     * Shared path for all other constructors. The steps run in a fixed order: user columns first,
     * then tab state, then the create info, then default values. This way
     * initDefaultValuesFromHostedObject runs after the mappings already hold their user columns.
     */
    private UploadSubscribersForm(ImportType importType, ListContainer container,
            HostedListBase list, UserColumnsCreateInfo userColumnsCreateInfo, boolean forCSVFileImporterLaunch,
            ImportedHostedListRecipients importedHostedListRecipients)
                    throws InternalServerException, ListContainer.RequiredListForSingleListModeNotFoundException {

        // store values
        mImportType = importType;
        mContainerSeqNo = container.getmSeqNo();
        mExplorerSingleListMode = container.getMembershipAreaMode() == MembershipAreaMode.SINGLE;
        // The charset comes from the container here, so every file of this form reads with the
        // container's encoding.
        mCharset = container.getmCharset();

        // initialize user columns
        initUserColumnsFromHostedObject(list != null ? list : container);

        // prepare uploaded CSV file
        mUploadedCSVFile.setmEncoding(mCharset);

        // prepare just in time CSV file
        mJustInTimeCSVFile.setmJustInTimeDataUsage(JustInTimeDataUsage.HOSTED_DATA_IMPORTER);
        mJustInTimeCSVFile.setmEncoding(mCharset);
        mJustInTimeCSVFile.setmJustInTime(true);

        // Must run before the wizard asks for the selected tab, because mTabState is only assigned
        // here.
        initTabState();

        // Null for every path except the initial-upload constructor.
        mUserColumnsCreateInfo = userColumnsCreateInfo;

        // Fills the default values for the user columns that were just loaded into the mappings.
        mDefaultValuesForm.initDefaultValuesFromHostedObject();

        // When true, refreshImportMappingForNewImportSource rejects a source whose header row does
        // not match the current mappings instead of rebuilding them.
        mForCSVFileImporterLaunch = forCSVFileImporterLaunch;

        // Non-null only when the form is created by prepareForSendingToListImporter.
        mImportedHostedListRecipients = importedHostedListRecipients;
    }

    /**
     * Builds a SUBSCRIBERS_IMPORTER form for the given list, with a fresh
     * ImportedHostedListRecipients and no create info.
     */
    public static UploadSubscribersForm prepareForSendingToListImporter(@NotNull HostedListBase list) throws InternalServerException, ZXObjectStoreException {
        try {
            return new UploadSubscribersForm(ImportType.SUBSCRIBERS_IMPORTER, list.getListContainer(), list,
                    null /* userColumnsCreateInfo */, false /* forCSVFileImporterLaunch */,
                    new ImportedHostedListRecipients());
        } catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
            // The single-list-mode exception is turned into an Error, so callers only handle the
            // two declared checked exceptions.
            throw new Error("not supposed to happen");
        }
    }

    // ----------------------------------------------------------------------
    // implementation of abstract methods
    // ----------------------------------------------------------------------

    @Override
    public String getFormName() {
        // The same name is compared with the session attribute name in valueUnbound.
        return NAME;
    }

    /**
     * Tab 2 shows boolean value mappings and tab 3 shows multi-value list mappings. Each read of
     * the selected tab moves the selection away from a tab with nothing to show. For example, with
     * tab 2 stored, no boolean columns mapped and a multi-value column mapped, the method stores
     * and returns 3.
     */
    private void initTabState() {
        mTabState = new TabStateForm() {

            @Override
            public int getIDOfSelectedTab(WizardPage page) {

                // make sure the right tab is shown on the columns mapping details page:
                // BooleanValueMapping does not make sense if no boolean columns are mapped.
                // The MultiValueSelectionListValueMappings are not used if there are no multi value selection lists

                if (mSelectedTabIndexOnMappingDetailsPage == 2) {
                    // Falls back to tab 3 when it has content, otherwise to tab 0.
                    if (!areBooleanColumnsMapped()) {
                        if (areMultiValueColumnsMapped()) {
                            mSelectedTabIndexOnMappingDetailsPage = 3;
                        } else {
                            mSelectedTabIndexOnMappingDetailsPage = 0;
                        }
                    }
                } else if (mSelectedTabIndexOnMappingDetailsPage == 3) {
                    // Mirror of the tab 2 case: moves to tab 2 when boolean columns are mapped,
                    // otherwise to tab 0.
                    if (!areMultiValueColumnsMapped()) {
                        if (areBooleanColumnsMapped()) {
                            mSelectedTabIndexOnMappingDetailsPage = 2;
                        } else {
                            mSelectedTabIndexOnMappingDetailsPage = 0;
                        }
                    }
                }

                // The page argument is not used, so every wizard page gets the same tab index.
                return mSelectedTabIndexOnMappingDetailsPage;
            }

            @Override
            public void setSelectedTabID(WizardPage page, int selectedTabID) {
                // Stored without checks; an index that points at an empty tab is corrected on the
                // next read.
                mSelectedTabIndexOnMappingDetailsPage = selectedTabID;
            }
        };
    }

    /**
     * Called after a new file has been applied, so that values from sources the user did not
     * choose cannot carry over into the import. The branches clear the other sources depending on
     * the current page type.
     */
    public void resetUploadSourceSettings() {
        // reset the settings of the import sources not selected to avoid unwanted carry over

        if (mImportSourceTypeForPage == ImportSourceTypeForPage.CSV_UPLOADED_FILE) {
            // A CSV upload never uses the database source.
            mDatabaseSource = null;

            // reset just in time file name = sample file name
            mJustInTimeCSVFile.setmFilename(null);

        } else if (mImportSourceTypeForPage == ImportSourceTypeForPage.CSV_JUST_IN_TIME) {
            // A just-in-time CSV import never uses the database source.
            mDatabaseSource = null;

            // reset uploaded CSV file
            mUploadedCSVFile.setmRawData(null);
            // Dropping the raw data here does not release its transient reference; that only
            // happens when another upload replaces it or the session unbinds.
            mUploadedCSVFile.setmFilename(null);

            // reset just in time value to upload default again
            mJustInTimeCSVFile.setmJustInTimeDataUsage(JustInTimeDataUsage.HOSTED_DATA_IMPORTER);

        } else {
            // reset uploaded CSV file
            mUploadedCSVFile.setmRawData(null);
            // For the DB page type both CSV sources are cleared.
            mUploadedCSVFile.setmFilename(null);
            // reset just in time file name = sample file name
            mJustInTimeCSVFile.setmFilename(null);

            // A fresh CSVFileForm drops any file names the old one held.
            mCSVFileForm = new CSVFileForm(this);
        }
    }

    /**
     * Loads the user columns the mappings refer to. A MULTIPLE-mode container uses its own columns
     * and no list. Otherwise a list, or the single list of a SINGLE-mode container, supplies
     * joined columns. The container counts mark where list columns begin.
     */
    public void initUserColumnsFromHostedObject(HostedObjectBase hostedObject) throws InternalServerException,
            ListContainer.RequiredListForSingleListModeNotFoundException {

        UserColumns userColumns;
        if (hostedObject instanceof ListContainer
                && ((ListContainer) hostedObject).getMembershipAreaMode() == MembershipAreaMode.MULTIPLE) {

            // A container import in MULTIPLE mode has no list.
            mListSeqNo = null;
            userColumns = hostedObject.getmUserColumns();
            mContainerUserColumnCount = userColumns.sizeOfAll();
            // Derived columns are counted separately; isUpdateOptionEnabled subtracts them from
            // the total.
            mContainerDerivedUserColumnCount = userColumns.sizeOfDerivedColumns(false /*distinctTypesOnly*/);

        } else {

            // Takes the sequence number of the object passed in, which is the container's when a
            // SINGLE-mode container is passed.
            mListSeqNo = hostedObject.getmSeqNo();
            HostedListBase hostedList;
            ListContainer hostedListContainer = hostedObject.getListContainer();
            if (hostedObject instanceof ListContainer) {
                // May throw RequiredListForSingleListModeNotFoundException, which is passed on to
                // the constructors.
                hostedList = hostedListContainer.getListForSingleListMode();
            } else {
                hostedList = (HostedListBase) hostedObject;
            }

            // Column indexes below this count are container columns and indexes from it upward are
            // list columns. isColumnAvailableForColumnMapping and
            // isAtLeastOneBooleanListUserColumnMapped rely on this order.
            mContainerUserColumnCount = hostedListContainer.getmUserColumns().sizeOfAll();
            mContainerDerivedUserColumnCount = hostedListContainer.getmUserColumns().sizeOfDerivedColumns(false /*distinctTypesOnly*/);
            // The list's columns are joined with its container's, so the container count is the
            // offset of the first list column.
            userColumns = HostedUtil.joinUserColumns(hostedList);
        }

        // a petrified mappings object must be cloned before it is modified
        if (mImportColumnMappings.ismPetrified())
            mImportColumnMappings = mImportColumnMappings.clone();

        // Only the user columns are replaced here; existing file column entries keep their user
        // column indexes.
        mImportColumnMappings.setmUserColumns(userColumns);
    }

    /**
     * Changes the import type without calling setChanged, unlike the other setters that compare
     * values first.
     */
    public void setmImportType(ImportType importType) {
        mImportType = importType;
    }

    public boolean ismHostedObjectChanged() {
        return mHostedObjectChanged;
    }

    public void setmHostedObjectChanged(boolean hostedObjectChanged) {
        mHostedObjectChanged = hostedObjectChanged;
    }

    public boolean ismImportSourceRefreshedSuccessfully() {
        return mImportSourceRefreshedSuccessfully;
    }

    public void setmImportSourceRefreshedSuccessfully(boolean importSourceRefreshedSuccessfully) {
        this.mImportSourceRefreshedSuccessfully = importSourceRefreshedSuccessfully;
    }

    public boolean ismImportSourceRefreshedWithChanges() {
        return mImportSourceRefreshedWithChanges;
    }

    public void setmImportSourceRefreshedWithChanges(boolean importSourceRefreshedWithChanges) {
        this.mImportSourceRefreshedWithChanges = importSourceRefreshedWithChanges;
    }

    /**
     * Implements {@link UserColumnsDefaultValuesForm.UserColumnsDefaultValuesProvider}.
     */
    public UserColumnsDefaultValuesForm getmDefaultValuesForm() {
        return mDefaultValuesForm;
    }

    @Override
    public boolean areSelectionListsSourcesDefined() {
        return mUserColumnsCreateInfo == null;
    }

    /**
     * Returns the user columns of the import column mappings.
     */
    public UserColumns getAllUserColumns() {
        return mImportColumnMappings.getmUserColumns();
    }

    public String getmImporterSeqNo() {
        return mImporterSeqNo;
    }

    public void setmImporterSeqNo(String importerSeqNo) {
        mImporterSeqNo = importerSeqNo;
    }

    public String getmImporterName() {
        return mImporterName;
    }

    public void setmImporterName(String importerName) {
        // Marks the form changed only when the name actually differs.
        if (!Util.areObjectsEqual(mImporterName, importerName)) {
            mImporterName = importerName;
            setChanged(true);
        }
    }

    public String getmImporterDescription() {
        return mImporterDescription;
    }

    public void setmImporterDescription(String importerDescription) {
        // Marks the form changed only when the description actually differs.
        if (!Util.areObjectsEqual(mImporterDescription, importerDescription)) {
            mImporterDescription = importerDescription;
            setChanged(true);
        }
    }

    /**
     * The forDocTest argument does not affect the result.
     */
    public ImportType getmImportType(boolean forDocTest) {
        return mImportType;
    }

    public String getmContainerSeqNo() {
        return mContainerSeqNo;
    }

    public String getmListSeqNo() {
        return mListSeqNo;
    }

    public String getmCharset() {
        return mCharset;
    }

    /**
     * Compares the current value's string form with the given name before converting it. An
     * unknown name makes valueOf throw IllegalArgumentException.
     */
    public void setmModificationType_String(String modificationTypeName) {
        if (!Util.areObjectsEqual(mModificationType.toString(), modificationTypeName)) {
            mModificationType = ModificationType.valueOf(modificationTypeName);
            setChanged(true);
        }
    }

    public String getmModificationType_String() {
        return mModificationType.toString();
    }

    /**
     * Implementation of {@link UserColumnsDefaultValuesForm.UserColumnsDefaultValuesProvider}
     */
    public ModificationType getmModificationType() {
        return mModificationType;
    }

    public void setmModificationType(ModificationType modificationType) {
        // Marks the form changed only on an actual change. doAfterModificationTypeChanged is a
        // separate call that adjusts the dependent options.
        if (mModificationType != modificationType) {
            mModificationType = modificationType;
            setChanged(true);
        }
    }

    public ImportSourceType getmImportSourceType() {
        return mImportSourceType;
    }

    /**
     * The sync runs in one direction only: DB moves the page type to DB, while CSV keeps the
     * current page type, because that type can only be one of the two CSV kinds or stay DB.
     */
    public void setmImportSourceType(ImportSourceType importSourceType) {
        mImportSourceType = importSourceType;

        // set the new page type to db even if a csv source is currently chosen
        if (mImportSourceType == ImportSourceType.DB) {
            mImportSourceTypeForPage = ImportSourceTypeForPage.DB;
        }
    }

    public String getmImportSourceTypeForPage_String() {
        return mImportSourceTypeForPage.toString();
    }

    /**
     * The page type is the source of truth: both CSV_ constants map to CSV and DB maps to DB. The
     * change flag is only raised when the page type really changes.
     */
    public void setmImportSourceTypeForPage_String(String importSourceTypeForPage_String) {
        ImportSourceTypeForPage importSourceTypeForPage = ImportSourceTypeForPage.valueOf(importSourceTypeForPage_String);
        if (mImportSourceTypeForPage != importSourceTypeForPage) {
            mImportSourceTypeForPage = importSourceTypeForPage;

            // sync up the mImportSourceType
            if (mImportSourceTypeForPage == ImportSourceTypeForPage.DB) {
                mImportSourceType = ImportSourceType.DB;
            } else {
                mImportSourceType = ImportSourceType.CSV;
            }

            setChanged(true);
        }
    }

    public ImportSourceTypeForPage getmImportSourceTypeForPage() {
        return mImportSourceTypeForPage;
    }

    /**
     * Implementation of {@link CSVFileProvider}.
     */
    public CSVFile getmCSVFile() {
        // Any page type other than CSV_JUST_IN_TIME, DB included, yields the uploaded file.
        if (mImportSourceTypeForPage == ImportSourceTypeForPage.CSV_JUST_IN_TIME) {
            return mJustInTimeCSVFile;
        } else {
            return mUploadedCSVFile;
        }
    }

    /**
     * For spreadsheet upload: this file is the upload with the data, not the just in time sample file.
     */
    public CSVFile getmUploadedCSVFile() {
        // Returned regardless of the page type, unlike getmCSVFile.
        return mUploadedCSVFile;
    }

    public CSVFile getmJustInTimeCSVFile() {
        return mJustInTimeCSVFile;
    }

    /**
     * Preview is only refreshed if there is something to preview.
     */
    public void refreshCSVPreview(User user, boolean setMarkers) throws ExternalDataAccessException,
            InternalServerException {

        // The uploaded-file branch returns early when there is no data yet or the preview is
        // current. Those early returns also skip the mapping rebuild at the end.
        if (mImportSourceTypeForPage == ImportSourceTypeForPage.CSV_UPLOADED_FILE) {

            if (mUploadedCSVFile.getmRawData() == null) {
                return;
            }

            if (mUploadedCSVFile.isPreviewUpToDate()) {
                return;
            }

            // A CSV upload's preview is rebuilt from the stored raw data, without a user scope.
            mPreview = mUploadedCSVFile.createPreview();

        } else if (mImportSourceTypeForPage == ImportSourceTypeForPage.CSV_JUST_IN_TIME){
            // With no just-in-time file name set, there is nothing to fetch.
            if (mJustInTimeCSVFile.getmFilename() == null || mJustInTimeCSVFile.getmFilename().isEmpty()) {
                return;
            }

            // The just-in-time file is fetched again on every refresh, so its header row may have
            // changed.
            Vector<VectorBean<String>> newPreview = mJustInTimeCSVFile.createPreview(user);

            // Example: an old header [Email, Name] and a new header [Email, Name, Age] give true.
            // With no previous preview the result is also true, and an empty previous preview
            // keeps it true.
            boolean hostedObjectChanged = mPreview == null;
            if (mPreview != null && !mPreview.isEmpty()) {
                hostedObjectChanged = !mPreview.elementAt(0).equals(newPreview.elementAt(0));
            }
            mPreview = newPreview;

            // Markers are only set for the just-in-time branch, when the caller asks for them.
            if (setMarkers) {
                mImportSourceRefreshedSuccessfully = true;
                mImportSourceRefreshedWithChanges = hostedObjectChanged;
            }
        }

        // Reached for both CSV kinds and also for the DB page type. In the DB case the rebuild
        // uses whatever preview is already stored.
        refreshImportMappingForNewImportSource(user);
    }

    /**
     * Moves the current mappings and default values onto a new set of user columns. Each user
     * column is matched by indexOfAll. Example: old columns [Email, Name, Age] and new columns
     * [Email, Age] give the map [0, -1, 1], so a file column mapped to Name becomes unmapped and
     * the default for Age moves from index 2 to index 1.
     */
    public void refreshImportMappingForNewHostedObjectColumns(UserColumns newUserColumns) {

        // A clone is taken first because clear and setmUserColumns below change this same object.
        ImportColumnMappings oldImportColumnMappings = mImportColumnMappings.clone();

        // rebuild the mappings for the new user columns
        mImportColumnMappings.clear();
        mImportColumnMappings.setmUserColumns(newUserColumns);

        // Create mapping from old user column index to new user column index.
        //
        int[] newUserColumnIndexesForOldUserColumns = new int[oldImportColumnMappings.getmUserColumns().sizeOfAll()];
        for (int i = 0, count = newUserColumnIndexesForOldUserColumns.length; i < count; i++) {
            UserColumnDefinition oldUserColumn = oldImportColumnMappings.getmUserColumns().getFromAll(i);
            newUserColumnIndexesForOldUserColumns[i] = newUserColumns.indexOfAll(oldUserColumn);
        }

        for (int i = 0; i < oldImportColumnMappings.size(); i++) {
            ImportColumnMappingDefinition source = oldImportColumnMappings.get(i);
            UserColumnMapping oldColumnMapping = source.getmColumnMapping();

            // Keeps -1, meaning an unmapped file column, as it is; any other index is translated
            // through the map.
            int newUserColumnIndex = oldColumnMapping.getmUserColumnIndex();
            if (newUserColumnIndex > -1) {
                newUserColumnIndex = newUserColumnIndexesForOldUserColumns[newUserColumnIndex];
            }
            // The rebuilt definition keeps the file column's name and index. The merge field name
            // is passed as null and the additional-merge flag as false.
            ImportColumnMappingDefinition newColumnMapping = new ImportColumnMappingDefinition(
                    source.getmName(), null /* mergeFieldName */, oldColumnMapping.getmFileColumnIndex(),
                    newUserColumnIndex, false /* additionalMergeField */);
            mImportColumnMappings.add(newColumnMapping);
        }

        // Old defaults are indexed by old user column index; new columns with no old counterpart
        // keep a null default.
        Object oldDefaultValues[] = mDefaultValuesForm.getmDefaultValues();
        Object newDefaultValues[] = new Object[newUserColumns.sizeOfAll()];

        for (int i = 0; i < newUserColumnIndexesForOldUserColumns.length; i++) {
            int newIndex = newUserColumnIndexesForOldUserColumns[i];
            if (newIndex > -1) {
                newDefaultValues[newIndex] = oldDefaultValues[i];
            }
        }

        // The replacement array has exactly one slot per new user column.
        mDefaultValuesForm.setmDefaultValues(newDefaultValues);
    }

    /**
     * If the new import source is not compatible to the old import source, the existing
     * column mapping is reset and recreated from the column names of the preview.
     */
    private void refreshImportMappingForNewImportSource(@NotNull CacheScope cacheScope) throws ExternalDataAccessException, InternalServerException {
        // When the header row matches the current mappings name for name, the user's mapping
        // choices are kept.
        if (isSourceColumnsCompatibleToPreview(mPreview)) {
            // Compatible column names; correlating mappings kept.
            return;
        }

        // An importer launch must accept its own sample layout, so a mismatch is an error and the
        // mappings are left unchanged.
        if (mForCSVFileImporterLaunch) {
            // an importer launch needs a file compatible to the importer sample file
            throw new IncompatibleImportFileException();
        }

        // The import source seems to be completely new.
        mImportColumnMappings.clear();

        // With no preview, the mappings stay empty after the clear.
        if (mPreview != null) {
            VectorBean<String> refLine = mPreview.elementAt(0);

            // For an upload from scratch, the header row defines the new columns, and each file
            // column starts unmapped (-1) until createAndMapInitialUserColumns assigns indexes.
            // The map-columns page is flagged for its leave-to-right call.
            if (isCreateNewUserColumnsByUpload()) {
                mUserColumnsCreateInfo.createUploadColumns(refLine);

                for (int i = 0; i < mUserColumnsCreateInfo.getColumnCount(); i++) {
                    ImportColumnMappingDefinition source = new ImportColumnMappingDefinition(
                            /* name */refLine.elementAt(i), /* mergeFieldName */null, /* index */i, -1, false);
                    mImportColumnMappings.add(source);
                }

                setLeaveToRightCallNeededByPage(ImportWizardActionBase.MAP_COLUMNS_PAGE, true);

            } else {
                // The catalog supplies known header synonyms for the matching below.
                HeaderFieldsCatalog headerFieldsCatalog = HeaderFieldsCatalog.get(cacheScope);

                for (int i = 0; i < refLine.size(); i++) {
                    String originalFieldName = refLine.elementAt(i);

                    // the default user column mapping is based on user column name (case insensitive)
                    int index = -1;
                    // The first user column whose name equals the header, ignoring case, wins. For
                    // example, the header "EMAIL" maps to a column named "Email".
                    for (int j = 0; j < getUserColumnCount(); j++) {
                        if (originalFieldName.equalsIgnoreCase(getUserColumnName(j))) {
                            index = j;
                            break;
                        }
                    }

                    String mergeFieldName = null;
                    boolean additionalMergeField = false;
                    if (-1 == index) {
                        // header is not exactly the same as user column - maybe synonym
                        Headers.HeaderField headerField = headerFieldsCatalog.getField(originalFieldName.toUpperCase());
                        if (null != headerField) {
                            // try to map to the merge field name of the catalog
                            mergeFieldName = headerField.mergeFieldName();
                            for (int j = 0; j < getUserColumnCount(); j++) {
                                if (mergeFieldName.equalsIgnoreCase(getUserColumnName(j))) {
                                    index = j;
                                    break;
                                }
                            }
                            if (-1 == index) {
                                // The additional-merge flag is only set when neither the header
                                // nor its merge field name matched a user column.
                                additionalMergeField = headerField.type() == HeaderFieldType.ADDITIONAL_MERGE_FIELD;
                            }
                        }
                    }

                    // One definition is created per header cell, so file column i keeps index i,
                    // matched or not.
                    ImportColumnMappingDefinition columnMapping = new ImportColumnMappingDefinition(originalFieldName,
                            mergeFieldName, i, index, additionalMergeField);
                    mImportColumnMappings.add(columnMapping);
                }
            }
        }
    }

    /**
     * Precedence makes this "not separator used, or not quote used, or (quote differs from
     * separator and quote is not NUL)". With both in use, quote ',' and separator ',', the result
     * is false; with quote '\'' and separator ',' it is true.
     */
    public boolean isSecondarySeparatorConsistentWithSecondaryQuote() {
        return !mSecondarySeparatorUsed || !mSecondaryQuoteUsed
                || mSecondaryQuote != mSecondarySeparator && mSecondaryQuote != '\0';
    }

    /**
     * Only fails when both the secondary separator and the secondary quote are in use and the
     * quote is NUL.
     */
    public boolean isSecondaryQuoteCorrect() {
        return !mSecondarySeparatorUsed || !mSecondaryQuoteUsed || mSecondaryQuote != 0;
    }

    public CSVFileForm getmCSVFileForm() {
        return mCSVFileForm;
    }

    /**
     * Implements {@link CSVFileProvider}.
     */
    public void setmCSVFile(CSVFile csvFile) {
        // set the just in time file and revert to just in time
        if (csvFile.isJustInTime()) {

            // A clone is stored, so later changes to the caller's object do not reach this form.
            // The page type only follows the file when the source type is CSV, so a DB selection
            // stays DB.
            mJustInTimeCSVFile = (CSVFile) csvFile.clone();
            if (mImportSourceType == ImportSourceType.CSV) {
                mImportSourceTypeForPage = ImportSourceTypeForPage.CSV_JUST_IN_TIME;
            }

        } else {

            mUploadedCSVFile = (CSVFile) csvFile.clone();
            if (mImportSourceType == ImportSourceType.CSV) {
                mImportSourceTypeForPage = ImportSourceTypeForPage.CSV_UPLOADED_FILE;
            }
        }

        // Lets the file form pick up the names of the newly stored files.
        mCSVFileForm.initFileNames();
    }

    /**
     * Implements {@link CSVFileProvider}.
     *
     * <p>Called when a new text file is uploaded (not spreadsheet).
     *
     * @param filename the name of the uploaded file
     * @param contentType the content/mime type of the uploaded file
     * @param rawData the raw data of the uploaded file
     */
    public void applyNewTextFile(String filename, String contentType, PersistentLargeObject rawData,
            Date lastModified, User user, HttpSession session) throws ExternalDataAccessException, InternalServerException {

        // The file currently selected by page type is passed along with the new data; the new
        // file's isJustInTime decides where it is stored.
        CSVFile newCSVFile = new CSVFile(rawData, filename, lastModified, contentType, this.getmCSVFile());

        // A just-in-time file carries no locked raw data here, so no transient reference is taken
        // or released.
        if (newCSVFile.isJustInTime()) {

            mJustInTimeCSVFile = newCSVFile;
            mImportSourceTypeForPage = ImportSourceTypeForPage.CSV_JUST_IN_TIME;

        } else {

            // get the previous raw data to release it later
            PersistentLargeObject oldRawData;
            // The old data is captured before the field is overwritten, because it is needed for
            // the release below.
            if (mUploadedCSVFile == null) {
                oldRawData = null;
            } else {
                oldRawData = mUploadedCSVFile.getmRawData();
            }

            mUploadedCSVFile = newCSVFile;
            mImportSourceTypeForPage = ImportSourceTypeForPage.CSV_UPLOADED_FILE;

            // lock the new raw data and release the old raw data
            try {
                // The new data is locked before the old one is released. The exception's cause,
                // not the exception itself, is wrapped in the InternalServerException.
                rawData.lockTransientRef();
                if (oldRawData != null) {
                    oldRawData.releaseTransientRef(LUIMain.sLogger);
                }
            } catch (ZXObjectStoreException e) {
                throw new InternalServerException("Unable to lock transient ref for uploaded spreadsheet document", e.getCause());
            }
        }

        mCSVFileForm.initFileNames();

        // Markers stay unset here. In importer-launch mode a mismatching header row throws
        // IncompatibleImportFileException after the new file has already been stored.
        refreshCSVPreview(user, false /*setMarkers*/);

        // set or refresh the column names
        UserColumnsCreateInfo userColumnsCreateInfo = getmUserColumnsCreateInfo();
        // Only an upload from scratch derives display names, and it does so from the new preview.
        if (userColumnsCreateInfo != null) {
            boolean headerRowInFile = getmCSVFile().ismHeaderRowInFile();
            userColumnsCreateInfo.createOrRefreshInitialColumnDisplayNames(headerRowInFile, getmPreview(), user);
        }

        // reset the settings of the other import sources
        resetUploadSourceSettings();

        // The change flag is set after everything else, so setChanged also reaches the freshly
        // created file objects.
        setChanged(true);
    }

    // ----------------------------------------------------------------------
    // implementation of HttpSessionBindingListener
    // ----------------------------------------------------------------------

    /**
     * Upon binding to the session, does nothing.
     *
     * @param sessionEvent the session binding event
     */
    public void valueBound(HttpSessionBindingEvent sessionEvent) {
        // do nothing...
    }

    /**
     * Upon unbinding from a session (timeout of session, logout, ...), the transient ref of the
     * raw data last uploaded will be released.
     *
     * @param sessionEvent the session binding event
     */
    public void valueUnbound(HttpSessionBindingEvent sessionEvent) {
        // While a user switch is active the form's data is kept, so nothing is released.
        if (LoginAction.isUserSwitchActive(sessionEvent.getSession())) {
            return;
        }

        // Only the unbind under this form's own attribute name releases data.
        if (getFormName().equals(sessionEvent.getName())) {
            // The release runs under the application gatekeeper; a failure is logged and notified
            // instead of being thrown out of the listener.
            try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
                if (mUploadedCSVFile != null) {
                    if (mUploadedCSVFile.getmRawData() != null) {
                        mUploadedCSVFile.getmRawData().releaseTransientRef(LUIMain.sLogger);
                    }
                }
            } catch (ZXObjectStoreException error) {
                LUIMain.sLogger.logAndNotify("Error releasing transient ref during session unbind: " + Util.getStackTrace(error));
            }
        }
    }

    // ----------------------------------------------------------------------
    // other public methods
    // ----------------------------------------------------------------------

    public boolean isJustInTime() {
        // True only for CSV_JUST_IN_TIME; DB and uploaded files give false.
        return mImportSourceTypeForPage == ImportSourceTypeForPage.CSV_JUST_IN_TIME;
    }

    /**
     * Called when a new spreadsheet file is uploaded.
     *
     * @param spreadsheetDocumentSheetInfo the uploaded spreadsheet document sheet information
     * @throws ExternalDataAccessException could not access the external document
     * @throws InternalServerException an internal server error occurred during processing of the document
     */
    public void applyNewSpreadsheetFile(SpreadsheetDocumentSheetInfo spreadsheetDocumentSheetInfo, User user) throws InternalServerException, ExternalDataAccessException {

        // assign the new CSV file
        CSVFile newCSVFile = spreadsheetDocumentSheetInfo.getmCSVFile();

        // Read before setmCSVFile replaces mUploadedCSVFile. A just-in-time sheet leaves the
        // uploaded data in place, so nothing is released.
        PersistentLargeObject oldRawData = newCSVFile.isJustInTime() ? null : mUploadedCSVFile.getmRawData();
        // Stores a clone and sets the page type; a spreadsheet therefore goes through the same
        // routing as setmCSVFile.
        setmCSVFile(newCSVFile);
        try {
            PersistentLargeObject rawData = newCSVFile.getmRawData();
            // The lock is taken on the incoming file's data object before the old data is
            // released.
            if (rawData != null) {
                rawData.lockTransientRef();
            }
            if (oldRawData != null) {
                oldRawData.releaseTransientRef(LUIMain.sLogger);
            }

        } catch (ZXObjectStoreException e) {
            throw new InternalServerException("Unable to lock transient ref for uploaded spreadsheet document", e.getCause());
        }

        // this is the preview (just a sample)
        mPreview = spreadsheetDocumentSheetInfo.getmPreview();

        // Works on the spreadsheet's own preview assigned just above, not on a preview built from
        // the raw data.
        refreshImportMappingForNewImportSource(user);

        // Same display-name step as in applyNewTextFile, for an upload from scratch only.
        UserColumnsCreateInfo userColumnsCreateInfo = getmUserColumnsCreateInfo();
        if (userColumnsCreateInfo != null) {
            boolean headerRowInFile = getmCSVFile().ismHeaderRowInFile();
            userColumnsCreateInfo.createOrRefreshInitialColumnDisplayNames(headerRowInFile, getmPreview(), user);
        }

        // reset the settings of the other import sources
        resetUploadSourceSettings();

        // The change flag is set after everything else, so setChanged also reaches the freshly
        // created file objects.
        setChanged(true);
    }

    /**
     * The preview of the import source; the first row holds the column names.
     */
    public Vector<VectorBean<String>> getmPreview() {
        return mPreview;
    }

    /**
     * Only stores the preview; the mappings are not rebuilt.
     */
    public void setmPreview(Vector<VectorBean<String>> preview) {
        this.mPreview = preview;
    }

    // modification type
    public String getmContainerInsertsAllowed_String() {
        // These asserts only run when assertions are enabled; otherwise the value is returned even
        // when the option is hidden.
        assert isContainerInsertsAllowedOptionAvailable() : "Container inserts radio button is not available";
        return String.valueOf(mContainerInsertsAllowed);
    }

    public void setmContainerInsertsAllowed_String(String containerInsertsAllowed) {
        assert isContainerInsertsAllowedOptionAvailable() : "Container inserts radio button is not available";
        // parseBoolean gives true only for "true", ignoring case; any other text, null included,
        // gives false.
        boolean containerInsertsAllowed_Boolean = Boolean.parseBoolean(containerInsertsAllowed);
        if (mContainerInsertsAllowed != containerInsertsAllowed_Boolean) {
            mContainerInsertsAllowed = containerInsertsAllowed_Boolean;
            setChanged(true);
        }
    }

    /**
     * Implements {@link UserColumnsDefaultValuesForm.UserColumnsDefaultValuesProvider}.
     */
    public boolean ismContainerInsertsAllowed() {
        return mContainerInsertsAllowed;
    }

    /**
     * Stores the value without marking the form changed, unlike the _String setter.
     */
    public void setmContainerInsertsAllowed(boolean containerInsertsAllowed) {
        this.mContainerInsertsAllowed = containerInsertsAllowed;
    }

    public String getmContainerUpdatesAllowed_String() {
        assert isContainerUpdatesAllowedOptionAvailable() : "Container updates radio button is not available";
        return String.valueOf(mContainerUpdatesAllowed);
    }

    /**
     * parseBoolean gives true only for "true", ignoring case. The change flag is raised only when
     * the value differs.
     */
    public void setmContainerUpdatesAllowed_String(String containerUpdatesAllowed) {
        assert isContainerUpdatesAllowedOptionAvailable() : "Container updates radio button is not available";
        boolean containerUpdatesAllowed_Boolean = Boolean.parseBoolean(containerUpdatesAllowed);
        if (mContainerUpdatesAllowed != containerUpdatesAllowed_Boolean) {
            mContainerUpdatesAllowed = containerUpdatesAllowed_Boolean;
            setChanged(true);
        }
    }

    /**
     * Implements {@link UserColumnsDefaultValuesForm.UserColumnsDefaultValuesProvider}.
     */
    public boolean ismContainerUpdatesAllowed() {
        return mContainerUpdatesAllowed;
    }

    /**
     * Stores the value without marking the form changed, unlike the _String setter.
     */
    public void setmContainerUpdatesAllowed(boolean containerUpdatesAllowed) {
        this.mContainerUpdatesAllowed = containerUpdatesAllowed;
    }

    public String getmOverwriteManualChangesAllowed_String() {
        assert isOverwriteManualChangesAllowedOptionAvailable() : "Overwrite manual changes radio button is not available";
        return String.valueOf(mOverwriteManualChangesAllowed);
    }

    /**
     * parseBoolean gives true only for "true", ignoring case. The change flag is raised only when
     * the value differs.
     */
    public void setmOverwriteManualChangesAllowed_String(String data) {
        assert isOverwriteManualChangesAllowedOptionAvailable() : "Overwrite manual changes radio button is not available";
        boolean overwriteManualChangesAllowed = Boolean.parseBoolean(data);
        if (mOverwriteManualChangesAllowed != overwriteManualChangesAllowed) {
            mOverwriteManualChangesAllowed = overwriteManualChangesAllowed;
            setChanged(true);
        }
    }

    /**
     * Implements {@link UserColumnsDefaultValuesForm.UserColumnsDefaultValuesProvider}.
     */
    public boolean ismOverwriteManualChangesAllowed() {
        return mOverwriteManualChangesAllowed;
    }

    public void setmOverwriteManualChangesAllowed(boolean overwriteManualChangesAllowed) {
        // Unlike the container option setters, this plain setter also marks a change.
        if (mOverwriteManualChangesAllowed != overwriteManualChangesAllowed) {
            mOverwriteManualChangesAllowed = overwriteManualChangesAllowed;
            setChanged(true);
        }
    }

    public BooleanValueMapping getmBooleanValueMapping() {
        return mBooleanValueMapping;
    }

    public boolean ismBooleanGuessingUsed() {
        return mBooleanGuessingUsed;
    }

    public void setmBooleanGuessingUsed(boolean booleanGuessingUsed) {
        // Marks the form changed only when the value flips.
        if (booleanGuessingUsed != mBooleanGuessingUsed) {
            mBooleanGuessingUsed = booleanGuessingUsed;
            setChanged(true);
        }
    }

    /**
     * Only relevant for an upload from scratch. Returns true when any upload column typed as
     * boolean lists its own type among its incompatible types.
     */
    public boolean hasIncompatibleTypeBooleanSelected() {
        if (!isCreateNewUserColumnsByUpload()) {
            return false;
        }

        for (int i = 0; i < mUserColumnsCreateInfo.getColumnCount(); i++) {
            UploadColumn uploadColumn = mUserColumnsCreateInfo.getmColumn(i);
            if (uploadColumn.getmType().isBoolean()) {
                if (uploadColumn.getIncompatibleTypes().contains(uploadColumn.getmType())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Indicates if the given value is a true value as determined by the import settings.
     */
    public boolean isTrueValueWithGuessing(String sample, int mappedColumnIndex) throws BooleanValueMapping.ValueNeitherTrueNorFalseException {
        // Lower-cases the sample and checks the guesser's true and false sets. Other values fall
        // back to the column's default. Example: "Yes" becomes "yes", and if "yes" is in
        // TRUE_VALUES the result is true. An unknown value with default "T" also gives true.
        String sampleLowerCase = sample.toLowerCase();

        if (UserColumnDataTypeGuesser.TRUE_VALUES.contains(sampleLowerCase)) {
            return true;
        } else if (UserColumnDataTypeGuesser.FALSE_VALUES.contains(sampleLowerCase)){
            return false;
        }

        // The index is a user column index into the default values array. A default that is not a
        // String makes the cast throw ClassCastException.
        String userColumnDefaultValue = (String) getmDefaultValuesForm().getmDefaultValue(mappedColumnIndex);
        if (userColumnDefaultValue != null) {
            return "T".equals(userColumnDefaultValue);
        } else {
            throw new BooleanValueMapping.ValueNeitherTrueNorFalseException();
        }
    }

    public boolean isBooleanValueMappingValid(BooleanValueMapping booleanValueMapping) {
        // A null mapping counts as valid only when boolean guessing is on; otherwise the mapping's
        // own check decides.
        return booleanValueMapping == null ? mBooleanGuessingUsed : booleanValueMapping.isValid();
    }

    public ImportColumnMappingDefinition getmFileColumns(int index) {
        return mImportColumnMappings.get(index);
    }

    public String getFileColumnName(int userColumnsIndex) {

        // Translates the user column index into the file column index through
        // getUserColumnMapping. Example: if file column 2 maps to user column 1, then
        // getFileColumnName(1) returns file column 2's name.
        int fileColumnIndex = getUserColumnMapping()[userColumnsIndex];

        if (fileColumnIndex < 0)
            return null;

        return getmFileColumns(fileColumnIndex).getmName();
    }

    /**
     * One call marks or clears the change flag on every part that tracks changes, so isChanged and
     * setChanged stay consistent.
     */
    @Override
    public void setChanged(boolean changed) {
        // Propagated to the parts that track changes, the default values form included.
        super.setChanged(changed);

        mDefaultValuesForm.setChanged(changed);

        mUploadedCSVFile.setChanged(changed);
        mJustInTimeCSVFile.setChanged(changed);

        if (mImportColumnMappings != null)
            mImportColumnMappings.setmChanged(changed);

        if (mUserColumnsCreateInfo != null)
            mUserColumnsCreateInfo.setmChanged(changed);

        if (mDatabaseSource != null)
            mDatabaseSource.setChanged(changed);
    }

    @Override
    public boolean isChanged() {

        // The form counts as changed when any part reports a change; the database source and the
        // create info are only checked when present.
        return super.isChanged() ||
                mUploadedCSVFile.isChanged() ||
                mJustInTimeCSVFile.isChanged() ||
                mImportColumnMappings.ismChanged() ||
                mDefaultValuesForm.isChanged() ||
                mDatabaseSource != null && mDatabaseSource.isChanged() ||
                mUserColumnsCreateInfo != null && mUserColumnsCreateInfo.ismChanged();
    }

    public int getUserColumnCount() {
        // Counts all user columns, derived ones included.
        return mImportColumnMappings.getmUserColumns().sizeOfAll();
    }

    public int getDerivedUserColumnCount() {
        return mImportColumnMappings.getmUserColumns().sizeOfDerivedColumns(false /*distinctTypesOnly*/);
    }

    public int getFileColumnCount() {
        return mImportColumnMappings.size();
    }

    public SubscriberUploadResults getSubscriberUploadResult() {
        return mSubscriberUploadResults;
    }

    public String getUserColumnName(int selectedColumn) {
        return mImportColumnMappings.getmUserColumns().getFromAll(selectedColumn).getmName();
    }

    public UserColumnDataType getUserColumnDataType(int selectedColumn) {
        return mImportColumnMappings.getmUserColumns().getFromAll(selectedColumn).getmType();
    }

    public UserColumnInputType getUserColumnInputType(int columnIndex) {
        return mImportColumnMappings.getmUserColumns().getFromAll(columnIndex).getmInputType();
    }

    public DBSelectionList getUserColumnSelectionListFromCache(int selectedColumn, CacheScope cacheScope) throws InternalServerException {
        // Looks up the column's selection list in the shared cache. The column must have a
        // selection list source, otherwise getmSelectionListSource yields whatever that method
        // gives for it.
        return LUIMain.getSelectionListCache().getEntry(cacheScope,
                mImportColumnMappings.getmUserColumns().getFromAll(selectedColumn).getmSelectionListSource().getmSelectionListSeqNo());
    }

    public int[] getUserColumnMapping() {

        // Builds the inverse of the mappings: for each user column, the first file column mapped
        // to it, or -1. Example: file columns mapped [0, -1, 0] give user column 0 the value 0,
        // because the first match stops the search.
        int[] userColumnMapping = new int[mImportColumnMappings.getmUserColumns().sizeOfAll()];

        for (int i = 0; i < userColumnMapping.length; i++) {
            userColumnMapping[i] = -1;
            for (int j = 0; j < mImportColumnMappings.size(); j++) {
                ImportColumnMappingDefinition fileColumn = mImportColumnMappings.get(j);
                if (fileColumn.getmColumnMapping().getmUserColumnIndex() == i) {
                    userColumnMapping[i] = j;
                    break;
                }
            }
        }

        return userColumnMapping;
    }

    public UserColumnDefinition[] getMappedUserColumns() {
        // Indexed by file column; unmapped file columns leave a null slot.
        UserColumnDefinition[] mappedUserColumns = new UserColumnDefinition[mImportColumnMappings.size()];
        for (int i = 0; i < mImportColumnMappings.size(); ++i) {
            int index = mImportColumnMappings.get(i).getUserColumnIndex();
            if(index > -1) {
                mappedUserColumns[i] = mImportColumnMappings.getmUserColumns().getFromAll(index);
            }
        }
        return mappedUserColumns;
    }

    /**
     * Checks if the source columns still describing the import source are compatible
     * to the import source set.
     */
    private boolean isSourceColumnsCompatibleToPreview(Vector<VectorBean<String>> refCSVFilePreview) {
        // With no preview the source is always treated as new, which forces a mapping rebuild.
        if (refCSVFilePreview == null) {
            return false;
        }

        VectorBean<String> refLine = refCSVFilePreview.elementAt(0);
        // A different column count alone counts as a new source.
        if (mImportColumnMappings.size() != refLine.size()) {
            return false;
        }

        for (int i = 0; i < refLine.size(); i++) {
            ImportColumnMappingDefinition mapping = mImportColumnMappings.get(i);
            // Names must match exactly, case included; the guessing during a rebuild, by contrast,
            // ignores case.
            if (!mapping.getmName().equals(refLine.elementAt(i))) {
                // Column name has changed.
                return false;
            }
        }

        return true;
    }

    public int getMappedBooleanColumnsCount() {
        int count = 0;
        // Counts file columns, so two file columns mapped to boolean columns count as 2.
        for (ImportColumnMappingDefinition mapping: mImportColumnMappings) {
            if (mapping.isMappedToBooleanUserColumn()) {
                count++;
            }
        }
        return count;
    }

    public int getMappedMultiValueColumnsCount() {
        int count = 0;
        for (ImportColumnMappingDefinition mapping: mImportColumnMappings) {
            if (mapping.isMappedToMultiValueColumn()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Implements {@link UserColumnsDefaultValuesForm.UserColumnsDefaultValuesProvider}.
     */
    public Vector<UserColumnMapping> getBooleanColumnMappings() {
        // A removal updates no attributes, so there are no boolean mappings to edit.
        if (ModificationType.REMOVE == mModificationType) {
            return new Vector<UserColumnMapping>();
        }

        Vector<UserColumnMapping> booleanColumnMappings = new Vector<UserColumnMapping>();
        for (ImportColumnMappingDefinition importColumnMappingDefinition: mImportColumnMappings) {
            if (importColumnMappingDefinition.isMappedToBooleanUserColumn()) {
                booleanColumnMappings.addElement(importColumnMappingDefinition.getmColumnMapping());
            }
        }
        return booleanColumnMappings;
    }

    public boolean isAtLeastOneBooleanListUserColumnMapped() {
        // Starts at the container column count, so only list columns are examined (see
        // initUserColumnsFromHostedObject for the order).
        for (int i = mContainerUserColumnCount; i < mImportColumnMappings.getmUserColumns().sizeOfAll(); i++) {
            UserColumnDefinition userColumn = mImportColumnMappings.getmUserColumns().getFromAll(i);
            if (userColumn.getmType().isBoolean()) {
                if (isColumnMapped(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isColumnAvailableForColumnMapping(int selectedColumn) {
        // For a removal only the e-mail column, index 0, may be mapped.
        if (mModificationType == ModificationType.REMOVE) {
            return selectedColumn == 0/*EMAIL_COLUMN_INDEX*/;
        }
        // The guard keeps -1, meaning unmapped, away from getFromAll.
        if (selectedColumn > -1) {
            if (isDerivedColumn(selectedColumn)) {
                return false;
            }
        }
        // Container imports, the e-mail column, and list columns outside single-list mode are
        // always mappable; the remaining cases are container columns in a list import.
        if (mImportType.mImportTargetType == ImportTargetType.CONTAINER || selectedColumn == 0 /*EMAIL_COLUMN_INDEX*/
                || (!mExplorerSingleListMode && selectedColumn >= mContainerUserColumnCount)) {
            return true;
        }

        // Example: a list import in MULTIPLE mode with updates and container column 3 gives the
        // result of mContainerUpdatesAllowed. In SINGLE mode the result is always true.
        if (mModificationType == ModificationType.UPDATE) {

            return mExplorerSingleListMode || mContainerUpdatesAllowed;
        } else if (mModificationType == ModificationType.INSERT) {

            return mExplorerSingleListMode || mContainerInsertsAllowed;
        }

        // Any other modification type allows container columns when either container option is on.
        return mExplorerSingleListMode || mContainerInsertsAllowed || mContainerUpdatesAllowed;
    }

    public boolean isDerivedColumn(int selectedColumn) {
        return mImportColumnMappings.getmUserColumns().getFromAll(selectedColumn).isDerivedColumn();
    }

    public boolean isBooleanColumn(int selectedColumn) {
        return mImportColumnMappings.getmUserColumns().getFromAll(selectedColumn).getmType().isBoolean();
    }

    public boolean areBooleanColumnsMapped() {
        // For an upload from scratch, the create info answers directly without looking at the
        // mappings.
        if (mUserColumnsCreateInfo != null) {
            return mUserColumnsCreateInfo.hasBooleanColumn();
        }

        for (int i = 0; i < mImportColumnMappings.getmUserColumns().sizeOfAll(); i++) {
            if (isBooleanColumn(i) && isColumnMapped(i)) {
                return true;
            }
        }
        return false;
    }

    public boolean isMultiValueSelectionListColumn(int selectedColumn) {
        return mImportColumnMappings.getmUserColumns().getFromAll(selectedColumn).getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST;
    }

    public boolean areMultiValueColumnsMapped() {
        // Only MULTI_VALUE_SUGGESTION_LIST columns count, and only when exactly one file column
        // maps to them.
        for (int i = 0; i < mImportColumnMappings.getmUserColumns().sizeOfAll(); i++) {
            if (isMultiValueSelectionListColumn(i) && isColumnMapped(i)) {
                return true;
            }
        }
        return false;
    }

    public boolean isColumnAvailableForBooleanValueMapping(int selectedColumn) {
        // Combines availability, boolean type and a mapping made by exactly one file column.
        return isColumnAvailableForColumnMapping(selectedColumn)
                && mImportColumnMappings.getmUserColumns().getFromAll(selectedColumn).getmType().isBoolean()
                && isColumnMapped(selectedColumn);
    }

    public MappingType getMappingType(int selectedColumn) {
        // Counts file columns that point at the given user column: none gives NOT_MAPPED, one
        // gives MAPPED, and a second one stops the search with INVALID.
        boolean selectedColumnMapped = false;

        for (ImportColumnMappingDefinition selectedFileColumnMapping : mImportColumnMappings) {
            if (selectedColumn == selectedFileColumnMapping.getmColumnMapping().getmUserColumnIndex()) {
                if (selectedColumnMapped) {
                    return MappingType.INVALID;
                }

                selectedColumnMapped = true;
            }
        }

        return selectedColumnMapped ? MappingType.MAPPED : MappingType.NOT_MAPPED;
    }

    /**
     * Checks if the given column is mapped correctly.
     *
     * @return <code>true</code> - if exactly one file column is mapped to it,
     * <code>false</code> - if it is mapped more than once or not mapped at all
     */
    public boolean isColumnMapped(int selectedColumn) {
        return getMappingType(selectedColumn) == MappingType.MAPPED;
    }

    public int getmContainerUserColumnCount() {
        return mContainerUserColumnCount;
    }

    public int getmContainerDerivedUserColumnCount() {
        return mContainerDerivedUserColumnCount;
    }

    /**
     * Checks the column mapping.
     *
     * @return <code>true</code> - if no user column is mapped more than once, the e-mail column is mapped
     * and, unless the import inserts data, at least one more column is mapped
     */
    public boolean isColumnMappingValid() {
        if (mUserColumnsCreateInfo != null) {
            // An initial upload always passes; a later upload from scratch defers to the create
            // info.
            return mUserColumnsCreateInfo.isInitialUpload() || mUserColumnsCreateInfo.isColumnMappingValid();

        } else {
            // Types that neither insert nor update need only the e-mail column.
            if (!mModificationType.mUpdatesData && !mModificationType.mInsertsData) {
                return isColumnMapped(0/*EMAIL_COLUMN_INDEX*/);
            }

            // Counts user columns mapped exactly once, stopping at the first INVALID. Example: an
            // update-only import with only e-mail mapped has a count of 1 and fails; adding Name
            // gives 2 and passes.
            int mappedUpdateAttrsCount = 0;
            for (int selectedColumn = 0; selectedColumn < mImportColumnMappings.getmUserColumns().sizeOfAll(); selectedColumn++) {
                MappingType m = getMappingType(selectedColumn);
                if ((m == MappingType.MAPPED)) {
                    mappedUpdateAttrsCount++;
                } else if (m == MappingType.INVALID) {
                    return false;
                }
            }

            // either we have more than one column mapped or the type should be insert only
            return isColumnMapped(0/*EMAIL_COLUMN_INDEX*/) && (mModificationType.mInsertsData || mappedUpdateAttrsCount > 1);
        }
    }

    /**
     * If this is not for initial upload from scratch returns the number of mapped user
     * columns, else returns -1.
     */
    public int getMappedColumnCount() {
        // -1 marks an upload from scratch, where this count does not apply.
        if (mUserColumnsCreateInfo != null) {
            return -1;
        }

        int mappedColumnCount = 0;
        for (int selectedColumn = 0; selectedColumn < mImportColumnMappings.getmUserColumns().sizeOfAll(); selectedColumn++) {
            if (getMappingType(selectedColumn) == MappingType.MAPPED) {
                mappedColumnCount++;
            }
        }

        return mappedColumnCount;
    }

    public void refreshFileColumnMapping() {
        // Resets only mappings to columns that are no longer available.
        refreshFileColumnMapping(false);
    }

    /**
     * Reset the file column mapping for any user column that is not allowed to be mapped, or for all
     * user columns if {@code resetAll} is set.
     */
    public void refreshFileColumnMapping(boolean resetAll) {
        // Unmapped entries (-1) pass the derived-column guard of isColumnAvailableForColumnMapping
        // and are checked against the remaining rules.
        for (ImportColumnMappingDefinition fileColumn : mImportColumnMappings) {
            UserColumnMapping columnMapping = fileColumn.getmColumnMapping();
            if (!resetAll && isColumnAvailableForColumnMapping(columnMapping.getmUserColumnIndex())) {
                continue;
            }
            columnMapping.setmUserColumnIndex(-1);
            // Clearing the user column also drops the column's boolean value mapping, since it
            // belonged to the old target.
            fileColumn.setmBooleanValueMapping(null);
        }
    }

    public ProgressReporterContainer refreshUploadColumnNamesAndGuessColumnTypes(final CacheScope cacheScope, final ListContainer listContainer) {
        // Runs the analysis on a new thread and returns the reporter at once; the caller polls it.
        final ProgressReporterContainer progressReporterContainer = new ProgressReporterContainer("progress.msg.analyzingFile", true);

        new Thread(() -> {
            try {
                // The guesser reads the uploaded file, not the just-in-time sample. The steps run
                // in order: display names, then column settings from the guesser, then
                // database-safe names, the last built from the settings just set.
                UserColumnDataTypeGuesser guesser = new UserColumnDataTypeGuesser(progressReporterContainer, listContainer,
                        mUploadedCSVFile, mUserColumnsCreateInfo.getColumnCount(), cacheScope);
                mUserColumnsCreateInfo.createOrRefreshInitialColumnDisplayNames(getmCSVFile().ismHeaderRowInFile(), mPreview, cacheScope);
                mUserColumnsCreateInfo.refreshUploadColumnSettings(getmCSVFile().ismHeaderRowInFile(), guesser, cacheScope);
                mUserColumnsCreateInfo.createDBSafeColumnNames();

                // Flags the map-columns page so its leave-to-right step runs again on the new
                // settings.
                setLeaveToRightCallNeededByPage(ImportWizardActionBase.MAP_COLUMNS_PAGE, true);
            } catch (Throwable caught) {
                // Throwable is caught so that any failure, Errors included, ends as a failed
                // reporter with a log message and the exception.
                progressReporterContainer.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error analyzing uploaded csv file");
                progressReporterContainer.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, caught);
                progressReporterContainer.fail();
            }
        }).start();

        return progressReporterContainer;
    }

    public ImportedHostedListRecipients getImportedHostedListRecipients() {
        return mImportedHostedListRecipients;
    }

    /**
     * Closes parser if opened, closes iterator.
     */
    public void processSubscribers(
            // session to retrieve locale specific error messages
            @Nullable HttpSession session,
            @Nullable ActionMapping actionMapping,
            @Nullable HostedDataImporter hostedDataImporter,
            @Nullable String remoteHostLaunchingImporter,
            @Nullable ListContainer listContainer,
            @Nullable HostedListBase hostedList,
            @NotNull CacheScope cacheScope,
            @Nullable ProgressReporterContainer maintainedProgressReporterContainer,
            boolean syncImport) throws InternalServerException, ActionUserInputException, ActionException,
            TriggerableAction.ActionNotExecutableException {

        // Results are cleared first, so a failed run leaves getSubscriberUploadResult null.
        mSubscriberUploadResults = null;
        // One timestamp identifies this launch in every history entry written below and in
        // doSplit.
        long launchTime = System.currentTimeMillis();
        // A non-null history marks an importer launch; the layout checks below only run in that
        // case.
        HostedDataImportLaunchHistory launchHistory = hostedDataImporter == null ? null : hostedDataImporter.getLaunchHistory();

        // iterator over the rows of the import source
        ExceptionAwareIterator<ParsedRecipientRow> exceptionAwareIterator;
        // only set for JDBC imports, closed after the split
        Statement dbStatement = null;
        // Each branch assigns the row iterator or leaves the method by throwing or returning.
        try {
            // Uploaded files are compared with the importer sample; a mismatch throws.
            if (mImportSourceTypeForPage == ImportSourceTypeForPage.CSV_UPLOADED_FILE) {

                assert mImportColumnMappings != null;
                assert mImportColumnMappings.size() > 0;

                // create a new CSVFileParser to parse the uploaded CSV file
                try {
                    // The parser is the row iterator. Its progress keys end in the import type's
                    // name. An ExternalDataAccessException here is rethrown as an Error, which the
                    // final catch turns into InternalServerException.
                    exceptionAwareIterator = new CSVFileParser(mUploadedCSVFile, cacheScope,
                            "hosted/upload.msg.parsingRows." + mImportType.toString(), "progress.msg.rows");

                    if (maintainedProgressReporterContainer != null) {
                        // Lets the caller's container show the parser's own progress.
                        maintainedProgressReporterContainer.replaceProgressReporter(((CSVFileParser) exceptionAwareIterator).getmProgressReporter());
                    }
                    // Compares the importer sample's header row with the header row of the
                    // preview.
                    if (launchHistory != null) {
                        String errorMessageKey = "selectCSVFile.err.incompatibleImportFile";
                        VectorBean<String> sampleColumns = hostedDataImporter.getmPreview().elementAt(0);
                        VectorBean<String> columnsJustUploaded = mPreview.elementAt(0);

                        // check if the header fields of the file are consistent with the importer sample
                        if (mUploadedCSVFile.ismHeaderRowInFile()) {
                            // With a header row the lists must be equal; without one only the
                            // column counts must match.
                            if (!sampleColumns.equals(columnsJustUploaded)) {
                                // The parser is closed, the reporter failed and the launch thread
                                // finished before throwing, because doSplit never runs on this
                                // path.
                                closeParserQuietly(exceptionAwareIterator);
                                if (maintainedProgressReporterContainer != null) {
                                    maintainedProgressReporterContainer.fail();
                                }
                                hostedDataImporter.finishLaunchThread();
                                // use the action error handling if there is an action mapping
                                if (actionMapping != null) {
                                    // With an action mapping the error goes to the action's error
                                    // handling; otherwise a non-executable-action exception
                                    // carries the same key.
                                    throw new ActionUserInputException("selectCSVFile.err",
                                            new ActionError(errorMessageKey));
                                } else {
                                    throw new TriggerableAction.ActionNotExecutableException(errorMessageKey, "wrong file format or structure");
                                }
                            }
                        } else {
                            // check counts
                            if (sampleColumns.size() != columnsJustUploaded.size()) {
                                // The same cleanup applies when the column counts differ.
                                closeParserQuietly(exceptionAwareIterator);
                                if (maintainedProgressReporterContainer != null) {
                                    maintainedProgressReporterContainer.fail();
                                }
                                hostedDataImporter.finishLaunchThread();
                                // use the action error handling if there is an action mapping
                                if (actionMapping != null) {
                                    throw new ActionUserInputException("selectCSVFile.err",
                                            new ActionError(errorMessageKey));
                                } else {
                                    throw new TriggerableAction.ActionNotExecutableException(errorMessageKey, "wrong file format or structure");
                                }
                            }
                        }
                    }
                } catch (ExternalDataAccessException externalDataAccessException) {
                    // unsupported csv format or file read error
                    throw new Error(externalDataAccessException);
                }

            } else if (mImportSourceTypeForPage == ImportSourceTypeForPage.CSV_JUST_IN_TIME) {

                assert mImportColumnMappings != null;
                assert mImportColumnMappings.size() > 0;

                // create a new CSVFileParser to parse the just in time CSV file
                try {
                    // The just-in-time file is parsed with the same message keys as an upload.
                    exceptionAwareIterator = new CSVFileParser(mJustInTimeCSVFile, cacheScope,
                            "hosted/upload.msg.parsingRows." + mImportType.toString(), "progress.msg.rows");

                    // The parser's reporter is used directly for failure signalling below.
                    ProgressReporter activityReporter = ((CSVFileParser) exceptionAwareIterator).getmProgressReporter();

                    if (maintainedProgressReporterContainer != null) {
                        maintainedProgressReporterContainer.replaceProgressReporter(activityReporter);
                    }

                    if (launchHistory != null) {
                        // The file is previewed again at launch and compared with the stored
                        // preview. A mismatch is written to the history and the method returns
                        // without throwing.
                        Vector<VectorBean<String>> preview = mJustInTimeCSVFile.createPreview(cacheScope);
                        if (mJustInTimeCSVFile.ismHeaderRowInFile()) {
                            if (!preview.elementAt(0).equals(mPreview.elementAt(0))) {
                                // Example: a stored header [Email, Name] and a fetched [Email,
                                // Nom] record IMPORT_COLUMNS_INCOMPATIBLE.
                                launchHistory.addLaunchAttemptWithErrorToHistory(launchTime,
                                        SubscriberImportCompatiblityErrorType.IMPORT_COLUMNS_INCOMPATIBLE,
                                        remoteHostLaunchingImporter, cacheScope.getUserInfoTextForLogging());
                                activityReporter.fail();
                                hostedDataImporter.finishLaunchThread();
                                closeParserQuietly(exceptionAwareIterator);
                                return;
                            }
                        } else if (preview.elementAt(0).size() != mPreview.elementAt(0).size()) {
                            // Without a header row only the counts must match; a difference
                            // records WRONG_IMPORT_COLUMN_COUNT.
                            launchHistory.addLaunchAttemptWithErrorToHistory(launchTime,
                                    SubscriberImportCompatiblityErrorType.WRONG_IMPORT_COLUMN_COUNT,
                                    remoteHostLaunchingImporter, cacheScope.getUserInfoTextForLogging());
                            activityReporter.fail();
                            hostedDataImporter.finishLaunchThread();
                            closeParserQuietly(exceptionAwareIterator);
                            return;
                        }
                    }
                } catch (ExternalDataAccessException externalDataAccessException) {
                    // A just-in-time file that cannot be read fails the reporter and finishes the
                    // launch before the error is raised.
                    if (maintainedProgressReporterContainer != null) {
                        maintainedProgressReporterContainer.fail();
                    }
                    if (hostedDataImporter != null) {
                        hostedDataImporter.finishLaunchThread();
                    }

                    // With an action mapping the error is shown on the importers page; otherwise
                    // the exception says the file does not exist.
                    if (actionMapping != null) {
                        throw new ActionException("hosted/upload/include/importErrors.err",
                                externalDataAccessException.getActionError("hosted/upload/importers.err.justInTimeCSVFile"),
                                actionMapping.findForward("hostedDataImporters"));
                    } else {
                        throw new TriggerableAction.ActionNotExecutableException("file does not exist");
                    }
                }

            } else {
                // ImportSourceType.DB

                if (!isDBImportAllowedForScope(cacheScope)) {
                    // immediate import
                    if (mImportType.mUploadNow) {
                        // An immediate import is expected to come with an action mapping.
                        assert actionMapping != null;
                        // The source switches back to CSV, so the source page shows a CSV choice
                        // again.
                        setmImportSourceType(ImportSourceType.CSV);
                        throw new ActionUserInputException("hosted/upload/include/importErrors.err",
                                new ActionError("hosted/upload/launch.err.dbImportNowDisallowed"),
                                actionMapping.findForward("source"));
                    } else {
                        // Saved importers report the disallowed DB import on the importers page,
                        // or through the exception when there is no mapping.
                        if (actionMapping != null) {
                            throw new ActionException("hosted/upload/include/importErrors.err", new ActionError(
                                    "hosted/upload/importers.err.dbImportNowDisallowed"), actionMapping
                                    .findForward("hostedDataImporters"));
                        } else {
                            throw new TriggerableAction.ActionNotExecutableException("hosted/upload/importers.err.dbImportNowDisallowed",
                                    "hosted data import from db disallowed");
                        }
                    }
                }

                // create iterator to get the records
                try {
                    // JDBC reads rows with the source's query; otherwise the source is taken to be
                    // LDAP and cast accordingly.
                    if (mDatabaseSource instanceof DatabaseSourceJDBC) {

                        // Looking up the connection by sequence number can raise
                        // ConnectionDeletedException or the white-list exception, which are
                        // handled below.
                        DatabaseConnectionValuesJDBC databaseConnectionValues = LUIMain.getDatabaseConnectionSettingsCache()
                                .getJDBCConnectionValues(cacheScope, mDatabaseSource.getDatabaseConnectionSeqNo());

                        // The statement is kept in dbStatement so that doSplit can close it after
                        // the split, or the SQL handler here can close it on failure.
                        dbStatement = databaseConnectionValues.openConnection(
                                LUIMain.instantiateDBPlugin(databaseConnectionValues.getmDatabasePluginClass()),
                                cacheScope).createStatement();

                        // create the ActivityReporter for executeQuery
                        ActivityReporter activityReporter = new SQLSourceToParsedRecipientRowIterator.SQLSourceActivityReporter(
                                "progress.msg.readingRecipientsFromDB", "progress.msg.rows");

                        // The container shows this query's progress.
                        if (maintainedProgressReporterContainer != null) {
                            maintainedProgressReporterContainer.replaceProgressReporter(activityReporter);
                        }

                        ResultSet resultSet;
                        // The query comes from the source; the result set stays open for the
                        // iterator.
                        resultSet = dbStatement.executeQuery(mDatabaseSource.getQuery());
                        if (launchHistory != null) {
                            ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                            VectorBean<String> mappingHeaders = mPreview.elementAt(0);
                            // Importer launches check the result columns against the stored
                            // preview header: first the count, then each name.
                            if (resultSetMetaData.getColumnCount() != mappingHeaders.size()) {
                                // error when launching importer
                                launchHistory.addLaunchAttemptWithErrorToHistory(launchTime,
                                        SubscriberImportCompatiblityErrorType.WRONG_IMPORT_COLUMN_COUNT,
                                        remoteHostLaunchingImporter, cacheScope.getUserInfoTextForLogging());
                                activityReporter.fail();
                                hostedDataImporter.finishLaunchThread();
                                // This statement is closed here because doSplit, which would close
                                // it, is not called on this path.
                                closeStatementQuietly(dbStatement);
                                return;
                            } else {
                                for (int i = 0; i < mappingHeaders.size(); i++) {
                                    // JDBC column numbers start at 1, so header i is compared with
                                    // column i + 1, ignoring case. Example: header "email" matches
                                    // a column "EMAIL".
                                    if (!mappingHeaders.elementAt(i).equalsIgnoreCase(resultSetMetaData.getColumnName(i + 1))) {
                                        // error when launching importer
                                        launchHistory.addLaunchAttemptWithErrorToHistory(launchTime,
                                                SubscriberImportCompatiblityErrorType.IMPORT_COLUMNS_INCOMPATIBLE,
                                                remoteHostLaunchingImporter, cacheScope.getUserInfoTextForLogging());
                                        activityReporter.fail();
                                        hostedDataImporter.finishLaunchThread();
                                        closeStatementQuietly(dbStatement);
                                        return;
                                    }
                                }
                            }
                        }

                        // The iterator wraps the open result set; the statement closes only in
                        // doSplit.
                        exceptionAwareIterator = new SQLSourceToParsedRecipientRowIterator(resultSet, activityReporter,
                                cacheScope);

                    } else {
                        // DatabaseSourceLDAP

                        DatabaseConnectionValuesLDAP databaseConnectionValues = LUIMain.getDatabaseConnectionSettingsCache()
                                .getLDAPConnectionValues(cacheScope, mDatabaseSource.getDatabaseConnectionSeqNo());

                        // The container shows a connecting reporter while the LDAP search starts.
                        if (maintainedProgressReporterContainer != null) {
                            maintainedProgressReporterContainer.replaceProgressReporter(new ActivityReporter(
                                    "progress.msg.connectingToLDAP", /*addSubReporters*/true));
                        }

                        // For the search we use this ListHeaders to specify the result fields
                        PetrifiableVector headerFieldsArray = new PetrifiableVector(Headers.HeaderField.class);
                        // Each mapped file column name becomes a requested LDAP attribute, used as
                        // both original and merge field name.
                        for (ImportColumnMappingDefinition importColumnMapping : mImportColumnMappings) {
                            String name = importColumnMapping.getmName();
                            Headers.HeaderField headerField = new Headers.HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, name, name);
                            headerFieldsArray.add(headerField);
                        }

                        ListHeaders listHeaders = new ListHeaders(headerFieldsArray, null);
                        // The search gets the container so it can report its own progress.
                        exceptionAwareIterator = ((DatabaseSourceLDAP) mDatabaseSource).search(listHeaders, maintainedProgressReporterContainer,
                                databaseConnectionValues, cacheScope);
                    }

                } catch (HostAndPortNotOnUserDatabaseWhiteListException hostAndPortNotOnUserDatabaseWhiteListException) {
                    // hosted data import, host/port not on user database host white list
                    if (mImportType.mUploadNow) {
                        // immediate import
                        assert actionMapping != null;
                        // The host is not on the white list. An immediate import switches back to
                        // CSV and shows the host on the source page.
                        setmImportSourceType(ImportSourceType.CSV);
                        throw new ActionUserInputException("hosted/upload/include/importErrors.err",
                                new ActionError("recipients.err.userDatabaseHostNotOnWhiteList",
                                hostAndPortNotOnUserDatabaseWhiteListException.mHostAndPort), actionMapping.findForward("source"));
                    } else {
                        // import with saved importers
                        if (actionMapping != null) {
                            // Saved importers show the rejected host on the importers page when
                            // there is an action mapping.
                            throw new ActionException("hosted/upload/include/importErrors.err", new ActionError(
                                    "recipients.err.userDatabaseHostNotOnWhiteList",
                                    hostAndPortNotOnUserDatabaseWhiteListException.mHostAndPort), actionMapping
                                    .findForward("hostedDataImporters"));
                        } else {
                            throw new TriggerableAction.ActionNotExecutableException("recipients.err.userDatabaseHostNotOnWhiteList",
                                    "hosted data import, host/port not on user database host white list");
                        }
                    }

                } catch (DatabaseConnectionSettingsCache.ConnectionDeletedException connectionDeletedException) {
                    // The connection has been deleted. The branches mirror the white-list case
                    // with different error keys.
                    if (mImportType.mUploadNow) {
                        // immediate import
                        assert actionMapping != null;
                        // An immediate import switches back to CSV and reports the error on the
                        // source page.
                        setmImportSourceType(ImportSourceType.CSV);
                        throw new ActionUserInputException("hosted/upload/include/importErrors.err",
                                new ActionError("hosted/upload/launch.err.dbImportConnectionDeleted"),
                                actionMapping.findForward("source"));
                    } else {
                        // import with saved importers
                        if (actionMapping != null) {
                            // Saved importers report the deleted connection on the importers page,
                            // or through the exception when there is no mapping.
                            throw new ActionException("hosted/upload/include/importErrors.err", new ActionError(
                                    "hosted/upload/importers.err.dbImportConnectionDeleted"), actionMapping
                                    .findForward("hostedDataImporters"));
                        } else {
                            throw new TriggerableAction.ActionNotExecutableException("hosted/upload/importers.err.dbImportConnectionDeleted",
                                    "hosted data import, database connection deleted");
                        }
                    }
                }
            }

            // A synchronous import runs the split in the calling thread.
            if (syncImport) {
                doSplit(exceptionAwareIterator, actionMapping, cacheScope, hostedList, listContainer,
                        maintainedProgressReporterContainer, session, launchHistory, launchTime,
                        remoteHostLaunchingImporter, hostedDataImporter, dbStatement);
            } else {
                // The copies are final because the anonymous class can only capture effectively
                // final locals, and dbStatement is reassigned above.
                final ExceptionAwareIterator<ParsedRecipientRow> exceptionAwareIterator2 = exceptionAwareIterator;
                final Statement dbStatement2 = dbStatement;
                new Thread(UploadSubscribersForm.class.getSimpleName()) {
                    @Override
                    public void run() {
                        // The background split runs under the application gatekeeper; doSplit
                        // handles its own errors.
                        try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
                            doSplit(exceptionAwareIterator2, actionMapping, cacheScope, hostedList, listContainer,
                                    maintainedProgressReporterContainer, session, launchHistory, launchTime,
                                    remoteHostLaunchingImporter, hostedDataImporter, dbStatement2);
                        }
                    }
                }.start();
            }

        } catch (LDAPAuthenticationChecker.ZXLDAPAuthenticationException zxldapAuthenticationException) {
            // An LDAP login failure becomes UI errors with input markers, and the history records
            // the structured error info.
            ActionErrors actionErrors = new ActionErrors();
            actionErrors.add("header", new ActionError("recipients/DBList/source.err.header"));
            zxldapAuthenticationException.mErrorInfo.addErrorAndInputFieldMarkers(actionErrors);
            actionErrors.add("footer", new ActionError("recipients/DBList/source.err.footer"));

            // let the HTML UI handle the error
            if (maintainedProgressReporterContainer != null) {
                maintainedProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, actionErrors);
                maintainedProgressReporterContainer.fail();
                maintainedProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error importing subscribers");
            }

            // With a history, the error info goes there; otherwise the exception is attached to
            // the reporter.
            if (launchHistory != null) {
                // error when launching importer
                launchHistory.addLaunchAttemptWithLaunchErrorToHistory(launchTime, remoteHostLaunchingImporter,
                        cacheScope.getUserInfoTextForLogging(), zxldapAuthenticationException.mErrorInfo);

            } else if (maintainedProgressReporterContainer != null) {
                maintainedProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, zxldapAuthenticationException);
            }
            // Every failure path here finishes the launch thread, because doSplit never runs.
            if (hostedDataImporter != null) {
                hostedDataImporter.finishLaunchThread();
            }

        } catch (NamingException externalNamingException) {
            // external error accessing LDAP

            ActionErrors actionErrors = new ActionErrors();
            // Other LDAP naming errors become UI errors carrying the exception message.
            actionErrors.add("header", new ActionError("recipients/DBList/source.err.header"));
            actionErrors.add("errors", new ActionError("recipients/DBList/source.err.unableToCreatePreviewFromLDAP",
                    externalNamingException.getMessage()));
            actionErrors.add("footer", new ActionError("recipients/DBList/source.err.footer"));

            // let the HTML UI handle the error
            if (maintainedProgressReporterContainer != null) {
                maintainedProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, actionErrors);
                maintainedProgressReporterContainer.fail();
            }

            // The history gets an error info built from the same key and message.
            if (launchHistory != null) {
                // error when launching importer
                ZErrorInfo errorInfo = new ZErrorInfo("recipients/DBList/source.err.unableToCreatePreviewFromLDAP",
                        externalNamingException.getMessage());
                launchHistory.addLaunchAttemptWithLaunchErrorToHistory(launchTime, remoteHostLaunchingImporter,
                        cacheScope.getUserInfoTextForLogging(), errorInfo);
            } else {
                if (maintainedProgressReporterContainer != null) {
                    maintainedProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, externalNamingException);
                }
            }
            if (hostedDataImporter != null) {
                hostedDataImporter.finishLaunchThread();
            }

        } catch (SQLException sqlException) {
            // DB error -> ProgressReporterContainer or logger
            closeStatementQuietly(dbStatement);

            // The statement is closed first, because doSplit did not take it over.
            if (maintainedProgressReporterContainer != null) {
                maintainedProgressReporterContainer.fail(sqlException);
            }

            // The database error is logged for every caller; importer launches also record it in
            // the history.
            LUIMain.sLogger.log(cacheScope, "Database error encountered when launching importer: " + sqlException);
            if (hostedDataImporter != null) {
                // error when launching importer
                if (launchHistory != null) {
                    launchHistory.addLaunchAttemptWithInternalErrorToHistory(launchTime, sqlException.getMessage(),
                            remoteHostLaunchingImporter, cacheScope.getUserInfoTextForLogging());
                }
                hostedDataImporter.finishLaunchThread();
            }

        } catch (RuntimeException | Error unexpected) {
            // Unexpected failures, including the Errors raised above for unreadable CSV files,
            // fail the reporter, finish the launch and are rethrown wrapped.
            if (maintainedProgressReporterContainer != null) {
                maintainedProgressReporterContainer.fail();
            }
            if (hostedDataImporter != null) {
                hostedDataImporter.finishLaunchThread();
            }
            throw new InternalServerException("Error importing subscribers", unexpected);
        }
    }

    /**
     * @param statementToCloseOnParserClose if not null gets closed after the split, null for import from csv file
     */
    private void doSplit(@NotNull ExceptionAwareIterator<ParsedRecipientRow> exceptionAwareIterator,
            @Nullable ActionMapping actionMapping, @NotNull CacheScope cacheScope, @Nullable HostedListBase hostedList,
            @Nullable ListContainer listContainer, @Nullable ProgressReporterContainer maintainedProgressReporterContainer,
            @Nullable HttpSession session, @Nullable HostedDataImportLaunchHistory launchHistory, long launchTime,
            @Nullable String remoteHostLaunchingImporter, @Nullable HostedDataImporter hostedDataImporter,
            @Nullable Statement statementToCloseOnParserClose) {

        // Stays false unless valid rows were found; the finally block decides between finishing
        // and failing the reporter on it.
        boolean updateSuccessful = false;
        // try-with-resources skips a null resource, so CSV imports pass no statement and nothing
        // is closed.
        try (Statement temp = statementToCloseOnParserClose) {
            // The splitter reads its settings from this form and reports through the container's
            // wrapped reporter, when there is one.
            UploadedSubscribersSplitter splitter = new UploadedSubscribersSplitter(exceptionAwareIterator, actionMapping,
                    this, cacheScope, hostedList, listContainer,
                    maintainedProgressReporterContainer == null ? null : maintainedProgressReporterContainer.getWrappedReporter());

            try {
                // The importer's sequence number is passed when there is an importer, null
                // otherwise.
                splitter.split(maintainedProgressReporterContainer, session, hostedDataImporter == null ? null : hostedDataImporter.getmImporterSeqNo());
                mSubscriberUploadResults = splitter.getmSubscriberUploadResult();

                // After a successful split, the importer records the counters and is stored
                // against the list or container that matches the import target.
                if (launchHistory != null) {
                    // data import was successful
                    launchHistory.addLaunchDetailsToHistory(launchTime, mSubscriberUploadResults.getDetailCounters(),
                            mSubscriberUploadResults.getRowErrorCounters(), mSubscriberUploadResults.getFieldErrorCounters(),
                            remoteHostLaunchingImporter, cacheScope.getUserInfoTextForLogging());
                    assert hostedDataImporter != null;
                    if (mImportType.mImportTargetType == ImportTargetType.LIST) {
                        assert hostedList != null;
                        hostedDataImporter.store(hostedList.getListContainerSeqNo(), hostedList.getmSeqNo(),
                                hostedList.getmOwner());
                    } else {
                        assert listContainer != null;
                        hostedDataImporter.store(listContainer.getmSeqNo(), null, listContainer.getmOwner());
                    }
                }

                // Zero valid rows counts as failure, even when the split itself completed.
                if (mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.VALID).getCount() == 0) {

                    // Without a session there is no locale for formatting, so no error list is
                    // built.
                    if (session != null) {
                        StringBuilder errorKey = new StringBuilder("hosted/upload/launch.err.headerNoValidRowsFound");
                        NumberFormat numberFormatter = LUIMain.getNumberFormatter(session);
                        ActionErrors errors = mSubscriberUploadResults.getErrors(numberFormatter);

                        // no valid rows found
                        long totalCount = mSubscriberUploadResults.getDetailCounter(SubscriberImportDetailType.TOTAL).getCount();
                        // The key gets the source type's name appended. More than one total row
                        // uses the count variant, exactly one the "One" variant, and zero rows
                        // adds no header.
                        if (totalCount > 1) {
                            errorKey.append(mImportSourceType.toString());
                            errors.add("header", new ActionError(errorKey.toString(), numberFormatter.format(totalCount)));
                        } else if (totalCount == 1) {
                            errorKey.append("One").append(mImportSourceType.toString());
                            errors.add("header", new ActionError(errorKey.toString()));
                        }
                        errors.add("footer", new ActionError("hosted/upload/launch.err.footerNoValidRowsFound"));

                        if (maintainedProgressReporterContainer != null) {
                            maintainedProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, errors);
                        }
                    }

                    // The form is marked changed and updateSuccessful stays false, so the finally
                    // block fails the reporter.
                    setChanged(true);
                } else {
                    updateSuccessful = true;
                }

            } catch (UploadedSubscribersSplitter.SplitException splitException) {
                // Sorts the cause into the new error type, the old error type, or neither; neither
                // means an unexpected failure.
                SubscriberImportCompatiblityErrorType errorType = null;
                HostedListActionErrorType errorTypeOld = null;
                Throwable splitCause = splitException.getCause();
                if (splitCause instanceof UploadedSubscribersSplitter.SplitIncompatibilityException) {
                    // error when launching importer
                    errorType = ((UploadedSubscribersSplitter.SplitIncompatibilityException) splitCause).mErrorType;
                } else if (splitCause instanceof UploadedSubscribersSplitter.LaunchIncompatibilityException) {
                    // error when launching importer
                    errorType = ((UploadedSubscribersSplitter.LaunchIncompatibilityException) splitCause).mErrorType;
                } else if (splitCause instanceof HostedListActionBase.HostedListActionException) {
                    errorTypeOld = ((HostedListActionBase.HostedListActionException) splitCause).mErrorType;
                }

                if (errorType == null && errorTypeOld == null) {

                    // Left empty unless the cause is a naming error, in which case it holds the
                    // localized LDAP message.
                    String exceptionToLog = "";
                    if (splitCause instanceof NamingException) {
                        exceptionToLog = Util.format(LUIMain.getBundle(session), "hosted.err.unableToImportFromLDAP",
                                new Object[] {splitCause.getMessage()});
                    }

                    if (maintainedProgressReporterContainer != null) {
                        maintainedProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE,
                                "Error importing subscribers: " + exceptionToLog);
                    }

                    // An importer launch records the internal error, logs it, and stores the
                    // importer only if its target still exists.
                    if (launchHistory != null) {
                        // error when launching importer
                        launchHistory.addLaunchAttemptWithInternalErrorToHistory(launchTime, exceptionToLog,
                                remoteHostLaunchingImporter, cacheScope.getUserInfoTextForLogging());

                        // store the importer only if its list or container still exists
                        assert hostedDataImporter != null;
                        if (mImportType.mImportTargetType == ImportTargetType.LIST) {
                            assert hostedList != null;
                            logSplitException(hostedList, cacheScope, splitCause);
                            ListContainer hostedListContainer = hostedList.getListContainer();
                            // Under the container's read lock, the importer is stored only if the
                            // container entry is not deleted and the list still exists.
                            try (Sync.Lock ignored3 = Sync.getReadLock(hostedListContainer)) {
                                if (!LUIMain.getListContainerCache()
                                        .isEntryDeleted(hostedList.getmOwner(), hostedListContainer)) {
                                    if (hostedListContainer.getHostedList(hostedList.getmSeqNo()) != null) {
                                        hostedDataImporter.store(hostedListContainer.getmSeqNo(),
                                                hostedList.getmSeqNo(), hostedList.getmOwner());
                                    }
                                }
                            }
                        } else {
                            assert listContainer != null;
                            logSplitException(listContainer, cacheScope, splitCause);
                            // For a container target only the container entry is checked.
                            try (Sync.Lock ignored3 = Sync.getReadLock(listContainer)) {
                                if (!LUIMain.getListContainerCache()
                                        .isEntryDeleted(listContainer.getmOwner(), listContainer)) {
                                    hostedDataImporter.store(listContainer.getmSeqNo(), null,
                                            listContainer.getmOwner());
                                }
                            }
                        }

                    } else {
                        // Without a history, a naming error is turned into a user input error
                        // before it is attached to the reporter.
                        if (splitCause instanceof NamingException) {
                            splitCause = new ActionUserInputException(
                                    "hosted/upload/include/importErrors.err",
                                    new ActionError("hosted.err.unableToImportFromLDAP", splitException.getCause().getMessage()));
                        }

                        if (maintainedProgressReporterContainer != null) {
                            maintainedProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, splitCause);
                        } else {
                            // Without a reporter, the cause is logged against the list, which is
                            // null for container imports.
                            logSplitException(hostedList, cacheScope, splitCause);
                        }
                    }
                } else {
                    // Known incompatibilities stop the import with an error that points back to
                    // the start page.
                    ActionException safeAbortException = null;

                    if (errorType != null) {
                        // Each known error type maps to its own message key; all of them forward
                        // to the start page.
                        switch (errorType) {
                            case LIST_INCOMPLETE:
                                safeAbortException = new ActionException("hosted/upload/include/importErrors.err",
                                        new ActionError("hosted.err.listNowClosedForAdmin"),
                                        new ActionForward("/JSP/index.jsp", true));
                                break;
                            case LIST_INCOMPATIBLE:
                                safeAbortException = new ActionException("hosted/upload/include/importErrors.err",
                                        new ActionError("hosted/upload/include/importErrors.err.listUserColumnDefinitionHasChanged"),
                                        new ActionForward("/JSP/index.jsp", true));
                                break;
                            case CONTAINER_INCOMPLETE:
                                safeAbortException = new ActionException("hosted/upload/include/importErrors.err",
                                        new ActionError("hosted.err.containerNowClosedForAdmin"),
                                        new ActionForward("/JSP/index.jsp", true));
                                break;
                            case CONTAINER_INCOMPATIBLE:
                                safeAbortException = new ActionException("hosted/upload/include/importErrors.err",
                                        new ActionError("hosted/upload/include/importErrors.err.containerUserColumnDefinitionHasChanged"),
                                        new ActionForward("/JSP/index.jsp", true));
                                break;
                            // Any other type leaves the exception null, so no attribute is set and
                            // nothing is logged below.
                            default:
                                break;
                        }
                    } else {
                        // Old-style error types carry their own message key.
                        safeAbortException = new ActionException("hosted/upload/include/importErrors.err",
                                new ActionError(errorTypeOld.mErrorKey),
                                new ActionForward("/JSP/index.jsp", true));
                    }

                    if (maintainedProgressReporterContainer != null) {
                        maintainedProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE,
                                "Error launching subscriber import");
                    }
                    if (safeAbortException != null) {
                        if (maintainedProgressReporterContainer != null) {
                            maintainedProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, safeAbortException);
                        }

                        // log how many rows were processed so far
                        SubscriberUploadResults subscriberUploadResult = splitter.getmSubscriberUploadResult();
                        // Logs how far the split got; with no results or no total counter, the
                        // count is 0.
                        SubscriberImportDetailCounter totalRowCounter = subscriberUploadResult == null ?
                                null : subscriberUploadResult.getDetailCounter(SubscriberImportDetailType.TOTAL);
                        long rowCount = totalRowCounter == null ? 0 : totalRowCounter.getCount();
                        LUIMain.sLogger.log(getmImportType(false) + " import safely aborted after "
                                + rowCount + " processed rows due to problem: "
                                + LUIMain.getDefaultBundle().getString(safeAbortException.getmSingleError().getKey()));
                    }

                    // data import failed
                    if (launchHistory != null) {
                        // The history gets whichever error type was set.
                        if (errorType != null) {
                            launchHistory.addLaunchAttemptWithErrorToHistory(launchTime, errorType, remoteHostLaunchingImporter,
                                    cacheScope.getUserInfoTextForLogging());
                        } else {
                            launchHistory.addLaunchAttemptWithErrorToHistory(launchTime, errorTypeOld,
                                    remoteHostLaunchingImporter, cacheScope.getUserInfoTextForLogging());
                        }
                        assert hostedDataImporter != null;

                        // store the importer only if its list or container still exists
                        if (mImportType.mImportTargetType == ImportTargetType.LIST) {
                            assert hostedList != null;
                            // The same existence check as for unexpected failures applies before
                            // the importer is stored.
                            try (Sync.Lock ignored3 = Sync.getReadLock(hostedList.getListContainer())) {
                                if (!LUIMain.getListContainerCache()
                                        .isEntryDeleted(hostedList.getmOwner(), hostedList.getListContainer())) {
                                    if (hostedList.getListContainer().getHostedList(hostedList.getmSeqNo()) != null) {
                                        hostedDataImporter.store(hostedList.getListContainerSeqNo(), hostedList.getmSeqNo(),
                                                hostedList.getmOwner());
                                    }
                                }
                            }
                        } else {
                            assert listContainer != null;
                            try (Sync.Lock ignored3 = Sync.getReadLock(listContainer)) {
                                if (!LUIMain.getListContainerCache()
                                        .isEntryDeleted(listContainer.getmOwner(), listContainer)) {
                                    hostedDataImporter.store(listContainer.getmSeqNo(), null,
                                            listContainer.getmOwner());
                                }
                            }
                        }
                    }
                }
            }

        } catch (InternalServerException | SQLException | Error | RuntimeException e) {
            // With an importer the failure is logged and notified; the reporter, when present,
            // gets the message and the exception.
            if (hostedDataImporter != null) {
                LUIMain.sLogger.logAndNotify("Error importing subscribers: " + Util.getStackTrace(e));
            }
            if (maintainedProgressReporterContainer != null) {
                maintainedProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error importing subscribers");
                maintainedProgressReporterContainer.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
            }

        } finally {
            // Every path through doSplit finishes the importer's launch thread here.
            if (hostedDataImporter != null) {
                hostedDataImporter.finishLaunchThread();
            }

            // only the CSV file parser is closed here; any failure while closing is ignored
            try {
                ((CSVFileParser) exceptionAwareIterator).close();
            } catch (Exception exceptionFromCloseIterator) {
            }

            // progressReporterContainer may be null if not called from HTML UI
            if (updateSuccessful) {
                // Success finishes the container and marks it externally complete.
                if (maintainedProgressReporterContainer != null) {
                    maintainedProgressReporterContainer.finish();
                    maintainedProgressReporterContainer.setExternalComplete();
                }
            } else {
                // Any other outcome fails the reporter and marks the form changed.
                if (maintainedProgressReporterContainer != null) {
                    maintainedProgressReporterContainer.fail();
                }

                setChanged(true);
            }
        }
    }

    /**
     * Closes the iterator as a CSVFileParser; any exception, including a failed cast, is ignored.
     */
    private static void closeParserQuietly(ExceptionAwareIterator<ParsedRecipientRow> exceptionAwareIterator) {
        try {
            ((CSVFileParser) exceptionAwareIterator).close();
        } catch (Exception exceptionFromCloseIterator) {
        }
    }

    private static void closeStatementQuietly(@Nullable Statement statement) {
        // Null is allowed and ignored; an SQLException during close is dropped.
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException exceptionFromCloseStatement) {
            }
        }
    }

    private static void logSplitException(@Nullable HostedObjectBase hostedObject, @NotNull CacheScope cacheScope,
            @NotNull Throwable splitCause) {

        // An LDAP read timeout is logged with its message only; every other cause is logged and
        // notified with its stack trace.
        if (splitCause instanceof NamingException && splitCause.getMessage().startsWith("LDAP response read timed out")) {
            // LDAP timeout: log the message only
            LUIMain.sLogger.log(hostedObject, cacheScope, "Error importing subscribers: " + splitCause.getMessage());
        } else {
            // internal error
            LUIMain.sLogger.logAndNotify(hostedObject, cacheScope, "Error importing subscribers: " + Util.getStackTrace(splitCause));
        }
    }

    /**
     * Thrown during a mapping rebuild in importer-launch mode when the new source does not match
     * the current mappings.
     */
    public static class IncompatibleImportFileException extends ExternalDataAccessException {

        public IncompatibleImportFileException() {
            super("The selected file has a different structure than the importer sample file",
                    "incompatibleImportFile");
        }
    }

    public char getmSecondaryQuote() {
        return mSecondaryQuote;
    }

    public void setmSecondaryQuote(char secondaryQuote) {
        // Stores the character without marking a change; isSecondaryQuoteCorrect treats '\0' as no
        // quote.
        mSecondaryQuote = secondaryQuote;
    }

    public boolean ismSecondaryQuoteUsed() {
        return mSecondaryQuoteUsed;
    }

    public void setmSecondaryQuoteUsed(boolean secondaryQuoteUsed) {
        mSecondaryQuoteUsed = secondaryQuoteUsed;
    }

    public char getmSecondarySeparator() {
        return mSecondarySeparator;
    }

    public void setmSecondarySeparator(char secondarySeparator) {
        mSecondarySeparator = secondarySeparator;
    }

    public String getmSecondaryQuote_Selection() {
        String secondaryQuote;

        // A double quote is returned as an HTML character reference, a single quote as itself, and
        // any other character, '\0' included, as "other".
        switch (mSecondaryQuote) {
        case '\"':
            secondaryQuote = "&#34;";
            break;
        case '\'':
            secondaryQuote = "'";
            break;
        default:
            secondaryQuote = "other";
        }

        return secondaryQuote;
    }

    public void setmSecondaryQuote_Selection(String s) {
        // "other", null and empty leave the quote unchanged; otherwise the first character is
        // taken.
        if (!"other".equals(s)) {
            if (s != null && !s.isEmpty()) {
                setmSecondaryQuote(s.charAt(0));
            }
        }
    }

    public String getmSecondarySeparator_Selection() {

        String secondarySeparator;
        // When no separator is used, the result is IGNORE_SEPARATOR; otherwise comma, semicolon
        // and tab map to the CSVFile constants and any other character to "other".
        if (mSecondarySeparatorUsed) {
            switch (mSecondarySeparator) {
                case ',':
                    secondarySeparator = CSVFile.COMMA_STRING;
                    break;
                case ';':
                    secondarySeparator = CSVFile.SEMICOLON_STRING;
                    break;
                case '\t':
                    secondarySeparator = CSVFile.TAB_STRING;
                    break;

                default:
                    secondarySeparator = "other";
                    break;
            }
        } else {
            secondarySeparator = IGNORE_SEPARATOR;
        }

        return secondarySeparator;
    }

    public void setmSecondarySeparator_Selection(String s) {
        // IGNORE_SEPARATOR turns the separator off and stores '\0'. Any other value turns it on.
        if (IGNORE_SEPARATOR.equals(s)) {
            // no secondary separator
            setmSecondarySeparatorUsed(false);
            setmSecondarySeparator('\0');
        } else {
            setmSecondarySeparatorUsed(true);
            if (!"other".equals(s) && s != null && !s.isEmpty()) {
                // The selection is parsed as a decimal character code, for example "9" gives a
                // tab. Non-numeric text throws NumberFormatException.
                setmSecondarySeparator((char) Integer.parseInt(s));
            }
        }
    }

    public String getmSecondaryQuote_String() {
        String secondaryQuote;

        // Only a character not offered as a preset is returned; presets and '\0' give an empty
        // string.
        if (mSecondaryQuote != '\'' && mSecondaryQuote != '"' && mSecondaryQuote != '\0') {
            secondaryQuote = String.valueOf(mSecondaryQuote);
        } else {
            secondaryQuote = "";
        }

        return secondaryQuote;
    }

    public void setmSecondaryQuote_String(String s) {
        // An empty or null string stores '\0'.
        if (s != null && !s.isEmpty()) {
            setmSecondaryQuote(s.charAt(0));
        } else {
            setmSecondaryQuote('\0');
        }
    }

    public String getmSecondarySeparator_String() {

        String secondarySeparator;
        // Only a character outside the comma, semicolon and tab presets is returned; presets and
        // '\0' give an empty string.
        if (mSecondarySeparator != ',' && mSecondarySeparator != ';' && mSecondarySeparator != '\t' && mSecondarySeparator != '\0') {
            secondarySeparator = String.valueOf(mSecondarySeparator);
        } else {
            secondarySeparator = "";
        }

        return secondarySeparator;
    }

    public void setmSecondarySeparator_String(String s) {
        // An empty or null string stores '\0'.
        if (s != null && !s.isEmpty()) {
            setmSecondarySeparator(s.charAt(0));
        } else {
            setmSecondarySeparator('\0');
        }
    }

    public boolean ismSecondarySeparatorUsed() {
        return mSecondarySeparatorUsed;
    }

    public void setmSecondarySeparatorUsed(boolean secondarySeparatorUsed) {
        // Stored without marking a change.
        mSecondarySeparatorUsed = secondarySeparatorUsed;
    }

    public String transformAndValidateValueInput(int colIndex, String value) throws ZXUserColumnInputValidationException {

        // Runs the column's validator, if it has one, and returns the possibly transformed value.
        // Date columns read from a spreadsheet use the spreadsheet path; all others use the
        // general path with the default bundle and the date format key prefix.
        UserColumnDefinition ucd = mImportColumnMappings.getmUserColumns().getFromAll(colIndex);
        UserColumnInputValidator inputValidator = ucd.getmInputValidator();
        if (inputValidator != null) {
            if (inputValidator.getmValidationType() == UserColumnInputValidationType.DATE &&
                    getmCSVFile().getmSpreadsheetDocumentDetails() != null) {
                value = ((UserColumnInputValidatorDate) inputValidator).transformAndValidateSpreadsheetValue(ucd.getmName(), value);
            } else {
                ResourceBundle bundle = LUIMain.getDefaultBundle();
                value = inputValidator.transformAndValidateValueInput(ucd.getmName(), value, "hosted.msg.dateFormat.", bundle);
            }
        }

        return value;
    }

    /**
     * Indicates if any user column is not required.
     */
    public boolean hasOptionalColumns() {

        // Returns true at the first column whose input type is not REQUIRED.
        for (int i = 0; i < mImportColumnMappings.getmUserColumns().sizeOfAll(); i++) {
            UserColumnDefinition ucd = mImportColumnMappings.getmUserColumns().getFromAll(i);
            if (ucd.getmInputType() != UserColumnInputType.REQUIRED) {
                return true;
            }
        }

        return false;
    }

    public boolean isUserColumnDefinitionChanged(ListContainer listContainer, HostedListBase hostedList) {
        return isUserColumnDefinitionChanged(mImportColumnMappings, listContainer, hostedList);
    }

    public static boolean isUserColumnDefinitionChanged(ImportColumnMappings importColumnMappings, @NotNull HostedListBase hostedList) {
        return isUserColumnDefinitionChanged(importColumnMappings, null, hostedList);
    }

    private static boolean isUserColumnDefinitionChanged(ImportColumnMappings importColumnMappings, ListContainer listContainer,
            HostedListBase hostedList) {
        // With no list, the mappings are compared with the container's columns; otherwise with the
        // list's joined columns. The attributes in the shared ignore set do not count.
        if (hostedList == null) {
            return !importColumnMappings.getmUserColumns().equalsIgnoreAttributes(listContainer.getmUserColumns(),
                    FinishPageBase.SUBSCRIBER_BULK_IMPORT_IGNORE_ATTRIBUTES);
        } else {
            return !importColumnMappings.getmUserColumns().equalsIgnoreAttributes(HostedUtil.joinUserColumns(hostedList),
                    FinishPageBase.SUBSCRIBER_BULK_IMPORT_IGNORE_ATTRIBUTES);
        }
    }

    public void doAfterModificationTypeChanged() {
        // Resets the options the new type does not show to their defaults. READ_ONLY instead
        // unmaps every file column whose user column index is above 0, keeping e-mail.
        if (mModificationType == ModificationType.INSERT) {
            mContainerUpdatesAllowed = true;
            mOverwriteManualChangesAllowed = true;
        } else if (mModificationType == ModificationType.UPDATE) {
            mContainerInsertsAllowed = true;
        } else if (mModificationType == ModificationType.REMOVE) {
            mContainerInsertsAllowed = true;
            mContainerUpdatesAllowed = true;
            mOverwriteManualChangesAllowed = true;
        } else if (mModificationType == ModificationType.READ_ONLY) {
            // keep only mappings to the e-mail column (index 0)
            for (ImportColumnMappingDefinition importColumn : mImportColumnMappings) {
                if (importColumn.getUserColumnIndex() > 0) {
                    importColumn.setUserColumnIndex(-1);
                }
            }
        }
    }

    public boolean isUpdateOptionEnabled() {
        // Example: 5 columns with 2 derived gives 3 > 1, so updates are offered; e-mail alone
        // gives 1, so they are not.
        return getUserColumnCount() - getDerivedUserColumnCount() > 1;
    }

    public boolean isExplorerSingleListMode() {
        return mExplorerSingleListMode;
    }

    /**
     * Implements {@link UserColumnsDefaultValuesForm.UserColumnsDefaultValuesProvider}.
     */
    public boolean isContainerInsertsAllowedOptionAvailable() {
        // Only list imports in MULTIPLE mode with an inserting type offer the container insert
        // choice.
        return !mExplorerSingleListMode && mImportType.mImportTargetType == ImportTargetType.LIST && mModificationType.mInsertsData;
    }

    public boolean isContainerUpdatesAllowedOptionAvailable() {
        // In addition, the container must have a column besides e-mail.
        return !mExplorerSingleListMode && mImportType.mImportTargetType == ImportTargetType.LIST && mModificationType.mUpdatesData
                && mContainerUserColumnCount > 1;
    }

    /**
     * Implements {@link UserColumnsDefaultValuesForm.UserColumnsDefaultValuesProvider}.
     */
    public boolean isOverwriteManualChangesAllowedOptionAvailable() {
        // Updating types with a column besides e-mail offer the overwrite choice.
        return mModificationType.mUpdatesData && getUserColumnCount() > 1;
    }

    public DatabaseSource getmDatabaseSource() {
        return mDatabaseSource;
    }

    /**
     * Copies the source through its class's copy constructor. Null or an unknown class gives an
     * empty JDBC source.
     */
    public void setmDatabaseSource(DatabaseSource mDBDatabaseSource) {
        // store a copy of the given source
        if (mDBDatabaseSource instanceof DatabaseSourceJDBC) {
            mDatabaseSource = new DatabaseSourceJDBC((DatabaseSourceJDBC) mDBDatabaseSource);
        } else if (mDBDatabaseSource instanceof DatabaseSourceLDAP) {
            mDatabaseSource = new DatabaseSourceLDAP((DatabaseSourceLDAP) mDBDatabaseSource);
        } else {
            mDatabaseSource = new DatabaseSourceJDBC();
        }
    }

    public void doAfterModelToBean() {
        // keep in sync
        mDatabaseConnectionSeqNo = mDatabaseSource == null ? "" : mDatabaseSource.getDatabaseConnectionSeqNo();
    }

    /**
     * Applies the selected database connection to the database source.
     */
    public void applyDirectoryConnectionSeqNoChange(@NotNull CacheScope cacheScope) throws InternalServerException {
        // A pending preselection takes effect once and is then cleared.
        if (mDatabaseConnectionToPreselect != null) {
            setDatabaseConnectionSeqNo(mDatabaseConnectionToPreselect);
            mDatabaseConnectionToPreselect = null;
        }

        // switch the database source type if it does not match the selected connection
        DatabaseConnectionSettings.Values connectionValues = LUIMain.getDatabaseConnectionSettingsCache()
                .getConnectionValues(cacheScope, mDatabaseConnectionSeqNo);
        // The source type follows the connection: a JDBC connection replaces a non-JDBC source, an
        // LDAP connection replaces a non-LDAP source.
        if (connectionValues instanceof DatabaseConnectionValuesJDBC && !(mDatabaseSource instanceof DatabaseSourceJDBC)) {
            mDatabaseSource = new DatabaseSourceJDBC();
        } else if (connectionValues instanceof DatabaseConnectionValuesLDAP && !(mDatabaseSource instanceof DatabaseSourceLDAP)) {
            mDatabaseSource = new DatabaseSourceLDAP();
        }

        // When the connection is neither kind and no source exists, nothing is assigned.
        if (mDatabaseSource != null) {
            mDatabaseSource.setDatabaseConnectionSeqNo(mDatabaseConnectionSeqNo);
        }
    }

    @NotNull
    public String getDatabaseConnectionSeqNo() {
        return mDatabaseConnectionSeqNo;
    }

    public void setDatabaseConnectionSeqNo(@NotNull String databaseConnectionSeqNo) {
        // The argument must not be null, since equals is called on it.
        if (!databaseConnectionSeqNo.equals(mDatabaseConnectionSeqNo)) {
            mDatabaseConnectionSeqNo = databaseConnectionSeqNo;
            setChanged(true);
        }
    }

    public void setDatabaseConnectionToPreselect(String databaseConnectionToPreselect) {
        mDatabaseConnectionToPreselect = databaseConnectionToPreselect;
    }

    @Override
    public ImportColumnMappings getmImportColumnMappings() {
        return mImportColumnMappings;
    }

    public void applyMappingsToHeaderFieldsCatalog(HeaderFieldsCatalog hfc) {
        // For an upload from scratch, upload column i and file column i describe the same column.
        // Ignored columns are removed from the catalog; the others are kept or added under the
        // column's new name, typed EMAIL when the column is the e-mail column.
        if (mUserColumnsCreateInfo != null) {
            // add from upload columns
            for (int i = 0; i < mUserColumnsCreateInfo.getColumnCount(); i++) {
                UploadColumn ucd = mUserColumnsCreateInfo.getmColumn(i);
                ImportColumnMappingDefinition orgColumn = mImportColumnMappings.get(i);

                if (ucd.isIgnored()) {
                    hfc.removeField(orgColumn.getmName());
                } else {
                    Headers.HeaderField mergeField = hfc.getField(orgColumn.getmName());
                    if (mergeField != null) {
                        // use existing mapping

                        // type must be adjusted to email if this is now email
                        HeaderFieldType headerFieldType = ucd.getmType() == UploadColumnType.EMAIL ? HeaderFieldType.EMAIL : mergeField.type();
                        // Keeps the original field name and replaces the merge name.
                        hfc.setField(new Headers.HeaderField(headerFieldType, mergeField.originalFieldName(), ucd.getmName()));

                    } else {
                        // create new mapping
                        HeaderFieldType headerFieldType = ucd.getmType() == UploadColumnType.EMAIL ?
                                HeaderFieldType.EMAIL : HeaderFieldType.STANDARD_MERGE_FIELD;
                        // A new entry uses the file column name as its original name.
                        hfc.setField(new Headers.HeaderField(headerFieldType, orgColumn.getmName(), ucd.getmName()));
                    }
                }
            }

        }

        // Covers every file column: unmapped columns are removed unless this is a removal, and
        // mapped columns are renamed to their user column.
        for (ImportColumnMappingDefinition uic : mImportColumnMappings) {
            int columnIndex = uic.getUserColumnIndex();
            if (columnIndex == -1) {
                // remove the unmapped HeaderField from the catalog
                if (mModificationType != ModificationType.REMOVE) {
                    hfc.removeField(uic.getmName());
                }
            } else {
                String columnName = getUserColumnName(columnIndex);

                // An existing entry keeps its type and original name.
                Headers.HeaderField mergeField = hfc.getField(uic.getmName());
                if (mergeField != null) {
                    // use existing mapping
                    hfc.setField(new Headers.HeaderField(mergeField.type(), mergeField.originalFieldName(), columnName));
                } else {
                    // create new mapping
                    HeaderFieldType headerFieldType = (mModificationType == ModificationType.REMOVE) ? HeaderFieldType.EMAIL : HeaderFieldType.STANDARD_MERGE_FIELD;
                    // In a removal only e-mail is mappable, so a new entry gets the EMAIL type.
                    hfc.setField(new Headers.HeaderField(headerFieldType, uic.getmName(), columnName));
                }
            }
        }
    }

    public void setmImportColumnMappings(ImportColumnMappings importColumnMappings) {
        // A clone is stored, so later edits by the caller do not reach this form.
        mImportColumnMappings = importColumnMappings.clone();
    }

    public long getmImporterModificationTimestamp() {
        return mImporterModificationTimestamp;
    }

    public void setmImporterModificationTimestamp(long importerModificationTimestamp) {
        // Stored without marking a change, like the other importer bookkeeping fields.
        this.mImporterModificationTimestamp = importerModificationTimestamp;
    }

    public boolean ismRecreateExternallyDeletedImporter() {
        return mRecreateExternallyDeletedImporter;
    }

    public void setmRecreateExternallyDeletedImporter(boolean recreateExternallyDeletedImporter) {
        // Stored without marking a change.
        this.mRecreateExternallyDeletedImporter = recreateExternallyDeletedImporter;
    }

    /**
     * For upload from scratch - create initial user columns from upload.
     */
    public boolean isCreateNewUserColumnsByUpload() {
        return mUserColumnsCreateInfo != null;
    }

    /**
     * For upload from scratch - create initial user columns from upload - more info about the import.
     */
    public UserColumnsCreateInfo getmUserColumnsCreateInfo() {
        return mUserColumnsCreateInfo;
    }

    public void setConsentField(UserColumnDefinition consentField) {
        mConsentField = consentField;
    }

    /**
     * True until setConsentField gives a non-null field.
     */
    public boolean hasNoConsentField() {
        return mConsentField == null;
    }

    /**
     * Creates the initial user columns from the upload columns and maps the file columns to them.
     * The consent field, if set, is added last under a name not used by another upload column.
     */
    public void createAndMapInitialUserColumns(ResourceBundle bundle) {

        // The table is handed to the default values form first and filled in the loop below, keyed
        // by upload column type name.
        Hashtable predefinedMultiValueSelectionListValueMappings = new Hashtable();
        mDefaultValuesForm.initSelectionListValues(predefinedMultiValueSelectionListValueMappings);

        // A fresh column set replaces the mappings' columns. E-mail is added first, so it sits at
        // index 0.
        UserColumns uploadUserAttribsWithoutEMail = new UserColumns();
        mImportColumnMappings.setmUserColumns(uploadUserAttribsWithoutEMail);

        UploadColumn eMailColumn = mUserColumnsCreateInfo.getEMailColumn();
        UserColumnDefinition eMailUserColumn = eMailColumn.createUserColumn();
        uploadUserAttribsWithoutEMail.addElementForEdit(eMailUserColumn);

        // Stays -1 when no upload column is a consent column.
        int consentToTermsColumnUploadIndex = -1;

        // names of the upload columns, used to find a free name for the consent field
        TreeSet<String> columnNames = new TreeSet<String>();

        for (int i = 0; i < mUserColumnsCreateInfo.getColumnCount(); i++) {
            UploadColumn uploadColumn = mUserColumnsCreateInfo.getmColumn(i);
            // Names of all named non-consent columns are collected, ignored ones included, so the
            // consent field cannot take any of them.
            if (uploadColumn.getmName() != null) {
                if (uploadColumn.getmType() != UploadColumnType.CONSENT_TO_TERMS) {
                    columnNames.add(uploadColumn.getmName());
                }
            }

            // Ignored columns are unmapped, e-mail maps to 0, and the consent column is only
            // remembered here.
            if (uploadColumn.isIgnored()) {
                mImportColumnMappings.get(i).setUserColumnIndex(-1);
                continue;
            }

            if (uploadColumn.getmType() == UploadColumnType.EMAIL) {
                mImportColumnMappings.get(i).setUserColumnIndex(0);
                continue;
            }

            if (uploadColumn.getmType() == UploadColumnType.CONSENT_TO_TERMS) {
                consentToTermsColumnUploadIndex = i;
                continue;
            }

            Vector multiValueSelectionListValues = uploadColumn.refreshMappingDetailsAndGetPredefinedEntries(bundle);
            if (multiValueSelectionListValues != null) {
                predefinedMultiValueSelectionListValueMappings.put(uploadColumn.getmType().toString(), multiValueSelectionListValues);
            }
            uploadUserAttribsWithoutEMail.addElementForEdit(uploadColumn.createUserColumn());

            // Each new column is appended, so its index is the size minus one. Example: with
            // e-mail at 0, the first appended column maps to 1.
            mImportColumnMappings.get(i).setUserColumnIndex(uploadUserAttribsWithoutEMail.sizeOfAll() - 1);
        }

        // Defaults are rebuilt for the columns just created.
        mDefaultValuesForm.initDefaultValuesFromHostedObject();

        // now fill consent to terms field
        UserColumnDefinition consentField = mConsentField;
        if (consentField != null) {
            String name = consentField.getmName();
            // Example: if "Consent" is taken, the field becomes "Consent_2"; if that is taken too,
            // "Consent_3".
            int appendix = 2;
            while (columnNames.contains(name)) {
                name = consentField.getmName() + "_" + appendix++;
            }

            // The field is renamed only when a suffix was needed.
            if (appendix > 2) {
                consentField.setmName(name);
            }

            // The index is read before the add, so it is the slot the field takes.
            int consentFieldIndex = uploadUserAttribsWithoutEMail.sizeOfAll();
            uploadUserAttribsWithoutEMail.addElementForEdit(consentField);
            if (consentToTermsColumnUploadIndex > -1) {
                mImportColumnMappings.get(consentToTermsColumnUploadIndex).setUserColumnIndex(consentFieldIndex);
            }

            // Defaults are rebuilt again to include the consent field; a Boolean default is then
            // written into its slot.
            mDefaultValuesForm.initDefaultValuesFromHostedObject();

            Object defaultValue = consentField.getDefaultValue();
            if (defaultValue instanceof Boolean) {
                mDefaultValuesForm.getmDefaultValues()[consentFieldIndex] = defaultValue;
            }
        }
    }

    public ProgressReporter createDBPreviewAsynchronously(@NotNull final CacheScope cacheScope, final boolean setMarkers) {

        ProgressReporter progressReporter;
        // JDBC uses an SQL reporter; LDAP uses a container with a connecting reporter.
        if (mDatabaseSource instanceof DatabaseSourceJDBC) {
            progressReporter = new SQLSourceToParsedRecipientRowIterator.SQLSourceActivityReporter("progress.msg.creatingPreviewRecipientsFromDB",
                    "progress.msg.recipients");
        } else {
            ProgressReporterContainer progressReporterContainer = new ProgressReporterContainer("progress.msg.connectingToLDAP",
                    /*startAfterOtherReportersComplete*/false);
            progressReporterContainer.replaceProgressReporter(new ActivityReporter("progress.msg.connectingToLDAP", true));
            progressReporter = progressReporterContainer;
        }

        final ProgressReporter progressReporterFinal = progressReporter;
        // The preview runs on a new thread holding the form's monitor and calls notifyAll whenever
        // mPreview changes, so threads waiting on the form see each result.
        new Thread("UploadSubscribersFormCreatePreviewAsync") {
            @Override
            public void run() {

                // The whole body holds the form's monitor; the nested blocks below re-enter it.
                synchronized (UploadSubscribersForm.this) {
                    try {
                        // get the header names from the DB or LDAP
                        ListHeaders listHeaders = new ListHeaders();

                        // Fills listHeaders with the source's columns and returns the sample rows,
                        // using the verified connection.
                        Vector<? extends Vector<String>> rows = mDatabaseSource.createPreview(listHeaders, progressReporterFinal,
                                mDatabaseSource.getQuery(),
                                LUIMain.getDatabaseConnectionSettingsCache().getVerifiedConnectionValues(cacheScope,
                                        mDatabaseSource.getDatabaseConnectionSeqNo()),
                                mCharset, cacheScope);
                        // No rows is treated as an error and clears the preview and any mappings
                        // that are no longer allowed.
                        if (rows == null || rows.isEmpty()) {

                            // create action errors to display using ProgressReporter
                            ActionErrors actionErrors = new ActionErrors();
                            actionErrors.add("header", new ActionError("hosted/upload/source.err.header"));
                            actionErrors.add("errors", new ActionError("hosted/upload/source.err.noPreviewRecipientsFound"));
                            actionErrors.add("footer", new ActionError("hosted/upload/source.err.footer"));

                            // let the HTML UI handle the error
                            progressReporterFinal.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, actionErrors);

                            // Each failure flags the map-columns page to run its enter-from-left
                            // step and then fails the reporter.
                            setEnterFromLeftCallNeededByPage(ImportWizardActionBase.MAP_COLUMNS_PAGE, true);
                            progressReporterFinal.fail();

                            // no rows were found
                            synchronized (UploadSubscribersForm.this) {
                                mPreview = null;
                                refreshFileColumnMapping();
                                UploadSubscribersForm.this.notifyAll();
                            }

                        } else {

                            // set the result, this will be used for guessing the field mapping
                            synchronized (UploadSubscribersForm.this) {
                                // A change is recognised by comparing the header rows, like
                                // refreshCSVPreview; with no previous preview it counts as a
                                // change.
                                boolean hostedObjectChanged = mPreview == null;

                                // collect the original field names of the headers for comparison
                                VectorBean<String> newHostedObjectColumns = new VectorBean<String>();
                                for (Iterator<Headers.HeaderField> headerFieldIterator = listHeaders.getHeaderFieldsIterator(); headerFieldIterator.hasNext();) {
                                    newHostedObjectColumns.add(headerFieldIterator.next().originalFieldName());
                                }

                                if (mPreview != null && !mPreview.isEmpty()) {
                                    hostedObjectChanged = !mPreview.elementAt(0).equals(newHostedObjectColumns);
                                }

                                // The new preview holds the header names in its first row and then
                                // the rows.
                                mPreview = new Vector<VectorBean<String>>();
                                mPreview.add(newHostedObjectColumns);

                                for (Vector<String> row : rows) {
                                    mPreview.add(new VectorBean<String>(row));
                                }

                                // In importer-launch mode a mismatching header throws
                                // IncompatibleImportFileException, handled by the
                                // ExternalDataAccessException branch, which clears the preview.
                                refreshImportMappingForNewImportSource(cacheScope);

                                // Markers are set only when the caller asks for them.
                                if (setMarkers) {
                                    mImportSourceRefreshedSuccessfully = true;
                                    mImportSourceRefreshedWithChanges = hostedObjectChanged;
                                }

                                UploadSubscribersForm.this.notifyAll();
                            }
                        }

                    } catch (SQLException sqlException) {
                        // create action errors to display using ProgressReporter
                        ActionErrors actionErrors = new ActionErrors();
                        // SQL errors carry the driver's message.
                        actionErrors.add("header", new ActionError("recipients.err.header"));
                        actionErrors.add("errors", new ActionError("hosted/upload/source.err.unableToCreatePreviewFromSQL", sqlException.getMessage()));
                        actionErrors.add("footer", new ActionError("recipients.err.footer"));

                        // let the HTML UI handle the error
                        progressReporterFinal.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, actionErrors);

                        setEnterFromLeftCallNeededByPage(ImportWizardActionBase.MAP_COLUMNS_PAGE, true);
                        progressReporterFinal.fail();

                        // database connection problem
                        synchronized (UploadSubscribersForm.this) {
                            mPreview = null;
                            refreshFileColumnMapping();
                            UploadSubscribersForm.this.notifyAll();
                        }

                    } catch (ExternalDataAccessException externalDataAccessException) {

                        // create action errors to display using ProgressReporter
                        ActionErrors actionErrors = new ActionErrors();
                        // Data access errors supply their own message under the source key.
                        actionErrors.add("header", new ActionError("hosted/upload/source.err.header"));
                        actionErrors.add("errors", externalDataAccessException.getActionError("selectCSVFile.err"));
                        actionErrors.add("footer", new ActionError("hosted/upload/source.err.footer"));

                        // let the HTML UI handle the error
                        progressReporterFinal.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, actionErrors);

                        setEnterFromLeftCallNeededByPage(ImportWizardActionBase.MAP_COLUMNS_PAGE, true);
                        progressReporterFinal.fail();

                        synchronized (UploadSubscribersForm.this) {
                            mPreview = null;
                            refreshFileColumnMapping();
                            UploadSubscribersForm.this.notifyAll();
                        }

                    } catch (DatabaseConnectionSettingsCache.ConnectionDeletedException | HostAndPortNotOnUserDatabaseWhiteListException databaseException) {

                        // create action errors to display using ProgressReporter
                        ActionErrors actionErrors = new ActionErrors();
                        actionErrors.add("header", new ActionError("recipients.err.header"));
                        // Deleted connections and rejected hosts share one branch with different
                        // keys.
                        if (databaseException instanceof DatabaseConnectionSettingsCache.ConnectionDeletedException) {
                            actionErrors.add("errors", new ActionError("recipients.err.recipientsDatabaseConnectionDeleted"));
                        } else {
                            actionErrors.add("errors", new ActionError("recipients.err.userDatabaseHostNotOnWhiteList",
                                    ((HostAndPortNotOnUserDatabaseWhiteListException) databaseException).mHostAndPort));
                        }
                        actionErrors.add("footer", new ActionError("recipients.err.footer"));

                        // let the HTML UI handle the error
                        progressReporterFinal.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, actionErrors);

                        setEnterFromLeftCallNeededByPage(ImportWizardActionBase.MAP_COLUMNS_PAGE, true);
                        progressReporterFinal.fail();

                        synchronized (UploadSubscribersForm.this) {
                            mPreview = null;
                            refreshFileColumnMapping();
                            UploadSubscribersForm.this.notifyAll();
                        }

                    } catch (LDAPAuthenticationChecker.ZXLDAPAuthenticationException zxldapAuthenticationException) {
                        // create action errors to display using ProgressReporter
                        ActionErrors actionErrors = new ActionErrors();
                        // LDAP login failures mark the failing input fields.
                        actionErrors.add("header", new ActionError("recipients/DBList/source.err.header"));
                        zxldapAuthenticationException.mErrorInfo.addErrorAndInputFieldMarkers(actionErrors);
                        actionErrors.add("footer", new ActionError("recipients/DBList/source.err.footer"));

                        // let the HTML UI handle the error
                        progressReporterFinal.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, actionErrors);

                        setEnterFromLeftCallNeededByPage(ImportWizardActionBase.MAP_COLUMNS_PAGE, true);
                        progressReporterFinal.fail();

                        synchronized (UploadSubscribersForm.this) {
                            mPreview = null;
                            refreshFileColumnMapping();
                            UploadSubscribersForm.this.notifyAll();
                        }

                    } catch (NamingException namingException) {

                        // create action errors to display using ProgressReporter
                        ActionErrors actionErrors = new ActionErrors();
                        // Other LDAP naming errors carry their message.
                        actionErrors.add("header", new ActionError("recipients/DBList/source.err.header"));
                        actionErrors.add("errors", new ActionError("recipients/DBList/source.err.unableToCreatePreviewFromLDAP",
                                namingException.getMessage()));
                        actionErrors.add("footer", new ActionError("recipients/DBList/source.err.footer"));

                        // let the HTML UI handle the error
                        progressReporterFinal.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, actionErrors);

                        setEnterFromLeftCallNeededByPage(ImportWizardActionBase.MAP_COLUMNS_PAGE, true);
                        progressReporterFinal.fail();

                        synchronized (UploadSubscribersForm.this) {
                            mPreview = null;
                            refreshFileColumnMapping();
                            UploadSubscribersForm.this.notifyAll();
                        }

                    } catch (RuntimeException | Error | InternalServerException unexpectedException) {
                        // Unexpected errors go to the reporter as the failure cause.
                        setEnterFromLeftCallNeededByPage(ImportWizardActionBase.MAP_COLUMNS_PAGE, true);
                        progressReporterFinal.fail(unexpectedException);
                        synchronized (UploadSubscribersForm.this) {
                            mPreview = null;
                            refreshFileColumnMapping();
                            UploadSubscribersForm.this.notifyAll();
                        }

                    } finally {
                        // Every outcome marks the reporter externally complete and wakes waiters;
                        // the call holds the monitor because it is inside the synchronized block.
                        progressReporterFinal.setExternalComplete();
                        UploadSubscribersForm.this.notifyAll();
                    }
                }
            }
        }.start();

        return progressReporter;
    }

    public int getFileColumnEditIndex() {
        return mFileColumnEditIndex;
    }

    public void setFileColumnEditIndex(int fileColumnEditIndex) {
        mFileColumnEditIndex = fileColumnEditIndex;
    }

    public void selectImportColumnMappingForEdit(int index) {
        // The buffer wraps the mapping at that file column index.
        mImportColumnMappingEditBuffer = new ImportColumnMappingEditBuffer(mImportColumnMappings.get(index),
                mModificationType == ModificationType.READ_ONLY);
    }

    public ImportColumnMappingEditBuffer getImportColumnMappingEditBuffer() {
        return mImportColumnMappingEditBuffer;
    }

    /**
     * Checks if DB import is allowed using {@link HUBReg.Entry#HOSTED_IMPORT_FROM_DB_DISALLOWED}.
     *
     * @return  allowed {@code boolean} flag
     */
    public static boolean isDBImportAllowedForScope(CacheScope cacheScope) {
        // The scope's registry value is used first, the application value when the scope has none.
        // A missing value means allowed; only an explicit true disallows.
        HUBReg.Key scopeKey = LUIMain.getHubRegKey(cacheScope);
        HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
        Boolean disallowed = (Boolean) hubRegistry.get(scopeKey, HUBReg.Entry.HOSTED_IMPORT_FROM_DB_DISALLOWED);
        if (null == disallowed) {
            // no DB import disallow entry for the scope - use the global value
            disallowed = (Boolean) hubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.HOSTED_IMPORT_FROM_DB_DISALLOWED);
        }

        return disallowed == null || !disallowed;
    }

    public boolean isContainerUpdatesAllowedOptionAvailable(int containerUserColumnCount) {
        // Unlike the no-argument overload, this ignores single-list mode and the import target.
        return mModificationType.mUpdatesData && containerUserColumnCount > 1;
    }

    public DatabaseConnectionSettings.Values getConnectionValues(User user) throws InternalServerException {
        // The database source must be set, since its sequence number is read.
        return LUIMain.getDatabaseConnectionSettingsCache().getConnectionValues(user,
                getmDatabaseSource().getDatabaseConnectionSeqNo());
    }

    @Override
    public PersistentLargeObject getImportedRecipientsForSending(@NotNull HostedListBase hostedList, @NotNull User user, HostedRecipientListSource sourceForSending) {
        // This form supplies no recipients for sending.
        return null;
    }

    @Override
    public boolean isUsableForDelivery() {
        return true;
    }

    @Override
    public int getAdditionalMergeFieldCount() {
        // Delegated to the mappings, which count the additional merge fields.
        return mImportColumnMappings.getAdditionalMergeFieldCount();
    }

    public String getImportSettingsDescription(ResourceBundle bundle, User user) throws InternalServerException {
        // Passes the container column count and false to the inherited description builder.
        return getDescription(bundle, mContainerUserColumnCount, user, false);
    }
}
