/*
 * Renders the subscription-type control for one list on the subscriber page. doEndTag takes the
 * list container from the session, gets the list through the inherited getList, and reads the
 * current subscription type from the page's form as the preselected value. It parses the list's
 * display details for the SUBSCRIPTION_TYPE option and uses the v2 placeholder for layout V2 and
 * the v1 placeholder for every other version. The content is written to the page; failures are
 * logged and wrapped in a JspException.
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
import com.mitevik.lui.hosted.subs.custom.v2.SelectionDescriptorBase;
import com.mitevik.lui.hosted.subs.custom.v2.SubscriptionTypeControlPlaceholder;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.io.IOException;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

/**
 * A tag to output subscription type control.
 */
public class SubscriptionTypeControlTag
	extends ListservListOptionControlTagBase
{
	/**
	 * Forwarded to the placeholder as its index argument; it stays false unless the tag attribute
	 * sets it.
	 */
	private boolean mIndexAvailable;

	/**
	 * Generates and writes subscription-type control.
	 *
	 * @throws JspException if an error occurs during JSP operation.
	 */
	public int 
	doEndTag() 
		throws JspException
	{
		HttpSession session = pageContext.getSession();
		// The session's list container feeds the bundle, the list lookup, the layout version and
		// the placeholder itself.
		ListContainer listContainer = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);

		ExPropertyResourceBundle bundle = HostedUtil.getSubscriberPageBundle(listContainer);
		try
		{
			HostedListBase list = getList(listContainer);
			DefaultLayoutVersion version = listContainer.getDefaultLayoutVersion(false);

			BlockContentBase content = null;
			// The form under the bean session key is cast to ListSubscriberForm; its string
			// subscription type becomes the preselected value in either branch.
			String subscriptionType = ((ListSubscriberForm) session.getAttribute(getBeanSessionKey())).getmSubscriptionType_String();
			// Only V2 uses the v2 classes; V1 and any other version fall through to the v1 branch.
			if (version == DefaultLayoutVersion.V2)
			{
				// The list is cast to CustomizableObjectWithListOptions, and the option constant
				// comes from the same version package as the placeholder used below.
				ZCustomizableControlDisplayDetails cd = 
					((CustomizableObjectWithListOptions)list).getDisplayDetails(ExposedListOption.SUBSCRIPTION_TYPE);
				// When the list has no display details, null is parsed in place of default style
				// attributes.
				ParsedAttributesBase attributes =
					AttributeValidatorBase.parseAttributes((cd == null) ? null : cd.mDefaultStyleAttributes, version);

				attributes.cleanupAttributesForDataAdminPage();

				content = SubscriptionTypeControlPlaceholder.getContent(
						getBeanSessionKey(), 
						this.mPropertyName,
						listContainer,	// list container
						this.mIndexAvailable,	// index
						attributes, 
						bundle,
						this.pageContext,
						new SelectionDescriptorBase.ZPreselectedValueWrapper(subscriptionType)
						);
			}
			else
			{
				ZCustomizableControlDisplayDetails cd = 
					((CustomizableObjectWithListOptions)list).getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.SUBSCRIPTION_TYPE);
				ParsedAttributesBase attributes =
					AttributeValidatorBase.parseAttributes((cd == null) ? null : cd.mDefaultStyleAttributes, version);

				attributes.cleanupAttributesForDataAdminPage();

				content = com.mitevik.lui.hosted.subs.custom.v1.SubscriptionTypeControlPlaceholder.getContent(
						getBeanSessionKey(), 
						this.mPropertyName,
						listContainer,	// list container
						this.mIndexAvailable,	// index
						attributes, 
						bundle,
						this.pageContext,
						new com.mitevik.lui.hosted.subs.custom.v1.SelectionDescriptorBase.ZPreselectedValueWrapper(subscriptionType)
						);
			}
			
			// Both branches assign content, so the write always outputs the generated markup.
			this.pageContext.getOut().write(content.getmContent());
			return EVAL_PAGE;
		}
		catch (AttributeValidationException e)
		{
			// An attribute parse failure surfaces as an Error rather than a JspException.
			throw new Error("not supposed to happen");
		}
		catch (NumberFormatException|InternalServerException|IOException e)
		{
			// Number, server and I/O failures are logged with their stack trace before being
			// rethrown wrapped in a JspException.
			LUIMain.sLogger.logAndNotify("Unable to write content for subscriber profile page: " + Util.getStackTrace(e));
			throw new JspException(e);
		}
	}
	
	/**
	 * 
	 * @param indexAvailable If index is available in JSP element, enclosing this tag; otherwise, false.
	 */
	public void 
	setIndexAvailable(
		boolean indexAvailable
		)
	{
		this.mIndexAvailable = indexAvailable;
	}
}
