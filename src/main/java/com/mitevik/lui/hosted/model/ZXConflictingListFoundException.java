package com.mitevik.lui.hosted.model;

/**
 * This Exception indicates that a list with the new name already exists at LISTSERV while
 * the name of a Hosted List is being changed.
 */
public class ZXConflictingListFoundException  extends Exception
{
}
