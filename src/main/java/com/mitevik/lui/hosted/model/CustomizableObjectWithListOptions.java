/*
 * Customizable objects that return display details for each exposed list option and can copy those
 * details from another such object.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;

public interface CustomizableObjectWithListOptions
	extends CustomizableObject
{
	public ZCustomizableControlDisplayDetails getDisplayDetails(
		ExposedListOptionBase exposedListOption);

	public void readListOptionDisplayDetailsFrom(
		CustomizableObjectWithListOptions source);
}
