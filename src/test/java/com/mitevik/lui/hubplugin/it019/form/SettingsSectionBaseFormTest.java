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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A user-level settings section inherits its group's value until the user has one of its own, read
 * from the HUB's main registry (opened in a temporary folder as RegistryHub.main opens it) for a
 * group user kept in the HUB's account registry. The group's authentication page saved unchanged keeps its
 * users' passwords; switched to LDAP it clears them. A user's page switched to LDAP after the user was deleted
 * leaves the group's passwords alone. A group user's bounce section shows the server stored for the user.
 */
class SettingsSectionBaseFormTest {

	@TempDir
	Path mHome;

	private Object mOldMain, mOldAccounts, mOldUsers;

	private MainRegistry mMainRegistry;

	/** Alice's seq no; she is a user of the group sales ("7"). */
	private int mAlice;

	@BeforeEach
	void openRegistries() throws Exception {
		mOldMain = getStatic("sMainRegistry");
		mOldAccounts = getStatic("sAccountRegistry");
		mOldUsers = getStatic("sUserList");
		if (RegistryHub.sLogger == null)
			RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		mMainRegistry = new MainRegistry(0, Files.createDirectories(mHome.resolve("hubreg")).toString(), null);
		setStatic("sMainRegistry", mMainRegistry);
		setStatic("sAccountRegistry", new BackupAwareFileObjectStoreRegistry("hub.reg.accounts",
				Files.createDirectories(mHome.resolve("accountreg")).toString(), false, new GatekeeperChecker(RegistryHub.sLogger)));
		UserList users = new UserList();
		setStatic("sUserList", users);
		users.addGroup("7", "sales", null, "sales@example.org");
		UserDataForm bean = new UserDataForm();
		bean.setmUserName("Alice");
		bean.setmGroup("7");
		bean.setmNotificationAddresses("alice@example.org");
		new User().beanToModel(UserDataValidationType.STANDARD, bean, null, users.getAdministrator(UserList.ADMIN_SEQ_NO));
		setStatic("sUserList", new UserList()); // the user list as the HUB loads it
		mAlice = RegistryHub.getUserList().getUserByName("alice", "sales").getmSeqNo();
	}

	@AfterEach
	void restoreRegistries() throws Exception {
		setStatic("sMainRegistry", mOldMain);
		setStatic("sAccountRegistry", mOldAccounts);
		setStatic("sUserList", mOldUsers);
	}

	@Test
	void userInheritsGroupValueUntilItHasItsOwn() throws Exception {
		HUBReg reg = new HUBReg(mMainRegistry);
		reg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.LDAP_AUTHENTICATION_ENABLED, false);
		reg.put(HUBReg.Key.GROUP.subkey("7"), HUBReg.Entry.LDAP_AUTHENTICATION_ENABLED, true);
		reg.put(HUBReg.Key.GROUP.subkey("7"), HUBReg.Entry.LDAP_IS_WINDOWS_ACTIVE_DIRECTORY, true);

		SectionAuthenticationSettingsForm form = new SectionAuthenticationSettingsForm();
		form.initialize("LUI", mAlice);
		assertEquals(HUBReg.Key.USER.subkey(mAlice), form.getRegKeyForCurrentFormState());
		form.readFromRegistry();
		assertTrue(form.isInheritLdapSettings());
		assertEquals("WINDOWS_AD", form.getAuthenticationType_Page());

		reg.put(HUBReg.Key.USER.subkey(mAlice), HUBReg.Entry.LDAP_AUTHENTICATION_ENABLED, false);
		form.readFromRegistry();
		assertFalse(form.isInheritLdapSettings());
		assertEquals("INTERNAL_PASSWORDS", form.getAuthenticationType_Page());
	}

	@Test
	void groupPageSavedUnchangedKeepsItsUsersPasswords() throws Exception {
		User alice = RegistryHub.getUserList().getUser(mAlice);
		alice.setOneTimePassword("Xy-9876543ab");
		SectionAuthenticationSettingsForm form = new SectionAuthenticationSettingsForm();
		form.initialize("LUI", "7");
		form.readFromRegistry(); // inherits internal passwords
		form.setAuthenticationType_Page(form.getAuthenticationType_Page());
		form.doAfterStoreInRegistry(null);
		assertNotNull(alice.getmPasswordDigest());

		form.setAuthenticationType_Page("LDAPS");
		form.doAfterStoreInRegistry(null);
		assertNull(alice.getmPasswordDigest());
	}

	@Test
	void userPageSwitchedToLdapForADeletedUserKeepsTheGroupsPasswords() throws Exception {
		UserList users = RegistryHub.getUserList();
		User alice = users.getUser(mAlice);
		alice.setOneTimePassword("Xy-9876543ab");
		UserDataForm bean = new UserDataForm();
		bean.setmUserName("Bob");
		bean.setmGroup("7");
		bean.setmNotificationAddresses("bob@example.org");
		new User().beanToModel(UserDataValidationType.STANDARD, bean, null, users.getAdministrator(UserList.ADMIN_SEQ_NO));
		setStatic("sUserList", new UserList());
		SectionAuthenticationSettingsForm form = new SectionAuthenticationSettingsForm();
		form.initialize("LUI", RegistryHub.getUserList().getUserByName("bob", "sales").getmSeqNo());
		form.readFromRegistry();
		setStatic("sUserList", users); // Bob deleted meanwhile
		form.setAuthenticationType_Page("LDAPS");
		form.doAfterStoreInRegistry(null);
		assertNotNull(alice.getmPasswordDigest());
	}

	@Test
	void bounceSectionOfAGroupUserShowsTheUsersOwnServer() throws Exception {
		new HUBReg(mMainRegistry).put(HUBReg.Key.USER.subkey(mAlice), HUBReg.Entry.BOUNCE_HOST, "bounce.example.org");
		SectionBounceConnectionForm form = new SectionBounceConnectionForm();
		form.initialize("LUI", mAlice);
		form.readFromRegistry();
		assertEquals("bounce.example.org", form.getmHost());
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
