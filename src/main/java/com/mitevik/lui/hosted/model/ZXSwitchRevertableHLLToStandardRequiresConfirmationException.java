package com.mitevik.lui.hosted.model;

/**
 * This exception indicates that switching a revertable Hosted List to a standard one requires
 * a confirmation through the user interface.
 */
public class ZXSwitchRevertableHLLToStandardRequiresConfirmationException extends Exception
{
}
