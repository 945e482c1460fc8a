/*
 * Base class for notification content that keeps a severity, the owner's number and percent
 * formatters, and helpers shared by subclasses. The constructor rejects a null owner with
 * NotificationOwnerDeletedException, then reads that owner's preferences to build both formatters.
 * A static converter walks jsoup nodes recursively and turns pseudo-HTML marked with
 * data-plain-style attributes into CRLF-separated plain text for email. Other helpers put a
 * session id into a details URL, pick icon names by severity, and decide deletion by age or by a
 * deleted referenced object.
 */
package com.mitevik.lui.model.v06;

import org.json.JSONException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerShortCut;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.preferences.PreferencesUser;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public abstract class NotifyMessageContentData extends PetrifiableModelBean {
	private static final long serialVersionUID = -3515235102898867052L;

	/** Pseudo-HTML specific plain text style */
	public static final String PLAIN_STYLE_TITLE = "title";

	/** Pseudo-HTML specific plain text style */
	public static final String PLAIN_STYLE_OFFSET_PARAGRAPH = "offsetParagraph";

	/** Pseudo-HTML specific plain text style */
	public static final String PLAIN_STYLE_UNDERLINE = "underline";

	/** Pseudo-HTML specific plain text style */
	public static final String PLAIN_STYLE_PARAGRAPH = "paragraph";

	/** Pseudo-HTML specific plain text style */
	public static final String PLAIN_STYLE_INLINE = "inline";
	
	/** Pseudo-HTML specific plain text style */
	public static final String PLAIN_STYLE_EPILOG = "epilog";

	/** Delete notifications whose age exceeds 90 days, even if the owner object does exist */
	public static final long NOTIFICATION_ARCHIVE_ENTRY_MAX_AGE_DAYS = 90;

	/**
	 * 90 * 24 * 60 * 60 * 1000 is 7,776,000,000, which is beyond int range. The 24L makes the
	 * whole product long, so it cannot overflow.
	 */
	private static final long NOTIFICATION_ARCHIVE_ENTRY_MAX_AGE_MILLIS = NOTIFICATION_ARCHIVE_ENTRY_MAX_AGE_DAYS * 24L * 60 * 60 * 1000;


	public static class NotificationOwnerDeletedException extends Exception {
	}

    protected NotifySeverity mSeverity;

    public final NumberFormat mPercentFormatter;
    public final NumberFormat mNumberFormatter;

	/**
	 * Being transient, this field is left out of default Java serialization.
	 */
	protected final transient User mNotificationOwner;

	protected NotifyMessageContentData(@NotNull NotifySeverity aSeverity, @Nullable User aNotificationOwner) throws NotificationOwnerDeletedException {
		mNotificationOwner = aNotificationOwner;
		// The check comes before any preferences lookup, so no formatters are built for a missing
		// owner.
		if (mNotificationOwner == null) {
			throw new NotificationOwnerDeletedException();
		}
		mSeverity = aSeverity;
        PreferencesUser ownerPrefs = PreferencesUser.getPreferences(aNotificationOwner);
		// Both formatters use the owner's preferences together with the JVM default locale, not
		// the locale of any request.
		mNumberFormatter = LUIMain.getNumberFormatter(ownerPrefs, Locale.getDefault());
		mPercentFormatter = LUIMain.getPercentFormatter(ownerPrefs, Locale.getDefault());
	}

	/**
	 * Pseudo-HTML is a pain. It must be manually converted to plain text in order to send email
	 * in plain text format.
	 *
	 * @param aPseudoHTML simple HTML markup used in the content property of the NotifyMessageContentData
	 * @return a plain text suitable to be used in an email
	 */
	public static String getPlainTextForPseudoHTML(String aPseudoHTML) {

		final Document aDocHTML = ContentTransformationUtil.parseHtmlAsJSoup(aPseudoHTML);
		// This assert is checked only when assertions are enabled.
		final Element aBodyElement = aDocHTML.getElementsByTag("body").first(); assert aBodyElement != null;

		final List<Node> aChildren = aBodyElement.childNodes();

		StringBuilder aNotionalPlainOutput = new StringBuilder();
		// A null style at the top level means the body's text gets no framing.
		appendForListOfElements(aChildren, aNotionalPlainOutput, null);

		return aNotionalPlainOutput.toString();
	}

	/**
	 * Gathers the text of these nodes into a local builder. It recurses into elements that have
	 * data-plain-style or are spans; any other element is dropped with all its text. The trimmed
	 * result is then written to aOutput with the breaks and rulers of the parent's style. A span
	 * without the attribute gets an empty style, which matches no style, so its text is appended
	 * bare.
	 */
	private static void appendForListOfElements(List<Node> aNodes, StringBuilder aOutput, String aParentPlainStyle) {
		StringBuilder aInlineLevelOutput = new StringBuilder();
		for (Node aNode : aNodes) {
			if (aNode instanceof TextNode) {
				// jsoup's TextNode.toString() gives escaped HTML. Only &amp; is turned back here;
				// other entities stay as they are.
				aInlineLevelOutput.append(removeLineBreaks(aNode.toString().replace("&amp;", "&")));
			} else if (aNode instanceof Element && (aNode.hasAttr("data-plain-style") || "span".equals(((Element)aNode).tag().getName()))) {
				// Child output goes into this level's builder, so a nested style's breaks and
				// rulers end up inside the parent's content before the trim below.
				appendForListOfElements(aNode.childNodes(), aInlineLevelOutput, aNode.attr("data-plain-style"));
			}
		}

		// Trimming also removes any breaks a nested element left at either end of this content.
		String aContent = aInlineLevelOutput.toString().trim();

		// there must be an empty line in between paragraphs...
		if ((PLAIN_STYLE_OFFSET_PARAGRAPH.equals(aParentPlainStyle) || PLAIN_STYLE_EPILOG.equals(aParentPlainStyle)) && !endsWithDoubleLineBreak(aOutput)) {
			if (!endsWithLineBreak(aOutput)) {
				aOutput.append("\r\n");
			}
			aOutput.append("\r\n");
		}

		// && binds tighter than ||, so epilog always adds a CRLF here, while paragraph adds one
		// only when not already at a line start.
		if (PLAIN_STYLE_PARAGRAPH.equals(aParentPlainStyle) && !endsWithLineBreak(aOutput) || PLAIN_STYLE_EPILOG.equals(aParentPlainStyle)) {
			aOutput.append("\r\n");
		}
		if (PLAIN_STYLE_TITLE.equals(aParentPlainStyle) || PLAIN_STYLE_EPILOG.equals(aParentPlainStyle)) {
			aOutput.append("==========================================================================\r\n");
		}

		// A space separates inline runs from earlier text on the same line.
		if (PLAIN_STYLE_INLINE.equals(aParentPlainStyle) && !endsWithLineBreak(aOutput)) {
			aOutput.append(' ');
		}
		aOutput.append(aContent);

		if (PLAIN_STYLE_UNDERLINE.equals(aParentPlainStyle)) {
			// The dashes match the content length, so "Summary" gets 7 dashes. No line break
			// follows them.
			aOutput.append("\r\n").append(Util.getCharSequence('-', aContent.length()));
		}
		else if (PLAIN_STYLE_TITLE.equals(aParentPlainStyle)) {
			// The title closes with a ruler and a blank line, which matches the ruler written
			// above it.
			aOutput.append("\r\n==========================================================================\r\n\r\n");
		}
		else if (PLAIN_STYLE_OFFSET_PARAGRAPH.equals(aParentPlainStyle)) {
			aOutput.append("\r\n\r\n");
		}
	}

	/**
	 * lastIndexOf finds the final CRLF, which must sit exactly at the last two positions.
	 */
	private static boolean endsWithLineBreak(StringBuilder aOutput) {
		// A builder shorter than two characters gives false.
		return aOutput.length() >= 2 && aOutput.lastIndexOf("\r\n") == aOutput.length() - 2;
	}

	private static boolean endsWithDoubleLineBreak(StringBuilder aOutput) {
		// The same check as above, for two CRLFs in the last four characters.
		return aOutput.length() >= 4 && aOutput.lastIndexOf("\r\n\r\n") == aOutput.length() - 4;
	}

	/**
	 * Removes every CR and LF and drops leading whitespace, but keeps inner and trailing spaces.
	 * For example, "\n  foo bar \n" becomes "foo bar ".
	 */
	private static String removeLineBreaks(String aString) {
		final StringBuilder aSB = new StringBuilder();
		boolean leadingWhitespaces = true;
		for (char aChar : aString.toCharArray()) {
			if (aChar != '\r' && aChar != '\n') { // it is OK to just ignore <br> tags here, because then instead \n proper new lines will be created
				if (leadingWhitespaces) {
					if (!Character.isWhitespace(aChar)) {
						leadingWhitespaces = false;
						aSB.append(aChar);
					}
				} else {
					aSB.append(aChar);
				}
			}
		}
		return aSB.toString();
	}

	public abstract String getNotificationTitle(ResourceBundle aResourceBundle);

	public abstract String getNotifyMessageDisplayJSPPath() throws InternalServerException;

	@NotNull
	public abstract String getViewDetailsURL();

	public abstract String getHTMLMailBodyJSP();

	public abstract String getPlainTextJSP();

	public String getViewDetailsURL(HttpServletRequest aRequest) {
		// The URL comes from the subclass's own getViewDetailsURL().
		return getViewDetailsURL(getViewDetailsURL(), aRequest);
	}

	public static String getViewDetailsURL(@NotNull String aViewDetailsURL, @NotNull HttpServletRequest aRequest) {
		int aQueryStringStart = aViewDetailsURL.indexOf('?');
		if (aQueryStringStart > -1) {
			// The jsessionid parameter has to go before the query string. With context "/app", URL
			// "/x/view?id=5" and session "ABC", this gives "/app/x/view;jsessionid=ABC?id=5".
			// getSession() creates a session if none exists.
			return aRequest.getContextPath() + aViewDetailsURL.substring(0, aQueryStringStart) + ";jsessionid=" + aRequest.getSession().getId() + aViewDetailsURL.substring(aQueryStringStart);
		} else {
			return aRequest.getContextPath() + aViewDetailsURL + ";jsessionid=" + aRequest.getSession().getId();
		}
	}

	public abstract String getPushNotificationTitleText(ResourceBundle aResourceBundle);

	public abstract String getPushNotificationBodyText(ResourceBundle aResourceBundle, String aLineBreak);

	public String getNotifySeverityIconName() {
		// Any severity other than ALERT, including null, maps to the info icon.
		return mSeverity == NotifySeverity.ALERT ? "notification.alert" : "notification.info";
	}

	public String getNotifySeverityIconContext() {
		return mSeverity == NotifySeverity.ALERT ? "warningLarge" : "defaultLarge";
	}

	public NotifySeverity getNotifySeverity() {
		return mSeverity;
	}

	public NumberFormat getPercentFormatter() {
		return mPercentFormatter;
	}

	public NumberFormat getNumberFormatter() {
		return mNumberFormatter;
	}

	protected abstract boolean isReferencedObjectDeleted() throws InternalServerException;

	public boolean canBeDeleted(long aAgeMillis) throws InternalServerException {
		// The age limit is inclusive. Because of short-circuit evaluation, the subclass lookup
		// runs only for entries younger than 90 days.
		return aAgeMillis >= NOTIFICATION_ARCHIVE_ENTRY_MAX_AGE_MILLIS || isReferencedObjectDeleted();
	}

	@NotNull
	public abstract String getNotifyEmailTitle(@NotNull ResourceBundle aResourceBundle);

	@NotNull
	public abstract String getNotifyEmailMessage(boolean aHTML, @NotNull ResourceBundle aResourceBundle);

	@NotNull
	public abstract String getNotifyEMailExecutedAt(boolean aHTML, @NotNull ResourceBundle aResourceBundle);

	@NotNull
	public abstract String getNotifyEmailViewInMaestroKey(boolean aHTML);

	@NotNull
	public abstract String getNotifyEmailViewInMaestroURL(@NotNull User aRecipient) throws JSONException;

	@NotNull
	public static String getNotifyEmailViewInMaestroURL(@NotNull ExplorerShortCut aSimpleShortcut, @NotNull User aRecipient) throws JSONException {
		// The shortcut's URL string is appended to the recipient's server context as it is, with
		// no further encoding.
		return LUIMain.getServerContext(aRecipient) + "?targetAfterLogin=" + aSimpleShortcut.toURLString();
	}
}
