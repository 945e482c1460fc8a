package com.mitevik.lui.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.form.TeamCollaborationForm;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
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
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The team collaboration page of a job (/selectDetail.do?detail=collaboration, posted to /teamCollaboration.do): a
 * role given there to another member of the group gives that member rights for the job.
 */
class TeamCollaborationActionTest {

	private final Map<String, Object> mSessionAttrs = new HashMap<>();
	private final String mGroupName = "Crew" + System.nanoTime();
	private HttpSession mSession;

	@Test
	void roleGivenToAMemberGivesRightsForTheJob() throws Exception {
		LUITestStarter.start();
		String group = RegistryHub.getUserList().getUser(addGroupUser("Hanna", null)).getmGroup();
		int memberSeqNo = addGroupUser("Ivo", group);
		logIn("Hanna");
		CreateMailJobAction prepare = new CreateMailJobAction();
		prepare.setServletRequest(request());
		prepare.getModel();
		assertEquals("success", prepare.prepareForNewJobWithDefaultRecipients());
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(request());
		create.setServletResponse(response());
		create.getModel().setTitle("Crew news");
		create.createJob();
		MailJob job = (MailJob) mSessionAttrs.get(MailJob.SESSION_KEY);
		User member = LUIMain.getUserCache().getUser(memberSeqNo);
		assertNull(member.getRightsForJob(job.getmID()));

		ActionMapping mapping = new ActionMapping();
		ActionForward page = new ActionForward("/JSP/newJobs/teamCollaboration.jsp");
		page.setName(SelectJobDetailAction.COLLABORATION);
		mapping.addForward(page);
		assertEquals(page, SelectJobDetailAction.prepareForCollaboration(mapping, request().getSession(), job, (User) mSessionAttrs.get(User.SESSION_KEY)));
		TeamCollaborationForm form = (TeamCollaborationForm) mSessionAttrs.get(TeamCollaborationForm.NAME);
		assertEquals(1, form.getCount());
		form.setAuthorRole(0, true);
		new TeamCollaborationAction().perform(mapping, form, request(), response());
		assertNotNull(member.getRightsForJob(job.getmID()));
	}

	/** A HUB account with a password in the given group, or in a new group where none is given; its seq no */
	private int addGroupUser(String pName, String pGroup) throws Exception {
		UserDataForm form = new UserDataForm();
		form.setmUserName(pName);
		form.setmNotificationAddresses(pName.toLowerCase() + "@example.org");
		form.setmGroup(pGroup == null ? "" : pGroup);
		form.setmCreateNewGroup(pGroup == null);
		form.setmGroupName(mGroupName);
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			com.mitevik.hub.adminui.User user = RegistryHub.getUserList().addUserWithoutPassword(form, RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO));
			user.setPasswordDigest(PasswordUtil.digestPassword("Crew-Pass-1"), Long.MAX_VALUE);
			return user.getmSeqNo();
		}
	}

	private void logIn(String pName) throws Exception {
		ActionMapping mapping = new ActionMapping();
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
		ActionForward home = new ActionForward("/JSP/index.jsp");
		home.setName("home");
		mapping.addForward(home);
		GroupLoginForm form = new GroupLoginForm();
		form.setmUsername(pName);
		form.setmGroupName(mGroupName);
		form.setmPassword("Crew-Pass-1");
		assertEquals(home, new LoginAction().perform(mapping, form, request(), null));
	}

	private HttpServletResponse response() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ServletOutputStream out = new ServletOutputStream() {
			@Override public void write(int b) { body.write(b); }
			@Override public boolean isReady() { return true; }
			@Override public void setWriteListener(WriteListener pListener) { }
		};
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(p, m, a) -> m.getName().equals("getOutputStream") ? out : null);
	}

	/** A request to localhost:80 with this test's session (one session, as the job's edit locks are held by it) */
	private HttpServletRequest request() {
		ClassLoader cl = getClass().getClassLoader();
		HttpSession session = mSession != null ? mSession : (mSession = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "getId" -> "S2";
			case "hashCode" -> System.identityHashCode(p);
			case "equals" -> p == a[0];
			default -> null;
		}));
		Map<String, Object> requestAttrs = new HashMap<>();
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getAttribute" -> requestAttrs.get(a[0]);
			case "setAttribute" -> requestAttrs.put((String) a[0], a[1]);
			case "getScheme" -> "http";
			case "getServerName" -> "localhost";
			case "getServerPort" -> 80;
			case "getContextPath" -> "/lui";
			case "getServletPath" -> "/teamCollaboration.do";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}
}
