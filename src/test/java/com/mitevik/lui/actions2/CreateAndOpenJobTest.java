package com.mitevik.lui.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.it019.MailJob;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A logged-in user creates a mail job through the create dialog's actions as Struts 2 calls them
 * (createMailJob_prepareForNewJobWithDefaultRecipients, createMailJob_createJob); an empty title is
 * refused, a titled job is stored, and opening it again by its ID (jobList_selectMailJobAndRedirectToWorkflow)
 * leads to its workflow.
 */
class CreateAndOpenJobTest {

	private final Map<String, Object> mSessionAttrs = new HashMap<>();
	private final Map<String, String> mParams = new HashMap<>();
	private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

	@Test
	void createdJobIsStoredAndOpensInItsWorkflow() throws Exception {
		LUITestStarter.start();
		int seqNo = LUITestStarter.addHubUser("Mara");
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getUser(seqNo).setPasswordDigest(PasswordUtil.digestPassword("Secret-42"), null);
		}
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
		ActionMapping mapping = new ActionMapping();
		ActionForward home = new ActionForward("/JSP/index.jsp");
		home.setName("home");
		mapping.addForward(home);
		GroupLoginForm login = new GroupLoginForm();
		login.setmUsername("Mara");
		login.setmPassword("Secret-42");
		assertEquals(home, new LoginAction().perform(mapping, login, request(), null));

		assertEquals("success", create(null, "prepareForNewJobWithDefaultRecipients"));
		create("", "createJob");
		assertTrue(mBody.toString().contains("validationErrorMessages"), mBody.toString());
		mBody.reset();
		create("Spring news", "createJob");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator() + "<data></data>", mBody.toString());
		String id = ((MailJob) mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();
		assertEquals("Spring news", LUIMain.getJobCache().getJob(id).getmTitle());

		mSessionAttrs.remove(MailJob.SESSION_KEY);
		mParams.put("selectedJobID", id);
		JobListAction open = new JobListAction();
		open.setServletRequest(request());
		open.setSelectedJobID(id);
		assertEquals("workflow", open.selectMailJobAndRedirectToWorkflow());
		assertNotNull(mSessionAttrs.get(MailJob.SESSION_KEY));
		assertEquals(id, ((MailJob) mSessionAttrs.get(MailJob.SESSION_KEY)).getmID());
	}

	/** One request to createMailJob_<method>.action: the model (the session's view data) gets the posted title */
	private String create(String pTitle, String pMethod) throws Exception {
		CreateMailJobAction action = new CreateMailJobAction();
		action.setServletRequest(request());
		action.setServletResponse(response());
		CreateNewJobViewData model = action.getModel();
		if (pTitle != null)
			model.setTitle(pTitle);
		return (String) CreateMailJobAction.class.getMethod(pMethod).invoke(action);
	}

	private HttpServletRequest request() {
		ClassLoader cl = getClass().getClassLoader();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "getId" -> "S2";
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
			case "getServletPath" -> "/createMailJob_createJob.action";
			case "getScheme" -> "http";
			case "getServerName" -> "localhost";
			case "getServerPort" -> 80;
			case "getContextPath" -> "/lui";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}

	private HttpServletResponse response() {
		ServletOutputStream out = new ServletOutputStream() {
			@Override
			public void write(int b) {
				mBody.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(p, m, a) -> m.getName().equals("getOutputStream") ? out : null);
	}
}
