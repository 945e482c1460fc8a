package com.mitevik.lui.hosted.action;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hosted.form.SelectionListEditValueForm;
import com.mitevik.lui.hosted.form.SelectionListSettingsForm;
import com.mitevik.lui.hosted.form.SelectionListSubsetForm;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Entries of a new selection list uploaded from a text file (/hosted/selectionList.do?uploadEntries,
 * /hosted/selectionListUploadEntries.do), an empty file refused; a subset of two of them defined
 * (?defineSubset, /hosted/selectionListSubset.do), a subset without entries refused by its form.
 */
class SelectionListEntriesAndSubsetsTest {

	@Test
	void uploadedEntriesMakeASubset() throws Exception {
		LUITestSession.addUser("Sami");
		LUITestSession s = new LUITestSession();
		s.logIn("Sami");
		s.mParams.put(SelectionListAction.NEW_LIST, "true");
		post(s, new SelectionListAction(), null);
		SelectionListSettingsForm settings = (SelectionListSettingsForm) s.mSessionAttrs.get(SelectionListSettingsForm.NAME);
		settings.setmName("Colours");
		settings.setmDescription("Colours");
		settings.setmCharset("UTF-8");
		s.mParams.clear();
		post(s, new SelectionListSettingsAction(), settings);
		DBSelectionList list = (DBSelectionList) s.mSessionAttrs.get(DBSelectionList.SESSION_KEY);

		s.mParams.put(SelectionListAction.UPLOAD_ENTRIES, "");
		post(s, new SelectionListAction(), null);
		SelectionListEditValueForm upload = (SelectionListEditValueForm) s.mSessionAttrs.get(SelectionListEditValueForm.NAME);
		s.mParams.clear();
		upload.getmUploadForm().setmUploadedFile(file(""));
		assertEquals("/JSP/upload.jsp", post(s, new SelectionListUploadEntriesAction(), upload));
		upload.getmUploadForm().setmUploadedFile(file("Red\nGreen\nBlue\n"));
		assertEquals("explorer", post(s, new SelectionListUploadEntriesAction(), upload));
		assertEquals(4, list.getmValues().size());

		s.mParams.put(SelectionListAction.DEFINE_SUBSET, "");
		assertEquals("selectionListSubset", post(s, new SelectionListAction(), null));
		SelectionListSubsetForm subset = (SelectionListSubsetForm) s.mSessionAttrs.get(SelectionListSubsetForm.NAME);
		subset.setmName("Warm");
		subset.setmSelectedEntries_Page("");
		assertFalse(subset.validate(null, s.request()).empty());
		subset.setmSelectedEntries_Page(list.getmValues().get(1).getmSeqNo() + "," + list.getmValues().get(2).getmSeqNo());
		s.mParams.clear();
		assertEquals("explorer", post(s, new SelectionListSubsetAction(), subset));
		assertEquals(2, list.getSubset("Warm").getmEntries().size());
	}

	/** An uploaded text file with the given content */
	private static FormFile file(String pContent) {
		byte[] bytes = pContent.getBytes(StandardCharsets.UTF_8);
		return (FormFile) Proxy.newProxyInstance(FormFile.class.getClassLoader(), new Class<?>[] {FormFile.class},
				(p, m, a) -> switch (m.getName()) {
					case "getFileName" -> "colours.txt";
					case "getContentType" -> "text/plain";
					case "getFileSize" -> bytes.length;
					case "getFileData" -> bytes;
					case "getInputStream" -> new ByteArrayInputStream(bytes);
					default -> null;
				});
	}

	private static String post(LUITestSession pSession, Action pAction, ActionForm pForm) throws Exception {
		org.apache.struts.action.ActionMapping mapping = LUITestSession.mapping("editSelectionListSettings", "editSingleValue", "explorer",
				"selectionListSubset", "progress", "errorJSP", "error");
		mapping.setInput("/JSP/upload.jsp");
		org.apache.struts.action.ActionForward f = pAction.perform(mapping, pForm, pSession.request(), null);
		return f.getName() != null ? f.getName() : f.getPath();
	}
}
