/*
 * Brings stored data up to layout version 36 in two passes. First it adds a column to the events
 * table and copies each row's recipient ID into the new PROFILE_ID column. Then it walks every
 * cached list container and removes customized password-length error texts. For containers whose
 * password is system-defined, it also removes customized confirmation mails. A container is
 * written back only when one of these removals reports a change.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CommandMonitor;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.model.CacheBase;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ToV36Converter extends ConverterBase {

	//**************************************************************************************
	//* Instance methods
	//**************************************************************************************
	
	@Override
	protected void performConversion() throws InternalServerException, SQLException {
		// The column must exist before the seeding update below, which writes into PROFILE_ID.
		addColumnToEndOfTable(36, TableID.EVENTS_TABLE, "TODO:PROFILE_ID");

		// Runs the seeding as a labelled command that logs to the main logger; SQLException is the
		// checked exception the lambda is allowed to throw.
		CommandMonitor.execute("Seed new PROFILE_ID column in events table with the values from the RECIPIENT_ID column",LUIMain.sLogger,SQLException.class, monitor -> {
				try(Connection conn = LUIMain.getMainDBConnection();){
					DatabaseTable et = TableList.getTable(TableID.EVENTS_TABLE, 36);
					// If the events table is absent there is nothing to seed, so the step returns
					// quietly instead of failing on the update.
					if (!DBUtil.checkTableExists(et.getName(), conn)) {
						return;
					}
					try(Statement stmt = conn.createStatement();){
						// The update has no WHERE clause, so every existing row gets PROFILE_ID
						// set to its RECIPIENT_ID.
						stmt.executeUpdate("update "+et.getName()+" set "+EventsTable.Col.PROFILE_ID+"="+EventsTable.Col.RECIPIENT_ID);
					}
					// The explicit commit makes the update permanent when the connection is not in
					// auto-commit mode.
					conn.commit();
				}
		});
		
		ExceptionAwareIterator it = LUIMain.getListContainerCache().getEntryList();
		try {
			while(it.hasNext()) {
				// Cache entries come wrapped in CacheBase.EntryInfo; the container itself is its
				// mEntry field.
				ListContainer listContainer = (ListContainer)(((CacheBase.EntryInfo)it.next()).mEntry);
				
				MemberAreaLayoutCustomization mMemberAreaLayoutCustomization = listContainer.getmMemberAreaCustomization();
				if(mMemberAreaLayoutCustomization != null){
					boolean needsToBeStored = mMemberAreaLayoutCustomization.removeCustomizedErrorTexts(
							SubscriberInputErrorType.CHANGE_PASSWORD_NEW_PASSWORD_TOO_SHORT, 
							SubscriberInputErrorType.CHANGE_PASSWORD_NEW_PASSWORD_TOO_LONG, 
							SubscriberInputErrorType.REQUEST_PASSWORD_NEW_PASSWORD_TOO_SHORT, 
							SubscriberInputErrorType.REQUEST_PASSWORD_NEW_PASSWORD_TOO_LONG, 
							SubscriberInputErrorType.SUBSCRIBER_PASSWORD_TOO_SHORT, 
							SubscriberInputErrorType.SUBSCRIBER_PASSWORD_TOO_LONG);
					if(listContainer.ismPasswordDefinedBySystem()){
						// The |= keeps a true result from the error-text removal, so the container
						// is stored if either removal changed it.
						needsToBeStored |= mMemberAreaLayoutCustomization.removeCustomizationsOfMails(
								ListContainerNotificationMailType.CONFIRM_MEMBER_AREA_JOIN, 
								ListContainerNotificationMailType.CONFIRM_LIST_SUBSCRIPTION, 
								ListContainerNotificationMailType.CONFIRM_SUBSCRIPTION_SINGLE_LIST);
					}
					if(needsToBeStored){
						listContainer.store(listContainer.getmOwner());
					}
				}
			}
		} catch (ExceptionAwareIterator.IteratorException iE) {
			// Iterator failures while walking the cache are wrapped so the conversion fails with a
			// server exception.
			throw new InternalServerException("Unable to reset password related messages", iE);
		}
	}
}
