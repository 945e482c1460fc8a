/*
 * Each override forwards straight to mRequest, the request captured by the base constructor, so
 * authentication, login state, multipart parts, the servlet context, async handling and the
 * dispatcher type all come from the original request, while the parameter getters keep returning
 * the decoded copy.
 */
package com.mitevik.lib.servlet;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

// Delegates the Servlet API 3.0 request methods to the original request.
public class ParameterDecodingServletRequest_ServletAPI_3_0 extends ParameterDecodingServletRequest
{
	/**
	 * Constructor
	 * @see ParameterDecodingServletRequest#ParameterDecodingServletRequest(HttpServletRequest)
	 */
	public ParameterDecodingServletRequest_ServletAPI_3_0(HttpServletRequest pRequest)
	{
		super(pRequest);
	}

	@Override
    public boolean authenticate(HttpServletResponse response)
            throws IOException, ServletException
	{
		return mRequest.authenticate(response);
	}

	@Override
    public void login(String username, String password)
            throws ServletException
	{
		mRequest.login(username, password);
	}

	@Override
    public void logout()
            throws ServletException
	{
		mRequest.logout();
	}

	@Override
    public Collection<Part> getParts()
            throws IOException, IllegalStateException, ServletException
	{
		// Parts come from the original request and are not passed through the parameter decoding.
		return mRequest.getParts();
	}

	@Override
    public Part getPart(String name)
            throws IOException, IllegalStateException, ServletException
	{
		return mRequest.getPart(name);
	}

	@Override
	public ServletContext getServletContext()
	{
		return mRequest.getServletContext();
	}

	@Override
	public AsyncContext startAsync()
	{
		// The async context is obtained from the original request, not from this wrapper.
		return mRequest.startAsync();
	}

	@Override
	public AsyncContext startAsync(ServletRequest pServletRequest,
								   ServletResponse pServletResponse)
	{
		// The given request and response are handed on unchanged, so a caller may pass this
		// wrapper to keep the decoded parameters in the async context.
		return mRequest.startAsync(pServletRequest, pServletResponse);
	}

	@Override
	public boolean isAsyncStarted()
	{
		return mRequest.isAsyncStarted();
	}

	@Override
	public boolean isAsyncSupported()
	{
		return mRequest.isAsyncSupported();
	}

	@Override
	public AsyncContext getAsyncContext()
	{
		return mRequest.getAsyncContext();
	}

	@Override
	public DispatcherType getDispatcherType()
	{
		return mRequest.getDispatcherType();
	}
}
