package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.ListservListsTestSetup;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.form.ExternallyTriggeredActionForm;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.action.PrepareForUploadAction;
import com.mitevik.lui.hosted.action.SelectListContainerAction;
import com.mitevik.lui.hosted.action.SubscriberListProfileFieldsPage;
import com.mitevik.lui.hosted.action.recipientList.RecipientListWizardAction;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberImportDetailType;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.servlet.DownloadServlet;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A CSV file uploaded for the members of a dataset goes through the pages of the upload wizard as Struts 1.0
 * calls /hostedList/uploadSubscribers.do in a running LUI; its rows are members of the dataset afterwards.
 */
class UploadWizardActionTest {

	private final Map<String, Object> mSessionAttrs = new HashMap<>();
	private final Map<String, Object> mRequestAttrs = new HashMap<>();

	@Test
	void uploadedMembersAreInTheDataset() throws Exception {
		LUITestStarter.start();
		User owner = LUIMain.getUserCache().getUser(LUITestStarter.addHubUser("Importer"));
		ListContainer container;
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			LUIMain.getSuppressionListCache().createSuppressionListForExistingAccount(owner);
			container = ListContainer.createDefault(owner, new ListResourceBundle() {
				@Override
				protected Object[][] getContents() {
					return new Object[][] {
						{"hosted/listContainer.msg.defaultNameForScope", "Dataset of {0}"},
						{"hosted/listContainer.msg.defaultPublicDescription", "Lists of {0}"},
						{"hosted/listContainer.msg.defaultEMailColDisplayName", "Email"},
						{"hosted/listContainer.msg.defaultNameColDisplayName", "Name"}};
				}
			}).store(owner);
		}
		mSessionAttrs.put(User.SESSION_KEY, owner);
		// the dataset as the pages find it
		container = LUIMain.getListContainerCache().getEntry(owner, container.getSeqNo());
		mSessionAttrs.put(ListContainer.SESSION_KEY, container);
		ActionMapping mapping = new ActionMapping();
		for (String name : new String[] {"uploadContainerMembers", "type", "typeDetails", "source", "parseDetails", "mapColumns",
				"mappingDetails", "launch", "results", "progress", "error"}) {
			ActionForward forward = new ActionForward("/" + name);
			forward.setName(name);
			mapping.addForward(forward);
		}

		ActionForward forward = new PrepareForUploadAction().perform(mapping, null, request(Map.of("importType", "IMPORT_MEMBERS_NOW")), null);
		assertEquals("/uploadContainerMembers", forward.getPath());
		UploadSubscribersForm form = (UploadSubscribersForm) mSessionAttrs.get(UploadSubscribersForm.NAME);

		// the file as the upload page hands it over (SelectCSVFileViewData.applyUploadedTextFile)
		byte[] csv = "EMAIL,NAME\r\nanna@example.org,Anna\r\nbert@example.org,Bert\r\n".getBytes(StandardCharsets.ISO_8859_1);
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			form.applyNewTextFile("members.csv", "ISO-8859-1", new PersistentLargeObject(new ByteArrayInputStream(csv), false, CSVFile.class.getName()),
				new Date(), owner, request(Map.of()).getSession());
		}

		// the wizard goes on from the file to its format, the column mapping and its details, the summary and the launch
		UploadWizardAction action = new UploadWizardAction();
		String page = "source";
		for (String expected : new String[] {"parseDetails", "mapColumns", "mappingDetails", "launch", "results"}) {
			forward = action.perform(mapping, form, request(Map.of("currentPage", page, "linkTarget", "none", "next", "x")), null);
			if (forward.getPath().equals("/progress")) {
				// the import runs in the background; the progress page goes on to the results when it is done
				ProgressReporter reporter = (ProgressReporter) mSessionAttrs.get(ProgressReporter.SESSION_KEY);
				reporter.waitForCompletion();
				forward = reporter.getCompletionForward();
			}
			assertEquals("/" + expected, forward.getPath(), () -> "from " + mRequestAttrs);
			page = expected;
		}
		assertEquals(2, form.getSubscriberUploadResult().getDetailCounter(SubscriberImportDetailType.INSERTED).getCount());
		try (Connection connection = LUIMain.getMainDBConnection()) {
			assertTrue(container.getMemberInfo("anna@example.org", connection, true).getSeqNo() >= 0);
			assertTrue(container.getMemberInfo("bert@example.org", connection, true).getSeqNo() >= 0);
		}
	}

	/** A new dataset from a file whose CITY column the type guesser takes for a Single selection: its lookup table (described by the subscriber pages' text) holds the file's cities, the members their city; its COUNTRY column a Country field, whose predefined table is made in the new dataset's charset (ISO-8859-1), the members their country */
	@Test
	void newDatasetTakesASingleSelectionFieldFromTheFile() throws Exception {
		LUITestSession s = new LUITestSession();
		ListservListsTestSetup.logIn(s, "Selma");
		s.mServletPath = "/hostedList/selectContainer.do";
		ListservListsTestSetup.perform(s, new SelectListContainerAction(), "/hostedList/selectContainer", null, SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		HostedRecipientListForm form = (HostedRecipientListForm) s.mSessionAttrs.get("hostedRecipientListForm");
		form.setmName("Towns");
		String path = "/hosted/recipientList/navigate";
		s.mServletPath = path + ".do";
		ListservListsTestSetup.perform(s, new RecipientListWizardAction(), path, form, WizardAction.CURRENT_PAGE, "profileFields", SubscriberListProfileFieldsPage.REDIRECT_TO_UPLOAD, "x");
		String[] cities = {"Berlin", "Lyon", "Malmo", "Oslo", "Porto", "Riga", "Turin"};
		String[] countries = {"Norway", "Italy", "Peru", "Ukraine"};
		StringBuilder csv = new StringBuilder("EMAIL,CITY,COUNTRY\r\n");
		for (int i = 0; i < 105; i++)
			csv.append("m").append(i).append("@example.org,").append(cities[i % cities.length]).append(",").append(countries[i % countries.length]).append("\r\n");
		HostedTestLists.uploadFieldsFile(s, false, csv.toString());
		ListservListsTestSetup.perform(s, new RecipientListWizardAction(), path, form, WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.NEXT_BUTTON, "x");
		ListservListsTestSetup.perform(s, new RecipientListWizardAction(), path, form, WizardAction.CURRENT_PAGE, "summary", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.SAVE_AND_EXIT_BUTTON, "x");
		HostedTestLists.importThroughUploadWizard(s);

		ListContainer dataset = ((HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY)).getListContainer();
		UserColumnDefinition city = dataset.getmUserColumns().getByName("CITY");
		assertEquals(UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST, city.getmType());
		DBSelectionList table = LUIMain.getSelectionListCache().getEntry((User) s.mSessionAttrs.get(User.SESSION_KEY), city.getmSelectionListSource().getmSelectionListSeqNo());
		assertEquals("Values of the lookup table City", table.getmDescription());
		assertEquals("[Berlin, Lyon, Malmo, Oslo, Porto, Riga, Turin]", table.getmValues().stream().filter(e -> e.getmSeqNo() >= 0).map(e -> e.getmDisplayText()).sorted().toList().toString());
		UserColumnDefinition country = dataset.getmUserColumns().getByName("COUNTRY");
		assertEquals(PredefinedProfileFieldType.COUNTRY, country.getmPredefinedType());
		DBSelectionList countryTable = LUIMain.getSelectionListCache().getEntry((User) s.mSessionAttrs.get(User.SESSION_KEY), country.getmSelectionListSource().getmSelectionListSeqNo());
		try (Connection c = LUIMain.getMainDBConnection(); ResultSet rs = c.createStatement().executeQuery("select count(*), max(case when EMAIL = 'm8@example.org' then CITY end), max(case when EMAIL = 'm9@example.org' then COUNTRY end) from "
				+ dataset.getmTableWrapper().getmDatabaseTable().getName())) {
			assertTrue(rs.next());
			assertEquals(105, rs.getInt(1));
			assertEquals("Lyon", table.getListEntry(rs.getLong(2), c).getmDisplayText());
			assertEquals("Italy", countryTable.getListEntry(rs.getLong(3), c).getmDisplayText());
		}
	}

	/** A list's "Add subscribers" import of a file holding an address already in the list: the download of the rows not processed that the Results page links (DownloadServlet SUBSCRIBER_UPLOAD_FAILURES) holds that row under its reason */
	@Test
	void rowsNotProcessedDownloadTellsTheRowError() throws Exception {
		LUITestSession s = new LUITestSession();
		ListservListsTestSetup.logIn(s, "Rhea");
		HostedTestLists.addSubscriber(s, HostedTestLists.newList(s), "ann@example.org");
		ListservListsTestSetup.perform(s, new PrepareForUploadAction(), "/hostedList/prepareForUpload", null, "importType", "IMPORT_SUBSCRIBERS_NOW");
		// the wizard's Next from the file page on (a file whose columns are all mapped has no mapping details page) to the results
		assertEquals("results", importFile(s, "subscribers.csv", "EMAIL\r\nann@example.org\r\ncy@example.org\r\n", "source"));
		s.mParams.clear();
		s.mParams.put(DownloadServlet.PARAM_DOWNLOAD_TYPE, "SUBSCRIBER_UPLOAD_FAILURES");
		new DownloadServlet().doGet(new HttpServletRequestWrapper(s.request()) {
			@Override
			public String getPathInfo() {
				return "/not-processed.zip";
			}
		}, s.response());
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(s.mBody.toByteArray()))) {
			assertEquals("not-processed.txt", zip.getNextEntry().getName());
			String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(text.contains("One row holds an address that is already subscribed to the list.") && text.contains("ann@example.org") && !text.contains("cy@"), text);
		}
	}

	/** A list's "Check only" of a file of three rows, one of whose addresses is not in the dataset: the Results count 3 rows, 2 valid, 1 not processed; the list keeps its two subscribers */
	@Test
	void checkOnlyCountsTheRowsThatPass() throws Exception {
		LUITestSession s = new LUITestSession();
		ListservListsTestSetup.logIn(s, "Cleo");
		HostedListBase list = HostedTestLists.newList(s);
		HostedTestLists.addSubscriber(s, list, "ann@example.org");
		HostedTestLists.addSubscriber(s, list, "bob@example.org");
		ListservListsTestSetup.perform(s, new PrepareForUploadAction(), "/hostedList/prepareForUpload", null, "importType", "IMPORT_SUBSCRIBERS_NOW");
		UploadSubscribersForm form = (UploadSubscribersForm) s.mSessionAttrs.get(UploadSubscribersForm.NAME);
		// the type page's "Check only", then Next to the results
		form.setmModificationType_String("READ_ONLY");
		assertEquals("results", importFile(s, "check.csv", "EMAIL\r\nann@example.org\r\nbob@example.org\r\ncy@example.org\r\n", "type"));
		assertEquals(3, form.getSubscriberUploadResult().getDetailCounter(SubscriberImportDetailType.TOTAL).getCount());
		assertEquals(2, form.getSubscriberUploadResult().getDetailCounter(SubscriberImportDetailType.VALID).getCount());
		assertEquals(1, form.getSubscriberUploadResult().getDetailCounter(SubscriberImportDetailType.NOT_PROCESSED).getCount());
		try (Connection c = LUIMain.getMainDBConnection()) {
			assertEquals(2, list.getTotalSubscriberCount(c));
		}
	}

	/** On the mapping page the file's TOWN column is mapped to the CITY field and its CITY column set to Ignored: Next is no duplicate name, the row is imported */
	@Test
	void ignoredColumnKeepingItsNameIsNoDuplicate() throws Exception {
		LUITestSession s = new LUITestSession();
		ListservListsTestSetup.logIn(s, "Olga");
		HostedTestLists.newList(s, "CITY");
		ListservListsTestSetup.perform(s, new PrepareForUploadAction(), "/hostedList/prepareForUpload", null, "importType", "IMPORT_SUBSCRIBERS_NOW");
		UploadSubscribersForm form = (UploadSubscribersForm) s.mSessionAttrs.get(UploadSubscribersForm.NAME);
		assertEquals("mapColumns", importFile(s, "towns.csv", "EMAIL,TOWN,CITY\r\nann@example.org,Turin,Lyon\r\n", "source", "mapColumns"));
		// what the column edit of the mapping page (MapColumnsPage, MAPPED_TO_FIELD and IGNORED) does to the two columns
		int city = form.getmImportColumnMappings().get(2).getUserColumnIndex();
		form.getmImportColumnMappings().get(1).setUserColumnIndex(city);
		form.getmImportColumnMappings().get(1).setMergeFieldName(form.getUserColumnName(city));
		form.getmImportColumnMappings().get(2).setUserColumnIndex(-1);
		assertEquals("results", importFile(s, null, null, "mapColumns", "results"), () -> String.valueOf(s.mRequestAttrs));
		assertEquals(1, form.getSubscriberUploadResult().getDetailCounter(SubscriberImportDetailType.INSERTED).getCount());
	}

	/** An importer of a list whose source page takes a query on a database connection: its History before a launch is the history page; launched from the importers page, it imports the query's rows into the list */
	@Test
	void databaseImporterLaunchImportsTheQueryRows() throws Exception {
		LUITestSession s = new LUITestSession();
		HostedDataImporter importer = databaseImporter(s, "Ines");
		assertEquals("/JSP/hosted/upload/launchHistory.jsp?seqNo=" + importer.getmImporterSeqNo(), ListservListsTestSetup.perform(s, new HostedDataImporterAction(), "/hostedList/hostedDataImporter", null,
			"seqNo", importer.getmImporterSeqNo(), "UserAction", "VIEW_HISTORY"));
		assertEquals("hostedDataImporters", ListservListsTestSetup.perform(s, new HostedDataImporterAction(), "/hostedList/hostedDataImporter", null,
			"seqNo", importer.getmImporterSeqNo(), "UserAction", "LAUNCH"));
		waitForLaunches(importer, 1);
		try (Connection c = LUIMain.getMainDBConnection()) {
			assertEquals(2, ((HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY)).getTotalSubscriberCount(c));
		}
	}

	/** The launch address that the importers page shows launches the importer; after "New address" the old one no longer does, the new one does */
	@Test
	void launchAddressLaunchesTheImporterUntilReplaced() throws Exception {
		LUITestSession s = new LUITestSession();
		HostedDataImporter importer = databaseImporter(s, "Lars");
		String oldToken = importer.getmLaunchSecurityTokenToken();
		assertEquals("OK", trigger(s, oldToken));
		waitForLaunches(importer, 1);
		ListservListsTestSetup.perform(s, new HostedDataImporterAction(), "/hostedList/hostedDataImporter", null, "seqNo", importer.getmImporterSeqNo(), "UserAction", "CREATE_NEW_TOKEN");
		assertEquals("", trigger(s, oldToken));
		assertEquals("OK", trigger(s, importer.getmLaunchSecurityTokenToken()));
		waitForLaunches(importer, 2);
	}

	/** A new account's list with an enabled importer made through the importer wizard's pages: its source a query on a JDBC connection to the test's MariaDB (a table of two addresses made for it) */
	/** The file given to the session's upload form, then the wizard's Next from pPage on: the results page, or "failed" */
	private static String importFile(LUITestSession s, String pFileName, String pCSV, String pPage) throws Exception {
		return importFile(s, pFileName, pCSV, pPage, "results");
	}

	/** As above, but stops at pStopPage too; without a file name the session's form keeps its file */
	private static String importFile(LUITestSession s, String pFileName, String pCSV, String pPage, String pStopPage) throws Exception {
		UploadSubscribersForm form = (UploadSubscribersForm) s.mSessionAttrs.get(UploadSubscribersForm.NAME);
		if (pFileName != null) {
			try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
				form.applyNewTextFile(pFileName, "ISO-8859-1", new PersistentLargeObject(new ByteArrayInputStream(pCSV.getBytes(StandardCharsets.ISO_8859_1)), false, CSVFile.class.getName()),
					new Date(), (User) s.mSessionAttrs.get(User.SESSION_KEY), s.session());
			}
		}
		s.mServletPath = UploadWizardAction.ACTION_NAME;
		for (int i = 0; i < 10 && (i == 0 || !pPage.equals(pStopPage)) && !pPage.equals("results") && !pPage.equals("failed"); i++) {
			pPage = ListservListsTestSetup.perform(s, new UploadWizardAction(), "/hostedList/uploadSubscribers", form, "currentPage", pPage, "linkTarget", "none", "next", "x");
			if (pPage.equals("progress")) {
				ProgressReporter reporter = (ProgressReporter) s.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
				reporter.waitForCompletion();
				pPage = reporter.isFailed() ? "failed" : reporter.getCompletionForward().getName();
			}
		}
		return pPage;
	}

	private HostedDataImporter databaseImporter(LUITestSession s, String pUser) throws Exception {
		ListservListsTestSetup.logIn(s, pUser);
		String connection = s.newJDBCConnection("people", "ann@example.org", "bob@example.org");

		HostedTestLists.newList(s);
		String path = "/hostedList/editHostedDataImporter";
		ListservListsTestSetup.perform(s, new PrepareForUploadAction(), "/hostedList/prepareForUpload", null, "importType", "SUBSCRIBERS_IMPORTER");
		UploadSubscribersForm form = (UploadSubscribersForm) s.mSessionAttrs.get(UploadSubscribersForm.NAME);
		form.setmImporterName("Query");
		s.mServletPath = ImportWizardAction.ACTION_NAME;
		String page = "general";
		for (String next : new String[] {"type", "typeDetails", "source"})
			assertEquals(next, page = ListservListsTestSetup.perform(s, new ImportWizardAction(), path, form, "currentPage", page, "linkTarget", "none", "next", "x"));
		// the source page's choice, connection and query as wizard.jspf posts them, and the preview that its progress page waits for
		form.setmImportSourceTypeForPage_String("DB");
		form.setDatabaseConnectionSeqNo(connection);
		assertEquals("source", ListservListsTestSetup.perform(s, new ImportWizardAction(), path, form, "currentPage", "source", "linkTarget", "none", "action", "SELECT_CONNECTION_TYPE"));
		form.getmDatabaseSource().setQuery("SELECT email FROM people");
		assertEquals("progress", ListservListsTestSetup.perform(s, new ImportWizardAction(), path, form, "currentPage", "source", "linkTarget", "none", "action", "REFRESH_SOURCE"));
		((ProgressReporter) s.mSessionAttrs.get(ProgressReporter.SESSION_KEY)).waitForCompletion();
		page = "source";
		for (String next : new String[] {"mapColumns", "summary", "finish"})
			assertEquals(next, page = ListservListsTestSetup.perform(s, new ImportWizardAction(), path, form, "currentPage", page, "linkTarget", "none", "next", "x"), () -> String.valueOf(s.mRequestAttrs));
		HostedDataImporter importer = ((HostedListBase) s.mSessionAttrs.get(HostedListBase.SESSION_KEY)).getImporters().next();
		ListservListsTestSetup.perform(s, new HostedDataImporterAction(), "/hostedList/hostedDataImporter", null, "seqNo", importer.getmImporterSeqNo(), "UserAction", "ENABLE");
		return importer;
	}


	/** A request of the importer's launch address (/externalTrigger.do?token=...); the body of the answer */
	private static String trigger(LUITestSession s, String pToken) throws Exception {
		ExternallyTriggeredActionForm form = new ExternallyTriggeredActionForm();
		form.setToken(pToken);
		s.mParams.clear();
		s.mBody.reset();
		new ExternallyTriggeredAction().perform(LUITestSession.mapping(), form, s.request(), s.response());
		return s.mBody.toString();
	}

	/** Waits until the importer's history holds the given number of finished launches, each succeeded */
	private static void waitForLaunches(HostedDataImporter pImporter, int pLaunches) throws Exception {
		int launches = 0;
		for (int i = 0; i < 300 && (launches < pLaunches || pImporter.getProgressReporter() != null); i++) {
			Thread.sleep(100);
			launches = 0;
			for (Iterator<Long> it = pImporter.getLaunchHistory() == null ? Collections.emptyIterator() : pImporter.getLaunchHistory().getLaunchTimes(); it.hasNext(); it.next())
				launches++;
		}
		assertEquals(pLaunches, launches);
		assertTrue(pImporter.getLaunchHistory().hasMostRecentLaunchSucceeded());
	}

	/** A request of /lui with the given parameters, in the one session of the test */
	private HttpServletRequest request(Map<String, String> pParams) {
		ClassLoader cl = getClass().getClassLoader();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "getAttributeNames" -> Collections.enumeration(new HashMap<>(mSessionAttrs).keySet());
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "getId" -> "S1";
			case "hashCode" -> System.identityHashCode(p);
			case "equals" -> p == a[0];
			default -> null;
		});
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getParameter" -> pParams.get(a[0]);
			case "getParameterNames" -> Collections.enumeration(pParams.keySet());
			case "getParameterMap" -> new HashMap<>(pParams);
			case "getAttribute" -> mRequestAttrs.get(a[0]);
			case "setAttribute" -> mRequestAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mRequestAttrs.remove(a[0]);
			case "getServletPath" -> "/hostedList/uploadSubscribers.do";
			case "getContextPath" -> "/lui";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}
}
