package com.mitevik.lib.servlet;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Reads a form upload of a file part followed by a plain field part.
 */
class MultipartReaderTest {

	@Test
	void aPartWithoutContentTypeHasNone() throws Exception {
		String body = "--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
				+ "Content-Type: text/plain\r\n"
				+ "\r\n"
				+ "hello\r\n"
				+ "--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"comment\"\r\n"
				+ "\r\n"
				+ "hi\r\n"
				+ "--XyZ--\r\n";
		MultipartReader reader = new MultipartReader(stream(body));

		assertEquals("text/plain", reader.contentType());
		assertEquals("hello", reader.readPart("UTF-8"));
		assertEquals("comment", reader.name());
		assertNull(reader.contentType());
		assertEquals("hi", reader.readPart("UTF-8"));
	}

	private static ServletInputStream stream(String pBody) {
		ByteArrayInputStream in = new ByteArrayInputStream(pBody.getBytes(StandardCharsets.UTF_8));
		return new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener pListener) {
			}
		};
	}
}
