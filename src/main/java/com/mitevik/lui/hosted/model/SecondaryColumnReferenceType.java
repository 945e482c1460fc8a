/*
 * Three constants naming how a secondary column reference is expressed.
 */
package com.mitevik.lui.hosted.model;

public enum SecondaryColumnReferenceType
	{
	DBNAME, LABEL, LABEL_OR_DBNAME
	}
