/*
 * Tests SystemMetricsReportResultAction.refreshReportResult with a servlet request and response
 * made from java.lang.reflect.Proxy instances, whose session attributes live in mSessionAttrs and
 * whose written body collects in mBody. The administrator from the user cache is put into the
 * session together with the preferences, job list and login form, and the refresh then runs twice
 * on new actions. The first run, for ITEMS_IN_SYSTEM, checks the report type kept in the settings,
 * the result stamped in the session and the pane in the body. The second run, for DISK_USAGE,
 * parses the shown free space back to bytes.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.struts.LoginForm;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.Administrator;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.SystemMetricsReportResult;
import com.mitevik.lui.report.model.SystemMetricsReportResultSettings;
import com.mitevik.lui.report.model.SystemMetricsReportType;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.struts.Globals;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The administrator's system metrics page asks for the items in the system
 * (systemMetricsReportResult_refreshReportResult.action?reportType=ITEMS_IN_SYSTEM): the choice is kept in the
 * settings, the result is read from the system database into the session, and the answer carries its bottom pane
 * with the figures of that report type; the disk usage shows the stored byte counts in their units.
 */
class SystemMetricsReportResultActionTest {

	/**
	 * Every proxy that request() builds reads and writes this map, so the session state carries
	 * over between calls.
	 */
	private final Map<String, Object> mSessionAttrs = new HashMap<>();
	/**
	 * Every stream from response() writes here, so it is reset before the second refresh.
	 */
	private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

	@Test
	void refreshOfAReportTypeAnswersWithItsFigures() throws Exception {
		LUITestStarter.start();
		// the precompiled pages run on Jasper's runtime, as in Tomcat
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		// The US locale makes the labels and the number format match the English patterns checked
		// below.
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
		// the session of the administrator as the switch from the HUB leaves it
		User admin = LUIMain.getUserCache().getUser(-2);
		mSessionAttrs.put(User.SESSION_KEY, admin);
		PreferencesUser.getPreferences(admin, request().getSession());
		mSessionAttrs.put(JobList.SESSION_KEY, new JobList(request().getSession()));
		GroupLoginForm login = new GroupLoginForm();
		login.initAdministrator((Administrator) admin);
		login.initUser(admin);
		mSessionAttrs.put(LoginForm.SESSION_KEY, login);

		SystemMetricsReportResultAction action = new SystemMetricsReportResultAction();
		action.setServletRequest(request());
		action.setServletResponse(response());
		action.getModel();
		action.setReportType("ITEMS_IN_SYSTEM");
		action.refreshReportResult();

		HttpSession session = request().getSession();
		assertEquals(SystemMetricsReportType.ITEMS_IN_SYSTEM, SystemMetricsReportResultSettings.get(session).getPeriodSettings().getReportType());
		assertTrue(mBody.toString().contains("bottomInfoPaneInnerHTML") && mBody.toString().contains("Datasets"), mBody.toString());
		// If the result is missing, the failure message lists the session's keys.
		assertTrue(((SystemMetricsReportResult) mSessionAttrs.get(SystemMetricsReportResult.SESSION_KEY)).getmExecuteTimestamp() > 0, mSessionAttrs.keySet().toString());

		// the disk usage in its units: the free space of LUI's disk as the statistics row holds it (in bytes)
		mBody.reset();
		// A new action takes the second request, just as the framework would make one for each
		// request.
		action = new SystemMetricsReportResultAction();
		action.setServletRequest(request());
		action.setServletResponse(response());
		action.getModel();
		action.setReportType("DISK_USAGE");
		action.refreshReportResult();
		// The body holds the pane's HTML escaped, so the tags appear as &lt;, and the value may
		// carry grouping commas before its unit M, G or T.
		Matcher free = Pattern.compile("Disk free \\(LUI\\)&lt;/td>&lt;td>([0-9.,]+) ([MGT])B&lt;").matcher(mBody.toString());
		assertTrue(free.find(), mBody.toString());
		// The unit's index in "MGT" plus 2 gives the power of 1024; e.g. "1,536.5 G" is 1536.5 ×
		// 1024^3 bytes.
		double bytes = Double.parseDouble(free.group(1).replace(",", "")) * Math.pow(1024, "MGT".indexOf(free.group(2)) + 2);
		// A 5% tolerance allows for the rounding of the shown value and for the free space
		// changing between the two reads.
		assertEquals(LUIMain.getHome().getFreeSpace(), bytes, LUIMain.getHome().getFreeSpace() * 0.05, free.group());
	}

	private HttpServletRequest request() {
		ClassLoader cl = getClass().getClassLoader();
		// The session proxy answers only these methods, with a fixed id and hash code and identity
		// equality; every other call gets null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "getId" -> "S3";
			case "hashCode" -> 3;
			case "equals" -> p == a[0];
			default -> null;
		});
		// The request attributes are new on each call, unlike the session's.
		Map<String, Object> requestAttrs = new HashMap<>();
		// There is no getParameter case, so the report type reaches the action through its setter,
		// not as a parameter.
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getAttribute" -> requestAttrs.get(a[0]);
			case "setAttribute" -> requestAttrs.put((String) a[0], a[1]);
			case "getServletPath" -> "/reports/systemMetricsReportResult_refreshReportResult.action";
			case "getScheme" -> "http";
			case "getServerName" -> "localhost";
			case "getServerPort" -> 80;
			case "getContextPath" -> "/lui";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}

	/**
	 * Only getOutputStream is answered; every other response method gets null.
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
