/*
 * Runs TriggerDownloadAction once with a path-only back URL and then with two URLs that carry a
 * host. All three runs share one LUITestSession, and the test checks the returned forward, the
 * parameter map stored in the session under DOWNLOAD_PARAMS, and the error stored in the request.
 */
package com.mitevik.lui.action;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.LUITestStarter;

import java.util.Map;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * /triggerDownload.do keeps the request's parameters for the download and redirects to a local back
 * URL; a back URL with a host of its own is refused.
 */
class TriggerDownloadActionTest {

	@Test
	void keepsParametersAndRedirectsOnlyToLocalBackURL() throws Exception {
		LUITestStarter.start();
		LUITestSession s = new LUITestSession();
		s.mParams.put("report", "7");
		s.mParams.put(TriggerDownloadAction.BACK_URL_PARAM, "/JSP/reports/report.jsp?no=7");
		// The action gets no form and no response, only the request. The back path it returns
		// equals the parameter value.
		ActionForward back = new TriggerDownloadAction().perform(LUITestSession.mapping("error"), null, s.request(), null);
		assertEquals("/JSP/reports/report.jsp?no=7", back.getPath());
		assertTrue(back.getRedirect());
		assertEquals("7", ((Map<?, ?>) s.mSessionAttrs.get(TriggerDownloadAction.DOWNLOAD_PARAMS)).get("report"));

		// The session is reused, so each pass changes only the back URL while "report" stays set.
		for (String foreign : new String[] {"http://example.org/x", "//example.org/x"}) {
			s.mParams.put(TriggerDownloadAction.BACK_URL_PARAM, foreign);
			assertEquals("error", new TriggerDownloadAction().perform(LUITestSession.mapping("error"), null, s.request(), null).getName());
			// Removing the error key makes each pass show that its own refusal stored an error,
			// not an earlier pass.
			assertNotNull(s.mRequestAttrs.remove(Globals.ERROR_KEY));
		}
	}
}
