/*
 * Holds a job's id and display title as final fields; the source-jobs iterator's details type adds
 * state and type data on top.
 */
package com.mitevik.lui.recipients.model;

public class JobResponseSourceJobInfo
{
    public final String mJobID;
    public final String mJobTitle;

    public JobResponseSourceJobInfo(
        String jobID,
        String jobTitle
    )
    {
        mJobID = jobID;
        mJobTitle = jobTitle;
    }
}
