/*
 * Serves as the AJAX action for the mail attachments panel in the content editor, built on the
 * generic AttachmentsAction. The constructor passes the section ID, content element ID and JSP
 * page to the base class. add and remove run the attachment change through refresh on the view
 * data. writeToResultPane then renders the panel's JSP and returns its HTML.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;

import javax.servlet.http.HttpSession;

public class MailAttachmentsAction extends AttachmentsAction<MailAttachmentsViewData> {

	public final static String SECTION_ID				= "mailAttachments";
	public final static String CONTENT_ID				= "mailAttachmentsPanelContent";
	public final static String CONTENT_PAGE				= "/JSP/content/contentEditorMailAttachmentsPanelContent.jsp";

	public MailAttachmentsAction() {
		super(SECTION_ID,
			  CONTENT_ID,
			  CONTENT_PAGE);
	}

	@Override
	protected String getModelSessionKey() {
		return MailAttachmentsViewData.SESSION_KEY;
	}

	@Override
	protected MailAttachmentsViewData createNewViewData() {
		return new MailAttachmentsViewData(mBundle);
	}

	@Override
	protected boolean isValidViewDataInstance(Object pViewData, HttpSession pSession) {
		// A session value of any other type under this key is treated as not valid for this
		// action.
		return (pViewData instanceof MailAttachmentsViewData);
	}

	public String add() {
		return refresh(viewData -> {
			((AttachmentsViewData)viewData).addAttachments();
		});
	}

	public String remove() {
		return refresh(viewData -> {
			((AttachmentsViewData)viewData).removeAttachment();
		});
	}

	@Override
	protected void writeToResultPane(DataAjaxResult pResult)
			throws InternalServerException {
		InternalJSPRequest.Parameters vParams = new InternalJSPRequest.Parameters();
		// The JSP receives "true" when the view data is not in mail-job content mode, which is the
		// negation of isEditMailJobContent.
		vParams.put("editHostedNotificationMail",
					String.valueOf(!mViewData.isEditMailJobContent()));

		String vContent = NetUtil.getResultFromJSP(CONTENT_PAGE,
												   vParams,
												   IconTag.SVGWriter.SPRITE,
												   LoginAction.getLocale(mSession),
												   mRequest,
												   LUIMain.getContext());
		// The rendered HTML is sent in the AJAX result as CDATA under "newContent".
		pResult.writeCData("newContent", vContent);
	}

}
