/*
 * Backs a dialog that edits the filter of one job-list column. prepareForColumn reads the column's
 * current condition from the list's filter settings and turns it into a choice enum, operand
 * strings and labelled select options for the view. The form then writes the user's choices back
 * through the `_String` setters and the operand setters. validateAndApply checks those values,
 * builds a new condition or null, stores it in the settings and saves the settings. mColumn
 * decides which fields matter, so prepareForColumn must run before any setter, getter or
 * validateAndApply call. The date getters fall back to the earliest and latest delivery dates read
 * from the database.
 */
package com.mitevik.lui.actions2;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.CacheScopeFilterForm;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.JobIteratorBase;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.StringOrNumberColumnFilterType;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase.Type;
import com.mitevik.lui.model.v06.ComparisonOperator;
import com.mitevik.lui.model.v06.JobAutoRepeatChainColumnValueComparisonCondition;
import com.mitevik.lui.model.v06.JobDeliveryDayOrTimeColumnValueComparisonCondition;
import com.mitevik.lui.model.v06.JobIsAbSplitVariantOrNotColumnValueComparisonCondition;
import com.mitevik.lui.model.v06.JobListColumn;
import com.mitevik.lui.model.v06.JobListColumnValueComparisonCondition;
import com.mitevik.lui.model.v06.JobListFilterSettings;
import com.mitevik.lui.model.v06.JobOwnerColumnComparisonCondition;
import com.mitevik.lui.model.v06.JobStateColumnValueComparisonCondition;
import com.mitevik.lui.model.v06.SQLColumnValueComparisonCondition;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class JobListFilterViewData extends Struts2ViewData {

	/**
	 * Key string built from the simple class name, giving "JobListFilterViewData.sessionKey";
	 * nothing in this class reads it.
	 */
	public static final String SESSION_KEY = JobListFilterViewData.class.getSimpleName() + ".sessionKey";

	/**
	 * Session from which the locale, time zone, number and date formats and the cache scope form
	 * are read; it is also handed to the settings when they are saved.
	 */
	private final HttpSession mSession;

	/**
	 * Set by prepareForColumn; the one-argument getOperandForDisplay uses it to show LONG operands
	 * in the session's number style.
	 */
	private NumberFormat mNumberFormat;
	/**
	 * User's preferred time zone, set by prepareForColumn; the date calendars are built in it and
	 * getOperandForDisplay parses in it.
	 */
	private TimeZone mTimeZone;

	/**
	 * Column the dialog was prepared for; every branch in prepareForColumn and validateAndApply is
	 * chosen by comparing against it.
	 */
	private JobListColumn mColumn;
	/**
	 * Working condition: after prepareForColumn it holds a clone of the stored filter or the
	 * column's default empty filter. validateAndApply replaces it with the new condition, or with
	 * null to remove the column's filter.
	 */
	private SQLColumnValueComparisonCondition mFilter;

	/**
	 * Choice for the STATE column: SHOW_ALL makes validateAndApply clear the filter, and
	 * ONLY_SELECTED keeps the state condition, which must then have at least one state selected.
	 */
	public static enum JobStateFilterType {
		SHOW_ALL,
		ONLY_SELECTED
	}

	/**
	 * Options for the state select, built only when the STATE column is prepared; the value of
	 * each option is the enum name, so the `_String` setter can map it back.
	 */
	private Vector<HTMLSelectOption> mAvailableJobStateFilteringOptions;
	/**
	 * Set to ONLY_SELECTED whenever a stored state filter exists, whatever states it holds.
	 */
	private JobStateFilterType mJobStateFilterType;

	/**
	 * Choice for the FOLDER column: ONLY_THIS_FOLDER turns into a null filter and
	 * ALSO_FROM_SUBFOLDERS into the column's default empty filter. Whether any folder filter is
	 * present is therefore what marks the recursive listing.
	 */
	public static enum JobListRecursiveFilterType {
		ONLY_THIS_FOLDER,
		ALSO_FROM_SUBFOLDERS
	}

	/**
	 * Folder options, built only when the FOLDER column is prepared.
	 */
	private Vector<HTMLSelectOption> mAvailableJobListRecursiveFilteringOptions;
	private JobListRecursiveFilterType mJobListRecursiveFilterType;

	/**
	 * Choice for the AB_OR_NOT column; the two restricting values become a condition built with
	 * true for AB variants only and false for standard jobs only.
	 */
	public static enum JobListABSplitVariantFilterType {
		SHOW_ALL,
		AB_VARIANTS_ONLY,
		STANDARD_JOBS_ONLY
	}

	/**
	 * AB split options, built only when the AB_OR_NOT column is prepared.
	 */
	private Vector<HTMLSelectOption> mAvailableABSplitVariantsFilteringOptions;
	private JobListABSplitVariantFilterType mJobListABSplitVariantFilterType;

	/**
	 * Choice for the AUTO_REPEAT column; each value other than SHOW_ALL maps one to one onto a
	 * FilterType of the auto-repeat condition.
	 */
	public static enum JobListAutoRepeatFilterType {
		SHOW_ALL,
		ALL_AUTO_REPEAT_CHAINS,
		SELECTED_AUTO_REPEAT_CHAINS,
		STANDARD_JOBS_ONLY,
		EXTENDED_DELIVERY_ONLY
	}

	/**
	 * Auto-repeat choice options, in the order show all, standard, extended delivery, all chains,
	 * selected chains.
	 */
	private Vector<HTMLSelectOption> mAvailableAutoRepeatFilteringOptions;
	/**
	 * Chains taken from the job list in prepareForColumn. They feed the chain select options, and
	 * validateAndApply looks the submitted IDs up in them.
	 */
	private Vector<JobList.ZAutoRepeatChainInfo> mAutoRepeatChains;
	/**
	 * One option per chain in mAutoRepeatChains, with the chain ID as the value.
	 */
	private Vector<HTMLSelectOption> mAvailableAutoRepeatChainSelectionOptions;
	private JobListAutoRepeatFilterType mJobListAutoRepeatFilterType;
	/**
	 * Chain IDs either copied from a stored SELECTED_AUTO_REPEAT filter or bound from the form.
	 * Null counts as no selection.
	 */
	private String[] mSelectedAutoRepeatChainIds;

	/**
	 * Choice for STRING and LONG columns; its flags decide which of the three operand strings
	 * validateAndApply requires.
	 */
	private StringOrNumberColumnFilterType mStringOrNumberColumnFilterType;
	/**
	 * Operand strings shared by the STRING/LONG path and the DELIVERY_DATE path. prepareForColumn
	 * fills them from the stored filter, and the form overwrites them before validateAndApply.
	 */
	private String mComparisonOperand;
	private String mLowerBoundaryOperand;
	private String mUpperBoundaryOperand;

	/**
	 * Either choice type can demand the operand. prepareForColumn clears both and sets at most
	 * one, so after preparing only the type of the current column contributes.
	 */
	public boolean isComparisonOperandRequired() {
		return (mStringOrNumberColumnFilterType != null && mStringOrNumberColumnFilterType.mRequiresComparisonOperand) || (mJobListDeliveryDateFilterType != null && mJobListDeliveryDateFilterType.mRequiresComparisonOperand);
	}

	/**
	 * True for a type needing only the lower boundary. For example FROM, whose flags are false,
	 * true, false, gives true, while RANGE gives false because it also needs the upper boundary.
	 */
	public boolean isLowerBoundaryOperandOnlyRequired() {
		return (mStringOrNumberColumnFilterType != null && mStringOrNumberColumnFilterType.mRequiresLowerBoundaryOperand && !mStringOrNumberColumnFilterType.mRequiresUpperBoundaryOperand) || (mJobListDeliveryDateFilterType != null && mJobListDeliveryDateFilterType.mRequiresLowerBoundaryOperand && !mJobListDeliveryDateFilterType.mRequiresUpperBoundaryOperand);
	}

	/**
	 * Mirror of the lower-only check. For delivery dates only TO, whose flags are false, false,
	 * true, satisfies it.
	 */
	public boolean isUpperBoundaryOperandOnlyRequired() {
		return (mStringOrNumberColumnFilterType != null && !mStringOrNumberColumnFilterType.mRequiresLowerBoundaryOperand && mStringOrNumberColumnFilterType.mRequiresUpperBoundaryOperand) || (mJobListDeliveryDateFilterType != null && !mJobListDeliveryDateFilterType.mRequiresLowerBoundaryOperand && mJobListDeliveryDateFilterType.mRequiresUpperBoundaryOperand);
	}

	/**
	 * True when both boundaries are needed, which for delivery dates is only RANGE.
	 */
	public boolean isBothBoundaryOperandsRequired() {
		return (mStringOrNumberColumnFilterType != null && mStringOrNumberColumnFilterType.mRequiresLowerBoundaryOperand && mStringOrNumberColumnFilterType.mRequiresUpperBoundaryOperand) || (mJobListDeliveryDateFilterType != null && mJobListDeliveryDateFilterType.mRequiresLowerBoundaryOperand && mJobListDeliveryDateFilterType.mRequiresUpperBoundaryOperand);
	}

	/**
	 * Options for STRING/LONG columns; the set and order depend on the column's filter type.
	 */
	private Vector<HTMLSelectOption> mAvailableStringOrNumberFilteringOptions;

	/**
	 * Choice for the DELIVERY_DATE column. The three flags say which operands the form must
	 * supply: SHOW_ALL and UNKNOWN_FUTURE_DELIVERY_DATE need none, EQUAL and NOT_EQUAL need the
	 * comparison operand, FROM needs the lower bound, TO the upper, and RANGE both.
	 */
	public static enum JobListDeliveryDateFilterType {
		SHOW_ALL(false, false, false),
		UNKNOWN_FUTURE_DELIVERY_DATE(false, false, false),
		EQUAL(true, false, false),
		NOT_EQUAL(true, false, false),
		FROM(false, true, false),
		TO(false, false, true),
		RANGE(false, true, true);

		/**
		 * Read directly by the is...Required methods above and by prepareForColumn and
		 * validateAndApply to decide which operands to parse or check.
		 */
		private final boolean mRequiresComparisonOperand;
		private final boolean mRequiresLowerBoundaryOperand;
		private final boolean mRequiresUpperBoundaryOperand;

		private JobListDeliveryDateFilterType(final boolean requiresComparisonOperand, final boolean requiresLowerBoundaryOperand, final boolean requiresUpperBoundaryOperand) {
			mRequiresComparisonOperand = requiresComparisonOperand;
			mRequiresLowerBoundaryOperand = requiresLowerBoundaryOperand;
			mRequiresUpperBoundaryOperand = requiresUpperBoundaryOperand;
		}
	}

	/**
	 * Owner choice options; the label of the first one depends on whether an admin is scoped to a
	 * group.
	 */
	private Vector<HTMLSelectOption> mAvailableJobOwnerFilteringOptions;
	/**
	 * Choice for the OWNER column: SHOW_ALL clears the filter, and SELECTED_OWNERS keeps the
	 * prepared owner condition.
	 */
	public static enum JobListOwnerFilterType {
		SHOW_ALL,
		SELECTED_OWNERS
	}

	private JobListOwnerFilterType mJobListOwnerFilterType;
	/**
	 * Users the owner filter can pick from; each value is an account sequence number, with an
	 * empty value standing for "no owner" for admins who are not scoped to a group.
	 */
	private Vector<HTMLSelectOption> mAvailableJobOwnerSelections;

	/**
	 * Delivery-date choice, also consulted by the is...Required methods.
	 */
	private JobListDeliveryDateFilterType mJobListDeliveryDateFilterType;
	private Vector<HTMLSelectOption> mAvailableJobDeliveryDateFilteringOptions;

	private GregorianCalendar mComparisonCalendar; // only valid and used if operand is required
	private GregorianCalendar mLowerBoundaryCalendar; // only valid and used if operand is required
	private GregorianCalendar mUpperBoundaryCalendar; // only valid and used if operand is required
	/**
	 * Both stay null when the min/max query returns no row. The period getters fall back to them
	 * whenever the matching operand calendar is null.
	 */
	private GregorianCalendar mEarliest;                    // earliest job in list, according to delivery date
	private GregorianCalendar mLatest;                      // latest job in list, according to delivery date

	/**
	 * Cleared by prepareForColumn and set to true only at the end of a validateAndApply call that
	 * found no errors.
	 */
	private boolean mSettingsAppliedSuccessfully;

	/**
	 * Date and time patterns read from the session in prepareForColumn. They are passed on to the
	 * delivery-date condition and used by getOperandForDisplay to parse operands.
	 */
	protected String mDayInputFormat;
	protected String mTimeInputFormat;

	/**
	 * The bundle goes to the superclass, which supplies the mBundle used for every label and title
	 * lookup in this class.
	 */
	public JobListFilterViewData(HttpSession session, ResourceBundle bundle) {
		super(bundle);

		mSession = session;
	}

	/**
	 * Must be called before the view or validateAndApply uses this object. It queries the delivery
	 * date range, reads the session formats, resets all per-column choices, clones the column's
	 * stored filter and fills the choice, operands and option lists for that column. It throws
	 * InternalServerException when the database query, the account lookup or parsing a stored
	 * delivery-date operand fails.
	 */
	public void prepareForColumn(JobListColumn column, JobList jobList, User user) throws InternalServerException {
		Locale locale = LoginAction.getLocale(mSession);

		mTimeZone = TimeZoneUtil.getPreferredTimeZone(mSession);

		// get earliest/latest delivery date
		mEarliest = null;
		mLatest = null;
		// Connection and statement are closed by try-with-resources. The statement asks for the
		// minimum and maximum summaries.send_date within the list's scope filter.
		try (Connection connection = LUIMain.getMainDBConnection()) {
			try (PreparedStatement statement = JobIteratorBase.getJobSelectStatement("min(summaries.send_date), max(summaries.send_date)", null, jobList.getScopeFilter(), null, null, 1L, -1L, connection, true, false, null, false)) {
				ResultSet results = statement.executeQuery();
				if (results.next()) {
					mEarliest = new GregorianCalendar(mTimeZone, locale);
					mLatest = new GregorianCalendar(mTimeZone, locale);
					// getLong returns 0 for an SQL NULL, so a row of NULL aggregates would put
					// both calendars at epoch millisecond 0.
					mEarliest.setTimeInMillis(results.getLong(1));
					mLatest.setTimeInMillis(results.getLong(2));
				}
			}
		} catch (SQLException e) {
			throw new InternalServerException("Unable to determine earliest/latest job delivery", e);
		}

		mNumberFormat = LUIMain.getNumberFormatter(mSession);

		mDayInputFormat = LUIMain.getDateInputFormat(mSession, false);
		mTimeInputFormat = LUIMain.getTimeInputFormat(mSession, false);

		// Non-lenient parsing rejects out-of-range fields such as a month of 13 instead of rolling
		// them into the next year. The second formatter joins the day and time patterns with one
		// space.
		SimpleDateFormat dayInputFormatter = new SimpleDateFormat(mDayInputFormat);
		SimpleDateFormat dayInputFormatterAndSendTimeMinutes = new SimpleDateFormat(mDayInputFormat + " " + mTimeInputFormat);
		dayInputFormatter.setLenient(false);
		dayInputFormatterAndSendTimeMinutes.setLenient(false);

		// Clears the state left by an earlier column so that a reused instance does not carry old
		// choices or operands into the new column.
		mJobStateFilterType = null;
		mJobListABSplitVariantFilterType = null;
		mJobListAutoRepeatFilterType = null;
		mStringOrNumberColumnFilterType = null;
		mJobListOwnerFilterType = null;
		mJobListDeliveryDateFilterType = null;
		mSettingsAppliedSuccessfully = false;
		mComparisonOperand = null;
		mLowerBoundaryOperand = null;
		mUpperBoundaryOperand = null;
		mComparisonCalendar = null;
		mLowerBoundaryCalendar = null;
		mUpperBoundaryCalendar = null;

		mColumn = column;
		// Null here means the column has no filter yet; the branches below treat that case as
		// their "show all" or default choice.
		SQLColumnValueComparisonCondition filter = jobList.getFilterSettings().getFilterForColumn(mColumn);
		boolean emptyFilter = filter == null;
		// Works on a clone of the stored condition, so edits made by the dialog reach the settings
		// only through validateAndApply.
		mFilter = emptyFilter ? mColumn.getDefaultEmptyFilter() : filter.clone();

		// Any stored state filter is shown as ONLY_SELECTED; the selected states themselves stay
		// in mFilter and reach the view through getJobStateCheckboxes.
		if (mColumn == JobListColumn.STATE) {
			if (emptyFilter)
				mJobStateFilterType = JobStateFilterType.SHOW_ALL;
			else
				mJobStateFilterType = JobStateFilterType.ONLY_SELECTED;

			mAvailableJobStateFilteringOptions = new Vector<HTMLSelectOption>();
			// Label keys end with the column's string form, so each column can have its own
			// wording for the same choice.
			mAvailableJobStateFilteringOptions.add(new HTMLSelectOption(JobStateFilterType.SHOW_ALL.toString(), mBundle.getString("explorer/jobList.msg.any." + getColumn())));
			mAvailableJobStateFilteringOptions.add(new HTMLSelectOption(JobStateFilterType.ONLY_SELECTED.toString(), mBundle.getString("explorer/jobList.msg.filterSelectedStates")));
		} else if (mColumn == JobListColumn.FOLDER) {
			if (emptyFilter)
				mJobListRecursiveFilterType = JobListRecursiveFilterType.ONLY_THIS_FOLDER;
			else
				mJobListRecursiveFilterType = JobListRecursiveFilterType.ALSO_FROM_SUBFOLDERS;

			mAvailableJobListRecursiveFilteringOptions = new Vector<HTMLSelectOption>();
			mAvailableJobListRecursiveFilteringOptions.add(new HTMLSelectOption(JobListRecursiveFilterType.ONLY_THIS_FOLDER.toString(), mBundle.getString("explorer/jobList.msg.jobListNormal")));
			mAvailableJobListRecursiveFilteringOptions.add(new HTMLSelectOption(JobListRecursiveFilterType.ALSO_FROM_SUBFOLDERS.toString(), mBundle.getString("explorer/jobList.msg.jobListRecursive")));
		} else if (mColumn == JobListColumn.AB_OR_NOT) {
			// The cast relies on the stored filter for AB_OR_NOT being the AB split condition; its
			// flag picks between variants only and standard jobs only.
			if (emptyFilter)
				mJobListABSplitVariantFilterType = JobListABSplitVariantFilterType.SHOW_ALL;
			else if (((JobIsAbSplitVariantOrNotColumnValueComparisonCondition)mFilter).isShowAbSplitVariants())
				mJobListABSplitVariantFilterType = JobListABSplitVariantFilterType.AB_VARIANTS_ONLY;
			else
				mJobListABSplitVariantFilterType = JobListABSplitVariantFilterType.STANDARD_JOBS_ONLY;

			mAvailableABSplitVariantsFilteringOptions = new Vector<HTMLSelectOption>();
			mAvailableABSplitVariantsFilteringOptions.add(new HTMLSelectOption(JobListABSplitVariantFilterType.SHOW_ALL.toString(), mBundle.getString("explorer/jobList.msg.abSplitAndStandard")));
			mAvailableABSplitVariantsFilteringOptions.add(new HTMLSelectOption(JobListABSplitVariantFilterType.AB_VARIANTS_ONLY.toString(), mBundle.getString("explorer/jobList.msg.abSplitVariantsOnly")));
			mAvailableABSplitVariantsFilteringOptions.add(new HTMLSelectOption(JobListABSplitVariantFilterType.STANDARD_JOBS_ONLY.toString(), mBundle.getString("explorer/jobList.msg.standardJobsOnly")));
		} else if (mColumn == JobListColumn.AUTO_REPEAT) {
			// Chains are loaded on every prepare, and earlier selections are dropped before the
			// stored filter is read.
			mAutoRepeatChains = jobList.getAutoRepeatChains();
			mSelectedAutoRepeatChainIds = null;

			if (emptyFilter)
				mJobListAutoRepeatFilterType = JobListAutoRepeatFilterType.SHOW_ALL;
			else {
				// Maps the stored FilterType onto the dialog's choice; only SELECTED_AUTO_REPEAT
				// also restores the chosen chain IDs.
				JobAutoRepeatChainColumnValueComparisonCondition arFilter = (JobAutoRepeatChainColumnValueComparisonCondition)mFilter;
				JobAutoRepeatChainColumnValueComparisonCondition.FilterType filterType = arFilter.getFilterType();
				switch (filterType) {
					case ALL_AUTO_REPEAT:
						mJobListAutoRepeatFilterType = JobListAutoRepeatFilterType.ALL_AUTO_REPEAT_CHAINS;
						break;

					case SELECTED_AUTO_REPEAT:
						mJobListAutoRepeatFilterType = JobListAutoRepeatFilterType.SELECTED_AUTO_REPEAT_CHAINS;
						Vector<JobAutoRepeatChainColumnValueComparisonCondition.ZSelectedChainInfo> selectedChains = arFilter.getSelectedChains();

						// Copies the chain IDs into an array in stored order so the form can bind
						// them; two stored chains give an array of length 2.
						mSelectedAutoRepeatChainIds = new String[selectedChains.size()];

						for (int i = 0; i < mSelectedAutoRepeatChainIds.length; i++) {
							mSelectedAutoRepeatChainIds[i] = selectedChains.elementAt(i).mChainId;
						}
						break;

					case ONLY_EXTENDED_DELIVERY:
						mJobListAutoRepeatFilterType = JobListAutoRepeatFilterType.EXTENDED_DELIVERY_ONLY;
						break;

					// ONLY_STANDARD and any FilterType not listed above both show as
					// STANDARD_JOBS_ONLY.
					case ONLY_STANDARD:
					default:
						mJobListAutoRepeatFilterType = JobListAutoRepeatFilterType.STANDARD_JOBS_ONLY;
						break;
				}
			}

			mAvailableAutoRepeatFilteringOptions = new Vector<HTMLSelectOption>();
			mAvailableAutoRepeatFilteringOptions.add(new HTMLSelectOption(JobListAutoRepeatFilterType.SHOW_ALL.toString(), mBundle.getString("explorer/jobList.msg.autoRepeatAndStandard")));
			mAvailableAutoRepeatFilteringOptions.add(new HTMLSelectOption(JobListAutoRepeatFilterType.STANDARD_JOBS_ONLY.toString(), mBundle.getString("explorer/jobList.msg.standardJobsOnly")));
			mAvailableAutoRepeatFilteringOptions.add(new HTMLSelectOption(JobListAutoRepeatFilterType.EXTENDED_DELIVERY_ONLY.toString(), mBundle.getString("explorer/jobList.msg.extendedDelieryOnly")));
			mAvailableAutoRepeatFilteringOptions.add(new HTMLSelectOption(JobListAutoRepeatFilterType.ALL_AUTO_REPEAT_CHAINS.toString(), mBundle.getString("explorer/jobList.msg.allAutoRepeatChains")));
			mAvailableAutoRepeatFilteringOptions.add(new HTMLSelectOption(JobListAutoRepeatFilterType.SELECTED_AUTO_REPEAT_CHAINS.toString(), mBundle.getString("explorer/jobList.msg.selectedAutoRepeatChains")));

			mAvailableAutoRepeatChainSelectionOptions = new Vector<>();

			// The label is built from the bundle pattern with the chain's display ID, root job
			// title and root job ID; the value is the chain ID that validateAndApply matches.
			for (JobList.ZAutoRepeatChainInfo chainInfo : mAutoRepeatChains) {
				mAvailableAutoRepeatChainSelectionOptions.add(new HTMLSelectOption(chainInfo.mChainID, Util.format(mBundle, "explorer/jobList.msg.autoRepeatChainStartingWithJob", chainInfo.mChainDisplayID, chainInfo.mRootJobTitle, chainInfo.mRootJobID)));
			}
		} else if (mColumn == JobListColumn.OWNER) {
			// The cache scope form supplies the admin's coarse owner key, which may limit the list
			// of owners to one group.
			CacheScopeFilterForm form = CacheScopeFilterForm.get(mSession);

			String group = null;
			// For admins a key starting with "G_" names a group, for example "G_42" gives group
			// "42". Any other key, or any non-admin user, leaves group null.
			if (user.isAdmin()) {
				String userOrGroupKey = form.getmCoarseGrainedOwnerKey();
				if (userOrGroupKey.startsWith("G_"))
					group = userOrGroupKey.substring("G_".length());
			}

			// Any stored owner filter is shown as SELECTED_OWNERS.
			if (emptyFilter)
				mJobListOwnerFilterType = JobListOwnerFilterType.SHOW_ALL;
			else
				mJobListOwnerFilterType = JobListOwnerFilterType.SELECTED_OWNERS;

			mAvailableJobOwnerFilteringOptions = new Vector<HTMLSelectOption>();

			// An admin scoped to a group gets the "any in group" label instead of the general
			// "any" label.
			if (user.isAdmin() && group != null) {
				mAvailableJobOwnerFilteringOptions.add(new HTMLSelectOption(JobListOwnerFilterType.SHOW_ALL.toString(), mBundle.getString("explorer/jobList.msg.anyGroup." + getColumn())));
			} else {
				mAvailableJobOwnerFilteringOptions.add(new HTMLSelectOption(JobListOwnerFilterType.SHOW_ALL.toString(), mBundle.getString("explorer/jobList.msg.any." + getColumn())));
			}

			mAvailableJobOwnerFilteringOptions.add(new HTMLSelectOption(JobListOwnerFilterType.SELECTED_OWNERS.toString(), mBundle.getString("explorer/jobList.msg.selectedOwners")));

			mAvailableJobOwnerSelections = new Vector<HTMLSelectOption>();
			try {
				// Admins without a group get the "no owner" entry (empty value) followed by all
				// accounts. Admins with a group get only that group's accounts. Users who are not
				// admins get the accounts of their own group.
				if (user.isAdmin()) {
					if (group == null)
						mAvailableJobOwnerSelections.add(new HTMLSelectOption("" /* no owner */, mBundle.getString("explorer/jobList.msg.noOwner")));

					Iterator<UserAccount> accounts = LUIMain.getAccounts();
					while (accounts.hasNext()) {
						UserAccount account = accounts.next();

						StringBuilder ownerDisplay = new StringBuilder();

						// The group is compared with the account's group value, not its display
						// name.
						if (group != null && !group.equals(account.getmGroup()))
							continue;

						// For example an account in group "Sales" named "anna" is shown as "Sales
						// - anna"; without a group name only "anna" is shown.
						if (account.getmGroupName() != null && !account.getmGroupName().isEmpty()) {
							ownerDisplay.append(account.getmGroupName()).append(" - ");
						}

						ownerDisplay.append(account.getmUserName());

						mAvailableJobOwnerSelections.add(new HTMLSelectOption(String.valueOf(account.getmSeqNo()), ownerDisplay.toString()));
					}
				} else {
					// The asserts check only when assertions are enabled; they state that a
					// non-admin user must belong to a non-empty group.
					assert (user.getmGroup() != null);
					assert (!user.getmGroup().isEmpty());

					// The double cast through the raw Vector lets the validator's result be
					// iterated as UserAccount; it is an unchecked conversion.
					for (UserAccount account : (Vector<UserAccount>) (Vector) LUIMain.getAccountValidator().getAccountsInGroup(user)) {
						mAvailableJobOwnerSelections.add(new HTMLSelectOption(String.valueOf(account.getmSeqNo()), account.getmUserName()));
					}
				}
			} catch (ZXObjectStoreException | ZXRemoteException e) {
				throw new InternalServerException("Unable to prepare list of users for owner selection", e);
			}
		} else if (mColumn == JobListColumn.DELIVERY_DATE) {
			// The cast relies on the DELIVERY_DATE filter, stored or default, being the delivery
			// day-or-time condition.
			JobDeliveryDayOrTimeColumnValueComparisonCondition condition = (JobDeliveryDayOrTimeColumnValueComparisonCondition)mFilter;

			// Operands are copied even for an empty filter, so they come from the column's default
			// empty filter in that case.
			mComparisonOperand = mFilter.getComparisonOperand();
			mLowerBoundaryOperand = mFilter.getLowerBoundaryOperand();
			mUpperBoundaryOperand = mFilter.getUpperBoundaryOperand();

			// Maps the stored condition to a choice: UNKNOWN_FUTURE_DELIVERY_DATE is checked
			// first, then the operator, where LESS_OR_EQUAL shows as TO, GREATER_OR_EQUAL as FROM
			// and BETWEEN as RANGE.
			if (emptyFilter)
				mJobListDeliveryDateFilterType = JobListDeliveryDateFilterType.SHOW_ALL;
			else if (condition.getFilterType() == JobDeliveryDayOrTimeColumnValueComparisonCondition.DeliveryDayFilterType.UNKNOWN_FUTURE_DELIVERY_DATE)
				mJobListDeliveryDateFilterType = JobListDeliveryDateFilterType.UNKNOWN_FUTURE_DELIVERY_DATE;
			else if (mFilter.getComparisonOperator() == ComparisonOperator.EQUAL)
				mJobListDeliveryDateFilterType = JobListDeliveryDateFilterType.EQUAL;
			else if (mFilter.getComparisonOperator() == ComparisonOperator.NOT_EQUAL)
				mJobListDeliveryDateFilterType = JobListDeliveryDateFilterType.NOT_EQUAL;
			else if (mFilter.getComparisonOperator() == ComparisonOperator.LESS_OR_EQUAL)
				mJobListDeliveryDateFilterType = JobListDeliveryDateFilterType.TO;
			else if (mFilter.getComparisonOperator() == ComparisonOperator.GREATER_OR_EQUAL)
				mJobListDeliveryDateFilterType = JobListDeliveryDateFilterType.FROM;
			else if (mFilter.getComparisonOperator() == ComparisonOperator.BETWEEN)
				mJobListDeliveryDateFilterType = JobListDeliveryDateFilterType.RANGE;

			// Offers all seven delivery-date choices in declaration order; most labels are
			// specific to the column.
			mAvailableJobDeliveryDateFilteringOptions = new Vector<HTMLSelectOption>();
			mAvailableJobDeliveryDateFilteringOptions.add(new HTMLSelectOption(JobListDeliveryDateFilterType.SHOW_ALL.toString(), mBundle.getString("explorer/jobList.msg.any." + getColumn())));
			mAvailableJobDeliveryDateFilteringOptions.add(new HTMLSelectOption(JobListDeliveryDateFilterType.UNKNOWN_FUTURE_DELIVERY_DATE.toString(), mBundle.getString("explorer/jobList.msg.unknownFutureDelivery")));
			mAvailableJobDeliveryDateFilteringOptions.add(new HTMLSelectOption(JobListDeliveryDateFilterType.EQUAL.toString(), mBundle.getString("explorer/jobList.msg.filterValuesEquals." + getColumn())));
			mAvailableJobDeliveryDateFilteringOptions.add(new HTMLSelectOption(JobListDeliveryDateFilterType.NOT_EQUAL.toString(), mBundle.getString("explorer/jobList.msg.filterValuesNotThis." + getColumn())));
			mAvailableJobDeliveryDateFilteringOptions.add(new HTMLSelectOption(JobListDeliveryDateFilterType.FROM.toString(), mBundle.getString("explorer/jobList.msg.filterValuesGreaterOrEqualTo." + getColumn())));
			mAvailableJobDeliveryDateFilteringOptions.add(new HTMLSelectOption(JobListDeliveryDateFilterType.TO.toString(), mBundle.getString("explorer/jobList.msg.filterValuesLessOrEqualTo." + getColumn())));
			mAvailableJobDeliveryDateFilteringOptions.add(new HTMLSelectOption(JobListDeliveryDateFilterType.RANGE.toString(), mBundle.getString("explorer/jobList.msg.filterValuesBetween." + getColumn())));

			// parse stored operands using current date/time settings
			if (mJobListDeliveryDateFilterType.mRequiresComparisonOperand) {
				// Each required operand is parsed with the day-only or day-and-time format,
				// according to how it was stored. It is then formatted again, so the field shows
				// it in the session's current input format. A parse failure ends the whole prepare
				// with InternalServerException.
				Date comparisonDate;
				try {
					if (condition.isComparisonOperandDayOnly())
						comparisonDate = dayInputFormatter.parse(mComparisonOperand);
					else
						comparisonDate = dayInputFormatterAndSendTimeMinutes.parse(mComparisonOperand);
				} catch (ParseException e) {
					throw new InternalServerException("Unable to parse day " + mComparisonOperand, e);
				}
				if (condition.isComparisonOperandDayOnly())
					mComparisonOperand = dayInputFormatter.format(comparisonDate);
				else
					mComparisonOperand = dayInputFormatterAndSendTimeMinutes.format(comparisonDate);
				// Calendar in the user's zone and locale; getPeriodYear_String and its neighbours
				// read their fields from it.
				mComparisonCalendar = new GregorianCalendar(mTimeZone, locale);
				mComparisonCalendar.setTime(comparisonDate);
			}

			// Same parse-and-reformat round trip for the lower bound, which FROM and RANGE need;
			// its calendar feeds the getPeriodFrom... getters.
			if (mJobListDeliveryDateFilterType.mRequiresLowerBoundaryOperand) {
				Date lowerBoundaryDate;
				try {
					if (condition.isLowerBoundaryOperandDayOnly())
						lowerBoundaryDate = dayInputFormatter.parse(mLowerBoundaryOperand);
					else
						lowerBoundaryDate = dayInputFormatterAndSendTimeMinutes.parse(mLowerBoundaryOperand);
				} catch (ParseException e) {
					throw new InternalServerException("Unable to parse day " + mLowerBoundaryOperand, e);
				}
				if (condition.isLowerBoundaryOperandDayOnly())
					mLowerBoundaryOperand = dayInputFormatter.format(lowerBoundaryDate);
				else
					mLowerBoundaryOperand = dayInputFormatterAndSendTimeMinutes.format(lowerBoundaryDate);
				mLowerBoundaryCalendar = new GregorianCalendar(mTimeZone, locale);
				mLowerBoundaryCalendar.setTime(lowerBoundaryDate);
			}

			// Same round trip for the upper bound, which TO and RANGE need; its calendar feeds the
			// getPeriodTo... getters.
			if (mJobListDeliveryDateFilterType.mRequiresUpperBoundaryOperand) {
				Date upperBoundaryDate;
				try {
					if (condition.isUpperBoundaryOperandDayOnly())
						upperBoundaryDate = dayInputFormatter.parse(mUpperBoundaryOperand);
					else
						upperBoundaryDate = dayInputFormatterAndSendTimeMinutes.parse(mUpperBoundaryOperand);
				} catch (ParseException e) {
					throw new InternalServerException("Unable to parse day " + mUpperBoundaryOperand, e);
				}
				if (condition.isUpperBoundaryOperandDayOnly())
					mUpperBoundaryOperand = dayInputFormatter.format(upperBoundaryDate);
				else
					mUpperBoundaryOperand = dayInputFormatterAndSendTimeMinutes.format(upperBoundaryDate);
				mUpperBoundaryCalendar = new GregorianCalendar(mTimeZone, locale);
				mUpperBoundaryCalendar.setTime(upperBoundaryDate);
			}
		} else if (mColumn.mFilterType == Type.STRING || mColumn.mFilterType == Type.LONG) {
			// With an empty filter the operands stay null, so the form starts with empty fields.
			if (emptyFilter)
				mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.SHOW_ALL;
			else {
				mComparisonOperand = mFilter.getComparisonOperand();
				mLowerBoundaryOperand = mFilter.getLowerBoundaryOperand();
				mUpperBoundaryOperand = mFilter.getUpperBoundaryOperand();

				// Maps the stored operator one to one onto the string/number choice; an operator
				// not listed leaves the choice null.
				if (mFilter.getComparisonOperator() == ComparisonOperator.NOT_EQUAL)
					mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.NOT_EQUAL;
				else if (mFilter.getComparisonOperator() == ComparisonOperator.EQUAL)
					mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.EQUAL;
				else if (mFilter.getComparisonOperator() == ComparisonOperator.LESS)
					mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.LESS;
				else if (mFilter.getComparisonOperator() == ComparisonOperator.LESS_OR_EQUAL)
					mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.LESS_OR_EQUAL;
				else if (mFilter.getComparisonOperator() == ComparisonOperator.GREATER)
					mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.GREATER;
				else if (mFilter.getComparisonOperator() == ComparisonOperator.GREATER_OR_EQUAL)
					mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.GREATER_OR_EQUAL;
				else if (mFilter.getComparisonOperator() == ComparisonOperator.STARTS_WITH)
					mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.STARTS_WITH;
				else if (mFilter.getComparisonOperator() == ComparisonOperator.ENDS_WITH)
					mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.ENDS_WITH;
				else if (mFilter.getComparisonOperator() == ComparisonOperator.CONTAINS)
					mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.CONTAINS;
				else if (mFilter.getComparisonOperator() == ComparisonOperator.BETWEEN)
					mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.BETWEEN;
			}

			mAvailableStringOrNumberFilteringOptions = new Vector<HTMLSelectOption>();

			mAvailableStringOrNumberFilteringOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.SHOW_ALL.toString(), mBundle.getString("explorer/jobList.msg.any." + getColumn())));

			// Remembers the index just after SHOW_ALL, so STRING columns can put CONTAINS there. A
			// STRING column then lists SHOW_ALL, CONTAINS, EQUAL, NOT_EQUAL, STARTS_WITH and, for
			// TITLE only, ENDS_WITH.
			int insertBeforeIndex = mAvailableStringOrNumberFilteringOptions.size();
			mAvailableStringOrNumberFilteringOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.EQUAL.toString(), mBundle.getString("explorer/jobList.msg.filterValuesEquals." + getColumn())));
			mAvailableStringOrNumberFilteringOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.NOT_EQUAL.toString(), mBundle.getString("explorer/jobList.msg.filterValuesNotThis." + getColumn())));

			// Only LONG columns offer ordering and range choices; STRING columns get text matching
			// choices instead.
			if (mColumn.mFilterType == Type.LONG) {
				mAvailableStringOrNumberFilteringOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.LESS.toString(), mBundle.getString("explorer/jobList.msg.filterValuesLessThan." + getColumn())));
				mAvailableStringOrNumberFilteringOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.LESS_OR_EQUAL.toString(), mBundle.getString("explorer/jobList.msg.filterValuesLessOrEqualTo." + getColumn())));
				mAvailableStringOrNumberFilteringOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.GREATER.toString(), mBundle.getString("explorer/jobList.msg.filterValuesGreaterThan." + getColumn())));
				mAvailableStringOrNumberFilteringOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.GREATER_OR_EQUAL.toString(), mBundle.getString("explorer/jobList.msg.filterValuesGreaterOrEqualTo." + getColumn())));
				mAvailableStringOrNumberFilteringOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.BETWEEN.toString(), mBundle.getString("explorer/jobList.msg.filterValuesBetween." + getColumn())));
			} else {
				mAvailableStringOrNumberFilteringOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.STARTS_WITH.toString(), mBundle.getString("explorer/jobList.msg.filterValuesStartWithSearchString." + getColumn())));
				// ENDS_WITH is offered only for the TITLE column.
				if (mColumn == JobListColumn.TITLE)
					mAvailableStringOrNumberFilteringOptions.add(new HTMLSelectOption(StringOrNumberColumnFilterType.ENDS_WITH.toString(), mBundle.getString("explorer/jobList.msg.filterValuesEndWithSearchString." + getColumn())));
				mAvailableStringOrNumberFilteringOptions.add(insertBeforeIndex, new HTMLSelectOption(StringOrNumberColumnFilterType.CONTAINS.toString(), mBundle.getString("explorer/jobList.msg.filterValuesContainSearchString." + getColumn())));
			}
		}
	}

	/**
	 * Title key ends with the column's string form.
	 */
	public String getTitleText() {
		return mBundle.getString("explorer/jobList.title." + getColumn());
	}

	/**
	 * Checks the submitted choice and operands for mColumn and builds the new condition in
	 * mFilter. It returns the errors found; each names a message key, an optional message
	 * parameter and the input field to mark. With any error the settings are left untouched and
	 * the success flag stays false. With none, the condition is stored and the settings are saved.
	 */
	public Vector<ZErrorInfo> validateAndApply(JobListFilterSettings settings) throws InternalServerException {
		Vector<ZErrorInfo> errors = new Vector<>();

		if (mColumn == JobListColumn.STATE) {
			// Any choice other than SHOW_ALL keeps the prepared state condition and requires at
			// least one state in it.
			if (mJobStateFilterType != JobStateFilterType.SHOW_ALL) {
				if (((JobStateColumnValueComparisonCondition) mFilter).isEmpty())
					errors.add(new ZErrorInfo("explorer/jobList.err.selectedStatesEmpty", null, "comparisonOperandInputField")); // @null, since no parameters for non-parameterized key
			} else {
				mFilter = null;
			}
		} else if (mColumn == JobListColumn.FOLDER) {
			// ONLY_THIS_FOLDER removes the folder filter; the other choice stores a fresh default
			// empty folder filter as the recursion marker.
			if (mJobListRecursiveFilterType == JobListRecursiveFilterType.ONLY_THIS_FOLDER)
				mFilter = null;
			else
				mFilter = JobListColumn.FOLDER.getDefaultEmptyFilter();
		} else if (mColumn == JobListColumn.AB_OR_NOT) {
			// The AB split condition is rebuilt from the choice rather than taken from the
			// prepared clone.
			switch (mJobListABSplitVariantFilterType) {
				case SHOW_ALL:
					mFilter = null;
					break;

				case AB_VARIANTS_ONLY:
					mFilter = new JobIsAbSplitVariantOrNotColumnValueComparisonCondition(true);
					break;

				case STANDARD_JOBS_ONLY:
					mFilter = new JobIsAbSplitVariantOrNotColumnValueComparisonCondition(false);
					break;
			}
		} else if (mColumn == JobListColumn.AUTO_REPEAT) {
			// Each choice builds a fresh auto-repeat condition, except SHOW_ALL, which clears the
			// filter.
			switch (mJobListAutoRepeatFilterType) {
				case SHOW_ALL:
					mFilter = null;
					break;

				case ALL_AUTO_REPEAT_CHAINS:
					mFilter = new JobAutoRepeatChainColumnValueComparisonCondition(JobAutoRepeatChainColumnValueComparisonCondition.FilterType.ALL_AUTO_REPEAT);
					break;

				case SELECTED_AUTO_REPEAT_CHAINS:
					// A null or empty ID array gives an error and leaves mFilter as prepared.
					if (mSelectedAutoRepeatChainIds == null || mSelectedAutoRepeatChainIds.length == 0) {
						errors.add(new ZErrorInfo("explorer/jobList.err.selectedAutoRepeatChainsEmpty", null, "comparisonOperandInputField"));
					} else {
						mFilter = new JobAutoRepeatChainColumnValueComparisonCondition(JobAutoRepeatChainColumnValueComparisonCondition.FilterType.SELECTED_AUTO_REPEAT);

						// resolve chain IDs to chain info objects.
						Vector<JobAutoRepeatChainColumnValueComparisonCondition.ZSelectedChainInfo> selectedChains = new Vector<>();

						// Each submitted ID is looked up among the chains loaded at prepare time.
						// An ID with no match is dropped, and the rest keep the submitted order
						// together with their display IDs.
						for (String chainId : mSelectedAutoRepeatChainIds) {
							for (JobList.ZAutoRepeatChainInfo chainInfo : mAutoRepeatChains) {
								if (chainInfo.mChainID.equals(chainId)) {
									selectedChains.add(new JobAutoRepeatChainColumnValueComparisonCondition.ZSelectedChainInfo(chainId, chainInfo.mChainDisplayID));
									break;
								}
							}
						}

						((JobAutoRepeatChainColumnValueComparisonCondition) mFilter).setSelectedChains(selectedChains);
					}
					break;

				case EXTENDED_DELIVERY_ONLY:
					mFilter = new JobAutoRepeatChainColumnValueComparisonCondition(JobAutoRepeatChainColumnValueComparisonCondition.FilterType.ONLY_EXTENDED_DELIVERY);
					break;

				case STANDARD_JOBS_ONLY:
					mFilter = new JobAutoRepeatChainColumnValueComparisonCondition(JobAutoRepeatChainColumnValueComparisonCondition.FilterType.ONLY_STANDARD);
					break;
			}
		} else if (mColumn == JobListColumn.OWNER) {
			// SELECTED_OWNERS keeps the prepared owner condition unchanged and reports an error
			// only when its selected owners are null.
			switch (mJobListOwnerFilterType) {
				case SHOW_ALL:
					mFilter = null;
					break;

				case SELECTED_OWNERS:
					if (((JobOwnerColumnComparisonCondition) mFilter).getSelectedOwners() == null)
						errors.add(new ZErrorInfo("explorer/jobList.err.selectedOwnersEmpty", null, "comparisonOperandInputField")); // @null, since no parameters for non-parameterized key
					break;
			}
		} else if (mColumn == JobListColumn.DELIVERY_DATE) {
			// Stays null for SHOW_ALL, which skips setting the input formats below.
			JobDeliveryDayOrTimeColumnValueComparisonCondition condition = null;

			switch (mJobListDeliveryDateFilterType) {
				case SHOW_ALL:
					mFilter = null;
					break;

				case UNKNOWN_FUTURE_DELIVERY_DATE:
					mFilter = new JobDeliveryDayOrTimeColumnValueComparisonCondition(JobDeliveryDayOrTimeColumnValueComparisonCondition.DeliveryDayFilterType.UNKNOWN_FUTURE_DELIVERY_DATE);
					condition = (JobDeliveryDayOrTimeColumnValueComparisonCondition)mFilter;
					break;

				case EQUAL:
				case NOT_EQUAL:
				case RANGE:
				case FROM:
				case TO:
					// The five operand-based choices share one condition type and differ only in
					// the operands they need and in the operator set at the end.
					mFilter = new JobDeliveryDayOrTimeColumnValueComparisonCondition(JobDeliveryDayOrTimeColumnValueComparisonCondition.DeliveryDayFilterType.SPECIFIC_DELIVERY_DATE);
					condition = (JobDeliveryDayOrTimeColumnValueComparisonCondition)mFilter;

					// For each required operand, an empty value adds an "...Empty" error and a
					// value that fails isTimeStampDayOnly adds an invalid-date error for that
					// field. Otherwise the operand, its day-only flag and its display form are
					// stored on the condition.
					if (mJobListDeliveryDateFilterType.mRequiresComparisonOperand) {
						if (mComparisonOperand != null && !mComparisonOperand.isEmpty()) {
							try {
								boolean isDayOnly = condition.isTimeStampDayOnly(mComparisonOperand, mSession);

								// Neither boundary flag is set, so the display form is the plain
								// date for a day-only value and the text as entered otherwise.
								condition.setComparisonOperandForDisplay(getOperandForDisplay(mComparisonOperand, false, false, isDayOnly));

								condition.setComparisonOperandDayOnly(isDayOnly);
								condition.setComparisonOperand(mComparisonOperand);
							} catch (ParseException e) {
								errors.add(new ZErrorInfo("explorer/jobList.err.invalidDateInput", null, "comparisonOperandInputField")); // @null, since no parameters for non-parameterized key
							}
						} else {
							errors.add(new ZErrorInfo("explorer/jobList.err.comparisonOperandEmpty", null, "comparisonOperandInputField")); // @null, since no parameters for non-parameterized key
						}
					}

					if (mJobListDeliveryDateFilterType.mRequiresLowerBoundaryOperand) {
						if (mLowerBoundaryOperand != null && !mLowerBoundaryOperand.isEmpty()) {
							try {
								boolean isDayOnly = condition.isTimeStampDayOnly(mLowerBoundaryOperand, mSession);

								// A day-only lower bound is shown as that day's midnight.
								condition.setLowerBoundaryOperandForDisplay(getOperandForDisplay(mLowerBoundaryOperand, true, false, isDayOnly));

								condition.setLowerBoundaryOperandDayOnly(isDayOnly);
								condition.setLowerBoundaryOperand(mLowerBoundaryOperand);
							} catch (ParseException e) {
								errors.add(new ZErrorInfo("explorer/jobList.err.invalidDateInput", null, "lowerBoundaryOperandInputField")); // @null, since no parameters for non-parameterized key
							}
						} else {
							errors.add(new ZErrorInfo("explorer/jobList.err.lowerBoundaryOperandEmpty", null, "lowerBoundaryOperandInputField")); // @null, since no parameters for non-parameterized key
						}
					}

					if (mJobListDeliveryDateFilterType.mRequiresUpperBoundaryOperand) {
						if (mUpperBoundaryOperand != null && !mUpperBoundaryOperand.isEmpty()) {
							try {
								boolean isDayOnly = condition.isTimeStampDayOnly(mUpperBoundaryOperand, mSession);

								// A day-only upper bound is shown as the last minute of that day,
								// so the range visibly covers the whole day.
								condition.setUpperBoundaryOperandForDisplay(getOperandForDisplay(mUpperBoundaryOperand, false, true, isDayOnly));

								condition.setUpperBoundaryOperandDayOnly(isDayOnly);
								condition.setUpperBoundaryOperand(mUpperBoundaryOperand);
							} catch (ParseException e) {
								errors.add(new ZErrorInfo("explorer/jobList.err.invalidDateInput", null, "upperBoundaryOperandInputField")); // @null, since no parameters for non-parameterized key
							}
						} else {
							errors.add(new ZErrorInfo("explorer/jobList.err.upperBoundaryOperandEmpty", null, "upperBoundaryOperandInputField")); // @null, since no parameters for non-parameterized key
						}
					}

					// Maps the choice to the operator: FROM becomes GREATER_OR_EQUAL, TO becomes
					// LESS_OR_EQUAL and RANGE becomes BETWEEN.
					if (mJobListDeliveryDateFilterType == JobListDeliveryDateFilterType.EQUAL) {
						condition.setComparisonOperator(ComparisonOperator.EQUAL);
					} else if (mJobListDeliveryDateFilterType == JobListDeliveryDateFilterType.NOT_EQUAL) {
						condition.setComparisonOperator(ComparisonOperator.NOT_EQUAL);
					} else if (mJobListDeliveryDateFilterType == JobListDeliveryDateFilterType.FROM) {
						condition.setComparisonOperator(ComparisonOperator.GREATER_OR_EQUAL);
					} else if (mJobListDeliveryDateFilterType == JobListDeliveryDateFilterType.TO) {
						condition.setComparisonOperator(ComparisonOperator.LESS_OR_EQUAL);
					} else if (mJobListDeliveryDateFilterType == JobListDeliveryDateFilterType.RANGE) {
						condition.setComparisonOperator(ComparisonOperator.BETWEEN);
					}
					break;
			}

			// Stores the patterns the operands were entered in, so the condition can read them
			// back later.
			if (condition != null) {
				condition.setDayInputFormat(mDayInputFormat);
				condition.setTimeInputFormat(mTimeInputFormat);
			}
		} else if (mColumn.mFilterType == Type.STRING || mColumn.mFilterType == Type.LONG) {
			// STRING operands only have to be non-empty. LONG operands must also parse as a long
			// and must not be negative; the bad text is passed as the message parameter.
			if (mStringOrNumberColumnFilterType.mRequiresComparisonOperand) {
				if (mComparisonOperand != null && !mComparisonOperand.isEmpty()) {
					if (mColumn.mFilterType == Type.LONG) {
						try {
							// For example "12" passes, "-3" gives the negative-count error, and
							// "1.5" or "abc" throws NumberFormatException and gives the
							// invalid-value error.
							long n = Long.parseLong(mComparisonOperand);
							if (n < 0)
								errors.add(new ZErrorInfo("explorer/jobList.err.invalidNegativeRecipientsCount", null, "comparisonOperandInputField")); // @null, since no parameters for non-parameterized key
						} catch (NumberFormatException e) {
							errors.add(new ZErrorInfo("explorer/jobList.err.invalidRecipientsCountFilterValue", mComparisonOperand, "comparisonOperandInputField"));
						}
					}
				} else {
					errors.add(new ZErrorInfo("explorer/jobList.err.comparisonOperandEmpty", null, "comparisonOperandInputField")); // @null, since no parameters for non-parameterized key
				}
			}

			if (mStringOrNumberColumnFilterType.mRequiresLowerBoundaryOperand) {
				if (mLowerBoundaryOperand != null && !mLowerBoundaryOperand.isEmpty()) {
					if (mColumn.mFilterType == Type.LONG) {
						try {
							long n = Long.parseLong(mLowerBoundaryOperand);
							if (n < 0)
								errors.add(new ZErrorInfo("explorer/jobList.err.invalidNegativeRecipientsCount", null, "lowerBoundaryOperandInputField")); // @null, since no parameters for non-parameterized key
						} catch (NumberFormatException e) {
							errors.add(new ZErrorInfo("explorer/jobList.err.invalidRecipientsCountFilterValue", mLowerBoundaryOperand, "lowerBoundaryOperandInputField"));
						}
					}
				} else {
					errors.add(new ZErrorInfo("explorer/jobList.err.lowerBoundaryOperandEmpty", null, "lowerBoundaryOperandInputField")); // @null, since no parameters for non-parameterized key
				}
			}

			if (mStringOrNumberColumnFilterType.mRequiresUpperBoundaryOperand) {
				if (mUpperBoundaryOperand != null && !mUpperBoundaryOperand.isEmpty()) {
					if (mColumn.mFilterType == Type.LONG) {
						try {
							long n = Long.parseLong(mUpperBoundaryOperand);
							if (n < 0)
								errors.add(new ZErrorInfo("explorer/jobList.err.invalidNegativeRecipientsCount", null, "upperBoundaryOperandInputField")); // @null, since no parameters for non-parameterized key
						} catch (NumberFormatException e) {
							errors.add(new ZErrorInfo("explorer/jobList.err.invalidRecipientsCountFilterValue", mUpperBoundaryOperand, "upperBoundaryOperandInputField"));
						}
					}
				} else {
					errors.add(new ZErrorInfo("explorer/jobList.err.upperBoundaryOperandEmpty", null, "upperBoundaryOperandInputField")); // @null, since no parameters for non-parameterized key
				}
			}

			// The condition is built only when no operand error was found, so the LONG operands
			// that getOperandForDisplay parses have already parsed once above.
			if (errors.isEmpty()) {
				// The value type of the new condition follows the column's filter type.
				Type type = mColumn.mFilterType == Type.STRING ? Type.STRING : Type.LONG;
				switch (mStringOrNumberColumnFilterType) {
					case SHOW_ALL:
						mFilter = null;
						break;
					// NULL and NOT_NULL are built as EQUAL and NOT_EQUAL against a null operand,
					// with no display text.
					case NULL: {
						mFilter = new JobListColumnValueComparisonCondition(type);
						mFilter.setComparisonOperator(ComparisonOperator.EQUAL);
						mFilter.setComparisonOperand(null);
						break;
					}
					case NOT_NULL: {
						mFilter = new JobListColumnValueComparisonCondition(type);
						mFilter.setComparisonOperator(ComparisonOperator.NOT_EQUAL);
						mFilter.setComparisonOperand(null);
						break;
					}
					case EQUAL: {
						mFilter = new JobListColumnValueComparisonCondition(type);
						mFilter.setComparisonOperator(ComparisonOperator.EQUAL);
						mFilter.setComparisonOperand(mComparisonOperand);
						mFilter.setComparisonOperandForDisplay(getOperandForDisplay(mComparisonOperand));
						break;
					}
					case NOT_EQUAL: {
						mFilter = new JobListColumnValueComparisonCondition(type);
						mFilter.setComparisonOperator(ComparisonOperator.NOT_EQUAL);
						mFilter.setComparisonOperand(mComparisonOperand);
						mFilter.setComparisonOperandForDisplay(getOperandForDisplay(mComparisonOperand));
						break;
					}
					case STARTS_WITH: {
						mFilter = new JobListColumnValueComparisonCondition(type);
						mFilter.setComparisonOperator(ComparisonOperator.STARTS_WITH);
						mFilter.setComparisonOperand(mComparisonOperand);
						mFilter.setComparisonOperandForDisplay(getOperandForDisplay(mComparisonOperand));
						break;
					}
					case ENDS_WITH: {
						mFilter = new JobListColumnValueComparisonCondition(type);
						mFilter.setComparisonOperator(ComparisonOperator.ENDS_WITH);
						mFilter.setComparisonOperand(mComparisonOperand);
						mFilter.setComparisonOperandForDisplay(getOperandForDisplay(mComparisonOperand));
						break;
					}
					case CONTAINS: {
						mFilter = new JobListColumnValueComparisonCondition(type);
						mFilter.setComparisonOperator(ComparisonOperator.CONTAINS);
						mFilter.setComparisonOperand(mComparisonOperand);
						mFilter.setComparisonOperandForDisplay(getOperandForDisplay(mComparisonOperand));
						break;
					}
					// LESS and LESS_OR_EQUAL read the upper boundary field, and GREATER and
					// GREATER_OR_EQUAL read the lower one, not the comparison operand.
					case LESS: {
						mFilter = new JobListColumnValueComparisonCondition(type);
						mFilter.setComparisonOperator(ComparisonOperator.LESS);
						mFilter.setUpperBoundaryOperand(mUpperBoundaryOperand);
						mFilter.setUpperBoundaryOperandForDisplay(getOperandForDisplay(mUpperBoundaryOperand));
						break;
					}
					case LESS_OR_EQUAL: {
						mFilter = new JobListColumnValueComparisonCondition(type);
						mFilter.setComparisonOperator(ComparisonOperator.LESS_OR_EQUAL);
						mFilter.setUpperBoundaryOperand(mUpperBoundaryOperand);
						mFilter.setUpperBoundaryOperandForDisplay(getOperandForDisplay(mUpperBoundaryOperand));
						break;
					}
					case GREATER: {
						mFilter = new JobListColumnValueComparisonCondition(type);
						mFilter.setComparisonOperator(ComparisonOperator.GREATER);
						mFilter.setLowerBoundaryOperand(mLowerBoundaryOperand);
						mFilter.setLowerBoundaryOperandForDisplay(getOperandForDisplay(mLowerBoundaryOperand));
						break;
					}
					case GREATER_OR_EQUAL: {
						mFilter = new JobListColumnValueComparisonCondition(type);
						mFilter.setComparisonOperator(ComparisonOperator.GREATER_OR_EQUAL);
						mFilter.setLowerBoundaryOperand(mLowerBoundaryOperand);
						mFilter.setLowerBoundaryOperandForDisplay(getOperandForDisplay(mLowerBoundaryOperand));
						break;
					}
					case BETWEEN: {
						mFilter = new JobListColumnValueComparisonCondition(Type.LONG); // note, between only possible for LONG
						mFilter.setComparisonOperator(ComparisonOperator.BETWEEN);
						mFilter.setLowerBoundaryOperand(mLowerBoundaryOperand);
						mFilter.setLowerBoundaryOperandForDisplay(getOperandForDisplay(mLowerBoundaryOperand));
						mFilter.setUpperBoundaryOperand(mUpperBoundaryOperand);
						mFilter.setUpperBoundaryOperandForDisplay(getOperandForDisplay(mUpperBoundaryOperand));
						break;
					}
				}
			}
		}

		// Returning here leaves the settings and the success flag untouched, so the form can be
		// shown again with its errors.
		if (!errors.isEmpty())
			return errors;

		// A null mFilter removes the column's filter. The settings then apply the session time
		// zone and are written to the registry through the session.
		settings.setFilterForColumn(mColumn, mFilter);
		settings.applyTimeZoneSettings(mSession);
		settings.writeToRegistry(mSession);

		setSettingsAppliedSuccessfully(true);

		return errors; // empty
	}

	public JobListColumn getColumn() {
		return mColumn;
	}

	public Vector<HTMLSelectOption> getAvailableJobStateFilteringOptions() {
		return mAvailableJobStateFilteringOptions;
	}

	public JobStateFilterType getJobStateFilterType() {
		return mJobStateFilterType;
	}

	/**
	 * Needs the state choice to have been set, either by prepareForColumn for the STATE column or
	 * by the setter.
	 */
	public String getJobStateFilterType_String() {
		return mJobStateFilterType.toString();
	}

	/**
	 * Converts the submitted option value back to the enum, with SHOW_ALL given as the fallback
	 * value. The other `_String` setters follow the same pattern with their own fallback.
	 */
	public void setJobStateFilterType_String(String jobStateFilterType) {
		mJobStateFilterType = Util.safeValueOf(JobStateFilterType.class, jobStateFilterType, JobStateFilterType.SHOW_ALL);
	}

	public Vector<HTMLSelectOption> getAvailableJobListRecursiveFilteringOptions() {
		return mAvailableJobListRecursiveFilteringOptions;
	}

	public JobListRecursiveFilterType getJobListRecursiveFilterType() {
		return mJobListRecursiveFilterType;
	}

	public String getJobListRecursiveFilterType_String() {
		return mJobListRecursiveFilterType.toString();
	}

	/**
	 * The fallback here is ONLY_THIS_FOLDER, which validateAndApply turns into a null filter.
	 */
	public void setJobListRecursiveFilterType_String(String jobListRecursiveFilterType) {
		mJobListRecursiveFilterType = Util.safeValueOf(JobListRecursiveFilterType.class, jobListRecursiveFilterType, JobListRecursiveFilterType.ONLY_THIS_FOLDER);
	}

	public Vector<HTMLSelectOption> getAvailableABSplitVariantsFilteringOptions() {
		return mAvailableABSplitVariantsFilteringOptions;
	}

	public JobListABSplitVariantFilterType getJobListABSplitVariantFilterType() {
		return mJobListABSplitVariantFilterType;
	}

	public String getJobListAbSplitVariantFilterType_String() {
		return mJobListABSplitVariantFilterType.toString();
	}

	public void setJobListAbSplitVariantFilterType_String(String jobListABSplitVariantFilterType) {
		mJobListABSplitVariantFilterType = Util.safeValueOf(JobListABSplitVariantFilterType.class, jobListABSplitVariantFilterType, JobListABSplitVariantFilterType.SHOW_ALL);
	}

	public Vector<HTMLSelectOption> getAvailableAutoRepeatFilteringOptions() {
		return mAvailableAutoRepeatFilteringOptions;
	}

	public JobListAutoRepeatFilterType getJobListAutoRepeatFilteringType() {
		return mJobListAutoRepeatFilterType;
	}

	public String getJobListAutoRepeatFilterType_String() {
		return mJobListAutoRepeatFilterType.toString();
	}

	public void setJobListAutoRepeatFilterType_String(String jobListAutoRepeatFilterType) {
		mJobListAutoRepeatFilterType = Util.safeValueOf(JobListAutoRepeatFilterType.class, jobListAutoRepeatFilterType, JobListAutoRepeatFilterType.SHOW_ALL);
	}

	public Vector<HTMLSelectOption> getAvailableAutoRepeatChainSelectionOptions() {
		return mAvailableAutoRepeatChainSelectionOptions;
	}

	/**
	 * Never returns null, so the view can iterate the result without a check.
	 */
	public String[] getSelectedAutoRepeatChainIds() {
		return mSelectedAutoRepeatChainIds == null? new String[0] : mSelectedAutoRepeatChainIds;
	}

	/**
	 * The array is stored as given; validateAndApply treats null and length 0 the same.
	 */
	public void setSelectedAutoRepeatChainIds(String[] selectedAutoRepeatChainIds) {
		mSelectedAutoRepeatChainIds = selectedAutoRepeatChainIds;
	}

	public SQLColumnValueComparisonCondition getFilter() {
		return mFilter;
	}

	public StringOrNumberColumnFilterType getStringOrNumberColumnFilterType() {
		return mStringOrNumberColumnFilterType;
	}

	public String getStringOrNumberColumnFilterType_String() {
		return mStringOrNumberColumnFilterType.toString();
	}

	public void setStringOrNumberColumnFilterType_String(String stringOrNumberColumnFilterType) {
		mStringOrNumberColumnFilterType = Util.safeValueOf(StringOrNumberColumnFilterType.class, stringOrNumberColumnFilterType, StringOrNumberColumnFilterType.SHOW_ALL);
	}

	public Vector<HTMLSelectOption> getAvailableStringOrNumberFilteringOptions() {
		return mAvailableStringOrNumberFilteringOptions;
	}

	public String getComparisonOperand() {
		return mComparisonOperand;
	}

	public void setComparisonOperand(String comparisonOperand) {
		mComparisonOperand = comparisonOperand;
	}

	public String getLowerBoundaryOperand() {
		return mLowerBoundaryOperand;
	}

	public void setLowerBoundaryOperand(String lowerBoundaryOperand) {
		mLowerBoundaryOperand = lowerBoundaryOperand;
	}

	public String getUpperBoundaryOperand() {
		return mUpperBoundaryOperand;
	}

	public void setUpperBoundaryOperand(String upperBoundaryOperand) {
		mUpperBoundaryOperand = upperBoundaryOperand;
	}

	public Vector<HTMLSelectOption> getAvailableJobOwnerFilteringOptions() {
		return mAvailableJobOwnerFilteringOptions;
	}

	public Vector<HTMLSelectOption> getAvailableJobOwnerSelections() {
		return mAvailableJobOwnerSelections;
	}

	/**
	 * Height of the owner list box: the number of selections, capped at 10. For example 4 owners
	 * give 4 rows and 25 owners give 10.
	 */
	public int getSizeOfJobOwnerFilterList() {
		return Math.min(10, mAvailableJobOwnerSelections.size());
	}

	public JobListOwnerFilterType getJobListOwnerFilterType() {
		return mJobListOwnerFilterType;
	}

	public String getJobListOwnerFilterType_String() {
		return mJobListOwnerFilterType.toString();
	}

	public void setJobListOwnerFilterType_String(String jobListOwnerFilterType) {
		mJobListOwnerFilterType = Util.safeValueOf(JobListOwnerFilterType.class, jobListOwnerFilterType, JobListOwnerFilterType.SHOW_ALL);
	}

	public Vector<HTMLSelectOption> getAvailableJobDeliveryDateFilteringOptions() {
		return mAvailableJobDeliveryDateFilteringOptions;
	}

	public void setJobListDeliveryDateFilterType_String(String s) {
		mJobListDeliveryDateFilterType = Util.safeValueOf(JobListDeliveryDateFilterType.class, s, JobListDeliveryDateFilterType.SHOW_ALL);
	}

	public String getJobListDeliveryDateFilterType_String() {
		return mJobListDeliveryDateFilterType.toString();
	}

	/**
	 * Uses the parsed comparison date when there is one and the latest delivery date otherwise;
	 * this is null when both are null.
	 */
	private GregorianCalendar getComparisonCalendar() {
		return (mComparisonCalendar == null ? mLatest : mComparisonCalendar);
	}

	public String getPeriodYear_String() {
		return String.valueOf(getComparisonCalendar().get(Calendar.YEAR));
	}

	public String getPeriodMonth_String() {
		// Calendar.MONTH is zero-based, so January yields "0"; the two other month getters below
		// do the same.
		return String.valueOf(getComparisonCalendar().get(Calendar.MONTH));
	}

	public String getPeriodDay_String() {
		return String.valueOf(getComparisonCalendar().get(Calendar.DATE));
	}

	/**
	 * Uses the parsed lower bound when there is one and the earliest delivery date otherwise.
	 */
	private GregorianCalendar getLowerBoundaryCalendar() {
		return (mLowerBoundaryCalendar == null ? mEarliest : mLowerBoundaryCalendar);
	}

	public String getPeriodFromYear_String() {
		return String.valueOf(getLowerBoundaryCalendar().get(Calendar.YEAR));
	}

	public String getPeriodFromMonth_String() {
		return String.valueOf(getLowerBoundaryCalendar().get(Calendar.MONTH));
	}

	public String getPeriodFromDay_String() {
		return String.valueOf(getLowerBoundaryCalendar().get(Calendar.DATE));
	}

	/**
	 * Uses the parsed upper bound when there is one and the latest delivery date otherwise.
	 */
	private GregorianCalendar getUpperBoundaryCalendar() {
		return (mUpperBoundaryCalendar == null ? mLatest : mUpperBoundaryCalendar);
	}

	public String getPeriodToYear_String() {
		return String.valueOf(getUpperBoundaryCalendar().get(Calendar.YEAR));
	}

	public String getPeriodToMonth_String() {
		return String.valueOf(getUpperBoundaryCalendar().get(Calendar.MONTH));
	}

	public String getPeriodToDay_String() {
		return String.valueOf(getUpperBoundaryCalendar().get(Calendar.DATE));
	}

	/**
	 * Day and time patterns joined by one space, the same shape the day-and-time formatter in
	 * prepareForColumn uses.
	 */
	public String getPeriodInputFormat(boolean shortFormat) {
		return LUIMain.getDateInputFormat(mSession, shortFormat) + " " + LUIMain.getTimeInputFormat(mSession, shortFormat);
	}

	public boolean isSettingsAppliedSuccessfully() {
		return mSettingsAppliedSuccessfully;
	}

	/**
	 * validateAndApply sets this to true after saving the settings; prepareForColumn sets it back
	 * to false.
	 */
	public void setSettingsAppliedSuccessfully(boolean settingsAppliedSuccessfully) {
		mSettingsAppliedSuccessfully = settingsAppliedSuccessfully;
	}

	/**
	 * Builds the display text of a delivery-date operand. The text is parsed in mTimeZone with the
	 * day pattern or the day-and-time pattern, and the result is truncated to the day or to the
	 * minute. For upper bounds the end of the period is added: a day-only value becomes 23:59 of
	 * that day, and a value of 14:30 becomes 14:30:59.999.
	 */
	private String getOperandForDisplay(String operandString, boolean isLowerBoundary, boolean isUpperBoundary, boolean dayOnly) {
		String operandForDisplay;

		if (dayOnly) {
			SimpleDateFormat sdf = new SimpleDateFormat(mDayInputFormat);
			sdf.setTimeZone(mTimeZone);

			Date date = sdf.parse(operandString, new ParsePosition(0));

			// Day-only values are cut to midnight in mTimeZone before any boundary adjustment.
			ZonedDateTime zonedDateTime = CalendarUtil.createZonedDateTime(date.getTime(), mTimeZone);
			zonedDateTime = zonedDateTime.truncatedTo(ChronoUnit.DAYS);

			if (isLowerBoundary) // use midnight at beginning of day as-is
				operandForDisplay = DateUtil.getDateTimeString(zonedDateTime, mSession);
			else if (isUpperBoundary) // use midnight at beginning of next day minus one minute for upper boundary only
				operandForDisplay = DateUtil.getDateTimeString(zonedDateTime.plusDays(1).minusMinutes(1), mSession);
			else
				operandForDisplay = DateUtil.getDateString(zonedDateTime, mSession);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(mDayInputFormat + " " + mTimeInputFormat);
			sdf.setTimeZone(mTimeZone);

			Date date = sdf.parse(operandString, new ParsePosition(0));

			// Values with a time are cut to whole minutes. A comparison operand that is not a
			// boundary is shown as entered, without reformatting.
			ZonedDateTime zonedDateTime = CalendarUtil.createZonedDateTime(date.getTime(), mTimeZone);
			zonedDateTime = zonedDateTime.truncatedTo(ChronoUnit.MINUTES);

			if (isLowerBoundary)
				operandForDisplay = DateUtil.getDateTimeString(zonedDateTime, mSession);
			else if (isUpperBoundary)
				operandForDisplay = DateUtil.getDateTimeString(zonedDateTime.plusMinutes(1).minusNanos(1000000), mSession);
			else
				operandForDisplay = operandString;
		}

		return operandForDisplay;
	}

	/**
	 * LONG operands go through the session's number format, so a grouping format might show 12345
	 * as "12,345". STRING operands are returned unchanged.
	 */
	private String getOperandForDisplay(String operand) {
		if (mColumn.mFilterType == Type.LONG) {
			long numericOperand = Long.parseLong(operand);
			return mNumberFormat.format(numericOperand);
		} else {
			return operand;
		}
	}

	/**
	 * Lists the supported states in a fixed order, each with whether the current filter selects
	 * it. The cast means it may only be called when STATE is the prepared column.
	 */
	public Vector<JobStateCheckboxInfo> getJobStateCheckboxes() {
		Vector<JobStateCheckboxInfo> ret = new Vector<JobStateCheckboxInfo>();

		// Seven states in display order; the icon mapping in JobStateCheckboxInfo covers each of
		// them.
		final StateType[] SUPPORTED_STATES =
		{
			StateType.NEW,
			StateType.AUTHORIZED,
			StateType.BEING_PROCESSED,
			StateType.SENDING_PAUSED,
			StateType.FAILED,
			StateType.HANDLED_OK,
			StateType.HANDLED_FAILED,
		};

		for (StateType state : SUPPORTED_STATES) {
			ret.add(new JobStateCheckboxInfo(state, ((JobStateColumnValueComparisonCondition)getFilter()).isStateSelected(state)));
		}

		return ret;
	}

	/**
	 * Immutable pair of a state and its checkbox status, read by the view through the getters
	 * below.
	 */
	public static class JobStateCheckboxInfo {

		private final StateType mState;
		private final boolean mSelected;

		public JobStateCheckboxInfo(StateType state, boolean selected) {
			mState = state;
			mSelected = selected;
		}

		/**
		 * The enum name of the state is the checkbox value.
		 */
		public String getState() {
			return mState.toString();
		}

		/**
		 * The message key ends with the state's resource key suffix.
		 */
		public String getStateTextKey() {
			return "explorer/jobList.msg.jobState." + mState.mResourceKeySuffix;
		}

		/**
		 * Maps each supported state to an icon name. AUTHORIZED, BEING_PROCESSED and
		 * SENDING_PAUSED share one icon, and any other state throws Error.
		 */
		public String getIconName() {
			if (mState == StateType.NEW) {
				return "jobList.newJob";
			} else if (mState == StateType.AUTHORIZED || mState == StateType.BEING_PROCESSED || mState == StateType.SENDING_PAUSED) {
				return "jobList.unhandledJob";
			} else if (mState == StateType.FAILED) {
				return "jobList.unhandledJobFailed";
			} else if (mState == StateType.HANDLED_OK) {
				return "jobList.handledJob";
			} else if (mState == StateType.HANDLED_FAILED) {
				return "jobList.handledJobFailed";
			} else {
				throw new Error(); // if you get this error: extend conditions above.
			}
		}

		public boolean isSelected() {
			return mSelected;
		}
	}
}
