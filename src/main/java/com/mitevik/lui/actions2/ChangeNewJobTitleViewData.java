/*
 * Holds the editable title of one job and, for an A/B split job, of each of its variant mail jobs,
 * for a title-change form. modelToView reads the job marked for title change from the session's
 * JobList and calls init, which builds one JobTitleInfo per job. The form changes the titles
 * through setTitle, and viewToModel writes each title back through the job cache. init, directly
 * or through modelToView, must run before viewToModel, because viewToModel dereferences
 * mJobTitleInfo.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.LUILogger;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AbstractJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;

import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.servlet.http.HttpSession;

public class ChangeNewJobTitleViewData extends Struts2ViewData
  {
    //
    //data
    //
    public static final String SESSION_KEY = ChangeNewJobTitleViewData.class.getSimpleName() + ".sessionKey";
    
    /**
     * Title info for the top-level job; null until init runs.
     */
    private JobTitleInfo mJobTitleInfo;
    
    /**
     * Variant title infos keyed by position; null when the job is not an ABSplitJob, and
     * viewToModel checks for that null.
     */
    private Map<Integer, JobTitleInfo> mVariantJobsTitleInfo;
    
    public ChangeNewJobTitleViewData(ResourceBundle pBundle)
    {
      super(pBundle);
    }
    
    /**
     * Both fields are rebuilt on every call, so loading a plain job after a split job drops the
     * old variant map.
     */
    public void init(AbstractJob pJob, boolean pUseFullId)
    {
      mJobTitleInfo = new JobTitleInfo(pJob, pUseFullId);
      if (pJob instanceof ABSplitJob)
      {
        mVariantJobsTitleInfo = new TreeMap<Integer, JobTitleInfo>();
        
        Iterator<MailJob> it = ((ABSplitJob)pJob).getJobs();
        // Keys follow the iteration order of getJobs: three variants get keys 0, 1 and 2, and the
        // TreeMap keeps values() in that order for viewToModel.
        int i = 0;
        while (it.hasNext())
        {
          mVariantJobsTitleInfo.put(i++, new JobTitleInfo(it.next(), pUseFullId));
        }
      }
      else
      {
        mVariantJobsTitleInfo = null;
      }
    }
    
    public JobTitleInfo getJobTitleInfo()
    {
      return mJobTitleInfo;
    }
    
    public Map<Integer, JobTitleInfo> getVariantJobsTitleInfo()
    {
      return mVariantJobsTitleInfo;
    }
    
    public void modelToView(HttpSession pSession) throws InvalidUsageException
    {
      JobList jobList = (JobList)LUIMain.getFromSessionSafely(pSession, JobList.SESSION_KEY);
      
      AbstractJob job = jobList.getmNewJobForTitleChange();
      // With no job pending a title change, the form cannot be shown, so the request is rejected
      // as invalid usage.
      if (job == null)
      {
          throw new InvalidUsageException();
      }
      init(job, jobList.ismUseFullId());
    }

    public void viewToModel(User pUser) throws InternalServerException
    {
      JobCache cache = LUIMain.getJobCache();

      // The top-level title is applied first and the variant titles after it.
      mJobTitleInfo.applyNewJobTitle(cache, pUser);
      
      if (mVariantJobsTitleInfo != null)
      {
        for (JobTitleInfo jobTitleInfo : mVariantJobsTitleInfo.values())
        {
          jobTitleInfo.applyNewJobTitle(cache, pUser);
        }
      }
    }
    
    /**
     * Captures the job, its current title, the split flag and the display id when built; the
     * constructor is private, so only the outer class creates instances.
     */
    public static class JobTitleInfo
    {
      private AbstractJob mJob;
      
      private String mJobTitle;
      
      public final boolean mIsABSplitJob;
      
      public final String mJobIDForDisplay;
      
      private JobTitleInfo(AbstractJob pJob, boolean pUseFullId)
      {
        mJob = pJob;
        // Only this copy of the title changes when the form is edited; the job itself is untouched
        // until applyNewJobTitle.
        setTitle(mJob.getmTitle());
        mIsABSplitJob = mJob instanceof ABSplitJob;
        // pUseFullId picks getmFullID; otherwise getmID is shown.
        mJobIDForDisplay = pUseFullId 
          ? mJob.getmFullID()
          : mJob.getmID();
      }
      
      public String getTitle()
      {
        return mJobTitle;
      }
      
      public void setTitle(String pTitle)
      {
        mJobTitle = pTitle;
      }
      
      public void applyNewJobTitle(JobCache pCache, User pUser) throws InternalServerException
      {
        try
        {
          // The branch uses the flag fixed at construction. A job the cache no longer knows is
          // skipped without storing anything and without an error.
          if (mIsABSplitJob)
          {
            //split job already exists?
            if (pCache.existsABSplitJob(mJob.getmID()))
            {
              //ok, already exists
              ABSplitJob aBSplitJob = (ABSplitJob)mJob;
              aBSplitJob.setmTitle(mJobTitle);
              aBSplitJob.store(pUser, true);
              // The summary is refreshed after the store so that the cached summary shows the new
              // title.
              pCache.updateABSplitJobSummary(aBSplitJob.getmID());
            }
          }
          else
          {
            //job already exists?
            if (pCache.existsJob(mJob.getmID()))
            {
              //ok, already exists
              MailJob mailJob = (MailJob)mJob;
              mailJob.setmTitle(mJobTitle);
              mailJob.storeWithLogging(pUser);
              pCache.updateJobSummary(mailJob, DummyConnection.GET_INTERNAL_CONNECTION);
            }
          }
        }
        catch (ZXObjectStoreException e)
        {
          // Store failures are rethrown as InternalServerException, with a message that includes
          // the job.
          throw new InternalServerException(LUILogger.getMessage(mJob, null, "Unable to apply new job title"), e);
        }
      }
    
      public boolean isValid()
      {
        // Valid titles have 1 to 255 characters: null or "" is invalid, and so is a 256-character
        // title.
        return !(mJobTitle == null || mJobTitle.isEmpty() || mJobTitle.length() > 255);
      }
    }
  }
