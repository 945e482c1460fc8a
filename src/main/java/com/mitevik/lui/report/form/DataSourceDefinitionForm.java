/*
 * Holds a report data source definition submitted through a Struts form: a name, a color, the
 * selected jobs and their variants, and which tracking event types and refs to include. The
 * `_Page` accessors turn comma-separated page strings into the typed fields and back. `validate`
 * checks the name, checks the job selection against the database and checks that some event type
 * is on. After a successful validation, categories marked "use all" get their ref arrays set to
 * null, and the `is...Selected` queries treat a null array as every ref selected. `validate` reads
 * the flags that the page setters fill in, so it relies on them having run first.
 */
package com.mitevik.lui.report.form;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.report.model.it012.ZSocialMediaRefs;
import com.mitevik.trk.store.EventDeviceType;

import java.awt.Color;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class DataSourceDefinitionForm extends ActionForm {
	public static final String NAME = "dataSourceDefinitionForm"; //$NON-NLS-1$

	/**
	 * Splits an event item id into its type code and the rest, e.g. "click:12" or "open:[3:4]";
	 * the same character also separates the two parts inside the brackets.
	 */
	public static final String TRACKING_EVENT_TYPE_CODE_SEPARATOR = ":"; //$NON-NLS-1$

	/**
	 * Separates a job ref from a variant ref in the selected-variants page string, e.g. "7:2".
	 */
	public static final char JOB_VARIANT_SEPARATOR = ':';

	private String mName = ""; //$NON-NLS-1$
	/**
	 * Kept unchanged when the page sends a color string that fails to parse.
	 */
	private Color mColor = Color.RED;

	//job ref -> selected variant refs (null means the whole job is selected)
	protected HashMap<Integer, int[]> mSelectedVariants;

	private boolean mUseOpenUpEvents;
	/**
	 * A null array means isMediaAppRefSelectedForOpenUp accepts every ref; validate sets it to
	 * null when all open-up items are chosen.
	 */
	private ZSocialMediaRefs[] mOpenUpMediaRefs;
	private boolean mUseClickEvents;
	private boolean mUseActionEvents;
	/**
	 * Click URL refs; a null array is read as all refs selected.
	 */
	private int[] mURLRefs;


	private boolean mUseForwardToFriendEvents;

	private boolean mUseShareIconClickEvents;
	private int[] mShareIconClickMediaRefs;

	private boolean mUseSubscribeEvents;
	private ZSocialMediaRefs[] mSubscribeMediaRefs;

	private boolean mUseUnsubscribeEvents;
	private int[] mActionIDs;

	private TrackedLinkLocationType mLinkLocation;

	/**
	 * "Use all" flags for each category, set by the header setter and read only by validate to
	 * null out the matching ref arrays.
	 */
	private boolean mUseAllOpenUpEvents_Page;
	private boolean mUseAllClickEvents_Page;
	private boolean mUseAllSocialSharingEvents_Page;
	private boolean mUseAllSubscribeEvents_Page;
	private boolean mUseAllActionEvents_Page;
	/**
	 * Also serves as the starting value of the open-up and subscribe "use all" flags in the header
	 * setter.
	 */
	private boolean mIncludeAllForwardLevels;

	private EventDeviceType mDevicesToInclude;

	@Override
	public ActionErrors validate(final ActionMapping aMapping, final HttpServletRequest aRequest) {
		// Requests to these two paths skip every check and report no errors.
		if("/selectJobSubsetForDataSource.do".equals(aRequest.getServletPath())) { //$NON-NLS-1$
			return null;
		}

		if("/reports/dataSourceDefinitionJobsUpdate.do".equals(aRequest.getServletPath())) { //$NON-NLS-1$
			return null;
		}

		final ActionErrors errors = new ActionErrors();

		if(mName.isEmpty()) {
			errors.add("errors", new ActionError("reports/dataSourceDefinition.err.emptyName")); //$NON-NLS-1$ //$NON-NLS-2$
			// The second entry keys a field marker on the name property, separate from the message
			// list under "errors".
			errors.add("mName", new ActionError("app.err.fieldMarker")); //$NON-NLS-1$/ //$NON-NLS-2$
		}

		if(mSelectedVariants == null) {
			//no Selected Jobs
			errors.add("errors", new ActionError("reports/dataSourceDefinition.err.noJobsSelected")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {

			boolean jobWasDeletedDuringSubmit = false;

			// Builds a count query over the selected job refs. The refs come from Integer map
			// keys, so only digits and commas enter the SQL; e.g. refs 5 and 7 give "... where ref
			// in (5,7)".
			final StringBuilder sb = new StringBuilder();
			sb.append("select count(distinct job_id) from ").append(JobsTable.name()).append(
					" where ref in (");
			final int[] selectedJobRefsArray = mSelectedVariants.keySet().stream().mapToInt(i -> i).toArray();
			for(int tr = 0; tr < selectedJobRefsArray.length; tr++) {
				if(tr > 0) {
					sb.append(',');
				}
				sb.append(selectedJobRefsArray[tr]);
			}
			sb.append(')');

			try(Connection c = LUIMain.getMainDBConnection();
				Statement s = c.createStatement()) {

				final ResultSet rs = s.executeQuery(sb.toString());
				//some of the selected jobs no longer exist
				if(!rs.next() || rs.getInt(1) != selectedJobRefsArray.length) {
					errors.add(
							"errors", //$NON-NLS-1$
							new ActionError(
									"reports/dataSourceDefinition.err.selectedJobDeleted.foundDuringSubmit" //$NON-NLS-1$
							));

					jobWasDeletedDuringSubmit = true;
				}
			}
			catch(SQLException sqle) {
				// A database error is only logged, and validation carries on as if no job were
				// missing.
				LUIMain.sLogger.logAndNotify("Database error while validating datasource: " + Util.getStackTrace(sqle)); //$NON-NLS-1$
			}

			// Skipped when a deleted job was already reported, so the missing-events message is
			// not added on top of the deleted-job one.
			if(!jobWasDeletedDuringSubmit &&
				!mUseOpenUpEvents && !mUseClickEvents && !mUseForwardToFriendEvents && !mUseShareIconClickEvents
				&& !mUseSubscribeEvents && !mUseUnsubscribeEvents && !mUseActionEvents) {
				errors.add("errors", new ActionError("reports/dataSourceDefinition.err.noTrackingEventsSelected")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		if (!errors.empty()) {
			// Header and footer entries are added only when some other error exists, and they
			// frame the message list.
			errors.add("header", new ActionError("reports/dataSourceDefinition.err.header")); //$NON-NLS-1$ //$NON-NLS-2$
			errors.add("footer", new ActionError("reports/dataSourceDefinition.err.footer")); //$NON-NLS-1$ //$NON-NLS-2$
			return errors;
		}
		
		//after validation, reset a specific event type param in case the user has chosen to select ALL refs, so the code further is cleaner
		if (mUseClickEvents && mUseAllClickEvents_Page) {
			mURLRefs = null;
		}
		if (mUseShareIconClickEvents && mUseAllSocialSharingEvents_Page) {
			mShareIconClickMediaRefs = null;
		}
		if (mUseOpenUpEvents && mUseAllOpenUpEvents_Page) {
			mOpenUpMediaRefs = null;
		}
		if (mUseSubscribeEvents && mUseAllSubscribeEvents_Page) {
			mSubscribeMediaRefs = null;
		}
		if (mUseActionEvents && mUseAllActionEvents_Page) {
			mActionIDs = null;
		}


		return null;
	}

	/**
	 * Three cases: no selection at all gives false, a job mapped to null means the whole job so
	 * any variant gives true, and otherwise the variant must appear in the job's array. E.g. with
	 * {5:null, 7:[2,3]}, (5,9) and (7,3) are true, while (7,4) and (8,2) are false.
	 */
	public boolean isVariantSelected(final int aJobRef, final int aVariantRef) {
		if(mSelectedVariants == null) {
			return false;
		}

		final int[] selectedVariantRefs = mSelectedVariants.get(aJobRef);
		// containsKey is needed because get returns null both for a missing job and for a
		// whole-job entry.
		if(mSelectedVariants.containsKey(aJobRef) && selectedVariantRefs == null) {
			return true;
		}

		if(selectedVariantRefs == null) {
			return false;
		}

		return isRefSelected(aVariantRef, selectedVariantRefs);
	}

	public boolean isUrlRefSelected(final int aUrlRef) {
		return isRefSelected(aUrlRef, mURLRefs);
	}

	public boolean isMediaAppRefSelectedForSharing(final int aMediaAppRef) {
		return isRefSelected(aMediaAppRef, mShareIconClickMediaRefs);
	}

	public boolean isMediaAppRefSelectedForOpenUp(final int aMediaAppRef) {
		return isRefSelected(aMediaAppRef, mOpenUpMediaRefs);
	}
	
	public boolean isMediaAppRefSelectedForSubscribes(final int aMediaAppRef) {
		return isRefSelected(aMediaAppRef, mSubscribeMediaRefs);
	}
	
	/**
	 * A null array stands for "all refs", so any ref matches; an empty array matches nothing.
	 */
	private boolean isRefSelected(final int aRef, final int[] aSelectedRefs) {
		if(aSelectedRefs != null) {
			for(int ref : aSelectedRefs) {
				if(ref == aRef) {
					return true;
				}
			}

			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Same rule as the int version, but each entry decides through its own containsRef.
	 */
	private boolean isRefSelected(final int aRef, final ZSocialMediaRefs[] aSelectedRefs) {
		if(aSelectedRefs != null) {
			for(ZSocialMediaRefs ref : aSelectedRefs) {
				if(ref.containsRef(aRef)) {
					return true;
				}
			}

			return false;
		}
		else {
			return true;
		}
	}

	public boolean isActionIDSelected(final int aActionID) {
		return isRefSelected(aActionID, mActionIDs);
	}

	/**
	 * Always returns an empty string; the selection is only written through the matching setter.
	 */
	public String getmSelectedEventDataItems_Page() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * Adds one header entry for each category that is switched off or limited to a ref list, in
	 * the order clicks, shares, opens, subscribes, actions. E.g. with only clicks on and mURLRefs
	 * null, the result is "sharesHeader:-1,opensHeader:-1,subscribesHeader:-1,actionsHeader:-1".
	 * The matching setter reads back only the part before the separator.
	 */
	public String getmEventDataItemTypesWithSomeItemsNotSelected_Page() {
		final StringBuilder sb = new StringBuilder();
		if (!mUseClickEvents || mURLRefs != null) {
			//mark clicks as not fully selected
			sb.append(TrackingEventListItemType.CLICKS_HEADER.mTypeCode).append(TRACKING_EVENT_TYPE_CODE_SEPARATOR).append(-1);
		}
		if (!mUseShareIconClickEvents || mShareIconClickMediaRefs != null) {
			//mark social shares as not fully selected
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(TrackingEventListItemType.SOCIAL_SHARES_HEADER.mTypeCode).append(TRACKING_EVENT_TYPE_CODE_SEPARATOR).append(-1);
		}
		if (!mUseOpenUpEvents || mOpenUpMediaRefs != null) {
			//mark open ups as not fully selected
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(TrackingEventListItemType.OPEN_UPS_HEADER.mTypeCode).append(TRACKING_EVENT_TYPE_CODE_SEPARATOR).append(-1);
		}
		if (!mUseSubscribeEvents || mSubscribeMediaRefs != null) {
			//mark subscriptions as not fully selected
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(TrackingEventListItemType.SUBSCRIBES_HEADER.mTypeCode).append(TRACKING_EVENT_TYPE_CODE_SEPARATOR).append(-1);
		}
		if (!mUseActionEvents || mActionIDs != null) {
			//mark actions as not fully selected
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(TrackingEventListItemType.ACTIONS_HEADER.mTypeCode).append(TRACKING_EVENT_TYPE_CODE_SEPARATOR).append(-1);
		}
		return sb.toString();
	}

	/**
	 * Starts every category at "all selected" and clears the flag for each header code present.
	 * Open-ups and subscribes instead start from mIncludeAllForwardLevels, so that field's value
	 * at the time of this call decides them.
	 */
	public void setmEventDataItemTypesWithSomeItemsNotSelected_Page(final String aValue) {
		mUseAllClickEvents_Page = true;
		mUseAllSocialSharingEvents_Page = true;
		mUseAllOpenUpEvents_Page = mIncludeAllForwardLevels;
		mUseAllSubscribeEvents_Page = mIncludeAllForwardLevels;
		mUseAllActionEvents_Page = true;

		final StringTokenizer st = new StringTokenizer(aValue, ",");
		while(st.hasMoreTokens()) {
			final String itemIdStr = st.nextToken();

			final int typeSepIndex = itemIdStr.indexOf(TRACKING_EVENT_TYPE_CODE_SEPARATOR);
			// Both index 0 (empty type code) and -1 (no separator) are rejected.
			if(typeSepIndex < 1) {
				throw new IllegalArgumentException("Invalid item id: " + itemIdStr); //$NON-NLS-1$
			}

			// Only header codes change a flag; item codes such as "click" fall to the default
			// branch.
			final TrackingEventListItemType itemType = TrackingEventListItemType.byTypeCode(itemIdStr.substring(0, typeSepIndex));
			try {
				switch (itemType) {
				case CLICKS_HEADER:
					mUseAllClickEvents_Page = false;
					break;
				case SOCIAL_SHARES_HEADER:
					mUseAllSocialSharingEvents_Page = false;
					break;
				case OPEN_UPS_HEADER:
					mUseAllOpenUpEvents_Page = false;
					break;
				case SUBSCRIBES_HEADER:
					mUseAllSubscribeEvents_Page = false;
					break;
				case ACTIONS_HEADER:
					mUseAllActionEvents_Page = false;
					break;
				default:
					break;
				}
			}
			catch(NumberFormatException nfe) {
				throw new IllegalArgumentException("Invalid item id: " + itemIdStr); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Rebuilds every event category from scratch. Each category's use flag is true only if at
	 * least one of its items appears, and its ref array holds exactly those items or is null. E.g.
	 * "click:12,click:15,open:[3:4],unsubscribe:1" turns on clicks with refs [12,15], open-ups
	 * with one ref pair (3,4) and unsubscribes, and turns everything else off. Header codes are
	 * ignored here.
	 */
	public void setmSelectedEventDataItems_Page(final String aValue) {
		final StringTokenizer st = new StringTokenizer(aValue, ",");
		final Vector<Integer> clickMediaRefs = new Vector<Integer>();
		final Vector<Integer> socialMediaRefs = new Vector<Integer>();
		final Vector<ZSocialMediaRefs> openUpRefs = new Vector<ZSocialMediaRefs>();
		final Vector<ZSocialMediaRefs> subscribeRefs = new Vector<ZSocialMediaRefs>();
		final Vector<Integer> actionIds = new Vector<Integer>();
		boolean unsubscribesSelected = false;
		boolean forwardsSelected = false;

		while (st.hasMoreTokens()) {
			final String itemIdStr = st.nextToken();

			final int typeSepIndex = itemIdStr.indexOf(TRACKING_EVENT_TYPE_CODE_SEPARATOR);
			if (typeSepIndex < 1) {
				throw new IllegalArgumentException("Invalid item id: " + itemIdStr);
			}

			final TrackingEventListItemType itemType = TrackingEventListItemType.byTypeCode(itemIdStr.substring(0, typeSepIndex));
			try {
				switch (itemType) {
					case OPEN_UP:
						addSocialMediaRefParsedFromId(openUpRefs, itemIdStr.substring(typeSepIndex + 1));
						break;
					case CLICK:
						// A payload that is not an integer becomes an IllegalArgumentException
						// naming the whole token.
						clickMediaRefs.add(Integer.parseInt(itemIdStr.substring(typeSepIndex + 1)));
						break;
					case FRIEND_FORWARDS:
						// Forward and unsubscribe items carry no refs, so only their flag is
						// recorded and the text after the separator is never read.
						forwardsSelected = true;
						break;
					case SOCIAL_SHARE:
						socialMediaRefs.add(Integer.parseInt(itemIdStr.substring(typeSepIndex + 1)));
						break;
					case SUBSCRIBES:
						addSocialMediaRefParsedFromId(subscribeRefs, itemIdStr.substring(typeSepIndex + 1));
						break;
					case UNSUBSCRIBES:
						unsubscribesSelected = true;
						break;
					case ACTION:
						actionIds.add(Integer.parseInt(itemIdStr.substring(typeSepIndex + 1)));
						break;
					default:
						break;
				}
			}
			catch(NumberFormatException nfe) {
				throw new IllegalArgumentException("Invalid item id: " + itemIdStr);
			}
		}

		// When a category has no items, its flag is cleared and its array is also set to null. To
		// isRefSelected that null means "all refs", so callers need the flag to tell the two
		// apart.
		setmUseOpenUpEvents((!openUpRefs.isEmpty()));
		if(!openUpRefs.isEmpty()) {
			final ZSocialMediaRefs[] refs = new ZSocialMediaRefs[openUpRefs.size()];
			for(int i = 0; i < openUpRefs.size(); i++) {
				refs[i] = openUpRefs.elementAt(i);
			}
			setmOpenUpMediaRefs(refs);
		}
		else {
			setmOpenUpMediaRefs(null);
		}

		setmUseClickEvents(!clickMediaRefs.isEmpty());
		if(!clickMediaRefs.isEmpty()) {
			final int[] refs = new int[clickMediaRefs.size()];
			for(int i = 0; i < clickMediaRefs.size(); i++) {
				refs[i] = clickMediaRefs.elementAt(i);
			}
			setmURLRefs(refs);
		}
		else {
			setmURLRefs(null);
		}

		setmUseForwardToFriendEvents(forwardsSelected);

		setmUseShareIconClickEvents((!socialMediaRefs.isEmpty()));
		if(!socialMediaRefs.isEmpty()) {
			final int[] refs = new int[socialMediaRefs.size()];
			for(int i = 0; i < socialMediaRefs.size(); i++) {
				refs[i] = socialMediaRefs.elementAt(i);
			}
			setmShareIconClickMediaRefs(refs);
		}
		else {
			setmShareIconClickMediaRefs(null);
		}

		setmUseSubscribeEvents((!subscribeRefs.isEmpty()));
		if(!subscribeRefs.isEmpty()) {
			final ZSocialMediaRefs[] refs = new ZSocialMediaRefs[subscribeRefs.size()];
			for(int i = 0; i < subscribeRefs.size(); i++) {
				refs[i] = subscribeRefs.elementAt(i);
			}
			setmSubscribeMediaRefs(refs);
		}
		else {
			setmSubscribeMediaRefs(null);
		}

		setmUseUnsubscribeEvents(unsubscribesSelected);

		setmUseActionEvents(!actionIds.isEmpty());
		if(!actionIds.isEmpty()) {
			final int[] ids = new int[actionIds.size()];
			for(int i = 0; i < actionIds.size(); i++) {
				ids[i] = actionIds.elementAt(i);
			}
			setmActionIDs(ids);
		}
		else {
			setmActionIDs(null);
		}
	} //setmSelectedEventDataItems_Page

	/**
	 * Expects "[media:app]". Either side may fail to parse and is then stored as null, e.g.
	 * "[3:x]" gives media ref 3 and no app ref. An empty media side, as in "[:4]", is rejected by
	 * the separator check.
	 */
	private void addSocialMediaRefParsedFromId(final Vector<ZSocialMediaRefs> aRefVector, final String aInnerItemIdStr) {
		if(aInnerItemIdStr.startsWith("[") && aInnerItemIdStr.endsWith("]")) { //$NON-NLS-1$ //$NON-NLS-2$
			final String itemIdPart = aInnerItemIdStr.substring(1, aInnerItemIdStr.length() - 1);
			final int typeSepIndex = itemIdPart.indexOf(TRACKING_EVENT_TYPE_CODE_SEPARATOR);
			if(typeSepIndex < 1) {
				throw new IllegalArgumentException("Invalid inner item id: " + itemIdPart); //$NON-NLS-1$
			}

			boolean isMediaIdPresent = true, isMediaAppIdPresent = true;
			int mediaRef = 0, mediaAppRef = 0;
			try {
				mediaRef = Integer.parseInt(itemIdPart.substring(0, typeSepIndex));
			}
			catch(NumberFormatException nfe) {
				isMediaIdPresent = false;
			}
			try {
				mediaAppRef = Integer.parseInt(itemIdPart.substring(typeSepIndex + 1));
			}
			catch(NumberFormatException nfe) {
				isMediaAppIdPresent = false;
			}

			// The ternaries box to Integer, so an absent part reaches ZSocialMediaRefs as null
			// rather than 0.
			aRefVector.add(
					new ZSocialMediaRefs(
							isMediaIdPresent ? mediaRef : null,
							isMediaAppIdPresent ? mediaAppRef : null
					));
		}
		else {
			throw new IllegalArgumentException("Invalid inner id: " + aInnerItemIdStr); //$NON-NLS-1$
		}
	}

	public String getmColor_Page() {
		return GUIUtil.getHTMLColor(mColor);
	}

	/**
	 * Drops the first character and reads the rest as hex, e.g. "#ff0000" gives 0xFF0000, which is
	 * red; on a parse error the previous color stays.
	 */
	public void setmColor_Page(final String aValue) {
		try {
			mColor = new Color(Integer.parseInt(aValue.substring(1), 16));
		}
		catch(NumberFormatException e) {
		}
	}

	/**
	 * Inverse of getVariantsAsMap: {5:null, 7:[2,3]} gives "5,7:2,7:3", with jobs in HashMap
	 * iteration order.
	 */
	public String getmSelectedVariants_Page() {
		if(mSelectedVariants == null) {
			return ""; //$NON-NLS-1$
		}

		final StringBuilder sb = new StringBuilder();
		for(Map.Entry<Integer, int[]> entry: mSelectedVariants.entrySet()) {
			final int[] subids = entry.getValue();
			if(subids == null) {
				if(!sb.isEmpty()) {
					sb.append(',');
				}
				sb.append(entry.getKey());
				continue;
			}

			for(int subid: subids) {
				if(!sb.isEmpty()) {
					sb.append(',');
				}
				sb.append(entry.getKey())
					.append(JOB_VARIANT_SEPARATOR)
					.append(subid);
			}
		}
		return sb.toString();
	}

	public void setmSelectedVariants_Page(String aValue) {
		mSelectedVariants = getVariantsAsMap(aValue);
	}

	/**
	 * Parses tokens like "5" (whole job) or "7:2" (one variant) into a map from job ref to variant
	 * array. Input with no tokens yields null, meaning no selection, and non-numeric parts throw
	 * NumberFormatException.
	 */
	public static HashMap<Integer, int[]> getVariantsAsMap(final String aValue) {
		final StringTokenizer stmt = new StringTokenizer(aValue, ",");
		if(stmt.countTokens() == 0) {
			return null;
		}

		HashMap<Integer, int[]> variants = new HashMap<>();

		// Variants are gathered per job first and turned into arrays only after all tokens are
		// read, so "7:2,7:3" ends up in one array [2,3].
		final HashMap<Integer, Vector<Integer>> variantsWithPossibleSubid = new HashMap<>();

		int jobRef;
		int variantRef;
		String token;
		int devider_index;

		while(stmt.hasMoreTokens()) {
			token = stmt.nextToken();
			devider_index = token.indexOf(JOB_VARIANT_SEPARATOR);
			if(devider_index == -1) {
				jobRef = Integer.parseInt(token);
				variants.put(jobRef, null);
				continue;
			}

			jobRef = Integer.parseInt(token.substring(0, devider_index));
			variantRef = Integer.parseInt(token.substring(devider_index + 1));
			variantsWithPossibleSubid
					.computeIfAbsent(jobRef, v -> new Vector<>())
					.add(variantRef);
		}

		// Runs after the whole-job entries, so a job given both bare and with variants, as in
		// "7,7:2", ends up limited to [2].
		for(Map.Entry<Integer, Vector<Integer>> entry: variantsWithPossibleSubid.entrySet()) {
			int[] ref = entry.getValue().stream().mapToInt(x -> x).toArray();
			variants.put(entry.getKey(), ref);
		}

		return variants;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String aName) {
		mName = aName;
	}

	public Color getmColor() {
		return mColor;
	}

	public void setmColor(Color aColor) {
		mColor = aColor;
	}

	/**
	 * Null when nothing is selected; otherwise the map keys in iteration order.
	 */
	public int[] getSelectedJobRefs() {
		return (mSelectedVariants == null) ? null :
				mSelectedVariants.keySet().stream().mapToInt(i->i).toArray();
	}

	public HashMap<Integer, int[]> getmSelectedVariants() {
		return mSelectedVariants;
	}

	public void setmSelectedVariants(final HashMap<Integer, int[]> aValue) {
		mSelectedVariants = aValue;
	}

	public boolean ismUseOpenUpEvents() {
		return mUseOpenUpEvents;
	}

	public void setmUseOpenUpEvents(boolean mUseOpenUpEvents) {
		this.mUseOpenUpEvents = mUseOpenUpEvents;
	}

	public ZSocialMediaRefs[] getmOpenUpMediaRefs() {
		return mOpenUpMediaRefs;
	}

	public void setmOpenUpMediaRefs(ZSocialMediaRefs[] openUpMediaRefs) {
		this.mOpenUpMediaRefs = openUpMediaRefs;
	}

	public boolean ismIncludeAllForwardLevels() {
		return mIncludeAllForwardLevels;
	}

	public EventDeviceType getmDevicesToInclude() {
		return mDevicesToInclude;
	}

	public void setmDevicesToInclude(EventDeviceType aValue) {
		mDevicesToInclude = aValue;
	}

	public void setDevicesToInclude_Page(final String aValue) {
		mDevicesToInclude = Util.safeValueOf(EventDeviceType.class, aValue, EventDeviceType.IGNORE);
	}

	public String getDevicesToInclude_Page() {
		// A null device choice is reported to the page as IGNORE.
		return mDevicesToInclude == null?EventDeviceType.IGNORE.toString():mDevicesToInclude.toString();
	}

	public void setmIncludeAllForwardLevels(boolean includeAllForwardLevels) {
		this.mIncludeAllForwardLevels = includeAllForwardLevels;
	}

	public boolean ismUseClickEvents() {
		return mUseClickEvents;
	}

	public void setmUseClickEvents(boolean mUseClickEvents) {
		this.mUseClickEvents = mUseClickEvents;
	}

	public boolean ismUseActionEvents() {
		return mUseActionEvents;
	}

	public void setmUseActionEvents(boolean mUseActionEvents) {
		this.mUseActionEvents = mUseActionEvents;
	}

	public int[] getmURLRefs() {
		return mURLRefs;
	}

	public void setmURLRefs(int[] URLRefs) {
		this.mURLRefs = URLRefs;
	}

	public int[] getmActionIDs() {
		return mActionIDs;
	}

	public void setmActionIDs(int[] actionIDs) {
		this.mActionIDs = actionIDs;
	}

	public TrackedLinkLocationType getmLinkLocation() {
		return mLinkLocation;
	}

	public void setmLinkLocation(TrackedLinkLocationType linkLocation) {
		this.mLinkLocation = linkLocation;
	}

	public String getmLinkLocation_Page() {
		return mLinkLocation == null ? null : mLinkLocation.toString();
	}

	/**
	 * Null or empty input clears the location; anything else is looked up through getTypeByName.
	 */
	public void setmLinkLocation_Page(String aValue) {
		if(aValue == null || aValue.isEmpty()) {
			mLinkLocation = null;
			return;
		}

		mLinkLocation = TrackedLinkLocationType.getTypeByName(aValue);
	}

	public boolean ismUseForwardToFriendEvents() {
		return mUseForwardToFriendEvents;
	}

	public void setmUseForwardToFriendEvents(boolean mUseForwardToFriendEvents) {
		this.mUseForwardToFriendEvents = mUseForwardToFriendEvents;
	}

	public boolean ismUseShareIconClickEvents() {
		return mUseShareIconClickEvents;
	}

	public void setmUseShareIconClickEvents(boolean mUseShareIconClickEvents) {
		this.mUseShareIconClickEvents = mUseShareIconClickEvents;
	}

	public int[] getmShareIconClickMediaRefs() {
		return mShareIconClickMediaRefs;
	}

	public void setmShareIconClickMediaRefs(int[] shareIconClickMediaRefs) {
		this.mShareIconClickMediaRefs = shareIconClickMediaRefs;
	}

	public boolean ismUseSubscribeEvents() {
		return mUseSubscribeEvents;
	}

	public void setmUseSubscribeEvents(boolean mUseSubscribeEvents) {
		this.mUseSubscribeEvents = mUseSubscribeEvents;
	}

	public ZSocialMediaRefs[] getmSubscribeMediaRefs() {
		return mSubscribeMediaRefs;
	}

	public void setmSubscribeMediaRefs(ZSocialMediaRefs[] subscribeMediaRefs) {
		this.mSubscribeMediaRefs = subscribeMediaRefs;
	}

	public boolean ismUseUnsubscribeEvents() {
		return mUseUnsubscribeEvents;
	}

	public void setmUseUnsubscribeEvents(boolean mUseUnsubscribeEvents) {
		this.mUseUnsubscribeEvents = mUseUnsubscribeEvents;
	}

	/**
	 * Codes used in event item ids. Each category has a header code and an item code, and the two
	 * page setters above handle only the header kind or only the item kind respectively.
	 */
	public enum TrackingEventListItemType {
		OPEN_UPS_HEADER("opensHeader"),
		OPEN_UP("open"),
		FRIEND_FORWARDS_HEADER("friendForwardsHeader"),
		FRIEND_FORWARDS("friendForwards"),
		CLICKS_HEADER("clicksHeader"),
		CLICK("click"),
		ACTIONS_HEADER("actionsHeader"),
		ACTION("action"),
		SOCIAL_SHARES_HEADER("sharesHeader"),
		SOCIAL_SHARE("share"),
		SUBSCRIBES_HEADER("subscribesHeader"),
		SUBSCRIBES("subscribe"),
		UNSUBSCRIBES_HEADER("unsubscribesHeader"),
		UNSUBSCRIBES("unsubscribe");

		public final String mTypeCode;

		TrackingEventListItemType(final String aTypeCode) {
			mTypeCode = aTypeCode;
		}

		@Override
		public String toString() {
			return mTypeCode;
		}

		/**
		 * Linear search over all constants; an unknown code gives null.
		 */
		public static TrackingEventListItemType byTypeCode(final String aCode) {
			for(TrackingEventListItemType i: TrackingEventListItemType.values()) {
				if(i.mTypeCode.equals(aCode)) {
					return i;
				}
			}

			return null;
		}
	}
}
