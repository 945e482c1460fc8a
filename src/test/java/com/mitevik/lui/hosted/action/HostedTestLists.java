package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.ListservListsTestSetup;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.actions2.SelectCSVFileAction;
import com.mitevik.lui.actions2.SelectCSVFileViewData;
import com.mitevik.lui.hosted.action.recipientList.RecipientListWizardAction;
import com.mitevik.lui.hosted.action.upload.UploadWizardAction;
import com.mitevik.lui.hosted.form.AddSubscriberForm;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.ExposedHRLUserValues;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.User;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * For the tests of reports on subscribers: a dataset with its list made by a logged-in session through the list
 * wizard, and subscribers added to it, as their pages post; the /list context in which LUI renders the subscriber pages;
 * a new dataset's fields from a file: the file of the profile fields page, the upload wizard that the finish goes on to.
 */
public class HostedTestLists {

	/** The dataset with the list "Newsletter" of the session's user and its text fields beside the address, made through the list wizard; the list */
	public static HostedListBase newList(LUITestSession pSession, String... pFields) throws Exception {
		return newNamedList(pSession, "Newsletter", pFields);
	}

	/** The dataset with the list of the given name, as newList makes it */
	public static HostedListBase newNamedList(LUITestSession pSession, String pName, String... pFields) throws Exception {
		pSession.mParams.clear();
		pSession.mParams.put(SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		assertEquals("recipientListDetails", post(pSession, new SelectListContainerAction(), "/hostedList/selectContainer.do", null));
		HostedRecipientListForm form = (HostedRecipientListForm) pSession.mSessionAttrs.get("hostedRecipientListForm");
		form.setmName(pName);
		form.setmDefineColumnsByImport(false);
		for (String field : pFields) {
			// the profile fields page's new field, named in its edit fields (which the next post applies)
			form.applyUserColumnEditBuffer();
			form.addUserColumn();
			form.getmUserColumns().getmEditBuffer().setmName(field);
			form.getmUserColumns().getmEditBuffer().setmDisplayName(field);
		}
		pSession.mParams.clear();
		pSession.mParams.put(WizardAction.CURRENT_PAGE, "profileFields");
		pSession.mParams.put(WizardAction.LINK_TARGET, WizardAction.NO_TARGET);
		pSession.mParams.put(WizardAction.SAVE_AND_EXIT_BUTTON, "x");
		post(pSession, new RecipientListWizardAction(), "/hosted/recipientList/navigate.do", form);
		ProgressReporter reporter = (ProgressReporter) pSession.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 300 && !reporter.isComplete(); i++)
			Thread.sleep(100);
		assertTrue(reporter.isComplete() && !reporter.isFailed(), String.valueOf(pSession.mRequestAttrs));
		pSession.mParams.clear();
		HostedListBase list = (HostedListBase) pSession.mSessionAttrs.get(HostedListBase.SESSION_KEY);
		pSession.mSessionAttrs.put(ListContainer.SESSION_KEY, list.getListContainer());
		// the account's suppression list, which LUI makes for accounts it finds at its start
		LUIMain.getSuppressionListCache().createSuppressionListForExistingAccount((User) pSession.mSessionAttrs.get(User.SESSION_KEY));
		return list;
	}

	/** A further list of the name in the session's dataset (the menu's new list in the same dataset), saved on the wizard's first page; the list */
	public static HostedListBase newListInDataset(LUITestSession pSession, String pName) throws Exception {
		pSession.mParams.clear();
		pSession.mParams.put(SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "EXISTING");
		assertEquals("recipientListDetails", post(pSession, new SelectListContainerAction(), "/hostedList/selectContainer.do", null));
		HostedRecipientListForm form = (HostedRecipientListForm) pSession.mSessionAttrs.get("hostedRecipientListForm");
		form.setmName(pName);
		pSession.mParams.clear();
		pSession.mParams.put(WizardAction.CURRENT_PAGE, "general");
		pSession.mParams.put(WizardAction.LINK_TARGET, WizardAction.NO_TARGET);
		pSession.mParams.put(WizardAction.SAVE_AND_EXIT_BUTTON, "x");
		post(pSession, new RecipientListWizardAction(), "/hosted/recipientList/navigate.do", form);
		pSession.mParams.clear();
		return (HostedListBase) pSession.mSessionAttrs.get(HostedListBase.SESSION_KEY);
	}

	/** Adds a subscriber with the given values of the list's fields (the address first); the list stays selected */
	public static void addSubscriber(LUITestSession pSession, HostedListBase pList, String... pValues) throws Exception {
		AddSubscriberForm add = new AddSubscriberForm(pList, new ExposedHRLUserValues());
		for (int i = 0; i < pValues.length; i++)
			add.setmUserColumnValue_String(i, pValues[i]);
		assertEquals("success", post(pSession, new AddSubscriberAction(), "/addSubscriberInputEMail.do", add));
		assertEquals("success", post(pSession, new AddSubscriberAction(), "/addMemberToList.do", add));
		// the list in the session again, as its selection in the explorer puts it (the final add takes it out)
		pSession.mSessionAttrs.put(HostedListBase.SESSION_KEY, pList);
	}

	/** The file of a new dataset's fields, as the file page that the profile fields page's upload leads to (forward startInitialUpload) hands it to the form of the list wizard or, pListOfTheServer, of the list server list wizard */
	public static void uploadFieldsFile(LUITestSession pSession, boolean pListOfTheServer, String pCSV) throws Exception {
		SelectCSVFileAction upload = new SelectCSVFileAction();
		upload.setServletRequest(pSession.request());
		upload.setServletResponse(pSession.response());
		SelectCSVFileViewData file = upload.getModel();
		assertEquals("input", pListOfTheServer ? upload.prepareForSubscriberFileUploadHLLWizard() : upload.prepareForSubscriberFileUploadHRLWizard());
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			file.setUploadedFileFileName("fields.csv");
			file.applyUploadedTextFile(new PersistentLargeObject(new ByteArrayInputStream(pCSV.getBytes(StandardCharsets.ISO_8859_1)), false,
				CSVFile.class.getName()), (User) pSession.mSessionAttrs.get(User.SESSION_KEY), pSession.session());
		}
	}

	/** The upload wizard that the finish of a new dataset with its fields from a file goes on to, from the page after the file to the results */
	public static void importThroughUploadWizard(LUITestSession pSession) throws Exception {
		UploadSubscribersForm form = (UploadSubscribersForm) pSession.mSessionAttrs.get(UploadSubscribersForm.NAME);
		String[] pages = {"source", "parseDetails", "mapColumns", "mappingDetails", "launch", "results"};
		pSession.mServletPath = UploadWizardAction.ACTION_NAME;
		for (int i = 1; i < pages.length; i++) {
			String forward = ListservListsTestSetup.perform(pSession, new UploadWizardAction(), "/hostedList/uploadSubscribers", form,
				WizardAction.CURRENT_PAGE, pages[i - 1], WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.NEXT_BUTTON, "x");
			if ("progress".equals(forward)) {
				// the work of the page runs in the background; the progress page goes on when it is done
				ProgressReporter reporter = (ProgressReporter) pSession.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
				reporter.waitForCompletion();
				assertFalse(reporter.isFailed(), () -> Util.getStackTrace((Throwable) reporter.getAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY)));
				forward = reporter.getCompletionForward().getName();
			}
			assertEquals(pages[i], forward, String.valueOf(pSession.mRequestAttrs));
		}
	}

	/** The /list context as Tomcat starts it, in which LUI renders the subscriber pages itself */
	public static void startListContext() {
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		Map<String, Object> attributes = new HashMap<>(Map.of(InstanceManager.class.getName(), new SimpleInstanceManager()));
		new LUIMain().contextInitialized(new ServletContextEvent((ServletContext) Proxy.newProxyInstance(HostedTestLists.class.getClassLoader(),
			new Class<?>[] {ServletContext.class}, (p, m, a) -> switch (m.getName()) {
				case "getContextPath" -> LUIMain.LIST_CONTEXT_PATH;
				case "getAttribute" -> attributes.get(a[0]);
				case "setAttribute" -> attributes.put((String) a[0], a[1]);
				default -> null;
			})));
	}

	/** One request to pPath: the forward's name, or its path if it has none */
	private static String post(LUITestSession pSession, Action pAction, String pPath, ActionForm pForm) throws Exception {
		pSession.mServletPath = pPath;
		ActionForward f = pAction.perform(LUITestSession.mapping("success", "cancel", "explorer", "error", "recipientListDetails", "general",
				"listType", "profileFields", "profileFieldsDetails", "summary", "progress"), pForm, pSession.request(), null);
		assertTrue(f != null && !"error".equals(f.getName()), String.valueOf(pSession.mRequestAttrs));
		return f.getName() != null ? f.getName() : f.getPath();
	}
}
