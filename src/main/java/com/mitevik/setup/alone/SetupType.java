package com.mitevik.setup.alone;

/**
 * Possible setup types<br>
 *
 */
public enum SetupType
{
    STANDARD,   // standard setup<br>
    CUSTOM      // custom setup<br>
}
