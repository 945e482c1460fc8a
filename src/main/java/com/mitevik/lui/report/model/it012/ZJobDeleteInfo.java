/*
 * A serializable record of three int job references and an instance id string. All four fields are
 * final, set in the constructor and read directly.
 */
package com.mitevik.lui.report.model.it012;

import java.io.Serializable;

public class ZJobDeleteInfo implements Serializable {
	
	private static final long serialVersionUID = -3799707332881600088L;

	public final int mJobRef;
	public final int mTestJobRef;
	public final String mOriTrkInstanceId;
	public final int mOriJobRef;
	
	public ZJobDeleteInfo(int pJobRef, int pTestJobRef, String pOriTrkInstanceId, int pOriJobRef) {
		
		mJobRef = pJobRef;
		mTestJobRef = pTestJobRef;
		mOriTrkInstanceId = pOriTrkInstanceId;
		mOriJobRef = pOriJobRef;
	}
}
