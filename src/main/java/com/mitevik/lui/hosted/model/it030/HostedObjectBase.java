package com.mitevik.lui.hosted.model.it030;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.backup.BackupRestorer;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.BatchProcessor;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.CaseIgnoringStringComparator;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIBackupSlave;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.actions2.CreateNewJobViewData;
import com.mitevik.lui.actions2.EditWebsitePlaceholderViewData;
import com.mitevik.lui.db.CSVFileRowDataTransformer;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.db.StringFromResultSetGetter;
import com.mitevik.lui.db.StringFromResultSetGetterCharsetSafe;
import com.mitevik.lui.db.StringInStatementSetter;
import com.mitevik.lui.db.StringInStatementSetterCharsetSafe;
import com.mitevik.lui.db.SystemStatusMonitorImpl;
import com.mitevik.lui.db.TableBackupWriter;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.SubscribeTimeStatsTable;
import com.mitevik.lui.db.tables.SubscriberCountStatsTable;
import com.mitevik.lui.developmentUtil.DevelopmentUtil;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.form.UserColumnsChangeDetector;
import com.mitevik.lui.hosted.model.ChangedHostedObjectModelData;
import com.mitevik.lui.hosted.model.ColumnDescriptionType;
import com.mitevik.lui.hosted.model.CustomizableObjectWithUserColumns;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedDataImportersCache;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberModifyDetails;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.it019.MappedUserColumnInfo;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.LUIActionFormModelBase;
import com.mitevik.lui.model.TreeOfTrees;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.TriggerableSubscriberDownload;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.report.action.SubscriberDemographicsReportAction;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;

@SuppressWarnings("deprecation")
public abstract class HostedObjectBase extends LUIActionFormModelBase implements Serializable, CustomizableObjectWithUserColumns,Sync.ReadWriteTarget, LoggingAwareObject {

   private static final long serialVersionUID = -8946579138595788306L;

   //readers must surround access to this field with a read lock
   protected volatile String mSeqNo;

   //readers must surround access to this field with a read lock
   //writers must surround access to this field with a write lock
   private volatile CacheScope mOwner;

   //readers must surround access to this field with a read lock
   //writers must surround access to this field with a write lock
   protected volatile String mName;

   //readers must surround access to this field with a read lock
   //writers must surround access to this field with a write lock
   protected volatile String mPublicDescription;

   //readers must surround access to this field with a read lock
   //writers must surround access to this field with a write lock
   //may be null
   protected volatile HashMap<String,String> mCustomPlaceholderValues;

   //readers must surround access to this field with a read lock
   //writers must surround access to this field with a write lock
   protected volatile UserColumns mUserColumns;

   // readers must surround access to this field with a read lock
   // writers must surround access to this field with a write lock
   protected volatile long mUserColumnsTimeStamp;

   //readers must surround access to this field with a read lock
   //writers must surround access to this field with a write lock
   protected volatile long mModificationTimestamp;

   //readers must surround access to this field with a read lock
   //writers must surround access to this field with a write lock
   protected volatile boolean mOpenForSubscribers;

   //readers must surround access to this field with a read lock
   //writers must surround access to this field with a write lock
   protected volatile boolean mRestrictedToSubscribedUsers;

   //readers must surround access to this field with a read lock
   //writers must surround access to this field with a write lock
   //true while the hosted object is closed for maintenance
   protected volatile boolean mClosedForMaintenance;

   //readers must surround access to this field with a read lock
   //writers must surround access to this field with a write lock
   protected volatile HostedObjectTableWrapper mTableWrapper;

   //readers must surround access to this field with a read lock
   //writers must surround access to this field with a write lock
   private volatile boolean mClosedForConversion;

   // token under which the subscriber download action is registered
   private volatile String mDownloadSecurityToken;



   /* transient fields to be filled from external resources when accessed */

   // the join tree or null if not already built
   private transient volatile TableJoinTree mJoinTree;

   //false until database table is created, true afterwards
   //readers must surround access to this field with a read lock
   //writers must surround access to this field with a write lock
   protected transient volatile boolean mTableCreated;

   // the segments of this hosted object
   // readers must surround access to this field with a read lock
   // writers must surround access to this field with a write lock
   //may be null after loading -> see initAfterLoad()
   protected volatile HashMap<Long,SubscriberListSegment> mSubscriberListSegments = new HashMap<>();

   // the segments of this hosted object in the former tree form
   @Deprecated
   protected volatile TreeViewTree mSubscriberListSegmentsTree;

   private volatile long mNextSubscriberListSegmentSeqNo = -1;



   private transient volatile ReentrantReadWriteLock mAccessLock = new ReentrantReadWriteLock();



   /********* Constants **********/

   // limits the length of all textual database columns with custom types
   public static final int MAX_STRING_COL_LENGTH = 100;

   public static final String LIST_TABLE_ALIAS = "list";

   public static final String CONTAINER_TABLE_ALIAS = "cont";

   /**
    * Marker for distinguishing confirmed from unconfirmed subscribers by
    * their UE email: UE emails sorting after this marker belong to
    * confirmed subscribers.
    */
   public static final String MAX_UNCONFIRMED_MARKER = ".9999999999999999999";

   /******* Constructors *********/

   /**
    * Creates an empty, not fully initialized object
    */
   protected HostedObjectBase() {
      mImportersCache = new HostedDataImportersCache(this, null);
   }

   /**
    * Creates a copy of a given hosted object. The new instance will have mSeqNo
    * set to {@code null}, and will not be a part of a cache scope. It will have
    * a fresh timestamp for user columns and modification. The new instance
    * will have no importers, and the download security token will be
    * {@code null}.
    */
   protected HostedObjectBase(@NotNull final HostedObjectBase rhs) {
      mSeqNo = null;
      mOwner = null;
      mImportersCache = null;
      mDownloadSecurityToken = null;
      mTableWrapper = null;
      mJoinTree = null;
      mTableCreated = false;

      mName = rhs.mName;

      if (rhs.mUserColumns != null) {
         mUserColumns = (UserColumns)rhs.mUserColumns.clone();
         mUserColumnsTimeStamp = System.currentTimeMillis();
      }
      else {
         mUserColumns = null;
         // -1 marks "no user columns". Otherwise the copy gets a fresh timestamp, since its
         // columns are a new clone.
         mUserColumnsTimeStamp = -1;
      }

      mPublicDescription = rhs.mPublicDescription;

      if (rhs.mCustomPlaceholderValues != null) {
         // The copy gets its own map, so removing a placeholder from one object does not affect
         // the other. Keys and values are Strings.
         mCustomPlaceholderValues = new HashMap<>();
         mCustomPlaceholderValues.putAll(rhs.mCustomPlaceholderValues);
      }

      mModificationTimestamp = System.currentTimeMillis();

      mOpenForSubscribers = rhs.mOpenForSubscribers;
      mRestrictedToSubscribedUsers = rhs.mRestrictedToSubscribedUsers;
      // A copy never starts closed, whatever the state of the source.
      mClosedForMaintenance = false;
      mClosedForConversion = false;

      HashMap<Long, SubscriberListSegment> segs = new HashMap<>();
      // rhs must have a non-null segment map. Each segment is copied under its original key, and
      // the seq no counter is copied too, so new segments in the copy do not reuse existing keys.
      for (Long id : rhs.mSubscriberListSegments.keySet()) {
         segs.put(id, new SubscriberListSegment(rhs.mSubscriberListSegments.get(id)));
      }

      mSubscriberListSegments = segs;
      mNextSubscriberListSegmentSeqNo = rhs.mNextSubscriberListSegmentSeqNo;

      mAccessLock = new ReentrantReadWriteLock();
      mSubscriberListSegmentsTree = null;

   }
   public  void petrify(){
      if(    mUserColumns != null    )
      {
         mUserColumns.petrify();
      }
   }

   public static void initFromOld(HostedObjectBase mNewHostedObjectBase, com.mitevik.lui.hosted.model.it019.HostedObjectBase old) {
      mNewHostedObjectBase.mSeqNo = old.getmSeqNo ( );
      mNewHostedObjectBase.mOwner  = old.getmOwner ( );
      mNewHostedObjectBase.mName  = old.getmName ( );
      mNewHostedObjectBase.mPublicDescription  = old.getmPublicDescription ( );
      mNewHostedObjectBase.mUserColumns  = old.getmUserColumns ( );
      mNewHostedObjectBase.mUserColumnsTimeStamp   = old.getmUserColumnsTimeStamp ( );
      mNewHostedObjectBase.mModificationTimestamp   = old.getmModificationTimestamp ( );
      mNewHostedObjectBase.mOpenForSubscribers   = old.ismOpenForSubscribers ( );
      mNewHostedObjectBase.mRestrictedToSubscribedUsers   = old.ismRestrictedToSubscribedUsers ( );
      mNewHostedObjectBase.mClosedForMaintenance   = old.ismClosedForMaintenance ( );
      mNewHostedObjectBase.mClosedForConversion   = old.ismClosedForConversion ( );
      // The table wrapper is rebuilt for the new classes according to the old wrapper's type, and
      // only after the other fields have been copied. A listserv or recipient wrapper requires the
      // new object to be a HostedListservList or HostedRecipientList, or the cast fails.
      com.mitevik.lui.hosted.model.it019.HostedObjectTableWrapper w = old.getmTableWrapper ( );
      if(w instanceof com.mitevik.lui.hosted.model.it019.ListservListTableWrapper){
         mNewHostedObjectBase.mTableWrapper = (HostedObjectTableWrapper) ListservListTableWrapper.createFromOld((HostedListservList) mNewHostedObjectBase);
      }else  if(w instanceof com.mitevik.lui.hosted.model.it019.RecipientsListTableWrapper){
         mNewHostedObjectBase.mTableWrapper = (HostedObjectTableWrapper) RecipientsListTableWrapper.createFromOld((HostedRecipientList) mNewHostedObjectBase);
      }else {
         mNewHostedObjectBase.mTableWrapper = new ListContainerTableWrapper();
      }

   }



   /*********** hosted base specific Methods **********/

   /**
    * Handles deserialization.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();

      //recreate transient field.
      mAccessLock = new ReentrantReadWriteLock();
   }

   public ReentrantReadWriteLock getAccessLock() {
      return mAccessLock;
   }

   @Override
   public void beanToModelStrict(ActionForm bean) throws InternalServerException {
      try (Sync.Lock lock=Sync.getWriteLock(this)) {
         if(    bean instanceof UserColumnsChangeDetector    ) {
            final UserColumnsChangeDetector changeDetector = (UserColumnsChangeDetector) bean;
            // The change check must run before super.beanToModelStrict. That way it compares the
            // form with the columns the model still holds, and the timestamp changes only when the
            // columns really change.
            final boolean isUserColumnsChanged = changeDetector.isUserColumnsChanged(
               this.mUserColumns
            );
            if (isUserColumnsChanged) {
               mUserColumnsTimeStamp = System.currentTimeMillis();
            }
         }
         super.beanToModelStrict(bean);
      }
   }

   public void initAfterLoad() throws InternalServerException{

      //init importer cache, which is a transient field
      mImportersCache = new HostedDataImportersCache(this,mSeqNo);

      if (mSubscriberListSegments == null) {
         // Objects loaded without segments get an empty map, so the segment code never meets null.
         mSubscriberListSegments = new HashMap<Long, SubscriberListSegment>();
      }
   }

   // import semantics cache
   protected transient volatile HostedDataImportersCache mImportersCache;

   public Iterator<HostedDataImporter> getImporters() throws InternalServerException{
      // Requires mImportersCache, which is set by the default constructor or by initAfterLoad. The
      // copy constructor leaves it null.
      return mImportersCache.getImporters();
   }

   public boolean hasImporters() throws InternalServerException{
      return (mImportersCache.getImporterCount() > 0);
   }

   public int getImporterCount() throws InternalServerException{
      return mImportersCache.getImporterCount();
   }

   public HostedDataImporter getImporter(String importerName) throws InternalServerException{
      return mImportersCache.getImporter(importerName);
   }

   public void store() throws InternalServerException{

      ListContainer listContainer = getListContainer();
      // A container stores itself. Any other object must be a HostedListBase and is stored with
      // its container's seq no and user columns.
      if( listContainer == this) {
         listContainer.store(getmOwner());
      } else {
         ((HostedListBase) this).store(getmOwner(),listContainer.getSeqNo(), listContainer.getmUserColumns() );
      }

   }

   private static class SubscriberListSegmentsTreeRootContent extends TreeOfTrees.DummyInnerTreeRootNodeContent {
      private static final long serialVersionUID = 7372352010142470113L;
   }

   public void deleteImporter(String importerName) throws InternalServerException{
      mImportersCache.deleteImporter(importerName);
   }

   /**
    * Checks whether an importer exists with the same name (case insensitive).
    * This methods is used for checking during the creation of a new importer.
    *
    * @return true if an importer exists with the same name
    */
   public boolean existsImporterWithName(String name) throws ZXObjectStoreException {
      return mImportersCache.isImporterWithNameInCache(name);
   }

   /**
    * Checks whether an importer other than the given importer exists with the
    * same name (case insensitive). This methods is used for checking during the
    * update/modification of an importer. A modified importer has the same unique
    * identifier, the name may change.
    *
    * @return true if an importer other than the given importer exists with the same name
    */
   public boolean existsImporterWithName(String name, HostedDataImporter ignoredImporter) throws ZXObjectStoreException {
      return mImportersCache.isImporterWithNameInCache(name, ignoredImporter);
   }

   public long getNextSubscriberListSegmentSeqNo() {
      // The counter starts at -1, so the first call returns 0. It is incremented under the write
      // lock, so no two callers get the same number.
      try (Sync.Lock writeLock = Sync.getWriteLock(this)) {
         mNextSubscriberListSegmentSeqNo++;
         return mNextSubscriberListSegmentSeqNo;
      }
   }


   /**
    * Check whether the result of a subscriber statistics run (an aggregate report) is outdated.
    *
    * @param maxDataModificationTime The max modification time for data in the hosted object in milliseconds since "The Epoch"
    * @param reportTime The given report run time
    * @return Whether the given report is outdated.
    */
   public abstract boolean isSubscriberStatisticsReportResultOutdated(long maxDataModificationTime, long reportTime, Connection conn) throws InternalServerException,SQLException;


   /**
    * These are the custom column attributes that can be modified without
    * changing the contents the column has for a given subscriber
    * (especially: no type changes)
    */
   private static final UserColumnDefinition.Attribute ATTRIBUTES_CHANGEABLE_WITH_SUBSCRIBERS[] = {
      UserColumnDefinition.Attribute.NAME,
      UserColumnDefinition.Attribute.DISPLAY_NAME,
      UserColumnDefinition.Attribute.INPUT_TYPE,
      UserColumnDefinition.Attribute.DESCRIPTION,
      UserColumnDefinition.Attribute.DEFAULT_STYLE_ATTRIBUTES,
      UserColumnDefinition.Attribute.SELECTION_LIST_SUBSET,
      UserColumnDefinition.Attribute.DEFAULT_VALUE,
      UserColumnDefinition.Attribute.DERIVATION_RULE
   };

   /**
    * These user column definition attributes may be changed when the
    * list has no subscribers. In addition to the attributes changeable
    * with subscribers, it allows to modify the selection list and input
    * validation settings.
    */
   private static final UserColumnDefinition.Attribute ATTRIBUTES_CHANGEABLE_WITH_EMPTY_TABLE[] = {
      UserColumnDefinition.Attribute.NAME,
      UserColumnDefinition.Attribute.DISPLAY_NAME,
      UserColumnDefinition.Attribute.INPUT_TYPE,
      UserColumnDefinition.Attribute.SELECTION_LIST,
      UserColumnDefinition.Attribute.INPUT_VALIDATION,
      UserColumnDefinition.Attribute.DESCRIPTION,
      UserColumnDefinition.Attribute.DEFAULT_STYLE_ATTRIBUTES,
      UserColumnDefinition.Attribute.SELECTION_LIST_SUBSET,
      UserColumnDefinition.Attribute.DEFAULT_VALUE,
      UserColumnDefinition.Attribute.DERIVATION_RULE
   };

   /**
    * These derived column definition attributes may be changed after
    * subscribers have been created.
    *
    * @see #ATTRIBUTES_CHANGEABLE_WITH_SUBSCRIBERS
    */
   private static final UserColumnDefinition.Attribute DERIVED_FIELD_ATTRIBUTES_CHANGEABLE_WITH_SUBSCRIBERS[] = {
      UserColumnDefinition.Attribute.TYPE,
      UserColumnDefinition.Attribute.NAME,
      UserColumnDefinition.Attribute.DISPLAY_NAME,
      UserColumnDefinition.Attribute.INPUT_TYPE,
      UserColumnDefinition.Attribute.DESCRIPTION,
      UserColumnDefinition.Attribute.DEFAULT_STYLE_ATTRIBUTES,
      UserColumnDefinition.Attribute.SELECTION_LIST_SUBSET,
      UserColumnDefinition.Attribute.DERIVATION_RULE
   };

   /**
    * These derived column definition attributes may be changed when the
    * list has no subscribers.
    *
    * @see #DERIVED_FIELD_ATTRIBUTES_CHANGEABLE_WITH_SUBSCRIBERS
    */
   private static final UserColumnDefinition.Attribute DERIVED_FIELD_ATTRIBUTES_CHANGEABLE_WITH_EMPTY_TABLE[] = {
      UserColumnDefinition.Attribute.TYPE,
      UserColumnDefinition.Attribute.NAME,
      UserColumnDefinition.Attribute.DISPLAY_NAME,
      UserColumnDefinition.Attribute.INPUT_TYPE,
      UserColumnDefinition.Attribute.SELECTION_LIST,
      UserColumnDefinition.Attribute.INPUT_VALIDATION,
      UserColumnDefinition.Attribute.DESCRIPTION,
      UserColumnDefinition.Attribute.DEFAULT_STYLE_ATTRIBUTES,
      UserColumnDefinition.Attribute.SELECTION_LIST_SUBSET,
      UserColumnDefinition.Attribute.DERIVATION_RULE
   };

   /**
    * Not necessarily in sync with a canEdit flag in the gui.
    */
   public boolean isEditingRestricted() throws InternalServerException {
      // Editing is restricted as soon as the table exists, whether or not it holds any
      // subscribers.
      return ismTableCreated();
   }

   /**
    * Checks whether the changes given by the changed model data are allowed.
    * Throws HostedUtil.ZXHostedObjectNotEditable if a change is not allowed,
    * and HostedObjectIsBeingBackedUpException if a backup of the object is
    * currently running.
    */
   public void verifyChangesAllowedForBeanToModel(ChangedHostedObjectModelData changedHostedObjectModelData, String userName, CacheScope cacheScope, Boolean everythingAllowedIgnoreWithPossibleDataLossFlag) throws HostedUtil.ZXHostedObjectNotEditable, HostedObjectIsBeingBackedUpException, InternalServerException {

      // Callers must hold the write lock, so the columns checked here cannot change before the
      // changes are applied.
      assert Sync.hasWriteLock(this);

      if(    everythingAllowedIgnoreWithPossibleDataLossFlag == null    ) {
         everythingAllowedIgnoreWithPossibleDataLossFlag = false;
      }

      if(    !everythingAllowedIgnoreWithPossibleDataLossFlag    ) {

         UserColumnDefinition.Attribute[] attributeChangeableWithUsers;
         UserColumnDefinition.Attribute[] derivedFieldAttributeChangeableWithUsers;
         // The wider "empty table" attribute sets apply when there are no columns, the object is
         // not completely defined, or the stored total is 0. Only a non-zero subscriber count
         // narrows what may change.
         if(    mUserColumns == null    ||    !isCompletelyDefined()    ||   getTotalSubscriberCount( DummyConnection.GET_INTERNAL_CONNECTION )==0    ) {
            /** case 1: empty */
            attributeChangeableWithUsers = ATTRIBUTES_CHANGEABLE_WITH_EMPTY_TABLE;
            derivedFieldAttributeChangeableWithUsers = DERIVED_FIELD_ATTRIBUTES_CHANGEABLE_WITH_EMPTY_TABLE;
         } else {
            /** case 2: has users */
            attributeChangeableWithUsers = ATTRIBUTES_CHANGEABLE_WITH_SUBSCRIBERS;
            derivedFieldAttributeChangeableWithUsers = DERIVED_FIELD_ATTRIBUTES_CHANGEABLE_WITH_SUBSCRIBERS;
         }

         //when editing is restricted, only new columns that may be used for data import are allowed
         //and only changes to columns that don't affect the semantics of the data are allowed
         if(    isEditingRestricted()    ) {

            UserColumns newUserColumns = changedHostedObjectModelData.getUserColumns();
            PetrifiableVector mapping = changedHostedObjectModelData.getUserColumnsMapping();

            // Entry ii of the mapping belongs to the new column at position ii of all columns. An
            // original index of -1 marks a column added by this edit.
            for(    int ii=0,    ee=mapping.size();    ii<ee;    ii++    ) {
               int oldIndex = ((MappedUserColumnInfo) mapping.elementAt(ii)).getmOriginalIndex();
               UserColumnDefinition newUserColumn = newUserColumns.getFromAll(ii);
               if(    oldIndex == -1    ) {

                  //test new column
                  if(    !isColumnAllowedWithRestrictedEditing(newUserColumn)    ) {
                     throw new HostedUtil.ZXHostedObjectNotEditable();
                  }

               } else {

                  //test column changes
                  UserColumnDefinition oldUserColumn = mUserColumns.getFromAll(oldIndex);
                  // Derived columns are checked against the derived sets. Those sets also allow
                  // TYPE and exclude DEFAULT_VALUE.
                  if(    !isColumnChangeAllowedWithRestrictedEditing(newUserColumn,oldUserColumn,newUserColumn.isDerivedColumn()?derivedFieldAttributeChangeableWithUsers:attributeChangeableWithUsers)    ) {
                     throw new HostedUtil.ZXHostedObjectNotEditable();
                  }

               }
            }
         }

      } else {

         //if everything is allowed, the table must not have been created yet
         if(    isEditingRestricted()    ) {
            throw new HostedUtil.ZXHostedObjectNotEditable();
         }

         //check if backup is running
         if(    mSeqNo != null    ) {
            if(    this instanceof ListContainer    ) {
               // Containers are checked by seq no alone, lists by user name and seq no. The
               // message key depends on the kind of object.
               if(    LUIMain.getBackupSlave().isContainerBeingBackedUp(mSeqNo)    )
               {
                  LUIMain.sLogger.log(this,cacheScope,"Could not store changes because backup is running");
                  throw new HostedObjectIsBeingBackedUpException("hosted/listContainer.err.backupCurrentlyRunning");
               }
            }else if(    LUIMain.getBackupSlave().isListBeingBackedUp(userName,mSeqNo)    )
            {
               LUIMain.sLogger.log(this,cacheScope,"Could not store changes because backup is running");
               if(    this instanceof HostedRecipientList    ) {
                  //recipient list
                  throw new HostedObjectIsBeingBackedUpException("hosted/recipientList.err.backupCurrentlyRunning");
               }
               //listserv list
               throw new HostedObjectIsBeingBackedUpException("hosted/listservList.err.backupCurrentlyRunning");
            }
         }

      }

   }


   /**
    * Checks whether a new column may be added while editing is restricted,
    * i.e., its settings must be complete, and for required fields a default
    * value must be set.
    */
   private boolean isColumnAllowedWithRestrictedEditing(UserColumnDefinition newColumn) {

      //a selection list source must reference a selection list
      if(    newColumn.getmSelectionListSource() != null
             &&    (newColumn.getmSelectionListSource().getmSelectionListSeqNo() == null    ||    "-1".equals(newColumn.getmSelectionListSource().getmSelectionListSeqNo()))
             )
      {
         return false;
      }

      //the input validation must be complete
      if(    newColumn.getmInputValidator() != null    &&    !newColumn.getmInputValidator().isComplete()    ) {
         return false;
      }

      //the derivation rule of derived columns must be complete
      if(    newColumn.isDerivedColumn()    &&    !newColumn.getmDerivationRule().isComplete()    ) {
         return false;
      }

      //when the input type is mandatory, the default value must be filled
      if(    newColumn.getmInputType() == UserColumnInputType.REQUIRED    ) {
         return newColumn.getDefaultValue() != null;
      }

      return true;
   }

   /**
    * Checks whether an existing column may be changed while editing is
    * restricted; only the given attributes may differ.
    */
   private boolean isColumnChangeAllowedWithRestrictedEditing(UserColumnDefinition newColumn, UserColumnDefinition oldColumn, UserColumnDefinition.Attribute attributeChangeableWithUsers[]) {

      //the structure of the column must be the very same
      if(    !newColumn.equalsIgnoreAttributes(oldColumn,attributeChangeableWithUsers)    ) {
         return false;
      }

      //when the input type changes to mandatory, the default value must be filled
      if(    newColumn.getmInputType() == UserColumnInputType.REQUIRED    &&    oldColumn.getmInputType() != UserColumnInputType.REQUIRED    ) {
         return newColumn.getDefaultValue() != null;
      }

      return true;
   }

   /**
    * Initializes the form's new user columns and depending settings from
    * the current user columns.
    */
   protected void prepareFormForFollowingTableConversion(HostedObjectBaseForm form) throws InternalServerException {
      form.initializeNewUserColumnsAndDependingSettings(mUserColumns);
   }


   /********** data base access *********/

   @Override
   public void modelToBean(ActionForm dest) throws InternalServerException {
      // After the copy, the form is marked unchanged, so only later edits count as changes.
      try (Sync.Lock readLock = Sync.getReadLock(this)) {
         super.modelToBean(dest);
         if (dest instanceof ChangeAware) {
            ((ChangeAware)dest).setChanged(false);
         }
      }
   }

   /**
    * Creates all necessary tables.
    */
   protected void createTable(Connection conn) throws InternalServerException {
      assert(
         ListContainer.checkIfDatabaseWriteAllowed(this)
      );
      // Creating twice is a caller error. After a failed attempt mTableCreated stays false, so
      // creation may be retried.
      assert (! mTableCreated) : "Table already created";
      Vector<DatabaseTable> initTables = new Vector<>();
      SystemDatabasePlugin sysDBPlugin = LUIMain.getMainDBPlugin();
      try (final Connection mainDBConnection = LUIMain.getMainDBConnection()){
         // The count row is inserted as (seq no, type, 0, 0). If the insert fails, a row is
         // assumed to be left over from an earlier table for the same seq no and type, and its
         // counters are reset to 0 instead.
         try (
            ConnectionGetter cgConn                = new ConnectionGetter(conn);
            PreparedStatement stmtAddCountRow      = cgConn.mConn.prepareStatement("insert into " + SubscriberCountStatsTable.name() + " values (?,?,0,0)");
            PreparedStatement stmtReAddCountRow      = cgConn.mConn.prepareStatement("update " + SubscriberCountStatsTable.name() + " set " + SubscriberCountStatsTable.Col.CONFIRMED_COUNT + "=0, " + SubscriberCountStatsTable.Col.UNCONFIRMED_COUNT + "=0 where " + SubscriberCountStatsTable.Col.SEQ_NO + "=? and " + SubscriberCountStatsTable.Col.TYPE + "=?");
            ){
            try {
               DatabaseTable table = mTableWrapper.getmDatabaseTable();
               initTable(table, mainDBConnection);
               initTables.addElement(table);
               UserColumns allUserColumns = getmUserColumns();

               //create table mapping subscribers and single value
               //multi value selection list items
               for (int i = 0, size = allUserColumns.sizeOfMulti(); i < size; i++) {
                  UserColumnDefinition col = allUserColumns.getFromMulti(i);
                  // Every column returned by getFromMulti is expected to have a
                  // MultiValueSelectionListSource. Its mapping table is recorded so it can be
                  // dropped if creation fails later.
                  initTables.addElement(((MultiValueSelectionListSource)col.getmSelectionListSource()).createMappingTable(cgConn.mConn));
               }

               //create entry in SubscriberCountTable
               try {
                  stmtAddCountRow.setString(1, mSeqNo);
                  stmtAddCountRow.setByte(2, this instanceof ListContainer ? HostedObjectType.LIST_CONTAINER.mCatalogTableRowValue : HostedObjectType.HOSTED_LIST.mCatalogTableRowValue);
                  stmtAddCountRow.executeUpdate();
               } catch (SQLException e) {
                  LUIMain.sLogger.log(this,"Inserting subscriber count record failed, assuming duplicate record and trying update instead. Original error was: " + e.getMessage());
                  stmtReAddCountRow.setString(1, mSeqNo);
                  stmtReAddCountRow.setByte(2, this instanceof ListContainer ? HostedObjectType.LIST_CONTAINER.mCatalogTableRowValue : HostedObjectType.HOSTED_LIST.mCatalogTableRowValue);
                  stmtReAddCountRow.executeUpdate();
               }

               // mTableCreated is set only after the commit succeeds. Any exception up to and
               // including the commit therefore leaves it false, and the finally block drops every
               // table recorded in initTables.
               cgConn.commit();
               mTableCreated = true;
            } finally {
               //on failure, drop all tables created so far
               if (! mTableCreated) {
                  for (int i = 0; i < initTables.size(); i++) {
                     try {
                        // Drop failures are swallowed so that the exception which caused the
                        // cleanup is the one that propagates.
                        sysDBPlugin.dropTable(initTables.elementAt(i).getName(), mainDBConnection);
                     } catch (Exception e) {
                        // ignore, we will throw a more interesting exception below.
                     }
                  }
               }
            }
         } catch (SQLException e) {
            throw new InternalServerException("Unable to create hosted backing table for " + getClass().getName() + " '" + getmName() + "'", e);
         }
      } catch (SQLException sqlExc) {
         throw new InternalServerException("Unable to create hosted backing table for " + getClass().getName() + " '" + getmName() + "'", sqlExc);
      }
   }

   /**
    * Init given table. After init is done, sub class does something
    * to finish table creation.
    * @param table is table to init.
    * @param mainDBConnection MAIN db connection
    */
   protected void initTable(DatabaseTable table, Connection mainDBConnection) throws SQLException, InternalServerException {

      assert(
         ListContainer.checkIfDatabaseWriteAllowed(this)
      );

      // A table of the same name left in the main database is dropped first, so the new table
      // always starts empty and carries the current index definitions.
      if (table.existsTable(mainDBConnection)) {
         LUIMain.getMainDBPlugin().dropTable(table.getName(), mainDBConnection);
      }

      ZIndexDefinition[] indexDefinitions = mTableWrapper.getIndexDefinitions();
      DatabaseTableWithIndexes t = new DatabaseTableWithIndexes(table.getTableDefinition(), indexDefinitions);
      t.checkIfTableExistsAndInitIfNecessary(mainDBConnection, true);
   }

   public TableJoinTree getmJoinTree() throws InternalServerException {
      return mJoinTree;
   }

   protected void setmJoinTree(TableJoinTree mJoinTree) {
      this.mJoinTree = mJoinTree;
   }

   /**
    * Generate the SQL query selecting the given SQL fragment for the
    * subscribers matching the given where condition.
    */
   public abstract String getSubscriberAccessSQL(final String sqlFragment, final String whereSQL) throws InternalServerException;

   protected void dropTable(boolean deleteSubParts) throws SQLException {
      assert (mTableCreated) : "Table has not been created yet";
      assert(
         ListContainer.checkIfDatabaseWriteAllowed(this)
      );
      try (final Connection mainDBConnection = LUIMain.getMainDBConnection()) {
         SystemDatabasePlugin sysDBPlugin = LUIMain.getMainDBPlugin();

         sysDBPlugin.dropTable(mTableWrapper.getmDatabaseTable().getName(), mainDBConnection);

         //delete mapping tables
         UserColumns userCols = getmUserColumns();
         for (int i = 0, size = userCols.sizeOfMulti(); i < size; i++) {
            MultiValueSelectionListSource src = (MultiValueSelectionListSource) userCols.getFromMulti(i).getmSelectionListSource();
            MultiValueSelectionListSource.MappingTable mappingTable = src.getmMappingTable();
            if (mappingTable != null) {
               sysDBPlugin.dropTable(mappingTable.getName(), mainDBConnection);
            }
         }
         // After the drop, mTableCreated is false and the join tree is null. Counting then returns
         // 0 and the report check returns false until the table is created again.
         mTableCreated = false;
         mJoinTree = null;
      }
   }

   protected void dropTableAndCleanupDatabase(Connection conn, boolean deleteSubParts) throws SQLException {

      assert(
         ListContainer.checkIfDatabaseWriteAllowed(this)
      );
      // dropTable works through its own main database connection, so pending work on conn is
      // committed first. A DummyConnection is skipped, and nothing is committed when no table
      // exists.
      if (mTableCreated    &&    ! (conn instanceof DummyConnection)) {
         conn.commit();
      }

      try (
         ConnectionGetter cgConn                = new ConnectionGetter(conn);
         ) {

         if(    mTableCreated    ) {
            dropTable(deleteSubParts);
         }

         //delete SubscriberCountTable row
         try (
            PreparedStatement stmtDeleteCountRow   = cgConn.mConn.prepareStatement("delete from " + SubscriberCountStatsTable.name() + " where seq_no=? and type=?");
            ) {
            stmtDeleteCountRow.setString(1, mSeqNo);
            stmtDeleteCountRow.setByte(2, this instanceof ListContainer ? HostedObjectType.LIST_CONTAINER.mCatalogTableRowValue : HostedObjectType.HOSTED_LIST.mCatalogTableRowValue);
            stmtDeleteCountRow.executeUpdate();
            cgConn.commit();
         }
      }
   }

   public String getTotalSubscriberCountSQL() {
      return "select confirmed_count, unconfirmed_count from " + SubscriberCountStatsTable.name() + " where seq_no = " + mSeqNo + " and type = " + (this instanceof ListContainer ? HostedObjectType.LIST_CONTAINER.mCatalogTableRowValue : HostedObjectType.HOSTED_LIST.mCatalogTableRowValue);
   }

   public String getSubscriberCountSQL(String aadditionalWhereExpression) throws InternalServerException {
      // The count query returns a single row, so the plugin may limit the result to one row.
      return LUIMain.getMainDBPlugin().optimizeSQLForLimitedResultRows(getSubscriberAccessSQL("count(*)", aadditionalWhereExpression), 1);
   }


   public long getTotalSubscriberCount(Connection conn) throws InternalServerException{

      try(    Sync.Lock readLock = Sync.getReadLock(this)    ) {

         //first try to get count from subscribers count table
         try(
            ConnectionGetter  cgConn    = new ConnectionGetter(conn);
            Statement         stmtGetCount  = cgConn.mConn.createStatement();
            ResultSet         rs            = stmtGetCount.executeQuery( getTotalSubscriberCountSQL() )) {
            if( rs.next() ) {
               // The stored counters are preferred to a table scan. Confirmed plus unconfirmed
               // gives the total, for example 120 + 5 = 125.
               return rs.getLong(1) + rs.getLong(2);
            }

            //ok, we have to look into the list table itself...
            if( mTableCreated ) {
               // The fallback passes a non-empty condition, so getSubscriberCount runs a COUNT
               // query and does not call back into this method.
               return getFilteredSubscriberCount( getTotalSubscribersWhereSQL(), cgConn.mConn );
            }

            // Returns 0 when there is neither a count row nor a table.
            return 0;
         }
      }
      catch( SQLException see ) {
         throw new InternalServerException("Unable to get total subscriber count", see );
      }
   }

   public long getFilteredSubscriberCount(String aFilteredFragment, Connection conn) throws InternalServerException {

      if( aFilteredFragment == null || aFilteredFragment.isEmpty() ) {
         // An empty fragment is passed on as null, meaning all subscribers. A non-empty one is put
         // in parentheses so it stays a single term when combined with other conditions.
         return getSubscriberCount( null, conn );
      }

      return getSubscriberCount(
         "(" + aFilteredFragment + ")"
         ,conn
      );
   }


   protected long getSubscriberCount(String amewhereSQL, Connection conn) throws InternalServerException {

      try(    Sync.Lock readLock = Sync.getReadLock(this)    ) {

         //subscribers won't occur if there's no table
         if(    !mTableCreated    ) {
            return 0;
         }

         try(
            ConnectionGetter  cgConn    = new ConnectionGetter(conn);
            Statement         stmtGetCount  = cgConn.mConn.createStatement();
            ) {
            if(    amewhereSQL == null    ||    amewhereSQL.isEmpty()    ) {
               // A null or empty condition means all subscribers. That path goes through
               // getTotalSubscriberCount and may read the stored counters instead of the table.
               return getTotalSubscriberCount( cgConn.mConn );
            }
            try( ResultSet rs = stmtGetCount.executeQuery( getSubscriberCountSQL(    amewhereSQL    ) ) ) {
               boolean hasNext = rs.next();
               assert hasNext : "COUNT(*) expected to return a row";
               return rs.getLong(1);
            }

         } catch( SQLException see ) {
            throw new InternalServerException("Unable to get subscriber count", see );
         }

      }

   }

   /**
    * Get the maximum of all subscriber sequence numbers managed in the
    * main table (confirmed and unconfirmed subscribers) or -1, if
    * there are no subscribers yet.
    */
   public long getMaxSubscriberSeqNo(Connection conn) throws SQLException {

      try(    Sync.Lock readLock = Sync.getReadLock(this)    ) {

         try(    Statement         stmtGetMax  = conn.createStatement();   ) {
            String query = "select max(" + getSeqNoColumnName() + ") from " + getmTableWrapper().getmDatabaseTable().getName();
            try( ResultSet rs = stmtGetMax.executeQuery( query ) ) {
               rs.next();
               long max = rs.getLong(1);
               // MAX over an empty table yields SQL NULL, which getLong reports as 0. wasNull
               // tells this apart from a real maximum of 0, and -1 is returned instead.
               if( rs.wasNull() ) return -1;
               return max;
            }

         }

      }

   }

   public ZStatementsForDelete prepareDeleteStatements(Connection conn)
         throws SQLException {
      PreparedStatement deleteStmt = conn.prepareStatement("delete from "
            + mTableWrapper.getmDatabaseTable().getName() + " where "
            + getSeqNoColumnName() + "=?");
      PreparedStatement insertSubStatsStmt = conn.prepareStatement("insert into "
            + SubscribeTimeStatsTable.name() + " values (?, ?, ?, ?, ?, ?)");

      return new ZStatementsForDelete(deleteStmt, insertSubStatsStmt);
   }

   /**
    * Encapsulates the two prepared statements required for deleting a subscriber
    * row from a list or container and recording the unsubscribe time statistics.
    */
   public static class ZStatementsForDelete implements AutoCloseable {

      private final PreparedStatement mDeleteStatement;
      private final PreparedStatement mInsertSubscribeTimeStatsStatement;

      /** result of a delete: nothing deleted, or a confirmed or unconfirmed subscriber deleted. */
      public enum DeleteResult { WAS_ALREADY_DELETED, DELETED_CONFIRMED, DELETED_UNCONFIRMED; }

      public ZStatementsForDelete(final PreparedStatement deleteStatement,
                                  final PreparedStatement insertSubStatsStatement) {
         mDeleteStatement = deleteStatement;
         mInsertSubscribeTimeStatsStatement = insertSubStatsStatement;
      }

      /** Performs the delete operation (just the removal). */
      public DeleteResult performDelete(final SubscriberModifyDetails.ZHostedObjectRowToModify delThis) throws SQLException {
         mDeleteStatement.setLong(1, delThis.mSubscriberSeqNo);
         // Zero affected rows means another caller already removed this subscriber. The result
         // tells the caller which of the two count columns to adjust, if any.
         if(mDeleteStatement.executeUpdate() == 0) {
            return DeleteResult.WAS_ALREADY_DELETED;
         } else {
            // This literal matches MAX_UNCONFIRMED_MARKER. A deleted row counts as confirmed when
            // its UE email sorts after the marker, so mUEMail must be non-null whenever a row was
            // actually deleted.
            boolean deletedConfirmed = (".9999999999999999999".compareTo(delThis.mUEMail) < 0);
            return deletedConfirmed ? DeleteResult.DELETED_CONFIRMED : DeleteResult.DELETED_UNCONFIRMED;
         }
      }

      public void insertSubscribeTimeStatsRecord(final int hostedObjectSeqNo,
                                                 final SubscriberModifyDetails.ZHostedObjectRowToModify delThis,
                                                 final SubscriptionChangeSource source,
                                                 final boolean isHostedList)
            throws SQLException {
         mInsertSubscribeTimeStatsStatement.setLong(1, delThis.mSubscribeTimeMillis);
         long unsubscribeTime = System.currentTimeMillis();
         // The assignment inside the assert only runs when assertions are enabled. It then
         // replaces the unsubscribe time with a development value. The assert fails only if that
         // value is Long.MIN_VALUE.
         assert (unsubscribeTime = DevelopmentUtil.getFakeSampleDataGenerationUnsubscribeTime(unsubscribeTime)) != Long.MIN_VALUE;
         mInsertSubscribeTimeStatsStatement.setLong(2, unsubscribeTime);
         mInsertSubscribeTimeStatsStatement.setInt(3, hostedObjectSeqNo);
         // The type byte here is chosen from isHostedList, not from the class of a hosted object.
         // It must match the type used when the stats rows are later queried or cleaned up.
         mInsertSubscribeTimeStatsStatement.setByte(4, isHostedList ?
                                                    HostedObjectType.HOSTED_LIST.mCatalogTableRowValue :
                                                    HostedObjectType.LIST_CONTAINER.mCatalogTableRowValue);
         if(    delThis.mSubscribeSource != null    ) {
            mInsertSubscribeTimeStatsStatement.setString(5, delThis.mSubscribeSource.toString());
         } else {
            // A missing subscribe source is stored as SQL NULL, using the plugin's type for string
            // columns.
            mInsertSubscribeTimeStatsStatement.setNull(5, LUIMain.getMainDBPlugin().getTypeForSetNull(JDBCPluginDataType.STRING));
         }
         mInsertSubscribeTimeStatsStatement.setString(6, source.toString());
         mInsertSubscribeTimeStatsStatement.executeUpdate();

      }

      @Override
      public void close() {
         // Each statement is closed in its own try, so a failure closing the first still lets the
         // second be closed.
         try {
            mDeleteStatement.close();
         } catch (SQLException se) {
            // we don't care for exceptions when closing the statement.
         }
         try {
            mInsertSubscribeTimeStatsStatement.close();
         } catch (SQLException se) {
            // we don't care for exceptions when closing the statement.
         }
      }

   }

   /********** Trivial Helper Methods *************/

   /**
    * Returns the list container of this hosted object.
    */
   public ListContainer getListContainer() {
      // Throws ClassCastException unless this object is a ListContainer. Any other kind of hosted
      // object must provide its own container.
      return (ListContainer)this;
   }

   public String getListContainerSeqNo() {
      return mSeqNo;
   }

   /**
    * readers must surround calls to this method with a {@link Sync#getReadLock(Sync.ReadWriteTarget)} call
    */
   public String getmSeqNo() {
      return mSeqNo;
   }

   /**
    * readers must surround calls to this method with a {@link Sync#getReadLock(Sync.ReadWriteTarget)} call
    */
   public CacheScope getmOwner() {  return mOwner; }

   protected void setmOwner(CacheScope owner) {
      assert(    Sync.hasWriteLock(this)    );
      this.mOwner = owner;
   }

   /**
    * readers must surround calls to this method with a {@link Sync#getReadLock(Sync.ReadWriteTarget)} call
    */
   public String getmName() {
      return mName;
   }

   protected void setmName(String name) {
      assert(    Sync.hasWriteLock(this)    );
      this.mName = name;
   }

   /**
    * readers must surround calls to this method with a {@link Sync#getReadLock(Sync.ReadWriteTarget)} call
    */
   public String getmPublicDescription() {
      return mPublicDescription;
   }

   public void encodeHTMLAndWhitespaceInPublicDescription() {
      mPublicDescription = Util.encodeHTMLStringAndWhitespace(mPublicDescription);
   }

   protected void setmPublicDescription(String description) {
      assert(    Sync.hasWriteLock(this)    );
      this.mPublicDescription = description;
   }

   protected void setmCustomPlaceholderValues(HashMap<String, String> customPlaceholderValues) {
      this.mCustomPlaceholderValues = customPlaceholderValues;
   }

   public HashMap<String, String> getmCustomPlaceholderValues() {
      return mCustomPlaceholderValues;
   }

   /** gets the published keys of this list, case insensitive sorted */
   public TreeSet<String> getCustomPlaceholderKeys() throws InternalServerException {

      // Keys that differ only in case sort next to each other. Because they compare as equal, only
      // one of them is kept.
      TreeSet<String> result = new TreeSet<>( new CaseIgnoringStringComparator() );

      if(    mCustomPlaceholderValues != null    ) {
         result.addAll(    mCustomPlaceholderValues.keySet()    );
      }

      return result;
   }

   public String getCustomPlaceholderValue(String key) {

      if (mCustomPlaceholderValues == null) return null;

      return mCustomPlaceholderValues.get(key);
   }


   /**
    * Remove the custom placeholder and store the list.
    */
   public void removeCustomPlaceholder(String key) throws InternalServerException {
      // Locks are taken in this order: gatekeeper, container, then this object. When this object
      // is the container, the last lock is nested in the same write lock.
      try (
      Gatekeeper lkGate = LUIMain.GATEKEEPER.enter();
      Sync.Lock writeLock = Sync.getWriteLock(getListContainer());
      Sync.Lock probablyNested = Sync.getWriteLock(this);
      )
      {
         if(    mCustomPlaceholderValues != null    ) {

            mCustomPlaceholderValues.remove(key);
            if(    mCustomPlaceholderValues.isEmpty()    ) {

               // An empty map is replaced by null, keeping the rule that the field is either null
               // or non-empty. The readers below handle null.
               mCustomPlaceholderValues = null;
            }

         }

         this.store();
      }
   }

   public abstract ActionErrors applyCustomValueEdit(HttpServletRequest request, EditWebsitePlaceholderViewData viewData) throws InternalServerException;

   /**
    * readers must surround calls to this method with a {@link Sync#getReadLock(Sync.ReadWriteTarget)} call
    */
   public UserColumns getmUserColumns() { return mUserColumns; }

   private DefaultLayoutVersion getDefaultLayoutVersion() {
      return getListContainer().getDefaultLayoutVersion(CustomizationVersion.PRODUCTION);
   }

   protected void setmUserColumns(UserColumns userColums) {
      // Columns are validated against the production default layout and petrified before they are
      // published, so readers never get a modifiable instance.
      userColums.validateDefaultAttributes(getDefaultLayoutVersion());
      userColums.petrify();
      this.mUserColumns = userColums;
   }

   /**
    * readers must surround calls to this method with a {@link Sync#getReadLock(Sync.ReadWriteTarget)} call
    */
   public long getmUserColumnsTimeStamp() { return mUserColumnsTimeStamp; }

   public boolean ismClosedForConversion() {
      return mClosedForConversion;
   }

   public void closeForConversion() {
      try (Sync.Lock lock = Sync.getWriteLock(this)) {
         mClosedForConversion = true;
      }
   }

   public void openAfterConversion(Connection conn) throws SQLException {
      try (Sync.Lock lock = Sync.getWriteLock(this)) {
         mClosedForConversion = false;
         // mTableCreated is transient, so it is taken from the database instead of being assumed.
         mTableCreated = mTableWrapper.checkIsTableCreated(conn);
      }
   }

   public boolean noAccessBecauseOfConversion() {
      return ismClosedForConversion();
   }

   /**
    * readers must surround calls to this method with a {@link Sync#getReadLock(Sync.ReadWriteTarget)} call
    */
   public long getmModificationTimestamp() {
      return mModificationTimestamp;
   }



   /**
    * readers must surround calls to this method with a {@link Sync#getReadLock(Sync.ReadWriteTarget)} call
    */
   public HostedObjectTableWrapper getmTableWrapper() {
      return mTableWrapper;
   }

   /**
    * readers must surround calls to this method with a {@link Sync#getReadLock(Sync.ReadWriteTarget)} call
    */
   public boolean ismTableCreated() {
      return mTableCreated;
   }

   /**
    * readers must surround calls to this method with a {@link Sync#getReadLock(Sync.ReadWriteTarget)} call
    */
   public boolean ismOpenForSubscribers() {
      return mOpenForSubscribers;
   }

   /**
    * readers must surround calls to this method with a {@link Sync#getReadLock(Sync.ReadWriteTarget)} call
    */
   public boolean ismRestrictedToSubscribedUsers() {
      return mRestrictedToSubscribedUsers;
   }

   /**
    * readers must surround calls to this method with a {@link Sync#getReadLock(Sync.ReadWriteTarget)} call
    */
   public boolean ismClosedForMaintenance() {
      return mClosedForMaintenance;
   }

   private void setmClosedForMaintenance(boolean closedForMaintenance) {
      assert( Sync.hasWriteLock(this) );
      this.mClosedForMaintenance = closedForMaintenance;
   }

   public String getmDownloadSecurityToken() {
      return mDownloadSecurityToken;
   }

   public void initDownloadSecurityToken() throws ZXObjectStoreException {
      assert(mSeqNo != null);

      try (Sync.Lock lock = Sync.getWriteLock(this)) {
         final String oldToken = mDownloadSecurityToken;
         // The new token is registered before the old one is unregistered, so a registered token
         // exists at every point. This method requires mSeqNo.
         mDownloadSecurityToken = ExternallyTriggeredAction.registerAction(
            new TriggerableSubscriberDownload(this), null
         );
         if (oldToken != null) {
            ExternallyTriggeredAction.unRegisterAction(oldToken);
         }
      }
   }

   public void createNewDownloadSecurityToken() throws ZXObjectStoreException {

      try( Sync.Lock lock = Sync.getWriteLock( this ) ) {

         // The registered action is moved to a new token. When no action is registered under the
         // current token, nothing changes.
         TriggerableAction oldAction = ExternallyTriggeredAction.getAction( mDownloadSecurityToken );
         if( oldAction != null ) {

            String oldToken = mDownloadSecurityToken;
            mDownloadSecurityToken = ExternallyTriggeredAction.registerAction( oldAction, null );
            ExternallyTriggeredAction.unRegisterAction( oldToken );
            
         }

      }

   }


   /**
    * Whether this list is closed for maintenance. Includes
    * {@link #ismClosedForMaintenance()}, {@link #noAccessBecauseOfConversion()},
    * a disabled owner scope and the global maintenance flag.
    */
   public boolean noAccessBecauseOfMaintenance() {

      try (Sync.Lock readLock = Sync.getReadLock(this)) {
         // mOwner must be set. A copy made by the copy constructor has no owner until one is
         // assigned.
         if (ismClosedForMaintenance() ||
                 noAccessBecauseOfConversion() ||
                 mOwner.isScopeDisabled()) {
            return true;
         }

         final Boolean isGlobalLock = (Boolean) LUIMain.getHubRegistry().get(HUBReg.Key.APPLICATION,HUBReg.Entry.ALL_DATASETS_CLOSED_FOR_MAINTENANCE);
         // A missing registry entry is treated as "not closed".
         return (isGlobalLock != null && isGlobalLock);
      }

   }

   /**
    * Check whether the result of a subscriber statistics run (an aggregate report) is outdated.
    *
    * @param type type of hosted object
    * @param dataModificationTimeStatsReport The aggregate (maximum) modification time for data in the hosted object in milliseconds since "The Epoch"
    * @param lastModificationTimeGeneralReport
    * @param conn A connection to the main database
    * @return Whether the given report is outdated.
    */
   public boolean isSubscriberStatisticsReportResultOutdated(HostedObjectType type, long dataModificationTimeStatsReport, long lastModificationTimeGeneralReport, Connection conn) throws InternalServerException, SQLException {

      try (Sync.Lock readLock = Sync.getReadLock(this)) {

         //not reported as outdated while the list's conversion is pending
         if (ismClosedForConversion()) {
            return false;
         }

         // A known data modification time (not -1) that lies before the general report time means
         // the report is current, and no query is run. For example, data at 500 and report at 800
         // return false.
         if (dataModificationTimeStatsReport > -1 && dataModificationTimeStatsReport < lastModificationTimeGeneralReport) {
            return false;
         }

         //without a table there are no subscribers that could have changed
         if (!ismTableCreated()) {
            return false;
         }

         TableJoinTree joinTree = getmJoinTree();
         // A dataset without lookup table fields has no join tree; its subscribe times are read from its own table
         // (getSubscriberAccessSQL), so that its statistics are refreshed after changes as a list's are
         if (joinTree == null && !(this instanceof ListContainer)) {
            //just a precautionary measure
            return false;
         }
         long lastModificationTime = -1;
         // MAX over no matching rows is NULL, which getLong reads as 0. An empty list therefore
         // never makes a report with a non-negative time outdated.
         try (PreparedStatement stmt = conn.prepareStatement(getSubscriberAccessSQL("MAX(" + getTableAlias() + "." + getSubscribeTimeColumnName() + ")", "(" + getConfirmedSubscribersWhereSQL() + ")"))) {
            ResultSet rset = stmt.executeQuery();
            if(    rset.next()    ) {
               lastModificationTime = rset.getLong(1);
            }
         }

         //the report is outdated if a confirmed subscriber subscribed after the report time
         if(    lastModificationTimeGeneralReport < lastModificationTime    ) {
            return true;
         }

         lastModificationTime = -1;
         // Unsubscribes are looked up by seq no and the given type in the subscribe time
         // statistics, not in the list table.
         try (PreparedStatement stmt = conn.prepareStatement("SELECT MAX(UNSUBSCRIBE_TIME) FROM " + SubscribeTimeStatsTable.name() + " WHERE SEQ_NO = ? AND TYPE = ?")) {
            // The seq no must be a decimal integer, or parseInt throws NumberFormatException.
            stmt.setInt(1, Integer.parseInt(this.getmSeqNo()));
            stmt.setByte(2, type.mCatalogTableRowValue);
            ResultSet rset = stmt.executeQuery();
            if (rset.next()) {
               lastModificationTime = rset.getLong(1);
            }
         }

         //the report is also outdated if any subscriber unsubscribed after the report time
         if(    lastModificationTimeGeneralReport < lastModificationTime    ) {
            return true;
         }

         return false;
      }
   }


   //
   // SQL FRAGMENTS
   //

   /**
    * Get SQL expression matching both confirmed and unconfirmed subscribers.
    * @see #getConfirmedSubscribersWhereSQL()
    * @see #getUnconfirmedSubscribersWhereSQL()
    */
   public String getTotalSubscribersWhereSQL() {
      try (Sync.Lock readLock = Sync.getReadLock(this)) {
         return  "(" + getConfirmedSubscribersWhereSQL() + " or " + getUnconfirmedSubscribersWhereSQL() + ")";
      }
   }

   public long getConfirmedSubscriberCount() throws InternalServerException {
      return getConfirmedSubscriberCount(DummyConnection.GET_INTERNAL_CONNECTION);
   }

   public long getConfirmedSubscriberCount(Connection conn) throws InternalServerException {

      try(
         Sync.Lock         readLock      = Sync.getReadLock(this);
         ConnectionGetter  cgConn        = new ConnectionGetter(conn);
         Statement         stmtGetCount  = cgConn.mConn.createStatement();
         ) {
         // The no-argument variant uses the internal connection, while
         // getUnconfirmedSubscriberCount always opens its own main database connection.
         ResultSet rs = stmtGetCount.executeQuery("select confirmed_count from " + SubscriberCountStatsTable.name() + " where seq_no = " + mSeqNo + " and type = " + (this instanceof ListContainer ? HostedObjectType.LIST_CONTAINER.mCatalogTableRowValue : HostedObjectType.HOSTED_LIST.mCatalogTableRowValue));
         if( rs.next() ) {
            return rs.getLong(1);
         }

         //ok, we have to look into the list table itself...
         return getFilteredSubscriberCount( getConfirmedSubscribersWhereSQL(), cgConn.mConn );
      }
      catch( SQLException see ) {
         throw new InternalServerException("Unable to get confirmed subscriber count", see );
      }
   }

   public void adjustConfirmedSubscriberCount(Connection conn, int delta) throws InternalServerException {

      assert(
         ListContainer.checkIfDatabaseWriteAllowed(this)
      );
      try( Statement stmt = conn.createStatement() ) {
         // delta may be negative. When no count row exists, the update changes nothing and the
         // count is later taken from the table.
         stmt.executeUpdate("update " + SubscriberCountStatsTable.name() + " set confirmed_count = confirmed_count + " + delta + " where seq_no = " + mSeqNo + " and type = " + (this instanceof ListContainer ? HostedObjectType.LIST_CONTAINER.mCatalogTableRowValue : HostedObjectType.HOSTED_LIST.mCatalogTableRowValue));
      }
      catch( SQLException see ) {
         throw new InternalServerException("Unable to adjust confirmed subscriber count", see );
      }
   }

   public long getUnconfirmedSubscriberCount() throws InternalServerException {

      try(
         Sync.Lock         readLock          = Sync.getReadLock(this);
         Connection        mainDBConnection  = LUIMain.getMainDBConnection();
         Statement         stmtGetCount      = mainDBConnection.createStatement();
         ) {
         ResultSet rs = stmtGetCount.executeQuery("select unconfirmed_count from " + SubscriberCountStatsTable.name() + " where seq_no = " + mSeqNo + " and type = " + (this instanceof ListContainer ? HostedObjectType.LIST_CONTAINER.mCatalogTableRowValue : HostedObjectType.HOSTED_LIST.mCatalogTableRowValue));
         if( rs.next() ) {
            return rs.getLong(1);
         }

         //ok, we have to look into the list table itself...
         return getFilteredSubscriberCount( getUnconfirmedSubscribersWhereSQL(), mainDBConnection );
      }
      catch( SQLException see ) {
         throw new InternalServerException("Unable to get unconfirmed subscriber count", see );
      }
   }

   public void adjustUnconfirmedSubscriberCount(Connection conn, int delta) throws SQLException {
      try( Statement stmt = conn.createStatement() ) {
         stmt.executeUpdate("update " + SubscriberCountStatsTable.name() + " set unconfirmed_count = unconfirmed_count + " + delta + " where seq_no = " + mSeqNo + " and type = " + (this instanceof ListContainer ? HostedObjectType.LIST_CONTAINER.mCatalogTableRowValue : HostedObjectType.HOSTED_LIST.mCatalogTableRowValue));
      }
   }

   public void insertSubscriberMultiValues(long subscriberSeqNo, Object[] values, int offset, Connection conn) throws SQLException {
      assert(
         ListContainer.checkIfDatabaseWriteAllowed(this)
      );
      handleSubscriberMultiValues(true, values, offset, subscriberSeqNo, conn);
   }

   public void updateSubscriberMultiValues(long subscriberSeqNo, Object[] values, int offset, Connection conn) throws SQLException {
      assert(
         ListContainer.checkIfDatabaseWriteAllowed(this)
      );
      handleSubscriberMultiValues(false, values, offset, subscriberSeqNo, conn);
   }

   /**
    * Inserts or replaces the selections of all multi value columns of a subscriber.
    * The values of the user columns start at the given offset in the value array.
    */
   private void handleSubscriberMultiValues(boolean insert, Object[] values, int offset, long subscriberSeqNo, Connection conn) throws SQLException {
      assert(
         ListContainer.checkIfDatabaseWriteAllowed(this)
      );
      try {
         // values[i + offset] belongs to column i of all columns. Only entries of multi-value
         // columns are read, and each must be a long[] or null.
         for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
            UserColumnDefinition col = mUserColumns.getFromAll(i);
            if (col.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
               MultiValueSelectionListSource.MappingTable mappingTable = ((MultiValueSelectionListSource) col.getmSelectionListSource()).getmMappingTable();
               long[] selections = (long[]) values[i + offset];
               //non-required columns without selection get the "no selection" marker
               if ((selections == null || selections.length == 0) && col.getmInputType() != UserColumnInputType.REQUIRED) {
                  // A required column with no selection is passed on unchanged, so the mapping
                  // table receives an empty or null selection for it.
                  selections = new long[] { -1 };
               }
               if (insert) {
                  mappingTable.insertSelectionsOfSubscriber(subscriberSeqNo, selections, conn);
               } else {
                  mappingTable.replaceSelectionsOfSubscriber(subscriberSeqNo, selections, conn);
               }
            }
         }
      } catch (RuntimeException | Error | SQLException e) {
         // The error is logged and rethrown unchanged, so callers still see the original exception
         // type.
         LUIMain.sLogger.log(this, "Unexpected error during handling of subscriber multi values: " + e.getMessage());
         throw e;
      }
   }

   protected void deleteMultiValueMappingsForSubscriber(long subscriberSeqNo, Connection conn) throws SQLException {
      assert(
         ListContainer.checkIfDatabaseWriteAllowed(this)
      );
      for (int i = 0; i < mUserColumns.sizeOfMulti(); i++) {
         ((MultiValueSelectionListSource) mUserColumns.getFromMulti(i).getmSelectionListSource()).getmMappingTable().deleteSelectionsOfSubscriber(subscriberSeqNo, conn);
      }
   }

   public void transferDatabase(String charsetName, Connection srcConn, Connection destConn, SystemDatabasePlugin destPlugin) throws SQLException, InternalServerException {
      try (Sync.Lock writeLock = Sync.getWriteLock(this)) {
         transferDatabase(charsetName, srcConn, destConn, destPlugin, null);
      }
   }

   protected void transferDatabase(String charsetName, Connection srcConn, Connection destConn, SystemDatabasePlugin destPlugin, DatabaseTable.TableRowFilter filter) throws SQLException, InternalServerException {

      assert Sync.hasWriteLock(this);

      DatabaseTable table = mTableWrapper.getmDatabaseTable();
      ZIndexDefinition[] indexDefinitions = mTableWrapper.getIndexDefinitions();
      // The destination table is prepared first. Its indexes are created only after the rows have
      // been copied.
      new DatabaseTableWithIndexes(table.getTableDefinition(), indexDefinitions).checkIfTableExistsAndInitIfNecessary(destConn, destPlugin, false, true);

      SystemStatusMonitorImpl monitor = LUIMain.getSystemDatabaseMonitor();
      monitor.setAndLogCurrentActivityStep("Transferring hosted base table " + table.getName() + " to new database...");
      // The main table is copied with the charset-aware string getter and setter, while the
      // mapping tables below use the plain ones.
      table.transferTableData(srcConn, destConn, new StringFromResultSetGetterCharsetSafe(charsetName), new StringInStatementSetterCharsetSafe(charsetName, true), destPlugin, filter);
      destPlugin.createIndexes(table.getName(), indexDefinitions, destConn, LUIMain.sLogger);

      //transfer mapping tables
      for (int i = 0; i < mUserColumns.sizeOfMulti(); i++) {
         MultiValueSelectionListSource.MappingTable mappingTable = ((MultiValueSelectionListSource) mUserColumns.getFromMulti(i).getmSelectionListSource()).getmMappingTable();
         mappingTable.checkIfTableExistsAndInitIfNecessary(destConn, destPlugin, false, true);
         monitor.setAndLogCurrentActivityStep("Transferring hosted mapping table " + mappingTable.getName() + " to new database...");
         mappingTable.transferTableData(srcConn, destConn, new StringFromResultSetGetter(), new StringInStatementSetter(), destPlugin, null);
         ZTableWithIndexes tableDefinition = (ZTableWithIndexes) mappingTable.getTableDefinition();
         destPlugin.createIndexes(tableDefinition.mName, tableDefinition.mIndexes, destConn, LUIMain.sLogger);
      }
   }

   public void restoreFromBackup(File backupDir, String charsetName, BackupRestorer.ZVersionNumber version, Connection conn) throws IOException, SQLException, BatchProcessor.WorkerException, ExceptionAwareIterator.IteratorException, InternalServerException {
      try (Sync.Lock writeLock = Sync.getWriteLock(this)) {
         restoreFromBackup(backupDir, charsetName, null, version, conn);
      }
   }

   protected void restoreFromBackup(File backupDir, String charsetName, CSVFileRowDataTransformer transformer, BackupRestorer.ZVersionNumber version, Connection conn) throws IOException, SQLException, BatchProcessor.WorkerException, ExceptionAwareIterator.IteratorException, InternalServerException {

      assert Sync.hasWriteLock(this);

      LUIMain.getSystemDatabaseMonitor().setAndLogCurrentActivityStep("Restoring tables of " + getClass().getSimpleName() + " '" + getmName() + "'");

      StringInStatementSetterCharsetSafe setter = new StringInStatementSetterCharsetSafe(charsetName, true);
      DatabaseTableWithIndexes mainTable = new DatabaseTableWithIndexes(mTableWrapper.getmDatabaseTable().getTableDefinition(), mTableWrapper.getIndexDefinitions());
      String backupName = mainTable.getName();
      // The main table is replaced, not merged, before the backup rows are loaded.
      mainTable.initOrReplaceTable(conn, true);
      mainTable.restoreFromBackup(backupDir, backupName, charsetName, conn, setter, transformer, version);

      //restore mapping tables from the same backup
      for (int i = 0; i < mUserColumns.sizeOfMulti(); i++) {
         MultiValueSelectionListSource.MappingTable mappingTable = ((MultiValueSelectionListSource) mUserColumns.getFromMulti(i).getmSelectionListSource()).getmMappingTable();
         // An existing mapping table is dropped and recreated empty before its rows are read from
         // the same backup as the main table.
         if (mappingTable.existsTable(conn)) {
            LUIMain.getMainDBPlugin().dropTable(mappingTable, conn);
         }
         mappingTable.checkIfTableExistsAndInitIfNecessary(conn, true);
         mappingTable.restoreFromBackup(backupDir, backupName, charsetName, conn, setter, null, version);
      }
   }

   /**
    * Writes the main table (up to the given subscriber sequence number) and all
    * mapping tables to the backup.
    *
    * @return the result of the backup writer and its query duration, or
    *         {@code null} if the main table does not exist
    */
   public Pair<Integer, Long> writeToBackup(File backupDir, long maxSubscriberSeqNo, String charsetName, LUIBackupSlave.ConnectionBookkeeper bookkeeper, BackupMaster.BackupType backupType, TreeSet<String> names, TreeSet<Integer> ids) throws IOException, InternalServerException, SQLException {

      try (Sync.Lock readLock = Sync.getReadLock(this)) {

         // Slot 0 holds the main table, and slots 1..n hold the mapping tables in getFromMulti
         // order.
         TableBackupWriter.ZTableInfo[] tableInfos = new TableBackupWriter.ZTableInfo[1 + mUserColumns.sizeOfMulti()];
         TableBackupWriter writer = null;
         PreparedStatement stmt = null;
         try {
            Iterator<?> connIter = bookkeeper.getMainDBConnectionList();
            Connection conn = (Connection) connIter.next();
            boolean extraConnectionRequired = LUIMain.getMainDBPlugin().isExtraConnectionRequiredForStreamingAccess();

            // Only rows with a seq no up to maxSubscriberSeqNo are written, so subscribers added
            // while the backup runs are left out. Mapping tables are written in full.
            stmt = conn.prepareStatement(getmTableWrapper().getmDatabaseTable().getTableDefinition().getSelectSQL() + " where " + getSeqNoColumnName() + "<=?");
            stmt.setLong(1, maxSubscriberSeqNo);
            tableInfos[0] = new TableBackupWriter.ZTableInfo(getmTableWrapper().getmDatabaseTable(), charsetName, stmt);

            for (int i = 0; i < mUserColumns.sizeOfMulti(); i++) {
               //streaming access may require a separate connection per open statement
               if (extraConnectionRequired) {
                  // Connections come from the bookkeeper's list first. Once the list is used up,
                  // connIter becomes null and every further statement gets a new connection from
                  // the bookkeeper.
                  if (connIter != null && connIter.hasNext()) {
                     conn = (Connection) connIter.next();
                  } else {
                     connIter = null;
                     conn = bookkeeper.getMainDBConnection(true);
                  }
               }
               MultiValueSelectionListSource.MappingTable mappingTable = ((MultiValueSelectionListSource) mUserColumns.getFromMulti(i).getmSelectionListSource()).getmMappingTable();
               stmt = conn.prepareStatement(mappingTable.getTableDefinition().getSelectSQL());
               tableInfos[i + 1] = new TableBackupWriter.ZTableInfo(mappingTable, charsetName, stmt);
            }

            try {
               writer = new TableBackupWriter(backupDir, this, tableInfos, new StringFromResultSetGetterCharsetSafe(charsetName), backupType, names, ids);
               int result = writer.writeToBackup();
               return new Pair<>(result, writer.getQueryDuration());
            } catch (SQLException e) {
               //a missing main table means there is nothing to back up
               try (Connection mainDBConnection = bookkeeper.getMainDBConnection(false)) {
                  // The SQLException is rethrown if the main table exists. Otherwise there is
                  // nothing to back up: the partial ZIP file is deleted and null is returned,
                  // which callers must handle.
                  if (DBUtil.checkTableExists(getmTableWrapper().getmDatabaseTable().getName(), mainDBConnection)) {
                     throw e;
                  }
                  File zipFile = new File(backupDir.getAbsolutePath() + File.separator + mTableWrapper.getmDatabaseTable().getName() + ".zip");
                  if (zipFile.exists() && !zipFile.delete()) {
                     throw new IOException("Could not delete ZIP-file " + zipFile + " during backup");
                  }
                  return null;
               }
            }
         } finally {
            // Without a writer, the statements are closed here. stmt is closed separately because
            // its ZTableInfo may not have been created. Closing an already closed JDBC statement
            // has no effect. Once a writer exists, closeBackup takes over.
            if (writer == null) {
               if (stmt != null) {
                  try {
                     stmt.close();
                  } catch (Exception e) {
                     // ignore
                  }
               }
               for (TableBackupWriter.ZTableInfo tableInfo : tableInfos) {
                  if (tableInfo != null) {
                     try {
                        tableInfo.mStmt.close();
                     } catch (Exception e) {
                        // ignore
                     }
                  }
               }
            } else {
               try {
                  writer.closeBackup();
               } catch (Exception e) {
                  // ignore
               }
            }
         }
      }
   }

   public int getUserColumnCount() {
      return mUserColumns.sizeOfAll();
   }

   public boolean isSubscribed(long subscriberSeqNo, Connection conn) throws SQLException {
      return subscriberRowExists(subscriberSeqNo, conn);
   }

   public boolean subscriberRowExists(long subscriberSeqNo, Connection conn) throws SQLException {

      try (Sync.Lock readLock = Sync.getReadLock(this)) {

         // The seq no -1 is never looked up and always reports "not subscribed", as does any seq
         // no while no table exists.
         if (!mTableCreated || subscriberSeqNo == -1) {
            return false;
         }

         try (
            ConnectionGetter cgConn = new ConnectionGetter(conn);
            PreparedStatement stmt = cgConn.mConn.prepareStatement("select " + getSeqNoColumnName() + " from " + mTableWrapper.getmDatabaseTable().getName() + " where " + getSeqNoColumnName() + "=?");
            ) {
            stmt.setLong(1, subscriberSeqNo);
            return stmt.executeQuery().next();
         }
      }
   }

   /**
    * Get SQL expression to detect confirmed subscribers in the containing
    * list with table alias {@code list}. The expression is used only for
    * performance optimizations and statistics, that is, it does <b>not</b>
    * need to return the {@code true} value for <b>all</b> of the confirmed
    * subscribers, but it must <b>not</b> return {@code true} for unconfirmed
    * ones.
    */
   public abstract String getConfirmedSubscribersWhereSQL();

   /**
    * Get SQL expression to detect <b>all</b> unconfirmed subscribers in the
    * containing list with table alias {@code list}. The expression is used
    * only for performance optimizations and statistics, that is, it does
    * <b>not</b> <b>need</b> to return the {@code true} value for <b>all</b>
    * of the unconfirmed subscribers, but it must <b>not</b> return {@code true}
    * for confirmed ones.
    */
   public abstract String getUnconfirmedSubscribersWhereSQL();

   public abstract String getUploadIDColumnName();

   public abstract String getSubscribeTimeColumnName();

   public abstract String getSystemMergeFieldColumnNameWithTableAlias( SendableHostedRecipient.SystemMergeField forSystemMergeField );

   public abstract String getTableAlias();

   public abstract boolean isCompletelyDefined();

   protected abstract void initJoinTree() throws InternalServerException;

   public abstract String getSeqNoColumnName();

   public abstract int getColumnIndex( ColumnDescriptionType of );

   public abstract int getColumnIndexInTable( ColumnDescriptionType of );

   public abstract int getColumnIndexInResultSet( ColumnDescriptionType of );

   /**
    * Get the next upload ID to be used for a newly inserted subscriber record.
    *
    * @return 0 if no subscribers are in the table and the value that is one greater than the maximum subscriber upload ID.
    */
   public int determineUploadID(Connection conn) throws SQLException {
      try (Sync.Lock readLock = Sync.getReadLock(this)) {
         if(    ismTableCreated()    ) {
            try (ConnectionGetter conn2 = new ConnectionGetter(conn); Statement stmtGetMax = conn2.mConn.createStatement()) {
               ResultSet rset = stmtGetMax.executeQuery("select max(" + getUploadIDColumnName() + ") from " + mTableWrapper.getmDatabaseTable().getName());
               rset.next();
               int max = rset.getInt(1);
               // As with the maximum seq no, NULL means no rows. An empty or missing table gives
               // upload ID 0; a maximum of 41 gives 42.
               if(    rset.wasNull()    ) {
                  return 0;
               }
               return max + 1;
            }

         }
         return 0;
      }
   }

   public abstract void convertObjectNewUserColumns(UserColumns newColumns) throws InternalServerException;

   /**
    * Deletes the subscribe time statistics of the given hosted object in batches.
    */
   public static void cleanupSubscribeTimeStats(final int hostedObjectSeqNo,
                                                final HostedObjectType type) {
      // determine the desired batch size
      try (Connection conn = LUIMain.getMainDBConnection()) {
         long nrow;
         try (PreparedStatement stmt = conn.prepareStatement("select count(*) from "
               + SubscribeTimeStatsTable.name() + " where seq_no=? and type=?")) {
            stmt.setInt(1, hostedObjectSeqNo);
            stmt.setByte(2, type.mCatalogTableRowValue);
            ResultSet stmtRs = stmt.executeQuery();
            nrow = -1;
            if (stmtRs.next()) {
               nrow = stmtRs.getLong(1);
            }
         }
         // nrow stays -1 when the count query returns no row. Returning here also keeps id from
         // becoming 0, with which every row would be taken as a split.
         if (nrow <= 0) {
            return; // No rows...
         }

         long numberOfBatches;
         // Up to 1000 rows form a single batch. Above that, a batch holds roughly 1000 rows, but
         // there are never more than 1000 batches: 2,000,000 rows give 1000 batches of 2000 rows
         // each.
         if (nrow > 1000) {
            numberOfBatches = nrow / 1000;
            if (numberOfBatches > 1000) {
               numberOfBatches = 1000;
            }
         } else {
            numberOfBatches = 1;
         }

         // Each batch covers about nrow / numberOfBatches rows. For nrow = 5999 that gives 5
         // batches of id = 1199 rows, split at rows 1199, 2398, 3597, 4796 and 5995. The remaining
         // 4 rows are removed by the final delete below. For nrow = 500 there is one batch, split
         // at the last row.
         final long id = nrow / numberOfBatches;

         final Vector<Long> splits = new Vector<Long>((int) numberOfBatches);
         // find unsubscribe times to split at, sorted ascending by the query.
         try (PreparedStatement stmt = conn.prepareStatement("select unsubscribe_time from "
               + SubscribeTimeStatsTable.name() + " where seq_no=? and type=? order by unsubscribe_time")) {
            stmt.setInt(1, hostedObjectSeqNo);
            stmt.setByte(2, type.mCatalogTableRowValue);
            ResultSet stmtRs = stmt.executeQuery();
            long row = 0;
            while (stmtRs.next()) {
               row++;
               if (row >= id) {
                  row = 0;
                  long idSplit = stmtRs.getLong(1);
                  splits.add(idSplit);
               }
            }
         }

         try (PreparedStatement stmt = conn.prepareStatement("delete from "
               + SubscribeTimeStatsTable.name() + " where seq_no=? and type=? and unsubscribe_time<=?")) {
            // Each split deletes every row whose unsubscribe time is up to that value and commits
            // it separately, so the rows go in many small transactions instead of one. Rows that
            // share a split time all fall into the same batch, so a batch may remove more than id
            // rows.
            for (Long splitTo : splits) {
               stmt.setInt(1, hostedObjectSeqNo);
               stmt.setByte(2, type.mCatalogTableRowValue);
               stmt.setLong(3, splitTo);
               stmt.executeUpdate();
               conn.commit();
            }

            // delete remainder (always, instead of relying on nrow > id).
            stmt.setInt(1, hostedObjectSeqNo);
            stmt.setByte(2, type.mCatalogTableRowValue);
            stmt.setLong(3, Long.MAX_VALUE);
            stmt.executeUpdate();
         }

         conn.commit();
      } catch (SQLException se) {
         // SQL failures are only logged and notified, never thrown. Batches already committed stay
         // deleted.
         LUIMain.sLogger.logAndNotify("Error deleting from subscribe time table, for " + hostedObjectSeqNo + " (" + type + "): " + Util.getStackTrace(se));
      }
   }


   /**
    * Restore the mapping tables used for multi value selection lists
    * from the given ZIP file after a scope import.
    */
   public void restoreMultiValueMappingTablesAfterScopeImport(ZipFile zipFile, Connection conn) throws InternalServerException {
      try {

         try(
               Sync.Lock writeLock = Sync.getWriteLock(this)
         ) {

            // The columns are changed on a clone, which is petrified and then published. Readers
            // holding the old reference keep an unchanged, petrified object.
            UserColumns allUserColumns = (UserColumns)mUserColumns.clone();

            for (int i = 0, size = allUserColumns.sizeOfAll(); i < size; i++) {
               SelectionListSource selListSource = allUserColumns.getFromAll(i).getmSelectionListSource();
               if (selListSource != null && selListSource instanceof MultiValueSelectionListSource) {
                  MultiValueSelectionListSource.MappingTable mappingTable = ((MultiValueSelectionListSource) selListSource).getmMappingTable();
                  if (mappingTable != null) {
                     String fileName = mappingTable.getName() + ".txt";
                     // Mapping tables without an entry in the ZIP file are left untouched. An
                     // existing entry replaces the table's content completely.
                     if (zipFile.getEntry(fileName) != null) {
                        mappingTable.initOrReplaceTable(conn, true);
                        // Entries are read as ISO8859_1 with the current backup version.
                        mappingTable.restoreFromZipFile(zipFile, fileName, "ISO8859_1", conn, new StringInStatementSetter(), null, DatabaseTable.CURRENT_BACKUP_VERSION);
                     }
                  }
               }
            }
            allUserColumns.petrify();
            this.mUserColumns = allUserColumns;
         }

      } catch (SQLException | ExceptionAwareIterator.IteratorException | IOException | BatchProcessor.WorkerException e) {
         throw new InternalServerException("Unable to adjust selection list sources", e);
      }
   }

   /**
    * When deleting the object, user defaults that are special to the object must be removed as well.
    *
    */
   public void deleteUserPreferencesForSubscriberStatistics() throws InternalServerException{

      PreferencesUser.Key prefKey = this instanceof ListContainer
         ? PreferencesUser.Key.REPORT__SETTINGS__DATASET_STATS
         : PreferencesUser.Key.REPORT__SETTINGS__LIST_STATS
         ;

      final CacheScope scope = this.mOwner;
      // For a group scope, the entry is removed for every member of the group. For a user scope,
      // mRef is taken as the user's seq no.
      if(    scope.isGroupScope()    ) {

         Vector<UserAccount> usersHavingEntryInGroup = null;
         try {
            usersHavingEntryInGroup = LUIMain.getAccountValidator().getAccountsInGroup(scope);
         } catch (ZXObjectStoreException | ZXRemoteException e) {
            throw new InternalServerException("Could not get members in group '"+scope.getmGroup()+"'",e);
         }

         for(    UserAccount usersHavingEntryInGroupItem : usersHavingEntryInGroup    )     {

            PreferencesUser userPrefs = PreferencesUser.getPreferences(usersHavingEntryInGroupItem.getmSeqNo());
            userPrefs.deleteEntry( prefKey, PreferencesUser.Entry.make(this.getmSeqNo()));

            SubscriberDemographicsReportAction.deletePreferencesForHostedObject(userPrefs,this);
         }

      } else {

         //user scope
         PreferencesUser userPrefs = PreferencesUser.getPreferences(scope.getmRef().intValue());
         userPrefs.deleteEntry( prefKey, PreferencesUser.Entry.make(this.getmSeqNo()));

         SubscriberDemographicsReportAction.deletePreferencesForHostedObject(userPrefs,this);
      }

   }

   /**
    * Assembles a target group for this hosted object with the default
    * standard send options.
    */
   public abstract TargetGroupWithParameters prepareSimpleSendTargetGroup() throws InternalServerException;

   public void prepareForCreateMailJob(final HttpSession session,
                                       SubscribersFilterConditionGroup optionalSegment,
                                       final long optionalSegmentSeqNo,
                                       final SubscribersFilterConditionGroup optionalCustomSearchCondition) throws InternalServerException, InvalidUsageException, SubscriberListSegment.SegmentNoLongerAvailableException {

      try( final Sync.Lock readLock = Sync.getReadLock(this) ) {

         TargetGroupWithParameters targetGroup = prepareSimpleSendTargetGroup();
         SimpleHostedRecipientsSource source = (SimpleHostedRecipientsSource) targetGroup.getSource();

         if( optionalSegment == null ) {
            // A missing segment becomes an empty AND group, so its description can still be built
            // below.
            optionalSegment = new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND);
         }

         //apply the chosen segment to the recipients source
         if(    !optionalSegment.isEmpty()    ) {
            // A non-empty segment requires this object to be a HostedListBase.
            source.setSelectedSegment(optionalSegmentSeqNo, (HostedListBase)this);
         }

         //accept the custom filter condition, however as an unrelated condition!
         if(    optionalCustomSearchCondition != null    &&    !optionalCustomSearchCondition.isEmpty()    ) {
            source.setCustomSearchCondition(optionalCustomSearchCondition,false);
         }


         //clear original description, replace with something meaningful
         String prefix = this instanceof HostedListBase ? "hosted.msg.createdFromSubscribersLeafThroughList" : "hosted.msg.createdFromMembersLeafThroughList";
         ResourceBundle resBundle = LUIMain.getBundle(session);
         targetGroup.getmGeneralInfo().setmName(resBundle.getString(prefix));

         final String segmentDescription = optionalSegment.getDescription(resBundle, (CacheScope) LUIMain.getFromSessionSafely(session,User.SESSION_KEY), SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS, SubscribersFilterConditionGroup.DescriptionType.PLAIN, this, "", false);
         final String customSearchConditionDescription =
            optionalCustomSearchCondition==null
               ?    ""
               :    optionalCustomSearchCondition.getDescription(resBundle, (CacheScope) LUIMain.getFromSessionSafely(session,User.SESSION_KEY), SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS, SubscribersFilterConditionGroup.DescriptionType.PLAIN, this, "", false);

         if(  optionalCustomSearchCondition==null    ||    optionalCustomSearchCondition.isEmpty()    ){
            //apply description of optional segment
            targetGroup.getmGeneralInfo().setmDescription( segmentDescription );
         } else {
            // With both parts set, the description becomes "(segment) and (custom)", for example
            // "(A) and (B)". With an empty segment description, only the custom one is used.
            final String desc = segmentDescription.isEmpty() ? customSearchConditionDescription : Util.makeWhitespaceViewable("("+segmentDescription+") and ("+customSearchConditionDescription+")");
            //apply combined description of segment and custom condition
            targetGroup.getmGeneralInfo().setmDescription( desc );
         }

         //done, register into session and send next
         session.setAttribute(CreateNewJobViewData.RECIPIENTS_TARGET_GROUP_SESSION_KEY, targetGroup);
      }
   }




   public static class HostedObjectIsBeingBackedUpException extends Exception {
      public HostedObjectIsBeingBackedUpException(String messageKey) {
         super(messageKey);
      }
      /**
       * The message is a resource key, not display text.
       */
      public String getMessageKey() { return super.getMessage(); }
   }

   public abstract static class CustomizationInfoProviderForValidation implements
         CustomizationInfoProvider {
      private final HostedObjectBase mHostedObjectBase;

      public CustomizationInfoProviderForValidation(final HostedObjectBase hostedObjectBase) {
         mHostedObjectBase = hostedObjectBase;
      }

      @Override
      public String getHostedObjectName() {
         return mHostedObjectBase.getmName();
      }

      @Override
      public String getHostedObjectDescription() {
         return mHostedObjectBase.getmPublicDescription();
      }

      @Override
      public CustomizationId getCustomizationId() {
         // unused for validation.
         return null;
      }

      @Override
      public String getCustomListSysPasswordColumnName() {
         // unused for validation.
         return null;
      }
   }
}
