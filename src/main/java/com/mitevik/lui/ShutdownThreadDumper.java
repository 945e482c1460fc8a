/*
 * Reacts to a server lifecycle listener callback and acts only on the before-stop event. It asks
 * the platform ThreadMXBean for deadlocked threads and wraps their ThreadInfo in a ThreadState
 * together with the instance ID and a timestamp. It writes that text to a timestamped file in
 * LUIMain.sLogFolder and logs the file name. Every Throwable is caught and logged, and a failure
 * while logging is swallowed, so this method never throws.
 */
package com.mitevik.lui;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.logging.ThreadState;
import com.mitevik.lib.util.Util;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

/**
 * Writes a dump of the deadlocked threads to the log folder when the server is about to stop.
 */
public class ShutdownThreadDumper implements LifecycleListener {

    @Override
    public void lifecycleEvent(LifecycleEvent event) {

        try {
            if (Lifecycle.BEFORE_STOP_EVENT.equals(event.getType())) {

                // One timestamp is shared by the dump header and the file name, at one-second
                // resolution.
                String timestamp=new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss").format(new Date());
                ThreadMXBean bean = ManagementFactory.getThreadMXBean();

                long[] deadlockedThreadIds = bean.findDeadlockedThreads();

                // findDeadlockedThreads returns null when no thread is deadlocked, and ThreadState
                // then receives null.
                ThreadInfo[] threadInfos = (deadlockedThreadIds == null) ? null : bean.getThreadInfo(deadlockedThreadIds);

                ThreadState threadState = new ThreadState(LUIMain.getInstanceID() + " V11.0-19 [Shutdown]", timestamp, threadInfos);

                String filename = "LUI-shutdownThreadDump." + timestamp + ".log";
                IOUtil.writeStringData(new File(LUIMain.sLogFolder, filename), threadState.toString());
                if (LUIMain.sLogger!=null) {
                    LUIMain.sLogger.log("Shutdown thread dump written to: " + filename);
                }
            }
        } catch(Throwable t) {
            try {
                LUIMain.sLogger.log("Error writing shutdown thread dump:\r\n" + Util.getStackTrace(t));
            } catch(Throwable ignore) {}
        }
    }
}
