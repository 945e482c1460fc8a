package com.mitevik.lui.servlet;

/**
 * Checked exception with no message or state; callers tell the case apart by its type alone.
 */
public class ServiceUnavailableServletException extends Exception
    {
    }
