package com.mitevik.lib.gui;

import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

/**
 * Static helpers that keep per-page navigation settings as PageContext attributes. The flag
 * attributes are tested for presence only; their value is never read.
 */
public abstract class PageUtil {
	/**
	 * Tells in which part of the page the content aligns
	 */
	public enum Align {
		/**
		 * Left
		 */
		LEFT,
		/**
		 * Right
		 */
		RIGHT
	}



	/**
	 * Describes the type of a navigation bar button
	 */
	public enum ControlType {
		/**
		 * Standard button
		 */
		BUTTON,
		/**
		 * Main button
		 */
		MAIN_BUTTON,
		/**
		 * Link
		 */
		LINK
	}



	/**
	 * Type of the action used by a navigation bar button
	 */
	public enum ControlActionType {
		/**
		 * Client side onclick script
		 */
		ONCLICK,
		/**
		 * Go to an application page
		 */
		PAGE,
		/**
		 * "top.location.href" link
		 */
		HREF,
		/**
		 * Struts forward
		 */
		FORWARD
	}


	/**
	 * Describes the current state of a navigation bar button
	 */
	public enum State {
		/**
		 * Fully visible and enabled button
		 */
		NORMAL,
		/**
		 * Faded-out and non-clickable button
		 */
		DISABLED,
		/**
		 * Completely hidden button
		 */
		HIDDEN
	}




	/**
	 * The Struts submit action name
	 */
	public static final String STRUTS_SUBMIT = "OK";

	/**
	 * This key identifies the PageContext attribute telling that the page
	 * fills the entire client window, thus an extra &lt;DIV&gt; must be
	 * inserted to restrict the area to the inner height of the client window.
	 *
	 * @see PageUtil#setFullMainDiv(PageContext)
	 * @see PageUtil#isFullMainDiv(PageContext)
	 */
	private static final String FULL_MAIN_DIV_KEY = PageUtil.class + "#FullMainDiv";

	/**
	 * This key identifies the PageContext attribute telling that the page
	 * <B>must not</B> show a navigation bar.
	 *
	 * @see PageUtil#setNoNavigationBar(PageContext)
	 * @see PageUtil#hasNavigationBar(PageContext, boolean)
	 */
	private static final String NO_NAVIGATION_BAR_KEY = PageUtil.class + "#NavigationBar";

	/**
	 * This key identifies the PageContext attribute telling that the
	 * navigation bar control buttons <B>must not</B> require confirmation
	 * when clicked.
	 *
	 * @see PageUtil#setNoNavigationConfirm(PageContext)
	 * @see PageUtil#mustConfirmNavigationBarActions(PageContext)
	 */
	private static final String NO_NAVIGATION_CONFIRM_KEY = PageUtil.class + "#NoNavigationConfirm";

	/**
	 * This key identifies the PageContext attribute holding the
	 * {@link Vector} of the navigation bar control buttons.
	 *
	 * @see PageUtil.ZControl#apply(PageContext)
	 * @see PageUtil#renderControls(JspWriter, boolean, PageContext, ResourceBundle)
	 */
	private static final String BUTTONS_KEY = PageUtil.class + "#Buttons";

	/**
	 * Instances of PageBackButton. Can occur only once.
	 */
	public static final String BACK_BUTTON_KEY = PageUtil.class + "#BackButton";

	/**
	 * This key identifies the PageContext attribute holding the window title.
	 *
	 * @see PageUtil#prepareExternalPageHeader(PageContext, String, boolean, ResourceBundle, String, String, String...)
	 */
	public static final String EXTERNAL_PAGE_HEADER_WINDOW_TITLE = PageUtil.class + "#WindowTitleKey";

	/**
	 * This key identifies the PageContext attribute holding the page title
	 * shown in the page header.
	 *
	 * @see PageUtil#prepareExternalPageHeader(PageContext, String, boolean, ResourceBundle, String, String, String...)
	 */
	public static final String EXTERNAL_PAGE_HEADER_PAGE_TITLE = PageUtil.class + "#PageTitleKey";

	/**
	 * This key identifies the PageContext attribute holding the URL the
	 * back button of the page header leads to.
	 *
	 * @see PageUtil#prepareExternalPageHeader(PageContext, String, boolean, ResourceBundle, String, String, String...)
	 */
	public static final String EXTERNAL_PAGE_HEADER_BACK_BUTTON_URL = PageUtil.class + "#RefererURL";
	/**
	 * This key identifies the PageContext attribute holding the URL of the
	 * help page opened by the help button of the page header.
	 *
	 * @see PageUtil#prepareExternalPageHeader(PageContext, String, boolean, ResourceBundle, String, String, String...)
	 */
	public static final String EXTERNAL_PAGE_HEADER_HELP_PAGE_URL = PageUtil.class + "#HelpPageURL";




	/**
	 * By setting this PageContext attribute, the page indicates that it fills
	 * the entire client window, thus an extra &lt;DIV&gt; must be inserted to
	 * restrict the area to the inner height of the client window.
	 *
	 * @param pContext the pageContext
	 * @see PageUtil#FULL_MAIN_DIV_KEY
	 * @see PageUtil#isFullMainDiv(PageContext)
	 */
	public static void setFullMainDiv(
		@NotNull final PageContext pContext) {
		pContext.setAttribute(FULL_MAIN_DIV_KEY, Boolean.TRUE);
	}



	/**
	 * Tells if the page fills the entire client window, thus an extra &lt;DIV&gt;
	 * must be inserted to restrict the area to the inner height of the
	 * client window.
	 *
	 * @param pContext the pageContext
	 * @return <TT>true</TT> if the page occupies the whole document area
	 * @see PageUtil#FULL_MAIN_DIV_KEY
	 * @see PageUtil#setFullMainDiv(PageContext)
	 */
	public static boolean isFullMainDiv(
		@NotNull final PageContext pContext) {
		return pContext.getAttribute(FULL_MAIN_DIV_KEY) != null;
	}



	/**
	 * By setting this PageContext attribute, the page indicates that the
	 * navigation bar <B>must not</B> be shown.
	 *
	 * @param pContext the pageContext
	 * @see PageUtil#NO_NAVIGATION_BAR_KEY
	 * @see PageUtil#hasNavigationBar(PageContext, boolean)
	 */
	public static void setNoNavigationBar(
		@NotNull final PageContext pContext) {
		pContext.setAttribute(NO_NAVIGATION_BAR_KEY, Boolean.TRUE);
	}



	/**
	 * By setting this PageContext attribute, the page indicates that the
	 * navigation bar control buttons <B>must not</B> require confirmation
	 * when clicked.
	 *
	 * @param pContext the pageContext
	 * @see PageUtil#NO_NAVIGATION_CONFIRM_KEY
	 * @see PageUtil#mustConfirmNavigationBarActions(PageContext)
	 */
	public static void setNoNavigationConfirm(
		@NotNull final PageContext pContext) {
		pContext.setAttribute(NO_NAVIGATION_CONFIRM_KEY, Boolean.TRUE);
	}



	/**
	 * Tells if the navigation bar is to be shown. It is not shown for admins,
	 * for users not logged in, or if the page asked for no navigation bar.
	 *
	 * @param pContext       the pageContext
	 * @param pCanHaveNavBar <TT>true</TT> if the page can have a navigation bar
	 * @return <TT>true</TT> if the navigation bar is to be shown
	 * @see PageUtil#NO_NAVIGATION_BAR_KEY
	 * @see PageUtil#setNoNavigationBar(PageContext)
	 */
	public static boolean hasNavigationBar(
		@NotNull final PageContext pContext,
		boolean pCanHaveNavBar) {
		boolean result = pCanHaveNavBar;
		if (pCanHaveNavBar) {
			try {
				// A missing login shows up as InvalidUsageException, which hides the bar just as
				// an admin user does.
				User user = (User) LUIMain.getFromSessionSafely(pContext.getSession(), User.SESSION_KEY);
				if (user.isAdmin()) {
					result = false;
				}
			} catch (InvalidUsageException iue) { // not logged in
				result = false;
			}
		}
		// The page's own opt-out is consulted only when the user check still allows the bar.
		if (result) {
			result = pContext.getAttribute(NO_NAVIGATION_BAR_KEY) == null;
		}

		return result;
	}



	/**
	 * Tells if the navigation bar control buttons <B>must</B> require confirmation
	 * when clicked.
	 *
	 * @param pContext the pageContext
	 * @see PageUtil#NO_NAVIGATION_CONFIRM_KEY
	 * @see PageUtil#setNoNavigationConfirm(PageContext)
	 */
	public static boolean mustConfirmNavigationBarActions(
		@NotNull final PageContext pContext) {
		// Confirmation is needed only when buttons exist and the page has not opted out, so a page
		// without buttons never confirms.
		return (hasControls(pContext)) && pContext.getAttribute(NO_NAVIGATION_CONFIRM_KEY) == null;
	}



	/**
	 * Shortcut for {@link ZControl#ZControl(String, String...) new PageUtil.ZControl(pLabelKey, pLabelMergeValues)}
	 *
	 * @param pLabelKey         the resource bundle key for the button label
	 * @param pLabelMergeValues the optional values when creating the label string
	 * @return a new ZControl
	 * @see ZControl#ZControl(String, String...)
	 */
	public static ZControl createControl(
		String pLabelKey,
		String... pLabelMergeValues) {
		return new ZControl(pLabelKey, pLabelMergeValues);
	}



	/**
	 * Checks if this page has any navigation bar control buttons.
	 *
	 * @param pContext the page context object
	 * @return <TT>true</TT> iff there at least one control button
	 * @see PageUtil#renderControls(JspWriter, boolean, PageContext, ResourceBundle)
	 */
	public static boolean hasControls(
		@NotNull final PageContext pContext) {
		// ZControl.apply creates the vector together with its first button, and nothing here
		// removes entries. A non-null attribute therefore means at least one button.
		return pContext.getAttribute(BUTTONS_KEY) != null;
	}



	/**
	 * Renders the navigation bar control buttons stored under
	 * {@link PageUtil#BUTTONS_KEY}.
	 *
	 * @param pOut         the output stream
	 * @param pConfirmOnly if <TT>true</TT> the buttons are rendered without
	 *                     script, ID, style and disabled state
	 * @param pContext     the page context object
	 * @param pBundle      the resource bundle containing messages for labels
	 * @throws IOException if can not write into <TT>pOut</TT>
	 * @see PageUtil#hasControls(PageContext)
	 */
	public static void renderControls(
		@NotNull final JspWriter pOut,
		final boolean pConfirmOnly,
		@NotNull final PageContext pContext,
		final ResourceBundle pBundle) throws IOException {
		// Filled only by ZControl.apply, so the unchecked cast holds.
		@SuppressWarnings(value = {"unchecked"})
		final Vector<ZControl> buttons = (Vector<ZControl>) pContext.getAttribute(BUTTONS_KEY);
		if (buttons != null) {
			for (final ZControl button : buttons) {
				// Each print closes the previous single-quoted attribute and opens the next. The
				// final quote closes whichever attribute was opened last. Example: <button
				// class='rightAligned okButton' onclick='submitForm(...)' id='b1'>.
				pOut.print("<button class='");
				pOut.
					print(button.
						mAlign == Align.LEFT
						? "leftAligned"
						:
						"rightAligned");
				// In confirm-only mode only the alignment class and the label are written. There
				// is no type class, script, ID, hidden style or disabled state.
				if (!pConfirmOnly) {
					if (button.mType == ControlType.MAIN_BUTTON) {
						pOut.print(" okButton");
					} else if (button.mType == ControlType.LINK) {
						pOut.print(" link");
					}
					pOut.print("' onclick='");
					// With a confirmation the action is wrapped as if(condition){action}. The
					// script wins over a dialog key if both are set.
					if (button.mConfirmScript != null || button.mConfirmMessageKey != null) {
						pOut.print("if(");
						if (button.mConfirmScript != null) {
							// The script sits inside a single-quoted HTML attribute, hence HTML
							// encoding. The dialog message sits in a double-quoted JavaScript
							// string inside that attribute, hence the combined encoding.
							pOut.print(Util.encodeHTMLString(button.mConfirmScript));
						} else {
							pOut.print("confirm(\"");
							pOut.print(Util.encodeStringForJavaScriptInHTMLAttribute(
								Util.format(
									pBundle,
									button.mConfirmMessageKey,
									(Object[]) button.mConfirmMessageMergeValues)));
							pOut.print("\")");
						}
						pOut.print("){");
					}
					// For PAGE, HREF and FORWARD buttons apply() has already turned mAction into
					// navigation script. ONCLICK code is used as given.
					pOut.print(Util.encodeHTMLString(button.mAction));
					if (button.mConfirmScript != null || button.mConfirmMessageKey != null) {
						pOut.print("}");
					}
					if (button.mID != null) {
						pOut.print("' id='");
						pOut.print(button.mID);
					}
					if (button.mState == State.HIDDEN) {
						pOut.print("' style='display: none");
					}
				}
				pOut.println("'");
				// disabled is written as a bare attribute after the closing quote of the last
				// attribute.
				if (button.mState == State.DISABLED && !pConfirmOnly) {
					pOut.println("disabled");
				}
				pOut.println(">");
				// The label is formatted with its merge values in both modes.
				pOut.println(Util.format(pBundle, button.mLabelKey, button.mLabelMergeValues));
				pOut.println("</button>");
			}
		}
	}



	/**
	 * A class to store information about a navigation bar control button.<br>
	 * This class contains all information necessary to render it and store
	 * it under {@link PageUtil#BUTTONS_KEY}.
	 */
	public static class ZControl {
		/**
		 * label can be key of a message which has merge fields
		 * e.g. "details.updateStatusBar": "Update ({0} messages)"
		 */
		@NotNull
		private String mLabelKey;
		private String[] mLabelMergeValues;
		/**
		 * Holds the raw page path, URL or forward name until apply() rewrites it into script.
		 */
		private String mAction;
		private ControlActionType mActionType;
		private String mConfirmMessageKey;
		private String[] mConfirmMessageMergeValues;
		private String mConfirmScript;

		/**
		 * right aligned by default
		 */
		private Align mAlign = Align.RIGHT;

		/**
		 * main button by default
		 */
		private ControlType mType = ControlType.MAIN_BUTTON;

		/**
		 * Null representing no ID of a control button.
		 */
		private String mID;

		/**
		 * Default state is NORMAL.
		 */
		private State mState = State.NORMAL;




		/**
		 * Designed to create a button with the given properties. By default, the
		 * button is aligned to the right. The text of the button is coming from
		 * the bundle with key <TT>LabelKey</TT> and variable {@link Util#format(java.util.ResourceBundle, java.lang.String, java.lang.Object[]) place fillers} filled up.
		 *
		 * @param pLabelKey    the label key in the resource bundle
		 * @param pLabelValues possible values according to the <TT>pLabelKey</TT>
		 */
		public ZControl(
			@NotNull final String pLabelKey,
			final String... pLabelValues) {
			// The merge values array is kept as passed; it is empty when no extra arguments are
			// given.
			mLabelKey = pLabelKey;
			mLabelMergeValues = pLabelValues;
		}


		/**
		 * Navigates the top window to a page of the application.
		 *
		 * @param pAction the page path
		 * @return the current instance
		 */
		public ZControl page(
			@NotNull final String pAction) {
			// Checked only with assertions enabled; otherwise a second call silently replaces the
			// action. The form() variants count too, as they end in onClick().
			assert mAction == null : "Do not call the page(), href(), forward(), form() or onClick() methods multiple times!";
			mAction = pAction;
			mActionType = ControlActionType.PAGE;
			return this;
		}


		/**
		 * Performs a top links navigation.
		 *
		 * @param pAction the URL
		 * @return the current instance
		 */
		public ZControl href(
			@NotNull final String pAction) {
			assert mAction == null : "Do not call the page(), href(), forward(), form() or onClick() methods multiple times!";
			mAction = pAction;
			mActionType = ControlActionType.HREF;
			return this;
		}


		/**
		 * Navigates the top window to a Struts forward.
		 *
		 * @param pAction the name of the forward
		 * @return the current instance
		 */
		public ZControl forward(
			@NotNull final String pAction) {
			assert mAction == null : "Do not call the page(), href(), forward(), form() or onClick() methods multiple times!";
			mAction = pAction;
			mActionType = ControlActionType.FORWARD;
			return this;
		}


		/**
		 * Triggers a form submit.
		 *
		 * @param pFormID     the unique ID of the form, e.g. <TT>servicePerspective</TT>
		 * @param pActionName the name of the <TT>action</TT> or <TT>method</TT> passed
		 *                    to the submit, or <TT>null</TT> for none
		 * @return the current instance
		 */
		public ZControl form(
			@NotNull String pFormID,
			@Nullable String pActionName) {
			// form("f1", "OK") yields submitForm(document.getElementById('f1'),'OK'). Both
			// arguments are JavaScript-escaped for the single-quoted literals.
			StringBuilder js = new StringBuilder("submitForm(");
			js.
				append("document.getElementById('").
				append(Util.encodeStringForJavaScript(pFormID)).
				append("')");
			if (pActionName != null) {
				js.
					append(",'").
					append(Util.encodeStringForJavaScript(pActionName)).
					append('\'');
			}
			js.append(')');
			return onClick(js.toString());
		}



		/**
		 * Triggers a form submit.
		 *
		 * @param pFormID the unique ID of the form, e.g. <TT>servicePerspective</TT>
		 * @return the current instance
		 */
		public ZControl form(
			@NotNull String pFormID) {
			return form(pFormID, null);
		}



		/**
		 * Triggers a form submit with the default Struts action
		 * <TT>PageUtil.STRUTS_SUBMIT</TT>.
		 *
		 * @param pFormID the unique ID of the form, e.g. <TT>servicePerspective</TT>
		 * @return the current instance
		 */
		public ZControl formStrutsOK(
			@NotNull String pFormID) {
			return form(pFormID, PageUtil.STRUTS_SUBMIT);
		}



		/**
		 * Triggers a form submit to a Struts2 <TT>method:</TT>-list element with
		 * the name <TT>pMethodName</TT>.
		 *
		 * @param pFormID     the unique ID of the form, e.g. <TT>servicePerspective</TT>
		 * @param pMethodName the name of the Struts 2 method
		 * @return the current instance
		 */
		public ZControl formStruts2Method(
			@NotNull String pFormID,
			@NotNull String pMethodName) {
			// formStruts2Method("f1", "save") passes 'method:save' as the action name.
			return form(pFormID, "method:" + pMethodName);
		}


		/**
		 * Calls some client side script.
		 *
		 * @param pAction the JavaScript code
		 * @return the current instance
		 */
		public ZControl onClick(
			@NotNull final String pAction) {
			assert mAction == null : "Do not call the page(), href(), forward(), form() or onClick() methods multiple times!";
			mAction = pAction;
			mActionType = ControlActionType.ONCLICK;
			return this;
		}



		/**
		 * Sets the alignment of the control button.
		 *
		 * @param pAlign the alignment
		 * @return the current instance
		 * @see ZControl#mAlign
		 */
		public ZControl align(
			@NotNull final Align pAlign) {
			mAlign = pAlign;
			return this;
		}



		/**
		 * Configures the type of the button.
		 *
		 * @param pType the type of the button
		 * @return the current instance
		 * @see ZControl#mType
		 */
		public ZControl type(
			@NotNull final ControlType pType) {
			mType = pType;
			return this;
		}



		/**
		 * Configures the ID of the control button for JavaScript navigation.
		 *
		 * @param pID the JavaScript ID of the button
		 * @return the current instance
		 * @see ZControl#mID
		 */
		public ZControl id(
			@NotNull final String pID) {
			mID = pID;
			return this;
		}



		/**
		 * Configures the state of the button.
		 *
		 * @param pState the state of the button
		 * @return the current instance
		 * @see ZControl#mState
		 */
		public ZControl state(
			@NotNull final State pState) {
			mState = pState;
			return this;
		}



		/**
		 * Configures the button to popup a simple confirmation dialog box before
		 * executing. Warning: this method must not be called if
		 * {@link #confirmScript(String)} has been called.
		 *
		 * @param pMessage          some message key from the resource bundle
		 * @param pMessageMergeVals values for the merge fields of <TT>pMessage</TT> message
		 * @return the current instance
		 * @see ZControl#mConfirmMessageKey
		 * @see ZControl#mConfirmMessageMergeValues
		 * @see ZControl#confirmScript(String)
		 */
		public ZControl confirmDialog(
			@NotNull final String pMessage,
			final String... pMessageMergeVals) {
			// Dialog and script are exclusive. renderControls would use the script if both were
			// set.
			assert mConfirmScript == null && mConfirmMessageKey == null : "Do not call confirmScript() or confirmDialog() methods multiple times";
			mConfirmMessageKey = pMessage;
			mConfirmMessageMergeValues = pMessageMergeVals;
			return this;
		}



		/**
		 * Configures the button to evaluate some given condition before executing the
		 * action code itself. The action runs only if the condition is true.
		 * Warning: this method must not be called if
		 * {@link #confirmDialog(String, String[])} has been called.
		 *
		 * @param pScript the code between the <TT>if()</TT> parentheses; trailing
		 *                semicolons are removed
		 * @return the current instance
		 * @see ZControl#mConfirmScript
		 * @see ZControl#confirmDialog(String, String[])
		 */
		public ZControl confirmScript(
			@NotNull final String pScript) {
			assert mConfirmScript == null && mConfirmMessageKey == null : "Do not call confirmScript() or confirmDialog() methods multiple times";
			// The script ends up inside if( ), so trailing semicolons must go: " isValid();; "
			// becomes "isValid()". Only semicolons at the very end of the trimmed text are
			// removed, so "a(); ;" keeps "a(); ".
			mConfirmScript = pScript.trim();
			while (mConfirmScript.endsWith(";")) {
				mConfirmScript = mConfirmScript.substring(0, mConfirmScript.length() - 1);
			}
			return this;
		}



		/**
		 * Adds the current button to the <TT>pContext</TT> under the
		 * {@link PageUtil#BUTTONS_KEY}.
		 *
		 * @param pContext the page content
		 * @throws MalformedURLException if there was a problem in creating the page URL
		 */
		public void apply(
			@NotNull final PageContext pContext) throws MalformedURLException {
			// Turns the target into script that shows the busy indicator and navigates the top
			// window. computeURL gets the page path here and the forward name below. apply() must
			// run once per instance: a second call would treat the script as a URL again and add
			// the button twice.
			if (mActionType == ControlActionType.PAGE) {
				mAction = "showBusy(); top.location.href='" +
					Util.encodeStringForJavaScript(RequestUtils.computeURL(pContext, null, null, mAction, null, null, true)) +
					"'";
			}
			if (mActionType == ControlActionType.HREF) {
				mAction = "showBusy(); top.location.href='" + Util.encodeStringForJavaScript(mAction) + "'";
			} else if (mActionType == ControlActionType.FORWARD) {
				mAction = "showBusy(); top.location.href='" +
					Util.encodeStringForJavaScript(RequestUtils.computeURL(pContext, mAction, null, null, null, null, true)) +
					"'";
			}
			@SuppressWarnings(value = {"unchecked"})
			Vector<ZControl> buttons = (Vector<ZControl>) pContext.getAttribute(BUTTONS_KEY);
			// The vector is created with the first button, and buttons render in apply() order.
			if (buttons == null) {
				buttons = new Vector<>();
				pContext.setAttribute(BUTTONS_KEY, buttons);
			}
			buttons.add(this);
		}
	}


	/**
	 * pBackClass needs an accessible no-argument constructor. Reflection failures are rethrown as
	 * Error.
	 */
	public static <T extends PageBackButton> T createBack(
		final Class<T> pBackClass) {
		try {
			return pBackClass.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			throw new Error(e);
		}
	}


	/**
	 * Null when no back button was applied to this page.
	 */
	@Nullable
	public static PageBackButton getBackButton(
		@NotNull final PageContext pContext) {
		return (PageBackButton) pContext.getAttribute(BACK_BUTTON_KEY);
	}






	/**
	 * Stores the information needed in the page header.
	 *
	 * @param pContext                the page context
	 * @param pReferringURL           the URL of the referring page, see {@link #EXTERNAL_PAGE_HEADER_BACK_BUTTON_URL}
	 * @param pShowHelp               <TT>true</TT> iff the page help is enabled
	 * @param pBundle                 the bundle containing the messages for <TT>pWindowTitleKey</TT>
	 *                                and <TT>pPageHeaderKey</TT>
	 * @param pWindowTitleKey         message key from <TT>pBundle</TT> or <TT>null</TT>
	 *                                for no window title
	 * @param pPageHeaderKey          the message key from <TT>pBundle</TT> forming the
	 *                                page header
	 * @param pPageHeaderMergeValues  the values to be applied into the
	 *                                the <TT>pPageHeaderKey</TT> message.
	 * @see #EXTERNAL_PAGE_HEADER_WINDOW_TITLE
	 * @see #EXTERNAL_PAGE_HEADER_PAGE_TITLE
	 * @see #EXTERNAL_PAGE_HEADER_BACK_BUTTON_URL
	 * @see #EXTERNAL_PAGE_HEADER_HELP_PAGE_URL
	 */
	public static void prepareExternalPageHeader(
		@NotNull final PageContext pContext,
		@Nullable final String pReferringURL,
		final boolean pShowHelp,
		@NotNull final ResourceBundle pBundle,
		@Nullable final String pWindowTitleKey,
		@NotNull final String pPageHeaderKey,
		@NotNull final String... pPageHeaderMergeValues) {
		// The window title is a plain bundle lookup without merge values. getString throws
		// MissingResourceException for an unknown key.
		if (pWindowTitleKey != null) {
			pContext.setAttribute(EXTERNAL_PAGE_HEADER_WINDOW_TITLE, pBundle.getString(pWindowTitleKey));
		}
		pContext.setAttribute(EXTERNAL_PAGE_HEADER_PAGE_TITLE, Util.format(pBundle, pPageHeaderKey, (Object[]) pPageHeaderMergeValues));
		// Without a referring URL the back button attribute stays unset.
		if (pReferringURL != null) {
			pContext.setAttribute(EXTERNAL_PAGE_HEADER_BACK_BUTTON_URL, pReferringURL);
		}
		if (pShowHelp) {
			final String PHP_SELF = ((HttpServletRequest) pContext.getRequest()).getServletPath();
			// The help page name is the servlet path without its first five and last four
			// characters: "/jsp/orders.jsp" gives "/help/orders.jsp". Paths shorter than nine
			// characters throw StringIndexOutOfBoundsException.
			pContext.setAttribute(EXTERNAL_PAGE_HEADER_HELP_PAGE_URL, "/help/" + PHP_SELF.substring(5, PHP_SELF.length() - 4) + ".jsp");
		}
	}
}
