/*
 * Base for URL processors that need the mail job's properties, keeping the constructor's job for
 * subclasses to read.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;

public abstract class URLProcessorJobAware extends URLProcessor
{
  @NotNull
  protected MailJobPropertiesForURLProcessors mJob;

  protected URLProcessorJobAware(@NotNull MailJobPropertiesForURLProcessors job)
  {
    mJob = job;
  }
}
