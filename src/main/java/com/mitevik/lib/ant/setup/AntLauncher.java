package com.mitevik.lib.ant.setup;

import com.mitevik.lib.util.NoSysExitSecurityManager;

import org.apache.tools.ant.Main;

/**
 * Starts Ant programmatically without letting System.exit() shut down the JVM.
 */
public class AntLauncher {

  /**
   * Only the static start method is used; no instances.
   */
  private AntLauncher() {
  }

  /**
   * Runs Ant programmatically.
   */
  public static void start(final String[] args) {
    // Run Ant main() under the no-exit security manager.
    NoSysExitSecurityManager.run(
      () -> {
        try {
          // Ant may call System.exit() when done; under the security manager that call surfaces as
          // the SecurityException below instead of ending the JVM.
          Main.main(args);
        } catch (SecurityException ex) {
          // The exception may come from a blocked System.exit() call.
          NoSysExitSecurityManager.checkForSystemExit(ex);
        }
      }
    );
  }

}
