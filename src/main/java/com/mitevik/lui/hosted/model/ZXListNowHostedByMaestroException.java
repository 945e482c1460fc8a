package com.mitevik.lui.hosted.model;

/**
 * This exception indicates that the list is now hosted by Maestro.
 */
public class ZXListNowHostedByMaestroException extends Exception
{
}
