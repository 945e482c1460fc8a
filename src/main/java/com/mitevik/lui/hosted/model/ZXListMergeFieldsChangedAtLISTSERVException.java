package com.mitevik.lui.hosted.model;

/**
 * This Exception indicates that the merge fields at the LISTSERV restricted/test list have changed.
 */
public class ZXListMergeFieldsChangedAtLISTSERVException extends Exception
{
}
