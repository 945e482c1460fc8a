package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.json.JSONException;
import com.mitevik.lib.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.hosted.model.ChangedHostedObjectModelData;
import com.mitevik.lui.hosted.model.ChangedListContainerModelData;
import com.mitevik.lui.hosted.model.ColumnDescriptionType;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedListCache;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ZSysMergeInfo;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.subs.custom.v2.ExposedProfileField;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.ExternalOnDemandDeliveryAction;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Contains a group of lists.
 * Every such a 'list container' has its own custom list database table.
 */
public class ListContainer
  extends HostedObjectBase
  implements CacheBase.CachedEntry, CustomizableObjectWithProfileFields {
  public static class HostedListNameAlreadyExistsInThisContainerException extends Exception {
  }

  public static class RequiredListForSingleListModeNotFoundException extends Exception {
  }

  private volatile String mCharset;

  private transient volatile HostedListCache mHostedListCache;

  private ZCustomizableControlDisplayDetails mSubscribePasswordControlDisplayDetails;
  private ZCustomizableControlDisplayDetails mPasswordConfirmationControlDisplayDetails;
  private ZCustomizableControlDisplayDetails mLoginAddressControlDisplayDetails;
  private ZCustomizableControlDisplayDetails mLoginPasswordControlDisplayDetails;

  private volatile boolean mPasswordDefinedBySystem;

  private volatile boolean mQuickLoginAllowed;

  private volatile MembershipAreaMode mMembershipAreaMode;

  private volatile DefaultLayoutVersion mProductionDefaultLayoutVersion;

  private volatile String mWelcomeMailJobID;

  /**
   * Does nothing when the container has no welcome mail job. The mail is sent later on the task
   * thread, so this returns before delivery. The recipient JSON carries only the email. Delivery
   * and JSON errors are logged and not passed to the caller.
   */
  public void sendWelcomeMailNowInBackground(@NotNull final String email, @NotNull CacheScope scope, @NotNull final ResourceBundle bundle, @NotNull final HostedListBase list) {
    final String jobId = getWelcomeMailJobId();
    if(jobId == null) {
      return; //nothing to do
    }

    sendWelcomeEmail(
        jobId,
        this,
        scope,
        bundle,
        () -> {
          try {
            // this runs while holding a gate keeper and the
            // correct locks, so we can just go ahead.
            // using the ExternalOnDemandDeliveryAction
            // we can create the JSON required to send out the mail
            JSONObject recipient = new JSONObject().put("email", email);
            ExternalOnDemandDeliveryAction.handleRecipient(
                recipient,
                bundle,
                scope,
                jobId,
                new ListContainer.ListInfoProviderForMailJobDeliveryImpl(list),
                null,
                null);
          } catch(ExternalOnDemandDeliveryAction.DeliveryException | JSONException e) {
            LUIMain.sLogger.logAndNotify("Unable to send welcome email job " + jobId + ": " + Util.getStackTrace(e));
          }
        });
  }

  /**
   * Queues a one-shot background task that loads the job, fixes its recipients and sender under
   * locks, stores it and then runs the given runnable. Locks are taken in this order: gatekeeper,
   * the multi-job lock for the scope, the job's write lock, then the container's write lock. The
   * runnable runs while all of them are held.
   */
  public static void sendWelcomeEmail(@NotNull final String jobId, @NotNull final ListContainer container, final CacheScope scope, @NotNull final ResourceBundle bundle, @NotNull final Runnable runnable) {
    TaskPerformerThread.addTaskForImmediateExecution(() -> {
      // initialize an already existing job as relates to the
      // recipients and the sender name and address.
      // We can just assume that only the welcome email control is
      // requesting this, so the job is indeed of the correct type.

      MailJob job = null;
      try {
        // If the lookup throws, the failure is only logged and job stays null, so nothing else
        // happens.
        job = LUIMain.getJobCache().getJob(jobId);
      } catch(InternalServerException e) {
        LUIMain.sLogger.logAndNotify("Unable to load welcome email job " + jobId + ": " + Util.getStackTrace(e));
      }
      if(job != null) {
        try(
            Gatekeeper mGK = LUIMain.GATEKEEPER.enter();
            //we need to be sure we're not interfering with the mail barrier etc
            Sync.Lock scopedMultiJobLock = Sync.getLock(JobCache.MULTI_JOB_LOCK, scope);
            Sync.Lock jobLock = Sync.getWriteLock(job);
            Sync.Lock containerLock = Sync.getWriteLock(container)) {
          //repeat the "if there is a written lock on the job, it cannot be deleted"
          if(!job.isDeleted()) {
            job.initializeRecipientsForWelcomeMailJob(container, job.getmOwner(), bundle);
            // set the sender name and address
            String address = container.getAdministrationMailFromAddress();
            String name = container.getAdministrationMailFromName();
            if(name == null) {
              name = "";
            }
            // The sender is only replaced when the container has a from address and that address
            // or the name differs, ignoring case. A null from name is compared as an empty name.
            boolean changed = address != null && (!Util.areStringObjectsEqualIgnoreCase(job.getSenderAddress(), address)
                || !Util.areStringObjectsEqualIgnoreCase(job.getSenderName(), name));
            if(changed) {
              job.getmSender().initializeForWelcomeMailJob(address, name);
            }

            // The job is stored even when the sender did not change, and always before the
            // runnable runs.
            job.store();
            runnable.run();
          }
        } catch(ZXObjectStoreException | InternalServerException e) {
          // Only reached inside the job != null branch, so job.getmID() has a job to read from.
          LUIMain.sLogger.logAndNotify("Unable to send welcome email job " + job.getmID() + ": " + Util.getStackTrace(e));
        }
      }

      return -1L; //we never want to re-run this
    });
  }

  /**
   * Also a no-op without a welcome job. The title is built from getmName() when the task runs, not
   * when it is queued, so a later rename before execution is picked up. Failures are only logged.
   */
  public void renameWelcomeEmailJobIfExists(final ResourceBundle bundle) {
    // imitate the behaviour of sendWelcomeMailNowInBackground and queue a background task
    final String jobId = mWelcomeMailJobID;
    if(jobId == null) {
      return; //nothing to do
    }

    TaskPerformerThread.addTaskForImmediateExecution(() -> {
      try(Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
        JobCache cache = LUIMain.getJobCache();
        cache.renameMailJob(jobId, MailJob.createTitle(bundle, "hosted/customization/customizationOverview.msg.welcomeMailJobTitle", getmName()));
      } catch(InternalServerException e) {
        LUIMain.sLogger.logAndNotify("Unable to update title of welcome email job " + jobId + ": " + Util.getStackTrace(e));
      }

      // Negative result, as in sendWelcomeEmail, so the task is not re-run.
      return -1L;
    });
  }

  /**
   * Returns the first list in the container's list cache, read under the container's read lock.
   * Throws when the cache holds no list.
   */
  public HostedListBase getListForSingleListMode()
    throws
      InternalServerException,
      ListContainer.RequiredListForSingleListModeNotFoundException {
    try(Sync.Lock mLock = Sync.getReadLock(this)) {
      final HostedListBase fl = this.mHostedListCache.getFirstList();
      if(fl == null) {
        throw new RequiredListForSingleListModeNotFoundException();
      }

      return fl;
    }
  }

  /**
   * @return  list container name if the system is in multiple mode, otherwise the display name of the first-and-only list.
   */
  public String getListOrGroupNameForDisplay()
    throws
      InternalServerException {
    // In any mode other than MULTIPLE the first list's display name is used. With no list present
    // it falls back to the container name instead of failing.
    try {
      return mMembershipAreaMode == MembershipAreaMode.MULTIPLE
        ? getmName()
        : getListForSingleListMode().getDisplayName();
    }
    catch(ListContainer.RequiredListForSingleListModeNotFoundException e) {
      return getmName();
    }
  }

  public ZCustomizableControlDisplayDetails getDefaultLoginPasswordControlDisplayDetails() {
    return
      getDefaultControlDisplayDetails(
        HostedUtil.getSubscriberPageBundle(this),
        "hosted/subs.label.loginPassword",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultSubscribePasswordControlDisplayDetails() {
    return
      getDefaultControlDisplayDetails(
        HostedUtil.getSubscriberPageBundle(this),
        "hosted/subs.label.subscribePassword",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultPasswordConfirmationControlDisplayDetails() {
    return
      getDefaultControlDisplayDetails(
        HostedUtil.getSubscriberPageBundle(this),
        "hosted/subs.label.passwordConfirmation",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultSubscriptionStatusControlDisplayDetails() {
    return
      getDefaultControlDisplayDetails(
        HostedUtil.getSubscriberPageBundle(this),
        "hosted/subs.label.subscriptionStatus",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultTopicsControlDisplayDetails() {
    return getDefaultTopicsControlDisplayDetails(HostedUtil.getSubscriberPageBundle(this));
  }

  public ZCustomizableControlDisplayDetails getDefaultSubscriptionTypeControlDisplayDetails() {
    return getDefaultSubscriptionTypeControlDisplayDetails(HostedUtil.getSubscriberPageBundle(this));
  }

  public static ZCustomizableControlDisplayDetails getDefaultTopicsControlDisplayDetails(final ExPropertyResourceBundle bundle) {
    return
      getDefaultControlDisplayDetails(
        bundle,
        "hosted/subs/list.label.topics",
        "hosted/subs/list.msg.listWithTopics");
  }

  public static ZCustomizableControlDisplayDetails getDefaultSubscriptionTypeControlDisplayDetails(final ExPropertyResourceBundle bundle) {
    return
      getDefaultControlDisplayDetails(
        bundle,
        "hosted/subs/list.label.subscriptionType",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultMailHeaderStyleControlDisplayDetails() {
    return getDefaultMailHeaderStyleControlDisplayDetails(HostedUtil.getSubscriberPageBundle(this));
  }

  public static ZCustomizableControlDisplayDetails getDefaultMailHeaderStyleControlDisplayDetails(final ExPropertyResourceBundle bundle) {
    return
      getDefaultControlDisplayDetails(
        bundle,
        "hosted/subs/list.label.mailHeaderStyle",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultAcknowledgeStyleControlDisplayDetails() {
    return getDefaultAcknowledgeStyleControlDisplayDetails(HostedUtil.getSubscriberPageBundle(this));
  }

  public static ZCustomizableControlDisplayDetails getDefaultAcknowledgeStyleControlDisplayDetails(final ExPropertyResourceBundle bundle) {
    return
      getDefaultControlDisplayDetails(
        bundle,
        "hosted/subs/list.label.acknowledgeStyle",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultConcealControlDisplayDetails() {
    return getDefaultConcealControlDisplayDetails(HostedUtil.getSubscriberPageBundle(this));
  }

  public static ZCustomizableControlDisplayDetails getDefaultConcealControlDisplayDetails(final ExPropertyResourceBundle bundle) {
    return
      getDefaultControlDisplayDetails(
        bundle,
        "hosted/subs/list.label.concealSubscription",
        null);
  }

  /**
   * The description key is optional; a null key gives a null description. Both texts have HTML
   * character references replaced, and the third detail is always null.
   */
  public static ZCustomizableControlDisplayDetails getDefaultControlDisplayDetails(final ExPropertyResourceBundle bundle, final String displayNameMessageKey, final String descriptionMessageKey) {
    final String displayName = bundle.getString(displayNameMessageKey);
    final String description = descriptionMessageKey == null ? null : bundle.getString(descriptionMessageKey);

    return
      new ZCustomizableControlDisplayDetails(
        ContentTransformationUtil.replaceHTMLCharacterReferences(displayName, null),
        description == null ? null : ContentTransformationUtil.replaceHTMLCharacterReferences(description, null),
        null);
  }

  public ZCustomizableControlDisplayDetails getLoginPasswordControlDisplayDetails() {
    final ZCustomizableControlDisplayDetails result = this.mLoginPasswordControlDisplayDetails;
    return result != null ? result : getDefaultLoginPasswordControlDisplayDetails();
  }

  public ZCustomizableControlDisplayDetails getLoginAddressControlDisplayDetails() {
    ZCustomizableControlDisplayDetails result = this.mLoginAddressControlDisplayDetails;
    // The fallback requires at least one single user column, because index 0 is read
    // unconditionally.
    if(result == null) {
      // fall back to the first single user column
      final UserColumnDefinition desc = getmUserColumns().getFromSingle(0);
      result =
        new ZCustomizableControlDisplayDetails(
          desc.getmDisplayName(),
          desc.getmDescription(),
          desc.getmDefaultAttributes());
    }
    return result;
  }

  /**
   * Unlike the other controls there is no stored override here. It is rebuilt from the first
   * single user column on every call.
   */
  public ZCustomizableControlDisplayDetails getSubscribeAddressControlDisplayDetails() {
    // taken from the first single user column
    final UserColumnDefinition desc = getmUserColumns().getFromSingle(0);
    final ZCustomizableControlDisplayDetails result =
      new ZCustomizableControlDisplayDetails(
        desc.getmDisplayName(),
        desc.getmDescription(),
        desc.getmDefaultAttributes());
    return result;
  }

  public ZCustomizableControlDisplayDetails getSubscribePasswordControlDisplayDetails() {
    ZCustomizableControlDisplayDetails result = this.mSubscribePasswordControlDisplayDetails;
    return result != null ? result : getDefaultSubscribePasswordControlDisplayDetails();
  }

  public ZCustomizableControlDisplayDetails getPasswordConfirmationControlDisplayDetails() {
    ZCustomizableControlDisplayDetails result = this.mPasswordConfirmationControlDisplayDetails;
    return result != null ? result : getDefaultPasswordConfirmationControlDisplayDetails();
  }

  @Override
  public ZCustomizableControlDisplayDetails getSubscriptionStatusFieldDisplayDetails() {
    // Subscription status details exist only on lists, so a container always refuses this call.
    throw new UnsupportedOperationException("Only allowed for a list");
  }

  @Override
  public @NotNull ZCustomizableControlDisplayDetails getDisplayDetails(final ExposedProfileFieldBase profileField) {
    // Any layout version other than V2, including null, is treated as the v1 field set. A field
    // from the other set, or any field not listed, ends in the Error below.
    if(mProductionDefaultLayoutVersion == DefaultLayoutVersion.V2) {
      if(profileField == ExposedProfileField.SUBSCRIBE_ADDRESS) {
        return getSubscribeAddressControlDisplayDetails();
      }
      else if(profileField == ExposedProfileField.SUBSCRIBE_PASSWORD) {
        return getSubscribePasswordControlDisplayDetails();
      }
      else if(profileField == ExposedProfileField.LOGIN_PASSWORD) {
        return getLoginPasswordControlDisplayDetails();
      }
      else if(profileField == ExposedProfileField.LOGIN_ADDRESS) {
        return getLoginAddressControlDisplayDetails();
      }
      else if(profileField == ExposedProfileField.PASSWORD_CONFIRMATION) {
        return getPasswordConfirmationControlDisplayDetails();
      }
    }
    else {
      if(profileField == com.mitevik.lui.hosted.subs.custom.v1.ExposedProfileField.ADDRESS) {
        return getSubscribeAddressControlDisplayDetails();
      }
      else if(profileField == com.mitevik.lui.hosted.subs.custom.v1.ExposedProfileField.PASSWORD) {
        return getSubscribePasswordControlDisplayDetails();
      }
    }

    throw new Error("Missing/invalid profile field type: " + profileField);
  }

  @Override
  public void readProfileFieldDisplayDetailsFrom(final CustomizableObjectWithProfileFields sourceForUpdate) {
    // Copied under the container's write lock. With V2 all four stored details are replaced.
    // Otherwise only the subscribe password details are, and the login and confirmation details
    // keep their values.
    try(Sync.Lock l = Sync.getWriteLock(this)) {
      if(mProductionDefaultLayoutVersion == DefaultLayoutVersion.V2) {
        this.mLoginAddressControlDisplayDetails = sourceForUpdate.getDisplayDetails(ExposedProfileField.LOGIN_ADDRESS);
        this.mLoginPasswordControlDisplayDetails = sourceForUpdate.getDisplayDetails(ExposedProfileField.LOGIN_PASSWORD);
        this.mSubscribePasswordControlDisplayDetails = sourceForUpdate.getDisplayDetails(ExposedProfileField.SUBSCRIBE_PASSWORD);
        this.mPasswordConfirmationControlDisplayDetails = sourceForUpdate.getDisplayDetails(ExposedProfileField.PASSWORD_CONFIRMATION);
      }
      else {
        this.mSubscribePasswordControlDisplayDetails = sourceForUpdate.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v1.ExposedProfileField.PASSWORD);
      }
    }
  }

  public boolean ismPasswordDefinedBySystem() {
    return this.mPasswordDefinedBySystem;
  }

  /**
   * Callers must already hold the container's write lock, which is asserted.
   */
  private void setmPasswordDefinedBySystem(boolean value) {
    assert Sync.hasWriteLock(this);

    this.mPasswordDefinedBySystem = value;
  }

  public boolean ismQuickLoginAllowed() {
    return this.mQuickLoginAllowed;
  }

  /**
   * Callers must already hold the container's write lock, which is asserted.
   */
  private void setmQuickLoginAllowed(boolean value) {
    assert Sync.hasWriteLock(this);

    this.mQuickLoginAllowed = value;
  }

  @Override
  public String getSystemMergeFieldColumnNameWithTableAlias(final SendableHostedRecipient.SystemMergeField field) {
    // Each result is qualified with the "cont" alias from getTableAlias(), for example "cont."
    // followed by the sequence number column name.
    String result;
    switch(field) {
      case SEQ_NO:
        result = getTableAlias() + '.' + getSeqNoColumnName();
        break;
      case SYS_PASSWORD:
        result = getTableAlias() + '.' + getSysPasswordColumnName();
        break;
      case SUBSCRIBE_TIME:
        result = getTableAlias() + '.' + getSubscribeTimeColumnName();
        break;
      case SUBSCRIPTION_CHANGE_SOURCE:
        result = getTableAlias() + '.' + getSubscriptionChangeSourceColumnName();
        break;
      default:
        throw new Error("Invalid/unsupported merge field: " + field);
    }

    return result;
  }

  @Override
  public String getSeqNoColumnName() {
    // The system columns sit at fixed offsets from the first system column: seq no +0, email +1,
    // sys password +3, subscribe time +4, upload ID +6, change source +7. With the first system
    // column at index 10, for example, subscribe time is column 14. These offsets must match the
    // table definition.
    return
      mTableWrapper
        .getmDatabaseTable()
        .getTableDefinition()
        .mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL) + 0]
        .mName;
  }

  @Override
  public String getUploadIDColumnName() {
    return
      mTableWrapper
        .getmDatabaseTable()
        .getTableDefinition()
        .mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL) + 6]
        .mName;
  }

  public String getUEMailColumnName() {
    return
      mTableWrapper
        .getmDatabaseTable()
        .getTableDefinition()
        .mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL) + 1]
        .mName;
  }

  @Override
  public String getSubscribeTimeColumnName() {
    return
      mTableWrapper
        .getmDatabaseTable()
        .getTableDefinition()
        .mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL) + 4]
        .mName;
  }

  public String getSubscriptionChangeSourceColumnName() {
    return
      mTableWrapper
        .getmDatabaseTable()
        .getTableDefinition()
        .mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL) + 7]
        .mName;
  }

  public String getSysPasswordColumnName() {
    return
      mTableWrapper
        .getmDatabaseTable()
        .getTableDefinition()
        .mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL) + 3]
        .mName;
  }

  @Override
  public String getTableAlias() {
    return "cont";
  }

  /**
   * Only the seq no and sys password columns are merged. Their values are fetched by the enum
   * ordinal, so reordering SystemMergeField constants changes which value each column receives.
   */
  public Iterator<ZSysMergeInfo> getSystemMergeFields(final SendableHostedRecipient toBeSent) {
    try(Sync.Lock l = Sync.getReadLock(this)) {
      final Vector<ZSysMergeInfo> v = new Vector<ZSysMergeInfo>(2);
      v.add(
        new ZSysMergeInfo(
          getSeqNoColumnName(),
          toBeSent.getSystemMergeValue(SendableHostedRecipient.SystemMergeField.SEQ_NO.ordinal())));
      v.add(
        new ZSysMergeInfo(
          getSysPasswordColumnName(),
          toBeSent.getSystemMergeValue(SendableHostedRecipient.SystemMergeField.SYS_PASSWORD.ordinal())));

      return v.iterator();
    }
  }

  /**
   * Throws if any list in the container, duplicates included, has the same name per
   * isSameListName. The list passed as forFilter is skipped, so a list keeping its own name
   * passes; with null every list is checked.
   */
  public void validateHostedListName(final String name, final HostedListBase forFilter)
    throws
      InternalServerException,
      ListContainer.HostedListNameAlreadyExistsInThisContainerException {
    try(Sync.Lock l = Sync.getReadLock(this)) {
      Iterator<HostedListBase> iter = getHostedListsIncludingNameDuplicates();
      while(iter.hasNext()) {
        final HostedListBase lst = iter.next();
        if((forFilter == null || !forFilter.equals(lst)) && lst.isSameListName(name)) {
          throw new HostedListNameAlreadyExistsInThisContainerException();
        }
      }
    }
  }

  @Override
  public boolean isEditingRestricted()
    throws InternalServerException {
    // Only SINGLE mode has its own rule; other modes defer to the base class. In SINGLE mode a
    // container whose table was never created is not restricted. Otherwise it is restricted once
    // the table holds at least one subscriber. A database error becomes an
    // InternalServerException.
    try(Sync.Lock l = Sync.getReadLock(this)) {
      if(getMembershipAreaMode() != MembershipAreaMode.SINGLE) {
        return super.isEditingRestricted();
      }
      else {
        if(!ismTableCreated()) {
          return false;
        }

        try(Connection c = LUIMain.getMainDBConnection()) {
          // restricted as soon as the table holds any subscriber
          final long subscribers = getTotalSubscriberCount(c);
          return subscribers > 0;
        } catch(SQLException e) {
          throw new InternalServerException("Unable to determine if table is empty", e);
        }
      }
    }
  }

  @Override
  public void verifyChangesAllowedForBeanToModel(final ChangedHostedObjectModelData bean, final String semicolonSeparatedSubTablePrefixes, final CacheScope dbScope, final Boolean customTableChanged)
    throws
      HostedUtil.ZXHostedObjectNotEditable,
      HostedObjectBase.HostedObjectIsBeingBackedUpException,
      InternalServerException {
    // Callers must hold the container's write lock, which is asserted.
    assert Sync.hasWriteLock(this);

    Boolean actualCustomTableChanged = customTableChanged;
    if(bean instanceof ChangedListContainerModelData) {
      // a charset change counts as a custom table change
      if(!((ChangedListContainerModelData)bean).getmCharset().equals(this.mCharset)) {
        actualCustomTableChanged = true;
      }
    }

    // When no charset change is detected, the caller's customTableChanged value is passed on
    // unchanged, even if it is null.
    super.verifyChangesAllowedForBeanToModel(
      bean,
      semicolonSeparatedSubTablePrefixes,
      dbScope,
      actualCustomTableChanged);
  }

  public LUIReg.Entry getRegistryEntryForCounter() {
    return LUIReg.Entry.LIST_CONTAINER_COUNT;
  }

  @Override
  public StringBuilder appendLogMessagePart(final StringBuilder sb) {
    // Produces for example: List Container 'Main' (42).
    sb
      .append("List Container ")
      .append('\'')
      .append(mName)
      .append('\'')
      .append(" (")
      .append(mSeqNo)
      .append(')');
    return sb;
  }

  /**
   * Encodes the value using this container's charset, so writes and reads through
   * getStringCharsetSafe stay consistent.
   */
  public void setStringCharsetSafe(PreparedStatement ps, int columnIndex, String value)
    throws SQLException, InternalServerException {

    DBUtil.setStringCharsetSafe(ps, columnIndex, value, mCharset);
  }

  /**
   * Decodes using the same container charset as setStringCharsetSafe.
   */
  public String getStringCharsetSafe(ResultSet rslt, int columnIndex)
    throws SQLException, InternalServerException {

    return DBUtil.getStringCharsetSafe(rslt, columnIndex, mCharset);
  }
}
