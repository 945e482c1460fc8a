package com.mitevik.lui.hosted.action;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.ListServerTestSetup;
import com.mitevik.lui.ListservListsTestSetup;
import com.mitevik.lui.action.ExplorerTreeViewAction;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.actions2.ListservListConversionAction;
import com.mitevik.lui.actions2.SelectListservListsForConversionAction;
import com.mitevik.lui.hosted.action.listservList.ListservListMigrationAction;
import com.mitevik.lui.hosted.action.listservList.ListservListWizardAction;
import com.mitevik.lui.hosted.action.listservList.RenameHostedListservListAction;
import com.mitevik.lui.hosted.action.recipientList.RecipientListWizardAction;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.form.ListservListMigrationForm;
import com.mitevik.lui.hosted.form.RenameHostedListservListForm;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.it030.ClassicListservListConversionSet;
import com.mitevik.lui.hosted.model.it030.ClassicListservListConversionSet.ConversionState;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.model.it019.ListservListNameSuffixType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Hosted lists of the mailing list server as /lui's struts-config maps their pages. A list of a dataset is
 * switched to a list of the list server (the list type page's switchToAdvanced), made there by its wizard, renamed
 * through the explorer's edit (listservListDetails), gets a subscriber and a job to it, is deleted; a name the server
 * refuses is told. A classic list of the server is migrated into a new dataset with its subscribers and restored. A
 * list whose name the server has given to another list is renamed on the explorer's rename page, and a classic list
 * migrated afterwards in the same session. A classic list chosen for conversion becomes a hosted list (the conversions
 * overview). A list of the server in a new dataset takes the dataset's fields and its subscribers from a file (forward
 * startInitialUpload, then the upload wizard), or has them defined on the page before a field's selection list is chosen.
 * A dataset of one list of the server keeps its name when the server does not take the new one.
 */
class HostedListservListsTest {

	private static File sData;
	private final LUITestSession mSession = new LUITestSession();

	@BeforeAll
	static void start() throws Exception {
		sData = ListservListsTestSetup.start();
		// as the HUB's hosted tables page stores it
		ListServerTestSetup.put(HUBReg.Key.APPLICATION.mName, HUBReg.Entry.SWITCH_SUBSCRIBER_LIST_TO_ADVANCED, Boolean.TRUE);
	}

	@Test
	void listIsMadeRenamedRefusedAndDeletedAtTheListServer() throws Exception {
		LUITestSession.addUser("Hilde");
		mSession.logIn("Hilde");
		// as the hidden options page stores it: the list types of the list server are shown
		PreferencesUser.getPreferences((User) mSession.mSessionAttrs.get(User.SESSION_KEY))
			.putDefaultEntry(PreferencesUser.Key.HIDDEN__ADVANCED_SUBSCRIBER_LIST_TYPES_SHOWN, true);
		HostedTestLists.newList(mSession);
		assertEquals("explorer", newListservList("OWLS"));
		assertTrue(new File(sData, "lists/OWLS.list").exists());

		assertEquals("listservListDetails", editSelectedList());
		HostedListservListForm form = (HostedListservListForm) mSession.mSessionAttrs.get("hostedListservListForm");
		form.setmName("OWLETS");
		saveAndExit(form, "general");
		assertTrue(new File(sData, "lists/OWLETS.list").exists());
		assertFalse(new File(sData, "lists/OWLS.list").exists());

		// a subscriber, and a job to the list's subscribers
		HostedListBase list = (HostedListBase) mSession.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		HostedTestLists.addSubscriber(mSession, list, "owl@example.org");
		ListservListsTestSetup.newJob(mSession, "Owl news");
		perform(new SelectJobDetailAction(), "/selectDetail", null, "detail", "editRecipients");
		SimpleHostedRecipientsForm recipients = (SimpleHostedRecipientsForm) mSession.mSessionAttrs.get("simpleHostedRecipientsForm");
		SimpleHostedRecipientsRecipientsWizardAction wizard = new SimpleHostedRecipientsRecipientsWizardAction();
		String path = "/recipients/simpleHosted/navigate";
		perform(wizard, path, recipients, "currentPage", "source", "action", "select", "node",
			recipients.getTreeViewState(null).getmTree().getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(list)));
		perform(wizard, path, recipients, "currentPage", "source", "next", "");
		perform(wizard, path, recipients, "currentPage", "advancedSettings", "next", "");
		perform(wizard, path, recipients, "currentPage", "summary", "next", "");
		ListservListsTestSetup.sendJob(mSession, "Owl news", "Hoot");
		assertEquals(1, ListServerTestSetup.mailsTo("owl@example.org", 1).length);

		// the list selected in the explorer, deleted
		String node = ExplorerTreeUtil.getTreeViewFromSession(mSession.session()).getmTree().getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(list));
		perform(new ExplorerTreeViewAction(), "/explorerTreeView", null, "action", "select", "node", node);
		assertEquals("explorer", perform(new ExplorerTreeViewAction(), "/explorerTreeView", null, "action", "delete", "node", node));
		assertFalse(new File(sData, "lists/OWLETS.list").exists());

		// the server refuses the name: the list is kept in LUI, the page says so
		assertEquals("error", newListservList("POSTMASTER"));
		assertEquals("The list was saved, but the mailing list server did not accept its settings. Please edit the list and check its settings.", LUIMain.getBundle(mSession.session())
			.getString(((ActionError) ((ActionErrors) mSession.mRequestAttrs.get(Action.ERROR_KEY)).get("errors").next()).getKey()));
		assertFalse(new File(sData, "lists/POSTMASTER.list").exists());
	}

	@Test
	void classicListMigratesIntoADatasetAndIsRestored() throws Exception {
		ListservListsTestSetup.logIn(mSession, "Mira");
		String path = "/hostedList/migrateListservList";
		assertEquals("migrate", perform(new ListservListMigrationAction(), path, null, "newListContainerType", "NEW_STANDARD"));
		ListservListMigrationForm form = (ListservListMigrationForm) mSession.mSessionAttrs.get("listservListMigrationForm");
		form.setmOriginalNameOfImportedList("GARDEN");
		assertEquals("progress", perform(new ListservListMigrationAction(), path, form, "importListAndSubscriptions", ""));
		waitForProgress();
		assertEquals("progress", perform(new ListservListMigrationAction(), path, form, "finishMigration", ""));
		waitForProgress();
		HostedListBase list = (HostedListBase) mSession.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		assertEquals(3, list.getTotalSubscriberCount(DummyConnection.GET_INTERNAL_CONNECTION));
		File garden = new File(sData, "lists/GARDEN.list");
		assertTrue(Files.readString(garden.toPath()).contains("DBMS="));

		// the list's restore (its delete item): the classic list with its subscribers again
		ListservListConversionAction undo = new ListservListConversionAction();
		undo.setServletRequest(mSession.request());
		undo.setServletResponse(mSession.response());
		undo.getModel().setSeqNoOfListForUndo(list.getmSeqNo());
		undo.getModel().setSeqNoOfListContainerForUndo(list.getListContainer().getmSeqNo());
		assertEquals("explorer", undo.undoListConversion());
		assertFalse(Files.readString(garden.toPath()).contains("DBMS="));
		assertTrue(Files.readString(garden.toPath()).contains("\"bob@garden.example.org\",\"Bob Stone\""));
	}

	@Test
	void listWhoseNameTheServerGaveToAnotherListIsRenamedAndAClassicListMigratedAfterwards() throws Exception {
		LUITestSession.addUser("Rita");
		mSession.logIn("Rita");
		PreferencesUser.getPreferences((User) mSession.mSessionAttrs.get(User.SESSION_KEY))
			.putDefaultEntry(PreferencesUser.Key.HIDDEN__ADVANCED_SUBSCRIBER_LIST_TYPES_SHOWN, true);
		HostedTestLists.newList(mSession);
		assertEquals("explorer", newListservList("KITES"));
		// the list server has another list of this name now: the explorer's edit asks for a new name, which is free
		File kites = new File(sData, "lists/KITES.list");
		Files.writeString(kites.toPath(), "* Kite fliers\r\n* Owner= " + ListServerTestSetup.CLIENT + "\r\n\"kim@kite.example.org\",\"Kim Kite\",\"4;0;0;738880;738880;16777215\"\r\n");
		assertEquals("renameHostedListservList", editSelectedList());
		RenameHostedListservListForm rename = (RenameHostedListservListForm) mSession.mSessionAttrs.get("renameHostedListservListForm");
		rename.setmName("HAWKS");
		assertEquals("success", perform(new RenameHostedListservListAction(), "/hostedList/renameHostedListservList", rename));
		assertTrue(Files.readString(new File(sData, "lists/HAWKS.list").toPath()).contains("Maestro-List-ID: "));
		// the explorer that the rename goes back to names the list's node anew
		TreeViewState tree = ExplorerTreeUtil.getTreeViewFromSession(mSession.session());
		assertEquals("HAWKS", tree.getmTree().getNodeLabel(tree.getmSelectedNode().getmNodeSeqNo(), LUIMain.getBundle(mSession.session())));
		assertTrue(Files.readString(kites.toPath()).contains("kim@kite.example.org"));

		// a classic list taken over into a new dataset (the create menu's item with the datasets selected): the edit's list
		// form left in the session is not the one it finishes
		String datasets = ((ExplorerTree) ExplorerTreeUtil.getTreeViewFromSession(mSession.session()).getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.DATASETS);
		perform(new ExplorerTreeViewAction(), "/explorerTreeView", null, "action", "select", "node", datasets);
		Files.writeString(new File(sData, "lists/MEADOW.list").toPath(), "* Meadow walkers\r\n* Owner= " + ListServerTestSetup.CLIENT
			+ "\r\n\"mo@meadow.example.org\",\"Mo Field\",\"4;0;0;738880;738880;16777215\"\r\n");
		String path = "/hostedList/migrateListservList";
		assertEquals("migrate", perform(new ListservListMigrationAction(), path, null, "newListContainerType", "NEW_STANDARD"));
		ListservListMigrationForm form = (ListservListMigrationForm) mSession.mSessionAttrs.get("listservListMigrationForm");
		form.setmOriginalNameOfImportedList("MEADOW");
		assertEquals("progress", perform(new ListservListMigrationAction(), path, form, "importListAndSubscriptions", ""));
		waitForProgress();
		assertEquals("progress", perform(new ListservListMigrationAction(), path, form, "finishMigration", ""));
		waitForProgress();
		HostedListBase list = (HostedListBase) mSession.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		assertEquals(1, list.getTotalSubscriberCount(DummyConnection.GET_INTERNAL_CONNECTION));
		assertEquals("MEADOW", list.getListContainer().getmName());
	}

	@Test
	void classicListChosenForConversionBecomesAHostedList() throws Exception {
		ListservListsTestSetup.logIn(mSession, "Cora");
		File pond = new File(sData, "lists/POND.list");
		Files.writeString(pond.toPath(), "* Pond club\r\n* Owner= " + ListServerTestSetup.CLIENT
			+ "\r\n\"pia@pond.example.org\",\"Pia Reed\",\"4;0;0;738880;738880;16777215\"\r\n");
		SelectListservListsForConversionAction select = new SelectListservListsForConversionAction();
		select.setServletRequest(mSession.request());
		select.setServletResponse(mSession.response());
		select.getModel().setSelectedLists(new String[] {"POND"});
		assertEquals("listConversionsOverview", select.startImport());
		// the overview: the chosen list, converted into a hosted list of the user's default dataset
		ListservListConversionAction overview = new ListservListConversionAction();
		overview.setServletRequest(mSession.request());
		overview.setServletResponse(mSession.response());
		overview.getModel();
		assertEquals("input", overview.showInput());
		ClassicListservListConversionSet set = (ClassicListservListConversionSet) mSession.mSessionAttrs.get(ClassicListservListConversionSet.SESSION_KEY);
		ResourceBundle bundle = LUIMain.getBundle(mSession.session());
		for (int i = 0; i < 300 && set.getConversionInfo(bundle).get(0).conversionState() != ConversionState.DONE_IN_SESSION; i++)
			Thread.sleep(100);
		assertEquals(List.of("POND"), set.getConversionInfo(bundle).stream().map(ClassicListservListConversionSet.ConversionInfoPage::listName).toList());
		assertEquals(ConversionState.DONE_IN_SESSION, set.getConversionInfo(bundle).get(0).conversionState());
		assertTrue(Files.readString(pond.toPath()).contains("DBMS="));
	}

	@Test
	void listOfTheServerInANewDatasetTakesItsFieldsFromAFile() throws Exception {
		ListservListsTestSetup.logIn(mSession, "Nora");
		PreferencesUser.getPreferences((User) mSession.mSessionAttrs.get(User.SESSION_KEY))
			.putDefaultEntry(PreferencesUser.Key.HIDDEN__ADVANCED_SUBSCRIBER_LIST_TYPES_SHOWN, true);
		perform(new SelectListContainerAction(), "/hostedList/selectContainer", null, SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		HostedRecipientListForm plain = (HostedRecipientListForm) mSession.mSessionAttrs.get("hostedRecipientListForm");
		plain.setmName("Brook");
		perform(new RecipientListWizardAction(), "/hosted/recipientList/navigate", plain, "currentPage", "general", "next", "");
		perform(new RecipientListWizardAction(), "/hosted/recipientList/navigate", plain, "currentPage", "listType", "switchToAdvanced", "ANNOUNCEMENT");
		HostedListservListForm form = (HostedListservListForm) mSession.mSessionAttrs.get("hostedListservListForm");
		form.getmListservListHeader().setmTitle("Brook news");
		form.getmListservListHeader().setmOwnerAddresses("nora@example.org");
		// the fields by importing a file, offered as by the recipient list that the list was switched from
		assertEquals("startInitialUpload", perform(new ListservListWizardAction(), "/hosted/listservList/navigate", form, "currentPage", "profileFields",
			SubscriberListProfileFieldsPage.REDIRECT_TO_UPLOAD, "x"));
		HostedTestLists.uploadFieldsFile(mSession, true, "EMAIL,FIRST_NAME\r\nnils@example.org,Nils\r\n");
		assertEquals("/hostedList/uploadSubscribers.do?currentPage=source&next=true", saveAndExit(form, "profileFields"));
		// the list's table at the list server's side holds the dataset's new fields too
		HostedTestLists.importThroughUploadWizard(mSession);
		HostedListBase list = (HostedListBase) mSession.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		assertEquals(1, list.getTotalSubscriberCount(DummyConnection.GET_INTERNAL_CONNECTION));
		assertEquals("FIRST_NAME", list.getListContainer().getmUserColumns().getFromAll(1).getmName());
	}

	@Test
	void listOfTheServerInANewDatasetWithAFieldDefinedOnThePageBeforeItsSelectionList() throws Exception {
		ListservListsTestSetup.logIn(mSession, "Dina");
		PreferencesUser.getPreferences((User) mSession.mSessionAttrs.get(User.SESSION_KEY))
			.putDefaultEntry(PreferencesUser.Key.HIDDEN__ADVANCED_SUBSCRIBER_LIST_TYPES_SHOWN, true);
		perform(new SelectListContainerAction(), "/hostedList/selectContainer", null, SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		HostedRecipientListForm plain = (HostedRecipientListForm) mSession.mSessionAttrs.get("hostedRecipientListForm");
		plain.setmName("Dunes");
		perform(new RecipientListWizardAction(), "/hosted/recipientList/navigate", plain, "currentPage", "general", "next", "");
		perform(new RecipientListWizardAction(), "/hosted/recipientList/navigate", plain, "currentPage", "listType", "switchToAdvanced", "ANNOUNCEMENT");
		HostedListservListForm form = (HostedListservListForm) mSession.mSessionAttrs.get("hostedListservListForm");
		form.getmListservListHeader().setmTitle("Dune walks");
		form.getmListservListHeader().setmOwnerAddresses("dina@example.org");
		// the profile fields page's fields defined there: a single selection field whose selection list is still to be
		// chosen, which leaves the new dataset, and so its list, not completely defined
		form.setmDefineColumnsByImport(false);
		form.addUserColumn();
		form.getmUserColumns().getmEditBuffer().setmName("TERRAIN");
		form.setmSelectedColumnType_String("generic:SINGLE_VALUE_SUGGESTION_LIST");
		assertEquals("explorer", saveAndExit(form, "profileFields"));
		HostedListBase list = (HostedListBase) mSession.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		assertFalse(list.isCompletelyDefined());
		assertTrue(list.ismTableCreated());
	}

	@Test
	void datasetOfOneListOfTheServerKeepsItsNameWhenTheServerRefusesTheNewName() throws Exception {
		ListservListsTestSetup.logIn(mSession, "Lena");
		PreferencesUser.getPreferences((User) mSession.mSessionAttrs.get(User.SESSION_KEY))
			.putDefaultEntry(PreferencesUser.Key.HIDDEN__ADVANCED_SUBSCRIBER_LIST_TYPES_SHOWN, true);
		perform(new SelectListContainerAction(), "/hostedList/selectContainer", null, SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		HostedRecipientListForm plain = (HostedRecipientListForm) mSession.mSessionAttrs.get("hostedRecipientListForm");
		plain.setmName("Lakes");
		perform(new RecipientListWizardAction(), "/hosted/recipientList/navigate", plain, "currentPage", "general", "next", "");
		perform(new RecipientListWizardAction(), "/hosted/recipientList/navigate", plain, "currentPage", "listType", "switchToAdvanced", "ANNOUNCEMENT");
		HostedListservListForm form = (HostedListservListForm) mSession.mSessionAttrs.get("hostedListservListForm");
		form.getmListservListHeader().setmTitle("Lake swims");
		form.getmListservListHeader().setmOwnerAddresses("lena@example.org");
		form.setmDefineColumnsByImport(false);
		assertEquals("explorer", saveAndExit(form, "profileFields"));
		HostedListBase list = (HostedListBase) mSession.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		// the list copied into a dataset of its own (the explorer's copy onto the datasets), renamed to a name with a space,
		// which the list server does not take: the dataset keeps its name, as its list does
		User user = (User) mSession.mSessionAttrs.get(User.SESSION_KEY);
		ListContainer container = ListContainer.copy(list.getListContainer().getmSeqNo(), list.getmSeqNo(), user, LUIMain.getBundle(mSession.session()));
		String name = container.getmName();
		try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
			assertThrows(ExplorerTree.UnableToRenameException.class,
				() -> DatasetTreeAnchorNodeContent.renameContainerAndSingleList(container.getmSeqNo(), "Lake swims", user, null));
		}
		assertEquals(name, LUIMain.getListContainerCache().getEntry(user, container.getmSeqNo()).getmName());
	}

	@Test
	void switchIsRefusedEachTimeWhileTheListServerRefusesLists() throws Exception {
		ListservListsTestSetup.logIn(mSession, "Vera");
		PreferencesUser.getPreferences((User) mSession.mSessionAttrs.get(User.SESSION_KEY))
			.putDefaultEntry(PreferencesUser.Key.HIDDEN__ADVANCED_SUBSCRIBER_LIST_TYPES_SHOWN, true);
		perform(new SelectListContainerAction(), "/hostedList/selectContainer", null, SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		HostedRecipientListForm plain = (HostedRecipientListForm) mSession.mSessionAttrs.get("hostedRecipientListForm");
		plain.setmName("Vales");
		perform(new RecipientListWizardAction(), "/hosted/recipientList/navigate", plain, "currentPage", "general", "next", "");
		// the postmaster's password of the connection settings is wrong: the switch tells so, the second time too
		ListServerTestSetup.put(HUBReg.Key.APPLICATION.mName, HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD, "not-the-pw");
		try {
			assertEquals("message", perform(new RecipientListWizardAction(), "/hosted/recipientList/navigate", plain, "currentPage", "listType",
				"switchToAdvanced", "ANNOUNCEMENT"));
			assertEquals("message", perform(new RecipientListWizardAction(), "/hosted/recipientList/navigate", plain, "currentPage", "listType",
				"switchToAdvanced", "ANNOUNCEMENT"));
		} finally {
			ListServerTestSetup.put(HUBReg.Key.APPLICATION.mName, HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD, "postmaster-pw");
		}
	}

	@Test
	void switchIsRefusedEachTimeWhileTheAccountHasNoListNameSuffix() throws Exception {
		ListservListsTestSetup.logIn(mSession, "Sina");
		PreferencesUser.getPreferences((User) mSession.mSessionAttrs.get(User.SESSION_KEY))
			.putDefaultEntry(PreferencesUser.Key.HIDDEN__ADVANCED_SUBSCRIBER_LIST_TYPES_SHOWN, true);
		perform(new SelectListContainerAction(), "/hostedList/selectContainer", null, SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		HostedRecipientListForm plain = (HostedRecipientListForm) mSession.mSessionAttrs.get("hostedRecipientListForm");
		plain.setmName("Finches");
		perform(new RecipientListWizardAction(), "/hosted/recipientList/navigate", plain, "currentPage", "general", "next", "");
		// the hosted tables page set to the suffix of each account or group meanwhile, and none set for this account
		ListServerTestSetup.put(HUBReg.Key.APPLICATION.mName, HUBReg.Entry.HOSTED_LISTSERV_LIST_SUFFIX_TYPE, ListservListNameSuffixType.MANUAL);
		try {
			for (int i = 0; i < 2; i++)
				assertEquals("error", perform(new RecipientListWizardAction(), "/hosted/recipientList/navigate", plain, "currentPage", "listType",
					"switchToAdvanced", "ANNOUNCEMENT"));
		} finally {
			ListServerTestSetup.put(HUBReg.Key.APPLICATION.mName, HUBReg.Entry.HOSTED_LISTSERV_LIST_SUFFIX_TYPE, ListservListNameSuffixType.NONE);
		}
	}

	@Test
	void detailsOfAHostedListAreStillThoseOfAHostedListWhenWrittenAndReadBack() throws Exception {
		// as the hosted list names table gives them for a hosted list of the list server
		ListservListInfo info = new ListservListInfo("OWLS", "Owl watchers", null, false, true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(info);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertTrue(((ListservListInfo) in.readObject()).isHosted());
		}
	}

	private void waitForProgress() throws InterruptedException {
		ProgressReporter reporter = (ProgressReporter) mSession.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 300 && !reporter.isComplete(); i++)
			Thread.sleep(100);
		assertFalse(reporter.isFailed());
	}

	/** A new list of the session's dataset, switched on the list type page to a list of the list server and saved; the forward */
	private String newListservList(String pName) throws Exception {
		assertEquals("recipientListDetails", perform(new SelectListContainerAction(), "/hostedList/selectContainer", null,
			SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "EXISTING"));
		HostedRecipientListForm plain = (HostedRecipientListForm) mSession.mSessionAttrs.get("hostedRecipientListForm");
		plain.setmName(pName);
		assertEquals("listType", perform(new RecipientListWizardAction(), "/hosted/recipientList/navigate", plain, "currentPage", "general", "next", ""));
		assertTrue(perform(new RecipientListWizardAction(), "/hosted/recipientList/navigate", plain, "currentPage", "listType",
			"switchToAdvanced", "ANNOUNCEMENT").startsWith("/hosted/listservList/navigate.do"));
		HostedListservListForm form = (HostedListservListForm) mSession.mSessionAttrs.get("hostedListservListForm");
		assertEquals("listType", perform(new ListservListWizardAction(), "/hosted/listservList/navigate", form, "currentPage", "general", "linkTarget", "listType"));
		form.getmListservListHeader().setmTitle("Owl watchers");
		form.getmListservListHeader().setmOwnerAddresses("hilde@example.org");
		return saveAndExit(form, "listType");
	}

	/** The explorer's edit of the list selected in it */
	private String editSelectedList() throws Exception {
		TreeViewState tree = ExplorerTreeUtil.getTreeViewFromSession(mSession.session());
		return perform(new ExplorerTreeViewAction(), "/explorerTreeView", null, "action", "prepare", "mode", "edit", "node", tree.getmSelectedNode().getmNodeSeqNo());
	}

	/** The wizard's save and exit on the page, waiting for the end of its progress page if it shows one; its forward */
	private String saveAndExit(HostedListservListForm pForm, String pPage) throws Exception {
		String forward = perform(new ListservListWizardAction(), "/hosted/listservList/navigate", pForm, "currentPage", pPage,
			WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.SAVE_AND_EXIT_BUTTON, "x");
		if ("progress".equals(forward))
			waitForProgress();
		return forward;
	}

	private String perform(Action pAction, String pPath, ActionForm pForm, String... pParams) throws Exception {
		mSession.mServletPath = pPath + ".do";
		return ListservListsTestSetup.perform(mSession, pAction, pPath, pForm, pParams);
	}
}
