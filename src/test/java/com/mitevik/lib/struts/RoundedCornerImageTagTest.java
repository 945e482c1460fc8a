package com.mitevik.lib.struts;

import java.lang.reflect.Proxy;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The corner image is moved sideways by xoffset and up or down by yoffset.
 */
class RoundedCornerImageTagTest {

	@Test
	void xOffsetMovesTheCornerSideways() throws Exception {
		// one stand-in serves as servlet, its config and context, the request and the response
		Object web = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { Servlet.class, ServletConfig.class, ServletContext.class, HttpServletRequest.class, ServletResponse.class },
			(p, m, a) -> m.getName().matches("getServlet(Config|Context)") ? p : m.getName().equals("getContextPath") ? "/lui" : null);
		PageContext pageContext = new JspFactoryImpl().getPageContext((Servlet) web, (HttpServletRequest) web, (ServletResponse) web, null, false, 8192, false);
		BodyContent out = pageContext.pushBody();
		RoundedCornerImageTag tag = new RoundedCornerImageTag();
		tag.setPageContext(pageContext);
		tag.setPosition("topLeft");
		tag.setXoffset("3px");
		tag.setYoffset("7px");

		tag.doEndTag();
		assertTrue(out.getString().contains(" top:7px; left:3px;"), out.getString());
	}
}
