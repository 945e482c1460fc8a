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
import com.mitevik.lui.form.EditDropInURLForm;
import com.mitevik.lui.model.DropInElementCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.struts.action.ActionForm;

/**
 * A drop-in whose content is fetched from a URL. The requested URL and each URL it redirects to
 * must match an allowed prefix.
 */
public class DropInElementURL extends DropInElementBase {

  /*
   * The serialVersionUID identifies valid persistent representations of
   * instances of this class: DropInElementURL instances which have been written by
   * serialization methods may only be deserialized if the serialization methods
   * provide code whose version matches the current class version or for which
   * code is available that can convert the written representation into the
   * current version.
   */
  static final long serialVersionUID  = 1675143950035860409L;

  private volatile String mURL;

  private volatile String mEncoding;

  /**
   * Used by the Drop-Ins module to create a new URL drop-in
   *
   * @param pOwnerUserID
   * @param pName
   */
  public DropInElementURL(String pOwnerUserID, String pName) {
    super(pOwnerUserID, pName);
    this.mURL = "";
    this.mEncoding = "";
  }

  /** Constructor for cloning */
  private DropInElementURL(DropInElementURL that) {
    super(that);
    this.mURL = that.mURL;
    this.mEncoding = that.mEncoding;
  }

  /** Create a deep copy of the model. The returned object is the same sub-class of DropInElementBase as this. */
  @Override
  public DropInElementBase clone() {
    return new DropInElementURL(this);
  }

  @Override
  public String getBaseURL(String pStartURL) {
    int i = pStartURL.lastIndexOf('/');
    if (i > 7) { // > "http://".length()
      return pStartURL.substring(0, i + 1);
    }
    else if (i > -1) {
      return pStartURL;
    }
    else {
      return null;
    }
  }

  @Override
  public DropInElementBase beanToModel(ActionForm pForm, User user) throws ActionFormModelBase.ModelExternallyModifiedException,
                                                                          InternalServerException, InvalidUsageException {
    try (Sync.Lock write = Sync.getWriteLock(this)) {
      return super.beanToModel(pForm, user, pForm instanceof EditDropInURLForm);
    }
  }
  @Override
  public ContentInfo getContent(CacheScope scope) throws URLAccessException, IOException {
    String url, encoding;
    // Both fields are copied under one read lock, so URL and encoding match. The fetch then runs
    // outside the lock.
    try (Sync.Lock read = Sync.getReadLock(this)) {
      url = mURL;
      encoding = mEncoding;
    }
    try (URLReader r = getReader(scope, url, encoding)) {
      String content = getContentFromReader(r);
      // The stored URL is the final address after redirects, not the requested one.
      return new ContentInfo(content, r.getmURL().toExternalForm());
    }
  }
  /**
   * Used separately as the connect timeout and the read timeout, 30 000 ms each.
   */
  private static final int TIMEOUT = 30 * 1000; // timeout in milliseconds

  /**
   * URL reader class. Used to keep the URL we really retrieve data from, considering possible redirects.
   */
  public static class URLReader extends InputStreamReader {
    private URL mURL;

    private URLReader(URL pURL, InputStream pInputStream, String pEncoding) throws UnsupportedEncodingException {
      super(pInputStream, pEncoding);
      this.mURL = pURL;
    }

    /**
     * Create a reader from a URL and handle redirections
     *
     * @param pURL
     * @param pEncoding
     * @param pPrefixes the allowed prefixes, checked on each redirect target before it is opened
     * @return reader created from the URL
     */
    private static URLReader createReader(URL pURL, String pEncoding, TreeSet<String> pPrefixes) throws URLAccessException, IOException {
      URL lURL = pURL;
      URLConnection connection;
      // Redirects are followed by hand so the address actually read is known and each target is
      // checked against the prefixes before it is opened. Only 301, 302 and 303 loop again. Any
      // other status ends the loop and keeps that connection.
      Set<String> lVisited = new HashSet<>();
      while (true) {
        if (!lVisited.add(lURL.toExternalForm())) {
          throw new IOException("redirect loop: " + lURL.toExternalForm());
        }
        connection = lURL.openConnection();
        if (connection instanceof HttpURLConnection) {
          HttpURLConnection lConnection = (HttpURLConnection)connection;
          lConnection.setInstanceFollowRedirects(false);
          lConnection.setUseCaches(false);
          lConnection.setConnectTimeout(TIMEOUT);
          lConnection.setReadTimeout(TIMEOUT);
          lConnection.connect();
          int lStatus = lConnection.getResponseCode();

          // Normally, 3xx is redirect
          if (lStatus == HttpURLConnection.HTTP_MOVED_TEMP ||
              lStatus == HttpURLConnection.HTTP_MOVED_PERM ||
              lStatus == HttpURLConnection.HTTP_SEE_OTHER) {
            lURL = new URL(lURL, lConnection.getHeaderField("Location"));
            lConnection.disconnect();
            if (isURLForbidden(lURL.toExternalForm(), pPrefixes)) {
              throw new URLAccessException(DropInElementCache.DropInError.URL_PREFIX_NOT_ALLOWED, lURL.toExternalForm());
            }
            continue;
          }
        }
        else {
          // Non-HTTP connections such as ftp are opened directly, without redirect handling.
          connection.setUseCaches(false);
          connection.connect();
        }
        break;
      }
      InputStream inputStream = StrutsUtil.getInputStreamUTF8BOMAware(connection, pEncoding);
      try {
        return new URLReader(lURL, inputStream, pEncoding);
      }
      catch (IOException | RuntimeException e) {
        try {
          inputStream.close();
        }
        catch (IOException ce) {
          e.addSuppressed(ce);
        }
        throw e;
      }
    }

    public URL getmURL() {
      return mURL;
    }
  }

  /**
   * Prefixes resolve as for file drop-ins: the scope entry first, then the application entry. If
   * neither has prefixes, or the set holds only "*", every URL is rejected.
   */
  public static URLReader getReader(CacheScope scope, String mURL, String mEncoding) throws URLAccessException, IOException {
    HUBReg.Key key = LUIMain.getHubRegKey(scope);
    HUBRegLocal lHubReg = LUIMain.getHubRegistry();
    TreeSet<String> els = (TreeSet<String>) lHubReg.get(key, HUBReg.Entry.DROP_IN_ALLOWED_URLS_PREFIXES);
    if (els == null) {
      els = (TreeSet<String>) lHubReg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.DROP_IN_ALLOWED_URLS_PREFIXES);
    }
    if (els == null || (els.size() == 1 && "*".equals(els.first()))) {
      throw new URLAccessException(DropInElementCache.DropInError.URL_PREFIX_NOT_ALLOWED, mURL);
    }
    else {
      try {
        URL url = new URL(mURL);
        // Checked before connecting, so a URL outside the prefixes is never opened.
        if (isURLForbidden(url.toExternalForm(), els)) {
          throw new URLAccessException(DropInElementCache.DropInError.URL_PREFIX_NOT_ALLOWED, mURL);
        }
        URLReader lURLReader = URLReader.createReader(url, mEncoding, els);
        // The reader checked each redirect target, so the final URL is within the prefixes too.
        String finalUrl = lURLReader.getmURL().toExternalForm();
        // Only http, https and ftp are accepted as final protocols.
        if (!finalUrl.startsWith("http://")  && !finalUrl.startsWith("https://") && !finalUrl.startsWith("ftp://")) {
          // unsupported
          lURLReader.close();
          throw new IOException("unsupported protocol: " + lURLReader.getmURL().getProtocol());
        }
        return lURLReader;
      }
      catch(MalformedURLException e) {
        throw new URLAccessException(DropInElementCache.DropInError.MALFORMED_URL, mURL);
      }
      catch(FileNotFoundException | UnknownHostException e) {
        throw new URLAccessException(DropInElementCache.DropInError.PAGE_NOT_FOUND, mURL);
      }
    }
  }
  /**
   * A plain string prefix test. An empty prefix admits every URL, and an empty set forbids all.
   */
  private static boolean isURLForbidden(String url, TreeSet<String> prefixes) {
    boolean isAllowed = false;
    for (String prefix : prefixes) {
      if (url.startsWith(prefix)) {
        isAllowed = true;
        break;
      }
    }
    return !isAllowed;
  }
  public String getmURL() {
    return mURL;
  }

  /**
   * Callers must hold the write lock on this instance.
   */
  private void setmURL(String pURL) {
    assert Sync.hasWriteLock(this);
    this.mURL = pURL;
  }

  public String getmEncoding() {
    return mEncoding;
  }

  private void setmEncoding(String pEncoding) {
    assert Sync.hasWriteLock(this);
    this.mEncoding = pEncoding;
  }

  private static class URLAccessException extends ExternalFileAccessException {
    private URLAccessException(@NotNull DropInElementCache.DropInError pType, @NotNull String pURL) {
      super(pType, getPreviewErrorKey(pType), pURL);
    }

    /**
     * Only these three URL errors have keys. Any other type throws Error.
     */
    private static String getPreviewErrorKey(@NotNull DropInElementCache.DropInError pType) {
      switch (pType) {
        case URL_PREFIX_NOT_ALLOWED:
          return "dropIns/urlDropIn.err.urlPrefixNotAllowed";
        case MALFORMED_URL:
          return "dropIns/urlDropIn.err.malformedUrl";
        case PAGE_NOT_FOUND:
          return "dropIns/urlDropIn.err.pageNotFound";
        default:
          throw new Error("Should not happen");
      }
    }
  }
}
