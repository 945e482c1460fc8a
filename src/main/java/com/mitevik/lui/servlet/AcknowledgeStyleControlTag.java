/*
 * Renders the acknowledge style control at the end of a JSP tag. It reads the list container and
 * the subscriber form from the session and picks the v2 or v1 placeholder classes by the
 * container's default layout version. It then builds the control from the list's default style
 * attributes, with the form's value preselected, and writes the markup to the page.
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
import com.mitevik.lui.hosted.subs.custom.v2.AcknowledgeStyleControlPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v2.ExposedListOption;
import com.mitevik.lui.hosted.subs.custom.v2.SelectionDescriptorBase;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.io.IOException;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

public class AcknowledgeStyleControlTag extends ListservListOptionControlTagBase
{

	@Override
	public int doEndTag() throws JspException
	{
		HttpSession session = pageContext.getSession();
		ListContainer container = (ListContainer)session.getAttribute(ListContainer.SESSION_KEY);
		ExPropertyResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
		try
		{
			// The list must implement CustomizableObjectWithListOptions or the casts below throw
			// ClassCastException. A list with no display details for the option has null
			// attributes parsed.
			HostedListBase list = getList(container);
			DefaultLayoutVersion lv = container.getDefaultLayoutVersion(false);
			ListSubscriberForm form = (ListSubscriberForm)session.getAttribute(getBeanSessionKey());

			BlockContentBase content;
			// The form's current acknowledge style is wrapped as the preselected value, so the
			// rendered control starts on it.
			String eas = form.getmAcknowledgeStyle_String();
			if (lv == DefaultLayoutVersion.V2)
			{
				ZCustomizableControlDisplayDetails defaultDetails = ((CustomizableObjectWithListOptions)list).getDisplayDetails(ExposedListOption.ACKNOWLEDGE_STYLE);
				ParsedAttributesBase ea = AttributeValidatorBase.parseAttributes(defaultDetails == null ? null : defaultDetails.mDefaultStyleAttributes, lv);
				ea.cleanupAttributesForDataAdminPage();
				content = AcknowledgeStyleControlPlaceholder.getContent(getBeanSessionKey(), mPropertyName, container, ea, bundle, pageContext,
						new SelectionDescriptorBase.ZPreselectedValueWrapper(eas));
			}
			else
			{
				// This branch repeats the V2 steps with the v1 option key, placeholder and value
				// wrapper, and is used for every layout version other than V2.
				ZCustomizableControlDisplayDetails defaultDetails = ((CustomizableObjectWithListOptions)list).getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.ACKNOWLEDGE_STYLE);
				ParsedAttributesBase ea = AttributeValidatorBase.parseAttributes(defaultDetails == null ? null : defaultDetails.mDefaultStyleAttributes, lv);
				ea.cleanupAttributesForDataAdminPage();
				content = com.mitevik.lui.hosted.subs.custom.v1.AcknowledgeStyleControlPlaceholder.getContent(getBeanSessionKey(), mPropertyName,
						container, ea, bundle, pageContext,
						new com.mitevik.lui.hosted.subs.custom.v1.SelectionDescriptorBase.ZPreselectedValueWrapper(eas));
			}
			pageContext.getOut().write(content.getmContent());
		}
		catch (AttributeValidationException avex)
		{
			// A validation error is treated as impossible here and surfaces as an Error, not a
			// JspException.
			throw new Error("not supposed to happen");
		}
		catch (NumberFormatException | InternalServerException | IOException e)
		{
			// Other failures are logged with their stack trace and rethrown as JspException.
			LUIMain.sLogger.logAndNotify("Unable to write content for subscriber profile page: " +  Util.getStackTrace(e));
			throw new JspException(e);
		}
		// EVAL_PAGE lets the rest of the JSP page continue after the control is written.
		return EVAL_PAGE;
	}

}
