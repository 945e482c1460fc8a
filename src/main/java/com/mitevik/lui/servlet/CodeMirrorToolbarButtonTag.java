package com.mitevik.lui.servlet;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.struts.util.RequestUtils;

/**
 * Used inside CodeMirrorTag to define a button in the CodeMirror toolbar that when clicked will call a specific
 * JavaScript function.
 *
 */
public class CodeMirrorToolbarButtonTag extends LUITagBase {
	/**
	 * Only one of imageSrc and imagePage is needed; if both are set, imageSrc wins.
	 */
	private String mOnClick;
	private String mKeyboardShortcut;
	private boolean mLeft = true;
	private boolean mSelected;
	private boolean mDisabled;
	private boolean mDisplayNone;
	private String mTitleKey;
	private String mHtmlID;
	private String mImageSrc;
	private String mImagePage;
	private String mImageBackgroundPosition;
	private String mTextKey;

	@Override
	public int doStartTag() throws JspException {
		initBundle();
		try {
			String iconUrl;
			// imageSrc is passed on as given. Button.writeToPage resolves it against the web
			// application context unless it starts with "/lui".
			if (mImageSrc != null) {
				iconUrl = mImageSrc;
			} else if (mImagePage != null) {
				iconUrl = RequestUtils.computeURL(pageContext, null, null, mImagePage, null, null, true);
			} else {
				throw new JspException("Must provide either the imageSrc or the imagePage parameter");
			}
			
			// A null variable name makes the button call mOnClick directly and keeps its id
			// without a suffix.
			new Button(mOnClick, iconUrl, mImageBackgroundPosition, mTitleKey, mTextKey, mHtmlID, mLeft, mSelected, mDisabled, mDisplayNone).writeToPage(null, pageContext, mBundle);

			// The button is already written when this check runs, so a misplaced shortcut fails
			// after the markup has gone to the page.
			if (mKeyboardShortcut != null) {
				//We'll add the keyboard shortcut to the CodeMirrorTag parent.
				Tag parent = getParent();
				// Only a plain CodeMirrorTag takes shortcuts here. The script and HTML subclasses
				// are also CodeMirrorTag instances, so they must be excluded explicitly.
				if (parent instanceof CodeMirrorTag && !(parent instanceof CodeMirrorScriptTag || parent instanceof CodeMirrorHTMLTag)) {
					((CodeMirrorTag) parent).addKeyboardShortcut(mKeyboardShortcut, mOnClick);
				} else {
					throw new JspException("Property keyboardShortcut must not be set if CodeMirrorToolbarButtonTag is not a direct child of CodeMirrorTag.\r\nIf you are using CodeMirrorToolbarButtonTag to add a button to a CodeMirrorHTMLTag, and you want to define a keyboard shortcut for this button, use CodeMirrorKeyboardShortcutTag inside of the matching CodeMirrorScriptTag.");
				}
			}
			// The tag has no body; any body content is ignored.
			return SKIP_BODY;
		} catch (IOException e) {
			LUIMain.sLogger.logAndNotify("Unable to write CodeMirror toolbar button: " + Util.getStackTrace(e));
			throw new JspException(e);
		}
	}

	/**
	 * Set the Javascript to be executed when the button is clicked.
	 */
	public void setOnClick(String inOnClick) {
		mOnClick = inOnClick;
	}

	/**
	 * Set the key of the tool-tip text, defined in the properties file for
	 * the current locale.
	 */
	public void setTitleKey(String inTitleKey) {
		mTitleKey = inTitleKey;
	}

	/**
	 * Set the HTML id to be used for the button for setting the style and/or JavaScript methods.
	 *
	 * Optional
	 */
	public void setHtmlID(String inHtmlID) {
		mHtmlID = inHtmlID;
	}

	/**
	 * Specify the url of the icon to be displayed.
	 *
	 * Either this or the imagePage parameter must be set.  If both are set, this one is used.
	 */
	public void setImageSrc(String inURL) {
		mImageSrc = inURL;
	}

	/**
	 * Set the position within the background image where this item's icon is found.
	 *
	 * Optional.
	 */
	public void setImageBackgroundPosition(String inPosition) {
		mImageBackgroundPosition = inPosition;
	}

	/**
	 * Specify the page with the icon to be displayed, relative to the
	 * web application rather than the JSP file.
	 *
	 * Either this or the imageSrc parameter must be set.
	 */
	public void setImagePage(String inPage) {
		mImagePage = inPage;
	}

	/**
	 * Set whether this button is on the left or right side of the toolbar.
	 *
	 * Optional, defaults to left.
	 */
	public void setLeft(boolean inLeft) {
		mLeft = inLeft;
	}

	/**
	 * Specify whether the button is selected.  If not
	 * specified, the button is not selected.
	 */
	public void setSelected(boolean inSelected) {
		mSelected = inSelected;
	}

	/**
	 * Specify whether the button is displayed as disabled. If not specified, the button is enabled.
	 */
	public void setDisabled(boolean inDisabled) {
		mDisabled = inDisabled;
	}

	/**
	 * Specify whether the button should be displayed with style "display:none" in HTML.
	 */
	public void setDisplayNone(boolean inValue) {
		mDisplayNone = inValue;
	}

	/**
	 * Specify the key to be used to get the text in the button label.
	 *
	 * Optional.
	 */
	public void setTextKey(String inTextKey) {
		mTextKey = inTextKey;
	}

	/**
	 * Specify a keyboard shortcut.  This will be added to the parent CodeMirrorTag using the addKeyboardShortcut() method,
	 * so this tag must be a direct child of a CodeMirrorTag.
	 */
	public void setKeyboardShortcut(String inKeyboardShortcut) {
		mKeyboardShortcut = inKeyboardShortcut;
	}

	/**
	 * A Button is a button that can be clicked.
	 */
	public static class Button extends CodeMirrorTag.ToolbarItemBase {
		/**
		 * Holds everything needed to render the button, so it can be written outside the tag, as
		 * the CodeMirror tags do with a variable name.
		 */
		private String mOnClick;
		private String mTitleKey;
		private String mHtmlID;
		private String mIconImageUrl;
		private boolean mSelected;
		private boolean mDisabled;
		private boolean mDisplayNone;
		private String mImageIconBackgroundPosition;
		private String mTextKey;

		public Button(String inOnClick,
		              String inIconImageUrl, String inImageIconBackgroundPosition,
		              String inTitleKey, String inTextKey, String inHtmlID,
		              boolean inLeft, boolean inSelected, boolean inDisabled, boolean inDisplayNone) {
			super(inLeft);
			mOnClick = inOnClick;
			mIconImageUrl = inIconImageUrl;
			mImageIconBackgroundPosition = inImageIconBackgroundPosition;
			mTitleKey = inTitleKey;
			mTextKey = inTextKey;
			mHtmlID = inHtmlID;
			mLeft = inLeft;
			mSelected = inSelected;
			mDisabled = inDisabled;
			mDisplayNone = inDisplayNone;
		}

		@Override
		public void writeToPage(String inCodeMirrorVariableName, PageContext inPageContext, ResourceBundle inBundle) throws IOException {
			JspWriter out = inPageContext.getOut();

			out.write("<a href='#'");

			if (mOnClick != null) {
				out.write(" onclick='");
				
				// Inside a named editor, every button calls buttonClicked(this), and mOnClick only
				// decides whether onclick is written. The handler itself appears in appendAsJSON.
				if (inCodeMirrorVariableName != null) {
					out.write(inCodeMirrorVariableName + ".buttonClicked(this);");
				} else {
					out.write(mOnClick);
				}
				
				out.write("'");
			}

			// The side is appended with no space, giving "cm-toolbarButtonLeft" or
			// "cm-toolbarButtonRight".
			out.write(" class='cm-toolbarButton");
			out.write(mLeft ? "Left" : "Right");

			if (mSelected) {
				out.write(" cm-selectedToolbarButton");
			}

			if (mDisabled) {
				out.write(" cm-disabledToolbarButton");
			}

			out.write("' title='");
         //Tell whether the person is using mac or is using ctrl instead of cmd
         String userAgent = ((HttpServletRequest) inPageContext.getRequest()).getHeader("user-agent");
         boolean isMac = userAgent != null && Util.indexIn(userAgent, "mac", 0, true) > -1;
			// The title text gets "Cmd" or "Ctrl" as its first format argument, so a title key can
			// show the right shortcut modifier.
			out.write(Util.format(inBundle, mTitleKey, new Object[] { isMac ? "Cmd" : "Ctrl" }));

			if (mHtmlID != null) {
				// With a variable name the id gets a suffix. For example, "save" in editor "cm1"
				// becomes "saveButton_cm1", so several editors on one page keep distinct ids.
				out.write("' id='" + mHtmlID);

				if (inCodeMirrorVariableName != null) {
					out.write("Button_" + inCodeMirrorVariableName);
				}
			}

			out.write("'");

			if (mDisplayNone) {
				out.write(" style='display:none;'");
			}

			out.write("><span class='cm-toolbarIcon");
			out.write(mLeft ? "Left" : "Right");
			out.write("' style='background-image: url(\"");

			// The resolved URL is stored back in the field, so later writes use the resolved form.
			if (!mIconImageUrl.startsWith("/lui")) {
				mIconImageUrl = RequestUtils.computeURL(inPageContext, null, null, mIconImageUrl, null, null, true);  //always compute URL relative to web application context and not relative to the JSP file
			}

			out.write(mIconImageUrl);
			out.write("\")");

			if (mImageIconBackgroundPosition != null) {
				out.write("; background-position: ");
				out.write(mImageIconBackgroundPosition);
			}

			out.write(";'></span>");

			// The label is written only when a text key is set. It repeats the disabled class so
			// the text is styled with the icon.
			if (mTextKey != null) {
				out.write("<span class='cm-toolbarText");
				out.write(mLeft ? "Left" : "Right");

				if (mDisabled) {
					out.write(" cm-disabledToolbarButton");
				}

				out.write("'>");
				// ResourceBundle.getString throws MissingResourceException for an unknown key,
				// which ends the page output.
				out.write(inBundle.getString(mTextKey));
				out.write("</span>");
			}

			out.write("</a>\r\n");
		}

		@Override
		public void appendAsJSON(StringBuilder ioData, boolean inIncludeComma) {
			if (inIncludeComma) {
				ioData.append(',');
			}

			// This builds a JavaScript object literal, not strict JSON: the key is the unquoted id
			// and onclick is a function. Example:
			// ",save:{selected:false,disabled:false,hidden:false,onclick:function(){doSave()}}".
			ioData.append(mHtmlID).append(":{");
			ioData.append("selected:").append(mSelected).append(',');
			ioData.append("disabled:").append(mDisabled).append(',');
			ioData.append("hidden:").append(mDisplayNone).append(',');
			ioData.append("onclick:");

			if (mOnClick == null) {
				ioData.append("null");
			} else {
				ioData.append("function(){").append(mOnClick).append('}');
			}

			ioData.append('}');
		}
	}
}
