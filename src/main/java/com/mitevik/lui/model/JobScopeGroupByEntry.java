/*
 * Group-by entry that buckets jobs by owner scope id, which may name a group or an account as
 * flagged at construction. Entries sort by descending scope id with scope-less ones last. The flag
 * only changes which label message is used, not the ordering or the ID.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.Util;

import java.util.ResourceBundle;

/**
 * Group-by entry for the owner scope of the jobs
 */
public class JobScopeGroupByEntry extends JobListGroupByEntry {

  private String mOwnerScopeId;
  private boolean mGroupScope;

  public JobScopeGroupByEntry (final String ownerScopeId, final boolean isItGroupScope) {
    mOwnerScopeId = ownerScopeId;
    mGroupScope = isItGroupScope;
  }

  //entries without owner scope are sorted at the end
  @Override
  public int compareTo (final JobListGroupByEntry o) {
    // Against an entry of another type, this one always reports itself as the smaller.
    if (!(o instanceof JobScopeGroupByEntry))
      return -1;

    final String gccAttr = ((JobScopeGroupByEntry) o).mOwnerScopeId;

    if (mOwnerScopeId==null && gccAttr!=null)
      return 1;
    if (mOwnerScopeId!=null && gccAttr==null)
      return -1;
    if (mOwnerScopeId==null && gccAttr==null)
      return 0;

    return -1*mOwnerScopeId.compareTo (gccAttr);
  }



  //have to implement
  @Override
  public String getLabel (final ResourceBundle bundle, final String typeOfJobs, final boolean addToTheEnd) {
    if (mOwnerScopeId==null){
      return Util.format (bundle, "explorer/jobList.msg.jobsOwnedByNobody", new Object[]{typeOfJobs});
    }
    else{
      // A group scope uses the group message key and any other scope uses the account key, both
      // with the job type and scope id as arguments.
      if(mGroupScope)
	  return Util.format (bundle, "explorer/jobList.msg.jobsOwnedByGroup", new Object[]{typeOfJobs, mOwnerScopeId});
      else
	  return Util.format (bundle, "explorer/jobList.msg.jobsOwnedByAccount", new Object[]{typeOfJobs, mOwnerScopeId});
    }
  }

  /* (non-Javadoc)
   * @see com.mitevik.lui.model.JobListGroupByEntry#getID()
   */
  @Override
  public String getID () {
    if (mOwnerScopeId==null){
      return "OWNEDBY_" + "NOWNER";
    }
    else{
      return "OWNEDBY_" + Util.encodeStringForJavaScript (mOwnerScopeId);
    }
  }

}
