/*
 * A user-facing exception that passes the job title and job ID both to its parent as message
 * arguments, in that order, and as public fields.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.MessageForUserException;

public class IncompatibleOrMissingSourceJobException extends MessageForUserException {

    public final String mJobTitle;
    public final String mJobID;

    public IncompatibleOrMissingSourceJobException(
            final String errMessage,
            final String jobTitle,
            final String jobID) {

        super(errMessage, new String[] { jobTitle, jobID });

        mJobTitle = jobTitle;
        mJobID = jobID;
    }
}
