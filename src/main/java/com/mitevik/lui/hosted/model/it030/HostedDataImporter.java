/*
 * Holds the settings of one saved data importer: name, description, modification type, a CSV file
 * or database source, column mappings, default values and the insert, update and overwrite
 * permissions. It is saved by Java serialization as a registry entry keyed by its sequence number.
 * store assigns that number on the first save and registers an externally triggerable launch
 * action, whose token is kept in mLaunchSecurityToken; delete, moveToNewScope and
 * createNewSecurityToken unregister or replace that registration. A launch or a send fills an
 * UploadSubscribersForm from this model through modelToBean and hands this importer to
 * processSubscribers as its settings provider. readObject, convertToV42 and convertToV43 bring
 * older stored forms up to the current field layout.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.RunnableXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.dataConversion.ToV42Converter;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverParameters;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverPlugin;
import com.mitevik.lui.db.mysql.MySQLDriverParameters;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.HostedDataImportSettingsProvider;
import com.mitevik.lui.hosted.model.ImportType;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.TriggerableHostedDataImport;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.LDAPSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class HostedDataImporter
 extends ActionFormModelBase
 implements Serializable, HostedDataImportSettingsProvider
{
 public static final String SESSION_KEY = HostedDataImporter.class.getName()+".sessionKey";

 /**
  * Registry entry id for this importer. It is null until the first store, and the copy constructor
  * and storeAfterReimport reset it to null so the next store allocates a fresh one.
  */
 private String mSeqNo;
 /**
  * Set to the current time by the copy constructor and by every beanToModelStrict; the individual
  * setters do not refresh it.
  */
 private long mModificationTimestamp;

 private String mImporterName;
 private String mImporterDescription;
 private ModificationType mModificationType;
 private ImportSourceType mImportSourceType;

 private CSVFile mCSVFile;
 /**
  * Defaults for a new importer: a single quote as secondary quote and a comma as secondary
  * separator, both enabled.
  */
 private boolean mSecondaryQuoteUsed=true;
 private char mSecondaryQuote='\'';
 private boolean mSecondarySeparatorUsed=true;
 private char mSecondarySeparator=',';
 /**
  * getmDatabaseSource and setmDatabaseSource read and write this field without holding the
  * instance lock, so volatile makes each write visible to other threads.
  */
 private volatile DatabaseSource mDatabaseSource;

 /**
  * Preview table; row 0 holds the headers and is always kept by removeAddressForDataProtection,
  * and rows 1 onward hold data.
  */
 private Vector<VectorBean<String>> mPreview;

 private ImportColumnMappings mImportColumnMappings;

 /**
  * Boxed rather than primitive so readObject can see null for streams written without this field
  * and default it to true; the same holds for the two flags below.
  */
 @NotNull
 private Boolean mContainerInsertsAllowed=true;

 @NotNull
 private Boolean mContainerUpdatesAllowed=true;

 @NotNull
 private Boolean mOverwriteManualChangesAllowed=true;

 /**
  * Default value for each column. Elements may be long[] arrays, which the copy constructor copies
  * element by element; all other elements are shared with the source.
  */
 private Object[] mDefaultValues;

 /** Set when the importer's settings are complete */
 private boolean mComplete;

 /** Importers can be enabled or disabled */
 private boolean mEnabled;

 /**
  * Created on demand by startLaunchThread and getImportedRecipientsForSending when still null.
  */
 private HostedDataImportLaunchHistory mLaunchHistory;
 /**
  * Token returned by ExternallyTriggeredAction.registerAction for this importer's
  * TriggerableHostedDataImport; an importer that has never been stored has none.
  */
 private String mLaunchSecurityToken;
 /**
  * Transient, so a deserialized importer has no reporter until startLaunchThread sets one;
  * finishLaunchThread clears it again.
  */
 private transient ProgressReporterContainer mProgressReporter;
 private boolean mBooleanGuessingUsed;

 private static final long serialVersionUID = -8110103504673629278L;

 public HostedDataImporter()
 {
 }

 /**
  * Builds an unsaved copy: the fields that identify the stored importer stay null, so the first
  * store gives the copy its own sequence number and launch action, and the mutable parts are
  * duplicated so that editing the copy leaves the source unchanged.
  */
 public HostedDataImporter(HostedDataImporter ahdi) throws InternalServerException
 {
  mSeqNo=null; // not a copy
  mLaunchSecurityToken=null; // not a copy
  // The copy counts as freshly modified rather than inheriting the source's timestamp.
  mModificationTimestamp=System.currentTimeMillis();
  mLaunchHistory=null; // not a copy
  mProgressReporter=null; // not a copy

  mImporterName=ahdi.mImporterName;
  mImporterDescription=ahdi.mImporterDescription;
  mModificationType=ahdi.mModificationType;
  mImportSourceType=ahdi.mImportSourceType;
  mSecondaryQuoteUsed=ahdi.mSecondaryQuoteUsed;
  mSecondaryQuote=ahdi.mSecondaryQuote;
  mSecondarySeparatorUsed=ahdi.mSecondarySeparatorUsed;
  mSecondarySeparator=ahdi.mSecondarySeparator;
  mContainerInsertsAllowed=ahdi.mContainerInsertsAllowed;
  mContainerUpdatesAllowed=ahdi.mContainerUpdatesAllowed;
  mOverwriteManualChangesAllowed=ahdi.mOverwriteManualChangesAllowed;
  mComplete=ahdi.mComplete;
  mEnabled=ahdi.mEnabled;
  mBooleanGuessingUsed=ahdi.mBooleanGuessingUsed;

  // Mappings and the database source are cloned; a null in the source stays null in the copy.
  mImportColumnMappings=ahdi.mImportColumnMappings!=null?ahdi.mImportColumnMappings.clone():null;
  mDatabaseSource=ahdi.mDatabaseSource!=null?(DatabaseSource)ahdi.mDatabaseSource.clone():null;

  if (ahdi.mCSVFile!=null)
  {
   mCSVFile=new CSVFile(ahdi.mCSVFile); // thaw & clone

   try
   {
    PersistentLargeObject plo=mCSVFile.getmRawData();

    if (plo!=null)
    {
     // Takes another lock on the raw data reached through the copied file settings, matching the
     // release that delete or convertToV43 later performs for this importer.
     plo.lockPersistentRef();
    }
   }
   catch (ZXObjectStoreException oses)
   {
    throw new InternalServerException("Unable to copy importer", oses);
   }
  }

  if (ahdi.mPreview!=null)
  {
   mPreview=new Vector<VectorBean<String>>();

   for (VectorBean<String> row : ahdi.mPreview)
   {
    // Each preview row is copied, so removing rows from one importer's preview leaves the other's
    // untouched.
    mPreview.add(new VectorBean<String>(row)); // thawed
   }
  }

  if (ahdi.mDefaultValues!=null)
  {
   mDefaultValues=new Object[ahdi.mDefaultValues.length];

   for (int i=0; i<ahdi.mDefaultValues.length; i++)
   {
    Object o=ahdi.mDefaultValues[i];

    // Only long[] elements get a new array; for example {"x", long[]{1,2}} yields the same "x"
    // reference and a new array holding 1 and 2.
    if (o instanceof long[])
    {
     mDefaultValues[i]=Arrays.copyOf((long[])o, ((long[])o).length);
    }
    else
    {
     mDefaultValues[i]=o;
    }
   }
  }
 }

 protected Logger getLogger()
 {
  return LUIMain.sLogger;
 }

 public synchronized String getmImporterSeqNo()
 {
  return mSeqNo;
 }

 public synchronized String getmLaunchSecurityTokenToken()
 {
  return mLaunchSecurityToken;
 }

 public synchronized long getmImporterModificationTimestamp()
 {
  return mModificationTimestamp;
 }

 /**
  * Stamps the modification time before the superclass copies the form values, so the timestamp
  * changes even if that copy then throws.
  */
 @Override
 public synchronized void beanToModelStrict(ActionForm anActionForm)
  throws InternalServerException
 {
  mModificationTimestamp=System.currentTimeMillis();
  super.beanToModelStrict(anActionForm);
 }

 /**
  * Custom deserialization that runs after the default field reading to upgrade older streams.
  */
 private void readObject(ObjectInputStream ois)
  throws IOException, ClassNotFoundException
 {
  ois.defaultReadObject();
  
  if (mDatabaseParameters instanceof MySQLDriverParameters)
  {
   // upgrade to Connector/J
   mDatabaseParameters=new MySQLConnectorJDriverParameters((MySQLDriverParameters)mDatabaseParameters);
   mDatabasePluginClass=MySQLConnectorJDriverPlugin.class.getName();
  }
  
  // defaultReadObject leaves these fields null when the stream lacks them; true is the same
  // default a new importer gets.
  if (mContainerInsertsAllowed==null)
  {
   mContainerInsertsAllowed=true;
  }

  if (mContainerUpdatesAllowed==null)
  {
   mContainerUpdatesAllowed=true;
  }

  if (mOverwriteManualChangesAllowed==null)
  {
   mOverwriteManualChangesAllowed=true;
  }  
 }

 /**
  * Converts the deprecated database and LDAP settings into a {@link DatabaseSource}.
  * 
  * @param anewScope the scope used for the converted connection
  * @param store the runnable run afterwards to store this importer
  */
 public void convertToV42(@Nullable CacheScope anewScope, @NotNull RunnableXA store)
  throws InternalServerException
 {
  // Builds the new source from the deprecated plugin class, parameters, SQL statement and LDAP
  // settings; it must run before those fields are cleared below.
  mDatabaseSource=ToV42Converter.convertDatabaseConnection(anewScope, mSQLStatement, null, mLDAPSource, ToV42Converter.convertDatabaseConnectionValues(mDatabasePluginClass, mDatabaseParameters, mLDAPSource));

  // With the deprecated fields nulled, later saves carry the settings only in mDatabaseSource.
  mDatabasePluginClass=null;
  mDatabaseParameters=null;
  mSQLStatement=null;
  mLDAPSource=null;
  
  // Runs last, so what store saves already holds the converted source.
  store.run();
 }
 
 public boolean ismBooleanGuessingUsed()
 {
  return mBooleanGuessingUsed;
 }

 private synchronized void setmBooleanGuessingUsed(boolean amBooleanGuessingUsed)
 {
  mBooleanGuessingUsed = amBooleanGuessingUsed;
 }

 public synchronized String getmImporterName()
 {
  return mImporterName;
 }

 private synchronized void setmImporterName(String aMappingName)
 {
  mImporterName=aMappingName;
 }

 public synchronized String getmImporterDescription()
 {
  return mImporterDescription;
 }

 private synchronized void setmImporterDescription(String amImporterDescription)
 {
  mImporterDescription=amImporterDescription;
 }

 @Override
 public synchronized ImportSourceType getmImportSourceType()
 {
  return mImportSourceType;
 }

 private synchronized void setmImportSourceType(ImportSourceType aImportSourceType)
 {
  mImportSourceType=aImportSourceType;
 }

 @Override
 public synchronized ModificationType getmModificationType()
 {
  return mModificationType;
 }
 
 /**
  * Uses none of this importer's state: asubscribers true gives SUBSCRIBERS_IMPORTER, false gives
  * MEMBERS_IMPORTER.
  */
 @Override
 public ImportType getmImportType(boolean asubscribers)
 {
  return asubscribers?ImportType.SUBSCRIBERS_IMPORTER:ImportType.MEMBERS_IMPORTER;
 }

 private synchronized void setmModificationType(ModificationType aModificationType)
 {
  mModificationType=aModificationType;
 }

 @Override
 public synchronized ImportColumnMappings getmImportColumnMappings()
 {
  return mImportColumnMappings;
 }

 /**
  * The argument must not be null, since petrify is called on it directly after it is stored.
  */
 private synchronized void setmImportColumnMappings(ImportColumnMappings amImportColumnMappings)
 {
  mImportColumnMappings=amImportColumnMappings;
  mImportColumnMappings.petrify();
 }

 @Override
 public synchronized boolean ismOverwriteManualChangesAllowed()
 {
  return mOverwriteManualChangesAllowed;
 }

 private synchronized void setmOverwriteManualChangesAllowed(boolean amOverwriteManualChangesAllowed)
 {
  mOverwriteManualChangesAllowed=amOverwriteManualChangesAllowed;
 }

 @Override
 public boolean isContainerInsertsAllowedOptionAvailable()
 {
  // Offered only when the modification type inserts data; a null mModificationType makes this
  // throw.
  return mModificationType.mInsertsData;
 }

 @Override
 public boolean isContainerUpdatesAllowedOptionAvailable(int anumContainers)
 {
  // Offered only for a type that updates data and when there are at least two containers; for
  // example anumContainers 1 gives false whatever the type.
  return mModificationType.mUpdatesData && anumContainers>1;
 }

 @Override
 public boolean isOverwriteManualChangesAllowedOptionAvailable()
 {
  // Offered only for an updating type whose mappings exist and whose user columns report
  // sizeOfAll() above 1.
  return mModificationType.mUpdatesData && mImportColumnMappings!=null && mImportColumnMappings.getmUserColumns().sizeOfAll()>1;
 }

 @Override
 public synchronized boolean ismContainerInsertsAllowed()
 {
  return mContainerInsertsAllowed;
 }

 public synchronized void setmContainerInsertsAllowed(boolean aallow)
 {
  mContainerInsertsAllowed=aallow;
 }

 @Override
 public synchronized boolean ismContainerUpdatesAllowed()
 {
  return mContainerUpdatesAllowed;
 }

 public synchronized void setmContainerUpdatesAllowed(boolean aallow)
 {
  mContainerUpdatesAllowed=aallow;
 }

 public char getmSecondaryQuote()
 {
  return mSecondaryQuote;
 }

 private synchronized void setmSecondaryQuote(char secondaryQuote)
 {
  mSecondaryQuote=secondaryQuote;
 }

 public synchronized boolean ismSecondaryQuoteUsed()
 {
  return mSecondaryQuoteUsed;
 }

 private synchronized void setmSecondaryQuoteUsed(boolean secondaryQuoteUsed)
 {
  mSecondaryQuoteUsed=secondaryQuoteUsed;
 }

 public synchronized char getmSecondarySeparator()
 {
  return mSecondarySeparator;
 }

 private synchronized void setmSecondarySeparator(char secondarySeparator)
 {
  mSecondarySeparator=secondarySeparator;
 }

 public synchronized boolean ismSecondarySeparatorUsed()
 {
  return mSecondarySeparatorUsed;
 }

 private synchronized void setmSecondarySeparatorUsed(boolean secondarySeparatorUsed)
 {
  mSecondarySeparatorUsed=secondarySeparatorUsed;
 }

 public synchronized Object[] getmDefaultValues()
 {
  return mDefaultValues;
 }

 private synchronized void setmDefaultValues(Object[] amDefaultValues)
 {
  mDefaultValues=amDefaultValues;
 }

 @Override
 public synchronized CSVFile getmCSVFile()
 {
  return mCSVFile;
 }
 
 @Override
 public DatabaseConnectionSettings.Values getConnectionValues(User auser)
  throws InternalServerException
 {
  // Looks the values up in the shared settings cache by the source's connection sequence number,
  // so mDatabaseSource must be set.
  return LUIMain.getDatabaseConnectionSettingsCache().getConnectionValues(auser, mDatabaseSource.getDatabaseConnectionSeqNo());
 }

 private synchronized void setmCSVFile(CSVFile mCSVFile)
 {
  // drop the raw data reference so that copies do not share the same PersistentLargeObject
  mCSVFile.setmRawData(null);
  // Petrified only after the raw data reference is cleared, so the stored settings never carry it.
  mCSVFile.petrify();
  this.mCSVFile = mCSVFile;
 }

 @Override
 public DatabaseSource getmDatabaseSource()
 {
  return mDatabaseSource;
 }

 /**
  * Null is accepted and clears the source; a non-null source is petrified before it is published
  * through the volatile field.
  */
 private void setmDatabaseSource(DatabaseSource amDatabaseSource)
 {
  if (amDatabaseSource!=null)
  {
   amDatabaseSource.petrify();
  }

  mDatabaseSource=amDatabaseSource;
 }

 @Override
 public synchronized Vector<VectorBean<String>> getmPreview()
 {
  return mPreview;
 }

 private synchronized void setmPreview(Vector<VectorBean<String>> avectorDataObject)
 {
  mPreview = avectorDataObject;
 }

 /**
  * Migration step that releases this importer's lock on the stored CSV upload, replaces the file
  * settings with a copy cleaned for data protection, and then runs anextStep.
  */
 public void convertToV43(RunnableXA anextStep)
  throws InternalServerException
 {
  // release the stored CSV upload and keep a cleaned-up copy of the file settings
  if (mCSVFile!=null)
  {
   PersistentLargeObject plo=mCSVFile.getmRawData();

   if (plo!=null)
   {
    try
    {
     plo.releasePersistentRef(LUIMain.sLogger);
    }
    catch (ZXObjectStoreException oses)
    {
     // If the release fails, the file settings are left unchanged and anextStep does not run.
     throw new InternalServerException("Unable to release persistent ref", oses);
    }

    // thaw and clean up for Data Protection
    mCSVFile=new CSVFile(mCSVFile);
    mCSVFile.cleanupForDataProtection();
   }
  }

  // Runs whether or not there was a CSV file or raw data to release.
  anextStep.run();
 }

 /**
  * Remove all preview rows containing the specified email address and store
  * this importer, to maintain Data Protection.
  * 
  * @param anamespace the calling list or its container
  * @param alistName the list name used to find this importer
  * @param ascope this importer's scope
  * @param aemail the email address to remove
  * @return the number of rows removed
  */
 public int removeAddressForDataProtection(String anamespace, String alistName, CacheScope ascope, String aemail)
  throws InternalServerException
 {
  int count=0;

  // With no preview, or only the header row (size 1), nothing is removed, nothing is stored and 0
  // is returned.
  if (mPreview!=null && mPreview.size()>1) // has [data rows]
  {
   // copy all rows except those with the specified email
   Vector<VectorBean<String>> newPreview=new Vector<VectorBean<String>>();

   // copy headers
   newPreview.add(mPreview.elementAt(0));

   for (int i=1; i<mPreview.size(); i++)
   {
    VectorBean<String> row=mPreview.elementAt(i);

    // Rows containing aemail, ignoring case, are left out and counted; for example a header plus
    // three rows with one match leaves a header and two rows, and the method returns 1.
    if (!Util.containsIgnoreCase(row, aemail))
    {
     newPreview.add(row);
    }
    else
    {
     count++;
    }
   }

   mPreview=newPreview;

   // Stores the importer whenever there were data rows, even if no row matched.
   store(anamespace, alistName, ascope);
  }

  return count;
 }

 public synchronized boolean ismEnabled()
 {
  return mEnabled;
 }

 public synchronized void setmEnabled(boolean amEnabled)
 {
  mEnabled = amEnabled;
 }

 public synchronized boolean ismComplete()
 {
  return mComplete;
 }

 /**
  * @return {@code true} only if the importer is complete, enabled and of the right update mode
  */
 @Override
 public boolean isUsableForDelivery()
 {
  if (ismComplete() && ismEnabled())
  {
   // A null modification type would throw here; any constant other than the three listed falls to
   // default and gives false.
   switch (getmModificationType())
   {
    case UPDATE:
    case SYNCHRONIZE:
    case INSERT:
     return true;
    default:
     return false;
   }
  }
  else
  {
   return false;
  }
 }

 @Override
 public int getAdditionalMergeFieldCount()
 {
  // Requires column mappings to be set; a null mImportColumnMappings throws.
  return mImportColumnMappings.getAdditionalMergeFieldCount();
 }

 public synchronized void setmComplete(boolean amComplete)
 {
  mComplete = amComplete;
 }

 public synchronized HostedDataImportLaunchHistory getmLaunchHistory()
 {
  return mLaunchHistory;
 }

 public synchronized void setmLaunchHistory(
  HostedDataImportLaunchHistory mLaunchHistory)
 {
  this.mLaunchHistory = mLaunchHistory;
 }

 /**
  * delete this importer's entry from the registry, release its raw CSV data
  * and unregister its launch action
  *
  * @param anamespace either listName if hosted list importer, or listContainer name for mem/subs import
  * @param atype HOSTED_LIST for a hosted list importer, otherwise a list container importer
  */
 public synchronized void delete(String anamespace, HostedObjectType atype) throws InternalServerException
 {
  // Any type other than HOSTED_LIST selects the list container key.
  LUIReg.Key setKey=atype==HostedObjectType.HOSTED_LIST?LUIReg.Key.HOSTED_LIST_IMPORTER:LUIReg.Key.LIST_CONTAINER_IMPORTER;

  try
  {
   //remove this importer's entry from the registry
   LUIMain.getRegistry().delete(setKey.subkey(anamespace), LUIReg.Entry.make(mSeqNo));

   //then release the raw data
   if (mCSVFile!=null && mCSVFile.getmRawData()!=null)
   {
    mCSVFile.getmRawData().releasePersistentRef(LUIMain.sLogger); // delete raw file
   }

   // Unregisters the launch token only after the registry entry is deleted; mLaunchSecurityToken
   // itself keeps its value.
   ExternallyTriggeredAction.unRegisterAction(mLaunchSecurityToken);
  }
  catch (ZXObjectStoreException oses)
  {
   throw new InternalServerException("Could not delete hosted data importer "+getmImporterName(), oses);
  }
 }

 /**
  * Fills an UploadSubscribersForm from this importer for the given list or container and passes it
  * to processSubscribers with a new progress reporter, which getProgressReporter exposes until
  * finishLaunchThread clears it. ases must be a HostedListBase or a ListContainer; any other type
  * fails the cast.
  */
 public synchronized void startLaunchThread(HostedObjectBase ases, HttpSession request, ActionMapping amapping, @NotNull CacheScope ascope, String aownerName, PersistentLargeObject rawData, String afilename, String aotencoding)
  throws InternalServerException, ActionUserInputException, ActionException, TriggerableAction.ActionNotExecutableException
 {
  UploadSubscribersForm usf;

  ListContainer lc=null;
  HostedListBase hl=null;

  try
  {
   if (mLaunchHistory==null)
   {
    mLaunchHistory=new HostedDataImportLaunchHistory();
   }

   // A hosted list gets a subscriber import; anything else is treated as a list container and gets
   // a member import.
   if (ases instanceof HostedListBase)
   {
    hl=(HostedListBase)ases;
    usf=new UploadSubscribersForm(hl, ImportType.SUBSCRIBERS_IMPORTER, false);
   }
   else
   {
    lc=(ListContainer)ases;
    usf=new UploadSubscribersForm(lc, ImportType.MEMBERS_IMPORTER, false);
   }

   // load up the import settings
   modelToBean(usf);
   // The default values go into the form's own default-values sub-form, filled by a second
   // modelToBean call.
   modelToBean(usf.getmDefaultValuesForm());

   // check for raw data upload
   if (getmImportSourceType()==ImportSourceType.CSV && !getmCSVFile().isJustInTime())
   {
    assert rawData!=null;
    assert afilename!=null;
    assert aotencoding!=null;

    // set the uploaded data so it doesn't have to be uploaded again from the browser
    CSVFile cf=usf.getmUploadedCSVFile();
    cf.setmRawData(rawData);
    cf.setmFilename(afilename);
    cf.setmUploadDate(new Date(System.currentTimeMillis()));
    cf.setmEncoding(aotencoding);
   }
  }
  catch (ListContainer.RequiredListForSingleListModeNotFoundException e)
  {
   throw new InternalServerException("Unexpected ListContainer state", e);
  }

  // Both reporters share one message key; the ActivityReporter is marked internally complete and
  // replaces the container's initial reporter before processing starts.
  mProgressReporter = new ProgressReporterContainer("hosted/upload/launch.msg.uploadInProgress", false);
  ActivityReporter ar = new ActivityReporter("hosted/upload/launch.msg.uploadInProgress", true);
  ar.setInternalComplete();
  mProgressReporter.replaceProgressReporter(ar);

  // Passes this importer as the settings source for processing.
  usf.processSubscribers(request, amapping, this, aownerName, lc, hl, ascope, mProgressReporter, false);
 }

 /**
  * Retrieve the list of recipients resulting from the application of this import data source to the
  * specified existing recipient list.
  * 
  * @param alist the list to which this data source will be applied 
  * @param auser the user performing this operation
  * @param asource the recipient list source referencing this importer
  * @return the import results
  * 
  * @see HostedRecipientListSource
  */
 @Override
 @NotNull
 public PersistentLargeObject getImportedRecipientsForSending(@NotNull HostedListBase alist, @NotNull User auser, @NotNull HostedRecipientListSource asource)
  throws InternalServerException, TriggerableAction.ActionNotExecutableException, MessageForUserException
 {
  // Created here as well, since a send may be the first use of this importer.
  if (mLaunchHistory==null)
  {
   mLaunchHistory=new HostedDataImportLaunchHistory();
  }

  try
  {
   UploadSubscribersForm usf=UploadSubscribersForm.prepareForSendingToListImporter(alist);

   // load up the import settings
   modelToBean(usf);
   modelToBean(usf.getmDefaultValuesForm());

   // check for raw data upload
   if (mImportSourceType==ImportSourceType.CSV)
   {
    // A CSV importer takes its file from the recipient list source's reusable settings, not from
    // mCSVFile.
    usf.setmCSVFile(asource.getReusableListImporterSettings().getmCSVFile());
   }

   // No request, mapping, owner name, container or progress reporter is passed here, unlike
   // startLaunchThread.
   usf.processSubscribers(null, null, this, null, null, alist, auser, null, true);

   // Check for success/add result recipients PLO to global hosted list
   if (usf.getSubscriberUploadResult()==null)
   {
    throw new MessageForUserException("app.err.sendExceptionHostedRecipientListImportFailed");
   }

   return usf.getImportedHostedListRecipients().getPLO();
  }
  catch (ActionUserInputException auie)
  {
   // Action exceptions become an Error here, so callers never see them as declared exceptions.
   throw new Error("not supposed to happen");
  }
  catch (ActionException ae)
  {
   throw new Error("not supposed to happen");
  }
  catch (ZXObjectStoreException oses)
  {
   throw new InternalServerException("Unable to create imported recipients PLO before sending.", oses);
  }
 }

 public synchronized void finishLaunchThread()
 {
  mProgressReporter = null;
 }

 public synchronized ProgressReporter getProgressReporter()
 {
  return mProgressReporter;
 }

 public synchronized HostedDataImportLaunchHistory getLaunchHistory()
 {
  return mLaunchHistory;
 }

 /**
  * Clearing mSeqNo makes store allocate a new sequence number and repoint the existing launch
  * token to the new action instead of registering another token.
  */
 public synchronized void storeAfterReimport(String anamespace, String alistName, CacheScope ascope) throws InternalServerException
 {
  mSeqNo=null;

  store(anamespace, alistName, ascope);
 }

 /**
  * Only a DB importer's source is converted to the new scope. The launch token is always replaced
  * by one whose action carries anewScope, and the importer is then stored under anewScope with its
  * sequence number kept.
  */
 public synchronized void moveToNewScope(@NotNull String anamespace, @Nullable String alistName, @NotNull CacheScope aoldScope, @NotNull CacheScope anewScope)
  throws ZXObjectStoreException, InternalServerException
 {
  if (mImportSourceType==ImportSourceType.DB)
  {
   DatabaseSource ds=mDatabaseSource;

   if (ds!=null)
   {
    ds.convertAfterMoveToNewScope(aoldScope, anewScope);
   }
  }
  
  ExternallyTriggeredAction.unRegisterAction(mLaunchSecurityToken);
  mLaunchSecurityToken=ExternallyTriggeredAction.registerAction(new TriggerableHostedDataImport(mSeqNo, anamespace, alistName, anewScope), null);
  store(anamespace, alistName, anewScope);
 }

 /**
  * Store this HostedDataImporter to the registry, first assigning a sequence number and registering its launch action if it has no sequence number yet.
  */
 public synchronized void store(String anamespace, String alistName, CacheScope ascope) throws InternalServerException
 {
  try
  {
   // First save only: allocate a sequence number and bind a launch action to it.
   if (mSeqNo==null)
   {
    mSeqNo=LUIMain.getListContainerCache().mHostedDataImporterSeqNoSynchronizer.getNextSeqNo();

    TriggerableHostedDataImport tahdi=new TriggerableHostedDataImport(mSeqNo, anamespace, alistName, ascope);

    if (mLaunchSecurityToken==null)
    {
     mLaunchSecurityToken=ExternallyTriggeredAction.registerAction(tahdi, null);
    }
    else
    {
     // keep the existing token, but point it at the action for the new seqNo
     ExternallyTriggeredAction.updateRegisteredAction(mLaunchSecurityToken, tahdi);
    }
   }

   // A null list name selects the list container key under anamespace; otherwise the key uses
   // alistName, and anamespace only goes into the triggerable action.
   if (alistName==null)
   {
    LUIMain.getRegistry().put(LUIReg.Key.LIST_CONTAINER_IMPORTER.subkey(anamespace), LUIReg.Entry.make(mSeqNo), this);
   }
   else
   {
    LUIMain.getRegistry().put(LUIReg.Key.HOSTED_LIST_IMPORTER.subkey(alistName), LUIReg.Entry.make(mSeqNo), this);
   }
  }
  catch (ZXObjectStoreException e)
  {
   throw new InternalServerException("Could not store hosted data importer "+getmImporterName(),e);
  }
 }

 /**
  * Re-registers the same action under a new token, so the old token stops working. The action is
  * fetched before the old token is unregistered, and the importer is not stored here.
  */
 public synchronized void createNewSecurityToken()
  throws ZXObjectStoreException
 {
  TriggerableAction ta=ExternallyTriggeredAction.getAction(mLaunchSecurityToken);

  ExternallyTriggeredAction.unRegisterAction(mLaunchSecurityToken);

  mLaunchSecurityToken=ExternallyTriggeredAction.registerAction(ta, null);
 }

 /**
  * @deprecated replaced with {@link #mDatabaseSource}
  */
 @Deprecated
 private String mDatabasePluginClass="";
 /**
  * @deprecated replaced with {@link #mDatabaseSource}
  */
 @Deprecated
 private JDBCPluginParameters mDatabaseParameters;
 /**
  * @deprecated replaced with {@link #mDatabaseSource}
  */
 @Deprecated
 private String mSQLStatement="";
 /**
  * Object to hold LDAP settings
  * @deprecated replaced with {@link #mDatabaseSource}
  */
 @Deprecated
 private LDAPSource mLDAPSource;
}
