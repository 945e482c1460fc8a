/*
 * Customizable list type that adds nothing to the list-option contract.
 */
package com.mitevik.lui.hosted.model;

public interface CustomizableListservList
	extends CustomizableObjectWithListOptions
{
}
