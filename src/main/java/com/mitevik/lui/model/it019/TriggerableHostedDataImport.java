/*
 * Starts a configured data importer on a hosted list, or on its container, when an action is
 * triggered externally, optionally feeding it an uploaded file. For CSV importers that are not
 * just-in-time, setDataFile must supply the file and encoding before perform runs. perform finds
 * the container in the cache, read-locks the container and then the target object, and
 * synchronizes on the importer. It then checks the importer's state, prepares the file data and
 * starts the importer's launch thread, reporting OK, WAS_RUNNING or FAILED.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.StrutsUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ImportSourceType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.TriggeredActionResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.upload.FormFile;

public class TriggerableHostedDataImport extends TriggerableHostedObjectBaseAction
  implements TriggerableAction.ActionWithAdditionalData
{
  /**
   * Looked up on the target object each time perform runs, so it is stored as a sequence number
   * rather than a reference.
   */
  private final String mImporterSeqNo;
  /**
   * Transient, so after serialization this is null and a CSV import needing an upload ends in
   * ActionNotExecutableException.
   */
  private transient FormFile mUploadedFileForLaunch;
  private transient String mFileEncodingForLaunch;
  private static final long serialVersionUID = -6641354567205793806L;

  public TriggerableHostedDataImport(String pImporterSeqNo, String pContainerSeqNo, String pListSeqNo, CacheScope pOwner)
  {
    super(pContainerSeqNo, pListSeqNo, pOwner);
    this.mImporterSeqNo = pImporterSeqNo;
  }

  public void setDataFile(FormFile pDataFile, String pCharacterEncoding)
  {
    this.mUploadedFileForLaunch = pDataFile;
    this.mFileEncodingForLaunch = pCharacterEncoding;
  }

  /**
   * Charset.isSupported throws IllegalArgumentException for a null name and
   * IllegalCharsetNameException, a subclass, for a malformed one; both are mapped to false.
   */
  private static boolean isSupportedEncoding(String pEncoding)
  {
    try
    {
      return Charset.isSupported(pEncoding);
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }

  public String getLogMessage()
  {
    // A non-null list number means the import targets that list, so the message names both the
    // list and the container.
    if (this.mListSeqNo != null) {
      return "Triggerable import " + this.mImporterSeqNo + " for list " + this.mListSeqNo + " of container " + this.mContainerSeqNo;
    }
    return "Triggerable import " + this.mImporterSeqNo + " for container " + this.mContainerSeqNo;
  }

  public boolean isResponseNeededToPerformAction()
  {
    return false;
  }

  public TriggeredActionResult perform(HttpServletRequest pRequest, HttpServletResponse pResponse, String pExternallyTriggeredActionKey)
    throws TriggerableAction.InvalidActionStateException, TriggerableAction.ActionNotExecutableException
  {
    // Always throws; the request-only overload below does the work.
    throw new UnsupportedOperationException();
  }

  public TriggeredActionResult perform(HttpServletRequest pRequest, String pExternallyTriggeredActionKey)
    throws InternalServerException, TriggerableAction.ActionNotExecutableException, ZXObjectStoreException
  {
    try
    {
      try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
      {
        // An unknown container is reported as a server error, not as an unexecutable action.
        ListContainer listContainer = LUIMain.getListContainerCache().getEntry(this.mOwner, this.mContainerSeqNo);
        if (listContainer == null) {
          throw new InternalServerException("Unable to trigger import externally");
        }
        // The container is locked before the list, and both locks are held until the launch thread
        // has been started.
        try (Sync.Lock ll = Sync.getReadLock(listContainer))
        {
          if (listContainer.getmOwner() == null) {
            throw new TriggerableAction.ActionNotExecutableException("cannot import to an ownerless dataset");
          }
          HostedObjectBase hostedObject;
          // With a list number the importer is taken from that list; without one the container
          // itself is the target.
          if (this.mListSeqNo != null)
          {
            hostedObject = listContainer.getHostedList(this.mListSeqNo);
            if (hostedObject == null) {
              throw new InternalServerException("Unable to trigger import externally");
            }
          }
          else {
            hostedObject = listContainer;
          }
          try (Sync.Lock l = Sync.getReadLock(hostedObject))
          {
            HostedDataImporter importer = hostedObject.getImporter(this.mImporterSeqNo);
            if (importer == null) {
              throw new InternalServerException("Unable to trigger import externally");
            }
            // Synchronizing on the importer makes the running check and the launch one step for
            // other callers that synchronize on the same importer.
            synchronized (importer)
            {
              // A non-null progress reporter means a run is active, so no second run starts.
              if (importer.getProgressReporter() != null) {
                return TriggeredActionResult.WAS_RUNNING;
              }
              // An importer that is incomplete or disabled yields FAILED rather than an exception.
              if ((!importer.ismComplete()) || (!importer.ismEnabled())) {
                return TriggeredActionResult.FAILED;
              }
              
              String fileName = null;
              String fileEncoding = null;
              PersistentLargeObject fileData = null;
              // Only non-just-in-time CSV sources need the upload; otherwise the file name,
              // encoding and data stay null.
              if ((importer.getmImportSourceType() == ImportSourceType.CSV) && (!importer.getmCSVFile().isJustInTime()))
              {
                if ((this.mUploadedFileForLaunch == null) || (this.mUploadedFileForLaunch.getFileSize() == 0)) {
                  throw new TriggerableAction.ActionNotExecutableException("missing or invalid upload file");
                }
                ZSpreadsheetDocumentDetails sheetDetails = importer.getmCSVFile().getmSpreadsheetDocumentDetails();
                // Without spreadsheet details the upload is read as text in the caller's encoding;
                // with them the named sheet is extracted instead.
                if (sheetDetails == null)
                {
                  if (!isSupportedEncoding(this.mFileEncodingForLaunch)) {
                    throw new TriggerableAction.ActionNotExecutableException("missing or invalid file encoding");
                  }
                  
                  InputStream inputStream = StrutsUtil.getInputStreamUTF8BOMAware(this.mUploadedFileForLaunch, this.mFileEncodingForLaunch);
                  fileData = new PersistentLargeObject(inputStream, false);
                }
                else
                {
                  try
                  {
                    fileData = sheetDetails.mType.getReader().getSheetPLO(this.mUploadedFileForLaunch, sheetDetails.mSheetName);
                    this.mFileEncodingForLaunch = "UTF-8";
                  }
                  catch (ExternalDataAccessException ex)
                  {
                    return TriggeredActionResult.FAILED;
                  }
                }
                fileEncoding = this.mFileEncodingForLaunch;
                fileName = this.mUploadedFileForLaunch.getFileName();
              }
              
              try
              {
                // The two null arguments and the container's owner are passed straight to the
                // importer's launch.
                importer.startLaunchThread(hostedObject, null, null, listContainer.getmOwner(), pExternallyTriggeredActionKey, fileData, fileName, fileEncoding);
                
                return TriggeredActionResult.OK;
              }
              catch (ActionUserInputException|ActionException e) {
                // These checked exceptions are turned into an Error, so they never reach the
                // caller as action failures.
                throw new Error("not supposed to happen");
              }
            }
          }
        }
      }
    }
    catch (IOException e)
    {
      // An IOException from reading the upload or from the gatekeeper is wrapped as a server
      // error.
      throw new InternalServerException("Unable to trigger import externally", e);
    }
  }
}
