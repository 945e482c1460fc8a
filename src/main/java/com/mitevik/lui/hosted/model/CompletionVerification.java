/*
 * Two-valued choice between verifying completion and ignoring it.
 */
package com.mitevik.lui.hosted.model;

public enum CompletionVerification
{
	YES,
	IGNORE
}
