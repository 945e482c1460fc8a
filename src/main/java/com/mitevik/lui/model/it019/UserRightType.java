package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.BaseType;

import java.lang.reflect.Field;

/** user right type */
public class UserRightType extends BaseType
{
	/**
	 * The value is fixed so that serialized instances stay readable when this class changes.
	 */
	final static long serialVersionUID = -8904485408518343534L;
	
	/** no rights */
	public static final UserRightType NONE = new UserRightType("none", 0x0, false);
	/**
	 * Each single right owns one distinct bit, so rights can be ORed into masks and tested
	 * independently. A new right needs a bit that no other right uses.
	 */
	public static final UserRightType ASSIGN = new UserRightType("assign", 0x1, false);
	public static final UserRightType AUTHORIZE = new UserRightType("authorize", 0x2, false);
	/** modify content and attached files */
	public static final UserRightType CONTENT = new UserRightType("content", 0x4, false);
	/** create objects on database */
	public static final UserRightType CREATE = new UserRightType("create", 0x8, false);
	/** delete handled sent jobs */
	public static final UserRightType DELETE_HANDLED = new UserRightType("delete handled", 0x10, false);
	/** delete not-started jobs */
	public static final UserRightType DELETE_NEW = new UserRightType("delete new", 0x20, false);
	@Deprecated
	public static final UserRightType HANDLE_FAILURE = new UserRightType("handle failure", 0x40, false);
	/** view profiles and create new profiles */
	public static final UserRightType PROFILES = new UserRightType("profiles", 0x80, false);
	public static final UserRightType RECIPIENTS = new UserRightType("recipients", 0x100, false);
	public static final UserRightType SCHEDULE = new UserRightType("schedule", 0x200, false);
	public static final UserRightType SENDER_DEFINITION = new UserRightType("sender definition", 0x400, false);
	public static final UserRightType TEST_SEND = new UserRightType("test send", 0x800, false);
	public static final UserRightType TRACKING = new UserRightType("tracking", 0x1000, false);
	public static final UserRightType CHANGE_JOB_INFO = new UserRightType("change job info", 0x2000, false);
	public static final UserRightType VIEW_JOB = new UserRightType("view job", 0x4000, false);
	public static final UserRightType CREATE_REPORT = new UserRightType("create report", 0x8000, false);
	public static final UserRightType DELETE_REPORT = new UserRightType("delete report", 0x10000, false);
	public static final UserRightType EXECUTE_REPORT = new UserRightType("execute report", 0x20000, false);
	public static final UserRightType EDIT_REPORT = new UserRightType("edit report", 0x40000, false);
	public static final UserRightType DROP_INS = new UserRightType("drop-ins", 0x80000, false);
	/**
	 * The name text differs from the field name. getTypeByName matches on the name text, so the
	 * prefix "adm" can return this, ADMIN_DATASETS or ADMIN, whichever field reflection yields
	 * first; the exact name "admin" returns ADMIN.
	 */
	public static final UserRightType ADMIN_TARGETGROUPS = new UserRightType("administer db", 0x100000, false);
	public static final UserRightType ADMIN_DATASETS = new UserRightType("admin datasets", 0x200000, false);
	
	/** administer web API interface links rights */
	public static final UserRightType ADMIN_WA_INTERFACE_LINKS = new UserRightType("interface links", 0x400000, false);
	
	/** administer content template rights */
	public static final UserRightType CONTENT_TEMPLATES = new UserRightType("content templates", 0x800000, false);
	
	/** manage variants when creating A/B jobs */
	public static final UserRightType MANAGE_VARIANTS = new UserRightType("manage variants", 0x1000000, false);
	
	/** edit suppression list data */
	public static final UserRightType EDIT_SUPPRESSION_LIST_DATA = new UserRightType("editSuppressionListData", 0x2000000, false);
	
	/** must be called "group admin" on client */
	public static final UserRightType GROUP_ADMIN = new UserRightType("groupAdmin", 0x4000000, false);
	
	/** edit common configuration values (SMTP server, HTML editor font) in scope */
	public static final UserRightType EDIT_SCOPE_WIDE_SETTINGS = new UserRightType("editScopeWideSettings", 0x8000000, true);
	
	/** view all jobs in scope */
	public static final UserRightType VIEW_ALL_IN_SCOPE = new UserRightType("viewAllInScope", 0x10000000, false);
	
	/** special data protection off right that is always granted to a user... */
	public static final UserRightType DATA_PROTECTION_OFFICER = new UserRightType("dataProtectionOfficer", 0x20000000, true);
	
	/** administer tasks */
	public static final UserRightType ADMIN = new UserRightType("admin", 0x80000000, false);

	// only using rights for convenience ----------------------------------------------------------------
	/** needed rights for a normal user */
	public static final UserRightType ROLE_USER = new UserRightType("role: user", CREATE.mValue | PROFILES.mValue | CREATE_REPORT.mValue | DROP_INS.mValue, false);
	/**
	 * Role values are ORs of rights declared above them. Static fields initialise in textual
	 * order, so moving a role above a field it reads makes that field still null and throws.
	 * ROLE_USER is 0x8 | 0x80 | 0x8000 | 0x80000 = 0x88088.
	 */
	public static final UserRightType ROLE_JOB_EDITOR = new UserRightType("role: job editor", CHANGE_JOB_INFO.mValue, false);
	public static final UserRightType ROLE_ADDRESSOR = new UserRightType("role: addressor", RECIPIENTS.mValue, false);
	public static final UserRightType ROLE_AUTHOR = new UserRightType("role: author", CONTENT.mValue, false);
	/**
	 * This includes the job editor role, giving 0x1 | 0x2000 | 0x10 | 0x20 = 0x2031.
	 */
	public static final UserRightType ROLE_OWNER = new UserRightType("role: owner", ASSIGN.mValue | ROLE_JOB_EDITOR.mValue | DELETE_HANDLED.mValue | DELETE_NEW.mValue, false);
	public static final UserRightType ROLE_SCHEDULER = new UserRightType("role: scheduler", SCHEDULE.mValue, false);
	public static final UserRightType ROLE_SEND_AUTHORIZER = new UserRightType("role: send authorizer", AUTHORIZE.mValue, false);
	public static final UserRightType ROLE_TRACKER = new UserRightType("role: tracker", TRACKING.mValue, false);
	/**
	 * This is 0x800 | 0x400 = 0xC00. The creator role below ORs all roles above it plus VIEW_JOB
	 * to 0x7F37. The A/B creator role adds MANAGE_VARIANTS for 0x1007F37.
	 */
	public static final UserRightType ROLE_TEST_SENDER = new UserRightType("role: test sender", TEST_SEND.mValue | SENDER_DEFINITION.mValue, false);
	/** needed rights to have the power of creating a job (all roles) */
	public static final UserRightType ROLE_CREATOR = new UserRightType("role: creator", ROLE_ADDRESSOR.mValue | ROLE_AUTHOR.mValue | ROLE_OWNER.mValue | ROLE_SCHEDULER.mValue
			| ROLE_SEND_AUTHORIZER.mValue | ROLE_TRACKER.mValue | ROLE_TEST_SENDER.mValue | VIEW_JOB.mValue, false);
	/** special role for creating A/B-test jobs */
	public static final UserRightType ROLE_AB_CREATOR = new UserRightType("role: a/b-creator", ROLE_CREATOR.mValue | MANAGE_VARIANTS.mValue, false);
	/** role to create reports */
	public static final UserRightType ROLE_REPORT_CREATOR = new UserRightType("role: report creator", ASSIGN.mValue | DELETE_REPORT.mValue | EDIT_REPORT.mValue | EXECUTE_REPORT.mValue, false);

	// ---------------------------------------------------------------------------------------------
	/** bit mask */
	public final int mValue;
	/** if <code>true</code>, this right is always granted by default to a user in a single-user scope */
	public final boolean mAlwaysGrantedToSingleUser;

	/**
	 * Only the constants here and the public int cstr create instances.
	 */
	private UserRightType(String name, final int value, final boolean alwaysGrantedToSingleUser)
	{
		// The name carries the value, e.g. "create 8". ADMIN's 0x80000000 does not fit a positive
		// int, so it is stored as -2147483648 and its name ends with that.
		super(name + ' ' + value);
		mValue = value;
		mAlwaysGrantedToSingleUser = alwaysGrantedToSingleUser;
	}

	/** cstr */
	public UserRightType(final int value)
	{
		// Custom rights all share one label and are never returned by getTypeByName, because they
		// are not fields of this class.
		this("custom right", value, false);
	}

	/** finds the declared type whose name (without the trailing value) is the given text, else the first that starts with it */
	public static UserRightType getTypeByName(final String name)
	{
		try
		{
			UserRightType prefixMatch = null;
			// Only the static fields of this type qualify, including the roles, so "role" matches
			// whichever role reflection yields first. A null name throws from startsWith, and an
			// empty name matches the first qualifying field.
			for (Field field : UserRightType.class.getDeclaredFields())
			{
				if (field.getType().isAssignableFrom(UserRightType.class))
				{
					final UserRightType type = (UserRightType) field.get(null);
					// This strips the trailing value after the last space, e.g. "delete handled
					// 16" becomes "delete handled".
					int index = type.mName.lastIndexOf(' ');
					final String part = index > -1 ? type.mName.substring(0, index) : type.mName;
					if (part.equals(name))
					{
						return type;
					}
					if (prefixMatch == null && part.startsWith(name))
					{
						prefixMatch = type;
					}
				}
			}
			return prefixMatch;
		}
		catch (IllegalAccessException ex)
		{
			return null;
		}
	}

}
