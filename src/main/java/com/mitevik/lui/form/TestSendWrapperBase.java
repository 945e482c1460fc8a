/*
 * Gives callers access to the mail job behind a test-send wrapper.
 */
package com.mitevik.lui.form;

import com.mitevik.lui.model.it019.MailJob;

public interface TestSendWrapperBase
{
   public MailJob getJob();
}
