/*
 * Closes a footer template part by writing a hidden full-window overlay div and its script before
 * the inherited end-tag handling. The script sizes the overlay to the document body and defines a
 * function that makes the overlay visible; the links that LinkPlaceholder produces call that
 * function on click.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it030.TemplatePart;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.struts.util.RequestUtils;

public class FooterTag
		extends TemplatePartTag
{
	public FooterTag()
	{
		super(TemplatePart.FOOTER, "footer");
	}

	@Override
	public int doEndTag()
			throws JspException
	{
		JspWriter out = this.pageContext.getOut();
		try
		{
			// The background image URL is computed by Struts relative to the current context. The
			// overlay starts hidden (display:none), is absolutely positioned at the top left, and
			// stacks at z-index 64000.
			out.println("<div id='MiteVikMaestroBusyGlasspane' style='background-image: url(\""
					+ RequestUtils.computeURL(
							this.pageContext,
							null,
							null,
							"/V1/images/blank_large.gif",
							null,
							null,
							false) + "\"); left:0; top: 0; width:100%; height:100%; display:none; position:absolute; z-index:64000'>");

			out.println("<script>");
			out.println("<!--");
			out.println("glassp = document.getElementById('MiteVikMaestroBusyGlasspane');");
			// When clientWidth or clientHeight reports 0, offsetWidth or offsetHeight is used
			// instead.
			out.println("glassp.style.width = document.body.clientWidth == 0 ? document.body.offsetWidth : document.body.clientWidth;");
			out.println("glassp.style.height = document.body.clientHeight == 0 ? document.body.offsetHeight : document.body.clientHeight;");

			out.println("function MiteVikMaestroShowBusyGlasspane()");
			out.println("{");
			out.println("\tdocument.getElementById('MiteVikMaestroBusyGlasspane').style.display = '';");
			out.println("}");

			// Mouse-event forwarding to the top window is set up only while a customization status
			// is present on the request.
			if (DisplayPageAction.getCustomizationStatus(pageContext.getRequest()) != null)
			{
				out.println("top.initForwardOfMouseEventsToTop(window);");
			}

			out.println("//-->");
			out.println("</script>");
			out.println("</div>");
		}
		catch (IOException e)
		{
			// The writer's IOException is wrapped as a JspException, which is what doEndTag may
			// throw.
			throw new JspException(e);
		}

		return super.doEndTag();
	}
}
