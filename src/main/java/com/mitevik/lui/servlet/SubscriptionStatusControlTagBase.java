package com.mitevik.lui.servlet;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.custom.v2.SubscriptionStatusControlPlaceholder;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * A superclass for tags containing subscription status control.
 */
public abstract class SubscriptionStatusControlTagBase
	extends LUITagBase
{
	private String mPropertyName;

	/**
	 * Returns a list for which this instance of tag works.
	 *
	 * @param listContainer A list container
	 * @return A list for which this instance of tag works.
	 */
	protected abstract HostedListBase
	getList(
		ListContainer listContainer
		) throws InternalServerException;

	/**
	 * If mail receipt is disabled or not...
	 *
	 * @return If mail receipt is disabled or not...
	 */
	protected abstract boolean
	isMailReceiptDisabled();
	
	/**
	 * Returns a bean session key for page's form
	 * 
	 * @return A bean session key for page's form
	 */
	protected abstract String
	getBeanSessionKey();

	/**
	 * Generates and writes subscription-status control.
	 *
	 * @throws JspException if an error occurs during JSP operation.
	 */
	public int 
	doEndTag()
		throws JspException
	{
		// Read before the try block. A missing container or bundle failure here is not logged by
		// the catch clauses below.
		ListContainer listContainer = (ListContainer) this.pageContext.getSession().getAttribute(ListContainer.SESSION_KEY);
		ExPropertyResourceBundle bundle = HostedUtil.getSubscriberPageBundle(listContainer);
		try
		{
			HostedListBase list = getList(listContainer);
			
			ZCustomizableControlDisplayDetails cd = list.getSubscriptionStatusControlDisplayDetails();
			// A list without display details passes null attributes. The result is still used as a
			// non-null value below.
			ParsedAttributesBase attributes =
				AttributeValidatorBase.parseAttributes(
					(cd == null) ? null : cd.mDefaultStyleAttributes, 
					listContainer.getDefaultLayoutVersion(false)
					);

			// Attributes are adjusted for the data admin page before the placeholder reads them.
			attributes.cleanupAttributesForDataAdminPage();

			// The v2 placeholder is used whatever the list's default layout version is.
			BlockContentBase content =
				SubscriptionStatusControlPlaceholder.getContent(
					this.getBeanSessionKey(),
					this.mPropertyName,
					attributes,
					bundle,
					listContainer,
					this.pageContext
					);

			pageContext.getOut().write(content.getmContent());
			return EVAL_PAGE;
		}
		catch (AttributeValidationException e)
		{
			// Stored style attributes are expected to parse, so a failure is treated as a
			// programming error.
			throw new Error("not supposed to happen");
		}
		catch (NumberFormatException|InternalServerException|IOException e)
		{
			LUIMain.sLogger.logAndNotify("Unable to write content for subscriber profile page: " + Util.getStackTrace(e));
			throw new JspException(e);
		}
	}

	/**
	 * Sets a property name
	 * 
	 * @param propertyName property name
	 */
	public void
	setPropertyName(
		String propertyName
		)
	{
		this.mPropertyName = propertyName;
	}
}
