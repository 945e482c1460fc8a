/*
 * Adapts the generic merge-field calculation info to hosted recipients by forwarding both
 * HostedCalculationDataSupplier lookups to the recipient given at construction. Each method casts
 * the inherited mRecipient to HostedMergeDataSupplier, so both rely on it still holding the object
 * passed in. Secondary-value lookups go through the recipient's lookup-table cache, while
 * multi-value selections go straight to the recipient.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.it019.HostedMergeDataSupplier;

import java.sql.Connection;
import java.sql.SQLException;

public class HostedMergeFieldCalculationInfo
extends MergeFieldCalculationInfo
implements HostedCalculationDataSupplier
{

	/**
	 * Taking only a HostedMergeDataSupplier here is what the downcasts of mRecipient in both
	 * getters depend on.
	 */
	public HostedMergeFieldCalculationInfo(
		HostedMergeDataSupplier inRecipient
	)
	{
		super(inRecipient);
		
	}

	//***     GETTERS     ***//
	
	@Override
	@Nullable
	public String getSecondaryValueForSelectedEntry(
			String inSelectedValue
			, String inSecondaryColumnName
			, UserColumnDefinition inUserColumnDefinition
			, UserColumns inOnColumns
			, CacheScope inScope
			, Connection inConnection
			) throws SQLException, InternalServerException
	{
		// The cache takes its arguments in a different order from this method: definition, scope,
		// secondary column name, selected value, connection. Both swapped values are Strings, so
		// mixing them up would compile and silently look up the wrong entry.
		return ((HostedMergeDataSupplier)mRecipient).getLookupTableSecondaryValuesCache().getAndCacheLookupTableValue(
			inUserColumnDefinition
			, inScope
			, inSecondaryColumnName
			, inSelectedValue
			, inConnection
			)
			;
	}

	@Override
	@NotNull
	public MultiValueSelectionListSource.ZSelectedValuesInfo getSelectedMultiValues(
			UserColumns inColumns
			, UserColumnDefinition inUserColumnDefinition
			, CacheScope inScope
			, Connection inConnection
			) throws SQLException, InternalServerException, ZXObjectStoreException
	{
		return ((HostedMergeDataSupplier)mRecipient).getSelectedMultiValues(
			inColumns
			, inUserColumnDefinition
			, inScope
			, inConnection
			)
			;
	}
	
}
