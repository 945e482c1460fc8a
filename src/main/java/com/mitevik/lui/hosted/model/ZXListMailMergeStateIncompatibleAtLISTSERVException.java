package com.mitevik.lui.hosted.model;

/**
 * This Exception indicates that the Hosted List and the LISTSERV restricted/test list
 * have incompatible mail merge configurations.
 */
public class ZXListMailMergeStateIncompatibleAtLISTSERVException  extends Exception
{
}
