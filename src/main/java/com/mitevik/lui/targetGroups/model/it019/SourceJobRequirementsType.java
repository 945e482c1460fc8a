/*
 * Defines a closed set of named job-requirement values and a way to merge two of them. Each value
 * is a fixed combination of four flags: open-up, click, social sharing and action. getCombinedType
 * ORs the flags of two values and returns the constant whose flags match the result. The check for
 * NO_JOB uses ==, so callers must pass these shared constants rather than equal copies.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.BaseType;

public class SourceJobRequirementsType extends BaseType {
	static final long serialVersionUID = 229560847979050581L;
	
	/**
	 * NO_JOB and ANY_JOB carry identical all-false flags and differ only in their type string.
	 * getCombinedType treats NO_JOB as a neutral input, but it never produces NO_JOB from merged
	 * flags.
	 */
	public static final SourceJobRequirementsType
		NO_JOB = new SourceJobRequirementsType("noJob", false, false, false, false);
	public static final SourceJobRequirementsType
		ANY_JOB = new SourceJobRequirementsType("anyJob", false, false, false, false);
	public static final SourceJobRequirementsType
		OPEN_UP_JOB = new SourceJobRequirementsType("openUpJob", true, false, false, false);
	public static final SourceJobRequirementsType
		CLICK_JOB = new SourceJobRequirementsType("clickJob", false, true, false, false);
	public static final SourceJobRequirementsType
		SHARING_JOB = new SourceJobRequirementsType("socialSharingJob", false, false, false, true);
	public static final SourceJobRequirementsType
		ACTION_JOB = new SourceJobRequirementsType("actionJob", false, false, true, false);
	public static final SourceJobRequirementsType
		ACTION_AND_SHARING_JOB = new SourceJobRequirementsType("actionAndSharingJob", false, false, true, true);
	public static final SourceJobRequirementsType
		OPEN_UP_AND_CLICK_JOB = new SourceJobRequirementsType("openUpAndClickJob", true, true, false, false);				
	public static final SourceJobRequirementsType
		OPEN_UP_AND_SHARING_JOB = new SourceJobRequirementsType("openUpAndSharingJob", true, false, false, true);				
	public static final SourceJobRequirementsType
		OPEN_UP_AND_ACTION_JOB = new SourceJobRequirementsType("openUpAndActionJob", true, false, true, false);
	public static final SourceJobRequirementsType
		CLICK_AND_SHARING_JOB = new SourceJobRequirementsType("clickAndSharingJob", false, true, false, true);
	public static final SourceJobRequirementsType
		CLICK_AND_ACTION_JOB = new SourceJobRequirementsType("clickAndActionJob", false, true, true, false);
	public static final SourceJobRequirementsType
		OPEN_UP_AND_CLICK_AND_ACTION_JOB = new SourceJobRequirementsType("openUpAndClickAndActionJob", true, true, true, false);
	public static final SourceJobRequirementsType
		OPEN_UP_AND_CLICK_AND_SHARING_JOB = new SourceJobRequirementsType("openUpAndClickAndSharingJob", true, true, false, true);	
	public static final SourceJobRequirementsType
		OPEN_UP_AND_ACTION_AND_SHARING_JOB = new SourceJobRequirementsType("openUpAndActionAndSharingJob", true, false, true, true);	
	public static final SourceJobRequirementsType
		CLICK_AND_ACTION_AND_SHARING_JOB = new SourceJobRequirementsType("clickAndActionAndSharingJob", false, true, true, true);
	public static final SourceJobRequirementsType
		OPEN_UP_AND_CLICK_AND_ACTION_AND_SHARING_JOB = new SourceJobRequirementsType("openUpAndClickAndActionAndSharingJob", true, true, true, true);
	
	/**
	 * Default Java serialization skips these transient flags. Their values come only from the
	 * constructor arguments given to each constant.
	 */
	public final transient boolean mRequiresOpenUp;
	public final transient boolean mRequiresClick;
	public final transient boolean mRequiresSocialSharing;
	public final transient boolean mRequiresAction;

	/**
	 * The argument order is open-up, click, action, sharing, which differs from the field order
	 * above. For example, SHARING_JOB passes (false, false, false, true) and so sets only
	 * mRequiresSocialSharing. Keep this order when adding constants.
	 */
	private SourceJobRequirementsType(
			String aType,
			boolean aRequiresOpenUp,
			boolean aRequiresClick,
			boolean aRequiresAction,
			boolean aRequiresSocialSharing) {

		super(aType);
		this.mRequiresOpenUp = aRequiresOpenUp;
		this.mRequiresClick = aRequiresClick;
		this.mRequiresSocialSharing = aRequiresSocialSharing;
		this.mRequiresAction = aRequiresAction;
	}
	

	/**
	 * Get the lowest application type which encompasses both
	 * <code>aType1</code> and <code>aType2</code>. If any of the
	 * two input types is of NoJob value, the other value is
	 * returned back.
	 * 
	 * @param aType1
	 * @param aType2
	 * @return the combined type
	 */
	public static SourceJobRequirementsType getCombinedType(
			SourceJobRequirementsType aType1,
			SourceJobRequirementsType aType2) {
		
		// NO_JOB acts as an identity. Combining it with any value X returns X unchanged, including
		// ANY_JOB, and combining NO_JOB with NO_JOB returns NO_JOB.
		if(aType1 == NO_JOB) {
			return aType2;
		}
		if(aType2 == NO_JOB) {
			return aType1;
		}
		
		// The combined requirement is the union of both inputs' flags. For example, OPEN_UP_JOB
		// with CLICK_AND_SHARING_JOB gives open-up, click and sharing all true. That result leads
		// through the open-up, click and no-action branches to OPEN_UP_AND_CLICK_AND_SHARING_JOB.
		boolean lRequiresOpenUp = aType1.mRequiresOpenUp || aType2.mRequiresOpenUp;
		boolean lRequiresClick = aType1.mRequiresClick || aType2.mRequiresClick;
		boolean lRequiresSocialSharing = aType1.mRequiresSocialSharing || aType2.mRequiresSocialSharing;
		boolean lRequiresAction = aType1.mRequiresAction || aType2.mRequiresAction;
		// The nested tests check open-up, then click, then action, then sharing. Their leaves
		// cover all 16 flag combinations, each mapped to exactly one constant. If all four flags
		// are false, as when both inputs are ANY_JOB, every branch is skipped and ANY_JOB is
		// returned.
		if(lRequiresOpenUp) {
			if (lRequiresClick) {
				if (lRequiresAction) {
					if (lRequiresSocialSharing) {
						return SourceJobRequirementsType.OPEN_UP_AND_CLICK_AND_ACTION_AND_SHARING_JOB;
					}
					return SourceJobRequirementsType.OPEN_UP_AND_CLICK_AND_ACTION_JOB;
				}
				else {
					if (lRequiresSocialSharing) {
						return SourceJobRequirementsType.OPEN_UP_AND_CLICK_AND_SHARING_JOB;
					}
					return SourceJobRequirementsType.OPEN_UP_AND_CLICK_JOB;
				}
			}
			else {
				if(lRequiresAction) {
					if (lRequiresSocialSharing) {
						return SourceJobRequirementsType.OPEN_UP_AND_ACTION_AND_SHARING_JOB;
					}
					else {
						return SourceJobRequirementsType.OPEN_UP_AND_ACTION_JOB;
					}
				}
				if(lRequiresSocialSharing) {
					return SourceJobRequirementsType.OPEN_UP_AND_SHARING_JOB;
				}
				return SourceJobRequirementsType.OPEN_UP_JOB;
			}
		}
		else if (lRequiresClick) {
			// Here open-up is false and click is true, so only action and sharing remain to choose
			// among four click constants. CLICK_AND_ACTION_JOB with SHARING_JOB, for instance,
			// reaches CLICK_AND_ACTION_AND_SHARING_JOB.
			if(lRequiresAction) {
				if (lRequiresSocialSharing) {
					return SourceJobRequirementsType.CLICK_AND_ACTION_AND_SHARING_JOB;
				}
				else {
					return SourceJobRequirementsType.CLICK_AND_ACTION_JOB;
				}
			}
			if(lRequiresSocialSharing) {
				return SourceJobRequirementsType.CLICK_AND_SHARING_JOB;
			}
			return SourceJobRequirementsType.CLICK_JOB;
		}
		else if (lRequiresAction) {
			// Only action and possibly sharing are set here. ACTION_JOB combined with SHARING_JOB
			// returns ACTION_AND_SHARING_JOB rather than either input.
			if(lRequiresSocialSharing) {
				return SourceJobRequirementsType.ACTION_AND_SHARING_JOB;
			}
			return SourceJobRequirementsType.ACTION_JOB;
		}
		else if(lRequiresSocialSharing) {
			return SourceJobRequirementsType.SHARING_JOB;
		}
		//anyJob
		return SourceJobRequirementsType.ANY_JOB;
	}	
}
