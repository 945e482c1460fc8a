/*
 * Models the plain-text body of a mail job as a single string and answers the checks the base
 * Content class makes by examining that string. When form data is applied, the method runs under
 * the instance's write lock and refuses to proceed if another session holds the edit lock. An HTML
 * form replaces this object on the job with a new HTMLContent, while a plain form either just
 * stores the content or applies the changes. Applying changes may also reset test, spam-check and
 * tracking state, and then updates the job summary cache.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInBase;
import com.mitevik.lui.preferences.PreferencesUser;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

public class PlainContent extends Content
{
   private static final long serialVersionUID = 3022404512499965956L;

   private volatile String mText;

   /**
    * Sets no text, so mText stays null until assigned.
    */
   public PlainContent(final MailJob mailJob)
   {
      super(mailJob);
   }

   /**
    * Starts with empty text.
    */
   public PlainContent(MailJob mailJob, final PreferencesUser prefs)
   {
      super(mailJob, prefs);
      mText = "";
   }

   /**
    * The base constructor copies the shared content state; the text string is taken from the
    * source content as is.
    */
   public PlainContent(MailJob mailJob, final PlainContent content,
            String hostedAttachmentDropInTextToBeReplaced)
            throws InternalServerException
   {
      super(mailJob, content, hostedAttachmentDropInTextToBeReplaced);
      mText = content.getmText();
   }

   /**
    * In strict mode, configuration counts as complete unless drop-ins are on and the text contains
    * the unsubscribe URL drop-in, in which case an unsubscribe link reference must be set.
    * Non-strict mode returns true only when all three hold: a link reference is set, drop-ins are
    * on and the drop-in is present.
    */
   @Override
   protected boolean isUnsubscribeConfigurationComplete(boolean strict) {
      if(strict) {
         boolean requiresDropIn = ismUseDropIns() && SysDropInBase.containsSystemDropIn(
               getmText(), SysDropIn.UNSUBSCRIBE_URL, getmDropInOpeningTag(),
               getmDropInClosingTag());
         if(!requiresDropIn)
            return true;
         else
            return getmUnsubscribeLinkRef() != null;
      }
      else {
         boolean requiresDropIn = getmUnsubscribeLinkRef() != null
               && ismUseDropIns()
               && SysDropInBase.containsSystemDropIn(getmText(),
               SysDropIn.UNSUBSCRIBE_URL, getmDropInOpeningTag(),
               getmDropInClosingTag());
         return requiresDropIn;
      }
   }

   @Override
   public boolean isPre11LegacyComplete() {
      // Empty text fails at once, without consulting the base class.
      return !mText.isEmpty() && super.isPre11LegacyComplete();
   }

   @Override
   public void validateBeforeTestSending(boolean forceMessageTesting)
            throws MessageForUserException, InternalServerException {
      // A forced test send skips every check below.
      if (forceMessageTesting) {
         return;
      }
      // Require the unsubscribe URL drop-in
      if(!ismUseDropIns() || !SysDropInBase.containsSystemDropIn(mText, SysDropIn.UNSUBSCRIBE_URL,
            getmDropInOpeningTag(), getmDropInClosingTag())) {
         throw new MessageForUserException("testSend.err.unsubscribeDropInMissing");
      }
      validateCustomUnsubscribeLinkNotDeleted();
   }

   @Override
   public void beanToModel(ActionForm form, HttpSession session, boolean forEditLock)
      throws Content.ContentLockedException, ActionFormModelBase.ModelExternallyModifiedException, InternalServerException
   {
      // try-with-resources holds the write lock for the whole method and releases it on every
      // exit, including thrown exceptions.
      try (Sync.Lock writeLock = Sync.getWriteLock(this)) {
         User user = (User)session.getAttribute(User.SESSION_KEY);
         // Another session holds the edit lock. The message key tells apart the same user, or an
         // unknown one, in another session from a different user.
         if(mEditLockHolderSession != null && mEditLockHolderSession != session) {
            final User editingUser = (User)mEditLockHolderSession.getAttribute(User.SESSION_KEY);
            if(editingUser == null || editingUser == user) {
               throw new ContentLockedException("content/editContent.err.contentLockedInOtherSession");
            }
            else {
               throw new ContentLockedException("content/editContent.err.contentLockedByAnotherUser");
            }
         }

         // Applying the form releases this session's edit lock too.
         mEditLockHolderSession = null;

         // The new HTMLContent takes over this object's auto-saves and replaces it on the job. The
         // form is applied to the new object with forEditLock true, and then the whole job is
         // stored.
         if(form instanceof HTMLContentForm) { // switching from plain text to HTML - we must replace this with an HTMLContent obj
	        HTMLContent htmlContent = new HTMLContent(mMyJob, null);
	        htmlContent.transferAutoSaves(this);
	        releaseExceptMyJob();
	        mMyJob.setmContent(htmlContent);
	        htmlContent.beanToModel(form, session, true);
            htmlContent.setModified();

            try {
               mMyJob.store();
            }
            catch (ZXObjectStoreException e) {
               throw new InternalServerException("Could not switch to HTML content", e);
            }
         }
         else { // stays a PlainContent obj
            PlainContentForm plainContentForm = (PlainContentForm)form;
            ContentBaseForm.ChangeEffect changeEffect = plainContentForm.getChangeEffect();

            // With nothing changed, this branch only drops the user's auto-save and stores. It
            // returns before super.beanToModel and before the job summary update.
            if (changeEffect == ContentBaseForm.ChangeEffect.NO_CHANGES) {
               removeAutoSaveForUser(user);

               mIsModified = true;
               try {
                  store();
               }
               catch (ZXObjectStoreException e) {
                  throw new InternalServerException("Error storing content", e);
               }

               return;
            }

            // Text and user drop-in presence are captured before super.beanToModel so that
            // resetTrackingDetails can be told whether either changed.
            mIsModified = true;

            // remember the state before transferring values from form to model object
            String oldText = mText;
            boolean oldHasUserDropIns = isUserDropInsPresent(false);

            super.beanToModel(form, session, forEditLock);

            // Spam check results are always cleared here. Test info is reset unless the job keeps
            // test delivery state and the content came neither from the template gallery nor from
            // an auto-save restore.
            if (changeEffect == ContentBaseForm.ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET)
            {
               // reset tests and spam check
               TestSendInfo testSendInfo = mMyJob.getmTestSendInfo();

               // And delete spam check results

               testSendInfo.setmSpamCheckResults(null);

               // Reset test settings
               if (!mMyJob.ismKeepTestDeliveryState() || plainContentForm.ismContentResetViaTemplateGallery() || plainContentForm.ismContentRestoredFromAutoSave())
               {
                  testSendInfo.resetInfo(false);
               }
               // Passes two flags: whether the text differs from before, and whether user drop-ins
               // appeared or disappeared.
               mMyJob.getmTrackingInfo().resetTrackingDetails(this, !Util.areObjectsEqual(mText, oldText), oldHasUserDropIns != isUserDropInsPresent(false));
            }

            try
            {
                 // Runs for every change effect except NO_CHANGES, and any failure is rethrown as
                 // InternalServerException.
                 LUIMain.getJobCache().updateJobSummary(mMyJob, DummyConnection.GET_INTERNAL_CONNECTION);
            }
            catch (Exception e)
            {
                 throw new InternalServerException("Could not update job summary when setting plain content", e);
            }
         }
      }
   }

   public String getmText()
   {
      return mText;
   }

   private void setmText(String mText) {
      // Checked only when assertions are enabled; callers must already hold the write lock.
      assert Sync.hasWriteLock(this);

      this.mText = mText;
   }

   //------------- Methods from Content -------------

   @Override
   protected String getCombinedContent()
   {
      // Plain content has a single part, so the combined content is just the text.
      return mText;
   }

   @Override
   protected boolean isHostedAttachmentUsed(@NotNull HostedAttachment hostedAttachment)
   {
      // Attachment use and invalid placeholder URLs are both judged against the text alone.
      return hostedAttachment.isUsed(mText);
   }

   @Override
   protected boolean containsInvalidHostedAttachmentUrl()
   {
      return HostedAttachment.containsInvalidPlaceholderUrl(getmHostedAttachments().values(), mText);
   }
}
