package com.mitevik.lui.recipients.action;

import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.StrutsConfigMappings;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.SelectCSVFileAction;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.recipients.action.CSV.CSVListRecipientsWizardAction;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.action.simpleHosted.SourceDetailsPage;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.DuplicateHandlingForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;

import java.io.File;
import java.nio.file.Files;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The CSV recipients wizard as /lui's struts-config maps it. Its type page switches to the target group wizard;
 * a file without an e-mail column gives the page's message on next (no page ahead may be entered); duplicates are
 * eliminated by the column chosen on the duplicates page (EliminateDuplicatesAction). The source details page of a
 * list's subset opens the editor of the subset kind checked: the condition's filter page or the list's segments.
 */
class ListRecipientsWizardsTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void csvWizardSwitchesTypesGivesItsMessagesAndEliminatesDuplicates() throws Exception {
		LUITestSession.addUser("Dora");
		mSession.logIn("Dora");
		newJob();
		assertEquals("recipientsSimpleHosted", perform(new SelectJobDetailAction(), "/selectDetail", null, "detail", "editRecipients"));
		RecipientsFormBase hosted = (RecipientsFormBase) mSession.mSessionAttrs.get("simpleHostedRecipientsForm");
		hosted.setmRecipientsType_Page("csv");
		assertEquals("recipientsCSV", perform(new SimpleHostedRecipientsRecipientsWizardAction(), "/recipients/simpleHosted/navigate", hosted,
			"currentPage", "source", "switchRecipientsType", ""));
		CSVListRecipientsForm form = (CSVListRecipientsForm) mSession.mSessionAttrs.get(CSVListRecipientsForm.NAME);
		CSVListRecipientsWizardAction wizard = new CSVListRecipientsWizardAction();
		String path = "/recipients/CSV/navigate";

		upload("city\nBerlin\nParis\n");
		assertEquals("recipientDetails", perform(wizard, path, form, "currentPage", "sourceDetails", "next", ""));
		assertEquals("/JSP/recipients/CSV/recipientsDetails.jsp", perform(wizard, path, form, "currentPage", "recipientDetails", "next", ""));
		ActionErrors errors = (ActionErrors) mSession.mRequestAttrs.get(Action.ERROR_KEY);
		assertEquals("recipients.err.noEMailHeaderSelected", ((org.apache.struts.action.ActionError) errors.get("errors").next()).getKey());

		upload("email,city\nann@example.org,Berlin\nann@example.org,Paris\nbob@example.org,Paris\ncarl@example.org,Paris\n");
		assertEquals("recipientDetails", perform(wizard, path, form, "currentPage", "sourceDetails", "next", ""));
		perform(wizard, path, form, "currentPage", "recipientDetails", "next", "");
		waitFor();
		assertEquals(4, form.getmFinalRecipientsCount());
		assertEquals("eliminateDuplicates", perform(wizard, path, form, "currentPage", "advancedSettings", "defineDuplicateElimination", ""));
		DuplicateHandlingForm duplicates = (DuplicateHandlingForm) mSession.mSessionAttrs.get(DuplicateHandlingForm.NAME);
		duplicates.getmDuplicateEliminationDetails().setmDuplicateHandling(DuplicateHandlingType.USER_DEFINED);
		duplicates.getmDuplicateEliminationDetails().setmUniqueColumns(new int[] {1});
		assertEquals("advancedSettingsCSV", perform(new EliminateDuplicatesAction(), "/recipients/eliminateDuplicates", duplicates));
		perform(wizard, path, form, "currentPage", "advancedSettings", "next", "");
		waitFor();
		// one recipient for each city
		assertEquals(2, form.getmFinalRecipientsCount());

		form.setmRecipientsType_Page("targetGroup");
		assertEquals("recipientsTargetGroup", perform(wizard, path, form, "currentPage", "source", "switchRecipientsType", ""));
	}

	@Test
	void sourceDetailsPageOfAListsSubsetOpensTheConditionOrTheSegments() throws Exception {
		LUITestSession.addUser("Lena");
		mSession.logIn("Lena");
		HostedTestLists.newList(mSession, "CITY");
		newJob();
		perform(new SelectJobDetailAction(), "/selectDetail", null, "detail", "editRecipients");
		SimpleHostedRecipientsForm form = (SimpleHostedRecipientsForm) mSession.mSessionAttrs.get("simpleHostedRecipientsForm");
		com.mitevik.lib.gui.TreeViewTree tree = form.getTreeViewState(null).getmTree();
		SimpleHostedRecipientsRecipientsWizardAction wizard = new SimpleHostedRecipientsRecipientsWizardAction();
		String path = "/recipients/simpleHosted/navigate";
		perform(wizard, path, form, "currentPage", "source", "action", "select", "node", tree.getChildSeqNos(tree.getChildSeqNos(tree.getmRootSeqNo()).next()).next());
		form.getSubsetSelection().setSubsetSelectionType_Page("ADVANCED_SEARCH");
		assertEquals("sourceDetails", perform(wizard, path, form, "currentPage", "source", "next", ""));
		assertEquals("editSubscribersListFilterCondition", perform(wizard, path, form, "currentPage", "sourceDetails", SourceDetailsPage.PREPARE_SUBSCRIBER_SUBSET_POPUP, ""));
		assertEquals("editAdvancedSegmentsSelection", perform(wizard, path, form, "currentPage", "sourceDetails", SourceDetailsPage.PREPARE_SUBSCRIBER_SUBSET_POPUP, "",
			SourceDetailsPage.PREPARE_ADVANCED_SEGMENTS_SELECTION, ""));
	}

	/** A new mail job of the session's user, made as its dialog makes it */
	private void newJob() throws Exception {
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(mSession.request());
		create.setServletResponse(mSession.response());
		create.getModel();
		create.prepareForNewJobWithDefaultRecipients();
		create.createJob();
	}

	private void upload(String pContent) throws Exception {
		File upload = File.createTempFile("recips", ".csv");
		Files.writeString(upload.toPath(), pContent);
		SelectCSVFileAction select = new SelectCSVFileAction();
		select.setServletRequest(mSession.request());
		select.getModel();
		select.prepareForRecipients();
		select.getModel().setUploadedFile(upload);
		select.getModel().setUploadedFileFileName("recips.csv");
		select.selectFile();
		waitFor();
	}

	private void waitFor() throws InterruptedException {
		ProgressReporter reporter = (ProgressReporter) mSession.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 100 && !reporter.isComplete(); i++)
			Thread.sleep(100);
		assertFalse(reporter.isFailed());
	}

	/** A post to the action with the mapping /lui's struts-config gives its path; the name of the forward taken (or its path) */
	private String perform(Action pAction, String pPath, ActionForm pForm, String... pParams) throws Exception {
		mSession.mParams.clear();
		mSession.mRequestAttrs.clear();
		for (int i = 0; i < pParams.length; i += 2)
			mSession.mParams.put(pParams[i], pParams[i + 1]);
		ActionForward forward = pAction.perform(StrutsConfigMappings.mapping(pPath), pForm, mSession.request(), mSession.response());
		return forward == null ? null : forward.getName() != null ? forward.getName() : forward.getPath();
	}
}
