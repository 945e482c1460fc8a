package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Converter of data from anything to V19 data format
 */
public class ToV19Converter
  extends ConverterBase
{
  /**
   * Migrates target group containing hosted list to V19 storage format
   * @param container
   * @param owner
   * @throws InternalServerException
   */
  public static void convertTargetGroupFrom18to19(TargetGroupContainer container, CacheScope owner)
      throws InternalServerException
  {
    // Only target groups with a hosted-list source are rewritten. All others are neither changed
    // nor stored again.
    if (container.getmTargetGroup() instanceof TargetGroupHostedRecipientList)
    {
      // attempt selecting recipients source - this will forcefully register dependency on hosted list
      // using clone in case if something really goes wrong
      TargetGroup clone = (TargetGroup) container.getmTargetGroup().clone();

      // register association of source to hosted list by loading it
      try
      {
        // With no hosted list the method returns early. The container keeps its original target
        // group and is not stored again.
        HostedListBase hostedList = ((HostedRecipientListSource) clone.getSource()).getmHostedList(owner);
        if (hostedList == null)
          return;
        ((HostedRecipientListSource) clone.getSource()).defineHostedList(hostedList);
      }
      catch (HostedRecipientListSource.SelectedHostedListIncompleteException | HostedListBase.ListNotFoundException e)
      {
        // not critical here
      }

      // inject clone back
      try
      {
        // The field is looked up by name. Renaming mTargetGroup makes this fail at runtime with
        // InternalServerException.
        Field tgField = TargetGroupContainer.class.getDeclaredField("mTargetGroup");
        tgField.setAccessible(true);
        tgField.set(container, clone);
      }
      catch (NoSuchFieldException | IllegalAccessException e)
      {
        throw new InternalServerException("Error during conversion", e);
      }

      // store target group container again to ensure dependency on hosted list is registered
      container.store(owner);
    }
  }

  @Override
  public void performConversion() throws ZXObjectStoreException, InternalServerException, SQLException
  {
    // recipients: make sure dependency on hosted list is registered for HostedRecipientList source type
    JobCache cache = LUIMain.getJobCache();
    try (Connection connection = LUIMain.getMainDBConnection())
    {
      // all job summaries are loaded one by one
      try (Statement statement = connection.createStatement())
      {
        // Reads the V18 job summaries table directly. Closing the statement also closes this
        // result set.
        ResultSet rs = statement.executeQuery("select job_id, recipients_type from " +
            TableList.getTableName(TableID.JOB_SUMMARIES_TABLE, 18));
        while (rs.next())
        {
          // Column 2 is recipients_type. Only hosted-recipient-list jobs are rewritten.
          RecipientsType type = RecipientsType.getTypeByName(rs.getString(2));
          if (type == RecipientsType.HOSTED_RECIPIENT_LIST)
          {
            String jobId = rs.getString(1);
            // Jobs that return null are skipped.
            MailJob job = cache.getJob(jobId);
            if (job != null)
            {
              // simulate job store to have dependencies registered
              TargetGroupRecipients recipients = (TargetGroupRecipients) job.getmOuterRecipients();
              TargetGroupHostedRecipientList targetGroup = (TargetGroupHostedRecipientList) recipients.getmTargetGroup();
              if (targetGroup != null)
              {
                // attempt selecting recipients source - this will forcefully register dependency on hosted list
                // using clone in case if something really goes wrong
                TargetGroupHostedRecipientList clone = (TargetGroupHostedRecipientList) targetGroup.clone();

                // register association of source to hosted list by loading it
                try
                {
                  ((HostedRecipientListSource) clone.getSource()).defineHostedList(((HostedRecipientListSource) clone.getSource())
                      .getmHostedList(job.getmOwner()));
                }
                catch (HostedRecipientListSource.SelectedHostedListIncompleteException | HostedListBase.ListNotFoundException e1)
                {
                  // not critical here
                }

                // inject clone back
                try
                {
                  // The field is set by name. Renaming mTargetGroup in TargetGroupRecipients
                  // breaks this at runtime.
                  Field tgField = TargetGroupRecipients.class.getDeclaredField("mTargetGroup");
                  tgField.setAccessible(true);
                  tgField.set(recipients, clone);
                }
                catch (NoSuchFieldException | IllegalAccessException e)
                {
                  throw new InternalServerException("Error during conversion", e);
                }

                // register purge source if any
                HostedRecipientListRecipients purge = (HostedRecipientListRecipients) recipients.getmInnerRecipients();
                // A purge list is optional. Without a purge list or its source, only the target
                // group is rewritten.
                if (purge != null && purge.getmSource() != null)
                {
                  // attempt to load source HostedList (will register dependency on HostedList)
                  HostedRecipientListSource source = (HostedRecipientListSource) purge.getmSource().clone();
                  try
                  {
                    source.defineHostedList(source.getmHostedList(job.getmOwner()));
                  }
                  catch (HostedRecipientListSource.SelectedHostedListIncompleteException | HostedListBase.ListNotFoundException e1)
                  {
                    // not critical here
                  }

                  // inject clone back
                  try
                  {
                    // The field is set by name. Renaming mSource in HostedRecipientListRecipients
                    // breaks this at runtime.
                    Field tgField = HostedRecipientListRecipients.class.getDeclaredField("mSource");
                    tgField.setAccessible(true);
                    tgField.set(purge, source);
                    // The source was replaced through reflection, so the purge list has to be
                    // marked modified explicitly.
                    purge.setModified();
                  }
                  catch (NoSuchFieldException | IllegalAccessException e)
                  {
                    throw new InternalServerException("Error during conversion", e);
                  }
                }
                recipients.setModified(); // to cover purge list source modifications
                // store job again
                job.store(jobId);
              }
            }
          }
        }
      }
    }

    // target groups scoped: register list dependencies (by hosted list source)
    TargetGroupCache targetGroupCache = LUIMain.getTargetGroupCache();
    Vector scopeIdsKeys = LUIMain.getRegistry().getSubkeys(LUIReg.Key.TARGET_GROUP.subkeyForSingle());
    for (int i=0; i<scopeIdsKeys.size(); i++)
    {
      LUIReg.Key currentScopeIdKey = (LUIReg.Key) scopeIdsKeys.elementAt(i);
      // The last subkey must parse as an integer scope ID. A non-numeric key throws and aborts the
      // conversion.
      Integer id = Integer.valueOf(currentScopeIdKey.getLastSubkey());
      CacheScope owner = new CacheScope(id);

      Vector keys = LUIMain.getRegistry().getEntries(currentScopeIdKey);
      for (int j=0; j<keys.size(); j++)
      {
        LUIReg.Entry currentEntry = (LUIReg.Entry) keys.elementAt(j);
        String name = currentEntry.mName;
        // A scope whose loaded container has no hosted-list target group is left untouched by the
        // call below.
        TargetGroupContainer targetGroup = targetGroupCache.getEntry(owner, name);
        convertTargetGroupFrom18to19(targetGroup, owner);
      }
    }

    // target groups group-scoped: register list dependencies (by hosted list source)
    Vector groupIdsKeys = LUIMain.getRegistry().getSubkeys(LUIReg.Key.TARGET_GROUP.subkeyForGroup());
    for (int i=0; i<groupIdsKeys.size(); i++)
    {
      LUIReg.Key currentGroupIdKey = (LUIReg.Key) groupIdsKeys.elementAt(i);
      // Group scopes are built from the raw subkey string, unlike single scopes, which parse it as
      // an integer.
      CacheScope owner = new CacheScope(currentGroupIdKey.getLastSubkey());
      Vector keys = LUIMain.getRegistry().getEntries(currentGroupIdKey);
      for (int j=0; j<keys.size(); j++)
      {
        LUIReg.Entry currentEntry = (LUIReg.Entry) keys.elementAt(j);
        String name = currentEntry.mName;
        TargetGroupContainer targetGroup = targetGroupCache.getEntry(owner, name);
        convertTargetGroupFrom18to19(targetGroup, owner);
      }
    }
  }
}
