package com.mitevik.trk;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.trk.servlet.ActionEventServlet;
import com.mitevik.trk.servlet.ClickThroughServlet;
import com.mitevik.trk.store.ActionEvent;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A click on a link with action-tracking cookie info sets the cookie; a later action image request
 * that names the cookie counts an action event for that job, variant and recipient.
 */
class ActionEventServletTest {

	@Test
	void actionIsCountedFromTheClickCookie() throws Exception {
		TRKTestStarter.start();
		TrackingRegistrar registrar = (TrackingRegistrar) NetUtil.lookupRMIObjectWithNamedSockets("localhost", TRKTestStarter.rmiPort(),
				TrackingRegistrar.EXPORT_NAME, null);
		registrar.registerJob(0x40, true);
		registrar.registerURL(5, "http://shop.example.org/");

		// cookie "promo" for 30 days, as MessageBase.initTrackingSettings puts it before the job ref
		ClickThroughServlet click = new ClickThroughServlet();
		click.init(TRKTestStarter.config());
		TRKTestStarter.Response clickResponse = new TRKTestStarter.Response();
		click.doGet(TRKTestStarter.request("ref=z" + registrar.getInstanceID() + "-promo-30-40_1x35x0buyer%409"), clickResponse.proxy());
		Cookie cookie = clickResponse.mCookies.get(0);
		assertEquals("ATC.promo", cookie.getName());
		assertEquals(30 * 24 * 3600, cookie.getMaxAge());

		ActionEventServlet action = new ActionEventServlet();
		action.init(TRKTestStarter.config());
		TRKTestStarter.Response actionResponse = new TRKTestStarter.Response();
		action.doGet(TRKTestStarter.request("name=promo&id=zz", cookie), actionResponse.proxy());
		assertEquals(200, actionResponse.mStatus);
		assertEquals('G', actionResponse.mBody.toByteArray()[0]);

		ActionEvent event = (ActionEvent) TRKTestStarter.event(1);
		assertEquals(0x40, event.getJobRef());
		assertEquals(1, event.getContentVariantRef());
		assertEquals("buyer@9", event.getUserID());
		assertEquals(35 * 36 + 35, event.mActionID);
		assertEquals("192.0.2.7", NetUtil.byteIPAddressToText(event.getClientIPAddress()));
	}
}
