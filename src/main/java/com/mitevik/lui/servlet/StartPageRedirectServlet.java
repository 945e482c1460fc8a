package com.mitevik.lui.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that forwards requests to the root of the /lui context.
 */
public class StartPageRedirectServlet extends HttpServlet
{
  public StartPageRedirectServlet()
  {
  }

  public void doGet(HttpServletRequest request,
                    HttpServletResponse response)
    throws ServletException,
           IOException
  {
    // The hideGroup init parameter must be configured. Its case and surrounding whitespace are
    // ignored.
    if ("true".equals(getInitParameter(
      "hideGroup").toLowerCase().trim()))
    {
      // Pass the value of the init parameter hideGroup on to the forwarded
      // request as a request attribute:
      request.setAttribute("hideGroup", true);
    }

    // This forwards the request into the separate /lui context, not a path within this servlet's
    // context.
    getServletContext().getContext("/lui").getRequestDispatcher("/").forward(
      request, response);
  }
}
