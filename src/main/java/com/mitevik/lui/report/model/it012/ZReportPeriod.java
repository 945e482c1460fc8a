/*
 * A serializable report period that is either automatic with no dates or a fixed pair of
 * calendars. clone and equals work on these three final fields.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.util.Util;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class ZReportPeriod implements Serializable {

	static final long serialVersionUID = -4061367808029349697L;
	
	public final boolean mAuto;
	public final GregorianCalendar mFrom;
	public final GregorianCalendar mTo;
	
	public ZReportPeriod(
			final GregorianCalendar pFrom, 
			final GregorianCalendar pTo
			) {
		mAuto = false;
		mFrom = pFrom;
		mTo = pTo;
	}
	
	public ZReportPeriod() {
		mAuto = true;
		mFrom = null;
		mTo = null;
	}
	
	/**
	 * The copy holds the same GregorianCalendar objects, not new ones.
	 */
	@Override
	protected ZReportPeriod clone() {
		
		return mAuto ?
					new ZReportPeriod() :
					new ZReportPeriod(mFrom, mTo);
	}
	
	@Override
	public boolean equals(Object pObject) {
		
		if (!(pObject instanceof ZReportPeriod)) {
			return false;
		}
		
		ZReportPeriod other = (ZReportPeriod)pObject;
		
		// Two periods are equal when their automatic flags match and both dates match under
		// Util.areObjectsEqual.
		return
			   (other.mAuto == this.mAuto)
			&& Util.areObjectsEqual(other.mFrom, this.mFrom)
			&& Util.areObjectsEqual(other.mTo, this.mTo)
			;
	}
}
