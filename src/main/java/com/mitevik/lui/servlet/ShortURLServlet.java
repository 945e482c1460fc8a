/*
 * Resolves a short code from the request path and redirects to the full URL stored for it. Lookups
 * run inside the application gatekeeper. Database and internal errors are passed through a private
 * wrapper exception, so a single handler logs them and answers with 500.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ShortURLTable;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class ShortURLServlet extends HttpServlet
    {
	public static final String CONTEXT_NAME="/z";

	@Override
	public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
		{
		// While the application is not running every request gets 500.
		if(!LUIMain.isRunning())
			{
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
			}
		String servletPath=request.getServletPath();
		// Paths shorter than three characters, such as /a, are rejected with 404 before any
		// lookup.
		if(servletPath.length()<3)
			{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
			}
		try
			{
	    	// The gatekeeper entry is released when try-with-resources closes it, including when
	    	// an exception is thrown.
	    	try(Gatekeeper gk=LUIMain.GATEKEEPER.enter())
	    		{
				// substring(1) drops the leading slash, so /abc is looked up as abc; the client
				// address and user agent are passed along with it.
				String urlString=ShortURLTable.get().getFullViewInBrowserURL(servletPath.substring(1),request.getRemoteAddr(),request.getHeader("User-Agent"));
				// A null result means no stored URL matches, which yields 404.
				if(urlString!=null)
					{
					response.sendRedirect(urlString);
					}
				else
					{
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					}
	    		}
	    	catch(SQLException|InternalServerException se)
	    		{
	    		throw new ScInternalServerErrorException(se);
	    		}
    		}
    	catch(ScInternalServerErrorException sce)
    		{
    		// An InternalServerException logs itself; other causes are logged with their stack
    		// trace, and those that are not IOExceptions also trigger a notification.
    		if(sce.getCause() instanceof InternalServerException)
    			{
    			((InternalServerException) sce.getCause()).logException(LUIMain.sLogger,"Error preparing ShortURL data");
    			}
    		else
    			{
    			if(sce.getCause() instanceof IOException)
	    			{
		    		LUIMain.sLogger.log("Error preparing ShortURL data: "+Util.getStackTrace(sce.getCause()));
	    			}
	    		else
		    		{
		    		LUIMain.sLogger.logAndNotify("Error preparing ShortURL data: "+Util.getStackTrace(sce.getCause()));
		    		}
    			}
    		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		}
		}

    /**
     * Private wrapper that carries lookup failures from the inner catch to the outer handler.
     */
    private static class ScInternalServerErrorException extends Exception
    	{
    	private ScInternalServerErrorException(Throwable cause)
    		{
    		super(cause);
    		}
    	}
    }
