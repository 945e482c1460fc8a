package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.function.RunnableXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.dataConversion.ToV42Converter;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.LDAPSource;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.SQLSourceDBList;
import com.mitevik.lui.targetGroups.model.TargetGroupCompletionStateType;

import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;

/**
 * A target group type for distributions using user databases as a source.
 */
public class TargetGroupDBList extends TargetGroupWithParameters
{

  /**
   * Serial UID
   */
  static final long serialVersionUID = 1881180283883162412L;
  
  /**
   * Header object for this target group.
   */
  private volatile ListHeaders mHeaders = new ListHeaders();

  /**
   * Source of the target group.
   */
  private volatile DatabaseSource mDatabaseSource = new DatabaseSourceJDBC();

  /**
   * Details regarding elimination of duplicates.
   */
  private volatile DuplicateEliminationDetails mDuplicateEliminationDetails = 
    new DuplicateEliminationDetails();
  
  /**
   * Convenience flag to remember whether e-mail header index is ok or not.
   */
  private volatile boolean mEMailHeaderIndexOK;

  /**
   * Initializes a new instance of this class.
   */
  public TargetGroupDBList()
  {
    this(new GeneralInfo());
  }

  /**
   * Initializes a new instance of this class.
   */
  public TargetGroupDBList(GeneralInfo aGeneralInfo)
  {
    // New instances start with an empty SQLSourceDBListParameterList as parameter settings.
    super(aGeneralInfo, new SQLSourceDBListParameterList());
  }

  /**
   * Initializes a new instance of this class.
   */
  public TargetGroupDBList(String aName)
  {
    this(new GeneralInfo(aName, ""));
  }

  /**
   * Creates a new instance of this class that contains the same values as
   * <b>aTargetGroupDBList</b>.
   */
  public TargetGroupDBList(TargetGroupDBList aTargetGroupDBList)
  {
    // Every part is deep-copied by clone. The deprecated sources are not copied, so the copy keeps
    // its field defaults for them.
    super(
      (GeneralInfo) aTargetGroupDBList.getmGeneralInfo().clone(), 
      (ExpressionParameterList) aTargetGroupDBList.getmParameterSettings().clone(), 
      aTargetGroupDBList.ismAllowedForRecipients());

    this.setmHeaders((Headers) aTargetGroupDBList.getmHeaders().clone());
    this.setmDatabaseSource((DatabaseSource) aTargetGroupDBList.mDatabaseSource.clone());
    this.setmDuplicateEliminationDetails((DuplicateEliminationDetails) 
      aTargetGroupDBList.getmDuplicateEliminationDetails().clone());
    this.setmEMailHeaderIndexOK(aTargetGroupDBList.ismEMailHeaderIndexOK());
  }
  
  /**
   * Support for conversion to version #0042 of the data model. Converts a source into a 
   * serial reference.
   */
  public void convertToV42(@Nullable CacheScope aBaseScope, @Nullable RunnableXA aOutput)
  throws InternalServerException
  {
    // The database source is built from the deprecated SQL and LDAP fields, which are then set to
    // null.
    DatabaseSource lDbSrc = ToV42Converter.convertDatabaseConnection(aBaseScope, null, 
      this.mSQLSource, this.mLDAPSource, 
      ToV42Converter.convertDatabaseConnectionValues(this.mSQLSource, this.mLDAPSource));

    /*
     * The old sources are cleared after conversion.
     */
    @SuppressWarnings("deprecation")
    SQLSourceDBList lSQLSource = null;
    @SuppressWarnings("deprecation")
    LDAPSource lLDAPSource = null;
    
    // These fields are assigned directly, so the petrification check and write lock of
    // setmDatabaseSource do not apply.
    this.mDatabaseSource = lDbSrc;
    this.mSQLSource = lSQLSource;
    this.mLDAPSource = lLDAPSource;
    
    // aOutput is optional and runs only after all three fields have been replaced.
    if (aOutput != null)
    {
      aOutput.run();
    }
  }
  
  /* ************************************************************************ */
  /* *****   Identification                                             ***** */
  /* ************************************************************************ */
  
  public RecipientsType getRecipientsType() {return RecipientsType.LUI_DB;}
  
  /* ************************************************************************ */
  /* *****   Mutable                                                    ***** */
  /* ************************************************************************ */
  
  public void petrify()
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      super.petrify();
      this.mDatabaseSource.petrify();
      this.mDuplicateEliminationDetails.petrify();
    }
  }

  /* ************************************************************************ */
  /* *****   External sources                                           ***** */
  /* ************************************************************************ */
  
  /**
   * Verifies that an external recipients source is still complete and valid, e.g. that its
   * database connection has not been deleted.
   */
  public ExternalResourceVerificationResult verifyExternalReferences(HttpSession aSession,
    boolean aStrictCheck)
  throws ListOrGroupFieldsNowIncompatibleException, InternalServerException
  {

    // The catch clauses of this try-with-resources run after the read lock has been released.
    try (Sync.Lock lock = Sync.getReadLock(this))
    {
    
      try
      {

        // Obtain current user (to access the correct user data)
        User lUser = (User) aSession.getAttribute(User.SESSION_KEY);

        // For an incomplete source, or a query whose parameters are incomplete or missing values,
        // nothing is verified. The method still returns OK_UNCHANGED.
        if (this.mDatabaseSource.isComplete(lUser))
        {
          // Access connection values from cache.
          DatabaseConnectionSettings.Values lCVal = LUIMain.getDatabaseConnectionSettingsCache()
            .getVerifiedConnectionValues(lUser, this.mDatabaseSource.getDatabaseConnectionSeqNo());
          
          ExpressionParameterList lPList = (ExpressionParameterList) this.getmParameterSettings();
          
          // Verify connection
          if (lPList.isParameterDefinitionComplete() && lPList.areParameterValuesSupplied())
          {
            // Placeholders are replaced with the parameter values before the query is verified.
            lCVal.verify(this.mDatabaseSource, 
              lPList.substitutePlaceholdersWithAttributeValues(this.mDatabaseSource.getQuery()),
              lUser);
          }
        }
      } catch (NamingException|LDAPAuthenticationChecker.ZXLDAPAuthenticationException
      |HostAndPortNotOnUserDatabaseWhiteListException
      |SQLException|DatabaseConnectionSettingsCache.ConnectionDeletedException lExc)
      {

        // Headers from an old connection are not valid anymore.
        this.mHeaders.reset();
        // All five listed failure types reset the headers and duplicate elimination details here
        // before being rethrown and mapped below.
        this.mDuplicateEliminationDetails.reset();
        // Rethrow
        throw lExc;
      }
      
    } catch (HostAndPortNotOnUserDatabaseWhiteListException lFExc)
    {
      // Fail was DIRECTLY ACCESS / END USER ERROR ----> remove the faulty reference.
      this.mDatabaseSource.setDatabaseConnectionSeqNo("");
      
      // Throw error message.
      ActionError lMessage = new ActionError("recipients.err.userDatabaseHostNotOnWhiteList", 
        lFExc.mHostAndPort);
      // Only the whitelist and deleted-connection failures clear the connection reference above.
      // The SQL, LDAP and naming failures below keep it.
      throw (new ListOrGroupFieldsNowIncompatibleException(lMessage));
    } catch (DatabaseConnectionSettingsCache.ConnectionDeletedException lFExc)
    {
      // Fail was DIRECTLY ACCESS / END USER ERROR ----> remove the faulty reference.
      this.mDatabaseSource.setDatabaseConnectionSeqNo("");
      
      // Throw error message.
      ActionError lMessage = new ActionError(
        "targetGroups/DBList.err.connectionWasDeleted");
      throw (new ListOrGroupFieldsNowIncompatibleException(lMessage));
    } catch (SQLException lFExc)
    {
      // Fail was DIRECTLY ACCESS / END USER ERROR 
      // ----> throw list fields incompatible error and 
      //       leave SQL infos intact.
      ActionError lMessage = new ActionError(
        "targetGroups/DBList.err.unableToExecuteJustInTimeSQL", 
        this.mDatabaseSource.getQuery(), lFExc.getMessage());
      // The message shows the query as stored, without parameter substitution, plus the driver's
      // message.
      throw (new ListOrGroupFieldsNowIncompatibleException(lMessage));
    } catch (LDAPAuthenticationChecker.ZXLDAPAuthenticationException lFExc)
    {
      // Fail was DIRECTLY ACCESS / END USER ERROR 
      // ----> throw list fields incompatible error and
      //       leave infos intact.
      throw (new ListOrGroupFieldsNowIncompatibleException(
        lFExc.mErrorInfo.getActionError()));

    } catch (NamingException lFExc) 
    {
      ActionError lMessage = new ActionError(
        "recipients.err.unableToCreateFinalDBRecipientsFromLDAP", lFExc.getMessage());
      throw (new ListOrGroupFieldsNowIncompatibleException(lMessage));
    }
    
    // This is the only result this method returns normally.
    return ExternalResourceVerificationResult.OK_UNCHANGED;
  }

  public boolean isChanged()
  {
    try (Sync.Lock lock = Sync.getReadLock(this))
    {
      // The group counts as changed if the source, the duplicate elimination details or the
      // superclass state changed.
      return this.mDatabaseSource.isChanged() || this.mDuplicateEliminationDetails.isChanged() || 
      super.isChanged();
    }
  }
  public void setChanged(boolean aChanged)
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      // The flag is propagated to the superclass and to both parts, so isChanged reflects it
      // consistently.
      super.setChanged(aChanged);
      this.mDatabaseSource.setChanged(aChanged);
      this.mDuplicateEliminationDetails.setChanged(aChanged);
    }
  }

  /* ************************************************************************ */
  /* *****   Source / Headers                                       ********* */
  /* ************************************************************************ */

  public RecipientsSource getSource() {return this.mDatabaseSource;}
  public Headers getmHeaders() {return this.mHeaders;}
  public void setmHeaders(Headers aHeaders) {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      // Only ListHeaders are accepted: any other Headers type throws ClassCastException. Unlike
      // the other setters, this one has no petrification check.
      this.mHeaders = (ListHeaders) aHeaders;
    }
  }
  public void resetHeaders() {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      // The headers object is replaced rather than reset in place.
      this.mHeaders = new ListHeaders();
    }
  }

  /* ************************************************************************ */
  /* *****   State                                                      ***** */
  /* ************************************************************************ */
  
  
  public TargetGroupCompletionStateType getCompletionState(CacheScope aScope)
  {
    try (Sync.Lock lock = Sync.getReadLock(this))
    {
      TargetGroupCompletionStateType lResult;
      // INCOMPLETE takes precedence. A complete group is ENABLED only when allowed for recipients,
      // otherwise COMPLETE.
      if (!this.recipientsDetailsComplete())
      {
        lResult = TargetGroupCompletionStateType.INCOMPLETE;
      } else if (!this.ismAllowedForRecipients())
      {
        lResult = TargetGroupCompletionStateType.COMPLETE;
      } else
      {
        lResult = TargetGroupCompletionStateType.ENABLED;
      }
      return lResult;
    }
  }

  /* ************************************************************************ */
  /* *****   Recipients, headers and database details                   ***** */
  /* ************************************************************************ */
  
  /**
   * Queries whether recipients information is complete.
   * <p>
   * Recipients information is complete when both, <i>isQueryReady()</i> return <i>true</i>,
   * parameter definition is complete (<i>getmParameterSettings().isComplete()</i>) and
   * parameter values are supplied (<i>getmParameterSettings().areParameterValuesSupplied()</i>) 
   * and an e-mail header is indexed 
   * (<i>getmHeaders().getmEMailHeaderIndex() &gt; -1</i>). 
   */
  public boolean recipientsDetailsComplete()
  {
    try (Sync.Lock lock = Sync.getReadLock(this))
    {
      // Four conditions possible: query is empty, parameter info is not complete,
      // parameter values are not supplied or e-mail index is wrong.
      
      boolean lComplete;
      // An index of -1 means no e-mail header. Index 0 counts as indexed. The parameter checks
      // happen inside isQueryReady.
      lComplete = this.isQueryReady() && 
        this.getmHeaders().getmEMailHeaderIndex() > -1; 
      
      return lComplete;
    }
  }
  
  /**
   * Queries whether all information needed to run the query is present or not.
   */
  public boolean isQueryReady()
  {
    try (Sync.Lock lock = Sync.getReadLock(this))
    {
      boolean lReady = false;
      
      // The query must be non-null. An empty query means the group is not ready.
      if (
        !this.mDatabaseSource.getQuery().isEmpty() && 
        getmParameterSettings().isComplete() &&
        getmParameterSettings().areParameterValuesSupplied())
      {
        lReady = true;
      }
      return lReady;
    }
  }

  /**
   * @return Returns the mDatabaseSource.
   */
  public DatabaseSource getmDatabaseSource()
  {
    return this.mDatabaseSource;
  }

  /**
   * @param aDatabaseSource The mDatabaseSource to set.
   */
  public void setmDatabaseSource(DatabaseSource aDatabaseSource)
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      // Once petrified, this setter throws. Changes have to be made on a copy.
      if (this.ismPetrified())
      {
        throw (new PetrificationException());
      }
      this.mDatabaseSource = aDatabaseSource;
    }
  }

  /**
   * @return Returns the mDuplicateEliminationDetails.
   */
  public DuplicateEliminationDetails getmDuplicateEliminationDetails()
  {
    return this.mDuplicateEliminationDetails;
  }

  /**
   * @param aDuplicateEliminationDetails The mDuplicateEliminationDetails to set.
   */
  public void setmDuplicateEliminationDetails(
    DuplicateEliminationDetails aDuplicateEliminationDetails)
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      if (this.ismPetrified())
      {
        throw (new PetrificationException());
      }
      this.mDuplicateEliminationDetails = aDuplicateEliminationDetails;
    }
  }

  /**
   * @return Returns the mEMailHeaderIndexOK.
   */
  public boolean ismEMailHeaderIndexOK()
  {
    return this.mEMailHeaderIndexOK;
  }

  /**
   * @param aMailHeaderIndexOK The mEMailHeaderIndexOK to set.
   */
  public void setmEMailHeaderIndexOK(boolean aMailHeaderIndexOK)
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      if (this.ismPetrified())
      {
        throw (new PetrificationException());
      }
      this.mEMailHeaderIndexOK = aMailHeaderIndexOK;
    }
  }

  /* ************************************************************************ */
  /* *****   Deprecated fields                                          ***** */
  /* ************************************************************************ */

  /**
   * @deprecated Use the new {@code mDatabaseSource} field.
   */
  @Deprecated
  private volatile SQLSourceDBList mSQLSource = new SQLSourceDBList();
  /**
   * @deprecated Use the new {@code mDatabaseSource} field.
   */
  @Deprecated
  private LDAPSource mLDAPSource;
  
  /* ************************************************************************ */
  /* *****   Abstract behavior overrides                                          ***** */
  /* ************************************************************************ */
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAllowedForABSplitJobs()
  {
    // This type is always allowed for A/B split jobs.
    return true;
  }

}
