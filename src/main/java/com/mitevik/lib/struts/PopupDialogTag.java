/*
 * Renders a closeable popup dialog. doStartTag opens an outer div, writes a title bar with the
 * title text and a close icon, then opens a body div and lets the tag body render inside it.
 * doEndTag closes both divs and then calls writeEndTagOutro. The body style comes from the
 * dialogStyle attribute, or else from the container returned by writeStartTagIntro.
 */
package com.mitevik.lib.struts;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public final class PopupDialogTag extends PopupDialogBaseTag {

	private String			mDialogOuterClass	= "";
	private String			mTitleContent;
	private String			mTitleContentKey;
	private String			mTitleContentID;
	private String			mTitleClass			= "";
	/**
	 * Starts as an empty string, so the bundle caption below is used only when setCloseIconHint is
	 * given null.
	 */
	private String mCloseIconHint = "";

	@Override
	public int doStartTag() throws JspException {
		try {
			JspWriter postHead = pageContext.getOut();

			PopupContainerTag container = writeStartTagIntro(postHead);

			String dialogStyle = null;
			if( mDialogStyle != null ) {
				dialogStyle = mDialogStyle;
			} else {
				dialogStyle = container.getDialogStyle();
			}

			postHead.print("<div id='");
			postHead.print("popupTable" + mDivIdSuffix);
			postHead.print("' class='closeableDialog " + mDialogOuterClass + "'>");

			postHead.print("<div class='closeableDialogTitle " + mTitleClass + "'>");
			ResourceBundle errors = StrutsUtil.getBundle(pageContext);

			String envClosingText = "";
			if (mTitleContent != null) {
				envClosingText = mTitleContent;
			}
			else if (mTitleContentKey != null) {
				envClosingText = errors.getString(mTitleContentKey);
			}
			else if (mTitleContentID == null) {
				throw new JspException("Invalid tag parameters. Specify either titleContent or titleContentKey");
			}

			if (mTitleContentID != null) {
				postHead.print("<span id='" + mTitleContentID + "'>");
				postHead.print(envClosingText);
				postHead.print("</span>");
			} else {
				postHead.print(envClosingText);
			}


			if( mCloseIconHint == null ) {
				// The looked-up caption is stored back into the field, so later runs of this
				// instance reuse it.
				mCloseIconHint = errors.getString("app.caption.close");
			}

			postHead.print("<span class='closeableDialogCloseIcon' title='");
			postHead.print(mCloseIconHint);
			postHead.print("' onclick='popupDoNotClose=false;closePopup();return false'>");
			postHead.print(IconTag.getIconSvgTag("close","invertedSmall", null, null, null, (HttpServletRequest) pageContext.getRequest(), errors));
			postHead.print("</span>");

			postHead.print("</div>");

			postHead.print("<div class='closeableDialogBody'");

			if( dialogStyle != null ) {
				postHead.println(" style='" + dialogStyle + "'");
			}

			postHead.print(">");
		} catch (IOException e) {
			throw new JspException(e);
		} catch (InternalServerException e) {
			throw new JspException(e);
		}

		// The body is written between the still-open body div and the two closing divs written in
		// doEndTag.
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {

		try {
			JspWriter postBody = pageContext.getOut();
			// The first closes the body div and the second closes the outer dialog div, both
			// opened in doStartTag.
			postBody.println("</div>");
			postBody.println("</div>");

			writeEndTagOutro(postBody);
		}
		catch (IOException e) {
			throw new JspException("IOException in RoundedPopupDialogTag End: " + e);
		}

		return EVAL_PAGE;
	}

	public void setDialogOuterClass(String dialogClass) {
		mDialogOuterClass = dialogClass;
	}

	public void setTitleContent(String titleContent) {
		mTitleContent = titleContent;
	}

	public void setTitleContentID(String titleContentID) {
		mTitleContentID = titleContentID;
	}

	public void setTitleContentKey(String titleContentKey) {
		mTitleContentKey = titleContentKey;
	}

	public void setTitleClass(String titleClass) {
		mTitleClass = titleClass;
	}

	public void setCloseIconHint(String closeIconHint) {
		this.mCloseIconHint = closeIconHint;
	}
}
