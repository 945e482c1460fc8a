/*
 * Builds a thread dump that groups threads sharing the same state and stack text. It gets the
 * threads either by sampling all live JVM threads, plus JDBC connection traces and deadlock
 * details, or by parsing a text dump in the layout that toString writes. Each ThreadInfo is both
 * key and value in a HashMap whose equality is type plus stack, so a repeated trace only bumps the
 * first entry's count and rewrites its title. getThreadInfos returns the groups sorted by type,
 * then ordinary before system threads, then title and stack.
 */
package com.mitevik.lib.logging;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.ExStringTokenizer;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class ThreadState {

	/**
	 * Declaration order is the primary sort key in ThreadInfo.compareTo, so BLOCKED groups list
	 * first; WAITING_SEMAPHORE is assigned by the ThreadInfo constructor.
	 */
	public enum Type {
		BLOCKED,
		WAITING_SEMAPHORE,
		RUNNABLE,
		WAITING,
		TIMED_WAITING,
		TERMINATED,
		NEW,
		SYSDB_CONNECTION_GET;

		/**
		 * Maps each Thread.State to the same-named constant; the two extra constants are never
		 * returned here.
		 */
		public static Type fromState(final Thread.State tState) {
			switch (tState) {
			case BLOCKED:
				return BLOCKED;
			case RUNNABLE:
				return RUNNABLE;
			case WAITING:
				return WAITING;
			case TIMED_WAITING:
				return TIMED_WAITING;
			case TERMINATED:
				return TERMINATED;
			case NEW:
				return NEW;
			}
			return null;
		}

	}

	/**
	 * HashMap of JDBC connections with associated stack traces.
	 * These stack traces are added to every thread dump.
	 */
	public static final HashMap<Connection, ThreadInfo >CONNECTION_STACK_TRACES = new HashMap<Connection, ThreadInfo>();
	
	/**
	 * Shared by toString and the file parser; the parser strips a label by its length, so the
	 * texts must match what toString wrote.
	 */
	private static final String SERVER_ID_LABEL = "Instance: ";
	private static final String EXECUTE_TIME_LABEL = "Executed: ";

	private final String mServerID;
	private final String mExecuteTime;
	private final HashMap<ThreadInfo, ThreadInfo> mThreadInfos;
	/**
	 * Assigned only while sampling live threads, so it stays null for an instance read from a
	 * file.
	 */
	private Vector<ThreadInfo> mDeadlockedThreads;

	/**
	 * Constructor for a thread state.
	 */
	public ThreadState(final String args, final String executeTime, java.lang.management.ThreadInfo[] tInfos) {
		mServerID = args;
		mExecuteTime = executeTime;
		mThreadInfos = getInfosFromStackTraces(tInfos);
	}

	/**
	 * Constructor for a thread state from an existing thread dump.
	 *
	 * @param fileName the file name of the thread.
	 */
	public ThreadState(String fileName) throws IOException {

		String serverID = null;
		String executeTime = null;
		// Read the file's data.
		HashMap<ThreadInfo, ThreadInfo> threadInfos = new HashMap<>();
        File file = new File(fileName);
        // A missing path or a directory leaves the map empty and the ID and time null, so
        // getServerInfo then returns an empty string.
        if (file.exists() && file.isFile()) {
        	String content = IOUtil.readStringData(file, Charset.defaultCharset().name());
		    ExStringTokenizer tokenizer = new ExStringTokenizer(content, "\n");
	        // parse thread dump
	        boolean mExpectNewThread = true;
	        boolean mExpectServerInfo = true;
	        String nextLine;
	        StringBuilder nextStack = new StringBuilder();
	        String nextTitle = null;
	        Type nextType = null;
	        while (tokenizer.hasMoreTokens()) {
	            nextLine = tokenizer.nextToken();
	            // Strips trailing carriage returns so dumps written with CRLF line ends parse like
	            // LF ones.
	            while (nextLine.endsWith("\r")) {
	            	nextLine = nextLine.substring(0, nextLine.length() - 1);
	            }
	            // Only the first non-empty line is checked for the header; on a match the next
	            // line gives the execution time and the one after it becomes the current line.
	            if (mExpectServerInfo && !nextLine.isEmpty()) {
	            	mExpectServerInfo = false;
	            	if (nextLine.startsWith(SERVER_ID_LABEL)) {
	            		serverID = nextLine.trim().substring(SERVER_ID_LABEL.length());
	            		executeTime = tokenizer.nextToken().trim().substring(EXECUTE_TIME_LABEL.length());
	            		nextLine = tokenizer.nextToken();
	            	}
	            }
	            if (mExpectNewThread) {
	                // The last '(' ... ')' pair is used, so "worker, +2 more (WAITING)" gives
	                // title "worker, +2 more" and type WAITING, while the count restarts at zero.
	                // Lines without such a pair are skipped.
	                int idx1 = nextLine.lastIndexOf('(');
	                int idx2 = nextLine.lastIndexOf(')');
	                if (idx1 > -1 && idx2 > idx1) {
	                    nextTitle = nextLine.substring(0, idx1).trim();
	                    nextType = Util.safeValueOf(Type.class, nextLine.substring(idx1 + 1, idx2));
	                    mExpectNewThread = false;
	                    nextStack.setLength(0);
	                }
	            } else {
	                // A blank line closes the block; a block with the same type and stack as an
	                // earlier one merges into it through addThreadInfo.
	                if (nextLine.isEmpty()) {
	                	addThreadInfo(threadInfos, new ThreadInfo(nextTitle, nextType, nextStack.toString()));
	                    mExpectNewThread = true;
	                } else {
	                    // Stack lines are rejoined with CRLF whatever separator the file used.
	                    if (nextStack.length() > 0) {
	                        nextStack.append("\r\n");
	                    }
	                    nextStack.append(nextLine);
	                }
	            }
	        }
	        // Keeps a final block that had no trailing blank line.
	        if (!mExpectNewThread) {
	        	addThreadInfo(threadInfos, new ThreadInfo(nextTitle, nextType, nextStack.toString()));
	        }
        }
        mServerID = serverID;
        mExecuteTime = executeTime;
        mThreadInfos = threadInfos;
    }

	public Vector<ThreadInfo> getDeadlockedThreads() {
	    return mDeadlockedThreads;
	}

	/**
	 * Builds e.g. "worker [Id: 12] trying to lock L (locked by: other [Id: 13])", adding each part
	 * only when the management info reports it.
	 */
	private static String getThreadNameWithDeadlockInfo(java.lang.management.ThreadInfo tInfo) {
	    StringBuilder sb = new StringBuilder(tInfo.getThreadName() + " [Id: " + tInfo.getThreadId() + "]");
	    if (tInfo.getLockName() != null) {
	    	sb.append(" trying to lock ");
	    	sb.append(tInfo.getLockName());
	    }
	    if (tInfo.getLockOwnerName() != null) {
	    	sb.append(" (locked by: ");
	    	sb.append(tInfo.getLockOwnerName());
	    	sb.append(" [Id: ");
	    	sb.append(tInfo.getLockOwnerId());
	    	sb.append("])");
	    }
	    return sb.toString();
	}

	/**
	 * Collects the stack traces of all live threads for a thread state.
	 *
	 * @param tInfos infos of deadlocked threads, may be null
	 */
	private HashMap<ThreadInfo, ThreadInfo> getInfosFromStackTraces(java.lang.management.ThreadInfo[] tInfos) {
		mDeadlockedThreads = new Vector<>();
		HashMap<ThreadInfo, ThreadInfo> threadInfos = new HashMap<>();
		// collect stack traces of all live threads
		Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
		for (Thread thread : traces.keySet()) {
			String title = thread.getName();
			String stackTrace = Util.getStackTrace(traces.get(thread)).toString();
			ThreadInfo threadInfo = null;
			// A thread whose id appears in tInfos gets the lock-detail title. It also gets a
			// separate ThreadInfo in mDeadlockedThreads, so later grouping never changes that
			// entry's count or title.
			if (tInfos != null) {
				for (java.lang.management.ThreadInfo tInfo : tInfos) {
					if (thread.getId() == tInfo.getThreadId()) {
						title = getThreadNameWithDeadlockInfo(tInfo);
						threadInfo = new ThreadInfo(title, Type.fromState(thread.getState()), stackTrace);
		                mDeadlockedThreads.add(threadInfo);
		                break;
					}
				}
			}
			// Every thread is grouped whether or not it matched. Equality ignores the title, so a
			// deadlocked thread can still merge into a group headed by another name.
			addThreadInfo(threadInfos, new ThreadInfo(title, Type.fromState(thread.getState()), stackTrace));
		}
		// add all active current connections stack traces to the thread dump
		for (ThreadInfo template : CONNECTION_STACK_TRACES.values()) {
			// Copies each template instead of inserting it, so merging duplicates never rewrites
			// the shared template's title or count.
			addThreadInfo(threadInfos, new ThreadInfo(template.mName, template.mType, template.mStackTrace));
		}
		return threadInfos;
	}

	/**
	 * The first instance stays in the map and each later equal one only increments its count. For
	 * example, three threads with the same WAITING stack give one entry titled "name, +2 more
	 * (WAITING)".
	 */
	private void addThreadInfo(HashMap<ThreadInfo, ThreadInfo> threadInfos, ThreadInfo info) {
		ThreadInfo threadInfo = threadInfos.get(info);
		if (threadInfo != null) {
			threadInfo.incrementCount();
		} else {
			threadInfos.put(info, info);
		}
	}

	/**
	 * This is an iterator with a deterministic order of threads.
	 */
	public Iterator<ThreadInfo> getThreadInfos() {
		// A fresh TreeSet is built on each call, ordered by compareTo, because the HashMap's order
		// is not stable.
		return new TreeSet<>(mThreadInfos.keySet()).iterator();
	}

	/**
	 * @return Returns the server ID and execution time, or an empty string if there is no server ID.
	 */
	public String getServerInfo() {
		return mServerID == null ? "" : SERVER_ID_LABEL + mServerID + " - " + EXECUTE_TIME_LABEL + mExecuteTime;
	}

	@Override
    public String toString() {
		StringBuilder result = new StringBuilder();
		String eol = System.getProperty("line.separator");
		result.append(SERVER_ID_LABEL).append(mServerID).append(eol);
		result.append(EXECUTE_TIME_LABEL).append(mExecuteTime).append(eol).append(eol);
		Iterator<ThreadInfo> threadInfos = getThreadInfos();
		while (threadInfos.hasNext()) {
			ThreadInfo next = threadInfos.next();
			// Each group writes its title, its stack and a blank line, the block layout the file
			// constructor parses.
			next.append(result, eol);
		}
		return result.toString();
	}

	public static class ThreadInfo implements Comparable<ThreadInfo> {

		private final String mName;
		/**
		 * Title of the thread, containing thread state.
		 */
		public String mTitle;
		public final Type mType;
		/**
		 * Stack trace (string representation)
		 */
		public final String mStackTrace;
		/**
		 * Computed once from the same fields equals compares, so later changes to mTitle never
		 * move the entry within a hash map.
		 */
		private final int mHashCode;
		private int mCount;

		public ThreadInfo(String title, Type type, String stack) {
			// A WAITING thread whose stack contains this exact frame text is reclassified, which
			// also changes its hash and its sort position.
			if (type == Type.WAITING && stack.contains("at sun.misc.Unsafe.park(Unknown Source)")) {
				type = Type.WAITING_SEMAPHORE;
			}
			mName = title;
			mTitle = title + " (" + type + ")";
			mType = type;
			// The placeholder is set before hashing, so all empty-stack threads of one type group
			// together.
			mStackTrace = stack.isEmpty() ? "\t- empty stack trace -" : stack;
			mHashCode = (mStackTrace + mType.name()).hashCode();
		}

		private void incrementCount() {
			mCount++;
			mTitle = mName + ", +" + mCount + " more (" + mType + ")";
		}

		@Override
		public int hashCode() {
			return mHashCode;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ThreadInfo &&
				mType.equals(((ThreadInfo)obj).mType) &&
				mStackTrace.equals(((ThreadInfo)obj).mStackTrace);
		}

		@Override
		public int compareTo(@NotNull ThreadInfo other) {
			int result = mType.compareTo(other.mType);
			if (result == 0) {
				// Boolean.compare puts false first, so ordinary threads list ahead of system
				// threads of the same type.
				result = Boolean.compare(isSystemThread(), other.isSystemThread());
				if (result == 0) {
					result = mTitle.compareToIgnoreCase(other.mTitle);
					if (result == 0) {
						result = mStackTrace.compareToIgnoreCase(other.mStackTrace);
					}
				}
			}
			return result;
		}

		public void append(StringBuilder sb, String eol) {
			sb.append(mTitle).append(eol);
			sb.append(mStackTrace).append(eol).append(eol);
		}

		/**
		 * Each name-prefix list applies only to its own state, so a RUNNABLE "main" thread is not
		 * treated as a system thread.
		 */
		public boolean isSystemThread() {
			return (
				(mType == Type.RUNNABLE &&
					(mName.startsWith("anInnocuousThread") ||
					mName.startsWith("Attach Listener") ||
					mName.startsWith("AWT-Windows") ||
					(mName.startsWith("http-bio") && mName.contains("Acceptor")) ||
					mName.startsWith("localhost-startStop") ||
					mName.startsWith("NamedServerSocket:RMIThreadDumper") ||
					mName.startsWith("RMI TCP Accept") ||
					mName.startsWith("Signal Dispatcher"))
				) || ((mType == Type.WAITING || mType == Type.WAITING_SEMAPHORE) &&
					(mName.startsWith("Batik CleanerThread") ||
					mName.startsWith("Finalizer") ||
					mName.startsWith("http-bio") ||
					mName.startsWith("lma_") ||
					mName.startsWith("Java2D Disposer") ||
					mName.startsWith("maestro-startStop") ||
					mName.startsWith("main") ||
					mName.startsWith("Reference Handler") ||
					mName.startsWith("RMI Reaper") ||
					mName.startsWith("RMI Scheduler") ||
					mName.startsWith("RMI TCP Accept"))
				) || (mType == Type.TIMED_WAITING &&
					(mName.startsWith("Abandoned connection cleanup thread") ||
					mName.startsWith("GC Daemon") ||
					mName.startsWith("http-bio") ||
					mName.startsWith("mysql-cj-abandoned-connection-cleanup") ||
					mName.startsWith("RMI RenewClean") ||
					mName.startsWith("RMI Scheduler"))
				)
			);
		}

	}

}
