package com.mitevik.lui.form;

import com.mitevik.lui.model.TeamCollaborationMember;
import com.mitevik.lui.model.TeamCollaborationMember.JobRole;

import java.util.EnumSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Implementation of the Team collaboration wizard page form logic.
 */
public class TeamCollaborationForm extends ModelFormBase implements CollaborationForm<TeamCollaborationMember>
{
	/**
	 * Created with the form; getmSourceJobForm returns this same instance.
	 */
	protected SourceJobForm mSourceJobForm = new SourceJobForm();

	/**
	 * Set by any setter that actually changes a role, including the clearing done in reset.
	 * Nothing in this class sets it back to false except setmChanged.
	 */
	private boolean mChanged;

	public static final String NAME = "teamCollaborationForm";

	/**
	 * Vector of TeamCollaborationMember's this form will display.
	 */
	private Vector<TeamCollaborationMember> mCollaboration = new Vector<TeamCollaborationMember>();

	/**
	 * Every JobRole except VIEWER; any one of these on its own lets a member view the job.
	 */
	public static final EnumSet<JobRole> STANDARD_JOB_ROLES = EnumSet.complementOf(EnumSet.of(JobRole.VIEWER));

	public TeamCollaborationForm()
	{
	}

	/**
	 * Reset to false every role whose parameter is missing from the request.
	 */
	@Override
  public void reset(ActionMapping mapping, HttpServletRequest request)
	{
	  // Unticked checkboxes are not submitted, so a missing parameter means the role was cleared.
	  // Struts calls reset before populating the form, so roles whose parameters are present get
	  // set afterwards. The loop covers only the members already in mCollaboration, and index i
	  // must match the "[i]" in the property names.
	  for(int i = 0; i < mCollaboration.size(); i++)
	  {
  	  if (request.getParameter("jobEditorRole[" + i + "]") == null)
  	    setJobEditorRole(i, false);

  	  if (request.getParameter("addressorRole[" + i + "]") == null)
  	    setAddressorRole(i, false);

  	  if (request.getParameter("authorRole[" + i + "]") == null)
  		  setAuthorRole(i, false);

  	  if (request.getParameter("trackerRole[" + i + "]") == null)
  		  setTrackerRole(i, false);

  	  if (request.getParameter("schedulerRole[" + i + "]") == null)
  		  setSchedulerRole(i, false);

  	  if (request.getParameter("testSenderRole[" + i + "]") == null)
  		  setTestSenderRole(i, false);

  	  if (request.getParameter("sendAuthorizerRole[" + i + "]") == null)
  		  setSendAuthorizerRole(i, false);

  	  // This clears only the Viewer role; getViewJob still reports true while any standard role is
  	  // enabled.
  	  if (request.getParameter("viewJob[" + i + "]") == null)
  		  setViewJob(i, false);

  	  if (request.getParameter("manageVariants[" + i + "]") == null)
  		  setManageVariants(i, false);
	  }
	}

	public boolean ismChanged() {
    return mChanged;
  }

  public void setmChanged(boolean mChanged) {
    this.mChanged = mChanged;
  }

  public int getCount()
	{
		return mCollaboration.size();
	}

	/**
	 * Return the "nice" name of a user.
	 */
	public String getName(int itemIndex)
	{
		// elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..getCount()-1,
		// and this holds for every indexed accessor here.
		return mCollaboration.elementAt(itemIndex).getmName();
	}

	/**
	 * Return true if user has a standard role.
	 */
	private boolean isStandardJobRoleEnabled(TeamCollaborationMember tcc)
	{
	  // True as soon as one standard role is enabled; false for a member with no roles, or with
	  // only Viewer.
	  boolean retVal = false;

	  for(JobRole role : STANDARD_JOB_ROLES)
	  {
	    if (tcc.isRoleEnabled(role))
	    {
	      retVal = true;
	      break;
	    }
	  }

	  return retVal;
	}

	/**
	 * Return value of the "Job Editor" for a give user.
	 * @param itemIndex index of the user in question.
	 */
	public boolean getJobEditorRole(int itemIndex)
	{
		return mCollaboration.elementAt(itemIndex).isRoleEnabled(JobRole.JOB_EDITOR);
	}

	/**
	 * Set the "Job Editor" value for a given user.
	 * @param itemIndex				index of the user
	 * @param JobEditorRole	new value
	 */
	public void setJobEditorRole(int itemIndex, boolean JobEditorRole)
	{
    TeamCollaborationMember tcc = mCollaboration.elementAt(itemIndex);

    // Only a real change marks the form changed, so resubmitting the same values leaves mChanged
    // as it was. The same rule holds for every role setter below.
    if (JobEditorRole != tcc.isRoleEnabled(JobRole.JOB_EDITOR))
    {
      mChanged = true;

      tcc.enableRole(JobRole.JOB_EDITOR, JobEditorRole);
    }
	}

	/**
	 * Return value of the "Addressor" for a give user.
	 * @param itemIndex index of the user in question.
	 */
	public boolean getAddressorRole(int itemIndex)
	{
		return mCollaboration.elementAt(itemIndex).isRoleEnabled(JobRole.ADDRESSOR);
	}

	/**
	 * Set the "Addressor" value for a given user.
	 * @param itemIndex			index of the user
	 * @param addressorRole	new value
	 */
	public void setAddressorRole(int itemIndex, boolean addressorRole)
	{
    TeamCollaborationMember tcc = mCollaboration.elementAt(itemIndex);

    if (addressorRole != tcc.isRoleEnabled(JobRole.ADDRESSOR))
    {
      mChanged = true;

      tcc.enableRole(JobRole.ADDRESSOR, addressorRole);
    }
	}

	/**
	 * Return value of the "Document Writer" for a give user.
	 * @param itemIndex index of the user in question.
	 */
	public boolean getAuthorRole(int itemIndex)
	{
		return mCollaboration.elementAt(itemIndex).isRoleEnabled(JobRole.AUTHOR);
	}

	/**
	 * Set the "Document Writer" value for a given user.
	 * @param itemIndex		index of the user
	 * @param authorRole	new value
	 */
	public void setAuthorRole(int itemIndex, boolean authorRole)
	{
    TeamCollaborationMember tcc = mCollaboration.elementAt(itemIndex);

		if (authorRole != tcc.isRoleEnabled(JobRole.AUTHOR))
    {
      mChanged = true;

      tcc.enableRole(JobRole.AUTHOR, authorRole);
    }
	}

	/**
	 * Return value of the "Tracker" for a give user.
	 * @param itemIndex index of the user in question.
	 */
	public boolean getTrackerRole(int itemIndex)
	{
		return mCollaboration.elementAt(itemIndex).isRoleEnabled(JobRole.TRACKER);
	}

	/**
	 * Set the "Tracker" value for a given user.
	 * @param itemIndex			index of the user
	 * @param trackerRole	new value
	 */
	public void setTrackerRole(int itemIndex, boolean trackerRole)
	{
    TeamCollaborationMember tcc = mCollaboration.elementAt(itemIndex);

		if (trackerRole != tcc.isRoleEnabled(JobRole.TRACKER))
    {
      mChanged = true;

      tcc.enableRole(JobRole.TRACKER, trackerRole);
    }
	}

	/**
	 * Return value of the "Scheduler" for a give user.
	 * @param itemIndex index of the user in question.
	 */
	public boolean getSchedulerRole(int itemIndex)
	{
		return mCollaboration.elementAt(itemIndex).isRoleEnabled(JobRole.SCHEDULER);
	}

	/**
	 * Set the "Scheduler" value for a given user.
	 * @param itemIndex				 	index of the user
	 * @param schedulerRole	new value
	 */
	public void setSchedulerRole(int itemIndex, boolean schedulerRole)
	{
    TeamCollaborationMember tcc = mCollaboration.elementAt(itemIndex);

		if (schedulerRole != tcc.isRoleEnabled(JobRole.SCHEDULER))
    {
      mChanged = true;

      tcc.enableRole(JobRole.SCHEDULER, schedulerRole);
    }
	}

	/**
	 * Return value of the "Test Sender" for a give user.
	 * @param itemIndex index of the user in question.
	 */
	public boolean getTestSenderRole(int itemIndex)
	{
		return mCollaboration.elementAt(itemIndex).isRoleEnabled(JobRole.TEST_SENDER);
	}

	/**
	 * Set the "Test Sender" value for a given user.
	 * @param itemIndex			index of the user
	 * @param testSenderRole	new value
	 */
	public void setTestSenderRole(int itemIndex, boolean testSenderRole)
	{
    TeamCollaborationMember tcc = mCollaboration.elementAt(itemIndex);

    if (testSenderRole != tcc.isRoleEnabled(JobRole.TEST_SENDER))
    {
      mChanged = true;

    	tcc.enableRole(JobRole.TEST_SENDER, testSenderRole);
    }
	}

	/**
	 * Return value of the "Send Authorizer" for a give user.
	 * @param itemIndex index of the user in question.
	 */
	public boolean getSendAuthorizerRole(int itemIndex)
	{
		return mCollaboration.elementAt(itemIndex).isRoleEnabled(JobRole.SEND_AUTHORIZER);
	}

	/**
	 * Set the "Send Authorizer" value for a given user.
	 * @param itemIndex				 	index of the user
	 * @param sendAuthorizerRole	new value
	 */
	public void setSendAuthorizerRole(int itemIndex, boolean sendAuthorizerRole)
	{
    TeamCollaborationMember tcc = mCollaboration.elementAt(itemIndex);

		if (sendAuthorizerRole != tcc.isRoleEnabled(JobRole.SEND_AUTHORIZER))
    {
      mChanged = true;

      tcc.enableRole(JobRole.SEND_AUTHORIZER, sendAuthorizerRole);
    }
	}

	/**
	 * Return true if a user can view the job, i.e. the "Viewer" role or any standard role is enabled.
	 */
	public boolean getViewJob(int itemIndex)
	{
	  TeamCollaborationMember tcc = mCollaboration.elementAt(itemIndex);

	  boolean retVal1 = tcc.isRoleEnabled(JobRole.VIEWER);

	  boolean retVal2 = isStandardJobRoleEnabled(tcc);

	  // A member holding only, say, Tracker counts as a viewer even with Viewer itself off.
	  return (retVal1 || retVal2);
	}

	/**
	 * Set the "Viewer" value for a given user.
	 */
	public void setViewJob(int itemIndex, boolean value)
	{
	  TeamCollaborationMember tcc = mCollaboration.elementAt(itemIndex);

	  if (value != tcc.isRoleEnabled(JobRole.VIEWER))
	  {
	  	mChanged = true;

	  	tcc.enableRole(JobRole.VIEWER, value);
	  }
	}

	/**
	 * Return whether or not viewing all jobs in scope is allowed for a user.
	 */
	public boolean isViewAllInScopeAllowed(int itemIndex)
	{
		return mCollaboration.elementAt(itemIndex).isViewAllInScopeAllowed();
	}

	/**
	 * Return value of the "Variants Manager" for a give user.
	 * @param itemIndex index of the user in question.
	 */
	public boolean getManageVariants(int itemIndex)
	{
		return mCollaboration.elementAt(itemIndex).isRoleEnabled(JobRole.VARIANT_MANAGER);
	}

	/**
	 * Set the "Variants Manager" value for a given user.
	 * @param itemIndex				index of the user
	 * @param manageVariantsRole	new value
	 */
	public void setManageVariants(int itemIndex, boolean manageVariantsRole)
	{
		TeamCollaborationMember tcc = mCollaboration.elementAt(itemIndex);

		if (manageVariantsRole != tcc.isRoleEnabled(JobRole.VARIANT_MANAGER))
		{
			mChanged = true;

			tcc.enableRole(JobRole.VARIANT_MANAGER, manageVariantsRole);
		}
	}

	/**
	 * Return the vector that contains all the collaboration users.
	 */
	@Override
  public Vector<TeamCollaborationMember> getmCollaboration()
	{
		// Returns the form's own Vector, so changes made through it affect what the role accessors
		// read and write.
		return mCollaboration;
	}

	/**
	 * Sets collaboration vector.
	 */
	@Override
  public void setmCollaboration(Vector<TeamCollaborationMember> collaborationVector)
	{
		// Stores the given Vector as is; indices used by reset and the role accessors now refer to
		// its members. mChanged is left untouched.
		mCollaboration = collaborationVector;
	}

  public SourceJobForm getmSourceJobForm() {
    return mSourceJobForm;
  }
}
