/*
 * Renders the mail header style selector for the subscriber list values form. At tag end it reads
 * the list container and the form bean from the session, picks the v2 or v1 placeholder classes by
 * the container's default layout version, and parses the list's default style attributes for the
 * mail header layout option. It then writes the generated HTML, with the form's current value
 * preselected. Checked failures are logged and wrapped in a JspException.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.ListSubscriberForm;
import com.mitevik.lui.hosted.model.CustomizableObjectWithListOptions;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.custom.v2.ExposedListOption;
import com.mitevik.lui.hosted.subs.custom.v2.MailHeaderStyleControlPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v2.SelectionDescriptorBase;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.io.IOException;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

public class MailHeaderStyleControlTag extends ListservListOptionControlTagBase {

	@Override
	public int doEndTag() throws JspException {
		HttpSession session = pageContext.getSession();

		ListContainer container = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
		ExPropertyResourceBundle subscriberPageBundle = HostedUtil.getSubscriberPageBundle(container);
		try {
			HostedListBase hostedListBase = getList(container);
			DefaultLayoutVersion version = container.getDefaultLayoutVersion(false);

			// The session bean under getBeanSessionKey must be a ListSubscriberForm, otherwise the
			// cast throws ClassCastException.
			ListSubscriberForm form = (ListSubscriberForm) session.getAttribute(getBeanSessionKey());
			// This stored value becomes the preselected choice in the rendered control.
			String mailHeaderStyle = form.getmMailHeaderStyle_String();

			BlockContentBase blockContentBase;
			// Only V2 uses the v2 classes; every other version goes to the v1 branch below.
			if (version == DefaultLayoutVersion.V2) {
				// The list must implement CustomizableObjectWithListOptions, or the cast fails.
				final CustomizableObjectWithListOptions customizableObject = ((CustomizableObjectWithListOptions) hostedListBase);
				final ZCustomizableControlDisplayDetails displayDetails = customizableObject.getDisplayDetails(ExposedListOption.MAIL_HEADER_LAYOUT);
				// When the list has no display details for this option, null is passed to
				// parseAttributes.
				ParsedAttributesBase parsedAttributesBase = AttributeValidatorBase.parseAttributes(displayDetails == null ? null : displayDetails.mDefaultStyleAttributes, version);
				parsedAttributesBase.cleanupAttributesForDataAdminPage();

				blockContentBase = MailHeaderStyleControlPlaceholder.getContent(
						getBeanSessionKey(),
						mPropertyName, container,
						parsedAttributesBase,
						subscriberPageBundle, pageContext,
						new SelectionDescriptorBase.ZPreselectedValueWrapper(mailHeaderStyle)
						);
			} else {
				final CustomizableObjectWithListOptions customizableObject = ((CustomizableObjectWithListOptions) hostedListBase);
				// Mirrors the v2 branch with the v1 option and placeholder classes, so the two
				// branches must be changed together.
				final ZCustomizableControlDisplayDetails displayDetails = customizableObject.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.MAIL_HEADER_LAYOUT);
				ParsedAttributesBase parsedAttributesBase = AttributeValidatorBase.parseAttributes(displayDetails == null ? null : displayDetails.mDefaultStyleAttributes, version);
				parsedAttributesBase.cleanupAttributesForDataAdminPage();

				blockContentBase = com.mitevik.lui.hosted.subs.custom.v1.MailHeaderStyleControlPlaceholder.getContent(
						getBeanSessionKey(),
						mPropertyName, container,
						parsedAttributesBase,
						subscriberPageBundle, pageContext,
						new com.mitevik.lui.hosted.subs.custom.v1.SelectionDescriptorBase.ZPreselectedValueWrapper(mailHeaderStyle)
						);
			}

			pageContext.getOut().write(blockContentBase.getmContent());

		} catch (AttributeValidationException e) {
			// Treated as impossible and turned into an Error, bypassing the logging below.
			throw new Error("not supposed to happen");
		} catch (NumberFormatException | InternalServerException | IOException e) {
			// Logged with its stack trace, then rethrown as a JspException so the page fails
			// instead of rendering without the control.
			LUIMain.sLogger.logAndNotify(
					"Unable to write content for subscriber profile page: " + Util.getStackTrace(e)
					);
			throw new JspException(e);
		}

		// EVAL_PAGE lets the rest of the JSP continue after the control is written.
		return EVAL_PAGE;
	}
}
