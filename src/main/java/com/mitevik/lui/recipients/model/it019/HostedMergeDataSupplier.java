package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Adds hosted-usage lookups to MergeDataSupplier. getSelectedMultiValues must never return null,
 * and it reads through the open connection the caller supplies. A non-null cacheScope limits
 * caching to the user and delivery, while null allows caching at application level. The
 * lookup-table cache covers the delivery's secondary values.
 */
public interface HostedMergeDataSupplier extends MergeDataSupplier {
	
	/**
	 * For a hosted usage tied to a delivery that has a multi-value parameter (that select multiple values), 
	 * return a helper object that describes the parameter values selected for its attached field. 
	 * @param propertySet property set that points to the field's rawhelper 
	 * @param field the field that must have an associated rawhelper
	 * @param cacheScope If caching is allowed you can cache SQL look-up or intermediate results at the user-deliv level (use non-null cacheScope), 
	 * 		or application level (use null cacheScope)
	 * @param connection an open connection to the usage's database to be used to read data from.
	 * @return an object to pull data from, never <code>null</code>
	 * @throws ZXObjectStoreException
	 * @throws InternalServerException
	 * @throws SQLException if a database read goes bad
	 */
	@NotNull MultiValueSelectionListSource.ZSelectedValuesInfo getSelectedMultiValues(
			final UserColumns propertySet, 
			final UserColumnDefinition field, 
			final CacheScope cacheScope,
			final Connection connection) throws ZXObjectStoreException, InternalServerException, SQLException;
	
	/**
	 * Manages the lookup-table values corresponding to a delivery. 
	 */
	SelectionListSource.LookupTableSecondaryValuesCache getLookupTableSecondaryValuesCache();
}
