package com.mitevik.lui.model.v06;

import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.it019.DropInElementDB;
import com.mitevik.lui.model.it019.DropInElementFile;
import com.mitevik.lui.model.it019.DropInElementText;
import com.mitevik.lui.model.it019.DropInElementURL;

public enum DropInType {
	/**
	 * The text drop-in type
	 */
	TEXT,

	/**
	 * The file drop-in type
	 */
	FILE,

	/**
	 * The URL drop-in type
	 */
	URL,

	/**
	 * The database query drop-in type
	 */
	DATABASE;

	/**
	 * Maps an element to its type by the first matching instanceof. Any other class yields null.
	 */
	public static DropInType getByDropIn(DropInElementBase drop) {
		if (drop instanceof DropInElementText) {
			return TEXT;
		}
		if (drop instanceof DropInElementFile) {
			return FILE;
		}
		if (drop instanceof DropInElementURL) {
			return URL;
		}
		if (drop instanceof DropInElementDB) {
			return DATABASE;
		}
		// The DropInTreeNodeContent constructor asserts against this null result.
		return null;
	}

}
