/*
 * A deprecated serializable type that, after deserialization, replaces itself with an open-up or
 * click data source, chosen by mUseOpenUpEvents.
 */
package com.mitevik.lui.report.model.it012;

import java.io.ObjectStreamException;
import java.io.Serializable;

@Deprecated
public class ZDashboardJobComparisonReportDataSource implements Serializable {

	private static final long serialVersionUID = 5219515307384777330L;

	public boolean mUseOpenUpEvents;

	/**
	 * Java serialization hands back this method's result in place of the object read, so only the
	 * flag's value carries over.
	 */
	private Object readResolve() throws ObjectStreamException {
		if (mUseOpenUpEvents) {
			return new ZDashboardJobComparisonOpenUpDataSource();
		}
		else {
			return new ZDashboardJobComparisonClickDataSource();
		}
	}
}
