package com.mitevik.lui.recipients.model.it019;

/**
 * Defines the type of query to do on LDAP.
 */
public enum LDAPQueryType {

    /**
     * Query immediate children of the given node
     */
    IMMEDIATE_CHILDREN,

    /**
     * Query the entire sub-tree
     */
    FULL_SUB_TREE
}
