package com.mitevik.lib.ant.setup;

import com.mitevik.lib.util.TextFileBreaker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.JOptionPane;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.util.KeepAliveInputStream;

/**
 * Shows a dialog window. Logs output into the global log from the main application.
 * Example:
 * 
 * &lt;setup:dialog title="Blaj" message="Kebabi baby" type="okinfo" property="bytt"/&gt;
 */
public class SetupDialogTask extends Task {

  private String mTitle;
  private String mMessage;
  private String mType;
  private String mProperty;

  public static final String TYPE_OK_INFO = "okinfo";
  public static final String TYPE_OK_ERROR = "okerror";
  public static final String TYPE_YES_NO = "yesno";

  private static final String OK_VALUE = "ok";
  private static final String YES_VALUE = "yes";
  private static final String NO_VALUE = "no";

  private static final String LINEBREAK = "\r\n";

  @Override
  public void execute() throws BuildException {
    if (mTitle == null || mTitle.isEmpty()) {
      throw new BuildException("title attribute is missing");
    }

    if (mMessage == null || mMessage.isEmpty()) {
      throw new BuildException("message attribute is missing");
    }

    if (mType == null || mType.isEmpty()) {
      throw new BuildException("type attribute is missing");
    }

    // Check main application for headless mode value
    String tmpHeadless = getProject().getProperty("headless");
    // No "headless" property means GUI mode; otherwise Ant's usual true/yes/on parsing applies.
    boolean headless = (tmpHeadless == null ? false : Project.toBoolean(tmpHeadless));

    String soyLicht = showDialog(mType, mTitle, mMessage, headless);

    // The answer is stored only when a property name was given.
    if (mProperty != null) {
      getProject().setProperty(mProperty, soyLicht);
    }
  }

  /**
   * Shows a dialog window.
   * 
   * @param dialogType SetupDialogTask.TYPE_OK_INFO, SetupDialogTask.TYPE_OK_ERROR or SetupDialogTask.TYPE_YES_NO.
   * @param title The dialog title.
   * @param message The dialog message.
   * @param headless If it is a headless JVM.
   * @return The ok, yes or no result, depending on type of dialog.
   * @throws BuildException On certain errors.
   */
  public static String showDialog(String dialogType, String title, String message, boolean headless) throws BuildException {
    if (headless) {
      // Log into the global log/headless output...
      return showDialogHeadless(dialogType, title, message);
    } else {
      // GUI style
      return showDialogGUI(dialogType, title, message);
    }
  }

  private static String showDialogGUI(String dialogType, String title, String message) {
    String result = null;

    title = title.trim();
    // The GUI message is wrapped at 80 columns; the title is only trimmed.
    message = TextFileBreaker.breakString(message, 80);
    // execute has already rejected a null or empty type, so the String switch gets a value.
    switch (dialogType) {
      // Informational dialog
      case TYPE_OK_INFO:
      // Error dialog
      case TYPE_OK_ERROR:
        // All Ok dialogs
        JOptionPane.showMessageDialog(
          null,
          message,
          title,
          dialogType.equals(TYPE_OK_INFO) ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE
        );
        result = OK_VALUE;
        break;
      case TYPE_YES_NO:
        // Yes/No question dialog
        int confirmed = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION);
        // Closing the dialog without answering counts as "no".
        if (confirmed == JOptionPane.YES_OPTION) {
          result = YES_VALUE;
        } else {
          result = NO_VALUE;
        }
        break;
      default:
        throw new BuildException("Incorrect type attribute: " + dialogType);
    }
    return result;
  }

  private static String showDialogHeadless(String dialogType, String title, String message) {
    // The headless box is 60 characters wide, the same width used to wrap title and message.
    StringBuffer sb = new StringBuffer();
    sb.append(LINEBREAK);
    sb.append(LINEBREAK);
    sb.append("============================================================");
    sb.append(LINEBREAK);
    sb.append(TextFileBreaker.breakString(title, 60));
    sb.append(LINEBREAK);
    sb.append("------------------------------------------------------------");
    sb.append(LINEBREAK);
    sb.append(TextFileBreaker.breakString(message, 60));
    sb.append(LINEBREAK);
    sb.append(LINEBREAK);

    // Unknown types are rejected before the prompt is printed.
    switch (dialogType) {
      case TYPE_OK_INFO:
      // Error dialog
      case TYPE_OK_ERROR:
        sb.append("[ENTER]");
        sb.append(LINEBREAK);
        break;
      case TYPE_YES_NO:
        sb.append("[Type 'Y' or 'N' and press ENTER]");
        sb.append(LINEBREAK);
        break;
      default:
        throw new BuildException("Incorrect type attribute: " + dialogType);
    }
    sb.append("============================================================");

    String result = null;
    PrintStream out = SetupLogger.getOutputStream();
    out.println(sb);
    out.flush();

    BufferedReader console = null;
    try {
      // KeepAliveInputStream keeps the close below from closing System.in, so later prompts can
      // still read the console.
      console = new BufferedReader(new InputStreamReader(new KeepAliveInputStream(System.in)));

      while (true) {
        String input = console.readLine();
        // For OK dialogs any line, even an empty one, counts as acknowledgement.
        if (dialogType.equals(TYPE_OK_INFO) || dialogType.equals(TYPE_OK_ERROR)) {
          // All Ok dialogs
          result = OK_VALUE;
          break;
        } else if (dialogType.equals(TYPE_YES_NO)) {
          // Yes/No question dialog
          if (input == null) {
            throw new IOException("End of console input reached.");
          }
          input = input.trim().toLowerCase();
          if ("y".equals(input)) {
            result = YES_VALUE;
            break;
          } else if ("n".equals(input)) {
            result = NO_VALUE;
            break;
          } else {
            out.println("[Please type 'Y' or 'N' and press ENTER]");
            out.println("============================================================");
            out.flush();
          }
        }
      }
    } catch (IOException e) {
      throw new BuildException("Failed to read input from console.", e);
    } finally {
      try {
        console.close();
      } catch (Exception e) {
        // IGNORE
      }
    }
    // A blank line separates the answer from the output that follows.
    out.println();
    return result;
  }

  /**
   * Sets the title for the dialog.
   * 
   * @param title
   */
  public void setTitle(String title) {
    mTitle = title;
  }

  /**
   * Set a message to show.
   * 
   * @param message
   */
  public void setMessage(String message) {
    mMessage = message;
  }

  /**
   * The type of the dialog window. Use <code>SetupDialogTask.TYPE_OK_INFO</code>,
   * <code>SetupDialogTask.TYPE_OK_ERROR</code> or
   * <code>SetupDialogTask.TYPE_YES_NO</code>
   * 
   * @param type
   *          'okinfo', 'okerror' or 'yesno'.
   */
  public void setType(String type) {
    mType = type;
  }

  /**
   * The property name to set to the result of the dialog. <br>
   * 'no' if user answered no. <br>
   * 'yes' if user answered yes. <br>
   * 'ok' if user clicked ok. <br>
   * Never set on error.
   * 
   * @param property
   *          The new property name to set.
   */
  public void setProperty(String property) {
    mProperty = property;
  }
}
