/*
 * Parses the shipped struts-config files of HUB4, TRK10 and LUI19 into one ActionServlet. It then
 * checks that every item of the HUB4 and TRK10 global settings menus names a forward the servlet
 * knows. For a fixed list of settings mappings, it checks that the action class loads, that the
 * session form's NAME constant equals the form name, and that the form is kept in session scope.
 * It also checks two forwards of the external command test mapping.
 */
package com.mitevik.hub.plugin;

import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItem;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.MitevikProperties;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Iterator;

import javax.xml.parsers.SAXParserFactory;

import org.apache.struts.action.ActionFormBean;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The plug-ins' struts-config files as the setup ships them, read as SessionAwarePluginServlet reads them: every
 * item of the HUB4 and TRK10 global settings menus finds its page, and each mapping's action and session form
 * are the classes the menus and actions use.
 */
class PluginStrutsConfigTest {

	/**
	 * A classpath folder; the leading slash makes getResourceAsStream resolve it from the root,
	 * not from this class's package.
	 */
	private static final String PLUGIN_DIR = "/com/mitevik/setup/alone/root/setup-data/data/hub/plugin/";

	@Test
	void settingsMenusFindTheirPagesAndActions() throws Exception {
		// One servlet collects all three configs, so a menu of one plug-in could also find
		// forwards defined by another.
		ActionServlet servlet = new ActionServlet();
		for (String plugin : new String[] {"HUB4", "TRK10", "LUI19"}) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(true);
			try (InputStream in = getClass().getResourceAsStream(PLUGIN_DIR + "struts-config-" + plugin + ".xml")) {
				spf.newSAXParser().parse(new InputSource(in), new StrutsConfigHandler(servlet));
			}
		}
		MitevikProperties props = new MitevikProperties();
		// The menus are built from the RegistryDomain property, so it is set to each plug-in's
		// domain before its menu is built.
		props.setIniString("RegistryDomain", "HUB");
		assertForwards(servlet, com.mitevik.hub.hubplugin.it004.model.PluginMain.getGlobalSettingsMenu(props));
		props.setIniString("RegistryDomain", "TRK");
		assertForwards(servlet, com.mitevik.trk.hubplugin.it010.model.PluginMain.getGlobalSettingsMenu(props));
		// LUI19 has no menu to check here, so one of its global forwards is checked directly.
		assertNotNull(servlet.findForward("lui19ViewDatabaseStatus"));

		for (String path : new String[] {"/hub4SetGeneralSettings", "/hub4SetEMailNotificationSettings", "/trk10SetGeneralSettings",
				"/lui19SetDatabaseConnection", "/lui19SetDatabaseConnectionBufferSize"}) {
			ActionMapping mapping = servlet.findMapping(path);
			// Class.forName throws if the mapping names an action class that cannot be loaded.
			Class.forName(mapping.getType());
			ActionFormBean bean = servlet.findFormBean(mapping.getName());
			// the actions and menus keep the form in the session under its NAME
			assertEquals(mapping.getName(), Class.forName(bean.getType()).getField("NAME").get(null));
			assertEquals("session", mapping.getScope());
		}
		ActionMapping test = servlet.findMapping("/hub4TestExternalCommand");
		// The "this" forward points back to the mapping itself with its .do suffix.
		assertEquals("/hub4TestExternalCommand.do", test.findForward("this").getPath());
		assertNotNull(test.findForward("output"));
	}

	/**
	 * Reads each item's private mAction through reflection and needs a forward of that name; items
	 * that are not PulldownMenuItem would make the reflective get fail. The item's text key is the
	 * failure message.
	 */
	private static void assertForwards(ActionServlet servlet, PulldownMenu menu) throws Exception {
		Field action = PulldownMenuItem.class.getDeclaredField("mAction");
		action.setAccessible(true);
		for (Iterator<PulldownMenuItemBase> it = menu.getItems(); it.hasNext(); ) {
			PulldownMenuItemBase item = it.next();
			assertNotNull(servlet.findForward((String) action.get(item)), item.getTextKey());
		}
	}
}
