/*
 * Lets a form report the CustomizationId of its customizable list.
 */
package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lui.hosted.model.CustomizationId;

public interface CustomizableListAwareForm
{
  public CustomizationId getmListCustomizationId();
}
