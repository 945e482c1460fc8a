/*
 * Declares an empty form class that holds no fields or methods.
 */
package com.mitevik.lui.hosted.form;

public class UploadImporterLaunchCSVFileForm
{
}
