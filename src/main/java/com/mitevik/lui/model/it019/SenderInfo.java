/*
 * Holds the sender settings of one mail job and moves them between the job and a SenderInfoForm.
 * Reads go through volatile fields, while writes run under the Sync write lock of this object. The
 * private setters only assert that the lock is held, so callers such as
 * initializeForWelcomeMailJob must take it first. beanToModel rejects a form older than the model,
 * and when the form reports changes it drops the job's spam check results before copying. A static
 * helper extracts merge field names from a header text.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.form.SenderInfoForm;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.recipients.model.it019.Headers;

import java.util.Vector;

import org.apache.struts.action.ActionForm;

public class SenderInfo extends MailJobComponent
{
  private static final long serialVersionUID = 8143835706551071340L;

  /**
   * These fields are always used together and defined together or remain undefined
   */

  private volatile String  mAddress;
  private volatile String  mName;
  private volatile boolean mUseCustomDKIMSetting;
  private volatile boolean mSignForDKIM;

  /**
   * Non-null version of {@link ZMailingHandle#getReplyToAddress()}.
   */
  private volatile String  mReplyToAddress;

  /**
   * Version of {@link ZMailingHandle#getBounceAddress()}, may be equal to {@link #mAddress}; empty means automatic bounce handling.
   */
  private volatile String  mBounceAddress;

  /**
   * Version of {@link ZMailingHandle#getToHeaderOverride()}.
   */
  private volatile String  mToHeaderOverride;

  /**
   * Version of {@link ZMailingHandle#getListUnsubscribeHeader()}.
   */
  private volatile String  mListUnsubscribeHeader;

  /**
   * May be null; petrified when set.
   */
  private volatile PetrifiableVector<XHeaderField>  mXHeaders;

  /**
   * Compared with "-1" in ismComplete; null is not treated as "-1".
   */
  private volatile String mProfileSeqNo;

  public static final String STORE_KEY_PREFIX = "it.SenderInfo.";

  /**
   * Address, name, reply-to and bounce address start empty, while the remaining string fields and
   * the X-headers stay null. DKIM signing stays false unless a parent supplies the owner's
   * default.
   */
  public SenderInfo(MailJob parent)
  {
    super(parent);
    mAddress = "";
    mName = "";
    mReplyToAddress = "";
    mBounceAddress = "";
    if (parent != null)
    {
      mSignForDKIM = new CacheScopeHubSettings(parent.getmOwner()).ismSignForDKIMByDefault();
    }
  }

  public SenderInfo(MailJob parent, SenderInfo source)
  {
    super(parent);
    mProfileSeqNo      = source.getmProfileSeqNo();
    mAddress           = source.getmAddress();
    mName              = source.getmName();
    mUseCustomDKIMSetting = source.ismUseCustomDKIMSetting();
    mSignForDKIM       = source.ismSignForDKIM();
    mReplyToAddress    = source.getmReplyToAddress();
    mBounceAddress     = source.getmBounceAddress();
    mToHeaderOverride  = source.getmToHeaderOverride();
    mListUnsubscribeHeader = source.getmListUnsubscribeHeader();

    // The vector returned by clone is stored rather than the source's own vector object.
    PetrifiableVector<XHeaderField>  xHeaders = source.getmXHeaders();
    if (xHeaders != null)
    {
      mXHeaders = (PetrifiableVector<XHeaderField>)xHeaders.clone();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected MailJobComponentType getComponentType()
  {
    return MailJobComponentType.SENDER;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean ismComplete()
  {
    // Incomplete when the profile number is exactly "-1" or the address is empty; for example,
    // profile "12" or null with a non-empty address gives true.
    return !("-1".equals(mProfileSeqNo)) && !mAddress.isEmpty();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StringBuilder appendLogMessagePart(StringBuilder builder)
  {
    super.appendLogMessagePart(builder);

    // The volatile field is read once, so the null check and the appended text see the same value;
    // a null or empty address logs "auto".
    String bounceAddress = mBounceAddress;
    builder.append(", bounceHandling(");
    builder.append(bounceAddress != null && !bounceAddress.isEmpty() ? "sendTo(" + bounceAddress + ")" : "auto");
    builder.append(')');
    return builder;
  }

  @Override
  public void beanToModel(ActionForm theBean, @Nullable CacheScope cache, boolean safeSaveMode)
    throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException
  {
    // Copies with sync enabled, and keeps or resets test results according to the job's own flag.
    beanToModel(theBean, cache, true, mMyJob.ismKeepTestDeliveryState());
  }

  public void beanToModel(ActionForm theBean, @Nullable CacheScope cache, boolean sync, boolean mKeepTestResultData)
    throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException
  {
    try (Sync.Lock ignored = Sync.getWriteLock(this))
    {
      assert theBean instanceof SenderInfoForm : "Trying to store illegal bean in sender info";

      /*
       * Check for model externally modified
       */
      if (((SenderInfoForm)theBean).getmModificationTimestamp() < getmModificationTimestamp())
      {
        /*
         * Ping model for updating bean contents
         */
        ((SenderInfoForm)theBean).setmModificationTimestamp(getmModificationTimestamp());
        ((SenderInfoForm)theBean).setmChanged(true);
        // The form has already taken the model's timestamp and been marked changed; the model
        // itself is left as it was.
        throw new ActionFormModelBase.ModelExternallyModifiedException("editSender.err.externallyModified");
      }
      else
      {
        final SenderInfoForm senderInfoForm = (SenderInfoForm) theBean;
        // Empty X-header rows are dropped before the changed check and the copy, so they never
        // reach the model.
        senderInfoForm.removeEmptyXHeaders();

        // invalidate existing spam analysis and test mail results
        if (senderInfoForm.ismChanged())
        {
          // Nothing is written when the form reports no change. Otherwise spam results are always
          // cleared, and the other test results are reset only when the caller does not ask to
          // keep them.
          mIsModified = true;
          final TestSendInfo testSendInfo = mMyJob.getmTestSendInfo();
          testSendInfo.setmSpamCheckResults(null);
          if (!mKeepTestResultData)
          {
            testSendInfo.resetInfo(false);
          }
          // Runs under the write lock taken above.
          super.beanToModel(theBean, cache, sync);
        }
      }
    }
  }

  @Override
  public void modelToBean(ActionForm theBean) throws InternalServerException
  {
    try (Sync.Lock ignored = Sync.getReadLock(this))
    {
      // The form's change flags are cleared after copying, so a freshly loaded form does not count
      // as edited.
      super.modelToBean(theBean);
      ((SenderInfoForm)theBean).setmChanged(false);
      ((SenderInfoForm)theBean).resetSpecialChangedFlags();
    }
  }

  public String getmProfileSeqNo()
  {
    return mProfileSeqNo;
  }

  public void setmProfileSeqNo(String seqNo)
  {
    // The caller must hold the write lock; this is checked only when assertions are enabled.
    assert Sync.hasWriteLock(this);
    mProfileSeqNo = seqNo;
  }

  public String getmAddress()
  {
    return mAddress;
  }

  private void setmAddress(String address)
  {
    assert Sync.hasWriteLock(this);
    mAddress = address;
  }

  public String getmName()
  {
    return mName;
  }

  private void setmName(String name)
  {
    assert Sync.hasWriteLock(this);
    mName = name;
  }

  public String getmReplyToAddress()
  {
    return mReplyToAddress;
  }

  private void setmReplyToAddress(String replyToAddress)
  {
    assert Sync.hasWriteLock(this);
    mReplyToAddress = replyToAddress;
  }

  public String getmBounceAddress()
  {
    return mBounceAddress;
  }

  private void setmBounceAddress(String bounceAddress)
  {
    assert Sync.hasWriteLock(this);
    mBounceAddress = bounceAddress;
  }

  public String getmToHeaderOverride()
  {
    return mToHeaderOverride;
  }

  private void setmToHeaderOverride(String toHeaderOverride)
  {
    assert Sync.hasWriteLock(this);
    mToHeaderOverride = toHeaderOverride;
  }

  public String getmListUnsubscribeHeader()
  {
    return mListUnsubscribeHeader;
  }

  private void setmListUnsubscribeHeader(String listUnsubscribeHeader)
  {
    assert Sync.hasWriteLock(this);
    mListUnsubscribeHeader = listUnsubscribeHeader;
  }

  public PetrifiableVector<XHeaderField> getmXHeaders()
  {
    return mXHeaders;
  }

  private void setmXHeaders(PetrifiableVector<XHeaderField> xHeaders)
  {
    assert Sync.hasWriteLock(this);
    // The vector is petrified before it is stored, and getmXHeaders hands out this same object;
    // null clears the headers.
    if (xHeaders != null)
    {
      xHeaders.petrify();
    }
    mXHeaders = xHeaders;
  }

  public boolean ismSignForDKIM()
  {
    return mSignForDKIM;
  }

  public void setmSignForDKIM(boolean mSignForDKIM)
  {
    // Unlike the private setters, this one takes the write lock itself.
    try (Sync.Lock ignored = Sync.getWriteLock(this))
    {
      this.mSignForDKIM = mSignForDKIM;
    }
  }

  public boolean ismUseCustomDKIMSetting()
  {
    return mUseCustomDKIMSetting;
  }

  private void setmUseCustomDKIMSetting(boolean mUseCustomDKIMSetting)
  {
    assert Sync.hasWriteLock(this);
    this.mUseCustomDKIMSetting = mUseCustomDKIMSetting;
  }

  public static Vector<String> extractMergeFields(String subject)
  {
    // Collects each &NAME; token in upper case when Headers finds no invalid character in it; for
    // example, "Hi &first;" gives FIRST. A token such as "&;" is skipped because the ';' must lie
    // at least two characters after the '&'. The search resumes right after each '&', so in
    // "&a&b;" both "A&B" and "B" are tried. The subject must not be null.
    Vector<String> vecMergeFields= new Vector<String>();

    subject = subject.toUpperCase();
    int nStart = -1;

    while ((nStart = subject.indexOf('&', nStart + 1)) > -1)
    {
      int nEnd = subject.indexOf(';', nStart + 1);
      if (nEnd > nStart + 1)
      {
        String mergeField = subject.substring(nStart + 1, nEnd);
        if (Headers.indexOfFirstInvalidMergeFieldChar(mergeField) == -1)
        {
          vecMergeFields.add(mergeField);
        }
      }
    }
    return vecMergeFields;
  }

  /**
   * Initializes this sender info with the given sender address and name
   * @param senderAddress address to be used as Sender
   * @param senderName name to be used in all emails for this sender
   */
  public void initializeForWelcomeMailJob(@NotNull String senderAddress, @NotNull String senderName)
  {
    // One lock covers both setters, so address and name change together.
    try(Sync.Lock ignored = Sync.getWriteLock(this))
    {
      setmAddress(senderAddress);
      setmName(senderName);
    }
  }
}
