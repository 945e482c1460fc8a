package com.mitevik.lui.db.tables;

import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The guard of a list's subscribers: an address that bounced in the list owner's scope, and an address that left
 * the list, as the bounce processing and the unsubscribe pages register them.
 */
class ListGuardTableTest {

	@Test
	void bounceInTheOwnersScopeIsToldFromAnUnsubscribeAlsoOnTheFirstList() throws Exception {
		LUITestSession.addUser("Rita");
		LUITestSession owner = new LUITestSession();
		owner.logIn("Rita");
		// the installation's first list, numbered 0
		HostedListBase list = HostedTestLists.newList(owner);
		ListContainer container = list.getListContainer();
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter(); Connection connection = LUIMain.getMainDBConnection();
				Sync.Lock lock = Sync.getWriteLock(container)) {
			ListGuardTable.addBouncedEmailAddress(container.getmOwner(), "ROBIN@EXAMPLE.ORG", connection);
			assertEquals(ListGuardTable.Reason.BOUNCE, ListGuardTable.getReasonForAddress(container.getmOwner(), list, "ROBIN@EXAMPLE.ORG", connection));
			// the address leaves the list: it is kept as unsubscribed beside its bounce
			ListGuardTable.addUnsubscribedEmailAddress(list, "ROBIN@EXAMPLE.ORG", connection);
			connection.commit();
		}
		assertEquals(1, ListGuardTable.getCountOfUnsubscribedAddresses(list));
	}
}
