/*
 * Represents a drop-in whose content is read from a local file, holding a path and a character
 * encoding that are guarded by the Sync read/write lock on the instance. getContent copies both
 * fields under the read lock, then opens the file through the static getReader outside the lock
 * and builds a ContentInfo from its text. getReader allows a file only if it matches one of the
 * allowed prefixes from the hub registry, compared both as written and after normalization.
 * Refusals and missing files are reported as FileAccessException carrying a preview message key.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.StrutsUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.EditDropInFileForm;
import com.mitevik.lui.model.DropInElementCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.InvalidPathException;
import java.util.TreeSet;

import org.apache.struts.action.ActionForm;

public class DropInElementFile extends DropInElementBase {


  /*
   * The serialVersionUID identifies valid persistent representations of
   * instances of this class: DropInElementFile instances which have been written by
   * serialization methods may only be deserialized if the serialization methods
   * provide code whose version matches the current class version or for which
   * code is available that can convert the written representation into the
   * current version.
   */
  static final long serialVersionUID  = -1186887619229146693L;

  /**
   * Path of the file to read, empty for a new drop-in; volatile so the getters can read it without
   * taking the lock.
   */
  private volatile String mFile;

  /**
   * Charset name passed both to the BOM-aware stream opener and to InputStreamReader.
   */
  private volatile String mEncoding;

  /**
   * Used by the Drop-Ins module to create a new file drop-in
   *
   * @param pOwnerUserID
   * @param pName
   */
  public DropInElementFile(String pOwnerUserID, String pName) {
    super(pOwnerUserID, pName);
    this.mFile = "";
    this.mEncoding = "";
  }

  /** Constructor for cloning */
  private DropInElementFile(DropInElementFile that) {
    super(that);
    this.mFile = that.mFile;
    this.mEncoding = that.mEncoding;
  }

  /** Create a deep copy of the model. The returned object is the same sub-class of DropInElementBase as this. */
  @Override
  public DropInElementBase clone() {
    return new DropInElementFile(this);
  }

  @Override
  public DropInElementBase beanToModel(ActionForm pForm, User user)
          throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException, InvalidUsageException {
    // Holds the instance write lock for the whole update; the third argument tells the base class
    // whether the form is a file drop-in form.
    try (Sync.Lock write = Sync.getWriteLock(this)) {
      return super.beanToModel(pForm, user, pForm instanceof EditDropInFileForm);
    }
  }
  @Override
  public ContentInfo getContent(CacheScope scope) throws FileAccessException, IOException {
    String file, encoding;
    // Copies both fields under the read lock so the path and encoding come from the same state;
    // the file itself is then read without holding the lock.
    try (Sync.Lock read = Sync.getReadLock(this)) {
      file = mFile;
      encoding = mEncoding;
    }
    try (Reader r = getReader(scope, file, encoding)) {
      String content = getContentFromReader(r);
      // The file path serves as the content's source, and the reader is closed when the block
      // exits.
      return new ContentInfo(content, file);
    }
  }
  public static Reader getReader(CacheScope scope, String mFile, String mEncoding) throws FileAccessException, IOException {
    HUBReg.Key key = LUIMain.getHubRegKey(scope);
    HUBRegLocal lHubReg = LUIMain.getHubRegistry();
    // Allowed prefixes for the given scope, falling back to the application-wide entry when the
    // scope has none.
    TreeSet<String> els = (TreeSet<String>) lHubReg.get(key, HUBReg.Entry.DROP_IN_ALLOWED_FILES_PREFIXES);
    if (els == null) {
      els = (TreeSet<String>) lHubReg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.DROP_IN_ALLOWED_FILES_PREFIXES);
    }
    // A missing set, or a set holding only "*", refuses every file.
    if (els == null || (els.size() == 1 && "*".equals(els.first()))) {
      throw new FileAccessException(DropInElementCache.DropInError.FILE_PREFIX_NOT_ALLOWED, mFile);
    }
    else {
      String lFile = mFile;
      if (System.getProperty("os.name").contains("Windows")) {
        // case-insensitive comparison for Windows file systems
        lFile = lFile.toLowerCase();
      }
      // The lowercased path is used only for matching; the file is opened with the original mFile.
      String lNormalizedFile = normalizePath(lFile);
      for (String fileElement : els) {
        if (System.getProperty("os.name").contains("Windows")) {
          // case-insensitive comparison for Windows file systems
          fileElement = fileElement.toLowerCase();
        }
        String lNormalizedPrefix = normalizePath(fileElement);
        // Both tests must pass: the raw prefix test on the path as written, and the normalized
        // test so ".." cannot leave the prefix. Example: with prefix "/data/in/",
        // "/data/in/../etc/x" passes the first test but normalizes to "/etc/x" and fails the
        // second. An invalid path normalizes to null and never matches.
        if (lFile.startsWith(fileElement) && lNormalizedFile != null && lNormalizedPrefix != null &&
            lNormalizedFile.startsWith(lNormalizedPrefix)) {
          try {
            // Open the file
            InputStream in = StrutsUtil.getInputStreamUTF8BOMAware(mFile, mEncoding);
            try {
              // An unknown encoding name throws here; the stream is closed first, with any close
              // failure attached as suppressed.
              return new InputStreamReader(in, mEncoding);
            }
            catch (IOException | RuntimeException e) {
              try {
                in.close();
              }
              catch (IOException ce) {
                e.addSuppressed(ce);
              }
              throw e;
            }
          }
          catch (FileNotFoundException e) {
            // A file that cannot be found or opened becomes FILE_NOT_FOUND; other IOExceptions
            // propagate unchanged.
            throw new FileAccessException(DropInElementCache.DropInError.FILE_NOT_FOUND, mFile);
          }
        }
      }

      // Reached when no prefix matched.
      throw new FileAccessException(DropInElementCache.DropInError.FILE_PREFIX_NOT_ALLOWED, mFile);
    }
  }

  /** Returns the absolute path with "." and ".." segments resolved, keeping a trailing separator, or null if invalid. */
  private static String normalizePath(String pPath) {
    // Empty input returns "" rather than the absolute working directory.
    if (pPath.isEmpty()) {
      return "";
    }
    try {
      String normalized = new File(pPath).getAbsoluteFile().toPath().normalize().toString();
      // Path.normalize drops a trailing separator; restoring it keeps the prefix "/data/in/" from
      // matching "/data/inbox/x" after normalization.
      if ((pPath.endsWith("/") || pPath.endsWith(File.separator)) && !normalized.endsWith(File.separator)) {
        normalized += File.separator;
      }
      return normalized;
    }
    catch (InvalidPathException e) {
      return null;
    }
  }

  @Override
  public String getBaseURL(String pStartURL) {
    // Parent directory with "/" appended, e.g. "/a/b/c.html" gives "/a/b/".
    return new File(pStartURL).getParent() + "/";
  }

  public String getmFile() {
    return mFile;
  }

  @SuppressWarnings("unused")
  private void setmFile(String pFile) {
    // Callers must hold the instance write lock; the assert checks this only when assertions are
    // enabled.
    assert Sync.hasWriteLock(this);
    this.mFile = pFile;
  }

  public String getmEncoding() {
    return mEncoding;
  }

  @SuppressWarnings("unused")
  private void setmEncoding(String pEncoding) {
    // Same write-lock rule as setmFile.
    assert Sync.hasWriteLock(this);
    this.mEncoding = pEncoding;
  }

  /**
   * Passes the error type, its preview message key and the file name up to
   * ExternalFileAccessException.
   */
  private static class FileAccessException extends ExternalFileAccessException {
    private FileAccessException(@NotNull DropInElementCache.DropInError pType, @NotNull String pFileName) {
      super(pType, getPreviewErrorKey(pType), pFileName);
    }

    private static String getPreviewErrorKey(@NotNull DropInElementCache.DropInError type) {
      switch (type) {
        case FILE_PREFIX_NOT_ALLOWED:
          return "dropIns/fileDropIn.err.filePrefixNotAllowed";
        case FILE_NOT_FOUND:
          return "dropIns/fileDropIn.err.fileNotFound";
        // Only the two file error types have keys; any other type raises an Error from the
        // constructor.
        default:
          throw new Error("Should not happen");
      }
    }
  }
}
