/*
 * Extends the Struts action servlet so that plugins, found as *.properties files in the hub home's
 * plugin directory, can add their own action mappings, form beans and forwards at run time. init
 * starts a background thread that waits for the hub home and validates each properties file. The
 * thread then parses the plugin's struts-config file through StrutsConfigHandler and keeps the
 * properties by component name. The class object is the monitor both for loading and for the
 * static lookups: a lookup that comes before loading has started waits until the loader calls
 * notifyAll. Every request is also timed for the system statistics collector.
 */
package com.mitevik.hub.plugin;

import com.mitevik.hub.HUBSystemStatisticsCollector;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.res.HUBAdminUIResources;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.servlet.ParameterDecodingServletRequest_ServletAPI_3_0;
import com.mitevik.lib.struts.SessionAwareActionServlet;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.apache.struts.upload.MultipartRequestWrapper_ServletAPI_3_0;
import org.xml.sax.InputSource;

/**
 * This servlet is the controller of all hub actions.
 * Here URL-Mappings are added to give Struts the intelligence to forward the request to the right action and form.
 *
 */
public class SessionAwarePluginServlet
extends SessionAwareActionServlet {
	/**
	 * Liste der vorhandenen Plugins.
	 */
	private static TreeMap<String, MitevikProperties> sPlugins;

	/**
	 * Table containing boolean per handled config file.
	 */
	private final Hashtable<String, Boolean> mHandledConfigFiles = new Hashtable<String, Boolean>();

	/**
	 * vector of domains of previously loaded plugins.
	 */
	private final Vector<String> mDomains = new Vector<String>();

	/**
	 * Keys read from each plugin's properties file; Component is the map key, and RegistryDomain
	 * must be unique across plugins.
	 */
	public static final String PLUGIN_COMPONENT = "Component";
	public static final String PLUGIN_NAME = "DisplayName";
	public static final String PLUGIN_DOMAIN = "RegistryDomain";
	public static final String PLUGIN_REGISTRY_PROXY_KEY = "RegistryProxyKey";
	public static final String PLUGIN_REGISTRY_PROXY_ENTRY = "RegistryProxyEntry";
	public static final String PLUGIN_RESOURCE_BUNDLE = "ResourceBundle";
	public static final String PLUGIN_RESOURCE_BUNDLE_DOMAIN = "ResourceBundleDomain";
	public static final String PLUGIN_SINGLEUSER_SELECT_ACTION = "SelectSingleUserPropertiesAction";
	public static final String PLUGIN_GROUPUSER_SELECT_ACTION = "SelectGroupUserPropertiesAction";
	public static final String PLUGIN_GROUP_SELECT_ACTION = "SelectGroupPropertiesAction";
	public static final String PLUGIN_APPLICATION_SELECT_ACTION = "SelectApplicationPropertiesAction";
	public static final String PLUGIN_STRUTSCONFIG = "StrutsConfig";
	public static final String PLUGIN_INIT_CLASS = "InitClass";
	public static final String PLUGIN_SANDBOX_CLASS = "SandboxClass";

	public static final String PLUGIN_DOMAIN_SESSION_KEY = "domainSessionKey";

	@Override
	public void init()
	throws ServletException
	{
		// Base Struts setup runs first; plugin mappings are added later from the loader thread, so
		// init returns without waiting for plugins.
		super.init();
		Thread pluginLoadThread =
			new Thread( "HUBPluginLoader" ) {
				@Override
				public void run()
				{
					loadPlugins();
				}
			};
		pluginLoadThread.start();
	}

	private void loadPlugins() {
		// Holds the class monitor for the whole load, the same monitor the static synchronized
		// lookups use, so they cannot read the map while it is being filled.
		synchronized( SessionAwarePluginServlet.class ) {
			// Assigned inside the lock, so any lookup that gets the lock afterwards sees the
			// finished map.
			sPlugins = new TreeMap<String, MitevikProperties>();
			int pluginCount = 0;
			try {
				//Wait until the main servlet could successfully retrieve Home()
				while( RegistryHub.getHome() == null || RegistryHub.getHome().toString().isEmpty() ) {
					try {
						// Polls once a second with no upper limit.
						Thread.sleep( 1000 );
					} catch( InterruptedException e ) {
						// Becomes a ServletException that the outer catch logs; waiting lookups
						// are still notified afterwards.
						throw new ServletException( "Can't get HUB home." );
					}
				}

				RegistryHub.sLogger.log( "Searching for application admin plugins ..." );
				File pluginDir = new File( RegistryHub.getHome().toString() + "/plugin" );
				if( pluginDir.isDirectory() ) {
					//get all plugin start file names with the "*.properties" filter
					File[] pluginFiles = pluginDir.listFiles( (d, n) -> n.endsWith( ".properties" ) );
					if( pluginFiles != null ) {
						for( File pluginFile : pluginFiles ) {
							//Start loading the plugin files. Handling of exceptions by try / catch ...
							try {
								// Validation and domain registration come before the struts-config
								// is parsed, so a plugin whose config fails has still reserved its
								// domain.
								MitevikProperties props = loadProperties( pluginFile );
								loadActionsForPlugin( props, pluginDir );
								// loadProperties accepts an empty component, so such a plugin is
								// stored under the empty key; a second plugin with the same
								// component replaces the first in the map.
								String pluginComponent = props.getIniString( SessionAwarePluginServlet.PLUGIN_COMPONENT, null  );
								//pass the properties read to the plugins TreeMap sPlugin
								sPlugins.put( pluginComponent, props );
								pluginCount++;
								RegistryHub.sLogger.log( "Successfully loaded hub plugin for \"" + props.getIniString(PLUGIN_NAME, "") + "\"." );

							} catch( ServletException e ) {
								RegistryHub.sLogger.log( "Unable to load plugin properties file " + pluginFile + ": " +
															Util.getStackTrace( e ) );
							}
						}
					}
				}

				// With no plugins the count is left blank, so the message starts with " plugins
				// have been loaded.".
				RegistryHub.sLogger.log( "Finished looking for application admin plugins.\r\n" + (pluginCount == 0 ? "" : pluginCount) + " plugins have been loaded.");
			} catch( Exception e ) {
				// Any other failure ends the search, but plugins loaded so far stay in the map.
				RegistryHub.sLogger.log( "Error loading plugins: " + Util.getStackTrace( e ) );
			}
			//All plugin data is loaded. Notify waiting threads that plugin loading has finished
			SessionAwarePluginServlet.class.notifyAll();
		}
	}

	protected HttpServletRequest wrapParameterDecodingServletRequest( HttpServletRequest req )
	{
		return( new ParameterDecodingServletRequest_ServletAPI_3_0( req ) );
	}

	protected HttpServletRequest wrapMultipartRequest( HttpServletRequest req )
	{
		return( new MultipartRequestWrapper_ServletAPI_3_0( req ) );
	}


	@Override
	protected void process( HttpServletRequest request, HttpServletResponse response )
	throws IOException, ServletException
	{
		// Time is recorded in finally, so failed requests are counted too; with no statistics
		// collector nothing is recorded.
		long startTime = System.currentTimeMillis();
		try{
			super.process( request, response );
		} finally {
			HUBSystemStatisticsCollector ssc = RegistryHub.getSystemStatisticsCollector();
			if( ssc != null ) {
				ssc.addRequest( System.currentTimeMillis() - startTime );
			}
		}
	}

	/**
	 * Load specific hub action mappings from struts-config file.
	 * In this way many different plugins can be added if a struts-config-* file can be linked to the plugin.
	 * @param props mitevik properties file
	 * @param pluginDir folder containing plugins
	 * @throws ServletException if the mapping fails
	 */
	@SuppressWarnings("synthetic-access")
	private void loadActionsForPlugin( MitevikProperties props, File pluginDir )
		throws ServletException
	{
		// The path is relative to the plugin directory; an empty StrutsConfig value yields the
		// directory itself, which fails the isFile check.
		File strutsConfigFile = new File( pluginDir.toString() + File.separatorChar + props.getIniString( SessionAwarePluginServlet.PLUGIN_STRUTSCONFIG, "" ) );
		if( !strutsConfigFile.isFile() ) {
			throw new ServletException(
				"Unable to load hub plugin for \"" +
				props.getIniString(PLUGIN_NAME, "") +
				"\"." +
				"\r\n" +
				"Error: Missing struts-config file \"" +
				strutsConfigFile.getName() +
				"\"."
				);
		}
		// Entries are keyed by file name alone, so plugins that share one struts-config file parse
		// it once, and a recorded failure makes every later plugin using that file fail as well.
		if( mHandledConfigFiles.containsKey( strutsConfigFile.getName() ) ) {
			Boolean loaded = mHandledConfigFiles.get( strutsConfigFile.getName() );
			if( !loaded.booleanValue() ) {
				throw new ServletException(
					"Unable to load hub plugin for \"" +
					props.getIniString(PLUGIN_NAME, "") +
					"\"." +
					"\r\n" +
					"Error: Loading file \"" +
					strutsConfigFile.getName() +
					"\" has already failed for another plugin."
					);
			}
			//config file has already been loaded successfully
			return;
		}

		// try to load file as struts config
		try {
			// The handler registers each form bean, action and forward with this servlet as the
			// parser reaches the element's end tag.
			StrutsConfigHandler handler = new StrutsConfigHandler( this );
					// SAX parsing; the handler adds the found mappings to the action servlet
			javax.xml.parsers.SAXParserFactory spf = javax.xml.parsers.SAXParserFactory.newInstance();
			// With validation on and the handler rethrowing parser errors, a config that does not
			// match its declared DTD fails the plugin.
			spf.setValidating( true );
			javax.xml.parsers.SAXParser parser = spf.newSAXParser();
			parser.parse( new InputSource( new FileInputStream( strutsConfigFile ) ), handler );
			mHandledConfigFiles.put( strutsConfigFile.getName(), Boolean.valueOf( true ) );
		} catch( Exception e ) {
			// Mappings added before the failure stay registered; only the file is marked as
			// failed.
			mHandledConfigFiles.put( strutsConfigFile.getName(), Boolean.valueOf( false ) );
			throw new ServletException(
					"Unable to load hub plugin for \"" +
					props.getIniString( PLUGIN_NAME, "" ) +
					"\"." +
					"\r\n" +
					"Error while loading \"" +
					strutsConfigFile.getName() +
					"\": " +
					e
			);
		}
	}

	/**
	 * Read plugin properties of a given file from plugin file;
	 * If properties are missing, a ServletException will be thrown
	 * @param propsFile plugin file to read data from
	 * @throws ServletException
	 */
	@SuppressWarnings("synthetic-access")
	private MitevikProperties loadProperties( File propsFile )
		throws ServletException
	{
		MitevikProperties props = new MitevikProperties( propsFile.toString() );

		// A null Component rejects the file; an empty one is allowed, and only then are the
		// registry proxy keys optional.
		String component = props.getIniString( SessionAwarePluginServlet.PLUGIN_COMPONENT, null );
		if( component == null ) {
			throw new ServletException(
					"Unable to load hub plugin.\r\nError: Entry for " +
					SessionAwarePluginServlet.PLUGIN_COMPONENT +
					" not found in \"" +
					propsFile.getName() +
					"\".");
		}
		if( !component.equals( "" ) ) {
			if( props.getIniString( SessionAwarePluginServlet.PLUGIN_REGISTRY_PROXY_KEY, null ) == null ) {
				throw new ServletException(
						"Unable to load hub plugin.\r\nError: Entry for " +
						SessionAwarePluginServlet.PLUGIN_REGISTRY_PROXY_KEY +
						" not found in \"" +
						propsFile.getName() +
						"\".");
			}
			if( props.getIniString( SessionAwarePluginServlet.PLUGIN_REGISTRY_PROXY_ENTRY, null ) == null ) {
				throw new ServletException(
						"Unable to load hub plugin.\r\nError: Entry for " +
						SessionAwarePluginServlet.PLUGIN_REGISTRY_PROXY_ENTRY +
						" not found in \"" +
						propsFile.getName() +
						"\".");
			}
		}
		if( props.getIniString( SessionAwarePluginServlet.PLUGIN_NAME, null ) == null ) {
			throw new ServletException(
					"Unable to load hub plugin.\r\nError: Entry for " +
					SessionAwarePluginServlet.PLUGIN_NAME +
					" not found in \"" +
					propsFile.getName() +
					"\".");
		}
		// Must be present, and the same domain in two files fails whichever file is loaded second.
		String domain = props.getIniString( SessionAwarePluginServlet.PLUGIN_DOMAIN, null );
		if( domain == null ) {
			throw new ServletException(
					"Unable to load hub plugin for \"" +
					props.getIniString( SessionAwarePluginServlet.PLUGIN_NAME, "" ) +
					"\"." +
					"\r\n" +
					"Error: Entry for " +
					SessionAwarePluginServlet.PLUGIN_DOMAIN +
					" not found in \"" +
					propsFile.getName() +
					"\".");
		}
		if( props.getIniString( SessionAwarePluginServlet.PLUGIN_RESOURCE_BUNDLE, null ) == null ) {
			throw new ServletException(
					"Unable to load hub plugin for \"" +
					props.getIniString( PLUGIN_NAME, "" ) +
					"\"." +
					"\r\n" +
					"Error: Entry for " +
					SessionAwarePluginServlet.PLUGIN_RESOURCE_BUNDLE +
					" not found in \"" +
					propsFile.getName() +
					"\".");
		}
		String resourceBundleDomain = props.getIniString( SessionAwarePluginServlet.PLUGIN_RESOURCE_BUNDLE_DOMAIN, null );
		if( resourceBundleDomain == null ) {
			throw new ServletException(
					"Unable to load hub plugin for \"" +
					props.getIniString( SessionAwarePluginServlet.PLUGIN_NAME, "" ) +
					"\"." +
					"\r\n" +
					"Error: Entry for " +
					SessionAwarePluginServlet.PLUGIN_RESOURCE_BUNDLE_DOMAIN +
					" not found in \"" +
					propsFile.getName() +
					"\".");
		}
		if( props.getIniString( SessionAwarePluginServlet.PLUGIN_STRUTSCONFIG, null ) == null ) {
			throw new ServletException(
					"Unable to load hub plugin for \"" +
					props.getIniString( SessionAwarePluginServlet.PLUGIN_NAME, "" ) +
					"\"." +
					"\r\n" +
					"Error: Entry for " +
					SessionAwarePluginServlet.PLUGIN_STRUTSCONFIG +
					" not found in \"" +
					propsFile.getName() +
					"\".");
		}
		// Compared against the domains of every plugin accepted so far by this servlet, including
		// ones whose struts-config later failed.
		if( mDomains.contains( domain ) ) {
			throw new ServletException(
					"Unable to load hub plugin for \"" +
					props.getIniString( SessionAwarePluginServlet.PLUGIN_NAME, "" ) +
					"\"." +
					"\r\n" +
					"Error: Duplicate entry for " +
					SessionAwarePluginServlet.PLUGIN_DOMAIN +
					" in \"" +
					propsFile.getName() +
					"\".");
		}

		// The plugin's resource bundle is added to the shared admin UI bundle under
		// ResourceBundleDomain.
		mDomains.addElement( domain );
		HUBAdminUIResources res = (HUBAdminUIResources) ResourceBundle.getBundle( "com.mitevik.hub.adminui.res.HUBAdminUIResources" );
		res.addResources( resourceBundleDomain, props.getIniString( SessionAwarePluginServlet.PLUGIN_RESOURCE_BUNDLE, null ) );
		return( props );
	}

	/**
	 * Returns a Properties object for each application module.
	 * This method is synchronized, so the thread will wait until the plugin loading has finished
	 */
	public static synchronized Collection<MitevikProperties> getPlugins() {
		// Blocks until loading has finished; the returned collection is a view of the live map.
		waitForPluginInitialization();
		return( sPlugins.values() );
	}

	public static synchronized MitevikProperties getPluginProperties( String component ) {
		waitForPluginInitialization();
		return( sPlugins.get( component ) );
	}


	/**
	 * Goes through getPluginProperties, so it also waits for loading.
	 */
	public static synchronized String getPluginDomain( String component ) {
		return( getPluginProperties( component ).getIniString( PLUGIN_DOMAIN, "" ) );
	}


	public static boolean isRegistryReachable( MitevikProperties props )
	{
		// A plugin with an empty component needs no registry proxy keys, so it counts as
		// reachable.
		if( props.getIniString( SessionAwarePluginServlet.PLUGIN_COMPONENT, "" ).equals( "" ) ) {
			return( true );
		}
		try{
			// Only whether the proxy lookup throws matters; the proxy itself is discarded.
			RegistryHub.getRegistryProxy(
				props.getIniString( SessionAwarePluginServlet.PLUGIN_DOMAIN, "" ),
				props.getIniString( SessionAwarePluginServlet.PLUGIN_REGISTRY_PROXY_KEY, "" ),
				props.getIniString( SessionAwarePluginServlet.PLUGIN_REGISTRY_PROXY_ENTRY, "" ) );
			return( true );
		} catch( ZXObjectStoreException e ) {
			return( false );
		} catch( ZXRemoteException e ) {
			return( false );
		}
	}

	//Waits on the class lock until loadPlugins has notified.
	private static synchronized void waitForPluginInitialization() {
		// Checked once, not in a loop: wait releases the class lock so the loader can run, and
		// returns after its notifyAll; an interrupt returns early with no further check.
		if( sPlugins == null ) {
			try {
				//Method is called from inside a synchronized method
				SessionAwarePluginServlet.class.wait();
			} catch( InterruptedException e ) {}
		}
	}
}
