/*
 * Callback a plugin class implements so that backups can replace or skip its hub registry files,
 * chosen per backup type and cache scopes.
 */
package com.mitevik.hub.plugin;

import com.mitevik.lib.backup.BackupAwareFileObjectStore;
import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.Collection;

public interface SandBoxBackupAware {
	BackupAwareFileObjectStore.ZFileReplacement[] getHubRegFilesReplacedInBackup(BackupMaster.BackupType bckType, Collection<CacheScope> cacheScopes, Collection<CacheScope> singleUserCacheScopes);
	String[] getHubRegFilesExcludedFromBackup(BackupMaster.BackupType bckType);
}
