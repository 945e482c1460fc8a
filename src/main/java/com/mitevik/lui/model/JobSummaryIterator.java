package com.mitevik.lui.model;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.ExceptionAwareIteratorWrapper;
import com.mitevik.lib.util.SortedIteratorList;
import com.mitevik.lui.LUIMain;

import java.util.Iterator;

/**
 * This iterator returns ordered JobSummary results for the given lists of job IDs
 */
public class JobSummaryIterator extends SortedIteratorList<String, JobSummary> 
{

    /**
     * With a single id source, every id resolves as a regular job.
     */
    public JobSummaryIterator (final Iterator<String> ids, final boolean asc) {
        super(
                new ExceptionAwareIteratorWrapper<String>(ids)
                , null
                , asc);
    }

    /**
     * The first source is wrapped as exception-aware; the second is already exception-aware, and
     * its ids resolve as A/B split jobs.
     */
    public JobSummaryIterator (final Iterator<String> ids1, final ExceptionAwareIterator<String> ids2 , final boolean asc) {
        super(
                new ExceptionAwareIteratorWrapper<String>(ids1)
                , ids2
                , null 
                , asc);
  }

    /**
     * IDs from the first list are resolved as regular jobs, IDs from the other list as A/B split jobs
     */
    @Override
    public JobSummary convertNext (final String lid, final int idx) {
        // Regular jobs are looked up through the internal connection placeholder. Any index other
        // than 0 goes to the A/B split lookup.
        if(idx==0) 
            return LUIMain.getJobCache ().getJobSummary (lid , DummyConnection.GET_INTERNAL_CONNECTION);
        else
            return LUIMain.getJobCache ().getABSplitJobSummary (lid);
    }

}
