package com.mitevik.lui.servlet;

/** This should be thrown when a request has bad or invalid information.
 */
public class BadRequestServletException extends Exception
{
	public BadRequestServletException(String message)
	{
		super(message);
	}
}
