package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.tables.FollowUpJobsTable;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Job message graph, based on the follow-up job metadata. Starting from the given job, all jobs reachable
 * through predecessor and successor links (and present in the job cache) are collected on construction.
 */
public class JobMessageSequenceGraph implements Collection<String> {
    //as common collection, let's store all our nodes here
    private TreeSet<String> mJobIdsInGraph = new TreeSet<String>();
    
    //we maintain fast access to predecessor nodes for the said node
    private TreeMap<String, TreeSet<String>> mPredecessors = new TreeMap<String, TreeSet<String>>();
    
    //we maintain fast access to successor nodes for the said node
    private TreeMap<String, TreeSet<String>> mSuccessors = new TreeMap<String, TreeSet<String>>();
    

    /**
     * Builds the graph of all jobs linked to the given job.
     * 
     * @param jobId
     * @throws InternalServerException 
     */
    public JobMessageSequenceGraph(final @NotNull String jobId, final @NotNull CacheScope scope, final @NotNull Connection connection) throws InternalServerException {
        // Only jobs known to this cache join the graph; a linked job the cache cannot resolve is
        // dropped, and the walk does not continue through it.
        final JobCache jobCache = LUIMain.getJobCache ();
        
        //get messages to be processed
        final LinkedList<String> messagesToProcess = new LinkedList<String>();
        // The start job is marked as seen before the loop, so a neighbour linking back to it never
        // queues it again. It is not itself checked against the cache.
        messagesToProcess.add(jobId);
        mJobIdsInGraph.add(jobId);
        
        // Both statements are prepared once and reused for every dequeued job. The multi-job lock
        // is held for the whole walk and released with the statements when this block ends.
        try (final ConnectionGetter cl = new ConnectionGetter (connection);
             final PreparedStatement selectPredecessorsPS = cl.mConn.prepareStatement ("select "+FollowUpJobsTable.Col.JOB_ID+" from " + FollowUpJobsTable.get ().getName ()+" where "+FollowUpJobsTable.Col.FOLLOWUP_JOB_ID+"=?");
             final PreparedStatement selectSuccessorsPS = cl.mConn.prepareStatement ("select "+FollowUpJobsTable.Col.FOLLOWUP_JOB_ID+" from " + FollowUpJobsTable.get ().getName ()+" where "+FollowUpJobsTable.Col.JOB_ID+"=?");
             final Sync.Lock multiJobLock = Sync.getLock (JobCache.MULTI_JOB_LOCK, scope);
          ) {
            //while not empty
            while (!messagesToProcess.isEmpty ()) {
                //take one job at the time
                final String currJobId = messagesToProcess.removeFirst ();
                // Used only as a presence check against the cache.
                JobSummary summary;
                
                //do the predecs
                selectPredecessorsPS.setString (1, currJobId);
                try (ResultSet predRs = selectPredecessorsPS.executeQuery ()) {
                    TreeSet<String> acceptedPredecessors = new TreeSet<String>();
                    while (predRs.next ()) {
                        final String predJobId = predRs.getString (1);
                        
                        summary = jobCache.getJobSummary (predJobId, cl.mConn);
                        if (summary==null) {
                            //job unknown to the cache
                            //do not add this predecessor to the list
                            continue;
                        }
                    
                        //add it to the list of predecessors
                        if(mJobIdsInGraph.add (predJobId))
                            messagesToProcess.add (predJobId);
                        
                        // The edge is recorded even when the job was already in the graph. Only
                        // the queueing above depends on first sight, which is what makes cycles
                        // terminate.
                        acceptedPredecessors.add (predJobId);
                    }
                    
                    //addAll to the final predecessor list
                    final TreeSet<String> predecessors = mPredecessors.get (currJobId);
                    // Every processed job gets an entry here, empty when none of its predecessors
                    // is cached. getPredecessorJobsRecursively relies on these keys to tell graph
                    // members from other ids.
                    if(predecessors!=null){
                        predecessors.addAll (acceptedPredecessors);
                    }else{
                        mPredecessors.put (currJobId, acceptedPredecessors);
                    }
                }
                
                
                //do the succs
                selectSuccessorsPS.setString (1, currJobId);
                // Same pass in the successor direction. A job reached only as a successor still
                // has its own predecessors queried when dequeued, so links are followed both ways.
                try (ResultSet succRs = selectSuccessorsPS.executeQuery ()) {
                    TreeSet<String> acceptedSuccessors = new TreeSet<String> ();
                    while (succRs.next ()) {
                        final String succJobId = succRs.getString (1);
                        
                        summary = jobCache.getJobSummary (succJobId, cl.mConn);
                        if (summary==null) {
                            //job unknown to the cache
                            //do not add this successor to the list
                            continue;
                        }
                    
                        //add it to the list of successors
                        if(mJobIdsInGraph.add (succJobId))
                            messagesToProcess.add (succJobId);
                        
                        acceptedSuccessors.add (succJobId);
                    }
                    
                    //addAll to the final successor list
                    final TreeSet<String> successors = mSuccessors.get (currJobId);
                    if(successors!=null){
                        successors.addAll (acceptedSuccessors);
                    }else{
                        mSuccessors.put (currJobId, acceptedSuccessors);
                    }
                }
            }   //while not empty
        }catch (SQLException ex) {
            // A failure in any query or in closing the statements aborts construction, so no
            // partly built graph is handed out.
            throw new InternalServerException ("Unable to determine message sequence graph", ex);
        }
    }   //constructor
    
    
    /**
     * Return jobs that are predecessors of (to enable execution of) the given job. This is recursive, so jobs that are 
     * predecessors of actual predecessors are returned too.
     * 
     * @param id
     * @return null if the job is not part of the graph
     */
    public TreeSet<String> getPredecessorJobsRecursively(final String id){
        // Every job processed by the constructor has a key. An outside id gives null, while a
        // member without predecessors gives an empty set.
        if(!mPredecessors.containsKey(id))
            return null;
        
        //create stores for predecessors
        final TreeSet<String> jobsToProcess = new TreeSet<String>();
        // Breadth-first work queue; jobsToProcess doubles as the visited set, so cycles end.
        LinkedList<String> linkedJobsToProcess = new LinkedList<String>();
        linkedJobsToProcess.add(id);
        
        while(!linkedJobsToProcess.isEmpty()){
            //get jobs that are predecessors to this job
            final TreeSet<String> currPredecs = mPredecessors.get (linkedJobsToProcess.removeFirst ());
            if(currPredecs!=null){
                for(String pid : currPredecs){
                    // The start id is not pre-marked, so it appears in the result when it lies on
                    // a cycle. For example, with A before B and B before A, the result for A is
                    // {A, B}.
                    if(jobsToProcess.add(pid))
                        linkedJobsToProcess.add(pid);
                }

            }
        }
        
        return jobsToProcess;
    }
    
    /**
     * 
     * Get the list of jobs that are immediate predecessors for the given job.
     * This list is unmodifiable.
     * 
     * @param jobid
     * @return never null
     */
    public Set<String> getImmediatePredecessors(final String jobid){
        // The returned set is a read-only view of the internal set, so it reflects that set rather
        // than a copy.
        return Collections.unmodifiableSet(mPredecessors.get (jobid));
    }
    
    /**
     * 
     * Get the list of jobs that are immediate successors for the given job.
     * This list is unmodifiable.
     * 
     * @param jobid
     * @return never null
     */
    public Set<String> getImmediateSuccessors(final String jobid){
        return Collections.unmodifiableSet(mSuccessors.get (jobid));
    }

    
    
    
    @Override
    public int size () {
        return mJobIdsInGraph.size();
    }
    
    @Override
    public boolean isEmpty () {
        return mJobIdsInGraph.isEmpty ();
    }
    
    @Override
    public boolean contains (Object o) {
        return mJobIdsInGraph.contains (o);
    }
    
    @Override
    @NotNull
    public Iterator<String> iterator () {
        // Ids come out in ascending string order, as stored in the TreeSet.
        return mJobIdsInGraph.iterator ();
    }
    
    @Override
    @NotNull
    public Object[] toArray () {
        // Copies that go through toArray, such as new ArrayList<>(graph), throw as well.
        throw new UnsupportedOperationException ();
    }
    
    @Override
    @NotNull
    public <T> T[] toArray (@NotNull T[] a) {
        throw new UnsupportedOperationException ();
    }
    
    /**
     * The graph is fixed after construction; every mutator throws.
     */
    @Override
    public boolean add (String e) {
        throw new UnsupportedOperationException ();
    }
    
    @Override
    public boolean remove (Object o) {
        throw new UnsupportedOperationException ();
    }
    
    @Override
    public boolean containsAll (@NotNull Collection<?> c) {
        return mJobIdsInGraph.containsAll (c);
    }
    
    @Override
    public boolean addAll (@NotNull Collection<? extends String> c) {
        throw new UnsupportedOperationException ();
    }
    
    @Override
    public boolean removeAll (@NotNull Collection<?> c) {
        throw new UnsupportedOperationException ();
    }
    
    @Override
    public boolean retainAll (@NotNull Collection<?> c) {
        throw new UnsupportedOperationException ();
    }
    
    @Override
    public void clear () {
        throw new UnsupportedOperationException ();
    }
    
}   //JobMessageSequenceGraph
