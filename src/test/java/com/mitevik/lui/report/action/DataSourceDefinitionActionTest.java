package com.mitevik.lui.report.action;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.ExplorerTreeViewAction;
import com.mitevik.lui.actions2.ExplorerNavigationAction;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;
import com.mitevik.lui.report.form.DataSourceDefinitionForm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A report made on the 'My reports' pane (/explorerTreeView.do prepareForCreateEmptyReport, createEmptyReport)
 * stands under 'My reports' with its name; selected, it opens the data source page
 * (prepareForCreateReportDataSource), whose form (dataSourceDefinitionForm, validated as Struts validates it before
 * /reports/dataSourceDefinition.do) refuses a data source without a name.
 */
class DataSourceDefinitionActionTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void reportIsUnderMyReportsAndANamelessDataSourceRefused() throws Exception {
		LUITestSession.addUser("Rosa");
		mSession.logIn("Rosa");
		tree(ExplorerTreeViewAction.ACTION_PREPARE_FOR_CREATE_EMPTY_REPORT);
		mSession.mBody.reset();
		tree(ExplorerTreeViewAction.ACTION_CREATE_EMPTY_REPORT, ExplorerTreeViewAction.PARAM_NAME, "Weekly");
		Matcher node = Pattern.compile("name=\"" + ExplorerTreeViewAction.SELECTED_NODE_SEQ_NO + "\">([^<]+)<").matcher(mSession.mBody.toString());
		assertTrue(node.find(), mSession.mBody.toString());

		ExplorerTree explorer = (ExplorerTree) ExplorerTreeUtil.getTreeViewFromSession(mSession.session()).getmTree();
		assertEquals(explorer.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.USER_REPORTS), explorer.getParentSeqNo(node.group(1)));
		ReportTreeNodeContent report = (ReportTreeNodeContent) explorer.getNodeContent(node.group(1));
		assertEquals("Weekly", LUIMain.getReportCache().getReport(report.getReportId()).getReportTitle());

		mSession.mParams.clear();
		mSession.mParams.put(ExplorerNavigationAction.NODE_SEQ_NO_PARAM, node.group(1));
		ExplorerNavigationAction select = new ExplorerNavigationAction();
		select.setServletRequest(mSession.request());
		select.setServletResponse(mSession.response());
		select.selectNode();
		assertEquals("reportDataSourceDefinition", tree(ExplorerTreeViewAction.ACTION_PREPARE_FOR_CREATE_REPORT_DATA_SOURCE).getName());
		DataSourceDefinitionForm form = (DataSourceDefinitionForm) mSession.mSessionAttrs.get("dataSourceDefinitionForm");
		form.setmName("");
		mSession.mServletPath = "/reports/dataSourceDefinition.do";
		ActionErrors errors = form.validate(new ActionMapping(), mSession.request());
		assertTrue(errors.get("mName").hasNext());
	}

	/** One request to /explorerTreeView.do with the given action and parameters */
	private ActionForward tree(String pAction, String... pParams) throws Exception {
		mSession.mParams.clear();
		mSession.mParams.put("action", pAction);
		for (int i = 0; i < pParams.length; i += 2)
			mSession.mParams.put(pParams[i], pParams[i + 1]);
		mSession.mServletPath = "/explorerTreeView.do";
		return new ExplorerTreeViewAction().perform(LUITestSession.mapping("reportDataSourceDefinition", "explorer", "error"), null,
			mSession.request(), mSession.response());
	}
}
