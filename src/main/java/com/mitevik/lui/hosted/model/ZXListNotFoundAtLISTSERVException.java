package com.mitevik.lui.hosted.model;

/**
 * This Exception indicates that the list was not found at LISTSERV.
 */
public class ZXListNotFoundAtLISTSERVException extends Exception
{
}
