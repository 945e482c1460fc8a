/*
 * Holds the choices offered on a user's first login: a time zone, a number format, the first day
 * of the week, and the state of a dialog that offers to import classic LISTSERV lists. The
 * constructor reads the current user from the session, records whether a list conversion is
 * already pending for that user, counts the user's classic lists, and guesses a number format from
 * the session locale. The time zone starts as a guess from setRawOffsetRelativeToGMT and counts as
 * confirmed once setTimeZoneID is called. The set of importable lists stays null until
 * loadClassicListDetails runs, so readers of that set must call it first.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.model.PendingClassicListservListsConversionTask;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZListservListNameAndTitle;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class FirstLoginSettingsViewData extends Struts2ViewData {
	/**
	 * Built from the simple class name, giving "FirstLoginSettingsViewData.sessionKey".
	 */
	public static final String SESSION_KEY = FirstLoginSettingsViewData.class.getSimpleName() + ".sessionKey";

	private final HttpSession mSession;

	private User mCurrentUser;

	/**
	 * Timezone-ID of user, either guessed from the offset relative to GMT
	 * or confirmed by the user.
	 */
	private String mTimeZoneID;
	/**
	 * Only setTimeZoneID sets this; a guess from the GMT offset leaves it false.
	 */
	private boolean mTimeZoneConfirmed;

	private boolean mSundayFirstDayOfWeek;
	private String mNumberFormat;

	private final Vector<HTMLSelectOption> mNumberFormatOptions;

	/**
	 * Bundle text describing the guessed format, used as the first argument of
	 * getGuessedSettingsInfo.
	 */
	private final String mGuessedNumberFormatInfo;

	/**
	 * Fixed at construction; admins always get 0 here.
	 */
	private final int mCountOfClassicLISTSERVLists;
	/**
	 * Null until loadClassicListDetails is called.
	 */
	private TreeSet<ZListservListNameAndTitle> mClassicListsAvailableForImport;

	private boolean mInfoAboutImportableClassicListsHidden;

	private boolean mProceedWithImportAllowed;

	private boolean mImportDialogHiddenForSession;

	private boolean mClassicListDetailsLoaded;

	private final boolean mClassicListConversionAlreadyRunning;

	public FirstLoginSettingsViewData(ResourceBundle pBundle, HttpSession pSession) throws InvalidUsageException, InternalServerException {
		super(pBundle);
		mSession = pSession;

		// The following lines call methods on mCurrentUser, so a User must be stored under
		// User.SESSION_KEY before this view data is created.
		mCurrentUser = (User) LUIMain.getFromSessionSafely(mSession, User.SESSION_KEY);

		// A non-null conversion set for the user's scope means a conversion is pending; this is
		// checked once and not refreshed later.
		mClassicListConversionAlreadyRunning =
			PendingClassicListservListsConversionTask.getInstance().getConversionSetForScope(mCurrentUser) != null;

		// Admins skip the lookup and get zero lists.
		mCountOfClassicLISTSERVLists = mCurrentUser.isAdmin() ? 0 : mCurrentUser.getCountOfClassicLISTSERVLists(mSession);

		final Locale lLocale = LoginAction.getLocale(mSession);

		final String lLang = lLocale.getLanguage();
		final String lCountry = lLocale.getCountry();

		// initialize number format ...

		if (lLang.equals((new Locale("en")).getLanguage())) {
			mNumberFormat = "en-US";
			mGuessedNumberFormatInfo = mBundle.getString("userSettings/preferences/userInterface.msg.numberCommaDot");
		}
		else if (lLang.equals((new Locale("de")).getLanguage())) {
			if("CH".equals(lCountry)) {
				mNumberFormat = "de-CH"; //4'000,10
				mGuessedNumberFormatInfo = mBundle.getString("userSettings/preferences/userInterface.msg.numberApostropheDot");
			}
			else {
				mNumberFormat = "de-DE"; //4.000,10
				mGuessedNumberFormatInfo = mBundle.getString("userSettings/preferences/userInterface.msg.numberDotComma");
			}
		}
		else {
			mNumberFormat = "be-RU"; //4 000,10
			mGuessedNumberFormatInfo = mBundle.getString("userSettings/preferences/userInterface.msg.numberSpaceComma");
		}

		// The four option values are the same codes the guess above can assign, so the guessed
		// format is always one of the options. The labels reuse the bundle keys of the guess info.
		mNumberFormatOptions = new Vector<>();
		// must match the textes in "userInterface.msg.number..."-messages of resource-bundle!
		mNumberFormatOptions.add(new HTMLSelectOption("en-US", mBundle.getString("userSettings/preferences/userInterface.msg.numberCommaDot")));
		mNumberFormatOptions.add(new HTMLSelectOption("de-DE", mBundle.getString("userSettings/preferences/userInterface.msg.numberDotComma")));
		mNumberFormatOptions.add(new HTMLSelectOption("de-CH", mBundle.getString("userSettings/preferences/userInterface.msg.numberApostropheDot")));
		mNumberFormatOptions.add(new HTMLSelectOption("be-RU", mBundle.getString("userSettings/preferences/userInterface.msg.numberSpaceComma")));
	}

	/**
	 * Marks the details as loaded so the view can tell an empty set from a set that was never
	 * fetched.
	 */
	public void loadClassicListDetails() throws InternalServerException {
		mClassicListsAvailableForImport = mCurrentUser.getClassicListsAvailableForImport(mSession);

		mClassicListDetailsLoaded = true;
	}

	public boolean isInfoAboutImportableClassicListsHidden() {
		return mInfoAboutImportableClassicListsHidden;
	}

	public void setInfoAboutImportableClassicListsHidden(boolean pInfoAboutImportableClassicListsHidden) {
		mInfoAboutImportableClassicListsHidden = pInfoAboutImportableClassicListsHidden;
	}

	public boolean isProceedWithImportAllowed() {
		return mProceedWithImportAllowed;
	}

	public void setProceedWithImportAllowed(boolean pProceedWithImportAllowed) {
		mProceedWithImportAllowed = pProceedWithImportAllowed;

		// Refusing the import also hides the dialog for the rest of the session; allowing it does
		// not clear an earlier hide.
		if (!mProceedWithImportAllowed)
			mImportDialogHiddenForSession = true;
	}

	public boolean isImportDialogHiddenForSession() {
		return mImportDialogHiddenForSession;
	}

	public void setImportDialogHiddenForSession(boolean pImportDialogHiddenForSession) {
		mImportDialogHiddenForSession = pImportDialogHiddenForSession;
	}

	/**
	 * Takes the first zone that has this offset and leaves mTimeZoneConfirmed unchanged, so the
	 * result still counts as a guess.
	 */
	public void setRawOffsetRelativeToGMT(int pRawOffsetRelativeToGMT) {
		mTimeZoneID = TimeZoneUtil.getIdOfFirstTimeZoneWithOffset(pRawOffsetRelativeToGMT);
	}

	public Vector<HTMLSelectOption> getAvailableTimeZones() {
		return TimeZoneUtil.getTimeZoneSelectionOptions(mSession, true);
	}

	public String getTimeZoneID() {
		return mTimeZoneID;
	}

	public boolean isTimeZoneGuessed() {
		// False both when no ID is set and when the user confirmed one.
		return mTimeZoneID != null && !mTimeZoneConfirmed;
	}

	public int getCountOfClassicLISTSERVLists() {
		return mCountOfClassicLISTSERVLists;
	}

	public int getCountOfClassicListsAvailableForImport() {
		// Requires loadClassicListDetails to have run; before that the set is null.
		return mClassicListsAvailableForImport.size();
	}

	public TreeSet<ZListservListNameAndTitle> getClassicListsAvailableForImport() {
		return mClassicListsAvailableForImport;
	}

	public String getGuessedSettingsInfo() {
		// The second argument looks up "date.zone." plus the ID, e.g. "date.zone.Europe/Berlin".
		// ResourceBundle.getString throws MissingResourceException when a key is absent, so a time
		// zone ID with a matching bundle entry must be set first.
		return Util.format(mBundle, "login.msg.firstLoginSettingsGuessed",
			new Object[] {
				mGuessedNumberFormatInfo,
				mBundle.getString("date.zone." + mTimeZoneID)});
	}

	/**
	 * Any explicitly set ID counts as confirmed, even if it equals the guess.
	 */
	public void setTimeZoneID(String pTimeZoneID) {
		mTimeZoneID = pTimeZoneID;
		mTimeZoneConfirmed = true;
	}

	public boolean isSundayFirstDayOfWeek() {
		return mSundayFirstDayOfWeek;
	}

	public void setSundayFirstDayOfWeek(boolean pSundayFirstDayOfWeek) {
		mSundayFirstDayOfWeek = pSundayFirstDayOfWeek;
	}

	public String getNumberFormat() {
		return mNumberFormat;
	}

	public void setNumberFormat(String pNumberFormat) {
		// The value is stored as given; it is not checked against mNumberFormatOptions.
		mNumberFormat = pNumberFormat;
	}

	public Vector<HTMLSelectOption> getNumberFormatOptions() {
		return mNumberFormatOptions;
	}

	public boolean isClassicListDetailsLoaded() {
		return mClassicListDetailsLoaded;
	}

	public boolean isClassicListConversionAlreadyRunning() {
		return mClassicListConversionAlreadyRunning;
	}
}
