/*
 * Names the stages of a hosted-data backup, each carrying the text to write to the log for that
 * stage.
 */
package com.mitevik.lui.model;

public enum BackupState {

    START_OF_HOSTED_BACKUP ("Starting backup of hosted data"),
    END_OF_HOSTED_BACKUP ("Backup of hosted data completed"),
    BACKUP_RESTORED ("Backup has been restored");

    public final String mLogEntry;

    BackupState(String text) {
        mLogEntry = text;
    }
    
}
