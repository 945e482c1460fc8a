package com.mitevik.lui.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.junit.jupiter.api.Test;

/**
 * The login form's validate(): the check that runs before LoginAction on POST /login.do.
 */
class GroupLoginFormTest
{
	private final Map<String, String> mParams = new HashMap<>();
	private final Map<String, Object> mSessionAttrs = new HashMap<>();

	/** A request with mParams as its parameters and a session holding mSessionAttrs. */
	private HttpServletRequest request()
	{
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { HttpSession.class },
			(p, m, a) -> m.getName().equals("getAttribute") ? mSessionAttrs.get(a[0]) : null);
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { HttpServletRequest.class },
			(p, m, a) -> m.getName().equals("getSession") ? session
				: m.getName().equals("getParameter") ? mParams.get(a[0]) : null);
	}

	private static String onlyKey(ActionErrors errors)
	{
		assertEquals(1, errors.size());
		return ((ActionError) errors.get().next()).getKey();
	}

	@Test
	void manualLoginNeedsUserAndPassword()
	{
		GroupLoginForm form = new GroupLoginForm();
		form.setmUsername("   ");
		form.setmPassword("secret");
		assertEquals("login.err.loginFailed", onlyKey(form.validate(null, request())));
		// the password typed with an empty user name is not handed back to the page
		assertEquals("", form.getmPassword());

		form.setmUsername("jane");
		form.setmHideGroup(true);
		assertEquals("login.err.loginFailedHideGroup", onlyKey(form.validate(null, request())));

		// a password kept in the session stands in for an empty one
		mSessionAttrs.put("password", "x");
		assertEquals(0, form.validate(null, request()).size());
	}

	@Test
	void preparedTicketAndPeerLoginsAreNotRefused()
	{
		GroupLoginForm form = new GroupLoginForm();
		form.setmPrepareForLogin(true);
		assertEquals(0, form.validate(null, request()).size());

		form.setmPrepareForLogin(false);
		form.setmPeerAccountSeqNo(3);
		assertNull(form.validate(null, request()));

		form.setmPeerAccountSeqNo(-1);
		mParams.put("target", "jobs");
		assertNull(form.validate(null, request()));
	}
}
