/*
 * Holds the settings for one import into a suppression list: whether addresses come from an
 * uploaded file or a database, and whether they are added, replace the list, or are deleted from
 * it. The upload and a launch-time SQL message are transient, so they are lost when the object is
 * serialized. The deprecated plugin class, driver parameters and SQL statement are kept only so
 * older serialized data can be read. readObject adjusts the driver parameters on load, and
 * convertToV42 later folds all three into mDatabaseSource and clears them.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.function.RunnableXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.dataConversion.ToV42Converter;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverParameters;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverPlugin;
import com.mitevik.lui.db.mysql.MySQLDriverParameters;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;

import java.io.IOException;
import java.io.ObjectInputStream;

public class SuppressionListImportSettings
	extends
		PetrifiableModelBean
{
	//
	// Constants
	//

	private static final long serialVersionUID = -1279135024732952326L;

	/**
	 * Chooses where the addresses come from: UPLOAD reads them from mUploadedAddresses, and
	 * DATABASE reads them from mDatabaseSource.
	 */
	public static enum ImportSource
	{
		UPLOAD,
		DATABASE
	}

	private ImportSource mImportSource = ImportSource.UPLOAD;

	private SuppressionListUpdateType mUpdateType = SuppressionListUpdateType.ADD;

	/**
	 * Transient, so it is null after deserialization. It is only changed through
	 * setUploadedAddresses, which manages the transient reference.
	 */
	private transient PersistentLargeObject mUploadedAddresses;

	private transient String mUploadedFileName;

	private DatabaseSource mDatabaseSource = new DatabaseSourceJDBC();

	/**
	 * Transient, so a deserialized instance carries no message until setSQLMessageDuringLaunch is
	 * called again.
	 */
	private transient String mSQLMessageDuringLaunch;

	/**
	 * Only read by convertToV42, which passes it to the converter and then sets it to null.
	 */
	@Deprecated
	private String mSQLStatement;

	private void readObject(
		final ObjectInputStream pStream
	) throws
		IOException,
		ClassNotFoundException
	{
		// Restores the non-transient fields first, including the deprecated ones that the
		// following check inspects.
		pStream.defaultReadObject();
		
		// Old stored parameters of type MySQLDriverParameters are wrapped in
		// MySQLConnectorJDriverParameters. The plugin class is switched to match, so later reads
		// see a consistent pair.
		if(this.mDatabaseParameters instanceof MySQLDriverParameters)
		{
			this.mDatabaseParameters = new MySQLConnectorJDriverParameters((MySQLDriverParameters)this.mDatabaseParameters);
			this.mDatabasePluginClass = MySQLConnectorJDriverPlugin.class.getName();
		}
	}
	
	/**
	 * Migration handler to v42.
	 * @param pCacheScope Can be null.
	 * @param pPostCommitConversionJob Must be non-null. Run after the conversion.
	 */
	public void convertToV42
	(
		@Nullable final CacheScope pCacheScope,
		@NotNull final RunnableXA pPostCommitConversionJob
	) throws
		InternalServerException
	{
		// Builds the new database source from the legacy SQL statement and from the plugin class
		// and parameters converted together.
		this.mDatabaseSource = ToV42Converter.convertDatabaseConnection
		(
			pCacheScope,
			this.mSQLStatement,
			null,
			null,
			ToV42Converter.convertDatabaseConnectionValues
			(
				this.mDatabasePluginClass,
				this.mDatabaseParameters,
				null
			)
		);

		// Once their values live in mDatabaseSource, the legacy fields are cleared, so they are
		// not written again when the object is next stored.
		this.mDatabasePluginClass = null;
		this.mDatabaseParameters = null;

		this.mSQLStatement = null;
		
		// Runs only after the fields are converted; if the conversion throws, the job is not run.
		pPostCommitConversionJob.run();
	}

	public ImportSource getImportSource()
	{
		return this.mImportSource;
	}

	/**
	 * Setter for import source.
	 * @param pImportSource Value to set.
	 */
	public void setImportSource(final ImportSource pImportSource)
	{
		this.mImportSource = pImportSource;
	}

	public SuppressionListUpdateType getUpdateType()
	{
		return this.mUpdateType;
	}

	/**
	 * Setter for update type.
	 * @param pUpdateType Value to set.
	 */
	public void setUpdateType(final SuppressionListUpdateType pUpdateType)
	{
		this.mUpdateType = pUpdateType;
	}

	public String getUploadedFileName()
	{
		return this.mUploadedFileName;
	}

	/**
	 * Setter for uploaded file name.
	 * @param pUploadedFileName Value to set.
	 */
	public void setUploadedFileName(final String pUploadedFileName)
	{
		this.mUploadedFileName = pUploadedFileName;
	}

	public PersistentLargeObject getUploadedAddresses()
	{
		return this.mUploadedAddresses;
	}

	/**
	 * Setter for uploaded file contents.
	 * @param pUploadedAddresses Value to set.
	 * @throws ZXObjectStoreException if locking or releasing the transient reference fails.
	 */
	public void setUploadedAddresses(final PersistentLargeObject pUploadedAddresses) throws
		ZXObjectStoreException
	{
		// Locks the new object before releasing the old one. Passing the instance already held
		// therefore locks it and then releases it, rather than releasing it first.
		if(pUploadedAddresses != null)
		{
			pUploadedAddresses.lockTransientRef();
		}
		// Nothing is released on the first assignment, while the field is still null.
		if(this.mUploadedAddresses != null)
		{
			this.mUploadedAddresses.releaseTransientRef(LUIMain.sLogger);
		}

		this.mUploadedAddresses = pUploadedAddresses;
	}

	public String getSQLMessageDuringLaunch()
	{
		return this.mSQLMessageDuringLaunch;
	}

	/**
	 * Setter for SQL message during launch.
	 * @param pSQLMessageDuringLaunch Value to set.
	 */
	public void setSQLMessageDuringLaunch(final String pSQLMessageDuringLaunch)
	{
		this.mSQLMessageDuringLaunch = pSQLMessageDuringLaunch;
	}

	public DatabaseSource getDatabaseSource()
	{
		return this.mDatabaseSource;
	}

	/**
	 * Setter for database source.
	 * @param pDatabaseSource Value to set.
	 */
	public void setDatabaseSource(final DatabaseSource pDatabaseSource)
	{
		this.mDatabaseSource = pDatabaseSource;
	}
	
	/**
	 * Legacy plugin class name; readObject may replace it and convertToV42 clears it.
	 */
	@Deprecated
	private String mDatabasePluginClass="";

	/**
	 * Legacy driver parameters, kept only for reading old data and for convertToV42.
	 */
	@Deprecated
	private JDBCPluginParameters mDatabaseParameters;
}
