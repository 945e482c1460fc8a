/*
 * Checked exception that carries only a message and no cause.
 */
package com.mitevik.lui.model;

public class PortNumberException extends Exception 
{
	public PortNumberException (String message) 
	{
		super(message);
	}

}
