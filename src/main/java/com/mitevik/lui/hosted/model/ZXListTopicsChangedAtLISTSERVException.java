package com.mitevik.lui.hosted.model;

/**
 * This Exception indicates that the topics of the LISTSERV restricted/test list and the hosted
 * list differ from each other.
 */
public class ZXListTopicsChangedAtLISTSERVException extends Exception
{
}
