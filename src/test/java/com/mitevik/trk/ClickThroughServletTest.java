package com.mitevik.trk;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.trk.servlet.ClickThroughServlet;
import com.mitevik.trk.store.ClickEvent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A click on a tracked link (/click, /clickp) of a job and URL that LUI registered: the tracker
 * queues a click event and redirects to the URL, with the passed parameters.
 */
class ClickThroughServletTest {

	@Test
	void clickIsCountedAndRedirected() throws Exception {
		TRKTestStarter.start();
		TrackingRegistrar registrar = (TrackingRegistrar) NetUtil.lookupRMIObjectWithNamedSockets("localhost", TRKTestStarter.rmiPort(),
				TrackingRegistrar.EXPORT_NAME, null);
		registrar.registerJob(0x1f, false);
		registrar.registerURL(0x2a, "http://www.example.org/page?a=1");
		// as MessageBase.createTrackingURL writes it for HTML body type 3, with the recipient ID after "x0"
		String ref = "ref=z" + registrar.getInstanceID() + "-1f_2x32ax0rcpt7";

		ClickThroughServlet click = new ClickThroughServlet();
		click.init(TRKTestStarter.config());
		TRKTestStarter.Response response = new TRKTestStarter.Response();
		click.doGet(TRKTestStarter.request(ref + "&passMap=%7B%22k%22%3A%22v+w%22%7D"), response.proxy());
		assertEquals("http://www.example.org/page?a=1&k=v+w", response.mLocation);

		ClickEvent event = (ClickEvent) TRKTestStarter.event(0);
		assertEquals(0x1f, event.getJobRef());
		assertEquals(2, event.getContentVariantRef());
		assertEquals("rcpt7", event.getUserID());
		assertEquals(0x2a, event.mURLRef);
		assertEquals(3, event.mBodyType);
		assertArrayEquals(new byte[4], event.getClientIPAddress());

		// /clickp hands the query string after the ref on to the bare URL
		ClickThroughServlet passing = new ClickThroughServlet();
		passing.init(TRKTestStarter.config("enhancedParameterPassing", "true"));
		response = new TRKTestStarter.Response();
		passing.doGet(TRKTestStarter.request(ref + "&x=1&y=2"), response.proxy());
		assertEquals("http://www.example.org/page?x=1&y=2", response.mLocation);
	}

	@Test
	void secureTrackingCookieKeepsOtherCookies() throws Exception {
		TRKTestStarter.start();
		TrackingRegistrar registrar = (TrackingRegistrar) NetUtil.lookupRMIObjectWithNamedSockets("localhost", TRKTestStarter.rmiPort(),
				TrackingRegistrar.EXPORT_NAME, null);
		registrar.registerJob(0x1f, false);
		registrar.registerURL(0x2a, "http://www.example.org/page?a=1");
		// a job with action tracking: cookie name "shop", lifetime 30 days; clicked over https
		HttpServletRequest plain = TRKTestStarter.request("ref=z" + registrar.getInstanceID() + "-shop-30-1f_2x32ax0rcpt7");
		HttpServletRequest secure = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "isSecure".equals(method.getName()) ? Boolean.TRUE : method.invoke(plain, args));
		// a response that carries a cookie already, with the Set-Cookie headers as a servlet container keeps them
		List<String> setCookies = new ArrayList<>(List.of("JSESSIONID=abc"));
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "addCookie" -> setCookies.add(((Cookie) args[0]).getName() + "=" + ((Cookie) args[0]).getValue() + "; Secure");
						case "getHeader" -> { return setCookies.get(0); }
						case "getHeaders" -> { return new ArrayList<>(setCookies); }
						case "setHeader" -> { setCookies.clear(); setCookies.add((String) args[1]); }
						case "addHeader" -> setCookies.add((String) args[1]);
						default -> {}
					}
					return null;
				});

		ClickThroughServlet click = new ClickThroughServlet();
		click.init(TRKTestStarter.config());
		click.doGet(secure, response);
		assertEquals(2, setCookies.size());
		assertEquals("JSESSIONID=abc", setCookies.get(0));
		assertEquals("ATC.shop=" + registrar.getInstanceID() + "-1f_2-rcpt7; Secure; SameSite=None", setCookies.get(1));
	}
}
