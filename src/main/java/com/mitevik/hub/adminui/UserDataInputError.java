/*
 * Records one validation failure in user data as a Type plus up to four merge values for the
 * message text. Each Type carries a message key suffix and the form fields it marks. An error
 * writes itself either into an xwork ActionSupport or into Struts ActionErrors: the message key is
 * the caller's prefix plus ".err." plus the suffix, and each affected field gets one marker. The
 * ordering by type, then merge values, lets a sorted set keep one entry per distinct error.
 */
package com.mitevik.hub.adminui;

import com.mitevik.lib.util.NotNull;
import com.opensymphony.xwork2.ActionSupport;

import java.io.Serializable;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class UserDataInputError implements Comparable<UserDataInputError>, Serializable
{
	public enum Field
	{
		USERNAME,
		GROUP,
		ORGANIZATION_NAME,
		IDENTITY,
		OLD_PASSWORD,
		NEW_PASSWORD,
		LDAP_HOST_NAME,
		LDAP_BASE_DN,
		WINDOWS_DOMAIN,
		CONFIRM_PASSWORD,
		PRIMARY_NOTIFICATION_ADDRESS,
		ADDITIONAL_NOTIFICATION_ADDRESSES,
		ALTERNATIVE_JOB_OWNER;
		
		Field()
		{
		}
	}
	
	public enum Type
	{
		USER_MODIFIED_EXTERNALLY("userModifiedExternally"),
		USER_DELETED_EXTERNALLY("userDeletedExternally"),
		USERNAME_IS_EMPTY("usernameIsEmpty", Field.USERNAME),
		USER_ALREADY_EXISTS("userAlreadyExists", Field.USERNAME),
		USER_ALREADY_EXISTS_IN_GROUP("userAlreadyExistsInGroup", Field.USERNAME),
		NEW_GROUP_ALREADY_EXISTS("newGroupAlreadyExists", Field.GROUP),
		SELECTED_GROUP_HAS_BEEN_DELETED("selectedGroupHasBeenDeleted", Field.GROUP),
		SELECTED_GROUP_MIGRATION_IN_PROGRESS("selectedGroupMigrationInProgress", Field.GROUP),
		WRONG_OLD_PASSWORD("wrongOldPassword", Field.OLD_PASSWORD),
		NEW_PASSWORD_IS_EMPTY("newPasswordIsEmpty", Field.NEW_PASSWORD),
		NEW_PASSWORD_TOO_SHORT("newPasswordTooShort", Field.NEW_PASSWORD),
		NEW_PASSWORD_TOO_WEAK("newPasswordTooWeak", Field.NEW_PASSWORD),
		/**
		 * The only constant that marks two fields, so both inputs get a marker for one message.
		 */
		NEW_PASSWORD_NOT_CONFIRMED("newPasswordNotConfirmed", Field.NEW_PASSWORD, Field.CONFIRM_PASSWORD),
		PRIMARY_NOTIFICATION_ADDRESS_IS_EMPTY("primaryNotificationAddressIsEmpty", Field.PRIMARY_NOTIFICATION_ADDRESS),
		ILLEGAL_PRIMARY_NOTIFICATION_ADDRESS("illegalPrimaryNotificationAddress", Field.PRIMARY_NOTIFICATION_ADDRESS),
		ILLEGAL_ADDITIONAL_NOTIFICATION_ADDRESS("illegalAdditionalNotificationAddress", Field.ADDITIONAL_NOTIFICATION_ADDRESSES),
		NO_ALTERNATIVE_JOB_OWNER_SELECTED("noAlternativeJobOwnerSelected", Field.ALTERNATIVE_JOB_OWNER),
		ALTERNATIVE_JOB_OWNER_HAS_BEEN_DELETED("alternativeJobOwnerHasBeenDeleted", Field.ALTERNATIVE_JOB_OWNER),
		MISSING_DOMAIN_CONTROLLER("missingDomainController", Field.LDAP_HOST_NAME),
		MISSING_WINDOWS_DOMAIN("missingWindowsDomain", Field.WINDOWS_DOMAIN),
		MISSING_LDAP_ENTRY("missingLdapEntry", Field.LDAP_BASE_DN),
		MISSING_LDAP_HOST("missingLdapHost", Field.LDAP_HOST_NAME);
		
		public final String mErrorKeySuffix;
		private final Field[] mAffectedFields;
		
		/**
		 * A constant that lists no fields gets an empty array, so it adds only its message and no
		 * field markers.
		 */
		private Type(String errorKeySuffix, Field... affectedFields)
		{
			mErrorKeySuffix = errorKeySuffix;
			mAffectedFields = affectedFields;
		}
	}
	
	private static final long serialVersionUID = 6080886931945037627L;
	
	public final Type mType;
	
	/**
	 * Always four slots; unused ones stay null, and the Struts path passes all four as replacement
	 * arguments.
	 */
	private final String[] mMergeValues;
	
	
	public UserDataInputError(Type type, String... mergeValues)
	{
		assert type != null : "Type may not be null";
		mMergeValues = new String[4];
		assert mergeValues == null || mergeValues.length <= mMergeValues.length : "Too many merge values";
		
		mType = type;
		// Copying stops at the first null entry, so values after a null are not kept.
		if(mergeValues != null)
			for(int i = 0; i < mergeValues.length && mergeValues[i] != null; i++)
				mMergeValues[i] = mergeValues[i];
	}
	
	
	/**
	 * The message text comes from getText with the merge values as arguments. Markers use the
	 * app.err.fieldMarker text. The containsKey check keeps one marker per field when several
	 * errors hit it, e.g. NEW_PASSWORD_TOO_SHORT and NEW_PASSWORD_NOT_CONFIRMED both on
	 * NEW_PASSWORD.
	 */
	public void addActionError(ActionSupport actionSupport, String keyPrefix)
	{
		actionSupport.addActionError(actionSupport.getText(keyPrefix + ".err." + mType.mErrorKeySuffix, mMergeValues));
		if(mType.mAffectedFields != null)
			for(Field field: mType.mAffectedFields)
				if(!actionSupport.getFieldErrors().containsKey(field.toString()))
					actionSupport.addFieldError(field.toString(), actionSupport.getText("app.err.fieldMarker"));
	}
	
	/**
	 * Every message goes under the "errors" property, while markers go under the field's enum
	 * name. A marker is added only when that property holds nothing yet.
	 */
	public void addActionError(ActionErrors actionErrors, String keyPrefix)
	{
		actionErrors.add("errors", new ActionError(keyPrefix + ".err." + mType.mErrorKeySuffix, mMergeValues[0], mMergeValues[1], mMergeValues[2], mMergeValues[3]));
		if(mType.mAffectedFields != null)
			for(Field field: mType.mAffectedFields)
				if(!actionErrors.get(field.toString()).hasNext())
					actionErrors.add(field.toString(), new ActionError("app.err.fieldMarker"));
	}

	/**
	 * Type declaration order decides first, then each slot in turn, with null before any string.
	 * USER_ALREADY_EXISTS("alice") sorts before USER_ALREADY_EXISTS("bob"), and two errors with
	 * equal type and values give 0, so a TreeSet holds just one.
	 */
	@Override
	public int compareTo(@NotNull UserDataInputError that)
	{
		int result = mType.compareTo(that.mType);
		for(int i = 0; result == 0 && i < mMergeValues.length; i++)
			if(mMergeValues[i] == null)
				result = that.mMergeValues[i] == null ? 0 : -1;
			else if(that.mMergeValues[i] == null)
				result = 1;
			else
				result = mMergeValues[i].compareTo(that.mMergeValues[i]);
		return result;
	}
	
}
