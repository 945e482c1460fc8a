import java.io.File;

import com.mitevik.hub.Keys;
import com.mitevik.hub.MainRegistry;
import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.RegistryClient;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverParameters;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.hubplugin.it019.form.SectionBounceConnectionForm;
import com.mitevik.lui.hubplugin.it019.form.SectionListservConnectionForm;
import com.mitevik.lui.hubplugin.it019.model.HUBPluginCallbackForLUI;

/**
 * Helper of bin/suite.sh, which compiles it into target/suite-run/tool and runs it on the project's class path:
 * <pre>
 * settings HUBREG_FOLDER DB_PORT DB_NAME DB_USER DB_PASSWORD SMTP_PORT TRK_COMM_PORT HTTP_PORT
 *     stores, in the HUB's main registry (the server must be stopped), the LUI system database,
 *     the mail server of the admin notifications, TRK's event port and the URLs of LUI, TRK and the
 *     subscriber pages, as the HUB's settings pages store them
 * acme HUBREG_FOLDER
 *     forgets, in the HUB's main registry (the server must be stopped), the ACME account and the certificates that
 *     the HUB ordered from the suite's ACME test server (pebble) at an earlier start: pebble keeps no state
 * impostor HUBREG_FOLDER LUI_INI
 *     sets, in the HUB's main registry (the server must be stopped), the entry AllowUserAuthenticationWithAdminPassword,
 *     which no settings page sets, as LUI_INI has it (off by default), so that the HUB's user page offers LUI's
 *     login as the account with the administrator's own password where LUI allows it
 * check HUB_RMI_PORT
 *     exits 0 once the HUB's registry answers over RMI and LUI answers that it is running
 * listserv HUBREG_FOLDER PORT EXTERNAL_HOST CLIENT CLIENT_PASSWORD POSTMASTER POSTMASTER_PASSWORD
 *     stores, in the HUB's main registry (the server must be stopped), the connection to the list
 *     server stand-in for the application, as the "Mailing list server connection" page stores it,
 *     and prints LUI's instance ID (made as LUI makes it on its first start, if it has none yet)
 * </pre>
 */
public class SuiteTool
{
	public static void main(String[] pArgs) throws Exception
	{
		if ("settings".equals(pArgs[0]))
		{
			MainRegistry registry = new MainRegistry(0, pArgs[1], null);
			MySQLConnectorJDriverParameters db = new MySQLConnectorJDriverParameters();
			db.setParameter(JDBCPluginParameters.KEY_HOST, "127.0.0.1");
			db.setParameter(JDBCPluginParameters.KEY_PORT, pArgs[2]);
			db.setParameter(MySQLConnectorJDriverParameters.KEY_DATABASE_NAME, pArgs[3]);
			db.setParameter(MySQLConnectorJDriverParameters.KEY_USER_NAME, pArgs[4]);
			db.setParameter(MySQLConnectorJDriverParameters.KEY_PASSWORD, pArgs[5]);
			registry.put("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.DATABASE_PARAMETERS.mName, db);
			for (String domain : new String[] {"HUB", "TRK", "LUI"})
			{
				registry.put(domain, "adminNotify", "enabled", Boolean.TRUE);
				registry.put(domain, "adminNotify", "smtpHost", "127.0.0.1");
				registry.put(domain, "adminNotify", "smtpPort", pArgs[6]);
				registry.put(domain, "adminNotify", "senderAddress", "server@localhost");
				registry.put(domain, "adminNotify", "addresses", "admin@localhost");
			}
			registry.put("TRK", "application", "commPort", Integer.valueOf(pArgs[7]));
			String url = "http://localhost:" + pArgs[8];
			registry.put("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.LUI_ACCESS_URL.mName, url);
			registry.put("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.TRACKING_URL.mName, url);
			registry.put("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.SUBSCRIBERS_URL.mName, url);
			registry.put("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.LUI_ACCESS_URL_ADMIN.mName, url);
			registry.put("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.HUB_ACCESS_URL_ADMIN.mName, url);
			// what LUI's registry proxy derives from the access URLs when they are set through it
			registry.put("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.SERVER_CONTEXT_URL.mName, url + "/lui");
			System.exit(0);
		}
		else if ("listserv".equals(pArgs[0]))
		{
			listserv(pArgs);
		}
		else if ("acme".equals(pArgs[0]))
		{
			MainRegistry registry = new MainRegistry(0, pArgs[1], null);
			for (String entry : new String[] {Keys.ENTRY_ACME_USER_KEY_PAIR, Keys.ENTRY_ACME_USER_LOCATION, Keys.ENTRY_ACME_CERTIFICATE_INFO})
				registry.delete(RegistryHub.COMPONENT_NAME, Keys.KEY_APPLICATION, entry);
			System.exit(0);
		}
		else if ("impostor".equals(pArgs[0]))
		{
			MainRegistry registry = new MainRegistry(0, pArgs[1], null);
			registry.put("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.ADMIN_IMPOSTOR_LOGIN_ENABLED.mName,
				new LUIIni(new File(pArgs[2])).getIniBoolean(LUIIni.Entry.ADMIN_IMPOSTOR_LOGIN_ENABLED, false));
			System.exit(0);
		}
		else if ("check".equals(pArgs[0]))
		{
			RegistryClient hub = new RegistryClient(RegistryHub.MAIN_REGISTRY_NAME, "localhost:" + pArgs[1], null, null);
			System.out.println("HUB registry answers on port " + pArgs[1]);
			String luiProxy = hub.get("LUI", HUBReg.Key.APPLICATION.mName, "HubRegProxy");
			if (luiProxy == null)
				throw new IllegalStateException("LUI has not registered with the HUB");
			HUBPluginCallbackForLUI lui = (HUBPluginCallbackForLUI) NetUtil.lookupRMIObjectWithNamedSockets(luiProxy, null);
			if (!lui.isLUIRunningAndUnlocked())
				throw new IllegalStateException("LUI is not running");
			System.out.println("LUI is running (" + luiProxy + ")");
			System.exit(0);
		}
	}

	/** The list server stand-in's connection (ListservSettingsForm: its connection and bounce sections). */
	private static void listserv(String[] pArgs) throws Exception
	{
		MainRegistry registry = new MainRegistry(0, pArgs[1], null);
		String app = HUBReg.Key.APPLICATION.mName;
		registry.put("LUI", app, HUBReg.Entry.LISTSERV_HOST.mName, "127.0.0.1");
		registry.put("LUI", app, HUBReg.Entry.LISTSERV_TCPGUI_PORT.mName, pArgs[2]);
		registry.put("LUI", app, HUBReg.Entry.USE_EXTERNAL_LISTSERV_HOST.mName,
			Integer.valueOf(SectionListservConnectionForm.USE_EXTERNAL_HOST_NAME));
		registry.put("LUI", app, HUBReg.Entry.EXTERNAL_LISTSERV_HOST.mName, pArgs[3]);
		registry.put("LUI", app, HUBReg.Entry.LISTSERV_CLIENT_ACCOUNT.mName, pArgs[4]);
		registry.put("LUI", app, HUBReg.Entry.LISTSERV_CLIENT_PASSWORD.mName, pArgs[5]);
		registry.put("LUI", app, HUBReg.Entry.LISTSERV_POSTMASTER_ACCOUNT.mName, pArgs[6]);
		registry.put("LUI", app, HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD.mName, pArgs[7]);
		// bounces are read from the same server with the client account
		registry.put("LUI", app, HUBReg.Entry.BOUNCE_CONNECTION_TYPE.mName,
			Integer.valueOf(SectionBounceConnectionForm.USE_DEDICATED_SERVER_DEFAULT_FOR_APPLICATION_LEVEL));
		// the stand-in names LUI's database server after this ID (DBMS=SERVER(MAESTRODB_<ID>))
		String id = registry.get("LUI", app, HUBReg.Entry.INSTANCE_ID.mName);
		if (id == null)
		{
			id = Long.toString(System.currentTimeMillis(), Character.MAX_RADIX).toUpperCase();
			registry.put("LUI", app, HUBReg.Entry.INSTANCE_ID.mName, id);
		}
		System.out.println("INSTANCE_ID=" + id);
		System.exit(0);
	}
}
