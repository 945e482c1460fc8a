/*
 * Customizable objects that return display details per exposed profile field and for the
 * subscription status field, and can copy those details from another such object.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;

public interface CustomizableObjectWithProfileFields
	extends CustomizableObject
{
	public ZCustomizableControlDisplayDetails getDisplayDetails(
		ExposedProfileFieldBase exposedProfileField);

	public ZCustomizableControlDisplayDetails getSubscriptionStatusFieldDisplayDetails();

	public void readProfileFieldDisplayDetailsFrom(
		CustomizableObjectWithProfileFields source);
}
