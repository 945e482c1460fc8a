/*
 * Overlays a wrapped request, which may be null, with its own parameters, attributes and session.
 * Lookups check the own data first and then fall back to the wrapped request. Attribute removal is
 * recorded in mRemovedAttributes, so the wrapped request's values are hidden without being
 * changed. The page part (method, paths, locale, dispatcher) is fixed by the constructor
 * arguments, the body is always empty, and client and server data are delegated with local
 * fallbacks when there is no wrapped request.
 */
package com.mitevik.lib.net;

import com.mitevik.lib.struts.IconTag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * The request with which a JSP is run inside the server to get its output as text (see
 * NetUtil.getResultFromJSP): a GET of the page with the given parameters and locale. Parameters,
 * attributes, the session and the client's data come from the original request where there is one;
 * the given parameters and the attributes set on this request come first.
 */
public class InternalJSPRequest implements HttpServletRequest {

  /**
   * The parameters of an internal JSP request, by name, in the order they were put.
   */
  public static class Parameters extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public Parameters() {
    }

    /**
     * @param namesAndValues name, value, name, value, ...
     */
    public Parameters(String... namesAndValues) {
      // The bound i + 1 < length drops an odd trailing name: ("a", "1", "b") puts only a=1. A
      // repeated name takes the later value but keeps its first position.
      for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
        put(namesAndValues[i], namesAndValues[i + 1]);
      }
    }
  }

  private final String mPageName;
  /**
   * Never null after the constructor, so the parameter methods need no null check on it.
   */
  private final Parameters mParameters;
  private final Locale mLocale;
  private final IconTag.SVGWriter mSVGWriter;
  /**
   * May be null; every method that delegates to it checks for that first.
   */
  private final HttpServletRequest mRequest;
  /**
   * Used without a null check by getContextPath, getRequestDispatcher and getRealPath, so it must
   * be given.
   */
  private final ServletContext mServletContext;
  private final HashMap<String, Object> mAttributes = new HashMap<String, Object>();
  /** Names of the original request's attributes that were removed from this request. */
  private final Set<String> mRemovedAttributes = new LinkedHashSet<String>();
  /**
   * Only used when there is no wrapped request; created on the first getSession(true).
   */
  private HttpSession mOwnSession;
  /**
   * Only reported back by getCharacterEncoding; there is no body for it to decode.
   */
  private String mCharacterEncoding = "UTF-8";

  public InternalJSPRequest(String pageName, Parameters parameters, Locale locale, IconTag.SVGWriter svgWriter,
                            HttpServletRequest request, ServletContext servletContext) {
    mPageName = pageName;
    mParameters = parameters != null ? parameters : new Parameters();
    mLocale = locale != null ? locale : Locale.getDefault();
    mSVGWriter = svgWriter;
    mRequest = request;
    mServletContext = servletContext;
  }

  /**
   * The way the icons of the page are written (see IconTag).
   */
  public IconTag.SVGWriter getSVGWriter() {
    return mSVGWriter;
  }

  // ---------------------------------------------------------------- parameters

  @Override
  public String getParameter(String name) {
    // containsKey rather than a null test, so an own parameter put with a null value still hides
    // the wrapped request's value.
    if (mParameters.containsKey(name)) {
      return mParameters.get(name);
    }
    return mRequest != null ? mRequest.getParameter(name) : null;
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    // The wrapped request's parameters go in first and own values then replace them as one-value
    // arrays. A replaced name keeps the wrapped request's position in the order, and new names
    // follow.
    LinkedHashMap<String, String[]> result = new LinkedHashMap<String, String[]>();
    if (mRequest != null) {
      result.putAll(mRequest.getParameterMap());
    }
    for (Map.Entry<String, String> entry : mParameters.entrySet()) {
      result.put(entry.getKey(), new String[] {entry.getValue()});
    }
    return Collections.unmodifiableMap(result);
  }

  @Override
  public Enumeration<String> getParameterNames() {
    // Built from a new merged map on each call, so names and values always agree with
    // getParameterMap.
    return Collections.enumeration(getParameterMap().keySet());
  }

  @Override
  public String[] getParameterValues(String name) {
    return getParameterMap().get(name);
  }

  @Override
  public String getQueryString() {
    // Only own parameters make up the query string; the wrapped request's query is not included,
    // and with no own parameters the result is null even if the wrapped request had one.
    if (mParameters.isEmpty()) {
      return null;
    }
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> entry : mParameters.entrySet()) {
      if (query.length() > 0) {
        query.append('&');
      }
      try {
        // Names and values are form-encoded as UTF-8, with a null value written as empty:
        // Parameters("q", "a b") gives "q=a+b".
        query.append(java.net.URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
          .append(java.net.URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        // The platform always supports UTF-8, so this is not reached in practice.
        throw new Error(e);
      }
    }
    return query.toString();
  }

  // ---------------------------------------------------------------- attributes

  @Override
  public Object getAttribute(String name) {
    if (mAttributes.containsKey(name)) {
      return mAttributes.get(name);
    }
    // An own attribute wins; otherwise the wrapped request's value shows only while its name has
    // not been removed here.
    return mRequest != null && !mRemovedAttributes.contains(name) ? mRequest.getAttribute(name) : null;
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    LinkedHashSet<String> names = new LinkedHashSet<String>();
    if (mRequest != null) {
      // The wrapped request's names without the removed ones come first, then own names. An own
      // name that is already present keeps its earlier position.
      names.addAll(Collections.list(mRequest.getAttributeNames()));
      names.removeAll(mRemovedAttributes);
    }
    names.addAll(mAttributes.keySet());
    return Collections.enumeration(names);
  }

  @Override
  public void setAttribute(String name, Object o) {
    // A null value counts as removal, as the servlet API defines for setAttribute.
    if (o == null) {
      removeAttribute(name);
    } else {
      mAttributes.put(name, o);
      // Keeps mRemovedAttributes limited to names that currently have no value on this request.
      mRemovedAttributes.remove(name);
    }
  }

  @Override
  public void removeAttribute(String name) {
    mAttributes.remove(name);
    // Masks the wrapped request's attribute of the same name for this request only; the wrapped
    // request itself keeps it.
    mRemovedAttributes.add(name);
  }

  // ---------------------------------------------------------------- session

  @Override
  public HttpSession getSession(boolean create) {
    if (mRequest != null) {
      // With a wrapped request its session is shared, so session values set by the page land in
      // the real session.
      return mRequest.getSession(create);
    }
    // Without a wrapped request, getSession(false) returns null until a session has been created,
    // and later calls all return the same SimpleDummySession.
    if (mOwnSession == null && create) {
      mOwnSession = new SimpleDummySession();
    }
    return mOwnSession;
  }

  @Override
  public HttpSession getSession() {
    return getSession(true);
  }

  @Override
  public String changeSessionId() {
    return mRequest != null ? mRequest.changeSessionId() : null;
  }

  @Override
  public String getRequestedSessionId() {
    return mRequest != null ? mRequest.getRequestedSessionId() : null;
  }

  @Override
  public boolean isRequestedSessionIdValid() {
    return mRequest != null && mRequest.isRequestedSessionIdValid();
  }

  @Override
  public boolean isRequestedSessionIdFromCookie() {
    return mRequest != null && mRequest.isRequestedSessionIdFromCookie();
  }

  @Override
  public boolean isRequestedSessionIdFromURL() {
    return mRequest != null && mRequest.isRequestedSessionIdFromURL();
  }

  @Override
  @Deprecated
  public boolean isRequestedSessionIdFromUrl() {
    return isRequestedSessionIdFromURL();
  }

  // ---------------------------------------------------------------- the page

  @Override
  public String getMethod() {
    // The page is always run as a GET, whatever the wrapped request was.
    return "GET";
  }

  @Override
  public String getContextPath() {
    return mServletContext.getContextPath();
  }

  @Override
  public String getServletPath() {
    // The whole page name is the servlet path and the path info is null.
    return mPageName;
  }

  @Override
  public String getPathInfo() {
    return null;
  }

  @Override
  public String getPathTranslated() {
    return null;
  }

  @Override
  public String getRequestURI() {
    // Context "/app" and page "/mail/body.jsp" give "/app/mail/body.jsp".
    return getContextPath() + mPageName;
  }

  @Override
  public StringBuffer getRequestURL() {
    return new StringBuffer(getScheme() + "://" + getServerName() + ":" + getServerPort() + getRequestURI());
  }

  @Override
  public ServletContext getServletContext() {
    return mServletContext;
  }

  @Override
  public RequestDispatcher getRequestDispatcher(String path) {
    // A relative path is resolved against the page's folder: page "/mail/body.jsp" and "part.jsp"
    // give "/mail/part.jsp". A page name with no slash gives an empty prefix, so the path stays as
    // given.
    if (!path.startsWith("/")) {
      // relative to the folder of this page
      path = mPageName.substring(0, mPageName.lastIndexOf('/') + 1) + path;
    }
    return mServletContext.getRequestDispatcher(path);
  }

  @Override
  @Deprecated
  public String getRealPath(String path) {
    return mServletContext.getRealPath(path);
  }

  @Override
  public DispatcherType getDispatcherType() {
    // Always REQUEST, so the page sees a top-level request rather than an include or a forward.
    return DispatcherType.REQUEST;
  }

  @Override
  public Locale getLocale() {
    return mLocale;
  }

  @Override
  public Enumeration<Locale> getLocales() {
    // Only the single locale from the constructor, so locale negotiation in the page cannot fall
    // back to another.
    return Collections.enumeration(Collections.singleton(mLocale));
  }

  @Override
  public String getCharacterEncoding() {
    return mCharacterEncoding;
  }

  @Override
  public void setCharacterEncoding(String env) {
    mCharacterEncoding = env;
  }

  // ---------------------------------------------------------------- no body

  @Override
  public int getContentLength() {
    // -1 means the length is unknown in the servlet API; there is no body.
    return -1;
  }

  @Override
  public long getContentLengthLong() {
    return -1;
  }

  @Override
  public String getContentType() {
    return null;
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    // getInputStream fails, but getReader returns an empty reader, so code that reads text sees
    // the end at once.
    throw new IOException("An internal JSP request has no body");
  }

  @Override
  public BufferedReader getReader() {
    return new BufferedReader(new StringReader(""));
  }

  @Override
  public Collection<Part> getParts() throws ServletException {
    throw new ServletException("An internal JSP request has no parts");
  }

  @Override
  public Part getPart(String name) throws ServletException {
    throw new ServletException("An internal JSP request has no parts");
  }

  @Override
  public AsyncContext startAsync() {
    // Every async entry point throws, which matches isAsyncSupported returning false.
    throw new IllegalStateException("An internal JSP request is not asynchronous");
  }

  @Override
  public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
    throw new IllegalStateException("An internal JSP request is not asynchronous");
  }

  @Override
  public boolean isAsyncStarted() {
    return false;
  }

  @Override
  public boolean isAsyncSupported() {
    return false;
  }

  @Override
  public AsyncContext getAsyncContext() {
    throw new IllegalStateException("An internal JSP request is not asynchronous");
  }

  @Override
  public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws ServletException {
    throw new ServletException("An internal JSP request cannot be upgraded");
  }

  // ---------------------------------------------------------------- client and server, from the original request

  @Override
  public String getAuthType() {
    return mRequest != null ? mRequest.getAuthType() : null;
  }

  @Override
  public Cookie[] getCookies() {
    return mRequest != null ? mRequest.getCookies() : null;
  }

  @Override
  public long getDateHeader(String name) {
    // -1 is the servlet API's value for a missing date header, which is what a page sees without a
    // wrapped request.
    return mRequest != null ? mRequest.getDateHeader(name) : -1;
  }

  @Override
  public String getHeader(String name) {
    return mRequest != null ? mRequest.getHeader(name) : null;
  }

  @Override
  public Enumeration<String> getHeaders(String name) {
    return mRequest != null ? mRequest.getHeaders(name) : Collections.<String>emptyEnumeration();
  }

  @Override
  public Enumeration<String> getHeaderNames() {
    return mRequest != null ? mRequest.getHeaderNames() : Collections.<String>emptyEnumeration();
  }

  @Override
  public int getIntHeader(String name) {
    return mRequest != null ? mRequest.getIntHeader(name) : -1;
  }

  @Override
  public String getRemoteUser() {
    return mRequest != null ? mRequest.getRemoteUser() : null;
  }

  @Override
  public boolean isUserInRole(String role) {
    return mRequest != null && mRequest.isUserInRole(role);
  }

  @Override
  public Principal getUserPrincipal() {
    return mRequest != null ? mRequest.getUserPrincipal() : null;
  }

  @Override
  public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
    // Without a wrapped request, authentication simply reports false.
    return mRequest != null && mRequest.authenticate(response);
  }

  @Override
  public void login(String username, String password) throws ServletException {
    // Login fails without a wrapped request, while logout then does nothing.
    if (mRequest == null) {
      throw new ServletException("No login for an internal JSP request");
    }
    mRequest.login(username, password);
  }

  @Override
  public void logout() throws ServletException {
    if (mRequest != null) {
      mRequest.logout();
    }
  }

  @Override
  public String getProtocol() {
    // Without a wrapped request, the client and server data fall back to a local HTTP/1.1 call on
    // localhost, port 80, from 127.0.0.1.
    return mRequest != null ? mRequest.getProtocol() : "HTTP/1.1";
  }

  @Override
  public String getScheme() {
    return mRequest != null ? mRequest.getScheme() : "http";
  }

  @Override
  public String getServerName() {
    return mRequest != null ? mRequest.getServerName() : "localhost";
  }

  @Override
  public int getServerPort() {
    return mRequest != null ? mRequest.getServerPort() : 80;
  }

  @Override
  public boolean isSecure() {
    return mRequest != null && mRequest.isSecure();
  }

  @Override
  public String getRemoteAddr() {
    return mRequest != null ? mRequest.getRemoteAddr() : "127.0.0.1";
  }

  @Override
  public String getRemoteHost() {
    return mRequest != null ? mRequest.getRemoteHost() : "localhost";
  }

  @Override
  public int getRemotePort() {
    // -1 stands for an unknown port in both getRemotePort and getLocalPort.
    return mRequest != null ? mRequest.getRemotePort() : -1;
  }

  @Override
  public String getLocalName() {
    return mRequest != null ? mRequest.getLocalName() : "localhost";
  }

  @Override
  public String getLocalAddr() {
    return mRequest != null ? mRequest.getLocalAddr() : "127.0.0.1";
  }

  @Override
  public int getLocalPort() {
    return mRequest != null ? mRequest.getLocalPort() : -1;
  }
}
