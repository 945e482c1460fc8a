package com.mitevik.lui.model;

/**
 * The type of a standard Maestro/LISTSERV mail template.
 */
@Deprecated
public enum ListservListMailTemplateType
{
    /**
     * Only these two template kinds are defined.
     */
    WELCOME,
    FAREWELL
}
