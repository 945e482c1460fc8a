/*
 * Writes a message's title into a JSP page. defineReplacement always swaps the placeholder for a
 * block tag built from "#message:" and this placeholder's name, whatever its arguments.
 * writeContent picks the message details and, when an edit preview is requested, an edit buffer.
 * It then takes the title from the buffer or resolves it from the message under a customization
 * version. It expands "{{…}}" system drop-ins in the title before writing it, and turns resolver
 * and drop-in failures into JSP-level exceptions.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferBase;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferMessagePage;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.action.MessageDetails;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.sysdropin.SysDropInBaseSimple;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class MessageTitlePlaceholder extends MessagePlaceholder {
	/**
	 * Passed to the superclass and reused as the block tag parameter in defineReplacement, so both
	 * refer to the same placeholder name.
	 */
	private static final String NAME = "messageTitle";

	public MessageTitlePlaceholder(String reference, boolean doEvaluateBlockTagAttributesForPreview,
			BlockTagBase content) {
		super(NAME, reference, doEvaluateBlockTagAttributesForPreview, content);
	}

	@Override
	protected BlockContent defineReplacement(ParsedAttributesBase parsedAttributes,
			PageBlockContentResolverBase blockContentResolver, PlaceholderBase placeholder, String siteName,
			boolean isDefaultSite, PlaceholderContainerTag pageTag, ListContainer listContainer,
			CustomizationInfoProvider customizationInfoProvider, HttpServletRequest request, boolean preview,
			CustomizationId listCustomizationId)
			throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException,
			PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
		return new BlockContent(BlockTagBase.create("#message:", NAME));
	}

	@Override
	public void writeContent(JspWriter jspWriter, ListContainer listContainer, PageContext pageContext)
			throws IOException, JspException, PageBlockContentResolverBase.ResetCustomizedMessageException {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		HttpSession session = request.getSession();
		MemberAreaCustomizationStatus status = (MemberAreaCustomizationStatus) DisplayPageAction
				.getCustomizationStatus(request);
		MessageDetails message;
		// Without a customization status the message details come from the session under
		// MessageDetails.SESSION_KEY; with one they come from CustomizationActionBase instead.
		if (status == null) {
			message = (MessageDetails) session.getAttribute(MessageDetails.SESSION_KEY);
		} else {
			message = CustomizationActionBase.getMessageDetails(request);
		}

		// parseBoolean yields false when the parameter is absent, so the edit buffer is only
		// considered when the request carries showEditPreview=true (any letter case).
		boolean showEdit = Boolean.parseBoolean(request.getParameter("showEditPreview"));
		CustomizationEditBufferMessagePage editBuffer = null;
		if (showEdit) {
			if (status != null) {
				CustomizationEditBufferBase eb = status.getEditBuffer();
				// A status whose buffer is of another type leaves editBuffer null, so the stored
				// message title is used even in edit preview.
				if (eb instanceof CustomizationEditBufferMessagePage) {
					editBuffer = (CustomizationEditBufferMessagePage) eb;
				}
			}
		}

		try {
			// Fallback chain: message page content version, then page body version, then
			// PRODUCTION, so getTitleText is never handed a null version.
			CustomizationVersion customizationVersion = LayoutCustomization.getMessagePageContentCustomizationVersion(request);
			if (customizationVersion == null) {
				customizationVersion = LayoutCustomization.getPageBodyCustomizationVersion(request);
			}
			if(customizationVersion == null) {
				customizationVersion = CustomizationVersion.PRODUCTION;
			}

			String title;
			if (editBuffer != null) {
				title = editBuffer.getMessageTitle();
			} else {
				title = message.getTitleText(listContainer, HostedUtil.getSubscriberPageBundle(listContainer),
						DisplayPageAction.getCustomizationStatus(request), customizationVersion,
						DisplayPageAction.getListCustomizationId(request));
			}

			StringBuilder content = new StringBuilder(title);
			// Drop-in expansion edits the builder in place and also runs on titles taken from the
			// edit buffer, so previewed edits render like stored ones.
			SysDropInBaseSimple.replaceSimpleSystemDropIns(content, "{{",
					"}}", null, listContainer.getmOwner(), null,
					SysDropInBaseSimple.LAYOUT_CUSTOMIZATION,
					"dropIns/dropInReplacement.err.replacement.edit",
					SysDropInReplacer.ContentPart.MAIN_BODY, true);

			jspWriter.write(content.toString());
		} catch (PageBlockContentResolverBase.PlaceholderReplacementException
				| PageBlockContentResolverBase.InvalidPlaceholderException
				| DropInElementCache.DropInReplacementException | InternalServerException
				| InvalidRecursiveReplacementException | CustomizationId.InvalidFullListIdException e) {
			// Each of these checked failures is rethrown as a JspException that keeps the original
			// as its cause.
			throw new JspException("Unable to get message title", e);
		} catch (PageBlockContentResolverBase.UnknownPlaceholderException e) {
			// An unknown placeholder is reported as ResetCustomizedMessageException carrying
			// message.getmMessage() rather than as a JspException.
			throw new PageBlockContentResolverBase.ResetCustomizedMessageException(message.getmMessage(), e);
		}
	}

}
