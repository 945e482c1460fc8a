package com.mitevik.lui.recipients.model;

import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;

/**
 * SendableRecipientsInfo objects are used to describe certain aspects of
 * Recipient source information.<br/>
 * <br/>
 *
 * The most important usage of SendableRecipientsInfo objects is to provide
 * the real SendableRecipients iteration with information about how the fields
 * are to be accessed.
 */
public interface SendableRecipientsInfo {
	
	/**
	 * deetermine, whether the recipients source will be a legacy one not
	 * containing header fields at all or one containing header fields.
	 * 
	 * @return the type of the header fields usage.
	 * @see HeaderUsageType
	 */
	public HeaderUsageType getHeaderUsageType();

	/**
	 * Returns true, if this row contains a recipient name (e.g. in separate
	 * RecipientName- or LastName/FirstName-header fields) from the lowest
	 * level scope of the recipient name.<br/>
	 * <br/>
	 *
	 * Attention: The recipient name will only be used, if the
	 * parsedRows HeaderUsageType.B_SERVER_EXTENDED_FIELD_NAMES_ONLY or 
	 * HeaderUsageType.C_SERVER_EXTENDED_WITH_FIELDS
	 * are used! If legacy configurations are used, a recipient name <b>cannot</b>
	 * be used as the column values <b>cannot</b> be separated without the
	 * Header fields.
	 * Thus, this method will <em>also</em> return false for legacy cases.

	 * @return true if all fields are present for constructing a RecipientName
	 */
	public boolean hasRecipientNames(CacheScope cacheScope);

	/**
	 * Returns the field name / header that contains the recipient name
	 * information.<br/>
	 * <br/>
	 *
	 * See hasRecipientNames(CacheScope)
	 * 
	 * @return the recipient name field
	 * specification. If no recipient names are avaialble, the source may
	 * return "", as the caller is not supposed to call this method if
	 * hasRecipientNames(CacheScope) returns false.
	 * 
	 * @see SendableRecipientsInfo#hasRecipientNames(CacheScope)
	 */
	public String getRecipientNameField();
	
	
	/**
	 * Returns the (optionally, <b>null</b> for non bulk-to use cases only!)
	 * field name that contains the bulk TO field name information part => 
	 * field name.
	 * 
	 * @return <strong>a set of headers separated by |||</strong> that constructs
	 * the data for a bulkTo field name or <b>null</b> if no respective field
	 * names exist.
	 */
	public String getBulkToFieldNamePart();

	/**
	 * Returns the (optionally, <b>null</b> for non bulk-to use cases only!)
	 * field name that contains the bulk TO field name information part => 
	 * email address.
	 * 
	 * @return <strong>a set of headers separated by |||</strong> that constructs
	 * the data for a bulkTo field name or <b>null</b> if no respective field
	 * names exist.
	 */
	public String getBulkToFieldAddressPart();

	/**
	 * Returns the collection of fields that remain active for the replacement
	 * of "non-special" fields. For a source without header fields, this will
	 * return an empty collection.
	 * 
	 * @return the fields that may be used during replacement operations.
	 * @see HeaderFieldsCollection
	 */
	public HeaderFieldsCollection getHeaderFields();

	/**
	 * This describes WHAT a SendableRecipientsInfo has as its source
	 * for producing RecipientsRows.
	 * <strong>DO NOT USE THIS METHOD UNLESS YOU KNOW WHAT YOU ARE DOING!</strong>
	 */
	public RecipientsSource getSource();
}
