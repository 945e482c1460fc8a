/*
 * STAND-IN for the Windows-only native library "lsoftlib" (lsoftlib.dll), which the tree does not
 * hold. It gives the native methods of com.mitevik.lib.win.RegistryUtil, ShellUtil and ServiceUtil
 * a Linux/JNI body (liblsoftlib.so), so that the code paths that call them run on this machine.
 *
 * - The Windows registry is kept in a text file: system property "win.registry.file", else
 *   $HOME/.win-registry. One value a line: KEY<TAB>NAME<TAB>S|I<TAB>VALUE, where KEY is
 *   "HKEY_...\path" (compared case-insensitively, like the registry). A key exists while it holds
 *   a value. A missing value reads as null; a key with subkeys cannot be deleted.
 * - Windows users, user privileges, file rights and services are kept in the same file, under
 *   HKEY_LOCAL_MACHINE\SAM\Users\<user>, HKEY_LOCAL_MACHINE\SECURITY\Privileges\<user>,
 *   FILERIGHTS\<file> and HKEY_LOCAL_MACHINE\SYSTEM\CurrentControlSet\Services\<service>
 *   (ObjectName = start account). Existing local (passwd) users count as Windows users too.
 * - userIsAdmin: effective uid 0. The platform is reported as Windows 10 workstation (NT 10.0);
 *   system metrics are 0; short paths are the long paths; volumeIsNTFS checks the file system type.
 * - createShellLink writes a small text file (Target, Arguments, WorkingDirectory, Icon) at the
 *   link path; createWindowsProcess runs the command line detached with /bin/sh in the given folder.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *            -o target/native/liblsoftlib.so stubs/native/lsoftlib.c -lpthread
 * Run with -Djava.library.path=target/native
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/statfs.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

#define NTFS_SUPER_MAGIC 0x5346544e

typedef struct {
	char *key;
	char *name;
	char type;
	char *value;
} Entry;

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static Entry *sEntries;
static int sCount;
static char sFile[4096];

/* ---------------------------------------------------------------- helpers */

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
	jclass c = (*env)->FindClass(env, cls);
	if (c != NULL) {
		(*env)->ThrowNew(env, c, msg);
	}
}

static char *dupStr(JNIEnv *env, jstring s) {
	if (s == NULL) {
		return NULL;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static char *join(const char *a, const char *b) {
	char *r = malloc(strlen(a) + strlen(b) + 2);
	sprintf(r, "%s\\%s", a, b);
	return r;
}

static void determineFile(JNIEnv *env) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring val = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "win.registry.file"));
	if (val != NULL) {
		char *f = dupStr(env, val);
		snprintf(sFile, sizeof(sFile), "%s", f);
		free(f);
	} else {
		const char *home = getenv("HOME");
		snprintf(sFile, sizeof(sFile), "%s/.win-registry", home != NULL ? home : ".");
	}
}

static void clearEntries(void) {
	for (int i = 0; i < sCount; i++) {
		free(sEntries[i].key);
		free(sEntries[i].name);
		free(sEntries[i].value);
	}
	free(sEntries);
	sEntries = NULL;
	sCount = 0;
}

static void addEntry(const char *key, const char *name, char type, const char *value) {
	sEntries = realloc(sEntries, (sCount + 1) * sizeof(Entry));
	sEntries[sCount].key = strdup(key);
	sEntries[sCount].name = strdup(name);
	sEntries[sCount].type = type;
	sEntries[sCount].value = strdup(value);
	sCount++;
}

static void removeEntry(int i) {
	free(sEntries[i].key);
	free(sEntries[i].name);
	free(sEntries[i].value);
	sEntries[i] = sEntries[--sCount];
}

/* Locks and reads the file; every call that opens ends with regClose(). */
static void regOpen(JNIEnv *env) {
	pthread_mutex_lock(&sLock);
	determineFile(env);
	clearEntries();
	FILE *f = fopen(sFile, "r");
	if (f == NULL) {
		return;
	}
	char *line = NULL;
	size_t len = 0;
	while (getline(&line, &len, f) > 0) {
		line[strcspn(line, "\r\n")] = 0;
		char *key = strtok(line, "\t");
		char *name = strtok(NULL, "\t");
		char *type = strtok(NULL, "\t");
		char *value = strtok(NULL, "");
		if (key != NULL && name != NULL && type != NULL) {
			addEntry(key, name, type[0], value != NULL ? value : "");
		}
	}
	free(line);
	fclose(f);
}

static int regClose(int write) {
	int ok = 1;
	if (write) {
		FILE *f = fopen(sFile, "w");
		if (f == NULL) {
			ok = 0;
		} else {
			for (int i = 0; i < sCount; i++) {
				fprintf(f, "%s\t%s\t%c\t%s\n", sEntries[i].key, sEntries[i].name, sEntries[i].type, sEntries[i].value);
			}
			ok = fclose(f) == 0;
		}
	}
	pthread_mutex_unlock(&sLock);
	return ok;
}

static int find(const char *key, const char *name) {
	for (int i = 0; i < sCount; i++) {
		if (strcasecmp(sEntries[i].key, key) == 0 && strcasecmp(sEntries[i].name, name) == 0) {
			return i;
		}
	}
	return -1;
}

/* 1 if the key holds a value, 2 if it has a subkey, else 0 */
static int keyState(const char *key) {
	size_t l = strlen(key);
	int state = 0;
	for (int i = 0; i < sCount; i++) {
		if (strncasecmp(sEntries[i].key, key, l) == 0) {
			if (sEntries[i].key[l] == 0) {
				state |= 1;
			} else if (sEntries[i].key[l] == '\\') {
				state |= 2;
			}
		}
	}
	return state;
}

static void removeKey(const char *key) {
	size_t l = strlen(key);
	for (int i = sCount - 1; i >= 0; i--) {
		if (strncasecmp(sEntries[i].key, key, l) == 0 && (sEntries[i].key[l] == 0 || sEntries[i].key[l] == '\\')) {
			removeEntry(i);
		}
	}
}

static void setValue(const char *key, const char *name, char type, const char *value) {
	int i = find(key, name);
	if (i >= 0) {
		removeEntry(i);
	}
	addEntry(key, name, type, value);
}

static char *fullKey(JNIEnv *env, jstring root, jstring path) {
	char *r = dupStr(env, root);
	char *p = dupStr(env, path);
	char *k = join(r, p);
	free(r);
	free(p);
	return k;
}

/* ---------------------------------------------------------------- RegistryUtil */

#define REG_EX "com/mitevik/lib/win/RegistryException"

JNIEXPORT jstring JNICALL Java_com_mitevik_lib_win_RegistryUtil_getStringValue(JNIEnv *env, jclass cls, jstring root, jstring path, jstring name) {
	char *key = fullKey(env, root, path);
	char *n = dupStr(env, name);
	jstring result = NULL;
	regOpen(env);
	int i = find(key, n);
	if (i >= 0 && sEntries[i].type != 'S') {
		throwNew(env, REG_EX, "value is not a string value");
	} else if (i >= 0) {
		result = (*env)->NewStringUTF(env, sEntries[i].value);
	}
	regClose(0);
	free(key);
	free(n);
	return result;
}

JNIEXPORT jobject JNICALL Java_com_mitevik_lib_win_RegistryUtil_getIntValue(JNIEnv *env, jclass cls, jstring root, jstring path, jstring name) {
	char *key = fullKey(env, root, path);
	char *n = dupStr(env, name);
	jobject result = NULL;
	regOpen(env);
	int i = find(key, n);
	if (i >= 0 && sEntries[i].type != 'I') {
		throwNew(env, REG_EX, "value is not a DWORD value");
	} else if (i >= 0) {
		jclass integer = (*env)->FindClass(env, "java/lang/Integer");
		jmethodID valueOf = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
		result = (*env)->CallStaticObjectMethod(env, integer, valueOf, (jint)atol(sEntries[i].value));
	}
	regClose(0);
	free(key);
	free(n);
	return result;
}

static void setAndStore(JNIEnv *env, const char *exClass, char *key, char *name, char type, const char *value) {
	regOpen(env);
	setValue(key, name, type, value);
	if (!regClose(1)) {
		throwNew(env, exClass, "registry file could not be written");
	}
	free(key);
	free(name);
}

JNIEXPORT void JNICALL Java_com_mitevik_lib_win_RegistryUtil_setStringValue(JNIEnv *env, jclass cls, jstring root, jstring path, jstring name, jstring value) {
	if (value == NULL) {
		throwNew(env, REG_EX, "value is null");
		return;
	}
	char *v = dupStr(env, value);
	setAndStore(env, REG_EX, fullKey(env, root, path), dupStr(env, name), 'S', v);
	free(v);
}

JNIEXPORT void JNICALL Java_com_mitevik_lib_win_RegistryUtil_setIntValue(JNIEnv *env, jclass cls, jstring root, jstring path, jstring name, jint value) {
	char v[16];
	snprintf(v, sizeof(v), "%d", (int)value);
	setAndStore(env, REG_EX, fullKey(env, root, path), dupStr(env, name), 'I', v);
}

JNIEXPORT void JNICALL Java_com_mitevik_lib_win_RegistryUtil_deleteEntry(JNIEnv *env, jclass cls, jstring root, jstring path, jstring name) {
	char *key = fullKey(env, root, path);
	char *n = dupStr(env, name);
	regOpen(env);
	int i = find(key, n);
	if (i >= 0) {
		removeEntry(i);
	}
	if (!regClose(i >= 0)) {
		throwNew(env, REG_EX, "registry file could not be written");
	}
	free(key);
	free(n);
}

JNIEXPORT void JNICALL Java_com_mitevik_lib_win_RegistryUtil_deleteKey(JNIEnv *env, jclass cls, jstring root, jstring path, jstring keyName) {
	char *parent = fullKey(env, root, path);
	char *n = dupStr(env, keyName);
	char *key = join(parent, n);
	regOpen(env);
	int state = keyState(key);
	if (state == 0) {
		regClose(0);
		throwNew(env, REG_EX, "key not found");
	} else if (state & 2) {
		regClose(0);
		throwNew(env, REG_EX, "key has subkeys");
	} else {
		removeKey(key);
		if (!regClose(1)) {
			throwNew(env, REG_EX, "registry file could not be written");
		}
	}
	free(parent);
	free(n);
	free(key);
}

/* ---------------------------------------------------------------- ShellUtil */

#define SHELL_EX "com/mitevik/lib/win/ShellException"
#define IO_EX "java/io/IOException"
#define USERS_KEY "HKEY_LOCAL_MACHINE\\SAM\\Users"
#define PRIVILEGES_KEY "HKEY_LOCAL_MACHINE\\SECURITY\\Privileges"
#define SERVICES_KEY "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services"

JNIEXPORT void JNICALL Java_com_mitevik_lib_win_ShellUtil_createShellLink(JNIEnv *env, jclass cls, jstring linkPath, jstring targetPath, jstring commandLine, jstring workingDir, jstring iconFile, jint iconIndex) {
	char *link = dupStr(env, linkPath);
	char *target = dupStr(env, targetPath);
	char *args = dupStr(env, commandLine);
	char *dir = dupStr(env, workingDir);
	char *icon = dupStr(env, iconFile);
	FILE *f = fopen(link, "w");
	if (f == NULL) {
		throwNew(env, SHELL_EX, strerror(errno));
	} else {
		fprintf(f, "Target=%s\nArguments=%s\nWorkingDirectory=%s\nIconFile=%s\nIconIndex=%d\n",
				target, args ? args : "", dir ? dir : "", icon ? icon : "", (int)iconIndex);
		fclose(f);
	}
	free(link);
	free(target);
	free(args);
	free(dir);
	free(icon);
}

JNIEXPORT jboolean JNICALL Java_com_mitevik_lib_win_ShellUtil_userIsAdmin(JNIEnv *env, jclass cls) {
	return geteuid() == 0;
}

JNIEXPORT jint JNICALL Java_com_mitevik_lib_win_ShellUtil_getPlatformID(JNIEnv *env, jclass cls) {
	return 2; /* VER_PLATFORM_WIN32_NT */
}

JNIEXPORT jint JNICALL Java_com_mitevik_lib_win_ShellUtil_getPlatformMajorVersion(JNIEnv *env, jclass cls) {
	return 10;
}

JNIEXPORT jint JNICALL Java_com_mitevik_lib_win_ShellUtil_getPlatformMinorVersion(JNIEnv *env, jclass cls) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mitevik_lib_win_ShellUtil_getPlatformProductType(JNIEnv *env, jclass cls) {
	return 1; /* NT_WORKSTATION */
}

JNIEXPORT jint JNICALL Java_com_mitevik_lib_win_ShellUtil_getPlatformSuiteMask(JNIEnv *env, jclass cls) {
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_mitevik_lib_win_ShellUtil_getShortPath(JNIEnv *env, jclass cls, jstring longFileName) {
	return longFileName;
}

JNIEXPORT jboolean JNICALL Java_com_mitevik_lib_win_ShellUtil_windowsUserExists(JNIEnv *env, jclass cls, jstring name) {
	char *n = dupStr(env, name);
	char *key = join(USERS_KEY, n);
	regOpen(env);
	int exists = keyState(key) != 0;
	regClose(0);
	exists = exists || getpwnam(n) != NULL;
	free(key);
	free(n);
	return exists;
}

JNIEXPORT void JNICALL Java_com_mitevik_lib_win_ShellUtil_createWindowsUser(JNIEnv *env, jclass cls, jstring username, jstring password, jstring fullname) {
	char *n = dupStr(env, username);
	char *full = dupStr(env, fullname);
	char *key = join(USERS_KEY, n);
	regOpen(env);
	if (keyState(key) != 0 || getpwnam(n) != NULL) {
		regClose(0);
		throwNew(env, SHELL_EX, "user already exists");
	} else {
		setValue(key, "FullName", 'S', full != NULL ? full : "");
		if (!regClose(1)) {
			throwNew(env, SHELL_EX, "registry file could not be written");
		}
	}
	free(key);
	free(n);
	free(full);
}

JNIEXPORT void JNICALL Java_com_mitevik_lib_win_ShellUtil_deleteWindowsUser(JNIEnv *env, jclass cls, jstring username) {
	char *n = dupStr(env, username);
	char *key = join(USERS_KEY, n);
	regOpen(env);
	int exists = keyState(key) != 0;
	removeKey(key);
	if (!regClose(exists) || !exists) {
		throwNew(env, SHELL_EX, "user not found");
	}
	free(key);
	free(n);
}

JNIEXPORT jboolean JNICALL Java_com_mitevik_lib_win_ShellUtil_volumeIsNTFS(JNIEnv *env, jclass cls, jstring driveName) {
	char *d = dupStr(env, driveName);
	struct statfs st;
	int rc = statfs(d, &st);
	free(d);
	if (rc != 0) {
		throwNew(env, IO_EX, strerror(errno));
		return JNI_FALSE;
	}
	return st.f_type == NTFS_SUPER_MAGIC;
}

static void addRight(JNIEnv *env, jstring filename, const char *user, jint rights) {
	char *f = dupStr(env, filename);
	if (access(f, F_OK) != 0) {
		throwNew(env, IO_EX, strerror(errno));
		free(f);
		return;
	}
	char *key = join("FILERIGHTS", f);
	char v[16];
	regOpen(env);
	int i = find(key, user);
	snprintf(v, sizeof(v), "%d", (int)(rights | (i >= 0 ? atol(sEntries[i].value) : 0)));
	setValue(key, user, 'I', v);
	if (!regClose(1)) {
		throwNew(env, IO_EX, "registry file could not be written");
	}
	free(key);
	free(f);
}

JNIEXPORT void JNICALL Java_com_mitevik_lib_win_ShellUtil_addFileRight(JNIEnv *env, jclass cls, jstring filename, jstring domainAndUser, jint rights) {
	char *u = dupStr(env, domainAndUser);
	addRight(env, filename, u, rights);
	free(u);
}

JNIEXPORT void JNICALL Java_com_mitevik_lib_win_ShellUtil_addFileRightForAll(JNIEnv *env, jclass cls, jstring filename, jint rights) {
	addRight(env, filename, "*", rights);
}

JNIEXPORT void JNICALL Java_com_mitevik_lib_win_ShellUtil_setUserPrivilege(JNIEnv *env, jclass cls, jstring username, jstring privilege, jboolean enable) {
	char *n = dupStr(env, username);
	char *p = dupStr(env, privilege);
	char *key = join(PRIVILEGES_KEY, n);
	regOpen(env);
	if (enable) {
		setValue(key, p, 'I', "1");
	} else if (find(key, p) >= 0) {
		removeEntry(find(key, p));
	}
	if (!regClose(1)) {
		throwNew(env, SHELL_EX, "registry file could not be written");
	}
	free(key);
	free(n);
	free(p);
}

JNIEXPORT void JNICALL Java_com_mitevik_lib_win_ShellUtil_createWindowsProcess(JNIEnv *env, jclass cls, jstring commandLine, jstring workingDir, jlong flags, jboolean shutdown) {
	char *cmd = dupStr(env, commandLine);
	char *dir = dupStr(env, workingDir);
	pid_t pid = fork();
	if (pid == 0) {
		/* the grandchild runs on its own, detached from the JVM */
		if (fork() == 0) {
			setsid();
			if (dir == NULL || chdir(dir) == 0) {
				execl("/bin/sh", "sh", "-c", cmd, (char *)NULL);
			}
			_exit(127);
		}
		_exit(0);
	} else if (pid < 0) {
		throwNew(env, SHELL_EX, strerror(errno));
	} else {
		waitpid(pid, NULL, 0);
	}
	free(cmd);
	free(dir);
}

JNIEXPORT jint JNICALL Java_com_mitevik_lib_win_ShellUtil_getSystemMetrics(JNIEnv *env, jclass cls, jint index) {
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_mitevik_lib_win_ShellUtil_getSystemMemory(JNIEnv *env, jclass cls) {
	return (jlong)sysconf(_SC_PHYS_PAGES) * (jlong)sysconf(_SC_PAGESIZE);
}

/* ---------------------------------------------------------------- ServiceUtil */

#define SERVICE_EX "com/mitevik/lib/win/ServiceException"

JNIEXPORT void JNICALL Java_com_mitevik_lib_win_ServiceUtil_setServiceStartAccount(JNIEnv *env, jclass cls, jstring serviceName, jstring account, jstring password) {
	char *s = dupStr(env, serviceName);
	char *a = dupStr(env, account);
	char *key = join(SERVICES_KEY, s);
	regOpen(env);
	if (keyState(key) == 0) {
		regClose(0);
		throwNew(env, SERVICE_EX, "service does not exist");
	} else {
		setValue(key, "ObjectName", 'S', a);
		if (!regClose(1)) {
			throwNew(env, SERVICE_EX, "registry file could not be written");
		}
	}
	free(key);
	free(s);
	free(a);
}

JNIEXPORT void JNICALL Java_com_mitevik_lib_win_ServiceUtil_uninstallService(JNIEnv *env, jclass cls, jstring serviceName) {
	char *s = dupStr(env, serviceName);
	char *key = join(SERVICES_KEY, s);
	regOpen(env);
	int exists = keyState(key) != 0;
	removeKey(key);
	if (!regClose(exists) || !exists) {
		throwNew(env, SERVICE_EX, "service does not exist");
	}
	free(key);
	free(s);
}
