/*
 * String constants naming configuration keys and entries, grouped by topic: backup settings,
 * administrator and user email notification, certificate renewal, scope migration, request
 * statistics and system database status monitoring.
 */
package com.mitevik.hub;

public final class Keys
{
  /**
   * Private so the class, which holds only constants, is never instantiated.
   */
  private Keys()
  {
    // prevents instantiation
  }


  // general
  public static final String KEY_APPLICATION = "application";


  // Hub
  public static final String ENTRY_HUB_REGISTRY_PROXY_EXPORT_NAME = "HubRegProxy"; //$NON-NLS-1$
  /**
   * Backup entries: base folder, commands for success and error, a work folder used after backup,
   * how many old backups to keep, and the backup time. Changing a value changes the name read
   * wherever the constant is used.
   */
  public static final String ENTRY_BACKUP_FOLDER = "BackupBaseFolder"; //$NON-NLS-1$
  public static final String ENTRY_BACKUP_SUCCESS_COMMAND = "BackupSuccessCmd"; //$NON-NLS-1$
  public static final String ENTRY_BACKUP_ERROR_COMMAND = "BackupErrorCmd"; //$NON-NLS-1$
  public static final String ENTRY_AFTER_BACKUP_WORKFOLDER = "BackupAfterWork"; //$NON-NLS-1$
  public static final String ENTRY_OLD_BACKUPS_TO_KEEP = "OldBackupsToKeep"; //$NON-NLS-1$
  public static final String ENTRY_BACKUP_TIME = "BackupTime"; //$NON-NLS-1$


  // administrator
  public static final String KEY_ADMIN_NOTIFY = "adminNotify"; //$NON-NLS-1$


  // certificate renewal
  public static final String ENTRY_ACME_USER_KEY_PAIR = "acmeKeyPair"; //$NON-NLS-1$
  /**
   * These certificate renewal entries share the acme prefix in their names.
   */
  public static final String ENTRY_ACME_USER_LOCATION = "acmeLocation"; //$NON-NLS-1$
  public static final String ENTRY_ACME_CERTIFICATE_INFO = "acmeCertInfo"; //$NON-NLS-1$
  public static final String ENTRY_ACME_CLIENT_RMI_URLS = "acmeClientRmiUrls"; //$NON-NLS-1$


  // administrator email notification
  public static final String ENTRY_NOTIFY_ENABLED = "enabled"; //$NON-NLS-1$
  /**
   * Entry names for the administrator notification, separate from the KEY_ADMIN_NOTIFY key above.
   */
  public static final String ENTRY_NOTIFY_SMTP_HOST = "smtpHost"; //$NON-NLS-1$
  public static final String ENTRY_NOTIFY_SMTP_PORT = "smtpPort"; //$NON-NLS-1$
  public static final String ENTRY_NOTIFY_SENDER_ADDRESS = "senderAddress"; //$NON-NLS-1$
  public static final String ENTRY_NOTIFY_ADDRESSES = "addresses"; //$NON-NLS-1$
  public static final String ENTRY_NOTIFY_STARTUP_MESSAGE = "startupMessage"; //$NON-NLS-1$
  public static final String ENTRY_NOTIFY_SEND_TEST = "sendTest"; //$NON-NLS-1$


  // user email notification
  public static final String KEY_USER_NOTIFY = "userNotify"; //$NON-NLS-1$
  /**
   * Entries under KEY_USER_NOTIFY: sender, subject and body of user mails.
   */
  public static final String ENTRY_USER_NOTIFY_FROM_ADDRESS = "fromAddr"; //$NON-NLS-1$
  public static final String ENTRY_USER_NOTIFY_SUBJECT = "subject"; //$NON-NLS-1$
  public static final String ENTRY_USER_NOTIFY_BODY = "body"; //$NON-NLS-1$


  // scope migration
  public static final String ENTRY_SCOPE_MIGRATION_SOURCE_HOST = "ScopeMigrationOriginHost"; //$NON-NLS-1$
  /**
   * Each scope migration entry name starts with ScopeMigration, keeping the entries apart from the
   * other names here.
   */
  public static final String ENTRY_SCOPE_MIGRATION_ORI_SCOPE_NAME = "ScopeMigrationOriScopeName"; //$NON-NLS-1$
  public static final String ENTRY_SCOPE_MIGRATION_PARTS = "ScopeMigrationParts"; //$NON-NLS-1$
  public static final String ENTRY_SCOPE_MIGRATION_ERROR = "ScopeMigrationError"; //$NON-NLS-1$
  public static final String ENTRY_SCOPE_MIGRATION_PART_STATES = "ScopeMigrationPartStates"; //$NON-NLS-1$
  public static final String ENTRY_SCOPE_MIGRATION_ITEM_STATES = "ScopeMigrationItemStates"; //$NON-NLS-1$
  public static final String ENTRY_SCOPE_MIGRATION_ITEM_MERGE_VALUES = "ScopeMigrationItemMergeValues"; //$NON-NLS-1$


  // HUB request statistics
  public static final String ENTRY_REQUEST_STATISTICS = "RequestStatistics"; //$NON-NLS-1$


  // system database status monitoring
  public static final String ENTRY_SYSTEM_DB_STATUS_MONITOR_EXPORT_NAME = "SystemDBStatusMonitorExportName"; //$NON-NLS-1$
}
