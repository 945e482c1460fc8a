package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.HUBLogger;
import com.mitevik.hub.MainRegistry;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserDataValidationType;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lui.HUBReg;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A user-level settings section inherits its group's value until the user has one of its own, read
 * from the HUB's main registry (opened in a temporary folder as RegistryHub.main opens it) for a
 * group user kept in the HUB's account registry.
 */
class SettingsSectionBaseFormTest {

	@Test
	void userInheritsGroupValueUntilItHasItsOwn(@TempDir Path home) throws Exception {
		Object oldMain = getStatic("sMainRegistry");
		Object oldAccounts = getStatic("sAccountRegistry");
		Object oldUsers = getStatic("sUserList");
		if (RegistryHub.sLogger == null)
			RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		try {
			MainRegistry mainRegistry = new MainRegistry(0, Files.createDirectories(home.resolve("hubreg")).toString(), null);
			setStatic("sMainRegistry", mainRegistry);
			setStatic("sAccountRegistry", new BackupAwareFileObjectStoreRegistry("hub.reg.accounts",
					Files.createDirectories(home.resolve("accountreg")).toString(), false, new GatekeeperChecker(RegistryHub.sLogger)));
			UserList users = new UserList();
			setStatic("sUserList", users);
			users.addGroup("7", "sales", null, "sales@example.org");
			UserDataForm bean = new UserDataForm();
			bean.setmUserName("Alice");
			bean.setmGroup("7");
			bean.setmNotificationAddresses("alice@example.org");
			new User().beanToModel(UserDataValidationType.STANDARD, bean, null, users.getAdministrator(UserList.ADMIN_SEQ_NO));
			setStatic("sUserList", new UserList()); // the user list as the HUB loads it
			int alice = RegistryHub.getUserList().getUserByName("alice", "sales").getmSeqNo();

			HUBReg reg = new HUBReg(mainRegistry);
			reg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.LDAP_AUTHENTICATION_ENABLED, false);
			reg.put(HUBReg.Key.GROUP.subkey("7"), HUBReg.Entry.LDAP_AUTHENTICATION_ENABLED, true);
			reg.put(HUBReg.Key.GROUP.subkey("7"), HUBReg.Entry.LDAP_IS_WINDOWS_ACTIVE_DIRECTORY, true);

			SectionAuthenticationSettingsForm form = new SectionAuthenticationSettingsForm();
			form.initialize("LUI", alice);
			assertEquals(HUBReg.Key.USER.subkey(alice), form.getRegKeyForCurrentFormState());
			form.readFromRegistry();
			assertTrue(form.isInheritLdapSettings());
			assertEquals("WINDOWS_AD", form.getAuthenticationType_Page());

			reg.put(HUBReg.Key.USER.subkey(alice), HUBReg.Entry.LDAP_AUTHENTICATION_ENABLED, false);
			form.readFromRegistry();
			assertFalse(form.isInheritLdapSettings());
			assertEquals("INTERNAL_PASSWORDS", form.getAuthenticationType_Page());
		}
		finally {
			setStatic("sMainRegistry", oldMain);
			setStatic("sAccountRegistry", oldAccounts);
			setStatic("sUserList", oldUsers);
		}
	}

	private static Object getStatic(String name) throws ReflectiveOperationException {
		Field f = RegistryHub.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void setStatic(String name, Object value) throws ReflectiveOperationException {
		Field f = RegistryHub.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
