package com.mitevik.lui.hosted.model;

/**
 * This exception indicates that renaming a revertable Hosted List requires a confirmation
 * through the user interface.
 */
public class ZXRenameOfRevertableHLLRequiresConfirmationException extends Exception
{
}
