/*
 * Extends ExposedUserValues with a check of whether the held values differ from a
 * ListservListSubscriberOptions object.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;

public interface ExposedHLLUserValues extends ExposedUserValues
{
	public boolean valuesChanged(ListservListSubscriberOptions listservOptions);

}
