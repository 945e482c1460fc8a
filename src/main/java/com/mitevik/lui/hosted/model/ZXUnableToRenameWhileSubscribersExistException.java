package com.mitevik.lui.hosted.model;

/**
 * This exception indicates that a Hosted List with at least one Subscriber has been asked for
 * a rename, which is denied.
 */
public class ZXUnableToRenameWhileSubscribersExistException extends Exception
{
}
