/*
 * Base for job-aware URL processors that also carry the recipient ID merge field, stored either as
 * &field; or as DEF.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;

public abstract class URLProcessorRecipientIDAware extends URLProcessorJobAware
{
  @NotNull
  protected String mRecipientIDMergeField;

  protected URLProcessorRecipientIDAware(@Nullable String recipientIDMergeField, @NotNull MailJobPropertiesForURLProcessors job)
  {
    super (job);

    // Null and empty names both fall back to DEF; for example, a field named ID is stored as &ID;.
    if (recipientIDMergeField != null && !recipientIDMergeField.isEmpty())
      mRecipientIDMergeField = "&" + recipientIDMergeField + ";";
    else
      mRecipientIDMergeField = "DEF";
  }
}
