package com.mitevik.lib.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Text written to the response's writer reaches an XML reader unchanged in the result CDATA.
 */
class AjaxXMLServletResponseTest {

	@Test
	void anEmojiReachesTheReaderAsWritten() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ServletOutputStream stream = new ServletOutputStream() {
			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}

			@Override
			public void write(int b) {
				bytes.write(b);
			}
		};
		HttpServletResponse original = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getOutputStream") ? stream : null);
		PrintWriter writer = new AjaxXMLServletResponse(false, original, 0).getWriter();
		writer.print("smile \uD83D\uDE00");
		writer.close();

		String text = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(bytes.toByteArray())).getDocumentElement().getTextContent();
		assertEquals("smile \uD83D\uDE00", text);
	}
}
