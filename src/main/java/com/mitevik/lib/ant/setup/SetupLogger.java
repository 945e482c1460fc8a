package com.mitevik.lib.ant.setup;

import java.io.PrintStream;

import org.apache.tools.ant.DefaultLogger;

/**
 * Ant logger of the setup (given with "-logger" by AntSetup). It keeps the output stream that Ant
 * hands to it, so that the setup tasks can write into the global log/headless output even when
 * Ant runs quiet.
 */
public class SetupLogger extends DefaultLogger {

  /**
   * The stream of the last logger Ant set up; standard output until then.
   */
  private static PrintStream sOut = System.out;

  public static PrintStream getOutputStream() {
    return sOut;
  }

  @Override
  public void setOutputPrintStream(PrintStream pOut) {
    super.setOutputPrintStream(pOut);
    sOut = pOut;
  }
}
