package com.mitevik.lib.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Writes timestamped lines to a ring of numbered log files in one folder. Messages at or above a
 * minimum priority are also echoed to the console. A status file records the current log file, so
 * a restart can keep appending to it.
 */
public class SimpleLogger {

  public static final int HIGH_PRIO = 2;
  public static final int NORMAL_PRIO = 1;
  public static final int LOW_PRIO = 0;
  public static final int DEFAULT_MINIMUM_PRIO_FOR_OUTPUT = NORMAL_PRIO;

  public static final String MINIMUM_HIGH_PRIO_TEXT = "silent";
  public static final String MINIMUM_NORMAL_PRIO_TEXT = "normal";
  public static final String MINIMUM_LOW_PRIO_TEXT = "verbose";

  private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  // local fields
  private FileWriter mCurrentLogFile;
  private String mLogFolderName;
  private String mLogFilePrefix;
  private FileWriter mMemoryLogFile;
  private int mLogFileCount;
  /**
   * Die Nummer der Logdatei, in die aktuell geloggt wird
   */
  private int mCurrentLogFileNumber;
  private long mLogFileMaxSize;
  private long mLogFileCurrentSize;
  /**
   * Mindestprioritaet, ab der Nachrichten auf der Konsole ausgegeben werden.
   */
  private int mMinimumPrioForOutput;

  /**
   * Konstruktor und Initialisierung von SimpleLogger
   *
   * @param pLogFolderName Name des Ordners, in den die Logdateien geschrieben werden sollen.
   * @param pLogFilePrefix Prefix, der vor die Dateinamen gehangen wird.
   * @param pLogFileCount Anzahl von Logdateien, die angelegt werden sollen.
   * @param pLogFileMaxSize Maximale Groesse eines Logfiles in Bytes.
   * @param pMinimumPrioForOutput Prioritaet, ab der Nachrichten auf der Konsole ausgegeben werden sollen.
   * @throws Error falls der Log-Ordner kein Verzeichnis ist.
   */
  public SimpleLogger(final String pLogFolderName, final String pLogFilePrefix, final int pLogFileCount,
      final long pLogFileMaxSize, final int pMinimumPrioForOutput) {

    mLogFolderName = pLogFolderName;

    final File logFolderFile = new File(mLogFolderName);

    // A missing folder is created with its parents. An existing non-directory aborts with an Error
    // that equals LOG_FOLDER_IS_NO_DIRECTORY.
    if (!logFolderFile.exists()) {
      logFolderFile.mkdirs();
    } else if (!logFolderFile.isDirectory()) {
      throw new Error("Log folder is no directory");
    }

    mLogFileCount = pLogFileCount;
    mLogFileMaxSize = pLogFileMaxSize;
    mLogFilePrefix = pLogFilePrefix;
    mMinimumPrioForOutput = pMinimumPrioForOutput;
    // Resumes the file named in the status file. Only when that yields nothing is file number 0
    // started afresh.
    mCurrentLogFile = getLastLogFile();
    if (mCurrentLogFile == null) {
      initializeNewLogFile();
    }
  }

  public String getLogFolder() {
    return mLogFolderName;
  }

  public void setMinimumPrioForOutput(final int pMinimumPrioForOutput) {
    mMinimumPrioForOutput = pMinimumPrioForOutput;
  }

  /**
   * Diese Methode schreibt die uebergebene Nachricht in die aktuelle Logdatei.
   *
   * @param pMessage Die uebergebene Nachricht.
   */
  private void writeMessageToLogfile(String pMessage) {

    // check if we have to switch to another log file
    if ((mLogFileCurrentSize + pMessage.length()) >= mLogFileMaxSize) {
      // Size counts message characters only, not the added line break or encoded bytes. Numbers
      // wrap: with a count of 3 they run 0, 1, 2, 0, overwriting the oldest file. A count of 0
      // makes the modulo throw ArithmeticException.
      mCurrentLogFileNumber++;

      // if the number of current logfile exceeds the number of existing logfiles, we start overwriting
      // the first log file
      mCurrentLogFileNumber = mCurrentLogFileNumber % mLogFileCount;

      initializeNewLogFile();
    }

    try {
      mCurrentLogFile.write(pMessage);
      mCurrentLogFile.write("\r\n");
      mCurrentLogFile.flush();
    } catch (final IOException ex) {
      // A failed write is reported on stderr and still added to the size.
      System.err.println("Unable to write to logfile, message: " + pMessage);
    }

    mLogFileCurrentSize += pMessage.length();
  }

  /**
   * Initializes a new logfile for the current log file number, replacing an existing one.
   */
  private void initializeNewLogFile() {
    // create a number with at least two digits
    final String numberText = new DecimalFormat("00").format(mCurrentLogFileNumber);
    // Number 3 gives prefix_03.log. Numbers from 100 on get three digits.
    final String filename = mLogFolderName + File.separator + mLogFilePrefix + "_" + numberText + ".log";

    File f = null;
    try {
      if (mCurrentLogFile != null) {
        mCurrentLogFile.close();
      }
      f = new File(filename);
      if (f.exists()) {
        boolean success = f.delete();
        if (!success) {
          System.err.println("Unable to delete file " + f.getAbsolutePath());
        }
      }

      // The old file was deleted above, so append mode still starts with an empty file.
      mCurrentLogFile = new FileWriter(filename, true);
      // The size must be reset before the message below is logged, or that message could trigger
      // another switch. The call re-enters the synchronized logMessage on the same thread.
      mLogFileCurrentSize = 0;

      this.logMessage("Switching to new log file: " + f.getAbsolutePath(), NORMAL_PRIO, true);

      // write File Description to File
      File logStatus = new File(getLogFolder() + File.separator + mLogFilePrefix + "logStatus.txt");
      if (logStatus.exists()) {
        boolean success = logStatus.delete();
        if (!success) {
          System.err.println("Unable to create file " + logStatus.getAbsolutePath());
        }
      }
      // The status file holds only the absolute path of the current log, which getLastLogFile
      // reads back.
      FileWriter fw = new FileWriter(logStatus);
      fw.write(f.getAbsolutePath());
      fw.close();
    } catch (IOException e) {
      if (f != null) {
        System.err.println("Unable to initialize file " + f.getAbsolutePath());
      }
    }
  }

  /**
   * Returns...
   * <ul>
   * <li>null, if the last log file could not be determined or opened for append.</li>
   * <li>otherwise the FileWriter used for the appending</li>
   * </ul>
   */
  private FileWriter getLastLogFile() {
    String file = null;
    BufferedReader input = null;
    FileWriter fw = null;
    try {
      input = new BufferedReader(new FileReader(mLogFolderName + File.separator + mLogFilePrefix
          + "logStatus.txt"), 100);
    } catch (FileNotFoundException e) {
      System.out.println("Last log file could not be determined, overwriting existing one.");
    }
    if (input != null) {
      try {
        file = input.readLine();
        input.close();
        if (file != null) {
          // Starting from the resumed file's length lets rotation continue where the last run
          // stopped.
          mLogFileCurrentSize = new File(file).length();
          fw = new FileWriter(file, true);
          final String name = new File(file).getName();
          mCurrentLogFileNumber = Integer.parseInt(name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf(".log")));
        }
      } catch (IOException e) {
        System.out.println("Last log file could not be determined, overwriting existing one.");
      }
    }
    // A missing, empty or unreadable status file gives null, and the constructor then starts a new
    // file.
    if (file == null) {
      return null;
    }
    return fw;
  }

  /**
   * Logs a single message.
   *
   * @param pMessage The message to be logged.
   * @param pPriority The priority of the message<code>(LOW_PRIO, NORMAL_PRIO or HIGH_PRIO)</code>
   * @param pToFile Messages will be written only to file, if pToFile is true, even if the priority is lower than
   * mMinimumPrioForOutput
   */
  public synchronized void logMessage(final String pMessage, final int pPriority, final boolean pToFile) {

    if (pToFile) {
      writeMessageToLogfile(getTimestamp() + "\t" + pMessage);
    }

    // Console output depends only on priority. File output depends only on pToFile.
    if (pPriority >= mMinimumPrioForOutput) {
      System.out.println(pMessage);
    }

  }

  /**
   * Logs a vector of messages.
   *
   * @param pMessages
   * @param pPriority
   * @param pToFile
   */
  public synchronized void logMessage(final Vector<String> pMessages, final int pPriority, final boolean pToFile) {
    for (int i = 0; i < pMessages.size(); i++) {
      if (pToFile) {
        writeMessageToLogfile(getTimestamp() + "\t" + pMessages.elementAt(i));
      }
      if (pPriority >= mMinimumPrioForOutput) {
        System.out.println(pMessages.elementAt(i));
      }
    }
  }

  private String getTimestamp() {
    synchronized (TIMESTAMP_FORMAT) {
      return TIMESTAMP_FORMAT.format(new Date(), new StringBuffer(), new FieldPosition(1)).toString();
    }
  }

  /**
   * Writes out the memory usage to memory.log only if mMinimumPrioForOutput is <code>LOW_PRIO</code>
   */
  public synchronized void memoryLog() {
    // Active only at verbose level. The memory log is opened lazily and gets its header once.
    // Write errors are dropped.
    if (mMinimumPrioForOutput == LOW_PRIO) {
      try {
        if (mMemoryLogFile == null) {
          mMemoryLogFile = new FileWriter(getLogFolder() + File.separator + mLogFilePrefix + "_memory.log");
          mMemoryLogFile.write("Time\tTotal Memory\r\n");
        }
        mMemoryLogFile.write(new Date() + "\t" + Runtime.getRuntime().totalMemory() + "\r\n");
        mMemoryLogFile.flush();
      } catch (final IOException ex) {
      }
    }
  }

  public static class Error
      extends RuntimeException {

    private Error(final String pMessage) {
      super(pMessage);
    }

    @Override
    public boolean equals(final Object pO) {
      // Equality uses the message only, so a thrown Error matches the LOG_FOLDER_IS_NO_DIRECTORY
      // constant.
      return ((pO instanceof Error) && (getMessage().equals(((Error) pO).getMessage())));
    }

    public final static Error LOG_FOLDER_IS_NO_DIRECTORY = new Error("Log folder is no directory");
  }
}
