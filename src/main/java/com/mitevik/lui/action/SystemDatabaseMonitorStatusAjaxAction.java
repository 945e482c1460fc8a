/*
 * Answers an Ajax poll with the state of the system database monitor. That state is the current
 * activity message when one exists, plus flags for a pending backup, restore or data conversion
 * and for a pending database transfer. Every response ends with the ok marker.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.SystemStatusMonitorImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;

public class SystemDatabaseMonitorStatusAjaxAction extends LUIAjaxActionBase
{
	public static final String CURRENT_DATABASE_ACTIVITY_MESSAGE = "currentDatabaseActivity";
	public static final String BACKUP_RESTORE_OR_DATA_CONVERSION_RUNNING = "backupRestoreOrDataConversionRunning";
	public static final String DATABASE_TRANSFER_RUNNING = "databaseTransferRunning";

	@Override
	protected AjaxResult performAjaxRequest(HttpServletRequest request, ActionForm form,
		HttpServletResponse response)
	{
		DataAjaxResult result = new DataAjaxResult();

		SystemStatusMonitorImpl systemDatabaseMonitor = LUIMain.getSystemDatabaseMonitor();
		// With no monitor available, only the ok marker is written, so the client gets neither a
		// message nor flags.
		if (systemDatabaseMonitor != null)
		{
			String currentActvity = systemDatabaseMonitor.getCurrentActivityStepAndWaitForNext();
			// The activity key is left out entirely when the monitor returns null, rather than
			// written empty.
			if (currentActvity != null)
			{
				result.writeString(CURRENT_DATABASE_ACTIVITY_MESSAGE, currentActvity);
			}
			result.writeBoolean(BACKUP_RESTORE_OR_DATA_CONVERSION_RUNNING, systemDatabaseMonitor
				.isBackupRestoreOrDataConversionPending());
			result.writeBoolean(DATABASE_TRANSFER_RUNNING, systemDatabaseMonitor
				.isDatabaseTransferPending());
		}

		result.writeOk();
		return result;
	}
}
