/*
 * Builds the read-only summary shown for a mail job in the unhandled job list, turning the job's
 * state, schedule and resume data into display-ready fields. All work happens once in the
 * constructor, after the base form has been set up from the same job, user and session. The
 * getters only return what was computed there. Every field is final, so the form is a snapshot
 * that does not follow later changes to the job.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.ResumeSendingInfo;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;

import java.text.MessageFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

public class
UnhandledJobSummaryForm
  extends
JobSummaryBaseForm
{
  

    /**
     * Localized state label; falls back to the bundle's unknown-type text for any state other than
     * the four handled below.
     */
    private final String mJobStateForDisplay;
    
    private final boolean mSendingAuthorized;
    private final boolean mBeingProcessed;
    private final boolean mSendingPaused;
    private final boolean mSendingFailed;
    
    private final GregorianCalendar mSendTime;
    
    /**
     * Pair of (recipients already processed, recipients still remaining); null unless at least one
     * recipient has been processed.
     */
    private final Pair< Integer, Integer > mResumeSendingInfo;

    
    private final String mDeliveryTriggerToken;
    
    private final boolean mShowAutoRepeatState;

    private final ABSplitJob mParentABSplitJob;
    
public
    Pair< Integer, Integer >
getmResumeSendingInfo()
{
    return mResumeSendingInfo;
}


public 
  String
getmJobStateForDisplay()
{
  return mJobStateForDisplay;
}


public
  boolean
ismSendingAuthorized()
{
  return mSendingAuthorized;
}


public
  boolean
ismBeingProcessed()
{
  return mBeingProcessed;
}


public
  boolean
ismSendingPaused()
{
  return mSendingPaused;
}


public
  boolean
ismSendingFailed()
{
  return mSendingFailed;
}


public
  GregorianCalendar
getmSendTime()
{
  return mSendTime;
}

public 
    ABSplitJob
getParentABSplitJob()
{
    return mParentABSplitJob;
}
    
public
  String
getmDeliveryTriggerToken()
{
    return mDeliveryTriggerToken;
}
public 
    boolean
ismShowAutoRepeatState()
{
    return mShowAutoRepeatState;
}

public
  UnhandledJobSummaryForm(
    @NotNull
        MailJob aJob,
    @NotNull
        User aUser,
    @NotNull
        HttpSession aSession
  )
    throws
        InternalServerException,
        InvalidUsageException
{
  super (aJob, aUser, aSession);
  
  // Only jobs matched to the unhandled list are expected; with assertions disabled nothing
  // enforces this.
  assert (aJob.getmState().mMatchingJobList == JobListType.UNHANDLED);
  
  mDeliveryTriggerToken = aJob.getmDeliveryTriggerToken();
  
  final StateType theState = aJob.getmState();
  
  // Each flag compares the one state value with a different constant, so at most one of the four
  // is true.
  mSendingAuthorized = theState == StateType.AUTHORIZED;
  mSendingFailed = theState == StateType.FAILED;
  mSendingPaused = theState == StateType.SENDING_PAUSED;
  mBeingProcessed = theState == StateType.BEING_PROCESSED;
  
  // Since at most one flag is set, exactly one of these branches picks the label.
  if (mSendingAuthorized)
  {
    mJobStateForDisplay = mBundle.getString("app.msg.jobStateTypeAuthorized");
  }
  else if (mSendingFailed)
  {
    mJobStateForDisplay = mBundle.getString("app.msg.jobStateTypeFailed");    
  }
  else if (mBeingProcessed)
  {
    mJobStateForDisplay = mBundle.getString("app.msg.jobStateTypeBeingProcessed");    
  }
  else if (mSendingPaused)
  {
    // For a paused job the label embeds the already-processed count, formatted through the base
    // form's mNumberFormatter.
    mJobStateForDisplay = MessageFormat.format(
        mBundle.getString("app.msg.jobStateTypeSendingPausedThisManyDelivered"),
        mNumberFormatter.format(aJob.getmResumeSendingInfo().getmAlreadyProcessedRecipientsCount())
    );
  }
  else
  {
    mJobStateForDisplay = mBundle.getString("app.msg.unknownType");
  }
  
  final ScheduleInfo theScheduleInfo = aJob.getmScheduleInfo();
  
  // A TIMED_AUTO schedule with a positive authorized send time uses that instant. A time of 0 or
  // less, or any other schedule type, falls back to the schedule's own send time.
  if (theScheduleInfo.getmScheduleType() == ScheduleType.TIMED_AUTO &&
    aJob.getmAuthorizeSendData().mSendTime > 0)
  {
    // The millisecond value is placed in a GMT calendar, so field reads on the result give GMT
    // values, not the server's local ones.
    GregorianCalendar tempCal = 
        new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    tempCal.setTimeInMillis(aJob.getmAuthorizeSendData().mSendTime);
    
    mSendTime = tempCal;
  }
  else
  {
    mSendTime = theScheduleInfo.getmSendTime();
  }
  
  final ResumeSendingInfo theRSI = aJob.getmResumeSendingInfo(); 
  // -1 marks a missing resume record, so the single > 0 test below rejects that case as well.
  final int theAlreadyProcessed = theRSI != null ?
      theRSI.getmAlreadyProcessedRecipientsCount() : -1;
  
  if (theAlreadyProcessed > 0)
  {
    // E.g. a total of 1000 with 250 processed gives (250, 750); a processed count of 0 leaves the
    // field null.
    mResumeSendingInfo = new Pair< Integer, Integer >(
        theAlreadyProcessed,
        theRSI.getmTotalCount() - theAlreadyProcessed
      );
  }
  else
  {
    mResumeSendingInfo = null;
  }

  mShowAutoRepeatState = aJob.isEditAutoRepeatSettingsSupported();
  
  // Only jobs reporting themselves as ABSplit variants look up their parent in the shared job
  // cache by ID; all others get null.
  if (aJob.isABSplitVariantJob())
  {
		mParentABSplitJob = 
        LUIMain.getJobCache().getABSplitJob(aJob.getParentABSplitJobID());
  }
  else
  {
    mParentABSplitJob = null;
  }
}


}
