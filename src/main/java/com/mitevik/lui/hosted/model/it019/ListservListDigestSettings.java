/*
 * A petrifiable bean describing a list's digest: its calendar interval and when value, a size
 * limit with its unit, and whether a bottom banner is added. Every setter is synchronized, throws
 * PetrificationException once petrified, and sets the changed flag only when the new value differs
 * from the old one. isStandard reports whether all five fields still hold their defaults, and
 * equals compares those same five fields.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;

public class ListservListDigestSettings extends PetrifiableModelBean {

    static final long serialVersionUID = -5489344972619076632L;

    public static enum CalendarIntervalType {
        HOUR_OF_DAY, DAY_OF_WEEK, DAY_OF_MONTH
    }

    /**
     * These field defaults are exactly what isStandard tests for, so changing one here needs the
     * matching check changed there.
     */
    private CalendarIntervalType mCalendarIntervalType = CalendarIntervalType.HOUR_OF_DAY;
    private String mWhen;

    private ListservListSizeUnitType mSizeLimitUnit = ListservListSizeUnitType.LINES;
    private int mMaxSize = -1;

    private boolean mBottomBannerAdded;

    private boolean mChanged;

    /**
     * Constructs a new object with default attributes.
     */
    public ListservListDigestSettings() {}

	/**
	 * Copies the five digest fields but not the changed flag, so a copy starts unchanged.
	 */
	public ListservListDigestSettings(final ListservListDigestSettings settings) {
		super();
		mCalendarIntervalType = settings.mCalendarIntervalType;
		mWhen = settings.mWhen;
		mSizeLimitUnit = settings.mSizeLimitUnit;
		mMaxSize = settings.mMaxSize;
		mBottomBannerAdded = settings.mBottomBannerAdded;
	}

	/**
	 * A null and an empty when value both count as standard, so a bean whose only edit set mWhen
	 * to "" still returns true.
	 */
	public boolean isStandard()
	{
		return mCalendarIntervalType == CalendarIntervalType.HOUR_OF_DAY && (mWhen == null || mWhen.length() == 0) &&
				mSizeLimitUnit == ListservListSizeUnitType.LINES && mMaxSize == -1 && !mBottomBannerAdded;  
	}
	

    public boolean isChanged() {
		return mChanged; }
	/**
	 * Unlike the setters, this neither checks petrification nor synchronizes, so the flag can be
	 * reset on a petrified bean.
	 */
	public void setChanged(boolean changed) {
		mChanged = changed;
	}

    public synchronized CalendarIntervalType getmCalendarIntervalType() {
        return mCalendarIntervalType;
    }

    public synchronized void setmCalendarIntervalType(final CalendarIntervalType mCalendarIntervalType) {
        if( ismPetrified() ) {
            throw new PetrificationException();
        }
        // Enum values compare by identity, so == suffices; setting the same type again leaves the
        // changed flag alone.
        if(this.mCalendarIntervalType != mCalendarIntervalType) {
        	this.mCalendarIntervalType = mCalendarIntervalType;
        	setChanged(true);
        }
    }

    public synchronized String getmWhen() {
        return mWhen;
    }

    public synchronized void setmWhen(final String mWhen) {
        if( ismPetrified() ) {
            throw new PetrificationException();
        }
        if(!Util.areObjectsEqual(this.mWhen, mWhen)) {
        	this.mWhen = mWhen;
        	setChanged(true);
        }
    }

    public synchronized ListservListSizeUnitType getmSizeLimitUnit() {
        return mSizeLimitUnit;
    }

    public synchronized void setmSizeLimitUnit(final ListservListSizeUnitType mSizeLimitUnit) {
        if( ismPetrified() ) {
            throw new PetrificationException();
        }
        if(this.mSizeLimitUnit != mSizeLimitUnit) {
        	this.mSizeLimitUnit = mSizeLimitUnit;
        	setChanged(true);
        }
    }

    public synchronized int getmMaxSize() {
        return mMaxSize;
    }

    /**
     * With mMaxSize at its default -1, setmMaxSize(-1) changes nothing, while setmMaxSize(500)
     * stores 500, flags the bean changed and makes isStandard false.
     */
    public synchronized void setmMaxSize(final int mMaxSize) {
        if( ismPetrified() ) {
            throw new PetrificationException();
        }
        if(this.mMaxSize != mMaxSize) {
        	this.mMaxSize = mMaxSize;
        	setChanged(true);
        }
    }

    public synchronized boolean ismBottomBannerAdded() {
        return mBottomBannerAdded;
    }

    public synchronized void setmBottomBannerAdded(final boolean mBottomBannerAdded) {
        if( ismPetrified() ) {
            throw new PetrificationException();
        }
        if(this.mBottomBannerAdded != mBottomBannerAdded) {
        	this.mBottomBannerAdded = mBottomBannerAdded;
        	setChanged(true);
        }
    }

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof ListservListDigestSettings))
			return false;
		
		final ListservListDigestSettings digestSettings = (ListservListDigestSettings)obj;
		// Neither the changed flag nor petrification plays a part, so a copy made by the copy
		// constructor equals its source.
		return mCalendarIntervalType == digestSettings.mCalendarIntervalType && Util.areObjectsEqual(mWhen, digestSettings.mWhen) &&
				mSizeLimitUnit == digestSettings.mSizeLimitUnit && mMaxSize == digestSettings.mMaxSize && mBottomBannerAdded == digestSettings.mBottomBannerAdded;
	}
}
