package com.mitevik.lui.hosted.form;

import com.mitevik.lui.hosted.model.it019.UserColumns;

/**
 * Callers pass the columns they started with; true reports changes made elsewhere.
 */
public interface UserColumnsChangeDetector
{
	// has user's columns changed externally to UserColumns iterator (e.g. locale or accounts list)
	public boolean isUserColumnsChanged(final UserColumns pOriginalColumns);
}
