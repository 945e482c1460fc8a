package com.mitevik.lib.servlet;

import com.mitevik.lib.util.Util;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

// This filter makes servlet paths case insensitive on Windows: the requested servlet path is replaced
// by the path with the case found in the file system.
public class CaseInsensitiveFilter implements Filter {

    /**
     * Decided once in init and then only read for each request.
     */
    private boolean mFilterActive;

    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init( FilterConfig pFilterConfig )
    	throws ServletException {

        // Only on Windows does the filter change anything; on other systems every request passes
        // through untouched.
        mFilterActive = Util.isOSWindows();

    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
        // nothing is done
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(
            ServletRequest pRequest,
            ServletResponse pResponse,
            FilterChain pFilterChain )

    	throws IOException, ServletException {

        ServletRequest t_request = pRequest;

        // Non-HTTP requests are never wrapped.
        if( mFilterActive && ( t_request instanceof HttpServletRequest ) ) {

            // getSession() below creates a session when the request has none. The canonical path
            // uses the file system's case, and backslashes are turned into '/' so it can be
            // compared with the servlet path. For example, "/pages/a.jsp" against
            // "C:/app/Pages/A.jsp" yields "/Pages/A.jsp".
            HttpServletRequest t_httpRequest = ( HttpServletRequest ) t_request;

            // access to the servlet path (HTTP URL part)
            String servletPath = t_httpRequest.getServletPath();

            // get real (file system) path to the file corresponding to servlet path
            String realFilePath = t_httpRequest.getSession().getServletContext().getRealPath( servletPath );
            File testFile = ( realFilePath == null ) ? null : new File( realFilePath );

            // if the file doesn't exist, the request is passed on unchanged
            if ( testFile != null && testFile.exists() ) {

                // get absolute path to the file found
                String realPath = ( testFile.getCanonicalPath() ).replace( '\\', '/' );

                // check if the real path ends with servlet path. If not - the case differs, request with servlet path can't be found.
                if( !realPath.endsWith( servletPath ) ) {

                    // servlet path in file system has different case than the servlet path.

                    // it has real case. Store it:
                    final String realCasePath = realPath.substring( realPath.length() - servletPath.length() );

                    // change servlet path to the real case
                    t_request = new HttpServletRequestWrapper( t_httpRequest ) {
                        // Only the servlet path is replaced. Other request methods still return
                        // the case that was originally requested.
                        public String getServletPath() {
                            return realCasePath;
                        }
                    };

                }

            }

        }

        // do chain with changed or not-changed request
        pFilterChain.doFilter( t_request, pResponse );

    }


}
