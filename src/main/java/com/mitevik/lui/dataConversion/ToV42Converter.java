/*
 * Converts stored data to internal version 42 by running a list of steps. The steps cover mail
 * jobs and A/B-split jobs with database/LDAP recipients, cached target groups, hosted data
 * importers, database drop-ins and suppression list import settings, and end by building per-scope
 * database server whitelists from the connection settings cache. Each element is converted with
 * its owning scope, or null if that owner no longer exists, and a callback stores it. One map of
 * scope existence is shared by all steps: job steps mark job owners as existing, and later steps
 * look up or compute the rest. Public static helpers turn old plugin or LDAP parameters into
 * connection values and into a DatabaseSource linked to a reused or newly saved connection
 * settings entry of a scope.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.ExceptionAwareIteratorChain;
import com.mitevik.lib.util.ExceptionAwareProcessingIterator;
import com.mitevik.lib.util.ExceptionSkippingIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.odbc.ODBCDriverParameters;
import com.mitevik.lui.db.oracle.Oracle8iThinDriverParameters;
import com.mitevik.lui.db.oracle.OracleThinDriverParameters;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.ABSplitJobSummariesTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.hosted.model.SuppressionListCache;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.SuppressionListImportSettings;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesLDAP;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;
import com.mitevik.lui.model.it019.DatabaseSourceLDAP;
import com.mitevik.lui.model.it019.DropInElementDB;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.recipients.model.it019.ABSplitDBListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipientsBase;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.DBListRecipients;
import com.mitevik.lui.recipients.model.it019.LDAPSource;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.SQLSourceDBList;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDBList;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * The converter to internal data version 42.
 *
 */
public class ToV42Converter extends ConverterBase {

	/**
	 * Registers the conversion steps in the order they should run, sharing one scope-existence map
	 * across them, then executes the list.
	 */
	@Override
	protected void performConversion() throws IOException, InternalServerException, ExceptionAwareIterator.IteratorException, SQLException, ConversionErrorsException {
		// Activate database features
		JobCache.sDatabaseReady = true;

		// Map to perform caching of 'scopeExists' for all scopes stored in caches
		HashMap<CacheScope, Boolean> scopeExistencesCache = new HashMap<CacheScope, Boolean>();

		// The conversion steps
		ConversionStepList steps = new ConversionStepList();

		// Selects the ids of jobs whose recipients type is LUI_DB from the version 42 job
		// summaries table and converts them one by one. The first SQL or internal server error
		// ends the whole step as a ConversionStepException, unlike the cached-element steps below,
		// which try every element first.
		steps.addStep(
			"Converting mail jobs with database/ldap recipients",
			() -> {
				try (
					Connection con = LUIMain.getMainDBConnection();
					PreparedStatement ps = con.prepareStatement("select "+JobSummariesTable.Col.JOB_ID.name()+" from "+TableList.getTable(TableID.JOB_SUMMARIES_TABLE, 42).getName()+" where "+JobSummariesTable.Col.RECIPIENTS_TYPE.name()+"=?")
				) {
					ps.setString(1, RecipientsType.LUI_DB.toString());
					// The result set is not a resource of the try, but it is closed together with
					// its statement under JDBC rules.
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						String jobId = rs.getString(1);
						LUIMain.sLogger.log("Working on mail job "+jobId);
						convertJob(jobId, scopeExistencesCache);
					}
				} catch (SQLException | InternalServerException x) {
					throw new ConversionStep.ConversionStepException(x);
				}
				return ConversionStep.Result.OK_CONTINUE;
			}
		);

		// Reads every A/B-split job id without filtering by recipients type, because
		// convertABSplitJob itself skips jobs that have no database list recipients.
		steps.addStep(
			"Converting A/B-split jobs with database/ldap recipients",
			() -> {
				try (
					Connection con = LUIMain.getMainDBConnection();
					Statement s = con.createStatement();
				) {
					ResultSet rs = s.executeQuery("select "+ABSplitJobSummariesTable.Col.JOB_ID.name()+" from "+TableList.getTable(TableID.AB_SPLIT_JOB_SUMMARIES_TABLE, 42).getName());
					while (rs.next()) {
						String jobId = rs.getString(1);
						LUIMain.sLogger.log("Working on A/B-split job "+jobId);
						convertABSplitJob(jobId, scopeExistencesCache);
					}
				} catch (SQLException | InternalServerException x) {
					throw new ConversionStep.ConversionStepException(x);
				}
				return ConversionStep.Result.OK_CONTINUE;
			}
		);

		// Only target groups that are TargetGroupDBList instances are converted, and each is
		// stored back into the cache under its owner.
		steps.addStep(
			"Converting target groups with database/ldap recipients",
			() -> convertCachedElements(
				LUIMain.getTargetGroupCache().getEntryList(),
				scopeExistencesCache,
				(tgc, owner, scopeOrNull) -> {
					TargetGroup tg = tgc.getmTargetGroup();
					if (tg instanceof TargetGroupDBList) {
						LUIMain.sLogger.log("Working on target group "+tgc.getSeqNo()+" ('"+tgc.getmTargetGroup().getmGeneralInfo().getmName()+"')");
						((TargetGroupDBList)tg).convertToV42(scopeOrNull, () -> tgc.store(owner));
					}
				}
			)
		);

		// Converts importers attached directly to each dataset and importers attached to each
		// hosted list within it. Dataset-level importers are stored with a null hosted list
		// number, and hosted-list importers with that list's number.
		steps.addStep(
			"Converting hosted data importers",
			() -> convertCachedElements(
				LUIMain.getListContainerCache().getEntryList(),
				scopeExistencesCache,
				(lc, owner, scopeOrNull) -> {
					LUIMain.sLogger.log("Working on dataset "+lc.getmSeqNo()+" ('"+lc.getmName()+"')");
					for (Iterator<HostedDataImporter> i = lc.getImporters(); i.hasNext();) {
						HostedDataImporter importer = i.next();
						LUIMain.sLogger.log("Working on importer "+importer.getmImporterSeqNo()+" ('"+importer.getmImporterName()+"')");
						importer.convertToV42(scopeOrNull, () -> importer.store(lc.getSeqNo(), null, owner));
					}
					for (Iterator<HostedListBase> i = lc.getHostedLists(); i.hasNext();) {
						HostedListBase hostedList = i.next();
						LUIMain.sLogger.log("Working on hosted list "+hostedList.getmSeqNo()+" ('"+hostedList.getmName()+"')");
						for (Iterator<HostedDataImporter> i2 = hostedList.getImporters(); i2.hasNext();) {
							HostedDataImporter importer = i2.next();
							LUIMain.sLogger.log("Working on importer "+importer.getmImporterSeqNo()+" ('"+importer.getmImporterName()+"')");
							importer.convertToV42(scopeOrNull, () -> importer.store(lc.getSeqNo(), hostedList.getmSeqNo(), owner));
						}
					}
				}
			)
		);

		// Only DropInElementDB entries carry database settings, so other drop-ins are passed over.
		steps.addStep(
			"Converting database drop-ins",
			() -> convertCachedElements(
				LUIMain.getDropInCache().getEntryList(),
				scopeExistencesCache,
				(dedb, owner, scopeOrNull) -> {
					if (dedb instanceof DropInElementDB) {
						LUIMain.sLogger.log("Working on drop-in "+dedb.getmSeqNo()+" ('"+dedb.getmName()+"')");
						((DropInElementDB)dedb).convertToV42(scopeOrNull, () -> dedb.store(owner));
					}
				}
			)
		);

		// Entries come from the registry rather than a cache, and null settings are skipped.
		// Converted settings are written back through SuppressionListCache for the owner scope.
		steps.addStep(
			"Converting suppression list import settings",
			() -> convertCachedElements(
				getSuppressionImportSettingsAsEntryIterator(),
				scopeExistencesCache,
				(slis, owner, scopeOrNull) -> {
					if (slis != null) {
						LUIMain.sLogger.log("Working on import settings for scope "+owner.getUserInfoTextForLogging());
						slis.convertToV42(scopeOrNull, () -> SuppressionListCache.setImportSettingsForScope(owner, slis));
					}
				}
			)
		);

		// Every scope that owns connection settings gets a sorted, duplicate-free set of host/port
		// strings. The set is created before the host list is read, so a scope whose settings have
		// no hosts still receives an empty whitelist.
		steps.addStep(
			"Preparing database server whitelists",
			() -> {
				try {
					HashMap<CacheScope, TreeSet<String>> wl = new HashMap<>();

					for (ExceptionAwareIterator<CacheBase.EntryInfo<DatabaseConnectionSettings>> i = LUIMain.getDatabaseConnectionSettingsCache().getEntryList(); i.hasNext();) {
						CacheBase.EntryInfo<DatabaseConnectionSettings> cei = i.next();
						TreeSet<String> scopeWl = wl.computeIfAbsent(cei.mOwner, (s) -> new TreeSet<>());
						// A null host/port iterator is treated like an empty one.
						for (Iterator<String> i2 = cei.mEntry.getConnectionValues().getHostAndPortList(); i2 != null && i2.hasNext();) {
							scopeWl.add(i2.next());
						}
					}

					HUBRegLocal hubReg = LUIMain.getHubRegistry();
					for (CacheScope scope : wl.keySet()) {
						TreeSet<String> scopeWl = wl.get(scope);
						// Group scopes are keyed by their group and user scopes by their user
						// reference.
						hubReg.put(scope.isGroupScope() ? HUBReg.Key.GROUP.subkey(scope.getmGroup()) : HUBReg.Key.USER.subkey(scope.getmRef()), HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST, scopeWl);
					}
				} catch (ExceptionAwareIterator.IteratorException | ZXObjectStoreException | ZXRemoteException x) {
					throw new ConversionStep.ConversionStepException(x);
				}
				return ConversionStep.Result.OK_CONTINUE;
			}
		);

		steps.execute();
	}


	/**
	 * Loads the job, skipping it if it cannot be loaded. Target group recipients are unwrapped to
	 * their inner recipients, and only DBListRecipients are converted. An embedded database target
	 * group is converted without a store callback. The recipients' callback marks both the outer
	 * and inner recipients modified and stores the outer object, so the embedded group is saved
	 * with it.
	 */
	private void convertJob(String jobId, HashMap<CacheScope, Boolean> scopeExistencesCache) throws InternalServerException {
		MailJob job = getJobIfPossible(jobId);
		if (job != null) {
			RecipientsBase rOuter = job.getmOuterRecipients();
			RecipientsBase r = (rOuter instanceof TargetGroupRecipients)? ((TargetGroupRecipients)rOuter).getmInnerRecipients() : rOuter;
			if (r instanceof DBListRecipients) {								// If there is any database/LDAP configuration to be converted
				CacheScope jobScope = MailJobUtil.getOwningScope(job);
				// Records the job's owning scope as existing, so cached-element steps need not
				// look it up again. An entry that is already present is left unchanged.
				if (jobScope != null && !scopeExistencesCache.containsKey(jobScope)) {
					scopeExistencesCache.put(jobScope, true);
				}
				if (rOuter instanceof TargetGroupRecipients) {
					TargetGroup tg = ((TargetGroupRecipients)rOuter).getmTargetGroup();
					if (tg instanceof TargetGroupDBList) {
						((TargetGroupDBList)tg).convertToV42(jobScope, null);
					}
				}
				((DBListRecipients)r).convertToV42(jobScope, () -> {
					rOuter.setModified();
					r.setModified();
					try {
						rOuter.store();
					} catch (ZXObjectStoreException x) {
						// Wraps the store failure so the callback only throws
						// InternalServerException.
						throw new InternalServerException("Unable to store after conversion", x);
					}
				});
			}
		}
	}


	/**
	 * Same flow as convertJob, with A/B-split types. The scope is taken from the first variant
	 * job, and the outer recipients are stored under the A/B-split job's id.
	 */
	private void convertABSplitJob(String jobId, HashMap<CacheScope, Boolean> scopeExistencesCache) throws InternalServerException {
		ABSplitJob job = getABSplitJobIfPossible(jobId);
		if (job != null) {
			ABSplitRecipientsBase rOuter = job.getmRecipients();
			ABSplitRecipientsBase r = (rOuter instanceof ABSplitTargetGroupRecipients)? ((ABSplitTargetGroupRecipients)rOuter).getmInnerRecipients() : rOuter;
			if (r instanceof ABSplitDBListRecipients) {							// If there is any database/LDAP configuration to be converted
				CacheScope jobScope = MailJobUtil.getOwningScope(job.getFirstVariantJob());
				if (jobScope != null && !scopeExistencesCache.containsKey(jobScope)) {
					scopeExistencesCache.put(jobScope, true);
				}
				if (rOuter instanceof ABSplitTargetGroupRecipients) {
					TargetGroup tg = ((ABSplitTargetGroupRecipients)rOuter).getmTargetGroup();
					if (tg instanceof TargetGroupDBList) {
						((TargetGroupDBList)tg).convertToV42(jobScope, null);
					}
				}
				((ABSplitDBListRecipients)r).convertToV42(jobScope, () -> {
					rOuter.setModified();
					r.setModified();
					try {
						rOuter.store(job.getmID());
					} catch (ZXObjectStoreException x) {
						throw new InternalServerException("Unable to store after conversion", x);
					}
				});
			}
		}
	}


	/**
	 * Walks the cache entries through a skipping iterator that logs and counts entries that could
	 * not be read. For each entry, owner existence is taken from the shared map or computed once
	 * and cached: a group scope exists when it has members, and a user scope exists when the user
	 * cache knows the user. An error on one element is logged and the loop continues. Afterwards,
	 * any error or skipped entry makes the step throw. For example, if one of ten entries fails,
	 * nine are converted and stored, but the step still fails.
	 */
	private <T> ConversionStep.Result convertCachedElements(@NotNull ExceptionAwareIterator<CacheBase.EntryInfo<T>> i, @NotNull HashMap<CacheScope, Boolean> scopeExistencesCache, @NotNull CachedElementConverter<T> converter) throws ConversionStep.ConversionStepException {
		boolean success = true;
		ExceptionSkippingIterator<CacheBase.EntryInfo<T>> si = new ExceptionSkippingIterator<>(i, (s) -> {LUIMain.sLogger.logAndNotify("Data conversion step encountered error:\r\n"+Util.getStackTrace(s));});
		while (si.hasNext()) {
			try {
				CacheBase.EntryInfo<T> cei = si.next();
				Boolean scopeExists = scopeExistencesCache.get(cei.mOwner);
				if (scopeExists == null) {
					if (cei.mOwner.isGroupScope()) {
						scopeExists = !LUIMain.getGroupMembers(cei.mOwner).isEmpty();
					} else {
						scopeExists = LUIMain.getUserCache().getUser(cei.mOwner.getmRef()) != null;
					}
					scopeExistencesCache.put(cei.mOwner, scopeExists);
				}
				// The owner is always passed on so the element can be stored where it was, while
				// the conversion scope is null for owners that no longer exist.
				converter.convertCachedElement(cei.mEntry, cei.mOwner, scopeExists? cei.mOwner : null);
			} catch (InternalServerException|ZXObjectStoreException|ZXRemoteException|RuntimeException|Error x) {
				success = false;
				LUIMain.sLogger.logAndNotify("Data conversion step encountered error:\r\n"+Util.getStackTrace(x));
			}
		}
		if (!success || si.getSkippedCount() > 0) {
			throw new ConversionStep.ConversionStepException();
		}
		return ConversionStep.Result.OK_CONTINUE;
	}


	/**
	 * Callback for one cached element: owner is the scope it is stored under, and scopeOrNull is
	 * that owner only if the owner still exists.
	 */
	private interface CachedElementConverter<T> {

		public void convertCachedElement(T item, CacheScope owner, CacheScope scopeOrNull) throws InternalServerException;
	}


	/**
	 * Null connection values or ODBC driver parameters always yield an empty JDBC source, whatever
	 * else is given. With a scope and complete values, the source's prefix is the sequence number
	 * of an equal settings entry in that scope, or of a new entry saved with an empty name.
	 * Otherwise the prefix is left empty. The source type is chosen by priority: plugin class,
	 * then database list, then LDAP, and finally an empty JDBC source.
	 */
	@NotNull
	public static DatabaseSource convertDatabaseConnection(@Nullable CacheScope scope, @Nullable String pluginClass, @Nullable SQLSourceDBList dbListSource, @Nullable LDAPSource ldapSource, @Nullable DatabaseConnectionSettings.Values connectionValues) throws InternalServerException {
		final String sidPrefix;
		if (connectionValues == null || (connectionValues instanceof DatabaseConnectionValuesJDBC && (((DatabaseConnectionValuesJDBC)connectionValues).getmDatabaseParameters() instanceof ODBCDriverParameters))) {
			// No useful recipients source: Use static empty (JDBC) one
			return new DatabaseSourceJDBC();
		} else if (scope != null && connectionValues.isComplete()) {
			// Holding the per-scope lock makes the lookup and the save one unit, so two concurrent
			// conversions in a scope don't both save the same values.
			try (Sync.Lock dcsL = Sync.getLock(DatabaseConnectionSettingsCache.MULTI_CONNECTION_SETTINGS_LOCK, scope)) {
				// Get or create connection settings entry holding these connection values
				String dcsId = LUIMain.getDatabaseConnectionSettingsCache().getSeqNoOfEqualSettingsInScope(scope, connectionValues);
				if (dcsId == null) {
					dcsId = LUIMain.getDatabaseConnectionSettingsCache().saveSettings(scope, "", connectionValues);
				}
				sidPrefix = dcsId;
			}
		} else {
			// Incomplete connection values or no scope given
			sidPrefix = "";
		}

		if (pluginClass != null) {
			return new DatabaseSourceJDBC(sidPrefix, pluginClass);
		} else if (dbListSource != null) {
			return new DatabaseSourceJDBC(sidPrefix, dbListSource);
		} else if (ldapSource != null) {
			return new DatabaseSourceLDAP(sidPrefix, ldapSource);
		} else {	// Valid connection values object but no source specific data
			return new DatabaseSourceJDBC();
		}
	}


	/**
	 * Takes the plugin class and parameters from the database list source when one is given, and
	 * passes nulls otherwise.
	 */
	@Nullable
	public static DatabaseConnectionSettings.Values convertDatabaseConnectionValues(@Nullable SQLSourceDBList dbListSource, @Nullable LDAPSource ldapSource) {
		return convertDatabaseConnectionValues((dbListSource != null)? dbListSource.getmDatabasePluginClass() : null, (dbListSource != null)? dbListSource.getmDatabaseParameters() : null, ldapSource);
	}


	/**
	 * A non-empty plugin class takes precedence over LDAP, and an empty class is treated as
	 * absent. LDAP values copy the host name and password. For Windows Active Directory, the
	 * principal is split at the first '@', so "name@domain" becomes user "name" and domain
	 * "domain". Other principals become the user name with no domain. The result is null when
	 * neither source is given.
	 */
	@Nullable
	public static DatabaseConnectionSettings.Values convertDatabaseConnectionValues(@Nullable String pluginClass, @Nullable JDBCPluginParameters pluginParams, @Nullable LDAPSource ldapSource) {
		if (pluginClass != null && !pluginClass.isEmpty()) {
			// Callers must supply parameters whenever they supply a plugin class.
			assert pluginParams != null;
			if ("com.mitevik.lui.db.oracle.Oracle8iThinDriverPlugin".equals(pluginClass)) {
				// Replace the old Oracle 8i thin driver by the current Oracle thin driver
				return convertOracle8iThinDriverParameters(pluginParams);
			} else {
				// All other classes are used as they are
				return new DatabaseConnectionValuesJDBC(pluginClass, pluginParams);
			}
		} else if (ldapSource != null) {
			DatabaseConnectionValuesLDAP result = new DatabaseConnectionValuesLDAP();
			result.setHostName(ldapSource.getHostName());
			result.setPassword(ldapSource.getPassword());
			String authPrinc = ldapSource.getAuthenticationPrincipal();
			if (ldapSource.isWindowsActiveDirectory()) {
				int atIndex = authPrinc.indexOf('@');
				result.setUserName(authPrinc.substring(0, atIndex));
				result.setWindowsDomain(authPrinc.substring(atIndex + 1));
			} else {
				result.setUserName(authPrinc);
				result.setWindowsDomain(null);
			}
			return result;
		} else {
			// No source given
			return null;
		}
	}


	/**
	 * Builds current Oracle thin driver parameters from the old 8i ones by copying the user,
	 * password, host, port and SID. The constructor flag and the optional copy of maximumKeyLength
	 * both depend on whether the old parameters had that key.
	 */
	@SuppressWarnings("deprecation")
	private static DatabaseConnectionValuesJDBC convertOracle8iThinDriverParameters(JDBCPluginParameters params) {
		assert params instanceof Oracle8iThinDriverParameters;
		OracleThinDriverParameters newParams = new OracleThinDriverParameters(params.hasParameter("maximumKeyLength"));
		newParams.setParameter("userName", params.getParameterValue("userName"));
		newParams.setParameter("userPassword", params.getParameterValue("userPassword"));
		newParams.setParameter("databaseHost", params.getParameterValue("databaseHost"));
		newParams.setParameter("databasePort", params.getParameterValue("databasePort"));
		newParams.setParameter("oracleSID", params.getParameterValue("oracleSID"));
		if (params.hasParameter("maximumKeyLength")) {
			newParams.setParameter("maximumKeyLength", params.getParameterValue("maximumKeyLength"));
		}
		return new DatabaseConnectionValuesJDBC("com.mitevik.lui.db.oracle.OracleThinDriverPlugin", newParams);
	}


	/*
	 * Iterates the suppression list import settings stored for single users and for groups.
	 */
	@SuppressWarnings("deprecation")
	private ExceptionAwareIterator<CacheBase.EntryInfo<SuppressionListImportSettings>> getSuppressionImportSettingsAsEntryIterator() throws ZXObjectStoreException {
		// Chains two lazily mapped registry iterators, single-user entries first and group entries
		// second, each turned into an entry holding the settings and their owning scope.
		LUIReg reg = LUIMain.getRegistry();
		LUIReg.Key keySingle = LUIReg.Key.SUPPRESSION_LIST_IMPORT_SETTINGS.subkeyForSingle();
		LUIReg.Key keyGroup = LUIReg.Key.SUPPRESSION_LIST_IMPORT_SETTINGS.subkeyForGroup();
		return new ExceptionAwareIteratorChain<CacheBase.EntryInfo<SuppressionListImportSettings>>(
			new ExceptionAwareProcessingIterator<LUIReg.Entry, CacheBase.EntryInfo<SuppressionListImportSettings>>(
				reg.getEntries(keySingle).iterator(),
				(lre) -> {
					try {
						// Single-user entry names are parsed as integer user references, while
						// group entries use the name itself as the group scope.
						return new CacheBase.EntryInfo<SuppressionListImportSettings>((SuppressionListImportSettings)reg.get(keySingle, lre), new CacheScope(lre.nameAsInt()));
					} catch (ZXObjectStoreException x) {
						// A load failure is rethrown for that one entry, so it surfaces while the
						// entry is being iterated.
						throw new InternalServerException("Error loading suppression list import settings of "+lre, x);
					}
				}
			),
			new ExceptionAwareProcessingIterator<LUIReg.Entry, CacheBase.EntryInfo<SuppressionListImportSettings>>(
				reg.getEntries(keyGroup).iterator(),
				(lre) -> {
					try {
						return new CacheBase.EntryInfo<SuppressionListImportSettings>((SuppressionListImportSettings)reg.get(keyGroup, lre), new CacheScope(lre.mName));
					} catch (ZXObjectStoreException x) {
						throw new InternalServerException("Error loading suppression list import settings of "+lre, x);
					}
				}
			)
		);
	}
}
