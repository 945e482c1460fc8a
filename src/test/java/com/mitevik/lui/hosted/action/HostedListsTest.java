package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.ListservListsTestSetup;
import com.mitevik.lui.StrutsConfigMappings;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.actions2.AdvancedSegmentsSelectionViewData;
import com.mitevik.lui.actions2.EditSubscribersFilterAction;
import com.mitevik.lui.actions2.ExplorerNavigationAction;
import com.mitevik.lui.actions2.SelectCSVFileAction;
import com.mitevik.lui.actions2.SelectCSVFileViewData;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.hosted.action.listContainer.ListContainerWizardAction;
import com.mitevik.lui.hosted.action.recipientList.RecipientListWizardAction;
import com.mitevik.lui.hosted.actions2.FinishListCreationAction;
import com.mitevik.lui.hosted.actions2.HostedListColumnConditionViewData;
import com.mitevik.lui.hosted.actions2.SubscribersFilterConditionGroupAction;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.actions2.SubscribersListAction;
import com.mitevik.lui.hosted.form.EditSubscriberForm;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.form.ListContainerForm;
import com.mitevik.lui.hosted.model.SubscriberStatisticsReportResult;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionBouncedOrUnbounced;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionJobDeliveryRelated.Activity;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.menu.CreateMenu;
import com.mitevik.lui.menu.MainMenu;
import com.mitevik.lui.menu.MenuItem;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.report.model.SystemReportResult;
import com.mitevik.lui.servlet.DownloadServlet;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.IntStream;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Hosted datasets, lists and their subscribers through the actions as their pages post to them:
 * the list wizard (/hostedList/selectContainer.do, /hosted/recipientList/navigate.do) stores a new
 * dataset with its list, fields and table; a subscriber is added to the list
 * (/addSubscriberInputEMail.do, /addMemberToList.do) and edited (/editSubscriberContainerValues.do); the create
 * menu's new segment of the list (its forward editSubscribersListSegment) takes a condition on the filter pages
 * (/editSubscribersFilter_*.action, /subscribersFilterConditionGroup_*.action) and is one of the segments a target
 * group chooses from; a new dataset whose fields come from the columns of a file uploaded on its profile fields page
 * (forward startInitialUpload, /selectCSVFile_*.action) has them, and the file's rows as members, after the upload
 * wizard (/hostedList/uploadSubscribers.do) that its finish goes on to; such a dataset left before the upload takes
 * them later through the start page's item (/finishListCreation_prepareForFileImport.action). The list selected in the
 * explorer, after subscribers were added and one deleted on its subscribers page (subscribersList_deleteSelectedSubscribers),
 * shows on its pane's statistics tab (/hostedList/selectContainer.do?selectTab=) the size and the counts of the interval,
 * which its CSV download (/download?type=HOSTED_LIST_STATISTICS) holds; a subscriber added right after a view of the
 * statistics shows in the next one. The subscribers page (subscribersList_showList) after a field was added to its
 * dataset (/hosted/listContainer/navigate.do), before or after the page was first opened, shows the new column. A list
 * with an email domain field, copied onto another dataset, keeps that field and leaves out the field the dataset has.
 */
class HostedListsTest {

	@Test
	void newListWizardStoresDatasetWithListAndTable() throws Exception {
		LUITestSession s = newList("Pia");
		HostedListBase list = (HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		ListContainer dataset = LUIMain.getListContainerCache().getEntry((User) s.mSessionAttrs.get(User.SESSION_KEY),
				list.getListContainer().getSeqNo());
		assertEquals("Newsletter", dataset.getHostedList(list.getmSeqNo()).getmName());
		assertEquals("EMAIL", dataset.getmUserColumns().getFromAll(0).getmName());
		assertTrue(dataset.ismTableCreated());
	}

	@Test
	void newDatasetWithAGenderFieldHasTheGenderLookupTable() throws Exception {
		LUITestSession.addUser("Gina");
		LUITestSession s = new LUITestSession();
		s.logIn("Gina");
		s.mParams.put(SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		post(s, new SelectListContainerAction(), "/hostedList/selectContainer.do", null);
		HostedRecipientListForm form = (HostedRecipientListForm) s.mSessionAttrs.get("hostedRecipientListForm");
		form.setmName("Club");
		form.setmDefineColumnsByImport(false);
		// the profile fields page's new field of the predefined type Gender (a Single selection), then Save and exit
		form.applyUserColumnEditBuffer();
		form.addUserColumn();
		form.getmUserColumns().getmEditBuffer().setmName("GENDER");
		form.getmUserColumns().getmEditBuffer().setmDisplayName("Gender");
		form.setmSelectedColumnType_String(HostedRecipientListForm.PREDEFINED_TYPE_PREFIX + PredefinedProfileFieldType.GENDER);
		String path = "/hosted/recipientList/navigate";
		s.mServletPath = path + ".do";
		ListservListsTestSetup.perform(s, new RecipientListWizardAction(), path, form,
			WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.SAVE_AND_EXIT_BUTTON, "x");
		ProgressReporter reporter = (ProgressReporter) s.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		reporter.waitForCompletion();
		assertFalse(reporter.isFailed(), () -> Util.getStackTrace((Throwable) reporter.getAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY)));
		HostedListBase list = (HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		UserColumnDefinition gender = list.getListContainer().getmUserColumns().getFromAll(1);
		DBSelectionList table = LUIMain.getSelectionListCache().getEntry((User) s.mSessionAttrs.get(User.SESSION_KEY),
			gender.getmSelectionListSource().getmSelectionListSeqNo());
		assertEquals("The genders", table.getmDescription());
	}

	@Test
	void subscriberIsAddedAndEdited() throws Exception {
		LUITestSession s = newList("Rita");
		HostedListBase list = (HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		HostedTestLists.addSubscriber(s, list, "ann@example.org");
		long seqNo = member(list, "ann@example.org");
		assertTrue(seqNo > -1);

		s.mParams.put(SelectSubscriberAction.EDIT_CONTAINER_VALUES_FOR_SUBSCRIBER, "true");
		s.mParams.put(SelectSubscriberAction.PARAM_SUBSCRIBER_SEQNO, String.valueOf(seqNo));
		post(s, new SelectSubscriberAction(), "/hostedList/selectSubscriber.do", null);
		EditSubscriberForm edit = (EditSubscriberForm) s.mSessionAttrs.get("editSubscriberContainerValuesForm");
		edit.setmUserColumnValue_String(0, "anna@example.org");
		s.mParams.clear();
		post(s, new EditSubscriberAction(), "/editSubscriberContainerValues.do", edit);
		assertEquals(seqNo, member(list, "anna@example.org"));
		assertEquals(-1, member(list, "ann@example.org"));
	}

	@Test
	void newSegmentTakesItsConditionFromTheFilterPages() throws Exception {
		LUITestSession s = newList("Sara");
		HostedListBase list = (HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		String item = CreateMenu.ID + "_" + CreateMenu.CREATE_SUBSCRIBER_LIST_SEGMENT;
		((MenuItem) new CreateMenu((User) s.mSessionAttrs.get(User.SESSION_KEY), MainMenu.TOP_LEVEL_ID).getItem(CreateMenu.CREATE_SUBSCRIBER_LIST_SEGMENT))
				.menuItemClicked(s.session(), item);

		s.mParams.put(SubscribersFilterCreateType.REQUEST_PARAM, SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT.name());
		EditSubscribersFilterAction filter = new EditSubscribersFilterAction();
		filter.setServletRequest(s.request());
		filter.setServletResponse(s.response());
		SubscribersFilterViewData data = filter.getModel();
		assertEquals("input", filter.showInput());
		data.getmLeafList().getResultValueKeys(LUIMain.getBundle(s.session()));
		data.setConditionType(data.getAvailableConditionTypes().get(1).getKey());
		assertEquals("showFilter", filter.prepareFilterForEdit());
		s.mParams.put("uniqueKeyForColumn", data.getUniqueKeyForColumn());
		SubscribersFilterConditionGroupAction group = new SubscribersFilterConditionGroupAction();
		group.setServletRequest(s.request());
		group.setServletResponse(s.response());
		group.getModel();
		((HostedListColumnConditionViewData) group.getViewData().getCondition(0)).setFilterType_String("STARTS_WITH");
		((HostedListColumnConditionViewData) group.getViewData().getCondition(0)).setComparisonOperand("ann");
		group.validateAndApply();
		assertTrue(group.getViewData().isSettingsAppliedSuccessfully());
		assertEquals("explorer", filter.applyToConsumer());

		// the segments page of a target group over the list
		AdvancedSegmentsSelectionViewData segments = new AdvancedSegmentsSelectionViewData(LUIMain.getBundle(s.session()));
		segments.reloadAvailableSegments(list);
		assertEquals(1, segments.getAvailableSegments().size());
		long segment = Long.parseLong(segments.getAvailableSegments().get(0).getKey());
		assertEquals(1, list.getSubscriberListSegment(segment).getConditions().getConditions().size());
	}

	@Test
	void newDatasetTakesItsFieldsAndMembersFromAnUploadedFile() throws Exception {
		LUITestSession s = new LUITestSession();
		ListservListsTestSetup.logIn(s, "Uma");
		s.mParams.put(SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		post(s, new SelectListContainerAction(), "/hostedList/selectContainer.do", null);
		HostedRecipientListForm form = (HostedRecipientListForm) s.mSessionAttrs.get("hostedRecipientListForm");
		form.setmName("Club");
		// the profile fields page's default, the fields by importing a file: its upload button, the file, Next, the finish
		String path = "/hosted/recipientList/navigate";
		s.mServletPath = path + ".do";
		assertEquals("startInitialUpload", ListservListsTestSetup.perform(s, new RecipientListWizardAction(), path, form,
			WizardAction.CURRENT_PAGE, "profileFields", SubscriberListProfileFieldsPage.REDIRECT_TO_UPLOAD, "x"));
		HostedTestLists.uploadFieldsFile(s, false, "EMAIL,FIRST_NAME,CITY\r\nanna@example.org,Anna,Berlin\r\nbert@example.org,Bert,Paris\r\n");
		assertEquals("summary", ListservListsTestSetup.perform(s, new RecipientListWizardAction(), path, form,
			WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.NEXT_BUTTON, "x"));
		// the finish goes on to the upload wizard's page after the file, where the file's columns become the fields
		assertEquals("/hostedList/uploadSubscribers.do?currentPage=source&next=true", ListservListsTestSetup.perform(s, new RecipientListWizardAction(), path,
			form, WizardAction.CURRENT_PAGE, "summary", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.SAVE_AND_EXIT_BUTTON, "x"));
		HostedTestLists.importThroughUploadWizard(s);
		HostedListBase list = (HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		UserColumns fields = list.getListContainer().getmUserColumns();
		assertEquals("[EMAIL, FIRST_NAME, CITY]", IntStream.range(0, fields.sizeOfAll()).mapToObj(i -> fields.getFromAll(i).getmName()).toList().toString());
		assertTrue(member(list, "anna@example.org") > -1 && member(list, "bert@example.org") > -1);
		// the list no longer waits for its file: its edit items are back
		assertFalse(list.ismDefineColumnsByImport());
	}

	@Test
	void listLeftWaitingForItsFileTakesItsFieldsFromAFileLater() throws Exception {
		LUITestSession s = new LUITestSession();
		ListservListsTestSetup.logIn(s, "Vera");
		s.mParams.put(SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		post(s, new SelectListContainerAction(), "/hostedList/selectContainer.do", null);
		HostedRecipientListForm form = (HostedRecipientListForm) s.mSessionAttrs.get("hostedRecipientListForm");
		form.setmName("Choir");
		// the profile fields page's default, the fields by importing a file, left with "Save and exit" before the upload
		String path = "/hosted/recipientList/navigate";
		s.mServletPath = path + ".do";
		ListservListsTestSetup.perform(s, new RecipientListWizardAction(), path, form,
			WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.SAVE_AND_EXIT_BUTTON, "x");
		ProgressReporter reporter = (ProgressReporter) s.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		reporter.waitForCompletion();
		HostedListBase list = (HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		assertTrue(list.ismDefineColumnsByImport());
		// the start page's item for such a list (finishListCreation_prepareForFileImport.action), its file, the upload wizard
		FinishListCreationAction finish = new FinishListCreationAction();
		finish.setServletRequest(s.request());
		finish.setServletResponse(s.response());
		assertEquals("selectCSVFile", finish.prepareForFileImport());
		SelectCSVFileAction upload = new SelectCSVFileAction();
		upload.setServletRequest(s.request());
		upload.setServletResponse(s.response());
		SelectCSVFileViewData file = upload.getModel();
		assertEquals("input", upload.prepareForResumeImportSubscribersForCreateHRL());
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			file.setUploadedFileFileName("choir.csv");
			file.applyUploadedTextFile(new PersistentLargeObject(new ByteArrayInputStream("EMAIL,FIRST_NAME,CITY\r\ncora@example.org,Cora,Rome\r\n".getBytes(StandardCharsets.ISO_8859_1)),
				false, CSVFile.class.getName()), (User) s.mSessionAttrs.get(User.SESSION_KEY), s.session());
		}
		assertEquals("/hostedList/uploadSubscribers.do?currentPage=source&next=true", file.getSuccessPageURL());
		HostedTestLists.importThroughUploadWizard(s);
		UserColumns fields = list.getListContainer().getmUserColumns();
		assertEquals("[EMAIL, FIRST_NAME, CITY]", IntStream.range(0, fields.sizeOfAll()).mapToObj(i -> fields.getFromAll(i).getmName()).toList().toString());
		assertTrue(member(list, "cora@example.org") > -1);
		assertFalse(list.ismDefineColumnsByImport());
	}

	@Test
	void statisticsOverTimeGiveTheSizeAndTheCountsOfTheInterval() throws Exception {
		LUITestSession s = newList("Stella");
		HostedListBase list = (HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		for (String address : new String[] {"ann@example.org", "bob@example.org", "cid@example.org"})
			HostedTestLists.addSubscriber(s, list, address);
		s.mParams.put(ExplorerNavigationAction.NODE_SEQ_NO_PARAM,
			ExplorerTreeUtil.getTreeViewFromSession(s.session()).getmTree().getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(list)));
		ExplorerNavigationAction select = new ExplorerNavigationAction();
		select.setServletRequest(s.request());
		select.setServletResponse(s.response());
		select.selectNode();
		SubscribersOrMembersListSelectionState.get(s.session()).setSubscriberSelected(member(list, "bob@example.org"));
		SubscribersListAction page = new SubscribersListAction();
		page.setServletRequest(s.request());
		page.setServletResponse(s.response());
		page.getModel();
		page.deleteSelectedSubscribers();

		s.mParams.clear();
		s.mParams.put(SelectListContainerAction.PARAM_SELECT_TAB, "STATISTICS_OVER_TIME");
		assertEquals("/JSP/explorer/explorer.jsp", new SelectListContainerAction().perform(StrutsConfigMappings.mapping("/hostedList/selectContainer"), null,
			s.request(), null).getPath());
		s.mParams.clear();
		s.mParams.put(DownloadServlet.PARAM_DOWNLOAD_TYPE, "HOSTED_LIST_STATISTICS");
		s.mParams.put(DownloadServlet.PARAM_DOWNLOAD_FORMAT, "csv");
		new DownloadServlet().doGet(s.request(), s.response());
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(s.mBody.toByteArray()))) {
			assertEquals("list-statistics.csv", zip.getNextEntry().getName());
			BufferedReader csv = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
			assertTrue(csv.readLine().endsWith("\"Added by the owner\",\"Subscribed themselves\",\"Added in all\",\"Deleted by the owner\",\"Unsubscribed themselves\",\"Deleted by the cleanup\",\"Removed in all\",\"Size at the end\""));
			String last = csv.lines().reduce((a, b) -> b).orElse("");
			// today's interval: none before, three added by the owner, one deleted by the owner, two after it
			assertTrue(last.endsWith("\"0\",\"3\",\"0\",\"3\",\"1\",\"0\",\"0\",\"1\",\"2\""), last);
		}
	}

	@Test
	void statisticsShowASubscriberAddedRightAfterAView() throws Exception {
		LUITestSession s = newList("Stig");
		HostedListBase list = (HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		HostedTestLists.addSubscriber(s, list, "ann@example.org");
		assertEquals(1, sizeInStatistics(s));
		HostedTestLists.addSubscriber(s, list, "bob@example.org");
		assertEquals(2, sizeInStatistics(s));
	}

	@Test
	void subscribersPageAfterAFieldIsAddedShowsIt() throws Exception {
		LUITestSession s = newList("Paul");
		HostedListBase list = (HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		s.mParams.put(ExplorerNavigationAction.NODE_SEQ_NO_PARAM,
			ExplorerTreeUtil.getTreeViewFromSession(s.session()).getmTree().getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(list)));
		ExplorerNavigationAction select = new ExplorerNavigationAction();
		select.setServletRequest(s.request());
		select.setServletResponse(s.response());
		select.selectNode();
		// REGION added before the page is first opened, PHONE after it was opened
		for (String field : new String[] {"REGION", "PHONE"}) {
			// the start page's Edit dataset, a field added on its profile fields page, Save and exit
			ListservListsTestSetup.perform(s, new SelectListContainerAction(), "/hostedList/selectContainer", null, SelectListContainerAction.PARAM_EDIT, "true");
			ListContainerForm form = (ListContainerForm) s.mSessionAttrs.get("listContainerForm");
			form.applyUserColumnEditBuffer();
			form.addUserColumn();
			form.getmUserColumns().getmEditBuffer().setmName(field);
			form.getmUserColumns().getmEditBuffer().setmDisplayName(field);
			s.mServletPath = "/hosted/listContainer/navigate.do";
			ListservListsTestSetup.perform(s, new ListContainerWizardAction(), "/hosted/listContainer/navigate", form,
				WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.SAVE_AND_EXIT_BUTTON, "x");
			((ProgressReporter) s.mSessionAttrs.get(ProgressReporter.SESSION_KEY)).waitForCompletion();
			SubscribersListAction page = subscribersPage(s);
			assertEquals("success", page.showList());
			assertTrue(page.getViewData().getmLeafList().getResultValueKeys(LUIMain.getBundle(s.session())).stream()
				.anyMatch(k -> field.equals(k.mName)), field);
		}
	}

	@Test
	void listWithAnEmailDomainFieldCopiedIntoAnotherDatasetKeepsItAndLeavesOutTheSharedField() throws Exception {
		LUITestSession.addUser("Dora");
		LUITestSession s = new LUITestSession();
		s.logIn("Dora");
		// the source dataset: the profile fields page's fields MAILDOMAIN of the predefined type Email domain and COLOR
		s.mParams.put(SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		post(s, new SelectListContainerAction(), "/hostedList/selectContainer.do", null);
		HostedRecipientListForm form = (HostedRecipientListForm) s.mSessionAttrs.get("hostedRecipientListForm");
		form.setmName("Birds");
		form.setmDefineColumnsByImport(false);
		form.applyUserColumnEditBuffer();
		form.addUserColumn();
		form.getmUserColumns().getmEditBuffer().setmName("MAILDOMAIN");
		form.getmUserColumns().getmEditBuffer().setmDisplayName("Domain");
		form.setmSelectedColumnType_String(HostedRecipientListForm.PREDEFINED_TYPE_PREFIX + PredefinedProfileFieldType.EMAIL_DOMAIN);
		form.applyUserColumnEditBuffer();
		form.addUserColumn();
		form.getmUserColumns().getmEditBuffer().setmName("COLOR");
		form.getmUserColumns().getmEditBuffer().setmDisplayName("COLOR");
		String path = "/hosted/recipientList/navigate";
		s.mServletPath = path + ".do";
		ListservListsTestSetup.perform(s, new RecipientListWizardAction(), path, form,
			WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.SAVE_AND_EXIT_BUTTON, "x");
		((ProgressReporter) s.mSessionAttrs.get(ProgressReporter.SESSION_KEY)).waitForCompletion();
		HostedListBase source = (HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		LUITestSession t = new LUITestSession();
		t.logIn("Dora");
		HostedListBase target = HostedTestLists.newNamedList(t, "Fish", "COLOR");

		// the explorer's copy of the list onto the other dataset: COLOR is the target's own, MAILDOMAIN comes along
		ListContainer targetDataset = target.getListContainer();
		HostedListBase copy = HostedListBase.copyToExistingContainer(source.getListContainer().getmSeqNo(), source.getmSeqNo(),
			targetDataset.getmSeqNo(), targetDataset.getmTree().getmRootSeqNo(), (User) s.mSessionAttrs.get(User.SESSION_KEY),
			LUIMain.getBundle(s.session()));
		UserColumns columns = copy.getmUserColumns();
		assertEquals(1, columns.sizeOfAll());
		assertEquals("MAILDOMAIN", columns.getFromAll(0).getmName());
	}

	/** The subscribers page's action for a request of the session, its model (view data) taken */
	private static SubscribersListAction subscribersPage(LUITestSession pSession) {
		SubscribersListAction page = new SubscribersListAction();
		page.setServletRequest(pSession.request());
		page.setServletResponse(pSession.response());
		page.getModel();
		return page;
	}

	/** The size at the end of the last interval of the statistics over time of the session's list, as its pane shows them */
	private static double sizeInStatistics(LUITestSession pSession) throws Exception {
		SystemReportResult.IntervalResultDetails[] results = SubscriberStatisticsReportResult.getFromSession(pSession.session(), false).getResults();
		return results[results.length - 1].mValues[SubscriberStatisticsReportResult.TOTAL_INDEX];
	}

	/** Logs a new account in and makes a dataset with the list "Newsletter" through the list wizard */
	@Test
	void bouncedConditionWithADayLimitLeavesOutAMemberWhoBouncedBeforeIt() throws Exception {
		LUITestSession.addUser("Bea");
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter(); Connection c = LUIMain.getMainDBConnection()) {
			// members 1 and 2 of dataset 42 bounced: on a job sent to member 1 thirty days ago, to member 2 yesterday
			try (PreparedStatement delivered = c.prepareStatement("insert into " + JobDeliveryStatsTable.name()
					+ " (JOB_ID, CONTENT_VARIANT_REF, CONTAINER_SEQ_NO, SUBSCRIBER_SEQ_NO, LUI_PR_ID, SUBSCRIBER_INDEX, SEND_TIME, UEMAIL, BOUNCED) values (?, 0, 42, ?, '-1', 0, ?, ?, 1)")) {
				for (int member = 1; member <= 2; member++) {
					delivered.setString(1, "J" + member);
					delivered.setInt(2, member);
					delivered.setLong(3, System.currentTimeMillis() - (member == 1 ? 30 : 1) * 86400000L);
					delivered.setString(4, "M" + member + "@EXAMPLE.ORG");
					delivered.executeUpdate();
				}
			}
			c.commit();
			// "bounced on any job to the dataset, in the last 7 days" in a target group's condition tree
			UserColumns columns = new UserColumns();
			HostedRecipientConditionTreeParameterList parameters = new HostedRecipientConditionTreeParameterList();
			DatasetMembersSource source = new DatasetMembersSource(parameters);
			source.prepareEmptyConditionTree(parameters, true);
			HostedRecipientConditionTree tree = source.getmConditionTree();
			List<SubscribersFilterCondition.CleanupAfterProcessingCallback> cleanups = new ArrayList<>();
			new SubscribersFilterConditionBouncedOrUnbounced(42, -1, null, null, null, 1L, 7, Activity.BOUNCED)
					.addConditionNodesToTree(tree, tree.getRootChildSeqNo(), new ZUserColumnsInfo(columns), null, false, c, cleanups, -1L);
			assertFalse(tree.isTrue(null, columns, member(1L), null, null, null, null, null, null));
			assertTrue(tree.isTrue(null, columns, member(2L), null, null, null, null, null, null));
			for (SubscribersFilterCondition.CleanupAfterProcessingCallback cleanup : cleanups)
				cleanup.callback();
		}
	}

	private static SendableHostedRecipient member(long pSeqNo) {
		return new SendableHostedRecipient(new Vector<Object>(), new Vector<Object>(Arrays.asList(pSeqNo)), -1, 0);
	}

	private static LUITestSession newList(String pUser) throws Exception {
		LUITestSession.addUser(pUser);
		LUITestSession s = new LUITestSession();
		s.logIn(pUser);
		HostedTestLists.newList(s);
		return s;
	}

	/** One request to pPath: the forward's name, or its path if it has none */
	private static String post(LUITestSession pSession, org.apache.struts.action.Action pAction, String pPath,
			org.apache.struts.action.ActionForm pForm) throws Exception {
		pSession.mServletPath = pPath;
		org.apache.struts.action.ActionForward f = pAction.perform(
				LUITestSession.mapping("success", "cancel", "explorer", "error", "recipientListDetails", "editSubscriberContainerValues",
						"addSubscriberInputEMail"), pForm, pSession.request(), null);
		assertTrue(f != null && !"error".equals(f.getName()), String.valueOf(pSession.mRequestAttrs));
		return f.getName() != null ? f.getName() : f.getPath();
	}

	private static long member(HostedListBase pList, String pAddress) throws Exception {
		try (Connection conn = LUIMain.getMainDBConnection()) {
			return pList.getListContainer().getMemberInfo(pAddress, conn).getSeqNo();
		}
	}
}
