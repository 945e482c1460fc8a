/*
 * Defines the five diff categories as shared constants. The constructor is private, so these are
 * the only instances, and Diff can compare categories with ==.
 */
package com.mitevik.lib.util;

public class DiffType extends BaseType {

    private static final long serialVersionUID = -3764411043855065882L;

    private DiffType(String name) {
        super(name);
    }

    public static final DiffType INSERTED = new DiffType("inserted");
    public static final DiffType DELETED = new DiffType("deleted");
    public static final DiffType CHANGED = new DiffType("changed");
    public static final DiffType MOVED = new DiffType("moved");
    public static final DiffType UNCHANGED = new DiffType("unchanged");
}
