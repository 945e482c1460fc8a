/*
 * A repeating task that, for each cached list container, imports email and WA subscribes into its
 * hosted LISTSERV lists and applies email address changes, then logs totals and returns when to
 * run next. perform enters the main gatekeeper and opens one database connection used for all
 * lists. Before touching a list it takes write locks on the container and then on the list. A
 * container's first error is reported with a stack trace and a notification, and repeats are
 * logged briefly. Any other failure ends the run early, but a next run time is still returned.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

public
class UpdateAfterEmailAndWAChangesTask
	implements TaskPerformerThread.Task
	{
	/**
	 * Sequence numbers of containers whose error was already reported in full; an entry is removed
	 * once that container is processed without error.
	 */
	private TreeSet<String> mContainerSeqNosWithKnownError = new TreeSet<String>();
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static UpdateAfterEmailAndWAChangesTask sSingleton = null;

	private
	UpdateAfterEmailAndWAChangesTask()
		{
		}

	public static
	UpdateAfterEmailAndWAChangesTask
	getInstance()
		{
		if(sSingleton == null)
			{
			sSingleton = new UpdateAfterEmailAndWAChangesTask();
			}
		return sSingleton;
		}


	@Override
	public
	long
	perform()
		{
		boolean didAnything = false;
		try(Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()
			)
			{
			try(Connection connection = LUIMain.getMainDBConnection();
				)
				{
				ExceptionAwareIterator iterator = LUIMain.getListContainerCache().getEntryList();
				long subscribeCount = 0;
				long updateCount = 0;
				long listCount = 0;
				while(iterator.hasNext())
					{
					ListContainer listContainer = (ListContainer)((CacheBase.EntryInfo)(iterator.next())).mEntry;
					Iterator<HostedListBase> listIterator = listContainer.getHostedLists();
					boolean hadError = false;
					while(listIterator.hasNext())
						{
						HostedListBase listBase = listIterator.next();
						if(!(listBase instanceof HostedListservList))
							{
							continue;
							}
						HostedListservList list = (HostedListservList)listBase;
						// Container lock first, then list lock; try-with-resources releases them
						// in reverse order.
						try(Sync.Lock holder1 = Sync.getWriteLock(listContainer);
							Sync.Lock holder2 = Sync.getWriteLock(listBase);
							)
							{
							// Set before the table check, so even a list without a table turns on
							// the summary logging below.
							didAnything = true;
							if(!listBase.ismTableCreated())
								{
								continue;
								}
							long subscribes = list.addEmailAndWASubscribes(connection);
							if(subscribes > 0)
								{
								subscribeCount += subscribes;
								}
							long updates = list.updateChangedEmailAddresses(connection);
							if(updates > 0)
								{
								updateCount += updates;
								}
							if(subscribes > 0 || updates > 0)
								{
								// Counts lists with at least one subscribe or update, not every
								// list visited.
								listCount++;
								}
							}
						catch(SQLException | InternalServerException e)
							{
							hadError = true;
							StringBuilder message = new StringBuilder();
							message.append("Error while updating after email and WA changes: ");
							listContainer.appendLogMessagePart(message);
							message.append(", ");
							listBase.appendLogMessagePart(message);
							// Only the first error for a container gets a stack trace and a
							// notification; repeats get a one-line log with the exception message.
							if(!mContainerSeqNosWithKnownError.contains(listContainer.getSeqNo()))
								{
								mContainerSeqNosWithKnownError.add(listContainer.getmSeqNo());
								message.append(": ").append(Util.getStackTrace(e));
								LUIMain.sLogger.logAndNotify(message.toString());
								}
							else
								{
								message.append(" (").append(e.getMessage()).append(')');
								LUIMain.sLogger.log(message.toString());
								}
							// Skip the remaining lists of this container after an error.
							break;
							}
						}

					// A pass with no error turns full reporting back on for this container.
					if(!hadError)
						{
						mContainerSeqNosWithKnownError.remove(listContainer.getmSeqNo());
						}
					}

				// True once at least one LISTSERV list was locked, even if nothing changed.
				if(didAnything)
					{
					if(subscribeCount > 0)
						{
						LUIMain.sLogger.log(
							"Add Email and WA Subscribes: Added a total of " + subscribeCount + " subscribes to " +
							listCount +  " lists.");
						}
					else
						{
						LUIMain.sLogger.log("Add Email and WA Subscribes: No email or WA subscribes found.");
						}
					if(updateCount > 0)
						{
						LUIMain.sLogger.log("Update email address changes from the WA: Updated a total of " + updateCount +
											" addresses.");
						}
					else
						{
						LUIMain.sLogger.log("Update email address changes from the WA: No address changes occurred.");
						}
					}
				}
			}
		catch(SQLException | ExceptionAwareIterator.IteratorException | InternalServerException | Error | RuntimeException e)
			{
			LUIMain.sLogger.logAndNotify("Error while updating after email and WA changes: " +
										 Util.getStackTrace(e));
			}

		// The interval comes from the ini file in minutes, default 5, so the next run is 5 × 1000
		// × 60 = 300000 ms from now. It is computed even after a failure.
		long nextRunTime = System.currentTimeMillis() + LUIMain.sIniValues.getIniLong(
			LUIIni.Entry.UPDATE_AFTER_EMAIL_AND_WA_CHANGES_INTERVAL,
			5L) * 1000L * 60L;

		if (didAnything) {
			LUIMain.sLogger.log("Update email address changes from the WA: Next run at " + new Date(nextRunTime));
		}
		return nextRunTime;
		}
	}
