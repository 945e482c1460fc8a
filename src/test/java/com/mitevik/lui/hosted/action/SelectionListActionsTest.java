package com.mitevik.lui.hosted.action;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.ListservListsTestSetup;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.listContainer.ListContainerWizardAction;
import com.mitevik.lui.hosted.action.recipientList.RecipientListWizardAction;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.form.ListContainerForm;
import com.mitevik.lui.hosted.form.SelectionListEditValueForm;
import com.mitevik.lui.hosted.form.SelectionListSettingsForm;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.RequestUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Selection lists through the actions as their pages post to them: a new list (/hosted/selectionList.do?newList,
 * /hosted/selectionListSettings.do) is stored for the user, and an entry added to it (?addEntry,
 * /hosted/selectionListEditValue.do) is among its values; a field of a dataset given the list on the dataset wizard's
 * profile fields page, or on the list wizard's page of a new dataset, is where it is used (?viewReferences); new
 * fields of a dataset with subscribers take on the wizard's details page the defaults that the subscribers then hold.
 */
class SelectionListActionsTest {

	@Test
	void newListGetsAnEntry() throws Exception {
		LUITestSession.addUser("Selma");
		LUITestSession s = new LUITestSession();
		s.logIn("Selma");
		s.mParams.put(SelectionListAction.NEW_LIST, "true");
		assertEquals("editSelectionListSettings", post(s, new SelectionListAction(), null));
		SelectionListSettingsForm settings = (SelectionListSettingsForm) s.mSessionAttrs.get(SelectionListSettingsForm.NAME);
		settings.setmName("Colours");
		settings.setmDescription("Favourite colours");
		settings.setmCharset("UTF-8");
		s.mParams.clear();
		assertEquals("explorer", post(s, new SelectionListSettingsAction(), settings));
		DBSelectionList list = (DBSelectionList) s.mSessionAttrs.get(DBSelectionList.SESSION_KEY);
		assertEquals("Colours", LUIMain.getSelectionListCache().getEntry((User) s.mSessionAttrs.get(User.SESSION_KEY), list.getmSeqNo()).getmName());

		s.mParams.put(SelectionListAction.ADD_ENTRY, "");
		assertEquals("editSingleValue", post(s, new SelectionListAction(), null));
		SelectionListEditValueForm entry = (SelectionListEditValueForm) s.mSessionAttrs.get(SelectionListEditValueForm.NAME);
		entry.getmSelectedEntry().setmDisplayText("Red");
		s.mParams.clear();
		assertEquals("explorer", post(s, new SelectionListEditValueAction(), entry));
		assertEquals("Red", list.getmValues().lastElement().getmDisplayText());
	}

	@Test
	void datasetFieldWithTheListIsWhereItIsUsed() throws Exception {
		LUITestSession.addUser("Selina");
		LUITestSession s = new LUITestSession();
		s.logIn("Selina");
		DBSelectionList list = newSelectionList(s, "Sizes");
		HostedListBase hosted = HostedTestLists.newList(s);

		// the dataset wizard (/hostedList/selectContainer.do?edit, /hosted/listContainer/navigate.do): its profile fields
		// page's new field with the inputs of its edit line as Struts fills the form from them, applied, then the selection
		// list that the page offers once the field has a selection type
		s.mParams.put(SelectListContainerAction.PARAM_EDIT, "true");
		post(s, new SelectListContainerAction(), null);
		ListContainerForm form = (ListContainerForm) s.mSessionAttrs.get("listContainerForm");
		wizard(s, DATASET_WIZARD, form, WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, "add", "x");
		wizard(s, DATASET_WIZARD, form, WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, "apply", "x",
			"mUserColumns.mEditBuffer.mName", "SHIRT_SIZE", "mUserColumns.mEditBuffer.mDisplayName", "Size",
			"mSelectedColumnType_String", "generic:SINGLE_VALUE_SUGGESTION_LIST", "mSelectedColumnInputType_String", "OPTIONAL");
		wizard(s, DATASET_WIZARD, form, WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, "apply", "x",
			"mUserColumns.mEditBuffer.mSelectionListSource.mSelectionListSeqNo", list.getmSeqNo());
		wizard(s, DATASET_WIZARD, form, WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.SAVE_AND_EXIT_BUTTON, "x");

		ListContainer dataset = LUIMain.getListContainerCache().getEntry((User) s.mSessionAttrs.get(User.SESSION_KEY), hosted.getListContainer().getmSeqNo());
		UserColumnDefinition field = dataset.getmUserColumns().getByName("SHIRT_SIZE");
		assertEquals(UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST, field.getmType());
		assertEquals(list.getmSeqNo(), field.getmSelectionListSource().getmSelectionListSeqNo());
		// "Where used" of the selection list (/hosted/selectionList.do?viewReferences)
		Iterator<DBSelectionList.ZObjectReferenceDescription> refs = list.getReferenceDescriptions();
		assertTrue(refs != null && refs.hasNext());
		DBSelectionList.ZObjectReferenceDescription ref = refs.next();
		assertEquals(dataset.getmName(), ref.mContainerName);
		assertEquals("SHIRT_SIZE", ref.getSortedColumnNames().next());
	}

	@Test
	void newDatasetOfTheListWizardWithAFieldOfTheListIsWhereItIsUsed() throws Exception {
		LUITestSession.addUser("Selby");
		LUITestSession s = new LUITestSession();
		s.logIn("Selby");
		DBSelectionList list = newSelectionList(s, "Moods");
		// the list wizard of a new dataset (the start page's "New dataset with a recipient list"): a field with the list on
		// its profile fields page, saved there
		s.mParams.put(SelectListContainerAction.PARAM_NEW_LIST_CONTAINER_TYPE, "NEW_STANDARD");
		post(s, new SelectListContainerAction(), null);
		HostedRecipientListForm form = (HostedRecipientListForm) s.mSessionAttrs.get("hostedRecipientListForm");
		wizard(s, LIST_WIZARD, form, WizardAction.CURRENT_PAGE, "general", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.NEXT_BUTTON, "x",
			"mName", "Moody", "mPublicDescription", "Moody people");
		wizard(s, LIST_WIZARD, form, WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, "add", "x",
			"mDefineColumnsByImport", "false");
		wizard(s, LIST_WIZARD, form, WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, "apply", "x",
			"mUserColumns.mEditBuffer.mName", "MOOD", "mUserColumns.mEditBuffer.mDisplayName", "Mood",
			"mSelectedColumnType_String", "generic:SINGLE_VALUE_SUGGESTION_LIST", "mSelectedColumnInputType_String", "OPTIONAL");
		wizard(s, LIST_WIZARD, form, WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, "apply", "x",
			"mUserColumns.mEditBuffer.mSelectionListSource.mSelectionListSeqNo", list.getmSeqNo());
		wizard(s, LIST_WIZARD, form, WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.SAVE_AND_EXIT_BUTTON, "x");

		// "Where used" of the selection list names the new dataset's field
		Iterator<DBSelectionList.ZObjectReferenceDescription> refs = list.getReferenceDescriptions();
		assertTrue(refs != null && refs.hasNext());
		DBSelectionList.ZObjectReferenceDescription ref = refs.next();
		assertEquals("Moody", ref.mContainerName);
		assertEquals("MOOD", ref.getSortedColumnNames().next());
	}

	@Test
	void newFieldsOfADatasetWithSubscribersGiveThemTheirDefaults() throws Exception {
		LUITestSession.addUser("Dora");
		LUITestSession s = new LUITestSession();
		s.logIn("Dora");
		HostedListBase hosted = HostedTestLists.newList(s);
		HostedTestLists.addSubscriber(s, hosted, "ann@example.org");
		// the dataset wizard of the dataset with a subscriber: a new yes/no field and a new mandatory text field, Next
		s.mParams.put(SelectListContainerAction.PARAM_EDIT, "true");
		post(s, new SelectListContainerAction(), null);
		ListContainerForm form = (ListContainerForm) s.mSessionAttrs.get("listContainerForm");
		wizard(s, DATASET_WIZARD, form, WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, "add", "x");
		wizard(s, DATASET_WIZARD, form, WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, "add", "x",
			"mUserColumns.mEditBuffer.mName", "NEWS", "mSelectedColumnType_String", "generic:BOOLEAN", "mSelectedColumnInputType_String", "OPTIONAL");
		assertEquals("profileFieldsDetails", wizard(s, DATASET_WIZARD, form, WizardAction.CURRENT_PAGE, "profileFields", WizardAction.LINK_TARGET,
			WizardAction.NO_TARGET, WizardAction.NEXT_BUTTON, "x", "mUserColumns.mEditBuffer.mName", "CITY", "mSelectedColumnType_String", "generic:STRING",
			"mSelectedColumnInputType_String", "REQUIRED"));
		// the details page's default inputs, posted as it draws them and filled: Next goes on, the finish saves
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		String html = NetUtil.getResultFromJSP("/JSP/hosted/listContainer/profileFieldsDetails.jsp", null, s.request(), LUIMain.getContext(), null);
		assertTrue(html.contains("name=\"mDefaultValue_Boolean[1]\"") && html.contains("name=\"mDefaultValue_String[2]\""), html);
		List<String> params = new ArrayList<>(List.of(WizardAction.CURRENT_PAGE, "profileFieldsDetails", WizardAction.LINK_TARGET, WizardAction.NO_TARGET,
			WizardAction.NEXT_BUTTON, "x", "mDefaultValue_Boolean[1]", "true", "mDefaultValue_String[2]", "Berlin"));
		for (Matcher m = Pattern.compile("type=\"hidden\" name=\"(default\\S+)\" value=\"(\\w+)\"").matcher(html); m.find(); )
			params.addAll(List.of(m.group(1), m.group(2)));
		assertEquals("summary", wizard(s, DATASET_WIZARD, form, params.toArray(new String[0])));
		wizard(s, DATASET_WIZARD, form, WizardAction.CURRENT_PAGE, "summary", WizardAction.LINK_TARGET, WizardAction.NO_TARGET, WizardAction.SAVE_AND_EXIT_BUTTON, "x");
		try (Connection c = LUIMain.getMainDBConnection(); ResultSet rs = c.createStatement().executeQuery("select NEWS, CITY from "
				+ hosted.getListContainer().getmTableWrapper().getmDatabaseTable().getName())) {
			assertTrue(rs.next());
			assertEquals("T Berlin", rs.getString(1) + " " + rs.getString(2));
		}
	}

	@Test
	void listSettingsEditItsFurtherColumns() throws Exception {
		LUITestSession.addUser("Selda");
		LUITestSession s = new LUITestSession();
		s.logIn("Selda");
		DBSelectionList list = newSelectionList(s, "Shirts");
		// the settings page of the list (?editSettings): two columns added and named, the second moved up, the first
		// (now second) removed, saved
		s.mParams.put(SelectionListAction.EDIT_SETTINGS, "");
		post(s, new SelectionListAction(), null);
		SelectionListSettingsForm settings = (SelectionListSettingsForm) s.mSessionAttrs.get(SelectionListSettingsForm.NAME);
		columns(s, settings, "ADD", null);
		settings.setmSelectedSecondaryColumnLabel_Page("Size");
		columns(s, settings, "ADD", null);
		settings.setmSelectedSecondaryColumnLabel_Page("Colour");
		columns(s, settings, "UP", "1");
		columns(s, settings, "REMOVE", "1");
		s.mParams.clear();
		assertEquals("explorer", post(s, new SelectionListSettingsAction(), settings));
		assertEquals(1, list.getmSecondaryColumns().size());
		assertEquals("Colour", list.getmSecondaryColumns().elementAt(0).getmLabel());
	}

	@Test
	void movingAColumnPastTheSelectedOneKeepsItSelected() throws Exception {
		LUITestSession.addUser("Selwyn");
		LUITestSession s = new LUITestSession();
		s.logIn("Selwyn");
		DBSelectionList list = newSelectionList(s, "Caps");
		// the settings page: the second of two columns selected, the first moved down past it and back up, the label
		// edited after each move
		s.mParams.put(SelectionListAction.EDIT_SETTINGS, "");
		post(s, new SelectionListAction(), null);
		SelectionListSettingsForm settings = (SelectionListSettingsForm) s.mSessionAttrs.get(SelectionListSettingsForm.NAME);
		columns(s, settings, "ADD", null);
		settings.setmSelectedSecondaryColumnLabel_Page("Size");
		columns(s, settings, "ADD", null);
		settings.setmSelectedSecondaryColumnLabel_Page("Colour");
		columns(s, settings, "DOWN", "0");
		settings.setmSelectedSecondaryColumnLabel_Page("Hue");
		columns(s, settings, "UP", "1");
		settings.setmSelectedSecondaryColumnLabel_Page("Tint");
		s.mParams.clear();
		assertEquals("explorer", post(s, new SelectionListSettingsAction(), settings));
		assertEquals("Size Tint", list.getmSecondaryColumns().elementAt(0).getmLabel() + " " + list.getmSecondaryColumns().elementAt(1).getmLabel());
	}

	/** One of the settings page's column buttons (userAction, column) */
	private static void columns(LUITestSession pSession, SelectionListSettingsForm pForm, String pAction, String pColumn) throws Exception {
		pSession.mParams.clear();
		pSession.mParams.put(SelectionListSettingsAction.USER_ACTION_PARAM, pAction);
		if (pColumn != null)
			pSession.mParams.put(SelectionListSettingsAction.COLUMN_INDEX_PARAM, pColumn);
		post(pSession, new SelectionListSettingsAction(), pForm);
	}

	/** A new selection list of the session's user (/hosted/selectionList.do?newList, /hosted/selectionListSettings.do) */
	private static DBSelectionList newSelectionList(LUITestSession pSession, String pName) throws Exception {
		pSession.mParams.put(SelectionListAction.NEW_LIST, "true");
		post(pSession, new SelectionListAction(), null);
		SelectionListSettingsForm settings = (SelectionListSettingsForm) pSession.mSessionAttrs.get(SelectionListSettingsForm.NAME);
		settings.setmName(pName);
		settings.setmDescription(pName + " to choose from");
		settings.setmCharset("UTF-8");
		pSession.mParams.clear();
		assertEquals("explorer", post(pSession, new SelectionListSettingsAction(), settings));
		return (DBSelectionList) pSession.mSessionAttrs.get(DBSelectionList.SESSION_KEY);
	}

	private static final String DATASET_WIZARD = "/hosted/listContainer/navigate", LIST_WIZARD = "/hosted/recipientList/navigate";

	/** One post of the dataset or list wizard's page as Struts makes it: the form reset and filled from the parameters, then the action */
	private static String wizard(LUITestSession pSession, String pPath, WizardForm pForm, String... pParams) throws Exception {
		pSession.mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			pSession.mParams.put(pParams[i], pParams[i + 1]);
		ActionMapping mapping = ListservListsTestSetup.mapping(pPath, "src/main/webapp/lui/WEB-INF/struts-config.xml");
		pForm.reset(mapping, pSession.request());
		RequestUtils.populate(pForm, pSession.request());
		Action action = pPath.equals(DATASET_WIZARD) ? new ListContainerWizardAction() : new RecipientListWizardAction();
		ActionForward f = action.perform(mapping, pForm, pSession.request(), pSession.response());
		if (f != null && "progress".equals(f.getName()))
			((ProgressReporter) pSession.mSessionAttrs.get(ProgressReporter.SESSION_KEY)).waitForCompletion();
		assertTrue(f != null && !"error".equals(f.getName()), String.valueOf(pSession.mRequestAttrs));
		return f.getName();
	}

	private static String post(LUITestSession pSession, Action pAction, ActionForm pForm) throws Exception {
		ActionForward f = pAction.perform(LUITestSession.mapping("editSelectionListSettings", "editSingleValue", "explorer",
				"progress", "errorJSP", "error", "editListContainer", "recipientListDetails"), pForm, pSession.request(), null);
		return f.getName();
	}
}
