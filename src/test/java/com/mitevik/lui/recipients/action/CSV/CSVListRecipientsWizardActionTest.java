package com.mitevik.lui.recipients.action.CSV;

import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.SelectCSVFileAction;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A new job's recipients come from a CSV file that the user uploads. The hosted recipients wizard's type switch
 * opens the CSV wizard, selectCSVFile_selectFile.action reads the uploaded file, and the columns page reads all its
 * rows: those with a valid e-mail address are the job's recipients, the others are counted as bad.
 */
class CSVListRecipientsWizardActionTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void uploadedFileGivesTheJobItsRecipients() throws Exception {
		LUITestSession.addUser("Cleo");
		mSession.logIn("Cleo");
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(mSession.request());
		create.setServletResponse(mSession.response());
		create.getModel();
		create.prepareForNewJobWithDefaultRecipients();
		create.getModel().setTitle("Winter news");
		create.createJob();

		assertEquals("recipientsSimpleHosted", perform(new SelectJobDetailAction(), null, "detail", "editRecipients"));
		RecipientsFormBase hosted = (RecipientsFormBase) mSession.mSessionAttrs.get("simpleHostedRecipientsForm");
		hosted.setmRecipientsType_Page("csv");
		assertEquals("recipientsCSV", perform(new SimpleHostedRecipientsRecipientsWizardAction(), hosted, "currentPage", "source", "switchRecipientsType", ""));
		CSVListRecipientsForm form = (CSVListRecipientsForm) mSession.mSessionAttrs.get(CSVListRecipientsForm.NAME);
		CSVListRecipientsWizardAction wizard = new CSVListRecipientsWizardAction();
		assertEquals("select", perform(wizard, form, "currentPage", "source", "selectCSVFile", ""));

		File upload = File.createTempFile("recips", ".csv");
		Files.writeString(upload.toPath(), "EMAIL,NAME\nann@example.org,Ann\nbob@example.org,Bob\nnot-an-address,Carl\n");
		SelectCSVFileAction select = new SelectCSVFileAction();
		select.setServletRequest(mSession.request());
		select.getModel();
		assertEquals("input", select.prepareForRecipients());
		select.getModel().setUploadedFile(upload);
		select.getModel().setUploadedFileFileName("recips.csv");
		select.selectFile();
		waitFor();
		assertEquals("recips.csv", form.getmCSVFile().getmFilename());
		assertFalse(form.ismJustInTime());

		assertEquals("recipientDetails", perform(wizard, form, "currentPage", "sourceDetails", "next", ""));
		perform(wizard, form, "currentPage", "recipientDetails", "next", "");
		waitFor();
		assertEquals(2, form.getmFinalRecipientsCount());
		assertEquals(1, form.getmBadRecipientsCount());

		// a UTF-8 file without a byte order mark whose first character is a halfwidth katakana (first byte 0xEF)
		// keeps that character
		assertEquals("select", perform(wizard, form, "currentPage", "source", "selectCSVFile", ""));
		Files.writeString(upload.toPath(), "\uFF92\uFF70\uFF99,NAME\nann@example.org,Ann\n", StandardCharsets.UTF_8);
		select = new SelectCSVFileAction();
		select.setServletRequest(mSession.request());
		select.getModel();
		assertEquals("input", select.prepareForRecipients());
		select.getModel().setUploadedFile(upload);
		select.getModel().setUploadedFileFileName("recips.csv");
		select.getModel().setFileEncoding("UTF-8");
		select.selectFile();
		waitFor();
		assertEquals("\uFF92\uFF70\uFF99", form.getmCSVFile().createPreview().get(0).get(0));
	}

	private void waitFor() throws InterruptedException {
		ProgressReporter reporter = (ProgressReporter) mSession.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 100 && !reporter.isComplete(); i++)
			Thread.sleep(100);
		assertFalse(reporter.isFailed());
	}

	private String perform(org.apache.struts.action.Action pAction, org.apache.struts.action.ActionForm pForm, String... pParams) throws Exception {
		mSession.mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			mSession.mParams.put(pParams[i], pParams[i + 1]);
		org.apache.struts.action.ActionForward forward = pAction.perform(LUITestSession.mapping("error", "recipientsSimpleHosted", "recipientsCSV",
			"select", "source", "sourceDetails", "recipientDetails", "advancedSettings", "progress"), pForm, mSession.request(), mSession.response());
		return forward == null ? null : forward.getName();
	}
}
