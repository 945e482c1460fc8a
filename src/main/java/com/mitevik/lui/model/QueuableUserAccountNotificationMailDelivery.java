/*
 * Builds the HTML and plain-text mail for a notification that is tied to one user account, and
 * leaves it in mMailContent for the queued delivery. Subclasses supply the subject and the two JSP
 * paths. Before calling defineMailContent, they must set mUser, which getUser returns.
 * defineMailContent renders the HTML JSP, has CSSAndBinariesInliner inline its CSS and binaries
 * into an HTMLPage using the user's number formats, renders the plain-text JSP, and wraps the
 * results in an HTMLMailData.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotifyMessageContentData;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.CSSAndBinariesInliner;
import com.mitevik.lui.servlet.SvgUtil;

import java.util.Locale;

abstract public class QueuableUserAccountNotificationMailDelivery
		extends QueuableNotificationMailDelivery
{

	/**
	 * Numeric reference of the user the mail is about; subclasses use it to look up the user and
	 * related records.
	 */
	protected int mUserRef;

	/**
	 * Null until a subclass assigns it, as the password-change delivery does in
	 * prepareForDelivery; defineMailContent dereferences it through getUser.
	 */
	protected User mUser;


	protected QueuableUserAccountNotificationMailDelivery(int pUserRef)
	{
		// The base class receives the user reference in string form, for example 42 becomes "42".
		super(String.valueOf(pUserRef));
		mUserRef = pUserRef;
	}


	@Override
	public User getUser()
	{
		return mUser;
	}

	abstract protected String getMailSubject(LUIResources pResourceBundle, User pUser);
	abstract protected String getMailBodyJSP();
	abstract protected String getPlainTextJSP();

	/**
	 * Requires getUser() to be non-null. Both JSPs are rendered in turn with the same parameters,
	 * so they see the same "userRef" value.
	 */
	protected void defineMailContent()
			throws InternalServerException, InvalidImageException
	{
		LUIResources resourceBundle = LUIMain.getDefaultBundle();

		// Fetch control data
		User user = getUser();
		String jsp = getMailBodyJSP();
		String jspPlain = getPlainTextJSP();
		String subject = getMailSubject(resourceBundle, user);
		String protocolAndHost = LUIMain.getServerProtocolAndHost(null);

		// Parameters passed to the JSPs
		InternalJSPRequest.Parameters params =
			new InternalJSPRequest.Parameters();
		params.put("userRef", user.getmRef().toString());

		// Render the HTML body JSP, writing SVG images as PNG images
		String responseStr;

		// SVG images in the HTML JSP output are written as PNG images.
		responseStr = NetUtil.getResultFromJSP(jsp, params, SvgUtil.SVG_AS_PNG_IMG_WRITER, null, null, LUIMain.getContext());

		// Inline CSS and binaries into the rendered HTML and get the resulting page

		PreferencesUser prefs = PreferencesUser.getPreferences(user.getmRef().intValue());
		Locale nfLocale = LUIMain.getNumberFormatLocale(prefs, Locale.getDefault());

		CSSAndBinariesInliner cssInliner =
			new CSSAndBinariesInliner(
				protocolAndHost,
				responseStr,
				LUIMain.getPercentFormatter(prefs, nfLocale),
				LUIMain.getNumberFormatter(prefs, nfLocale),
				user);

		HTMLPage page = cssInliner.getHTMLPage();
		String recipientAddress = user.getNotificationMailAddress(false);
		// With no notification address on the user, the first entry of the base class's
		// mRecipientAddresses is used.
		if (recipientAddress == null)
		{
			recipientAddress = mRecipientAddresses[0];
		}

		responseStr = NetUtil.getResultFromJSP(jspPlain, params, SvgUtil.SVG_AS_PNG_IMG_WRITER, null, null, LUIMain.getContext());
		// The plain-text JSP output is converted by getPlainTextForPseudoHTML to give the text
		// alternative of the mail.
		String textBody = NotifyMessageContentData.getPlainTextForPseudoHTML(responseStr);

		// Stored with UTF-8 as the charset, beside the inlined HTML page and the plain-text body.
		mMailContent =
			new HTMLMailData(
				recipientAddress,
				page, textBody,
				subject,
				"UTF-8");
	}

}
