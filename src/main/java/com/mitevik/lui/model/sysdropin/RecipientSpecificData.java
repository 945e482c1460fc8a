package com.mitevik.lui.model.sysdropin;

/**
 * Interface used to mark classes that hold value needed for processing system drop ins.
 */
public interface RecipientSpecificData
{
}
