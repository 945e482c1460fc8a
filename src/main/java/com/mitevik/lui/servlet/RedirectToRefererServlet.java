/*
 * Sends the browser back to the page it came from by writing a small script that sets
 * document.location to the Referer header, instead of using an HTTP redirect.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectToRefererServlet extends LUIServletBase
    {
	public RedirectToRefererServlet()
		{
		super(false,true);
		}

	@Override
	protected void writeToResponse(HttpServletRequest request,HttpServletResponse response) throws BadRequestServletException,NotFoundServletException,UnableToWriteServletResponseException
		{
		// escaped, since the header is client-controlled and ends up inside a script
		String referer=Util.encodeStringForJavaScript(String.valueOf(request.getHeader("Referer")));
		// A missing header becomes the text null via String.valueOf, so the script then navigates
		// to a relative path of that name.
		String scString="<script type=\"text/javascript\">\n"
		        +"document.location.href='"+referer+"';\n"
		        +"</script>";
		PrintWriter writer=null;
		try
			{
			writer=response.getWriter();
			}
		catch(IOException e)
			{
			// Only getting the writer can fail here; println and flush on a PrintWriter do not
			// throw.
			throw new UnableToWriteServletResponseException("Unable to redirect to referer",e);
			}
		writer.println(scString);
		writer.flush();
		}
    }
