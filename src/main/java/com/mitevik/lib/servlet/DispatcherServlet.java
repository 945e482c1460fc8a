package com.mitevik.lib.servlet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles requests to a page. The first segment of the path info is treated as the
 * name of the method to invoke upon reception (<code>handleRequest</code> if there is none).
 * <pre>
 * Usage example: in the doPost method of a subclass,
 *   Method myMethod = getController(this, getMethodName(request));
 *   try {
 *     // passes the request to myMethod
 *     dispatch(myMethod, this, request, response);
 *   } catch (ServletException e) { /* handle exception * / }
 * </pre>
 * After instantiation <code>mDoSessionTest</code> should be set to <code>true</code>
 * if you want a session to be established (if existing) before an action is taken.
 * You should implement {@link #handleControllerNotFound(HttpServletRequest, HttpServletResponse)}
 * to redirect to a different URL.
 */
public abstract class DispatcherServlet extends SessionServlet {

  /** FORMAL_ARGS are the formal arguments of every controller method
    * that can be dispatched to.
    */
  private final static Class<?>[] FORMAL_ARGS = new Class[]{ HttpServletRequest.class,
          HttpServletResponse.class };

  /** These fields should be set in the subclass' constructor. */

  /** <code>mDoSessionTest</code> should be set to <code>true</code> if you want a
    * session to be established (if existing) before the action is taken.
    */
  protected boolean mDoSessionTest;

  /** Set this field to <code>true</code> if you want to
   * disable browser caching for each page, to <code>false</code> (default value) if
   * the servlet doesn't produce response caused by a request and
   * thus doesn't have to disable caching.
   */
  protected boolean mDoDisableCaching;


  /** Calls the superclass' doGet if caching is to be disabled, then DispatcherServlet#doGetOrPost(HttpServletRequest, HttpServletResponse). */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException
  {
    // When mDoDisableCaching is false the superclass is skipped entirely; otherwise it runs first
    // on the same request and response, then dispatching follows.
    if (mDoDisableCaching) super.doGet(request, response);
    doGetOrPost(request, response);
  }

  /** Calls the superclass' doPost if caching is to be disabled, then DispatcherServlet#doGetOrPost(HttpServletRequest, HttpServletResponse). */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException
  {
    if (mDoDisableCaching) super.doPost(request, response);
    doGetOrPost(request, response);
  }

  /** Is called when no controller (method for the getPathInfo() subdocument) can be found.
   * You should implement this method to redirect to a different URL.
   */
  protected abstract void handleControllerNotFound(HttpServletRequest request, HttpServletResponse response);

  /** "doGetOrPost"<br>
   * <br>
   *    Handles the incoming http get and post request by enclosing the request handling method with an exception handler.
   * <p>
   *    <dl>
   *       <dt><b>Parameters</b></dt>
   *       <dd>
   *          <ul>
   *             <li> <code>request</code> : the incoming request
   *             <li> <code>response</code> : the outgoing response
   *          </ul>
   *       </dd>
   *       <dt><b>Exceptions</b></dt>
   *       <dd>
   *          <ul>
   *             <li> <code>IOException</code>
   *          </ul>
   *       </dd>
   *    </dl>
   * </p>
   */
  protected void doGetOrPost(HttpServletRequest request, HttpServletResponse response)
          throws IOException
  {
    // A null result from testSession stops the request before any controller runs.
    if (mDoSessionTest) {
      if (testSession(request, response) == null)
        return;
    }

    try {
      // Set before dispatch so the controller and anything it forwards to can read the servlet
      // path.
      request.setAttribute("servletPath", request.getServletPath());
      // Reflection failures arrive here as ControllerNotFoundException and reach
      // handleControllerNotFound; exceptions thrown inside the controller propagate.
      dispatch(getController(this, getMethodName(request)), this, request, response);
    } catch (ControllerNotFoundException e) {
      handleControllerNotFound(request, response);
    }
  }

  /** "dispatch"<br>
   * <br>
   *    End of the request handling chain. Method loading and execution is done here.
   * <p>
   *    <dl>
   *       <dt><b>Parameters</b></dt>
   *       <dd>
   *          <ul>
   *             <li> <code>m</code> : the controller method to invoke
   *             <li> <code>object</code> : the object the method is invoked on
   *             <li> <code>req</code> : the incoming http request
   *             <li> <code>res</code> : the outgoing http response
   *          </ul>
   *       </dd>
   *       <dt><b>Exceptions</b></dt>
   *       <dd>
   *          <ul>
   *             <li> <code>ControllerNotFoundException</code>
   *          </ul>
   *       </dd>
   *    </dl>
   * </p>
   */
  protected void dispatch(Method m, Object object, HttpServletRequest req,
          HttpServletResponse res) throws ControllerNotFoundException
  {
    // Argument order must match FORMAL_ARGS: request first, then response.
    Object[] args = new Object[]{ req, res };

    try {
      m.invoke(object, args);
    } catch (IllegalAccessException e) {
      throw new ControllerNotFoundException("couldn't access method");
    } catch (InvocationTargetException e) {
      throw new RuntimeException("controller method failed", e.getCause());
    }
  }

  /** "getController"<br>
   * <br>
   *    Gets the controller (=method with the name <code>methodName</code> for the <code>object</code>) that can handle the request.
   * <p>
   *    <dl>
   *       <dt><b>Parameters</b></dt>
   *       <dd>
   *          <ul>
   *             <li> <code>object</code> : an object
   *             <li> <code>methodName</code> : the name of the method required to handle the request
   *          </ul>
   *       </dd>
   *       <dt><b>Returns</b></dt>
   *       <dd>
   *          <ul>
   *             <li> a <code>Method</code> that can handle the request
   *          </ul>
   *       </dd>
   *       <dt><b>Exceptions</b></dt>
   *       <dd>
   *          <ul>
   *             <li> <code>ControllerNotFoundException</code>
   *          </ul>
   *       </dd>
   *    </dl>
   * </p>
   */
  protected Method getController(Object object, String methodName) throws ControllerNotFoundException
  {
    Method m;

    try {
      // getMethod finds only public methods, inherited ones included, whose parameters are exactly
      // (HttpServletRequest, HttpServletResponse); any such method can be reached by its name as
      // the first path segment.
      m = object.getClass().getMethod(methodName, FORMAL_ARGS);
    } catch (NoSuchMethodException e) {
      throw new ControllerNotFoundException("couldn't get method");
    }

    return m;
  }

  /** "getMethodName"<br>
   * <br>
   * Determines and returns the name of the method that has to be called upon
   * reception of a servlet request.
   */
  protected String getMethodName(HttpServletRequest req){
    final String HANDLE_REQUEST = "handleRequest";

    // Examples: no path info or "/" gives "handleRequest"; "/list/42" gives "list".
    if (req.getPathInfo() == null) return HANDLE_REQUEST;
    StringTokenizer tok = new StringTokenizer(req.getPathInfo(), "/");
    if (tok.hasMoreTokens()) return tok.nextToken();
    return HANDLE_REQUEST;
  }

  // ********************************************* INNER CLASS ********************************************* //
  /** Local exception for the <code>DispatcherServlet</code> adapter. */
  private static class ControllerNotFoundException extends ServletException	{
    // ********************************************* CONSTRUCTORS *********************************************
    /** "ControllerNotFoundException" <br>
      * <br>
      * Creates the exception with the given message.
      */
      private ControllerNotFoundException(String message) { super(message); }
  }
  // ********************************************* INNER CLASS ********************************************* //
}
