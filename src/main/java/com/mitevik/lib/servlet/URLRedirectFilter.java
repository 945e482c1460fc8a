/*
 * Filter that, once path-to-replace is configured, answers every request with a redirect to its
 * servlet path with that text replaced, prefixed by the context path; without it, requests pass
 * down the chain unchanged.
 */
package com.mitevik.lib.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class URLRedirectFilter implements Filter {

    private boolean   mFilterActive;
    private String    mPathToReplace;
    private String    mReplacement;

    public void init(FilterConfig config) throws ServletException {
        mPathToReplace = config.getInitParameter("path-to-replace");

        // Only path-to-replace switches the filter on; replacement is read either way.
        if (mPathToReplace != null)
            mFilterActive = true;

        mReplacement = config.getInitParameter("replacement");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException,ServletException {
        if (mFilterActive) {
            String lServletPath = ((HttpServletRequest)request).getServletPath();
            // With context "/app", servlet path "/old/p.jsp", path-to-replace "/old" and
            // replacement "/new", the target is "/app/new/p.jsp"; every occurrence is replaced,
            // not just the first.
            String lExternalPath = request.getServletContext().getContextPath() +
                lServletPath.replace(mPathToReplace, mReplacement);
            ((HttpServletResponse)response).sendRedirect(((HttpServletResponse)response).encodeRedirectURL(lExternalPath));
        }
        else {
            chain.doFilter(request, response);
        }
    }

    public void destroy() {
    }
}
