/*
 * Checked exception with no fields or message of its own.
 */
package com.mitevik.lui.hosted.model;

public class ProfileStructureChangedByOtherUserException extends Exception
{
}
