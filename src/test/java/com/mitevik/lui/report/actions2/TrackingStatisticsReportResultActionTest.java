package com.mitevik.lui.report.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.report.model.TrackingStatisticsDataProvider;
import com.mitevik.lui.report.model.TrackingStatisticsReportResult;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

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

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A logged-in user without jobs refreshes the tracking statistics as the explorer pane asks for it
 * (trackingStatisticsReportResult_refreshReportResult.action): the result is read from the system
 * database into the session, and the answer carries its averages pane with the figures.
 */
class TrackingStatisticsReportResultActionTest {

	private final Map<String, Object> mSessionAttrs = new HashMap<>();
	private final Map<String, String> mParams = new HashMap<>();
	private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

	@Test
	void refreshReadsTheFiguresAndAnswersWithTheAveragesPane() throws Exception {
		LUITestStarter.start();
		// the precompiled pages run on Jasper's runtime, as in Tomcat
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		int seqNo = LUITestStarter.addHubUser("Rita");
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getUser(seqNo).setPasswordDigest(PasswordUtil.digestPassword("Secret-42"), null);
		}
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
		ActionMapping mapping = new ActionMapping();
		ActionForward home = new ActionForward("/JSP/index.jsp");
		home.setName("home");
		mapping.addForward(home);
		GroupLoginForm login = new GroupLoginForm();
		login.setmUsername("Rita");
		login.setmPassword("Secret-42");
		assertEquals(home, new LoginAction().perform(mapping, login, request(), null));

		TrackingStatisticsReportResultAction action = new TrackingStatisticsReportResultAction();
		action.setServletRequest(request());
		action.setServletResponse(response());
		action.getModel();
		action.refreshReportResult();

		TrackingStatisticsReportResult result = (TrackingStatisticsReportResult) mSessionAttrs.get(TrackingStatisticsReportResult.SESSION_KEY);
		assertTrue(result.getmExecuteTimestamp() > 0 && result.isDataAvailable());
		assertEquals(0, result.getTotalJobsCount());
		assertTrue(mBody.toString().contains("bottomInfoPaneInnerHTML") && mBody.toString().contains("&lt;svg"), mBody.toString());
	}

	/** A job whose one event is a click in a mail forwarded to a friend, as its tracker records it: its figures are read */
	@Test
	void figuresOfAJobClickedOnlyInAForwardedMailAreRead() throws Exception {
		LUITestStarter.start();
		int ref = 990001;
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter(); Connection c = LUIMain.getMainDBConnection()) {
			try (PreparedStatement job = c.prepareStatement("insert into " + JobsTable.name() + " (full_job_id, job_id, send_time, ref, content_variant_ref, event_count, tracking_type) values ('990001', '990001', ?, ?, 0, 1, ?)");
				 PreparedStatement click = c.prepareStatement("insert into " + EventsTable.name() + " (JOB_REF, CONTENT_VARIANT_REF, RANDOM_ID, URL_REF, RECIPIENT_ID, EVENT_TIME, CLIENT_ADDRESS, EVENT_TYPE, FORWARD_LEVEL, PROFILE_ID, DEVICE_TYPE) values (?, 0, 1, 1, '10', ?, '0.0.0.0', ?, 1, '0', ?)")) {
				job.setLong(1, System.currentTimeMillis() - 3600000L);
				job.setInt(2, ref);
				job.setInt(3, TrackingType.PERSONAL.getDetailLevel());
				job.executeUpdate();
				click.setInt(1, ref);
				click.setLong(2, System.currentTimeMillis());
				click.setByte(3, EventType.CLICK.mCode);
				click.setByte(4, EventDeviceType.MOBILE.mByteCode);
				click.executeUpdate();
			}
			c.commit();
			assertDoesNotThrow(() -> new TrackingStatisticsDataProvider(c, new Vector<>(List.of(ref))));
		}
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
			case "getServletPath" -> "/reports/trackingStatisticsReportResult_refreshReportResult.action";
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
