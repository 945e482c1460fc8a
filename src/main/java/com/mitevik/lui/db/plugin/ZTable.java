/*
 * Holds a table's name, column definitions and description, and builds SQL text from the column
 * array: a select list, an insert with one placeholder per column, and an update that sets every
 * column. Each statement lists columns in array order, so callers bind parameters in that order.
 */
package com.mitevik.lui.db.plugin;

import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;

/**
 * Basic table definition and related functionality.
 */

public class ZTable {
    public final String mName;
    public final ZColumnDefinition[] mColumns;
    public final String mDescription;

    public ZTable(final String name, final ZColumnDefinition[] columns, final String description) {
        mName = name;
        mColumns = columns;
        mDescription = description;
    }

    public String getSelectSQL() {
        return getSelectSQL("");
    }

    public String getSelectSQL(final String abbreviation) {
        // With abbreviation "t" and columns A,B on table X this gives "select t.A,t.B from X t";
        // an empty abbreviation adds no prefix and no alias.
        return "select " + getColumnsToSelect(abbreviation.isEmpty() ? "" : abbreviation + ".") + " from " +
                mName + (abbreviation.isEmpty() ? "" : " " + abbreviation);
    }

    /**
     * An empty column array yields an empty list.
     */
    public StringBuilder getColumnsToSelect(final String prefix) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mColumns.length; ++i) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(prefix).append(mColumns[i].mName);
        }
        return sb;
    }

    public String getInsertSQL() {
        final StringBuilder sbNames = new StringBuilder();
        final StringBuilder sbValues = new StringBuilder();

        for (int i = 0; i < mColumns.length; ++i) {
            if (i > 0) {
                sbNames.append(',');
                sbValues.append(',');
            }
            sbNames.append(mColumns[i].mName);
            sbValues.append('?');
        }

        // For columns A,B on table X this gives "insert into X (A,B) values (?,?)".
        return "insert into " + mName + " (" + sbNames + ") values (" + sbValues + ")";
    }

    public String getUpdateSQL(final String whereClause) {
        final StringBuilder sb = new StringBuilder("set ");

        for (int i = 0; i < mColumns.length; ++i) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(mColumns[i].mName).append("=?");
        }

        // The where clause is appended verbatim, so any placeholders it has come after the column
        // placeholders.
        return "update " + mName + " " + sb + " where " + whereClause;
    }
}
