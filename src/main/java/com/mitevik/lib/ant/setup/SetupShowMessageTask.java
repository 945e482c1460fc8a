package com.mitevik.lib.ant.setup;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JWindow;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Shows a message window. Logs output into the global log from the main application.
 * Example:
 * 
 * &lt;setup:msg message="Waccha doinn?" idproperty="bar"/&gt;&lt;br&gt;
 * ...&lt;br&gt;
 * &lt;setup:msg show="false" idproperty="bar"/&gt;
 */
public class SetupShowMessageTask extends Task {

  private String mMessage;
  private String mIDProperty;
  private boolean mShow = true;

  /**
   * Shared by all instances in the JVM, so IDs count up from 0 and are unique within one run.
   */
  private static long sNextID;

  /**
   * Static so that a later task with show="false" can find the window opened by an earlier one
   * through its ID.
   */
  private static Hashtable<String, JWindow> sWindows = new Hashtable<String, JWindow>();

  @Override
  public void execute() throws BuildException {
    if (mIDProperty == null || mIDProperty.isEmpty()) {
      throw new BuildException("idproperty attribute is missing");
    }

    Project project = getProject();

    // Check main application for headless mode value
    String tmpHeadless = project.getProperty("headless");
    boolean headless = (tmpHeadless == null ? false : Project.toBoolean(tmpHeadless));

    if (mShow) {
      if (mMessage == null || mMessage.isEmpty()) {
        throw new BuildException("message attribute is missing");
      }

      // Create an ID value
      String id = String.valueOf(sNextID++);

      // Add the ID
      project.setProperty(mIDProperty, id);

      // Show the message on headless or normal GUI mode
      if (headless) {
        // Log into the global log/headless output...
        showHeadless();
      } else {
        // GUI style
        showGUI(id);
      }

    } else {
      // Hide the message
      String id = project.getProperty(mIDProperty);
      // Unknown or already hidden IDs are ignored. Headless mode stores no window, so hiding does
      // nothing there.
      if (id != null) {
        JWindow msgWindow = sWindows.remove(id);
        if (msgWindow != null) {
          // Remove the message
          msgWindow.setVisible(false);
          msgWindow.dispose();
        }
      }
    }
  }

  private void showGUI(String id) {
    JWindow msgWindow;
    // Create a window with the message
    msgWindow = createMessageWindow(mMessage);
    msgWindow.setVisible(true);
    // Remember for hiding
    sWindows.put(id, msgWindow);
  }

  private void showHeadless() {
    // Log into the global log/headless output...
    PrintStream out = SetupLogger.getOutputStream();
    out.println();
    out.println(mMessage);
    out.println();
  }

  public static JWindow createMessageWindow(String message) {
    JTextPane messageComp = new JTextPane();
    messageComp.setText(message);
    messageComp.setOpaque(false);

    // Message within a panel
    JPanel panel = new JPanel();
    panel.setBorder(BorderFactory.createEtchedBorder());
    panel.setLayout(new BorderLayout());
    panel.add(messageComp, BorderLayout.CENTER);
    panel.add(Box.createHorizontalStrut(25), BorderLayout.WEST);
    panel.add(Box.createHorizontalStrut(25), BorderLayout.EAST);
    panel.add(Box.createVerticalStrut(25), BorderLayout.NORTH);
    panel.add(Box.createVerticalStrut(25), BorderLayout.SOUTH);
    panel.validate();

    // Show the panel in a window
    JWindow msgWindow = new JWindow();
    // The preferred size includes the 25 pixel struts on every side.
    msgWindow.setSize(panel.getPreferredSize());
    // Move to center of screen
    Rectangle bounds = msgWindow.getGraphicsConfiguration().getBounds();
    // Centred on the screen bounds: an 800x600 screen at (0, 0) and a 300x100 window give (250, 250).
    msgWindow.setLocation(bounds.x + (bounds.width - msgWindow.getWidth()) / 2, bounds.y + (bounds.height - msgWindow.getHeight()) / 2);
    msgWindow.setContentPane(panel);
    return msgWindow;
  }

  /**
   * @param message
   *          Set the message to show.
   */
  public void setMessage(String message) {
    mMessage = message;
  }

  /**
   * @param propertyName
   *          The property name to use, the value to set is the generated
   *          message ID.<br>
   *          Later use the ID property to hide the correct message window.
   */
  public void setIDProperty(String propertyName) {
    mIDProperty = propertyName;
  }

  /**
   * @param show
   *          Show or hide the message?
   */
  public void setShow(boolean show) {
    mShow = show;
  }
}
