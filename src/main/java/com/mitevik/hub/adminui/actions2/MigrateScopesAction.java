package com.mitevik.hub.adminui.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.Vector;

public class MigrateScopesAction extends HUBStruts2ModelDrivenAction<MigrateScopesViewData>  {

	protected String getModelSessionKey() {
		return MigrateScopesViewData.SESSION_KEY;
	}

	@Override
	protected MigrateScopesViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException, ZXObjectStoreException {
		return new MigrateScopesViewData(mBundle);
	}

	/**
	 * Registers all currently selected Scopes for migration, which disables their logins, and triggers a migration
	 * backup.
	 *
	 * @return The redirect back to the input page.
	 */
	public String triggerMigrationBackup() {
		// The registry writes happen under the gatekeeper. The view data flag, the backup trigger
		// and the log entry follow only if those writes succeed, because any exception leaves this
		// lambda.
		return execute(() -> {
			try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
				mViewData.registerScopesForMigrationInRegistry();

				// Save in the registry a flag signalling that a Scope Export was triggered.
				RegistryHub.getMainRegistry().put("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.MIGRATION_EXPORT_TRIGGERED.mName, "true");
			}
			mViewData.setMigrationExportTriggered(true);

			RegistryHub.getBackupMaster().triggerBackup(BackupMaster.BackupType.MIGRATION);

			getLogger().logSessionActivity(mSession, "Scope Migration: Step 1 - Logins disabled and marked for migration");

			return "redirectToInput";
		});
	}

	/**
	 * Cancels a scope migration.
	 *
	 * @return The redirect back to the input page.
	 */
	public String abortMigration() {
		// Reverses triggerMigrationBackup: scopes are unregistered and the export flag is removed
		// before the view data is updated.
		return execute(() -> {
			try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
				mViewData.unRegisterScopesForMigrationInRegistry();

				// Remove from the registry the flag signalling that a Scope Export was triggered.
				RegistryHub.getMainRegistry().delete("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.MIGRATION_EXPORT_TRIGGERED.mName);
			}
			mViewData.setMigrationExportTriggered(false);

			getLogger().logSessionActivity(mSession, "Scope Migration: Step 2 - Migration aborted, logins enabled again");

			return "redirectToInput";
		});
	}

	/**
	 * Confirms the migration on the target instance, enabling logins for the migrated Scopes again.
	 *
	 * @return The user list page.
	 */
	public String confirmMigrationOnTargetInstance() {
		return execute(() -> {
			// true selects the target-instance branch of confirm().
			return confirm(true);
		});
	}

	/**
	 * Confirms the migration on the source instance through the view data and then resets the
	 * migration state.
	 */
	public String confirmAndCleanupOnSourceInstance() {
		return execute(() -> {
			return confirm(false);
		});
	}

	/**
	 * Both instance roles clear the export flag. The target role unregisters each migrated scope
	 * and then deletes the stored list. The source role delegates to the view data.
	 */
	private String confirm(boolean flMigrationTargetInstance) throws ZXObjectStoreException, InternalServerException, ZXRemoteException {
		try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
			String registryDomain = SessionAwarePluginServlet.getPluginProperties("LUI").getIniString("RegistryDomain", "");

			// Unset in the registry the flag signalling a Scope Export was triggered
			RegistryHub.getMainRegistry().delete("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.MIGRATION_EXPORT_TRIGGERED.mName);

			if (flMigrationTargetInstance) {
				for (CacheScope scope : (Vector<CacheScope>) (Vector) RegistryHub.getMainRegistry().get(registryDomain, HUBReg.Key.APPLICATION.mName, HUBReg.Entry.MIGRATED_SCOPES.mName, null)) {
					mViewData.unRegisterScopeForMigrationInRegistry(scope);
				}
				// Clear the list of migrated scopes.
				RegistryHub.getMainRegistry().delete(registryDomain, HUBReg.Key.APPLICATION.mName, HUBReg.Entry.MIGRATED_SCOPES.mName);
			} else {
				mViewData.confirmMigrationOnSourceInstance(mAdministrator);
			}
		}

		mViewData.resetSelectedScopes();
		mViewData.setMigrationExportTriggered(false);
		mViewData.setMigrationTargetInstance(false);

		if (flMigrationTargetInstance) {
			getLogger().logSessionActivity(mSession, "Scope Migration: Step 2 - Migration confirmed on target instance, logins enabled");
		} else {
			getLogger().logSessionActivity(mSession, "Scope Migration: Step 2 - Migration confirmed on source instance, all associated groups/accounts deleted "
					+ "and background job data deletion initiated.");
		}

		return "userList";
	}
}
