/*
 * Lists the two kinds of import source, CSV and DB.
 */
package com.mitevik.lui.hosted.model.it030;

public enum ImportSourceType
{
   CSV, 
   DB,
   ;
}
