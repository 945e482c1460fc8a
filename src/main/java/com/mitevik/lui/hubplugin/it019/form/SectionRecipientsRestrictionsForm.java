/*
 * Holds the recipients-type restriction settings and the daily and monthly mail delivery limits
 * for one registry level, reading them from the main registry and writing them back through a
 * registry proxy. readFromRegistry fills both the editable states and the inherited values.
 * Inherited values come from the application entry below the application level, and from built-in
 * defaults at the application level itself. The page then edits the fields through string setters,
 * simplified boolean setters, setInherit and setSystemDefault, with reset and validate run around
 * request binding. storeInRegistry either deletes the level's restriction entry when inheriting or
 * writes the four states, and writes limits only when no external limit exists for the key.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.recipients.model.it019.RecipientsRestriction;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class SectionRecipientsRestrictionsForm extends SettingsSectionBaseForm
{

	/**
	 * Table written back as the restriction entry: it is the stored table itself when one exists,
	 * otherwise a fresh empty one, so storeInRegistry updates that table in place and entries for
	 * other types remain as loaded.
	 */
	protected Hashtable<RecipientsType, RecipientsRestriction> 	mRecipientsTypesState;
	protected RecipientsRestriction								mStateCSV;
	protected RecipientsRestriction								mStateListservList;
	protected RecipientsRestriction								mStateListservSelect;
	protected RecipientsRestriction                             mStateDBSelect;

	/**
	 * Values the level gets from above; they are shown to the user and copied into the editable
	 * states only when inheritance is switched off.
	 */
	private RecipientsRestriction								mInheritedStateCSV;
	private RecipientsRestriction								mInheritedStateListservList;
	private RecipientsRestriction								mInheritedStateListservSelect;
	private RecipientsRestriction		                        mInheritedStateDBSelect;

	private boolean 											mInherit;
	private boolean                                             mAdvanced;

	/**
	 * True when either external limit entry exists for the key; the limits are then shown but
	 * storeInRegistry leaves the normal limit entries untouched.
	 */
	private boolean                                             mMailLimitExternallyDefined;
	/**
	 * Limits are kept as strings so the form can carry empty or malformed input until validate
	 * checks it; null or empty means no limit entry.
	 */
	private String                                              mDailyMailLimit;
	private String                                              mInheritedDailyMailLimit;
	private String                                              mMonthlyMailLimit;
	private String                                              mInheritedMonthlyMailLimit;

	public SectionRecipientsRestrictionsForm()
	{
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException
	{
		HUBReg regAPI = new HUBReg(RegistryHub.getMainRegistry());

		// Key of the level the form currently edits; compared against the application key below to
		// tell the top level from lower ones.
		HUBReg.Key regKey = getRegKeyForCurrentFormState ();

		// Built-in defaults serve as the inherited values at the application level, and as the
		// application values below it when the application has no entry.
		Hashtable defaultRecipientsRestrictions = HUBReg.Entry.createDefaultRecipientsRestrictions();
		mInheritedStateCSV = (RecipientsRestriction) defaultRecipientsRestrictions.get(RecipientsType.CSV);
		mInheritedStateListservList = (RecipientsRestriction) defaultRecipientsRestrictions.get(RecipientsType.LISTSERV_LIST);
		mInheritedStateListservSelect = (RecipientsRestriction) defaultRecipientsRestrictions.get(RecipientsType.LISTSERV_SELECT);
		mInheritedStateDBSelect = (RecipientsRestriction) defaultRecipientsRestrictions.get (RecipientsType.LUI_DB);

		Hashtable applicationLevelRecipientsRestrictions =  (Hashtable) regAPI.get (HUBReg.Key.APPLICATION, HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS);
		if (applicationLevelRecipientsRestrictions == null)
			applicationLevelRecipientsRestrictions = defaultRecipientsRestrictions;

		// Below the application level, the inherited values come from the application entry, and
		// the editable states stay null unless this level has its own entry.
		if (!regKey.equals(HUBReg.Key.APPLICATION))
		{
			mInheritedStateCSV = (RecipientsRestriction)applicationLevelRecipientsRestrictions.get (RecipientsType.CSV);
			mInheritedStateListservList = (RecipientsRestriction)applicationLevelRecipientsRestrictions.get (RecipientsType.LISTSERV_LIST);
			mInheritedStateListservSelect = (RecipientsRestriction)applicationLevelRecipientsRestrictions.get (RecipientsType.LISTSERV_SELECT);
			mInheritedStateDBSelect = (RecipientsRestriction)applicationLevelRecipientsRestrictions.get (RecipientsType.LUI_DB);

			mStateCSV = null;
			mStateListservList = null;
			mStateListservSelect = null;
			mStateDBSelect = null;
		}
		else
		{
			// At the application level the editable states start as the defaults, so an
			// application without a stored entry shows the defaults.
			mStateCSV = (RecipientsRestriction) defaultRecipientsRestrictions.get(RecipientsType.CSV);
			mStateListservList = (RecipientsRestriction) defaultRecipientsRestrictions.get(RecipientsType.LISTSERV_LIST);
			mStateListservSelect = (RecipientsRestriction) defaultRecipientsRestrictions.get(RecipientsType.LISTSERV_SELECT);
			mStateDBSelect = (RecipientsRestriction) defaultRecipientsRestrictions.get (RecipientsType.LUI_DB);
		}

		mRecipientsTypesState = (Hashtable<RecipientsType, RecipientsRestriction>)regAPI.get(regKey, HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS);
		// A stored entry at this key means the level has its own settings; a type missing from
		// that table leaves its state null.
		if (mRecipientsTypesState != null)
		{
			mInherit = false;

			mStateCSV = mRecipientsTypesState.get(RecipientsType.CSV);
			mStateListservList = mRecipientsTypesState.get(RecipientsType.LISTSERV_LIST);
			mStateListservSelect = mRecipientsTypesState.get(RecipientsType.LISTSERV_SELECT);
			mStateDBSelect = mRecipientsTypesState.get(RecipientsType.LUI_DB);
		}
		else
		{
			// Without an entry, lower levels inherit; the application level cannot, so there
			// mInherit is false and the default states stay in place.
			mInherit = !regKey.equals(HUBReg.Key.APPLICATION);
			mRecipientsTypesState = new Hashtable<RecipientsType, RecipientsRestriction>();
		}

		// Inherited limits are looked up only below the application level; at the application
		// level they are not assigned here.
		if (!regKey.equals(HUBReg.Key.APPLICATION))
		{
			Integer appDailyMailLimit = (Integer) regAPI.get (HUBReg.Key.APPLICATION, HUBReg.Entry.DAILY_MAIL_DELIVERY_LIMIT);
			mInheritedDailyMailLimit = appDailyMailLimit != null ? appDailyMailLimit.toString() : null;
			Integer appMonthlyMailLimit = (Integer) regAPI.get (HUBReg.Key.APPLICATION, HUBReg.Entry.MONTHLY_MAIL_DELIVERY_LIMIT);
			mInheritedMonthlyMailLimit = appMonthlyMailLimit != null ?
					appMonthlyMailLimit.toString() : null;
		}

		Integer dailyMailLimitValue = (Integer) regAPI.get (regKey, HUBReg.Entry.EXTERNAL_DAILY_MAIL_DELIVERY_LIMIT);
		Integer monthlyMailLimitValue = (Integer) regAPI.get (regKey, HUBReg.Entry.EXTERNAL_MONTHLY_MAIL_DELIVERY_LIMIT);
		// Either external limit marks both limits as external, and the missing one becomes 0.
		// External daily 500 with no monthly gives "500" and "0"; only monthly 9000 gives "0" and
		// "9000". Because one of the two is non-null here, the inner check covers the remaining
		// case.
		mMailLimitExternallyDefined = dailyMailLimitValue != null || monthlyMailLimitValue != null;
		if (mMailLimitExternallyDefined)
		{
			if (dailyMailLimitValue == null)
				dailyMailLimitValue = 0;
			else
			{
				if (monthlyMailLimitValue == null)
					monthlyMailLimitValue = 0;
			}
		}
		else
		{
			// Without external limits, the normally stored limits are shown, or null when absent.
			dailyMailLimitValue = (Integer) regAPI.get (regKey, HUBReg.Entry.DAILY_MAIL_DELIVERY_LIMIT);
			monthlyMailLimitValue = (Integer) regAPI.get (regKey, HUBReg.Entry.MONTHLY_MAIL_DELIVERY_LIMIT);
		}
		mDailyMailLimit = dailyMailLimitValue != null ? dailyMailLimitValue.toString() : null;
		mMonthlyMailLimit = monthlyMailLimitValue != null ? monthlyMailLimitValue.toString() : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException
	{
		// For a group level whose group is not in the user list, nothing is written.
		if (isForGroupLevel() &&
			RegistryHub.getUserList().getGroup(mGroup) == null)
		{
			return;
		}

		// Writes go through a registry proxy for mRegDomain, while readFromRegistry reads the main
		// registry directly.
		HUBReg regAPI = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain
				, "application"
				, "HubRegProxy"
				));

		HUBReg.Key regKey = getRegKeyForCurrentFormState ();

		// Inheriting removes this level's own entry so that readFromRegistry finds no entry and
		// reports the level as inheriting again.
		if (mInherit)
			regAPI.delete(regKey, HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS);

		else
		{
			// All four states are written. A null state removes that type's entry, since the
			// table holds no null values.
			putState(RecipientsType.CSV, mStateCSV);
			putState(RecipientsType.LISTSERV_LIST, mStateListservList);
			putState(RecipientsType.LISTSERV_SELECT, mStateListservSelect);
			putState(RecipientsType.LUI_DB, mStateDBSelect);

			regAPI.put(regKey, HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS, mRecipientsTypesState);
		}


		// External limits are left alone. Otherwise an empty or null field deletes the entry and
		// any other text is parsed; text that validate rejects would throw NumberFormatException
		// here, so validate has to pass first.
		if (!mMailLimitExternallyDefined)
		{
			if (mDailyMailLimit != null && !mDailyMailLimit.isEmpty ())
			regAPI.put(regKey, HUBReg.Entry.DAILY_MAIL_DELIVERY_LIMIT,
					Integer.parseInt(mDailyMailLimit));
			else
				regAPI.delete(regKey, HUBReg.Entry.DAILY_MAIL_DELIVERY_LIMIT);

			if (mMonthlyMailLimit != null && !mMonthlyMailLimit.isEmpty ())
			regAPI.put(regKey, HUBReg.Entry.MONTHLY_MAIL_DELIVERY_LIMIT,
					Integer.parseInt(mMonthlyMailLimit));
			else
				regAPI.delete(regKey, HUBReg.Entry.MONTHLY_MAIL_DELIVERY_LIMIT);
		}
	}

	private void putState(RecipientsType type, RecipientsRestriction state)
	{
		if (state == null)
			mRecipientsTypesState.remove(type);
		else
			mRecipientsTypesState.put(type, state);
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
		// Unchecked checkboxes send no parameter, so each simple flag is cleared before binding
		// and only boxes present in the request set their type back to AVAILABLE. The listserv
		// select state has no checkbox and is not touched.
		if (request.getParameter("mRecipientsRestrictions.simpleCSV") == null)
			setSimpleCSV(false);

		if (request.getParameter("mRecipientsRestrictions.simpleDBSelect") == null)
			setSimpleDBSelect(false);

		if (request.getParameter("mRecipientsRestrictions.simpleListservList") == null)
			setSimpleListservList(false);
	}

	@Override
	public void validate(ActionErrors errors, ActionMapping mapping, HttpServletRequest request)
	{
		// Each limit must be empty or a non-negative int; a failure adds the general message plus
		// a marker on the field. "-5" parses but is below 0 and "12x" throws, so both get the two
		// errors, while "0" passes. Numbers outside the int range also fail to parse.
		boolean dailyMailLimitOK = true;
		if (mDailyMailLimit != null && !mDailyMailLimit.isEmpty()) {
			dailyMailLimitOK = false;
			try {
				int i = Integer.parseInt(mDailyMailLimit);
				if (i < 0)
					errors.add("errors", new ActionError("plugin/LUI19/recipientsRestrictions.err.invalidDailyMailLimit"));
				else
					dailyMailLimitOK = true;
			} catch (NumberFormatException e) {
				errors.add("errors", new ActionError("plugin/LUI19/recipientsRestrictions.err.invalidDailyMailLimit"));
			}
			if (!dailyMailLimitOK)
				errors.add("mRecipientsRestrictions.mDailyMailLimit", new ActionError("app.err.fieldMarker"));
		}
		if (mMonthlyMailLimit != null && !mMonthlyMailLimit.isEmpty()) {
			boolean monthlyMailLimitOK = false;
			try {
				int i = Integer.parseInt(mMonthlyMailLimit);
				if (i < 0)
					errors.add("errors", new ActionError("plugin/LUI19/recipientsRestrictions.err.invalidMonthlyMailLimit"));
				else
					monthlyMailLimitOK = true;
			} catch (NumberFormatException e) {
				errors.add("errors", new ActionError("plugin/LUI19/recipientsRestrictions.err.invalidMonthlyMailLimit"));
			}
			if (!monthlyMailLimitOK)
				errors.add("mRecipientsRestrictions.mMonthlyMailLimit", new ActionError("app.err.fieldMarker"));
		}
	}

	public boolean ismMailLimitExternallyDefined() {
		return mMailLimitExternallyDefined;
	}

	/**
	 * State getters and setters carry enum values as strings for the page; getters return null for
	 * unset states, and setters convert through Util.safeValueOf.
	 */
	public String getmStateCSV()
	{
		return mStateCSV == null ? null : mStateCSV.toString();
	}

	public String getmStateListservList()
	{
		return mStateListservList == null ? null : mStateListservList.toString();
	}

	public String getmStateListservSelect()
	{
		return mStateListservSelect == null ? null : mStateListservSelect.toString();
	}

	public String getmStateDBSelect ()
	{
	    return mStateDBSelect == null ? null : mStateDBSelect.toString();
	}

	public void setmStateCSV(String stateCSV)
	{
		mStateCSV = Util.safeValueOf(RecipientsRestriction.class, stateCSV);
	}

	public void setmStateListservList(String stateListservList)
	{
		mStateListservList = Util.safeValueOf(RecipientsRestriction.class, stateListservList);
	}

	public void setmStateListservSelect(String stateListservSelect)
	{
		mStateListservSelect = Util.safeValueOf(RecipientsRestriction.class, stateListservSelect);
	}

	public void setmStateDBSelect(String stateDBSelect)
	    {
	        mStateDBSelect = Util.safeValueOf(RecipientsRestriction.class, stateDBSelect);
	    }

	public String getmInheritedStateCSV()
	{
		return mInheritedStateCSV == null ? null : mInheritedStateCSV.toString();
	}
	public String getmInheritedStateListservList()
	{
		return mInheritedStateListservList == null ? null : mInheritedStateListservList.toString();
	}
	public String getmInheritedStateListservSelect()
	{
		return mInheritedStateListservSelect == null ? null : mInheritedStateListservSelect.toString();
	}

	public String getmInheritedStateDBSelect()
	{
	    return mInheritedStateDBSelect  == null ? null : mInheritedStateDBSelect.toString();
	}

	public String getmInheritedDailyMailLimit() {
		return mInheritedDailyMailLimit;
	}

	public String getmDailyMailLimit() {
		return mDailyMailLimit;
	}

	public void setmDailyMailLimit(String mDailyMailLimit) {
		this.mDailyMailLimit = mDailyMailLimit;
	}

	public String getmInheritedMonthlyMailLimit() {
		return mInheritedMonthlyMailLimit;
	}

	public String getmMonthlyMailLimit() {
		return mMonthlyMailLimit;
	}

	public void setmMonthlyMailLimit(String mMonthlyMailLimit) {
		this.mMonthlyMailLimit = mMonthlyMailLimit;
	}


	public boolean isAdvanced()
	{
		return mAdvanced;
	}

	public void setAdvanced(boolean advanced)
	{
		mAdvanced = advanced;
	}

	public boolean isInherit()
	{
		return mInherit;
	}

	/**
	 * Turning inheritance off copies the inherited values in as a starting point; copying happens
	 * only on a true-to-false change, so repeated calls keep edits. Turning it on also leaves
	 * advanced mode.
	 */
	public void setInherit(boolean inherit)
	{
		if (mInherit && !inherit)
		{
			mStateCSV = mInheritedStateCSV;
			mStateDBSelect = mInheritedStateDBSelect;
			mStateListservList = mInheritedStateListservList;
			mStateListservSelect = mInheritedStateListservSelect;
		}

		mInherit = inherit;

		if (mInherit)
		{
			mAdvanced = false;
		}
	}

	/**
	 * The argument is not read. CSV, DB-select and listserv-list states go back to the defaults
	 * only where they are AVAILABLE_IN_TARGET_GROUP_ONLY, and the listserv-select state goes to
	 * its default unless it is NOT_AVAILABLE; advanced mode then ends.
	 */
	public void setSystemDefault (boolean systemDefault)
	{
		Hashtable defaultRecipientsRestrictions = HUBReg.Entry.createDefaultRecipientsRestrictions();

		if (mStateCSV == RecipientsRestriction.AVAILABLE_IN_TARGET_GROUP_ONLY)
		{
			mStateCSV = (RecipientsRestriction) defaultRecipientsRestrictions.get(RecipientsType.CSV);
		}

		if (mStateDBSelect == RecipientsRestriction.AVAILABLE_IN_TARGET_GROUP_ONLY)
		{
		    mStateDBSelect = (RecipientsRestriction) defaultRecipientsRestrictions.get(RecipientsType.LUI_DB);
		}

		if (mStateListservList == RecipientsRestriction.AVAILABLE_IN_TARGET_GROUP_ONLY)
		{
		    mStateListservList = (RecipientsRestriction) defaultRecipientsRestrictions.get(RecipientsType.LISTSERV_LIST);
		}

		if (mStateListservSelect != RecipientsRestriction.NOT_AVAILABLE)
		{
			mStateListservSelect = (RecipientsRestriction) defaultRecipientsRestrictions.get(RecipientsType.LISTSERV_SELECT);
		}

		mAdvanced = false;
	}

	// simplified UI

	public boolean isSimpleCSV()
	{
		// The simple UI maps a type onto a checkbox: checked is AVAILABLE, unchecked is
		// NOT_AVAILABLE, so AVAILABLE_IN_TARGET_GROUP_ONLY and null both read as unchecked.
		return mStateCSV == RecipientsRestriction.AVAILABLE;
	}

	public boolean isInheritedSimpleCSV()
	{
		return mInheritedStateCSV == RecipientsRestriction.AVAILABLE;
	}

	public void setSimpleCSV(boolean simpleCSV)
	{
		mStateCSV = simpleCSV ? RecipientsRestriction.AVAILABLE : RecipientsRestriction.NOT_AVAILABLE;
	}

	public boolean isSimpleDBSelect()
	{
		return mStateDBSelect == RecipientsRestriction.AVAILABLE;
	}

	public boolean isInheritedSimpleDBSelect()
	{
		return mInheritedStateDBSelect == RecipientsRestriction.AVAILABLE;
	}

	public void setSimpleDBSelect(boolean simpleDBSelect)
	{
		mStateDBSelect = simpleDBSelect ? RecipientsRestriction.AVAILABLE : RecipientsRestriction.NOT_AVAILABLE;
	}

	public boolean isSimpleListservList()
	{
		return mStateListservList == RecipientsRestriction.AVAILABLE;
	}

	public boolean isInheritedSimpleListservList()
	{
		return mInheritedStateListservList == RecipientsRestriction.AVAILABLE;
	}

	public void setSimpleListservList(boolean simpleListservList)
	{
		mStateListservList = simpleListservList ? RecipientsRestriction.AVAILABLE : RecipientsRestriction.NOT_AVAILABLE;
	}

	/**
	 * The simple UI fits only outside advanced mode, and only when the shown values (the inherited
	 * ones when inheriting, the own ones otherwise) have no target-group-only restriction and
	 * listserv select is NOT_AVAILABLE. A null listserv-select state therefore also fails the
	 * check.
	 */
	public boolean isCompatibleWithSimpleUI()
	{
		if (mAdvanced) return false;

		if (mInherit)
		{
			return mInheritedStateCSV != RecipientsRestriction.AVAILABLE_IN_TARGET_GROUP_ONLY &&
					mInheritedStateDBSelect != RecipientsRestriction.AVAILABLE_IN_TARGET_GROUP_ONLY &&
					mInheritedStateListservList != RecipientsRestriction.AVAILABLE_IN_TARGET_GROUP_ONLY &&
					mInheritedStateListservSelect == RecipientsRestriction.NOT_AVAILABLE;
		}

		return mStateCSV != RecipientsRestriction.AVAILABLE_IN_TARGET_GROUP_ONLY &&
				mStateDBSelect != RecipientsRestriction.AVAILABLE_IN_TARGET_GROUP_ONLY &&
				mStateListservList != RecipientsRestriction.AVAILABLE_IN_TARGET_GROUP_ONLY &&
				mStateListservSelect == RecipientsRestriction.NOT_AVAILABLE;

	}

}
