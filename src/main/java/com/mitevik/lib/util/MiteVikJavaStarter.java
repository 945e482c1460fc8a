/*
 * Launches a main class named on the command line after extending the system class path with
 * entries read from a file named by a system property. findClassPathComponents parses that file,
 * using addJARDir to expand directory entries into archive paths, and then drops excluded jars.
 * Each entry is appended to the system class loader by reflection and to java.class.path before
 * the start class is loaded by name. In the development environment, TomcatStarter's static
 * redirect list may first be replaced, and the start class then runs inside
 * NoSysExitSecurityManager.run.
 */
package com.mitevik.lib.util;

import com.mitevik.lib.servlet.TomcatStarter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import jdk.internal.loader.BuiltinClassLoader;

/**
 * Стартер Java, который находит нужные JAR-архивы для CP
 */
public class MiteVikJavaStarter {

    public static final String INCLUDE_DIR_PREFIX = "dir=";
    public static final String INCLUDE_JAR_PREFIX = "jar=";
    public static final String INCLUDE_JARDIR_PREFIX = "jardir=";
    public static final String INCLUDE_JARDIRREC_PREFIX = "jardirrec=";
    public static final String EXCLUDE_PATTERN_PREFIX = "excludeJarsWithNameContaining=";

    private MiteVikJavaStarter() {
    }

    public static void main(final String[] args) {
        // The first argument names the class to launch and the rest are passed on; e.g. args
        // {"a.B", "x", "y"} gives startClassName a.B and startArgs {x, y}, and one argument gives
        // an empty startArgs.
        if (args.length == 0) {
            throw new IllegalArgumentException("No start class given");
        }
        String startClassName = args[0];
        String[] startArgs = new String[args.length - 1];
        System.arraycopy(args, 1, startArgs, 0, args.length - 1);

        Vector<String> startClassPathElements = findClassPathComponents();
        if (!startClassPathElements.isEmpty()) {
            try {
                // аналог класслоадеровского внедрения в CP
                Method appendClassPath = BuiltinClassLoader.class.getDeclaredMethod("appendClassPath", String.class);
                // appendClassPath is non-public, so it is opened here; the cast below assumes the
                // system class loader is a BuiltinClassLoader.
                appendClassPath.setAccessible(true);
                BuiltinClassLoader classLoader = (BuiltinClassLoader) ClassLoader.getSystemClassLoader();
                // The property is rebuilt alongside the loader so readers of java.class.path see
                // the added entries; the separator is skipped while the value is empty, so it
                // never starts with one.
                StringBuilder javaClassPath = new StringBuilder(System.getProperty("java.class.path"));
                for (String str: startClassPathElements) {
                    appendClassPath.invoke(classLoader, str);
                    if (!javaClassPath.isEmpty()) {
                        javaClassPath.append(File.pathSeparator);
                    }
                    javaClassPath.append(str);
                }
                System.setProperty("java.class.path", javaClassPath.toString());
                System.out.println("Classpath:");
                System.out
                      .println(
                         System
                            .getProperty("java.class.path")
                            .replace(String.valueOf(File.pathSeparatorChar),
                                     File.pathSeparatorChar + System.lineSeparator()
                            )
                      );
                System.out.println("-------");
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new Error(e);
            }

        }
        // if requested, redirect HTTP port 80 to the given secure port instead of the configured redirects
        if (DevelopmentUtilLib.isDevelopmentEnvironment()) {
            String redirPortStr = System.getProperty("mitevik.erlangen.secureRedirectPort");
            if (redirPortStr != null) {
                Vector<TomcatStarter.ZHttpToHttpsRedirectInfo> allRedir = new Vector<>();
                // A single entry sending port 80 to the configured port, e.g. a property value of
                // 8443 gives (80, null, 8443); the whole field is overwritten by reflection.
                allRedir.add(new TomcatStarter.ZHttpToHttpsRedirectInfo(80, null, Integer.parseInt(redirPortStr)));
                try {
                    Field toReplace = TomcatStarter.class.getDeclaredField("sAddressesThatMustBeRedirectedToHttps");
                    toReplace.setAccessible(true);
                    toReplace.set(null, allRedir);
                } catch(NoSuchFieldException | IllegalAccessException e) {
                    throw new Error(e);
                }
            }
        }
        NoSysExitSecurityManager.run(() -> {
            try {
                Class<?> startClass = Class.forName(startClassName);
                Method mainMethod = startClass.getMethod("main", String[].class);
                // The array is wrapped in an Object[] so invoke passes it as the one String[]
                // parameter instead of spreading it as varargs.
                mainMethod.invoke(null, new Object[]{startArgs});
            } catch (InvocationTargetException e) {
                // Exceptions from the start class's main are printed, not rethrown, so main
                // returns normally after them.
                System.out.println("Exception during call of " + startClassName + ".main");
                if (e.getTargetException() != null) {
                    e.getTargetException().printStackTrace();
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
                throw new Error(e);
            }
        });
    }

    /**
     * Reads the file named by mitevik.starter.cpfile, one entry per line. Prefixes match in any case
     * and unknown lines are ignored. Entries keep file order; without the property or the file the
     * result is empty.
     */
    private static Vector<String> findClassPathComponents() {
        Vector<String> result = new Vector<>();
        // Exclude patterns are only collected while reading and applied after the whole file is
        // read, so an exclude line also affects entries listed above it.
        Vector<String> excludes = new Vector<>();
        // Read CP from file
        String cpFileName = System.getProperty("mitevik.starter.cpfile");
        if (cpFileName != null) {
            File cpFile = new File(cpFileName);
            if (cpFile.exists() && cpFile.isFile()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(cpFile))) {
                    String curLine = reader.readLine();
                    while (curLine != null) {
                        // Prefixes are tested on the lower-cased line, but values are cut from the
                        // trimmed original, so path case survives; e.g. "DIR=C:\libs\" gives
                        // "C:\libs/".
                        String trimmed = curLine.trim();
                        String lowerCaseTrimmed = trimmed.toLowerCase();
                        if (lowerCaseTrimmed.startsWith(INCLUDE_DIR_PREFIX)) {
                            String dir = trimmed.substring(INCLUDE_DIR_PREFIX.length());
                            // Directory entries always end in "/": one trailing backslash is
                            // replaced, and a missing slash is appended, e.g. "dir=classes" gives
                            // "classes/".
                            if (dir.endsWith("\\")) {
                                dir = dir.substring(0, dir.length() - 1) + "/";
                            } else if (!dir.endsWith("/")) {
                                dir = dir + "/";
                            }
                            result.add(dir);
                        } else if (lowerCaseTrimmed.startsWith(INCLUDE_JAR_PREFIX)) {
                            if (lowerCaseTrimmed.endsWith(".jar") || lowerCaseTrimmed.endsWith(".zip")) {
                                result.add(trimmed.substring(INCLUDE_JAR_PREFIX.length()));
                            }
                        } else if (lowerCaseTrimmed.startsWith(INCLUDE_JARDIR_PREFIX)) {
                            addJARDir(new File(trimmed.substring(INCLUDE_JARDIR_PREFIX.length())), result, false);
                        } else if (lowerCaseTrimmed.startsWith(INCLUDE_JARDIRREC_PREFIX)) {
                            addJARDir(new File(trimmed.substring(INCLUDE_JARDIRREC_PREFIX.length())), result, true);
                        } else if (lowerCaseTrimmed.startsWith(EXCLUDE_PATTERN_PREFIX.toLowerCase())) {
                            excludes.add(trimmed.substring(EXCLUDE_PATTERN_PREFIX.length()));
                        }
                        curLine = reader.readLine();
                    }
                } catch (IOException e) {
                    // keep incompletely built result
                }
            }

        }
        // remove jars whose path contains an exclude pattern
        for (int i = 0; i < excludes.size(); i++) {
            // Each pattern is a plain substring match on the whole path; only entries ending in
            // lower-case ".jar" are candidates, so directory and .zip entries are never removed.
            String curExPattern = excludes.elementAt(i);
            // Walking backwards lets removeElementAt shift later elements without skipping the
            // next one.
            for (int j = result.size() - 1; j >= 0; j--) {
                String curJar = result.get(j);
                if (curJar.endsWith(".jar") && curJar.contains(curExPattern)) {
                    result.removeElementAt(j);
                }
            }
        }
        return result;
    }

    /**
     * Appends canonical paths of .jar and .zip files in dir, with the extension matched in any
     * case, and recurses only when recurseSubdirs is true; a non-directory adds nothing.
     */
    private static void addJARDir(File dir, Vector<String> jarPaths, boolean recurseSubdirs) {
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        // listFiles returns null on an I/O error, so such a directory contributes nothing; entries
        // follow listFiles order, which is not guaranteed to be sorted.
        File[] dirContent = dir.listFiles();
        if (dirContent != null) {
            for (File curFile : dirContent) {
                if (curFile.isFile()) {
                    String nameLowerCase = curFile.getName().toLowerCase();
                    if (nameLowerCase.endsWith(".jar") || nameLowerCase.endsWith(".zip")) {
                        try {
                            jarPaths.add(curFile.getCanonicalPath());
                        } catch (IOException e) {
                            // ignore untraceable full path
                        }
                    }
                } else if (recurseSubdirs) {
                    addJARDir(curFile, jarPaths, true);
                }
            }

        }
    }
}
