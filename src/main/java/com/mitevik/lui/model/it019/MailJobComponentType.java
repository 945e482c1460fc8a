/*
 * Lists the parts of a mail job, each tied to a fixed string kept in mResourceKeyPart.
 */
package com.mitevik.lui.model.it019;

public enum MailJobComponentType 
{
   JOB("job"),
   RECIPIENTS("recipients"), 
   SENDER("sender"), 
   TEST_SEND("testSend"),
   CONTENT("content"), 
   TRACKING("tracking"), 
   SCHEDULE("schedule");

   public final String mResourceKeyPart;
   
   MailJobComponentType(String resourceKeyPart)
   {
      this.mResourceKeyPart = resourceKeyPart;
   }   
}
