package com.mitevik.lib.util;

/**
 * Exception to be used during system startup to abort currently active component.
 */
@SuppressWarnings("serial")
public class SystemStartupAbortedException extends Exception
{
   
}
