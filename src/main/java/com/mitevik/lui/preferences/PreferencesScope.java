package com.mitevik.lui.preferences;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.ObjectInputStream;

import javax.servlet.http.HttpSession;

public class PreferencesScope extends PreferencesBase<PreferencesScope.Key, PreferencesScope.Entry> {
	private final static int VERSION = 1;
	private final static String SESSION_KEY = PreferencesScope.class.toString();

	private final CacheScope mScope;

	private PreferencesScope(final CacheScope scope) {
		super();
		mScope = scope;
	}

	public static PreferencesScope getFromSession(final HttpSession session) {
		return (PreferencesScope) session.getAttribute(SESSION_KEY);
	}

	public static PreferencesScope getPreferences(final CacheScope scope) {
		return getFromCache(new PreferencesScope(scope), true);
	}

	public static PreferencesScope getPreferences(final CacheScope scope, final HttpSession session) {
		final PreferencesScope ret = getPreferences(scope);
		session.setAttribute(SESSION_KEY, ret);
		return ret;
	}

	public static PreferencesScope getPreferencesIfExists(final CacheScope theScope) {
		return getFromCache(new PreferencesScope(theScope), false);
	}

	public static void readFromImport(final CacheScope cacheScope, final ObjectInputStream tObjectInputStream) throws InternalServerException {
		final PreferencesScope preferences = getFromCache(new PreferencesScope(cacheScope), true);
		assert preferences != null;
		preferences.readFromImport(tObjectInputStream);
	}

	@Override protected int getVersion() {return VERSION;}


	@Override protected String getDomain() {return LUIReg.Key.SCOPE_PREFERENCES.mFullKey;}
	@Override protected LUIReg.Key getStoreKey() {
		return mScope.isGroupScope() ? LUIReg.Key.SCOPE_PREFERENCES.subkeyForGroup() : LUIReg.Key.SCOPE_PREFERENCES.subkeyForSingle();
	}
	@Override protected LUIReg.Entry getStoreEntry() {return LUIReg.Entry.make(mScope.getScopeID());}

	@Override protected Entry getDefaultEntry() { return Entry.DEFAULT; }

	@Override public synchronized void storeIfOwnerIsAlive() throws InternalServerException {
		if (mScope.isGroupScope()) {
			if(mScope.getGroupNameOfGroupScope() != null) {
				store();
			}
		} else if(LUIMain.getUserCache().existsUser(mScope.getmRef())) {
			store();
		}
	}

	public static class Key extends PreferencesBase.KeyBase {
		private Key(final String name) {super(name);}
		private Key standardSubkey(final Object subkeyName) {
			return new Key(mName + "\u0006" + subkeyName);
		}


		public static final Key KEY_PDF_FONT_EMBEDDING = new Key("PDFFontEmbedding");

		public static final Key TEMPLATE = new Key("Template");

		public static final Key JOB_STATISTICS = new Key("Statistics");
		public static final Key JOB_STATISTICS__THRESHOLD_OPEN_RATE = JOB_STATISTICS.standardSubkey("ThresholdViewRate");
		public static final Key JOB_STATISTICS__THRESHOLD_BOUNCE_RATE = JOB_STATISTICS.standardSubkey("ThresholdBounceRate");
		public static final Key JOB_STATISTICS__THRESHOLD_CLICK_RATE = JOB_STATISTICS.standardSubkey("ThresholdClickRate");

		public static final Key RWH_HEALTH = new Key("RWHHealth");
		public static final Key RWH_HEALTH__THRESHOLD_SEVEN_DAY_GROWTH = RWH_HEALTH.standardSubkey("ThresholdSevenDayGrowth");
		public static final Key RWH_HEALTH__THRESHOLD_THIRTY_DAY_GROWTH = RWH_HEALTH.standardSubkey("ThresholdThirtyDayGrowth");
		public static final Key RWH_HEALTH__THRESHOLD_NINETY_DAY_GROWTH = RWH_HEALTH.standardSubkey("ThresholdNinetyDayGrowth");

		public static final Key RWH_HEALTH__CONSIDER_ADMIN_ADDS_DELETES = RWH_HEALTH.standardSubkey("ConsiderAdminAddsDeletes");

		public static final Key HIDDEN = new Key("Hidden");
		public static final Key HIDDEN__OPEN_RATE_METRIC_DISABLED = HIDDEN.standardSubkey("openRateMetricDisabled");
		public static final Key HIDDEN__OPEN_RATE_TRACKING_DISABLED = HIDDEN.standardSubkey("openRateTrackingDisabled");

	}

	public static class Entry extends PreferencesBase.EntryBase {

		private Entry(final String name) {super(name);}


		public static final Entry DEFAULT = new Entry("Default");
	}


	@Deprecated public static class DeprecatedKey extends Key {
		private DeprecatedKey(final String name) {super(name);}

		public static final Key TEMPLATE__IMAGES_EMBEDDED_IN_MAIL_CONTENT = new DeprecatedKey("Template\u0006ImagesEmbeddedInMailContent");
	}

	@Override protected void convertToCurrentVersion(int oldVersion) {
		if(oldVersion == 0) {
			convertVersion0To1();
			oldVersion = 1;
		}
		assert oldVersion == getVersion();
	}

	private void convertVersion0To1() {
		deleteKey(DeprecatedKey.TEMPLATE__IMAGES_EMBEDDED_IN_MAIL_CONTENT);
	}

}
