/*
 * Adapts the generic subscriber-modify machinery to list container members by binding its row type
 * to ZRowToModify and supplying the two factory methods the superclass calls. Rows come either
 * from a recipient iterator or from a database connection, transaction id and stream name, and
 * both constructors pass their arguments through unchanged.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;

public class ListContainerMemberModifyDetails extends SubscriberModifyDetails<ListContainerMemberModifyDetails.ZRowToModify> {
	
	public ListContainerMemberModifyDetails (HostedRecipientsIterator newMemberAddresses, UserColumns columnsToSet, UserColumns columnsToSetIfNotSetYet) throws InternalServerException {
		super(newMemberAddresses,columnsToSet,columnsToSetIfNotSetYet);
	}
	
	public ListContainerMemberModifyDetails (Connection conDP, String transactionId, String streamName, UserColumns columnsToSet, UserColumns columnsToSetIfNotSetYet) throws InternalServerException {
		super(conDP,transactionId,streamName,columnsToSet,columnsToSetIfNotSetYet);
	}

	/**
	 * Builds a row from explicit values, in the same argument order the nested constructor
	 * expects.
	 */
	@Override
	ZRowToModify createFrom(long id, String deliveryAddress, long sourceGroupId, SubscriptionChangeSource sgcs) {
		return new ZRowToModify(id, deliveryAddress, sourceGroupId, sgcs);
	}

	/**
	 * Rebuilds a row from a binary stream; the read order is set by ZHostedObjectRowToModify.
	 */
	@Override
	ZRowToModify createFrom(DataInputStream inputStream) throws IOException {
		return new ZRowToModify(inputStream);
	}

	/**
	 * Adds no state of its own and only gives the superclass a concrete row type.
	 */
	public static class ZRowToModify extends SubscriberModifyDetails.ZHostedObjectRowToModify {
		
		public ZRowToModify(
			long userId,
			String deliveryAddress,
			long sourceGroupId,
			SubscriptionChangeSource sgcs
		) {
			super(userId,deliveryAddress,sourceGroupId,sgcs);
		}

		public ZRowToModify(DataInputStream inputStream) throws IOException {
			super(inputStream);
		}
	}
}
