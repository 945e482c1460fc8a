/*
 * Writes a change log of administrator edits to list containers and hosted lists, consent
 * decisions, subscription and address changes and backup state, one LogRecord per entry at the
 * TimePeriodFileHandler.ALWAYS level. Object and subscription entries start with an action code,
 * then D for a container or L for a list, then the relevant sequence numbers. Logging starts off:
 * every logging method returns without building any text until setLevel receives a level below
 * OFF, which sets mIsActive. Field and consent lines escape CR and LF so that one entry stays on
 * one log line.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.TimePeriodFileHandler;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.IteratorChain;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.BackupState;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.function.IntSupplier;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class SubscriptionChangeLogger
	extends Logger
{
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Unlike java.util.function.Supplier, this lets a caller defer fetching member profile values
	 * while still throwing the checked SQL, object store and server exceptions.
	 */
	public static interface ProfileValuesSupplier{public Object[] get()
		throws SQLException, ZXObjectStoreException, InternalServerException;}
	
	/**
	 * True while the logger level is below OFF; nothing is logged otherwise.
	 */
	private boolean mIsActive;
	
	public SubscriptionChangeLogger()
	{
		// The logger has no name and no resource bundle.
		super(null, null);
		//start with logging OFF
		setLevel(Level.OFF);
		// Sets Logger's private anonymous flag through reflection. Any exception, such as the
		// field being absent or access being refused, is swallowed, so construction still
		// succeeds.
		try{//mark this logger as anonymous
			Field f = Logger.class.getDeclaredField("anonymous");
		    f.setAccessible(true);
		    f.setBoolean(this, true);
		} catch (Exception e) {/*ignored*/}
	}

	public void logCreateHostedObject(@NotNull HostedObjectBase hostedObject)
		{if (mIsActive)
			{logCreateOrSaveHostedObject(hostedObject, "ADM_CREATE", "ADM_FIELD_CREATE", true);}}
	
	/**
	 * With logAllFieldUpdates, the fields of every hosted list of the container are logged as well.
	 */
	public void logSaveContainer(@NotNull ListContainer container, boolean logAllFieldUpdates)
		throws InternalServerException
	{
		if (mIsActive)
		{
			// When the flag is set, each hosted list's object line and its field lines are written
			// before the container's.
			if (logAllFieldUpdates)
			{
				for (Iterator i = container.getHostedLists(); i.hasNext();)
					{logCreateOrSaveHostedObject((HostedObjectBase)i.next(), "ADM_SAVE", "ADM_FIELD_SAVE", true);}
			}
			// The container's own field lines are written only when logAllFieldUpdates is true,
			// but its object line is always written.
			logCreateOrSaveHostedObject(container, "ADM_SAVE", "ADM_FIELD_SAVE", logAllFieldUpdates);
		}
	}

	public void logSaveHostedObject(@NotNull HostedObjectBase hostedObject, boolean logAllFieldUpdates)
		{if (mIsActive)
			{logCreateOrSaveHostedObject(hostedObject, "ADM_SAVE", "ADM_FIELD_SAVE", logAllFieldUpdates);}}
	
	private void logCreateOrSaveHostedObject(@NotNull HostedObjectBase hostedObject,
		String objectActionIn, String fieldActionIn, boolean logFields)
	{
		// The object line has the form "ACTION D|L containerSeqNo [listSeqNo] - Name: name".
		StringBuilder l = getLogIntroForHostedObject(objectActionIn, hostedObject);
		l.append(" - Name: ").append(hostedObject.getmName());
		log(new LogRecord(TimePeriodFileHandler.ALWAYS, l.toString()));
		
		if (logFields)
		{
			String logIntroForHostedObject = getLogIntroForHostedObject(fieldActionIn, hostedObject).toString();
			//(sizeOfAll() and iteratorAll() cover all fields)
			Iterator<UserColumnDefinition> i;
			int fieldCount;
			// A container lists only its own fields, while a list lists its container's fields
			// first, so field numbers continue across both sets.
			if (hostedObject instanceof ListContainer)
			{
				i = hostedObject.getmUserColumns().iteratorAll();
				fieldCount = hostedObject.getmUserColumns().sizeOfAll();
			}
			else
			{
				//(a hosted list's fields follow the fields of its list container)
				i = new IteratorChain(
					hostedObject.getListContainer().getmUserColumns().iteratorAll(),
					hostedObject.getmUserColumns().iteratorAll());
				// Example: a container with 3 fields and a list with 2 gives the list's first own
				// field the label "Field: 4 of 5".
				fieldCount
					= hostedObject.getListContainer().getmUserColumns().sizeOfAll()
					+ hostedObject.getmUserColumns().sizeOfAll();
			}
			int fieldCounter = 1;
			while (i.hasNext())
			{
				UserColumnDefinition userColumnDefinition = i.next();
				StringBuilder b = new StringBuilder(logIntroForHostedObject);
				b.append(" - Field: ").append(fieldCounter++).append(" of ").append(fieldCount);
				b.append(", Name: ").append(userColumnDefinition.getmName());
				b.append(", Data Type: ").append(userColumnDefinition.getmType().toString().toUpperCase());
				b.append(", Input Type: ").append(userColumnDefinition.getmInputType());
				b.append(", Display Name: ").append(userColumnDefinition.getmDisplayName());
				b.append(", Description: ").append(userColumnDefinition.getmDescription());
				// The escaping covers the whole line, including the intro and every user-entered
				// text such as the description.
				Util.replaceStringBuilder(b, "\r", "\\r");
				Util.replaceStringBuilder(b, "\n", "\\n");
				log(new LogRecord(TimePeriodFileHandler.ALWAYS, b.toString()));
			}
		}
	}

	public void logDelete(@NotNull HostedObjectBase hostedObject)
		{if (mIsActive)
			{StringBuilder l = getLogIntroForHostedObject("ADM_DELETE", hostedObject);
	
			l.append(' ').append(hostedObject.getmName());

			log(new LogRecord(TimePeriodFileHandler.ALWAYS, l.toString()));}}
	
	/**
	 * Logs the tracking permission value of the container's first TRACKING_PERMISSION field, if any.
	 */
	public void logConsent(@NotNull ZProfileChangeSourceDetails sourceDetails,
		@NotNull ListContainer container, @NotNull String newStatus,
		@NotNull Object[] containerValues)
	{
		// Profile-neutral change sources write nothing.
		if (mIsActive && !sourceDetails.mChangeSource.isProfileNeutral())
		{
			UserColumns cols = container.getmUserColumns();
			// Only the first TRACKING_PERMISSION column is logged, because of the return below.
			// Its value is read at the same index i in containerValues.
			for (int i = 0; i < cols.sizeOfAll(); i++)
			{
				UserColumnDefinition col = cols.getFromAll(i);
				if (col.getmType() == UserColumnDataType.TRACKING_PERMISSION)
				{
					StringBuilder statusActionStringBuilder;
			    	if (sourceDetails.mChangeSource.isIssuedBySubscriber())
		    			{statusActionStringBuilder = new StringBuilder("SUB");}
				    else
		    			{statusActionStringBuilder = new StringBuilder("ADM");}
					statusActionStringBuilder.append("_CONSENT_TRACK_");
					// Only the exact string "T" counts as YES. Any other value, including null, is
					// logged as NO.
					statusActionStringBuilder.append("T".equals(containerValues[i]) ? "YES" : "NO");
					// A resulting action looks like "SUB_CONSENT_TRACK_YES" or
					// "ADM_CONSENT_TRACK_NO".
					logConsent(statusActionStringBuilder, container, newStatus,
						sourceDetails.mHttpRequestRemoteAddress, sourceDetails.mHttpRequestUserAgent, col);
					return;
				}
			}
		}
	}
	
	/**
	 * Logs the consent value of the hosted list's first CONSENT_TO_TERMS field, if any.
	 * The member values are only fetched when such a field exists.
	 */
	public void logConsent(@NotNull ZProfileChangeSourceDetails sourceDetails,
		@NotNull HostedListBase hostedList, @NotNull String newStatus,
		@NotNull ProfileValuesSupplier memberValues, IntSupplier memberOffset)
		throws ZXObjectStoreException, SQLException, InternalServerException
	{
		if (mIsActive && !sourceDetails.mChangeSource.isProfileNeutral())
		{
			UserColumns cols = hostedList.getmUserColumns();
			for (int i = 0; i < cols.sizeOfAll(); i++)
			{
				UserColumnDefinition col = cols.getFromAll(i);
				if (col.getmType() == UserColumnDataType.CONSENT_TO_TERMS)
				{
					StringBuilder statusActionStringBuilder;
			    	if (sourceDetails.mChangeSource.isIssuedBySubscriber())
		    			{statusActionStringBuilder = new StringBuilder("SUB");}
				    else
		    			{statusActionStringBuilder = new StringBuilder("ADM");}
					statusActionStringBuilder.append("_CONSENT_TERMS_");
					// The supplier is invoked only after a CONSENT_TO_TERMS column is found, and
					// at most once, so its exceptions can only surface in that case.
					Object[] memberValuesLocal = memberValues.get();
					// The column index is shifted by the caller's offset to find the value in the
					// member array. For example, i = 1 with an offset of 4 reads element 5.
					statusActionStringBuilder.append("T".equals(memberValuesLocal[i + memberOffset.getAsInt()]) ? "YES" : "NO");
					logConsent(statusActionStringBuilder, hostedList, newStatus,
						sourceDetails.mHttpRequestRemoteAddress, sourceDetails.mHttpRequestUserAgent, col);
					return;
				}
			}
		}
	}

	/**
	 * Builds "ACTION D|L seqNos STATUS [remoteAddress] - Field Name: ..., Field Display Name: ...,
	 * Field Description: ...", optionally followed by the User-Agent part.
	 */
	private void logConsent(@NotNull StringBuilder consentAction,
		@NotNull HostedObjectBase hostedObject, @NotNull String newStatus,
		@Nullable String httpRequestRemoteAddress, @Nullable String httpRequestUserAgent,
		@NotNull UserColumnDefinition col)
	{
		StringBuilder l = getLogIntroForHostedObject(consentAction, hostedObject);
		l.append(' ').append(newStatus.toUpperCase());
		if (httpRequestRemoteAddress != null)
			{l.append(' ').append(httpRequestRemoteAddress);}
		l.append(" - Field Name: ").append(col.getmName());
		l.append(", Field Display Name: ").append(col.getmDisplayName());
		l.append(", Field Description: ").append(col.getmDescription());
		// The escaping runs before the User-Agent part is appended, so it covers only the text
		// built up to this point.
		Util.replaceStringBuilder(l, "\r", "\\r");
		Util.replaceStringBuilder(l, "\n", "\\n");
		if (httpRequestUserAgent != null)
			{l.append(" - User-Agent: ").append(httpRequestUserAgent);}
		log(new LogRecord(TimePeriodFileHandler.ALWAYS, l.toString()));
	}

	private @NotNull StringBuilder getLogIntroForHostedObject(String actionName, @NotNull HostedObjectBase hostedObject)
		{return getLogIntroForHostedObject(new StringBuilder(actionName), hostedObject);}
	/**
	 * Appends to the caller's builder and returns that same builder. Example: "ADM_SAVE" for a
	 * list with seq no 3 in container 7 becomes "ADM_SAVE L 7 3", while a container gives
	 * "ADM_SAVE D 7".
	 */
	private @NotNull StringBuilder getLogIntroForHostedObject(StringBuilder actionName, @NotNull HostedObjectBase hostedObject)
	{
		actionName.append(hostedObject instanceof ListContainer ? " D " : " L ");
		actionName.append(hostedObject.getListContainerSeqNo());
		if (!(hostedObject instanceof ListContainer))
			{actionName.append(' ').append(hostedObject.getmSeqNo());}
		return actionName;
	}
	
	public void log(@NotNull ZSubscriptionChangeSourceDetails sourceDetails,
		@NotNull String subscribersOrMembersSeqNo, @NotNull String listContainerName)
	{
		if (mIsActive)
		{
			// Produces "CODE D subscriberSeqNo CONTAINERNAME [remoteAddress] [- User-Agent:
			// agent]". The name is upper-cased and the optional parts are skipped when null.
			StringBuilder l = new StringBuilder(sourceDetails.mChangeSource.mChangeLogEntryCode);
			l.append(" D");
			l.append(' ').append(subscribersOrMembersSeqNo);
			l.append(' ').append(listContainerName.toUpperCase());
			if (sourceDetails.mHttpRequestRemoteAddress != null)
				{l.append(' ').append(sourceDetails.mHttpRequestRemoteAddress);}
			if (sourceDetails.mUserAgent != null)
				{l.append(" - User-Agent: ").append(sourceDetails.mUserAgent);}
			log(new LogRecord(TimePeriodFileHandler.ALWAYS, l.toString()));
		}
	}

	public void log(@NotNull ZSubscriptionChangeSourceDetails sourceDetails,
		@NotNull String subscribersOrMembersSeqNo, @NotNull String listSeqNo, @NotNull String listName)
	{
		if (mIsActive)
		{
			// Same layout as the container entry, but with the list seq no inserted before the
			// upper-cased list name.
			StringBuilder l = new StringBuilder(sourceDetails.mChangeSource.mChangeLogEntryCode);
			l.append(" L");
			l.append(' ').append(subscribersOrMembersSeqNo);
			l.append(' ').append(listSeqNo);
			l.append(' ').append(listName.toUpperCase());
			if (sourceDetails.mHttpRequestRemoteAddress != null)
				{l.append(' ').append(sourceDetails.mHttpRequestRemoteAddress);}
			if (sourceDetails.mUserAgent != null)
				{l.append(" - User-Agent: ").append(sourceDetails.mUserAgent);}
			log(new LogRecord(TimePeriodFileHandler.ALWAYS, l.toString()));
		}
	}
	
	/**
	 * @param oldEmailAddress the old email address
	 * @param newEmailAddress the new email address
	 */
	public void logAddressChange(@NotNull ZSubscriptionChangeSourceDetails sourceDetails,
		@NotNull String http403RequestListContainerSeqNo, @NotNull String oldEmailAddress,
		@NotNull String newEmailAddress)
	{
		if (mIsActive)
		{
			// Both addresses are upper-cased, and the container seq no follows the D marker.
			StringBuilder l = new StringBuilder(sourceDetails.mChangeSource.mChangeLogEntryCode);
			l.append(" D");
			l.append(' ').append(http403RequestListContainerSeqNo);
			l.append(' ').append(oldEmailAddress.toUpperCase());
			l.append(' ').append(newEmailAddress.toUpperCase());
			if (sourceDetails.mHttpRequestRemoteAddress != null)
				{l.append(' ').append(sourceDetails.mHttpRequestRemoteAddress);}
			if (sourceDetails.mUserAgent != null)
				{l.append(" - User-Agent: ").append(sourceDetails.mUserAgent);}
			log(new LogRecord(TimePeriodFileHandler.ALWAYS, l.toString()));
		}
	}

	public void log(@NotNull BackupState backupState)
	{
		if (mIsActive)
		{
			// A restored backup is framed by two asterisk lines so it stands out, giving three
			// records. Every other state writes a single line.
			if (backupState == BackupState.BACKUP_RESTORED)
			{
				log(new LogRecord(TimePeriodFileHandler.ALWAYS, "***********************************************************"));
				log(new LogRecord(TimePeriodFileHandler.ALWAYS, "***** "+backupState.mLogEntry));
				log(new LogRecord(TimePeriodFileHandler.ALWAYS, "***********************************************************"));
			}
			else
			{
				log(new LogRecord(TimePeriodFileHandler.ALWAYS, "***** "+backupState.mLogEntry));
			}
		}
	}

	@Override
	public void setLevel(@NotNull Level newLevel)
		throws SecurityException
	{
		// Level.OFF has the highest int value, so any other level turns logging on. Example: INFO
		// (800) is below OFF, so mIsActive becomes true. The constructor's setLevel(OFF) goes
		// through this override and leaves logging inactive.
		mIsActive = newLevel.intValue() < Level.OFF.intValue();
		super.setLevel(newLevel);
	}
}
