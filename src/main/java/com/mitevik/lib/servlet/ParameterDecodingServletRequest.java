/*
 * Wraps a request so parameter lookups see decoded values. The constructor passes every parameter
 * value once through ServletUtil.decodePseudoUTFString, and getParameterMap, getParameter and
 * getParameterValues then answer from that copy; the wrapped request stays reachable through
 * mRequest and getOriginalRequest.
 */
package com.mitevik.lib.servlet;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public abstract class ParameterDecodingServletRequest extends HttpServletRequestWrapper
{
	protected HttpServletRequest mRequest;

	private HashMap<String,String[]> mDecodedParameters;

	protected ParameterDecodingServletRequest(HttpServletRequest pRequest)
	{
		super(pRequest);
		mRequest = pRequest;
		Map<String, String[]> params = mRequest.getParameterMap();
		// The parameter map of the wrapped request may be null.
		if (params != null)
		{
			mDecodedParameters = new HashMap<String,String[]>();
			for (String k:params.keySet())
			{
				String[] v = params.get(k);
				String[] newV = new String[v.length];
				for (int i=0;i<v.length;i++)
				{
					newV[i] = ServletUtil.decodePseudoUTFString(v[i]);
				}
				mDecodedParameters.put(k, newV);
			}
		}
	}

	public HttpServletRequest getOriginalRequest()
	{
		return mRequest;
	}

	/**
	 * Does nothing, so a later encoding change cannot alter the values decoded at construction.
	 */
	@Override
	public void setCharacterEncoding(String env)
		throws UnsupportedEncodingException
	{
	}

	@Override
	public Map<String, String[]> getParameterMap()
	{
		return mDecodedParameters;
	}

	@Override
	public String getParameter(String pName)
	{
		String vals[] = mDecodedParameters.get(pName);
		if (vals == null)
		{
			return null;
		}
		else
		{
			// Only the first value of a multi-valued parameter is returned.
			return vals[0];
		}
	}

	@Override
	public String[] getParameterValues(String pName)
	{
		return mDecodedParameters.get(pName);
	}
}
