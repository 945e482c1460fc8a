package com.mitevik.lui.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.actions2.CreateABSplitJobAction;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs selected in a user's job list are deleted by /newJobs/delete.do?DeleteType=ALL_SELECTED_IN_JOBLIST
 * (DeleteJobAction, its deletion thread reporting to the session's progress reporter); a job not selected stays.
 */
class DeleteSelectedJobsTest {

	private final Map<String, Object> mSessionAttrs = new HashMap<>();
	private final Map<String, String> mParams = new HashMap<>();

	@Test
	void selectedJobsAreDeletedOthersStay() throws Exception {
		LUITestStarter.start();
		int seqNo = LUITestStarter.addHubUser("Dora");
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getUser(seqNo).setPasswordDigest(PasswordUtil.digestPassword("Secret-42"), null);
		}
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
		ActionMapping mapping = new ActionMapping();
		for (String name : new String[] {"home", "explorer", "progress", "error"}) {
			ActionForward forward = new ActionForward("/" + name + ".jsp");
			forward.setName(name);
			mapping.addForward(forward);
		}
		GroupLoginForm login = new GroupLoginForm();
		login.setmUsername("Dora");
		login.setmPassword("Secret-42");
		new LoginAction().perform(mapping, login, request(), null);
		String first = createJob("First");
		String second = createJob("Second");
		String kept = createJob("Kept");

		((JobList) mSessionAttrs.get(JobList.SESSION_KEY)).setSelectedJobs(List.of(first, second), false);
		mParams.put(DeleteJobAction.DELETE_TYPE, DeleteJobAction.DeleteType.ALL_SELECTED_IN_JOBLIST.name());
		new DeleteJobAction().perform(mapping, null, request(), null);
		ProgressReporter reporter = (ProgressReporter) mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 200 && !reporter.isComplete(); i++) {
			Thread.sleep(50);
		}
		assertTrue(reporter.isComplete());
		assertFalse(reporter.isFailed());
		for (String id : new String[] {first, second}) {
			MailJob job = LUIMain.getJobCache().getJob(id);
			assertTrue(job == null || job.getmState() == StateType.DELETED, id);
		}
		assertEquals(StateType.NEW, LUIMain.getJobCache().getJob(kept).getmState());
	}

	/**
	 * The administrator deletes one of an A/B split job's three variants on its summary page
	 * (/newJobs/delete.do?DeleteType=AB_SPLIT_VARIANT_JOB): that variant goes, the A/B split job and its other variants stay.
	 */
	@Test
	void administratorDeletesOneVariantOfAnABSplitJob() throws Exception {
		LUITestSession.addUser("Vera");
		LUITestSession vera = new LUITestSession();
		vera.logIn("Vera");
		CreateABSplitJobAction prepare = new CreateABSplitJobAction();
		prepare.setServletRequest(vera.request());
		prepare.getModel();
		prepare.prepareForNewJobWithDefaultRecipients();
		CreateABSplitJobAction create = new CreateABSplitJobAction();
		create.setServletRequest(vera.request());
		create.setServletResponse(vera.response());
		create.getModel().setTitle("Split");
		create.createJob();
		ABSplitJob split = (ABSplitJob) vera.mSessionAttrs.get(ABSplitJob.SESSION_KEY);
		new AddABSplitVariantJobAction().perform(LUITestSession.mapping("abSplitJobSummary"), null, vera.request(), vera.response());
		assertEquals(3, split.getVariantJobCount());
		String variant = split.getFirstVariantJob().getmID();

		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO).setPasswordDigest(PasswordUtil.digestPassword(LUITestSession.PASSWORD));
		}
		LUITestSession admin = new LUITestSession();
		admin.logIn("admin");
		admin.mParams.put(DeleteJobAction.DELETE_TYPE, DeleteJobAction.DeleteType.AB_SPLIT_VARIANT_JOB.name());
		admin.mParams.put(DeleteJobAction.JOB_ID, variant);
		admin.mParams.put(DeleteJobAction.FORWARD, "abSplitJobSummary");
		new DeleteJobAction().perform(LUITestSession.mapping("abSplitJobSummary", "progress", "error", "home"), null, admin.request(), null);
		ProgressReporter reporter = (ProgressReporter) admin.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 200 && !reporter.isComplete(); i++) {
			Thread.sleep(50);
		}
		assertFalse(reporter.isFailed());
		assertTrue(LUIMain.getJobCache().existsABSplitJob(split.getmID()));
		assertEquals(2, LUIMain.getJobCache().getABSplitJob(split.getmID()).getVariantJobCount());
		MailJob deleted = LUIMain.getJobCache().getJob(variant);
		assertTrue(deleted == null || deleted.getmState() == StateType.DELETED);
	}

	/** createMailJob_prepareForNewJobWithDefaultRecipients and createMailJob_createJob: the new job's ID */
	private String createJob(String pTitle) throws Exception {
		CreateMailJobAction prepare = new CreateMailJobAction();
		prepare.setServletRequest(request());
		prepare.getModel();
		prepare.prepareForNewJobWithDefaultRecipients();
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(request());
		create.setServletResponse((javax.servlet.http.HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {javax.servlet.http.HttpServletResponse.class}, (p, m, a) -> m.getName().equals("getOutputStream")
						? new javax.servlet.ServletOutputStream() {
							public void write(int b) {
							}

							public boolean isReady() {
								return true;
							}

							public void setWriteListener(javax.servlet.WriteListener l) {
							}
						} : null));
		create.getModel().setTitle(pTitle);
		create.createJob();
		return ((MailJob) mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();
	}

	private HttpServletRequest request() {
		ClassLoader cl = getClass().getClassLoader();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "getId" -> "S6";
			case "hashCode" -> System.identityHashCode(p);
			case "equals" -> p == a[0];
			default -> null;
		});
		Map<String, Object> requestAttrs = new HashMap<>();
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getParameter" -> mParams.get(a[0]);
			case "getAttribute" -> requestAttrs.get(a[0]);
			case "setAttribute" -> requestAttrs.put((String) a[0], a[1]);
			case "getServletPath" -> "/newJobs/delete.do";
			case "getScheme" -> "http";
			case "getServerName" -> "localhost";
			case "getServerPort" -> 80;
			case "getContextPath" -> "/lui";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}
}
