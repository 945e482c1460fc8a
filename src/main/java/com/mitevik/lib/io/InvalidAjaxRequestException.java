/*
 * Declares a checked exception carrying only what Exception's no-argument constructor gives it,
 * with no message or cause.
 */
package com.mitevik.lib.io;

@SuppressWarnings("serial")
public class InvalidAjaxRequestException
	extends Exception
{

}
