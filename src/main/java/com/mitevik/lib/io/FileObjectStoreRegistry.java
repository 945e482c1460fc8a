package com.mitevik.lib.io;

import com.mitevik.lib.util.GatekeeperChecker;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * Implementation of the Registry which keeps its entries as serialized objects
 * in a FileObjectStore on the local filesystem.
 */
public class FileObjectStoreRegistry extends Registry
{
	protected FileObjectStore mStore;

	/**
	 * @see Registry(String, int, boolean, SSLFactoryProvider)
	 */
	public FileObjectStoreRegistry(
		final String host,
		final int port,
		final String rootDirectory,
		final boolean export,
		final SSLFactoryProvider factoryProvider,
		final GatekeeperChecker gatekeeperChecker
		) throws ZXObjectStoreException, ZXRemoteException
	{
		super( host, port, false, factoryProvider );
		initFileObjectStore( rootDirectory, gatekeeperChecker );
		if( export )
			export();
	}

	/**
	 * Constructs a FileObjectStoreRegistry and exports it on hostname 'host'.
	 *
	 * @param host The hostname on which to export the object. 
	 * @param rootDirectory Root directory of the store.
	 */
	public FileObjectStoreRegistry(
		final String host, 
		final String rootDirectory,
		final GatekeeperChecker gatekeeperChecker
		) throws ZXObjectStoreException, ZXRemoteException
	{
		this( host, rootDirectory, true, gatekeeperChecker );
	}

	/**
	 * @param host The hostname on which the registry will be accessible.
	 * @param rootDirectory Root directory of the store.
	 * @param export if true, this object will be exported to local TCP port.
	 */
	public FileObjectStoreRegistry(
		final String host, 
		final String rootDirectory, 
		final boolean export,
		final GatekeeperChecker gatekeeperChecker
		) throws ZXObjectStoreException, ZXRemoteException
	{
		super( host, false );
		initFileObjectStore( rootDirectory, gatekeeperChecker );
		if( export )
			export();
	}

	private void initFileObjectStore(
		final String rootDirectory,
		final GatekeeperChecker gatekeeperChecker
		) throws ZXObjectStoreException
	{
		mStore = new FileObjectStore( rootDirectory, gatekeeperChecker );
	}

	/**
	 * Deletes all items currently in the store.
	 */
	private void clear() throws ZXObjectStoreException
	{
		for( final String key : mStore.getKeys( "" ) )
		{
			mStore.delete( key );
		}

	}


	/* (non-Javadoc)
	 * @see Registry#put
	 */
	@Override
	public synchronized void put(
		final String domain,
		final String key,
		final String name,
		final Serializable object
		) throws ZXObjectStoreException
	{
		/*
		 * Allow using with domain only.
		 */
		if( domain == null || domain.isEmpty() )
			throw new IllegalArgumentException( "domain parameter may not be empty." );
		if( key != null && key.isEmpty() )
			throw new IllegalArgumentException( "key parameter may not be empty." );

		mStore.put( getStoreKey( domain, key, name ), object );
	}

	/* (non-Javadoc)
	 * @see Registry#get
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	public synchronized <T extends Serializable> T get(
		final String domain,
		final String key,
		final String name
		) throws ZXObjectStoreException
	{
		/*
		 * allow using with domain only
		 */
		if( domain == null || domain.isEmpty() )
			throw new IllegalArgumentException( "domain parameter may not be empty." );
		if( key != null && key.isEmpty() )
			throw new IllegalArgumentException( "key parameter may not be empty." );

		return ( T ) mStore.get( getStoreKey( domain, key, name ) );
	}

	/*
	 * (non-Javadoc)
	 * @see Registry#get
	 */
	@Override
	@SuppressWarnings( "unchecked" )
	public <T extends Serializable> T get(
		final String domain,
		final String key,
		final String name,
		final T defaultValue
		)
		throws ZXObjectStoreException
	{
		final Serializable ret = get( domain, key, name );
		if( ret == null )
		{
			return defaultValue;
		}
		return ( T ) ret;
	}

	/**
	 * Returns a stream on the stored data for the given domain, key and name.
	 */
	public InputStream getInputStream(
		final String domain,
		final String key,
		final String name
		) throws ZXObjectStoreException
	{
		if( domain == null || domain.isEmpty() )
			throw new IllegalArgumentException( "domain parameter may not be empty." );
		if( key != null && key.isEmpty() )
			throw new IllegalArgumentException( "key parameter may not be empty." );

		return mStore.getInputStream( getStoreKey( domain, key, name ) );
	}

	/* (non-Javadoc)
	 * @see Registry#getSubkeys
	 */
	@Override
	public synchronized Vector<String> getSubkeys(
		final String domain,
		final String key
		) throws ZXObjectStoreException
	{
		/*
		 * Allow using with domain only.
		 */
		if( domain == null || domain.isEmpty() )
			throw new IllegalArgumentException( "domain parameter may not be empty." );
		if( key != null && key.isEmpty() )
			throw new IllegalArgumentException( "key parameter may not be empty." );

		final Vector<String> ret = new Vector<String>();
		final String partialSubstring = domain + '\u0006' + ( key != null ? key + '\u0006' : "" );
		final int subKeyIndex = partialSubstring.length();
		final int subKeyNameIndex = domain.length() + 1;
		final Vector<String> keys = mStore.getKeys( partialSubstring );
		for( int i = 0; i < keys.size(); i++ )
		{
			final String each = keys.elementAt( i );
			final int seperatorIndex = each.indexOf( '\u0006', subKeyIndex );
			if( seperatorIndex > -1 )
			{
				final String subKey = each.substring( subKeyNameIndex, seperatorIndex );
				if( !ret.contains(subKey ) )
					ret.add( subKey );
			}
		}

		return ret;
	}

	/* (non-Javadoc)
	 * @see Registry#getEntryNames
	 */
	@Override
	public synchronized Vector<String> getEntryNames(
		final String domain,
		final String key
		) throws ZXObjectStoreException
	{
		/*
		 * Allow using with domain only.
		 */
		if( domain == null || domain.isEmpty() )
			throw new IllegalArgumentException( "domain parameter may not be empty." );
		if( key != null && key.isEmpty() )
			throw new IllegalArgumentException( "key parameter may not be empty." );

		final Vector<String> ret = new Vector<String>();
		final String partialSubstring = domain + '\u0006' + ( key != null ? key + '\u0006' : "" );
		final int subKeyIndex = partialSubstring.length();
		final Vector<String> keys = mStore.getKeys( partialSubstring );
		for( int i = 0; i < keys.size(); i++ ) {
			final String each = keys.elementAt( i );
			final int seperatorIndex = each.indexOf( '\u0006', subKeyIndex );
			if( seperatorIndex == -1 ) {
				ret.add( each.substring( subKeyIndex ) );
			}
		}

		return ret;
	}

	/* (non-Javadoc)
	 * @see Registry#delete
	 */
	@Override
	public synchronized void delete(
		final String domain,
		final String key,
		final String name
		) throws ZXObjectStoreException
	{
		if( domain == null || domain.isEmpty() )
			throw new IllegalArgumentException( "domain parameter may not be empty." );
		if( key != null && key.isEmpty() )
			throw new IllegalArgumentException( "key parameter may not be empty." );

		mStore.delete( getStoreKey( domain, key, name ) );

	}

	/* (non-Javadoc)
	 * @see Registry#delete
	 */
	@Override
	public synchronized void delete(
		final String domain,
		final String key
		) throws ZXObjectStoreException
	{
		if( domain == null || domain.isEmpty() )
			throw new IllegalArgumentException( "domain parameter may not be empty." );
		if( key == null || key.isEmpty() )
			throw new IllegalArgumentException( "key parameter may not be empty." );

		mStore.deleteAll( domain + '\u0006' + key + '\u0006' );
	}

	/* (non-Javadoc)
	 * @see Registry#deleteDomain
	 */
	@Override
	public synchronized void deleteDomain(
		final String domain
		) throws ZXObjectStoreException
	{
		if( domain == null || domain.isEmpty() )
			throw new IllegalArgumentException( "domain parameter may not be empty." );

		mStore.deleteAll( domain + '\u0006' );
	}

	/* (non-Javadoc)
	 * @see Registry#contains
	 */
	@Override
	public synchronized boolean contains(
		final String domain,
		final String key,
		final String name
		)
	{
		if( domain == null || domain.isEmpty() )
			throw new IllegalArgumentException( "domain parameter may not be empty." );
		if( key != null && key.isEmpty() )
			throw new IllegalArgumentException( "key parameter may not be empty." );

		return mStore.contains( getStoreKey( domain, key, name ) );
	}

	/* (non-Javadoc)
	 * @see Registry#contains
	 */
	@Override
	public synchronized boolean contains( final String domain, final String key ) throws ZXObjectStoreException
	{
		if( domain == null || domain.isEmpty() )
			throw new IllegalArgumentException( "domain parameter may not be empty." );
		if( key == null || key.isEmpty() )
			throw new IllegalArgumentException( "key parameter may not be empty." );

		return mStore.containsLike( domain + '\u0006' + key + '\u0006' );
	}

	/* (non-Javadoc)
	 * @see Registry#renameKey
	 */
	@Override
	public synchronized void renameKey(
		final String oldDomain,
		final String oldKey,
		final String newDomain,
		final String newKey
		) throws ZXObjectStoreException, ZXDuplicateKeyException
	{
		if( oldDomain == null || oldDomain.isEmpty() )
			throw new IllegalArgumentException( "old domain parameter may not be empty." );
		if( oldKey != null && oldKey.isEmpty() )
			throw new IllegalArgumentException( "old key parameter may not be empty." );
		if( newDomain == null || newDomain.isEmpty() )
			throw new IllegalArgumentException( "new domain parameter may not be empty." );
		if( newKey != null && newKey.isEmpty() )
			throw new IllegalArgumentException( "new key parameter may not be empty." );

		final String oldSubstring = oldDomain + '\u0006' + ( oldKey != null ? oldKey + '\u0006' : "" );
		if( mStore.containsLike( oldSubstring ) )
		{
			final Vector<String> keys = mStore.getKeys( oldSubstring );
			final String newSubstring = newDomain + '\u0006' + ( newKey != null ? newKey + '\u0006' : "" );
			for( final String each : keys )
			{
				final String newStoreKey = newSubstring + each.substring( oldSubstring.length() );
				if( mStore.containsLike( newStoreKey ) )
				{
					throw new ZXDuplicateKeyException( "New key " + newStoreKey + " already exists in new domain" );

				}
				mStore.renameKey( each, newStoreKey );
			}
		}
	}

	/* (non-Javadoc)
	 * @see Registry#renameKey
	 */
	@Override
	public synchronized void renameKey(final String domain, final String oldName, final String newName) throws ZXObjectStoreException,
		ZXDuplicateKeyException {
		renameKey(domain, oldName, domain, newName);
	}

	/**
	 * FileObjectStoreRegistry-specific method to return the underlying file the FileObjectStore uses for key.
	 *
	 * @param dir domain component of the key of interest
	 * @param k key component of the key of interest
	 * @param nm name component of the key of interest
	 * @return file which contains the object.
	 */
	public synchronized File getUnderlyingFile( final String dir, final String k, final String nm )
	{
		return mStore.getFileForKey( getStoreKey( dir, k, nm ) );

	}

	private static String getStoreKey(final String dir, final String k, final String nm) {
		return dir + '\u0006' + ( k != null ? k + '\u0006' : "" ) + nm;
	}

}
