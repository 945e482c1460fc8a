package com.mitevik.lui.model;

import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;

import java.util.HashMap;

import javax.servlet.http.HttpSession;

/**
 * Per-session record of the preview job selected for each drop-in, keyed by file name.
 */
public class DropInPreviewInfo {

  // Static constants:

  // Session attribute key under which the instance is stored.
  private static final String SESSION_KEY = DropInPreviewInfo.class.getSimpleName() + ".sessionKey";

  // Properties:

  /* One key-value pair for each Drop-in whose preview job is selected (value) for that Drop-in's file-name (key).
   *
   * The file-names might have cool characters like blank spaces.
   * Maps will do a great job with those guys.
   *
   * Information will disappear when the HttpSession ends.
   */
  private final HashMap<String, String> mSelectedPreviewJobIDs = new HashMap<String, String>();

  private final HttpSession mSession;

  // DropInPreviewInfo(): Any instance must be stored in the user's session.
  public DropInPreviewInfo(final HttpSession session) throws InvalidUsageException {
    mSession = session;
  }

  // get: Returns the instance stored in the session.
  // If there is no instance currently in the session, just create a new empty one and store it.
  @NotNull
  public static DropInPreviewInfo get(final HttpSession session) throws InvalidUsageException {
    DropInPreviewInfo instance = (DropInPreviewInfo)session.getAttribute(SESSION_KEY);
    if (instance == null) {
      // Stored at once so that later calls within the same session reuse this instance and its
      // selections.
      session.setAttribute(SESSION_KEY, instance = new DropInPreviewInfo(session));
    }
    return instance;
  }

  // getSelectedPreviewJobID: Returns the ID of a page-preview job (or null).
  // Gets (or creates) the instance stored in the user session, and uses it to get the requested data.
  @NotNull
  public static String getSelectedPreviewJobID(
      final HttpSession session,
      final String file_name
    ) throws InvalidUsageException {
    // Even a plain lookup creates and stores an instance when none exists.
    final DropInPreviewInfo instance = get(session);
    return instance.getSelectedPreviewJobID(file_name);
  }

  // getSelectedPreviewJobID: Returns the ID of a page-preview job (or null).
  public String getSelectedPreviewJobID(
      final String file_name
    ) {
    return mSelectedPreviewJobIDs.get(file_name); // This might be null. That's okay.
  }

  // setSelectedPreviewJob: Stores the ID of a page-preview job which is selected.
  public void setSelectedPreviewJob(
      final String file_name,
      final String job_id
    ) {
    // Replaces any earlier selection for the same file name. A null job ID is stored as a value,
    // so a later lookup cannot tell it from no selection.
    mSelectedPreviewJobIDs.put(file_name, job_id);
  }


}
