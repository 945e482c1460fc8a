package com.mitevik.lui.hosted.model.it030;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.PublicWebsiteSettingsViewDataBase;
import com.mitevik.lui.dataConversion.ToV31Converter;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.form.ListContainerForm;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedListCache;
import com.mitevik.lui.hosted.model.HostedObjectChangeType;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.WAAccessManager;
import com.mitevik.lui.hosted.model.ZXConflictingListFoundException;
import com.mitevik.lui.hosted.model.ZXRenameOfRevertableHLLRequiresConfirmationException;
import com.mitevik.lui.hosted.model.ZXUnableToRenameWhileSubscribersExistException;
import com.mitevik.lui.hosted.model.it019.ListContainerNodeContent;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.PreferencesUser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ListContainer extends HostedObjectBase implements CacheBase.CachedEntry,
    CustomizableObjectWithProfileFields
{
  private volatile String mAdministrationMailFromAddress;
  private volatile String mAdministrationMailFromName;
    
    private transient volatile HostedListCache              mHostedListCache;
    
    private transient volatile PageBlockContentResolverBase mProductionPageBlockContentResolver;
    private transient volatile PageBlockContentResolverBase mDraftPageBlockContentResolver;
    
    private volatile TreeViewTree                           mTree;
    
    private volatile Locale mMemberAreaLocale;

    private volatile MemberAreaLayoutCustomization mMemberAreaCustomization;
    @Deprecated private String[]                           mSubscriberPagesTemplate;
    private ZCustomizableControlDisplayDetails              mSubscribePasswordControlDisplayDetails;
    private ZCustomizableControlDisplayDetails              mPasswordConfirmationControlDisplayDetails;
    private volatile boolean                                mPasswordDefinedBySystem;
    private volatile boolean                                mQuickLoginAllowed;
    
    private volatile MembershipAreaMode                     mMembershipAreaMode;

    private transient Object                                mDeploySync = new Object();

    private transient volatile DatabaseWriteLock            mDatabaseWriteLock = new DatabaseWriteLock();

  /**
   * Immutable holder for one pending double opt-in confirmation.
   */
  public static class ZConfirmationInfo
  {
    public final String mConfirmationID;
    public final long mSubscriberSeqNo;
    public final String mEMailAddress;

    public final String mForwardToFriendConversionData;
    public final String mUserValuesOfExternalProfileFieldChange;
    
    public ZConfirmationInfo(String pConfirmationID,
                             long pSubscriberSeqNo,
                             String pEMailAddress,
                             String pForwardToFriendConversionData,
                             String pUserValuesOfExternalProfileFieldChange )
    {
      mConfirmationID = pConfirmationID;
      mSubscriberSeqNo = pSubscriberSeqNo;
      mEMailAddress = pEMailAddress;
      mForwardToFriendConversionData = pForwardToFriendConversionData;
      mUserValuesOfExternalProfileFieldChange = pUserValuesOfExternalProfileFieldChange;      
    }
  }

    private static class DatabaseWriteLock
        implements Sync.ReadWriteTarget
    {
      private final ReentrantReadWriteLock mWriteLock = new ReentrantReadWriteLock();

      /**
       * This target does no deadlock detection.
       */
      public void detectPossibleDeadlock(Sync.LockedObjectList pList, boolean pFlag)
      {
      }

      public ReentrantReadWriteLock getAccessLock()
      {
        return mWriteLock;
      }
    }
  
    public static class HostedListNameAlreadyExistsInThisContainerException
        extends Exception
    {
    }

    public static class RequiredListForSingleListModeNotFoundException
        extends Exception
    {
    }

    @Deprecated private volatile boolean mSingleListMode;
    @Deprecated private volatile String mPasswordControlDefaultAttributes;
    @Deprecated private volatile String mPasswordControlLabel;
    @Deprecated private volatile String mPasswordConfirmationControlLabel;
    
    public ActionErrors applyPublicWebsiteSettingsAndStore(HttpServletRequest pRequest,
                                                           PublicWebsiteSettingsViewDataBase pProjectForm)
        throws InternalServerException
    {
        HttpSession session = pRequest.getSession();
        
      User lUser = (User) session.getAttribute(User.SESSION_KEY);

      ActionErrors result = null;
      
      // Stays null unless the user may link interfaces; a null value skips the cache update after
      // the lock.
      Boolean lMakeThisInterfaceLinked = null;

      try (Sync.Lock l = Sync.getWriteLock(this))
      {
        mPublicDescription = pProjectForm.getPublicDescription();
        mOpenForSubscribers = pProjectForm.isOpenForSubscribers();
        mRestrictedToSubscribedUsers = pProjectForm.isRestrictedToSubscribedUsers();
        mClosedForMaintenance = pProjectForm.isClosedForMaintenance();
        // Only SINGLE mode passes the settings on to the inner list; LEGACY_SINGLE does not. A
        // missing inner list is treated as a server error.
        if (mMembershipAreaMode == MembershipAreaMode.SINGLE)
        {
          try
          {
            getListForSingleListMode().applyPublicWebsiteSettingsAndStore(pProjectForm, this, lUser);
          }
          catch (RequiredListForSingleListModeNotFoundException e)
          {
            throw new InternalServerException("Inner list not found", e);
          }
        }
        
        mAdministrationMailFromAddress = pProjectForm.getAdministrationMailFromAddress();
        mAdministrationMailFromName = pProjectForm.getAdministrationMailFromName();

        Locale lNewLocale =
            pProjectForm.getMemberAreaLocale();

        PreferencesUser lPrefs = PreferencesUser.getFromSession(session);
        
        if (lNewLocale != mMemberAreaLocale)
        {
          // The default locale is kept as null, and its preferences entry is removed rather than
          // stored.
          if (lNewLocale == HostedUtil.sDefaultLocale)
          {
            mMemberAreaLocale = null;
            lPrefs.deleteDefaultEntry(PreferencesUser.Key.HOSTED__SUBSCRIBER_LANGUAGE);
          }
          else
          {
            mMemberAreaLocale = lNewLocale;
            lPrefs.putDefaultEntry(PreferencesUser.Key.HOSTED__SUBSCRIBER_LANGUAGE, lNewLocale);
          }
          
          // Pre-populated lookup table entries depend on the locale, so they are refreshed for
          // every column whenever the locale changes.
          UserColumns columns = getmUserColumns();
          int lImax = columns.sizeOfAll();
          for (int i = 0; i < lImax; i++)
          {
            columns.getFromAll(i).refreshPrePopulatedLookupTableEntries(lNewLocale,
                lUser);
          }
        }

        boolean lJoinPasswordInputChanged = false;
        boolean lQuickLoginAllowanceChanged = false;
        if (pProjectForm.isPasswordDefinedBySystem() != mPasswordDefinedBySystem)
        {
          lJoinPasswordInputChanged = true;
          mPasswordDefinedBySystem = pProjectForm.isPasswordDefinedBySystem();
        }
        if (pProjectForm.isQuickLoginAllowed() != mQuickLoginAllowed)
        {
          lQuickLoginAllowanceChanged = true;
          mQuickLoginAllowed = pProjectForm.isQuickLoginAllowed();
        }
        
        // Both the new and the old default layout version are read here and passed to every
        // prepare call below.
        DefaultLayoutVersion lNewDefaultLayout = getDefaultLayoutVersion(true);
        DefaultLayoutVersion lOldDefaultLayout = getDefaultLayoutVersion(false);
        
        if (lJoinPasswordInputChanged || lQuickLoginAllowanceChanged)
        {
          Vector<HostedObjectChangeType> lChangeTypes = new Vector<>();
          if (lJoinPasswordInputChanged)
          {
            lChangeTypes.add(HostedObjectChangeType.JOIN_PASSWORD_COMPULSORY_INPUT_CHANGED);
          }
          if (lQuickLoginAllowanceChanged)
          {
            lChangeTypes.add(HostedObjectChangeType.QUICK_LOGIN_ALLOWANCE_CHANGED);
          }

          int lContainerChanges = 0;
          int lTemplateChanges = 0;
          if (mMemberAreaCustomization != null)
          {
            lContainerChanges =
                mMemberAreaCustomization.preparePagesToAdaptStructureChanges(lChangeTypes, lNewDefaultLayout, lOldDefaultLayout);
            lTemplateChanges = mMemberAreaCustomization.prepareTemplatesToAdaptStructureChanges(lChangeTypes);
            // requires re-check of all required input fields, which is a subset of the user input
            mMemberAreaCustomization.setErrorGroupIsDirtyToUnknown(
                SubscriberInputErrorGroup.EDIT_SUBSCRIBER_PROFILE_VALUES);
          }

          // lImax totals the pages prepared in the container and in every list. lContainerChanges
          // is reused as the per-list count, and only lists with at least one prepared page are
          // stored.
          int lImax = lContainerChanges;
          Iterator it = getHostedLists();
          while (it.hasNext())
          {
            HostedListBase lList = (HostedListBase) it.next();

            HostedListLayoutCustomization lListCustomization = lList.getmListPagesLayout();
            if (lListCustomization != null)
            {
              lContainerChanges = lListCustomization.preparePagesToAdaptStructureChanges(lChangeTypes, lNewDefaultLayout, lOldDefaultLayout);
              if (lContainerChanges > 0)
              {
                lImax += lContainerChanges;
                lList.store(lUser, getSeqNo(), mUserColumns);
              }
            }
          }

          if (lImax > 0 || lTemplateChanges > 0)
          {
            if (lImax > 0)
            {
              LUIMain.sLogger.logSessionActivity(session, this,
                  "List container changed, prepared " + lImax + " member area and/or list page layouts to adapt to changes");
            }
            if (lTemplateChanges > 0)
            {
              LUIMain.sLogger.logSessionActivity(session, this,
                  "List container changed, prepared " + lTemplateChanges + " templates to adapt to changes");
            }
          }
        }

        // Both resolvers are reset before storing, so page-block content built from the old
        // settings is not reused.
        if (mDraftPageBlockContentResolver != null)
        {
          mDraftPageBlockContentResolver.resetContent();
        }
        if (mProductionPageBlockContentResolver != null)
        {
          mProductionPageBlockContentResolver.resetContent();
        }
        store(lUser);
        
        // The container is stored a second time here, after the link state has been prepared and
        // set.
        if (isInterfaceLinkPossible(lUser))
        {
          lMakeThisInterfaceLinked = pProjectForm.isLinkedToWA();
          prepareForNewLinkedToWAState(lMakeThisInterfaceLinked);
          setLinkedToWA(lMakeThisInterfaceLinked);
          store(lUser);
        }
      }
      
      // This runs after the write lock has been released, and only when the user was allowed to
      // change the link state. The local state has already been stored, so LISTSERV failures are
      // only logged and notified, while store failures abort.
      if (lMakeThisInterfaceLinked != null)
      {
        try
        {
          ListContainerCache.setContainerLinkedToWa(this, lMakeThisInterfaceLinked, false);
          LUIMain.sLogger.logSessionActivity(session, this,
              "Container linked to WA interface: " + lMakeThisInterfaceLinked);
        }
        catch (ZXObjectStoreException e)
        {
          throw new InternalServerException("Unable to change linked to WA state", e);
        }
        catch (ListservConnection.ListservIOException | ListservConnection.ListservPasswordException e2)
        {
          LUIMain.sLogger.logAndNotify(this,
              "Could not store WA link setting because LISTSERV could not be contacted:\r\n" + Util.getStackTrace(e2),
              (ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
        }
        catch (ListservConnection.MissingPostmasterPrivilegeException e2)
        {
          LUIMain.sLogger.logAndNotify(this,
              "Could not store WA link setting because POSTMASTER privilege was missing:\r\n" + Util.getStackTrace(e2),
              (ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
        }
      }
      
      // Never assigned, so null is returned on every path that does not throw.
      return result;
    }


    private boolean isInterfaceLinkPossible(User pUser)
    {
      return pUser.hasUserRight(UserRightType.ADMIN_WA_INTERFACE_LINKS) &&
          WAAccessManager.isInterfaceLinkDefined(pUser);
    }
    
    public void beanToModel(HostedObjectBaseForm pForm,
		User pUser,
		final boolean convertTable)
        throws com.mitevik.lib.struts.ActionFormModelBase.ModelExternallyModifiedException,
            HostedObjectBase.HostedObjectIsBeingBackedUpException,
            InternalServerException,
            HostedUtil.ZXHostedObjectNotEditable,
            ActionUserInputException
    {
      try (Sync.Lock l = Sync.getWriteLock(this))
      {
        // Optimistic check: a form older than the model is rejected. The form first gets the
        // current timestamp, so that a resubmission after reloading can pass.
        if (pForm.getmModificationTimestamp() < getmModificationTimestamp())
        {
          pForm.setmModificationTimestamp(getmModificationTimestamp());
          throw new ActionFormModelBase.ModelExternallyModifiedException("hosted/listContainerInfo.err.externallyModified");
        }

        verifyChangesAllowedForBeanToModel(pForm, null, pUser, null);

        // as soon as one classic LISTSERV list exists, defaults for mandatory columns are required
        Iterator<HostedListBase> listsTouched = getHostedLists();
        // One classic LISTSERV list is enough to require the defaults, so the loop stops at the
        // first one found.
        while (listsTouched.hasNext())
        {
          HostedListBase lHostedList = listsTouched.next();
          if (lHostedList instanceof HostedListservList)
          {
            pForm.setDefaultsForMandatoryColumnsRequired(true);
            if (!pForm.areAllRequiredUserColumnDefaultsDefined())
            {
              ActionError lError = new ActionError("hosted/listContainer.err.defaultsForMandatoryColumnsNowRequired");
              throw new ActionUserInputException("hosted/editListContainer.err", lError);
            }
            break;
          }
        }

        if (convertTable)
        {
          prepareFormForFollowingTableConversion(pForm);
        }
        else
        {
          pForm.prepareUserColumnsForBeanToModelStrict();
        }

        // The modification timestamp is set before the new values are applied.
        mModificationTimestamp = System.currentTimeMillis();

        // The old columns must be captured before beanToModelStrict replaces mUserColumns, so the
        // selection list cache can be given both the old and the new columns.
        UserColumns oldColumns = mUserColumns;
        super.beanToModelStrict(pForm);

        if (pForm instanceof ListContainerForm)
        {
          ListContainerForm f = (ListContainerForm) pForm;
          // Container settings from a ListContainerForm are applied after the form's own values.
          super.beanToModelStrict(f.getContainerSettings());
        }

        readProfileFieldDisplayDetailsFrom(pForm);

        store(pUser);

        // Column references are registered only after the container has been stored.
        LUIMain.getSelectionListCache().registerColumnRefs(
            mName,
            mSeqNo,
            null,
            null,
            mUserColumns,
            oldColumns,
            pUser);
      }
    }
    
    public HostedListBase renameHostedList(String pEnteredOldName,
                                           String pNewName,
                                           CacheScope pCacheScope,
                                           boolean pConfirmed)
            throws HostedListNameAlreadyExistsInThisContainerException,
            ZXConflictingListFoundException,
            InternalServerException,
            ZXUnableToRenameWhileSubscribersExistException,
            ZXRenameOfRevertableHLLRequiresConfirmationException,
            ListservListHeaderParser.ZXIncompatibleListHeaderException
    {
      try (Sync.Lock l = Sync.getWriteLock(this))
      {
        // Returns null, without validating or renaming, when no list has the entered name.
        HostedListBase lList = getHostedList(pEnteredOldName);
        if (lList != null)
        {
          // The new name is validated against this container before the list is renamed.
          validateHostedListName(pNewName, lList);
          lList.rename(pNewName,
              pCacheScope,
              pConfirmed);
        }
        return lList;
      }
    }

  /**
   * Java serialization does not call constructors on deserialized objects, so fields that are
   * transient or were added later are set up explicitly here.
   */
  private void readObject(ObjectInputStream pIS)
      throws IOException, ClassNotFoundException
  {
    pIS.defaultReadObject();

    getPageBlockContentResolver(CustomizationVersion.EDIT);
    getPageBlockContentResolver(CustomizationVersion.PRODUCTION);
    
    try
    {
      // A null mode means the data was stored before the field existed; it is derived from the
      // deprecated single-list flag.
      if (mMembershipAreaMode == null)
      {
        mMembershipAreaMode = mSingleListMode ? MembershipAreaMode.LEGACY_SINGLE : MembershipAreaMode.MULTIPLE;
      }
      // Runs before initAfterLoad.
      initPasswordControlDisplayDetails();
      initAfterLoad();
    }
    catch( InternalServerException e )
    {
      // readObject may only throw IOException or ClassNotFoundException, so the server exception
      // is wrapped.
      throw new IOException( "Unable to read object: "+Util.getStackTrace( e ) );
    }
    // mDeploySync is transient and therefore null after deserialization; it must be recreated
    // here.
    mDeploySync = new Object();
  }
  
  
  private void initPasswordControlDisplayDetails()
  {
    // Moves the deprecated password label fields into display details. All three fields are
    // cleared afterwards, so this runs at most once. A null label leaves its display details
    // unchanged.
    if (mPasswordControlDefaultAttributes != null)
    {
      if (mPasswordControlLabel != null)
      {
        mSubscribePasswordControlDisplayDetails =
            new ZCustomizableControlDisplayDetails(mPasswordControlLabel,
                null,
                mPasswordControlDefaultAttributes);
      }
      if (mPasswordConfirmationControlLabel != null)
      {
        mPasswordConfirmationControlDisplayDetails =
            new ZCustomizableControlDisplayDetails(mPasswordConfirmationControlLabel,
                null,
                mPasswordControlDefaultAttributes);
      }
      mPasswordControlDefaultAttributes = mPasswordControlLabel = mPasswordConfirmationControlLabel = null;
    }
  }
  
  @Override
  public void initAfterLoad() throws InternalServerException {
        try {

            // Transient, so a new lock is needed after every load.
            mDatabaseWriteLock = new DatabaseWriteLock();

            // Migration of the legacy two-part template: element 0 is the text before the body and
            // element 1 the text after it. The field is nulled and the container stored
            // afterwards, so this runs only once.
            if (mSubscriberPagesTemplate != null)
            {
              if (mMemberAreaCustomization == null)
              {
                mMemberAreaCustomization = new MemberAreaLayoutCustomization(this);
              }
              
                StringBuilder lBeforeBody = new StringBuilder(mSubscriberPagesTemplate[ 0 ]);
                // Literal "{{maestro:" markers in the legacy template text are broken up with a
                // space, so only the "{{maestro:body}}" inserted below acts as a marker; for
                // example "{{maestro:x}}" becomes "{ {maestro:x}}".
                Util.replaceStringBuilder(lBeforeBody, "{{maestro:", "{ {maestro:");
                Util.replaceStringBuilder(lBeforeBody, "{{/maestro:", "{ {/maestro:");

                StringBuilder lAfterBody = new StringBuilder(mSubscriberPagesTemplate[ 1 ]);
                Util.replaceStringBuilder(lAfterBody, "{{maestro:", "{ {maestro:");
                Util.replaceStringBuilder(lAfterBody, "{{/maestro:", "{ {/maestro:");
                
                mMemberAreaCustomization.setTemplate(
                    new PageLayout(lBeforeBody + "{{maestro:body}}" + lAfterBody, null),
                    CustomizationStyles.DEFAULT_BASE_FONT,
                    CustomizationStyles.DEFAULT_WEB_FONTS,
                    CustomizationStyles.getDefaultColors());
              
              mMemberAreaCustomization.copyTemplateEditToProd(TemplateKey.CONTAINER_TEMPLATE);
                
              mSubscriberPagesTemplate = null;
                
              store(getmOwner());
            }

            mTableWrapper = new ListContainerTableWrapper();
            mTableWrapper.initWrapper( mSeqNo, mUserColumns );
            try( Connection lConn = LUIMain.getMainDBConnection() )
            {
              // The subscriber table name is "LUI_LCSUBS" plus the sequence number, for example
              // LUI_LCSUBS42 for sequence number 42. The flag reflects whether that table exists
              // in the database.
              mTableCreated = DBUtil.checkTableExists( "LUI_LCSUBS" + mSeqNo, lConn );
            }

            mHostedListCache = new HostedListCache( this );

            if (mMemberAreaCustomization != null)
            {
              mMemberAreaCustomization.initAfterContainerLoad(this);
            }

            // Nodes are set up after the hosted list cache has been created. super.initAfterLoad
            // runs last.
            doAfterLoadForTreeNodes();

            super.initAfterLoad();

        } catch (SQLException e) {
            throw new InternalServerException("Error during ListContainer init", e);
        }
    }

    private void doAfterLoadForTreeNodes()
        throws InternalServerException
    {
      Iterator it = mTree.getNodeSeqNos();
      while (it.hasNext())
      {
        String lNodeSeqNo = (String) it.next();

        try
        {
          Object lNodeContent = mTree.getNodeContent(lNodeSeqNo);
          if (lNodeContent instanceof HostedListWarehouseTreeNodeContent)
          {
            HostedListWarehouseTreeNodeContent lHostedListTreeNodeContent = (HostedListWarehouseTreeNodeContent) lNodeContent;
            // Only SINGLE counts as single-list mode here; LEGACY_SINGLE does not.
            lHostedListTreeNodeContent.setDatasetSingleListMode(mMembershipAreaMode == MembershipAreaMode.SINGLE);

            HostedListBase lListBase = getHostedList(lHostedListTreeNodeContent.getListSeqNo());
            if (lListBase instanceof HostedListservList)
            {
              HostedListservList lListservList = (HostedListservList) lListBase;
              lHostedListTreeNodeContent.setClassicLISTSERVList(true);
              lHostedListTreeNodeContent.setRevertToOriginalImportedClassicListservListPossible(lListservList.isRevertToOriginalImportedClassicListservListPossible());
            }
          }
        }
        catch (TreeViewTree.NodeNotFoundException e)
        {
          continue;
        }
      }
    }
    
    public void convertModelTreeFromOld()
    throws InternalServerException, TreeViewTree.NodeNotFoundException
    {
      try( Sync.Lock l = Sync.getWriteLock( this ) )
      {
        // Conversion happens only while the root still holds old-format content; otherwise this
        // call changes nothing.
        if (mTree.getRootNodeContent() instanceof ListContainerNodeContent)
        {
          // tree is in old format
          ToV31Converter.convertListsTreeToNewVersion(this);
        }
      }
    }  

    @Override
    public TableJoinTree getmJoinTree()
      throws InternalServerException
    {
      try( Sync.Lock l = Sync.getReadLock( this ) )
      {
        TableJoinTree lJoinTree = super.getmJoinTree();
        // The join tree is built lazily, and only once the subscriber table exists; until then
        // null may be returned.
        if( lJoinTree == null && mTableCreated )
        {
          initJoinTree();
          lJoinTree = super.getmJoinTree();
        }
        return lJoinTree;
      }
    }

    public static class ZMemberInfo
    {
      private long mSeqNo;
      public final boolean mConfirmed;
      
      public ZMemberInfo(long pSeqNo)
      {
        // Members created with this constructor are unconfirmed.
        this(pSeqNo, false);
      }
      
      public ZMemberInfo(long pSeqNo, boolean pConfirmed)
      {
        mSeqNo = pSeqNo;
        mConfirmed = pConfirmed;
      }
      
      /**
       * Returns the sequence number of the corresponding member or -1 if no member was found by the specified criterion.
       */
      public long getSeqNo()
      {
        return mSeqNo;
      }
    }
    
    /**
     * Returns the member info for the given e-mail address; its sequence number is -1 if no member was found.
     */
    @NotNull
    public ZMemberInfo getMemberInfo(String pEMail, Connection pConn) throws SQLException, InternalServerException
    {
      return getMemberInfo(pEMail, pConn, false);
    }
    
    /**
     * Returns the member info for the given e-mail address; its sequence number is -1 if no member was found.
     */
    @NotNull
    public ZMemberInfo getMemberInfo(String pEMail, Connection pConn, boolean pConfirmedSubscribersOnly)
        throws SQLException, InternalServerException
    {
      if (mTableCreated)
      {
        try (ConnectionGetter lConnGet = new ConnectionGetter(pConn))
        {
          try (PreparedStatement lStmt = lConnGet.mConn.prepareStatement("select " + getSeqNoColumnName() + " from " +
              mTableWrapper.getmDatabaseTable().getName() + " where " +
              getUEMailColumnName() + "=?"))
          {
            // Addresses are matched in upper case against the upper-case e-mail column.
            setStringCharsetSafe(lStmt, 1, pEMail.toUpperCase());
            ResultSet rs = lStmt.executeQuery();
            if (rs.next())
            {
              // A row in the subscriber table counts as a confirmed member.
              return new ZMemberInfo(rs.getLong(1), true);
            }
  
            if( !pConfirmedSubscribersOnly )
            {
              // if member not found, look for a pending confirmation
              ZConfirmationInfo lPendingConfirmation =
                  PendingDoubleOptinConfirmationsTableTask.getInstance().getConfirmationEntryForEMail(pEMail,
                      getmSeqNo(),
                      lConnGet.mConn);
  
              return new ZMemberInfo(lPendingConfirmation.mSubscriberSeqNo, false);
            }
          }
        }
      }
      // Returned when the table does not exist, or when only confirmed subscribers were requested
      // and none matched.
      return new ZMemberInfo(-1);
    }

}
