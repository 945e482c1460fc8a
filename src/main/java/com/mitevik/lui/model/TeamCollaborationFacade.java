package com.mitevik.lui.model;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.TeamCollaborationForm;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponent;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;
import com.mitevik.lui.model.it019.MailJobComponentType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.report.model.ReportCache;

import java.sql.SQLException;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionForm;

/**
 * Facade of the mail job that controls the full team collaboration.
 */
public class TeamCollaborationFacade
  extends MailJobComponent
{
  public TeamCollaborationFacade(final MailJob myJob)
  {
    super(myJob);
  }


  /**
   * This facade has no component type or completion state of its own, and calling these methods
   * throws.
   */
  @Override
  protected MailJobComponentType getComponentType()
  {
    throw new UnsupportedOperationException();
  }


  @Override
  public boolean ismComplete()
  {
    throw new UnsupportedOperationException();
  }


  @Override
  public void release(final Vector<ReleaseDemander> demanders)
  {
    //Do nothing. This is a stateless object.
  }


  /**
   * Only the single-argument release is a no-op. Releasing with a lock ID, and storing, throw.
   */
  @Override
  public void release(final Vector<ReleaseDemander> demanders, final String pessimisticLockIDToRelease)
  {
    throw new UnsupportedOperationException();
  }


  @Override
  public void store(final String catalog, final String id)
    throws ZXObjectStoreException
  {
    throw new UnsupportedOperationException();
  }


  /**
   * Update user right form with available group members.
   *
   * @param actionForm ActionForm linked to the mail job.
   * @param user User of the action forwarding data to the bean.
   * @param allAllowed <code>true</code> if the all-in-view is allowed and
   *        <code>false</code> otherwise.
   *
   * @throws InternalServerException if it occurres.
   */
  public void modelToBean(final ActionForm actionForm, final User user, final boolean allAllowed)
    throws InternalServerException
  {
    final TeamCollaborationForm form = (TeamCollaborationForm) actionForm;
    final String mailJobReference;
    //Lock team collaboration to read consistent data
    try (Sync.Lock readLock = Sync.getReadLock(this))
    {
      // Retrieve list of job editors
      final Vector<TeamCollaborationMember> currentMembers = form.getmCollaboration();

      // The read lock on this facade is held for the whole rebuild of the member list.
      mailJobReference = mMyJob.getmID();
      // Retrieve all users based on group membership
      final UserCache userCache = LUIMain.getUserCache();
      // The TreeSet keeps members in their natural order and drops entries that compare equal.
      // Members no longer in the group are not carried over, because the form list is replaced as
      // a whole.
      final TreeSet<TeamCollaborationMember> collaboratingMembers = new TreeSet<TeamCollaborationMember>();
      TeamCollaborationMember member;

      for (final UserAccount account : LUIMain.getGroupMembers(mMyJob.getmOwner()))
      {
        // The acting user is left out, compared by user name without regard to case.
        if (!account.getmUserName().equalsIgnoreCase(user.getmName()))
        {
          //Do not add the current user to set of collaborating users ..
          final User groupUser = userCache.getUser(account.getmSeqNo());
          if (groupUser != null)
          {
            member = new TeamCollaborationMember(groupUser, mailJobReference);
            // Existing form entries are reused only when allAllowed is true. Otherwise every
            // member is rebuilt from current rights, and edits on the form are replaced.
            if (allAllowed)
            {
              int idx = currentMembers.indexOf(member);
              if (idx > -1)
              {
                // Member is already on the list being edited: keep that entry and
                // take over the viewer role as currently granted.
                final TeamCollaborationMember existingMember = currentMembers.get(idx);
                // The existing entry keeps its other roles but takes the viewer role from the
                // freshly loaded member.
                existingMember.enableRole(TeamCollaborationMember.JobRole.VIEWER, member.isRoleEnabled(TeamCollaborationMember.JobRole.VIEWER));
                member = existingMember;
              }
            }

            collaboratingMembers.add(member);
          }
        }
      }

      //Replace existing collaboration
      form.setmCollaboration(new Vector<TeamCollaborationMember>(collaboratingMembers));
    }
    catch (final ZXObjectStoreException e)
    {
      // Both HUB failures map to the same server error.
      throw new InternalServerException("Error connecting to HUB",e);
    }
    catch (final ZXRemoteException e)
    {
      throw new InternalServerException("Error connecting to HUB",e);
    }
  }


  /**
   * Update user rights as they are on the action form.
   *
   * @param actionForm ActionForm linked to the mail job.
   * @param user User of the mailjob.
   *
   * @throws InternalServerException if it occurred.
   */
  public void beanToModel(final ActionForm actionForm, final User user)
    throws InternalServerException
  {
    final TeamCollaborationForm form = (TeamCollaborationForm) actionForm;

    // An unchanged form writes no rights and adds no journal entry.
    if (!form.ismChanged())
    {
      return;
    }

    // Either failure stops the remaining entries, while entries already processed keep their new
    // rights. The journal entry is written only after all entries succeed, once the write lock is
    // released.
    try
    {
      //Lock team collaboration to store correct data
      try (Sync.Lock writeLock = Sync.getWriteLock(this))
      {
        // Update user rights
        final String mailJobReference = mMyJob.getmID();
        final UserCache userCache = LUIMain.getUserCache();

        User collaboratingMember;
        boolean droppedViewRight;

        for (final TeamCollaborationMember collaborationRightsEntry : form.getmCollaboration())
        {
          // Users missing from the cache are skipped.
          collaboratingMember = userCache.getUser(collaborationRightsEntry.getmRef());
          if (collaboratingMember != null)
          {
            // Check for a dropped viewer right before setting the new rights, as setting them
            // alters the result of this check.
            droppedViewRight = (!collaborationRightsEntry.isRoleEnabled(TeamCollaborationMember.JobRole.VIEWER)
                               &&  collaboratingMember.hasRightForJob(mailJobReference, UserRightType.VIEW_JOB));

            // The combined roles replace the user's previous rights for this job.
            collaboratingMember.setRightsForJob(mailJobReference, new UserRightType(collaborationRightsEntry.getCombinedRoles()));
            LUIMain.sLogger.log(mMyJob, user, "New rights set for user "+collaboratingMember.getmName());

            if (droppedViewRight)
            {
              LUIMain.sLogger.log(mMyJob,
                                 collaboratingMember,
                                 "Revoked right to view job, removing job from existing reports.");
              final MailJob job = LUIMain.getJobCache().getJob(mailJobReference);
              // Reports are cleaned only when the job is in the job cache and has a tracker job
              // reference. Cleaning covers only that user's own scope.
              if (job!=null && (job.getmTrackerJobRef()>-1))
              {
               ReportCache.deleteJobRefFromReports(job.getmTrackerJobRef(),
                                                    new CacheScope(collaboratingMember.getmRef()));
              }
              }
            }
          }
        }
      }
    catch (final SQLException e)
    {
      throw new InternalServerException("Error storing team collaboration", e);
    }
    catch (final ExceptionAwareIterator.IteratorException e)
    {
      throw new InternalServerException("Error storing team collaboration", e);
    }
    //Record the action in the job history
    mMyJob.addEntryToJournal(user,
                             MailJobComponentLifeCycleEvent.TEAM_COLLABORATION_CHANGED,
                             null,
                             null);
  }
}
