package com.mitevik.lui.model;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.logging.ThreadState;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * A TaskPerformerThread.Task that regularly dumps threads that are deadlocked.
 */
public class FindDeadlockedThreadsTask implements TaskPerformerThread.Task {

    /** the time to wait between two searches for deadlocked threads: 11 minutes */
    public static final long WAIT_INTERVAL = 11 * 60 * 1000L;

    /**
     * Returns the absolute time of the next run in milliseconds, not a delay. It is returned even
     * after a failure, so the check keeps running every WAIT_INTERVAL.
     */
    public long perform() {

        try {
            // find deadlocked threads
            ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();
            // findDeadlockedThreads returns null when no thread is deadlocked, and in that case no
            // dump is written.
            long[] deadlockedThreadIDs = tmxb.findDeadlockedThreads();
            // The single-argument getThreadInfo gathers no stack frames, so the dump holds thread
            // states and lock information only.
            ThreadInfo[] deadlockedThreadInfo = (deadlockedThreadIDs == null) ? null : tmxb.getThreadInfo(deadlockedThreadIDs);
            if (deadlockedThreadInfo != null) {

                // set up a date formatter to create an ISO standard date string for the dump file name
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss");

                // get current date and time
                String now = f.format(new Date());

                // create the ThreadState from the ThreadInfo, start the headline with the version number and "[Deadlocked Threads]" (for easy identification)
                ThreadState threadState = new ThreadState(LUIMain.getInstanceID() + " V11.0-19 [Deadlocked Threads]", now, deadlockedThreadInfo);

                // write the dump file
                String dumpFileName = "LUI-deadlockedThreadsDump." + now + ".log";
                // The timestamp format uses '-' and '.' instead of ':', so it can be used in a
                // file name. The dump is written even when no logger is available.
                IOUtil.writeStringData(new File(LUIMain.sLogFolder, dumpFileName), threadState.toString());
                
                if (LUIMain.sLogger != null) {
                    
                    StringBuilder debugInfo = new StringBuilder();
                    Vector<ThreadState.ThreadInfo> deadlockedThreads = threadState.getDeadlockedThreads();
                    if (deadlockedThreads != null) {
                        
                        for (ThreadState.ThreadInfo threadInfo : deadlockedThreads) {
                            
                            threadInfo.append(debugInfo, "\r\n");
                        }
                    }
                    LUIMain.sLogger.logAndNotify("Deadlocked threads found! Dump written to: " + dumpFileName + ", details follow:\r\n" + debugInfo);
                }
            }
        } catch (Throwable t) {

            // avoid exceptions due to logging here...
            try {

                // sLogger may itself be null or fail here; the inner catch keeps that failure from
                // escaping perform().
                LUIMain.sLogger.log("Error writing deadlocked threads dump:\r\n" + Util.getStackTrace(t));
            } catch (Throwable td) {

                // ignore
            }
        }

        // schedule next execution in 11 minutes
        return System.currentTimeMillis() + WAIT_INTERVAL;
    }
}
