package com.mitevik.lib.util;

import java.util.ResourceBundle;

/**
 * Holds only shared file and key names. Subclasses must still provide ResourceBundle's
 * handleGetObject and getKeys. The TOC keys are prefixes, not complete keys.
 */
public abstract class PropertyResourceBundleBase
	extends ResourceBundle
{
	//================================================================================================================
  /**
   * Name der Datei mit dem Inhaltsverzeichnis einer Ressource.
   */
  public static final String TOC_FILE_NAME = "res_toc.properties";

	/**
	 * Key prefix of the file entries in the TOC file.
	 */
	public static final String RESOURCE_FILE_KEY_START = "res_file";
	/**
	 * Key prefix of the directory entries in the TOC file.
	 */
	public static final String RESOURCE_DIR_KEY_START = "res_dir";
	/**
	 * Name der Datei, die das Encoding angibt.
	 */
	public static final String ENCODING_FILE_NAME = "encoding.dat";
	//================================================================================================================
  /**
   * Name of the default folder.
   */
  public static final String DEFAULT_FOLDER = "default";
}
