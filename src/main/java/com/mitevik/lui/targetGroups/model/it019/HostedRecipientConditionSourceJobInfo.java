/*
 * Holds the settings of a recipient condition tied to a source mail job: the job ID, a content
 * variant reference and an event period whose start and end are either open (earliest or latest
 * event) or a fixed calendar time. The setters for the ID, variant and period throw
 * PetrificationException once the bean is petrified, and mark it changed only when the value
 * really differs. The source job's tracker reference is resolved from the job cache on first
 * request and kept until the job ID changes. Turning an open-ended flag on clears the matching
 * fixed time.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.model.it019.MailJob;

import java.util.GregorianCalendar;

public class HostedRecipientConditionSourceJobInfo extends PetrifiableModelBean
{
	static final long serialVersionUID = -6641101513419953466L;

	private String mSourceJobID;
	/**
	 * Being transient, this is null after deserialization, which makes getSourceJobTrackerRef look
	 * the job up again.
	 */
	private transient volatile Integer mSourceJobTrackerRef;	// Lazy-loaded and rebuilt when deserializing
	private int mContentVariantRef;

	private boolean mEventPeriodFromEarliestEvent;
	private GregorianCalendar mEventPeriodFromTime;

	private boolean mEventPeriodToLatestEvent;
	private GregorianCalendar mEventPeriodToTime;

	private boolean mChanged;

	public HostedRecipientConditionSourceJobInfo()
	{
		mEventPeriodFromEarliestEvent = true;
		mEventPeriodToLatestEvent = true;
		mSourceJobTrackerRef = null;
	}

	/**
	 * Calendars are passed through CalendarUtil.cloneCalendar and null calendars stay null; the
	 * cached tracker reference and the changed flag are carried over as they are.
	 */
	public HostedRecipientConditionSourceJobInfo(HostedRecipientConditionSourceJobInfo pOther)
	{
		this.mSourceJobID = pOther.mSourceJobID;
		this.mSourceJobTrackerRef = pOther.mSourceJobTrackerRef;
		this.mContentVariantRef = pOther.mContentVariantRef;

		this.mChanged = pOther.mChanged;

		this.mEventPeriodFromEarliestEvent = pOther.mEventPeriodFromEarliestEvent;
		if (pOther.mEventPeriodFromTime != null)
		{
			this.mEventPeriodFromTime = CalendarUtil.cloneCalendar(pOther.mEventPeriodFromTime);
		}

		this.mEventPeriodToLatestEvent = pOther.mEventPeriodToLatestEvent;
		if (pOther.mEventPeriodToTime != null)
		{
			this.mEventPeriodToTime = CalendarUtil.cloneCalendar(pOther.mEventPeriodToTime);
		}
	}


	/**
	 * Unlike the no-argument constructor, which leaves the variant reference at 0, this sets it to
	 * -1; the changed flag is not touched.
	 */
	public void resetValue()
	{
		this.mSourceJobID = null;
		this.mSourceJobTrackerRef = null;
		this.mContentVariantRef = -1;

		this.mEventPeriodFromTime = null;
		this.mEventPeriodToTime = null;
		this.mEventPeriodFromEarliestEvent = true;
		this.mEventPeriodToLatestEvent = true;
	}

	public String getmSourceJobID()
	{
		return mSourceJobID;
	}

	public void setmSourceJobID(String pSourceJobID)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}

		if (!Util.areObjectsEqual(pSourceJobID, this.mSourceJobID))
		{
			this.mSourceJobID = pSourceJobID;
			// Dropping the cached reference makes the next getSourceJobTrackerRef resolve the new
			// job rather than return the old one's tracker.
			this.mSourceJobTrackerRef = null;
			this.setChanged(true);
		}
	}

	/**
	 * A missing or deleted source job throws SourceOfFollowUpJobWasDeletedException and leaves the
	 * cache empty, so every later call repeats the lookup and throws again until the ID changes.
	 */
	public int getSourceJobTrackerRef() throws InternalServerException, SourceOfFollowUpJobWasDeletedException
	{
		if (mSourceJobTrackerRef == null)
		{
			MailJob sourceJob = LUIMain.getJobCache().getJob(mSourceJobID);
			if (sourceJob == null || sourceJob.isDeleted())
			{
				throw new SourceOfFollowUpJobWasDeletedException("", mSourceJobID);
			}

			this.mSourceJobTrackerRef = sourceJob.getmTrackerJobRef();
		}

		return mSourceJobTrackerRef;
	}

	public int getContentVariantRef()
	{
		return mContentVariantRef;
	}

	public void setContentVariantRef(int pContentVariantRef)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}

		if (pContentVariantRef != this.mContentVariantRef)
		{
			this.mContentVariantRef = pContentVariantRef;
			this.setChanged(true);			
		}
	}

	public void replaceSourceJob(String pOldJobID, MailJob pNewJob)
	{
		// pOldJobID must not be null; a non-matching ID leaves this bean untouched, and a match
		// moves it to the new job's most recent content variant.
		if (pOldJobID.equals(this.mSourceJobID))
		{
			this.mSourceJobID = pNewJob.getmID();
			this.mSourceJobTrackerRef = null;
			this.mContentVariantRef = pNewJob.getMostRecentContentVariantRef();
		}
	}

	public boolean ismEventPeriodFromEarliestEvent()
	{
		return mEventPeriodFromEarliestEvent;
	}

	public void setmEventPeriodFromEarliestEvent(boolean pEventPeriodFromEarliestEvent)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}

		if (pEventPeriodFromEarliestEvent != this.mEventPeriodFromEarliestEvent)
		{
			this.mEventPeriodFromEarliestEvent = pEventPeriodFromEarliestEvent;
			this.setChanged(true);
		}

		// This runs even when the flag did not change, so passing true always clears the from
		// time; that nested setter sets the changed flag again if a time was set.
		if (this.mEventPeriodFromEarliestEvent)
		{
			this.setmEventPeriodFromTime(null);
		}		
	}

	public boolean ismEventPeriodToLatestEvent()
	{
		return mEventPeriodToLatestEvent;
	}

	public void setmEventPeriodToLatestEvent(boolean pEventPeriodToLatestEvent)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}

		if (pEventPeriodToLatestEvent != this.mEventPeriodToLatestEvent)
		{
			this.mEventPeriodToLatestEvent = pEventPeriodToLatestEvent;
			this.setChanged(true);			
		}

		// As with the from side, passing true always clears the to time, marking the bean changed
		// when a time was present.
		if (this.mEventPeriodToLatestEvent)
		{
			this.setmEventPeriodToTime(null);
		}
	}

	public GregorianCalendar getmEventPeriodFromTime()
	{
		return mEventPeriodFromTime;
	}

	public void setmEventPeriodFromTime(GregorianCalendar pEventPeriodFromTime)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}

		if (!Util.areObjectsEqual(this.mEventPeriodFromTime, pEventPeriodFromTime))
		{
			this.mEventPeriodFromTime = pEventPeriodFromTime;
			this.setChanged(true);
		}
	}

	public GregorianCalendar getmEventPeriodToTime()
	{
		return mEventPeriodToTime;
	}

	public void setmEventPeriodToTime(GregorianCalendar pEventPeriodToTime)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}

		if (!Util.areObjectsEqual(this.mEventPeriodToTime, pEventPeriodToTime))
		{
			this.mEventPeriodToTime = pEventPeriodToTime;
			this.setChanged(true);
		}
	}

	public void setChanged(boolean pIsChanged)
	{
		this.mChanged = pIsChanged;
	}

	public boolean isChanged()
	{
		return mChanged;
	}
}
