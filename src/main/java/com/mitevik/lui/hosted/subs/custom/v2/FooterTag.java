/*
 * Footer template part tag that writes a hidden full-page busy overlay div and a script when the
 * tag ends, then hands off to the superclass. The script sizes the overlay to the body and defines
 * MiteVikMaestroShowBusyGlasspane, which LinkPlaceholder calls on click. When the request carries
 * a customization status, the script also forwards mouse events to the top window and, if a list
 * container exists, retargets links.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ListContainer;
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
		super(
			TemplatePart.FOOTER,
			"footer"
		);
	}

	@Override
	public int doEndTag()
		throws JspException
	{

		JspWriter out =
			pageContext.getOut()
			;

		try {

			// The overlay starts with display none and z-index 64000, so it covers the page only
			// after the show function clears display.
			out.println("<div id='MiteVikMaestroBusyGlasspane' style='background-image: url(\"" + RequestUtils.computeURL(pageContext, null, null, "/V1/images/blank_large.gif", null, null, false) + "\"); left:0; top: 0; width:100%; height:100%; display:none; position:absolute; z-index:64000'>");

			out.println("<script>");
			out.println("<!--");
			out.println("glassp = document.getElementById('MiteVikMaestroBusyGlasspane');");
			// A clientWidth of 0 falls back to offsetWidth, and the next line does the same for
			// height.
			out.println("glassp.style.width = document.body.clientWidth == 0 ? document.body.offsetWidth : document.body.clientWidth;");
			out.println("glassp.style.height = document.body.clientHeight == 0 ? document.body.offsetHeight : document.body.clientHeight;");
			out.println("function MiteVikMaestroShowBusyGlasspane()");
			out.println("{");
			out.println("\tdocument.getElementById('MiteVikMaestroBusyGlasspane').style.display = '';");
			out.println("}");

			if (DisplayPageAction.getCustomizationStatus(pageContext.getRequest()) != null) {

				out.println("top.initForwardOfMouseEventsToTop(window);");

				ListContainer list = getListContainer();
				if (list != null) {
					// During customization, links that do not point to this server are opened in a new window.

					out.println("let allATags = document.getElementsByTagName(\"a\"); for (let i = 0; i < allATags.length; i++) { if (allATags[i].href.indexOf(\"{0}\") != 0) allATags[i].target = \"_blank\" }".replace("{0}", Util.encodeStringForJavaScript(LUIMain.getServerProtocolAndHost(list.getmOwner()))));
				}
			}
			
			out.println("//-->");
			out.println("</script>");
			out.println("</div>");

		} 
		catch (IOException | InternalServerException e) {
		
			// Write failures and server-host lookup failures are both wrapped, so doEndTag keeps
			// its JspException signature.
			throw new JspException(e);

		}

		return super.doEndTag();
	}		

}
