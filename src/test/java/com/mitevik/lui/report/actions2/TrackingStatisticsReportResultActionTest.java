/*
 * Logs in a hub user made for the test through LoginAction, using a request whose proxy session
 * keeps its attributes in mSessionAttrs. It then runs
 * TrackingStatisticsReportResultAction.refreshReportResult on that same session. The result must
 * be in the session, stamped, with data available and zero jobs, and the body written to mBody
 * must carry the bottom pane with an escaped svg.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.report.model.TrackingStatisticsReportResult;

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
import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A logged-in user without jobs refreshes the tracking statistics as the explorer pane asks for it
 * (trackingStatisticsReportResult_refreshReportResult.action): the result is read from the system
 * database into the session, and the answer carries its averages pane with the figures.
 */
class TrackingStatisticsReportResultActionTest {

	private final Map<String, Object> mSessionAttrs = new HashMap<>();
	/**
	 * Nothing is ever put here, so every getParameter call answers null.
	 */
	private final Map<String, String> mParams = new HashMap<>();
	private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

	@Test
	void refreshReadsTheFiguresAndAnswersWithTheAveragesPane() throws Exception {
		LUITestStarter.start();
		// the precompiled pages run on Jasper's runtime, as in Tomcat
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		// The password is set inside the Gatekeeper, as the user list is only reached there.
		int seqNo = LUITestStarter.addHubUser("Rita");
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getUser(seqNo).setPasswordDigest(PasswordUtil.digestPassword("Secret-42"), null);
		}
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
		// The only forward is "home", so the login must answer exactly that forward to pass.
		ActionMapping mapping = new ActionMapping();
		ActionForward home = new ActionForward("/JSP/index.jsp");
		home.setName("home");
		mapping.addForward(home);
		GroupLoginForm login = new GroupLoginForm();
		login.setmUsername("Rita");
		login.setmPassword("Secret-42");
		// The login writes nothing to the response, so null is given.
		assertEquals(home, new LoginAction().perform(mapping, login, request(), null));

		TrackingStatisticsReportResultAction action = new TrackingStatisticsReportResultAction();
		action.setServletRequest(request());
		action.setServletResponse(response());
		action.getModel();
		action.refreshReportResult();

		TrackingStatisticsReportResult result = (TrackingStatisticsReportResult) mSessionAttrs.get(TrackingStatisticsReportResult.SESSION_KEY);
		assertTrue(result.getmExecuteTimestamp() > 0 && result.isDataAvailable());
		// Rita is new and has no jobs, so the total is 0.
		assertEquals(0, result.getTotalJobsCount());
		// The pane is written as escaped HTML, so its svg tag appears as &lt;svg.
		assertTrue(mBody.toString().contains("bottomInfoPaneInnerHTML") && mBody.toString().contains("&lt;svg"), mBody.toString());
	}

	private HttpServletRequest request() {
		ClassLoader cl = getClass().getClassLoader();
		// Unlike the session proxy in the system metrics test, this one's hash code is the proxy's
		// identity hash.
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
		// getParameter reads mParams; every other method without a case gets null.
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getParameter" -> mParams.get(a[0]);
			case "getAttribute" -> requestAttrs.get(a[0]);
			case "setAttribute" -> requestAttrs.put((String) a[0], a[1]);
			case "getServletPath" -> "/reports/trackingStatisticsReportResult_refreshReportResult.action";
			case "getScheme" -> "http";
			case "getServerName" -> "localhost";
			case "getServerPort" -> 80;
			case "getContextPath" -> "/lui";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}

	/**
	 * Every byte the action writes goes into mBody; isReady is always true and the write listener
	 * is ignored.
	 */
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
