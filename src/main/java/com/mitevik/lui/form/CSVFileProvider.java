/*
 * Gives CSVFileForm access to the CSV file it edits: the form calls getmCSVFile on every read and
 * write. Implementations also replace the file, directly or from new text or spreadsheet data.
 * Those operations report access, internal and usage failures as checked exceptions.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.SpreadsheetDocumentSheetInfo;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.User;

import java.util.Date;

import javax.servlet.http.HttpSession;

public interface CSVFileProvider {
	CSVFile getmCSVFile();
	void setmCSVFile(CSVFile pCSVFile) throws InternalServerException;
	void applyNewTextFile(
			String pFileName, String pFileType, PersistentLargeObject pData,
			Date pModificationDate,
			User pUser,
			HttpSession pSession)
		throws ExternalDataAccessException, InternalServerException, InvalidUsageException;
	void applyNewSpreadsheetFile(SpreadsheetDocumentSheetInfo pSheetInfo, User pUser)
		throws ExternalDataAccessException, InternalServerException;
	boolean isJustInTime();
}
