/*
 * The kinds of control a customizable control can take, looked up by exact constant name.
 */
package com.mitevik.lui.hosted.subs.model;

public enum CustomizableControlType
{
    checkbox,
    list,
    dropdown,
    checkboxgrid,
    radiogrid,
    radiobuttons;
}
