package com.mitevik.lui.targetGroups.model.it019;

/**
 * Enumeration of column value types for Listserv list options.
 * 
 *
 */
public enum ListservListOptionsColumnValueType {

	/**
	 * The constants carry no data. name() and ordinal() follow this declaration order.
	 */
	SELECTED_TOPICS,
	NOMAIL
}
