package com.mitevik.lui.parser;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Supplies selection-list and lookup values needed while calculating hosted formulas. Both methods
 * read through the connection passed in and use the given scope for what they cache.
 */
public interface HostedCalculationDataSupplier
{

	/**
	 * Declared not null, so callers use the result without a null check. An empty selection must
	 * still come back as an info object.
	 */
	@NotNull
	MultiValueSelectionListSource.ZSelectedValuesInfo getSelectedMultiValues(
			UserColumns inColumns
			, UserColumnDefinition inUserColumnDefinition
			, CacheScope inScope
			, Connection inConnection
		) throws SQLException, InternalServerException, ZXObjectStoreException;

	/**
	 * 
	 * @param selectedValue - value from the primary column
	 * @param secondaryColumnName - designated name of secondary column
	 * @param inUserColumnDefinition - defn of lookup column on primary col
	 * @param inOnColumns - all columns
	 * @param inScope - scope in which we will place derived column's secondary value
	 * @param inConnection - connection to OSS
	 * @return selected value of secondary column or null
	 * @throws SQLException
	 * @throws InternalServerException
	 * @throws ZXObjectStoreException
	 */
	@Nullable
	String getSecondaryValueForSelectedEntry(
			String selectedValue
			, String secondaryColumnName
			, UserColumnDefinition inUserColumnDefinition
			, UserColumns inOnColumns
			, CacheScope inScope
			, Connection inConnection
		) throws SQLException, InternalServerException, ZXObjectStoreException;
	
}
