package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.ForwardToFriendMailData;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.model.DropInElementCache.DropInErrorsContainer;
import com.mitevik.lui.model.DropInElementCache.DropInErrorsException;
import com.mitevik.lui.model.DropInElementCache.DropInReplacementException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;
import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidationWrapper;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.model.sysdropin.RecipientSpecificDataProviderBase;
import com.mitevik.lui.model.sysdropin.RecipientSpecificDataProviderWrapper;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInBase;
import com.mitevik.lui.model.sysdropin.SysDropInBaseSimple;
import com.mitevik.lui.model.sysdropin.SysDropInForwardToFriendURL;
import com.mitevik.lui.model.sysdropin.SysDropInRecipientSpecific;
import com.mitevik.lui.model.sysdropin.SysDropInSocialMedia;
import com.mitevik.lui.model.sysdropin.SysDropInSubscribeURL;
import com.mitevik.lui.model.sysdropin.SysDropInUnsubscribeURL;
import com.mitevik.lui.servlet.LandingPageServlet;

import java.util.Hashtable;
import java.util.Vector;
import java.util.function.Supplier;

/**
 * Handles replacement of system drop ins in mail job contents, and possibly
 * in subject lines, alt text or other contents.
 */
public class SysDropInReplacer
{
  /**
   * Which part of the mail is being scanned. The subject has no part of its own and is scanned
   * with null.
   */
  public enum ContentPart
  {
    MAIN_BODY,
    ALT_TEXT
  }

  /**
   * Create a SysDropInReplacer for system drop ins handled like user drop ins.
   *
   * @param job            Mail job being created / edited, must not be
   *                           <code>null</code>.
   * @param listInfoProvider Provider with access to List information when a list
   *                             is already selected; required for system drop ins
   *                             retrieving information from the list. Can be
   *                             <code>null</code>.
   * @param scope          Cache scope for read access.
   *
   * @return The SysDropInReplacer ready for replacing drop ins.
   */
  public static SysDropInReplacer createForSysDropInsHandledLikeUserDropIns(@NotNull final MailJobPropertiesForDropInValidation job,
                                                                            @Nullable final CustomizationInfoProvider listInfoProvider,
                                                                            @NotNull final CacheScope scope)
  {
    // No emptiness checker is used in this mode. Only the job, the list provider and the cache
    // scope feed the parser.
    return new SysDropInReplacer(job,
                                 listInfoProvider,
                                 null,
                                 scope,
                                 SysDropIn.SYS_DROP_INS_HANDLED_LIKE_USER_DROP_INS);
  }

  /**
   * Create a SysDropInReplacer for system drop ins handled like system drop ins.
   *
   * @param job            Mail job being created / edited, must not be
   *                           <code>null</code>.
   * @param listInfoProvider Provider with access to List information when a list
   *                             is already selected; required for system drop ins
   *                             retrieving information from the list. Can be
   *                             <code>null</code>.
   * @param dropInNotEmptyChecker
   *                       Validator for drop-in emptiness in the current view.
   * @param scope          Cache scope for read access.
   *
   * @return The SysDropInReplacer ready for replacing drop ins.
   */
  public static SysDropInReplacer createForSysDropInsHandledLikeSysDropIns(@NotNull final MailJobPropertiesForDropInValidation job,
                                                                           @Nullable final CustomizationInfoProvider listInfoProvider,
                                                                           @Nullable final DropInReplacer.DropInNotEmptyChecker dropInNotEmptyChecker,
                                                                           @NotNull final CacheScope scope)
  {
    return new SysDropInReplacer(job,
                                 listInfoProvider,
                                 dropInNotEmptyChecker,
                                 scope,
                                 SysDropIn.SYS_DROP_INS_HANDLED_LIKE_SYS_DROP_INS);
  }

  /**
   * Create a SysDropInReplacer for system drop ins on landing page.
   *
   * @param job            Mail job being created / edited, must not be
   *                           <code>null</code>.
   * @param dropInNotEmptyChecker
   *                       Validator for drop-in emptiness in the current view.
   * @param scope          Cache scope for read access.
   *
   * @return The SysDropInReplacer ready for replacing drop ins.
   */
  public static SysDropInReplacer createForSysDropInsOnLandingPage(@NotNull final MailJobPropertiesForDropInValidation job,
                                                                   @Nullable final DropInReplacer.DropInNotEmptyChecker dropInNotEmptyChecker,
                                                                   @NotNull final CacheScope scope)
  {
    // Landing pages get no list information provider, so the job is used as it is. Only drop ins
    // allowed by the landing page servlet are accepted.
    return new SysDropInReplacer(job,
                                 null,
                                 dropInNotEmptyChecker,
                                 scope,
                                 LandingPageServlet.ALLOWED_SYS_DROP_INS);
  }


  @NotNull
  private final SysDropIn.SysDropInFilter mAllowedDropIns;

  /**
   * Set when a forward-to-friend drop in is found in a main body or alt text. It is never reset,
   * so it covers every call made on this replacer.
   */
  private boolean mIsForwardToFriendUsed;

  @NotNull
  private final MailJobPropertiesForDropInValidation mJob;

  /**
   * Distinct static drop ins seen by any call on this replacer. An equal drop in found later is
   * replaced through the instance stored here.
   */
  @NotNull
  private final Vector<SysDropInBase> mSimpleDropIns;

  /**
   * One wrapper per data provider key, filled during recipient-specific passes and shared by all
   * content parts. The getter hands out this same table.
   */
  @NotNull
  private final Hashtable<String, RecipientSpecificDataProviderWrapper> mRecipientSpecificDataProviders;

  @Nullable
  private final DropInReplacer.DropInNotEmptyChecker mDropInNotEmptyChecker;

  @NotNull
  private final CacheScope mCacheScope;


  /**
   * Create /init the mail job replacer.
   *
   * @param job            Mail job being created / edited, must not be
   *                       <code>null</code>.
   * @param listInfoProvider Provider with access to List information, or
   *                       <code>null</code> to use the job as it is.
   * @param dropInNotEmptyChecker
   *                       Validator for drop-in emptiness in the current view.
   * @param scope          Cache scope for read access.
   * @param allowedDropIns Filter for allowed system drop ins
   *
   */
  private SysDropInReplacer(@NotNull final MailJobPropertiesForDropInValidation job,
                            @Nullable final CustomizationInfoProvider listInfoProvider,
                            @Nullable final DropInReplacer.DropInNotEmptyChecker dropInNotEmptyChecker,
                            @NotNull final CacheScope scope,
                            @NotNull final SysDropIn.SysDropInFilter allowedDropIns)
  {
    if (listInfoProvider == null)
    {
      mJob = job;
    }
    else
    {
      // Wrap the job so that getListInfoProvider answers with the given provider rather than the
      // job's own.
      mJob = new MailJobPropertiesForDropInValidationWrapper(job)
      {
        @Override
        public CustomizationInfoProvider getListInfoProvider()
        {
          return listInfoProvider;
        }
      };
    }
    mSimpleDropIns = new Vector<SysDropInBase>();
    mRecipientSpecificDataProviders = new Hashtable<String, RecipientSpecificDataProviderWrapper>();
    mDropInNotEmptyChecker = dropInNotEmptyChecker;
    mCacheScope = scope;
    mAllowedDropIns = allowedDropIns;
  }


  public void replaceSysDropInsInSubject(@NotNull final StringBuilder subject, @NotNull final String dropInLocationForErrorMessage)
    throws ZXObjectStoreException, MessageForUserException, InternalServerException,
           DropInReplacementException, InvalidRecursiveReplacementException
  {
    try
    {
      // Subject only, with no content part and no recipient supplier, so this is a static pass.
      // Its errors are wrapped into one exception naming the given location.
      replaceSysDropIns(subject,
                        null,
                        false,
                        null);
    }
    catch (final DropInErrorsException e)
    {
      final DropInErrorsContainer invalidSysDropInsInSubject = new DropInErrorsContainer();
      invalidSysDropInsInSubject.add(e.getDropInErrors());
      throw new DropInReplacementException(dropInLocationForErrorMessage,
                                           invalidSysDropInsInSubject);
    }
  }

  public void replaceStandardDropIns(@NotNull final StringBuilder mainBody,
                                     @Nullable final StringBuilder altText,
                                     @NotNull final String dropInLocationForErrorMessage)
    throws ZXObjectStoreException, MessageForUserException, InternalServerException,
           DropInReplacementException, InvalidRecursiveReplacementException
  {
    // Static pass with no recipient supplier, so recipient-specific drop ins stay in place for a
    // later recipient-specific pass.
    replaceSysDropIns(mainBody,
                      altText,
                      null, // subject
                      dropInLocationForErrorMessage,
                      null); // No recipient information present
  }

  public void replaceRecipientSpecificDropIns(@NotNull final StringBuilder mainBody,
                                              @Nullable final StringBuilder altText,
                                              @Nullable final StringBuilder subject,
                                              @NotNull final String dropInLocationForErrorMessage,
                                              @NotNull final Supplier<String> recipientInfoSupplier)
    throws ZXObjectStoreException, MessageForUserException, InternalServerException,
           DropInReplacementException, InvalidRecursiveReplacementException
  {
    // Recipient pass: only recipient-specific drop ins become placeholders, and static drop ins
    // are left untouched.
    replaceSysDropIns(mainBody,
                      altText,
                      subject,
                      dropInLocationForErrorMessage,
                      recipientInfoSupplier);
  }


  /**
   * Central method deciding and triggering the right System drop in replacements to replace in all parameters.
   * <P>
   * If a recipient information supplier is passed, only recipient specific drop ins are
   * replaced, otherwise all static drop ins are replaced.
   * </P>
   *
   * @param mainBody          Main body of the content
   * @param altText           Alternative text to be used for text-only versions
   *                          of the campaign or followup.
   * @param subject           Subject line to be sent to the recipient.
   * @param dropInLocationForErrorMessage
   *                          String describing where the drop in was found,
   *                          to be embedded into an error message. Examples:
   *                          "content" (for a follow-up step's main content),
   *                          "campaign subject" etc.
   * @param recipientInfoSupplier Information about the recipient for mass send
   *                          runs, or <code>null</code>.
   */
  private void replaceSysDropIns(@NotNull final StringBuilder mainBody,
                                 @Nullable final StringBuilder altText,
                                 @Nullable final StringBuilder subject,
                                 @NotNull final String dropInLocationForErrorMessage,
                                 @Nullable final Supplier<String> recipientInfoSupplier)
    throws ZXObjectStoreException, MessageForUserException, InternalServerException,
           DropInReplacementException, InvalidRecursiveReplacementException
  {
    // Errors of all parts are gathered so that one bad part does not stop the others from being
    // replaced. One exception listing all of them is thrown at the end.
    final DropInErrorsContainer result = new DropInErrorsContainer();

    try
    {
      // Only the main body follows the job's HTML flag. Alt text and subject are always scanned as
      // plain text.
      replaceSysDropIns(mainBody,
                        ContentPart.MAIN_BODY,
                        mJob.isContentHTML(),
                        recipientInfoSupplier);
    }
    catch (final DropInErrorsException e)
    {
      result.add(e.getDropInErrors());
    }

    if (altText != null)
    {
      try
      {
        replaceSysDropIns(altText,
                          ContentPart.ALT_TEXT,
                          false,
                          recipientInfoSupplier);
      }
      catch (final DropInErrorsException e)
      {
        result.add(e.getDropInErrors());
      }
    }

    // subject
    if (subject != null)
    {
      try
      {
        // A single subject string, so ContentPart and isHTML don't matter.
        replaceSysDropIns(subject,
                          null,
                          false,
                          recipientInfoSupplier);
      }
      catch (final DropInErrorsException e)
      {
        result.add(e.getDropInErrors());
      }
    }

    if (result.hasErrors())
    {
      throw new DropInReplacementException(dropInLocationForErrorMessage, result);
    }
  }


  /**
   * Finds out, whether this replacer contains at least one forward-to-friend drop-in.
   *
   * @return True if the job contains forward-to-friend.
   */
  public boolean isForwardToFriendUsed()
  {
    return mIsForwardToFriendUsed;
  }

  /**
   * Returns the live table, not a copy.
   */
  public Hashtable<String, RecipientSpecificDataProviderWrapper> getmRecipientSpecificDataProviders()
  {
    return mRecipientSpecificDataProviders;
  }


  /**
   * Replace all system drop ins in the given StringBuilder with their replacements.
   *
   * @param content        StringBuilder to be modified in place if system drop ins were found.
   * @param contentPart    Content part type replaced (campaign main body, campaign alt text, or
   *                       <code>null</code> for the subject)
   * @param isHTML         <code>true</code> if the content of this drop in is HTML
   * @param recipientInfoSupplier   some way of accessing recipient information for a mass send run,
   *                                  or <code>null</code> if this is not a mass send phase run. If this
   *                                  parameter is present, only recipient specific drop ins are
   *                                  replaced, and static drop ins must NOT be replaced in this
   *                                  pass.
   * @throws DropInErrorsException if there were drop in errors, not yet recorded in a
   *                             {@link DropInReplacementException}.
   */
  private void replaceSysDropIns(@NotNull final StringBuilder content,
                                 @Nullable final ContentPart contentPart,
                                 final boolean isHTML,
                                 @Nullable final Supplier<String> recipientInfoSupplier)
    throws DropInErrorsException, ZXObjectStoreException, MessageForUserException, InternalServerException,
           DropInReplacementException, InvalidRecursiveReplacementException
  {
    final String openingTag = mJob.getContentDropInOpeningTag();
    final String closingTag = mJob.getContentDropInClosingTag();

    final int openingTagLength = openingTag.length();
    final int closingTagLength = closingTag.length();

    // Starting at minus the tag length makes the first search begin at index 0.
    int pos = -openingTagLength;
    final DropInErrorsContainer errors = new DropInErrorsContainer();

    while ((pos = Util.indexIn(content, openingTag, (pos + openingTagLength))) > -1)
    {
      // The closing tag is searched only after this opening tag. If none is found (-1), nothing is
      // replaced and the scan moves on past the opening tag.
      final int nextPos = Util.indexIn(content, closingTag, (pos + openingTagLength));
      if (nextPos > pos)
      {
        final int start = pos + openingTagLength;
        final String dropIn = content.substring(start, nextPos);
        final String trimmedDropIn = dropIn.trim();

        final String replacement;
        SysDropInBase sysDropIn;

        try
        {
          // The parser gets both the full untrimmed text with its tags and the trimmed name
          // between them.
          sysDropIn = SysDropInBase.parseSystemDropInText(openingTag + dropIn + closingTag,
                                                          trimmedDropIn,
                                                          mJob,
                                                          mDropInNotEmptyChecker,
                                                          mCacheScope,
                                                          mAllowedDropIns);
        }
        catch (final DropInErrorsException e)
        {
          errors.add(e.getDropInErrors());
          // A drop in that fails to parse stays in the content. Since pos is unchanged, the scan
          // resumes just after its opening tag.
          continue;
        }

        // A null result leaves the text in place, and the scan resumes after its opening tag.
        if (sysDropIn != null)
        {
          // *** Drop in corresponds to a system drop in and is allowed ***

          //Check if any forwardToFriend SysDropIn is used. If so, that fact is stored in mIsForwardToFriendUsed.
          if (contentPart != null) // skip in subject
          {
            if (sysDropIn instanceof SysDropInForwardToFriendURL)
              mIsForwardToFriendUsed = true;
            else if (sysDropIn instanceof SysDropInSocialMedia)
            {
              // A social media drop in counts as forward-to-friend only when forward-to-friend
              // settings exist and appear among the social media drop in contents.
              final SocialMediaSharingSettings settings = LUIMain.getSocialMediaSettingsCache().getEntry(mCacheScope);
              final SocialMediaSharingApplicationSettings appSettings = settings.getForwardToFriendSettings();
              if (appSettings != null)
              {
                if (settings.indexOfInSocialMediaSysDropInContents(appSettings) > -1)
                  mIsForwardToFriendUsed = true;
              }
            }
          }

          if (recipientInfoSupplier != null)
          {
            if (sysDropIn instanceof SysDropInRecipientSpecific)
            {
              final RecipientSpecificDataProviderBase dataProvider = ((SysDropInRecipientSpecific)sysDropIn).getRecipientSpecificDataProvider();

              // Drop ins sharing a provider key share one wrapper. Each one adds its own processor
              // to that wrapper.
              RecipientSpecificDataProviderWrapper rsdp = mRecipientSpecificDataProviders.get(dataProvider.mKey);
              if (rsdp == null)
              {
                rsdp = new RecipientSpecificDataProviderWrapper(dataProvider);
                mRecipientSpecificDataProviders.put(dataProvider.mKey, rsdp);
              }

              // The drop in becomes an entity-style placeholder around what addProcessor returns;
              // for a returned "a1" it reads "&a1;".
              replacement = "&" + rsdp.addProcessor((SysDropInRecipientSpecific)sysDropIn, recipientInfoSupplier) + ";";
            }
            else
            {
              // Static drop ins are not replaced in a recipient specific pass.
              replacement = null;
            }
          }
          else
          {
            // Reuse an equal drop in that was already seen
            int idx = mSimpleDropIns.indexOf(sysDropIn);
            if (idx == -1)
            {
              mSimpleDropIns.add(sysDropIn);
            }
            else
            {
              // indexOf compares with equals. An equal but distinct instance is swapped for the
              // stored one before its replacement is fetched.
              sysDropIn = mSimpleDropIns.get(idx);
            }

            if (sysDropIn instanceof SysDropInUnsubscribeURL)
            {
              // Unsubscribe links take the job owner where the other types take the cache scope.
              replacement = ((SysDropInUnsubscribeURL) sysDropIn).getReplacementContent(null,
                                                                                        mJob.getmOwner(),
                                                                                        contentPart,
                                                                                        isHTML);
            }
            // This is explicitly done only for ForwardToFriendMailData
            else if (mJob instanceof ForwardToFriendMailData && sysDropIn instanceof SysDropInSubscribeURL)
            {
              // Subscribe URLs take this branch only for forward-to-friend mail. For other jobs
              // they go to the simple branch below if they are simple drop ins, and otherwise stay
              // unreplaced.
              replacement = ((SysDropInSubscribeURL) sysDropIn).getReplacementContent(null,
                                                                                        mCacheScope,
                                                                                        contentPart,
                                                                                        isHTML);
            }
            else if (sysDropIn instanceof SysDropInBaseSimple)
            {
              replacement = ((SysDropInBaseSimple)sysDropIn).getReplacementContent((SysDropInBaseSimple)sysDropIn,
                                                                                   mCacheScope,
                                                                                   contentPart,
                                                                                   isHTML);
            }
            else
            {
              // Any other type gets no value and stays in the content.
              replacement = null;
            }
          }

          if (replacement == null)
          {
            // Drop in was valid, but so far does not have a value.
            // Start next search at the next position, to "skip over" this value.
            pos = nextPos + closingTagLength - openingTagLength;
          }
          else
          {
            // Replace the drop in with the value fetched for it.
            // Overwrite the original string
            content.replace(pos, nextPos + closingTagLength, replacement);

            // Start next search after the replacement value.
            final int lengthDiff = replacement.length() - openingTagLength;
            // The search resumes right after the inserted text, so a replacement is never scanned
            // again. Example: an opening tag of 2 characters at 10 and a replacement of 5
            // characters give pos 13, and the search resumes at 15.
            pos += lengthDiff;
          }
        }
      }
    }

    // Errors of one part are thrown together, after the whole part is scanned and all valid drop
    // ins in it are replaced.
    if (errors.hasErrors())
    {
      throw new DropInErrorsException(errors);
    }
  }


}
