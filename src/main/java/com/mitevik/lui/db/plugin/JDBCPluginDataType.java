/*
 * Names the value kinds a JDBC plugin distinguishes, with no data per member.
 */
package com.mitevik.lui.db.plugin;

public enum JDBCPluginDataType {
    BOOLEAN,
    POSITIVE_BYTE, // 0..127
    SHORT,
    INT,
    LONG,
    FLOAT,
    DOUBLE,
    CHAR,
    STRING,
    DECIMAL
}
