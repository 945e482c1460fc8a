package com.mitevik.lui.model;

import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;

import java.util.Iterator;

/**
 * A Gatekeeper.DeadlockDetector implementation which checks with Sync to see if the current thread is holding locks when entering
 * the gatekeeper. If it does then the locks held are reported in the log, along with the call stack.
 */
public class GatekeeperDeadlockDetector implements Gatekeeper.DeadlockDetector {
    
    /**
     * @see com.mitevik.lib.util.Gatekeeper.DeadlockDetector#checkForPossibleDeadlock()
     */
    public boolean checkForPossibleDeadlock() {
        
        // A null list means the current thread holds no Sync locks, which is the only case that
        // allows entry without a warning.
        Sync.LockedObjectList lockedObjects = Sync.getLockedObjects();
        if (lockedObjects != null) {
            
            // we have locks held, log the locked objects and the stacktrace as debugging info
            StringBuilder dbg = new StringBuilder();
            dbg.append("GATEKEEPER DEADLOCK WARNING ###########\r\nEntering gatekeeper while already holding lock on:\r\n");
            
            // Only locked objects of type Sync.LockTargetBase are listed, by simple class name.
            // Their identity is not shown.
            Iterator<Sync.LockTargetBase> it = lockedObjects.getLockedObjectsOfClass(Sync.LockTargetBase.class);
            while (it.hasNext()) {
                
                dbg.append(it.next().getClass().getSimpleName()).append("\r\n");
            }
            // The current thread's stack is appended so the log shows where the gatekeeper was
            // entered while locks were held.
            dbg.append(Util.getStackTrace());
            LUIMain.sLogger.log(dbg.toString());
            // False reports a possible deadlock. What the gatekeeper does with that answer is
            // decided by the caller.
            return false;
        }
        return true;
    }
}
