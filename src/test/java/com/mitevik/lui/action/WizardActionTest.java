/*
 * Builds small wizards from stub pages and drives WizardAction.performAction with proxy requests
 * that carry only the current page and a button parameter. Whether a page is enabled and whether
 * it changes the form are fixed when the page is built. Each stub records its name when it is
 * entered from the left, so the test can see which pages a step entered. One named forward per
 * page sits in a shared ActionMapping, and the name of the returned forward tells which page the
 * action showed.
 */
package com.mitevik.lui.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.form.WizardForm;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import org.junit.jupiter.api.Test;

/**
 * The wizard navigation that the job, list and upload wizards share: Next and Back skip disabled pages,
 * and a change on one page makes the pages after it enter again; Next with no page ahead that may be entered shows the
 * page again.
 */
class WizardActionTest
{
	/**
	 * Names of pages entered from the left, in order. Every Page of this test instance adds to it,
	 * so it accumulates across performAction calls.
	 */
	private final Vector<String> mEntered = new Vector<>();

	/**
	 * Its enabled and complete answers are constant, so the outcome of each navigation depends
	 * only on the constructor flags.
	 */
	private class Page extends WizardPage
	{
		private final boolean mEnabled;
		private final boolean mChangesForm;

		Page(String name, boolean enabled, boolean changesForm)
		{
			super(name);
			mEnabled = enabled;
			mChangesForm = changesForm;
		}

		@Override
		protected boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage checkForPage)
		{
			return mEnabled;
		}

		@Override
		protected boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage checkForPage)
		{
			return true;
		}

		@Override
		public void populateForm(HttpServletRequest request, WizardForm form, ActionMapping mapping)
		{
			// This is the change that the first assertion expects to make the pages after "source"
			// enter again.
			if (mChangesForm)
				form.setChanged(true);
		}

		@Override
		public WizardNavigationTarget enterFromLeft(WizardPage fromPage, WizardPage toPage, WizardForm form,
			ActionMapping mapping, HttpSession session, String userName, MultiCompletionReporter reporter)
		{
			// Records the page and returns null; the recorded list is what the first assertion
			// compares.
			mEntered.add(getmName());
			return null;
		}
	}

	private class Wizard extends WizardAction
	{
		Wizard()
		{
			// The order is chosen so that "source" changes the form, "parameters" is disabled and
			// "summary" is enabled, which makes Next from "source" land on "summary".
			addNavigationPage(new Page("source", true, true));
			addNavigationPage(new Page("parameters", false, false));
			addNavigationPage(new Page("summary", true, false));
			setFinishPage(new Page("finish", true, false));
		}

		@Override
		public void verifyValidWizardUsage(HttpSession session)
		{
		}

		@Override
		protected ActionForward finishWizard(WizardPage wizardPage, ActionMapping mapping, WizardForm wizardForm,
			HttpServletRequest request, HttpServletResponse response)
		{
			return mapping.findForward("finish");
		}
	}

	/**
	 * The session answers only getAttribute, from a map that nothing fills, so every session
	 * lookup yields null. setAttribute and all other calls are dropped.
	 */
	private static HttpServletRequest request(Map<String, String> params)
	{
		Map<String, Object> sessionAttrs = new HashMap<>();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(WizardActionTest.class.getClassLoader(),
			new Class<?>[] { HttpSession.class },
			(p, m, a) -> m.getName().equals("getAttribute") ? sessionAttrs.get(a[0]) : null);
		// Answers only getSession, getParameter and a fixed servlet path; every other request
		// method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(WizardActionTest.class.getClassLoader(),
			new Class<?>[] { HttpServletRequest.class },
			(p, m, a) -> switch (m.getName())
			{
				case "getSession" -> session;
				case "getParameter" -> params.get(a[0]);
				case "getServletPath" -> "/wizard.do";
				default -> null;
			});
	}

	@Test
	void nextAndBackSkipDisabledPagesAndChangesReenterLaterPages() throws Exception
	{
		// Each forward is named after its page, so getName() on the result tells which page the
		// action chose.
		ActionMapping mapping = new ActionMapping();
		for (String name : new String[] { "source", "parameters", "summary", "finish" })
		{
			ActionForward forward = new ActionForward("/JSP/" + name + ".jsp");
			forward.setName(name);
			mapping.addForward(forward);
		}
		// It only supplies a form name. The same form object goes to every call, so state from one
		// request carries into the next.
		WizardForm form = new WizardForm()
		{
			@Override
			public String getFormName()
			{
				return "testWizardForm";
			}
		};
		Wizard wizard = new Wizard();
		ActionForm actionForm = form;

		// Next from "source": the disabled "parameters" page is passed over, which gives
		// "summary".
		ActionForward next = wizard.performAction(mapping, actionForm,
			request(Map.of(WizardAction.CURRENT_PAGE, "source", WizardAction.NEXT_BUTTON, "x")), null);
		assertEquals("summary", next.getName());
		// the change on "source" has the disabled page skipped and "summary" entered again
		assertEquals(List.of("summary"), mEntered);

		// Back from "summary" also passes over the disabled "parameters" page and returns to
		// "source".
		ActionForward back = wizard.performAction(mapping, actionForm,
			request(Map.of(WizardAction.CURRENT_PAGE, "summary", WizardAction.BACK_BUTTON, "x")), null);
		assertEquals("source", back.getName());

		// Next from a page whose following pages are disabled neither finishes the wizard nor fails: the page is shown again
		WizardAction generalFirst = new WizardAction()
		{
			{
				// The only page after "general" is disabled, so Next has no enabled navigation
				// page ahead of it.
				addNavigationPage(new Page("general", true, false));
				addNavigationPage(new Page("source", false, false));
				setFinishPage(new Page("finish", true, false));
			}

			@Override
			public void verifyValidWizardUsage(HttpSession session)
			{
			}

			@Override
			protected ActionForward finishWizard(WizardPage wizardPage, ActionMapping mapping, WizardForm wizardForm,
				HttpServletRequest request, HttpServletResponse response)
			{
				return mapping.findForward("finish");
			}
		};
		// The mapping built above has no "general" forward. Adding it lets the action show that
		// page again.
		ActionForward general = new ActionForward("/JSP/general.jsp");
		general.setName("general");
		mapping.addForward(general);
		// The expected result is "general", not "finish": Next does not reach the finish page when
		// no enabled navigation page follows.
		assertEquals("general", generalFirst.performAction(mapping, actionForm,
			request(Map.of(WizardAction.CURRENT_PAGE, "general", WizardAction.NEXT_BUTTON, "x")), null).getName());
	}
}
